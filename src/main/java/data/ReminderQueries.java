package data;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.Logger;

/**
 * Builds the SQL that the screens run through AppDataCleaner.query (only numbers go into its text), the
 * element attribute lookup and the note save request.
 */
public class ReminderQueries {
  /** The note history queries. */
  public static final ReminderQueries queries = new ReminderQueries();

  /** The change history of note noteId, newest first (1 date, 6 name, 8 text). */
  public String forNote(int noteId) {
    return "SELECT * FROM " + Schema.NOTE_HISTORY + " WHERE note_id = " + noteId + " ORDER BY date DESC, _id DESC";
  }

  /** The marks row markId (inc_id) with the columns cols: "*" or a list of column names. */
  public static String select(String cols, int markId) {
    if (cols == null || !cols.matches("\\*|\\w+(\\s*,\\s*\\w+)*"))
      throw new IllegalArgumentException("bad column list: " + cols);
    return "SELECT " + cols + " FROM " + Schema.MARKS + " WHERE inc_id = " + markId;
  }

  /** The history of the reminder and attention stores (1 store id, 2 time, 3 snapshot, 4 changes). */
  public static class ReminderQuery {
    /** The rows of both stores that changed the value of elementId, newest first. */
    public static String build(int elementId, int reminderStoreId, int attentionStoreId) {
      return "SELECT _id, store_id, time, snapshot, changes FROM " + Schema.REMINDER_HISTORY
          + " WHERE store_id IN (" + reminderStoreId + ", " + attentionStoreId + ") AND changes LIKE '%<"
          + elementId + ">%' ORDER BY time DESC, _id DESC";
    }
  }

  /** The attribute values ("values" of the element JSON) of one stored element. */
  public static class UrlBuilder {
    private final JSONObject values;

    private UrlBuilder(JSONObject values) {
      this.values = values;
    }

    public static UrlBuilder forEntity(int id, int type) {
      JSONObject values = null;
      String json = AppDataCleaner.loadElement(type, id);
      if (json != null)
        try {
          values = new JSONObject(json).optJSONObject("values");
        } catch (JSONException e) {
          Logger.warn("ReminderQueries", "bad element json " + type + ":" + id);
        }
      return new UrlBuilder(values);
    }

    /** The attribute's value, or null when the element or the attribute is unknown. */
    public String getValue(String name) {
      return values == null || !values.has(name) ? null : values.optString(name);
    }
  }

  /** A note text to be saved on the server (op save_note); time is in seconds since 2010-01-01. */
  public static class NoteSaveRequest {
    final int noteId;
    final int time;
    final int privacy;
    final int version;
    final int length;
    final String html;
    final String text;

    private NoteSaveRequest(int noteId, int time, int privacy, int version, int length, String html, String text) {
      this.noteId = noteId;
      this.time = time;
      this.privacy = privacy;
      this.version = version;
      this.length = length;
      this.html = html;
      this.text = text;
    }

    public static NoteSaveRequest create(int noteId, int time, int privacy, int version, int length, String html, String text) {
      return new NoteSaveRequest(noteId, time, privacy, version, length, html, text);
    }

    JSONObject toOp() throws JSONException {
      return new JSONObject().put("op", "save_note").put("id", noteId).put("time", time).put("privacy", privacy)
          .put("version", version).put("length", length).put("html", html).put("text", text);
    }
  }
}
