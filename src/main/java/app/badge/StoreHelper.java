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

  /** Checks in the background whether the store can show the app; answers with message 166. */
  public static void request() {
    final String pkg = ApplicationCustom.getAppContext().getPackageName();
    new Thread(new Runnable() {
      @Override
      public void run() {
        EventBus.post(166, 0, getStoreName() != null ? 1 : 0, pkg);
      }
    }, "StoreHelper").start();
  }
}
