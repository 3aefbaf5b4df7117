package common;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;

import app.badge.ApiUrls;
import app.badge.Logger;
import app.storage.DataSync;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * Sends an error report to the server (POST /api/report, as the tech info screen sends its log): the
 * given text and the app's recent log. onStart runs before the log is read and onEnd once the server
 * answered.
 */
public class ReportSender {
  private static final int LOG_LINES = 300;

  /** what names the report in the messages ("отчета"); quiet leaves out the toasts. */
  public static void send(final Activity activity, final String text, final String what, final boolean quiet,
      final Runnable onStart, final Runnable onEnd) {
    if (!BaseActivity.isActivityReady(activity))
      return;
    if (onStart != null)
      onStart.run();
    new Thread(new Runnable() {
      @Override
      public void run() {
        final String log = readLog();
        boolean sent;
        try {
          JSONObject report = new JSONObject().put("what", "log")
              .put("content", (text == null ? "" : text) + "\n\n--- журнал ---\n" + log);
          sent = DataSync.request(ApiUrls.prepareUrl("/api/report"), report).optInt("code", 1) == 0;
        } catch (Exception e) {
          Logger.warn("REPORT", "report not sent: " + e);
          sent = false;
        }
        final boolean done = sent;
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (!quiet && BaseActivity.isActivityReady(activity))
              Toast.makeText(activity, done ? "Отправка " + what + " выполнена" : "Не удалось отправить", Toast.LENGTH_LONG).show();
            if (onEnd != null)
              onEnd.run();
          }
        });
      }
    }, "ReportSender").start();
  }

  /** The last lines this process wrote to the system log. */
  private static String readLog() {
    ArrayDeque<String> lines = new ArrayDeque<String>();
    try {
      Process logcat = new ProcessBuilder("logcat", "-d", "-v", "time", "--pid=" + android.os.Process.myPid())
          .redirectErrorStream(true).start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream(), "UTF-8"));
      try {
        for (String line; (line = reader.readLine()) != null; ) {
          lines.add(line);
          if (lines.size() > LOG_LINES)
            lines.removeFirst();
        }
      } finally {
        reader.close();
      }
    } catch (Exception e) {
      Logger.warn("REPORT", "log not readable: " + e);
      return "(журнал недоступен)";
    }
    StringBuilder sb = new StringBuilder();
    for (String line : lines)
      sb.append(line).append('\n');
    return sb.toString();
  }
}
