package app.session;

import java.util.Calendar;

/**
 * The app's stored time values. Points in time are stored as seconds since 2010-01-01 UTC, the base the
 * server counts from (they fit an int); times of day (silent mode) are stored as minutes after midnight.
 */
public class TimeConverter {
  /** 2010-01-01 00:00 UTC in epoch seconds. */
  private static final long BASE = 1262304000L;

  /** Epoch seconds to the stored form. */
  public static int toStored(int epochSeconds) {
    return (int) (epochSeconds - BASE);
  }

  /** The stored form to epoch seconds. */
  public static long fromStored(int stored) {
    return stored + BASE;
  }

  /** A stored time to epoch seconds; 0 for none (0 or less). */
  public static long toTimestamp(long stored) {
    return (stored <= 0) ? 0 : stored + BASE;
  }

  /** A stored change time (database) to epoch seconds. */
  public static long toDate(long stored) {
    return toTimestamp(stored);
  }

  /** The time of day of millis as stored minutes after midnight. */
  public static long toStoredTime(long millis) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(millis);
    return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
  }

  /** Stored minutes after midnight as millis of that time today. */
  public static long fromStoredTime(long stored) {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, (int) (stored / 60) % 24);
    c.set(Calendar.MINUTE, (int) (stored % 60));
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }
}
