package helpers;

import java.util.ArrayList;

import app.badge.Logger;

/** Logs the keys of the test channels the channel list shows (test mode). */
public class ChannelTracker {
  private static String last = "";

  public static void track(ArrayList<String> keys) {
    String now = String.valueOf(keys);
    if (!now.equals(last))
      Logger.event("channels", "shown " + now);
    last = now;
  }
}
