package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The notes area of the stand-in. Notes are elements of type -10 owned by one user (they travel in the
 * change feed like the other elements); op save_note stores a new text of an own note, keeps the old one
 * in the note's history and records the note in the feed. GET /api/notes/history?id=N gives that history.
 */
class NoteRoutes {
  static void register(BackendStub s) {
    Map<Integer, JSONArray> history = new HashMap<>();
    s.ops.put("save_note", (user, op) -> {
      JSONObject note = s.elements.get(BackendStub.key(-10, op.optInt("id")));
      if (note == null || note.optInt("owner") != user || note.optBoolean("deleted"))
        return "заметка не найдена";
      if (!op.has("html") || !op.has("text"))
        return "нет текста заметки";
      history.computeIfAbsent(op.getInt("id"), k -> new JSONArray()).put(new JSONObject()
          .put("date", note.optLong("modified")).put("name", note.optString("name")).put("text", note.optString("text")));
      note.put("text", op.getString("html")).put("encoding", 1).put("modified", System.currentTimeMillis() / 1000);
      s.recordElement(-10, op.getInt("id"), user);
      return null;
    });
    s.routes.put("/api/notes/history", call -> {
      JSONObject note = s.elements.get(BackendStub.key(-10, Integer.parseInt(call.query.getOrDefault("id", "0"))));
      if (call.user == null || note == null || note.optInt("owner") != call.user) {
        call.status = 404;
        return new JSONObject().put("error", "заметка не найдена");
      }
      return new JSONObject().put("history", history.getOrDefault(note.getInt("id"), new JSONArray()));
    });
  }
}
