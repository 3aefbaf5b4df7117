package forums;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import app.adapters.ForumsAdapter;
import app.badge.SettingsStore;
import channels.ForumItem;
import elements.ElementCodec;

/**
 * The manual order of the channel list (setting "forums_list"/"forums_manual_order": the "type:id" keys in
 * list order). Entries may be ForumsAdapter.ForumRow wrappers or bare elements.
 */
public class ForumSorter {
  private static final String SECTION = "forums_list";
  private static final String KEY = "forums_manual_order";

  private static Object unwrap(Object o) {
    return o instanceof ForumsAdapter.ForumRow ? ((ForumsAdapter.ForumRow) o).item : o;
  }

  private static String keyOf(Object o) {
    o = unwrap(o);
    if (o instanceof ElementCodec)
      return ElementCodec.toKey((ElementCodec) o);
    if (o instanceof ForumItem)
      return ((ForumItem) o).getKey();
    return null;
  }

  /** Keeps the list's current order as the manual order. */
  public static void rememberOrder(ArrayList<Object> items) {
    StringBuilder order = new StringBuilder();
    for (Object o : items) {
      String key = keyOf(o);
      if (key != null)
        order.append(order.length() > 0 ? "," : "").append(key);
    }
    SettingsStore.putString(SECTION, KEY, order.toString(), true);
  }

  /** Drops empty entries and the repeats of a channel already in the list. */
  public static void normalize(ArrayList<Object> items) {
    HashSet<String> seen = new HashSet<String>();
    for (Iterator<Object> it = items.iterator(); it.hasNext(); ) {
      String key = keyOf(it.next());
      if (key == null || !seen.add(key))
        it.remove();
    }
  }

  /** Manual order: pinned channels first, then the remembered order, then the others by name. */
  public static class ForumSortByName implements Comparator<Object> {
    private final ArrayList<String> order = new ArrayList<String>();

    public ForumSortByName() {
      for (String key : SettingsStore.getString(SECTION, KEY, "", true).split(","))
        if (key.length() > 0)
          order.add(key);
    }

    private static String name(Object o) {
      o = unwrap(o);
      if (o instanceof ElementCodec)
        return String.valueOf(((ElementCodec) o).getName());
      if (o instanceof ForumItem)
        return ((ForumItem) o).getTitle();
      return "";
    }

    private static boolean pinned(Object o) {
      o = unwrap(o);
      return o instanceof ElementCodec && ForumPinning.isPinned((ElementCodec) o);
    }

    @Override
    public int compare(Object a, Object b) {
      if (pinned(a) != pinned(b))
        return pinned(a) ? -1 : 1;
      int ia = order.indexOf(keyOf(a));
      int ib = order.indexOf(keyOf(b));
      if (ia != ib)
        return ia < 0 ? 1 : ib < 0 ? -1 : ia - ib;
      return name(a).compareToIgnoreCase(name(b));
    }
  }
}
