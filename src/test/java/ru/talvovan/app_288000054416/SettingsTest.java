package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.about.AppSettingsFragment;
import app.badge.NotificationController;
import app.badge.SettingsStore;
import app.elements.ChannelElementFactory;
import app.session.UserSession;
import data.AppDataCleaner;
import data.ReminderQueries;
import ru.talvovan.app_288000054416.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * The preferences file the settings screens write their values to.
   */
  private static final String PREFS = "App_Settings_Prefs_File";

  private ContactsMainMenuActivity launcher;

  @Before
  public void startBackendAndLogIn() throws Exception {
    Backend.start();
    launcher = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    Backend.logIn("user@example.org");
    assertTrue(Backend.waitFor(() -> ChannelElementFactory.create(11, 2) != null && ChannelElementFactory.create(1, 1) != null));
    // Anything started during login is drained so started() sees only later starts.
    drainStarted();
  }

  @After
  public void stopBackend() {
    Backend.stop();
  }

  private static void drainStarted() {
    // The empty body is deliberate: the loop pops queued intents until none remain.
    while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
      ;
  }

  private static Intent started() {
    // Idles 100 ms so a start posted to the main looper has happened; returns null when nothing
    // was started.
    Backend.idle(100);
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  private static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }


  /** Types the password into the open password dialog and presses OK. */
  private static void password(String text) {
    ((EditText) dialog().findViewById(R.id.checkPwdDialogPwdEdit)).setText(text);
    dialog().findViewById(R.id.checkPwdDialogBtnOk).performClick();
    // Gives the dialog 50 ms to act on the password before the test reads it.
    Backend.idle(50);
  }

  @Test
  public void settingsLinksAndValuesAreSavedOnPause() {
    // the launcher's menu opens the settings
    shadowOf(launcher).clickMenuItem(ContactsMainMenuActivity.MENU_SCREEN_OPTIONS[0]);
    Intent open = started();
    assertEquals(ApplicationSettingsActivity.class.getName(), open.getComponent().getClassName());
    ActivityController<ApplicationSettingsActivity> c = Robolectric.buildActivity(ApplicationSettingsActivity.class, open).setup();
    ApplicationSettingsActivity settings = c.get();
    TextView mine = settings.findViewById(R.id.appSettingsMyInformationCaption);
    // The caption gets its tag only after the server answers, so the test waits for it before
    // clicking.
    assertTrue(Backend.waitFor(() -> mine.getTag() != null));
    mine.performClick();
    Intent web = started();
    assertEquals("ru.talvovan.app_288000054416.WebAppUrlActivity", web.getComponent().getClassName());
    assertEquals(Backend.stub.baseUrl() + "/settings/user", web.getStringExtra("web_app_start_url_param"));
    // "2:5" are the element ids passed for the own user, user 5.
    assertEquals("2:5", web.getStringExtra("web_app_element_ids_param"));
    TextView element = settings.findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
    assertEquals("Настройки ООО «Пример»", element.getText().toString());
    element.performClick();
    // The element's type and id reach the settings URL as query parameters.
    assertEquals(Backend.stub.baseUrl() + "/settings/element?type=1&id=1", started().getStringExtra("web_app_start_url_param"));

    Spinner startTab = settings.findViewById(R.id.appSettingsStartPageSpinner);
    // Spinner position 2 is saved on pause as forums_fragment_code.
    startTab.setSelection(2);
    CheckBox silent = settings.findViewById(R.id.appSettingSilentModeCheckBox);
    silent.performClick();
    // Turning on silent mode fills in the window 23:00 to 08:00; 23:30 falls inside it and 12:00
    // outside, so the window runs past midnight.
    assertEquals("23:00", ((TextView) settings.findViewById(R.id.appSettingsSilentModeStart)).getText().toString());
    assertEquals("08:00", ((TextView) settings.findViewById(R.id.appSettingsSilentModeEnd)).getText().toString());
    assertTrue(NotificationController.getInstance().isSilent(AppSettingsFragment.toMillis(23, 30)));
    assertFalse(NotificationController.getInstance().isSilent(AppSettingsFragment.toMillis(12, 0)));
    Spinner reminder = settings.findViewById(R.id.appSettingsStartTimeSpinner);
    // Position 19 is saved on pause as hour 9 and minute 30.
    reminder.setSelection(19);
    // The values are read after pause, when the screen has saved them.
    c.pause();
    assertEquals("forums_fragment_code", SettingsStore.getString(PREFS, "ini_contacts_main_menu_start_tab_name", "", true));
    assertTrue(SettingsStore.getBoolean(PREFS, "silent_mode", false, true));
    assertEquals(9, SettingsStore.getInt(PREFS, "reminder_start_hour", 0, true));
    assertEquals(30, SettingsStore.getInt(PREFS, "reminder_start_minute", 0, true));
    c.resume();

    settings.findViewById(R.id.appSettingsBlackListText).performClick();
    assertEquals(BlacklistActivity.class.getName(), started().getComponent().getClassName());
    settings.findViewById(R.id.appSettingsAboutText).performClick();
    assertEquals(AboutApplicationActivity.class.getName(), started().getComponent().getClassName());

    // without an answer from the server there is no link: refused with a toast
    Backend.stop();
    // With the backend stopped, a new settings screen still restores the reminder time from
    // storage.
    ApplicationSettingsActivity again = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
    assertEquals("the stored 09:30 shows again", 19,
        ((Spinner) again.findViewById(R.id.appSettingsStartTimeSpinner)).getSelectedItemPosition());
    TextView link = again.findViewById(R.id.appSettingsMyInformationCaption);
    // Without a server answer the tag stays null, so the click gives a toast and starts nothing.
    assertTrue(Backend.waitFor(() -> link.getTag() == null));
    link.performClick();
    assertEquals("Нет ссылки на редактирование настроек", ShadowToast.getTextOfLatestToast());
    assertNull(started());
  }

  @Test
  public void aboutShowsTheAppAndGuardsTheFontTestsWithThePassword() {
    ActivityController<AboutApplicationActivity> c = Robolectric.buildActivity(AboutApplicationActivity.class).setup();
    AboutApplicationActivity about = c.get();
    TextView version = about.findViewById(R.id.aboutAppInfoVersion);
    // The version shows with a space; a long click copies it in the form "Версия.1.0".
    assertEquals("Версия 1 0", version.getText().toString());
    assertEquals("Приложение для Андроид", ((TextView) about.findViewById(R.id.aboutAppInfoDesc)).getText().toString());
    assertFalse(((TextView) about.findViewById(R.id.aboutAppInfoName)).getText().toString().isEmpty());
    version.performLongClick();
    ClipboardManager clip = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("Версия.1.0", clip.getPrimaryClip().getItemAt(0).getText().toString());

    // no store app, no upgrade link: both blocks hidden
    assertEquals(View.GONE, about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).getVisibility());
    assertEquals(View.GONE, about.findViewById(R.id.aboutAppInfoUpgradeLayout).getVisibility());

    Dialog before = dialog();
    // Five clicks on the version bring no new dialog; the sixth opens the password dialog.
    for (int i = 0; i < 5; i++)
      version.performClick();
    assertTrue(dialog() == before);
    version.performClick();
    assertTrue(dialog() != before && dialog().isShowing());
    // An empty password leaves the dialog open with no error shown.
    password("");
    assertTrue(dialog().isShowing());
    assertEquals(View.GONE, dialog().findViewById(R.id.checkPwdDialogErrorLayout).getVisibility());
    // A wrong password keeps the dialog open and shows "Неправильный код".
    password("не тот");
    assertTrue(dialog().isShowing());
    assertEquals("Неправильный код", ((TextView) dialog().findViewById(R.id.checkPwdDialogErrorCaption)).getText().toString());
    // The code accepted is what TechInfoActivity.getTechInfo returns; it closes the dialog and
    // opens the font tests.
    password(TechInfoActivity.getTechInfo());
    assertFalse(dialog().isShowing());
    assertEquals(FontTestActivity.class.getName(), started().getComponent().getClassName());

    // a store app shows the store block; an upgrade link shows the upgrade block instead
    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    // Installing the com.android.vending package makes the store block show once the screen
    // resumes.
    shadowOf(about.getPackageManager()).installPackage(store);
    int[] checks = {0};
    Runnable check = () -> checks[0]++;
    // Counts events on EventBus code 166 across the resume and 500 ms of idling; at most one may
    // occur, so the store's answer starts no second check.
    app.badge.EventBus.subscribe(166, check);
    c.pause().resume();
    assertTrue(Backend.waitFor(() -> about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).getVisibility() == View.VISIBLE));
    // the store's answer does not start another check
    Backend.idle(500);
    app.badge.EventBus.unsubscribe(166, check);
    assertTrue(checks[0] <= 1);
    // commit writes synchronously, so the resumed screen reads the link.
    about.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("upgrade_link", "/app/update.apk").commit();
    c.pause().resume();
    Backend.idle(200);
    // An upgrade link shows the upgrade block and hides the store block.
    assertEquals(View.VISIBLE, about.findViewById(R.id.aboutAppInfoUpgradeLayout).getVisibility());
    assertEquals(View.GONE, about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).getVisibility());
    about.findViewById(R.id.aboutAppInfoUpgradeText).performClick();
    // Confirming the upgrade ends in an activity for the APK MIME type; peek leaves that intent in
    // the queue.
    dialog().findViewById(2).performClick();
    assertTrue(Backend.waitFor(() -> {
      Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
      return i != null && "application/vnd.android.package-archive".equals(i.getType());
    }));
  }

  private static ListView blacklist(BlacklistActivity a) {
    return a.findViewById(R.id.activityBlacklistUsersListView);
  }

  private static String name(ListView list, int i) {
    // Builds the row straight from the adapter, so no layout is needed to read a name.
    View row = list.getAdapter().getView(i, null, list);
    return ((TextView) row.findViewById(R.id.blacklistUserNameText)).getText().toString();
  }

  private static JSONObject serverBlacklist() throws Exception {
    // Reads the whole change list from the start (since=0) with the session's token.
    String url = Backend.stub.baseUrl() + "/api/changes?since=0&token=" + UserSession.getToken();
    try (InputStream in = new URL(url).openStream()) {
      JSONArray changes = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("changes");
      JSONObject list = new JSONObject();
      for (int i = 0; i < changes.length(); i++) {
        JSONObject ch = changes.getJSONObject(i);
        // Keeps store 111 entries with a nonempty value, keyed by their key; a later change for
        // the same key replaces the earlier value.
        if (ch.getString("what").equals("store") && ch.getInt("store") == 111 && !ch.getString("value").isEmpty())
          list.put(ch.getString("key"), ch.getString("value"));
      }
      return list;
    }
  }

  @Test
  public void blacklistListsRemovesAndClearsOnTheServer() throws Exception {
    // Waits for user 11 among the blacklist ids before opening the screen, so the list has its one
    // row.
    assertTrue(Backend.waitFor(() -> AppUtils.blacklistIds.contains(11)));
    BlacklistActivity a = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
    Backend.idle(100);
    ListView list = blacklist(a);
    assertEquals(1, list.getCount());
    assertEquals("Глеб Орлов", name(list, 0));
    // With one entry the clear-all row is hidden; it shows once there are two.
    assertEquals(View.GONE, a.findViewById(R.id.activityBlacklistMainClearListLayout).getVisibility());

    // the own user cannot be blacklisted
    AppUtils.setBlacklisted(5, true);
    // the user screen's toggle puts Вера on the list, and the server keeps it
    AppUtils.setBlacklisted(8, true);
    assertTrue(Backend.waitFor(() -> list.getCount() == 2));
    assertEquals(View.VISIBLE, a.findViewById(R.id.activityBlacklistMainClearListLayout).getVisibility());
    // The fetch is retried until the server lists user 8; an exception counts as not yet.
    assertTrue(Backend.waitFor(() -> {
      try {
        return serverBlacklist().has("8");
      } catch (Exception e) {
        return false;
      }
    }));
    // The own user, 5, never reaches the server's list.
    assertFalse(serverBlacklist().has("5"));

    // row menu: remove Вера after the confirm
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    // Laid out at 480 by 800 so the rows exist as children.
    list.layout(0, 0, 480, 800);
    // The order of the two rows is not fixed, so Вера's row is picked by name.
    int vera = name(list, 0).startsWith("Вера") ? 0 : 1;
    View row = list.getChildAt(vera);
    PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    row.findViewById(R.id.blacklistUserMenuImgBtn).performClick();
    PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    // The menu must be a new popup, not one shown before.
    assertTrue(menu != null && menu != before);
    assertNotNull(Backend.find(menu.getContentView(), "Пожаловаться"));
    View remove = Backend.find(menu.getContentView(), "Убрать из черного списка");
    // The text found may be inside the clickable item, so the walk climbs to the ancestor with a
    // click listener.
    while (!remove.hasOnClickListeners())
      remove = (View) remove.getParent();
    remove.performClick();
    // Confirms the removal in the dialog.
    dialog().findViewById(2).performClick();
    assertTrue(Backend.waitFor(() -> list.getCount() == 1));
    assertEquals("Глеб Орлов", name(list, 0));

    // clear all after the confirm
    AppUtils.setBlacklisted(8, true);
    assertTrue(Backend.waitFor(() -> list.getCount() == 2));
    a.findViewById(R.id.activityBlacklistMainClearListCaptionText).performClick();
    dialog().findViewById(2).performClick();
    // Clearing all after confirming empties the list, shows the empty layout and, once the server
    // has caught up, leaves no entry there.
    assertTrue(Backend.waitFor(() -> list.getCount() == 0));
    assertEquals(View.VISIBLE, a.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());
    assertTrue(Backend.waitFor(() -> {
      try {
        return serverBlacklist().length() == 0;
      } catch (Exception e) {
        return false;
      }
    }));
  }

  @Test
  public void techInfoSendsTheLogClearsSettingsAndGuardsTheFontTests() {
    TechInfoActivity tech = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
    TextView server = tech.findViewById(R.id.activityTechInfoServerText);
    // Waits until the server line names the backend.
    assertTrue(Backend.waitFor(() -> server.getText().toString().contains("Сервер: стенд")));

    tech.findViewById(R.id.activityTechInfoSendLog).performClick();
    // Waits for the toast confirming that the log was sent.
    assertTrue(Backend.waitFor(() -> "Журнал отправлен".equals(ShadowToast.getTextOfLatestToast())));

    // silent_mode is set so the clearing has a value to reset; after confirming it reads back as
    // false.
    SettingsStore.putBoolean(PREFS, "silent_mode", true, true);
    tech.findViewById(R.id.activityTechInfoClearIni).performClick();
    dialog().findViewById(2).performClick();
    assertFalse(SettingsStore.getBoolean(PREFS, "silent_mode", false, true));

    tech.findViewById(R.id.activityTechInfoFontTest).performClick();
    // The wrong code "0000" shows the error and starts nothing.
    password("0000");
    assertEquals("Неправильный код", ((TextView) dialog().findViewById(R.id.checkPwdDialogErrorCaption)).getText().toString());
    assertNull(started());
    password(TechInfoActivity.getTechInfo());
    assertEquals(FontTestActivity.class.getName(), started().getComponent().getClassName());
  }
  @Test
  public void fontAdjustmentSavesTheMessageSizes() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FontAdjustmentActivity.class).putExtra("font_adjustment_type", 1);
    FontAdjustmentActivity a = Robolectric.buildActivity(FontAdjustmentActivity.class, intent).setup().get();
    EditText size = a.findViewById(R.id.fontAdjustMessagesTextSizeValue);
    // a size over 40 shows 40 at once; one under 8 shows 8 once the field is left: the field shows what is kept
    size.setText("100");
    // "100" becomes "40" as soon as it is typed.
    assertEquals("40", size.getText().toString());
    size.requestFocus();
    size.setText("7");
    // Moving focus to the date size field applies the lower bound, so "7" becomes "8".
    a.findViewById(R.id.fontAdjustMessagesDateSizeValue).requestFocus();
    assertEquals("8", size.getText().toString());
    a.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
    a.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
    // Two increments from 8 give 10.
    assertEquals("10", size.getText().toString());
    a.findViewById(R.id.fontAdjustMessagesSave).performClick();
    assertTrue(a.isFinishing());
    // Save finishes the screen and stores 10 as the message font size.
    assertEquals(10f, app.about.ScreenUtils.getMessageFontSize(), 0.01f);
    assertEquals("FontAdjustmentActivity", a.getDebugInfo());
  }

  @Test
  public void fontTestsKeepTheirValuesAndShowSettingsAndDatabase() {
    ActivityController<FontTestActivity> c = Robolectric.buildActivity(FontTestActivity.class).setup();
    FontTestActivity fonts = c.get();
    EditText size = fonts.findViewById(R.id.activityFontTestFontSizeValue);
    size.setText("20.0");
    fonts.findViewById(R.id.activityFontTestIncSizeBtn).performClick();
    // An increment adds 1.0: 20.0 becomes 21.0.
    assertEquals("21.0", size.getText().toString());
    // the line spacing is typed as a whole number first, then its fraction
    EditText spacing = fonts.findViewById(R.id.activityFontTestLineSpacingValue);
    spacing.setText("1");
    spacing.append(".5");
    assertEquals("1.5", spacing.getText().toString());
    ((EditText) fonts.findViewById(R.id.activityFontTestText)).setText("Съешь ещё этих мягких булок");
    assertTrue(((TextView) fonts.findViewById(R.id.activityFontTestsDPIWidthTextView)).getText().toString().startsWith("DPI="));
    c.pause();
    // Pause stores the size and the spacing as strings in the fonttests store.
    assertEquals("21.0", SettingsStore.getString("fonttests", "fonttests_spsize", "", true));
    assertEquals("1.5", SettingsStore.getString("fonttests", "fonttests_linespacingsize", "", true));

    fonts.findViewById(R.id.activityFontTestINI).performClick();
    Intent ini = started();
    assertEquals(IniContentsActivity.class.getName(), ini.getComponent().getClassName());
    IniContentsActivity iniScreen = Robolectric.buildActivity(IniContentsActivity.class, ini).setup().get();
    String iniText = ((TextView) iniScreen.findViewById(R.id.iniContentsText)).getText().toString();
    // The contents screen lists the typed text as "key = value".
    assertTrue(iniText.contains("fonttests_text = Съешь ещё этих мягких булок"));

    // Queues one note save, so the database screen shows note_history with 1 row.
    AppDataCleaner.enqueue(ReminderQueries.NoteSaveRequest.create(3, 500000000, 1, 1, 4, "<p>x</p>", "x"));
    fonts.findViewById(R.id.activityFontTestShowDB).performClick();
    Intent db = started();
    assertEquals(AndroidDatabaseManager.class.getName(), db.getComponent().getClassName());
    AndroidDatabaseManager dbScreen = Robolectric.buildActivity(AndroidDatabaseManager.class, db).setup().get();
    String dbText = ((TextView) dbScreen.findViewById(R.id.databaseManagerText)).getText().toString();
    assertTrue(dbText.contains("note_history (1 строк)"));

    fonts.findViewById(R.id.activityFontTestVMG).performClick();
    assertEquals(VMGDemoActivity.class.getName(), started().getComponent().getClassName());

    // with an upgrade link the update button downloads the new version and hands it to the installer
    fonts.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("upgrade_link", "/app/update.apk").commit();
    c.resume();
    assertEquals(View.VISIBLE, fonts.findViewById(R.id.activityFontTestUpdateLayout).getVisibility());
    fonts.findViewById(R.id.activityFontTestUpdate).performClick();
    assertTrue(Backend.waitFor(() -> {
      Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
      return i != null && "application/vnd.android.package-archive".equals(i.getType());
    }));
    // Removes the installer intent from the queue.
    started();

    // clearing the database asks first; "no" keeps the data
    fonts.findViewById(R.id.activityFontTestClearDB).performClick();
    // Declining in the dialog keeps the one note row.
    dialog().findViewById(-3).performClick();
    assertEquals(1, rows("note_history"));
    // "yes" clears the data and ends the process (System.exit, which would end this test too): the clearing,
    // then the next start, which loads everything again
    AppDataCleaner.clearAllData();
    assertEquals(0, rows("note_history"));
    // init runs the loading step again, which refills the elements table.
    app.badge.SessionManager.init();
    assertTrue(Backend.waitFor(() -> rows("elements") > 0));
  }

  private static int rows(String table) {
    // Counts the rows of the given table; the cursor is closed in the finally block even when
    // reading fails.
    android.database.Cursor cur = AppDataCleaner.getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
    try {
      cur.moveToFirst();
      return cur.getInt(0);
    } finally {
      cur.close();
    }
  }

  @Test
  public void vmgDemoListsTheDrawablesAndScalesThem() {
    VMGDemoActivity vmg = Robolectric.buildActivity(VMGDemoActivity.class).setup().get();
    ListView list = vmg.findViewById(R.id.vmgDemoListView);
    // every vmg_* drawable of the app
    int names = 0;
    // Counts the R.drawable fields whose names start with "vmg_" by reflection, so the list must
    // match whatever drawables the build contains.
    for (java.lang.reflect.Field f : R.drawable.class.getFields())
      if (f.getName().startsWith("vmg_"))
        names++;
    assertTrue(names > 10);
    assertEquals(names, list.getCount());
    TextView value = vmg.findViewById(R.id.vmgDemoCurrValue);
    vmg.findViewById(R.id.vmgDemoBtnInc).performClick();
    // One increment from 100% shows 110%; the two decrements then give 90%, a step of 10 each.
    assertEquals("110%", value.getText().toString());
    vmg.findViewById(R.id.vmgDemoBtnDec).performClick();
    vmg.findViewById(R.id.vmgDemoBtnDec).performClick();
    assertEquals("90%", value.getText().toString());
  }
}
