package forums;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.Logger;
import app.storage.DataSync;
import data.AppDataCleaner;
import elements.ElementCodec;

/** Marks every post of a channel read: on the server (op mark_read) and at once in the element's counters. */
public class ForumReadMarker {
  public static void markAllRead(ElementCodec el) {
    if (el == null)
      return;
    try {
      DataSync.queue(new JSONObject().put("op", "mark_read").put("type", el.getType()).put("id", el.getId()));
      JSONObject json = el.toJson();
      JSONObject counters = json.optJSONObject("counters");
      if (counters != null) {
        counters.put("1", 0).put("2", 0).put("5", 0);
        el.read(json);
        AppDataCleaner.saveElement(el.getType(), el.getId(), json.toString());
      }
    } catch (JSONException e) {
      Logger.logException(e);
    }
    el.notifyChanged("read", "all", 0);
  }
}
