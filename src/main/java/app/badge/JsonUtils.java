package app.badge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Null-safe reads of JSON answers: a missing object, key or JSON null gives the default; numbers and
 * booleans sent as strings are parsed.
 */
public class JsonUtils {

  /** The value under {@code key}, or {@code def} when the object or the value is missing or null. */
  public static Object opt(JSONObject o, String key, Object def) {
    if (o == null || key == null)
      return def;
    Object v = o.opt(key);
    return v == null || v == JSONObject.NULL ? def : v;
  }

  public static String getString(JSONObject o, String key, String def) {
    Object v = opt(o, key, null);
    return v == null ? def : v.toString();
  }

  public static int getInt(JSONObject o, String key, int def) {
    Object v = opt(o, key, null);
    if (v instanceof Number)
      return ((Number) v).intValue();
    try {
      return v == null ? def : (int) Double.parseDouble(v.toString().trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public static boolean getBoolean(JSONObject o, String key, boolean def) {
    Object v = opt(o, key, null);
    if (v instanceof Boolean)
      return (Boolean) v;
    if (v instanceof Number)
      return ((Number) v).intValue() != 0;
    if (v == null)
      return def;
    String s = v.toString().trim();
    if (s.equalsIgnoreCase("true") || s.equals("1"))
      return true;
    if (s.equalsIgnoreCase("false") || s.equals("0"))
      return false;
    return def;
  }

  public static JSONObject getObject(JSONObject o, String key, JSONObject def) {
    Object v = opt(o, key, null);
    return v instanceof JSONObject ? (JSONObject) v : def;
  }

  public static JSONArray getArray(JSONObject o, String key, JSONArray def) {
    Object v = opt(o, key, null);
    return v instanceof JSONArray ? (JSONArray) v : def;
  }

  /** The text as a JSON object, or null when it is not one. */
  public static JSONObject parse(String text) {
    if (text == null)
      return null;
    try {
      return new JSONObject(text);
    } catch (JSONException e) {
      Logger.warn("JsonUtils", "not a JSON object: " + e.getMessage());
      return null;
    }
  }

  /** The top-level keys of a JSON object and their values as text; empty when the text is not one. */
  public static HashMap<String, String> parseJson(String text) {
    HashMap<String, String> map = new HashMap<>();
    JSONObject o = parse(text);
    if (o != null) {
      for (Iterator<String> it = o.keys(); it.hasNext(); ) {
        String key = it.next();
        map.put(key, getString(o, key, null));
      }
    }
    return map;
  }
}
