package app.callbacks;

import elements.ElementCodec;

/** An element event from a screen's controller to its host activity: the element and what to do with it. */
public interface ActivityCallback {
  void onElementSelected(ElementCodec element, int code);
}
