/*
 * Builds the rows of a list of blocked elements for a ListView-style adapter view. getView
 * inflates blacklist_user_layout once per row, keeps its child views in a BlacklistUserHolder
 * stored as the row's tag, and fills in the avatar icon and display name on every call. Each
 * clickable child gets the row's ElementCodec as its tag and one of the three listeners passed to
 * the constructor, so a listener learns which item was tapped by reading the clicked view's tag.
 * Row padding and the divider inset are converted from dp on first use and kept in fields.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.about.ScreenUtils;
import app.badge.Logger;
import app.badge.ElementTitles;
import app.badge.ViewUtils;
import elements.Element;
import elements.ElementCodec;
import app.elements.FolderIcons;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

public class BlacklistAdapter extends ArrayAdapter {
    /**
     * Base padding in dp; half of it, 5 dp, becomes the top and bottom padding of every row.
     */
    private static float basePaddingDp = 10.0f;
    private BaseActivity activity;
    private View.OnClickListener avatarClickListener;
    private List<ElementCodec> items;
    private LayoutInflater inflater;
    private View.OnClickListener menuClickListener;
    private View.OnClickListener nameClickListener;
    private int selectedIndex = -1;
    private int highlightIndex = -1;
    /**
     * A value of -1 means not yet converted; getVerticalPadding fills it on first call, and
     * dividerMarginStart below works the same way through getDividerMarginStart.
     */
    private int verticalPadding = -1;
    private int dividerMarginStart = -1;

    public BlacklistAdapter(
            BaseActivity activity,
            List<ElementCodec> items,
            View.OnClickListener avatarClickListener,
            View.OnClickListener nameClickListener,
            View.OnClickListener menuClickListener) {
        // Only the layout resource goes to the superclass; the items live in this class's own
        // list, which is why getCount, getItem and getItemId are overridden to read it.
        super(activity, R.layout.blacklist_user_layout);
        this.items = items;
        this.inflater = BaseActivity.getInflater(activity);
        this.activity = activity;
        this.avatarClickListener = avatarClickListener;
        this.nameClickListener = nameClickListener;
        this.menuClickListener = menuClickListener;
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public boolean hasStableIds() {
        // Ids come from each element's getId, see getItemId.
        return true;
    }

    public int getDividerMarginStart() {
        // Converted once and cached; any later call returns the stored pixel value without
        // converting again.
        if (this.dividerMarginStart < 0) {
            this.dividerMarginStart = ViewUtils.dpToPx(20.0f, this.activity);
        }
        return this.dividerMarginStart;
    }

    public int getVerticalPadding() {
        if (this.verticalPadding < 0) {
            // basePaddingDp * 0.5 gives 10 * 0.5 = 5 dp before conversion to pixels.
            this.verticalPadding =
                    ViewUtils.dpToPx(basePaddingDp * 0.5f, this.activity);
        }
        return this.verticalPadding;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public int getCount() {
        List<ElementCodec> list = this.items;
        // A null list is treated as empty, so the adapter shows no rows instead of failing.
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public Object getItem(int position) {
        List<ElementCodec> list = this.items;
        if (list == null) {
            return null;
        }
        // An out-of-range position throws from List.get; the adapter view only asks for positions
        // below getCount.
        return list.get(position);
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public long getItemId(int position) {
        Object obj = getItem(position);
        // Items that are not Element get id 0, so several such items would share the same id.
        if (obj != null && (obj instanceof Element)) {
            return ((ElementCodec) obj).getId();
        }
        return 0L;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        BlacklistUserHolder holder;
        ElementCodec element = (ElementCodec) getItem(position);
        if (element != null && (element instanceof Element)) {
            // A null convertView means no row is available for reuse, so a new one is inflated and
            // its children are looked up once.
            if (convertView == null) {
                convertView =
                        BaseActivity
                                .getInflater(this.activity)
                                .inflate(R.layout.blacklist_user_layout, parent, false);
                LinearLayout totalLayout =
                        (LinearLayout)
                                convertView.findViewById(R.id.blacklistUserTotalLayout);
                ImageView avatar =
                        (ImageView) convertView.findViewById(R.id.blacklistUserAvatar);
                LinearLayout nameTextLayout =
                        (LinearLayout)
                                convertView.findViewById(R.id.blacklistUserNameTextLayout);
                TextView nameText =
                        (TextView) convertView.findViewById(R.id.blacklistUserNameText);
                RelativeLayout menuImgBtnLayout =
                        (RelativeLayout)
                                convertView.findViewById(
                                        R.id.blacklistUserMenuImgBtnLayout);
                ImageView menuImgBtn =
                        (ImageView) convertView.findViewById(R.id.blacklistUserMenuImgBtn);
                LinearLayout dividerLayout =
                        (LinearLayout)
                                convertView.findViewById(R.id.blacklistUserDividerLayout);
                BlacklistUserHolder newHolder = new BlacklistUserHolder();
                newHolder.totalLayout = totalLayout;
                newHolder.avatar = avatar;
                newHolder.nameTextLayout = nameTextLayout;
                newHolder.nameText = nameText;
                newHolder.menuImgBtnLayout = menuImgBtnLayout;
                newHolder.menuImgBtn = menuImgBtn;
                newHolder.dividerLayout = dividerLayout;
                // The holder rides on the row as its tag so that a recycled row skips the
                // findViewById lookups.
                convertView.setTag(newHolder);
                view = convertView;
                holder = newHolder;
            } else {
                view = convertView;
                holder = (BlacklistUserHolder) convertView.getTag();
            }
            // Each child is null-checked, so a layout variant may leave out any of them and the
            // rest still bind.
            if (holder.avatar != null) {
                Drawable ico = FolderIcons.getIcon((Element) element, true);
                holder.avatar.setImageDrawable(ico);
                // Storing the element on the view is what lets the shared click listener find the
                // tapped item.
                holder.avatar.setTag(element);
                holder.avatar.setOnClickListener(this.avatarClickListener);
            }
            if (holder.nameText != null) {
                ViewUtils.applyFontAndSize(
                        holder.nameText, this.activity, ScreenUtils.getBaseTextSize());
                holder.nameText.setText(ElementTitles.getDisplayName(element));
                // The colour is set on every bind, so a recycled row always shows black text
                // whatever it showed before.
                holder.nameText.setTextColor(Color.parseColor("#000000"));
                holder.nameText.setTag(element);
                holder.nameText.setOnClickListener(this.nameClickListener);
            }
            if (holder.nameTextLayout != null) {
                holder.nameTextLayout.setTag(element);
                // The name layout and the name text share one listener so a tap anywhere in the
                // name area counts.
                holder.nameTextLayout.setOnClickListener(this.nameClickListener);
            }
            if (holder.menuImgBtnLayout != null) {
                holder.menuImgBtnLayout.setTag(element);
                holder.menuImgBtnLayout.setOnClickListener(this.menuClickListener);
            }
            if (holder.menuImgBtn != null) {
                holder.menuImgBtn.setTag(element);
                holder.menuImgBtn.setOnClickListener(this.menuClickListener);
            }
            if (holder.totalLayout != null) {
                // The same pixel padding goes on top and bottom; left and right are zeroed.
                holder.totalLayout.setPadding(
                        0, getVerticalPadding(), 0, getVerticalPadding());
            }
            int count = getCount();
            // The last row has no divider below it
            boolean hasDivider = count > 1 && position != count - 1;
            try {
                if (holder.dividerLayout != null) {
                    holder.dividerLayout.setVisibility(
                            hasDivider ? View.VISIBLE : View.GONE);
                    if (hasDivider) {
                        // Align the divider with the text, past the avatar
                        int margin = getDividerMarginStart();
                        if (holder.avatar != null) {
                            // The avatar is measured here because during binding it may not have
                            // been laid out yet, and its width is needed now.
                            holder.avatar.measure(-2, -2);
                            // For example, an inset of 40 px and an avatar measuring 96 px give a
                            // 136 px start margin.
                            margin += holder.avatar.getMeasuredWidth();
                        }
                        // This cast requires the divider's parent to be a RelativeLayout; if it is
                        // not, the catch below logs the error and the row is still returned.
                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams)
                                        holder.dividerLayout.getLayoutParams();
                        params.setMargins(margin, 0, 0, 0);
                        holder.dividerLayout.setLayoutParams(params);
                    }
                }
            } catch (Exception e) {
                // A failure only skips the divider setup; the bound row is still returned.
                Logger.logException(e);
            }
            return view;
        }
        // Items that are not Element are not bound; the incoming convertView is returned as given.
        return convertView;
    }

    /**
     * Fields are package-private and set once in getView when a new row is inflated.
     */
    public static final class BlacklistUserHolder {
        LinearLayout totalLayout;
        ImageView avatar;
        LinearLayout nameTextLayout;
        TextView nameText;
        RelativeLayout menuImgBtnLayout;
        ImageView menuImgBtn;
        LinearLayout dividerLayout;
    }
}
