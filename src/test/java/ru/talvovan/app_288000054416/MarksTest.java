/*
 * Robolectric tests of the marks screens, run against a Backend that is started, logged in and
 * seeded before each test and stopped, with all app data wiped, after it. Helpers open the main
 * activity on its marks tab through intent extras, read the list as folder-marked strings, click
 * rows and query the marks table directly. Tests drive the tab, the all-marks screen, the mark
 * editor and the reminder dialog, then assert on list contents, toasts, started intents, scheduled
 * alarms and notifications. Backend.change injects changes made elsewhere. synced waits for a
 * unique value to come back through a store, so database reads happen after the round trip.
 */
package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import app.adapters.ReminderFormatter;
import app.badge.ReminderDialogs;
import data.AppDataCleaner;

/** The marks jobs against the stand-in: the all-marks tab, its filters and search, and the due-reminders filter. */
@RunWith(RobolectricTestRunner.class)
public class MarksTest {
  /**
   * Each test waits until the marks table holds at least three rows with deleted >= 0, so the
   * seeded marks are in place before any screen reads them.
   */
  @Before
  public void setUp() throws Exception {
    Backend.start();
    Backend.logIn("user@example.org");
    assertTrue("the seeded marks arrive", Backend.waitFor(() -> markCount() >= 3));
  }

  /**
   * Backend is stopped first and the data cleared after it, so the next test's setUp starts from
   * an empty database and waits for the seed again.
   */
  @After
  public void tearDown() {
    Backend.stop();
    AppDataCleaner.clearAllData();
  }

  /**
   * Counts marks rows with deleted >= 0 through DatabaseUtils.queryNumEntries. The delete in
   * markEditorSavesChangesAndRefusesAnEmptyMark is seen as this count dropping to 2.
   */
  private static long markCount() {
    return DatabaseUtils.queryNumEntries(AppDataCleaner.getDatabase(), "marks", "deleted >= 0");
  }

  /**
   * Builds the main activity with two extras: the start-tab value for all_marks, and whether to
   * list only active reminders. It returns the controller rather than the activity, so a caller
   * can later pause and resume it. It also waits until the marks list view exists, because the tab
   * may add it after setup returns.
   */
  private static org.robolectric.android.controller.ActivityController<ContactsMainMenuActivity> marksTab(boolean activeReminders) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
        .putExtra("start_tab_activity", ContactsMainMenuActivity.getStartTabExtra("all_marks"))
        .putExtra(ContactsMainMenuActivity.SHOW_ACTIVE_REMINDERS_EXTRA, activeReminders);
    org.robolectric.android.controller.ActivityController<ContactsMainMenuActivity> c =
        Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup();
    assertTrue(Backend.waitFor(() -> c.get().findViewById(R.id.allMarksFragmentTotalMarksListView) != null));
    return c;
  }

  /**
   * Same as marksTab, for callers that never touch the lifecycle.
   */
  private static ContactsMainMenuActivity openMarksTab(boolean activeReminders) {
    return marksTab(activeReminders).get();
  }

  /**
   * Turns the list into strings for comparison: a folder row gets a leading +, the up row gets ^,
   * and a mark gets nothing, e.g. [+Работа, Поздравить Веру, Обсудить договор]. The 100 ms idle
   * comes first so pending loads and filter changes reach the adapter before it is read.
   */
  private static ArrayList<String> texts(ContactsMainMenuActivity activity) {
    Backend.idle(100);
    ListView list = activity.findViewById(R.id.allMarksFragmentTotalMarksListView);
    ArrayList<String> out = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      ReminderFormatter row = (ReminderFormatter)list.getAdapter().getItem(i);
      // upFolder is tested before folder, so a row that is both shows only ^.
      out.add((row.upFolder ? "^" : row.folder ? "+" : "") + row.getTitle(0, 0, null));
    }
    return out;
  }

  /**
   * Asks the adapter for a fresh row view instead of using the ListView's laid-out child, so no
   * layout pass is needed. The click goes to oneMarkContentLayout, which opens a folder or starts
   * the editor for a mark.
   */
  private static void clickRow(ContactsMainMenuActivity activity, int position) {
    ListView list = activity.findViewById(R.id.allMarksFragmentTotalMarksListView);
    list.getAdapter().getView(position, null, list).findViewById(R.id.oneMarkContentLayout).performClick();
  }

  /**
   * Goes into the Работа folder and back out, then tries the color filter, the drop-filters
   * button, and search with its match counter.
   */
  @Test
  public void allMarksTabShowsFoldersSearchAndFilters() {
    ContactsMainMenuActivity activity = openMarksTab(false);
    assertEquals("[+Работа, Поздравить Веру, Обсудить договор]", texts(activity).toString());
    // the due reminder of the folder's mark lights the alarms bar
    assertEquals(View.VISIBLE, activity.findViewById(R.id.allMarksAlarmsLayout).getVisibility());

    // At the top level, row 0 is the Работа folder, so this click opens it. The list then shows
    // the ^ row and the folder's one mark.
    clickRow(activity, 0);
    assertEquals("[^Работа, Подготовить отчёт к собранию]", texts(activity).toString());
    // Row 0 is now the up row, and clicking it brings back the three top-level rows.
    clickRow(activity, 0);
    assertEquals(3, texts(activity).size());

    Spinner colors = activity.findViewById(R.id.allMarksFragmentColorFilter);
    // Color-filter position 1 keeps only Обсудить договор, the same filter the editor test later
    // uses to show that a text edit kept the flag.
    colors.setSelection(1);
    assertEquals("[Обсудить договор]", texts(activity).toString());
    // The drop-filters button resets the color filter, so all three rows return.
    activity.findViewById(R.id.allMarksFragmentDropFiltersImgLayout).performClick();
    assertEquals(3, texts(activity).size());

    activity.findViewById(R.id.allMarksFragmentSearchBtn).performClick();
    EditText search = activity.findViewById(R.id.allMarksFragmentSearchText);
    // Every mark contains о, so all rows stay and the counter reads match/total, starting at 1/3.
    // Next moves it to 2/3.
    search.setText("о");
    assertEquals(3, texts(activity).size());
    assertEquals("1/3", ((TextView)activity.findViewById(R.id.allMarksFragmentSearchNavigationText)).getText().toString());
    activity.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn).performClick();
    assertEquals("2/3", ((TextView)activity.findViewById(R.id.allMarksFragmentSearchNavigationText)).getText().toString());

    // a search that matches nothing is refused with the "no marks" panel
    search.setText("нет такой пометки");
    assertEquals(0, texts(activity).size());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.allMarksFragmentNoMarksTotalLayout).getVisibility());
    assertEquals("Ничего не найдено",
        ((TextView)activity.findViewById(R.id.allMarksFragmentNoMarksCaptionText)).getText().toString());
  }

  /** A view's top in root's coordinates, with the offsets the adapter gives the text blocks. */
  private static float top(View v, View root) {
    float y = 0;
    // Adds getTop plus translationY for each view up to root. v must lie inside root, or the walk
    // passes root and the cast or the null parent fails.
    for (; v != root; v = (View)v.getParent())
      y += v.getTop() + v.getTranslationY();
    return y;
  }

  @Test
  public void markRowsShowTitleElementAndReminderOneUnderAnother() {
    ContactsMainMenuActivity activity = openMarksTab(false);
    // in the folder: its up row and a mark with a reminder
    clickRow(activity, 0);
    ListView list = activity.findViewById(R.id.allMarksFragmentTotalMarksListView);
    // Measures and lays out the list by hand at a fixed 320x470, so it has child views to inspect.
    list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 320, 470);
    // Two children: the ^ row and the folder's mark, which has a reminder.
    assertEquals(2, list.getChildCount());
    for (int i = 0; i < list.getChildCount(); i++) {
      View texts = list.getChildAt(i).findViewById(R.id.oneMarkAllTextParentLayout);
      // baseline holds the baseline of the last shown text in the parent's coordinates, and the
      // next shown text's top must not be above it. Hidden texts are skipped, so they never move
      // it.
      float baseline = 0;
      for (int id : new int[] { R.id.oneMarkTextView, R.id.oneMarkElementTextView, R.id.oneMarkReminderText }) {
        TextView text = texts.findViewById(id);
        if (!text.isShown())
          continue;
        // each text starts below the one above it and ends inside the row
        assertTrue(text.getText() + " overlaps the text above", top(text, texts) >= baseline);
        assertTrue(text.getText() + " leaves the row", top(text, texts) + text.getHeight() <= texts.getHeight());
        baseline = top(text, texts) + text.getBaseline();
      }
    }
  }

  @Test
  public void allMarksScreenSearchesAndOpensTheElement() {
    AttentionOnActivity activity = Robolectric.buildActivity(AttentionOnActivity.class).setup().get();
    ListView list = activity.findViewById(R.id.otherUserMarksListView);
    Backend.idle(100);
    assertEquals(3, list.getAdapter().getCount());
    EditText search = activity.findViewById(R.id.otherUserMarksSearchText);
    // о matches all three marks, so the counter starts at 1/3. Prev from the first match wraps
    // round to 3/3.
    search.setText("о");
    TextView nav = activity.findViewById(R.id.otherUserMarksSearchNavigationText);
    assertEquals("1/3", nav.getText().toString());
    activity.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn).performClick();
    assertEquals("3/3", nav.getText().toString());
    // Веру leaves a single row. Clicking it starts OtherUserActivity with that mark's element key,
    // 2:8, in bundle_param_element.
    search.setText("Веру");
    assertEquals(1, list.getAdapter().getCount());
    list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkContentLayout).performClick();
    Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    assertEquals("ru.talvovan.app_288000054416.OtherUserActivity", started.getComponent().getClassName());
    assertEquals("2:8", started.getStringExtra("bundle_param_element"));

    // no match: the "no marks" panel instead of the list
    search.setText("нет такой пометки");
    assertEquals(View.VISIBLE, activity.findViewById(R.id.otherUserMarksNoMarksScrollView).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.otherUserMarksListViewLayout).getVisibility());
  }

  /**
   * With the active-reminders extra, only the folder's mark that carries a reminder is listed.
   */
  @Test
  public void activeRemindersFilterWhenAsked() throws Exception {
    ContactsMainMenuActivity activity = openMarksTab(true);
    assertEquals("[Подготовить отчёт к собранию]", texts(activity).toString());

    // a mark with a due reminder made on another device joins the list
    JSONObject row = new JSONObject().put("elem_kind", 2).put("elem_id", 6).put("folder_id", 0).put("modified", 1700000900)
        .put("deleted", 0).put("flag_color", 0).put("reminder_time", 1700001000).put("text", "Срочно ответить");
    // The row is stored for user 5 in store 64 under key 0:103, the same shape later tests use to
    // inject marks. reminder_time is in seconds, which reminderTimesScheduleAlarmsThatNotify shows
    // by matching at * 1000 against an alarm.
    Backend.change(new JSONObject().put("what", "store").put("user", 5).put("store", 64).put("key", "0:103")
        .put("value", row.toString()));
    // The pushed mark joins the list ahead of the seeded one.
    assertTrue(Backend.waitFor(() -> texts(activity).size() == 2));
    assertEquals("[Срочно ответить, Подготовить отчёт к собранию]", texts(activity).toString());
  }

  @Test
  public void reminderDialogRefusesThePastAndGivesTimesAndRules() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    AttentionOnActivity activity = Robolectric.buildActivity(AttentionOnActivity.class).setup().get();
    final Object[] result = {null, null, null};
    // The callback gets type, seconds and rule. Type 2 is what Отмена reports (see
    // reminderDialogWordsTakeATap), so it is ignored here and only saves fill result.
    ReminderDialogs.showNewReminderDialog(activity, 0, null, true, (type, seconds, rule) -> {
      if (type == 2)
        return;
      result[0] = type;
      result[1] = seconds;
      result[2] = rule;
    });
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotNull(Backend.find((View)dialog.findViewById(R.id.markSetReminderDialogBtnOk).getParent(), "ОК"));
    assertNotNull(Backend.find((View)dialog.findViewById(R.id.markSetReminderDialogBtnCancel).getParent(), "Отмена"));
    ((EditText)dialog.findViewById(R.id.markSetReminderDialogTimeEdit)).setText("0:00");
    dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    assertEquals("Напоминание можно ставить только на будущее", ShadowToast.getTextOfLatestToast());
    assertEquals(null, result[0]);

    // a quick pick gives the time at once: in 5 minutes
    ((Spinner)dialog.findViewById(R.id.markSetReminderDialogRemindSpinner)).setSelection(1);
    // Quick-pick position 1 reports at once, with no OK press: type 0 and an absolute time in
    // seconds of about now + 300.
    Backend.idle(50);
    assertEquals(0, result[0]);
    // The 60-second tolerance covers the clock moving between the dialog's reading and this one.
    // For example, with now = 1000000 s, inFive is 1000300 and any result from 1000240 to 1000360
    // passes.
    long inFive = System.currentTimeMillis() / 1000 + 300;
    assertTrue(Math.abs((Integer)result[1] - inFive) <= 60);

    // periodic weekly: no weekday is refused, Monday gives a rule
    ReminderDialogs.showNewReminderDialog(activity, 0, null, true, (type, seconds, rule) -> {
      if (type == 2)
        return;
      result[0] = type;
      result[1] = seconds;
      result[2] = rule;
    });
    dialog = ShadowDialog.getLatestDialog();
    // Opens the periodic tab and picks spinner position 1, the weekly page with its every-N box
    // and weekday boxes.
    dialog.findViewById(R.id.markSetReminderDialogTabPeriodicLayout).performClick();
    ((Spinner)dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).setSelection(1);
    Backend.idle(50);
    ((EditText)dialog.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit)).setText("1");
    ((EditText)dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)).setText("23:59");
    // All seven weekdays are cleared first, because the page may open with one already ticked.
    // With no day ticked, OK is refused.
    for (int id : new int[] {R.id.markSetReminderDialogPeriodicWeeklyMondayCB, R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB,
        R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB, R.id.markSetReminderDialogPeriodicWeeklyThursdayCB,
        R.id.markSetReminderDialogPeriodicWeeklyFridayCB, R.id.markSetReminderDialogPeriodicWeeklySaturdayCB,
        R.id.markSetReminderDialogPeriodicWeeklySundayCB})
      ((CheckBox)dialog.findViewById(id)).setChecked(false);
    dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    assertEquals("Выберите хотя бы один день недели", ShadowToast.getTextOfLatestToast());
    ((CheckBox)dialog.findViewById(R.id.markSetReminderDialogPeriodicWeeklyMondayCB)).setChecked(true);
    dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    // A periodic save reports seconds as -1 and carries the schedule in the rule string. Parsed,
    // it has type 1 and days m; for Monday alone, and lastOccurrence from now returns a time after
    // now.
    assertEquals(-1, result[1]);
    HashMap<String, String> rule = app.badge.ReminderFormatter.parse((String)result[2]);
    assertEquals("1", rule.get("type"));
    assertEquals("m;", rule.get("days"));
    assertTrue(app.badge.ReminderFormatter.lastOccurrence((String)result[2], System.currentTimeMillis()) > System.currentTimeMillis());
  }

  /** A finger's tap on "ОК" or "Отмена" does what the button does. */
  @Test
  public void reminderDialogWordsTakeATap() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    AttentionOnActivity activity = Robolectric.buildActivity(AttentionOnActivity.class).setup().get();
    // Starting at -1 makes any reported type visible; Отмена reports 2.
    int[] choice = {-1};
    ReminderDialogs.showNewReminderDialog(activity, 0, null, true, (type, seconds, rule) -> choice[0] = type);
    Dialog dialog = ShadowDialog.getLatestDialog();
    View window = dialog.getWindow().getDecorView();
    Backend.idle(50);
    // the past is refused, so the toast shows the tap on "ОК" reached the button
    ((EditText)dialog.findViewById(R.id.markSetReminderDialogTimeEdit)).setText("0:00");
    // The taps go through the window's decor view to the view found by its words, not through
    // performClick on the button.
    Backend.tap(window, Backend.find(window, "ОК"));
    assertEquals("Напоминание можно ставить только на будущее", ShadowToast.getTextOfLatestToast());
    // Отмена reports type 2 through the callback and closes the dialog.
    Backend.tap(window, Backend.find(window, "Отмена"));
    assertEquals(2, choice[0]);
    assertFalse(dialog.isShowing());
  }

  /** On a small screen each periodic page keeps "ОК" in reach and its rows inside the dialog. */
  @Test
  public void reminderDialogPagesFitWithTheirButtons() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    AttentionOnActivity activity = Robolectric.buildActivity(AttentionOnActivity.class).setup().get();
    // One view per periodic page: weekly, monthly and yearly for pages 1 to 3. Each is the last
    // view of that page's widest row, and its right edge must stay within the window.
    int[] rowEnds = {R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd,
        R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption, R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner};
    for (int page = 1; page <= 3; page++) {
      String[] saved = {null};
      // Only a type 0 report changes saved[0], and any other type keeps the old value. A null
      // after OK therefore means the tap did not save.
      ReminderDialogs.showNewReminderDialog(activity, 0, null, true, (type, seconds, rule) -> saved[0] = type == 0 ? rule : saved[0]);
      Dialog dialog = ShadowDialog.getLatestDialog();
      View window = dialog.getWindow().getDecorView();
      Backend.idle(50);
      // Tapping the periodic caption switches to the periodic tab before the page spinner is set.
      Backend.tap(window, dialog.findViewById(R.id.markSetReminderDialogPeriodicCaptionText));
      ((Spinner)dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).setSelection(page);
      Backend.idle(50);
      ((EditText)dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)).setText("23:59");
      View end = dialog.findViewById(rowEnds[page - 1]);
      int[] at = new int[2];
      end.getLocationInWindow(at);
      assertTrue("a row runs off the dialog", at[0] + end.getWidth() <= window.getWidth());
      Backend.tap(window, Backend.find(window, "ОК"));
      assertNotNull("ОК out of reach", saved[0]);
      // The saved rule's type equals the page number; for example, the monthly page 2 gives type
      // 2.
      assertEquals(String.valueOf(page), app.badge.ReminderFormatter.parse(saved[0]).get("type"));
    }
  }

  /** On a phone the chosen reminder filter reads whole: on the main screen's marks tab and on the all-marks screen. */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void reminderFilterReadsWhole() {
    ContactsMainMenuActivity tab = openMarksTab(true);
    AttentionOnActivity screen = Robolectric.buildActivity(AttentionOnActivity.class).setup().get();
    ((Spinner)screen.findViewById(R.id.otherUserMarksReminderFilter)).setSelection(2);
    Backend.idle(100);
    for (Spinner filter : new Spinner[] {tab.findViewById(R.id.allMarksFragmentReminderFilter), screen.findViewById(R.id.otherUserMarksReminderFilter)}) {
      TextView text = (TextView)filter.getSelectedView();
      assertEquals("Сработавшие напоминания", text.getText().toString());
      android.text.Layout lines = text.getLayout();
      // No ellipsis on the last line, and a last line ending at the text's length, together mean
      // the whole caption was laid out, even if it wrapped.
      assertEquals(0, lines.getEllipsisCount(lines.getLineCount() - 1));
      assertEquals(text.getText().length(), lines.getLineEnd(lines.getLineCount() - 1));
    }
  }

  /** On a phone the editor's flag and reminder (date and time) pickers and the reminder dialog's tabs read whole. */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void markEditorPickersAndReminderTabsReadWhole() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    ContactsMainMenuActivity tab = openMarksTab(false);
    clickRow(tab, texts(tab).indexOf("Обсудить договор"));
    // The intent from the row click is reused with mark_flag 0 and a reminder two days ahead (now
    // + 2 * 86400 seconds), so the alarm picker has a date and time to show.
    Intent edit = Shadows.shadowOf(tab).getNextStartedActivityForResult().intent.putExtra("mark_flag", 0)
        .putExtra("mark_reminder", (int)(System.currentTimeMillis() / 1000) + 2 * 86400);
    MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, edit).setup().get();
    Backend.idle(50);
    for (int picker : new int[] {R.id.activityMarkEditFlagSpinner, R.id.activityMarkEditAlarmSpinner}) {
      TextView text = editor.findViewById(picker).findViewById(R.id.markFilterText);
      // Only the first line of each picker's text is checked for ellipsis.
      assertEquals(text.getText() + " is cut", 0, text.getLayout().getEllipsisCount(0));
    }
    ReminderDialogs.showNewReminderDialog(editor, 0, null, true, (type, seconds, rule) -> { });
    Backend.idle(50);
    // The periodic tab's caption must fit on a single line.
    assertEquals(1, ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogPeriodicCaptionText)).getLineCount());
  }

  /** Readable on the blue: the reminder dialog's caption and the bar's back icon are white. */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void reminderCaptionAndBackIconAreWhiteOnBlue() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    AttentionOnActivity activity = Robolectric.buildActivity(AttentionOnActivity.class).setup().get();
    Backend.idle(50);
    View root = activity.getWindow().getDecorView();
    // The first ImageButton in the action bar, found depth-first by find, is taken as the back
    // icon.
    View back = find(activity.findViewById(androidx.appcompat.R.id.action_bar), android.widget.ImageButton.class);
    // The whole window is drawn into a bitmap, and the pixel at the icon's centre must be pure
    // white. NATIVE graphics makes this drawing real.
    Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(screen));
    int[] at = new int[2];
    back.getLocationInWindow(at);
    assertEquals(Color.WHITE, screen.getPixel(at[0] + back.getWidth() / 2, at[1] + back.getHeight() / 2));
    ReminderDialogs.showNewReminderDialog(activity, 0, null, true, (type, seconds, rule) -> { });
    // The caption is checked by its text color rather than by pixels.
    assertEquals(Color.WHITE, ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogCaptionText)).getCurrentTextColor());
  }

  /** Waits for a change made elsewhere now: what the app sent before has reached the server and come back. */
  private static void synced() throws Exception {
    // A fresh nanoTime value makes this call's value unique, so a value from an earlier call
    // cannot end the wait.
    String now = String.valueOf(System.nanoTime());
    Backend.change(new JSONObject().put("what", "store").put("user", 5).put("store", 900).put("key", "now").put("value", now));
    // Reads store 900 through MarksStore with IdFactory.create(3, 900) and returns once the local
    // copy holds the new value.
    assertTrue(Backend.waitFor(() -> now.equals(marks.MarksStore.getMarks(core.IdFactory.create(3, 900)).getValue("now", ""))));
  }

  @Test
  public void reminderDialogReopensMonthlyAndYearlyRulesOnTheirPages() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    AttentionOnActivity activity = Robolectric.buildActivity(AttentionOnActivity.class).setup().get();
    // For each rule, the single character at index 5, just after type=, is its type. The last
    // &-pair (month_day_index=15 or month_day=9) must come back unchanged after reopening and
    // saving.
    for (String rule : new String[] {"type=2&month_index=1&month_day_index=15", "type=3&month_index=4&month_day=9"}) {
      final String[] saved = {null};
      // date_begin is appended so the rule has a start, and OK is pressed without touching any
      // field.
      ReminderDialogs.showNewReminderDialog(activity, 0, rule + "&date_begin=4102444800000", true, (type, seconds, r) -> saved[0] = r);
      ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogBtnOk).performClick();
      assertEquals(rule.substring(5, 6), app.badge.ReminderFormatter.parse(saved[0]).get("type"));
      assertTrue(saved[0], saved[0].contains(rule.substring(rule.lastIndexOf('&'))));
    }
    // a rule reopened with its end date keeps none once the end box is unticked
    final String[] saved = {null};
    // The end box opens ticked because the rule has date_end. Unticking it drops date_end from the
    // saved rule.
    ReminderDialogs.showNewReminderDialog(activity, 0, "type=0&day=1&date_begin=4102444800000&date_end=4133980800000", true,
        (type, seconds, r) -> saved[0] = r);
    Dialog dialog = ShadowDialog.getLatestDialog();
    CheckBox end = dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
    assertTrue(end.isChecked());
    end.performClick();
    dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    assertFalse(saved[0], saved[0].contains("date_end"));
  }

  @Test
  public void aClearedRepeatingReminderStaysClearedAfterTheSync() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    ContactsMainMenuActivity tab = openMarksTab(false);
    clickRow(tab, texts(tab).indexOf("Обсудить договор"));
    MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class,
        Shadows.shadowOf(tab).getNextStartedActivityForResult().intent).setup().get();
    // a daily reminder is set, then taken off again before the server answers
    editor.findViewById(R.id.activityMarkEditMarkReminderLayout).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.findViewById(R.id.markSetReminderDialogTabPeriodicLayout).performClick();
    ((EditText)dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)).setText("23:59");
    dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    // The periodic save writes reminder_rule for the mark with ser_id 2 and num_id 6 right away,
    // before any sync.
    assertTrue(query("SELECT reminder_rule FROM marks WHERE ser_id = 2 AND num_id = 6") != null);
    editor.findViewById(R.id.activityMarkEditMarkReminderLayout).performClick();
    // Delete in the reopened dialog clears the reminder. synced then waits past the server's
    // answer, so the rule is read after the round trip and must still be null.
    ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogBtnDelete).performClick();
    synced();
    assertEquals(null, query("SELECT reminder_rule FROM marks WHERE ser_id = 2 AND num_id = 6"));
  }

  @Test
  public void addMarkPanelSendsEachMarksPictures() throws Exception {
    // Reading from the gallery needs READ_EXTERNAL_STORAGE granted to the application.
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    ContactsMainMenuActivity launcher = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    // openMarks with 6 and 2 starts OtherUserActivity, which is then built from the captured
    // intent.
    BaseActivity.openMarks(launcher, 6, 2, false);
    OtherUserActivity screen = Robolectric.buildActivity(OtherUserActivity.class,
        Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
    Backend.idle(300);
    View root = screen.representationController.getCurrentFragment().getView();
    for (String name : new String[] {"first.png", "second.jpg"}) {
      android.net.Uri picture = android.net.Uri.parse("content://gallery/" + name);
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      // Encodes a 4x4 image as png or jpg, chosen by the name's last three letters. Image type 1
      // is BufferedImage.TYPE_INT_RGB.
      javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), name.substring(name.length() - 3), bytes);
      Shadows.shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picture,
          () -> new java.io.ByteArrayInputStream(bytes.toByteArray()));
      root.findViewById(R.id.otherUserMarksMenuImg).performClick();
      ((View)Backend.find(Backend.popup().getContentView(), "Изображение из галереи").getParent()).performClick();
      Intent pick = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
      // The pick is answered with RESULT_OK and the picture's uri, as a gallery app would answer
      // it.
      Shadows.shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picture));
      ((EditText)root.findViewById(R.id.otherUserMarksMarkText)).setText("Пометка " + name);
      root.findViewById(R.id.otherUserMarksBtnSend).performClick();
    }
    // Waits until the uploads and sends have come back before the database is read.
    synced();
    // each mark holds the server address of its own picture, not the local one
    for (String name : new String[] {"first.png", "second.jpg"}) {
      String text = query("SELECT text FROM marks WHERE text LIKE ?", "%Пометка " + name);
      // The url lies between [img] and [/img]; adding 5 skips the five characters of [img].
      String url = text.substring(text.indexOf("[img]") + 5, text.indexOf("[/img]"));
      assertTrue(url, url.startsWith(Backend.stub.baseUrl()));
      // Fetching the url must report the matching mime type, which shows each mark points at its
      // own picture.
      assertEquals(name.endsWith("png") ? "image/png" : "image/jpeg",
          app.storage.DataSync.request(app.badge.ApiUrls.resolveUrl(url), null).getString("mime"));
    }
  }

  @Test
  public void reminderDialogWithoutExactAlarmsOpensTheSettings() {
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    AttentionOnActivity activity = Robolectric.buildActivity(AttentionOnActivity.class).setup().get();
    // The latest dialog is the same object before and after, so no reminder dialog opened. The
    // exact-alarm settings screen is started instead.
    Dialog before = ShadowDialog.getLatestDialog();
    ReminderDialogs.showNewReminderDialog(activity, 0, null, true, (type, seconds, rule) -> { });
    assertTrue(ShadowDialog.getLatestDialog() == before);
    Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
    assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.getAction());
  }

  @Test
  public void reminderTimesScheduleAlarmsThatNotify() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
    // the seeded future reminder (1 January 2100) has its alarm
    assertTrue(Backend.waitFor(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == 4102444800000L)));

    // a reminder set elsewhere a few seconds ahead gets an alarm; when it goes off, a notification and the alarms bar
    long at = System.currentTimeMillis() / 1000 + 8;
    // at is in seconds, 8 ahead of now, while alarms are matched in milliseconds. For example, now
    // = 1000 s gives at = 1008 and a trigger of 1008000.
    JSONObject row = new JSONObject().put("elem_kind", 2).put("elem_id", 6).put("folder_id", 0).put("modified", 1700000900)
        .put("deleted", 0).put("flag_color", 0).put("reminder_time", at).put("text", "Позвонить в банк");
    Backend.change(new JSONObject().put("what", "store").put("user", 5).put("store", 64).put("key", "0:104")
        .put("value", row.toString()));
    assertTrue(Backend.waitFor(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == at * 1000)));
    ContactsMainMenuActivity activity = openMarksTab(false);
    // Sleeps until 200 ms past the trigger so the reminder's time has come, then sends the alarm's
    // PendingIntent by hand, since ShadowAlarmManager only records alarms.
    Thread.sleep(Math.max(0, at * 1000 - System.currentTimeMillis() + 200));
    alarms.getScheduledAlarms().stream().filter(a -> a.getTriggerAtMs() == at * 1000).findFirst().get().operation.send();
    Backend.idle(200);
    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals("Позвонить в банк", Shadows.shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.allMarksAlarmsLayout).getVisibility());
    // The count is 2: the new reminder plus the seeded due one that already lit the bar.
    assertEquals("2", ((TextView)activity.findViewById(R.id.allMarksAlarmAnimationCountText)).getText().toString());
  }

  @Test
  public void aDailyReminderRingsAtItsNextTimeWhileItLasts() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
    assertTrue(Backend.waitFor(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == 4102444800000L)));
    // before counts the alarms after the seed, so the two injected rules can be seen adding
    // exactly one.
    int before = alarms.getScheduledAlarms().size();
    // every day at this minute from today: today's time has come, so tomorrow's rings; one that ended yesterday rings no more
    java.util.Calendar day = java.util.Calendar.getInstance();
    // The rule starts at this hour and minute. Seconds and milliseconds are zeroed, so tomorrow is
    // this minute plus 86400000 ms; for example, 14:05 today gives 14:05:00.000 tomorrow.
    String time = "&hours_start=" + day.get(java.util.Calendar.HOUR_OF_DAY) + "&minutes_start=" + day.get(java.util.Calendar.MINUTE);
    day.set(java.util.Calendar.SECOND, 0);
    day.set(java.util.Calendar.MILLISECOND, 0);
    long tomorrow = day.getTimeInMillis() + 86400000L;
    // day moves to yesterday at 00:00. It is date_begin for both rules and date_end for Полить
    // цветы, so that rule has already ended.
    day.add(java.util.Calendar.DAY_OF_MONTH, -1);
    day.set(java.util.Calendar.HOUR_OF_DAY, 0);
    day.set(java.util.Calendar.MINUTE, 0);
    for (String[] mark : new String[][] {{"105", "Полить цветы", "&date_end=" + day.getTimeInMillis()}, {"106", "Зарядка", ""}}) {
      JSONObject row = new JSONObject().put("elem_kind", 2).put("elem_id", 6).put("folder_id", 0).put("modified", 1700000900)
          .put("deleted", 0).put("flag_color", 0).put("reminder_time", 0).put("text", mark[1])
          .put("reminder_rule", "date_begin=" + day.getTimeInMillis() + mark[2] + "&day=1" + time + "&type=0");
      Backend.change(new JSONObject().put("what", "store").put("user", 5).put("store", 64).put("key", "0:" + mark[0])
          .put("value", row.toString()));
    }
    assertTrue(Backend.waitFor(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == tomorrow)));
    // Exactly one new alarm, Зарядка's at tomorrow; the ended rule gets none.
    assertEquals(before + 1, alarms.getScheduledAlarms().size());
    alarms.getScheduledAlarms().stream().filter(a -> a.getTriggerAtMs() == tomorrow).findFirst().get().operation.send();
    Backend.idle(200);
    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The fired alarm's notification is the first one and carries Зарядка.
    assertEquals("Зарядка", Shadows.shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
  }

  @Test
  public void silentModeStoredByAnEarlierRunSilencesAReminder() throws Exception {
    // silent mode as the settings screen stored it before a restart: on, from a minute ago to two minutes ahead
    long now = app.session.TimeConverter.toStoredTime(System.currentTimeMillis());
    // now is used as minutes of the day. The window runs from (now + 1439) % 1440, one minute back
    // with wrap-around, to (now + 2) % 1440; for example, now 0 gives 1439 to 2.
    app.badge.SettingsStore.putBoolean("App_Settings_Prefs_File", "silent_mode", true, true);
    app.badge.SettingsStore.putString("App_Settings_Prefs_File", "silent_mode_start", String.valueOf((now + 1439) % 1440), true);
    app.badge.SettingsStore.putString("App_Settings_Prefs_File", "silent_mode_end", String.valueOf((now + 2) % 1440), true);
    Context context = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
    assertTrue(Backend.waitFor(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == 4102444800000L)));
    // the seeded reminder's alarm goes off: its notification's channel makes no sound
    alarms.getScheduledAlarms().stream().filter(a -> a.getTriggerAtMs() == 4102444800000L).findFirst().get().operation.send();
    Backend.idle(200);
    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    android.app.NotificationChannel channel = nm.getNotificationChannel(Shadows.shadowOf(nm).getAllNotifications().get(0).getChannelId());
    // A channel at or below IMPORTANCE_LOW makes no sound, and that is how silent mode shows here.
    assertTrue(channel.getImportance() <= NotificationManager.IMPORTANCE_LOW);
  }

  /**
   * Text of the mark with that ser_id and num_id, or null when no row matches.
   */
  private static String markText(int ser, int num) {
    return query("SELECT text FROM marks WHERE ser_id = ? AND num_id = ?", String.valueOf(ser), String.valueOf(num));
  }

  /**
   * Returns the first column of the first row, or null when there is no row. A NULL value also
   * gives null, so a missing row and an empty column look the same. The cursor is closed in
   * finally even if getString throws.
   */
  private static String query(String sql, String... args) {
    android.database.Cursor c = AppDataCleaner.getDatabase().rawQuery(sql, args);
    try {
      return c.moveToFirst() ? c.getString(0) : null;
    } finally {
      c.close();
    }
  }

  @Test
  public void markEditorSavesChangesAndRefusesAnEmptyMark() {
    org.robolectric.android.controller.ActivityController<ContactsMainMenuActivity> main = marksTab(false);
    ContactsMainMenuActivity tab = main.get();
    // At the top level, row 2 is Обсудить договор. Clicking it starts MarkEditActivity for a
    // result.
    assertEquals("Обсудить договор", texts(tab).get(2));
    clickRow(tab, 2);
    Intent started = Shadows.shadowOf(tab).getNextStartedActivityForResult().intent;
    assertEquals("ru.talvovan.app_288000054416.MarkEditActivity", started.getComponent().getClassName());
    MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, started).setup().get();
    EditText text = editor.findViewById(R.id.activityMarkEditMarkText);
    assertEquals("Обсудить договор", text.getText().toString());
    text.setText("Обсудить договор и сроки");
    // Save writes the text of mark 2/6, sets RESULT_OK and finishes the editor.
    editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
    Backend.idle(100);
    assertEquals("Обсудить договор и сроки", markText(2, 6));
    assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
    assertTrue(editor.isFinishing());
    // Pausing and resuming the main activity brings the edited text into the tab's list.
    main.pause().resume();
    assertTrue(texts(tab).contains("Обсудить договор и сроки"));
    // the text-only edit kept the red flag
    ((Spinner)tab.findViewById(R.id.allMarksFragmentColorFilter)).setSelection(1);
    assertEquals("[Обсудить договор и сроки]", texts(tab).toString());

    // a flag picked in the editor is saved
    editor = Robolectric.buildActivity(MarkEditActivity.class, started).setup().get();
    Spinner flags = editor.findViewById(R.id.activityMarkEditFlagSpinner);
    // A touch-down is sent first, then position 3 is picked. flag_color becomes 3 with no Save
    // press.
    flags.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
    flags.setSelection(3);
    Backend.idle(100);
    assertEquals("3", query("SELECT flag_color FROM marks WHERE ser_id = 2 AND num_id = 6"));
    editor.findViewById(R.id.activityMarkEditMarkFlagLayout).performClick();

    // a mark with no text, no flag and no reminder is refused
    Dialog before = ShadowDialog.getLatestDialog();
    ((EditText)editor.findViewById(R.id.activityMarkEditMarkText)).setText("");
    ((Spinner)editor.findViewById(R.id.activityMarkEditFlagSpinner)).setTag("0");
    // With empty text, the flag tag set to 0 and no reminder, save is refused with a toast and the
    // stored text stays.
    editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
    assertEquals("Надо задать текст, цвет или дату напоминания", ShadowToast.getTextOfLatestToast());
    assertEquals("Обсудить договор и сроки", markText(2, 6));

    // the host menu's delete (10025) asks first, then deletes the mark
    assertTrue(editor.isOptionVisible(10025));
    editor.processOptionClick(10025);
    // Pressing the view with id 2 in the confirm dialog confirms. The mark count drops to 2 and
    // the editor finishes.
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    assertTrue(Backend.waitFor(() -> markCount() == 2) && editor.isFinishing());
  }

  /**
   * Depth-first search that returns the first view of the given type, root included, or null when
   * there is none.
   */
  private static <T extends View> T find(View root, Class<T> type) {
    if (type.isInstance(root))
      return type.cast(root);
    if (root instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup)root).getChildCount(); i++) {
        T found = find(((android.view.ViewGroup)root).getChildAt(i), type);
        if (found != null)
          return found;
      }
    return null;
  }

  @Test
  public void elementMarksTabAddsMarksAndFolders() {
    ContactsMainMenuActivity launcher = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    // ChannelElementFactory.create(9, 4) names the channel whose marks OneElementActivity shows.
    BaseActivity.openMarks(launcher, app.elements.ChannelElementFactory.create(9, 4), false);
    OneElementActivity screen = Robolectric.buildActivity(OneElementActivity.class,
        Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
    Backend.idle(300);
    androidx.fragment.app.Fragment tab = screen.controller.getCurrentFragment();
    assertTrue(tab instanceof app.contacts.OtherUserMarksFragment);
    View root = tab.getView();
    ListView list = root.findViewById(R.id.otherUserMarksListView);
    // At first there is one row, a folder. Clicking it opens the folder, and row 1 then holds its
    // mark.
    assertEquals(1, list.getAdapter().getCount());
    list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkContentLayout).performClick();
    assertEquals("Подготовить отчёт к собранию", ((ReminderFormatter)list.getAdapter().getItem(1)).getPlainText());

    // an empty mark is refused; a typed one is added to this channel in the open folder, with its flag
    root.findViewById(R.id.otherUserMarksBtnSend).performClick();
    assertEquals("Введите текст пометки", ShadowToast.getTextOfLatestToast());
    ((EditText)root.findViewById(R.id.otherUserMarksMarkText)).setText("Новая пометка к каналу");
    // Pressing the flag button before send gives the new mark flag 1, and it is filed in the open
    // folder, id 1.
    root.findViewById(R.id.otherUserMarksBtnFlag).performClick();
    root.findViewById(R.id.otherUserMarksBtnSend).performClick();
    Backend.idle(100);
    // Three rows: the up row, the new mark at 1, and the folder's earlier mark.
    assertEquals(3, list.getAdapter().getCount());
    ReminderFormatter added = (ReminderFormatter)list.getAdapter().getItem(1);
    assertEquals("Новая пометка к каналу", added.getPlainText());
    assertEquals(1, added.flag);
    assertEquals(1, added.folderId);

    // a folder needs a name that is not taken
    ((app.contacts.OtherUserMarksFragment)tab).showCreateFolderDialog();
    Dialog dialog = ShadowDialog.getLatestDialog();
    EditText name = find(dialog.getWindow().getDecorView(), EditText.class);
    android.widget.Button create = find(dialog.getWindow().getDecorView(), android.widget.Button.class);
    // Работа is taken, so a toast refuses it. Личное is stored in the IdFactory.create(3, 62)
    // store under key 2.
    name.setText("Работа");
    create.performClick();
    assertEquals("Такая папка уже есть", ShadowToast.getTextOfLatestToast());
    name.setText("Личное");
    create.performClick();
    assertEquals("Личное", marks.MarksStore.getMarks(core.IdFactory.create(3, 62)).getValue("2", ""));
  }

  @Test
  public void userMarksTabShowsTheUsersMarks() {
    ContactsMainMenuActivity launcher = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    BaseActivity.openMarks(launcher, 6, 2, false);
    OtherUserActivity screen = Robolectric.buildActivity(OtherUserActivity.class,
        Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
    Backend.idle(300);
    androidx.fragment.app.Fragment tab = screen.representationController.getCurrentFragment();
    assertTrue(tab instanceof app.contacts.OtherUserMarksFragment2);
    ListView list = tab.getView().findViewById(R.id.otherUserMarksListView);
    // the folders, then the user's marks outside them
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Обсудить договор", ((ReminderFormatter)list.getAdapter().getItem(1)).getPlainText());
    // the mark's image opens its element: here the user's own info tab, not a new screen
    list.getAdapter().getView(1, null, list).findViewById(R.id.oneMarkImageView).performClick();
    Backend.idle(300);
    assertTrue(screen.isInfoFragment());
  }
}
