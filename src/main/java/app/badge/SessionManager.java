package app.badge;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.session.UserSession;
import app.storage.DataSync;

/**
 * The server session's lifecycle: the log-in with the stored credentials (POST /api/login, on a
 * background thread), the session info it gives, and the change feed started after it. A (re)loaded
 * session is announced as message 185.
 */
public class SessionManager {
  private static final ExecutorService loginThread = Executors.newSingleThreadExecutor();
  private static final AtomicBoolean loggingIn = new AtomicBoolean();
  private static volatile boolean active;
  private static volatile boolean refreshNeeded;
  private static volatile SessionInfo session;

  /** At the app's start: logs in when credentials are stored, and starts the change feed. */
  public static void init() {
    active = false;
    session = null;
    if (UserSession.getEmail().length() > 0) {
      logIn();
      DataSync.start();
    }
  }

  public static boolean isSessionActive() {
    return active;
  }

  /** Back in the foreground: logs in again if the session was lost, else syncs now. */
  public static void resumeConnection() throws Exception {
    if (active)
      DataSync.requestSync();
    else
      logIn();
  }

  /** Reloads the session (a new log-in) when forced or when a refresh or a retry is due. */
  public static void refresh(boolean force) {
    if (force || refreshNeeded) {
      refreshNeeded = false;
      logIn();
    }
  }

  public static void setRefreshNeeded(boolean needed) {
    refreshNeeded = needed;
  }

  /** The session's name, "" without a session. */
  public static String getTitle() {
    SessionInfo s = session;
    return s == null ? "" : s.getName();
  }

  public static SessionInfo getSession() {
    return session;
  }

  /** The session's forum items (the forum mode's list), empty without a session. */
  public static java.util.ArrayList<channels.ForumItem> getForumItems() {
    SessionInfo s = session;
    return s == null ? new java.util.ArrayList<channels.ForumItem>() : new java.util.ArrayList<channels.ForumItem>(s.forums);
  }

  /** The channels the channel list shows in test mode: the session's forum items. */
  public static java.util.ArrayList<channels.ForumItem> getTestChannels() {
    return getForumItems();
  }

  /** The token of the active session, or null. */
  public static String getAuthToken() {
    return active ? UserSession.getToken() : null;
  }

  private static void logIn() {
    final String email = UserSession.getEmail();
    final String password = UserSession.getPassword();
    if (email.length() == 0)
      return;
    if (!loggingIn.compareAndSet(false, true)) {
      // a log-in is under way with what was known before: the next poll logs in again
      refreshNeeded = true;
      return;
    }
    loginThread.execute(new Runnable() {
      @Override
      public void run() {
        try {
          JSONObject body = new JSONObject().put("email", email).put("password", password);
          JSONObject answer = DataSync.request(ApiUrls.toAbsolute("/api/login"), body);
          UserSession.onLogin(answer);
          session = new SessionInfo(answer.optJSONObject("session"));
          active = true;
          Logger.info("SessionManager", "logged in as user " + UserSession.getCurrentUserId());
          EventBus.post(185, 0, 0, null);
          DataSync.start();
        } catch (Exception e) {
          active = false;
          // a refused log-in waits for new credentials; a failed connection is tried again
          refreshNeeded = !(e instanceof DataSync.HttpError);
          Logger.warn("SessionManager", "log-in failed: " + e);
        } finally {
          loggingIn.set(false);
        }
      }
    });
  }

  /** What the log-in tells about the session: the start page's kind (0 links, 1 web app), its image and URLs. */
  public static class SessionInfo {
    private final int brandAppType;
    private final String appUrl;
    private final String name;
    private final String startUrl;
    private final java.util.ArrayList<channels.ForumItem> forums = new java.util.ArrayList<channels.ForumItem>();

    SessionInfo(JSONObject json) {
      org.json.JSONArray list = json == null ? null : json.optJSONArray("forums");
      for (int i = 0; list != null && i < list.length(); i++)
        forums.add(new channels.ForumItem(list.optJSONObject(i)));
      brandAppType = JsonUtils.getInt(json, "brand_app_type", 0);
      appUrl = JsonUtils.getString(json, "app_url", "");
      name = JsonUtils.getString(json, "name", "");
      startUrl = JsonUtils.getString(json, "start_url", "");
    }

    public int getBrandAppType() {
      return brandAppType;
    }

    public String getAppUrl() {
      return appUrl;
    }

    public String getName() {
      return name;
    }

    public String getStartUrl() {
      return startUrl;
    }
  }
}
