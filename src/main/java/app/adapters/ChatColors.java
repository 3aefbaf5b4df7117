package app.adapters;

/** Colours of the chat bubbles. */
public class ChatColors {
  /** The text of a quoted message inside a bubble. */
  public static int quoteTextColor = 0xFF4A5A78;
}
