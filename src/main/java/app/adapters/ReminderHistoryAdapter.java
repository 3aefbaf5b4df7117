/*
 * Shows ReminderHistoryItem rows in reminder_history_row_layout: getView reuses or inflates a row,
 * applies the app font, picks an icon by type and removed state, and sets the date and title.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.badge.AttentionOnController;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/** The history of a user's reminder and attention mark: an icon, the date and what changed. */
public class ReminderHistoryAdapter extends ArrayAdapter<ReminderHistoryItem> {
  public ReminderHistoryAdapter(Context context, List<ReminderHistoryItem> items) {
    super(context, R.layout.reminder_history_row_layout, items);
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // Only a null view is inflated, with the parent passed for layout params but not attached; a
    // recycled row is rebound as it is.
    if (view == null)
      view = BaseActivity.getInflater(getContext()).inflate(R.layout.reminder_history_row_layout, parent, false);
    ReminderHistoryItem item = getItem(position);
    ImageView icon = view.findViewById(R.id.reminderHistoryRowImg);
    TextView date = view.findViewById(R.id.reminderHistoryRowDate);
    TextView title = view.findViewById(R.id.reminderHistoryRowTitle);
    ViewUtils.applyFont(date, getContext());
    ViewUtils.applyFont(title, getContext());
    // Type 0 uses the alarm icons; any other type asks AttentionOnController for the icon of the
    // flag type, passing 0 once the mark was removed.
    String spec = item.type == 0 ? (item.removed ? "@drawable;vmg_alarm_inactive" : "@drawable;vmg_alarm")
        : AttentionOnController.iconFor(item.removed ? 0 : item.flagType);
    icon.setImageDrawable(ResourceUtils.getDrawable(spec));
    date.setText(item.dateTime);
    title.setText(item.title);
    // A removed entry gets a disabled title alongside its inactive or zero-flag icon.
    title.setEnabled(!item.removed);
    return view;
  }
}
