package app.adapters;

/**
 * One row of a WebDAV folder listing. The parent-link row stands for the listed folder itself: it
 * leads to the folder above (its href is that folder's URL), labelled with the current folder's name.
 */
public class WebDavItem {
  public final String href;
  public String name;
  public final boolean folder;
  public final boolean parentLink;
  public final String rootUrl;
  public final long size;
  public final long modified;
  public final int flag;

  public WebDavItem(String href, String name, boolean folder, boolean parentLink, String rootUrl, long size, long modified,
      int flag) {
    this.href = parentLink ? parentOf(href) : href;
    this.name = name;
    this.folder = folder;
    this.parentLink = parentLink;
    this.rootUrl = rootUrl;
    this.size = size;
    this.modified = modified;
    this.flag = flag;
  }

  /** The URL of the folder holding {@code url}, with a trailing slash. */
  static String parentOf(String url) {
    String s = url.replaceAll("/+$", "");
    int cut = s.lastIndexOf('/');
    return cut > s.indexOf("://") + 2 ? s.substring(0, cut + 1) : url;
  }

  public boolean isFolder() {
    return folder;
  }

  public boolean isParentLink() {
    return parentLink;
  }
}
