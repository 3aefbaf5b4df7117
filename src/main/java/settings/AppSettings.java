package settings;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's edition flags and start-up bookkeeping (settings version, counted events). */
public class AppSettings {
  static final String PREFS = "app_settings";
  static final int SETTINGS_VERSION = 1;

  private static SharedPreferences prefs;

  public static void init(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Brings settings stored by an older version up to this one's. */
  public static void migrate(Context context) {
    int stored = prefs.getInt("settings_version", 0);
    if (stored < SETTINGS_VERSION)
      prefs.edit().putInt("settings_version", SETTINGS_VERSION).apply();
  }

  /** Counts an event (such as "app_start"). */
  public static void track(Context context, String event) {
    prefs.edit().putInt("track_" + event, prefs.getInt("track_" + event, 0) + 1).apply();
  }
}
