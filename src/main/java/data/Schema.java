package data;

/**
 * The tables of the local database. The screens read their rows by column position, so the order of
 * the columns here is fixed: marks 0 ser_id .. 13 text, reminder_history 1 store_id, 2 time,
 * 3 snapshot, 4 changes, note_history 1 date, 6 name, 8 text, notifications 0 _id, 1 text.
 */
public class Schema {
  public static final String MARKS = "marks";
  public static final String REMINDER_HISTORY = "reminder_history";
  public static final String NOTE_HISTORY = "note_history";
  public static final String NOTIFICATIONS = "notifications";
  public static final String ELEMENTS = "elements";

  static final String[] CREATE = {
    "CREATE TABLE " + MARKS + " (ser_id INTEGER, num_id INTEGER, inc_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + " elem_kind INTEGER, elem_id INTEGER, folder_id INTEGER, created INTEGER, source_kind TEXT,"
        + " modified INTEGER, sync_state INTEGER, deleted INTEGER, flag_color INTEGER, reminder_time INTEGER,"
        + " text TEXT, reminder_rule TEXT, linked INTEGER, msg_ser INTEGER, msg_num INTEGER, url TEXT)",
    "CREATE TABLE " + REMINDER_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, store_id INTEGER,"
        + " time INTEGER, snapshot TEXT, changes TEXT)",
    "CREATE TABLE " + NOTE_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, note_id INTEGER,"
        + " privacy INTEGER, version INTEGER, length INTEGER, name TEXT, html TEXT, text TEXT)",
    "CREATE TABLE " + NOTIFICATIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT,"
        + " important INTEGER, date INTEGER, read INTEGER, type TEXT, element TEXT)",
    "CREATE TABLE " + ELEMENTS + " (type INTEGER, id INTEGER, json TEXT, PRIMARY KEY (type, id))"
  };

  static final String[] TABLES = {MARKS, REMINDER_HISTORY, NOTE_HISTORY, NOTIFICATIONS, ELEMENTS};
}
