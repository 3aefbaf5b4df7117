package app.badge;

import elements.ElementCodec;

/** The caption line of a service row: the status line of its element, else of its channel, else a default. */
public class BadgeLabel {
  public final String text;

  private BadgeLabel(String text) {
    this.text = text;
  }

  public static BadgeLabel createLabel(ElementCodec forum, ElementCodec element, String def) {
    for (ElementCodec el : new ElementCodec[] { element, forum }) {
      String title = el == null ? "" : el.toJson().optString("title", "");
      if (title.length() > 0)
        return new BadgeLabel(title);
    }
    return new BadgeLabel(def == null ? "" : def);
  }
}
