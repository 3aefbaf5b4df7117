package ru.talvovan.app_288000054416;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.badge.SessionManager;
import app.badge.SettingsStore;
import stubs.BackendStub;

/** Test helper: the backend stand-in on this machine, the app pointed at it, and waiting for the app. */
class Backend {
  static BackendStub stub;

  /** Starts the stand-in and sets the app's server address to it. */
  static void start() throws Exception {
    // FileProvider keeps its paths per authority in a static cache, but every test has its own data folder
    java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    paths.setAccessible(true);
    ((java.util.Map<?, ?>)paths.get(null)).clear();
    stub = BackendStub.start();
    SettingsStore.putString("server", "base_url", stub.baseUrl(), true);
  }

  static void stop() {
    if (stub != null)
      stub.stop();
    stub = null;
    // the log-in and sync threads outlive the test: let what they have in flight end here, not in the next test
    try {
      for (java.lang.reflect.Field thread : new java.lang.reflect.Field[] {
          SessionManager.class.getDeclaredField("loginThread"), app.storage.DataSync.class.getDeclaredField("worker")}) {
        thread.setAccessible(true);
        ((java.util.concurrent.ExecutorService) thread.get(null)).submit(() -> { }).get();
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    ShadowLooper.idleMainLooper();
  }

  /** Stores the credentials as the registration screens do, and waits for the session. */
  static void logIn(String email) {
    BaseActivity.storeCredentials(true, email, "", 0, "", "");
    waitFor(SessionManager::isSessionActive);
  }

  /** Runs the main thread until the condition holds (20 s at most); false when it never did. */
  static boolean waitFor(BooleanSupplier condition) {
    for (int i = 0; i < 400; i++) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean())
        return true;
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        return false;
      }
    }
    return false;
  }

  /** Runs the main thread for a while. */
  static void idle(long ms) {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
      ShadowLooper.idleMainLooper();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** The popup window shown last. */
  static PopupWindow popup() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  /** The first text view under v whose text starts with text, or null. */
  static View find(View v, String text) {
    if (v instanceof TextView && ((TextView)v).getText().toString().startsWith(text))
      return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
        View f = find(((ViewGroup)v).getChildAt(i), text);
        if (f != null)
          return f;
      }
    return null;
  }

  /** A finger's tap on the middle of target: down and up on its window's decor view. */
  static void tap(View window, View target) {
    int[] at = new int[2];
    target.getLocationInWindow(at);
    float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    ShadowLooper.idleMainLooper();
  }

  /** A change made elsewhere, through the stand-in's test call. */
  static JSONObject change(JSONObject change) throws Exception {
    HttpURLConnection c = (HttpURLConnection)new URL(stub.baseUrl() + "/api/test/change").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(change.toString().getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = c.getInputStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
