package app.session;

import core.AppState;
import elements.ElementCodec;

/** The element on screen now, and whether its screen runs restricted (no marks, files or feed). */
public class ElementState {
  private static ElementCodec current;

  public static void update(ElementCodec element) {
    current = element;
  }

  /** Restricted while the app is read-only or the element on screen is deleted. */
  public static boolean isRestrictedMode() {
    return AppState.isReadOnly() || (current != null && current.isDeleted());
  }
}
