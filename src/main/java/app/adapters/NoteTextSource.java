package app.adapters;

import app.elements.ChannelElementFactory;
import elements.ElementCodec;

/**
 * A note as the notes screens list it (id, format, kind, title, and the note element), with the format
 * rules: 0 legacy text and 1 HTML open in the note editor, 2 a link opens in a browser, the rest are not
 * supported on the device.
 */
public class NoteTextSource {
  private static final String[] FORMAT_NAMES = {"текст", "HTML", "ссылка", "файл", "таблица"};

  public final int id;
  public final int format;
  public final int kind;
  public final String title;
  public final ElementCodec.Note note;

  public NoteTextSource(int id, int format, int kind, String title) {
    this.id = id;
    this.format = format;
    this.kind = kind;
    this.title = title == null ? "" : title;
    this.note = ChannelElementFactory.create(id, -10);
  }

  public static boolean isSupported(int format, int kind) {
    return format >= 0 && format <= 2;
  }

  public static boolean isBrowsable(int format, int kind) {
    return format == 2;
  }

  public static String formatName(int format) {
    return format >= 0 && format < FORMAT_NAMES.length ? FORMAT_NAMES[format] : String.valueOf(format);
  }

  /** The link of a link note ("link", else its text), "" for an unknown note. */
  public static String linkFor(int id) {
    ElementCodec.Note note = ChannelElementFactory.create(id, -10);
    if (note == null)
      return "";
    return note.toJson().optString("link", note.encodedText);
  }

  /** The stored text of note id (HTML, or legacy text for encoding 0), "" for an unknown note. */
  public static String getText(int id) {
    ElementCodec.Note note = ChannelElementFactory.create(id, -10);
    return note == null ? "" : note.encodedText;
  }

  public String describe() {
    return "note=" + id + " format=" + format + " kind=" + kind + " title=" + title;
  }

  @Override
  public String toString() {
    return title;
  }
}
