package forums;

import java.util.HashMap;

import app.badge.EventBus;
import app.badge.Logger;
import app.core.ElementId;
import app.elements.ChannelElementFactory;
import core.IdFactory;
import elements.ElementCodec;
import marks.MarksStore;

/**
 * The user's channel subscriptions: store 333, key "type:id" of the channel, value "1" subscribed or
 * "2" subscribed with an application. Message 66 with arg1 333 announces a change (and reloads the map).
 */
public class ForumSubscription {
  public static final int STORE = 333;
  /** The subscribed channels the element store knows. */
  public static final HashMap<ElementCodec, Subscription> subscriptions = new HashMap<ElementCodec, Subscription>();

  /** One subscription. */
  public static class Subscription {
    public final ElementCodec channel;
    public final boolean application;

    Subscription(ElementCodec channel, boolean application) {
      this.channel = channel;
      this.application = application;
    }
  }

  static {
    reload();
    EventBus.subscribe(66, new Runnable() {
      @Override
      public void run() {
        reload();
      }
    });
  }

  private static MarksStore.Marks store() {
    return MarksStore.getMarks(IdFactory.create(3, STORE));
  }

  private static String value(ElementCodec el) {
    return el == null ? "" : store().getValue(ElementCodec.toKey(el), "");
  }

  public static boolean isSubscribed(ElementCodec el) {
    return value(el).length() > 0;
  }

  /** Whether the subscribed channel comes with an application that the app can open. */
  public static boolean hasApplication(ElementCodec el) {
    return value(el).equals("2");
  }

  /** Fills subscriptions again from the store. */
  public static synchronized void reload() {
    subscriptions.clear();
    for (String key : store().keys()) {
      ElementId ref = ElementCodec.decode(key);
      ElementCodec el = ChannelElementFactory.create(ref.id, ref.kind);
      if (el == null)
        Logger.debug("ForumSubscription", "unknown channel " + key);
      else
        subscriptions.put(el, new Subscription(el, store().getValue(key, "").equals("2")));
    }
  }
}
