/*
 * Draws a month grid into a LinearLayout: a header with previous/next arrows around the month
 * title, a Monday-first row of weekday names, then rows of seven day cells. The shown month and
 * the selected instant live in fields; each arrow or day click changes them and calls draw(),
 * which rebuilds every view from scratch. Nothing is drawn until attach supplies the activity and
 * container.
 */
package app.badge;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.talvovan.app_288000054416.BaseActivity;

/** A month calendar drawn into a LinearLayout: a title with previous/next month, and the days to pick. */
public class ReminderCalendar {
  public interface DateSelectListener {
    void onDateSelected(int year, int month0, int day);
  }

  private static final String[] WEEKDAYS = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
  private BaseActivity activity;
  private LinearLayout container;
  private DateSelectListener listener;
  /**
   * The month on screen; a day click clones it, so its time of day carries into selected.
   */
  private final Calendar shown = Calendar.getInstance();
  /**
   * Zero means nothing selected yet, and getDefaultMillis then falls back to today.
   */
  private long selected;

  public void attach(BaseActivity activity, LinearLayout container, DateSelectListener listener) {
    this.activity = activity;
    this.container = container;
    this.listener = listener;
    draw();
  }

  /** The selected day (today when none was selected) at local midnight. */
  public long getDefaultMillis() {
    Calendar c = Calendar.getInstance();
    if (selected > 0)
      c.setTimeInMillis(selected);
    midnight(c);
    return c.getTimeInMillis();
  }

  public void setSelectedMillis(long millis) {
    selected = millis;
    shown.setTimeInMillis(millis);
    draw();
  }

  private static void midnight(Calendar c) {
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
  }

  private TextView cell(String text) {
    TextView t = new TextView(activity);
    t.setText(text);
    t.setGravity(Gravity.CENTER);
    int pad = ViewUtils.dpToPx(6f, activity);
    t.setPadding(0, pad, 0, pad);
    t.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    return t;
  }

  private void draw() {
    if (container == null || activity == null)
      return;
    container.removeAllViews();
    container.setOrientation(LinearLayout.VERTICAL);
    LinearLayout head = new LinearLayout(activity);
    TextView prev = cell("<");
    TextView title = cell(new SimpleDateFormat("LLLL yyyy", new Locale("ru")).format(shown.getTime()));
    TextView next = cell(">");
    prev.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shown.add(Calendar.MONTH, -1);
        draw();
      }
    });
    next.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shown.add(Calendar.MONTH, 1);
        draw();
      }
    });
    head.addView(prev);
    head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5f));
    head.addView(next);
    container.addView(head);
    LinearLayout names = new LinearLayout(activity);
    for (String d : WEEKDAYS)
      names.addView(cell(d));
    container.addView(names);
    Calendar day = (Calendar)shown.clone();
    day.set(Calendar.DAY_OF_MONTH, 1);
    // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so this maps Monday to 0 and Sunday to 6; a
    // month starting on Wednesday (4) gets (4+5)%7 = 2 blank cells before day 1.
    int offset = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
    Calendar sel = Calendar.getInstance();
    sel.setTimeInMillis(getDefaultMillis());
    Calendar today = Calendar.getInstance();
    midnight(today);
    LinearLayout row = null;
    // One cell per blank plus per day, with a new row at every seventh index; offset 2 and 31 days
    // give 33 cells in 5 rows.
    for (int i = 0; i < offset + days; i++) {
      if (i % 7 == 0) {
        row = new LinearLayout(activity);
        container.addView(row);
      }
      if (i < offset) {
        row.addView(cell(""));
        continue;
      }
      final int d = i - offset + 1;
      day.set(Calendar.DAY_OF_MONTH, d);
      // Cutting to midnight makes before(today) compare whole days, so today itself is not past
      // and stays clickable.
      midnight(day);
      TextView t = cell(String.valueOf(d));
      boolean past = day.before(today);
      // sel holds the selected day, or today when none is selected, so today is highlighted by
      // default.
      boolean isSelected = day.get(Calendar.YEAR) == sel.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == sel.get(Calendar.DAY_OF_YEAR);
      t.setTextColor(past ? Color.LTGRAY : isSelected ? Color.WHITE : Color.BLACK);
      if (isSelected)
        t.setBackgroundColor(Color.parseColor("#1E88E5"));
      if (!past)
        t.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Calendar c = (Calendar)shown.clone();
            c.set(Calendar.DAY_OF_MONTH, d);
            selected = c.getTimeInMillis();
            // Redraw before notifying, so the listener sees the grid already showing the new
            // selection.
            draw();
            if (listener != null)
              listener.onDateSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), d);
          }
        });
      row.addView(t);
    }
    // Pads the last row to seven cells so its weighted cells line up with the columns above.
    while (row != null && row.getChildCount() < 7)
      row.addView(cell(""));
  }
}
