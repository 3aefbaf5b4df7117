package app.channels;

import core.IdFactory;
import core.UpdateCodes;
import elements.ElementCodec;
import marks.MarksStore;

/**
 * "Отслеживать прочтение": whether each post of an element's feed is marked read on its own. Kept in store
 * UpdateCodes.ELEMENT_CHANGED (key "type:id", "1" = on), so a change reaches the element's screen as message 66.
 */
public class ReadTrackingSettings {
  public static final int STORE = UpdateCodes.ELEMENT_CHANGED;

  private static MarksStore.Marks store() {
    return MarksStore.getMarks(IdFactory.create(3, STORE));
  }

  public static boolean isEnabled(ElementCodec el) {
    return el != null && isEnabled(el.getType(), el.getId());
  }

  public static boolean isEnabled(int type, int id) {
    return store().getValue(ElementCodec.encode(type, id), "").equals("1");
  }

  public static void setEnabled(ElementCodec el, boolean enabled) {
    if (el != null)
      store().putString(ElementCodec.toKey(el), enabled ? "1" : "");
  }
}
