package app.badge;

import elements.ElementCodec;

/** The names under which screens are logged and notifications recognised, and the test for the app's own links. */
public class ScreenNames {
  /** The name of a tab of an element's screen, e.g. "el_2_6_messages". */
  public static String buildScreenName(ElementCodec element, String suffix) {
    if (element == null)
      return suffix;
    return "el_" + element.getType() + "_" + element.getId() + "_" + suffix;
  }

  /** The global search screen. */
  public static String getScreenName() {
    return "global_search";
  }

  public static String getSettingsName() {
    return "settings";
  }

  /** Whether a link leads into the app's own server (relative, or under the server's address). */
  public static boolean isInternal(String url) {
    if (url == null || url.length() == 0)
      return false;
    if (url.startsWith("/") && !url.startsWith("//"))
      return true;
    String base = ApiUrls.getBaseUrl();
    return base != null && url.startsWith(base);
  }
}
