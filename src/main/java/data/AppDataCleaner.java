package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.EventBus;

import java.io.File;
import java.util.ArrayList;

import app.badge.Logger;
import app.badge.SettingsStore;
import app.session.TimeConverter;
import app.storage.DataSync;
import ru.talvovan.app_288000054416.ApplicationCustom;

/**
 * The app's local database (tables in Schema): raw queries built by ReminderQueries, the notifications
 * behind NotificationsProvider, the stored elements of the element store, the store and note histories,
 * the note save queue (handed to DataSync) and the wipe.
 */
public class AppDataCleaner extends SQLiteOpenHelper {
  public static final String NAME = "talvovan.db";
  public static final int VERSION = 1;

  private static AppDataCleaner instance;

  private AppDataCleaner(Context context) {
    super(context, NAME, null, VERSION);
  }

  static synchronized AppDataCleaner get() {
    if (instance == null)
      instance = new AppDataCleaner(ApplicationCustom.getAppContext());
    return instance;
  }

  static SQLiteDatabase db() {
    return get().getWritableDatabase();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    for (String sql : Schema.CREATE)
      db.execSQL(sql);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    for (String table : Schema.TABLES)
      db.execSQL("DROP TABLE IF EXISTS " + table);
    onCreate(db);
  }

  /** One line for the start-up log: the database, its version and its size on disk. */
  public static String describe() {
    Context context = ApplicationCustom.getAppContext();
    File file = context == null ? null : context.getDatabasePath(NAME);
    return "db " + NAME + " v" + VERSION + (file != null && file.exists() ? ", " + file.length() + " bytes" : ", not created");
  }

  /** Runs a query built by ReminderQueries (numbers only in its text); the caller closes the cursor. */
  public static Cursor query(String sql) {
    return db().rawQuery(sql, null);
  }

  /** The pending (unread) important notifications behind the content Uri, oldest first. */
  public static Cursor queryNotifications(Uri uri) {
    return ApplicationCustom.getAppContext().getContentResolver().query(uri, null,
        DatabaseContract.NotificationsTable.READ + " = 0 AND " + DatabaseContract.NotificationsTable.IMPORTANT + " = 1",
        null, "_id");
  }

  /**
   * Keeps a notification of the feed ({id, type, text, date, read, element "type:id"}) in the notifications
   * table under the server's id; "Важные" ones are the important ones. Tells the screens with message 78.
   */
  public static void saveNotification(JSONObject n) {
    ContentValues values = new ContentValues();
    values.put("_id", n.optInt("id"));
    values.put("text", n.optString("text"));
    values.put("type", n.optString("type"));
    values.put(DatabaseContract.NotificationsTable.IMPORTANT, "Важные".equals(n.optString("type")) ? 1 : 0);
    values.put("date", n.optLong("date"));
    values.put(DatabaseContract.NotificationsTable.READ, n.optBoolean("read") ? 1 : 0);
    values.put("element", n.optString("element"));
    db().insertWithOnConflict(Schema.NOTIFICATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    ApplicationCustom.getAppContext().getContentResolver().notifyChange(DatabaseContract.NotificationsTable.getUri(), null);
    EventBus.post(78, 0, 0, null);
  }

  /** Stores the JSON of element (type, id); a null json removes it. */
  public static void saveElement(int type, int id, String json) {
    String[] args = {String.valueOf(type), String.valueOf(id)};
    if (json == null) {
      db().delete(Schema.ELEMENTS, "type = ? AND id = ?", args);
      return;
    }
    ContentValues values = new ContentValues();
    values.put("type", type);
    values.put("id", id);
    values.put("json", json);
    db().insertWithOnConflict(Schema.ELEMENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /** The stored elements as rows {type, id, json}. */
  public static ArrayList<String[]> loadElements() {
    ArrayList<String[]> rows = new ArrayList<String[]>();
    Cursor c = db().query(Schema.ELEMENTS, new String[] {"type", "id", "json"}, null, null, null, null, null);
    try {
      while (c.moveToNext())
        rows.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
    } finally {
      c.close();
    }
    return rows;
  }

  /** The stored JSON of element (type, id), or null. */
  static String loadElement(int type, int id) {
    Cursor c = db().query(Schema.ELEMENTS, new String[] {"json"}, "type = ? AND id = ?",
        new String[] {String.valueOf(type), String.valueOf(id)}, null, null, null);
    try {
      return c.moveToFirst() ? c.getString(0) : null;
    } finally {
      c.close();
    }
  }

  /** The database, for the stores that keep their rows in it (FavoriteStore). */
  public static SQLiteDatabase getDatabase() {
    return db();
  }

  /** Records a change of key-value store storeId: the new values (snapshot) and the changed keys ("<key>..."). */
  public static void addHistory(int storeId, String snapshot, String changes) {
    ContentValues values = new ContentValues();
    values.put("store_id", storeId);
    values.put("time", TimeConverter.toStored((int) (System.currentTimeMillis() / 1000)));
    values.put("snapshot", snapshot);
    values.put("changes", changes);
    db().insert(Schema.REMINDER_HISTORY, null, values);
  }

  /**
   * Queues a note save for the server (DataSync sends it on its next sync; the answer reaches the screen
   * that is visible now as message 15) and records the text in the note's history.
   */
  public static void enqueue(ReminderQueries.NoteSaveRequest request) {
    ContentValues values = new ContentValues();
    values.put("date", request.time);
    values.put("note_id", request.noteId);
    values.put("privacy", request.privacy);
    values.put("version", request.version);
    values.put("length", request.length);
    values.put("name", noteName(request.noteId));
    values.put("html", request.html);
    values.put("text", request.text);
    db().insert(Schema.NOTE_HISTORY, null, values);
    try {
      DataSync.queue(request.toOp(), 0);
    } catch (JSONException e) {
      Logger.logException(e);
    }
  }

  /** The name of stored note noteId, or null. */
  private static String noteName(int noteId) {
    String json = loadElement(-10, noteId);
    try {
      return json == null ? null : new JSONObject(json).optString("name", null);
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * Deletes the database with everything in it, and the kept version of the change feed: the next access creates
   * the database empty and the next exchange loads everything again.
   */
  public static synchronized void clearAllData() {
    Logger.event("AppDataCleaner", "clear all data");
    if (instance != null) {
      instance.close();
      instance = null;
    }
    ApplicationCustom.getAppContext().deleteDatabase(NAME);
    SettingsStore.putInt("server", "version", 0, true);
  }
}
