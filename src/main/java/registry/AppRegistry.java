package registry;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import app.badge.EventBus;
import app.badge.Logger;
import app.badge.SettingsStore;
import app.elements.ChannelElementFactory;
import app.storage.DataSync;
import app.session.UserSession;
import core.IdFactory;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.AddApplicationActivity;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * The services the user has installed: filled by the change feed ("service" changes), kept in the
 * settings ("services", "apps") and ordered by the user (ranks in "services", "order"). A change is
 * announced as message 66 with arg1 = IdFactory.SOURCE_ID.
 */
public class AppRegistry {
  private static final String SECTION = "services";
  private static final LinkedHashMap<String, AppEntry> apps = new LinkedHashMap<String, AppEntry>();
  /** Whose services the map holds: the app's run and the user. */
  private static String loadedFor;

  /** What a tap on an entry does instead of opening its start URL. */
  public interface AppAction {
    void perform(BaseActivity activity);
  }

  /** One service: an element's application (id, type) or, with id -3, an app of its own. */
  public static class AppEntry {
    public int id;
    public int type;
    public int priority;
    public int rank;
    public String name;
    public String startUrl;
    public String ownUrls;
    public ElementCodec element;
    public AppAction action;
    final JSONObject json;

    AppEntry(JSONObject json) {
      this.json = json;
      id = json.optInt("id");
      type = json.optInt("type");
      priority = json.optInt("priority");
      rank = json.optInt("rank");
      name = json.optString("name", "");
      startUrl = json.optString("start_url", "");
      ownUrls = json.optString("own_urls", "");
      element = id >= 0 ? ChannelElementFactory.create(id, type) : null;
      if ("add_service".equals(json.optString("action")))
        action = new AppAction() {
          @Override
          public void perform(BaseActivity activity) {
            Intent intent = new Intent(activity, AddApplicationActivity.class);
            BaseActivity.startActivitySafe(activity, intent, "services:add");
          }
        };
    }

    String key() {
      return ElementCodec.encode(type, id) + (id == -3 ? ":" + name : "");
    }

    /** The name shown, or the element's name when the entry has none. */
    public String getDisplayName() {
      if (name != null && name.length() > 0)
        return name;
      return element != null ? element.getName() : "";
    }

    @Override
    public String toString() {
      return "AppEntry " + id + ":" + type + " " + name;
    }
  }

  private static synchronized void load() {
    String owner = System.identityHashCode(ApplicationCustom.getAppContext()) + ":" + UserSession.getCurrentUserId();
    if (owner.equals(loadedFor))
      return;
    loadedFor = owner;
    apps.clear();
    boolean mine = SettingsStore.getInt(SECTION, "user", 0, true) == UserSession.getCurrentUserId();
    JSONArray stored = parseArray(mine ? SettingsStore.getString(SECTION, "apps", "[]", true) : "[]");
    for (int i = 0; i < stored.length(); i++) {
      AppEntry entry = new AppEntry(stored.optJSONObject(i));
      apps.put(entry.key(), entry);
    }
  }

  private static JSONArray parseArray(String text) {
    try {
      return new JSONArray(text);
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  private static void save() {
    JSONArray all = new JSONArray();
    for (AppEntry entry : apps.values())
      all.put(entry.json);
    SettingsStore.putString(SECTION, "apps", all.toString(), false);
    SettingsStore.putInt(SECTION, "user", UserSession.getCurrentUserId(), false);
  }

  /** The installed services. */
  public static synchronized HashSet<Object> getApps() {
    load();
    HashSet<Object> set = new HashSet<Object>();
    for (AppEntry entry : apps.values()) {
      if (entry.element == null && entry.id >= 0)
        entry.element = ChannelElementFactory.create(entry.id, entry.type);
      set.add(entry);
    }
    return set;
  }

  /** Gives the entries the ranks the user's order saved. */
  public static void applyOrder(ArrayList<Object> list) {
    JSONArray order = parseArray(SettingsStore.getString(SECTION, "order", "[]", true));
    for (Object o : list) {
      if (!(o instanceof AppEntry))
        continue;
      AppEntry entry = (AppEntry) o;
      for (int i = 0; i < order.length(); i++)
        if (entry.key().equals(order.optString(i)))
          entry.rank = i;
    }
  }

  /** Keeps the list's order as the entries' ranks. */
  public static void saveOrder(ArrayList<Object> list) {
    JSONArray order = new JSONArray();
    for (Object o : list)
      if (o instanceof AppEntry) {
        ((AppEntry) o).rank = order.length();
        order.put(((AppEntry) o).key());
      }
    SettingsStore.putString(SECTION, "order", order.toString(), true);
  }

  /** Removes the service here and on the server. */
  public static synchronized void removeApp(AppEntry entry) {
    load();
    if (apps.remove(entry.key()) == null)
      return;
    save();
    try {
      DataSync.queue(new JSONObject().put("op", "remove_service").put("id", entry.id).put("type", entry.type)
          .put("name", entry.name));
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  /** A change of the feed: {"what":"service","data":{...,"removed":bool}}; false for other changes. */
  public static boolean applyChange(JSONObject change) {
    if (!"service".equals(change.optString("what")))
      return false;
    JSONObject data = change.optJSONObject("data");
    if (data == null)
      return true;
    synchronized (AppRegistry.class) {
      load();
      AppEntry entry = new AppEntry(data);
      if (data.optBoolean("removed"))
        apps.remove(entry.key());
      else
        apps.put(entry.key(), entry);
      save();
    }
    EventBus.post(66, IdFactory.SOURCE_ID, 0, null);
    return true;
  }
}
