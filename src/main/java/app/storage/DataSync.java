package app.storage;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.badge.ApiUrls;
import app.badge.ConnectionUtils;
import app.badge.EventBus;
import app.badge.JsonUtils;
import app.badge.Logger;
import app.badge.SessionManager;
import app.badge.SettingsStore;
import app.core.ServerResponse;
import app.elements.ChannelElementFactory;
import data.AppDataCleaner;
import core.PendingAction;
import marks.MarksStore;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * The exchange with the server on a background thread: the queued typed changes go out (POST /api/apply,
 * each answer reaches the screens as message 15 with a ServerResponse), and the change feed comes in
 * (GET /api/changes since the kept version, applied on the main thread). It runs on requestSync() and,
 * once started, every few seconds while the session is active.
 */
public class DataSync {
  static final long POLL_MS = 3000;
  private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  private static final Handler main = new Handler(Looper.getMainLooper());
  private static final ArrayList<PendingAction> outbox = new ArrayList<PendingAction>();
  private static boolean polling;
  /** The last version fetched (the worker's own); -1 = read the kept one. */
  private static int since = -1;

  /** Runs one exchange now. */
  public static void requestSync() {
    worker.execute(new Runnable() {
      @Override
      public void run() {
        sync();
      }
    });
  }

  /** Starts the polling (once) and runs an exchange now from the kept version. */
  public static synchronized void start() {
    worker.execute(new Runnable() {
      @Override
      public void run() {
        since = -1;
      }
    });
    requestSync();
    if (polling)
      return;
    polling = true;
    worker.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        SessionManager.refresh(false);
        sync();
      }
    }, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
  }

  /** Queues a typed change for POST /api/apply that no screen waits for. */
  public static PendingAction queue(JSONObject op) {
    return enqueue(new PendingAction(op, 0, null));
  }

  /**
   * Queues a typed change that the screen on display waits for: the answer carries its Handler and
   * channelId, the id of the handler that waits for it.
   */
  public static PendingAction queue(JSONObject op, int channelId) {
    BaseActivity screen = BaseActivity.getVisibleActivity();
    return enqueue(new PendingAction(op, channelId, screen == null ? null : screen.getHandler()));
  }

  private static PendingAction enqueue(PendingAction action) {
    synchronized (outbox) {
      outbox.add(action);
    }
    requestSync();
    return action;
  }

  /** GET (body null) or POST the JSON body; the JSON answer of an HTTP 200, else an HttpError. */
  public static JSONObject request(String url, JSONObject body) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    try {
      ConnectionUtils.configure(con);
      con.setUseCaches(false);
      con.setRequestProperty("charset", "utf-8");
      if (body != null) {
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = con.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
      }
      int status = con.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        JSONObject error = JsonUtils.parse(read(con.getErrorStream()));
        throw new HttpError(status, JsonUtils.getString(error, "error", ""));
      }
      JSONObject answer = JsonUtils.parse(read(con.getInputStream()));
      if (answer == null)
        throw new IOException("not a JSON answer from " + url);
      return answer;
    } finally {
      con.disconnect();
    }
  }

  private static String read(InputStream in) throws IOException {
    if (in == null)
      return "";
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) > 0; )
      buf.write(b, 0, n);
    in.close();
    return buf.toString("UTF-8");
  }

  /** On the worker: sends the queued changes, then fetches the feed. */
  private static void sync() {
    if (!SessionManager.isSessionActive())
      return;
    try {
      sendQueued();
      fetchChanges();
    } catch (HttpError e) {
      Logger.warn("DataSync", e.getMessage());
      if (e.status == HttpURLConnection.HTTP_FORBIDDEN)
        SessionManager.setRefreshNeeded(true);
    } catch (Exception e) {
      Logger.warn("DataSync", "sync failed: " + e);
    }
  }

  private static void sendQueued() throws IOException {
    while (true) {
      PendingAction action;
      synchronized (outbox) {
        if (outbox.isEmpty())
          return;
        action = outbox.get(0);
      }
      ServerResponse response;
      try {
        JSONObject answer = request(ApiUrls.prepareUrl("/api/apply"), action.getOp());
        response = new ServerResponse(action, JsonUtils.getInt(answer, "code", -1),
            JsonUtils.getString(answer, "error", ""));
      } catch (HttpError e) {
        if (e.status == HttpURLConnection.HTTP_FORBIDDEN)
          throw e;
        response = new ServerResponse(action, e.status, e.getMessage());
      }
      synchronized (outbox) {
        outbox.remove(action);
      }
      EventBus.post(15, 0, 0, response);
    }
  }

  private static void fetchChanges() throws IOException {
    if (since < 0)
      since = SettingsStore.getInt("server", "version", 0, true);
    JSONObject answer = request(ApiUrls.prepareUrl("/api/changes?since=" + since), null);
    final JSONArray changes = JsonUtils.getArray(answer, "changes", new JSONArray());
    final int version = JsonUtils.getInt(answer, "version", since);
    if (version == since && changes.length() == 0)
      return;
    since = version;
    main.post(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < changes.length(); i++)
          apply(changes.optJSONObject(i));
        SettingsStore.putInt("server", "version", version, false);
      }
    });
  }

  /** On the main thread: one change of the feed into the element store or the mark stores. */
  private static void apply(JSONObject change) {
    if (change == null)
      return;
    try {
      if (ChannelElementFactory.applyChange(change))
        return;
      switch (change.optString("what")) {
        case "store":
          MarksStore.applyChange(change.optInt("store"), change.optString("key"), change.optString("value", ""));
          break;
        case "service":
          registry.AppRegistry.applyChange(change);
          break;
        case "message":
          EventBus.post(161, 0, 0, change.getJSONObject("data")); // a chat message changed (FilesListFragment.CHAT_CHANGED)
          break;
        case "notification":
          AppDataCleaner.saveNotification(change.getJSONObject("data"));
          break;
        default:
          Logger.debug("DataSync", "change not handled yet: " + change.optString("what"));
      }
    } catch (Exception e) {
      Logger.error("DataSync", "change not applied: " + change, e);
    }
  }

  /** A server answer other than HTTP 200. */
  public static class HttpError extends IOException {
    public final int status;

    HttpError(int status, String error) {
      super("HTTP " + status + (error.length() > 0 ? ": " + error : ""));
      this.status = status;
    }
  }
}
