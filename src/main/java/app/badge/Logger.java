package app.badge;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The app's log: levels, exceptions, "a view or controller is missing" warnings, timing marks and the
 * error bodies of HTTP answers, all written to the Android log under the app's tag.
 */
public class Logger {
  private static final String TAG = "talvovan";

  public static boolean isDebugMode() {
    return Log.isLoggable(TAG, Log.DEBUG);
  }

  public static void debug(String tag, String msg) {
    Log.d(TAG, tag + ": " + msg);
  }

  public static void debug(Object o) {
    Log.d(TAG, String.valueOf(o));
  }

  public static void info(String tag, String msg) {
    Log.i(TAG, tag + ": " + msg);
  }

  public static void warn(String tag, String msg) {
    Log.w(TAG, tag + ": " + msg);
  }

  public static void error(String tag, String msg) {
    Log.e(TAG, tag + ": " + msg);
  }

  public static void error(String tag, String msg, Throwable t) {
    Log.e(TAG, tag + ": " + msg, t);
  }

  public static void logException(Throwable t) {
    Log.e(TAG, "exception", t);
  }

  /** A view or controller that the caller expected is missing. */
  public static void logMissing(String where, String what) {
    Log.w(TAG, where + ": missing " + what);
  }

  public static void event(String event) {
    Log.i(TAG, "event: " + event);
  }

  public static void event(String tag, String event) {
    Log.i(TAG, "event: " + tag + " " + event);
  }

  /** Logs the time passed since start and returns the current time, for the next mark. */
  public static long trace(String tag, long start) {
    long now = System.currentTimeMillis();
    Log.d(TAG, tag + ": " + (now - start) + " ms");
    return now;
  }

  /** Logs a null where an object was expected; returns whether the object is there. */
  public static boolean check(Object o) {
    if (o == null)
      Log.w(TAG, "unexpected null", new NullPointerException());
    return o != null;
  }

  /** Logs the status and error body of a failed HTTP answer. */
  public static void logErrorResponse(HttpURLConnection connection) {
    if (connection == null)
      return;
    try {
      StringBuilder sb = new StringBuilder();
      InputStream in = connection.getErrorStream();
      if (in != null) {
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
          sb.append(new String(buf, 0, n, "UTF-8"));
        in.close();
      }
      Log.w(TAG, "HTTP " + connection.getResponseCode() + " " + connection.getURL() + ": " + sb);
    } catch (Exception e) {
      Log.w(TAG, "HTTP error answer unreadable", e);
    }
  }

  /** Logs the error answer, if any, and disconnects. */
  public static void closeConnection(HttpURLConnection connection) {
    if (connection == null)
      return;
    try {
      if (connection.getResponseCode() >= 400)
        logErrorResponse(connection);
    } catch (Exception ignored) {
    }
    connection.disconnect();
  }
}
