/*
 * Robolectric tests that drive the notes screens: the notes list, a note's saved history, editing
 * a single note, and a note's flag and reminder. Before each test, Backend is started, the
 * launcher is set up, a user logs in, and setup blocks until ChannelElementFactory.create(5, -10)
 * is non-null. After each test, Backend is stopped. Tests start activities from real intents or
 * built ones, tap views, and check the results in three places: the views, the latest toast, and
 * the server's HTTP endpoints. Helpers cover reading the action bar title, finding a list row by
 * title, polling while the main looper's clock advances, opening a note by id, and scanning the
 * server's change feed for a stored value.
 */
package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.adapters.NoteTextSource;
import app.elements.ChannelElementFactory;
import data.AppDataCleaner;
import data.ReminderQueries;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
  /**
   * Set in setup for every test, but only the notes-list test reads the intents it starts.
   */
  private ContactsMainMenuActivity launcher;

  @Before
  public void startBackendAndLogIn() throws Exception {
    Backend.start();
    // The launcher is taken through create, start and resume before the login, so it is already
    // running when the session begins.
    launcher = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    Backend.logIn("user@example.org");
    // If Backend.waitFor gives false, setup fails here and the test body never runs.
    assertTrue(Backend.waitFor(() -> ChannelElementFactory.create(5, -10) != null));
  }

  @After
  public void stopBackend() {
    Backend.stop();
  }

  private static String title(BaseActivity activity) {
    // Assumes the activity's layout has a TextView with this id; otherwise the cast or getText
    // call throws.
    return ((android.widget.TextView) activity.findViewById(R.id.actionBarTitleText)).getText().toString();
  }

  /**
   * Linear scan that returns the first position whose NoteTextSource title matches exactly. A
   * missing title fails with a message naming it, rather than giving -1 to performItemClick.
   */
  private static int row(ListView list, String title) {
    for (int i = 0; i < list.getCount(); i++)
      if (((NoteTextSource) list.getItemAtPosition(i)).title.equals(title))
        return i;
    throw new AssertionError("no row " + title);
  }

  @Test
  public void notesListOpensNotesByFormat() {
    // Drains any intents already queued by the launcher, so the next getNextStartedActivity
    // returns only the one the menu click starts.
    while (shadowOf(launcher).getNextStartedActivity() != null)
      ;
    // the launcher's menu opens the notes
    shadowOf(launcher).clickMenuItem(ContactsMainMenuActivity.MENU_SCREEN_OPTIONS[1]);
    Intent open = shadowOf(launcher).getNextStartedActivity();
    assertEquals(NotesActivity.class.getName(), open.getComponent().getClassName());
    // Builds the notes screen from the launcher's own intent, so any extras it carries reach
    // NotesActivity.
    NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, open).setup().get();
    ListView list = notes.findViewById(R.id.notesDesktopListView);
    // The list must hold exactly three notes in this order, with the project-site note first.
    assertEquals(3, list.getCount());
    assertEquals("Сайт проекта", ((NoteTextSource) list.getItemAtPosition(0)).title);

    // Drains again so the assertNull after the unsupported-format tap sees only what that tap
    // started.
    while (shadowOf(notes).getNextStartedActivity() != null)
      ;
    // an unsupported format is refused with a toast
    list.performItemClick(null, row(list, "Смета"), 0);
    assertEquals("Формат файл не поддерживается", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(notes).getNextStartedActivity());

    // A link-type note opens an ACTION_VIEW intent whose data is the server's base URL plus the
    // note's path.
    list.performItemClick(null, row(list, "Сайт проекта"), 0);
    Intent view = shadowOf(notes).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Backend.stub.baseUrl() + "/projects/site", view.getDataString());

    // This note opens OneNoteActivity, matched by its full class name. The note_id extra must be
    // 3; the default of 0 would show that the extra is missing.
    list.performItemClick(null, row(list, "Список дел"), 0);
    Intent one = shadowOf(notes).getNextStartedActivity();
    assertEquals("ru.talvovan.app_288000054416.OneNoteActivity", one.getComponent().getClassName());
    assertEquals(3, one.getIntExtra("note_id", 0));

    // the desktops tab: one tab per desktop, a page of tiles with its dot
    notes.<android.widget.TabHost>findViewById(R.id.notesTabHost).setCurrentTab(1);
    android.widget.LinearLayout desktops = notes.findViewById(R.id.noteDesktopsTabsLayout);
    assertEquals(2, desktops.getChildCount());
    assertEquals(1, notes.<android.widget.LinearLayout>findViewById(R.id.notesDesktopDotsLayout).getChildCount());
  }

  @Test
  public void historyShowsSavedVersionsThatExpand() {
    // Counts the history rows note 3 already has, so the later assertion needs only the two added
    // rows. For example, 1 existing row means 3 are expected. The cursor is closed before the
    // screen opens.
    android.database.Cursor old = AppDataCleaner.query(ReminderQueries.queries.forNote(3));
    int before = old.getCount();
    old.close();
    // Epoch seconds are truncated to int and then converted with TimeConverter.toStored, so the
    // two saves below sit 100 and 200 stored units after now.
    int now = app.session.TimeConverter.toStored((int) (System.currentTimeMillis() / 1000));
    // The second save is newer. The first row checked below must therefore show "Версия 2", which
    // means the history lists the newest version first.
    AppDataCleaner.enqueue(ReminderQueries.NoteSaveRequest.create(3, now + 100, 1, 1, 12, "<p>Версия 1</p>", "Версия 1"));
    AppDataCleaner.enqueue(ReminderQueries.NoteSaveRequest.create(3, now + 200, 1, 1, 12, "<p>Версия 2</p>", "Версия 2"));
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteArchiveActivity.class).putExtra("note_id", 3);
    NoteArchiveActivity archive = Robolectric.buildActivity(NoteArchiveActivity.class, intent).setup().get();
    ListView list = archive.findViewById(R.id.noteArchiveListView);
    // Lets the queued saves and the screen's load finish before the rows are counted.
    Backend.idle(200);
    assertEquals(before + 2, list.getCount());
    list.layout(0, 0, 480, 800);
    View first = list.getAdapter().getView(0, null, list);
    assertEquals("Имя: Список дел", ((android.widget.TextView) first.findViewById(R.id.noteArchiveItemCaption)).getText().toString());
    assertEquals("Текст: Версия 2", ((android.widget.TextView) first.findViewById(R.id.noteArchiveItemText)).getText().toString());
    View content = first.findViewById(R.id.noteArchiveItemContentLayout);
    // A row's content starts collapsed. Each tap on the drop button flips it between GONE and
    // VISIBLE.
    assertEquals(View.GONE, content.getVisibility());
    ImageView drop = first.findViewById(R.id.noteArchiveItemDropBtn);
    drop.performClick();
    assertEquals(View.VISIBLE, content.getVisibility());
    drop.performClick();
    assertEquals(View.GONE, content.getVisibility());
    assertEquals("История и<~>исок дел", title(archive));

    // a note that does not exist has no history
    Intent none = new Intent(RuntimeEnvironment.getApplication(), NoteArchiveActivity.class).putExtra("note_id", 99);
    ListView empty = Robolectric.buildActivity(NoteArchiveActivity.class, none).setup().get().findViewById(R.id.noteArchiveListView);
    Backend.idle(100);
    assertEquals(0, empty.getCount());
    assertNotNull(empty.getAdapter());
    // the first screen still keeps its own note
    android.os.Bundle state = new android.os.Bundle();
    // Saving state from the first archive screen still gives note 3 after a second screen was
    // built for id 99.
    archive.saveState(state);
    assertEquals(3, state.getInt("note_id"));
  }
  /** Waits while the main thread's clock runs on, so that delayed messages (the note refresh) come. */
  private static boolean waitWithClock(java.util.function.BooleanSupplier condition) {
    // Each poll first advances the main looper by 200 ms and runs whatever is due, then checks the
    // condition.
    return Backend.waitFor(() -> {
      org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
      return condition.getAsBoolean();
    });
  }

  private static OneNoteActivity openNote(int id) {
    // The note_id extra is the only input. The 100 ms idle lets the note's load finish before
    // callers read the views.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneNoteActivity.class).putExtra("note_id", id);
    OneNoteActivity a = Robolectric.buildActivity(OneNoteActivity.class, intent).setup().get();
    Backend.idle(100);
    return a;
  }

  private static String serverStore(int store, String key) throws Exception {
    // Asks for every change since 0 with the current session token, then filters locally.
    String url = Backend.stub.baseUrl() + "/api/changes?since=0&token=" + app.session.UserSession.getToken();
    try (java.io.InputStream in = new java.net.URL(url).openStream()) {
      org.json.JSONArray all = new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
          .getJSONArray("changes");
      for (int i = 0; i < all.length(); i++) {
        org.json.JSONObject c = all.getJSONObject(i);
        // Only entries of kind "store" with the given store number and key match, and the first
        // match wins. If none matches, the result is "", which callers treat as a cleared value.
        if (c.getString("what").equals("store") && c.getInt("store") == store && c.getString("key").equals(key))
          return c.getString("value");
      }
      return "";
    }
  }

  @Test
  public void oneNoteIsReadOnlyUntilTappedAndSavesToTheServer() throws Exception {
    OneNoteActivity note = openNote(3);
    android.widget.EditText text = note.findViewById(R.id.oneNoteViewText);
    assertEquals("Позвонить Борису", text.getText().toString().trim());
    assertEquals(android.graphics.Color.parseColor("#fff3c4"),
        ((android.graphics.drawable.ColorDrawable) note.findViewById(R.id.oneNoteActivityMainLayout).getBackground()).getColor());
    // The text is read-only until tapped: it is not focusable in touch mode.
    assertEquals(false, text.isFocusableInTouchMode());
    assertEquals("Заметка", title(note));

    // a tap edits at the tapped place
    text.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
    text.performClick();
    Backend.idle(100);
    assertTrue(text.isFocusableInTouchMode());
    text.getText().insert(text.getText().length(), " завтра");
    // a flag set while typing keeps the typed text
    note.findViewById(R.id.oneNoteActivityFlagImage).performClick();
    ((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(4).performClick();
    org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    assertTrue(text.getText().toString().endsWith(" завтра"));
    // leaving edit mode saves it; the server's answer is shown
    text.onKeyPreIme(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
    assertTrue(Backend.waitFor(() -> "заметка сохранена на сервере".equals(ShadowToast.getTextOfLatestToast())));
    assertEquals(false, text.isFocusableInTouchMode());
    // The server's history for note 3 holds the text as it was before this edit.
    try (java.io.InputStream in = new java.net.URL(Backend.stub.baseUrl() + "/api/notes/history?id=3&token="
        + app.session.UserSession.getToken()).openStream()) {
      assertTrue(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("Позвонить Борису"));
    }
    // The local NoteTextSource catches up with the edited text.
    assertTrue(Backend.waitFor(() -> NoteTextSource.getText(3).contains("завтра")));

    // the note's menu opens its history
    shadowOf(note).clickMenuItem(R.id.action_one_note_archive);
    Intent archive = shadowOf(note).getNextStartedActivity();
    assertEquals(NoteArchiveActivity.class.getName(), archive.getComponent().getClassName());
    assertEquals(3, archive.getIntExtra("note_id", 0));

    // a note that does not exist
    OneNoteActivity none = openNote(99);
    assertEquals("Не задан id заметки", ((android.widget.EditText) none.findViewById(R.id.oneNoteViewText)).getText().toString());
  }

  @Test
  public void aNoteLeftWithoutAnEditIsNotSavedAgain() throws Exception {
    // Pushes HTML with bold and italic tags for note 3 as an element change. Polling with the
    // clock waits until the local source holds it.
    String html = "<p><b>Важно</b>: взять <i>паспорт</i></p>";
    Backend.change(new org.json.JSONObject().put("what", "element")
        .put("data", new org.json.JSONObject().put("type", -10).put("id", 3).put("text", html)));
    assertTrue(waitWithClock(() -> NoteTextSource.getText(3).contains("<b>Важно</b>")));
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneNoteActivity.class).putExtra("note_id", 3);
    // A full lifecycle without any edit. After 500 ms of idling, the server's history must still
    // be empty and the local HTML must be unchanged, so opening and closing alone posts no save.
    Robolectric.buildActivity(OneNoteActivity.class, intent).setup().pause().stop().destroy();
    Backend.idle(500);
    try (java.io.InputStream in = new java.net.URL(Backend.stub.baseUrl() + "/api/notes/history?id=3&token="
        + app.session.UserSession.getToken()).openStream()) {
      assertEquals("{\"history\":[]}", new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim());
    }
    assertTrue(NoteTextSource.getText(3).contains("<b>Важно</b>"));
  }

  @Test
  public void flagAndReminderOfANote() throws Exception {
    OneNoteActivity note = openNote(3);
    android.widget.Spinner flag = note.findViewById(R.id.activityOneNoteFlagSpinner);
    // The flag spinner starts at position 2. The popup has five rows, and picking the last one
    // moves the spinner to 4.
    assertEquals(2, flag.getSelectedItemPosition());
    // set another flag through the popup
    note.findViewById(R.id.oneNoteActivityFlagImage).performClick();
    android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    android.view.ViewGroup rows = (android.view.ViewGroup) popup.getContentView();
    assertEquals(5, rows.getChildCount());
    rows.getChildAt(4).performClick();
    assertEquals(4, flag.getSelectedItemPosition());
    // serverStore can throw on I/O or JSON errors. The lambda turns these into false so waitFor
    // keeps polling until store 65, key "3", reads "4".
    assertTrue(Backend.waitFor(() -> {
      try {
        return "4".equals(serverStore(65, "3"));
      } catch (Exception e) {
        return false;
      }
    }));

    // no reminder: no cancel row; a reminder set elsewhere that has passed shows it
    View cancelRow = note.findViewById(R.id.oneNoteActivityCancelAlarmLay);
    // With no reminder, the cancel row is hidden.
    assertEquals(View.GONE, cancelRow.getVisibility());
    // A time 600 seconds in the past is written to store 67, key "3", through Backend.change.
    // Polling with the clock waits until the note shows its cancel row.
    int passed = app.session.TimeConverter.toStored((int) (System.currentTimeMillis() / 1000) - 600);
    Backend.change(new org.json.JSONObject().put("what", "store").put("user", 5).put("store", 67).put("key", "3")
        .put("value", String.valueOf(passed)));
    assertTrue(waitWithClock(() -> cancelRow.getVisibility() == View.VISIBLE));
    // cancelling clears it here and on the server
    note.findViewById(R.id.oneNoteActivityCancelAlarmBtn).performClick();
    assertEquals(View.GONE, cancelRow.getVisibility());
    assertTrue(Backend.waitFor(() -> {
      try {
        return serverStore(67, "3").isEmpty();
      } catch (Exception e) {
        return false;
      }
    }));
    // a reminder in the future shows no cancel row
    int future = app.session.TimeConverter.toStored((int) (System.currentTimeMillis() / 1000) + 3600);
    Backend.change(new org.json.JSONObject().put("what", "store").put("user", 5).put("store", 67).put("key", "3")
        .put("value", String.valueOf(future)));
    android.widget.Spinner reminder = note.findViewById(R.id.activityOneNoteAlarmSpinner);
    assertTrue(waitWithClock(() -> !"0".equals(String.valueOf(reminder.getTag()))));
    assertEquals(View.GONE, cancelRow.getVisibility());
  }
}
