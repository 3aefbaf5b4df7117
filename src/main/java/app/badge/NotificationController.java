package app.badge;

import java.util.Calendar;

import app.session.TimeConverter;
import app.text.StringUtils;

/**
 * Silent mode of the app's notifications: when it is on, notifications that come between the start and
 * the end time of day (the window may pass midnight) make no sound or vibration. The mode is kept in the
 * settings store, where the settings screen keeps it, so it holds from the app's start on.
 */
public class NotificationController {
  private static final NotificationController instance = new NotificationController();
  private static final String PREFS = "App_Settings_Prefs_File";

  public static NotificationController getInstance() {
    return instance;
  }

  /** Turns silent mode on or off; only the time of day of startMs and endMs counts. */
  public synchronized void setSilentMode(boolean on, long startMs, long endMs) {
    SettingsStore.putBoolean(PREFS, "silent_mode", on, true);
    SettingsStore.putString(PREFS, "silent_mode_start", String.valueOf(TimeConverter.toStoredTime(startMs)), true);
    SettingsStore.putString(PREFS, "silent_mode_end", String.valueOf(TimeConverter.toStoredTime(endMs)), true);
    Logger.debug("NotificationController", "silent mode " + on + " " + TimeConverter.toStoredTime(startMs) + ".."
        + TimeConverter.toStoredTime(endMs));
  }

  /** True when a notification at nowMs must be silent. A missing window is 23:00 to 08:00, as on the settings screen. */
  public synchronized boolean isSilent(long nowMs) {
    if (!SettingsStore.getBoolean(PREFS, "silent_mode", false, true))
      return false;
    long startMinute = StringUtils.parseLong(SettingsStore.getString(PREFS, "silent_mode_start", "", true), 23 * 60);
    long endMinute = StringUtils.parseLong(SettingsStore.getString(PREFS, "silent_mode_end", "", true), 8 * 60);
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
