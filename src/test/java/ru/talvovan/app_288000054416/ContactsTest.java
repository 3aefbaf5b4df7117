/*
 * Robolectric tests drive the contacts side of the launcher against a BackendStub started for each
 * test: the tabs and the stored start tab, the app menu, font sizes, the notification and alarm
 * bars, the contact book's groups and users with their popup menus, the move and add-to-contacts
 * dialogs, and the users catalogue both online and with the server stopped. launch logs in, builds
 * ContactsMainMenuActivity through a kept controller so a test can pause and resume it, and waits
 * until the contacts tab shows three groups. Helpers read the tab's ExpandableListAdapter for
 * group names and user ids, force layouts so child rows exist, and find views by tag or by leading
 * text, while bookGroup reads the stored contact book rather than the screen. Server answers
 * arrive on background threads, so checks poll with Backend.waitFor.
 */
package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.badge.SettingsStore;
import app.contacts.ContactListFragment;
import app.contacts.MessagesHistoryFragment;
import app.elements.ChannelElementFactory;
import elements.ElementCodec;
import elements.ElementCodec.ContactGroup;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
  private ContactsMainMenuActivity main;
  /**
   * Kept so a test can drive the launcher's lifecycle, as the font-size test does with pause and
   * resume.
   */
  private org.robolectric.android.controller.ActivityController<ContactsMainMenuActivity> mainController;

  @Before
  public void startBackend() throws Exception {
    Backend.start();
  }

  @After
  public void stopBackend() {
    Backend.stop();
  }

  /** The launcher (on the start tab given, or the stored one), logged in as user@example.org, with its contact book loaded. */
  private void launch(String startTab) {
    Backend.logIn("user@example.org");
    Intent start = new Intent();
    if (startTab != null)
      start.putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, startTab);
    mainController = Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup();
    main = mainController.get();
    assertTrue(Backend.waitFor(() -> groupNames().size() == 3));
  }

  private <T extends Fragment> T tab(Class<T> kind) {
    // Fragments without a view are skipped; null means no fragment of that kind is showing yet.
    for (Fragment f : main.getSupportFragmentManager().getFragments())
      if (kind.isInstance(f) && f.getView() != null)
        return kind.cast(f);
    return null;
  }

  private ExpandableListView contactsList() {
    ContactListFragment tab = tab(ContactListFragment.class);
    // Null while the contacts tab does not exist, which groupNames turns into an empty list so
    // waits can poll before the tab appears.
    return tab == null ? null : (ExpandableListView) tab.getView().findViewById(R.id.contactsListView);
  }

  /** The group names the contacts tab shows, in order. */
  private ArrayList<String> groupNames() {
    ArrayList<String> names = new ArrayList<String>();
    ExpandableListView lv = contactsList();
    // The adapter is null until the book has been loaded, which also yields an empty list.
    if (lv == null || lv.getExpandableListAdapter() == null)
      return names;
    for (int i = 0; i < lv.getExpandableListAdapter().getGroupCount(); i++)
      names.add(((ElementCodec) lv.getExpandableListAdapter().getGroup(i)).getName());
    return names;
  }

  /** The user ids the contacts tab shows under the group of this name. */
  private ArrayList<Integer> usersOf(String group) {
    ArrayList<Integer> ids = new ArrayList<Integer>();
    ExpandableListAdapter a = contactsList().getExpandableListAdapter();
    // A group name not shown gives -1, and the g >= 0 test in the loop then yields an empty list
    // instead of calling getChildrenCount with -1; the contacts list itself must exist here.
    int g = groupNames().indexOf(group);
    for (int i = 0; g >= 0 && i < a.getChildrenCount(g); i++)
      ids.add(((ElementCodec) a.getChild(g, i)).getId());
    return ids;
  }

  private static View laidOut(View v) {
    // Forces the measure and layout nothing else runs in these tests, so list rows become child
    // views; it returns v so calls can be chained.
    v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 1080, 4000);
    return v;
  }

  private static View withTag(View v, Object tag) {
    // Depth-first, first match wins; the comparison is tag.equals(v.getTag()), so tag must not be
    // null and an object tag matches only as its own equals allows.
    if (tag.equals(v.getTag()))
      return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = withTag(((ViewGroup) v).getChildAt(i), tag);
        if (f != null)
          return f;
      }
    return null;
  }

  private static View withText(View v, String text) {
    // Matches by leading text, so an entry that carries more text after the given words still
    // matches.
    if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
      return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = withText(((ViewGroup) v).getChildAt(i), text);
        if (f != null)
          return f;
      }
    return null;
  }


  /** Taps the entry of the open context menu whose text starts with title. */
  private static void tapMenu(String title) {
    View item = withText(Backend.popup().getContentView(), title);
    assertNotNull("no menu entry " + title, item);
    // The match is the entry's TextView; its click listener sits on an ancestor, so the loop
    // climbs until one has listeners.
    while (!item.hasOnClickListeners())
      item = (View) item.getParent();
    item.performClick();
    Backend.idle(100);
  }

  /** Opens the menu of the contacts tab's view with this tag (a user row "uid;gid" or a group's menu button). */
  private void openMenuOf(Object tag) {
    // Backend.popup returns the latest popup ever shown, so the earlier one is kept to make the
    // wait accept only a new, showing popup.
    PopupWindow before = Backend.popup();
    View v = withTag(laidOut(contactsList()), tag);
    assertNotNull("no view tagged " + tag, v);
    // A user row is clicked as a whole; for a group, the tag is the group's ElementCodec set on
    // its menu button, which is clicked instead.
    v.performClick();
    assertTrue(Backend.waitFor(() -> Backend.popup() != null && Backend.popup() != before && Backend.popup().isShowing()));
  }

  /** Selects the option of the main screen's menu as it is built now. */
  private boolean option(int id) {
    // A fresh RoboMenu is prepared on each call, so the item found reflects the screen's current
    // state, and selecting it through onMenuItemSelected with FEATURE_OPTIONS_PANEL returns
    // whether the launcher handled it.
    RoboMenu menu = new RoboMenu(main);
    main.onPrepareOptionsMenu(menu);
    return main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
  }

  private static ContactGroup bookGroup(String name) {
    ArrayList<ElementCodec> all = new ArrayList<ElementCodec>();
    // Reads the stored contact book rather than the list view, so the group found does not depend
    // on what the tab has drawn.
    ChannelElementFactory.getContactBook(-1).collectElements(all);
    for (ElementCodec g : all)
      if (g.getName().equals(name))
        return (ContactGroup) g;
    // Null when no group has that name, which the deletion tests use to check the book itself.
    return null;
  }

  /** The tabs, the start tab from the settings, the messages history and its row opening the chat. */
  @Test
  public void mainScreenShowsContactsAndMessagesHistory() {
    // The start tab is written to the settings file before the activity is built; no start-tab
    // extra is passed below, so the stored value decides the selected tab.
    RuntimeEnvironment.getApplication().getSharedPreferences("App_Settings_Prefs_File", 0).edit()
        .putString("ini_contacts_main_menu_start_tab_name", "messages_history_last_fragment").commit();
    Backend.logIn("user@example.org");
    main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
    TabLayout tabs = main.findViewById(R.id.mainMenuTabs);
    assertEquals("Сообщения", String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
    assertEquals("Контакты", String.valueOf(ContactsMainMenuActivity.getTabTitle("contacts_last_fragment")));
    assertTrue(Backend.waitFor(() -> tab(MessagesHistoryFragment.class) != null
        && ((ListView) tab(MessagesHistoryFragment.class).getView().findViewById(R.id.messagesHistoryListView)).getCount() == 1));
    ListView history = tab(MessagesHistoryFragment.class).getView().findViewById(R.id.messagesHistoryListView);
    laidOut(history);
    View row = history.getChildAt(0);
    assertEquals("Борис Иванов", ((TextView) row.findViewById(R.id.messagesHistoryRowName)).getText().toString());
    assertEquals("Вы: Всё хорошо, спасибо", ((TextView) row.findViewById(R.id.messagesHistoryRowText)).getText().toString());
    // A tap on the history row opens OtherUserActivity for the element "2:6", type 2 and id 6.
    history.performItemClick(row, 0, history.getItemIdAtPosition(0));
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals("ru.talvovan.app_288000054416.OtherUserActivity", next.getComponent().getClassName());
    assertEquals("2:6", next.getStringExtra("bundle_param_element"));
    // the contacts tab is there too, filled from the contact book
    tabs.getTabAt(0).select();
    assertTrue(Backend.waitFor(() -> groupNames().size() == 3));
    assertEquals("Коллеги", groupNames().get(0));
  }

  /** The app menu lists the top-level screens and opens them. */
  @Test
  public void appMenuOpensTheTopLevelScreens() {
    launch(null);
    RoboMenu menu = new RoboMenu(main);
    main.onPrepareOptionsMenu(menu);
    ArrayList<String> titles = new ArrayList<String>();
    for (int i = 0; i < menu.size(); i++)
      titles.add(String.valueOf(menu.getItem(i).getTitle()));
    for (String t : new String[] { "Настройки", "Заметки", "Все пометки", "Поиск", "Создать сообщество", "Управление каналами",
        "Домашняя страница", "Графики", "Скрыть не в сети" })
      assertTrue(t + " in " + titles, titles.contains(t));
    String[] screens = { "ApplicationSettingsActivity", "NotesActivity", "AttentionOnActivity", "GlobalSearchActivity",
        "CreateTalvovanCommunityActivity", "ManageForumsActivity", "ActivityEditAdminStartpage" };
    for (int i = 0; i < screens.length; i++) {
      // The menu ids run consecutively from 10121 in the order of the screens array, so the item
      // with id 10121 + i must start screens[i].
      assertTrue(shadowOf(main).clickMenuItem(10121 + i));
      assertEquals("ru.talvovan.app_288000054416." + screens[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
  }

  /** The app menu's font sizes of the contacts list are stored, and the list shows them. */
  @Test
  public void fontSizesFromTheAppMenuApplyToTheContactsList() {
    launch("contacts_fragment_code");
    assertTrue(option(ContactsMainMenuActivity.OPTION_FONT_ADJUSTMENT));
    FontAdjustmentActivity fonts = Robolectric.buildActivity(FontAdjustmentActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    ((EditText) fonts.findViewById(R.id.fontAdjustContactUserSizeValue)).setText("24");
    ((EditText) fonts.findViewById(R.id.fontAdjustContactGroupSizeValue)).setText("20");
    fonts.findViewById(R.id.fontAdjustContactSave).performClick();
    // Saving valid sizes finishes the font screen at once.
    assertTrue(fonts.isFinishing());
    // Pausing and resuming the launcher makes the contacts tab reread the stored sizes and rebuild
    // its rows.
    mainController.pause().resume();
    Backend.idle(200);
    // getTextSize returns pixels, compared with a tolerance of 0.01: the user row must use the 24
    // typed for users and the group row the 20 typed for groups.
    assertEquals(24f, ((TextView) withText(laidOut(contactsList()), "Борис Иванов")).getTextSize(), 0.01f);
    assertEquals(20f, ((TextView) withText(laidOut(contactsList()), "Коллеги")).getTextSize(), 0.01f);
  }

  /** The important notifications bar with one notification opens that notification (its element). */
  @Test
  public void notificationsBarOpensItsOnlyNotification() throws Exception {
    // The notification is put on the stub before launch, so it is present when the tab first loads
    // the bar.
    Backend.change(new JSONObject().put("what", "notification").put("data", new JSONObject().put("owner", 5).put("id", 1)
        .put("type", "Важные").put("text", "Собрание в пятницу").put("date", 1700000700).put("element", "4:9")));
    launch("contacts_fragment_code");
    View caption = tab(ContactListFragment.class).getView().findViewById(R.id.contactlistTalvovanNotificationsCaption);
    // With one notification the bar's caption shows its text.
    assertTrue(Backend.waitFor(() -> ((TextView) caption).getText().toString().equals("Собрание в пятницу")));
    caption.performClick();
    TalvovanNotificationsActivity screen = Robolectric.buildActivity(TalvovanNotificationsActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    // With only one notification, the notifications screen at once starts its element, "4:9".
    assertEquals("4:9", shadowOf(screen).getNextStartedActivity().getStringExtra("bundle_param_element"));
  }

  /** Groups and users from the contact book, online status, hide offline, expansion kept, the note popup, the bars. */
  @Test
  public void contactsTabShowsTheBookAndItsBars() {
    launch("contacts_fragment_code");
    assertEquals("[Коллеги, Отдел продаж, Прочие контакты]", groupNames().toString());
    assertEquals("[6, 8]", usersOf("Коллеги").toString());
    // User rows are tagged "uid;gid": "6;3" is user 6 in group 3.
    View boris = withTag(laidOut(contactsList()), "6;3");
    assertEquals(View.VISIBLE, boris.findViewById(R.id.ContactsUserStatus).getVisibility());
    // hide offline: Вера (offline) leaves the list, and the setting is kept
    assertTrue(option(R.id.action_hide_offline));
    assertEquals("[6]", usersOf("Коллеги").toString());
    assertTrue(SettingsStore.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));
    // a long press on the name shows the public note
    boris = withTag(laidOut(contactsList()), "6;3");
    // performLongClick returns true when a listener handled it; for user 6 it shows the note
    // dialog.
    assertTrue(boris.findViewById(R.id.ContactsUserName).performLongClick());
    Dialog note = ShadowDialog.getLatestDialog();
    assertTrue(note.isShowing());
    assertEquals("Пишите в чат", ((TextView) note.findViewById(R.id.liveMsgToastText)).getText().toString());
    note.dismiss();
    // a user without a public note: nothing
    assertTrue(option(R.id.action_hide_offline));
    assertEquals("[6, 8]", usersOf("Коллеги").toString());
    // User 11 in group 5 has no public note, so the long press is not handled and returns false.
    assertFalse(withTag(laidOut(contactsList()), "11;5").findViewById(R.id.ContactsUserName).performLongClick());
    // collapsed groups are remembered
    contactsList().collapseGroup(1);
    // The expanded state is written when the tab pauses, so onPause is called by hand before
    // reading the setting; the collapsed group must appear there as false.
    tab(ContactListFragment.class).onPause();
    assertTrue(SettingsStore.getString("ini_section_contacts", "ini_expanded_groups_value", "", true).contains("|4=false|"));
    // a mark whose reminder time has come lights the alarms bar; a tap opens all marks on the due reminders
    android.content.ContentValues mark = new android.content.ContentValues();
    mark.put("deleted", 0);
    // Reminder times are seconds since the epoch; one minute in the past makes this mark's
    // reminder due now.
    mark.put("reminder_time", System.currentTimeMillis() / 1000 - 60);
    mark.put("text", "Позвонить");
    data.AppDataCleaner.getDatabase().insert(data.Schema.MARKS, null, mark);
    // The launcher is sent message 64, then the alarms bar is polled until it shows the count of
    // due reminders, here 1.
    main.handleMessage(android.os.Message.obtain(null, 64));
    View alarms = tab(ContactListFragment.class).getView().findViewById(R.id.contactlistAlarmsLayout);
    assertTrue(Backend.waitFor(() -> alarms.getVisibility() == View.VISIBLE));
    assertEquals("1", ((TextView) tab(ContactListFragment.class).getView()
        .findViewById(R.id.contactlistAlarmAnimationCountText)).getText().toString());
    alarms.performClick();
    Intent marks = shadowOf(main).getNextStartedActivity();
    assertEquals("all_marks_fragment_code", marks.getStringExtra(ContactsMainMenuActivity.START_TAB_EXTRA));
    // The bar opens the launcher on the all-marks tab with the flag that shows only active
    // reminders.
    assertTrue(marks.getBooleanExtra(ContactsMainMenuActivity.SHOW_ACTIVE_REMINDERS_EXTRA, false));
    // the important notifications bar shows the seeded notification
    assertTrue(Backend.waitFor(() -> tab(ContactListFragment.class).getView()
        .findViewById(R.id.contactlistTalvovanNotificationsLayout).getVisibility() == View.VISIBLE));
    // This caption comes from the notification already on the stub's data, not from one added by
    // the test.
    assertEquals("Обновлены правила отпуска", ((TextView) tab(ContactListFragment.class).getView()
        .findViewById(R.id.contactlistTalvovanNotificationsCaption)).getText().toString());
  }

  /** The user row menu; removing from the group asks first and reaches the stand-in. */
  @Test
  public void userMenuRemovesFromTheGroupAfterConfirm() {
    launch("contacts_fragment_code");
    openMenuOf("8;3");
    assertNotNull(withText(Backend.popup().getContentView(), "Переместить в другую группу"));
    tapMenu("Удалить из группы");
    // The removal is not made until the confirmation dialog is answered.
    Dialog confirm = ShadowDialog.getLatestDialog();
    // closing it leaves the contact
    confirm.cancel();
    // Cancelling the confirmation and idling must leave both users in the group.
    Backend.idle(300);
    assertEquals("[6, 8]", usersOf("Коллеги").toString());
    openMenuOf("8;3");
    tapMenu("Удалить из группы");
    // The confirmation's view with id 2 goes ahead with the removal, which then reaches the stub
    // and the list drops user 8.
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    assertTrue(Backend.waitFor(() -> usersOf("Коллеги").toString().equals("[6]")));
    // the own user's row is not here; the info entry opens the user's screen
    openMenuOf("6;3");
    tapMenu("Информация");
    assertEquals("2:6", shadowOf(main).getNextStartedActivity().getStringExtra("bundle_param_element"));
  }

  /** The group menu renames (a taken name refused), moves, creates and deletes groups. */
  @Test
  public void groupMenuRenamesMovesCreatesAndDeletes() {
    launch("contacts_fragment_code");
    // A group's menu button is tagged with the group's ElementCodec, so the element read from the
    // book finds it.
    openMenuOf(bookGroup("Отдел продаж"));
    assertNotNull(withText(Backend.popup().getContentView(), "Информация о Отдел продаж"));
    tapMenu("Переименовать группу");
    AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
    EditText name = (EditText) shadowOf(rename).getView();
    name.setText("Коллеги");
    rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // A name another group already has is refused by a toast, and the rename dialog stays open for
    // a new name.
    assertEquals("Это название уже занято", ShadowToast.getTextOfLatestToast());
    assertTrue(rename.isShowing());
    name.setText("Продажи");
    rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(Backend.waitFor(() -> groupNames().toString().equals("[Коллеги, Продажи, Прочие контакты]")));
    // move down through the move submenu
    openMenuOf(bookGroup("Продажи"));
    tapMenu("Переместить группу");
    // The move entry opens a submenu, which is again a popup, so tapMenu finds its entry the same
    // way.
    tapMenu("Ниже");
    assertTrue(Backend.waitFor(() -> groupNames().toString().equals("[Коллеги, Прочие контакты, Продажи]")));
    // to the start: below the first group, which never moves
    openMenuOf(bookGroup("Продажи"));
    tapMenu("Переместить группу");
    // Moving to the start places the group second, after the first group, which never moves.
    tapMenu(main.getString(R.string.action_move_item_to_list_start));
    assertTrue(Backend.waitFor(() -> groupNames().toString().equals("[Коллеги, Продажи, Прочие контакты]")));
    // a new group under a typed name; the first group's menu has no move entry
    openMenuOf(bookGroup("Коллеги"));
    // The first group's menu offers no move entry at all.
    assertEquals(null, withText(Backend.popup().getContentView(), "Переместить группу"));
    tapMenu("Новая группа контактов");
    AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(create).getView()).setText("Друзья");
    create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(Backend.waitFor(() -> groupNames().contains("Друзья")));
    // delete it after the confirm
    openMenuOf(bookGroup("Друзья"));
    tapMenu("Удалить группу");
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    // After deletion the book is back to its three groups.
    assertTrue(Backend.waitFor(() -> !groupNames().contains("Друзья") && groupNames().size() == 3));
  }

  /** An empty book: deleting the only group empties the tab without a fault. */
  @Test
  public void deletingTheOnlyGroupLeavesAnEmptyTab() {
    // This user's book holds a single group, so deleting it leaves the book empty.
    Backend.logIn("boris@example.org");
    main = Robolectric.buildActivity(ContactsMainMenuActivity.class,
        new Intent().putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, "contacts_fragment_code")).setup().get();
    assertTrue(Backend.waitFor(() -> groupNames().size() == 1));
    // a finger on the screen puts the window in touch mode
    main.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
    openMenuOf(bookGroup("Коллеги"));
    tapMenu("Удалить группу");
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    // Both the tab and the stored book must be empty.
    assertTrue(Backend.waitFor(() -> groupNames().isEmpty() && bookGroup("Коллеги") == null));
    Backend.idle(500);
    // After idling and a forced layout the list has no child rows.
    assertEquals(0, ((ViewGroup) laidOut(contactsList())).getChildCount());
  }

  /** The text of the field fits the height the dialog gives it. */
  private static boolean fits(EditText field) {
    // Up to 600 px of width and unspecified height, so the field reports the height it needs for
    // its text.
    field.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    // The measured height must cover the top and bottom compound padding plus the text layout's
    // height, so no line of the text is cut off.
    return field.getMeasuredHeight() >= field.getCompoundPaddingTop() + field.getLayout().getHeight() + field.getCompoundPaddingBottom();
  }

  /** Moving a contact to a new group through MoveFromContactsDialog; a taken name is refused. */
  @Test
  public void moveDialogMovesTheContactToANewGroup() {
    launch("contacts_fragment_code");
    // Opens the move dialog for user 6 in the first group.
    main.moveContactToGroup(ChannelElementFactory.create(6, 2), bookGroup("Коллеги"));
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((RadioButton) dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb)).setChecked(true);
    ((RadioButton) dialog.findViewById(R.id.moveFromContactsDialogRbOther)).setChecked(true);
    EditText name = dialog.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
    name.setText("Прочие контакты");
    assertTrue("the typed name fits the field", fits(name));
    dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
    // A name that another group has is refused by a toast, and the dialog stays open.
    assertEquals("Это название уже занято", ShadowToast.getTextOfLatestToast());
    assertTrue(dialog.isShowing());
    name.setText("Друзья");
    dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
    // With a new name the dialog closes, and user 6 then appears in the new group and no longer in
    // the old one.
    assertFalse(dialog.isShowing());
    assertTrue(Backend.waitFor(() -> usersOf("Друзья").contains(6) && !usersOf("Коллеги").contains(6)));
    // delete: the dialog closes and the contact leaves the group
    main.moveContactToGroup(ChannelElementFactory.create(8, 2), bookGroup("Коллеги"));
    dialog = ShadowDialog.getLatestDialog();
    // Confirmed with the dialog as it opens, with no option changed, the contact is removed: user
    // 8 leaves the group, which is then empty since user 6 moved out before.
    dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
    assertFalse(dialog.isShowing());
    assertTrue(Backend.waitFor(() -> usersOf("Коллеги").isEmpty()));
  }

  /** The add and move dialogs: a white caption on their blue, and OK and Cancel as words that a tap on acts. */
  @Test
  public void contactDialogsShowWordsUnderAWhiteCaption() {
    launch("contacts_fragment_code");
    // The add dialog is shown directly with a callback that does nothing; only the dialog's own
    // look and closing are checked.
    app.badge.AddToContactsDialog.show(main, 8, ChannelElementFactory.create(8, 2), null, (code, group, name) -> { }, 0);
    cancelByItsWord(ShadowDialog.getLatestDialog(), R.id.addToContactsDialogCaptionText);
    main.moveContactToGroup(ChannelElementFactory.create(6, 2), bookGroup("Коллеги"));
    cancelByItsWord(ShadowDialog.getLatestDialog(), R.id.moveFromContactsDialogCaptionText);
  }

  private static void cancelByItsWord(Dialog dialog, int caption) {
    // The dialog's layout and first drawing need a moment of the main thread before its views are
    // checked.
    Backend.idle(50);
    View window = dialog.getWindow().getDecorView();
    assertEquals(android.graphics.Color.WHITE, ((TextView) dialog.findViewById(caption)).getCurrentTextColor());
    assertNotNull(Backend.find(window, "ОК"));
    // The cancel word is tapped by real down and up touch events at its centre, not performClick,
    // so the tap goes through the window's touch handling.
    Backend.tap(window, Backend.find(window, "Отмена"));
    assertFalse(dialog.isShowing());
  }

  /** The catalogue finds a user and adds it to the group it was opened for; an empty group name is refused. */
  @Test
  public void catalogueFindsAndAddsAUser() throws Exception {
    Backend.change(new JSONObject("{\"what\":\"element\",\"data\":{\"type\":2,\"id\":13,\"name\":\"Дарья Белова\",\"title\":\"Поставщик\"}}"));
    // Twenty users of the element (10, 7) are added, bringing the catalogue to the 24 users
    // counted below.
    for (int i = 0; i < 20; i++)
      Backend.change(new JSONObject().put("what", "element").put("data", new JSONObject().put("type", 2).put("id", 100 + i)
          .put("name", "Сотрудник " + i).put("parent", new JSONObject("{\"type\":10,\"id\":7}"))));
    launch("contacts_fragment_code");
    main.addContactsToGroup(false, bookGroup("Коллеги"));
    Intent intent = shadowOf(main).getNextStartedActivity();
    // The catalogue is told the group it was opened for, the first group, as "-1:3".
    assertEquals("-1:3", intent.getStringExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT"));
    org.robolectric.android.controller.ActivityController<UsersCatalogActivity> screen =
        Robolectric.buildActivity(UsersCatalogActivity.class, intent).setup();
    UsersCatalogActivity catalogue = screen.get();
    // 24 users: the first page of 20 and the "Ещё" row, which brings the rest
    ListView found = catalogue.findViewById(R.id.usersCatalogCurrentSearchListView);
    // The first page holds 20 users plus the "Ещё" row, so 21 items.
    assertTrue(Backend.waitFor(() -> found.getCount() == 21));
    app.adapters.ContactItem moreRow = (app.adapters.ContactItem) found.getItemAtPosition(20);
    assertTrue(moreRow.isMoreButton);
    laidOut(found);
    // The more row is found among the laid-out children by its ContactItem tag.
    View more = withTag(found, moreRow);
    more.findViewById(R.id.ContactsUserName).performClick();
    // Tapping the more row loads the remaining users: 20 + 4 = 24.
    assertTrue(Backend.waitFor(() -> found.getCount() == 24));
    ExpandableListView online = catalogue.findViewById(R.id.usersCatalogAvailableUsersListView);
    assertEquals(2, online.getExpandableListAdapter().getGroupCount());
    ((EditText) catalogue.findViewById(R.id.usersCatalogSearchText)).setText("дарья");
    catalogue.findViewById(R.id.usersCatalogBtnSearch).performClick();
    // The search by name finds only user 13, who is marked external.
    assertTrue(Backend.waitFor(() -> found.getCount() == 1 && found.getVisibility() == View.VISIBLE));
    assertTrue(((app.adapters.ContactItem) found.getItemAtPosition(0)).isExternal);
    laidOut(found);
    PopupWindow before = Backend.popup();
    found.getChildAt(0).findViewById(R.id.ContactsUserName).performClick();
    // A tap on the result's name opens a popup with the add entry.
    assertTrue(Backend.waitFor(() -> Backend.popup() != null && Backend.popup() != before));
    tapMenu("Добавить в контакты");
    Dialog add = ShadowDialog.getLatestDialog();
    Backend.idle(100);
    ((RadioButton) add.findViewById(R.id.addToContactsDialogRbOther)).setChecked(true);
    ((EditText) add.findViewById(R.id.addToContactsDialogGroupNameEdit)).setText("");
    assertTrue("the typed name fits the field", fits(add.findViewById(R.id.addToContactsDialogGroupNameEdit)));
    add.findViewById(R.id.addToContactsDialogBtnOk).performClick();
    // With the other-group option and an empty name, the dialog shows an error caption in itself,
    // not a toast, and stays open.
    assertEquals("Необходимо ввести название группы",
        ((TextView) add.findViewById(R.id.addToContactsDialogErrorCaption)).getText().toString());
    ((RadioButton) add.findViewById(R.id.addToContactsDialogRbFromList)).setChecked(true);
    // With the from-list option, OK closes the dialog and user 13 is added to the group the
    // catalogue was opened for.
    add.findViewById(R.id.addToContactsDialogBtnOk).performClick();
    assertFalse(add.isShowing());
    assertTrue(Backend.waitFor(() -> bookGroup("Коллеги").containsUser(13)));
    // an answer that comes while the screen is paused shows when it resumes
    ((EditText) catalogue.findViewById(R.id.usersCatalogSearchText)).setText("Сотрудник 1");
    // The query matches user 1 and users 10 to 19, so 11 results are expected.
    catalogue.findViewById(R.id.usersCatalogBtnSearch).performClick();
    // The screen is paused while the answer may arrive and resumed after 500 ms; the results must
    // then show and the preloader be hidden.
    screen.pause();
    Backend.idle(500);
    screen.resume();
    assertTrue(Backend.waitFor(() -> found.getCount() == 11));
    assertEquals(View.GONE, catalogue.findViewById(R.id.usersCatalogActivityPreloaderLayout).getVisibility());
  }

  /** Offline, with the server out of reach the catalogue groups the users kept on the device by department. */
  @Test
  public void catalogueOfflineGroupsTheKeptUsersByDepartment() {
    launch("contacts_fragment_code");
    // The stub is stopped after launch, so the catalogue opened next cannot reach the server and
    // falls back to the users kept on the device.
    Backend.stop();
    main.addContactsToGroup(false, bookGroup("Коллеги"));
    UsersCatalogActivity catalogue = Robolectric.buildActivity(UsersCatalogActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    ExpandableListView kept = catalogue.findViewById(R.id.usersCatalogAvailableUsersFromDBListView);
    // The list of kept users is shown only in this offline case.
    assertTrue(Backend.waitFor(() -> kept.getVisibility() == View.VISIBLE));
    ExpandableListAdapter a = kept.getExpandableListAdapter();
    ArrayList<String> groups = new ArrayList<String>();
    for (int i = 0; i < a.getGroupCount(); i++)
      groups.add(String.valueOf(a.getGroup(i)));
    // Sorting makes the check independent of the order in which the adapter lists the departments.
    java.util.Collections.sort(groups);
    assertEquals("[Отдел продаж, —]", groups.toString());
  }
}
