package app.elements;

/** The element store: the elements the app knows, by (id, type). */
public class ChannelElementFactory {
  private static long version = 0;
  private static int count = 0;

  /** One line for the start-up log: how many elements are held and the data version they stand at. */
  public static String getVersionInfo() {
    return "elements: " + count + ", version " + version;
  }
}
