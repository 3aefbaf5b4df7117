package app.text;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.talvovan.app_288000054416.ApplicationCustom;

/**
 * The app's string helpers: defaults and parsing of possibly missing values, resource strings, dates,
 * counts and sizes, the chat markup and note HTML, saved page stacks, URL strings, a tokenizer and hex.
 */
public class StringUtils {
  private static final Pattern TAG = Pattern.compile(
      "\\[(/?)(b|i|u|s|size|color|url|img)(?:=([^\\]]*))?\\]", Pattern.CASE_INSENSITIVE);
  private static final Pattern WEB_URL = Pattern.compile("(https?://|www\\.)[^\\s\\[\\]<>\"]+");

  // ---- defaults and tests

  /** s, or def when s is null or empty. */
  public static String orDefault(String s, String def) {
    return (s == null || s.length() == 0) ? def : s;
  }

  public static boolean isEmpty(CharSequence s) {
    return s == null || s.length() == 0;
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  public static boolean equalsNullable(String a, String b) {
    return (a == null) ? b == null : a.equals(b);
  }

  // ---- resources

  public static String getString(Context context, int id) {
    if (id == 0)
      return "";
    return (context != null ? context : ApplicationCustom.getAppContext()).getString(id);
  }

  public static String getString(Fragment fragment, int id) {
    return getString(fragment != null ? fragment.getContext() : null, id);
  }

  /** A string of the app's resources. */
  public static String getString(int id) {
    return getString((Context) null, id);
  }

  // ---- numbers

  public static int parseIntOrDefault(String s, int def) {
    try {
      return (s == null) ? def : Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public static long parseLong(String s, long def) {
    try {
      return (s == null) ? def : Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public static float parseFloat(String s, float def) {
    try {
      return (s == null) ? def : Float.parseFloat(s.trim().replace(',', '.'));
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /** The view's tag as an int (an Integer tag or a number in text), or def. */
  public static int getTagInt(View view, int def) {
    Object tag = (view == null) ? null : view.getTag();
    if (tag instanceof Number)
      return ((Number) tag).intValue();
    return (tag == null) ? def : parseIntOrDefault(tag.toString(), def);
  }

  // ---- text

  /** The trimmed text; "" for null. */
  public static String trim(String s) {
    return (s == null) ? "" : s.trim();
  }

  /** One line: runs of white space become one space, the ends are trimmed; "" for null. */
  public static String normalize(String s) {
    return (s == null) ? "" : s.replaceAll("\\s+", " ").trim();
  }

  /** Decodes the HTML entities of stored and quoted texts; "" for null. */
  public static String unescape(String s) {
    if (s == null)
      return "";
    if (s.indexOf('&') < 0)
      return s;
    Matcher m = Pattern.compile("&(#\\d+|#x[0-9a-fA-F]+|amp|lt|gt|quot|apos);").matcher(s);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String e = m.group(1);
      String r;
      if (e.startsWith("#x"))
        r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
      else if (e.startsWith("#"))
        r = String.valueOf((char) Integer.parseInt(e.substring(1)));
      else
        r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : "'";
      m.appendReplacement(sb, Matcher.quoteReplacement(r));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** A JSON string literal as a web view hands it back ("\"{...}\"") becomes its content; other text stays. */
  public static String unwrap(String s) {
    if (s == null)
      return null;
    String t = s.trim();
    if (t.length() < 2 || t.charAt(0) != '"' || t.charAt(t.length() - 1) != '"')
      return t;
    StringBuilder sb = new StringBuilder();
    for (int i = 1; i < t.length() - 1; i++) {
      char c = t.charAt(i);
      if (c != '\\' || i + 1 >= t.length() - 1) {
        sb.append(c);
        continue;
      }
      char n = t.charAt(++i);
      switch (n) {
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 't': sb.append('\t'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'u':
          try {
            sb.append((char) Integer.parseInt(t.substring(i + 1, i + 5), 16));
            i += 4;
          } catch (RuntimeException e) {
            sb.append("\\u");
          }
          break;
        default: sb.append(n);
      }
    }
    return sb.toString();
  }

  /** s cut to max characters with marker in the middle, so both ends stay readable. */
  public static String shorten(String s, String marker, int max) {
    if (s == null || s.length() <= max)
      return s;
    int keep = Math.max(0, max - marker.length());
    int head = (keep + 1) / 2;
    return s.substring(0, head) + marker + s.substring(s.length() - (keep - head));
  }

  /** Reads the stream to its end as UTF-8 text and closes it. */
  public static String readStream(InputStream in) throws IOException {
    if (in == null)
      return "";
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; )
        out.write(buf, 0, n);
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      in.close();
    }
  }

  public static byte[] getBytes(String s) {
    return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
  }

  /** The separator between the parts of a shown version or title; copies turn it into ".". */
  public static String getSeparator() {
    return " ";
  }

  public static void copyToClipboard(Context context, String text, String label) {
    Context c = (context != null) ? context : ApplicationCustom.getAppContext();
    ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
    if (cm != null)
      cm.setPrimaryClip(ClipData.newPlainText(label, text));
  }

  public static void copyToClipboard(String text) {
    copyToClipboard(null, text, "text");
  }

  // ---- formatting

  /** Date and time, e.g. "05.03.2024 14:07"; "" for no time. seconds are epoch seconds. */
  public static String formatDate(long seconds) {
    return formatDate(seconds, false, false);
  }

  /** As formatDate(seconds, dayOnly, true). */
  public static String formatDate(long seconds, boolean dayOnly) {
    return formatDate(seconds, dayOnly, true);
  }

  /**
   * The date of epoch seconds ("" for 0 or less); dayOnly leaves the time out, relative writes today and
   * yesterday as words.
   */
  public static String formatDate(long seconds, boolean dayOnly, boolean relative) {
    if (seconds <= 0)
      return "";
    Date date = new Date(seconds * 1000);
    String day = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
    if (relative) {
      int ago = daysAgo(seconds);
      if (ago == 0)
        day = "Сегодня";
      else if (ago == 1)
        day = "Вчера";
    }
    return dayOnly ? day : day + " " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
  }

  /** The time of a quoted message: only the clock time when it was sent on the day of the quoting one. */
  public static String formatQuoteTime(long sendTime, int quoteTime) {
    if (sendTime > 0 && daysAgo(quoteTime) == daysAgo(sendTime))
      return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(quoteTime * 1000L));
    return formatDate(quoteTime, false, false);
  }

  private static int daysAgo(long seconds) {
    Calendar then = Calendar.getInstance();
    then.setTimeInMillis(seconds * 1000);
    Calendar now = Calendar.getInstance();
    int days = 0;
    while (then.get(Calendar.YEAR) < now.get(Calendar.YEAR)) {
      days += then.getActualMaximum(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR) + 1;
      then.set(Calendar.DAY_OF_YEAR, 1);
      then.add(Calendar.YEAR, 1);
    }
    return days + now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
  }

  public static String formatFileSize(long bytes) {
    if (bytes < 1024)
      return bytes + " Б";
    String[] units = {"КБ", "МБ", "ГБ"};
    double v = bytes / 1024.0;
    int u = 0;
    for (; v >= 1024 && u < units.length - 1; u++)
      v /= 1024;
    return (v < 10 ? String.format(Locale.US, "%.1f", v) : String.valueOf(Math.round(v))) + " " + units[u];
  }

  /** A badge count: "" (hidden) for none, "99+" above 99. */
  public static String formatCount(int count) {
    return (count <= 0) ? "" : (count > 99) ? "99+" : String.valueOf(count);
  }

  /**
   * Renders the chat markup ([b] [i] [u] [s] [size=70%] [color=#rrggbb] [url] [url=..] [img]) into spans.
   * Image URLs go to imageUrls (if given); a picture that is not on this device yet goes to pendingUrls and
   * is shown as a link until the row is formatted again. "/me " at the start becomes the sender's name.
   * maxLength (-1 = all) cuts the text; links are clickable when clickable is set.
   */
  public static CharSequence formatText(String markup, float textSize, HashSet<String> pendingUrls, int maxWidth,
      int maxHeight, ArrayList<String> imageUrls, String senderName, int maxLength, TextPaint paint,
      boolean clickable) {
    SpannableStringBuilder sb = new SpannableStringBuilder();
    String text = (markup == null) ? "" : markup.replace("\r\n", "\n");
    if (senderName != null && text.startsWith("/me ")) {
      sb.append(senderName);
      sb.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text = text.substring(3);
    }
    ArrayList<Object[]> open = new ArrayList<>();
    Matcher m = TAG.matcher(text);
    int pos = 0;
    while (m.find(pos)) {
      sb.append(text, pos, m.start());
      pos = m.end();
      String name = m.group(2).toLowerCase(Locale.ROOT);
      if (name.equals("img") && m.group(1).isEmpty()) {
        int end = text.toLowerCase(Locale.ROOT).indexOf("[/img]", pos);
        String url = text.substring(pos, end < 0 ? text.length() : end).trim();
        pos = (end < 0) ? text.length() : end + 6;
        appendImage(sb, url, pendingUrls, imageUrls, maxWidth, maxHeight, clickable);
      } else if (m.group(1).isEmpty()) {
        open.add(new Object[] {name, sb.length(), m.group(3)});
      } else {
        for (int i = open.size() - 1; i >= 0; i--) {
          Object[] o = open.get(i);
          if (o[0].equals(name)) {
            open.remove(i);
            applyTag(sb, name, (Integer) o[1], (String) o[2], textSize, clickable);
            break;
          }
        }
      }
    }
    sb.append(text, pos, text.length());
    if (clickable) {
      Matcher u = WEB_URL.matcher(sb);
      while (u.find()) {
        if (sb.getSpans(u.start(), u.end(), URLSpan.class).length == 0) {
          String url = u.group().startsWith("www.") ? "http://" + u.group() : u.group();
          sb.setSpan(new URLSpan(url), u.start(), u.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
    }
    if (maxLength >= 0 && sb.length() > maxLength) {
      sb.delete(maxLength, sb.length());
      sb.append('…');
    }
    return sb;
  }

  private static void applyTag(SpannableStringBuilder sb, String name, int start, String arg, float textSize,
      boolean clickable) {
    int end = sb.length();
    Object span = null;
    if (name.equals("b"))
      span = new StyleSpan(Typeface.BOLD);
    else if (name.equals("i"))
      span = new StyleSpan(Typeface.ITALIC);
    else if (name.equals("u"))
      span = new UnderlineSpan();
    else if (name.equals("s"))
      span = new StrikethroughSpan();
    else if (name.equals("size") && arg != null) {
      float percent = parseFloat(arg.replace("%", ""), 100);
      span = new AbsoluteSizeSpan(Math.round(textSize * percent / 100));
    } else if (name.equals("color") && arg != null) {
      try {
        span = new ForegroundColorSpan(Color.parseColor(arg.trim()));
      } catch (IllegalArgumentException ignored) {
      }
    } else if (name.equals("url") && clickable) {
      String url = (arg != null) ? arg.trim() : sb.subSequence(start, end).toString().trim();
      span = new URLSpan(url);
    }
    if (span != null && end > start)
      sb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  private static void appendImage(SpannableStringBuilder sb, String url, HashSet<String> pendingUrls,
      ArrayList<String> imageUrls, int maxWidth, int maxHeight, boolean clickable) {
    if (url.length() == 0)
      return;
    if (imageUrls != null)
      imageUrls.add(url);
    Bitmap bitmap = loadLocalImage(url, maxWidth, maxHeight);
    int start = sb.length();
    if (bitmap != null) {
      sb.append('\uFFFC');
      sb.setSpan(new ImageSpan(ApplicationCustom.getAppContext(), bitmap), start, sb.length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      if (pendingUrls != null && !url.startsWith("/") && !url.startsWith("file:"))
        pendingUrls.add(url);
      sb.append("[Изображение]");
    }
    if (clickable)
      sb.setSpan(new URLSpan(url), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  /** A picture stored on this device, scaled down to fit maxWidth x maxHeight; null otherwise. */
  private static Bitmap loadLocalImage(String url, int maxWidth, int maxHeight) {
    String path = url.startsWith("file://") ? url.substring(7) : url;
    if (!path.startsWith("/") || !new File(path).isFile())
      return null;
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, o);
    o.inSampleSize = 1;
    while ((maxWidth > 0 && o.outWidth / (o.inSampleSize * 2) >= maxWidth)
        || (maxHeight > 0 && o.outHeight / (o.inSampleSize * 2) >= maxHeight))
      o.inSampleSize *= 2;
    o.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(path, o);
  }

  /**
   * Note HTML as spans. The sources of its pictures go to imageSources; they are laid out as empty
   * squares of the text size. The text keeps the HTML it shows, for toPlainText.
   */
  public static CharSequence formatHtml(String html, final float textSize, final HashSet<String> imageSources) {
    Html.ImageGetter images = new Html.ImageGetter() {
      @Override
      public android.graphics.drawable.Drawable getDrawable(String source) {
        if (imageSources != null && source != null)
          imageSources.add(source);
        ColorDrawable d = new ColorDrawable(Color.TRANSPARENT);
        d.setBounds(0, 0, Math.round(textSize), Math.round(textSize));
        return d;
      }
    };
    String s = (html == null) ? "" : html;
    SpannableStringBuilder shown = new SpannableStringBuilder(Build.VERSION.SDK_INT >= 24 ?
        Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY, images, null) : Html.fromHtml(s, images, null));
    shown.setSpan(new ShownHtml(s, shown.toString()), 0, shown.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    return shown;
  }

  /** Plain note text as the note HTML that is saved; format 1 (rich text) also turns web addresses into links. */
  public static String encodeText(String text, int format) {
    String html = TextUtils.htmlEncode(text == null ? "" : text);
    if (format == 1)
      html = WEB_URL.matcher(html).replaceAll("<a href=\"$0\">$0</a>");
    return html.replace("\r\n", "\n").replace("\n", "<br>");
  }

  /** The text as a string; text formatHtml showed and not changed since gives the HTML it showed. */
  public static String toPlainText(CharSequence text) {
    if (text == null)
      return "";
    String plain = text.toString();
    if (text instanceof Spanned)
      for (ShownHtml shown : ((Spanned) text).getSpans(0, text.length(), ShownHtml.class))
        if (shown.text.equals(plain))
          return shown.html;
    return plain;
  }

  /** Marks text shown from HTML: the HTML, and the text it showed. */
  private static final class ShownHtml {
    final String html;
    final String text;

    ShownHtml(String html, String text) {
      this.html = html;
      this.text = text;
    }
  }

  /** Marks the web and e-mail addresses of the text as links; clearOld first drops the links set before. */
  public static void linkify(Editable text, boolean clearOld) {
    if (text == null)
      return;
    if (clearOld)
      Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    else
      Linkify.addLinks(text, WEB_URL, "http://");
  }

  // ---- page stacks

  /** The stack as one string that splitStack turns back into an equal stack (Integer and String items). */
  public static <T> String joinStack(Stack<T> stack) {
    StringBuilder sb = new StringBuilder();
    if (stack == null)
      return "";
    for (T item : stack) {
      if (sb.length() > 0)
        sb.append('|');
      sb.append(item instanceof Integer ? 'i' : 's');
      sb.append(String.valueOf(item).replace("\\", "\\\\").replace("|", "\\!"));
    }
    return sb.toString();
  }

  @SuppressWarnings("unchecked")
  public static <T> Stack<T> splitStack(String s) {
    Stack<Object> stack = new Stack<>();
    if (s != null && s.length() > 0) {
      for (String part : s.split("\\|", -1)) {
        if (part.length() == 0)
          continue;
        StringBuilder value = new StringBuilder();
        for (int i = 1; i < part.length(); i++) {
          char c = part.charAt(i);
          if (c == '\\' && i + 1 < part.length())
            c = (part.charAt(++i) == '!') ? '|' : part.charAt(i);
          value.append(c);
        }
        stack.push(part.charAt(0) == 'i' ? (Object) Integer.valueOf(parseIntOrDefault(value.toString(), 0))
            : value.toString());
      }
    }
    return (Stack<T>) stack;
  }

  // ---- URL strings

  /** A URL decoded for display: its %XX escapes become characters ("+" stays); on bad escapes the URL as is. */
  public static String normalizeUrl(String url) {
    if (url == null || url.indexOf('%') < 0)
      return url;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] == '%' && i + 2 < bytes.length) {
        int hi = Character.digit(bytes[i + 1], 16), lo = Character.digit(bytes[i + 2], 16);
        if (hi < 0 || lo < 0)
          return url;
        out.write(hi * 16 + lo);
        i += 2;
      } else {
        out.write(bytes[i]);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /** Percent-encodes what may not stand in a URL (spaces, non-ASCII, a "%" that starts no escape). */
  public static String encodeUrl(String url) {
    if (url == null)
      return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < url.length(); i++) {
      char c = url.charAt(i);
      boolean escape = (c == '%') ? !(i + 2 < url.length() && Character.digit(url.charAt(i + 1), 16) >= 0
          && Character.digit(url.charAt(i + 2), 16) >= 0) : (c <= ' ' || c >= 127 || "\"<>\\^`{|}".indexOf(c) >= 0);
      if (!escape) {
        sb.append(c);
        continue;
      }
      int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
      for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8))
        sb.append(String.format("%%%02X", b & 0xff));
      i = end - 1;
    }
    return sb.toString();
  }

  /** The URL with name=value (value URL-encoded) added to its query. */
  public static String addParam(String url, String name, String value) {
    String u = (url == null) ? "" : url;
    int hash = u.indexOf('#');
    String fragment = (hash < 0) ? "" : u.substring(hash);
    String base = (hash < 0) ? u : u.substring(0, hash);
    String sep = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&")) ? "" : "&";
    try {
      return base + sep + name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8") + fragment;
    } catch (java.io.UnsupportedEncodingException e) {
      return base + sep + name + "=" + value + fragment;
    }
  }

  /**
   * A multipart form value as its UTF-8 bytes, one char per byte, so that DataOutputStream.writeBytes
   * sends the text as UTF-8.
   */
  public static String encodeFormValue(String value) {
    return new String(getBytes(value), StandardCharsets.ISO_8859_1);
  }

  /** Reads a text piece by piece; at the end every read gives "" (never null). */
  public static class Tokenizer {
    private final String text;
    private int pos;

    public Tokenizer(String text) {
      this.text = (text == null) ? "" : text;
    }

    public boolean isDone() {
      return pos >= text.length();
    }

    /** The text up to the first of the delimiter characters; the delimiter is skipped. */
    public String next(String delimiters) {
      int end = pos;
      while (end < text.length() && delimiters.indexOf(text.charAt(end)) < 0)
        end++;
      String token = text.substring(Math.min(pos, end), end);
      pos = Math.min(text.length(), end + 1);
      return token;
    }

    public String next(char delimiter) {
      return next(String.valueOf(delimiter));
    }

    /** The next line, without its line break. */
    public String next() {
      String line = next("\n");
      return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    /** The text up to marker (the marker is skipped), or the rest when it does not come. */
    public String readUntil(String marker) {
      int end = text.indexOf(marker, pos);
      if (end < 0)
        return rest();
      String token = text.substring(pos, end);
      pos = end + marker.length();
      return token;
    }

    public int nextInt(String delimiters, int def) {
      return parseIntOrDefault(next(delimiters), def);
    }

    public int nextInt(char delimiter, int def) {
      return parseIntOrDefault(next(delimiter), def);
    }

    /** All that is left. */
    public String rest() {
      String token = (pos < text.length()) ? text.substring(pos) : "";
      pos = text.length();
      return token;
    }
  }

  public static class Hex {
    /** Lower-case hex of the bytes. */
    public static String encode(byte[] bytes) {
      StringBuilder sb = new StringBuilder();
      if (bytes != null)
        for (byte b : bytes)
          sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
      return sb.toString();
    }
  }
}
