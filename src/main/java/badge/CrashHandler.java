package badge;

import android.content.Context;
import android.content.SharedPreferences;

import app.badge.Logger;

/**
 * Logs an uncaught exception, keeps its stack trace for the next start (preferences "crash", key
 * "last"), then hands it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
  private final Context context;
  private final Thread.UncaughtExceptionHandler previous;

  public CrashHandler(Context context) {
    this.context = context;
    this.previous = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable e) {
    Logger.error("CRASH", "uncaught in " + thread.getName(), e);
    try {
      SharedPreferences prefs = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
      prefs.edit().putString("last", android.util.Log.getStackTraceString(e)).commit();
    } catch (Exception ignored) {
    }
    if (previous != null)
      previous.uncaughtException(thread, e);
  }
}
