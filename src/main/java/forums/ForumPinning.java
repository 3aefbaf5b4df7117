package forums;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;

import app.badge.EventBus;
import app.badge.Logger;
import app.elements.ChannelElementFactory;
import core.IdFactory;
import core.UpdateCodes;
import data.AppDataCleaner;
import elements.ElementCodec;
import marks.MarksStore;

/**
 * The channel pins (store UpdateCodes.FORCE_RELOAD, key "type:id", "1" = pinned, so a change reloads the
 * channel list) and the channel counters, read from the element JSON: counters 1 unread posts, 2 important
 * unread, 4 pinned posts, 5 pinned unread; "last_date" (epoch s) the newest post; "own" the user's own
 * channels. unreadCounts and ownChannels follow the element store (message 3).
 */
public class ForumPinning {
  public static final int STORE = UpdateCodes.FORCE_RELOAD;
  /** The channels with unread posts, and how many. */
  public static final HashMap<ElementCodec, Integer> unreadCounts = new HashMap<ElementCodec, Integer>();
  /** The user's own channels. */
  public static final HashSet<ElementCodec> ownChannels = new HashSet<ElementCodec>();

  private static final Runnable refresher = new Runnable() {
    @Override
    public void run() {
      refresh();
    }
  };

  /** The time of a channel's newest post. */
  public static class LastDate {
    public final int time;

    LastDate(int time) {
      this.time = time;
    }
  }

  static {
    refresh();
    EventBus.subscribe(3, new Runnable() {
      @Override
      public void run() {
        int now = (int) (System.currentTimeMillis() / 1000);
        EventBus.postDelayed(refresher, now, now);
      }
    });
  }

  /** Reads unreadCounts and ownChannels again from the stored elements. */
  static synchronized void refresh() {
    unreadCounts.clear();
    ownChannels.clear();
    for (String[] row : AppDataCleaner.loadElements())
      try {
        JSONObject json = new JSONObject(row[2]);
        JSONObject counters = json.optJSONObject("counters");
        int unread = counters == null ? 0 : counters.optInt("1");
        boolean own = json.optBoolean("own");
        if (unread <= 0 && !own)
          continue;
        ElementCodec el = ChannelElementFactory.create(json.optInt("id"), json.optInt("type"));
        if (el == null)
          continue;
        if (unread > 0)
          unreadCounts.put(el, unread);
        if (own)
          ownChannels.add(el);
      } catch (JSONException e) {
        Logger.warn("ForumPinning", "bad element " + row[0] + ":" + row[1]);
      }
  }

  /** The element whose feed holds the posts: a department's channel is (same id, type 4). */
  private static ElementCodec channel(ElementCodec el, boolean ofChannel) {
    if (ofChannel && el != null && el.getType() == 10) {
      ElementCodec ch = ChannelElementFactory.create(el.getId(), 4);
      if (ch != null)
        return ch;
    }
    return el;
  }

  private static int counter(ElementCodec el, boolean ofChannel, int kind) {
    ElementCodec ch = channel(el, ofChannel);
    return ch == null ? 0 : ch.getMarkCount(kind);
  }

  public static int getUnreadCount(ElementCodec el) {
    return getUnreadCount(el, false);
  }

  /** Unread posts of the element's feed; ofChannel: of a department's channel. */
  public static int getUnreadCount(ElementCodec el, boolean ofChannel) {
    return counter(el, ofChannel, 1);
  }

  public static int getImportantUnreadCount(ElementCodec el) {
    return counter(el, false, 2);
  }

  public static int getPinnedCount(ElementCodec el, boolean ofChannel) {
    return counter(el, ofChannel, 4);
  }

  public static int getPinnedUnread(ElementCodec el, boolean ofChannel) {
    return counter(el, ofChannel, 5);
  }

  public static LastDate getLastDate(ElementCodec el) {
    return new LastDate(el == null ? 0 : el.toJson().optInt("last_date"));
  }

  private static MarksStore.Marks store() {
    return MarksStore.getMarks(IdFactory.create(3, STORE));
  }

  public static boolean isPinned(ElementCodec el) {
    return el != null && store().getValue(ElementCodec.toKey(el), "").equals("1");
  }

  public static void setPinned(ElementCodec el, boolean pinned) {
    if (el != null)
      store().putString(ElementCodec.toKey(el), pinned ? "1" : "");
  }
}
