package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The stand-in's search (part of the backend stand-in): GET /api/search?what=elements|channels|messages&q=...
 * [&within=type:id] answers {"results":[{title, text, data (element) | chat {type,id}}]} with what the
 * logged-in user may see whose name or text holds q, case-insensitive; messages come from the chat call.
 */
class SearchRoutes {
  static void register(BackendStub s) {
    s.routes.put("/api/search", call -> {
      if (call.user == null) {
        call.status = 403;
        return new JSONObject().put("error", "not logged in");
      }
      String what = call.query.getOrDefault("what", "");
      String q = call.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
      String within = call.query.getOrDefault("within", "");
      JSONArray results = new JSONArray();
      if (what.equals("messages")) {
        // the chats of the user with every other user, as the chat call gives them
        for (JSONObject e : s.elements.values()) {
          if (e.getInt("type") != 2 || e.getInt("id") == call.user || s.routes.get("/api/messages") == null)
            continue;
          java.util.Map<String, String> with = new java.util.HashMap<>();
          with.put("with", String.valueOf(e.getInt("id")));
          Object chat = s.routes.get("/api/messages").answer(new BackendStub.Call(call.user, "GET", with, ""));
          JSONArray messages = chat instanceof JSONObject ? ((JSONObject)chat).optJSONArray("messages") : null;
          for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (!m.optString("text").toLowerCase(Locale.ROOT).contains(q))
              continue;
            JSONObject sender = s.elements.get(BackendStub.key(2, m.optInt("sender")));
            results.put(new JSONObject().put("title", sender == null ? "" : sender.optString("name"))
                .put("text", m.optString("text")).put("chat", new JSONObject().put("type", 2).put("id", e.getInt("id"))));
          }
        }
        return new JSONObject().put("results", results);
      }
      for (JSONObject e : s.elements.values()) {
        int type = e.getInt("type");
        boolean wanted = what.equals("channels") ? type == 4 : type == 1 || type == 2 || type == 10;
        if (!wanted || !e.optString("name").toLowerCase(Locale.ROOT).contains(q) || !inside(e, within))
          continue;
        JSONObject shown = s.render(e, call.user);
        if (shown != null)
          results.put(new JSONObject().put("title", e.optString("name")).put("text", e.optString("title")).put("data", shown));
      }
      return new JSONObject().put("results", results);
    });
  }

  /** True without a limit, or when the element's parent or one of its memberships is the "type:id" given. */
  private static boolean inside(JSONObject e, String within) {
    if (within.isEmpty())
      return true;
    JSONObject parent = e.optJSONObject("parent");
    if (parent != null && within.equals(parent.optInt("type") + ":" + parent.optInt("id")))
      return true;
    JSONArray memberships = e.optJSONArray("memberships");
    for (int i = 0; memberships != null && i < memberships.length(); i++) {
      JSONObject m = memberships.optJSONObject(i);
      if (m != null && within.equals(m.optInt("type") + ":" + m.optInt("id")))
        return true;
    }
    return false;
  }
}
