package core;

import app.badge.SettingsStore;

/** The app's runtime mode switches, kept in the settings section "app_state". */
public class AppState {
  private static final String SECTION = "app_state";

  /** The services screen lists the session's forums instead of the installed services. */
  public static boolean isForumMode() {
    return SettingsStore.getBoolean(SECTION, "forum_mode", false, true);
  }

  /** The contact lists show no in-contacts marks. */
  public static boolean isContactMarksHidden() {
    return SettingsStore.getBoolean(SECTION, "contact_marks_hidden", false, true);
  }

  /** Nothing is changed on the server: messages are not marked read, nothing is sent. */
  public static boolean isReadOnly() {
    return SettingsStore.getBoolean(SECTION, "read_only", false, true);
  }

  /** Lists show names and icons only: no status, alarms or menus. */
  public static boolean isSimpleMode() {
    return SettingsStore.getBoolean(SECTION, "simple_mode", false, true);
  }
}
