package app.badge;

import android.os.Handler;

import java.util.HashSet;
import java.util.Objects;

import app.storage.DataSync;
import elements.ElementCodec;

/**
 * Registry of the screens' data subscriptions: the elements whose data a visible screen needs
 * (tasks) and the handlers that wait for an operation on a target (listeners). Registering a task
 * brings its element up to date; the app going to the background drops them all until the screens
 * start again.
 */
public class ClipboardManager {
  private static final HashSet<RegisteredTask> tasks = new HashSet<RegisteredTask>();
  private static final HashSet<RegisteredListener> listeners = new HashSet<RegisteredListener>();

  public static class RegisteredTask {
    public final ElementCodec codec;
    public final int operation;
    final long time;
    final int owner;

    public RegisteredTask(ElementCodec codec, int operation, long time, int owner) {
      this.codec = codec;
      this.operation = operation;
      this.time = time;
      this.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof RegisteredTask && Objects.equals(codec, ((RegisteredTask)o).codec)
          && operation == ((RegisteredTask)o).operation;
    }

    @Override
    public int hashCode() {
      return Objects.hash(codec, operation);
    }
  }

  public static class RegisteredListener {
    private final Object target;
    public final int operation;
    public final Handler handler;

    public RegisteredListener(Object target, int operation, Handler handler) {
      this.target = target;
      this.operation = operation;
      this.handler = handler;
    }

    public Object getTarget() {
      return target;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof RegisteredListener && Objects.equals(target, ((RegisteredListener)o).target)
          && operation == ((RegisteredListener)o).operation && handler == ((RegisteredListener)o).handler;
    }

    @Override
    public int hashCode() {
      return Objects.hash(target, operation);
    }
  }

  public static synchronized void registerTask(ElementCodec codec, int operation) {
    if (tasks.add(new RegisteredTask(codec, operation, System.currentTimeMillis(), -1)) && SessionManager.isSessionActive())
      DataSync.requestSync();
  }

  public static synchronized void unregisterTask(ElementCodec codec, int operation, int owner) {
    tasks.remove(new RegisteredTask(codec, operation, 0L, owner));
  }

  public static synchronized void registerListener(Object target, int operation, Handler handler) {
    listeners.add(new RegisteredListener(target, operation, handler));
  }

  public static synchronized void unregisterListener(Object target, int operation, Handler handler) {
    listeners.remove(new RegisteredListener(target, operation, handler));
  }

  /** The app went to the background: the subscriptions end until the screens start again. */
  public static synchronized void onBackground(String reason) {
    Logger.debug("CLPM", "background: " + reason + ", dropping " + tasks.size() + " subscriptions");
    tasks.clear();
    listeners.clear();
  }
}
