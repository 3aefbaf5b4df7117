package elements;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.badge.EventBus;
import app.badge.Logger;
import app.badge.ResourceUtils;
import app.core.ElementId;
import app.elements.ChannelElementFactory;
import ru.talvovan.app_288000054416.ApplicationCustom;

/**
 * The base of every element the app shows: an element is (type, id), type being its kind (1 organisation,
 * 2 user, 4 channel, 9 not subscribable, 10 department, -1 contact group, -10 note). Holds what all kinds
 * share, read from the element JSON of the change feed, and the static codecs of the "type:id" key.
 */
public class ElementCodec {
  /** Keys (getTypeTag) of the elements marked favourite. */
  public static final HashSet<String> typeTags = new HashSet<String>();
  /** Flag colour (1..5) of favourite messages, by message id. */
  public static final HashMap<ElementId, Integer> favoriteColors = new HashMap<ElementId, Integer>();
  /** Reminder time (epoch s) of favourite messages, by message id. */
  public static final HashMap<ElementId, Integer> reminderTimes = new HashMap<ElementId, Integer>();

  protected final int type;
  protected final int id;
  protected String name = "";
  protected String avatarUrl = "";
  protected String minitel = "";
  protected boolean hidden;
  protected boolean deleted;
  protected boolean forum;
  protected boolean feed;
  protected int flagId;
  protected final HashMap<Integer, Integer> counters = new HashMap<Integer, Integer>();
  protected final ArrayList<ElementId> memberships = new ArrayList<ElementId>();
  protected JSONObject json = new JSONObject();

  public ElementCodec(int type, int id) {
    this.type = type;
    this.id = id;
  }

  /** A new element of the class its type asks for, filled from the JSON. */
  public static ElementCodec fromJson(JSONObject json) {
    ElementCodec el = newElement(json.optInt("type"), json.optInt("id"));
    el.read(json);
    return el;
  }

  /** An empty element of the class its type asks for. */
  public static ElementCodec newElement(int type, int id) {
    if (type == -1)
      return new ContactGroup(id);
    if (type == -10)
      return new Note(id);
    return new Element(type, id);
  }

  /** Takes the attributes from the JSON (absent fields are false, 0 or empty). */
  public void read(JSONObject json) {
    this.json = json;
    name = json.optString("name", "");
    avatarUrl = json.optString("avatar", "");
    minitel = json.optString("minitel", "");
    hidden = json.optBoolean("hidden");
    deleted = json.optBoolean("deleted");
    forum = json.optBoolean("has_forum");
    feed = json.optBoolean("has_feed");
    flagId = json.optInt("flag");
    counters.clear();
    JSONObject c = json.optJSONObject("counters");
    if (c != null)
      for (Iterator<String> it = c.keys(); it.hasNext(); ) {
        String k = it.next();
        try {
          counters.put(Integer.parseInt(k), c.optInt(k));
        } catch (NumberFormatException e) {
          Logger.warn("ElementCodec", "bad counter " + k + " of " + toKey(this));
        }
      }
    memberships.clear();
    JSONArray m = json.optJSONArray("memberships");
    for (int i = 0; m != null && i < m.length(); i++) {
      ElementId ref = readRef(m.optJSONObject(i));
      if (ref != null)
        memberships.add(ref);
    }
  }

  /** The JSON the element was last read from (with the local changes), as stored. */
  public JSONObject toJson() {
    return json;
  }

  /** Looks up again the elements this one refers to (they may have arrived after it). */
  public void resolveLinks() {
  }

  protected static ElementId readRef(JSONObject ref) {
    return ref == null ? null : new ElementId(ref.optInt("type"), ref.optInt("id"));
  }

  protected void put(String key, Object value) {
    try {
      json.put(key, value);
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  public int getId() {
    return id;
  }

  public int getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name == null ? "" : name;
    put("name", this.name);
  }

  public void setAvatarUrl(String url) {
    avatarUrl = url == null ? "" : url;
    put("avatar", avatarUrl);
  }

  /** The counter of one kind: 1 unread messages, 3 due alarms. */
  public int getMarkCount(int kind) {
    Integer n = counters.get(kind);
    return n == null ? 0 : n;
  }

  public boolean hasFeed() {
    return feed;
  }

  public boolean hasForum() {
    return forum;
  }

  /** The tag that typeTags holds when the element is a favourite. */
  public String getTypeTag() {
    return toKey(this);
  }

  /** The element's flag colour, 0 = none. */
  public int getFlagId() {
    return flagId;
  }

  /** The drawable spec of the element's icon. */
  public String getIconKey() {
    String icon;
    switch (type) {
      case 1: icon = "vmg_element_organization"; break;
      case 2: icon = "vmg_element_user"; break;
      case 10: icon = "vmg_element_department"; break;
      case -1: icon = "vmg_element_group"; break;
      case -10: icon = "vmg_element_note"; break;
      default: icon = "vmg_element_channel";
    }
    return "@drawable;vmg_empty;" + icon;
  }

  /** The server's key of the entity, used in its URLs. */
  public String getMinitel() {
    return minitel;
  }

  public boolean isMember(int type, int id) {
    return memberships.contains(new ElementId(type, id));
  }

  public Memberships getMemberships() {
    return new Memberships();
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public boolean isInContacts() {
    return false;
  }

  /** The type of a contact group (0 plain, 1 other contacts, 2 tied to an element); 0 for others. */
  public int getGroupType() {
    return 0;
  }

  /** Announces a change of the element to the screens (message 3). */
  public void notifyChanged(String what, String detail, int arg2) {
    Logger.debug("ElementCodec", toKey(this) + " " + what + " " + detail);
    EventBus.post(3, type, arg2, this);
  }

  /** The element's image; cacheable under key when a key is given. */
  public ImageResult getImage(String key) {
    return new ImageResult(getIcon(this), key != null && key.length() > 0);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ElementCodec))
      return false;
    ElementCodec other = (ElementCodec) o;
    return other.type == type && other.id == id;
  }

  @Override
  public int hashCode() {
    return type * 31 + id;
  }

  @Override
  public String toString() {
    return toKey(this) + " " + name;
  }

  /** The key "type:id". */
  public static String encode(int type, int id) {
    return type + ":" + id;
  }

  /** The pair of a "type:id" key; (-1, -1) for anything else. */
  public static ElementId decode(String key) {
    int colon = key == null ? -1 : key.indexOf(':');
    if (colon > 0)
      try {
        return new ElementId(Integer.parseInt(key.substring(0, colon).trim()), Integer.parseInt(key.substring(colon + 1).trim()));
      } catch (NumberFormatException e) {
        Logger.debug("ElementCodec", "not a key: " + key);
      }
    return new ElementId(-1, -1);
  }

  public static String toKey(ElementCodec el) {
    return el == null ? "" : encode(el.type, el.id);
  }

  public static boolean isValidKey(ElementId key) {
    return key != null && key.kind != 0 && key.id > 0;
  }

  /** Whether both name the same element (elements or ids). */
  public static boolean matches(Object a, Object b) {
    if (a == null || b == null)
      return false;
    if (a instanceof ElementCodec && b instanceof ElementId || a instanceof ElementId && b instanceof ElementCodec) {
      ElementCodec el = (ElementCodec) (a instanceof ElementCodec ? a : b);
      ElementId key = (ElementId) (a instanceof ElementId ? a : b);
      return el.type == key.kind && el.id == key.id;
    }
    return a.equals(b);
  }

  public static boolean isChannel(ElementCodec el) {
    return el != null && el.type == 4;
  }

  /** Hidden and deleted elements stay out of the lists. */
  public static boolean isExcluded(ElementCodec el) {
    return el == null || el.hidden || el.deleted;
  }

  public static Drawable getIcon(ElementCodec el) {
    return ResourceUtils.getDrawable(el == null ? "@drawable;vmg_empty;vmg_element_channel" : el.getIconKey());
  }

  /** The colour of an element's name: grey for deleted ones. */
  public static String getTextColor(ElementCodec el) {
    return el != null && el.deleted ? "#9E9E9E" : "#212121";
  }

  /**
   * The avatar of element ref: the photo stored under fileName in the avatar folder when there is one,
   * else the element's icon; cacheable when it is final (a photo, or no photo to wait for).
   */
  public static ImageResult createAvatar(String key, boolean round, boolean scaled, Object unused, Object data,
      String fileName, ElementId ref) {
    if (fileName != null && fileName.length() > 0) {
      File file = new File(avatarDir(), fileName);
      if (file.isFile()) {
        android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null)
          return new ImageResult(new BitmapDrawable(ApplicationCustom.getAppContext().getResources(), bitmap), true);
      }
    }
    ElementCodec el = ref == null ? null : ChannelElementFactory.create(ref.id, ref.kind);
    if (el == null)
      el = newElement(ref == null ? 2 : ref.kind, ref == null ? 0 : ref.id);
    boolean waiting = data instanceof String && ((String) data).length() > 0;
    return new ImageResult(getIcon(el), key != null && key.length() > 0 && !waiting);
  }

  /** The folder of the downloaded avatar photos. */
  public static File avatarDir() {
    return new File(ApplicationCustom.getAppContext().getFilesDir(), "avatars");
  }

  public static Comparator<ElementCodec> nameComparator() {
    return new Comparator<ElementCodec>() {
      @Override
      public int compare(ElementCodec a, ElementCodec b) {
        return a.getName().compareToIgnoreCase(b.getName());
      }
    };
  }

  /** A drawable, and whether it may be kept in a cache. */
  public static class ImageResult {
    public final Drawable drawable;
    public final boolean cacheable;

    public ImageResult(Drawable drawable, boolean cacheable) {
      this.drawable = drawable;
      this.cacheable = cacheable;
    }
  }

  /** The entities the element is a member of. */
  public class Memberships {
    /** A new set of the known member entities. */
    public HashSet<ElementCodec> getEntities() {
      HashSet<ElementCodec> set = new HashSet<ElementCodec>();
      for (ElementId ref : memberships) {
        ElementCodec el = ChannelElementFactory.create(ref.id, ref.kind);
        if (el != null)
          set.add(el);
      }
      return set;
    }
  }

  /** A group of the user's contact book (type -1); parent is the element it is tied to, if any. */
  public static class ContactGroup extends ElementCodec {
    public ElementCodec parent;
    private ElementId parentRef;
    private int groupType;
    private int order;
    private final ArrayList<Integer> members = new ArrayList<Integer>();

    public ContactGroup(int id) {
      super(-1, id);
    }

    @Override
    public void read(JSONObject json) {
      super.read(json);
      groupType = json.optInt("group_type");
      order = json.optInt("order");
      parentRef = readRef(json.optJSONObject("linked"));
      members.clear();
      JSONArray m = json.optJSONArray("members");
      for (int i = 0; m != null && i < m.length(); i++)
        members.add(m.optInt(i));
      resolveLinks();
    }

    @Override
    public void resolveLinks() {
      parent = parentRef == null ? null : ChannelElementFactory.create(parentRef.id, parentRef.kind);
    }

    @Override
    public int getGroupType() {
      return groupType;
    }

    /** The place of the group in the contact book. */
    public int getOrder() {
      return order;
    }

    public boolean containsUser(int userId) {
      return members.contains(userId);
    }
  }

  /** A note (type -10): kind 13 = private; encoding 0 legacy text, 1 HTML. */
  public static class Note extends ElementCodec {
    public int format;
    public int kind;
    public String title = "";
    public int encoding;
    public String encodedText = "";
    private String color = "";

    public Note(int id) {
      super(-10, id);
    }

    @Override
    public void read(JSONObject json) {
      super.read(json);
      title = name;
      format = json.optInt("format");
      kind = json.optInt("kind");
      encoding = json.optInt("encoding");
      encodedText = json.optString("text", "");
      color = json.optString("color", "");
    }

    /** "#rrggbb", or "" for the default background. */
    public String getBackgroundColor() {
      return color;
    }
  }
}
