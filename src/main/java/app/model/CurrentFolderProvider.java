package app.model;

import elements.ElementCodec;

/** Questions about the organisation or community level of the element tree. */
public class CurrentFolderProvider {

  /** Whether the element is an organisation or community (not a department or anything below). */
  public static boolean isOrganization(ElementCodec el) {
    return el != null && (el.getType() == 1 || el.getType() == 4);
  }

  /** Whether the element is the user's own outgoing feed (the own user). */
  public static boolean isOutbox(ElementCodec el) {
    return el != null && el.getType() == 2 && el.getId() == app.session.UserSession.getCurrentUserId();
  }

  /** The organisation or community the signed-in user works in, or null. */
  public static ElementCodec getCurrent() {
    int id = app.session.UserSession.getOrganizationId();
    return id > 0 ? app.elements.ChannelElementFactory.create(id, 1) : null;
  }

  /** Whether (type, id) is the current organisation or community itself. */
  public static boolean isCurrentFolder(int type, int id) {
    ElementCodec current = getCurrent();
    return current != null && current.getType() == type && current.getId() == id;
  }

  /** The element value that says a group keeps public files (a folder on the WebDAV server). */
  public static String folder() {
    return "has_public_files";
  }
}
