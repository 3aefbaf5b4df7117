package app.badge;

import android.net.Uri;

import java.util.ArrayList;

/**
 * WebDAV path handling: a URL split into its origin (scheme://host:port) and decoded path segments,
 * compared segment by segment whether the URL came whole or as a server path, encoded or not.
 */
public class PathBuilder {

  /** True when both name the same resource (a trailing slash and the encoding do not count). */
  public static boolean isSame(String a, String b) {
    if (a == null || b == null)
      return a == b;
    PathParser pa = new PathParser();
    pa.set(a);
    PathParser pb = new PathParser();
    pb.set(b);
    return pa.isInside(pb, true) && pb.isInside(pa, true);
  }

  /** One URL or server path, as origin plus decoded segments. */
  public static class PathParser {
    String origin = "";
    final ArrayList<String> segments = new ArrayList<>();
    boolean trailingSlash;

    public void set(String url) {
      origin = "";
      segments.clear();
      String path = url == null ? "" : url.trim();
      int scheme = path.indexOf("://");
      if (scheme > 0) {
        int slash = path.indexOf('/', scheme + 3);
        origin = slash < 0 ? path : path.substring(0, slash);
        path = slash < 0 ? "" : path.substring(slash);
      }
      int query = path.indexOf('?');
      if (query >= 0)
        path = path.substring(0, query);
      trailingSlash = path.endsWith("/") && path.length() > 1;
      for (String s : path.split("/"))
        if (s.length() > 0)
          segments.add(Uri.decode(s));
    }

    public void append(String name) {
      if (name == null)
        return;
      for (String s : name.split("/"))
        if (s.length() > 0)
          segments.add(s);
      trailingSlash = false;
    }

    /** True when this path lies under {@code base}; {@code orSame} counts the base itself as inside. */
    public boolean isInside(PathParser base, boolean orSame) {
      if (origin.length() > 0 && base.origin.length() > 0 && !origin.equalsIgnoreCase(base.origin))
        return false;
      int n = base.segments.size();
      if (segments.size() < n || (!orSame && segments.size() == n))
        return false;
      return segments.subList(0, n).equals(base.segments);
    }

    /** The last segment, decoded or as it goes in a URL. */
    public String getName(boolean decoded) {
      String name = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
      return decoded ? name : Uri.encode(name);
    }

    public String getBaseName() {
      return getName(true);
    }

    /** The encoded URL (or server path when no origin was given). */
    public String getUrl() {
      StringBuilder sb = new StringBuilder(origin);
      for (String s : segments)
        sb.append('/').append(Uri.encode(s));
      if (segments.isEmpty() || trailingSlash)
        sb.append('/');
      return sb.toString();
    }

    /** A key that is the same for every spelling of this path. */
    public String getKey() {
      StringBuilder sb = new StringBuilder(origin.toLowerCase());
      for (String s : segments)
        sb.append('/').append(s);
      return sb.toString();
    }

    /** The URL of {@code path}, as one entry of a folder chain. */
    public String buildPath(PathParser path) {
      return path.getUrl();
    }
  }
}
