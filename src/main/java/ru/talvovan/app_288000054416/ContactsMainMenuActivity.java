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
  static final String STARTPAGE = "startpage_fragment_code";
  static final String CONTACTS = "contacts_fragment_code";
  static final String MESSAGES_HISTORY = "messages_history_fragment_code";
  static final String FORUMS = "forums_fragment_code";
  static final String SERVICES = "services_fragment_code";

  private final ArrayList<String> tabCodes = new ArrayList<String>();
  private ViewPager2 pager;

  public static boolean hasStartPage() {
    return AppConfig.isHomePageEnabled();
  }

  /** The tab code for a stored code or a tab name such as "forums_last_fragment"; contacts for anything else. */
  public static String normalizeTabCode(String code) {
    if (code == null)
      return CONTACTS;
    for (String known : new String[] { STARTPAGE, CONTACTS, MESSAGES_HISTORY, FORUMS, SERVICES }) {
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
    });
    TabLayout tabs = findViewById(R.id.mainMenuTabs);
    new TabLayoutMediator(tabs, pager, new TabLayoutMediator.TabConfigurationStrategy() {
      @Override
      public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
        tab.setText(getTabTitle(tabCodes.get(position)));
      }
    }).attach();
    showTab(getIntent().getStringExtra(START_TAB_EXTRA));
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
    int index = tabCodes.indexOf(normalizeTabCode(code));
    pager.setCurrentItem(Math.max(index, 0), false);
  }

  /** The page of a tab. */
  Fragment createTab(String code) {
    switch (code) {
      default:
        return new Fragment();
    }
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
