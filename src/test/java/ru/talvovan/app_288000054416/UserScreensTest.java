package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.contacts.ElementInfoFragment;
import app.contacts.FilesListFragment;
import app.contacts.OtherUserInfoFragment;
import app.contacts.OtherUserMessagesFragment;
import app.elements.ChannelElementFactory;
import core.IdFactory;
import data.AppDataCleaner;
import marks.MarksStore;

/** A user's and an element's screens against the stand-in: tabs and header, options, chat, reminders and marks. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
  /**
   * Context for every opener call; its shadow records the intents that started() turns into
   * screens.
   */
  private ContactsMainMenuActivity launcher;

  @Before
  public void setUp() throws Exception {
    Backend.start();
    // the launcher, opened on its marks tab (the screens under test are started from it)
    Intent start = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
        .putExtra("start_tab_activity", ContactsMainMenuActivity.getStartTabExtra("all_marks"));
    // setup() takes the activity through create, start and resume, so the requested start tab is
    // already applied when a test begins.
    launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup().get();
    Backend.logIn("user@example.org");
    // Fails the whole fixture if waitFor gives up before both elements that the tests open can be
    // created.
    assertTrue(Backend.waitFor(() -> ChannelElementFactory.create(6, 2) != null && ChannelElementFactory.create(9, 4) != null));
  }

  @After
  public void tearDown() {
    Backend.stop();
    AppDataCleaner.clearAllData();
  }

  /** Starts the screen that the launcher asked for with the navigation statics. */
  private <T extends BaseActivity> T started(Class<T> type) throws Exception {
    // getNextStartedActivity removes the oldest recorded intent, so each opener call must be
    // matched by exactly one started() call, in order; an unconsumed intent would be read by the
    // next call and fail the class check.
    Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
    assertNotNull(intent);
    // Catches an opener that starts a different screen than the test expects.
    assertEquals(type.getName(), intent.getComponent().getClassName());
    T screen = Robolectric.buildActivity(type, intent).setup().get();
    // The screen is returned only after Backend.idle(300), so tests read it after that pause
    // rather than straight after setup.
    Backend.idle(300);
    return screen;
  }

  /** The underline stands on the tab shown (the one coloured as selected), as drawn. */
  private static void assertUnderlineOnShownTab(OneElementActivity screen) {
    com.google.android.material.tabs.TabLayout tabs = screen.findViewById(R.id.activityOneElementPagerTabLayout);
    // Stays -1 when no tab carries the selected colour; getTabAt(-1) then returns null and the
    // check below throws instead of passing.
    int shown = -1;
    // The cast requires each tab's custom view to have a ColorDrawable background; if several tabs
    // match, the last one wins.
    for (int i = 0; i < tabs.getTabCount(); i++)
      if (((android.graphics.drawable.ColorDrawable)tabs.getTabAt(i).getCustomView().getBackground()).getColor()
          == screen.getColor(R.color.colorTabSelected))
        shown = i;
    assertTrue(tabs.getTabAt(shown).view.isSelected());
    // Drawing once into a bitmap the size of the tab layout is what positions the indicator whose
    // bounds are compared next.
    tabs.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(),
        android.graphics.Bitmap.Config.ARGB_8888)));
    // An indicator left under another tab than the coloured one fails here.
    assertEquals(tabs.getTabAt(shown).view.getLeft(), tabs.getTabSelectedIndicator().getBounds().left);
  }

  /** Each entry of the options menu's submenus is one the screen offers. */
  private static void assertSubmenusOfferOnlyVisibleOptions(BaseActivity screen) {
    // The inner loop's condition skips top-level items without a submenu, so only submenu entries
    // are checked.
    RoboMenu menu = new RoboMenu(screen);
    screen.onPrepareOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++)
      for (int j = 0; menu.getItem(i).hasSubMenu() && j < menu.getItem(i).getSubMenu().size(); j++)
        assertTrue(screen.isOptionVisible(menu.getItem(i).getSubMenu().getItem(j).getItemId()));
  }

  private static Fragment current(OtherUserActivity screen) {
    // Reads the controller field directly, so the test sees the fragment the screen itself
    // considers current.
    return screen.representationController.getCurrentFragment();
  }

  /** Another user's screen "as the server sees it": log in as that user and call the chat list. */
  private static JSONObject call(String email, String path, JSONObject body) throws Exception {
    // Every call logs in afresh with the fixed password; the token is appended with "&" or "?", so
    // "/api/changes?since=0" becomes "/api/changes?since=0&token=…" while "/api/apply" becomes
    // "/api/apply?token=…".
    JSONObject login = http("/api/login", new JSONObject().put("email", email).put("password", "secret"));
    String url = path + (path.contains("?") ? "&" : "?") + "token=" + login.getString("token");
    return http(url, body);
  }

  private static JSONObject http(String path, JSONObject body) throws Exception {
    HttpURLConnection c = (HttpURLConnection)new URL(Backend.stub.baseUrl() + path).openConnection();
    // A body turns the request into a POST; with null the connection stays a GET.
    if (body != null) {
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    // Codes of 400 and above are read from the error stream, so a refusal is still parsed as JSON
    // and its "error" field can be checked; a reply that is not JSON throws.
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void userScreenShowsTabsAndHeaderAndClosesForUnknownUser() throws Exception {
    // Opening messages for user 6 lands on the chat page, which the next asserts check as
    // FilesListFragment.
    BaseActivity.openMessages(launcher, 6);
    OtherUserActivity screen = started(OtherUserActivity.class);
    assertFalse(screen.isFinishing());
    assertEquals("Борис Иванов", ((TextView)screen.findViewById(R.id.AppBarUserName)).getText().toString());
    assertTrue(current(screen) instanceof FilesListFragment);
    assertTrue(screen.isMessagesFragment());
    // the header opens the info tab
    screen.findViewById(R.id.AppBarUserName).performClick();
    Backend.idle(300);
    assertTrue(screen.isInfoFragment());
    assertTrue(current(screen) instanceof OtherUserInfoFragment);
    // back goes to the page shown before
    screen.onBackPressed();
    Backend.idle(300);
    assertTrue(screen.isMessagesFragment());

    BaseActivity.openInfo(launcher, 999, 2);
    OtherUserActivity unknown = started(OtherUserActivity.class);
    assertTrue(unknown.isFinishing());
  }

  /** Files are offered where the element has a folder: the own organisation and a department with the flag, not a channel. */
  @Test
  public void filesAreOfferedOnlyWhereTheElementHasAFolder() throws Exception {
    // Before the WebDAV root is set, the files option stays hidden even for an element that offers
    // it afterwards.
    BaseActivity.openInfo(launcher, ChannelElementFactory.create(1, 1));
    assertFalse("no WebDAV root, no files", started(OneElementActivity.class).isOptionVisible(10029));
    // Stores the root in the feature_flags settings, then waits for another element to become
    // available.
    app.badge.SettingsStore.putString("feature_flags", "webdav_root", stubs.WebDavRoutes.rootUrl(Backend.stub), true);
    assertTrue(Backend.waitFor(() -> ChannelElementFactory.create(7, 10) != null));
    // Each row is id, type and expected visibility as 1 or 0; for {9, 4, 0}, create(9, 4) is
    // opened, the option must be hidden, and a failure is labelled "4:9".
    for (int[] element : new int[][] {{1, 1, 1}, {7, 10, 1}, {9, 4, 0}}) {
      BaseActivity.openInfo(launcher, ChannelElementFactory.create(element[0], element[1]));
      assertEquals(element[1] + ":" + element[0], element[2] == 1, started(OneElementActivity.class).isOptionVisible(10029));
    }
  }

  @Test
  public void elementScreenShowsFeedMarksAndInfo() throws Exception {
    // A channel: the info page is current, and its option set excludes the one the message says is
    // the messages tab.
    BaseActivity.openInfo(launcher, ChannelElementFactory.create(9, 4));
    OneElementActivity screen = started(OneElementActivity.class);
    assertFalse(screen.isFinishing());
    assertEquals("Новости компании", ((TextView)screen.findViewById(R.id.AppBarUserName)).getText().toString());
    assertTrue(screen.findViewById(R.id.AppBarUserName).isShown());
    assertUnderlineOnShownTab(screen);
    Fragment info = screen.controller.getCurrentFragment();
    assertTrue(info instanceof ElementInfoFragment);
    assertEquals("Новости компании", ((TextView)info.getView().findViewById(R.id.elementInfoName)).getText().toString());
    assertTrue(screen.isOptionVisible(10031));
    assertTrue(screen.isOptionVisible(10028));
    assertFalse("no messages tab on a channel", screen.isOptionVisible(10027));

    // An unknown element id finishes the screen, as with the unknown user above.
    BaseActivity.openInfo(launcher, 999, 4);
    assertTrue(started(OneElementActivity.class).isFinishing());

    // the element's messages tab shows its live status (the channel's status line)
    app.contacts.OneElementMessagesFragment messages = new app.contacts.OneElementMessagesFragment();
    android.os.Bundle args = new android.os.Bundle();
    args.putString("bundle_param_element", "4:9");
    messages.setArguments(args);
    screen.getSupportFragmentManager().beginTransaction().add(R.id.oneElementFragmentContent, messages).commitNow();
    Backend.idle(300);
    assertEquals(View.VISIBLE, messages.getView().findViewById(R.id.oneElementMessagesLiveStatusLayout).getVisibility());
    assertEquals("Канал", ((TextView)messages.getView().findViewById(R.id.oneElementMessagesLiveStatusText)).getText().toString());
  }

  @Test
  public void optionsMenuBlacklistsAfterConfirmAndTheServerRefusesTheBlockedUser() throws Exception {
    BaseActivity.openMessages(launcher, 6);
    OtherUserActivity screen = started(OtherUserActivity.class);
    // The menu is prepared on a fresh RoboMenu, so titles reflect the screen's state at this
    // moment.
    RoboMenu menu = new RoboMenu(screen);
    screen.onPrepareOptionsMenu(menu);
    assertEquals("Удалить из контактов", menu.findItem(10007).getTitle().toString());
    assertEquals("Добавить в черный список", menu.findItem(10021).getTitle().toString());
    assertNotNull("tab switch submenu", menu.findItem(10022).getSubMenu());
    assertSubmenusOfferOnlyVisibleOptions(screen);

    // Selecting the item opens a confirmation dialog; clicking its view with id 2 confirms.
    screen.onOptionsItemSelected(menu.findItem(10021));
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    assertTrue(Backend.waitFor(() -> {
      try {
        JSONObject answer = call("boris@example.org", "/api/apply",
            new JSONObject().put("op", "send_message").put("to", 5).put("text", "Можно?"));
        return "blocked".equals(answer.optString("error"));
      } catch (Exception e) {
        return false;
      }
    }));
    // Preparing the same menu again must show the item's title switched to removing from the list.
    screen.onPrepareOptionsMenu(menu);
    assertEquals("Убрать из черного списка", menu.findItem(10021).getTitle().toString());
  }

  @Test
  public void elementOptionsSwitchTabsAndTrackReadingAfterConfirm() throws Exception {
    BaseActivity.openForum(launcher, ChannelElementFactory.create(9, 4));
    OneElementActivity screen = started(OneElementActivity.class);
    // openForum starts the element screen on its forum page instead of the info page.
    assertTrue(screen.controller.getCurrentFragment() instanceof app.contacts.ForumFragment);
    RoboMenu menu = new RoboMenu(screen);
    screen.onPrepareOptionsMenu(menu);
    assertEquals("Отслеживать прочтение", menu.findItem(10024).getTitle().toString());
    assertSubmenusOfferOnlyVisibleOptions(screen);
    // The tracking option asks for confirmation before changing anything.
    screen.onOptionsItemSelected(menu.findItem(10024));
    // turning read tracking on asks first; it is stored and reaches the stand-in
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    // The setting is checked locally right after the confirming click, before the server is
    // polled.
    assertTrue(app.channels.ReadTrackingSettings.isEnabled(ChannelElementFactory.create(9, 4)));
    assertTrue(Backend.waitFor(() -> {
      try {
        // Scans all changes since 0; the first "store" change for key "4:9" decides, and the poll
        // succeeds only if its value is "1".
        JSONArray changes = call("user@example.org", "/api/changes?since=0", null).getJSONArray("changes");
        for (int i = 0; i < changes.length(); i++)
          if ("store".equals(changes.getJSONObject(i).optString("what")) && "4:9".equals(changes.getJSONObject(i).optString("key")))
            return "1".equals(changes.getJSONObject(i).optString("value"));
        return false;
      } catch (Exception e) {
        return false;
      }
    }));
    // the tab options switch the pages
    assertTrue(screen.processOptionClick(10031));
    Backend.idle(300);
    assertTrue(screen.controller.getCurrentFragment() instanceof ElementInfoFragment);
    assertTrue(screen.processOptionClick(10030));
    Backend.idle(300);
    assertTrue(screen.controller.getCurrentFragment() instanceof app.contacts.OtherUserMarksFragment);
    assertUnderlineOnShownTab(screen);
  }

  @Test
  public void chatShowsMessagesSendsToTheOtherUserAndRefusesEmptyText() throws Exception {
    BaseActivity.openMessages(launcher, 6);
    OtherUserActivity screen = started(OtherUserActivity.class);
    FilesListFragment chat = (FilesListFragment)current(screen);
    assertTrue(Backend.waitFor(() -> chat.messages.size() == 2));
    assertEquals("Привет! Как дела?", chat.getTitleFor(new app.core.ElementId(2, 1)));
    ListView list = chat.getView().findViewById(R.id.filesListMessagesList);
    // Row 0 is built straight from the adapter, independent of list layout, and its date header
    // must be visible.
    View row = list.getAdapter().getView(0, null, list);
    assertEquals(View.VISIBLE, row.findViewById(R.id.messageDateLayout).getVisibility());

    EditText edit = chat.getView().findViewById(R.id.filesListMessageEdit);
    // Whitespace-only text is refused with a toast and adds no message.
    edit.setText("   ");
    chat.getView().findViewById(R.id.filesListSendBtn).performClick();
    assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());
    assertEquals(2, chat.messages.size());

    edit.setText("Добрый день");
    chat.getView().findViewById(R.id.filesListSendBtn).performClick();
    // Checked as the recipient: the last message must carry the sent text, sender 5 and the unread
    // flag.
    assertTrue(Backend.waitFor(() -> {
      try {
        JSONArray seen = call("boris@example.org", "/api/messages?with=5", null).getJSONArray("messages");
        JSONObject last = seen.getJSONObject(seen.length() - 1);
        return last.getString("text").equals("Добрый день") && last.getInt("sender") == 5 && last.getBoolean("unread");
      } catch (Exception e) {
        return false;
      }
    }));
    // Locally the new third message must also stop being pending.
    assertTrue(Backend.waitFor(() -> chat.messages.size() == 3 && !chat.messages.get(2).isPending()));
  }

  /** Opens the message menu of the chat row at position and taps the entry titled title. */
  private static void messageMenu(FilesListFragment chat, int position, String title) {
    // The row index is position minus the first visible position, so the row must be on screen
    // when called.
    ListView list = chat.getView().findViewById(R.id.filesListMessagesList);
    Backend.idle(200);
    // The popup shown before the tap is remembered, so the wait below accepts only a newly opened
    // one.
    final android.widget.PopupWindow before = Backend.popup();
    list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.msgContextMenuImg).performClick();
    assertTrue(Backend.waitFor(() -> Backend.popup() != null && Backend.popup() != before && Backend.popup().isShowing()));
    View item = Backend.find(Backend.popup().getContentView(), title);
    assertNotNull("no menu entry " + title, item);
    // Backend.find may return a view inside the clickable entry, so the loop climbs parents to the
    // first with a click listener.
    while (!item.hasOnClickListeners())
      item = (View)item.getParent();
    item.performClick();
    Backend.idle(200);
  }


  @Test
  public void messageMenuMovesAndUnpinsAfterConfirm() throws Exception {
    // Seeds the mark of message "2:2" in store 123 before the chat opens, so the menu later offers
    // unpinning it.
    MarksStore.getMarks(IdFactory.create(3, 123)).putString("2:2", "1");
    BaseActivity.openMessages(launcher, 6);
    OtherUserActivity screen = started(OtherUserActivity.class);
    FilesListFragment chat = (FilesListFragment)current(screen);
    assertTrue(Backend.waitFor(() -> chat.messages.size() == 2));
    // Moving row 1 up makes message 2 first.
    messageMenu(chat, 1, "Подвинуть выше");
    assertEquals(2, chat.messages.get(0).id);
    // the new order reaches the server, so a reload keeps it
    assertTrue(Backend.waitFor(() -> {
      try {
        return call("user@example.org", "/api/messages?with=6", null).getJSONArray("messages").getJSONObject(0).getInt("id") == 2;
      } catch (Exception e) {
        return false;
      }
    }));
    // Reloading from the server must keep the moved order.
    chat.load();
    Backend.idle(300);
    assertEquals(2, chat.messages.get(0).id);
    messageMenu(chat, 0, "Удалить из избранного");
    // The mark must survive until the dialog is confirmed.
    assertEquals("1", MarksStore.getMarks(IdFactory.create(3, 123)).getValue("2:2", ""));
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    assertEquals("", MarksStore.getMarks(IdFactory.create(3, 123)).getValue("2:2", ""));
    // The server must record the same store and key with an empty value.
    assertTrue(Backend.waitFor(() -> {
      try {
        JSONArray changes = call("user@example.org", "/api/changes?since=0", null).getJSONArray("changes");
        for (int i = 0; i < changes.length(); i++)
          if (changes.getJSONObject(i).optInt("store") == 123 && "2:2".equals(changes.getJSONObject(i).optString("key")))
            return changes.getJSONObject(i).optString("value").isEmpty();
        return false;
      } catch (Exception e) {
        return false;
      }
    }));
  }

  @Test
  public void chatBubbleQuoteFlagAndReminderTaps() throws Exception {
    // Boris writes ten lines and then quotes the first message; message 2 is a favourite with its mark
    for (int i = 0; i < 10; i++)
      call("boris@example.org", "/api/apply", new JSONObject().put("op", "send_message").put("to", 5).put("text", "Строка " + i));
    call("boris@example.org", "/api/apply", new JSONObject().put("op", "send_message").put("to", 5)
        .put("text", "[quote msgid=2:1;sender=2:6;date=1700000300]Привет! Как дела?[/quote]Отвечаю"));
    // A favourite row for message 2 written into store 64 under key "0:105"; the flag set later is
    // read back by that same id.
    JSONObject row = new JSONObject().put("elem_kind", 2).put("elem_id", 6).put("folder_id", 0).put("modified", 1700000900)
        .put("deleted", 0).put("flag_color", 0).put("reminder_time", 0).put("text", "Ответить").put("linked", 1)
        .put("source_kind", "msgs_with_user").put("msg_ser", 2).put("msg_num", 2);
    Backend.change(new JSONObject().put("what", "store").put("user", 5).put("store", 64).put("key", "0:105").put("value", row.toString()));
    MarksStore.getMarks(IdFactory.create(3, 123)).putString("2:2", "1");
    // The chat is opened only once the favourite info for message 2 is valid.
    assertTrue(Backend.waitFor(() -> app.favorites.FavoriteStore.findInfo(new app.favorites.FavoriteStore.Key(2, 2, "msgs_with_user")).valid));
    BaseActivity.openMessages(launcher, 6);
    OtherUserActivity screen = started(OtherUserActivity.class);
    FilesListFragment chat = (FilesListFragment)current(screen);
    assertTrue(Backend.waitFor(() -> chat.messages.size() == 13));
    ListView list = chat.getView().findViewById(R.id.filesListMessagesList);
    Backend.idle(200);
    // With 13 rows the list starts scrolled away from the top.
    assertTrue(list.getFirstVisiblePosition() > 0);
    // the quote shows the quoted message
    list.getChildAt(12 - list.getFirstVisiblePosition()).findViewById(R.id.messageContentQuoteView).performClick();
    Backend.idle(200);
    assertEquals(0, list.getFirstVisiblePosition());
    // the flag offers the flag colours
    list.getChildAt(1).findViewById(R.id.msgMarkFlagImgLeft).performClick();
    assertTrue(Backend.waitFor(() -> Backend.popup() != null && Backend.popup().isShowing()));
    // Flag entries are labelled "☐ " plus the flag name; index 1 is chosen here and must be stored
    // as indexToColor(1).
    View red = Backend.find(Backend.popup().getContentView(), "☐ " + app.about.FlagResources.getFlagName(1));
    while (!red.hasOnClickListeners())
      red = (View)red.getParent();
    red.performClick();
    assertEquals(app.favorites.FavoriteStore.indexToColor(1), app.favorites.FavoriteStore.getFlag(new app.core.ElementId(0, 105)));
    // the alarm clock opens the reminder dialog
    org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
    Backend.idle(200);
    // Row 1 is built fresh from the adapter rather than taken from the list children.
    list.getAdapter().getView(1, null, list).findViewById(R.id.msgMarkReminderImgLeft).performClick();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogCaptionText));
  }

  @Test
  public void elementInfoTabShowsAChangeMadeWhileAnotherTabWasShown() throws Exception {
    BaseActivity.openInfo(launcher, ChannelElementFactory.create(9, 4));
    OneElementActivity screen = started(OneElementActivity.class);
    // Switching to the marks page first makes the rename below happen while the info page is not
    // shown.
    assertTrue(screen.processOptionClick(10030));
    Backend.idle(300);
    Backend.change(new JSONObject().put("what", "element").put("data", new JSONObject().put("type", 4).put("id", 9).put("name", "Новости холдинга")));
    assertTrue(Backend.waitFor(() -> "Новости холдинга".equals(ChannelElementFactory.create(9, 4).getName())));
    // Returning to info must show the new name, not the one bound before the change.
    assertTrue(screen.processOptionClick(10031));
    Backend.idle(300);
    View info = screen.controller.getCurrentFragment().getView();
    assertEquals("Новости холдинга", ((TextView)info.findViewById(R.id.elementInfoName)).getText().toString());
  }

  @Test
  public void reminderAndAttentionMarkOfAUser() throws Exception {
    // Reminder screen for category 2, object 6, built directly rather than through the launcher.
    Intent intent = new Intent(launcher, OneReminderActivity.class).putExtra("objectCatID", 2).putExtra("objectID", 6);
    OneReminderActivity reminder = Robolectric.buildActivity(OneReminderActivity.class, intent).setup().get();
    // Saving without a future time shows a toast and keeps the screen open.
    reminder.findViewById(R.id.oneReminderBtnSave).performClick();
    assertEquals("Укажите время напоминания в будущем", ShadowToast.getTextOfLatestToast());
    assertFalse(reminder.isFinishing());
    // The default-time button supplies a time, after which saving finishes the screen.
    reminder.findViewById(R.id.oneReminderSetDefaultBtn).performClick();
    ((EditText)reminder.findViewById(R.id.oneReminderText)).setText("Позвонить");
    reminder.findViewById(R.id.oneReminderBtnSave).performClick();
    assertTrue(reminder.isFinishing());
    // Store 36 keeps the time under "6" and the text under "xmsg6".
    MarksStore.Marks reminders = MarksStore.getMarks(IdFactory.create(3, 36));
    assertTrue(reminders.getValue("6", "").length() > 0);
    assertEquals("Позвонить", reminders.getValue("xmsg6", ""));

    intent = new Intent(launcher, OneAttOnActivity.class).putExtra("oosubtype", 37).putExtra("objectID", 6);
    OneAttOnActivity attention = Robolectric.buildActivity(OneAttOnActivity.class, intent).setup().get();
    // the seeded mark of user 6 is "important" with its comment
    assertTrue(((android.widget.RadioButton)attention.findViewById(R.id.oneAttOnActRadioBtnImportant)).isChecked());
    ((android.widget.RadioButton)attention.findViewById(R.id.oneAttOnActRadioBtnDoNotForget)).setChecked(true);
    ((EditText)attention.findViewById(R.id.oneAttOnActText)).setText("Не забыть");
    attention.findViewById(R.id.oneAttOnActBtnSet).performClick();
    // The chosen radio button and the text are stored joined by a semicolon, as in "3;Не забыть".
    assertEquals("3;Не забыть", MarksStore.getMarks(IdFactory.create(3, 37)).getValue("6", ""));

    // the user's reminders tab shows both and keeps their history
    BaseActivity.openMessages(launcher, 6);
    OtherUserActivity screen = started(OtherUserActivity.class);
    // The reminders fragment is added by hand with "2:6", the same user written type first.
    OtherUserMessagesFragment tab = new OtherUserMessagesFragment();
    android.os.Bundle args = new android.os.Bundle();
    args.putString("bundle_param_element", "2:6");
    tab.setArguments(args);
    screen.getSupportFragmentManager().beginTransaction().add(R.id.otherUserFragmentContent, tab).commitNow();
    assertEquals("Не забыть", ((TextView)tab.getView().findViewById(R.id.otherUserRemindersAttentionOnText)).getText().toString());
    assertEquals("Позвонить",
        ((TextView)tab.getView().findViewById(R.id.otherUserReminderLayoutRealReminderText)).getText().toString());
    // At least two history entries, one for each mark set above.
    assertTrue(((ListView)tab.getView().findViewById(R.id.otherUserRemindersHistoryListView)).getAdapter().getCount() >= 2);
    tab.getView().findViewById(R.id.otherUserReminderLayoutCaption).performClick();
    // The caption tap is recorded on this screen's shadow, not the launcher's.
    assertEquals(OneReminderActivity.class.getName(),
        Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }
}
