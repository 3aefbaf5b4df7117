/*
 * Adapts a list of ApplicationItem entries into list rows. Each row shows either an application
 * entry (icon, name, optional parent name and a separator line) or a single centred "more" button.
 * getView inflates a row once, keeps its child views in a ViewHolder stored as the row's tag, and
 * then calls bindView to refill every child from the item on each call. Icons come from the item's
 * own element if it has one, otherwise from the caller's imageCache by image key, otherwise from
 * an element found through ChannelElementFactory. A cacheable result from that last path is
 * written back into imageCache and imageKeys. Each access to either map is synchronized on the map
 * itself, so the maps can be shared with other code that locks the same objects.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.badge.BackgroundUtils;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import app.about.ScreenUtils;
import app.elements.ChannelElementFactory;
import elements.ElementCodec;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

public class ApplicationListAdapter extends BaseMessageAdapter {
    /**
     * Child views of one inflated row, looked up once and reused while the row is recycled. Any
     * field is null when the layout has no view with that id, so bindView checks each one before
     * using it.
     */
    public static final class ViewHolder {
        ImageView icon;
        LinearLayout moreLayout;
        TextView moreText;
        LinearLayout textLayout;
        TextView name;
        TextView parentName;
        LinearLayout mainLayout;
        LinearLayout clickLayout;
        LinearLayout bottomLine;
    }

    private final Activity activity;
    private List<ApplicationItem> applications;
    /**
     * Drawables keyed by image key, supplied by the caller. They are read and written only inside
     * a synchronized block on this map.
     */
    private HashMap<String, Drawable> imageCache;
    /**
     * Records the image key stored for each element that bindView built itself. It is filled only
     * when that element's image result is cacheable.
     */
    private HashMap<ElementCodec, String> imageKeys;
    /**
     * Attached once per inflated row in getView. The clicked view's tag holds the bound
     * ApplicationItem, so a listener can tell which entry was clicked.
     */
    View.OnClickListener itemClickListener, iconClickListener;

    public ApplicationListAdapter(Activity activity,
                                  List<ApplicationItem> applications,
                                  View.OnClickListener itemClickListener,
                                  View.OnClickListener iconClickListener,
                                  HashMap<String, Drawable> imageCache,
                                  HashMap<ElementCodec, String> imageKeys) {
        super(activity, R.layout.one_application_item_layout);
        this.activity = activity;
        this.applications = applications;
        this.itemClickListener = itemClickListener;
        this.iconClickListener = iconClickListener;
        this.imageCache = imageCache;
        this.imageKeys = imageKeys;
    }

    /**
     * Reports every row, including the more button, as enabled so the list treats all of them as
     * clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        // The list passed to the constructor must be non-null, since its size is read directly.
        return applications.size();
    }

    @Override
    public Object getItem(int position) {
        return applications.get(position);
    }

    /**
     * Sets only the left margin and zeroes top, right and bottom. The cast assumes the view's
     * parent is a LinearLayout, because layout params take their type from the parent.
     */
    private void setLeftMargin(LinearLayout layout, int margin) {
        if (layout != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
            if (lp != null)
                lp.setMargins(margin, 0, 0, 0);
        }
    }

    /**
     * Rebinds a holder that may still show the previous item, so most views get their visibility,
     * tag or gravity set on both the item path and the more-button path.
     */
    private void bindView(ViewHolder holder, ApplicationItem item) {
        boolean isMoreButton = item.isMoreButton;

        // Left offset for the separator line. It stays 0 unless the row is a normal entry with an
        // icon view; in that case it takes the icon box width, and dpToPx(1) plus dpToPx(10) are
        // added below.
        int bottomLineMargin = 0;
        if (holder.icon != null) {
            if (!isMoreButton) {
                bottomLineMargin = ResourceUtils.getIconBox().width;
                ViewUtils.setSize(holder.icon, bottomLineMargin, ResourceUtils.getIconBox().height);
                holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

                // Lookup order: the item's own element (its getImage(null) result, never cached
                // here), then imageCache by the item's key, then a newly found element.
                Drawable dr = null;
                if (item.getElement() != null)
                    dr = item.getElement().getImage(null).drawable;
                else {
                    String imageKey = item.getImageKey();
                    // A null or empty key skips the cache read, which leaves dr null so the image
                    // is built below.
                    if (imageCache != null && imageKey != null && imageKey.length() > 0) {
                        synchronized (imageCache) {
                            dr = imageCache.get(imageKey);
                        }
                    }

                    if (dr == null) {
                        // The element is found by user id, type and name, and receives the key.
                        // Only a cacheable result is stored, so a non-cacheable drawable is
                        // rebuilt on every bind.
                        ElementCodec el = ChannelElementFactory.find(item.getUserId(), item.getType(), item.getName());
                        ElementCodec.ImageResult result = el.getImage(imageKey);
                        dr = result.drawable;
                        if (result.cacheable) {
                            if (imageCache != null) {
                                synchronized (imageCache) {
                                    imageCache.put(imageKey, dr);
                                }
                            }
                            if (imageKeys != null) {
                                synchronized (imageKeys) {
                                    imageKeys.put(el, imageKey);
                                }
                            }
                        }
                    }
                }
                holder.icon.setImageDrawable(dr);
                // The icon's tag carries the item to iconClickListener.
                holder.icon.setTag(item);
                holder.icon.setVisibility(View.VISIBLE);
            }
            else
                holder.icon.setVisibility(View.GONE);
        }

        if (holder.mainLayout != null) {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.clickLayout != null) {
            // A more button is centred in both directions; an entry is only centred vertically, so
            // its icon and text start at the left.
            holder.clickLayout.setGravity(isMoreButton ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            holder.clickLayout.setTag(item);
        }

        if (holder.moreLayout != null) {
            holder.moreLayout.setGravity(Gravity.CENTER);
            holder.moreLayout.setVisibility(isMoreButton ? View.VISIBLE : View.GONE);
        }

        if (holder.moreText != null) {
            // Button styling is applied only for the more button. Bold is added on top of the
            // current typeface. With pd = dpToPx(5), the padding is 20 dp left and right and 5 dp
            // top and bottom.
            if( isMoreButton ) {
                ViewUtils.applyFont(holder.moreText, activity);
                ViewUtils.setTextSize(holder.moreText, ScreenUtils.getMainTextSize());

                holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
                holder.moreText.setText("Ещё");
                Drawable bubble = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (bubble != null)
                    BackgroundUtils.setBackground(holder.moreText, bubble);

                int pd = ViewUtils.dpToPx(5, activity);
                holder.moreText.setPadding(pd * 4, pd, pd * 4, pd);

                holder.moreText.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }

        if (holder.textLayout != null)
            holder.textLayout.setVisibility(isMoreButton ? View.GONE : View.VISIBLE);

        if (holder.name != null) {
            if (!isMoreButton) {
                // Drops any background and padding so the name shows as plain text.
                BackgroundUtils.setBackground(holder.name, null);

                ViewUtils.applyFont(holder.name, activity);
                ViewUtils.setTextSize(holder.name, ScreenUtils.getMainTextSize());

                String textColor = (isMoreButton ? "#FFFFFF" : "#000000");
                holder.name.setText(item.getName());
                holder.name.setPadding(0, 0, 0, 0);
                holder.name.setTextColor(Color.parseColor(textColor));
            }

            // Visibility is set on both paths, so a recycled more-button row reveals the name
            // again when it is bound to an entry.
            holder.name.setVisibility(isMoreButton ? View.GONE : View.VISIBLE);
        }

        if (holder.parentName != null) {
            if (isMoreButton)
                holder.parentName.setVisibility(View.GONE);
            else {
                ViewUtils.applySecondaryFont(holder.parentName, activity);
                ViewUtils.setTextSize(holder.parentName, ScreenUtils.getSecondaryTextSize());

                // orDefault turns a null parent name into empty text, so old text from a recycled
                // row is replaced. The view is shown only when the name is non-empty.
                String parentName = item.getParentName();
                String organizationName = StringUtils.orDefault(parentName, "");
                holder.parentName.setText(organizationName);
                holder.parentName.setVisibility((parentName != null && parentName.length() > 0 ? View.VISIBLE : View.GONE));
            }
        }

        if (holder.bottomLine != null) {
            // Shifts the separator right so it starts just after the icon. For example, an icon
            // box 48 px wide gives 48 + dpToPx(1) + dpToPx(10). The line is hidden for the more
            // button anyway.
            bottomLineMargin += ViewUtils.dpToPx(1, activity);
            bottomLineMargin += ViewUtils.dpToPx(10, activity);
            setLeftMargin(holder.bottomLine, bottomLineMargin);
            holder.bottomLine.setVisibility((isMoreButton ? View.GONE : View.VISIBLE));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null item returns convertView as passed in, which may itself be null.
        ApplicationItem item = (ApplicationItem) getItem(position);
        if (item == null)
            return convertView;

        View v = convertView;
        ViewHolder holder;

        if (convertView == null) {
            // Inflated with attachToRoot false, because the list attaches the returned row itself.
            v = BaseActivity.getInflater(activity).inflate(R.layout.one_application_item_layout, parent, false);

            holder = new ViewHolder();

            holder.icon = v.findViewById(R.id.applicationItemImage);
            holder.moreLayout = v.findViewById(R.id.applicationItemMoreLayout);
            holder.moreText = v.findViewById(R.id.applicationItemMoreText);
            holder.textLayout = v.findViewById(R.id.applicationItemTextLayout);
            holder.name = v.findViewById(R.id.applicationItemName);
            holder.parentName = v.findViewById(R.id.applicationItemParentName);
            holder.mainLayout = v.findViewById(R.id.applicationItemMainLayout);
            holder.clickLayout = v.findViewById(R.id.applicationItemClickLayout);
            holder.bottomLine = v.findViewById(R.id.applicationItemBottomLine);

            // Listeners are bound only when the row is created because they are the same for every
            // item. The per-item data reaches them through the tags set in bindView.
            if (itemClickListener != null && holder.clickLayout != null) {
                holder.clickLayout.setOnClickListener(itemClickListener);
            }

            if (iconClickListener != null && holder.icon != null)
                holder.icon.setOnClickListener(iconClickListener);

            v.setTag(holder);
        } else
            holder = (ViewHolder) v.getTag();

        bindView(holder, item);
        return v;
    }
}
