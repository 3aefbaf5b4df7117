package app.elements;

import elements.Element;

/** A marks folder shown as an element. */
public class FolderElement extends Element {
  /** The kind of a marks folder. */
  public static final int TYPE = 11;

  public FolderElement(int id, String name) {
    super(TYPE, id);
    setName(name);
  }
}
