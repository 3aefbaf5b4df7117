package ru.talvovan.app_288000054416;

import org.json.JSONObject;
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
    stub = BackendStub.start();
    SettingsStore.putString("server", "base_url", stub.baseUrl(), true);
  }

  static void stop() {
    if (stub != null)
      stub.stop();
    stub = null;
  }

  /** Stores the credentials as the registration screens do, and waits for the session. */
  static void logIn(String email) {
    BaseActivity.storeCredentials(true, email, "", 0, "", "");
    waitFor(SessionManager::isSessionActive);
  }

  /** Runs the main thread until the condition holds (10 s at most); false when it never did. */
  static boolean waitFor(BooleanSupplier condition) {
    for (int i = 0; i < 200; i++) {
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
