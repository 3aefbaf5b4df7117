/*
 * Supplies the rows of a list of ReminderFormatter marks to an Android list view. getView reuses a
 * row when it can, or inflates one and stores a ViewHolder in its tag. It wraps the two
 * OnMarkActionListener callbacks into click listeners bound to that row's mark, then hands
 * everything to the static fillViewForMark. fillViewForMark first splits on mark.moreItem: such a
 * row shows only a tappable action label, while any other row gets its icon, badges, date, texts,
 * reminder, menu button and divider. On Lollipop and later it then shifts the visible text blocks
 * so their baselines line up. createViewHolder and fillViewForMark are public static, so a caller
 * can bind a single row without an adapter instance.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.about.FlagResources;
import app.about.ScreenUtils;
import app.badge.BackgroundUtils;
import app.badge.BadgeAnimations;
import app.badge.DisplayUtils;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import app.badge.Logger;
import core.SystemUtils;
import elements.Element;
import app.elements.FolderElement;
import app.elements.FolderIcons;
import app.favorites.FavoriteStore;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

//-------------------------------------------------------------------------------------------
public class MarkListAdapter extends ArrayAdapter
{
    /**
     * Used as the inflater source in getView and passed to fillViewForMark as the Context for
     * sizes, drawables and display width.
     */
    private final BaseActivity activity;

    //-------------------------------------------------------------------------------------------
    // listener for action on mark
    //-------------------------------------------------------------------------------------------
    public interface OnMarkActionListener
    {
        /**
         * Called with the mark of the row that was tapped, so the receiver gets the data object
         * rather than the view.
         */
        public void onMarkAction(ReminderFormatter mark);
    }

    /**
     * Passed unchanged to every BadgeAnimations.updateTarget call, together with a per-view tag
     * string, when a bell or clock animation is started or stopped.
     */
    private Object alarmKey;

    // list of marks
    //-----------------------------------------------------------------------------------
    private List<ReminderFormatter> marks;

    // listener for mark menu button
    //-----------------------------------------------------------------------------------
    private View.OnClickListener rowClickListener;

    // listener for action on mark
    //-----------------------------------------------------------------------------------
    private OnMarkActionListener markClickListener;

    // listener for click on mark image
    //-----------------------------------------------------------------------------------
    private OnMarkActionListener markMenuListener;

    // listeners for drag&drop operation
    //-------------------------------------------------------------------------------------------
    private View.OnTouchListener rowTouchListener;
    /**
     * Handed to the content layout unchanged. The image, text and reminder views instead get a
     * wrapper that forwards their long press to this listener with the content layout as the view.
     */
    private View.OnLongClickListener rowLongClickListener;
    /**
     * Only the content layout receives this drag listener; the child views get the touch and
     * long-click listeners but not this one.
     */
    private View.OnDragListener rowDragListener;

    //-------------------------------------------------------------------------------------------
    private boolean useTopDate;   // true: show date modification item at bottom

    //-------------------------------------------------------------------------------------------
    public MarkListAdapter(final BaseActivity activity, List<ReminderFormatter> marks, View.OnClickListener rowClickListener,
                           OnMarkActionListener markClickListener, OnMarkActionListener markMenuListener,
                           View.OnTouchListener rowTouchListener, View.OnLongClickListener rowLongClickListener,
                           View.OnDragListener rowDragListener,
                           Object alarmKey, boolean useTopDate)
    {
        // Only the row layout id is given to ArrayAdapter and no object list. getCount and getItem
        // are overridden to read from marks, so ArrayAdapter's own add/remove methods do not
        // change what is shown.
        super(activity, R.layout.one_mark_row_layout);

        this.activity = activity;
        this.rowClickListener = rowClickListener;
        this.markClickListener = markClickListener;
        this.markMenuListener = markMenuListener;

        this.rowTouchListener = rowTouchListener;
        this.rowLongClickListener = rowLongClickListener;
        this.rowDragListener = rowDragListener;

        // Only the list reference is stored. Changes the caller makes to the same list show up at
        // the next getView, provided the caller triggers a refresh such as notifyDataSetChanged.
        this.marks = marks;

        this.alarmKey = alarmKey;

        // Chooses which of the two date views is filled: when true fillViewForMark writes the date
        // into the bottom view and hides the top one; when false it does the reverse.
        this.useTopDate = useTopDate;
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the list view ask isEnabled per position instead of assuming every
        // row is enabled.
        return false;
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public int getCount()
    {
        // The count comes from the marks list given to the constructor, so an empty list gives
        // zero rows and getView is not called.
        return marks.size();
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public Object getItem(int position)
    {
        // A position outside the marks list throws IndexOutOfBoundsException, as List.get does.
        return marks.get(position);
    }

    private boolean isLollipopOrLater()
    {
        // Queried again on each call. getView passes the result into fillViewForMark, which checks
        // the SDK again before each Lollipop-only call.
        boolean lollipopOrLater = SystemUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
        return lollipopOrLater;
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder holder = null;

        int markItemsCount = getCount();

        // An entry may be null in the marks list; such a row is not bound and convertView is
        // returned as it was given.
        final ReminderFormatter mark = (ReminderFormatter)getItem(position);
        if (mark == null)
        {
            return v;
        }

        // With no recycled view, a fresh row is inflated with attachToRoot false, since the list
        // view attaches it itself. Its views are looked up once and kept in the tag, so a later
        // reuse skips findViewById.
        if (v == null)
        {
            v = BaseActivity.getInflater(activity).inflate(R.layout.one_mark_row_layout, parent, false);

            holder = createViewHolder(v);

            v.setTag(holder);
        }
        else
        {
            // A recycled row already carries the ViewHolder that createViewHolder stored when the
            // row was first inflated.
            holder = (ViewHolder)v.getTag();
        }

        // Created anew on every getView call so that each listener captures the mark now shown in
        // this row. A recycled row would otherwise report the mark it showed before. The adapter
        // field is read when the click happens, so a null callback is skipped then.
        View.OnClickListener markClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (MarkListAdapter.this.markClickListener != null)
                {
                    MarkListAdapter.this.markClickListener.onMarkAction(mark);
                }
            }
        };

        // Same per-row binding as above, but it forwards to the image/menu callback.
        // fillViewForMark attaches it to the image layout and the image view.
        View.OnClickListener markMenuListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (MarkListAdapter.this.markMenuListener != null)
                {
                    MarkListAdapter.this.markMenuListener.onMarkAction(mark);
                }
            }
        };

        boolean lollipopOrLater = isLollipopOrLater();

        // Everything needed for binding is passed explicitly, which keeps fillViewForMark static
        // and usable outside this adapter.
        fillViewForMark(activity, mark, holder, position, markItemsCount, marks, markClickListener, markMenuListener,
                        rowTouchListener, rowDragListener, rowLongClickListener, rowClickListener, alarmKey, useTopDate,
                        lollipopOrLater);

        return v;
    }

    //-------------------------------------------------------------------------------------------
    public static String getItemTitle(Element item)
    {
        // A null element yields an empty string rather than null; otherwise the element's own name
        // is returned as is.
        String textVal = "";
        if (item == null)
        {
            return textVal;
        }

        textVal = item.getName();

        return textVal;
    }

    //-------------------------------------------------------------------------------------------
    public static ViewHolder createViewHolder(View v)
    {
        // A null row view gives a null holder; fillViewForMark returns at once for a null holder.
        if (v == null)
        {
            return null;
        }

        // Each field is looked up by id in the row. An id missing from the layout leaves its field
        // null, and fillViewForMark checks most of these fields before using them.
        ViewHolder holder = new ViewHolder();

        holder.actionTextLayout = (LinearLayout)v.findViewById(R.id.oneMarkActionTextLayout);
        holder.actionTextView = (TextView)v.findViewById(R.id.oneMarkActionTextView);

        holder.dateModTextTop = (TextView)v.findViewById(R.id.oneMarkDateModTextTop);
        holder.dateModTextBottom = (TextView)v.findViewById(R.id.oneMarkDateModTextBottom);
        holder.reminderText = (TextView)v.findViewById(R.id.oneMarkReminderText);
        holder.imageView = (ImageView)v.findViewById(R.id.oneMarkImageView);

        holder.favoriteImage = (ImageView)v.findViewById(R.id.oneMarkFavoriteImg);
        holder.flagImage = (ImageView)v.findViewById(R.id.oneMarkFlagImg);
        holder.alarmImage = (ImageView)v.findViewById(R.id.oneMarkAlarmImg);
        holder.alarmAnimationImage = (ImageView)v.findViewById(R.id.oneMarkAlarmAnimationImage);

        holder.reminderImage = (ImageView)v.findViewById(R.id.oneMarkReminderImg);
        holder.reminderLayout = (LinearLayout)v.findViewById(R.id.oneMarkReminderLayout);
        holder.textView = (TextView)v.findViewById(R.id.oneMarkTextView);
        holder.elementTextView = (TextView)v.findViewById(R.id.oneMarkElementTextView);
        holder.menuBtnLayout = (RelativeLayout)v.findViewById(R.id.oneMarkMenuBtnLayout);
        holder.menuButton = (ImageView)v.findViewById(R.id.oneMarkMenuBtn);
        holder.totalLayout = (LinearLayout)v.findViewById(R.id.oneMarkTotalLayout);
        holder.contentLayout = (LinearLayout)v.findViewById(R.id.oneMarkContentLayout);
        holder.imageLayout = (RelativeLayout)v.findViewById(R.id.oneMarkImageRelativeLay);

        holder.elementScrollView = (HorizontalScrollView)v.findViewById(R.id.oneMarkElementScrollView);

        holder.bottomLineLayout = (LinearLayout)v.findViewById(R.id.oneMarkBottomLineLayout);
        holder.bottomLineTopColor = (ImageView)v.findViewById(R.id.oneMarkBottomLineTopColor);
        holder.bottomLineBottomColor = (ImageView)v.findViewById(R.id.oneMarkBottomLineBottomColor);

        holder.allTextParentLayout = (RelativeLayout)v.findViewById(R.id.oneMarkAllTextParentLayout);

        return holder;
    }

    //-------------------------------------------------------------------------------------------
    // align target to bottom of anchor image, centered horizontally
    //-------------------------------------------------------------------------------------------
    public static void alignBelowAndCenter(ImageView target, ImageView anchor)
    {
        // Either view missing leaves the layout untouched.
        if ((target == null) || (anchor == null))
        {
            return;
        }

        // Both views are measured here so their sizes are known even before the first layout pass
        // has run.
        anchor.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int anchorHeight = anchor.getMeasuredHeight();
        int anchorWidth = anchor.getMeasuredWidth();

        target.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int targetHeight = target.getMeasuredHeight();
        int targetWidth = target.getMeasuredWidth();

        // Half the width difference centres the target horizontally. For example, a 60×60 anchor
        // and a 20×30 target give a left margin of (60−20)/2 = 20.
        int leftMargin = (anchorWidth - targetWidth)/2;

        // The height difference is applied as the top margin, so the target's bottom edge lines up
        // with the anchor's bottom edge: in the same example 60−30 = 30. A target larger than the
        // anchor gets negative margins.
        int bottomMargin = anchorHeight - targetHeight;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)target.getLayoutParams();
        // The right and bottom margins are cleared. The cast assumes the target sits inside a
        // RelativeLayout; any other parent would throw ClassCastException.
        params.setMargins(leftMargin, bottomMargin, 0, 0);
        target.setLayoutParams(params);
    }

    //-------------------------------------------------------------------------------------------
    // return width of square (layout)
    //-------------------------------------------------------------------------------------------
    public static int sizeLayoutToImage(Context context, RelativeLayout layout, ImageView image)
    {
        // Returns 0 without resizing when either view is missing. The caller then adds only the
        // fixed offset to its group width.
        if ((layout == null) || (image == null))
        {
            return 0;
        }

        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();

        // The image's natural size is measured so the square can be computed before layout.
        image.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int imageHeight = image.getMeasuredHeight();
        int imageWidth = image.getMeasuredWidth();

        ViewUtils.dpToPx(5.0f, context);

        // The square side is the image diagonal, rounded so the result is always even. For a 30×40
        // image: sqrt(900+1600) = 50, halved to 25, +1 = 26, doubled = 52. A rotated image then
        // still fits inside the square.
        int diagSize = ((int)(Math.sqrt(imageHeight*imageHeight + imageWidth*imageWidth) * 0.5d) + 1) * 2;

        // Height and width are set to the same value, so the layout becomes a square.
        layoutParams.height = diagSize;
        layoutParams.width = layoutParams.height;

        layout.setLayoutParams(layoutParams);

        // The side length is returned. fillViewForMark uses it as the width of the icon group when
        // it indents the bottom line.
        return layoutParams.width;
    }

    //-------------------------------------------------------------------------------------------
    // static method for fill view for mark
    //-------------------------------------------------------------------------------------------
    public static void fillViewForMark(Context context, ReminderFormatter mark, ViewHolder holder, int position, int markItemsCount,
                                       List<ReminderFormatter> marks,
                                       View.OnClickListener markClickListener, View.OnClickListener markMenuListener,
                                       View.OnTouchListener rowTouchListener, View.OnDragListener rowDragListener,
                                       View.OnLongClickListener rowLongClickListener,
                                       View.OnClickListener rowClickListener, Object alarmKey, boolean useTopDate,
                                       boolean lollipopOrLater)
    {
        Logger.debug("MLAFVFM", "fillViewForMark>");

        // With no holder or no mark nothing is bound. The exit log line below is then not written.
        if ((holder == null) || (mark == null))
        {
            return;
        }

        // One colour is read once and used as the background of the action layout, the content
        // layout and the total layout, so all parts of a row match.
        int markColor = mark.getColor();

        // this is more in list
        //-----------------------------------------------------------------------------------
        boolean thisIsMarkItem = mark.moreItem;

        // action text layout - parent for action text view
        //-----------------------------------------------------------------------------------
        if (holder.actionTextLayout != null)
        {
            // A moreItem row shows only this layout. It is GONE for every other row, so a recycled
            // row never keeps the action label.
            holder.actionTextLayout.setVisibility(thisIsMarkItem ? View.VISIBLE : View.GONE);

            if (thisIsMarkItem)
            {
                holder.actionTextLayout.setTag(mark);
                holder.actionTextLayout.setOnClickListener(markClickListener);
                holder.actionTextLayout.setBackgroundColor(markColor);
            }
        }

        // action text view
        //-----------------------------------------------------------------------------------
        if ((holder.actionTextView != null) && thisIsMarkItem)
        {
            ViewUtils.prepareView(holder.actionTextView, context);
            ViewUtils.setTextSize(holder.actionTextView, ScreenUtils.getTextSize());
            holder.actionTextView.setTypeface(holder.actionTextView.getTypeface(), Typeface.BOLD);
            // The action row always shows this fixed label text, in bold and white on the rounded
            // drawable.
            holder.actionTextView.setText("Ещё");

            Drawable drawable = ResourceUtils.getDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);
            if (drawable != null)
            {
                BackgroundUtils.setBackground(holder.actionTextView, drawable);
            }

            // The value ViewUtils.dpToPx returns for 5 dp is the base padding unit. For example 10
            // px gives 40 px left and right and 10 px top and bottom.
            int sinusOffset = ViewUtils.dpToPx(5.0f, context);

            holder.actionTextView.setPadding(4*sinusOffset, sinusOffset, 4*sinusOffset, sinusOffset);

            holder.actionTextView.setTextColor(Color.parseColor("#FFFFFF"));
            holder.actionTextView.setTag(mark);
            holder.actionTextView.setOnClickListener(markClickListener);
        }

        // content layout
        //-----------------------------------------------------------------------------------
        final LinearLayout contentLayout = holder.contentLayout;
        if (contentLayout != null)
        {
            // A moreItem row hides the whole content area. Its listeners are left as they were,
            // because the row is not visible.
            if (thisIsMarkItem)
            {
                contentLayout.setVisibility(View.GONE);
            }
            else
            {
                // The mark is kept in the tag and the per-row listener is attached. Drag-and-drop
                // listeners are attached only when the caller supplied them.
                contentLayout.setTag(mark);
                contentLayout.setOnClickListener(markClickListener);
                contentLayout.setBackgroundColor(markColor);

                // for drag&drop operation
                //-------------------------------------------------------------------------------------------
                if (rowTouchListener != null)
                {
                    contentLayout.setOnTouchListener(rowTouchListener);
                }

                if (rowDragListener != null)
                {
                    contentLayout.setOnDragListener(rowDragListener);
                }

                if (rowLongClickListener != null)
                {
                    contentLayout.setOnLongClickListener(rowLongClickListener);
                }

                // Made visible last, so a recycled row that was a moreItem row before becomes
                // visible again.
                contentLayout.setVisibility(View.VISIBLE);
            }
        }

        // all next option for mark objects, irrespective folder or not folder
        //-----------------------------------------------------------------------------------
        View.OnLongClickListener longClickListener = new View.OnLongClickListener()
        {
            // Forwards a long press on any child to the row listener with contentLayout as the
            // view. The drag then always starts from the whole content row, whichever child was
            // pressed. With no row listener the press is not consumed.
            @Override
            public boolean onLongClick(View v)
            {
                return ((rowLongClickListener != null) ? rowLongClickListener.onLongClick(contentLayout) : false);
            }
        };

        boolean isFolder = mark.folder;
        // The reminder state drives several branches below. A negative value means inactive: grey
        // bell, no reminder line. A value above 0 starts the bell animation. Exactly 1 shows the
        // clock animation on folders.
        int reminderState = mark.getReminderState();

        // image layout
        //-----------------------------------------------------------------------------------
        int groupWidth = 0;
        // All icon work runs only when both the image view and its layout exist. Otherwise
        // groupWidth stays 0 and the bottom line is indented by the fixed offset alone.
        if ((holder.imageView != null) && (holder.imageLayout != null))
        {
            // A moreItem row hides the icon and all three badges, and asks BadgeAnimations to stop
            // the bell.
            if (thisIsMarkItem)
            {
                holder.imageView.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.GONE);

                holder.favoriteImage.setVisibility(View.GONE);
                holder.flagImage.setVisibility(View.GONE);
                holder.alarmImage.setVisibility(View.GONE);

                int iterationBtn = BadgeAnimations.updateTarget(111, holder.alarmImage,
                                                           false, "markInListAlarmImg", alarmKey);
                // When updateTarget returns 0 the bell's pivot and rotation are put back to zero,
                // so no tilt is left on the view. The same reset follows every stop call for the
                // bell and the clock.
                if (iterationBtn == 0)
                {
                    holder.alarmImage.setPivotX(0f);
                    holder.alarmImage.setPivotY(0f);
                    holder.alarmImage.setRotation(0f);
                }
            }
            else
            {
                if (isFolder)
                {
                    // A folder mark draws its folder image as the background of the image layout;
                    // upFolder chooses which of the two drawable keys is used. A non-folder clears
                    // the background so a recycled row does not keep a folder image.
                    String markIconKey = mark.upFolder ? "$user_image;@drawable;vmg_empty_scale=1.0f;"+ "vmg_mark_folder_up_new"
                                                       : "$user_image;@drawable;vmg_empty_scale=1.0f;"+ "vmg_mark_folder_new";

                    Drawable backgroundFolder = ResourceUtils.getDrawable(markIconKey);

                    BackgroundUtils.setBackground(holder.imageLayout, backgroundFolder);
                }
                else
                {
                    BackgroundUtils.setBackground(holder.imageLayout, null);
                }
                // Tapping the icon area calls the image/menu callback with this row's mark.
                holder.imageLayout.setOnClickListener(markMenuListener);

                // for every mark item
                //-----------------------------------------------------------------------------------
                if (!isFolder && !thisIsMarkItem)
                {
                    // Only non-folder marks get the element icon and the three small badges.
                    // Folders use mark.getIcon() and hide the badges.
                    Element markItem = mark.element;
                    Drawable drawable = null;

                    // folder
                    //-----------------------------------------------------------------------------------
                    if ((markItem != null) && (markItem instanceof FolderElement))
                    {
                        // A FolderElement is cast so the folder-specific getIcon overload is
                        // chosen; anything else, null included, goes to the general overload.
                        drawable = FolderIcons.getIcon((FolderElement)markItem, true);
                    }
                    else
                    {
                        drawable = FolderIcons.getIcon(markItem, true);
                    }
                    holder.imageView.setImageDrawable(drawable);

                    // init all images, size and visibility
                    //-------------------------------------------------------------------------------------------
                    boolean favorite = FavoriteStore.isFavorite(mark.itemType, mark.itemId);
                    // The icon box size sets the badge size further down: each badge is one third
                    // of it, e.g. a 48×48 box gives 16×16 badges.
                    int iconWidth = ResourceUtils.getIconBox().width;
                    int iconHeight = ResourceUtils.getIconBox().height;

                    // 1. star (favorite)
                    //-------------------------------------------------------------------------------------------
                    String starVmgStr = String.format("@drawable;vmg_favorites_star%s", (favorite ? "" : "_standard"));
                    // The favorite state chooses between the filled star key and the "_standard"
                    // key.
                    holder.favoriteImage.setImageDrawable(ResourceUtils.getDrawable(starVmgStr));

                    // 2. flag (color)
                    //-------------------------------------------------------------------------------------------
                    String flagVmgKey = String.format("@drawable;%s", FlagResources.getFlagDrawableName(mark.flag, false));
                    // The flag drawable name comes from FlagResources for the mark's flag value,
                    // prefixed with the drawable scheme.
                    holder.flagImage.setImageDrawable(ResourceUtils.getDrawable(flagVmgKey));

                    // 3. alarm, bell (reminder)
                    //-------------------------------------------------------------------------------------------
                    boolean reminderActive = (reminderState >= 0);
                    // Any state of 0 or more counts as active and gets the plain bell; a negative
                    // state gets the "_inactive" bell.
                    String alarmStr = String.format("@drawable;vmg_alarm%s", (reminderActive ? "" : "_inactive"));
                    // Only a positive state animates the bell, and only when updateTarget returns
                    // 0 or more. Every other state stops the animation and may reset the rotation.
                    if (reminderState > 0)
                    {
                        int iterationBtn = BadgeAnimations.updateTarget(111, holder.alarmImage,
                                                                   true, "markInListAlarmImg", alarmKey);
                        if (iterationBtn >= 0)
                        {
                            BaseActivity.startAlarmAnimation(holder.alarmImage);
                        }
                    }
                    else
                    {
                        int iterationBtn = BadgeAnimations.updateTarget(111, holder.alarmImage,
                                                                   false, "markInListAlarmImg", alarmKey);
                        if (iterationBtn == 0)
                        {
                            holder.alarmImage.setPivotX(0f);
                            holder.alarmImage.setPivotY(0f);
                            holder.alarmImage.setRotation(0f);
                        }
                    }
                    holder.alarmImage.setImageDrawable(ResourceUtils.getDrawable(alarmStr));

                    // All three badges are resized and made visible on each bind, because a folder
                    // or moreItem row before may have hidden them.
                    ViewUtils.setSize(holder.favoriteImage, iconWidth/3, iconHeight/3);
                    holder.favoriteImage.setVisibility(View.VISIBLE);

                    ViewUtils.setSize(holder.flagImage, iconWidth/3, iconHeight/3);
                    holder.flagImage.setVisibility(View.VISIBLE);

                    ViewUtils.setSize(holder.alarmImage, iconWidth/3, iconHeight/3);
                    holder.alarmImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Folder marks take their icon straight from the mark and hide every badge.
                    // The bell animation is stopped in case this recycled view was animating.
                    holder.imageView.setImageDrawable(mark.getIcon());
                    holder.favoriteImage.setVisibility(View.GONE);
                    holder.flagImage.setVisibility(View.GONE);
                    holder.alarmImage.setVisibility(View.GONE);

                    int iterationBtn = BadgeAnimations.updateTarget(111, holder.alarmImage,
                                                               false, "markInListAlarmImg", alarmKey);
                    if (iterationBtn == 0)
                    {
                        holder.alarmImage.setPivotX(0f);
                        holder.alarmImage.setPivotY(0f);
                        holder.alarmImage.setRotation(0f);
                    }
                }
                holder.imageView.setOnClickListener(markMenuListener);

                // The icon layout becomes a square as wide as the icon diagonal. Adding 5 dp gives
                // the group width used later for the bottom line indent. For example a 52 px
                // square plus 10 px gives 62.
                groupWidth = sizeLayoutToImage(context, holder.imageLayout, holder.imageView);

                int sinusOffset = ViewUtils.dpToPx(5.0f, context);

                groupWidth += sinusOffset;

                // The icon area forwards long presses and touches to the row listeners, so a drag
                // can start from the icon as well.
                if (rowLongClickListener != null)
                {
                    holder.imageLayout.setOnLongClickListener(longClickListener);
                    holder.imageView.setOnLongClickListener(longClickListener);
                }

                if (rowTouchListener != null)
                {
                    holder.imageLayout.setOnTouchListener(rowTouchListener);
                    holder.imageView.setOnTouchListener(rowTouchListener);
                }

                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.VISIBLE);
            }
        }

        // alarm animation image, only for folders
        //-----------------------------------------------------------------------------------
        if (holder.alarmAnimationImage != null)
        {
            // The clock animation view is used only for folder rows. moreItem and non-folder rows
            // stop its animation, reset it and hide it.
            if (thisIsMarkItem || !isFolder)
            {
                int iterationBtn = BadgeAnimations.updateTarget(111, holder.alarmAnimationImage,
                                                           false, "markInListAlarm", alarmKey);
                if (iterationBtn == 0)
                {
                    holder.alarmAnimationImage.setPivotX(0f);
                    holder.alarmAnimationImage.setPivotY(0f);
                    holder.alarmAnimationImage.setRotation(0f);
                }

                holder.alarmAnimationImage.setVisibility(View.GONE);
            }
            else
            {
                // Only state 1 shows the clock. Every other state, including other positive
                // values, stops it and hides the view.
                holder.alarmAnimationImage.setOnClickListener(markClickListener);

                if (reminderState == 1)
                {
                    int iterationBtn = BadgeAnimations.updateTarget(111, holder.alarmAnimationImage,
                                                               true, "markInListAlarm", alarmKey);
                    // A negative result from updateTarget leaves the view's visibility as it was.
                    // A result of 0 only makes it visible. A positive result also reloads the
                    // drawable and re-centres it on the icon before showing it.
                    if (iterationBtn >= 0)
                    {
                        if (iterationBtn > 0)
                        {
                            float zoomWeight = isFolder ? 3.0f : 2.625f;

                            String vmgStr = String.format("@drawable;vmg_clock_color_scale=%sf", Float.valueOf(zoomWeight));
                            holder.alarmAnimationImage.setImageDrawable(ResourceUtils.getDrawable(vmgStr));

                            // The clock is placed so its bottom meets the icon's bottom and it is
                            // centred on the icon.
                            alignBelowAndCenter(holder.alarmAnimationImage, holder.imageView);
                        }
                        holder.alarmAnimationImage.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    int iterationBtn = BadgeAnimations.updateTarget(111, holder.alarmAnimationImage,
                                                               false, "markInListAlarm", alarmKey);
                    if (iterationBtn == 0)
                    {
                        holder.alarmAnimationImage.setPivotX(0f);
                        holder.alarmAnimationImage.setPivotY(0f);
                        holder.alarmAnimationImage.setRotation(0f);
                    }

                    holder.alarmAnimationImage.setVisibility(View.GONE);
                }

                // The clock view forwards long presses and touches like the other children, so
                // dragging from it also works.
                if (rowLongClickListener != null)
                {
                    holder.alarmAnimationImage.setOnLongClickListener(longClickListener);
                }

                if (rowTouchListener != null)
                {
                    holder.alarmAnimationImage.setOnTouchListener(rowTouchListener);
                }
            }
        }

        // One zoom scale is read once and applied to the date and reminder text sizes, so all of
        // them scale alike.
        float zoomScale = ScreenUtils.getZoomScale();

        // date modification mark, initialized at top or bottom, other is Gone
        //-----------------------------------------------------------------------------------
        if (useTopDate)
        {
            // In top-date mode the bottom view holds the date, and only for non-folder rows that
            // are not moreItem rows. The top view is always hidden here.
            if (holder.dateModTextBottom != null)
            {
                if (thisIsMarkItem)
                {
                    holder.dateModTextBottom.setVisibility(View.GONE);
                }
                else
                {
                    holder.dateModTextBottom.setOnClickListener(markClickListener);

                    if (isFolder)
                    {
                        holder.dateModTextBottom.setVisibility(View.GONE);
                    }
                    else
                    {
                        ViewUtils.applyScaledTextSize(holder.dateModTextBottom, context, zoomScale);
                        holder.dateModTextBottom.setText(mark.getDateText());

                        // The flag passed in and the runtime SDK are both checked before calling
                        // setElegantTextHeight, which exists only from API 21.
                        if (lollipopOrLater && SystemUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                        {
                            holder.dateModTextBottom.setElegantTextHeight(true);
                        }

                        holder.dateModTextBottom.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (holder.dateModTextTop != null)
            {
                holder.dateModTextTop.setVisibility(View.GONE);
            }
        }
        else
        {
            // In the other mode the top view holds the date under the same conditions. reqGone
            // starts true so that folders and moreItem rows end up hidden.
            if (holder.dateModTextTop != null)
            {
                boolean reqGone = true;

                if (!thisIsMarkItem)
                {
                    holder.dateModTextTop.setOnClickListener(markClickListener);

                    if (!isFolder)
                    {
                        ViewUtils.applyScaledTextSize(holder.dateModTextTop, context, zoomScale);
                        holder.dateModTextTop.setText(mark.getDateText());

                        if (lollipopOrLater && SystemUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                        {
                            holder.dateModTextTop.setElegantTextHeight(true);
                        }

                        reqGone = false;
                    }
                }

                int visibility = reqGone ? View.GONE : View.VISIBLE;
                holder.dateModTextTop.setVisibility(visibility);
            }

            // The bottom view is always hidden in this mode, so at most one date view is ever
            // visible.
            if (holder.dateModTextBottom != null)
            {
                holder.dateModTextBottom.setVisibility(View.GONE);
            }
        }

        // TextView
        //-----------------------------------------------------------------------------------
        boolean initNameReq = false;
        // initNameReq records whether the name was bound, so that the baseline step below includes
        // this view only when it is showing.
        if (holder.textView != null)
        {
            if (thisIsMarkItem)
            {
                holder.textView.setVisibility(View.GONE);
            }
            else
            {
                ViewUtils.prepareView(holder.textView, context);
                ViewUtils.setTextSize(holder.textView, ScreenUtils.getTextSize());
                // Up-folder rows use white text, other rows black; the element line further down
                // uses white or grey in the same way.
                holder.textView.setTextColor(mark.upFolder ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000"));
                holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
                holder.textView.setSingleLine(true);
                holder.textView.setEllipsize(TextUtils.TruncateAt.END);

                // The title receives 1.1× the configured text size converted from sp to px,
                // together with the view's current size and paint. getTitle uses these to build
                // the text for the single ellipsized line.
                float scaledTextSize = ViewUtils.spToPx(ScreenUtils.getTextSize(), context) * 1.1f;
                holder.textView.setText(mark.getTitle(scaledTextSize, holder.textView.getTextSize(), holder.textView.getPaint()));
                holder.textView.setOnClickListener(markClickListener);

                if (rowLongClickListener != null)
                {
                    holder.textView.setOnLongClickListener(longClickListener);
                }

                if (rowTouchListener != null)
                {
                    holder.textView.setOnTouchListener(rowTouchListener);
                }

                if (lollipopOrLater && SystemUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                {
                    holder.textView.setElegantTextHeight(true);
                }

                holder.textView.setVisibility(View.VISIBLE);

                initNameReq = true;
            }
        }

        // TextElementView
        //-----------------------------------------------------------------------------------
        boolean initElementReq = false;
        // initElementReq plays the same role for the element line as initNameReq does for the
        // name.
        if (holder.elementTextView != null)
        {
            if (thisIsMarkItem)
            {
                holder.elementTextView.setVisibility(View.GONE);
            }
            else
            {
                holder.elementTextView.setOnClickListener(markClickListener);

                ViewUtils.prepareView(holder.elementTextView, context);
                ViewUtils.setTextSize(holder.elementTextView, ScreenUtils.getSmallTextSize());
                holder.elementTextView.setTextColor(mark.upFolder ? Color.parseColor("#FFFFFF") : Color.parseColor("#767676"));
                holder.elementTextView.setEllipsize(TextUtils.TruncateAt.END);

                // Without an element the text is cleared explicitly, so a recycled row does not
                // show another mark's element.
                if (mark.element != null)
                {
                    String elementText = mark.getElementText();
                    holder.elementTextView.setText(elementText);
                }
                else
                {
                    holder.elementTextView.setText("");
                }

                holder.elementTextView.setOnClickListener(markClickListener);

                if (rowLongClickListener != null)
                {
                    holder.elementTextView.setOnLongClickListener(longClickListener);
                }

                if (rowTouchListener != null)
                {
                    holder.elementTextView.setOnTouchListener(rowTouchListener);
                }

                if (lollipopOrLater && SystemUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                {
                    holder.elementTextView.setElegantTextHeight(true);
                }

                holder.elementTextView.setVisibility(View.VISIBLE);

                initElementReq = true;
            }
        }

        // reminder TextView
        //-----------------------------------------------------------------------------------
        boolean initReminderReq = false;
        // The reminder line shows only for non-folder marks with a state of 0 or more.
        // initReminderReq then adds its text to the baseline step.
        if (holder.reminderLayout != null)
        {
            if (thisIsMarkItem)
            {
                holder.reminderLayout.setVisibility(View.GONE);
            }
            else
            {
                holder.reminderLayout.setOnClickListener(markClickListener);

                if (isFolder)
                {
                    holder.reminderLayout.setVisibility(View.GONE);
                }
                else
                {
                    initReminderReq = (reminderState >= 0);

                    if (initReminderReq && (holder.reminderImage != null))
                    {
                        // The clock image and its listeners are set only when a reminder is shown.
                        // The listeners on a hidden view therefore stay as they were.
                        String clockVmgStr = "$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color";
                        holder.reminderImage.setImageDrawable(ResourceUtils.getDrawable(clockVmgStr));

                        if (rowLongClickListener != null)
                        {
                            holder.reminderImage.setOnLongClickListener(longClickListener);
                        }

                        if (rowTouchListener != null)
                        {
                            holder.reminderImage.setOnTouchListener(rowTouchListener);
                        }
                    }

                    if (initReminderReq && (holder.reminderText != null))
                    {
                        ViewUtils.applyScaledTextSize(holder.reminderText, context, zoomScale);
                        holder.reminderText.setText(mark.getReminderText());

                        if (lollipopOrLater && SystemUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                        {
                            holder.reminderText.setElegantTextHeight(true);
                        }

                        if (rowLongClickListener != null)
                        {
                            holder.reminderText.setOnLongClickListener(longClickListener);
                        }

                        if (rowTouchListener != null)
                        {
                            holder.reminderText.setOnTouchListener(rowTouchListener);
                        }
                    }

                    // Visibility follows initReminderReq, so a recycled row that showed a reminder
                    // before hides it when this mark has none.
                    holder.reminderLayout.setVisibility(initReminderReq ? View.VISIBLE : View.GONE);
                }

                // The layout's own long-press and touch listeners are set for every non-moreItem
                // row, folders included, even when the layout is hidden.
                if (rowLongClickListener != null)
                {
                    holder.reminderLayout.setOnLongClickListener(longClickListener);
                }

                if (rowTouchListener != null)
                {
                    holder.reminderLayout.setOnTouchListener(rowTouchListener);
                }
            }
        }

        // menu
        //-----------------------------------------------------------------------------------
        if (holder.menuButton != null)
        {
            // The menu button carries the mark in its tag and uses the caller's row click
            // listener, which can read the mark from the tag.
            if (thisIsMarkItem)
            {
                holder.menuButton.setVisibility(View.GONE);
            }
            else
            {
                String searchActionStr = "@drawable;vmg_message_menu";
                Drawable drawable = ResourceUtils.getDrawable(searchActionStr);
                holder.menuButton.setImageDrawable(drawable);
                holder.menuButton.setTag(mark);
                holder.menuButton.setOnClickListener(rowClickListener);

                // A folder that is the up-folder keeps the button INVISIBLE rather than GONE, so
                // it still takes its space and the row's width matches the others.
                boolean requestInvisible = (mark.folder && mark.upFolder);

                int visibility = requestInvisible ? View.INVISIBLE : View.VISIBLE;
                holder.menuButton.setVisibility(visibility);
            }
        }

        // The menu button layout is bound only when a row listener exists; without one it keeps
        // whatever visibility it had before.
        if (rowClickListener != null)
        {
            if (holder.menuBtnLayout != null)
            {
                int visibility = thisIsMarkItem ? View.GONE : View.VISIBLE;
                holder.menuBtnLayout.setVisibility(visibility);

                holder.menuBtnLayout.setTag(mark);
                holder.menuBtnLayout.setOnClickListener(rowClickListener);
            }
        }

        // total layout for main item for mark
        //-----------------------------------------------------------------------------------
        if (holder.totalLayout != null)
        {
            // The outermost layout gets the mark colour and the per-row click listener for every
            // row, moreItem rows included.
            ViewUtils.prepareView(holder.totalLayout, context);

            holder.totalLayout.setOnClickListener(markClickListener);
            holder.totalLayout.setBackgroundColor(markColor);
        }

        // line at bottom, decor
        //-----------------------------------------------------------------------------------
        if (holder.bottomLineLayout != null)
        {
            // The divider is hidden for moreItem rows. Other rows keep its space via INVISIBLE, so
            // row heights do not change.
            if (thisIsMarkItem)
            {
                holder.bottomLineLayout.setVisibility(View.GONE);
            }
            else
            {
                // bottom line visible only if not up folder and not last
                // for folder - visible only if next is folder too
                //-------------------------------------------------------------------------------------------
                boolean bottomLineReqVisible = !mark.upFolder && (position != markItemsCount - 1);
                // A folder hides its divider unless the next mark is also a folder. For example,
                // with 4 marks, a folder at position 1 shows the line only if mark 2 is a folder.
                // Position 3, the last, never shows it, and neither does an up-folder.
                if (isFolder && bottomLineReqVisible && (position < markItemsCount - 1))
                {
                    ReminderFormatter next = marks.get(position + 1);

                    if (next != null)
                    {
                        bottomLineReqVisible = next.folder;
                    }
                }

                // The indent is the icon group width plus another 5 dp, so the line starts past
                // the icon. For example 62 + 10 = 72 px, or just 10 px when no icon was sized.
                int sinusOffset = ViewUtils.dpToPx(5.0f, context);
                int paddingLeft = groupWidth + sinusOffset;

                holder.bottomLineLayout.setPadding(paddingLeft, 0, 0, 0);

                int visibility = bottomLineReqVisible ? View.VISIBLE : View.INVISIBLE;
                holder.bottomLineLayout.setVisibility(visibility);

                if (bottomLineReqVisible)
                {
                    if (holder.bottomLineTopColor != null)
                    {
                        // Folder dividers use one shade for both stripes; other rows use two
                        // different shades for the upper and lower stripe.
                        String colorStr = isFolder ? "#F3F4F7" : "#DEE5EB";
                        holder.bottomLineTopColor.setBackgroundColor(Color.parseColor(colorStr));
                    }

                    if (holder.bottomLineBottomColor != null)
                    {
                        String colorStr = isFolder ? "#F3F4F7" : "#D3D7DD";
                        holder.bottomLineBottomColor.setBackgroundColor(Color.parseColor(colorStr));
                    }
                }
            }
        }

        // element scroll for main item for mark
        //-----------------------------------------------------------------------------------
        if (holder.elementScrollView != null)
        {
            // The horizontal scroller is hidden for moreItem rows and otherwise passes taps on to
            // the per-row click listener.
            int visibility = thisIsMarkItem ? View.GONE : View.VISIBLE;
            holder.elementScrollView.setVisibility(visibility);

            holder.elementScrollView.setOnClickListener(markClickListener);
        }

        // align visible texts vertically by their baselines
        //-----------------------------------------------------------------------------------
        if (lollipopOrLater && SystemUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) && (holder.allTextParentLayout != null))
        {
            // Only the text views bound above are collected, in the order name, element, reminder.
            // Index 0 is therefore whichever of them came first, not always the name.
            ArrayList<TextView> textViewArray = new ArrayList<TextView>();

            if (initNameReq)
            {
                textViewArray.add(holder.textView);
            }

            if (initElementReq)
            {
                textViewArray.add(holder.elementTextView);
            }

            if (initReminderReq)
            {
                textViewArray.add(holder.reminderText);
            }

            if (textViewArray.size() > 0)
            {
                int descArr[] = new int[textViewArray.size()];
                int baseLineArr[] = new int[textViewArray.size()];
                // Each text is measured up to the activity's display width. A Context that is not
                // an Activity gives a width limit of 0.
                int displayWidth = (context instanceof Activity) ? DisplayUtils.getActivityDisplaySize((Activity)context).x : 0;

                int totalTextHeight = 0;

                for (int i = 0; i < textViewArray.size(); i++)
                {
                    TextView textView = textViewArray.get(i);

                    textView.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int measureHeight = textView.getMeasuredHeight();

                    baseLineArr[i] = textView.getBaseline();
                    // descArr holds how far each view extends below its baseline. For example a 40
                    // px view with baseline 32 gives 8.
                    descArr[i] = measureHeight - baseLineArr[i];

                    // Each view adds its height less twice its descent. For example 40 − 2×8 = 24,
                    // so the running total leaves out the space above and below the glyphs.
                    totalTextHeight += measureHeight - 2*descArr[i];
                }

                holder.allTextParentLayout.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int allItemHeight = holder.allTextParentLayout.getMeasuredHeight();
                // The space to centre in is at least the icon box height, so a short text block is
                // centred against the icon rather than its own height.
                allItemHeight = Math.max(allItemHeight, ResourceUtils.getIconBox().height);

                if (textViewArray.size() == 1)
                {
                    // A single text is centred by shifting its parent. For example an item height
                    // of 60, total 24 and descent 8 give (60 − (24 + 16)) × 0.5 = 10 px down.
                    float topMargin = (allItemHeight - (totalTextHeight + 2*descArr[0]))*0.5f;

                    TextView textView = textViewArray.get(0);
                    View v0 = (View)textView.getParent();
                    v0.setTranslationY(topMargin);
                }
                else if (textViewArray.size() == 2)
                {
                    int offsetHeight = descArr[0] + descArr[1];

                    // The gap between two lines is cut to three quarters of the summed descents,
                    // using integer division. It is never less than the first descent. For example
                    // descents 8 and 6 give 14 × 3 / 4 = 10. Descents 12 and 2 give 10, raised to
                    // 12.
                    int fontArtifactOffset = offsetHeight * 3 / 4;

                    if (fontArtifactOffset < descArr[0])
                    {
                        fontArtifactOffset = descArr[0];
                    }

                    TextView textView = textViewArray.get(1);
                    View v1 = (View)textView.getParent();
                    // The second line is moved through its grandparent. Its own parent is the view
                    // that translates the first line, so the two shifts are kept apart.
                    View v11 = (View)v1.getParent();

                    // The second line moves up by the part of the gap that was removed: with the
                    // numbers above 10 − 14 = −4 px.
                    float translationY1Pos = fontArtifactOffset - offsetHeight;
                    v11.setTranslationY(translationY1Pos);

                    // The first line is then centred in what remains. For example an item height
                    // of 80, total 42, gap 10 and first descent 8 give 0.5 × (80 − 42 − 10) − 8 =
                    // 6 px.
                    float topMargin = 0.5f * (allItemHeight - totalTextHeight - fontArtifactOffset) - (1.0f * descArr[0]);

                    TextView textView0 = textViewArray.get(0);
                    View v0 = (View)textView0.getParent();
                    v0.setTranslationY(topMargin);
                }
                else if (textViewArray.size() == 3)
                {
                    int firstOffset = descArr[0] + descArr[1];
                    int secondOffset = descArr[1] + descArr[2];

                    // With three lines the larger of the two adjacent descent sums sets one shared
                    // gap, and unlike the two-line case no lower limit is applied. For example
                    // descents 8, 6 and 4 give sums 14 and 10, and a gap of 14 × 3 / 4 = 10.
                    int offsetBig = firstOffset >= secondOffset ? firstOffset : secondOffset;

                    int fontArtifactOffset = offsetBig * 3 / 4;

                    TextView textView1 = textViewArray.get(1);
                    View v1 = (View)textView1.getParent();
                    View v11 = (View)v1.getParent();

                    // The second and third lines each move by the gap less their own descent sum.
                    // With the numbers above that is −4 and 0 px.
                    float translationY1Pos = fontArtifactOffset - firstOffset;
                    v11.setTranslationY(translationY1Pos);

                    TextView textView2 = textViewArray.get(2);
                    View v2 = (View)textView2.getParent();
                    View v21 = (View)v2.getParent();

                    float translationY2Pos = fontArtifactOffset - secondOffset;
                    v21.setTranslationY(translationY2Pos);

                    // The centring subtracts the gap twice, once for each space between the three
                    // lines, and then the first descent, as in the two-line case.
                    float topMargin = 0.5f * (allItemHeight - totalTextHeight - (fontArtifactOffset*2)) - (1.0f * descArr[0]);

                    TextView textView0 = textViewArray.get(0);
                    View v0 = (View)textView0.getParent();
                    v0.setTranslationY(topMargin);
                }
            }
        }

        // Written only on a full pass; the early return for a missing holder or mark skips it.
        Logger.debug("MLAFVFM", "fillViewForMark<");
    }

    //-------------------------------------------------------------------------------------------
    public static final class ViewHolder
    {
        /**
         * Holds the views found once by createViewHolder for one inflated row. The fields are
         * package-private, so they are set directly rather than through a constructor. A field
         * whose id was not found stays null.
         */
        LinearLayout actionTextLayout;
        TextView actionTextView;

        ImageView imageView;
        ImageView favoriteImage;
        ImageView flagImage;
        ImageView alarmImage;
        ImageView reminderImage;
        ImageView alarmAnimationImage;

        LinearLayout reminderLayout;

        HorizontalScrollView elementScrollView;

        TextView dateModTextTop;
        TextView dateModTextBottom;
        TextView reminderText;

        TextView textView;
        TextView elementTextView;

        RelativeLayout menuBtnLayout;
        ImageView menuButton;

        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageLayout;

        LinearLayout bottomLineLayout;
        ImageView bottomLineTopColor;
        ImageView bottomLineBottomColor;

        RelativeLayout allTextParentLayout;
    }
}
