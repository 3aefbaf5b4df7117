package app.elements;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.badge.EventBus;
import app.badge.Logger;
import app.badge.SettingsStore;
import app.contacts.ContactBook;
import data.AppDataCleaner;
import elements.Element;
import elements.ElementCodec;
import elements.ElementCodec.ContactGroup;

/**
 * The element store: the elements the app knows, by (id, type), held in memory and in the local
 * database's elements table, and the user's contact book; the change feed's element changes land here.
 */
public class ChannelElementFactory {
  private static final HashMap<String, ElementCodec> elements = new HashMap<String, ElementCodec>();
  private static final ContactBook contactBook = new ContactBook();
  private static boolean loaded;

  /** The element (id, type), or null when it is not known. */
  @SuppressWarnings("unchecked")
  public static synchronized <T extends ElementCodec> T create(int id, int type) {
    load();
    return (T) elements.get(ElementCodec.encode(type, id));
  }

  /** The element (userId, type); an unknown one is made with this name and kept until the feed fills it. */
  public static synchronized ElementCodec find(int userId, int type, String name) {
    ElementCodec el = create(userId, type);
    if (el == null) {
      el = ElementCodec.newElement(type, userId);
      el.setName(name);
      elements.put(ElementCodec.toKey(el), el);
    }
    return el;
  }

  /** The contact book of owner; -1 = the user's own (the only one on the device). */
  public static synchronized ContactBook getContactBook(int owner) {
    load();
    return owner == -1 ? contactBook : new ContactBook();
  }

  /** One line for the start-up log: how many elements are held and the data version they stand at. */
  public static synchronized String getVersionInfo() {
    load();
    return "elements: " + elements.size() + ", version " + SettingsStore.getInt("server", "version", 0, true);
  }

  /**
   * Applies one change of the feed: "element" (stored, message 3 with arg1 = type and obj = the element;
   * 86 when its avatar changed), "removed" (dropped, message 3) or "contact_book" (the groups replaced,
   * messages 63 and 1 with obj int[]{-1}). Returns false for the other kinds of change.
   */
  public static synchronized boolean applyChange(JSONObject change) {
    load();
    String what = change.optString("what");
    if (what.equals("element")) {
      JSONObject data = change.optJSONObject("data");
      if (data == null)
        return true;
      ElementCodec old = create(data.optInt("id"), data.optInt("type"));
      String oldAvatar = old == null ? "" : old.toJson().optString("avatar", "");
      ElementCodec el = put(data);
      save(el);
      relink();
      EventBus.post(3, el.getType(), 0, el);
      if (old != null && !oldAvatar.equals(data.optString("avatar", "")))
        EventBus.post(86, 0, 0, el);
      return true;
    }
    if (what.equals("removed")) {
      int type = change.optInt("type");
      int id = change.optInt("id");
      ElementCodec el = elements.remove(ElementCodec.encode(type, id));
      AppDataCleaner.saveElement(type, id, null);
      Element.unreadMessageCounts.remove(el);
      if (el instanceof ContactGroup) {
        ArrayList<ElementCodec> all = new ArrayList<ElementCodec>();
        contactBook.collectElements(all);
        ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
        for (ElementCodec g : all)
          if (!g.equals(el))
            groups.add((ContactGroup) g);
        contactBook.setGroups(groups);
      }
      relink();
      EventBus.post(3, type, 0, el);
      return true;
    }
    if (what.equals("contact_book")) {
      JSONObject data = change.optJSONObject("data");
      JSONArray list = data == null ? null : data.optJSONArray("groups");
      ArrayList<ElementCodec> oldGroups = new ArrayList<ElementCodec>();
      contactBook.collectElements(oldGroups);
      ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
      for (int i = 0; list != null && i < list.length(); i++) {
        JSONObject g = list.optJSONObject(i);
        if (g == null)
          continue;
        try {
          g.put("type", -1);
        } catch (Exception e) {
          Logger.logException(e);
        }
        ContactGroup group = (ContactGroup) put(g);
        save(group);
        groups.add(group);
        oldGroups.remove(group);
      }
      for (ElementCodec gone : oldGroups) {
        elements.remove(ElementCodec.toKey(gone));
        AppDataCleaner.saveElement(-1, gone.getId(), null);
      }
      contactBook.setGroups(groups);
      relink();
      EventBus.post(63, 0, 0, null);
      EventBus.post(1, 0, 0, new int[] {-1});
      return true;
    }
    return false;
  }

  /** Reads the element into the one held for its (type, id), or holds a new one. */
  private static ElementCodec put(JSONObject json) {
    String key = ElementCodec.encode(json.optInt("type"), json.optInt("id"));
    ElementCodec el = elements.get(key);
    if (el != null)
      el.read(json);
    else
      elements.put(key, el = ElementCodec.fromJson(json));
    return el;
  }

  private static void save(ElementCodec el) {
    AppDataCleaner.saveElement(el.getType(), el.getId(), el.toJson().toString());
  }

  /** Points the elements again at the elements they refer to. */
  private static void relink() {
    for (ElementCodec el : elements.values())
      el.resolveLinks();
  }

  /** Fills the store from the database on first use. */
  private static void load() {
    if (loaded)
      return;
    loaded = true;
    ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
    for (String[] row : AppDataCleaner.loadElements())
      try {
        ElementCodec el = put(new JSONObject(row[2]));
        if (el instanceof ContactGroup)
          groups.add((ContactGroup) el);
      } catch (Exception e) {
        Logger.error("ChannelElementFactory", "stored element " + row[0] + ":" + row[1] + " unreadable", e);
      }
    contactBook.setGroups(groups);
    relink();
  }
}
