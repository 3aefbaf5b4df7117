package app.badge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import ru.talvovan.app_288000054416.ApplicationCustom;

/**
 * The app's sectioned settings: each section is a SharedPreferences file, each value a key in it.
 * Getters read a value whatever type it was stored as when {@code convert} is true (a float written with
 * putFloat reads back through getString); setters write at once ({@code commit}) or in the background.
 */
public class SettingsStore {

  static SharedPreferences prefs(String section) {
    return ApplicationCustom.getAppContext().getSharedPreferences(section, Context.MODE_PRIVATE);
  }

  /** The stored value as it was written, or null. */
  static Object raw(String section, String key) {
    Map<String, ?> all = prefs(section).getAll();
    return all.get(key);
  }

  public static String getString(String section, String key, String def, boolean convert) {
    Object v = raw(section, key);
    if (v instanceof String)
      return (String) v;
    if (v == null || !convert)
      return def;
    return String.valueOf(v);
  }

  public static int getInt(String section, String key, int def, boolean convert) {
    Object v = raw(section, key);
    if (v instanceof Integer)
      return (Integer) v;
    if (v == null || !convert)
      return def;
    if (v instanceof Number)
      return ((Number) v).intValue();
    try {
      return Integer.parseInt(String.valueOf(v).trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public static boolean getBoolean(String section, String key, boolean def, boolean convert) {
    Object v = raw(section, key);
    if (v instanceof Boolean)
      return (Boolean) v;
    if (v == null || !convert)
      return def;
    if (v instanceof Number)
      return ((Number) v).intValue() != 0;
    String s = String.valueOf(v).trim();
    if (s.equalsIgnoreCase("true") || s.equals("1"))
      return true;
    if (s.equalsIgnoreCase("false") || s.equals("0"))
      return false;
    return def;
  }

  public static void putString(String section, String key, String value, boolean commit) {
    save(prefs(section).edit().putString(key, value), commit);
  }

  public static void putInt(String section, String key, int value, boolean commit) {
    save(prefs(section).edit().putInt(key, value), commit);
  }

  public static void putBoolean(String section, String key, boolean value, boolean commit) {
    save(prefs(section).edit().putBoolean(key, value), commit);
  }

  public static void putFloat(String section, String key, float value, boolean commit) {
    save(prefs(section).edit().putFloat(key, value), commit);
  }

  static void save(SharedPreferences.Editor editor, boolean commit) {
    if (commit) {
      if (!editor.commit())
        Logger.warn("SettingsStore", "commit failed");
    } else {
      editor.apply();
    }
  }
}
