package app.session;

import org.json.JSONObject;

import java.util.ArrayList;

import app.badge.ApiUrls;
import app.badge.SessionManager;
import app.badge.SettingsStore;
import app.elements.ChannelElementFactory;
import elements.Element;
import elements.ElementCodec;

/**
 * The current user: the stored credentials, and what the last log-in gave (own user id, token,
 * organisation, server time); kept in the settings section "session" so that they hold across starts.
 */
public class UserSession {
  private static final String SECTION = "session";
  private static final UserSession instance = new UserSession();
  /** Server time minus device time, in seconds. */
  private static volatile long timeOffset;

  public final Profile profile = new Profile();

  public static UserSession getInstance() {
    return instance;
  }

  /**
   * Keeps new credentials (from registration or the web registration page) and logs in with them;
   * the name is not kept (the change feed brings the user's element).
   */
  public static void storeCredentials(boolean registered, String email, String password, int userId, String token,
      String name) {
    email = email == null ? "" : email;
    if (!email.equalsIgnoreCase(getEmail()))
      SettingsStore.putInt("server", "version", 0, true);
    SettingsStore.putBoolean(SECTION, "registered", registered, true);
    SettingsStore.putString(SECTION, "email", email, true);
    SettingsStore.putString(SECTION, "password", password == null ? "" : password, true);
    SettingsStore.putInt(SECTION, "user_id", userId, true);
    SettingsStore.putString(SECTION, "token", token == null ? "" : token, true);
    SessionManager.refresh(true);
  }

  public static String getEmail() {
    return SettingsStore.getString(SECTION, "email", "", true);
  }

  public static String getPassword() {
    return SettingsStore.getString(SECTION, "password", "", true);
  }

  /** Takes the answer of POST /api/login; a new user starts the change feed again from version 0. */
  public static void onLogin(JSONObject answer) {
    int userId = answer.optInt("user_id");
    if (userId != getCurrentUserId())
      SettingsStore.putInt("server", "version", 0, true);
    timeOffset = answer.optLong("time", System.currentTimeMillis() / 1000) - System.currentTimeMillis() / 1000;
    SettingsStore.putInt(SECTION, "user_id", userId, true);
    SettingsStore.putString(SECTION, "token", answer.optString("token"), true);
    SettingsStore.putBoolean(SECTION, "registered", answer.optBoolean("registered"), true);
    SettingsStore.putInt(SECTION, "organization_id", answer.optInt("organization_id"), true);
  }

  public static int getCurrentUserId() {
    return SettingsStore.getInt(SECTION, "user_id", 0, true);
  }

  /** The own user's element, once the change feed brought it. */
  public static Element getOwnUser() {
    ElementCodec el = ChannelElementFactory.create(getCurrentUserId(), 2);
    return el instanceof Element ? (Element) el : null;
  }

  /** A registered user whose account is known on this device. */
  public static boolean isAuthorized() {
    return getCurrentUserId() > 0 && SettingsStore.getBoolean(SECTION, "registered", false, true);
  }

  public static String getToken() {
    String token = SettingsStore.getString(SECTION, "token", "", true);
    return token.length() == 0 ? null : token;
  }

  public static int getOrganizationId() {
    return SettingsStore.getInt(SECTION, "organization_id", 0, true);
  }

  /** The server's time, epoch seconds (the device's until the first log-in). */
  public static int currentTime() {
    return (int) (System.currentTimeMillis() / 1000 + timeOffset);
  }

  /** The error text with the server it concerns. */
  public static String formatError(String text) {
    return text + " (" + ApiUrls.getBaseUrl() + ")";
  }

  /** Without a server session the start page comes from the local configuration. */
  public static boolean useLocalConfig() {
    return SessionManager.getSession() == null;
  }

  /** The user's profile: the channel list holds the entities the user is a member of. */
  public static class Profile {
    public ChannelList getChannelList() {
      return new ChannelList();
    }
  }

  public static class ChannelList {
    public ArrayList<ElementCodec> getItems() {
      ArrayList<ElementCodec> items = new ArrayList<ElementCodec>();
      Element self = getOwnUser();
      if (self != null)
        items.addAll(self.getMemberships().getEntities());
      return items;
    }
  }
}
