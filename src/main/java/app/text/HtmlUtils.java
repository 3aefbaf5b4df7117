package app.text;

import android.text.TextUtils;

/** Turns the legacy note text (plain text with the chat's [b] [i] [u] [s] [color] [url] tags) into the note HTML. */
public class HtmlUtils {
  public static String convertLegacy(String text) {
    if (text == null)
      return "";
    String html = TextUtils.htmlEncode(text)
        .replaceAll("(?i)\\[(/?)(b|i|u|s)\\]", "<$1$2>")
        .replaceAll("(?i)\\[color=([#\\w]+)\\]", "<font color=\"$1\">")
        .replaceAll("(?i)\\[/color\\]", "</font>")
        .replaceAll("(?i)\\[url=([^\\]]+)\\]", "<a href=\"$1\">")
        .replaceAll("(?i)\\[url\\]([^\\[]*)\\[/url\\]", "<a href=\"$1\">$1</a>")
        .replaceAll("(?i)\\[/url\\]", "</a>");
    return html.replace("\r\n", "\n").replace("\n", "<br>");
  }
}
