/*
 * Downloads the app's update package in the background and opens the package installer on it. init
 * must give the host activity before the task runs: the download goes into that activity's cache
 * folder, and the result is shown through it. onPreExecute sets running and posts message 3 with
 * arg1 7. onPostExecute clears running, then posts 3/7 and 140, whether the download worked or
 * not.
 */
package app.badge;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.talvovan.app_288000054416.BaseActivity;
import settings.AppSettings;

/**
 * The app's self-update: the new version is downloaded from the upgrade link and handed to the package
 * installer. getAvailableVersion() >= 0 while an update may be had (there is a link and no download
 * failed); message 3 with arg1 7 and message 140 announce a change of that state.
 */
public class UpdateDownloadTask extends AsyncTask<Void, Void, File> {
  /**
   * Shared by every task. A null host makes getCacheDir throw inside the try, so the download
   * counts as failed.
   */
  private static BaseActivity activity;
  private static boolean running;
  private static int availableVersion = 0;

  public static void init(BaseActivity host) {
    activity = host;
  }

  public static boolean isRunning() {
    return running;
  }

  /**
   * -1 without an upgrade link. Otherwise it stays 0 until a failed download sets it to -1.
   */
  public static int getAvailableVersion() {
    String link = AppSettings.getUpgradeLink();
    return link == null || link.length() == 0 ? -1 : availableVersion;
  }

  @Override
  protected void onPreExecute() {
    running = true;
    EventBus.post(3, 7, 0, null);
  }

  @Override
  protected File doInBackground(Void... none) {
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(ApiUrls.prepareUrl(AppSettings.getUpgradeLink())).openConnection();
      ConnectionUtils.configure(con);
      // Any status other than 200 gives null, which onPostExecute treats as a failed download.
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
        Logger.logErrorResponse(con);
        return null;
      }
      File dir = new File(activity.getCacheDir(), "camera");
      dir.mkdirs();
      File apk = new File(dir, "update.apk");
      try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
        byte[] buf = new byte[8192];
        // Copies until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; )
          out.write(buf, 0, n);
      }
      return apk;
    } catch (Exception e) {
      Logger.error("UpdateDownloadTask", "update download failed", e);
      return null;
    } finally {
      Logger.closeConnection(con);
    }
  }

  @Override
  protected void onPostExecute(File apk) {
    running = false;
    if (apk == null) {
      // After this, getAvailableVersion stays -1 for the rest of the process.
      availableVersion = -1;
      if (BaseActivity.isActivityReady(activity))
        Toast.makeText(activity, "Не удалось загрузить обновление", Toast.LENGTH_LONG).show();
    } else if (BaseActivity.isActivityReady(activity)) {
      // The authority must match the app's FileProvider. The read grant lets the installer open
      // the cached file.
      Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
      Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      BaseActivity.startActivitySafe(activity, install, "update:install");
    }
    EventBus.post(3, 7, 0, null);
    EventBus.post(140, 0, 0, null);
  }
}
