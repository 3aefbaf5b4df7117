package core;

import android.os.Build;

import app.badge.Logger;
import app.badge.SettingsStore;

/** The device's Android level, the app's test mode and the hook run when a screen fragment comes back. */
public class SystemUtils {
  public static boolean isSdkAtLeast(int level) {
    return Build.VERSION.SDK_INT >= level;
  }

  /** Test mode (setting "test_mode" of App_Settings_Prefs_File): the channels list shows the session's test channels. */
  public static boolean isTestMode() {
    return SettingsStore.getBoolean("App_Settings_Prefs_File", "test_mode", false, true);
  }

  public static void onFragmentResumed() {
    Logger.debug("SYS", "fragment resumed");
  }
}
