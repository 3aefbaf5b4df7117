package app.adapters;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.badge.ViewUtils;

/** The margins of a contact row's texts: the name and the company line apart by a small gap. */
public class TextMarginHelper {
  public static void applyMargins(LinearLayout info, TextView name, TextView company) {
    if (info == null || name == null || company == null)
      return;
    int gap = ViewUtils.dpToPx(2, info.getContext());
    LinearLayout.LayoutParams np = (LinearLayout.LayoutParams) name.getLayoutParams();
    np.setMargins(0, gap, 0, 0);
    name.setLayoutParams(np);
    LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) company.getLayoutParams();
    cp.setMargins(0, 0, 0, gap);
    company.setLayoutParams(cp);
  }
}
