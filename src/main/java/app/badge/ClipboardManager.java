package app.badge;

/** Registry of the screens' data subscriptions. */
public class ClipboardManager {
  /** The app went to the background. */
  public static void onBackground(String reason) {
    Logger.debug("CLPM", "background: " + reason);
  }
}
