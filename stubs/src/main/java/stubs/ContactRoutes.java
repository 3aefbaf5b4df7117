package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The contacts area of the stand-in: the user directory (GET /api/users/search?q=&offset=&limit= answers
 * {"users":[{id,type,name,company,online,external,in_contacts}],"more":bool}; external = a user of no
 * department), the conversations of the messages history (GET /api/conversations: per other user the last
 * message, its date and the unread count, the latest first, read through the chat route), and the contact
 * book ops rename_group {group,name}, create_group {name} and move_group (the first group kept first).
 */
class ContactRoutes {
  static void register(BackendStub s) {
    s.routes.put("/api/users/search", call -> {
      if (call.user == null) {
        call.status = 403;
        return new JSONObject().put("error", "not logged in");
      }
      String q = call.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
      int offset = Integer.parseInt(call.query.getOrDefault("offset", "0"));
      int limit = Integer.parseInt(call.query.getOrDefault("limit", "20"));
      List<Integer> contacts = s.members(call.user);
      List<JSONObject> found = new ArrayList<>();
      for (JSONObject e : s.elements.values()) {
        if (e.getInt("type") != 2 || e.getInt("id") == call.user)
          continue;
        JSONObject parent = e.optJSONObject("parent");
        JSONObject dept = parent == null ? null : s.elements.get(BackendStub.key(parent.getInt("type"), parent.getInt("id")));
        String company = dept != null ? dept.optString("name") : e.optString("title");
        if (!q.isEmpty() && !e.optString("name").toLowerCase(Locale.ROOT).contains(q)
            && !company.toLowerCase(Locale.ROOT).contains(q))
          continue;
        found.add(new JSONObject().put("id", e.getInt("id")).put("type", 2).put("name", e.optString("name"))
            .put("company", company).put("online", e.optBoolean("online")).put("external", parent == null)
            .put("in_contacts", contacts.contains(e.getInt("id"))));
      }
      JSONArray page = new JSONArray();
      for (int i = offset; i < found.size() && i < offset + limit; i++)
        page.put(found.get(i));
      return new JSONObject().put("users", page).put("more", offset + limit < found.size());
    });
    s.routes.put("/api/conversations", call -> {
      if (call.user == null) {
        call.status = 403;
        return new JSONObject().put("error", "not logged in");
      }
      BackendStub.Route chat = s.routes.get("/api/messages");
      List<JSONObject> rows = new ArrayList<>();
      for (JSONObject e : s.elements.values()) {
        if (e.getInt("type") != 2 || e.getInt("id") == call.user || chat == null)
          continue;
        Map<String, String> q = new HashMap<>();
        q.put("with", String.valueOf(e.getInt("id")));
        Object answer = chat.answer(new BackendStub.Call(call.user, "GET", q, ""));
        JSONArray msgs = answer instanceof JSONObject ? ((JSONObject) answer).optJSONArray("messages") : null;
        if (msgs == null || msgs.length() == 0)
          continue;
        JSONObject last = msgs.getJSONObject(msgs.length() - 1);
        int unread = 0;
        for (int i = 0; i < msgs.length(); i++)
          if (msgs.getJSONObject(i).optBoolean("unread") && msgs.getJSONObject(i).optInt("sender") != call.user)
            unread++;
        rows.add(new JSONObject().put("user", e.getInt("id")).put("name", e.optString("name"))
            .put("text", last.optString("text")).put("date", last.optLong("date"))
            .put("own", last.optInt("sender") == call.user).put("unread", unread));
      }
      rows.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
      return new JSONObject().put("conversations", new JSONArray(rows));
    });
    s.ops.put("rename_group", (user, op) -> {
      String name = op.optString("name", "").trim();
      if (name.isEmpty())
        return "empty name";
      JSONArray groups = s.groups(user);
      JSONObject group = null;
      for (int i = 0; i < groups.length(); i++) {
        JSONObject g = groups.getJSONObject(i);
        if (g.getInt("id") == op.optInt("group"))
          group = g;
        else if (g.optString("name").equals(name))
          return "name taken";
      }
      if (group == null)
        return "group not found";
      List<Integer> before = s.members(user);
      group.put("name", name);
      s.recordContactBook(user, before);
      return null;
    });
    // the first group of the book stays first (the app never moves it nor places a group above it)
    s.ops.put("move_group", (user, op) -> {
      JSONArray groups = s.groups(user);
      int index = -1;
      for (int i = 0; i < groups.length(); i++)
        if (groups.getJSONObject(i).getInt("id") == op.optInt("group"))
          index = i;
      if (index < 0)
        return "group not found";
      boolean up = op.optBoolean("up");
      int to = op.optBoolean("to_edge") ? (up ? 1 : groups.length() - 1) : (up ? index - 1 : index + 1);
      if (index == 0 || to < 1 || to >= groups.length() || to == index)
        return "cannot move group";
      List<Integer> before = s.members(user);
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < groups.length(); i++)
        if (i != index)
          list.add(groups.get(i));
      list.add(to, groups.get(index));
      for (int i = 0; i < groups.length(); i++)
        groups.put(i, list.get(i));
      for (int i = 0; i < groups.length(); i++)
        groups.getJSONObject(i).put("order", i);
      s.recordContactBook(user, before);
      return null;
    });
    s.ops.put("create_group", (user, op) -> {
      String name = op.optString("name", "").trim();
      if (name.isEmpty())
        return "empty name";
      JSONArray groups = s.groups(user);
      for (int i = 0; i < groups.length(); i++)
        if (groups.getJSONObject(i).optString("name").equals(name))
          return "name taken";
      List<Integer> before = s.members(user);
      groups.put(new JSONObject().put("id", s.nextGroupId++).put("group_type", 0).put("name", name)
          .put("order", groups.length()).put("linked", JSONObject.NULL).put("members", new JSONArray()));
      s.recordContactBook(user, before);
      return null;
    });
  }
}
