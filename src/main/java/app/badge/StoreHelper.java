package app.badge;

import android.content.pm.PackageManager;

import ru.talvovan.app_288000054416.ApplicationCustom;

/**
 * The app store the device has (Google Play, when its app is installed), the link to this app in it, and
 * the check whether the app is listed there (answer: message 166 with obj = package name, arg2 = 1 when
 * the store app can open it).
 */
public class StoreHelper {
  private static final String STORE_PACKAGE = "com.android.vending";

  /** The store's name, or null when the device has no store app. */
  public static String getStoreName() {
    try {
      ApplicationCustom.getAppContext().getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
      return "Google Play";
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /** The app's page in the store name ("" for no store); null asks for the device's store. */
  public static String getStoreLink(String name) {
    if (name == null)
      name = getStoreName();
    if (name == null)
      return "";
    return "market://details?id=" + ApplicationCustom.getAppContext().getPackageName();
  }

  /** The last answer given (1 available, 0 not), -1 before the first. */
  private static int answered = -1;

  /**
   * Checks in the background whether the store can show the app; answers with message 166 when the
   * answer differs from the last one given, so a screen that checks again on the answer gets no other.
   */
  public static void request() {
    final String pkg = ApplicationCustom.getAppContext().getPackageName();
    new Thread(new Runnable() {
      @Override
      public void run() {
        int available = getStoreName() != null ? 1 : 0;
        synchronized (StoreHelper.class) {
          if (available == answered)
            return;
          answered = available;
        }
        EventBus.post(166, 0, available, pkg);
      }
    }, "StoreHelper").start();
  }
}
