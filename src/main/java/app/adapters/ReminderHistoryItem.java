package app.adapters;

/** One change of a user's reminder (type 0) or attention mark (type 1): when, what, the mark's power, taken off or not. */
public class ReminderHistoryItem {
  public final int type;
  public final String dateTime;
  public final String title;
  public final int flagType;
  public final boolean removed;

  public ReminderHistoryItem(int type, String dateTime, String title, int flagType, boolean removed) {
    this.type = type;
    this.dateTime = dateTime;
    this.title = title;
    this.flagType = flagType;
    this.removed = removed;
  }
}
