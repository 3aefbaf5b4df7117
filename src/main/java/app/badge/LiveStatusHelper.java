package app.badge;

import android.content.res.Configuration;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The live-status block of an element's messages tab: its text, cut to a height with an expand/collapse button. */
public class LiveStatusHelper {
  /** How the block ended up: expanded, and whether the text fits without the button. */
  public static class LiveStatusResult {
    public final boolean expanded;
    public final boolean contentFits;

    LiveStatusResult(boolean expanded, boolean contentFits) {
      this.expanded = expanded;
      this.contentFits = contentFits;
    }
  }

  /**
   * Shows text in the block (a null or empty text hides it). The text is cut to portraitMaxH or landscapeMaxH
   * pixels by the screen's orientation unless expanded; the button (padding px round it) toggles through toggle.
   */
  public static LiveStatusResult apply(ScrollView scroll, LinearLayout layout, TextView text, RelativeLayout button,
      ImageView buttonImage, SpannableStringBuilder status, boolean showButton, int portraitMaxH, int landscapeMaxH,
      int padding, boolean expanded, View.OnClickListener toggle) {
    if (layout == null || text == null)
      return new LiveStatusResult(false, true);
    if (status == null || status.length() == 0) {
      layout.setVisibility(View.GONE);
      return new LiveStatusResult(false, true);
    }
    layout.setVisibility(View.VISIBLE);
    text.setText(status);
    int width = layout.getWidth() > 0 ? layout.getWidth() : text.getResources().getDisplayMetrics().widthPixels;
    text.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, width - 2 * padding), View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    boolean portrait = text.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    int maxHeight = portrait ? portraitMaxH : landscapeMaxH;
    boolean fits = text.getMeasuredHeight() <= maxHeight;
    if (scroll != null) {
      ViewGroup.LayoutParams p = scroll.getLayoutParams();
      if (p != null) {
        p.height = fits || expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : maxHeight;
        scroll.setLayoutParams(p);
      }
    }
    if (button != null) {
      button.setVisibility(showButton && !fits ? View.VISIBLE : View.GONE);
      button.setPadding(padding, padding, padding, padding);
      button.setOnClickListener(toggle);
    }
    if (buttonImage != null) {
      buttonImage.setImageDrawable(ResourceUtils.getDrawable(expanded ? "@drawable;vmg_more_btn_up" : "@drawable;vmg_more_btn_down"));
      buttonImage.setOnClickListener(toggle);
    }
    return new LiveStatusResult(!fits && expanded, fits);
  }
}
