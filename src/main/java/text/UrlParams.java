/*
 * Parses server text in two ways: a query string into decoded name/value pairs, and the option
 * tags of HTML one at a time. An instance holds the HTML, a lower-cased copy and a cursor, pos.
 * Each next() call searches from pos, fills attributes and text, and moves pos past that option's
 * text. getAttribute and getText then report the option found by the latest next(); before the
 * first call they give def and "".
 */
package text;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

/**
 * Small parsers of server texts: a query string into its values, and the {@code <option>} tags of an
 * HTML {@code <select>} one by one (their attributes and text).
 */
public class UrlParams {
  private final String html;
  /**
   * Searches run on this copy so tag and attribute names match in any case, while values and text
   * are cut from html.
   */
  private final String lower;
  private int pos;
  private HashMap<String, String> attributes = new HashMap<String, String>();
  private String text = "";

  public UrlParams(String html) {
    this.html = html == null ? "" : html;
    this.lower = this.html.toLowerCase(Locale.ROOT);
  }

  /** "a=1&b=x%20y" -> {a=1, b=x y}; a name without "=" gets "". */
  public static HashMap<String, String> parse(String query) {
    HashMap<String, String> result = new HashMap<String, String>();
    if (query == null)
      return result;
    for (String pair : query.split("&")) {
      if (pair.length() == 0)
        continue;
      int eq = pair.indexOf('=');
      // Example: "a=1&b=x%20y&c" gives a="1", b="x y", c="". A repeated name keeps its last value,
      // since put overwrites.
      result.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
    }
    return result;
  }

  private static String decode(String s) {
    try {
      // URLDecoder also turns "+" into a space. A malformed escape such as "%zz" throws, and then
      // the raw text is kept.
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      return s;
    }
  }

  /** The inner HTML of the first {@code <tag>} element, or def when there is none. */
  public static String getTagContent(String html, String tag, String def) {
    if (html == null || tag == null)
      return def;
    String lower = html.toLowerCase(Locale.ROOT);
    String t = tag.toLowerCase(Locale.ROOT);
    int start = findTag(lower, t, 0);
    if (start < 0)
      return def;
    int open = lower.indexOf('>', start);
    // The content ends at the first closing tag after the opening '>', so a nested tag of the same
    // name cuts it short.
    int end = lower.indexOf("</" + t, open + 1);
    if (open < 0 || end < 0)
      return def;
    return html.substring(open + 1, end);
  }

  private static int findTag(String lower, String tag, int from) {
    // Checking the character right after the name keeps "<optgroup" from matching "option". A name
    // at the very end of the text is never matched.
    for (int i = lower.indexOf("<" + tag, from); i >= 0; i = lower.indexOf("<" + tag, i + 1)) {
      int after = i + 1 + tag.length();
      if (after < lower.length() && (lower.charAt(after) == '>' || Character.isWhitespace(lower.charAt(after))
          || lower.charAt(after) == '/'))
        return i;
    }
    return -1;
  }

  /** Moves to the next {@code <option>}; false when there is none. */
  public boolean next() {
    int start = findTag(lower, "option", pos);
    if (start < 0) {
      pos = html.length();
      return false;
    }
    attributes = new HashMap<String, String>();
    int i = start + "<option".length();
    while (i < html.length() && html.charAt(i) != '>') {
      char c = html.charAt(i);
      if (Character.isWhitespace(c) || c == '/') {
        i++;
        continue;
      }
      int nameStart = i;
      while (i < html.length() && "=> \t\r\n/".indexOf(html.charAt(i)) < 0)
        i++;
      String name = lower.substring(nameStart, i);
      String value = "";
      if (i < html.length() && html.charAt(i) == '=') {
        i++;
        char q = i < html.length() ? html.charAt(i) : ' ';
        // A quoted value jumps to its closing quote, so a '>' inside quotes does not end the tag.
        // With no closing quote, the value runs to the end of the text.
        if (q == '"' || q == '\'') {
          int close = html.indexOf(q, i + 1);
          if (close < 0)
            close = html.length();
          value = html.substring(i + 1, close);
          i = Math.min(close + 1, html.length());
        } else {
          int valueStart = i;
          while (i < html.length() && "> \t\r\n".indexOf(html.charAt(i)) < 0)
            i++;
          value = html.substring(valueStart, i);
        }
      }
      attributes.put(name, unescape(value));
    }
    int textStart = Math.min(i + 1, html.length());
    int textEnd = lower.indexOf("</option", textStart);
    int nextOption = findTag(lower, "option", textStart);
    // Handles an option with no closing tag. Its text runs up to the next option, or to the end:
    // "<option>A<option>B" gives "A", then "B".
    if (textEnd < 0 || (nextOption >= 0 && nextOption < textEnd))
      textEnd = nextOption < 0 ? html.length() : nextOption;
    text = unescape(html.substring(textStart, textEnd).trim());
    pos = textEnd;
    return true;
  }

  /** The current option's attribute; a present attribute without a value gives "". */
  public String getAttribute(String name, String def) {
    String v = attributes.get(name == null ? "" : name.toLowerCase(Locale.ROOT));
    return v == null ? def : v;
  }

  /** The current option's text. */
  public String getText() {
    return text;
  }

  private static String unescape(String s) {
    // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
    return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&nbsp;", " ").replace("&amp;", "&");
  }
}
