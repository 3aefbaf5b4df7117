/*
 * Adapts a list of ContactItem entries into contact rows. Each row shows a photo, an online-status
 * icon, an in-contacts mark, a name, a company line and a menu button; a more-button row shows a
 * bold "more" label in place of the name. For each row, getView looks up a live Element through
 * ChannelElementFactory unless the item is a more button or external. When that element is found,
 * its online state, user id, display name, photo and text colour are used in place of the item's
 * own fields. Photos are read from the shared photoCache by photo key and otherwise built with
 * ElementCodec.createAvatar, and cacheable results are stored back under a lock on the map. Tags
 * and listeners are set on every bind, not only when the row is created.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.about.ScreenUtils;
import app.badge.BackgroundUtils;
import app.badge.ElementTitles;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import app.elements.ChannelElementFactory;
import elements.Element;
import elements.ElementCodec;
import core.AppState;
import app.core.ElementId;
import app.session.UserSession;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

public class ContactListAdapter extends ArrayAdapter {
    /**
     * Shared by every instance and every row. It is loaded on first need by loadStatusDrawable and
     * reused after that.
     */
    private static Drawable statusDrawable = null;

    /**
     * Child views of one row, looked up once at inflation and kept as the row's tag. A field is
     * null when the layout lacks that id.
     */
    public static final class ContactViewHolder {
        LinearLayout contactListLayout;
        LinearLayout contactInfoLayout;
        LinearLayout contactInfoDivider;
        LinearLayout orgLayout;
        TextView userName;
        TextView userCompany;
        ImageView userPhoto;
        ImageView userStatus;
        ImageView alarmAnimationImage;
        ImageView typingAnimationImage;
        RelativeLayout inContactsStatusLayout;
        ImageView inContactsStatusImage;
        RelativeLayout menuButtonLayout;
        ImageView menuButton;
        TextView unreadMsgsText;
        RelativeLayout unreadMsgsLayout;
    }

    private BaseActivity activity;
    private List<ContactItem> contacts;
    /**
     * Photo drawables keyed by photo key, supplied by the caller. Each read and write is
     * synchronized on the map.
     */
    private HashMap<String, Drawable> photoCache;
    /**
     * photoClickListener handles the photo, status icon, name, org layout and info layout.
     * statusClickListener handles the in-contacts mark, and menuClickListener the menu button. In
     * every case the view's tag carries the ContactItem.
     */
    private View.OnClickListener menuClickListener, photoClickListener, statusClickListener;
    private View.OnLongClickListener longClickListener;

    private void loadStatusDrawable() {
        if (statusDrawable == null)
            statusDrawable = ResourceUtils.getDrawable(Element.getStatusIconSpec());
    }

    public ContactListAdapter(BaseActivity activity, List<ContactItem> contacts,
                              HashMap<String, Drawable> photoCache,
                              View.OnClickListener menuClickListener, View.OnClickListener photoClickListener,
                              View.OnClickListener statusClickListener, View.OnLongClickListener longClickListener) {
        super(activity, R.layout.contactlist_user_layout);
        this.contacts = contacts;
        this.activity = activity;
        this.photoCache = photoCache;
        this.menuClickListener = menuClickListener;
        this.photoClickListener = photoClickListener;
        this.statusClickListener = statusClickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * Used for the more button to undo margins that TextMarginHelper.applyMargins may have set
     * while the row showed a contact. It does nothing unless both views exist, and the casts
     * assume LinearLayout parents.
     */
    public void clearMargins(TextView userNameTextV, TextView userCompanyTextV) {
        if (userNameTextV != null && userCompanyTextV != null) {
            LinearLayout.LayoutParams userNameParams = (LinearLayout.LayoutParams) userNameTextV.getLayoutParams();
            LinearLayout.LayoutParams userCompanyParams = (LinearLayout.LayoutParams) userCompanyTextV.getLayoutParams();
            userNameParams.setMargins(0, 0, 0, 0);
            userNameTextV.setLayoutParams(userNameParams);
            userCompanyParams.setMargins(0, 0, 0, 0);
            userCompanyTextV.setLayoutParams(userCompanyParams);
        }
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list shows no rows instead of failing.
        return (contacts == null ? 0 : contacts.size());
    }

    @Override
    public Object getItem(int position) {
        return (contacts == null ? null : contacts.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItem it = (ContactItem) getItem(position);
        if (it == null)
            return convertView;
        ContactViewHolder holder;

        // Marks the final row so its divider can be hidden.
        boolean isLast = (position == getCount() - 1);
        View v = convertView;

        if (convertView == null) {
            v = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
            holder = new ContactViewHolder();
            holder.userName = v.findViewById(R.id.ContactsUserName);
            holder.userCompany = v.findViewById(R.id.ContactsUserCompany);
            holder.userPhoto = v.findViewById(R.id.ContactsUserPhoto);
            holder.userStatus = v.findViewById(R.id.ContactsUserStatus);
            holder.alarmAnimationImage = v.findViewById(R.id.ContactsUserAlarmAnimationImg);
            holder.typingAnimationImage = v.findViewById(R.id.ContactsUserTypingAnimationImg);
            holder.inContactsStatusLayout = v.findViewById(R.id.ContactsUserInContactsStatusLayout);
            holder.inContactsStatusImage = v.findViewById(R.id.ContactsUserInContactsStatusImage);
            holder.unreadMsgsText = v.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            holder.unreadMsgsLayout = v.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
            holder.contactListLayout = v.findViewById(R.id.contactListUserLayout);
            holder.contactInfoLayout = v.findViewById(R.id.contactListUserInfoLayout);
            holder.contactInfoDivider = v.findViewById(R.id.contactListUserInfoDivider);
            holder.orgLayout = v.findViewById(R.id.ContactsUserOrgLayout);
            holder.menuButtonLayout = v.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            holder.menuButton = v.findViewById(R.id.ContactsUserMenuImgBtn);

            v.setTag(holder);
        } else
            holder = (ContactViewHolder) v.getTag();

        boolean isMoreButton = it.isMoreButton;

        // No element is looked up for more buttons or external items, so el is null for them. It
        // is also null when the factory finds nothing.
        Element el = ((it.isMoreButton || it.isExternal) ? null
                : (Element) ChannelElementFactory.find(it.userId, it.type, it.name));
        // Online state comes from el.isOnline() when an element exists, and from it.isOnline for
        // an external item. Any other case, such as a more button or a lookup that returned null,
        // counts as offline.
        boolean available = (el != null ? el.isOnline() : (!isMoreButton && it.isExternal ? it.isOnline : false));

        // The status icon is shown only for an online row. Its tag and listener are refreshed so a
        // click reports the current item.
        if (holder.userStatus != null) {
            boolean statusIsVisible = false;
            if (available) {
                loadStatusDrawable();
                holder.userStatus.setImageDrawable(statusDrawable);
                holder.userStatus.setTag(it);
                holder.userStatus.setOnClickListener(photoClickListener);
                statusIsVisible = true;
            }
            holder.userStatus.setVisibility(statusIsVisible ? View.VISIBLE : View.GONE);
        }

        // анимация
        if (holder.alarmAnimationImage != null)
            holder.alarmAnimationImage.setVisibility(View.GONE);
        if (holder.typingAnimationImage != null)
            holder.typingAnimationImage.setVisibility(View.GONE);

        // The typing, alarm and unread indicators are always hidden here. They are reset on every
        // bind so a recycled row never keeps one from before.
        if (holder.unreadMsgsText != null)
            holder.unreadMsgsText.setVisibility(View.GONE);
        if (holder.unreadMsgsLayout != null)
            holder.unreadMsgsLayout.setVisibility(View.GONE);

        // A more button keeps uid -1 and anyPerson false. Otherwise anyPerson is true only when
        // the row's user differs from the session's current user.
        int uid = -1;
        boolean anyPerson = false;

        if (!isMoreButton) {
            uid = (el != null ? el.getUserId() : it.userId);
            anyPerson = (uid != UserSession.getCurrentUserId());
        }

        if (holder.inContactsStatusLayout != null && holder.inContactsStatusImage != null) {
            // The mark appears only when marks are not hidden globally, the row is another user,
            // and that user is offline. This means the online icon and the mark never show
            // together: an online contact gets the status icon and no mark.
            boolean inContactsStatusIsVisible = !AppState.isContactMarksHidden() && anyPerson && !available;
            if (inContactsStatusIsVisible) {
                // The drawable spec selects the checked or the unchecked icon depending on whether
                // uid is in the contacts.
                String drName = String.format("@drawable;vmg_empty_scale=2f;%s",
                        (Element.isInContacts(uid) ? "vmg_check_in_contacts" : "vmg_check_not_in_contacts"));
                holder.inContactsStatusImage.setImageDrawable(ResourceUtils.getDrawable(drName));
            }

            holder.inContactsStatusImage.setVisibility(inContactsStatusIsVisible ? View.VISIBLE : View.GONE);
            holder.inContactsStatusLayout.setVisibility(inContactsStatusIsVisible ? View.VISIBLE : View.GONE);

            // Tags and listeners are set even while the mark is hidden, so they are ready when a
            // later bind shows it.
            holder.inContactsStatusImage.setTag(it);
            holder.inContactsStatusLayout.setTag(it);

            holder.inContactsStatusLayout.setOnClickListener(statusClickListener);
            holder.inContactsStatusImage.setOnClickListener(statusClickListener);
        }

        if (holder.menuButton != null) {
            holder.menuButton.setTag(it);
            // On a more button the listener is removed as well as hidden, so a recycled view
            // cannot open a contact menu.
            holder.menuButton.setOnClickListener(isMoreButton ? null : menuClickListener);
            holder.menuButton.setVisibility(isMoreButton ? View.GONE : View.VISIBLE);
        }

        if (holder.menuButtonLayout != null) {
            holder.menuButtonLayout.setTag(it);
            holder.menuButtonLayout.setOnClickListener(isMoreButton ? null : menuClickListener);
            holder.menuButtonLayout.setVisibility(isMoreButton ? View.GONE : View.VISIBLE);
        }

        if (holder.userPhoto != null) {
            if (isMoreButton)
                holder.userPhoto.setVisibility(View.GONE);
            else {
                // The cache is tried first. A null or empty key skips it and leaves dr null.
                String imageKey = it.photoKey;
                Drawable dr = null;
                if (photoCache != null && imageKey != null && imageKey.length() > 0) {
                    synchronized (photoCache) {
                        dr = photoCache.get(imageKey);
                    }
                }

                // The file name and photo data come from the element when there is one. Otherwise
                // the item's photoFileName is used with null data; an ElementId built from the
                // item's type and user id is passed either way.
                if (dr == null) {
                    String fileName = (el != null ? el.getPhotoFileName() : it.photoFileName);
                    ElementCodec.ImageResult result = ElementCodec.createAvatar(imageKey, true,
                            true, null, (el != null ? el.getPhotoData() : null), fileName,
                            new ElementId(it.type, it.userId));
                    dr = result.drawable;
                    if (result.cacheable && photoCache != null) {
                        synchronized (photoCache) {
                            photoCache.put(imageKey, dr);
                        }
                    }
                }
                holder.userPhoto.setImageDrawable(dr);
                holder.userPhoto.setTag(it);
                holder.userPhoto.setOnClickListener(photoClickListener);
                holder.userPhoto.setVisibility(View.VISIBLE);
            }
        }

        if (holder.orgLayout != null) {
            holder.orgLayout.setGravity(isMoreButton ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            holder.orgLayout.setTag(it);
            holder.orgLayout.setOnClickListener(photoClickListener);
            holder.orgLayout.setOnLongClickListener(isMoreButton ? null : longClickListener);
        }

        // White is used for the more button. Otherwise the colour comes from
        // ElementCodec.getTextColor, which receives a null el for external items.
        String userTextColor = (isMoreButton ? "#FFFFFF" : ElementCodec.getTextColor(el));

        if (holder.userName != null) {
            // Clears any bubble that a previous more-button bind left on this recycled view before
            // the text is set.
            BackgroundUtils.setBackground(holder.userName, null);

            ViewUtils.applyFont(holder.userName, activity);
            ViewUtils.setTextSize(holder.userName, ScreenUtils.getMainTextSize());

            String userNameStr;
            // Styled as a button: bold, bubble background, and padding of 20 dp horizontally and 5
            // dp vertically with pd = dpToPx(5).
            if (isMoreButton) {
                userNameStr = "Ещё";
                // показать как кнопку
                holder.userName.setTypeface(holder.userName.getTypeface(), Typeface.BOLD);
                holder.userName.setText(userNameStr);
                Drawable bubble = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (bubble != null)
                    BackgroundUtils.setBackground(holder.userName, bubble);

                int pd = ViewUtils.dpToPx(5, activity);
                holder.userName.setPadding(pd * 4, pd, pd * 4, pd);
            }
            else {
                // The element's display name is preferred over the name stored on the item.
                userNameStr = (el != null ? ElementTitles.getDisplayName(el) : it.name);
                holder.userName.setText(userNameStr);
                holder.userName.setPadding(0, 0, 0, 0);
            }

            holder.userName.setTextColor(Color.parseColor(userTextColor));

            holder.userName.setTag(it);
            holder.userName.setOnClickListener(photoClickListener);
            holder.userName.setOnLongClickListener(isMoreButton ? null : longClickListener);
        }

        if (holder.userCompany != null) {
            // Cleared and hidden for the more button, so no company from a previous contact
            // remains.
            if (isMoreButton) {
                holder.userCompany.setText("");
                holder.userCompany.setVisibility(View.GONE);
            } else {
                ViewUtils.applyFont(holder.userCompany, activity);
                ViewUtils.setTextSize(holder.userCompany, ScreenUtils.getSecondaryTextSize());
                holder.userCompany.setText(it.company);
                holder.userCompany.setTextColor(Color.parseColor(userTextColor));
                holder.userCompany.setVisibility(View.VISIBLE);
            }

        }

        // The divider is hidden on the last row so the list does not end with a line.
        if (holder.contactInfoDivider != null)
            holder.contactInfoDivider.setVisibility(isLast ? View.GONE : View.VISIBLE);

        if (holder.contactListLayout != null)
            holder.contactListLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));

        if (holder.contactInfoLayout != null) {
            if (isMoreButton)
                holder.contactInfoLayout.setPadding(0, 0, 0, 0);
            else {
                // Contact rows get 10 dp of left padding; the more button gets none so it can sit
                // centred.
                int leftMargin = ViewUtils.dpToPx(10, activity);
                holder.contactInfoLayout.setPadding(leftMargin, 0, 0, 0);
            }

            holder.contactInfoLayout.setTag(it);
            holder.contactInfoLayout.setOnClickListener(photoClickListener);
            holder.contactInfoLayout.setOnLongClickListener(isMoreButton ? null : longClickListener);
        }

        // Contacts get the helper's margins, and the more button has them cleared, so a recycled
        // row never keeps the other kind's spacing.
        if (!isMoreButton)
            TextMarginHelper.applyMargins(holder.contactInfoLayout, holder.userName, holder.userCompany);
        else
            clearMargins(holder.userName, holder.userCompany);

        return v;
    }

}
