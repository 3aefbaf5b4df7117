package app.badge;

import elements.ElementCodec;

/** The names and title lines the screens show for an element. */
public class ElementTitles {

  /** The element's name, else its key ("type:id"). */
  public static String getDisplayName(ElementCodec el) {
    if (el == null)
      return "";
    return el.getName().length() > 0 ? el.getName() : ElementCodec.toKey(el);
  }

  /** The element's status line, else its name. */
  public static String getTitle(ElementCodec el) {
    String title = el == null ? "" : el.toJson().optString("title", "");
    return title.length() > 0 ? title : getDisplayName(el);
  }

  /** An element's name for captions; generic when the element has no name of its own. */
  public static class NameInfo {
    public final boolean generic;
    public final String name;

    NameInfo(boolean generic, String name) {
      this.generic = generic;
      this.name = name;
    }
  }

  public static NameInfo resolve(ElementCodec el) {
    String name = el == null ? "" : el.getName().trim();
    return new NameInfo(name.length() == 0, name.length() == 0 ? getDisplayName(el) : name);
  }
}
