package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The services area of the stand-in: the user's installed services are "service" records (sent by the
 * change feed), the services that can be added are the seeded "service_catalog". GET
 * /api/services/available[?q=] lists what the user can still add; the ops add_service and remove_service
 * change the installed ones and record a "service" change; each start URL answers a small HTML page.
 */
class ServiceRoutes {
  private final BackendStub s;
  private final JSONArray catalog;

  private ServiceRoutes(BackendStub s, JSONArray catalog) {
    this.s = s;
    this.catalog = catalog;
  }

  static void register(BackendStub s) throws org.json.JSONException {
    JSONArray catalog = s.records.remove("service_catalog");
    final ServiceRoutes r = new ServiceRoutes(s, catalog == null ? new JSONArray() : catalog);
    s.routes.put("/api/services/available", r::available);
    s.ops.put("add_service", r::add);
    s.ops.put("remove_service", r::remove);
    // leaving a channel also removes the service that comes with it
    final BackendStub.Op subscribe = s.ops.get("subscribe");
    s.ops.put("subscribe", (user, op) -> {
      String error = subscribe == null ? null : subscribe.apply(user, op);
      JSONObject app = r.installed(user, op.optInt("id"), op.optInt("type"), "");
      if (error == null && !op.optBoolean("subscribe") && app != null)
        r.drop(user, app);
      return error;
    });
    JSONArray installed = s.records.computeIfAbsent("service", k -> new JSONArray());
    for (JSONArray list : new JSONArray[] { installed, r.catalog })
      for (int i = 0; i < list.length(); i++) {
        final JSONObject app = list.getJSONObject(i);
        String url = app.optString("start_url");
        if (url.startsWith("/"))
          s.routes.put(url, call -> "<html><head><title>" + app.optString("name") + "</title></head><body><h1>"
              + app.optString("name") + "</h1></body></html>");
      }
  }

  private JSONObject installed(int user, int id, int type, String name) throws org.json.JSONException {
    JSONArray list = s.records.get("service");
    for (int i = 0; i < list.length(); i++) {
      JSONObject app = list.getJSONObject(i);
      int owner = app.optInt("owner", 0);
      if ((owner == 0 || owner == user) && app.optInt("id") == id && app.optInt("type") == type
          && (id != -3 || app.optString("name").equals(name)))
        return app;
    }
    return null;
  }

  private Object available(BackendStub.Call call) throws Exception {
    if (call.user == null) {
      call.status = 403;
      return new JSONObject().put("error", "not logged in");
    }
    String q = call.query.getOrDefault("q", "").trim().toLowerCase();
    JSONArray items = new JSONArray();
    for (int i = 0; i < catalog.length(); i++) {
      JSONObject app = catalog.getJSONObject(i);
      if (installed(call.user, app.getInt("id"), app.getInt("type"), app.optString("name")) != null)
        continue;
      if (q.isEmpty() || app.optString("name").toLowerCase().contains(q)
          || app.optString("parent_name").toLowerCase().contains(q))
        items.put(app);
    }
    return new JSONObject().put("items", items);
  }

  private String add(int user, JSONObject op) throws Exception {
    for (int i = 0; i < catalog.length(); i++) {
      JSONObject app = catalog.getJSONObject(i);
      if (app.getInt("id") != op.optInt("id") || app.getInt("type") != op.optInt("type", Integer.MIN_VALUE))
        continue;
      if (installed(user, app.getInt("id"), app.getInt("type"), app.optString("name")) != null)
        return "сервис уже добавлен";
      JSONObject data = new JSONObject(app.toString()).put("owner", user);
      s.records.get("service").put(data);
      s.record("service", user).put("data", data);
      return null;
    }
    return "нет такого сервиса";
  }

  private String remove(int user, JSONObject op) throws Exception {
    JSONObject app = installed(user, op.optInt("id"), op.optInt("type"), op.optString("name"));
    if (app == null)
      return "сервис не найден";
    drop(user, app);
    return null;
  }

  private void drop(int user, JSONObject app) throws Exception {
    JSONArray list = s.records.get("service");
    for (int i = 0; i < list.length(); i++)
      if (list.get(i) == app)
        list.remove(i);
    JSONObject data = new JSONObject().put("id", app.getInt("id")).put("type", app.getInt("type"))
        .put("name", app.optString("name")).put("removed", true);
    s.record("service", user).put("data", data);
  }
}
