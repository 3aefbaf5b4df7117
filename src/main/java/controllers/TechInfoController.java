/*
 * Runs the tech info screen's actions from one click handler. bindViews wires the four action
 * views to onClick and starts a background fetch of the server's tech text. Every network step
 * goes through inBackground, which calls a Job's run on a new thread and its done on the UI thread
 * with the result, or with null when run threw. The log and the screenshot are gathered in onClick
 * and posted to /api/report; clearing settings empties each SETTINGS_SECTIONS section after a
 * confirm; the font test goes to the listener.
 */
package controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import app.badge.ApiUrls;
import app.badge.Logger;
import app.elements.ChannelElementFactory;
import app.storage.DataSync;
import data.AppDataCleaner;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

/**
 * The tech info screen: the server's tech text, sending the app's log or a screenshot of the screen to the
 * server (POST /api/report), clearing the app's settings (after a confirm) and the password-protected font
 * test, which the host opens.
 */
public class TechInfoController implements View.OnClickListener {
  /** The settings sections the user's settings live in (IniContentsActivity shows them). */
  public static final String[] SETTINGS_SECTIONS = {"App_Settings_Prefs_File", "fonttests"};

  /**
   * Receives the font test tap; with no listener the tap does nothing.
   */
  public interface ProtectedActionListener {
    void onProtectedAction();
  }

  private final BaseActivity activity;
  private final ProtectedActionListener listener;
  private TextView serverView;
  private View sendLogView;
  private View sendScreenshotView;
  private View clearIniView;
  private View fontTestView;

  public TechInfoController(BaseActivity activity, ProtectedActionListener listener) {
    this.activity = activity;
    this.listener = listener;
  }

  public void bindViews(View server, View sendLog, View sendScreenshot, View clearIni, View fontTest) {
    serverView = (TextView) server;
    sendLogView = sendLog;
    sendScreenshotView = sendScreenshot;
    clearIniView = clearIni;
    fontTestView = fontTest;
    // The server view gets no click listener; only these four views reach onClick.
    for (View v : new View[] {sendLog, sendScreenshot, clearIni, fontTest})
      v.setOnClickListener(this);
    serverView.setText("Сервер: " + ApiUrls.getBaseUrl());
    inBackground(new Job() {
      @Override
      public String run() throws Exception {
        return DataSync.request(ApiUrls.prepareUrl("/api/tech_info"), null).optString("text");
      }

      @Override
      public void done(String text) {
        // A null text means the request failed, and the view then shows a no-answer line under the
        // server address.
        serverView.setText("Сервер: " + ApiUrls.getBaseUrl() + (text == null ? "\nнет ответа" : "\n" + text));
      }
    });
  }

  @Override
  public void onClick(View v) {
    if (v == sendLogView) {
      // readLog and screenshot run here on the UI thread before the job starts; only the upload
      // happens on the worker thread.
      send(new JSONObject(), "log", readLog(), "Журнал отправлен");
    } else if (v == sendScreenshotView) {
      send(new JSONObject(), "screenshot", screenshot(), "Снимок экрана отправлен");
    } else if (v == clearIniView) {
      DialogActivity.showDialog(activity, new ConfirmDialog("Настройки", "Удалить все настройки приложения?", 2, -3),
          new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onResult(ConfirmDialog dialog, int result) {
              if (result != 2)
                return;
              for (String section : SETTINGS_SECTIONS)
                activity.getSharedPreferences(section, 0).edit().clear().commit();
              Toast.makeText(activity, "Настройки удалены", Toast.LENGTH_SHORT).show();
            }
          }, false);
    } else if (v == fontTestView && listener != null) {
      listener.onProtectedAction();
    }
  }

  private void send(final JSONObject report, final String what, final String content, final String doneText) {
    inBackground(new Job() {
      @Override
      public String run() throws Exception {
        // The caller's empty object gets its what and content fields here, on the worker thread.
        report.put("what", what).put("content", content);
        // A missing code reads as 1, and a failed request gives done a null; only the string "0"
        // counts as sent.
        return String.valueOf(DataSync.request(ApiUrls.prepareUrl("/api/report"), report).optInt("code", 1));
      }

      @Override
      public void done(String code) {
        Toast.makeText(activity, "0".equals(code) ? doneText : "Не удалось отправить", Toast.LENGTH_SHORT).show();
      }
    });
  }

  /** The state of the app's data and the last lines this process wrote to the system log. */
  private static String readLog() {
    StringBuilder sb = new StringBuilder(ChannelElementFactory.getVersionInfo()).append('\n')
        .append(AppDataCleaner.describe()).append('\n');
    try {
      // -d dumps the log and exits instead of following it, -t 300 keeps the last 300 lines, and
      // --pid limits them to this process; stderr is merged into the same stream.
      Process logcat = new ProcessBuilder("logcat", "-d", "-t", "300", "--pid=" + android.os.Process.myPid())
          .redirectErrorStream(true).start();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(logcat.getInputStream(), "UTF-8"))) {
        for (String line; (line = r.readLine()) != null; )
          sb.append(line).append('\n');
      }
    } catch (Exception e) {
      // If logcat can't be started or read, the report still carries the version info and the data
      // description.
      sb.append("(журнал системы недоступен)");
    }
    return sb.toString();
  }

  /** The screen as a PNG, Base64. */
  private String screenshot() {
    View root = activity.getWindow().getDecorView().getRootView();
    // A view not yet laid out has width or height 0, which createBitmap rejects, so each side is
    // at least 1 pixel.
    Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
    // NO_WRAP yields a single line without line breaks, so the text goes into the JSON field as
    // is.
    return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
  }

  private interface Job {
    String run() throws Exception;

    void done(String result);
  }

  private void inBackground(final Job job) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        String result;
        try {
          // Any exception from run becomes a null result, so every done must accept null.
          result = job.run();
        } catch (Exception e) {
          Logger.warn("TechInfoController", "request failed: " + e);
          result = null;
        }
        final String answer = result;
        BaseActivity.runOnUi(activity, new Runnable() {
          @Override
          public void run() {
            job.done(answer);
          }
        });
      }
    }, "TechInfo").start();
  }
}
