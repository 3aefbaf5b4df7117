package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * The registration area of the stand-in: the e-mail check, the geo lists (HTML selects, from the seeded
 * "geo" records) and the registration form, which adds a real user who can then log in.
 */
class RegistrationRoutes {
  static final String APP_KEY = "YOUR_APP_KEY";
  static final String REGISTER_SALT = "YOUR_REGISTER_SALT";

  static void register(BackendStub s) {
    JSONArray seeded = s.records.remove("geo");
    final JSONArray geo = seeded == null ? new JSONArray() : seeded;
    s.routes.put("/api/register/check_email", call -> {
      String email = call.query.getOrDefault("email", "");
      String time = call.query.getOrDefault("time", "");
      if (!md5("app" + APP_KEY + email + APP_KEY + time).equals(call.query.get("token"))) {
        call.status = 403;
        return new JSONObject().put("error", "bad token");
      }
      JSONObject user = findUser(s, email);
      if (user == null)
        return new JSONObject().put("email", email);
      return new JSONObject().put("user", new JSONObject().put("id", user.getInt("id")).put("name", user.optString("name")))
          .put("site_online", "mobile");
    });
    s.routes.put("/api/register", call -> {
      JSONObject errors = new JSONObject();
      String time = call.query.getOrDefault("time", "");
      if (!md5(REGISTER_SALT + time).equals(call.query.get("key")))
        return new JSONObject().put("errors", errors.put("key", "Неверный ключ запроса"));
      Map<String, String> f = form(call.body);
      String email = f.getOrDefault("reg[email]", "");
      String password = f.getOrDefault("reg[password]", "");
      if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
        errors.put("email", "Неправильный E-mail");
      else if (findUser(s, email) != null)
        errors.put("email", "Пользователь с таким E-mail уже зарегистрирован");
      if (!password.matches("[A-Za-z0-9_-]{8,20}"))
        errors.put("password", "Пароль должен быть от 8 до 20 символов: латинские буквы, цифры, _ и -");
      if (!password.equals(f.getOrDefault("reg[password2]", "")))
        errors.put("password2", "Пароли не совпадают");
      if (f.getOrDefault("reg[name]", "").isEmpty())
        errors.put("name", "Необходимо указать имя");
      if (f.getOrDefault("reg[familia]", "").isEmpty())
        errors.put("familia", "Необходимо указать фамилию");
      if (errors.length() > 0)
        return new JSONObject().put("result", "false").put("errors", errors);
      int id = 0;
      for (JSONObject e : s.elements.values())
        id = Math.max(id, e.getInt("id"));
      id++;
      JSONObject user = new JSONObject().put("type", 2).put("id", id)
          .put("name", f.get("reg[name]") + " " + f.get("reg[familia]")).put("title", "").put("email", email)
          .put("password", password).put("minitel", "user" + id);
      for (String k : new String[] {"country", "region", "region_part", "sity"})
        if (!f.getOrDefault("reg[" + k + "]", "").isEmpty())
          user.put(k, Integer.parseInt(f.get("reg[" + k + "]")));
      s.elements.put(BackendStub.key(2, id), user);
      s.recordElement(2, id, 0);
      return new JSONObject().put("result", "true");
    });
    s.routes.put("/api/geo/regions", call -> select(geo, "region", call.query.get("country"), null, "Выберите регион"));
    s.routes.put("/api/geo/region_parts", call -> select(geo, "region_part", call.query.get("region"), null, "Выберите район"));
    s.routes.put("/api/geo/cities", call -> select(geo, "city", call.query.get("region"), call.query.get("region_part"),
        "Выберите город"));
  }

  private static JSONObject findUser(BackendStub s, String email) {
    for (JSONObject e : s.elements.values())
      if (e.optInt("type") == 2 && !email.isEmpty() && email.equalsIgnoreCase(e.optString("email")))
        return e;
    return null;
  }

  /** The items of a level under a parent as an HTML select; no items give an empty select. */
  private static String select(JSONArray geo, String level, String in, String part, String prompt) throws Exception {
    StringBuilder options = new StringBuilder();
    for (int i = 0; i < geo.length(); i++) {
      JSONObject g = geo.getJSONObject(i);
      if (g.getString("level").equals(level) && String.valueOf(g.getInt("in")).equals(in)
          && (part == null || String.valueOf(g.optInt("part")).equals(part)))
        options.append("<option value=\"").append(g.getInt("id")).append("\">").append(g.getString("name")).append("</option>\n");
    }
    if (options.length() > 0)
      options.insert(0, "<option value=\"\">" + prompt + "</option>\n");
    return "<html><body><select name=\"" + level + "\">\n" + options + "</select></body></html>";
  }

  private static Map<String, String> form(String body) throws Exception {
    Map<String, String> map = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return map;
  }

  static String md5(String text) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
      sb.append(String.format("%02x", b));
    return sb.toString();
  }
}
