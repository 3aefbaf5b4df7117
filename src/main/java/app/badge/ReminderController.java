package app.badge;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import app.session.TimeConverter;
import app.text.StringUtils;
import core.IdFactory;
import marks.MarksStore;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * One reminder about a user: its time and text, kept in mark store 36 (key "<userId>" = the stored time,
 * key "xmsg<userId>" = the escaped text); the reminder screen picks the time and date, saves or deletes it.
 */
public class ReminderController {
  /** The mark store of user reminders (message 66 carries it as arg1). */
  static final int STORE = 36;

  private final BaseActivity activity;
  private TextView caption;
  private TextView timeText;
  private TextView dateText;
  private TextView defaultText;
  private EditText text;
  private int objectId;
  private int objectType;
  /** Epoch seconds, 0 = none. */
  private long time;
  private String comment = "";

  public ReminderController(BaseActivity activity) {
    this.activity = activity;
  }

  /** The reminder screen's views (all may be null when the controller only keeps the values). */
  public void bindViews(TextView caption, TextView timeText, ImageButton setTime, TextView dateText, ImageButton setDate,
      TextView defaultText, ImageButton setDefault, EditText text) {
    this.caption = caption;
    this.timeText = timeText;
    this.dateText = dateText;
    this.defaultText = defaultText;
    this.text = text;
    if (setTime != null)
      setTime.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          pickTime();
        }
      });
    if (setDate != null)
      setDate.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          pickDate();
        }
      });
    if (setDefault != null)
      setDefault.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setDefault();
        }
      });
    if (defaultText != null)
      defaultText.setText("Через час");
  }

  private MarksStore.Marks marks() {
    return MarksStore.getMarks(IdFactory.create(3, STORE));
  }

  /** Reads the reminder of object (objectId, objectType) from the store and shows it. */
  public void load(int objectId, int objectType) {
    this.objectId = objectId;
    this.objectType = objectType;
    long stored = StringUtils.parseLong(marks().getValue(String.valueOf(objectId), ""), 0L);
    setReminder(TimeConverter.toTimestamp(stored), StringUtils.unescape(marks().getValue("xmsg" + objectId, "")));
  }

  /** Shows time (epoch seconds, 0 = none) and text. */
  public void setReminder(long time, String comment) {
    this.time = Math.max(0, time);
    this.comment = comment == null ? "" : comment;
    if (caption != null)
      caption.setText(this.time > 0 ? "Напоминание" : "Новое напоминание");
    if (timeText != null)
      timeText.setText(this.time > 0 ? StringUtils.formatDate(this.time).replaceAll("^.* ", "") : "--:--");
    if (dateText != null)
      dateText.setText(this.time > 0 ? StringUtils.formatDate(this.time, true, false) : "--.--.----");
    if (text != null && !text.getText().toString().equals(this.comment))
      text.setText(this.comment);
  }

  public int getReminderId() {
    return STORE;
  }

  public boolean hasReminder() {
    return time > 0;
  }

  private Calendar calendar() {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis((time > 0 ? time : System.currentTimeMillis() / 1000 + 3600) * 1000);
    return c;
  }

  private void pickTime() {
    Calendar c = calendar();
    new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hour, int minute) {
        Calendar set = calendar();
        set.set(Calendar.HOUR_OF_DAY, hour);
        set.set(Calendar.MINUTE, minute);
        set.set(Calendar.SECOND, 0);
        setReminder(set.getTimeInMillis() / 1000, currentText());
      }
    }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
  }

  private void pickDate() {
    Calendar c = calendar();
    new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar set = calendar();
        set.set(year, month, day);
        setReminder(set.getTimeInMillis() / 1000, currentText());
      }
    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
  }

  /** The default time: an hour from now, at the full minute. */
  public void setDefault() {
    setReminder((System.currentTimeMillis() / 1000 + 3600) / 60 * 60, currentText());
  }

  private String currentText() {
    return text == null ? comment : text.getText().toString().trim();
  }

  /** Stores the reminder; a time not in the future is refused (false). */
  public boolean save() {
    String message = currentText();
    if (time <= System.currentTimeMillis() / 1000) {
      Toast.makeText(activity, "Укажите время напоминания в будущем", Toast.LENGTH_SHORT).show();
      return false;
    }
    if (objectId <= 0)
      return false;
    MarksStore.Marks marks = marks();
    marks.beginEdit();
    marks.putString(String.valueOf(objectId), String.valueOf(TimeConverter.toStored((int)time)));
    marks.putString("xmsg" + objectId, TextUtils.htmlEncode(message));
    marks.endEdit();
    comment = message;
    return true;
  }

  /** Takes the reminder off. */
  public void delete() {
    if (objectId <= 0)
      return;
    MarksStore.Marks marks = marks();
    marks.beginEdit();
    marks.putString(String.valueOf(objectId), "");
    marks.putString("xmsg" + objectId, "");
    marks.endEdit();
    setReminder(0, "");
  }
}
