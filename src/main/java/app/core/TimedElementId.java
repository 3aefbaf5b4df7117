package app.core;

/** A message id with the time of the quote that points at it (a view tag of quote rows). */
public class TimedElementId extends ElementId {
  public int time;

  public TimedElementId(int kind, int id, int time) {
    super(kind, id);
    this.time = time;
  }
}
