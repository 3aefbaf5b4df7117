package app.badge;

import java.util.Calendar;

/**
 * Silent mode of the app's notifications: when it is on, notifications that come between the start and
 * the end time of day (the window may pass midnight) make no sound or vibration.
 */
public class NotificationController {
  private static final NotificationController instance = new NotificationController();

  private boolean silent;
  private int startMinute;
  private int endMinute;

  public static NotificationController getInstance() {
    return instance;
  }

  /** Turns silent mode on or off; only the time of day of startMs and endMs counts. */
  public synchronized void setSilentMode(boolean on, long startMs, long endMs) {
    silent = on;
    startMinute = minuteOfDay(startMs);
    endMinute = minuteOfDay(endMs);
    Logger.debug("NotificationController", "silent mode " + on + " " + startMinute + ".." + endMinute);
  }

  /** True when a notification at nowMs must be silent. */
  public synchronized boolean isSilent(long nowMs) {
    if (!silent)
      return false;
    int now = minuteOfDay(nowMs);
    if (startMinute <= endMinute)
      return now >= startMinute && now < endMinute;
    return now >= startMinute || now < endMinute;
  }

  private static int minuteOfDay(long ms) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(ms);
    return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
  }
}
