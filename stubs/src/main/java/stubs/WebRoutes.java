/*
 * Registers handlers on a BackendStub that create communities, change their unique names, record
 * invitations, post channel materials and keep home page settings, all inside the stub's shared
 * elements and records maps. Register takes the seeded startpage record out of records and binds
 * every route to one WebRoutes instance, so its id counter and settings persist across calls.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The web screens and communities area of the stand-in: create a community (multipart POST
 * /api/community/create), change its unique name (POST /api/community/rename?id=&name=), invite users
 * (multipart POST /api/community/invite), the charts page (GET /api/charts) and the home page
 * settings with their links (GET / POST /api/startpage).
 */
class WebRoutes {
  private final BackendStub s;
  private JSONObject startpage = new JSONObject();
  private int nextId = 100;

  private WebRoutes(BackendStub s) {
    this.s = s;
  }

  static void register(BackendStub s) throws org.json.JSONException {
    WebRoutes r = new WebRoutes(s);
    JSONArray seeded = s.records.remove("startpage");
    if (seeded != null && seeded.length() > 0)
      r.startpage = seeded.getJSONObject(0);
    s.routes.put("/api/community/create", r::create);
    s.routes.put("/api/community/rename", r::rename);
    s.routes.put("/api/community/invite", r::invite);
    s.routes.put("/api/charts", call -> new JSONObject().put("date", System.currentTimeMillis() / 1000)
        .put("html", "<html><body><h1>Графики</h1><ul><li><a href=\"/charts/1\">Продажи за месяц</a></li></ul></body></html>"));
    s.routes.put("/api/startpage", r::startpage);
    s.ops.put("post_material", r::postMaterial);
  }

  /** The fields of a multipart/form-data body (the body read as UTF-8). */
  static Map<String, String> parts(String body) throws Exception {
    Map<String, String> fields = new HashMap<>();
    int eol = body.indexOf("\r\n");
    if (!body.startsWith("--") || eol < 0)
      return fields;
    String boundary = body.substring(0, eol);
    for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
      int head = part.indexOf("\r\n\r\n");
      int name = part.indexOf("name=\"");
      if (head < 0 || name < 0 || name > head)
        continue;
      String key = part.substring(name + 6, part.indexOf('"', name + 6));
      String value = part.substring(head + 4);
      if (value.endsWith("\r\n"))
        value = value.substring(0, value.length() - 2);
      fields.put(key, value);
    }
    return fields;
  }

  private static JSONObject refused(BackendStub.Call call) throws Exception {
    call.status = 403;
    return new JSONObject().put("error", "not logged in");
  }

  private Object create(BackendStub.Call call) throws Exception {
    if (call.user == null)
      return refused(call);
    Map<String, String> f = parts(call.body);
    String title = f.getOrDefault("title", "").trim();
    if (title.isEmpty())
      return new JSONObject().put("error", "empty title");
    int id = nextId++;
    while (s.elements.containsKey(BackendStub.key(4, id)))
      id = nextId++;
    String minitel = "community" + id;
    JSONObject e = new JSONObject().put("type", 4).put("id", id).put("name", title).put("title", "Сообщество")
        .put("minitel", minitel).put("has_feed", true).put("values", new JSONObject()
            .put("description", f.getOrDefault("description", "")).put("closed", f.getOrDefault("closed_community", "0")));
    if (f.containsKey("parent_id"))
      e.put("parent", new JSONObject().put("type", 4).put("id", Integer.parseInt(f.get("parent_id"))));
    e.put("creator", call.user);
    s.elements.put(BackendStub.key(4, id), e);
    JSONObject user = s.elements.get(BackendStub.key(2, call.user));
    JSONArray m = user.optJSONArray("memberships");
    if (m == null)
      user.put("memberships", m = new JSONArray());
    m.put(new JSONObject().put("type", 4).put("id", id));
    s.recordElement(4, id, 0);
    s.recordElement(2, call.user, 0);
    JSONObject company = new JSONObject().put("id", String.valueOf(id)).put("minitel", minitel);
    if (f.containsKey("photo"))
      company.put("photo_id", String.valueOf(id));
    return new JSONObject().put("company", company);
  }

  private Object rename(BackendStub.Call call) throws Exception {
    if (call.user == null)
      return refused(call);
    JSONObject e = s.elements.get(BackendStub.key(4, Integer.parseInt(call.query.getOrDefault("id", "-1"))));
    String name = call.query.getOrDefault("name", "");
    JSONObject no = new JSONObject().put("status", "false");
    if (e == null)
      return no.put("error", "the unique name is not available");
    if (name.length() < 3)
      return no.put("error", "the unique name is too short");
    if (name.length() > 32)
      return no.put("error", "the unique name is too long");
    if (!name.matches("[A-Za-z0-9_.-]+"))
      return no.put("error", "invalid unique name");
    for (JSONObject other : s.elements.values())
      if (other != e && name.equalsIgnoreCase(other.optString("minitel")))
        return no.put("error", "the unique name is already in use");
    e.put("minitel", name);
    s.recordElement(4, e.getInt("id"), 0);
    return new JSONObject().put("status", "true").put("unique_name", name);
  }

  private Object invite(BackendStub.Call call) throws Exception {
    if (call.user == null)
      return refused(call);
    Map<String, String> f = parts(call.body);
    JSONObject community = s.elements.get(BackendStub.key(4, Integer.parseInt(f.getOrDefault("to", "-1"))));
    if (community == null)
      return new JSONObject().put("error", "community not found");
    JSONObject users = new JSONObject();
    for (String u : f.getOrDefault("users", "").split(",")) {
      u = u.trim();
      if (u.isEmpty())
        continue;
      boolean known = false;
      for (JSONObject e : s.elements.values())
        if (e.getInt("type") == 2 && (u.equalsIgnoreCase(e.optString("email")) || u.equals(String.valueOf(e.getInt("id")))))
          known = true;
      users.put(u, new JSONObject().put("result", String.valueOf(known)));
      if (known)
        s.records.computeIfAbsent("invitation", k -> new JSONArray())
            .put(new JSONObject().put("community", community.getInt("id")).put("user", u).put("from", call.user));
    }
    return new JSONObject().put("users", users);
  }

  /** A material posted to a channel: a post of the channel's feed that carries the material's fields. */
  private String postMaterial(int user, JSONObject op) throws Exception {
    JSONObject channel = s.elements.get(BackendStub.key(op.optInt("type"), op.optInt("id")));
    if (channel == null || channel.getInt("type") != 4)
      return "channel not found";
    if (op.optString("title").trim().isEmpty() || op.optString("text").trim().isEmpty())
      return "empty title or text";
    long now = System.currentTimeMillis() / 1000;
    JSONObject material = new JSONObject(op.toString());
    material.remove("op");
    material.remove("photo");
    material.remove("attachments");
    material.put("has_photo", op.has("photo")).put("attachments", op.optJSONArray("attachments") == null ? 0
        : op.getJSONArray("attachments").length());
    ChannelRoutes.newPost(s, 4, channel.getInt("id"), op.optBoolean("as_channel")
            ? new JSONObject().put("type", 4).put("id", channel.getInt("id")) : new JSONObject().put("type", 2).put("id", user),
        op.optLong("publish_at") > 0 ? op.optLong("publish_at") : now).put("important", op.optBoolean("on_top"))
        .put("text", op.getString("title") + "\n\n" + op.getString("text")).put("material", material);
    channel.put("last_date", now);
    s.recordElement(4, channel.getInt("id"), 0);
    return null;
  }

  /** GET: the home page settings; POST (JSON): the admin saves them. */
  private Object startpage(BackendStub.Call call) throws Exception {
    if (call.user == null)
      return refused(call);
    if (call.method.equalsIgnoreCase("POST")) {
      JSONObject changed = new JSONObject(call.body);
      for (Iterator<String> it = changed.keys(); it.hasNext(); ) {
        String k = it.next();
        startpage.put(k, changed.get(k));
      }
      return new JSONObject().put("code", 0);
    }
    return new JSONObject(startpage.toString());
  }
}
