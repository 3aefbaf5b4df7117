package app.contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import elements.ElementCodec;
import elements.ElementCodec.ContactGroup;

/** The user's contact book: its contact groups in their order; each group knows its members. */
public class ContactBook {
  private final ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();

  /** Replaces the groups, ordered by their place in the book. */
  public void setGroups(ArrayList<ContactGroup> list) {
    groups.clear();
    groups.addAll(list);
    Collections.sort(groups, new Comparator<ContactGroup>() {
      @Override
      public int compare(ContactGroup a, ContactGroup b) {
        return a.getOrder() - b.getOrder();
      }
    });
  }

  /** Adds the groups to list, in their order. */
  public void collectElements(ArrayList<ElementCodec> list) {
    list.addAll(groups);
  }

  /** The group with this id, or null. */
  public ElementCodec getElement(int id) {
    for (ContactGroup g : groups)
      if (g.getId() == id)
        return g;
    return null;
  }
}
