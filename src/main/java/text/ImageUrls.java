package text;

import app.badge.ApiUrls;

/** The URLs of a mark's images on the server: the mark's base URL, and the one of its N-th image. */
public class ImageUrls {
  /** The images of mark (ser, num); the first argument (a host) is not used. */
  public static String forElement(Object host, int ser, int num) {
    return ApiUrls.toAbsolute("/api/mark_image?ser=" + ser + "&num=" + num);
  }

  /** The images of mark markId on element (ser, num). */
  public static String forMark(int ser, int num, int markId) {
    return forElement(null, ser, num) + "&mark=" + markId;
  }

  public static String withIndex(String url, int index) {
    return url + (url.contains("?") ? "&" : "?") + "index=" + index;
  }
}
