package app.favorites;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

import app.badge.EventBus;
import app.badge.Logger;
import app.core.ElementId;
import app.elements.FolderElement;
import app.storage.DataSync;
import core.IdFactory;
import data.AppDataCleaner;
import data.Schema;
import elements.Element;
import elements.ElementCodec;
import marks.MarksStore;

/**
 * The marks (rows of the marks table: text, flag colour, reminder, folder, periodic rule, link to a
 * favourite message) and the favourite messages (stores 113 feed posts, 123 messages with a user).
 * Each mark write is kept, sent to the server as store MARKS_STORE (key "ser:num", value the row as JSON)
 * and announced: 64 row changed, 65 flag or favourite changed, 67 reminder changed.
 */
public class FavoriteStore {
  /** The server store that carries the mark rows. */
  public static final int MARKS_STORE = 64;
  /** The server store of the mark folders: folder id -> name. */
  public static final int FOLDERS_STORE = 62;
  public static final int FEED_LIST = 113;
  public static final int USER_LIST = 123;

  /** The flag values of the editor's six slots: 0 none, then red, orange, yellow, green, blue. */
  private static final int[] COLORS = {0, 1, 2, 3, 4, 5};
  private static final String[] FIELDS = {"ser_id", "num_id", "elem_kind", "elem_id", "folder_id", "created",
      "source_kind", "modified", "deleted", "flag_color", "reminder_time", "text", "reminder_rule", "linked",
      "msg_ser", "msg_num", "url"};
  private static final String BY_KEY = "ser_id = ? AND num_id = ?";
  private static boolean mapsLoaded;

  /** Where a mark came from: a message of a feed ("feed_msgs"), of a chat ("msgs_with_user") or a URL. */
  public static class Source {
    public final String kind;
    public final ElementId msgId;
    public final String url;

    Source(String kind, ElementId msgId, String url) {
      this.kind = kind == null ? "" : kind;
      this.msgId = msgId;
      this.url = url == null ? "" : url;
    }

    public boolean isValid() {
      if (kind.equals("feed_msgs") || kind.equals("msgs_with_user"))
        return msgId != null && (msgId.kind > 0 || msgId.id > 0);
      return kind.length() > 0 && url.length() > 0;
    }
  }

  /** A message (kind, id) of a favourites list ("feed_msgs" or "msgs_with_user"). */
  public static class Key {
    final int kind;
    final int id;
    final String list;

    public Key(int kind, int id, String list) {
      this.kind = kind;
      this.id = id;
      this.list = list;
    }

    public Key(ElementId msg, String list) {
      this(msg.kind, msg.id, list);
    }
  }

  /** The mark of a message: valid when there is one, favourite when it is linked, elementId its key. */
  public static class Info {
    public final boolean valid;
    public final boolean favorite;
    public final ElementId elementId;
    public final boolean editable;

    Info(boolean valid, boolean favorite, ElementId elementId, boolean editable) {
      this.valid = valid;
      this.favorite = favorite;
      this.elementId = elementId;
      this.editable = editable;
    }
  }

  /** The mark folders. */
  public static class Folders {
    /** The folder, or null when there is none with this id. */
    public FolderElement find(int id) {
      String name = MarksStore.getMarks(IdFactory.create(3, FOLDERS_STORE)).getValue(String.valueOf(id), "");
      return name.length() == 0 ? null : new FolderElement(id, name);
    }
  }

  public static Folders getFolders() {
    return new Folders();
  }

  public static int indexToColor(int index) {
    return index >= 0 && index < COLORS.length ? COLORS[index] : 0;
  }

  /** The slot of a colour; 0 (none) for a colour that has no slot. */
  public static int colorToIndex(int color) {
    for (int i = 1; i < COLORS.length; i++)
      if (COLORS[i] == color)
        return i;
    return 0;
  }

  private static SQLiteDatabase db() {
    return AppDataCleaner.getDatabase();
  }

  private static String[] args(int a, int b) {
    return new String[] {String.valueOf(a), String.valueOf(b)};
  }

  /** The stored row of mark (ser, num) as a JSON object of its fields, or null. */
  private static JSONObject row(String where, String[] args) {
    Cursor c = db().query(Schema.MARKS, FIELDS, where, args, null, null, null);
    try {
      if (!c.moveToFirst())
        return null;
      JSONObject row = new JSONObject();
      for (int i = 0; i < FIELDS.length; i++)
        row.put(FIELDS[i], c.getType(i) == Cursor.FIELD_TYPE_STRING ? c.getString(i) : c.isNull(i) ? null : c.getLong(i));
      return row;
    } catch (JSONException e) {
      Logger.logException(e);
      return null;
    } finally {
      c.close();
    }
  }

  private static JSONObject rowByKey(int ser, int num) {
    return row(BY_KEY + " AND deleted >= 0", args(ser, num));
  }

  private static JSONObject rowById(int markId) {
    return row("inc_id = ?", new String[] {String.valueOf(markId)});
  }

  private static int now() {
    return (int) (System.currentTimeMillis() / 1000);
  }

  /** Writes the changed fields of the row with this key, sends the row and posts the messages. */
  private static void change(JSONObject row, ContentValues values, ElementCodec element, int... messages) {
    if (row == null) {
      Logger.warn("FavoriteStore", "no such mark");
      return;
    }
    if (element != null) {
      values.put("elem_kind", element.getType());
      values.put("elem_id", element.getId());
    }
    values.put("modified", now());
    int ser = row.optInt("ser_id");
    int num = row.optInt("num_id");
    db().update(Schema.MARKS, values, BY_KEY, args(ser, num));
    send(ser, num);
    for (int what : messages)
      if (what != 0)
        EventBus.post(what, 0, 0, null);
  }

  private static void send(int ser, int num) {
    JSONObject row = row(BY_KEY, args(ser, num));
    if (row == null)
      return;
    updateMaps(row);
    try {
      for (String f : FIELDS)
        if (!row.has(f))
          row.put(f, JSONObject.NULL);
      DataSync.queue(new JSONObject().put("op", "set_store_value").put("store", MARKS_STORE)
          .put("key", ElementCodec.encode(ser, num)).put("value", row.toString()));
    } catch (JSONException e) {
      Logger.logException(e);
    }
  }

  /** Keeps the flag slot and reminder time of a mark in ElementCodec's maps for the message lists. */
  private static void updateMaps(JSONObject row) {
    ElementId key = new ElementId(row.optInt("ser_id"), row.optInt("num_id"));
    boolean gone = row.optInt("deleted") < 0;
    int color = colorToIndex(row.optInt("flag_color"));
    int time = row.optInt("reminder_time");
    if (gone || color == 0)
      ElementCodec.favoriteColors.remove(key);
    else
      ElementCodec.favoriteColors.put(key, color);
    if (gone || time <= 0)
      ElementCodec.reminderTimes.remove(key);
    else
      ElementCodec.reminderTimes.put(key, time);
  }

  private static void loadMaps() {
    if (mapsLoaded)
      return;
    mapsLoaded = true;
    Cursor c = db().query(Schema.MARKS, new String[] {"ser_id", "num_id", "flag_color", "reminder_time", "deleted"},
        "deleted >= 0", null, null, null, null);
    try {
      while (c.moveToNext()) {
        JSONObject row = new JSONObject().put("ser_id", c.getInt(0)).put("num_id", c.getInt(1))
            .put("flag_color", c.getInt(2)).put("reminder_time", c.getInt(3)).put("deleted", c.getInt(4));
        updateMaps(row);
      }
    } catch (JSONException e) {
      Logger.logException(e);
    } finally {
      c.close();
    }
  }

  /** A new mark of element; returns its row id (inc_id). Its key is (0, a new random number). */
  public static int insertMark(ElementCodec element, String text, int color, int time, FolderElement folder,
      String url, boolean linked, ElementId msgId, String kind, String rule) {
    loadMaps();
    Random random = new Random();
    int num;
    do {
      num = 1 + random.nextInt(Integer.MAX_VALUE - 1);
    } while (row(BY_KEY, args(0, num)) != null);
    ContentValues v = new ContentValues();
    v.put("ser_id", 0);
    v.put("num_id", num);
    v.put("elem_kind", element == null ? 0 : element.getType());
    v.put("elem_id", element == null ? 0 : element.getId());
    v.put("folder_id", folder == null ? 0 : folder.getId());
    v.put("created", now());
    v.put("modified", now());
    v.put("source_kind", kind == null ? "" : kind);
    v.put("sync_state", 0);
    v.put("deleted", 0);
    v.put("flag_color", color);
    v.put("reminder_time", time);
    v.put("text", text == null ? "" : text);
    v.put("reminder_rule", rule);
    v.put("linked", linked ? 1 : 0);
    v.put("msg_ser", msgId == null ? 0 : msgId.kind);
    v.put("msg_num", msgId == null ? 0 : msgId.id);
    v.put("url", url == null ? "" : url);
    int markId = (int) db().insert(Schema.MARKS, null, v);
    send(0, num);
    EventBus.post(64, 0, 0, null);
    return markId;
  }

  /** Changes text, flag colour and reminder time of mark markId; a null keeps the stored value. */
  public static void updateMark(ElementCodec element, int markId, String text, Integer color, Integer time) {
    loadMaps();
    JSONObject row = rowById(markId);
    ContentValues v = new ContentValues();
    boolean textChanged = text != null && row != null && !text.equals(row.optString("text"));
    boolean colorChanged = color != null && row != null && color != row.optInt("flag_color");
    boolean timeChanged = time != null && row != null && time != row.optInt("reminder_time");
    if (text != null)
      v.put("text", text);
    if (color != null)
      v.put("flag_color", color);
    if (time != null)
      v.put("reminder_time", time);
    change(row, v, element, textChanged ? 64 : 0, colorChanged ? 65 : 0, timeChanged ? 67 : 0);
  }

  public static void updateReminderRule(ElementCodec element, int ser, int num, String rule) {
    JSONObject row = rowByKey(ser, num);
    if (row == null || (rule == null ? row.isNull("reminder_rule") : rule.equals(row.optString("reminder_rule"))))
      return;
    ContentValues v = new ContentValues();
    v.put("reminder_rule", rule);
    change(row, v, element, 67);
  }

  /**
   * Links mark (ser, num) to its source message (linked) or unlinks it, and puts the message in (or takes
   * it out of) its favourites list; msgId, url, kind, color and time are stored when not null.
   */
  public static void updateFavorite(ElementCodec element, int ser, int num, boolean linked, ElementId msgId,
      String url, String kind, Integer color, Integer time) {
    JSONObject row = rowByKey(ser, num);
    if (row == null)
      return;
    ContentValues v = new ContentValues();
    v.put("linked", linked ? 1 : 0);
    if (msgId != null) {
      v.put("msg_ser", msgId.kind);
      v.put("msg_num", msgId.id);
    }
    if (url != null)
      v.put("url", url);
    if (kind != null)
      v.put("source_kind", kind);
    if (color != null)
      v.put("flag_color", color);
    if (time != null)
      v.put("reminder_time", time);
    boolean changed = (row.optInt("linked") != 0) != linked || msgId != null || url != null || kind != null
        || color != null || time != null;
    if (!changed)
      return;
    String k = kind != null ? kind : row.optString("source_kind");
    ElementId msg = msgId != null ? msgId : new ElementId(row.optInt("msg_ser"), row.optInt("msg_num"));
    if (k.equals("feed_msgs") || k.equals("msgs_with_user")) {
      int list = k.equals("feed_msgs") ? FEED_LIST : USER_LIST;
      String value = !linked ? "" : list == FEED_LIST ? ElementCodec.encode(row.optInt("elem_kind"), row.optInt("elem_id")) : "1";
      MarksStore.getMarks(IdFactory.create(3, list)).putString(ElementCodec.encode(msg.kind, msg.id), value);
    }
    change(row, v, element, 65);
  }

  /** Marks mark markId deleted (deleted = -1); the row stays for the screens that still show it. */
  public static void deleteMark(ElementCodec element, int markId) {
    JSONObject row = rowById(markId);
    if (row == null || row.optInt("deleted") < 0)
      return;
    ContentValues v = new ContentValues();
    v.put("deleted", -1);
    change(row, v, element, 64);
  }

  /** Deletes mark (markSer, markNum) of the chat with user and takes message (msgType, msgId) out of list. */
  public static void removeMark(Element user, int markSer, int markNum, int msgType, int msgId, String list) {
    JSONObject row = rowByKey(markSer, markNum);
    if (row != null) {
      ContentValues v = new ContentValues();
      v.put("deleted", -1);
      change(row, v, user, 64);
    }
    unpinMessage(msgType, msgId, list);
  }

  /** Takes message (type, id) out of the favourites list ("feed_msgs" or "msgs_with_user"). */
  public static void unpinMessage(int type, int id, String list) {
    int store = "feed_msgs".equals(list) ? FEED_LIST : USER_LIST;
    MarksStore.getMarks(IdFactory.create(3, store)).putString(ElementCodec.encode(type, id), "");
  }

  /** Whether mark (ser, num) is linked to a favourite message. */
  public static boolean isFavorite(int ser, int num) {
    JSONObject row = rowByKey(ser, num);
    return row != null && row.optInt("linked") != 0;
  }

  /** Whether message (kind, id) is in favourites list (113 feed posts, 123 messages with a user). */
  public static boolean isFavorite(int list, int kind, int id) {
    return MarksStore.getMarks(IdFactory.create(3, list)).getValue(ElementCodec.encode(kind, id), "").length() > 0;
  }

  /** Whether post (msgSer, msgNum) of the feed of element (ser, num) is a favourite. */
  public static boolean isFavorite(int ser, int num, int msgSer, int msgNum) {
    return MarksStore.getMarks(IdFactory.create(3, FEED_LIST)).getValue(ElementCodec.encode(msgSer, msgNum), "")
        .equals(ElementCodec.encode(ser, num));
  }

  /** The mark of a message of a favourites list. */
  public static Info findInfo(Key key) {
    loadMaps();
    JSONObject row = row("msg_ser = ? AND msg_num = ? AND source_kind = ? AND deleted >= 0",
        new String[] {String.valueOf(key.kind), String.valueOf(key.id), key.list});
    if (row == null)
      return new Info(false, false, null, false);
    return new Info(true, row.optInt("linked") != 0, new ElementId(row.optInt("ser_id"), row.optInt("num_id")), true);
  }

  /** -1 no reminder, 0 reminder pending, 1 reminder due. */
  public static int getReminderState(int ser, int num) {
    JSONObject row = rowByKey(ser, num);
    int time = row == null ? 0 : row.optInt("reminder_time");
    return time <= 0 ? -1 : time <= now() ? 1 : 0;
  }

  /** The flag colour of mark key, 0 = none. */
  public static int getFlag(ElementId key) {
    JSONObject row = key == null ? null : rowByKey(key.kind, key.id);
    return row == null ? 0 : row.optInt("flag_color");
  }

  public static boolean hasReminder(ElementId key) {
    return key != null && getReminderState(key.kind, key.id) >= 0;
  }

  public static Source getSource(ElementId key) {
    JSONObject row = key == null ? null : rowByKey(key.kind, key.id);
    if (row == null)
      return null;
    return new Source(row.optString("source_kind"), new ElementId(row.optInt("msg_ser"), row.optInt("msg_num")),
        row.optString("url"));
  }

  /** Whether mark (ser, num) of element (elemKind, elemId) has a stored source link. */
  public static boolean hasLink(int ser, int num, int elemKind, int elemId) {
    JSONObject row = rowByKey(ser, num);
    return row != null && row.optInt("elem_kind") == elemKind && row.optInt("elem_id") == elemId
        && row.optString("source_kind").length() > 0;
  }

  /** Whether mark (ser, num) lies in a folder. */
  public static boolean hasParentPath(int ser, int num) {
    JSONObject row = rowByKey(ser, num);
    return row != null && row.optInt("folder_id") > 0;
  }

  /** The periodic reminder rule of mark (ser, num), or null. */
  public static String getReminderRule(int ser, int num) {
    JSONObject row = rowByKey(ser, num);
    return row == null || row.isNull("reminder_rule") ? null : row.optString("reminder_rule");
  }

  /** A mark row changed on the server: key "ser:num", value the row JSON ("" = gone; a field it lacks is null). */
  public static void applyChange(String key, String value) {
    loadMaps();
    ElementId k = ElementCodec.decode(key);
    JSONObject old = row(BY_KEY, args(k.kind, k.id));
    ContentValues v = new ContentValues();
    try {
      JSONObject row = value == null || value.length() == 0 ? null : new JSONObject(value);
      if (row == null) {
        v.put("deleted", -1);
      } else {
        for (String f : FIELDS)
          if (row.isNull(f))
            v.putNull(f);
          else
            v.put(f, row.getString(f));
        v.put("ser_id", k.kind);
        v.put("num_id", k.id);
      }
    } catch (JSONException e) {
      Logger.warn("FavoriteStore", "bad mark " + key + ": " + e.getMessage());
      return;
    }
    if (old == null && v.containsKey("text"))
      db().insert(Schema.MARKS, null, v);
    else if (old != null)
      db().update(Schema.MARKS, v, BY_KEY, args(k.kind, k.id));
    JSONObject now = row(BY_KEY, args(k.kind, k.id));
    if (now == null)
      return;
    updateMaps(now);
    if (old == null || !old.optString("text").equals(now.optString("text")) || old.optInt("deleted") != now.optInt("deleted")
        || old.optInt("modified") != now.optInt("modified"))
      EventBus.post(64, 0, 0, null);
    if (old == null || old.optInt("flag_color") != now.optInt("flag_color") || old.optInt("linked") != now.optInt("linked"))
      EventBus.post(65, 0, 0, null);
    if (old == null || old.optInt("reminder_time") != now.optInt("reminder_time")
        || !old.optString("reminder_rule").equals(now.optString("reminder_rule")))
      EventBus.post(67, 0, 0, null);
  }
}
