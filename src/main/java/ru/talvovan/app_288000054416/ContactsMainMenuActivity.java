package ru.talvovan.app_288000054416;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

import app.badge.AppConfig;
import app.badge.Logger;
import app.badge.SessionManager;

/**
 * The main screen: one tab each for the start page (when there is one), contacts, the messages
 * history, channels and services. The start tab comes from the intent's "start_tab_activity", else
 * from the settings.
 */
public class ContactsMainMenuActivity extends BaseActivity {
  public static final String START_TAB_EXTRA = "start_tab_activity";
  static final int REGISTRATION_REQUEST = 3120;
  static final String STARTPAGE = "startpage_fragment_code";
  static final String CONTACTS = "contacts_fragment_code";
  static final String MESSAGES_HISTORY = "messages_history_fragment_code";
  static final String FORUMS = "forums_fragment_code";
  static final String SERVICES = "services_fragment_code";
  static final String ALL_MARKS = "all_marks_fragment_code";
  /** Opens the all-marks tab on its due-reminders filter (with start_tab_activity = all_marks). */
  public static final String SHOW_ACTIVE_REMINDERS_EXTRA = "NEED_TO_SHOW_ACTIVE_REMINDERS";

  private final ArrayList<String> tabCodes = new ArrayList<String>();
  private ViewPager2 pager;

  public static boolean hasStartPage() {
    return AppConfig.isHomePageEnabled();
  }

  /** The tab code for a stored code or a tab name such as "forums_last_fragment"; contacts for anything else. */
  public static String normalizeTabCode(String code) {
    if (code == null)
      return CONTACTS;
    for (String known : new String[] { STARTPAGE, CONTACTS, MESSAGES_HISTORY, FORUMS, SERVICES, ALL_MARKS }) {
      String name = known.substring(0, known.length() - "_fragment_code".length());
      if (code.equals(known) || code.equals(name + "_last_fragment") || code.equals(name))
        return known;
    }
    return CONTACTS;
  }

  /** The value of the "start_tab_activity" extra that opens the main screen on this tab. */
  public static String getStartTabExtra(String tabName) {
    return normalizeTabCode(tabName);
  }

  public static CharSequence getTabTitle(String code) {
    Context context = ApplicationCustom.getAppContext();
    switch (normalizeTabCode(code)) {
      case STARTPAGE:
        return AppConfig.getTitle() != null ? AppConfig.getTitle() : context.getString(R.string.tab_startpage);
      case MESSAGES_HISTORY:
        return context.getString(R.string.tab_messages_history);
      case FORUMS:
        return context.getString(R.string.tab_forums);
      case SERVICES:
        return context.getString(R.string.tab_services);
      case ALL_MARKS:
        return context.getString(R.string.tab_all_marks);
      default:
        return context.getString(R.string.tab_contacts);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contacts_main_menu);
    if (hasStartPage())
      tabCodes.add(STARTPAGE);
    tabCodes.add(CONTACTS);
    tabCodes.add(MESSAGES_HISTORY);
    tabCodes.add(FORUMS);
    tabCodes.add(SERVICES);
    pager = findViewById(R.id.mainMenuPager);
    pager.setAdapter(new FragmentStateAdapter(this) {
      @NonNull
      @Override
      public Fragment createFragment(int position) {
        return createTab(tabCodes.get(position));
      }

      @Override
      public int getItemCount() {
        return tabCodes.size();
      }

      // a tab keeps its page when the start page tab comes or goes before it
      @Override
      public long getItemId(int position) {
        return tabCodes.get(position).hashCode();
      }

      @Override
      public boolean containsItem(long itemId) {
        for (String code : tabCodes)
          if (code.hashCode() == itemId)
            return true;
        return false;
      }
    });
    TabLayout tabs = findViewById(R.id.mainMenuTabs);
    new TabLayoutMediator(tabs, pager, new TabLayoutMediator.TabConfigurationStrategy() {
      @Override
      public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
        tab.setText(getTabTitle(tabCodes.get(position)));
      }
    }).attach();
    showTab(getIntent().getStringExtra(START_TAB_EXTRA));
    if (savedInstanceState == null && app.session.UserSession.getEmail().length() == 0)
      startRegistration();
  }

  /** The start page tab follows the home page setting, which its admin screen may have changed meanwhile. */
  @Override
  protected void onResume() {
    super.onResume();
    if (hasStartPage() == tabCodes.contains(STARTPAGE))
      return;
    if (hasStartPage()) {
      tabCodes.add(0, STARTPAGE);
      pager.getAdapter().notifyItemInserted(0);
    } else {
      tabCodes.remove(STARTPAGE);
      pager.getAdapter().notifyItemRemoved(0);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (intent.getStringExtra(START_TAB_EXTRA) != null)
      showTab(intent.getStringExtra(START_TAB_EXTRA));
  }

  /** Shows the tab of the code, or the start tab from the settings when it is null. */
  private void showTab(String code) {
    if (code == null)
      code = getSharedPreferences("App_Settings_Prefs_File", MODE_PRIVATE)
          .getString("ini_contacts_main_menu_start_tab_name", CONTACTS);
    if (normalizeTabCode(code).equals(ALL_MARKS) && !tabCodes.contains(ALL_MARKS)) {
      tabCodes.add(ALL_MARKS);
      pager.getAdapter().notifyItemInserted(tabCodes.size() - 1);
    }
    int index = tabCodes.indexOf(normalizeTabCode(code));
    pager.setCurrentItem(Math.max(index, 0), false);
  }

  /** Without stored credentials: the registration screen, or the web form where the settings give its address. */
  private void startRegistration() {
    String webUrl = app.badge.SettingsStore.getString("server", "web_register_url", "", true);
    Intent intent = new Intent();
    if (webUrl.length() > 0) {
      intent.setClass(this, WebRegisterUserActivity.class);
      intent.putExtra("web_app_start_url_param", webUrl);
      intent.putExtra("web_app_title_param", "Регистрация");
      intent.putExtra("web_app_need_token_param", false);
      intent.putExtra("web_app_register_user_param", true);
    } else
      intent.setClass(this, RegisterUserActivity.class);
    startActivityForResult(intent, REGISTRATION_REQUEST);
  }

  /** Registration stored the credentials (which opened the session) or was given up: then the app closes. */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != REGISTRATION_REQUEST)
      return;
    if (resultCode == RESULT_OK && app.session.UserSession.getEmail().length() > 0) {
      SessionManager.refresh(false);
      invalidateActionBar();
    } else
      finish();
  }

  /** The page of a tab. */
  Fragment createTab(String code) {
    switch (code) {
      case FORUMS:
        return app.contacts.ForumsFragment.newInstance(code, false);
      case SERVICES:
        return ServicesFragment.newInstance(code);
      case STARTPAGE:
        return app.contacts.TalvovanHomepageFragment.newInstance(code);
      case CONTACTS:
        return app.contacts.ContactListFragment.newInstance(code);
      case MESSAGES_HISTORY:
        return app.contacts.MessagesHistoryFragment.newInstance(code);
      case ALL_MARKS:
        return app.contacts.AllMarksFragment.newInstance(code, getIntent().getBooleanExtra(SHOW_ACTIVE_REMINDERS_EXTRA, false));
      default:
        return new Fragment();
    }
  }

  static final int OPTION_ADD_SERVICE = 10101;
  static final int OPTION_CHARTS = 10102;
  static final int OPTION_PUBLIC_FILES = 10111;
  /** The app menu's own screens: option id -> screen. */
  static final int[] MENU_SCREEN_OPTIONS = { 10121, 10122, 10123, 10124, 10125, 10126, 10127 };
  static final Class<?>[] MENU_SCREENS = { ApplicationSettingsActivity.class, NotesActivity.class, AttentionOnActivity.class,
      GlobalSearchActivity.class, CreateTalvovanCommunityActivity.class, ManageForumsActivity.class,
      ActivityEditAdminStartpage.class };
  static final int[] MENU_SCREEN_CAPTIONS = { R.string.menu_settings, R.string.menu_notes, R.string.menu_all_marks,
      R.string.menu_global_search, R.string.menu_create_community, R.string.menu_manage_channels, R.string.menu_admin_startpage };
  /** Font adjustment of the shown tab's list (type: contacts 0, messages 1, marks 2). */
  static final int OPTION_FONT_ADJUSTMENT = 10131;
  static final String[] FONT_ADJUSTMENT_TABS = { CONTACTS, MESSAGES_HISTORY, ALL_MARKS };
  static final int[] FONT_ADJUSTMENT_CAPTIONS = { R.string.font_adjustment_title_contacts,
      R.string.font_adjustment_title_messages, R.string.font_adjustment_title_marks };
  /** The channels' own order (the channels tab's move entries). */
  static final int OPTION_CUSTOM_SORTING = 10132;

  /** The app menu: the main screen's options menu. */
  public void openMenu() {
    openOptionsMenu();
  }

  @Override
  public void addOptionIds(ArrayList<Integer> ids) {
    super.addOptionIds(ids);
    ids.add(OPTION_ADD_SERVICE);
    ids.add(OPTION_CHARTS);
    ids.add(OPTION_PUBLIC_FILES);
    for (int id : MENU_SCREEN_OPTIONS)
      ids.add(id);
    if (CONTACTS.equals(currentTab()))
      ids.add(R.id.action_hide_offline);
    if (FORUMS.equals(currentTab()))
      ids.add(OPTION_CUSTOM_SORTING);
    if (fontAdjustmentType() >= 0)
      ids.add(OPTION_FONT_ADJUSTMENT);
  }

  @Override
  public MenuItemInfo createMenuItem(int optionId) {
    if (optionId == OPTION_ADD_SERVICE || optionId == OPTION_CHARTS || menuScreen(optionId) >= 0 || optionId == OPTION_FONT_ADJUSTMENT)
      return newMenuItem(optionId, false, false, false, null, null, false, false, false, false);
    if (optionId == R.id.action_hide_offline)
      return newMenuItem(optionId, true, false, false, app.badge.SettingsStore.getBoolean("contact_list_settings",
          "hide_offline_contacts", false, true) ? "vmg_menu_tick" : null, null, false, false, false, false);
    if (optionId == OPTION_CUSTOM_SORTING)
      return newMenuItem(optionId, false, false, false, forumsTab() != null && forumsTab().isCustomSorting() ? "vmg_menu_tick" : null,
          null, false, false, false, false);
    if (optionId == OPTION_PUBLIC_FILES)
      return app.badge.FeatureFlags.isWebDavEnabled() ? newMenuItem(optionId, false, false, false, null, null, false, false, false, false) : null;
    return super.createMenuItem(optionId);
  }

  /** The main screen's options are all shown (those createMenuItem gives). */
  @Override
  public boolean isOptionVisible(int optionId) {
    return true;
  }

  @Override
  public String getOptionCaption(int optionId) {
    if (optionId == OPTION_ADD_SERVICE)
      return getString(R.string.services_add_service);
    if (optionId == OPTION_CHARTS)
      return "Графики";
    if (menuScreen(optionId) >= 0)
      return getString(MENU_SCREEN_CAPTIONS[menuScreen(optionId)]);
    if (optionId == R.id.action_hide_offline)
      return getString(R.string.action_hide_offline_name);
    if (optionId == OPTION_CUSTOM_SORTING)
      return getString(R.string.action_forums_custom_sorting_name);
    if (optionId == OPTION_FONT_ADJUSTMENT)
      return getString(FONT_ADJUSTMENT_CAPTIONS[fontAdjustmentType()]);
    if (optionId == OPTION_PUBLIC_FILES)
      return getString(R.string.web_dav_public_files_caption);
    return super.getOptionCaption(optionId);
  }

  @Override
  public boolean processOptionClick(int optionId) {
    if (optionId == OPTION_ADD_SERVICE) {
      startActivitySafe(this, new Intent(this, AddApplicationActivity.class), "menu:add_service");
      return true;
    }
    if (optionId == OPTION_CHARTS) {
      openCharts();
      return true;
    }
    if (menuScreen(optionId) >= 0) {
      startActivitySafe(this, new Intent(this, MENU_SCREENS[menuScreen(optionId)]),
          "menu:" + MENU_SCREENS[menuScreen(optionId)].getSimpleName());
      return true;
    }
    if (optionId == OPTION_FONT_ADJUSTMENT) {
      startActivitySafe(this, new Intent(this, FontAdjustmentActivity.class).putExtra("font_adjustment_type", fontAdjustmentType()),
          "menu:font_adjustment");
      return true;
    }
    if (optionId == OPTION_CUSTOM_SORTING) {
      if (forumsTab() != null)
        forumsTab().setCustomSorting(!forumsTab().isCustomSorting());
      return true;
    }
    if (optionId == OPTION_PUBLIC_FILES) {
      startActivitySafe(this, new Intent(this, WebDavPublicFilesActivity.class)
          .putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0), "menu:public_files");
      return true;
    }
    return super.processOptionClick(optionId);
  }

  /** Fetches the charts page (GET /api/charts) and shows it in the charts list. */
  private void openCharts() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          final org.json.JSONObject charts = app.storage.DataSync.request(app.badge.ApiUrls.prepareUrl("/api/charts"), null);
          runOnUi(ContactsMainMenuActivity.this, new Runnable() {
            @Override
            public void run() {
              startActivitySafe(ContactsMainMenuActivity.this, new Intent(ContactsMainMenuActivity.this,
                  ChartsListActivity.class).putExtra("CHARTS_LIST_HTML_TAG", charts.optString("html"))
                  .putExtra("CHARTS_LIST_LAST_SERVER_DATE_TAG", charts.optInt("date")), "menu:charts");
            }
          });
        } catch (Exception e) {
          Logger.warn("Main", "charts not loaded: " + e);
        }
      }
    }).start();
  }

  /** Opens the feed of element (id, type); inCurrent: in this task. */
  public void openForum(int id, int type, boolean inCurrent) {
    BaseActivity.openForum(this, app.elements.ChannelElementFactory.create(id, type));
  }

  /** Opens the chat with a user. */
  public void showMessages(int userId, boolean inCurrent) {
    BaseActivity.openMessages(this, userId);
  }

  /** Opens the channel search to add a channel. */
  public void showAddForum() {
    startActivitySafe(this, new Intent(this, ManageForumsActivity.class), "showAddForum");
  }

  /** The index of an app menu option that opens a screen, or -1. */
  static int menuScreen(int optionId) {
    for (int i = 0; i < MENU_SCREEN_OPTIONS.length; i++)
      if (MENU_SCREEN_OPTIONS[i] == optionId)
        return i;
    return -1;
  }

  /** The font adjustment type of the shown tab's list, or -1. */
  int fontAdjustmentType() {
    return java.util.Arrays.asList(FONT_ADJUSTMENT_TABS).indexOf(currentTab());
  }

  /** The channels tab, while it is shown. */
  app.contacts.ForumsFragment forumsTab() {
    if (FORUMS.equals(currentTab()))
      for (Fragment f : getSupportFragmentManager().getFragments())
        if (f instanceof app.contacts.ForumsFragment)
          return (app.contacts.ForumsFragment) f;
    return null;
  }

  /** The code of the tab shown. */
  String currentTab() {
    return pager == null || pager.getCurrentItem() >= tabCodes.size() ? null : tabCodes.get(pager.getCurrentItem());
  }

  /** Opens a user's info. */
  public void showUserInfo(int userId, boolean inCurrent) {
    BaseActivity.openInfo(this, userId, 2);
  }

  /** Opens the marks about a user. */
  public void showUserMarks(int userId, boolean inCurrent) {
    BaseActivity.openMarks(this, userId, 2, false);
  }

  /** Moves a contact to another group or removes it from the contacts (MoveFromContactsDialog). */
  public void moveContactToGroup(final elements.ElementCodec user, final elements.ElementCodec from) {
    if (user == null)
      return;
    app.badge.MoveFromContactsDialog.showMoveFromContactsDialog(this, user.getId(), from, from,
        new app.badge.MoveFromContactsDialog.GroupChoiceListener() {
          @Override
          public void choose(int idx, elements.ElementCodec.ContactGroup group, String name) {
            if (idx == 0)
              contacts.ContactsActions.removeFromGroup(user, from, getElementCallback(), null);
            else if (idx > 0 && group != null)
              contacts.ContactsActions.moveToGroup(user, from, group, getElementCallback(), null);
            else if (idx > 0 && name != null)
              contacts.ContactsActions.moveToGroupNamed(user, from, name, getElementCallback(), null);
          }
        });
  }

  /** Opens the user catalogue to add users to the group (any group when null). */
  public void addContactsToGroup(boolean inCurrent, elements.ElementCodec group) {
    Intent intent = new Intent(this, UsersCatalogActivity.class);
    if (group != null)
      intent.putExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", elements.ElementCodec.toKey(group));
    openCatalogue(this, intent, "cmma:addContactsToGroup");
  }

  /** Logs a tab's lifecycle event. */
  public void onTabEvent(String tab, String event) {
    Logger.event(tab, event);
  }

  @Override
  public boolean handleMessage(Message msg) {
    if (super.handleMessage(msg))
      return true;
    if (msg.what == 185) {
      invalidateActionBar();
      return true;
    }
    return false;
  }

  /** The title is the session's name once a session is open. */
  @Override
  public void invalidateActionBar() {
    super.invalidateActionBar();
    String title = SessionManager.getTitle();
    setActionBarTitle(title.length() > 0 ? title : getString(R.string.app_name));
    refreshActionBar();
  }
}
