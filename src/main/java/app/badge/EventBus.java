package app.badge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.ArrayList;

import ru.talvovan.app_288000054416.BaseActivity;

/**
 * The app's one message bus. Messages are posted to the main thread, now or later, and delivered
 * there to the runnables subscribed to their code and then to the visible screen's handleMessage.
 * It also runs timed runnables on the main thread.
 */
public class EventBus {
  private static final SparseArray<ArrayList<Runnable>> subscribers = new SparseArray<ArrayList<Runnable>>();

  private static final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      deliver(msg);
      return true;
    }
  });

  public static void post(int what, int arg1, int arg2, Object obj) {
    handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
  }

  public static void sendDelayed(int what, long delayMs) {
    handler.sendMessageDelayed(handler.obtainMessage(what), delayMs);
  }

  /** Runs the runnable on the main thread whenever a message with this code is delivered. */
  public static void subscribe(int what, Runnable runnable) {
    if (runnable == null)
      return;
    synchronized (subscribers) {
      ArrayList<Runnable> list = subscribers.get(what);
      if (list == null)
        subscribers.put(what, list = new ArrayList<Runnable>());
      if (!list.contains(runnable))
        list.add(runnable);
    }
  }

  public static void unsubscribe(int what, Runnable runnable) {
    synchronized (subscribers) {
      ArrayList<Runnable> list = subscribers.get(what);
      if (list != null)
        list.remove(runnable);
    }
  }

  /** Runs the runnable on the main thread at epoch second runAt, given that it is now epoch second now. */
  public static void postDelayed(Runnable runnable, int runAt, int now) {
    handler.removeCallbacks(runnable);
    handler.postDelayed(runnable, Math.max(0, runAt - now) * 1000L);
  }

  public static void cancel(Runnable runnable) {
    handler.removeCallbacks(runnable);
  }

  private static void deliver(Message msg) {
    ArrayList<Runnable> list;
    synchronized (subscribers) {
      list = subscribers.get(msg.what);
      list = list == null ? null : new ArrayList<Runnable>(list);
    }
    if (list != null)
      for (Runnable r : list)
        r.run();
    BaseActivity activity = BaseActivity.getVisibleActivity();
    if (activity == null) {
      Logger.debug("EventBus", "no visible screen for message " + msg.what);
      return;
    }
    activity.handleMessage(msg);
  }
}
