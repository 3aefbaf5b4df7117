package ru.talvovan.app_288000054416;

/** Knows which screen is visible, so that notifications for what it shows can be left out. */
public class NotificationResponseActivity {
  private static String activeScreen;
  private static boolean notifyEnabled = true;

  public static void setActiveScreen(String screenName, boolean notifyEnabled) {
    activeScreen = screenName;
    NotificationResponseActivity.notifyEnabled = notifyEnabled;
  }

}
