package app.core;

import java.util.Collection;
import java.util.HashSet;

/** The (kind, id) pair that names an element, a message or a mark; equal pairs are equal keys. */
public class ElementId {
  public int kind;
  public int id;

  public ElementId(int kind, int id) {
    this.kind = kind;
    this.id = id;
  }

  /** One long from the pair, for list item ids. */
  public static long toItemId(int kind, int id) {
    return ((long) kind << 32) | (id & 0xffffffffL);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ElementId))
      return false;
    ElementId other = (ElementId) o;
    return other.kind == kind && other.id == id;
  }

  @Override
  public int hashCode() {
    return kind * 31 + id;
  }

  @Override
  public String toString() {
    return kind + ":" + id;
  }

  /** A set of messages (the hits of a search) that the lists highlight. */
  public static class QuoteGroup {
    private final HashSet<ElementId> ids;

    public QuoteGroup(Collection<ElementId> ids) {
      this.ids = new HashSet<ElementId>(ids);
    }

    public int size() {
      return ids.size();
    }

    public boolean contains(int kind, int id) {
      return ids.contains(new ElementId(kind, id));
    }
  }
}
