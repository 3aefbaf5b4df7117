/*
 * Builds the popup anew on each call: rows go into a vertical LinearLayout inside a ScrollView,
 * which is measured against the screen bounds to size the PopupWindow before it is placed at the
 * anchor. Two static fields hold the open top-level menu and the open submenu, so each show first
 * closes the submenu and, unless it is itself a submenu, the menu. Dismissing the top-level menu
 * also closes its submenu.
 */
package app.badge;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The app's popup context menu: a PopupWindow listing icon-and-title rows below (or above) the anchor.
 * A tap closes the menu and calls the item's listener with the row; an item that opens a submenu
 * keeps the menu open, so its listener can show the submenu anchored to that row.
 */
public class ContextMenu {
  private static PopupWindow menu;
  private static PopupWindow subMenu;

  public static class ContextMenuItem {
    public boolean hasDividerAbove;
    public boolean hasDividerBelow;
    private final String iconSpec;
    private final String title;
    private final boolean opensSubmenu;
    private final boolean checkable;
    private final boolean checked;
    private final boolean disabled;
    private final View.OnClickListener listener;

    /** iconSpec is a ResourceUtils drawable spec such as "@drawable;vmg_empty;vmg_pin_white". */
    public ContextMenuItem(String iconSpec, String title, View.OnClickListener listener) {
      this(iconSpec, title, false, false, false, false, false, false, listener);
    }

    public ContextMenuItem(String iconSpec, String title, boolean hasDividerAbove, boolean hasDividerBelow,
        boolean opensSubmenu, boolean checkable, boolean checked, boolean disabled, View.OnClickListener listener) {
      this.iconSpec = iconSpec;
      this.title = title;
      this.hasDividerAbove = hasDividerAbove;
      this.hasDividerBelow = hasDividerBelow;
      this.opensSubmenu = opensSubmenu;
      this.checkable = checkable;
      this.checked = checked;
      this.disabled = disabled;
      this.listener = listener;
    }
  }

  /**
   * Shows the items within a screenW x screenH screen, menuW wide and at most menuH high (0 or less:
   * as the rows need). A submenu keeps the open menu; any other menu replaces it.
   */
  public static void show(ArrayList<ContextMenuItem> items, BaseActivity activity, View anchor, int screenW, int screenH,
      int menuW, int menuH, boolean submenu) {
    // The old submenu is closed even when a new submenu is shown, so at most one submenu is open
    // at a time.
    BaseActivity.dismissPopup(subMenu);
    subMenu = null;
    if (!submenu) {
      BaseActivity.dismissPopup(menu);
      menu = null;
    }
    if (items == null || items.isEmpty() || anchor == null || !BaseActivity.isActivityReady(activity)) {
      Logger.warn("ContextMenu", "nothing to show");
      return;
    }
    LinearLayout list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    for (int i = 0; i < items.size(); i++) {
      ContextMenuItem item = items.get(i);
      // A divider is drawn once between two rows: a divider above is skipped on the first row and
      // when the previous row already drew one below; a divider below is skipped on the last row.
      if (item.hasDividerAbove && i > 0 && !items.get(i - 1).hasDividerBelow)
        addDivider(list);
      list.addView(createRow(activity, list, item));
      if (item.hasDividerBelow && i < items.size() - 1)
        addDivider(list);
    }
    ScrollView content = new ScrollView(activity);
    content.addView(list);
    // A screen size of zero or less falls back to the size of the anchor's root view.
    int maxW = screenW > 0 ? screenW : anchor.getRootView().getWidth();
    int maxH = screenH > 0 ? screenH : anchor.getRootView().getHeight();
    if (menuH > 0)
      maxH = Math.min(maxH, menuH);
    // AT_MOST lets the content take its natural size up to these bounds; taller rows are left to
    // the ScrollView to scroll.
    content.measure(View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST));
    // Example: menuW 600 on a 480-wide screen gives width 480; menuW 0 takes the width the rows
    // measured.
    int width = menuW > 0 ? Math.min(menuW, maxW) : content.getMeasuredWidth();
    int height = Math.min(content.getMeasuredHeight(), maxH);

    PopupWindow popup = new PopupWindow(content, width, height, true);
    popup.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.context_menu_background)));
    popup.setOutsideTouchable(true);
    // Only the top-level menu gets this listener, so closing it by an outside touch also closes
    // its submenu.
    if (!submenu)
      popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
          BaseActivity.dismissPopup(subMenu);
          subMenu = null;
        }
      });
    int[] at = new int[2];
    anchor.getLocationOnScreen(at);
    // Keeps the menu inside maxW: an anchor at x 400 with width 300 on a 480-wide screen gives x
    // 180.
    int x = Math.max(0, Math.min(at[0], maxW - width));
    int y = at[1] + anchor.getHeight();
    // When the menu would run past the bottom below the anchor, it opens above the anchor instead,
    // clamped to 0 at the top.
    if (y + height > (screenH > 0 ? screenH : anchor.getRootView().getHeight()))
      y = Math.max(0, at[1] - height);
    popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    if (submenu)
      subMenu = popup;
    else
      menu = popup;
  }

  private static View createRow(BaseActivity activity, ViewGroup parent, final ContextMenuItem item) {
    View row = BaseActivity.getInflater(activity).inflate(R.layout.context_menu_item_layout, parent, false);
    ImageView icon = (ImageView) row.findViewById(R.id.contextMenuItemIcon);
    Drawable drawable = item.iconSpec == null ? null : ResourceUtils.getDrawable(item.iconSpec);
    // The copy is mutated so that changes to this row's icon do not reach other drawables sharing
    // the same constant state.
    if (drawable != null && drawable.getConstantState() != null)
      drawable = drawable.getConstantState().newDrawable().mutate();
    icon.setImageDrawable(drawable);
    TextView text = (TextView) row.findViewById(R.id.contextMenuItemText);
    ViewUtils.applyFont(text, activity);
    text.setText(item.checkable ? (item.checked ? "\u2611 " : "\u2610 ") + item.title : item.title);
    // A disabled row is dimmed and gets no click listener, so a tap does nothing.
    if (item.disabled) {
      row.setEnabled(false);
      row.setAlpha(0.4f);
      return row;
    }
    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closing before the listener runs means a menu the listener shows is not closed right
        // after.
        if (!item.opensSubmenu)
          dismissAll();
        if (item.listener != null)
          item.listener.onClick(v);
      }
    });
    return row;
  }

  private static void addDivider(LinearLayout list) {
    View line = new View(list.getContext());
    line.setBackgroundColor(list.getResources().getColor(R.color.context_menu_divider));
    list.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
  }

  private static void dismissAll() {
    BaseActivity.dismissPopup(subMenu);
    subMenu = null;
    BaseActivity.dismissPopup(menu);
    menu = null;
  }
}
