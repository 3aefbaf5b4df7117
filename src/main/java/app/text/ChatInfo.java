package app.text;

import java.util.HashMap;

import app.core.ElementId;
import app.elements.ChannelElementFactory;
import elements.ElementCodec;

/** Who wrote the chat messages on display: the author's name of a message (kind, id). */
public class ChatInfo {
  private static final HashMap<ElementId, Integer> authors = new HashMap<ElementId, Integer>();

  /** Remembers the sender (a user id) of a loaded message. */
  public static void putAuthor(int kind, int id, int senderId) {
    authors.put(new ElementId(kind, id), senderId);
  }

  /** The name of the author of message (kind, id), or null when the message or its author is unknown. */
  public static String getAuthorName(Object unused, int kind, int id) {
    Integer sender = authors.get(new ElementId(kind, id));
    if (sender == null)
      return null;
    ElementCodec author = ChannelElementFactory.create(sender, 2);
    return author == null ? null : author.getName();
  }
}
