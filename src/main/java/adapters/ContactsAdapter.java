/*
 * Backs an expandable list of contact groups, each expanding to its member users. The children are
 * not stored: each call rebuilds them from the group's JSON "members" ids, looking each id up and
 * filtering by the hideOffline flag. Counts, child lookups and child views therefore all agree on
 * the same filtered list. The group header counts every member that resolves to an Element,
 * ignoring the filter, and shows "online/all". Clicks are routed through the listeners passed in,
 * and each view's tag identifies the user or group the click is for.
 */
package adapters;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;

import java.util.ArrayList;

import app.about.ScreenUtils;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import app.badge.ElementTitles;
import app.contacts.ContactListFragment;
import app.elements.ChannelElementFactory;
import elements.Element;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The contacts tab's expandable list: the contact groups (the list the fragment keeps) and, under each, its
 * users with their online status and unread count, in the font sizes the user set. A user row's tag is
 * "userId;groupId" (its menu); the name's long press (public note), the photo (info) and the unread badge
 * (messages) carry the user id.
 */
public class ContactsAdapter extends BaseExpandableListAdapter {
  private final BaseActivity activity;
  /**
   * The caller's list is held by reference, so changes to it show on the next notify.
   */
  private final ArrayList<ElementCodec> groups;
  private final OnClickListener userListener;
  private final OnClickListener groupListener;
  private final OnLongClickListener noteListener;
  private final OnClickListener messageListener;
  private final OnClickListener infoListener;
  /**
   * False until setHideOffline is called, so every member is shown.
   */
  private boolean hideOffline;

  public ContactsAdapter(BaseActivity activity, ArrayList<ElementCodec> groups, OnClickListener userListener,
      OnClickListener groupListener, OnLongClickListener noteListener, OnClickListener messageListener,
      OnClickListener infoListener, boolean unused, Object unused2, Object unused3, ContactListFragment fragment) {
    this.activity = activity;
    this.groups = groups;
    this.userListener = userListener;
    this.groupListener = groupListener;
    this.noteListener = noteListener;
    this.messageListener = messageListener;
    this.infoListener = infoListener;
  }

  /** Shows only the users online (true) or all of them. */
  public void setHideOffline(boolean hide) {
    hideOffline = hide;
    // users() reads the flag on every call, so this notify is enough to rebuild the children.
    notifyDataSetChanged();
  }

  /** A user's status changed: the rows show it on the next notify. */
  public void onStatusChanged(Object changed) {
    // The argument is not read; every row is redrawn.
    notifyDataSetChanged();
  }

  /** The users of the group as shown: known users, online ones only when offline users are hidden. */
  private ArrayList<Element> users(int groupPosition) {
    // Rebuilt on each call, so getChildrenCount, getChild and getChildView each repeat the member
    // lookups.
    ArrayList<Element> out = new ArrayList<Element>();
    ElementCodec group = groups.get(groupPosition);
    JSONArray members = group.toJson().optJSONArray("members");
    for (int i = 0; members != null && i < members.length(); i++) {
      // Each id is looked up as create(id, 2). A result that is not an Element, including null,
      // fails instanceof and is skipped.
      ElementCodec el = ChannelElementFactory.create(members.optInt(i), 2);
      // For example, members [5, 7, 9] where 7 is deleted and 9 is offline give [5, 9] normally,
      // or [5] with hideOffline set.
      if (el instanceof Element && !el.isDeleted() && (!hideOffline || ((Element) el).isOnline()))
        out.add((Element) el);
    }
    return out;
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return users(groupPosition).size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    // An out-of-range position gives null instead of throwing; getChildId relies on this.
    return groupPosition >= 0 && groupPosition < groups.size() ? groups.get(groupPosition) : null;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // There is no range check, so a stale position throws.
    return users(groupPosition).get(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    // -1 marks a position with no group.
    return groupPosition >= 0 && groupPosition < groups.size() ? groups.get(groupPosition).getId() : -1;
  }

  /** The list asks ids of positions it kept from before a change (a row 0 in an emptied book): -1 for those. */
  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Checking getGroup first keeps groups.get from throwing on an out-of-range group.
    ArrayList<Element> users = getGroup(groupPosition) == null ? new ArrayList<Element>() : users(groupPosition);
    return childPosition >= 0 && childPosition < users.size() ? users.get(childPosition).getId() : -1;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    // Reuses the recycled view when the list provides one; every field is set again below, so no
    // old values remain.
    View v = convertView != null ? convertView
        : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_group_layout, parent, false);
    ElementCodec group = groups.get(groupPosition);
    ((TextView) v.findViewById(R.id.contactListGroupLayoutName)).setText(group.getName());
    ViewUtils.setTextSize((TextView) v.findViewById(R.id.contactListGroupLayoutName), ScreenUtils.getGroupTextSize());
    // Unlike users(), this loop keeps deleted and offline members and ignores hideOffline. For
    // example, three resolvable members with one online give "1/3".
    int online = 0;
    ArrayList<Element> all = new ArrayList<Element>();
    JSONArray members = group.toJson().optJSONArray("members");
    for (int i = 0; members != null && i < members.length(); i++) {
      ElementCodec el = ChannelElementFactory.create(members.optInt(i), 2);
      if (el instanceof Element) {
        all.add((Element) el);
        if (((Element) el).isOnline())
          online++;
      }
    }
    ((TextView) v.findViewById(R.id.contactListGroupLayoutCount)).setText(online + "/" + all.size());
    ((ImageView) v.findViewById(R.id.contactListGroupLayoutExpandImg)).setImageDrawable(
        ResourceUtils.getDrawable(isExpanded ? "@drawable;vmg_contact_group_down" : "@drawable;vmg_contact_group_right"));
    View menu = v.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
    // The menu's tag is the group object itself, not an id.
    menu.setTag(group);
    menu.setOnClickListener(groupListener);
    return v;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    View v = convertView != null ? convertView
        : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
    // childPosition indexes the filtered list, matching getChildrenCount.
    Element user = users(groupPosition).get(childPosition);
    int groupId = groups.get(groupPosition).getId();
    // For example, user 12 in group 4 gives "12;4". The row and the menu both carry this tag.
    String rowTag = user.getId() + ";" + groupId;
    TextView name = v.findViewById(R.id.ContactsUserName);
    name.setText(ElementTitles.getDisplayName(user));
    ViewUtils.setTextSize(name, ScreenUtils.getMainTextSize());
    // Color.parseColor throws IllegalArgumentException if the returned string is not a colour.
    name.setTextColor(Color.parseColor(ElementCodec.getTextColor(user)));
    // The name, photo and unread badge carry only the user id, so their listeners get no group.
    name.setTag(user.getId());
    name.setOnLongClickListener(noteListener);
    TextView company = v.findViewById(R.id.ContactsUserCompany);
    company.setText(user.getStatusInfo() == null ? "" : user.getStatusInfo().text);
    ViewUtils.setTextSize(company, ScreenUtils.getSecondaryTextSize());
    ImageView status = v.findViewById(R.id.ContactsUserStatus);
    // Every row gets the same icon; only its visibility depends on the user.
    status.setImageDrawable(ResourceUtils.getDrawable(Element.getStatusIconSpec()));
    status.setVisibility(user.isOnline() ? View.VISIBLE : View.GONE);
    ImageView photo = v.findViewById(R.id.ContactsUserPhoto);
    photo.setImageDrawable(ElementCodec.getIcon(user));
    photo.setTag(user.getId());
    photo.setOnClickListener(infoListener);
    // Shown when getMarkCount(3) is positive.
    v.findViewById(R.id.ContactsUserAlarmAnimationImg).setVisibility(user.getMarkCount(3) > 0 ? View.VISIBLE : View.GONE);
    v.findViewById(R.id.ContactsUserTypingAnimationImg).setVisibility(user.isTyping() ? View.VISIBLE : View.GONE);
    // Always hidden in this list.
    v.findViewById(R.id.ContactsUserInContactsStatusLayout).setVisibility(View.GONE);
    // The text is set even when the count is 0, but the badge is then hidden.
    int unread = user.getMarkCount(1);
    View unreadLayout = v.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
    ((TextView) v.findViewById(R.id.ContactsUserUnreadMsgsAnimationText)).setText(String.valueOf(unread));
    unreadLayout.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    unreadLayout.setTag(user.getId());
    unreadLayout.setOnClickListener(messageListener);
    View row = v.findViewById(R.id.ContactsUserOrgLayout);
    row.setTag(rowTag);
    // The row and the menu both go to userListener with the same tag, so only the view passed to
    // the listener tells them apart.
    row.setOnClickListener(userListener);
    View menu = v.findViewById(R.id.ContactsUserMenuImgBtnLayout);
    menu.setTag(rowTag);
    menu.setOnClickListener(userListener);
    // There is no divider under the last user of a group.
    v.findViewById(R.id.contactListUserInfoDivider).setVisibility(isLastChild ? View.GONE : View.VISIBLE);
    return v;
  }
}
