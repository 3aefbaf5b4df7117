package app.badge;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import app.text.StringUtils;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A WebDAV PROPFIND answer (multistatus) read into its entries, the folder itself first as the server
 * sends it.
 */
public class WebDavListing {

  /** One resource of a listing. */
  public static class WebDavEntry {
    String href;
    public String name;
    String displayName;
    boolean folder;
    long size;
    long modified;
    int flag;

    /** The resource's absolute URL. */
    public String getHref() {
      return href;
    }

    public boolean isFolder() {
      return folder;
    }

    /** The server's display name, else the decoded last segment of the href. */
    public String getDisplayName() {
      return StringUtils.isEmpty(displayName) ? name : displayName;
    }

    public long getSize() {
      return size;
    }

    /** Last change, ms since the epoch (0 = unknown). */
    public long getModified() {
      return modified;
    }

    /** The HTTP status the server gave for the entry's properties (200 = all read). */
    public int getFlag() {
      return flag;
    }
  }

  /** The entries of a multistatus body; hrefs that are server paths are made absolute against {@code url}. */
  public static ArrayList<WebDavEntry> parse(String xml, String url) throws Exception {
    ArrayList<WebDavEntry> list = new ArrayList<>();
    PathBuilder.PathParser base = new PathBuilder.PathParser();
    base.set(url);
    XmlPullParser p = Xml.newPullParser();
    p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    p.setInput(new StringReader(xml));
    WebDavEntry entry = null;
    StringBuilder text = new StringBuilder();
    for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
      if (ev == XmlPullParser.START_TAG) {
        text.setLength(0);
        if (p.getName().equals("response"))
          entry = new WebDavEntry();
        else if (entry != null && p.getName().equals("collection"))
          entry.folder = true;
      } else if (ev == XmlPullParser.TEXT) {
        text.append(p.getText());
      } else if (ev == XmlPullParser.END_TAG && entry != null) {
        String t = text.toString().trim();
        switch (p.getName()) {
          case "href":
            entry.href = t.startsWith("/") ? base.origin + t : t;
            PathBuilder.PathParser path = new PathBuilder.PathParser();
            path.set(entry.href);
            entry.name = path.getName(true);
            break;
          case "displayname":
            entry.displayName = t;
            break;
          case "getcontentlength":
            entry.size = StringUtils.parseLong(t, 0);
            break;
          case "getlastmodified":
            entry.modified = parseDate(t);
            break;
          case "status":
            String[] parts = t.split(" ");
            if (entry.flag == 0 && parts.length > 1)
              entry.flag = StringUtils.parseIntOrDefault(parts[1], 0);
            break;
          case "response":
            if (entry.href != null)
              list.add(entry);
            entry = null;
            break;
          default:
            break;
        }
        text.setLength(0);
      }
    }
    return list;
  }

  static long parseDate(String s) {
    try {
      return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(s).getTime();
    } catch (Exception e) {
      return 0;
    }
  }
}
