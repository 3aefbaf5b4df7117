/*
 * Draws SpinnerItem rows for both the closed spinner and its drop-down list through one row
 * builder. The builder picks the item's plain or drop-down icon and animation flag. A row shows
 * either the still image or the swinging one, never both. measureItems builds throwaway rows with
 * a fresh adapter to find the size of the largest row.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/** Spinner adapter of SpinnerItem rows (icon and title); an animated icon swings like an alarm. */
public class ItemAdapter extends ArrayAdapter<SpinnerItem> {
  private final BaseActivity activity;

  public ItemAdapter(Context context, ArrayList<SpinnerItem> items, BaseActivity activity) {
    super(context, R.layout.mark_filter_item_layout, items);
    this.activity = activity;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return row(getItem(position), false, convertView, parent);
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return row(getItem(position), true, convertView, parent);
  }

  private View row(SpinnerItem item, boolean drop, View convertView, ViewGroup parent) {
    View v = convertView != null ? convertView
        : BaseActivity.getInflater(getContext()).inflate(R.layout.mark_filter_item_layout, parent, false);
    ImageView image = v.findViewById(R.id.markFilterImg);
    ImageView animated = v.findViewById(R.id.markFilterAnimatedImg);
    TextView text = v.findViewById(R.id.markFilterText);
    // The drop-down list and the closed spinner can use different icons and animation flags for
    // the same item.
    String icon = drop ? item.dropIcon : item.icon;
    boolean swing = drop ? item.dropAnimated : item.animated;
    image.setImageDrawable(ResourceUtils.getDrawable(icon));
    // Only one of the two image views is visible; the still one is hidden while the animated one
    // swings.
    image.setVisibility(swing ? View.GONE : View.VISIBLE);
    animated.setImageDrawable(swing ? ResourceUtils.getDrawable(icon) : null);
    animated.setVisibility(swing ? View.VISIBLE : View.GONE);
    // A recycled row that swung before has its animation cleared when its new item does not swing.
    if (swing)
      BaseActivity.startAlarmAnimation(animated);
    else
      animated.clearAnimation();
    ViewUtils.prepareView(text, getContext());
    text.setText(item.title);
    return v;
  }

  /** The size of the largest row of the items (width, height) in px. */
  public static Point measureItems(ArrayList<SpinnerItem> items, Context context, boolean drop, BaseActivity activity) {
    ItemAdapter adapter = new ItemAdapter(context, items, activity);
    Point size = new Point();
    // Width and height are maximised separately, so the result can pair the width of one row with
    // the height of another. An empty list gives (0, 0). Rows are inflated with no parent and
    // measured unconstrained.
    for (int i = 0; i < adapter.getCount(); i++) {
      View v = drop ? adapter.getDropDownView(i, null, null) : adapter.getView(i, null, null);
      v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      size.x = Math.max(size.x, v.getMeasuredWidth());
      size.y = Math.max(size.y, v.getMeasuredHeight());
    }
    return size;
  }
}
