package elements;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.contacts.ContactBook;
import app.core.ElementId;
import app.elements.ChannelElementFactory;

/**
 * An entity of the server (user, organisation, channel, department): presence and status line of users,
 * the parent (a user's department), the attribute values, the public note (info) and the avatar.
 */
public class Element extends ElementCodec {
  /** Unread messages with each user. */
  public static final HashMap<Element, Integer> unreadMessageCounts = new HashMap<Element, Integer>();

  /** The department of a user, the organisation of a department. */
  public ElementCodec parent;
  public final Info info = new Info();
  private ElementId parentRef;
  private String title = "";
  private boolean online;
  private boolean typing;
  private boolean verified;
  private boolean isNew;
  private boolean notifyEnabled;
  private boolean inContacts;
  private final HashMap<String, String> values = new HashMap<String, String>();

  public Element(int type, int id) {
    super(type, id);
  }

  @Override
  public void read(JSONObject json) {
    super.read(json);
    title = json.optString("title", "");
    online = json.optBoolean("online");
    typing = json.optBoolean("typing");
    verified = json.optBoolean("verified");
    isNew = json.optBoolean("new");
    notifyEnabled = json.optBoolean("notify");
    inContacts = json.optBoolean("in_contacts");
    parentRef = readRef(json.optJSONObject("parent"));
    values.clear();
    JSONObject v = json.optJSONObject("values");
    if (v != null)
      for (Iterator<String> it = v.keys(); it.hasNext(); ) {
        String k = it.next();
        values.put(k, v.optString(k));
      }
    JSONObject i = json.optJSONObject("info");
    info.loaded = i != null;
    info.text = i == null ? "" : i.optString("text", "");
    info.date = i == null ? 0 : i.optInt("date");
    if (type == 2) {
      int unread = getMarkCount(1);
      if (unread > 0)
        unreadMessageCounts.put(this, unread);
      else
        unreadMessageCounts.remove(this);
    }
    resolveLinks();
  }

  @Override
  public void resolveLinks() {
    parent = parentRef == null ? null : ChannelElementFactory.create(parentRef.id, parentRef.kind);
  }

  public boolean isOnline() {
    return online;
  }

  public boolean isTyping() {
    return typing;
  }

  public boolean isVerified() {
    return verified;
  }

  public boolean isNew() {
    return isNew;
  }

  public boolean isNotifyEnabled() {
    return notifyEnabled;
  }

  @Override
  public boolean isInContacts() {
    return inContacts;
  }

  /** Whether user uid is in the contact book. */
  public static boolean isInContacts(int uid) {
    ElementCodec user = ChannelElementFactory.create(uid, 2);
    return user != null && user.isInContacts();
  }

  public int getUserId() {
    return id;
  }

  /** The contact group the user is in, or null. */
  public ElementCodec getParentElement() {
    ArrayList<ElementCodec> groups = new ArrayList<ElementCodec>();
    ContactBook book = ChannelElementFactory.getContactBook(-1);
    book.collectElements(groups);
    for (ElementCodec g : groups)
      if (g instanceof ContactGroup && ((ContactGroup) g).containsUser(id))
        return g;
    return null;
  }

  public boolean hasInfo() {
    return info.loaded && info.text.length() > 0;
  }

  /** The status line; count 0 = it needs no refresh at a later second. */
  public ElementTitle getStatusInfo() {
    return new ElementTitle(title, 0);
  }

  /** The drawable spec of the avatar: the element's icon until a photo is downloaded. */
  public String getAvatarKey() {
    return getIconKey();
  }

  /** The file (in the avatar folder) the photo is stored in once downloaded, or null without a photo. */
  public String getPhotoFileName() {
    return avatarUrl.length() == 0 ? null : "avatar_" + type + "_" + id + "_" + Integer.toHexString(avatarUrl.hashCode());
  }

  /** What the photo is loaded from: its URL, or null without a photo. */
  public Object getPhotoData() {
    String file = getPhotoFileName();
    return file != null && new File(avatarDir(), file).isFile() ? null : (avatarUrl.length() == 0 ? null : avatarUrl);
  }

  /** The drawable spec of the "online" mark. */
  public static String getStatusIconSpec() {
    return "@drawable;vmg_empty_scale=2f;vmg_status_online";
  }

  public String getStringValue(String name, String def) {
    String v = values.get(name);
    return v == null ? def : v;
  }

  public boolean getBoolValue(String name, boolean def) {
    String v = values.get(name);
    return v == null ? def : v.equals("1") || v.equalsIgnoreCase("true");
  }

  /** A status line and the epoch second at which it must be refreshed (0 = never). */
  public static class ElementTitle {
    public final String text;
    public final int count;

    public ElementTitle(String text, int count) {
      this.text = text;
      this.count = count;
    }
  }

  /** The public note of a user, once loaded. */
  public static class Info {
    public String text = "";
    public int date;
    boolean loaded;

    public boolean isLoaded() {
      return loaded;
    }
  }
}
