package marks;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.badge.EventBus;
import app.badge.Logger;
import app.favorites.FavoriteStore;
import app.storage.DataSync;
import core.IdFactory;
import data.AppDataCleaner;
import ru.talvovan.app_288000054416.ApplicationCustom;

/**
 * The key-value mark stores, by store id IdFactory.create(3, sub): 36 user reminders, 37 attention marks,
 * 65 / 67 note flags and reminders, 113 / 123 favourite messages, and the stores of the channel settings.
 * Each lives in a SharedPreferences section; a change is kept, written to the reminder history, sent to the
 * server (op set_store_value with the sub-id) and announced as message 66 with arg1 = sub-id, obj = Marks.
 */
public class MarksStore {
  private static final HashMap<Integer, Marks> stores = new HashMap<Integer, Marks>();

  public static synchronized Marks getMarks(int storeId) {
    Marks marks = stores.get(storeId);
    if (marks == null)
      stores.put(storeId, marks = new Marks(storeId / 1000, storeId % 1000));
    return marks;
  }

  /** A value of store (3, sub) changed on the server: it is kept and announced, not sent back. */
  public static void applyChange(int sub, String key, String value) {
    if (sub == FavoriteStore.MARKS_STORE) {
      FavoriteStore.applyChange(key, value);
      return;
    }
    Marks marks = getMarks(IdFactory.create(3, sub));
    HashMap<String, String> changed = new HashMap<String, String>();
    changed.put(key, value == null ? "" : value);
    marks.commit(changed, false);
  }

  /** One store: its values, and the edit that collects puts between beginEdit and endEdit. */
  public static class Marks {
    private final int family;
    private final int listType;
    private Map<String, String> values;
    private HashMap<String, String> edit;
    private int editDepth;

    /** Store (family, listType); family 0 is a loose snapshot that is neither kept nor sent. */
    public Marks(int family, int listType) {
      this.family = family;
      this.listType = listType;
    }

    /** The store's sub-id. */
    public int getListType() {
      return listType;
    }

    private SharedPreferences prefs() {
      return ApplicationCustom.getAppContext().getSharedPreferences("marks_" + family + "_" + listType, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, String> values() {
      if (values == null) {
        values = new HashMap<String, String>();
        if (family != 0)
          for (Map.Entry<String, ?> e : prefs().getAll().entrySet())
            values.put(e.getKey(), String.valueOf(e.getValue()));
      }
      return values;
    }

    public synchronized String getValue(String key, String def) {
      String v = values().get(key);
      return v == null ? def : v;
    }

    /** The keys that hold a non-empty value. */
    public synchronized Collection<String> keys() {
      ArrayList<String> keys = new ArrayList<String>();
      for (Map.Entry<String, String> e : values().entrySet())
        if (e.getValue().length() > 0)
          keys.add(e.getKey());
      return keys;
    }

    public synchronized void beginEdit() {
      if (editDepth++ == 0)
        edit = new LinkedHashMap<String, String>();
    }

    /** Sets key to value ("" clears it); outside beginEdit/endEdit it is committed at once. */
    public void putString(String key, String value) {
      HashMap<String, String> now = null;
      synchronized (this) {
        if (editDepth > 0)
          edit.put(key, value == null ? "" : value);
        else
          (now = new HashMap<String, String>()).put(key, value == null ? "" : value);
      }
      if (now != null)
        commit(now, true);
    }

    public void endEdit() {
      HashMap<String, String> done = null;
      synchronized (this) {
        if (editDepth > 0 && --editDepth == 0) {
          done = edit;
          edit = null;
        }
      }
      if (done != null)
        commit(done, true);
    }

    /** Reads a snapshot written by toString (a JSON object of key -> value), only the given keys if any. */
    public synchronized void parse(String snapshot, Collection<String> onlyKeys) {
      values = new HashMap<String, String>();
      if (snapshot == null || snapshot.length() == 0)
        return;
      try {
        JSONObject json = new JSONObject(snapshot);
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
          String k = it.next();
          if (onlyKeys == null || onlyKeys.contains(k))
            values.put(k, json.optString(k, ""));
        }
      } catch (JSONException e) {
        Logger.warn("MarksStore", "bad snapshot: " + e.getMessage());
      }
    }

    @Override
    public synchronized String toString() {
      return new JSONObject(values()).toString();
    }

    /** Keeps the changed values; writes the history, sends them when local, and posts message 66. */
    void commit(Map<String, String> changes, boolean local) {
      JSONObject snapshot = new JSONObject();
      StringBuilder list = new StringBuilder();
      synchronized (this) {
        SharedPreferences.Editor editor = family != 0 ? prefs().edit() : null;
        for (Map.Entry<String, String> e : changes.entrySet()) {
          String old = values().get(e.getKey());
          if (e.getValue().equals(old == null ? "" : old))
            continue;
          if (e.getValue().length() == 0)
            values().remove(e.getKey());
          else
            values().put(e.getKey(), e.getValue());
          if (editor != null && e.getValue().length() == 0)
            editor.remove(e.getKey());
          else if (editor != null)
            editor.putString(e.getKey(), e.getValue());
          try {
            snapshot.put(e.getKey(), e.getValue());
          } catch (JSONException ex) {
            Logger.logException(ex);
          }
          list.append('<').append(e.getKey()).append('>');
        }
        if (editor != null)
          editor.apply();
      }
      if (list.length() == 0 || family == 0)
        return;
      AppDataCleaner.addHistory(IdFactory.create(family, listType), snapshot.toString(), list.toString());
      if (local)
        for (Iterator<String> it = snapshot.keys(); it.hasNext(); ) {
          String k = it.next();
          try {
            DataSync.queue(new JSONObject().put("op", "set_store_value").put("store", listType)
                .put("key", k).put("value", snapshot.getString(k)));
          } catch (JSONException ex) {
            Logger.logException(ex);
          }
        }
      EventBus.post(66, listType, 0, this);
    }
  }
}
