package helpers;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.MenuItemHolder;
import app.badge.BadgeAnimations;
import app.badge.Logger;
import app.badge.ResourceUtils;
import data.AppDataCleaner;
import data.Schema;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.ContactsMainMenuActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The bar of due reminders on a list screen: shown with the count of marks whose reminder time has come,
 * its count blinking; a tap opens all marks on the due-reminders filter.
 */
public class AlarmsController {

  /** The number of marks whose reminder is due now. */
  static int countDue() {
    long now = System.currentTimeMillis() / 1000;
    Cursor c = null;
    try {
      c = AppDataCleaner.getDatabase().rawQuery("SELECT COUNT(*) FROM " + Schema.MARKS
          + " WHERE deleted >= 0 AND reminder_time > 0 AND reminder_time <= ?", new String[] {String.valueOf(now)});
      return c.moveToFirst() ? c.getInt(0) : 0;
    } catch (Exception e) {
      Logger.warn("AlarmsController", "no due count: " + e);
      return 0;
    } finally {
      if (c != null)
        c.close();
    }
  }

  /**
   * Fills the bar; returns the blink target of its count (prev when given, else a new one) to pass back on
   * the next call.
   */
  public static MenuItemHolder bind(Fragment fragment, Object unused, LinearLayout layout, ImageView image, TextView caption,
      MenuItemHolder prev, RelativeLayout countLayout, TextView countText, OnClickListener listener) {
    MenuItemHolder blink = prev != null ? prev : new MenuItemHolder();
    if (layout == null || fragment == null || !fragment.isAdded())
      return blink;
    blink.layout = countLayout;
    blink.countText = countText;
    blink.tag = "ALARMS_COUNT_" + fragment.getClass().getSimpleName();
    blink.activity = (BaseActivity) fragment.getActivity();
    int due = countDue();
    if (caption != null)
      caption.setText(fragment.getString(R.string.contacts_alarms_caption));
    if (countText != null)
      countText.setText(String.valueOf(due));
    if (image != null) {
      image.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
      if (due > 0)
        BaseActivity.startAlarmAnimation(image);
      else
        image.clearAnimation();
    }
    BadgeAnimations.updateTarget(333, blink, due > 0, "alarms", fragment);
    layout.setOnClickListener(listener);
    layout.setVisibility(due > 0 ? View.VISIBLE : View.GONE);
    return blink;
  }

  /** Opens all marks on the due-reminders filter. */
  public static void open(Fragment fragment) {
    if (fragment == null || fragment.getActivity() == null)
      return;
    Intent intent = new Intent(fragment.getActivity(), ContactsMainMenuActivity.class);
    intent.putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, ContactsMainMenuActivity.getStartTabExtra("all_marks"));
    intent.putExtra(ContactsMainMenuActivity.SHOW_ACTIVE_REMINDERS_EXTRA, true);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    BaseActivity.startFragmentActivity(fragment, intent, "alarms");
  }
}
