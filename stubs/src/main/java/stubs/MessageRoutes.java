package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat area of the stand-in: messages between two users. Each message is kept once per owner (the
 * sender's copy and the recipient's copy), as the seeded "message" records are. GET /api/messages?with=uid
 * lists the caller's chat with a user, in the order kept here; the ops send_message {to, text, quote?} and
 * mark_chat_read {user} change it and record a "message" change for each owner, so both sides' change feeds
 * bring it; move_message {user, id, up} swaps a message of the caller's copy with the one before or after it.
 */
class MessageRoutes {
  private final BackendStub s;
  private final JSONArray messages;
  private int nextId;

  private MessageRoutes(BackendStub s) throws org.json.JSONException {
    this.s = s;
    JSONArray seeded = s.records.remove("message");
    messages = seeded == null ? new JSONArray() : seeded;
    for (int i = 0; i < messages.length(); i++)
      nextId = Math.max(nextId, messages.getJSONObject(i).getInt("id"));
  }

  static void register(BackendStub s) throws org.json.JSONException {
    final MessageRoutes m = new MessageRoutes(s);
    s.routes.put("/api/messages", call -> {
      if (call.user == null) {
        call.status = 403;
        return new JSONObject().put("error", "not logged in");
      }
      int with = Integer.parseInt(call.query.getOrDefault("with", "0"));
      if (s.elements.get(BackendStub.key(2, with)) == null) {
        call.status = 404;
        return new JSONObject().put("error", "user not found");
      }
      JSONArray out = new JSONArray();
      for (int i = 0; i < m.messages.length(); i++) {
        JSONObject msg = m.messages.getJSONObject(i);
        if (m.inChat(msg, call.user, with))
          out.put(msg);
      }
      return new JSONObject().put("messages", out);
    });
    s.ops.put("send_message", (user, op) -> {
      int to = op.getInt("to");
      String text = op.optString("text", "").trim();
      if (text.isEmpty())
        return "empty message";
      if (to == user || s.elements.get(BackendStub.key(2, to)) == null)
        return "user not found";
      if (!s.store(to, 111).getOrDefault(String.valueOf(user), "").isEmpty())
        return "blocked";
      int id = ++m.nextId;
      long now = System.currentTimeMillis() / 1000;
      m.add(user, to, user, id, now, text, false);
      m.add(to, user, user, id, now, text, true);
      return null;
    });
    s.ops.put("mark_chat_read", (user, op) -> {
      int with = op.getInt("user");
      for (int i = 0; i < m.messages.length(); i++) {
        JSONObject msg = m.messages.getJSONObject(i);
        if (m.inChat(msg, user, with) && msg.optBoolean("unread")) {
          msg.put("unread", false);
          s.record("message", user).put("data", msg);
        }
      }
      return null;
    });
    s.ops.put("move_message", (user, op) -> {
      int with = op.getInt("user");
      int at = -1;
      int other = -1;
      for (int i = 0; i < m.messages.length(); i++) {
        JSONObject msg = m.messages.getJSONObject(i);
        if (!m.inChat(msg, user, with))
          continue;
        if (msg.getInt("id") == op.getInt("id"))
          at = i;
        else if (op.getBoolean("up") ? at < 0 : at >= 0 && other < 0)
          other = i;
      }
      if (at < 0 || other < 0)
        return "message not found";
      JSONObject moved = m.messages.getJSONObject(at);
      m.messages.put(at, m.messages.get(other));
      m.messages.put(other, moved);
      s.record("message", user).put("data", moved);
      return null;
    });
  }

  private boolean inChat(JSONObject msg, int owner, int with) throws org.json.JSONException {
    JSONObject chat = msg.getJSONObject("chat");
    return msg.getInt("owner") == owner && chat.getInt("type") == 2 && chat.getInt("id") == with;
  }

  private void add(int owner, int with, int sender, int id, long date, String text, boolean unread)
      throws org.json.JSONException {
    JSONObject msg = new JSONObject().put("owner", owner).put("chat", new JSONObject().put("type", 2).put("id", with))
        .put("id", id).put("sender", sender).put("date", date).put("text", text).put("unread", unread);
    messages.put(msg);
    s.record("message", owner).put("data", msg);
  }
}
