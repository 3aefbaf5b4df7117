package app.badge;

import java.util.ArrayDeque;

/**
 * The running server operations by label: starting one tells the screens it is busy (message 20,
 * arg2 0, obj = label), finishing or cancelling it that it is done (message 20, arg2 1).
 */
public class NetworkStats {
  private static final ArrayDeque<String> running = new ArrayDeque<String>();

  public static void startOperation(String label) {
    synchronized (running) {
      running.push(label == null ? "" : label);
    }
    EventBus.post(20, 0, 0, label);
  }

  /** Finishes the operation started last. */
  public static void finishOperation() {
    String label;
    synchronized (running) {
      label = running.poll();
    }
    if (label != null)
      EventBus.post(20, 0, 1, label);
  }

  /** Ends the operations running under the tag. */
  public static void cancel(String tag) {
    boolean removed;
    synchronized (running) {
      removed = running.removeIf(label -> label.equals(tag));
    }
    if (removed)
      EventBus.post(20, 0, 1, tag);
  }
}
