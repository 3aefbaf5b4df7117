package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The marks area of the stand-in. Marks travel as rows of the user's store 64 (key "ser:num", value the
 * row JSON) and folders as store 62 (folder id -> name), so the generic set_store_value op keeps them;
 * this file turns the seeded "mark" and "mark_folder" records into those stores at start, and keeps the
 * marks' images: POST /api/mark_image {ser, num, mark, index, mime, content (base64)} and
 * GET /api/mark_image?ser=&num=&mark=&index= -> {mime, content}.
 */
class MarkRoutes {
  private static final int MARKS_STORE = 64;
  private static final int FOLDERS_STORE = 62;

  static void register(BackendStub s) throws org.json.JSONException {
    final Map<String, JSONObject> images = new HashMap<>();
    s.routes.put("/api/mark_image", call -> {
      if (call.user == null) {
        call.status = 403;
        return new JSONObject().put("error", "not logged in");
      }
      if (call.method.equalsIgnoreCase("POST")) {
        JSONObject img = new JSONObject(call.body);
        if (img.optString("content").isEmpty()) {
          call.status = 400;
          return new JSONObject().put("error", "no image content");
        }
        images.put(call.user + "/" + img.getInt("ser") + ":" + img.getInt("num") + "/" + img.getInt("mark") + "/"
            + img.getInt("index"),
            new JSONObject().put("mime", img.optString("mime")).put("content", img.getString("content")));
        return new JSONObject().put("code", 0);
      }
      JSONObject img = images.get(call.user + "/" + call.query.get("ser") + ":" + call.query.get("num") + "/"
          + call.query.get("mark") + "/" + call.query.get("index"));
      if (img == null) {
        call.status = 404;
        return new JSONObject().put("error", "no such image");
      }
      return img;
    });
    JSONArray marks = s.records.remove("mark");
    for (int i = 0; marks != null && i < marks.length(); i++) {
      JSONObject m = marks.getJSONObject(i);
      JSONObject el = m.optJSONObject("element");
      JSONObject row = new JSONObject().put("elem_kind", el == null ? 0 : el.getInt("type"))
          .put("elem_id", el == null ? 0 : el.getInt("id")).put("folder_id", m.optInt("folder", 0))
          .put("created", m.optLong("modified")).put("modified", m.optLong("modified")).put("deleted", 0)
          .put("flag_color", m.optInt("flag_color")).put("reminder_time", m.optLong("reminder"))
          .put("text", m.optString("text")).put("linked", 0).put("msg_ser", 0).put("msg_num", 0)
          .put("source_kind", "").put("url", "");
      if (m.has("rule"))
        row.put("reminder_rule", m.getString("rule"));
      s.store(m.getInt("owner"), MARKS_STORE).put(m.getInt("ser") + ":" + m.getInt("num"), row.toString());
    }
    JSONArray folders = s.records.remove("mark_folder");
    for (int i = 0; folders != null && i < folders.length(); i++) {
      JSONObject f = folders.getJSONObject(i);
      s.store(f.getInt("owner"), FOLDERS_STORE).put(String.valueOf(f.getInt("id")), f.getString("name"));
    }
  }
}
