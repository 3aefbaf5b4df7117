package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings area of the stand-in: where the settings page of an element is (GET /api/settings_info:
 * the user's own page, and the page of an organisation or community the user belongs to), op complain
 * (a complaint about a user, kept in the "complaint" records), and the tech info text and the logs the
 * app sends (GET /api/tech_info, POST /api/report), and the app's new version (GET /app/update.apk).
 */
class SettingsRoutes {
  static void register(BackendStub s) {
    s.routes.put("/api/settings_info", call -> {
      if (call.user == null) {
        call.status = 403;
        return new JSONObject().put("error", "not logged in");
      }
      int type = Integer.parseInt(call.query.getOrDefault("type", "0"));
      int id = Integer.parseInt(call.query.getOrDefault("id", "0"));
      JSONObject user = s.elements.get(BackendStub.key(2, call.user));
      boolean member = false;
      JSONArray m = user.optJSONArray("memberships");
      for (int i = 0; m != null && i < m.length(); i++)
        member |= m.getJSONObject(i).getInt("type") == type && m.getJSONObject(i).getInt("id") == id;
      if (type == 2 && id == call.user)
        return new JSONObject().put("result", "true").put("settings_href", "/settings/user");
      if (member && (type == 1 || type == 4))
        return new JSONObject().put("result", "true").put("settings_href", "/settings/element?type=" + type + "&id=" + id);
      return new JSONObject().put("result", "false");
    });
    s.ops.put("complain", (user, op) -> {
      if (s.elements.get(BackendStub.key(2, op.optInt("user"))) == null || op.optInt("user") == user)
        return "нет такого пользователя";
      s.records.computeIfAbsent("complaint", k -> new JSONArray())
          .put(new JSONObject().put("from", user).put("user", op.getInt("user")).put("what", op.optString("what")));
      return null;
    });
    s.routes.put("/app/update.apk", call -> "the new version of the app");
    s.routes.put("/api/tech_info", call -> new JSONObject().put("text", "Сервер: стенд, версия 1.0; пользователь "
        + (call.user == null ? "не вошёл" : String.valueOf(call.user))));
    s.routes.put("/api/report", call -> {
      if (!call.method.equals("POST") || call.body.isEmpty()) {
        call.status = 400;
        return new JSONObject().put("code", 1).put("error", "пустой отчёт");
      }
      s.records.computeIfAbsent("report", k -> new JSONArray())
          .put(new JSONObject().put("user", call.user == null ? 0 : call.user).put("text", call.body));
      return new JSONObject().put("code", 0);
    });
  }
}
