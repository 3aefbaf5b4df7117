package app.tabs;

import android.widget.LinearLayout;

/** Makes the view of one tab of a TabBar. */
public interface TabIndicatorFactory {
  LinearLayout createIndicator(String tag, boolean enabled);
}
