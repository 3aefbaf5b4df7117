package ru.talvovan.app_288000054416;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.badge.BadgeAnimations;
import app.badge.DisplayUtils;
import app.badge.Logger;
import app.badge.MenuEntry;
import app.badge.ResourceUtils;
import app.core.ElementId;
import app.elements.ChannelElementFactory;
import elements.ElementCodec;
import app.contacts.BaseFragment;
import app.contacts.OtherUserPublicFilesFragment;
import app.session.UserSession;

/**
 * The base of every screen: its message handler (the app's messages reach the visible screen's
 * handleMessage), the action bar title, and the helpers that screens share for dialogs, the
 * keyboard and starting other screens.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {
  private static BaseActivity visibleActivity;

  private Handler handler;
  private String actionBarTitle;
  private final ArrayList<BaseFragment> visibleFragments = new ArrayList<BaseFragment>();
  /** The action bar's custom view: the padded container, its default title part and the screen's own bar. */
  protected View actionBarContainer;
  protected View defaultActionBarView;
  protected LinearLayout customActionBarLayout;
  private TextView actionBarTitleView;

  /** The screen in the foreground, or null. */
  public static BaseActivity getVisibleActivity() {
    return visibleActivity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler(Looper.getMainLooper(), this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    ActionBar bar = getSupportActionBar();
    if (bar != null) {
      actionBarContainer = getInflater(this).inflate(R.layout.action_bar_layout, null);
      defaultActionBarView = actionBarContainer.findViewById(R.id.actionBarDefaultLayout);
      customActionBarLayout = actionBarContainer.findViewById(R.id.actionBarCustomLayout);
      actionBarTitleView = actionBarContainer.findViewById(R.id.actionBarTitleText);
      bar.setDisplayShowTitleEnabled(false);
      bar.setDisplayShowCustomEnabled(true);
      bar.setCustomView(actionBarContainer, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
          ActionBar.LayoutParams.MATCH_PARENT));
      bar.setHomeAsUpIndicator(ResourceUtils.getDrawable(getBackIconName()));
    }
    invalidateActionBar();
    refreshActionBar();
    watchKeyboard();
  }

  @Override
  protected void onResume() {
    super.onResume();
    visibleActivity = this;
    NotificationResponseActivity.setActiveScreen(getScreenId(), true);
    logEvent("screen " + getTrackingName());
  }

  /** The screen's key, under which notifications about what it shows are recognised. */
  public String getScreenId() {
    return getClass().getSimpleName();
  }

  /** The screen's name in the event log. */
  public String getTrackingName() {
    return getScreenId();
  }

  /** The transition style of a fragment switch: none when animations are off. */
  public static int getTransitionStyle(String tag, boolean noAnimation) {
    return noAnimation ? 0 : android.R.style.Animation_Activity;
  }

  /** Opens the page of an element that a screen's controller picked. */
  public void openPage(ElementCodec element, int code) {
    if (element != null)
      openInfo(this, element);
  }

  @Override
  protected void onPause() {
    if (visibleActivity == this)
      visibleActivity = null;
    super.onPause();
  }

  public Handler getHandler() {
    return handler;
  }

  /** Handles an app message: hands it on to the visible fragments; true when one of them took it. */
  @Override
  public boolean handleMessage(Message msg) {
    boolean taken = false;
    for (BaseFragment fragment : new ArrayList<BaseFragment>(visibleFragments))
      if (fragment.isAdded() && fragment.handleMessage(msg))
        taken = true;
    return taken;
  }

  /** Fragments report here when they show or hide, so that the app's messages reach them. */
  public void setFragmentVisible(BaseFragment fragment, boolean visible) {
    visibleFragments.remove(fragment);
    if (visible)
      visibleFragments.add(fragment);
  }

  /** Builds the action bar; screens set their title here and then call refreshActionBar. */
  public void invalidateActionBar() {
    Logger.debug("BA", "invalidateActionBarForActivity " + getDebugInfo());
  }

  /** Shows the current title in the action bar. */
  public void refreshActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && actionBarTitle != null)
      actionBar.setTitle(actionBarTitle);
    if (actionBarTitleView != null)
      actionBarTitleView.setText(actionBarTitle);
  }

  /** Shows the screen's own bar (customActionBarLayout) instead of the default title, or back. */
  public void setActionBarCustomized(boolean customized) {
    if (defaultActionBarView != null)
      defaultActionBarView.setVisibility(customized ? View.GONE : View.VISIBLE);
    if (customActionBarLayout != null) {
      customActionBarLayout.setVisibility(customized ? View.VISIBLE : View.GONE);
      // A bar rebuilt while the screen lays out (a pager choosing its first page) is laid out once more afterwards.
      final View bar = customActionBarLayout;
      bar.post(new Runnable() {
        @Override
        public void run() {
          bar.requestLayout();
        }
      });
    }
  }

  public boolean isActionBarDisabled() {
    return getSupportActionBar() == null;
  }

  public boolean isTabletUI() {
    return getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  /** Sets the title and shows it in the default bar at once. */
  public void setActionBarTitle(String title) {
    actionBarTitle = title;
    if (actionBarTitleView != null)
      actionBarTitleView.setText(title);
  }

  /** The size of the screen area this activity shows in. */
  public Point getScreenSize() {
    return DisplayUtils.getActivityDisplaySize(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveState(outState);
  }

  /** Screens put what they need to start again into the bundle. */
  public void saveState(Bundle outState) {
  }

  /** A short description of the screen for the log. */
  public String getDebugInfo() {
    return getClass().getSimpleName();
  }

  public static LayoutInflater getInflater(Context context) {
    return LayoutInflater.from(context);
  }

  /** Dismisses a dialog if it is showing; null-safe. */
  public static void dismissDialog(Dialog dialog) {
    try {
      if (dialog != null && dialog.isShowing())
        dialog.dismiss();
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  public static void dismissPopup(PopupWindow popup) {
    try {
      if (popup != null && popup.isShowing())
        popup.dismiss();
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  public static void hideKeyboard(Activity activity, View view) {
    if (activity == null)
      return;
    if (view == null)
      view = activity.getCurrentFocus();
    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null && view != null)
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /** Before a full-screen loader: the keyboard goes away so that the loader covers the screen. */
  public static void prepareLoader(Activity activity) {
    hideKeyboard(activity, null);
  }

  public static void showKeyboard(Activity activity, View view) {
    if (activity == null || view == null)
      return;
    view.requestFocus();
    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null)
      imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  /** True when the activity exists and is neither finishing nor destroyed. */
  public static boolean isActivityReady(Activity activity) {
    return activity != null && !activity.isFinishing() && !activity.isDestroyed();
  }

  /** Starts a screen; the tag names the caller in the log. */
  public static boolean startActivitySafe(Activity activity, Intent intent, String tag) {
    Logger.debug("BA", "start " + tag);
    try {
      activity.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      Logger.error("BA", "no activity for " + tag, e);
      return false;
    }
  }

  /** Runs on the UI thread, if the fragment is still attached then. */
  public static void runInFragment(final Fragment fragment, final Runnable runnable) {
    Activity activity = fragment == null ? null : fragment.getActivity();
    if (!isActivityReady(activity))
      return;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (fragment.isAdded())
          runnable.run();
      }
    });
  }

  /** Runs on the UI thread, if the activity is still alive then. */
  public static void runOnUi(final Activity activity, final Runnable runnable) {
    if (!isActivityReady(activity))
      return;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isActivityReady(activity))
          runnable.run();
      }
    });
  }

  /** Keeps the user's credentials and opens the session with them. */
  public static void storeCredentials(boolean remember, String email, String password, int userId, String token, String name) {
    UserSession.storeCredentials(remember, email, password, userId, token, name);
  }

  public static void logEvent(String event) {
    Logger.event(event);
  }

  /** Swings an alarm bell icon back and forth until its animation is cleared (BadgeAnimations stops it). */
  public static void startAlarmAnimation(View icon) {
    if (icon == null || (icon.getAnimation() != null && !icon.getAnimation().hasEnded()))
      return;
    RotateAnimation swing = new RotateAnimation(-20f, 20f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    swing.setDuration(400);
    swing.setRepeatMode(Animation.REVERSE);
    swing.setRepeatCount(Animation.INFINITE);
    icon.startAnimation(swing);
  }

  /** Spins a preloader image (animation 444). */
  public static void startPreloader(ImageView image) {
    BadgeAnimations.updateTarget(444, image, true, "preloader", null);
  }

  public static void stopSpinner(ImageView image) {
    BadgeAnimations.updateTarget(444, image, false, "spinner", null);
  }

  /** Records an animation that was started under code, so that stopAnimations ends it. */
  public static void trackAnimation(int code, View target, boolean on, HashMap<Integer, HashSet<Object>> registry) {
    if (registry == null || target == null)
      return;
    HashSet<Object> targets = registry.get(code);
    if (on) {
      if (targets == null)
        registry.put(code, targets = new HashSet<Object>());
      targets.add(target);
    } else if (targets != null)
      targets.remove(target);
  }

  /** Stops every animation recorded in the registry; null-safe. */
  public static void stopAnimations(HashMap<Integer, HashSet<Object>> registry, String reason) {
    if (registry == null)
      return;
    for (Map.Entry<Integer, HashSet<Object>> entry : registry.entrySet())
      for (Object target : entry.getValue())
        BadgeAnimations.updateTarget(entry.getKey(), target, false, reason, null);
    registry.clear();
  }

  // ---- options menu ----

  /** One option of the options menu as a screen describes it (createMenuItem); null = not shown. */
  public static class MenuItemInfo {
    public final int id;
    public final boolean first;
    public final boolean hasBefore;
    public final boolean hasAfter;
    public final String icon;
    public final ArrayList<MenuEntry> entries;
    public final boolean highlighted;
    public final boolean contextual;
    public final boolean hasSubmenu;
    public final boolean elementOption;

    public MenuItemInfo(int id, boolean first, boolean hasBefore, boolean hasAfter, String icon, ArrayList<MenuEntry> entries,
        boolean highlighted, boolean contextual, boolean hasSubmenu, boolean elementOption) {
      this.id = id;
      this.first = first;
      this.hasBefore = hasBefore;
      this.hasAfter = hasAfter;
      this.icon = icon;
      this.entries = entries;
      this.highlighted = highlighted;
      this.contextual = contextual;
      this.hasSubmenu = hasSubmenu;
      this.elementOption = elementOption;
    }
  }

  public MenuItemInfo newMenuItem(int id, boolean first, boolean hasBefore, boolean hasAfter, String icon, ArrayList<MenuEntry> entries,
      boolean highlighted, boolean contextual, boolean hasSubmenu, boolean elementOption) {
    return new MenuItemInfo(id, first, hasBefore, hasAfter, icon, entries, highlighted, contextual, hasSubmenu, elementOption);
  }

  /** The screen's option ids in menu order. */
  public void addOptionIds(ArrayList<Integer> ids) {
  }

  /** The option's description, or null when the screen does not show it. */
  public MenuItemInfo createMenuItem(int optionId) {
    return null;
  }

  public String getOptionCaption(int optionId) {
    return "";
  }

  public boolean isOptionVisible(int optionId) {
    return false;
  }

  /** Runs the option; true when it was handled. */
  public boolean processOptionClick(int optionId) {
    return false;
  }

  public boolean isSendLogEnabled() {
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    return true;
  }

  /** Builds the screen's visible options (addOptionIds, isOptionVisible) into the menu each time it opens, so that they follow the current tab. */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean shown = super.onPrepareOptionsMenu(menu);
    ArrayList<Integer> ids = new ArrayList<Integer>();
    addOptionIds(ids);
    if (ids.isEmpty())
      return shown;
    for (Integer id : ids)
      menu.removeItem(id);
    int group = 0;
    int order = 0;
    for (Integer id : ids) {
      MenuItemInfo info = isOptionVisible(id) ? createMenuItem(id) : null;
      if (info == null)
        continue;
      if (info.first || info.hasBefore)
        group++;
      if (info.entries != null && !info.entries.isEmpty()) {
        SubMenu sub = menu.addSubMenu(group, id, order++, getOptionCaption(id));
        for (MenuEntry entry : info.entries) {
          if (!isOptionVisible(entry.id))
            continue;
          MenuItem item = sub.add(group, entry.id, order++, getOptionCaption(entry.id));
          item.setCheckable(true);
          item.setChecked(entry.isChecked());
        }
      } else {
        MenuItem item = menu.add(group, id, order++, getOptionCaption(id));
        if ("vmg_menu_tick".equals(info.icon)) {
          item.setCheckable(true);
          item.setChecked(true);
        } else if (info.icon != null)
          item.setIcon(ResourceUtils.getDrawable("@drawable;" + info.icon));
      }
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackIconClick();
      return true;
    }
    if (item.hasSubMenu())
      return super.onOptionsItemSelected(item);
    if (processOptionClick(item.getItemId())) {
      invalidateOptionsMenu();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // ---- element navigation ----

  /** Opens a user's (type 2) or another element's tab screen at the tab of the action caption. */
  private static void openElementScreen(Activity activity, int id, int type, int actionCaption, Bundle extras) {
    if (activity == null || id <= 0 || type <= 0) {
      Logger.warn("BA", "open element: no element " + type + ":" + id);
      return;
    }
    boolean user = type == 2;
    Intent intent = new Intent(activity, user ? OtherUserActivity.class : OneElementActivity.class);
    if (extras != null)
      intent.putExtras(extras);
    intent.putExtra("bundle_param_element", ElementCodec.encode(type, id));
    if (actionCaption != 0)
      intent.putExtra(user ? "user_activity" : "one_element_start_fragment", activity.getString(actionCaption));
    startActivitySafe(activity, intent, "open " + type + ":" + id);
  }

  public static void openInfo(Activity activity, ElementCodec element) {
    if (element != null)
      openInfo(activity, element.getId(), element.getType());
  }

  public static void openInfo(Activity activity, int id, int type) {
    openElementScreen(activity, id, type, type == 2 ? R.string.action_other_user_info : R.string.action_element_info, null);
  }

  public static void openForum(Activity activity, ElementCodec element) {
    if (element != null)
      openElementScreen(activity, element.getId(), element.getType(),
          element.getType() == 2 ? R.string.action_forum_with_user : R.string.action_element_forums, null);
  }

  public static void openMarks(Activity activity, ElementCodec element, boolean tryOpenReminder) {
    if (element != null)
      openMarks(activity, element.getId(), element.getType(), tryOpenReminder);
  }

  public static void openMarks(Activity activity, int id, int type, boolean tryOpenReminder) {
    Bundle extras = new Bundle();
    if (tryOpenReminder)
      extras.putString("marks_try_open_reminder", "true");
    openElementScreen(activity, id, type, type == 2 ? R.string.action_marks_with_user : R.string.action_element_marks, extras);
  }

  /** Opens the marks tab at one marks folder. */
  public static void openMarkFolder(Activity activity, ElementCodec element, int folderId, boolean tryOpenReminder) {
    if (element == null)
      return;
    Bundle extras = new Bundle();
    extras.putString("marks_folder_id", String.valueOf(folderId));
    if (tryOpenReminder)
      extras.putString("marks_try_open_reminder", "true");
    openElementScreen(activity, element.getId(), element.getType(),
        element.getType() == 2 ? R.string.action_marks_with_user : R.string.action_element_marks, extras);
  }

  /** Opens the public files tab; folderType 1 element, 2 shared with the user, 3 the user's, 7 mine. */
  public static void openFiles(Activity activity, ElementCodec element, int folderType, String startUrl, String currentUrl) {
    if (element != null)
      openFiles(activity, element.getId(), element.getType(), folderType, startUrl, currentUrl);
  }

  public static void openFiles(Activity activity, int id, int type, int folderType, String startUrl, String currentUrl) {
    Bundle extras = new Bundle();
    extras.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(folderType));
    if (startUrl != null)
      extras.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", startUrl);
    if (currentUrl != null)
      extras.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", currentUrl);
    openElementScreen(activity, id, type, type == 2 ? R.string.action_public_files_with_user : R.string.action_element_public_files,
        extras);
  }

  /** Opens the chat with a user. */
  public static void openMessages(Activity activity, int userId) {
    openElementScreen(activity, userId, 2, R.string.action_messages_with_user, null);
  }

  /** Opens an element's screen at its default tab. */
  public static void openElement(BaseActivity activity, int id, int type) {
    openElementScreen(activity, id, type, 0, null);
  }

  /**
   * May the public files of (id, type) be shown: a known element that has a folder on the WebDAV
   * server, by the rule the files tab builds that folder's path with (a user, the user's own
   * organisation, or an element with the public files flag that is a department or of type 10).
   */
  public static boolean isDepartmentAccessible(int id, int type) {
    if (id <= 0 || ChannelElementFactory.create(id, type) == null)
      return false;
    return OtherUserPublicFilesFragment.buildBreadcrumbs(id, type, 0) != null;
  }

  // ---- tab screens' action bar and hooks ----

  /** A panel shown over the screen (closed by closeTopPanel), and the dimming behind popups. */
  public View topPanel;
  public View dimOverlay;
  public static int errorColor = 0xFFD32F2F;
  public static int activeColor = 0xFF1976D2;
  /** The start bundle: the saved state, else the intent's extras. */
  public Bundle extras(Bundle savedInstanceState) {
    if (savedInstanceState != null)
      return savedInstanceState;
    return getIntent() == null ? null : getIntent().getExtras();
  }

  public void closeTopPanel() {
    if (topPanel != null)
      topPanel.setVisibility(View.GONE);
  }

  /** The back icon of the bar: leaves the screen unless the screen goes elsewhere. */
  public void onBackIconClick() {
    finish();
  }

  /** Back inside the current tab; true when the tab took it. */
  public boolean handleBackInFragment() {
    return false;
  }

  /** The title the current tab gives to a message or mark, or null. */
  public String getFragmentTitle(ElementId id) {
    return null;
  }

  public String getCurrentObjectLink() {
    return "";
  }

  public ElementCodec getCurrentElement() {
    return null;
  }

  /** Which global search (0 everything, 3 marks) the screen opens. */
  public int getGlobalSearchType() {
    return 0;
  }

  public int getUnreadMarksCount() {
    return 0;
  }

  public int getUnreadTabCount() {
    return 0;
  }

  public int getUnreadChatCount() {
    return 0;
  }

  /** Whether a change of (id, type) in a feed, info or marks, or a chat message of a user, is notified while this screen shows. */
  public boolean isOptionEnabledInForum(int id, int type) {
    return true;
  }

  public boolean isOptionEnabledInInfo(int id, int type) {
    return true;
  }

  public boolean isOptionEnabledInMarks(int id, int type, int folderId) {
    return true;
  }

  public boolean isOptionEnabledForUser(int userId) {
    return true;
  }

  /** Goes back to the page shown before (tab screens). */
  public void goToPreviousPage() {
  }

  /** The kind of the screen's layout for its host (3 = a list screen of its own); 0 = plain. */
  public int getLayoutMode() {
    return 0;
  }

  /** A panel of the screen opened (true) or closed. */
  public void onActiveChanged(boolean active) {
  }

  /** Refreshes the tab shown. */
  public void refreshCurrentFragment() {
  }

  // ---- notes ----

  /** A screen's controller reports an action on an element (code): the app's screens hear of it as message 3. */
  public void postElementAction(ElementCodec element, int code) {
    if (element != null)
      app.badge.EventBus.post(3, element.getType(), code, element);
  }

  /** Closes the screen (its controller asks). */
  public void closeScreen() {
    finish();
  }

  /** An app-wide action (op) reached the screen. */
  public void onAppAction(int op) {
    Logger.debug("BA", "app action " + op + " in " + getDebugInfo());
  }

  // ---- web screens ----

  /** The screen registers a user (the web registration): it may close with a result. */
  public boolean registerUserEnabled;

  /** Whether the screen hides the status and action bars. */
  public boolean isFullscreen() {
    return (getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
  }

  /** The drawable spec of the bar's back icon: a cross on screens the icon closes, else an arrow. */
  public String getBackIconName() {
    return isCloseable() ? "@drawable;vmg_app_close" : "@drawable;vmg_ic_arrow_back";
  }

  /** True on screens that the bar's icon closes (a form left unfinished) rather than goes back from. */
  public boolean isCloseable() {
    return false;
  }

  /** Leaves the screen with its result (screens that return one put it first). */
  public void finishWithResult() {
    finish();
  }

  /** Starts a screen for a result; a missing screen is logged. */
  public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode, String tag) {
    if (!isActivityReady(activity))
      return;
    try {
      activity.startActivityForResult(intent, requestCode);
    } catch (ActivityNotFoundException e) {
      Logger.warn("BA", "no screen for " + tag + ": " + e.getMessage());
    }
  }

  /** The intent that opens a community's (or another element's) screen; null without an element. */
  public static Intent createCommunityIntent(Context context, int id, int type, boolean fromPush, String startTab) {
    if (context == null || id <= 0)
      return null;
    Intent intent = new Intent(context, type == 2 ? OtherUserActivity.class : OneElementActivity.class);
    intent.putExtra("bundle_param_element", ElementCodec.encode(type, id));
    intent.putExtra("bundle_param_from_push", String.valueOf(fromPush));
    if (startTab != null && startTab.length() > 0)
      intent.putExtra(type == 2 ? "user_activity" : "one_element_start_fragment", startTab);
    return intent;
  }

  /** The height a list needs to show all its rows (measured at the list's width). */
  public static int getMeasuredListHeight(android.widget.ListView list) {
    android.widget.ListAdapter adapter = list == null ? null : list.getAdapter();
    if (adapter == null)
      return 0;
    int width = View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 0), list.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
    int height = 0;
    for (int i = 0; i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, list);
      row.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      height += row.getMeasuredHeight();
    }
    return height + list.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
  }

  // ---- services ----

  /** Shows the back arrow in the action bar and the title set so far. */
  public void enableBackNavigation() {
    ActionBar bar = getSupportActionBar();
    if (bar != null)
      bar.setDisplayHomeAsUpEnabled(true);
    refreshActionBar();
  }

  /** The screen shows (true) or hides its loading indicator. */
  public void setPreloaderVisible(boolean visible) {
  }

  /** Starts a screen from a fragment that is still attached; a missing screen is logged. */
  public static void startFragmentActivity(Fragment fragment, Intent intent, String tag) {
    if (fragment == null || !fragment.isAdded())
      return;
    try {
      fragment.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Logger.warn("BA", "no screen for " + tag + ": " + e.getMessage());
    }
  }

  /** The width of a context menu (args 6/7 of ContextMenu.show): most of the screen. */
  public int getMenuWidth() {
    return getScreenSize().x * 3 / 4;
  }

  /** The height limit of a context menu: 0 = as high as its rows need. */
  public int getMenuHeight() {
    return 0;
  }

  /** The session's token, sent with the public files' changes ("" before log-in). */
  public String getAccessToken() {
    return app.text.StringUtils.orDefault(UserSession.getToken(), "");
  }

  /** A dialog of this screen closed: the dim layer under it goes. */
  public void onDialogDismissed() {
    if (dimOverlay != null)
      dimOverlay.setVisibility(View.GONE);
  }

  /** Opens the web app of the service that a channel comes with. */
  public static void openApplication(ElementCodec element, BaseActivity activity) {
    for (Object o : registry.AppRegistry.getApps()) {
      registry.AppRegistry.AppEntry app = (registry.AppRegistry.AppEntry) o;
      if (element != null && app.id == element.getId() && app.type == element.getType() && app.startUrl.length() > 0) {
        Intent intent = new Intent(activity, WebAppUrlActivity.class);
        intent.putExtra("web_app_title_param", app.getDisplayName());
        intent.putExtra("web_app_start_url_param", app.startUrl);
        intent.putExtra("web_app_own_urls_param", app.ownUrls);
        intent.putExtra("web_app_element_ids_param", ElementCodec.encode(app.type, app.id));
        startActivitySafe(activity, intent, "open application");
        return;
      }
    }
    Logger.warn("BA", "no application of " + element);
  }

  /** The id under which this screen's contact-book requests are answered (message 15). */
  public int getElementCallback() {
    return System.identityHashCode(this);
  }

  /** Creates a marks folder in the marks tab shown (tab screens). */
  public void createMarksFolder() {
  }

  /** The height of the screen's content area. */
  public int getContentHeight() {
    View content = findViewById(android.R.id.content);
    return content == null ? getScreenSize().y : content.getHeight();
  }

  /** Runs once the activity's views are laid out, if it is still alive then. */
  public static void runWhenLoaded(final BaseActivity activity, final Runnable runnable) {
    if (!isActivityReady(activity))
      return;
    activity.getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        if (isActivityReady(activity))
          runnable.run();
      }
    });
  }

  /** The look of a count badge on a tab: rounded, bold small white text. */
  public static void styleTabBadge(android.widget.RelativeLayout badge, TextView count) {
    if (badge == null || count == null)
      return;
    android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
    shape.setColor(activeColor);
    shape.setCornerRadius(app.badge.ViewUtils.dpToPx(8f, badge.getContext()));
    badge.setBackground(shape);
    count.setTextColor(0xFFFFFFFF);
    count.setTypeface(count.getTypeface(), android.graphics.Typeface.BOLD);
  }

  /** The subscription dialog of a channel or service (subscribe when not subscribed, else unsubscribe). */
  public static void openShareDialog(ElementCodec element, BaseActivity activity) {
    if (element == null || !isActivityReady(activity))
      return;
    app.badge.ShareDialogs.toggleForumSubscription(element, activity, null, !forums.ForumSubscription.isSubscribed(element),
        "Оформление подписки", null, false);
  }

  // ---- contacts ----

  /** Opens the user catalogue (its intent built by the caller); the tag names the caller in the log. */
  public static void openCatalogue(Activity activity, Intent intent, String tag) {
    if (settings.AppSettings.isCatalogueBlocked()) {
      Logger.warn("BA", "catalogue blocked: " + tag);
      return;
    }
    startActivitySafe(activity, intent, tag);
  }

  /** Whether the contact features are on (the app is not in the channels-only mode). */
  public static boolean isContactsMode(Activity activity) {
    return activity != null && !core.AppState.isForumMode();
  }

  /** The number of unread important notifications. */
  public static int getPendingCount() {
    android.database.Cursor c = data.AppDataCleaner.queryNotifications(data.DatabaseContract.NotificationsTable.getUri());
    try {
      return c == null ? 0 : c.getCount();
    } finally {
      if (c != null)
        c.close();
    }
  }

  /** The screen needs (true) or no longer needs live server answers while it shows. */
  public void setCommunicationsRequired(boolean required) {
    Logger.debug("BA", getDebugInfo() + " communications " + required);
  }

  // ---- settings and blacklist ----

  /** The account row of the settings: the own element's info screen. */
  public static void showStartTimeDialog(Activity activity, int id, int type) {
    openInfo(activity, id, type);
  }

  /** Whether a list may open another screen now (the activity is still alive). */
  public static boolean canNavigate(Activity activity) {
    return isActivityReady(activity);
  }

  // ---- marks ----

  /** Whether the soft keyboard is shown (the window's visible part is much shorter than the screen). */
  public boolean keyboardVisible;

  /** Calls onKeyboardShown / onKeyboardHidden when the visible height of the window changes by a keyboard. */
  private void watchKeyboard() {
    final View root = getWindow().getDecorView();
    root.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        android.graphics.Rect visible = new android.graphics.Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int hidden = root.getRootView().getHeight() - visible.bottom;
        boolean shown = hidden > root.getRootView().getHeight() / 4;
        if (shown == keyboardVisible)
          return;
        keyboardVisible = shown;
        if (shown)
          onKeyboardShown(hidden);
        else
          onKeyboardHidden(hidden);
      }
    });
  }

  public void onKeyboardShown(int keyboardHeight) {
    Logger.debug("BA", "keyboard shown " + keyboardHeight);
  }

  public void onKeyboardHidden(int keyboardHeight) {
    Logger.debug("BA", "keyboard hidden " + keyboardHeight);
  }

  /** Runs r once the screen's controller allows it (after saving its edits); true when it ran or will run. */
  public boolean postToController(Runnable r) {
    if (r == null)
      return false;
    r.run();
    return true;
  }

  /** A reminder of mark (serId, numId) of kind type (3 = mark) was set to time: the alarms are re-armed. */
  public void scheduleReminder(int serId, int numId, int type, long time) {
    Logger.debug("BA", "reminder " + type + " " + serId + ":" + numId + " at " + time);
    ru.talvovan.app_288000054416.utils.Alarmer.schedule();
  }
}
