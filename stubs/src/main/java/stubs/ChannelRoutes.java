package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The channels area of the stand-in: the join/leave actions of an entity and the entry request (join,
 * leave, with or without subscription), subscriptions (store 333: "type:id" -> "1"), marking a channel
 * read, the channels search, and the posts of the channels' feeds (the seed's "post" records: ser = the
 * channel's id, num = the post's number) with their change history, written through the op "post_save" (and
 * WebRoutes' "post_material").
 */
class ChannelRoutes {
  static final int SUBSCRIPTIONS = 333;

  static void register(BackendStub s) throws org.json.JSONException {
    JSONArray seeded = s.records.remove("post");
    final java.util.List<JSONObject> posts = s.posts;
    final java.util.Map<Integer, java.util.Set<String>> read = new java.util.HashMap<>();
    for (int i = 0; seeded != null && i < seeded.length(); i++) {
      JSONObject p = seeded.getJSONObject(i);
      JSONObject ch = p.getJSONObject("channel");
      p.put("ser", ch.getInt("id")).put("num", p.getInt("id"));
      if (p.has("parent"))
        p.put("parent", new JSONObject().put("ser", ch.getInt("id")).put("num", p.getInt("parent")));
      posts.add(p);
    }
    s.routes.put("/api/channel/posts", call -> {
      int type = Integer.parseInt(call.query.getOrDefault("type", "0"));
      int id = Integer.parseInt(call.query.getOrDefault("id", "0"));
      String q = call.query.getOrDefault("q", "").toLowerCase();
      JSONArray out = new JSONArray();
      for (JSONObject p : posts)
        if (inChannel(p, type, id) && p.optString("text").toLowerCase().contains(q))
          out.put(render(p, call.user, read));
      return new JSONObject().put("posts", out);
    });
    s.routes.put("/api/channel/post", call -> {
      JSONObject p = find(posts, Integer.parseInt(call.query.getOrDefault("ser", "0")),
          Integer.parseInt(call.query.getOrDefault("num", "0")));
      if (p == null) {
        call.status = 404;
        return new JSONObject().put("error", "post not found");
      }
      return new JSONObject().put("post", render(p, call.user, read))
          .put("history", p.optJSONArray("history") != null ? p.getJSONArray("history") : new JSONArray());
    });
    s.ops.put("post_save", (user, op) -> {
      int type = op.getInt("type");
      int id = op.getInt("id");
      JSONObject channel = s.elements.get(BackendStub.key(type, id));
      if (channel == null)
        return "channel not found";
      String subject = op.optString("subject", "").trim();
      String text = op.optString("text", "").trim();
      if (subject.isEmpty() && text.isEmpty())
        return "Сообщение не может быть пустым";
      long now = System.currentTimeMillis() / 1000;
      JSONObject p;
      if (op.optInt("num") > 0) {
        p = find(posts, op.optInt("ser"), op.getInt("num"));
        if (p == null)
          return "post not found";
        if (p.getJSONObject("sender").getInt("id") != user)
          return "Редактировать можно только свои сообщения";
        JSONArray history = p.optJSONArray("history");
        if (history == null)
          p.put("history", history = new JSONArray());
        history.put(new JSONObject().put("date", p.optLong("edited_date", p.getLong("date")))
            .put("subject", p.optString("subject")).put("text", p.optString("text"))
            .put("important", p.optBoolean("important")));
        p.put("edited_date", now);
      } else
        p = newPost(s, type, id, new JSONObject().put("type", 2).put("id", user), now);
      p.put("subject", subject).put("text", text).put("important", op.optBoolean("important"))
          .put("attachments", op.optJSONArray("attachments") != null ? op.getJSONArray("attachments") : new JSONArray());
      channel.put("last_date", now);
      s.recordElement(type, id, 0);
      return null;
    });
    s.routes.put("/api/entity/actions", call -> {
      JSONObject actions = new JSONObject();
      JSONObject user = user(s, call);
      JSONObject e = byMinitel(s, call.query.get("minitel"));
      if (user != null && e != null) {
        String name = "«" + e.optString("name") + "»";
        if (isMember(user, e))
          actions.put("leave", "Покинуть " + name);
        else
          actions.put("join", "Вступить в " + name);
      }
      return new JSONObject().put("actions", actions);
    });
    s.routes.put("/api/entity/entry", call -> {
      JSONObject user = user(s, call);
      JSONObject e = byMinitel(s, call.query.get("minitel"));
      if (user == null)
        return notice(false, "user not found");
      if (e == null)
        return notice(false, "channel not found");
      boolean join = "1".equals(call.query.get("join"));
      boolean subscribe = "1".equals(call.query.get("subscribe"));
      boolean member = isMember(user, e);
      if (join && member)
        return notice(false, "already member");
      if (!join && !member)
        return notice(false, "access denied");
      JSONArray m = user.optJSONArray("memberships");
      if (m == null)
        user.put("memberships", m = new JSONArray());
      if (join)
        m.put(new JSONObject().put("type", e.getInt("type")).put("id", e.getInt("id")));
      else
        for (int i = m.length() - 1; i >= 0; i--)
          if (same(m.getJSONObject(i), e))
            m.remove(i);
      s.recordElement(2, user.getInt("id"), 0);
      subscribe(s, call.user, e.getInt("type"), e.getInt("id"), subscribe);
      return notice(true, join ? "joined successfully" : "left successfully");
    });
    s.routes.put("/api/channels/search", call -> {
      String q = call.query.getOrDefault("q", "").toLowerCase();
      JSONArray out = new JSONArray();
      for (JSONObject e : s.elements.values())
        if (e.getInt("type") == 4 && e.optString("name").toLowerCase().contains(q))
          out.put(new JSONObject().put("type", 4).put("id", e.getInt("id")).put("name", e.optString("name"))
              .put("title", e.optString("title")).put("subscribed", call.user != null
                  && s.store(call.user, SUBSCRIPTIONS).getOrDefault(BackendStub.key(4, e.getInt("id")), "").length() > 0));
      return new JSONObject().put("channels", out);
    });
    s.ops.put("subscribe", (user, op) -> {
      if (!s.elements.containsKey(BackendStub.key(op.getInt("type"), op.getInt("id"))))
        return "channel not found";
      subscribe(s, user, op.getInt("type"), op.getInt("id"), op.optBoolean("subscribe"));
      return null;
    });
    s.ops.put("mark_read", (user, op) -> {
      JSONObject e = s.elements.get(BackendStub.key(op.getInt("type"), op.getInt("id")));
      if (e == null)
        return "channel not found";
      JSONObject counters = e.optJSONObject("counters");
      if (counters != null)
        counters.put("1", 0).put("2", 0).put("5", 0);
      for (JSONObject p : posts)
        if (inChannel(p, e.getInt("type"), e.getInt("id")))
          read.computeIfAbsent(user, u -> new java.util.HashSet<>()).add(p.getInt("ser") + ":" + p.getInt("num"));
      s.recordElement(e.getInt("type"), e.getInt("id"), 0);
      return null;
    });
  }

  /** A new post at the end of channel (type, id)'s feed, with the channel's next number. */
  static JSONObject newPost(BackendStub s, int type, int id, JSONObject sender, long date) throws org.json.JSONException {
    int num = 0;
    for (JSONObject o : s.posts)
      if (inChannel(o, type, id))
        num = Math.max(num, o.getInt("num"));
    JSONObject p = new JSONObject().put("channel", new JSONObject().put("type", type).put("id", id)).put("ser", id)
        .put("num", num + 1).put("id", num + 1).put("sender", sender).put("date", date);
    s.posts.add(p);
    return p;
  }

  private static boolean inChannel(JSONObject p, int type, int id) throws org.json.JSONException {
    return p.getJSONObject("channel").getInt("type") == type && p.getJSONObject("channel").getInt("id") == id;
  }

  private static JSONObject find(java.util.List<JSONObject> posts, int ser, int num) throws org.json.JSONException {
    for (JSONObject p : posts)
      if (p.getInt("ser") == ser && p.getInt("num") == num)
        return p;
    return null;
  }

  /** A post as the user gets it: without its history, with "edited" and "unread". */
  private static JSONObject render(JSONObject p, Integer user, java.util.Map<Integer, java.util.Set<String>> read)
      throws org.json.JSONException {
    JSONObject out = new JSONObject(p.toString());
    out.remove("history");
    out.put("edited", p.optJSONArray("history") != null && p.getJSONArray("history").length() > 0);
    boolean own = user != null && p.getJSONObject("sender").getInt("id") == user;
    out.put("unread", user != null && !own
        && !read.getOrDefault(user, java.util.Collections.emptySet()).contains(p.getInt("ser") + ":" + p.getInt("num")));
    return out;
  }

  private static JSONObject notice(boolean result, String notice) throws org.json.JSONException {
    return new JSONObject().put("result", result).put("notice", notice);
  }

  private static JSONObject user(BackendStub s, BackendStub.Call call) {
    return call.user == null ? null : s.elements.get(BackendStub.key(2, call.user));
  }

  private static JSONObject byMinitel(BackendStub s, String minitel) {
    for (JSONObject e : s.elements.values())
      if (minitel != null && minitel.equals(e.optString("minitel")) && e.optInt("type") != 2)
        return e;
    return null;
  }

  private static boolean same(JSONObject ref, JSONObject e) throws org.json.JSONException {
    return ref.getInt("type") == e.getInt("type") && ref.getInt("id") == e.getInt("id");
  }

  private static boolean isMember(JSONObject user, JSONObject e) throws org.json.JSONException {
    JSONArray m = user.optJSONArray("memberships");
    for (int i = 0; m != null && i < m.length(); i++)
      if (same(m.getJSONObject(i), e))
        return true;
    return false;
  }

  private static void subscribe(BackendStub s, int user, int type, int id, boolean on) throws org.json.JSONException {
    String key = BackendStub.key(type, id);
    String value = on ? "1" : "";
    if (value.equals(s.store(user, SUBSCRIPTIONS).getOrDefault(key, "")))
      return;
    if (on)
      s.store(user, SUBSCRIPTIONS).put(key, value);
    else
      s.store(user, SUBSCRIPTIONS).remove(key);
    s.record("store", user).put("store", SUBSCRIPTIONS).put("key", key).put("value", value);
  }
}
