/*
 * Wraps Bundle and Intent-extra access so that a null holder gives the default on reads and is
 * ignored on writes. The Intent methods delegate to the Bundle ones through getExtras. The int and
 * boolean readers pass every raw value through toInt and toBoolean, which accept numbers, booleans
 * and strings alike. The read methods return a BundleValue that also reports whether the key was
 * present, so a caller can tell a stored value equal to the default from an absent one.
 */
package app.badge;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Null-safe reads and writes of Bundle arguments and Intent extras. A value reads back whichever way it
 * was stored: an int or a boolean written as a String (as fragment arguments are) is parsed.
 */
public class BundleUtils {

  /** A value read from a Bundle only if its key is there. */
  public static class BundleValue {
    /**
     * Set from containsKey, so a key stored with a null value still counts as found.
     */
    public boolean found;
    public String value;
    public boolean booleanValue;
    public int intValue;
  }

  /**
   * A key present with a null value also falls back to def; any other value, such as an Integer,
   * is turned into its String form.
   */
  public static String getString(Bundle b, String key, String def) {
    if (b == null || !b.containsKey(key))
      return def;
    Object v = b.get(key);
    return v == null ? def : String.valueOf(v);
  }

  public static int getInt(Bundle b, String key, int def) {
    // A missing key makes b.get return null, which toInt maps to def.
    return b == null ? def : toInt(b.get(key), def);
  }

  public static boolean getBoolean(Bundle b, String key, boolean def) {
    return b == null ? def : toBoolean(b.get(key), def);
  }

  public static void putString(Bundle b, String key, String value) {
    if (b != null)
      b.putString(key, value);
  }

  public static void putInt(Bundle b, String key, int value) {
    if (b != null)
      b.putInt(key, value);
  }

  public static void putBoolean(Bundle b, String key, boolean value) {
    if (b != null)
      b.putBoolean(key, value);
  }

  public static String getStringExtra(Intent intent, String key, String def) {
    return intent == null ? def : getString(intent.getExtras(), key, def);
  }

  public static int getIntExtra(Intent intent, String key, int def) {
    return intent == null ? def : getInt(intent.getExtras(), key, def);
  }

  public static boolean getBooleanExtra(Intent intent, String key, boolean def) {
    return intent == null ? def : getBoolean(intent.getExtras(), key, def);
  }

  public static void putString(Intent intent, String key, String value) {
    if (intent != null)
      intent.putExtra(key, value);
  }

  public static void putInt(Intent intent, String key, int value) {
    if (intent != null)
      intent.putExtra(key, value);
  }

  public static void putBoolean(Intent intent, String key, boolean value) {
    if (intent != null)
      intent.putExtra(key, value);
  }

  /** Copies the extra {@code key}, if present, into {@code params} as a String. */
  public static void copyExtraToMap(Intent intent, HashMap<String, String> params, String key) {
    if (intent != null)
      copyExtraToMap(intent.getExtras(), params, key);
  }

  public static void copyExtraToMap(Bundle b, HashMap<String, String> params, String key) {
    // An absent key and a key holding null are both skipped, so params keeps any earlier entry for
    // that key.
    if (b == null || params == null || !b.containsKey(key) || b.get(key) == null)
      return;
    params.put(key, String.valueOf(b.get(key)));
  }

  /** The keys and values of a Bundle, for the log. */
  public static String dump(Bundle b) {
    if (b == null)
      return "null";
    StringBuilder sb = new StringBuilder("{");
    for (String key : b.keySet()) {
      // A length above one means an entry already follows the opening brace, so a separator is
      // needed.
      if (sb.length() > 1)
        sb.append(", ");
      sb.append(key).append('=').append(b.get(key));
    }
    return sb.append('}').toString();
  }

  public static BundleValue getValue(Bundle b, String key, String def) {
    BundleValue r = new BundleValue();
    r.found = b != null && b.containsKey(key);
    r.value = getString(b, key, def);
    return r;
  }

  public static BundleValue readString(Bundle b, String key, String def) {
    return getValue(b, key, def);
  }

  public static BundleValue readInt(Bundle b, String key, int def) {
    BundleValue r = new BundleValue();
    r.found = b != null && b.containsKey(key);
    r.intValue = getInt(b, key, def);
    return r;
  }

  public static BundleValue readBoolean(Bundle b, String key, boolean def) {
    BundleValue r = new BundleValue();
    r.found = b != null && b.containsKey(key);
    r.booleanValue = getBoolean(b, key, def);
    return r;
  }

  static int toInt(Object v, int def) {
    if (v instanceof Number)
      return ((Number) v).intValue();
    // A Boolean maps to 1 or 0, so a flag read as an int still gives a usable number.
    if (v instanceof Boolean)
      return (Boolean) v ? 1 : 0;
    if (v != null) {
      try {
        // Example: the string " 42 " parses to 42, while "4.2" throws, is logged and yields def.
        return Integer.parseInt(v.toString().trim());
      } catch (NumberFormatException e) {
        Logger.warn("BundleUtils", "not an int: " + v);
      }
    }
    return def;
  }

  static boolean toBoolean(Object v, boolean def) {
    if (v instanceof Boolean)
      return (Boolean) v;
    if (v instanceof Number)
      return ((Number) v).intValue() != 0;
    if (v != null) {
      String s = v.toString().trim();
      if (s.equalsIgnoreCase("true") || s.equals("1"))
        return true;
      // A blank string reads as false; other text such as "yes" matches neither test and falls
      // through to def.
      if (s.equalsIgnoreCase("false") || s.equals("0") || s.isEmpty())
        return false;
    }
    return def;
  }
}
