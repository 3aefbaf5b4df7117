package contacts;

import java.util.ArrayList;
import java.util.Collection;

import app.badge.Logger;
import app.elements.ChannelElementFactory;
import elements.ElementCodec;

/** The contacts tab's data: the groups of the user's contact book as they are now, in order, group id 0 first. */
public class ContactsCache {

  public void log(String reason) {
    Logger.debug("CONTACTS_CHECK", reason);
  }

  public Collection<ElementCodec> getItems() {
    ArrayList<ElementCodec> groups = new ArrayList<ElementCodec>();
    ChannelElementFactory.getContactBook(-1).collectElements(groups);
    ArrayList<ElementCodec> items = new ArrayList<ElementCodec>();
    for (ElementCodec g : groups)
      if (g != null && !g.isHidden() && !g.isDeleted()) {
        if (g.getId() == 0)
          items.add(0, g);
        else
          items.add(g);
      }
    return items;
  }
}
