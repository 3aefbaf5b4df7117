package ui;

import java.util.ArrayList;

/** Builds a mark's attachments block "[attachments][img]url[/img]...[/attachments]". */
public class TagListBuilder {
  private final ArrayList<String> images = new ArrayList<String>();

  public static TagListBuilder create() {
    return new TagListBuilder();
  }

  /** Adds an image by its URL (the key names it; both are the same for mark images). */
  public void add(String key, String url) {
    if (url != null || key != null)
      images.add(url != null ? url : key);
  }

  public boolean isNotEmpty() {
    return !images.isEmpty();
  }

  public String build() {
    StringBuilder out = new StringBuilder("[attachments]");
    for (String url : images)
      out.append("[img]").append(url).append("[/img]");
    return out.append("[/attachments]").toString();
  }
}
