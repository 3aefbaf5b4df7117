package app.adapters;

import android.widget.RelativeLayout;
import android.widget.TextView;

import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;

/** A count badge (layout with its count text) that BadgeAnimations makes blink (animation 333). */
public class MenuItemHolder {
  public RelativeLayout layout;
  public TextView countText;
  public String tag;
  public ElementCodec element;
  public BaseActivity activity;

  public MenuItemHolder() {
  }
}
