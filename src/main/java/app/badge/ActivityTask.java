package app.badge;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A screen's background job: onPreExecute on the UI thread, doInBackground on a worker thread, then
 * onPostExecute on the UI thread, skipped once the screen is gone (isActivityAlive).
 */
public abstract class ActivityTask {
  private static final ExecutorService workers = Executors.newCachedThreadPool();
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public void execute() {
    onPreExecute();
    workers.execute(new Runnable() {
      @Override
      public void run() {
        Void result = null;
        try {
          result = doInBackground();
        } catch (RuntimeException e) {
          Logger.logException(e);
        }
        final Void done = result;
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (isActivityAlive())
              onPostExecute(done);
          }
        });
      }
    });
  }

  /** False once the screen the task works for is finishing or destroyed; true for tasks bound to none. */
  public boolean isActivityAlive() {
    return true;
  }

  protected void onPreExecute() {
  }

  protected abstract Void doInBackground(Void... params);

  protected void onPostExecute(Void result) {
  }
}
