package app.badge;

import app.storage.DataSync;

/** Keeps the data on screen current: a screen that comes to the front asks for the server's changes. */
public class CacheManager {
  public static void refresh() {
    if (SessionManager.isSessionActive())
      DataSync.requestSync();
  }
}
