package app.badge;

/** The server session's lifecycle. */
public class SessionManager {
  private static boolean active;

  public static void init() {
    active = false;
  }

  public static boolean isActive() {
    return active;
  }

  /** Opens the session again after the app comes back to the foreground. */
  public static void resumeConnection() throws Exception {
    active = true;
  }
}
