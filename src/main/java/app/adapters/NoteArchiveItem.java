package app.adapters;

import app.session.TimeConverter;
import app.text.StringUtils;

/** One row of a note's change history: when it was saved (stored time), its name and text. */
public class NoteArchiveItem {
  private final int date;
  public final String name;
  public final String text;

  public NoteArchiveItem(int date, String name, String text) {
    this.date = date;
    this.name = name;
    this.text = text;
  }

  public CharSequence getDate() {
    return StringUtils.formatDate(TimeConverter.toTimestamp(date));
  }
}
