package common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;

import app.badge.Logger;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * Sends an error report as an e-mail (ACTION_SEND through the chooser): the given text and the
 * app's recent log. onStart runs before the log is read and onEnd once the mail app was offered.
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
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (BaseActivity.isActivityReady(activity))
              startMail(activity, text, what, quiet, log);
            if (onEnd != null)
              onEnd.run();
          }
        });
      }
    }, "ReportSender").start();
  }

  private static void startMail(Activity activity, String text, String what, boolean quiet, String log) {
    Intent mail = new Intent(Intent.ACTION_SEND);
    mail.setType("message/rfc822");
    mail.putExtra(Intent.EXTRA_SUBJECT, activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + ": отправка " + what);
    mail.putExtra(Intent.EXTRA_TEXT, (text == null ? "" : text) + "\n\n--- журнал ---\n" + log);
    try {
      activity.startActivity(Intent.createChooser(mail, "Отправка " + what));
    } catch (ActivityNotFoundException e) {
      Logger.warn("REPORT", "no mail app for the report");
      if (!quiet)
        Toast.makeText(activity, "Нет приложения для отправки " + what, Toast.LENGTH_LONG).show();
    }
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
