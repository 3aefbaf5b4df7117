package app.badge;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talvovan.app_288000054416.ApplicationCustom;

/**
 * The start-page configuration kept on the device: its title, whether the home page is on, its mode
 * ("links" page or "app_url" web page) with the app address, and the titles of its items by name.
 */
public class AppConfig {
  static final String PREFS = "app_config";

  private static String title;
  private static boolean homePageEnabled;
  private static String mode;
  private static String appUrl;

  static SharedPreferences prefs() {
    return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static void load() {
    SharedPreferences prefs = prefs();
    title = prefs.getString("title", null);
    homePageEnabled = prefs.getBoolean("home_page_enabled", false);
    mode = prefs.getString("mode", null);
    appUrl = prefs.getString("app_url", "");
  }

  public static String getTitle() {
    return title;
  }

  public static boolean isHomePageEnabled() {
    return homePageEnabled;
  }

  /** True when a start-page mode is configured. */
  public static boolean isConfigured() {
    return isLinksMode() || isAppUrlMode();
  }

  public static boolean isLinksMode() {
    return "links".equals(mode);
  }

  public static boolean isAppUrlMode() {
    return "app_url".equals(mode);
  }

  public static String getAppUrl() {
    return appUrl;
  }

  /** The configured title of the item {@code name}, or the name itself. */
  public static String getItemTitle(String name) {
    return prefs().getString("item_title_" + name, name);
  }

  /** The element the brand's pages belong to: the user's organisation or community, or null. */
  public static elements.ElementCodec getMainElement() {
    return app.model.CurrentFolderProvider.getCurrent();
  }
}
