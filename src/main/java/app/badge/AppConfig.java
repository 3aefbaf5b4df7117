package app.badge;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talvovan.app_288000054416.ApplicationCustom;

/** The start-page configuration kept on the device: its title and whether the home page is on. */
public class AppConfig {
  static final String PREFS = "app_config";

  private static String title;
  private static boolean homePageEnabled;

  public static void load() {
    SharedPreferences prefs = ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    title = prefs.getString("title", null);
    homePageEnabled = prefs.getBoolean("home_page_enabled", false);
  }

  public static String getTitle() {
    return title;
  }

  public static boolean isHomePageEnabled() {
    return homePageEnabled;
  }
}
