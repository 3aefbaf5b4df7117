package contacts;

import org.json.JSONObject;

import java.util.ArrayList;

import app.badge.Logger;
import app.elements.ChannelElementFactory;
import app.storage.DataSync;
import core.PendingAction;
import elements.ElementCodec;
import elements.ElementCodec.ContactGroup;

/**
 * The contact book's changes sent to the server (POST /api/apply through DataSync.queue): move, delete,
 * rename and create a group, add a user to a group, move or remove a user. The answer comes back as
 * message 15 with a ServerResponse equal to the returned PendingAction, to the handler id given.
 */
public class ContactsActions {

  private static PendingAction send(JSONObject op, int handlerId) {
    Logger.debug("ContactsActions", "queue " + op);
    return DataSync.queue(op, handlerId);
  }

  private static JSONObject op(String name) {
    try {
      return new JSONObject().put("op", name);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static JSONObject with(JSONObject op, String key, Object value) {
    try {
      return op.put(key, value);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Moves a group one place up or down, or to the start or the end (toEdge). */
  public static PendingAction moveGroup(ElementCodec group, boolean up, boolean toEdge, int handlerId, Object unused) {
    if (group == null)
      return null;
    JSONObject op = with(with(with(op("move_group"), "group", group.getId()), "up", up), "to_edge", toEdge);
    return send(op, handlerId);
  }

  /** Deletes a group from the contact book. */
  public static PendingAction deleteGroup(ElementCodec group, int handlerId, Object unused) {
    if (group == null)
      return null;
    return send(with(op("delete_group"), "group", group.getId()), handlerId);
  }

  /** Gives a group a new name. */
  public static PendingAction renameGroup(ElementCodec group, String name, int handlerId) {
    if (group == null || name == null || name.trim().length() == 0)
      return null;
    return send(with(with(op("rename_group"), "group", group.getId()), "name", name.trim()), handlerId);
  }

  /** Removes the user from the group; given no contact group, from every group (out of the contacts). */
  public static PendingAction removeFromGroup(ElementCodec user, ElementCodec group, int handlerId, Object unused) {
    if (user == null)
      return null;
    PendingAction last = null;
    for (ElementCodec g : groupsOf(user, group))
      last = send(with(with(op("remove_from_group"), "user", user.getId()), "group", g.getId()), handlerId);
    return last;
  }

  /** Moves the user from the group "from" (null: from every group holding the user) to the group "to". */
  public static PendingAction moveToGroup(ElementCodec user, ElementCodec from, ContactGroup to, int handlerId, Object unused) {
    if (user == null || to == null)
      return null;
    PendingAction last = addToGroup(user, to, handlerId, null);
    for (ElementCodec old : groupsOf(user, from))
      if (!old.equals(to))
        last = removeFromGroup(user, old, handlerId, null);
    return last;
  }

  /** Moves the user from the group "from" (if any) to a new group of this name. */
  public static PendingAction moveToGroupNamed(ElementCodec user, ElementCodec from, String name, int handlerId, Object unused) {
    if (user == null)
      return null;
    PendingAction last = addToGroupNamed(user, name, handlerId, null);
    if (last != null)
      for (ElementCodec old : groupsOf(user, from))
        last = removeFromGroup(user, old, handlerId, null);
    return last;
  }

  /** The groups the user leaves: from when it is a contact group, else every group of the contact book holding the user. */
  private static ArrayList<ElementCodec> groupsOf(ElementCodec user, ElementCodec from) {
    ArrayList<ElementCodec> out = new ArrayList<ElementCodec>();
    if (from instanceof ContactGroup) {
      out.add(from);
      return out;
    }
    ArrayList<ElementCodec> all = new ArrayList<ElementCodec>();
    ChannelElementFactory.getContactBook(-1).collectElements(all);
    for (ElementCodec g : all)
      if (g instanceof ContactGroup && ((ContactGroup) g).containsUser(user.getId()))
        out.add(g);
    return out;
  }

  /** Adds the user to the group. */
  public static PendingAction addToGroup(ElementCodec user, ContactGroup group, int handlerId, Object unused) {
    if (user == null || group == null)
      return null;
    return send(with(with(op("add_to_group"), "user", user.getId()), "group", group.getId()), handlerId);
  }

  /** Adds the user to a new group of this name; without a user the group is created empty. */
  public static PendingAction addToGroupNamed(ElementCodec user, String name, int handlerId, Object unused) {
    if (name == null || name.trim().length() == 0)
      return null;
    if (user == null)
      return send(with(op("create_group"), "name", name.trim()), handlerId);
    return send(with(with(op("add_to_group"), "user", user.getId()), "name", name.trim()), handlerId);
  }
}
