/*
 * Builds popup menu row views from MenuRow data: createMenuView passes the row's own icon, chevron
 * and divider flags to createRow, which lays out a vertical container holding a horizontal line
 * (icon, title, optional chevron) and an optional divider below it. Each built view carries its
 * MenuRow as tag, so one shared click listener can tell rows apart. A row with a non-empty
 * subItems list calls MenuRowListener.onSubMenu instead of the shared listener, but only when a
 * row listener is given.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import elements.ElementCodec;

/** Builds the rows of the app's popup menus; each row's tag is its MenuRow. */
public class MenuRowFactory {
  /** One popup menu row. */
  public static class MenuRow {
    public final String title;
    public final int type;
    /** The row opens a dialog or screen: its title ends with an ellipsis. */
    public final boolean opensDialog;
    public final String icon;
    public ElementCodec element;
    public boolean showIcon = true;
    public boolean showChevron;
    public boolean showDivider;
    public boolean checked;
    public ArrayList<MenuRow> subItems;

    public MenuRow(String title, int type, boolean opensDialog, String icon) {
      this(title, type, opensDialog, null, icon);
    }

    /**
     * The fourth argument is accepted but never stored; the four-argument constructor passes null
     * for it.
     */
    public MenuRow(String title, int type, boolean opensDialog, Object unused, String icon) {
      this.title = title;
      this.type = type;
      this.opensDialog = opensDialog;
      this.icon = icon;
    }
  }

  /** Told when a row with sub-items is tapped, to open its submenu. */
  public interface MenuRowListener {
    void onSubMenu(MenuRow row, View rowView);
  }

  public static View createMenuView(Context context, MenuRow row, View.OnClickListener listener) {
    // Passes no submenu listener and maxWidth 0, so a row with sub-items gets the plain listener
    // and the title width is not capped.
    return createRow(context, row, listener, null, 0, row.showIcon, row.showChevron, row.showDivider);
  }

  /** A row: icon, title (ticked when checked), a chevron for a submenu, a divider line below. */
  public static View createRow(Context context, final MenuRow row, View.OnClickListener listener, final MenuRowListener rowListener,
      int maxWidth, boolean showIcon, boolean showChevron, boolean showDivider) {
    // A null row yields null rather than a view, so a caller adding the result to a layout must
    // allow for that.
    if (row == null)
      return null;
    LinearLayout outer = new LinearLayout(context);
    outer.setOrientation(LinearLayout.VERTICAL);
    LinearLayout line = new LinearLayout(context);
    line.setOrientation(LinearLayout.HORIZONTAL);
    line.setGravity(Gravity.CENTER_VERTICAL);
    int pad = ViewUtils.dpToPx(10f, context);
    line.setPadding(pad, pad, pad, pad);
    if (showIcon && row.icon != null) {
      ImageView icon = new ImageView(context);
      icon.setImageDrawable(ResourceUtils.getDrawable(row.icon));
      int size = ViewUtils.dpToPx(24f, context);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
      lp.rightMargin = pad;
      line.addView(icon, lp);
    }
    TextView title = new TextView(context);
    ViewUtils.applyFont(title, context);
    title.setTextColor(Color.WHITE);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    // The cap leaves room for padding: with pad 10 px and maxWidth 300, the title may take 260 px
    // before it is ellipsized at the end.
    if (maxWidth > 0)
      title.setMaxWidth(maxWidth - 4 * pad);
    // A checked row titled Save that opens a dialog reads "✓ Save…".
    title.setText((row.checked ? "✓ " : "") + row.title + (row.opensDialog ? "…" : ""));
    line.addView(title);
    boolean submenu = row.subItems != null && !row.subItems.isEmpty();
    // showChevron alone adds an empty chevron view; only a non-empty subItems list puts the › mark
    // in it.
    if (showChevron || submenu) {
      TextView chevron = new TextView(context);
      chevron.setTextColor(Color.WHITE);
      chevron.setText(submenu ? " ›" : "");
      line.addView(chevron);
    }
    outer.addView(line);
    if (showDivider) {
      View divider = new View(context);
      // Translucent white, one pixel high and as wide as the row.
      divider.setBackgroundColor(0x55FFFFFF);
      outer.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }
    outer.setTag(row);
    // A row with sub-items but no rowListener falls back to the plain listener.
    if (submenu && rowListener != null)
      outer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          rowListener.onSubMenu(row, v);
        }
      });
    else
      outer.setOnClickListener(listener);
    return outer;
  }
}
