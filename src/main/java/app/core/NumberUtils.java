package app.core;

/** Number helpers. */
public class NumberUtils {
  /** The value, or def when it is missing. */
  public static int orDefault(Integer value, int def) {
    return (value == null) ? def : value;
  }
}
