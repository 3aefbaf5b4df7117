package app.badge;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.R;

/**
 * The public (WebDAV) files switches and the WebDAV accounts. Account 0 is the app's own WebDAV root
 * (setting "webdav_root", default R.string.webdav_root); an account with an empty path stands for that
 * root. The files features are on when a root is set.
 */
public class FeatureFlags {
  static final String PREFS = "feature_flags";

  /** One WebDAV account: its root URL ("" = the app's root), type and credentials. */
  public static class AccountEntry {
    public final String path;
    public final String type;
    public final String login;
    public final String password;

    public AccountEntry(String path, String type, String login, String password) {
      this.path = path == null ? "" : path;
      this.type = type;
      this.login = login;
      this.password = password;
    }

    /** The account's root URL, without a trailing slash. */
    public String getPath() {
      String p = path.isEmpty() ? defaultRoot() : path;
      while (p.endsWith("/"))
        p = p.substring(0, p.length() - 1);
      return p;
    }
  }

  static SharedPreferences prefs() {
    return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static String defaultRoot() {
    return prefs().getString("webdav_root", ApplicationCustom.getAppContext().getString(R.string.webdav_root));
  }

  public static boolean isWebDavEnabled() {
    return defaultRoot().length() > 0;
  }

  /** Files shared with a contact (folders under myFilesRoot). */
  public static boolean isContactFilesEnabled() {
    return isWebDavEnabled();
  }

  /** The login of the app's own WebDAV account, or "". */
  public static String getClientId() {
    AccountEntry a = getAccount();
    return a == null || a.login == null ? "" : a.login;
  }

  static ArrayList<AccountEntry> accounts() {
    ArrayList<AccountEntry> list = new ArrayList<>();
    try {
      JSONArray arr = new JSONArray(prefs().getString("accounts", "[]"));
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.getJSONObject(i);
        list.add(new AccountEntry(o.optString("path"), o.optString("type", "webdav"), o.optString("login"),
            o.optString("password")));
      }
    } catch (JSONException e) {
      Logger.logException(e);
    }
    if (list.isEmpty() || !list.get(0).path.isEmpty())
      list.add(0, new AccountEntry("", "webdav", "", ""));
    return list;
  }

  public static AccountEntry getAccountEntry(int id) {
    if (!isWebDavEnabled())
      return null;
    ArrayList<AccountEntry> list = accounts();
    return id >= 0 && id < list.size() ? list.get(id) : null;
  }

  /** The app's own account. */
  public static AccountEntry getAccount() {
    return getAccountEntry(0);
  }

  /** Stores the account, replacing the one with the same path. */
  public static void saveAccount(AccountEntry entry) {
    ArrayList<AccountEntry> list = accounts();
    int i = 0;
    while (i < list.size() && !list.get(i).path.equals(entry.path))
      i++;
    if (i < list.size())
      list.set(i, entry);
    else
      list.add(entry);
    JSONArray arr = new JSONArray();
    try {
      for (AccountEntry a : list)
        arr.put(new JSONObject().put("path", a.path).put("type", a.type).put("login", a.login)
            .put("password", a.password));
    } catch (JSONException e) {
      Logger.logException(e);
    }
    prefs().edit().putString("accounts", arr.toString()).apply();
  }

  /** The path (URL, server path or path under the root) as a URL; null when there is no such account. */
  public static String resolveAccountPath(String path, int accountId) {
    AccountEntry a = getAccountEntry(accountId);
    if (a == null)
      return null;
    if (path == null || path.isEmpty())
      return a.getPath();
    if (path.startsWith("http://") || path.startsWith("https://"))
      return path;
    if (path.startsWith("/")) {
      Uri root = Uri.parse(a.getPath());
      return root.getScheme() + "://" + root.getEncodedAuthority() + path;
    }
    return a.getPath() + "/" + path;
  }

  /** The name shown for a folder URL: the account (login@host) at its root, else the folder's name. */
  public static String getAccountTitle(String url) {
    if (url == null)
      return "";
    for (AccountEntry a : accounts()) {
      String root = a.getPath();
      if (root.length() > 0 && root.equals(url.replaceAll("/+$", ""))) {
        String host = Uri.parse(root).getHost();
        return (a.login == null || a.login.isEmpty() ? "" : a.login + "@") + (host == null ? root : host);
      }
    }
    String name = Uri.parse(url).getLastPathSegment();
    return name == null ? url : Uri.decode(name);
  }

  /** Folder of the users' own and shared files. */
  public static String myFilesRoot() {
    return "users";
  }

  /** Folder of the departments' files. */
  public static String commonRoot() {
    return "common";
  }

  /** Folder of the current organisation or community. */
  public static String unknownRoot() {
    return "organization";
  }
}
