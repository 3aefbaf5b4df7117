/*
 * Applies one fixed look to a ListView, turning off its press highlight and edge fade and either
 * drawing a thin divider or none.
 */
package app.badge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

/** The app's list look: transparent cache colour and selector, no fading edge, optional divider line. */
public class ListStyler {
  private static final int DIVIDER_COLOR = 0xFFDEE5EB;

  public static void apply(ListView list, Context context, boolean divider) {
    // A null list is only logged as missing, so callers can pass a failed view lookup without
    // crashing.
    if (list == null) {
      Logger.logMissing("ListStyler", "list");
      return;
    }
    list.setCacheColorHint(Color.TRANSPARENT);
    list.setSelector(new ColorDrawable(Color.TRANSPARENT));
    list.setVerticalFadingEdgeEnabled(false);
    if (divider) {
      list.setDivider(new ColorDrawable(DIVIDER_COLOR));
      // Math.max keeps the divider at least one pixel high even if the 1dp conversion gives 0.
      list.setDividerHeight(Math.max(1, ViewUtils.dpToPx(1f, context)));
    } else {
      list.setDivider(null);
      list.setDividerHeight(0);
    }
  }
}
