/*
 * Builds and runs a modal reminder editor. Its one-time tab combines a tapped calendar day with an
 * HH:MM time, and its periodic tab sets up daily, weekly, monthly or yearly repetition with a
 * start day and an optional end day. showReminderDialog first checks the exact-alarm permission
 * and, when it is refused, opens the system settings page instead of the dialog. Otherwise it
 * inflates the layout, wires every control, prefills them from the given seconds or periodic
 * string, and shows the dialog. Results reach the caller through ReminderCallback.onResult. The
 * dialog, the time popup, the chosen dates and the spinner skip flags are static fields, so each
 * call tears down the previous dialog and resets them before building a new one.
 */
package app.badge;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import app.adapters.SimpleListAdapter;
import core.SystemUtils;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.utils.FlowLayout;

/**
 * Apart from the static dialog state declared further down, every member is a static helper or a
 * shared label array. The arrays are indexed by spinner position, so their order is part of the
 * data written into reminder strings.
 */
public class ReminderDialogs {
    //Callback

    public interface ReminderCallback
    {
        /**
         * actionType as used in this file: 0 with an absolute time in seconds and a null
         * periodicData for a one-time reminder, or 0 with timeSeconds -1 and a non-null
         * periodicData for a periodic one. 1 with 0 and null means delete, and 2 with 0 and null
         * means cancel. The dialog's dismiss listener also reports 2 on any dismissal.
         */
        public void onResult(int actionType, int timeSeconds, String periodicData);
    }

    //Функции

    static public boolean canScheduleExactAlarms(BaseActivity activity)
    {
        //Проверка необходимого доступа
        boolean isPermissionAllowed = true;
        // Only Android 12 (API S) and later gate exact alarms behind a user grant, so on older
        // systems the method returns true without asking. A null AlarmManager is treated as not
        // allowed, which sends the caller to the settings screen rather than scheduling blindly.
        if(SystemUtils.isSdkAtLeast(Build.VERSION_CODES.S))
        {
            // The service is looked up through the application context, so the activity argument
            // plays no part in the check.
            AlarmManager alarmManager = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null)
                isPermissionAllowed = alarmManager.canScheduleExactAlarms();
            else
                isPermissionAllowed = false;
        }
        return isPermissionAllowed;
    }

    /**
     * Maps a half-hour slot index to hour (x) and minute (y). Hour is index/2, and the minute is 0
     * for even indexes and 30 for odd ones. For example, 17 gives (8, 30) and 47 gives (23, 30).
     * Negative indexes and indexes of 48 or more give (-1, -1).
     */
    static public Point timeFromHalfHourIndex(int index)
    {
        Point time = new Point(-1, -1);
        if (index < 0)
            return time;
        int h = index / 2;
        if (h >= 24)
            return time;
        int m = index % 2 == 0 ? 0 : 30;
        time.x = h;
        time.y = m;
        return time;
    }

    /**
     * Splits on ':' and reads the first token as hours and the second as minutes, trimmed, so " 9
     * : 05 " gives (9, 5). Null or empty input, text that does not parse, an hour outside 0..23 or
     * a minute outside 0..59 give (-1, -1). Callers test x or y for a negative value to detect
     * failure.
     */
    static public Point parseTimeOfDay(String s)
    {
        Point time = new Point(-1, -1);
        if (s == null || s.length() == 0)
            return time;
        StringUtils.Tokenizer stringTokenizer = new StringUtils.Tokenizer(s);
        String sHours = stringTokenizer.next(":");
        String sMinutes = stringTokenizer.next(":");
        int h = StringUtils.parseIntOrDefault(sHours.trim(), -1);
        int m = StringUtils.parseIntOrDefault(sMinutes.trim(), -1);
        if (h < 0 || h >= 24 || m < 0 || m >= 60)
            return time;
        time.x = h;
        time.y = m;
        return time;
    }

    /**
     * Integer.valueOf throws on empty text, on non-digit text and on values beyond the int range.
     * Each of those cases returns defaultValue. A leading minus sign parses as a negative number,
     * so callers pass -1 as the default and reject anything at or below zero themselves.
     */
    static public int parseIntOrDefault(EditText editText, int defaultValue)
    {
        if (editText == null)
            return defaultValue;
        try
        {
            return Integer.valueOf(editText.getText().toString());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * Builds the one-time reminder moment in epoch seconds. It takes the day, truncates it to
     * local midnight, and adds the HH:MM duration from the time field. For example, if midnight of
     * the chosen day is S seconds and the field holds "14:30", the result is S + (14*60+30)*60 = S
     * + 52200. A null calendar or field returns 0, which the OK handler rejects as not in the
     * future.
     */
    static public int computeStartSeconds(ReminderCalendar reminderCalendar, EditText timeEdit)
    {
        if (reminderCalendar == null || timeEdit == null)
            return 0;
        // The day comes from the static pickedDateMillis, which the calendar's date listener sets
        // and setTimeFieldFromSeconds clears. When it is 0, meaning no day was tapped since the
        // dialog opened, the calendar's own default is used instead.
        long millisecondsFrom1970 = pickedDateMillis;
        if (millisecondsFrom1970 == 0)
            millisecondsFrom1970 = reminderCalendar.getDefaultMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisecondsFrom1970);
        // Clearing the time of day makes the field's HH:MM the only time component. Without it,
        // the hours and minutes stored in the chosen millis would be added twice.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Seconds since 1970 are kept as int throughout this class, and the callback and the
        // future-time check compare the same int units.
        int secondsFrom1970 = (int) (calendar.getTimeInMillis() / 1000);
        int d = parseDurationSeconds(timeEdit.getText().toString());
        return secondsFrom1970 + d;
    }

    //index = hours*2 + 0 or 1
    static public int halfHourIndexRoundedUp(int hours, int minutes)
    {
        // Index is hours*2, plus one only when minutes are strictly above 30. So 8:00 through 8:30
        // give 16 (the "08:00" row) and 8:31 through 8:59 give 17 (the "08:30" row). The time
        // popup uses the result to pick the row it scrolls to. An out-of-range input returns -1,
        // which matches no row.
        if (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60)
            return -1;
        int result = hours*2;
        if(minutes > 30)
            result++;
        return result;
    }

    /**
     * Any minute above zero moves to the odd slot: 8:00 gives 16, while 8:01 and 8:45 both give
     * 17. Out-of-range hours or minutes return -1.
     */
    static public int halfHourIndexCeil(int hours, int minutes)
    {
        if (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60)
            return -1;
        int result = hours*2;
        if(minutes > 0)
            result++;
        return result;
    }

    /**
     * The stored reminder start hour, with 8 as the default when the setting is absent. A stored
     * value outside 0..24 is replaced by 9. It is used for the periodic time default and for quick
     * choices that land on a later day.
     */
    static public int getReminderStartHour()
    {
        int value = SettingsStore.getInt("App_Settings_Prefs_File", "reminder_start_hour", 8, true);
        if(value < 0 || value > 24) value = 9;
        return value;
    }

    /**
     * The stored start minute, default 0. Anything outside 0..59 falls back to 0, so the pair with
     * getReminderStartHour always formats as two-digit fields.
     */
    static public int getReminderStartMinute()
    {
        final int DEFAULT_VALUE = 0;
        int value = SettingsStore.getInt("App_Settings_Prefs_File", "reminder_start_minute", DEFAULT_VALUE, true);
        if(value < 0 || value > 59) value = DEFAULT_VALUE;
        return value;
    }

    //Данные

    public static String[] relativeTimeLabels = new String[] {
            "Через 5 минут",
            "Через 10 минут",
            "Через 30 минут",
            "Через час",
            "Через 2 часа",
            "Через 6 часов",
            "Завтра",
            "Послезавтра",
            "Через 3 дня",
            "Через неделю",
            "Через месяц",
    };
    /**
     * A mutable list copy of relativeTimeLabels, appended after a header row to fill the
     * quick-choice spinner. Spinner position p therefore maps to relativeTimeLabels[p-1] and
     * reminderOffsets[p-1]. Both arrays hold eleven entries, and their order must stay aligned.
     */
    public static ArrayList<String> relativeTimeList = new ArrayList<String>(Arrays.asList(relativeTimeLabels));
    /**
     * Eleven labels in the same order as relativeTimeLabels and reminderOffsets, worded as
     * durations instead of moments in time.
     */
    public static String[] absoluteTimeLabels = new String[] {
            "На 5 минут",
            "На 10 минут",
            "На 30 минут",
            "На час",
            "На 2 часа",
            "На 6 часов",
            "До завтра",
            "До послезавтра",
            "На 3 дня",
            "На неделю",
            "На месяц",
    };
    /**
     * Converts "H:MM"-style text to seconds as (hours*60 + minutes)*60. For example, "14:30" gives
     * 52200 and "7:05" gives 25500. Unparsable parts count as 0, and null or empty input gives 0.
     * There is no range check, so "30:00" yields 108000. The one-time field's TextWatcher is what
     * keeps hours at 24 or below and minutes at 59 or below.
     */
    public static int parseDurationSeconds(String s)
    {
        if (s == null || s.length() <= 0)
            return 0;
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(s);
        String sHours = tokenizer.next(":");
        String sMinutes = tokenizer.next(":");
        int hours = StringUtils.parseIntOrDefault(sHours.trim(), 0);
        int minutes = StringUtils.parseIntOrDefault(sMinutes.trim(), 0);
        return (hours*60 + minutes)*60;//in seconds
    }

    //x is a Calendar field, y the amount to add; a negative amount also moves the time to the configured reminder start
    public static Point[] reminderOffsets = new Point[] {
            new Point(Calendar.MINUTE, 5),
            new Point(Calendar.MINUTE, 10),
            new Point(Calendar.MINUTE, 30),
            new Point(Calendar.MINUTE,60),
            new Point(Calendar.MINUTE,120),
            new Point(Calendar.MINUTE,360),

            new Point(Calendar.DAY_OF_YEAR,-1),
            new Point(Calendar.DAY_OF_YEAR,-2),
            new Point(Calendar.DAY_OF_YEAR,-3),
            new Point(Calendar.DAY_OF_YEAR,-7),

            new Point(Calendar.MONTH,-1),
    };

    /**
     * Twelve names indexed like Calendar.MONTH, 0 for January through 11 for December. That lets a
     * spinner be preselected directly from Calendar.get(MONTH), and lets the yearly mode save the
     * spinner position as month_index 0..11.
     */
    public static String[] monthNames = new String [] {"январь", "февраль", "март", "апрель",
            "май", "июнь", "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"};

    /**
     * Positions 3..9 run Monday through Sunday. The OK handler turns positions 0..9 into the codes
     * everyday, workday, weekend, m, tu, w, th, f, sa and su. The prefill code maps
     * Calendar.DAY_OF_WEEK onto 3..9, so the order here must match both of those switches.
     */
    public static String[] weekdayNames = new String [] {
            "день", "рабочий день", "выходной", // 0=everyday, 1=workday, 2=weekend
            "понедельник", "вторник", "среда", "четверг", "пятница", "суббота", "воскресенье"
    };

    /**
     * Five occurrence choices at positions 0..4, the last meaning the final one in the month. The
     * position is saved as weekday_index. Prefill accepts only 0..4 and presets it from
     * DAY_OF_WEEK_IN_MONTH minus 1.
     */
    public static String[] weekIndexLabels = new String [] {"1", "2", "3", "4", "последн."};

    /**
     * The single live dialog. showReminderDialog dismisses any earlier one, and every closing path
     * sets this back to null.
     */
    static private Dialog reminderDialog = null;
    /**
     * Local-midnight millis of the day last tapped in the calendar. 0 means no tap, and
     * computeStartSeconds then falls back to the calendar's default day.
     */
    static private long pickedDateMillis = 0;
    static private int tabIndex = 0;


    /**
     * The half-hour choice popup. At most one exists, because it is dismissed and nulled before a
     * new one is built, when an item is picked, and when a new dialog starts.
     */
    static private PopupWindow timePopup = null;

    /**
     * Local-midnight millis of the periodic start and end days. The date pickers and the prefill
     * write them, and the OK handler adds the time of day to them. An end of 0 means no end day
     * was chosen.
     */
    static private long periodBeginMillis = 0;
    static private long periodEndMillis = 0;

    //skip the first selection callback fired while a spinner is being initialized
    static boolean skipWeekdayNameCallback = true;
    /**
     * Each spinner whose listener clicks a radio button has its own flag. showReminderDialog sets
     * every flag to true before attaching listeners, and each is cleared by that spinner's first
     * onItemSelected. This keeps the callback Android fires when the spinner is first laid out
     * from switching the monthly or yearly radio choice that the prefill set.
     */
    static boolean skipWeekdayIndexCallback = true;
    static boolean skipMonthNameCallback = true;
    static boolean skipYearlyIndexCallback = true;
    static boolean skipYearlyWeekdayCallback = true;
    static boolean skipYearlyMonthCallback = true;

    /**
     * Builds, prefills and shows the dialog. defaultValueSeconds above 0 prefills the one-time
     * field and marks the dialog as editing an existing reminder. defaultValuePeriodic is parsed
     * only when isPeriodicAvailable is true. showRemindDefaultValues shows the quick "remind
     * in..." spinner. A null or empty dialogTitle uses the built-in caption. Controls are captured
     * by the anonymous listeners, so all wiring has to happen inside this one call.
     */
    static public void showReminderDialog(final BaseActivity activity, final int defaultValueSeconds, final String defaultValuePeriodic,
                                          final ReminderCallback callback, final boolean showRemindDefaultValues,
                                          final String dialogTitle, final boolean showCaptionIcon,
                                          final boolean isPeriodicAvailable)
    {
        // Without the exact-alarm grant, the method opens the exact-alarm settings page for this
        // package and returns without showing anything. The caller has to invoke it again once the
        // user has granted the permission.
        if (!canScheduleExactAlarms(activity))
        {
            Intent targetIntent = null;
            if (SystemUtils.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU))
                targetIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName()));
            else if(SystemUtils.isSdkAtLeast(Build.VERSION_CODES.S))
                targetIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName()));
            else   // нет необходимости запрашивать данные разрешения
                return;
            BaseActivity.startActivitySafe(activity, targetIntent, "showDialogForReminderDateTimePick");
            return;
        }

        // The previous popup and dialog are closed before their static fields are overwritten, so
        // nothing from an earlier call stays on screen.
        BaseActivity.dismissPopup(timePopup); timePopup = null;

        BaseActivity.dismissDialog(reminderDialog); reminderDialog = null;

        // The static state is reset before any listener is attached. The skip flags in particular
        // must be true again, or the first spinner layout callback of this dialog would click a
        // radio button.
        periodBeginMillis = 0;
        periodEndMillis = 0;
        tabIndex = 0;
        timePopup = null;
        skipWeekdayNameCallback = true;
        skipWeekdayIndexCallback = true;
        skipMonthNameCallback = true;
        skipYearlyIndexCallback = true;
        skipYearlyWeekdayCallback = true;
        skipYearlyMonthCallback = true;
        LinearLayout markSetReminderDialogLayout = (LinearLayout) BaseActivity.getInflater(activity).inflate(R.layout.mark_set_reminder_dialog_layout, null);
        reminderDialog = DialogFactory.createDialog(activity, markSetReminderDialogLayout);
        reminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        {
            // The casts require these mipmaps to be nine-patch images. Any other drawable type
            // would throw ClassCastException while the dialog is being built.
            LinearLayout l = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogTopPart);
            BackgroundUtils.setBackground(l, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
        }
        {
            // A 15dp bottom padding on the caption strip, converted to pixels for this screen
            // density.
            int height = ViewUtils.dpToPx(15, activity);
            LinearLayout l = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogCaptionLayout);
            BackgroundUtils.setBackground(l, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
            l.setPadding(0, 0, 0, height);
        }
        {
            int hPD = ViewUtils.dpToPx(10, activity);
            LinearLayout l = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogMiddlePart);
            BackgroundUtils.setBackground(l, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
            l.setPadding(hPD, 0, hPD, 0);
        }
        {
            LinearLayout l = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogBottomPart);
            BackgroundUtils.setBackground(l, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));
        }

        {
            TextView textView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogCaptionText);
            ViewUtils.prepareView(textView, activity);
            // A null or empty title falls back to the default caption.
            textView.setText(StringUtils.isEmpty(dialogTitle) ? "Напомнить" : dialogTitle);
        }
        {
            ImageView imageView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogCaptionImageView);
            imageView.setVisibility(showCaptionIcon ? View.VISIBLE : View.GONE);
        }

        {
            LinearLayout tabsLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogTabsLayout);
            // With periodic reminders unavailable, the tabs are hidden and the one-time layout
            // stays visible. The OK handler then always takes its one-time branch.
            tabsLayout.setVisibility(isPeriodicAvailable ? View.VISIBLE : View.GONE);
        }
        TextView oneTimeTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogOneTimeCaptionText);
        // Tags mark which tab a view belongs to: Boolean false for one-time, true for periodic.
        // The shared tab listener reads them, and equals(true) compares against the autoboxed
        // Boolean.TRUE.
        oneTimeTextView.setTag(false);
        ViewUtils.applyFont(oneTimeTextView, activity);
        ViewUtils.applyBold(oneTimeTextView);
        oneTimeTextView.setTextColor(Color.BLACK);
        TextView periodicTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicCaptionText);
        periodicTextView.setTag(true);
        ViewUtils.applyFont(periodicTextView, activity);
        ViewUtils.applyBold(periodicTextView);
        periodicTextView.setTextColor(Color.BLACK);
        LinearLayout oneTimeTab = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogTabOneTimeLayout);
        oneTimeTab.setTag(false);
        LinearLayout periodicTab = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogTabPeriodicLayout);
        periodicTab.setTag(true);
        LinearLayout oneTimeLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogOneTimeLayout);
        LinearLayout periodicLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicLayout);
        oneTimeLayout.setVisibility(View.VISIBLE);
        periodicLayout.setVisibility(View.GONE);
        // Switches tabs by swapping the chosen and inactive backgrounds and showing only the
        // matching content layout. The OK handler decides between one-time and periodic from
        // periodicLayout's visibility, so this visibility is the real mode state.
        View.OnClickListener tabOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == null)
                    return;
                Object objIsPeriodic = v.getTag();
                if (objIsPeriodic == null)
                    return;
                boolean isPeriodicClick = objIsPeriodic.equals(true);
                oneTimeTab.setBackgroundResource(isPeriodicClick ? R.drawable.reminder_tab_inactive_bg : R.drawable.reminder_tab_chosen_bg);
                periodicTab.setBackgroundResource(isPeriodicClick ? R.drawable.reminder_tab_chosen_bg : R.drawable.reminder_tab_inactive_bg);
                oneTimeLayout.setVisibility(isPeriodicClick ? View.GONE : View.VISIBLE);
                periodicLayout.setVisibility(isPeriodicClick ? View.VISIBLE : View.GONE);
            }
        };
        // Both the caption texts and their enclosing tab layouts get the listener, so a tap
        // anywhere on a tab switches to it.
        oneTimeTextView.setOnClickListener(tabOnClickListener);
        periodicTextView.setOnClickListener(tabOnClickListener);
        oneTimeTab.setOnClickListener(tabOnClickListener);
        periodicTab.setOnClickListener(tabOnClickListener);

        {
            TextView timeEditText = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogTimeEditCaption);
            ViewUtils.applyFont(timeEditText, activity);
            ViewUtils.applyBold(timeEditText);
            timeEditText.setTextColor(Color.BLACK);
        }
        LinearLayout timePopupLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogTimePopupLayout);
        ImageView timePopupImg = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogTimePopupImg);
        LinearLayout periodicTimePopupLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicTimePopupLayout);
        ImageView periodicTimePopupImg = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicTimePopupImg);
        EditText timeEdit = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogTimeEdit);
        // Numeric input type for both time fields. The typed text is then checked by
        // parseTimeOfDay, and for the one-time field also by its TextWatcher.
        timeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText periodicTimeEdit = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit);
        periodicTimeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        {
            // Measured before layout so its width can size the numeric boxes in the monthly and
            // yearly rows at 5/4 of it.
            periodicTimeEdit.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int periodicTimeEditWidth = periodicTimeEdit.getMeasuredWidth();

        // Forty-eight strings, "00:00", "00:30" through "23:30". The list position equals the
        // half-hour index, so halfHourIndexRoundedUp picks the row directly, e.g. index 17 is
        // "08:30".
        ArrayList<String> hhmmTimes = new ArrayList<String>();
        for (int i = 0; i < 24; ++i)
        {
            String sTime = String.format("%02d:%02d", i, 0);
            hhmmTimes.add(sTime);
            String sTimeHalf = String.format("%02d:%02d", i, 30);
            hhmmTimes.add(sTimeHalf);
        }
        // Opens a scrollable list of half-hour times under one of the two time fields. The view's
        // tag, "onetime" or "periodic", selects the target field. A new popup is built on every
        // click, scrolled so the row nearest the field's current time is at the top.
        View.OnClickListener timePopupOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == null)
                    return;
                Object objIsPeriodic = v.getTag();
                if (objIsPeriodic == null || !(objIsPeriodic instanceof String))
                    return;
                boolean isPeriodic = ((String)objIsPeriodic).toLowerCase().contains("periodic");
                {
                    // Any open popup is closed first, so repeated taps never stack popups.
                    BaseActivity.dismissPopup(timePopup); timePopup = null;
                }

                String defaultValue = null;
                try
                {
                    TextView editText = isPeriodic ? periodicTimeEdit : timeEdit;
                    if (editText != null)
                        defaultValue = editText.getText().toString();
                }
                catch (Exception e)
                {
                }
                // Invalid or empty field text falls back to the current time. For example, "08:45"
                // gives (8, 45), which halfHourIndexRoundedUp turns into index 17, the "08:30"
                // row.
                Point timeOfDay = parseTimeOfDay(defaultValue);
                if (timeOfDay.x < 0 || timeOfDay.y < 0)
                {
                    Calendar calendar = Calendar.getInstance();
                    timeOfDay.x = calendar.get(Calendar.HOUR_OF_DAY);
                    timeOfDay.y = calendar.get(Calendar.MINUTE);
                }
                int selectedHalfHourIdx = halfHourIndexRoundedUp(timeOfDay.x, timeOfDay.y);

                // Writes the tapped row's tag into the target field and closes the popup. On the
                // one-time field this setText passes through its TextWatcher, which accepts every
                // "HH:MM" row value.
                View.OnClickListener itemOnClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (v == null)
                            return;
                        String sSelectedTime = (String)v.getTag();
                        if (sSelectedTime == null)
                            return;
                        TextView textView = isPeriodic ? periodicTimeEdit : timeEdit;
                        if (textView != null)
                        {
                            textView.setText(sSelectedTime);
                            { BaseActivity.dismissPopup(timePopup); timePopup = null; }
                        }
                    }
                };

                // The pixel offset of the selected row's top edge within the list. It is found by
                // summing the heights of the rows above it, and used for the deferred scroll.
                int lastScrollPos = 0;

                int popupWindowWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                int popupWindowHeight = 0;
                int editPadding = ViewUtils.dpToPx(2.5f, activity);
                ScrollView scrollView = new ScrollView(activity);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                scrollView.setBackgroundResource(android.R.drawable.editbox_background_normal);
                // The popup height is the background's top and bottom padding plus the heights of
                // the first five rows, so exactly five rows show at once.
                int expectedHeight = 0;
                {
                    Drawable bg = scrollView.getBackground();
                    if (bg != null)
                    {
                        Rect r = new Rect();
                        if (bg.getPadding(r))
                            expectedHeight += r.top + r.bottom;
                    }
                }

                scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                int n = hhmmTimes.size();
                for (int i = 0; i < n; i++)
                {
                    LinearLayout linearLayout2 = new LinearLayout(activity);
                    linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Each row is padded 2.5dp vertically, with three times that on the right so
                    // the text does not touch the scrollbar.
                    linearLayout2.setPadding(0, editPadding, editPadding * 3, editPadding);

                    TextView textView = new TextView(activity);
                    ViewUtils.prepareView(textView, activity);
                    textView.setTextColor(Color.parseColor("#000000"));
                    textView.setText(hhmmTimes.get(i));
                    linearLayout2.addView(textView);

                    // Each row is measured on its own so its height is known before it is
                    // attached, which the height and offset sums need.
                    linearLayout2.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int measuredHeight = linearLayout2.getMeasuredHeight();
                    //the popup shows five items at a time
                    if (i < 5)
                        expectedHeight += measuredHeight;
                    // Both the row and its text carry the time string and the listener, so a tap
                    // on the padding or on the text selects the same time.
                    linearLayout2.setTag(hhmmTimes.get(i));
                    textView.setTag(hhmmTimes.get(i));
                    linearLayout2.setOnClickListener(itemOnClickListener);
                    textView.setOnClickListener(itemOnClickListener);
                    linearLayout.addView(linearLayout2);
                    // The offset is recorded before this row's height is added, so it marks the
                    // row's top. For example, with 40px rows and index 17 it is 17*40 = 680.
                    if (i == selectedHalfHourIdx)
                        lastScrollPos = popupWindowHeight;
                    popupWindowHeight += measuredHeight;
                }
                scrollView.addView(linearLayout);
                timePopup = new PopupWindow(activity);
                timePopup.setContentView(scrollView);
                timePopup.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorTransparent));
                timePopup.setWidth(popupWindowWidth);
                timePopup.setHeight(expectedHeight);
                timePopup.setTouchable(true);
                timePopup.setOutsideTouchable(true);
                // The popup hangs directly below whichever field it edits, with no offset.
                timePopup.showAsDropDown(isPeriodic ? periodicTimeEdit : timeEdit, 0, 0);
                final int finalLastScrollPos = lastScrollPos;
                // The scroll is posted so it runs after the ScrollView has laid out its child.
                // Scrolling before layout would be clamped to 0 because the child has no height
                // yet.
                scrollView.post(new Runnable()
                {
                    @Override public void run()
                    {
                        if (scrollView != null)
                            scrollView.scrollTo(0, finalLastScrollPos);
                    }
                });
            }
        };
        timePopupLayout.setOnClickListener(timePopupOnClickListener);
        timePopupLayout.setTag("onetime");
        timePopupImg.setOnClickListener(timePopupOnClickListener);
        timePopupImg.setTag("onetime");
        periodicTimePopupLayout.setOnClickListener(timePopupOnClickListener);
        periodicTimePopupLayout.setTag("periodic");
        periodicTimePopupImg.setOnClickListener(timePopupOnClickListener);
        periodicTimePopupImg.setTag("periodic");

        // Position 0 is a header row, so the spinner opens on an entry that triggers nothing.
        // Positions 1..11 line up with reminderOffsets[0..10].
        ArrayList<String> remindItems = new ArrayList<String>();
        remindItems.add("Напомнить через...");
        remindItems.addAll(relativeTimeList);

        SimpleListAdapter remindAdapter = new SimpleListAdapter(activity, remindItems);
        ArrayList<String> periodicItems = new ArrayList<String>();
        periodicItems.add("напоминать ежедневно");
        periodicItems.add("напоминать еженедельно");
        periodicItems.add("напоминать ежемесячно");
        periodicItems.add("напоминать ежегодно");
        SimpleListAdapter periodicAdapter = new SimpleListAdapter(activity, periodicItems);
        LinearLayout dailyLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyLayout);
        LinearLayout weeklyLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyLayout);
        LinearLayout monthlyLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyLayout);
        LinearLayout yearlyLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyLayout);
        // Positions 0..3 are daily, weekly, monthly and yearly. The selected position becomes
        // reminderType for ReminderFormatter.format and matches the type numbers handled by the
        // prefill switch.
        Spinner periodicSpinner = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicSpinner);
        periodicSpinner.setAdapter(periodicAdapter);
        periodicSpinner.setSelection(0);
        periodicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                boolean on = pos >= 0;
                if(on)
                {
                    // Only the settings layout for the chosen frequency stays visible, and the
                    // other three are hidden.
                    boolean onDaily = pos == 0;
                    boolean onWeekly = pos == 1;
                    boolean onMonthly = pos == 2;
                    boolean onYearly = pos == 3;
                    if(dailyLayout != null)
                        dailyLayout.setVisibility(onDaily ? View.VISIBLE : View.GONE);
                    if(weeklyLayout != null)
                        weeklyLayout.setVisibility(onWeekly ? View.VISIBLE : View.GONE);
                    if(monthlyLayout != null)
                        monthlyLayout.setVisibility(onMonthly ? View.VISIBLE : View.GONE);
                    if(yearlyLayout != null)
                        yearlyLayout.setVisibility(onYearly ? View.VISIBLE : View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        });
        // These visibilities match position 0 (daily) until the spinner's first selection callback
        // applies them again.
        dailyLayout.setVisibility(View.VISIBLE);
        weeklyLayout.setVisibility(View.GONE);
        monthlyLayout.setVisibility(View.GONE);
        yearlyLayout.setVisibility(View.GONE);


        TextView timeEditTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicTimeEditCaption);
        ViewUtils.applyFont(timeEditTextView, activity);
        ViewUtils.applyBold(timeEditTextView);
        timeEditTextView.setTextColor(Color.BLACK);
        TextView periodicDatesTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesCaption);
        ViewUtils.applyFont(periodicDatesTextView, activity);
        ViewUtils.applyBold(periodicDatesTextView);
        periodicDatesTextView.setTextColor(Color.BLACK);
        TextView periodicDatesStartTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartCaption);
        ViewUtils.applyFont(periodicDatesStartTextView, activity);
        ViewUtils.applyBold(periodicDatesStartTextView);
        periodicDatesStartTextView.setTextColor(Color.BLACK);
        // This id is the same one used for periodicDatesEndCB below, so both references style one
        // checkbox.
        TextView periodicDatesEndTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
        ViewUtils.applyFont(periodicDatesEndTextView, activity);
        ViewUtils.applyBold(periodicDatesEndTextView);
        periodicDatesEndTextView.setTextColor(Color.BLACK);

        LinearLayout periodictimeEditLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicTimeEditLayout);
        periodictimeEditLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        ViewUtils.applyFont(periodicTimeEdit, activity);
        ViewUtils.applyBold(periodicTimeEdit);
        periodicTimeEdit.setTextColor(Color.BLACK);
        CheckBox periodicDatesEndCB = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
        ViewUtils.applyFont(periodicDatesEndCB, activity);
        ViewUtils.applyBold(periodicDatesEndCB);
        periodicDatesEndCB.setTextColor(Color.BLACK);
        LinearLayout periodicDatesStartValueLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValueLayout);
        periodicDatesStartValueLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        LinearLayout periodicDatesEndValueLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValueLayout);
        periodicDatesEndValueLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        TextView periodicStartDateValue = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValue);
        ViewUtils.applyFont(periodicStartDateValue, activity);
        ViewUtils.applyBold(periodicStartDateValue);
        periodicStartDateValue.setTextColor(Color.BLACK);
        TextView periodicEndDateValue = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValue);
        ViewUtils.applyFont(periodicEndDateValue, activity);
        ViewUtils.applyBold(periodicEndDateValue);
        // ColorStateList uses the first state set that matches. Enabled text is black and disabled
        // text is grey, so the end date looks inactive while the end checkbox is unchecked.
        int[][] states =
        new int[][]
        {
                new int[] { android.R.attr.state_enabled},
                new int[] {-android.R.attr.state_enabled},
                new int[] {-android.R.attr.state_checked},
                new int[] { android.R.attr.state_pressed}
        };
        int[] colors =
        new int[]
        {
                Color.BLACK,
                Color.parseColor("#c4c4c4"),
                Color.BLACK,
                Color.BLACK
        };
        periodicEndDateValue.setTextColor(new ColorStateList(states, colors));

        // Opens a date picker for the start or end day, chosen by whether the tag contains
        // "datestart". The picked day is stored as local midnight in the matching static field and
        // shown in its label.
        View.OnClickListener dateStartEndClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (v == null)
                    return;
                Object objIsStart = v.getTag();
                if (objIsStart == null ||  !(objIsStart instanceof String))
                    return;
                boolean isStart = ((String)objIsStart).toLowerCase().contains("datestart");

                TextView dateTextView = isStart ? periodicStartDateValue : periodicEndDateValue;
                // A stored 0, meaning no end day was chosen yet, opens the picker on today.
                long timeMillis = isStart ? periodBeginMillis : periodEndMillis;
                if (timeMillis == 0)
                    timeMillis = System.currentTimeMillis();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeMillis);

                DatePickerDialog datePickerDialog = new DatePickerDialog
                (
                        activity,
                        new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day)
                            {
                                // The day is normalised to local midnight, the same form as the
                                // default begin day, so the OK handler can add the HH:MM offset to
                                // either.
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, month);
                                cal.set(Calendar.DAY_OF_MONTH, day);
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                long timeMillis = cal.getTimeInMillis();
                                if (isStart)
                                    periodBeginMillis = timeMillis;
                                else
                                    periodEndMillis = timeMillis;
                                if (dateTextView != null)
                                {
                                    // The label shows an abbreviated weekday followed by
                                    // day.month.year in the default locale.
                                    // SimpleDateFormat.format accepts the Long millis as a Number.
                                    Format dateFormatter = new SimpleDateFormat("EEE dd.MM.yyyy");
                                    dateTextView.setText(dateFormatter.format(timeMillis));
                                }
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                datePickerDialog.show();
            }
        };
        // The icon, value text and value box of each date share the listener, and the tag tells
        // the listener which date they belong to.
        ImageView periodicDatesStartImg = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartImg);
        periodicDatesStartImg.setTag("datestart");
        periodicDatesStartImg.setOnClickListener(dateStartEndClickListener);
        periodicStartDateValue.setTag("datestart");
        periodicStartDateValue.setOnClickListener(dateStartEndClickListener);
        periodicDatesStartValueLayout.setTag("datestart");
        periodicDatesStartValueLayout.setOnClickListener(dateStartEndClickListener);
        ImageView periodicDatesEndImg = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndImg);
        periodicDatesEndImg.setTag("dateend");
        periodicDatesEndImg.setOnClickListener(dateStartEndClickListener);
        periodicEndDateValue.setTag("dateend");
        periodicEndDateValue.setOnClickListener(dateStartEndClickListener);
        periodicDatesEndValueLayout.setTag("dateend");
        periodicDatesEndValueLayout.setOnClickListener(dateStartEndClickListener);

        // The end date starts off disabled. The checkbox listener enables or disables the end
        // value and its icon to match the checked state.
        periodicDatesEndCB.setChecked(false);
        periodicDatesEndImg.setEnabled(false);
        periodicEndDateValue.setEnabled(false);
        periodicDatesEndCB.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                periodicEndDateValue.setEnabled(periodicDatesEndCB.isChecked());
                periodicDatesEndImg.setEnabled(periodicDatesEndCB.isChecked());
            }
        });
        // Today's local midnight. It supplies the weekday and month defaults and the default
        // periodic begin day.
        Calendar rightNowCalendar = Calendar.getInstance();
        {
            rightNowCalendar.set(Calendar.HOUR_OF_DAY, 0);
            rightNowCalendar.set(Calendar.MINUTE, 0);
            rightNowCalendar.set(Calendar.SECOND, 0);
            rightNowCalendar.set(Calendar.MILLISECOND, 0);
        }
        long rightNowMilliseconds = rightNowCalendar.getTimeInMillis();

        RadioButton periodicDailyEveryNumberRBtn = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberDayRBtn);
        ViewUtils.applyFont(periodicDailyEveryNumberRBtn, activity);
        ViewUtils.applyBold(periodicDailyEveryNumberRBtn);
        periodicDailyEveryNumberRBtn.setTextColor(Color.BLACK);
        EditText periodicDailyEveryNumberEdit = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEdit);
        ViewUtils.applyFont(periodicDailyEveryNumberEdit, activity);
        ViewUtils.applyBold(periodicDailyEveryNumberEdit);
        periodicDailyEveryNumberEdit.setTextColor(Color.BLACK);
        periodicDailyEveryNumberEdit.setSingleLine(true);
        // A repeat interval of 1 means every day.
        periodicDailyEveryNumberEdit.setText("1");
        // Tapping or focusing the interval field clicks its radio button, which runs the shared
        // radio listener and selects the numbered-days mode.
        periodicDailyEveryNumberEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                periodicDailyEveryNumberRBtn.performClick();
            }
        });
        periodicDailyEveryNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (v != null && v.equals(periodicDailyEveryNumberEdit) && hasFocus)
                    periodicDailyEveryNumberRBtn.performClick();
            }
        });
        LinearLayout periodicDailyEveryNumberEditLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEditLayout);
        periodicDailyEveryNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        
        TextView periodicDailyEveryNumberCaptionTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberCaption);
        ViewUtils.applyFont(periodicDailyEveryNumberCaptionTextView, activity);
        ViewUtils.applyBold(periodicDailyEveryNumberCaptionTextView);
        periodicDailyEveryNumberCaptionTextView.setTextColor(Color.BLACK);
        // The interval box is sized so the numbered-days row ends where the working-day radio
        // ends. Its width is the working-day radio's width minus the number radio's and its
        // caption's. For example, 300 - (60 + 120) gives 120px.
        periodicDailyEveryNumberRBtn.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int rBtnWidth = periodicDailyEveryNumberRBtn.getMeasuredWidth();
        periodicDailyEveryNumberCaptionTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int labelWidth = rBtnWidth + periodicDailyEveryNumberCaptionTextView.getMeasuredWidth();

        RadioButton everyWorkingDayRBtn = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn);
        ViewUtils.applyFont(everyWorkingDayRBtn, activity);
        ViewUtils.applyBold(everyWorkingDayRBtn);
        everyWorkingDayRBtn.setTextColor(Color.BLACK);
        everyWorkingDayRBtn.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int radioBtnEndWidth = everyWorkingDayRBtn.getMeasuredWidth();
        int radioBtnPluralWidth = radioBtnEndWidth - labelWidth;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = radioBtnPluralWidth;
        periodicDailyEveryNumberEditLayout.setLayoutParams(params);
        periodicDailyEveryNumberRBtn.setChecked(true);

        everyWorkingDayRBtn.setChecked(false);
        // Keeps the two daily radio buttons mutually exclusive by hand. A click on the working-day
        // button selects it, and any other view selects the numbered-days button.
        View.OnClickListener onRadioButtonClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == null)
                    return;
                RadioButton on = null;
                RadioButton off = null;
                if (v.equals(everyWorkingDayRBtn))
                {
                    on = everyWorkingDayRBtn;
                    off = periodicDailyEveryNumberRBtn;
                }
                else
                {
                    on = periodicDailyEveryNumberRBtn;
                    off = everyWorkingDayRBtn;
                }
                on.setChecked(true);
                off.setChecked(false);
            }
        };

        periodicDailyEveryNumberRBtn.setOnClickListener(onRadioButtonClickListener);
        everyWorkingDayRBtn.setOnClickListener(onRadioButtonClickListener);

        TextView periodicWeeklyEveryNumberCaptionStart = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart);
        ViewUtils.applyFont(periodicWeeklyEveryNumberCaptionStart, activity);
        ViewUtils.applyBold(periodicWeeklyEveryNumberCaptionStart);
        periodicWeeklyEveryNumberCaptionStart.setTextColor(Color.BLACK);
        periodicWeeklyEveryNumberCaptionStart.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout periodicWeeklyEveryNumberEditLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEditLayout);
        periodicWeeklyEveryNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        EditText periodicWeeklyEveryNumberEdit = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit);
        ViewUtils.applyFont(periodicWeeklyEveryNumberEdit, activity);
        ViewUtils.applyBold(periodicWeeklyEveryNumberEdit);
        periodicWeeklyEveryNumberEdit.setTextColor(Color.BLACK);
        periodicWeeklyEveryNumberEdit.setText("1");

        TextView periodicWeeklyEveryNumberCaptionEnd = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd);
        ViewUtils.applyFont(periodicWeeklyEveryNumberCaptionEnd, activity);
        ViewUtils.applyBold(periodicWeeklyEveryNumberCaptionEnd);
        periodicWeeklyEveryNumberCaptionEnd.setTextColor(Color.BLACK);
        periodicWeeklyEveryNumberCaptionEnd.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        periodicSpinner.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Only today's weekday starts checked in the weekly row.
        int weekDay = rightNowCalendar.get(Calendar.DAY_OF_WEEK);
        boolean periodicWeeklyMondayChecked = weekDay == Calendar.MONDAY;
        boolean periodicWeeklyTuesdayChecked = weekDay == Calendar.TUESDAY;
        boolean periodicWeeklyWednesdayChecked = weekDay == Calendar.WEDNESDAY;
        boolean periodicWeeklyThursdayChecked = weekDay == Calendar.THURSDAY;
        boolean periodicWeeklyFridayChecked = weekDay == Calendar.FRIDAY;
        boolean periodicWeeklySaturdayChecked = weekDay == Calendar.SATURDAY;
        boolean periodicWeeklySundayChecked = weekDay == Calendar.SUNDAY;
        CheckBox periodicWeeklyMondayCB = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyMondayCB);
        ViewUtils.applyFont(periodicWeeklyMondayCB, activity);
        ViewUtils.applyBold(periodicWeeklyMondayCB);
        periodicWeeklyMondayCB.setTextColor(Color.BLACK);
        periodicWeeklyMondayCB.setChecked(periodicWeeklyMondayChecked);
        CheckBox periodicWeeklyTuesdayCB = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB);
        ViewUtils.applyFont(periodicWeeklyTuesdayCB, activity);
        ViewUtils.applyBold(periodicWeeklyTuesdayCB);
        periodicWeeklyTuesdayCB.setTextColor(Color.BLACK);
        periodicWeeklyTuesdayCB.setChecked(periodicWeeklyTuesdayChecked);
        CheckBox periodicWeeklyWednesdayCB = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB);
        ViewUtils.applyFont(periodicWeeklyWednesdayCB, activity);
        ViewUtils.applyBold(periodicWeeklyWednesdayCB);
        periodicWeeklyWednesdayCB.setTextColor(Color.BLACK);
        periodicWeeklyWednesdayCB.setChecked(periodicWeeklyWednesdayChecked);
        CheckBox periodicWeeklyThursdayCB = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyThursdayCB);
        ViewUtils.applyFont(periodicWeeklyThursdayCB, activity);
        ViewUtils.applyBold(periodicWeeklyThursdayCB);
        periodicWeeklyThursdayCB.setTextColor(Color.BLACK);
        periodicWeeklyThursdayCB.setChecked(periodicWeeklyThursdayChecked);
        CheckBox periodicWeeklyFridayCB = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyFridayCB);
        ViewUtils.applyFont(periodicWeeklyFridayCB, activity);
        ViewUtils.applyBold(periodicWeeklyFridayCB);
        periodicWeeklyFridayCB.setTextColor(Color.BLACK);
        periodicWeeklyFridayCB.setChecked(periodicWeeklyFridayChecked);
        CheckBox periodicWeeklySaturdayCB = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklySaturdayCB);
        ViewUtils.applyFont(periodicWeeklySaturdayCB, activity);
        ViewUtils.applyBold(periodicWeeklySaturdayCB);
        periodicWeeklySaturdayCB.setTextColor(Color.BLACK);
        periodicWeeklySaturdayCB.setChecked(periodicWeeklySaturdayChecked);
        CheckBox periodicWeeklySundayCB = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklySundayCB);
        ViewUtils.applyFont(periodicWeeklySundayCB, activity);
        ViewUtils.applyBold(periodicWeeklySundayCB);
        periodicWeeklySundayCB.setTextColor(Color.BLACK);
        periodicWeeklySundayCB.setChecked(periodicWeeklySundayChecked);

        RadioButton periodicMonthlyEveryDayRBtn = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn);
        ViewUtils.applyFont(periodicMonthlyEveryDayRBtn, activity);
        ViewUtils.applyBold(periodicMonthlyEveryDayRBtn);
        periodicMonthlyEveryDayRBtn.setTextColor(Color.BLACK);
        RadioButton periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn);
        ViewUtils.applyFont(periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn, activity);
        ViewUtils.applyBold(periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn);
        periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn.setTextColor(Color.BLACK);
        // Monthly mode switch. A click on the day-of-month radio selects it, and a click from any
        // other view (the radio itself, an edit or a spinner) selects the weekday-occurrence mode.
        View.OnClickListener monthlyRegularVsDateClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == null)
                    return;
                boolean isKeepMonthlyRegularWorkdays = v.equals(periodicMonthlyEveryDayRBtn);
                periodicMonthlyEveryDayRBtn.setChecked(isKeepMonthlyRegularWorkdays);
                periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn.setChecked(!isKeepMonthlyRegularWorkdays);
            }
        };
        periodicMonthlyEveryDayRBtn.setOnClickListener(monthlyRegularVsDateClickListener);
        periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn.setOnClickListener(monthlyRegularVsDateClickListener);

        TextView periodicMonthlyEveryDayNumberDayEveryStartCaptionTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption);
        ViewUtils.applyFont(periodicMonthlyEveryDayNumberDayEveryStartCaptionTextView, activity);
        ViewUtils.applyBold(periodicMonthlyEveryDayNumberDayEveryStartCaptionTextView);
        periodicMonthlyEveryDayNumberDayEveryStartCaptionTextView.setTextColor(Color.BLACK);
        TextView periodicMonthlyEveryDayNumberDayEveryMiddleCaptionTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption);
        ViewUtils.applyFont(periodicMonthlyEveryDayNumberDayEveryMiddleCaptionTextView, activity);
        ViewUtils.applyBold(periodicMonthlyEveryDayNumberDayEveryMiddleCaptionTextView);
        periodicMonthlyEveryDayNumberDayEveryMiddleCaptionTextView.setTextColor(Color.BLACK);
        TextView periodicMonthlyEveryDayNumberDayEveryEndCaptionTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption);
        ViewUtils.applyFont(periodicMonthlyEveryDayNumberDayEveryEndCaptionTextView, activity);
        ViewUtils.applyBold(periodicMonthlyEveryDayNumberDayEveryEndCaptionTextView);
        periodicMonthlyEveryDayNumberDayEveryEndCaptionTextView.setTextColor(Color.BLACK);

        // Integer math multiplies before dividing, so a 160px time field gives 200px boxes.
        int editBoxWidth = periodicTimeEditWidth*5/4;

        LinearLayout monthlyEveryDayNumberMonthNumbeEditLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout);
        monthlyEveryDayNumberMonthNumbeEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        monthlyEveryDayNumberMonthNumbeEditLayout.setLayoutParams(new LinearLayout.LayoutParams(editBoxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText monthlyEveryDayNumberMonthNumbeEdit = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit);
        ViewUtils.applyFont(monthlyEveryDayNumberMonthNumbeEdit, activity);
        ViewUtils.applyBold(monthlyEveryDayNumberMonthNumbeEdit);
        monthlyEveryDayNumberMonthNumbeEdit.setTextColor(Color.BLACK);
        monthlyEveryDayNumberMonthNumbeEdit.setText("1");
        // Tapping or focusing either day-of-month edit selects the day-of-month radio.
        monthlyEveryDayNumberMonthNumbeEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                periodicMonthlyEveryDayRBtn.performClick();
            }
        });
        monthlyEveryDayNumberMonthNumbeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (v != null && v.equals(monthlyEveryDayNumberMonthNumbeEdit) && hasFocus)
                    periodicMonthlyEveryDayRBtn.performClick();
            }
        });

        LinearLayout monthlyEveryDayNumberEveryMonthNumbeEditLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout);
        monthlyEveryDayNumberEveryMonthNumbeEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        monthlyEveryDayNumberEveryMonthNumbeEditLayout.setLayoutParams(new LinearLayout.LayoutParams(editBoxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText monthlyEveryDayNumberEveryMonthNumbeEdit = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit);
        ViewUtils.applyFont(monthlyEveryDayNumberEveryMonthNumbeEdit, activity);
        ViewUtils.applyBold(monthlyEveryDayNumberEveryMonthNumbeEdit);
        monthlyEveryDayNumberEveryMonthNumbeEdit.setTextColor(Color.BLACK);
        monthlyEveryDayNumberEveryMonthNumbeEdit.setText("1");
        monthlyEveryDayNumberEveryMonthNumbeEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                periodicMonthlyEveryDayRBtn.performClick();
            }
        });
        monthlyEveryDayNumberEveryMonthNumbeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (v != null && v.equals(monthlyEveryDayNumberEveryMonthNumbeEdit) && hasFocus)
                    periodicMonthlyEveryDayRBtn.performClick();
            }
        });

        TextView periodicMonthlyEveryWeekdayNumberDayEveryStartCaptionTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption);
        ViewUtils.applyFont(periodicMonthlyEveryWeekdayNumberDayEveryStartCaptionTextView, activity);
        ViewUtils.applyBold(periodicMonthlyEveryWeekdayNumberDayEveryStartCaptionTextView);
        periodicMonthlyEveryWeekdayNumberDayEveryStartCaptionTextView.setTextColor(Color.BLACK);
        TextView periodicMonthlyEveryWeekdayNumberDayEveryEndCaptionTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption);
        ViewUtils.applyFont(periodicMonthlyEveryWeekdayNumberDayEveryEndCaptionTextView, activity);
        ViewUtils.applyBold(periodicMonthlyEveryWeekdayNumberDayEveryEndCaptionTextView);
        periodicMonthlyEveryWeekdayNumberDayEveryEndCaptionTextView.setTextColor(Color.BLACK);
        LinearLayout monthlyEveryWeekdayNumberDayEveryMonthNumbeEditLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout);
        monthlyEveryWeekdayNumberDayEveryMonthNumbeEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        monthlyEveryWeekdayNumberDayEveryMonthNumbeEditLayout.setLayoutParams(new LinearLayout.LayoutParams(editBoxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        FlowLayout flowLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberFlowLayout);
        flowLayout.setVerticalOffset(ViewUtils.dpToPx(10, activity));
        EditText monthlyEveryWeekdayNumberMonthNumbeEdit = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit);
        ViewUtils.applyFont(monthlyEveryWeekdayNumberMonthNumbeEdit, activity);
        ViewUtils.applyBold(monthlyEveryWeekdayNumberMonthNumbeEdit);
        monthlyEveryWeekdayNumberMonthNumbeEdit.setTextColor(Color.BLACK);
        monthlyEveryWeekdayNumberMonthNumbeEdit.setText("1");
        // Editing the interval of the weekday-occurrence row selects that row's radio.
        monthlyEveryWeekdayNumberMonthNumbeEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn.performClick();
            }
        });
        monthlyEveryWeekdayNumberMonthNumbeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (v != null && v.equals(monthlyEveryWeekdayNumberMonthNumbeEdit) && hasFocus)
                    periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn.performClick();
            }
        });

        ArrayList<String> periodicMonthlyEveryWeekdayNumberWeeks = new ArrayList<>();
        for (int i = 0; i < weekIndexLabels.length; ++i)
             periodicMonthlyEveryWeekdayNumberWeeks.add(weekIndexLabels[i]);

        SimpleListAdapter periodicMonthlyEveryWeekdayNumberWeeksAdapter = new SimpleListAdapter(activity, periodicMonthlyEveryWeekdayNumberWeeks);
        Spinner periodicMonthlyEveryWeekdayNumberWeeksSpinner = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner);
        periodicMonthlyEveryWeekdayNumberWeeksSpinner.setAdapter(periodicMonthlyEveryWeekdayNumberWeeksAdapter);
        periodicMonthlyEveryWeekdayNumberWeeksSpinner.setSelection(0);
        // After the skipped layout callback, any choice of occurrence selects the
        // weekday-occurrence radio.
        periodicMonthlyEveryWeekdayNumberWeeksSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                if(skipWeekdayIndexCallback)
                {
                    skipWeekdayIndexCallback = false;
                    return;
                }
                periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        });

        ArrayList<String> periodicMonthlyEveryWeekdayNumberDays = new ArrayList<>();
        for (int i = 0; i < weekdayNames.length; ++i)
            periodicMonthlyEveryWeekdayNumberDays.add(weekdayNames[i]);
        // This adapter is also used by the yearly weekday spinner, so both list the same ten
        // weekdayNames entries in the same positions.
        SimpleListAdapter periodicMonthlyEveryWeekdayNumberDaysAdapter = new SimpleListAdapter(activity, periodicMonthlyEveryWeekdayNumberDays);
        Spinner periodicMonthlyEveryWeekdayNumberDaysSpinner = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner);
        periodicMonthlyEveryWeekdayNumberDaysSpinner.setAdapter(periodicMonthlyEveryWeekdayNumberDaysAdapter);
        periodicMonthlyEveryWeekdayNumberDaysSpinner.setSelection(0);
        periodicMonthlyEveryWeekdayNumberDaysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                if(skipWeekdayNameCallback)
                {
                    skipWeekdayNameCallback = false;
                    return;
                }
                periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        });

        // The arrow icons open their spinners by forwarding a click.
        View periodicMonthlyEveryWeekdayNumberWeekSpinnerImg = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinnerImg);
        periodicMonthlyEveryWeekdayNumberWeekSpinnerImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                periodicMonthlyEveryWeekdayNumberWeeksSpinner.performClick();
            }
        });
        View periodicMonthlyEveryWeekdayNumberDaySpinnerImg = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinnerImg);
        periodicMonthlyEveryWeekdayNumberDaySpinnerImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                periodicMonthlyEveryWeekdayNumberDaysSpinner.performClick();
            }
        });

        // The monthly mode defaults to day-of-month until prefill or user input changes it.
        periodicMonthlyEveryDayRBtn.setChecked(true);
        periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn.setChecked(false);

        FlowLayout flowYearlyLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayFlowLayout);
        flowYearlyLayout.setVerticalOffset(ViewUtils.dpToPx(10, activity));
        RadioButton periodicYearlyMonthDayNumberRBtn = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn);
        ViewUtils.applyFont(periodicYearlyMonthDayNumberRBtn, activity);
        ViewUtils.applyBold(periodicYearlyMonthDayNumberRBtn);
        periodicYearlyMonthDayNumberRBtn.setTextColor(Color.BLACK);
        LinearLayout yearlyMonthDayNumbeEditLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout);
        yearlyMonthDayNumbeEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        yearlyMonthDayNumbeEditLayout.setLayoutParams(new LinearLayout.LayoutParams(editBoxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText yearlyMonthDayNumbeEdit = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit);
        ViewUtils.applyFont(yearlyMonthDayNumbeEdit, activity);
        ViewUtils.applyBold(yearlyMonthDayNumbeEdit);
        yearlyMonthDayNumbeEdit.setTextColor(Color.BLACK);
        yearlyMonthDayNumbeEdit.setText("1");
        yearlyMonthDayNumbeEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                periodicYearlyMonthDayNumberRBtn.performClick();
            }
        });
        yearlyMonthDayNumbeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (v != null && v.equals(yearlyMonthDayNumbeEdit) && hasFocus)
                    periodicYearlyMonthDayNumberRBtn.performClick();
            }
        });

        TextView periodicYearlyMonthDayNumberDayStartCaptionTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption);
        ViewUtils.applyFont(periodicYearlyMonthDayNumberDayStartCaptionTextView, activity);
        ViewUtils.applyBold(periodicYearlyMonthDayNumberDayStartCaptionTextView);
        periodicYearlyMonthDayNumberDayStartCaptionTextView.setTextColor(Color.BLACK);
        TextView periodicYearlyMonthDayNumberDayMiddleCaptionTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption);
        ViewUtils.applyFont(periodicYearlyMonthDayNumberDayMiddleCaptionTextView, activity);
        ViewUtils.applyBold(periodicYearlyMonthDayNumberDayMiddleCaptionTextView);
        periodicYearlyMonthDayNumberDayMiddleCaptionTextView.setTextColor(Color.BLACK);

        ArrayList<String> months = new ArrayList<>();
        for (int i = 0; i < monthNames.length; ++i)
            months.add(monthNames[i]);
        SimpleListAdapter adapter = new SimpleListAdapter(activity, months);
        Spinner yearlyMonthNumberSpinner = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner);
        yearlyMonthNumberSpinner.setAdapter(adapter);
        yearlyMonthNumberSpinner.setSelection(0);
        yearlyMonthNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                if(skipMonthNameCallback)
                {
                    skipMonthNameCallback = false;
                    return;
                }
                periodicYearlyMonthDayNumberRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        });
        View yearlyMonthNumberSpinnerImg = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinnerImg);
        yearlyMonthNumberSpinnerImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                yearlyMonthNumberSpinner.performClick();
            }
        });
        RadioButton periodicYearlyMonthNumberRBtn = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn);
        ViewUtils.applyFont(periodicYearlyMonthNumberRBtn, activity);
        ViewUtils.applyBold(periodicYearlyMonthNumberRBtn);
        periodicYearlyMonthNumberRBtn.setTextColor(Color.BLACK);
        Spinner periodicYearlyMonthNumberIndexSpinner = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner);
        // The yearly occurrence spinner reuses the monthly weeks adapter, so both save identical
        // 0..4 positions.
        periodicYearlyMonthNumberIndexSpinner.setAdapter(periodicMonthlyEveryWeekdayNumberWeeksAdapter);
        periodicYearlyMonthNumberIndexSpinner.setSelection(0);
        periodicYearlyMonthNumberIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                if(skipYearlyIndexCallback)
                {
                    skipYearlyIndexCallback = false;
                    return;
                }
                periodicYearlyMonthNumberRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        });
        Spinner periodicYearlyMonthNumberDayNameSpinner = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner);
        periodicYearlyMonthNumberDayNameSpinner.setAdapter(periodicMonthlyEveryWeekdayNumberDaysAdapter);
        periodicYearlyMonthNumberDayNameSpinner.setSelection(0);
        periodicYearlyMonthNumberDayNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                if(skipYearlyWeekdayCallback)
                {
                    skipYearlyWeekdayCallback = false;
                    return;
                }
                periodicYearlyMonthNumberRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        });
        View periodicYearlyMonthNumberIndexSpinnerImg = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinnerImg);
        periodicYearlyMonthNumberIndexSpinnerImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                periodicYearlyMonthNumberIndexSpinner.performClick();
            }
        });
        View periodicYearlyMonthNumberDayNameSpinnerImg = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinnerImg);
        periodicYearlyMonthNumberDayNameSpinnerImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                periodicYearlyMonthNumberDayNameSpinner.performClick();
            }
        });
        TextView periodicYearlyMonthNumberWeekdayNumberCaptionStartTextView = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption);
        ViewUtils.applyFont(periodicYearlyMonthNumberWeekdayNumberCaptionStartTextView, activity);
        ViewUtils.applyBold(periodicYearlyMonthNumberWeekdayNumberCaptionStartTextView);
        periodicYearlyMonthNumberWeekdayNumberCaptionStartTextView.setTextColor(Color.BLACK);
        Spinner periodicYearlyMonthNumberMonthNumberSpinner = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner);
        periodicYearlyMonthNumberMonthNumberSpinner.setAdapter(adapter);
        periodicYearlyMonthNumberMonthNumberSpinner.setSelection(0);
        periodicYearlyMonthNumberMonthNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                if(skipYearlyMonthCallback)
                {
                    skipYearlyMonthCallback = false;
                    return;
                }
                periodicYearlyMonthNumberRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        });
        View periodicYearlyMonthNumberMonthNumberSpinnerImg = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinnerImg);
        periodicYearlyMonthNumberMonthNumberSpinnerImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                periodicYearlyMonthNumberMonthNumberSpinner.performClick();
            }
        });

        // Yearly mode switch. A click on the weekday-occurrence radio selects it, and a click from
        // any other view selects the day-and-month radio.
        View.OnClickListener yearlyClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == null)
                    return;
                boolean isYearlyMonthDayOrWeekday = v.equals(periodicYearlyMonthNumberRBtn);
                periodicYearlyMonthNumberRBtn.setChecked(isYearlyMonthDayOrWeekday);
                periodicYearlyMonthDayNumberRBtn.setChecked(!isYearlyMonthDayOrWeekday);
            }
        };
        periodicYearlyMonthNumberRBtn.setChecked(false);
        periodicYearlyMonthDayNumberRBtn.setChecked(true);
        periodicYearlyMonthNumberRBtn.setOnClickListener(yearlyClickListener);
        periodicYearlyMonthDayNumberRBtn.setOnClickListener(yearlyClickListener);

        // The local calendar is captured by the OK handler and by setTimeFieldFromSeconds. Each
        // tapped day is stored as its local midnight in pickedDateMillis, which
        // computeStartSeconds later reads.
        ReminderCalendar calendar = new ReminderCalendar();
        LinearLayout calendarLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogCalendarLayout);
        calendar.attach(activity, calendarLayout, new ReminderCalendar.DateSelectListener()
        {
            @Override
            public void onDateSelected(int year, int month, int day)
            {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, day);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                pickedDateMillis = c.getTimeInMillis();
            }
        });

        LinearLayout timeEditLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogTimeEditLayout);
        timeEditLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        ViewUtils.applyFont(timeEdit, activity);
        ViewUtils.applyBold(timeEdit);
        Spinner remindSpinner = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogRemindSpinner);
        remindSpinner.setAdapter(remindAdapter);
        remindSpinner.setSelection(0);
        // A quick choice finishes the dialog at once. The time is now plus the offset, the
        // callback receives action 0 with those seconds, and the dialog closes without passing
        // through the OK validation. Position 1 gives now + 5 minutes. Position 7 adds one day and
        // then moves the time to the configured start, e.g. 08:00 tomorrow. Position 11 does the
        // same one month ahead.
        remindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                boolean on = pos > 0;
                if(on)
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Positions beyond the offsets table get no offset, and the result is then the
                    // current time.
                    Point offset = pos <= reminderOffsets.length ? reminderOffsets[pos - 1] : null;
                    boolean needSetRelativeTime = false;
                    if(offset != null)
                    {
                        // A negative amount marks a day- or month-level choice. Math.abs turns it
                        // into the forward amount, and the flag triggers the move to the start
                        // hour and minute.
                        needSetRelativeTime = offset.y < 0;
                        calendar.add(offset.x, Math.abs(offset.y));
                    }
                    if(needSetRelativeTime)
                    {
                        int hour = getReminderStartHour();
                        int minute = getReminderStartMinute();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                    }
                    // Seconds and milliseconds are zeroed so the reported moment falls on a whole
                    // minute.
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    int defaultValueSeconds = (int) (calendar.getTimeInMillis()/1000);
                    if(callback != null)
                        callback.onResult(0, defaultValueSeconds, null);
                    BaseActivity.hideKeyboard(activity, timeEdit);
                    { BaseActivity.dismissDialog(reminderDialog); reminderDialog = null; }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        });

        LinearLayout remindDefaultValuesLayout = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogRemindDefaultValuesLayout);
        remindDefaultValuesLayout.setVisibility(showRemindDefaultValues ? View.VISIBLE : View.GONE);

        ImageButton okButton = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogBtnOk);
        // Validates the visible tab and reports it. Any invalid input shows a toast and returns
        // early, leaving the dialog open. The periodic branch fills reminderMap with keys for the
        // selected frequency and then adds the begin day, end day and time. The one-time branch
        // only needs a future moment.
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                HashMap<String, String> reminderMap = new HashMap<>();
                String periodicData;
                int timeSeconds;

                boolean isOneTime;
                int reminderType;

                if(isPeriodicAvailable && periodicLayout.getVisibility() == View.VISIBLE)
                {
                    // Frequency position 0..3. It also selects which keys go into reminderMap.
                    reminderType = periodicSpinner.getSelectedItemPosition();
                    switch (reminderType)
                    {
                        case 0:
                        {
                            // Daily stores either a positive day interval ("day" = N) or the
                            // working-day marker.
                            if (periodicDailyEveryNumberRBtn.isChecked())
                            {
                                int day = parseIntOrDefault(periodicDailyEveryNumberEdit, -1);
                                if (day <= 0)
                                {
                                    Toast.makeText(activity, ("Значение дня повтора должно быть целым положительным числом"), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                reminderMap.put("day", String.valueOf(day));
                            }
                            else
                            {
                                reminderMap.put("day", "workday");
                            }
                        }
                        break;
                        case 1:
                        {
                            // Weekly stores a positive week interval and the checked days. The
                            // days are written as codes, each followed by ';', in Monday-first
                            // order. For example, Monday, Wednesday and Friday give "m;w;f;", all
                            // seven give "all;", and none is rejected.
                            int week = parseIntOrDefault(periodicWeeklyEveryNumberEdit, -1);
                            if(week <= 0)
                            {
                                Toast.makeText(activity, ("Значение недели повтора должно быть целым положительным числом"), Toast.LENGTH_LONG).show();
                                return;
                            }
                            reminderMap.put("week_index", String.valueOf(week));
                            StringBuilder builder = new StringBuilder();
                            int appliedCount = 0;
                            if(periodicWeeklyMondayCB.isChecked())
                            {
                                builder.append("m;");
                                appliedCount++;
                            }
                            if(periodicWeeklyTuesdayCB.isChecked())
                            {
                                builder.append("tu;");
                                appliedCount++;
                            }
                            if(periodicWeeklyWednesdayCB.isChecked())
                            {
                                builder.append("w;");
                                appliedCount++;
                            }
                            if(periodicWeeklyThursdayCB.isChecked())
                            {
                                builder.append("th;");
                                appliedCount++;
                            }
                            if(periodicWeeklyFridayCB.isChecked())
                            {
                                builder.append("f;");
                                appliedCount++;
                            }
                            if(periodicWeeklySaturdayCB.isChecked())
                            {
                                builder.append("sa;");
                                appliedCount++;
                            }
                            if(periodicWeeklySundayCB.isChecked())
                            {
                                builder.append("su;");
                                appliedCount++;
                            }
                            if(appliedCount == 0)
                            {
                                Toast.makeText(activity, ("Выберите хотя бы один день недели"), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if(appliedCount == 7)
                            {
                                builder.setLength(0);
                                builder.append("all;");
                            }
                            reminderMap.put("days", builder.toString());
                        }
                        break;
                        case 2:
                        {
                            // Monthly day mode needs a day of 1..31 and a positive month interval.
                            // Here month_index is an interval count of at least 1, while in the
                            // yearly mode the same key holds a month position 0..11.
                            if (periodicMonthlyEveryDayRBtn.isChecked())
                            {
                                int day = parseIntOrDefault(monthlyEveryDayNumberMonthNumbeEdit, -1);
                                if(day <= 0 || day > 31)
                                {
                                    Toast.makeText(activity, ("День месяца может быть от 1 до 31"), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                int month = parseIntOrDefault(monthlyEveryDayNumberEveryMonthNumbeEdit, -1);
                                if(month <= 0)
                                {
                                    Toast.makeText(activity, ("Месяц может быть только целым положительным числом"), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                reminderMap.put("month_day_index", String.valueOf(day));
                                reminderMap.put("month_index", String.valueOf(month));
                            }
                            else
                            {
                                // Monthly weekday mode stores the interval, the occurrence
                                // position 0..4 and a weekday code mapped from the day spinner
                                // position.
                                int month = parseIntOrDefault(monthlyEveryWeekdayNumberMonthNumbeEdit, -1);
                                if(month <= 0)
                                {
                                    Toast.makeText(activity, ("Месяц может быть только целым положительным числом"), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                reminderMap.put("month_index", String.valueOf(month));
                                reminderMap.put("weekday_index", String.valueOf(periodicMonthlyEveryWeekdayNumberWeeksSpinner.getSelectedItemPosition()));
                                String weekday = null;
                                switch(periodicMonthlyEveryWeekdayNumberDaysSpinner.getSelectedItemPosition())
                                {
                                    case 0: weekday = "everyday"; break;
                                    case 1: weekday = "workday"; break;
                                    case 2: weekday = "weekend"; break;
                                    case 3: weekday = "m"; break;
                                    case 4: weekday = "tu"; break;
                                    case 5: weekday = "w"; break;
                                    case 6: weekday = "th"; break;
                                    case 7: weekday = "f"; break;
                                    case 8: weekday = "sa"; break;
                                    case 9: weekday = "su"; break;
                                    default: weekday = "";
                                }
                                reminderMap.put("weekday", weekday);
                            }
                        }
                        break;
                        case 3:
                        {
                            // Yearly day mode checks the day against ReminderFormatter.monthDays
                            // for the chosen month position and stores that position 0..11 as
                            // month_index.
                            if(periodicYearlyMonthDayNumberRBtn.isChecked())
                            {
                                int day = parseIntOrDefault(yearlyMonthDayNumbeEdit, -1);
                                if(day <= 0)
                                {
                                    Toast.makeText(activity, ("Дата должна быть положительным числом"), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                int monthIndex = yearlyMonthNumberSpinner.getSelectedItemPosition();
                                int maxDay = ReminderFormatter.monthDays[monthIndex];
                                if(day > maxDay)
                                {
                                    Toast.makeText(activity, String.format("В выбранном месяце не бывает больше %d дней", maxDay), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                reminderMap.put("month_day", String.valueOf(day));
                                reminderMap.put("month_index", String.valueOf(monthIndex));
                            }
                            else
                            {
                                reminderMap.put("month_index", String.valueOf(periodicYearlyMonthNumberMonthNumberSpinner.getSelectedItemPosition()));
                                reminderMap.put("weekday_index", String.valueOf(periodicYearlyMonthNumberIndexSpinner.getSelectedItemPosition()));
                                String weekday = null;
                                switch(periodicYearlyMonthNumberDayNameSpinner.getSelectedItemPosition())
                                {
                                    case 0: weekday = "everyday"; break;
                                    case 1: weekday = "workday"; break;
                                    case 2: weekday = "weekend"; break;
                                    case 3: weekday = "m"; break;
                                    case 4: weekday = "tu"; break;
                                    case 5: weekday = "w"; break;
                                    case 6: weekday = "th"; break;
                                    case 7: weekday = "f"; break;
                                    case 8: weekday = "sa"; break;
                                    case 9: weekday = "su"; break;
                                    default: weekday = "";
                                }
                                reminderMap.put("weekday", weekday);
                            }
                        }
                        break;
                    }
                    isOneTime = false;
                }
                else
                {
                    // -1 marks one-time mode. It never reaches the formatter.
                    reminderType = -1;
                    isOneTime = true;
                }
                if(isOneTime)
                {
                    // The one-time moment must be strictly later than now. A moment equal to the
                    // current second is rejected too.
                    timeSeconds = computeStartSeconds(calendar, timeEdit);
                    int rightNowSeconds = (int) (System.currentTimeMillis()/1000);
                    if(rightNowSeconds >= timeSeconds)
                    {
                        Toast.makeText(activity, ("Напоминание можно ставить только на будущее"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    periodicData = null;
                }
                else
                {
                    if(isPeriodicAvailable)
                    {
                        String time = "";
                        try
                        {
                            time = periodicTimeEdit.getText().toString();
                        }
                        catch (Exception e)
                        {
                        }
                        // The periodic time has to parse as HH:MM within range, or the reminder is
                        // refused.
                        Point pointTime = parseTimeOfDay(time);
                        int h = pointTime.x;
                        if (h < 0)
                        {
                            Toast.makeText(activity, ("Ошибка в формате времени периодического напоминания"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        int m = pointTime.y;
                        if (m < 0)
                        {
                            Toast.makeText(activity, ("Ошибка в формате времени периодического напоминания"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The time-of-day offset in milliseconds. For example, 09:30 gives
                        // (9*60+30)*60*1000 = 34,200,000. The L suffix makes the last
                        // multiplication long.
                        long DLTms = (h*60 + m)*60*1000L;
                        // The first reminder moment is the begin day's midnight plus the offset. A
                        // begin day of today with a time already passed is therefore refused.
                        long beginDateTime = periodBeginMillis + DLTms;
                        if (beginDateTime <= System.currentTimeMillis())
                        {
                            Toast.makeText(activity, ("Момент начала периодических напоминаний должен быть в будущем"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // An unchecked end-date box or a zero periodEndMillis means no end date,
                        // and endDateTime stays 0. Otherwise the end day gets the same time of
                        // day as the start.
                        long endDateTime = periodicDatesEndCB.isChecked() && periodEndMillis > 0 ? periodEndMillis + DLTms : 0;
                        if (endDateTime > 0)
                        {
                            if (endDateTime < beginDateTime)
                            {
                                Toast.makeText(activity, ("Момент окончания периодических напоминаний не может быть раньше момента их начала"), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (endDateTime <= System.currentTimeMillis())
                            {
                                Toast.makeText(activity, ("Момент окончания периодических напоминаний должен быть в будущем либо отсутствовать"), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // date_begin and date_end are stored as midnight millis, and the time of
                        // day travels separately in hours_start and minutes_start. date_end is
                        // written only when an end day is in effect.
                        reminderMap.put("date_begin", String.valueOf(periodBeginMillis));
                        if(endDateTime > 0)
                            reminderMap.put("date_end", String.valueOf(periodEndMillis));
                        reminderMap.put("hours_start", String.valueOf(h));
                        reminderMap.put("minutes_start", String.valueOf(m));
                        // A null result from the formatter is treated as invalid input.
                        periodicData = ReminderFormatter.format(reminderType, reminderMap);
                        if(periodicData == null)
                        {
                            Toast.makeText(activity, ("Ошибка во входных данных"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Rejects the setup when the value ReminderFormatter.lastOccurrence gives
                        // for this string and begin day lies after the end moment.
                        if (endDateTime > 0 && ReminderFormatter.lastOccurrence(periodicData, periodBeginMillis) > endDateTime)
                        {
                            Toast.makeText(activity, ("Момент завершения периодических напоминаний не может быть раньше первого напоминания"), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    else
                    {
                        periodicData = null;
                    }
                    // A periodic result reports -1 for the seconds, and the schedule travels in
                    // periodicData.
                    timeSeconds = -1;
                }

                // The OK handler reports the result, hides both keyboards and closes the dialog.
                if(callback != null)
                    callback.onResult(0, timeSeconds, periodicData);
                BaseActivity.hideKeyboard(activity, timeEdit);
                BaseActivity.hideKeyboard(activity, periodicTimeEdit);
                { BaseActivity.dismissDialog(reminderDialog); reminderDialog = null; }
            }
        });
        // Reports action 1 with no time and no periodic data. The button is visible only when an
        // existing reminder was passed in.
        ImageButton deleteButton = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogBtnDelete);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(callback != null)
                    callback.onResult(1, 0, null);
                BaseActivity.hideKeyboard(activity, timeEdit);
                BaseActivity.hideKeyboard(activity, periodicTimeEdit);
                { BaseActivity.dismissDialog(reminderDialog); reminderDialog = null; }
            }
        });
        ImageButton cancelButton = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogBtnCancel);
        // The cancel button and the caption's close button share this handler, which reports
        // action 2.
        View.OnClickListener cancelButtonAndX = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(callback != null)
                    callback.onResult(2, 0, null);
                BaseActivity.hideKeyboard(activity, timeEdit);
                { BaseActivity.dismissDialog(reminderDialog); reminderDialog = null; }
            }
        };
        cancelButton.setOnClickListener(cancelButtonAndX);
        ImageButton xButton = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogCaptionBtnClose);
        xButton.setOnClickListener(cancelButtonAndX);

        // The initial time is written before the TextWatcher is attached, so that text is not
        // validated. The call also clears pickedDateMillis and sets the calendar's selected day.
        setTimeFieldFromSeconds(calendar, timeEdit, defaultValueSeconds);
        // Rolls back any edit that does not look like a partial "H:MM" time. beforeTextChanged
        // saves the old text and selection, onTextChanged saves the new text, and afterTextChanged
        // checks it. A rejected edit restores the old text and cursor. The editing flag keeps that
        // restoring setText from being checked again.
        timeEdit.addTextChangedListener(new TextWatcher()
        {
            private String lastValid = "";
            private String lastText = "";
            private boolean editing = false;
            private int selStart = -1;
            private int selEnd = -1;

            public void afterTextChanged(Editable s)
            {
                if (editing)
                {
                    editing = false;
                    return;
                }
                int len = lastText.length();
                // Accepted text is at most 5 characters, with a colon at position 1 or 2 and at
                // most two characters after it. For example, "7:5" and "12:30" pass, while
                // "12:345", "123:4", ":30", "1230" and empty text are reverted, since any text
                // without a colon fails.
                boolean bad = len > 5;
                int idx = lastText.indexOf(":");
                bad = bad || idx <= 0;
                bad = bad || (idx > 2 || len - idx > 3);
                String sHours = null;
                String sMinutes = null;
                if (!bad)
                {
                    sHours = lastText.substring(0, idx);
                    sMinutes = lastText.substring(idx + 1, len);
                    // An empty hour or minute part is allowed while typing. Non-empty parts must
                    // be hours 0..24 and minutes 0..59.
                    if (sHours.length() != 0)
                    {
                        int h = StringUtils.parseIntOrDefault(sHours, -1);
                        bad = h < 0 || h > 24;
                    }
                }
                if (!bad)
                {
                    if (sMinutes.length() != 0)
                    {
                        int m = StringUtils.parseIntOrDefault(sMinutes, -1);
                        bad = m < 0 || m > 59;
                    }
                }
                if (bad)
                {
                    // The flag is set before setText because setText fires this watcher again.
                    // beforeTextChanged then skips its save, and afterTextChanged clears the flag
                    // and returns.
                    editing = true;
                    timeEdit.setText(lastValid);
                    int lastValidLen = lastValid != null ? lastValid.length() : -1;
                    // The saved selection is reapplied only when both ends fit inside the restored
                    // text.
                    if (selStart >= 0 && selStart <= lastValidLen && selEnd >= 0 && selEnd <= lastValidLen)
                    {
                        timeEdit.setSelection(selStart, selEnd);
                    }
                    editing = false;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if (editing)
                    return;
                lastValid = s.toString();
                // The saved selection covers the replaced range. For a pure deletion not at the
                // start, selStart moves one place right. For example, deleting one character at
                // index 3 of "12:30" saves selStart 4 and selEnd 4.
                selStart = start;
                selEnd = start + count;
                if (after == 0)
                {
                    if (start != 0)
                        ++selStart;
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                lastText = s.toString();
            }
        });

        // The map is declared outside the periodic block because the existing-reminder check below
        // reads it, and it stays null when periodic reminders are unavailable.
        HashMap<String, String> reminderMap = null;
        if(isPeriodicAvailable)
        {
            // Converts today's Calendar weekday to its weekdayNames position. DAY_OF_WEEK_IN_MONTH
            // is 1..5, so minus one it fits the 0..4 occurrence spinner.
            int weekday = rightNowCalendar.get(Calendar.DAY_OF_WEEK);
            int weekdayIndex = rightNowCalendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
            //weekdayNames index: 3 = Monday ... 9 = Sunday
            switch (weekday)
            {
                case Calendar.SUNDAY: weekday = 9; break;
                case Calendar.MONDAY: weekday = 3; break;
                case Calendar.TUESDAY: weekday = 4; break;
                case Calendar.WEDNESDAY: weekday = 5; break;
                case Calendar.THURSDAY: weekday = 6; break;
                case Calendar.FRIDAY: weekday = 7; break;
                case Calendar.SATURDAY: weekday = 8; break;
            }
            int day = rightNowCalendar.get(Calendar.DAY_OF_MONTH);
            int month = rightNowCalendar.get(Calendar.MONTH);
            // Yearly defaults are taken from today: day of month, month, and weekday with its
            // occurrence.
            periodicYearlyMonthDayNumberRBtn.setChecked(true);
            periodicYearlyMonthNumberRBtn.setChecked(false);
            yearlyMonthDayNumbeEdit.setText(String.valueOf(day));
            yearlyMonthNumberSpinner.setSelection(month);
            periodicYearlyMonthNumberIndexSpinner.setSelection(weekdayIndex-1);
            periodicYearlyMonthNumberDayNameSpinner.setSelection(weekday);
            periodicYearlyMonthNumberMonthNumberSpinner.setSelection(month);

            // The periodic time defaults to the configured start, e.g. "08:00". The begin day is
            // today, there is no end day, and both date labels show today.
            periodicTimeEdit.setText(String.format("%02d:%02d", getReminderStartHour(), getReminderStartMinute()));
            periodBeginMillis = rightNowMilliseconds;
            periodEndMillis = 0;
            Format dateFormatter = new SimpleDateFormat("EEE dd.MM.yyyy");
            String startDate = dateFormatter.format(rightNowMilliseconds);
            periodicStartDateValue.setText(startDate);
            periodicEndDateValue.setText(startDate);
            // The parsed map uses the same keys the OK handler writes, plus "type". Each case
            // applies only when its values pass range checks, and otherwise the defaults above
            // stay.
            reminderMap = ReminderFormatter.parse(defaultValuePeriodic);
            if(reminderMap != null && reminderMap.size() > 0)
            {
                int type = StringUtils.parseIntOrDefault(reminderMap.get("type"), -1);
                if(ReminderFormatter.isValidType(type))
                    switch(type)
                    {
                        // Daily prefill: "workday" selects the working-day radio, and a positive
                        // number fills the interval field.
                        case 0:
                        {
                            String str = reminderMap.get("day");
                            if(str != null)
                            {
                                if(str.equals("workday"))
                                {
                                    periodicSpinner.setSelection(0);
                                    everyWorkingDayRBtn.setChecked(true);
                                    periodicDailyEveryNumberRBtn.setChecked(false);
                                }
                                else
                                {
                                    int day3 = StringUtils.parseIntOrDefault(str, -1);
                                    if(day3 > 0)
                                    {
                                        periodicSpinner.setSelection(0);
                                        everyWorkingDayRBtn.setChecked(false);
                                        periodicDailyEveryNumberRBtn.setChecked(true);
                                        periodicDailyEveryNumberEdit.setText(str);
                                    }
                                }
                            }
                        }
                        break;
                        // Weekly prefill needs a positive week interval and at least one
                        // recognised day code. "all;" checks all seven days.
                        case 1:
                        {
                            String week_index = reminderMap.get("week_index");
                            if(week_index != null && StringUtils.parseIntOrDefault(week_index, -1) > 0)
                            {
                                String weekdays = reminderMap.get("days");
                                if (weekdays != null)
                                {
                                    boolean mondayChecked = false;
                                    boolean tuesdayChecked = false;
                                    boolean wednesdayChecked = false;
                                    boolean thursdayChecked = false;
                                    boolean fridayChecked = false;
                                    boolean saturdayChecked = false;
                                    boolean sundayChecked = false;
                                    if(weekdays.equals("all;"))
                                    {
                                        mondayChecked = true;
                                        tuesdayChecked = true;
                                        wednesdayChecked = true;
                                        thursdayChecked = true;
                                        fridayChecked = true;
                                        saturdayChecked = true;
                                        sundayChecked = true;
                                    }
                                    else
                                    {
                                        String[] tokens = weekdays.split(";");
                                        if (tokens != null && tokens.length > 0)
                                        {
                                            ArrayList<String> tokenArray = new ArrayList<>(Arrays.asList(tokens));
                                            mondayChecked = tokenArray.contains("m");
                                            tuesdayChecked = tokenArray.contains("tu");
                                            wednesdayChecked = tokenArray.contains("w");
                                            thursdayChecked = tokenArray.contains("th");
                                            fridayChecked = tokenArray.contains("f");
                                            saturdayChecked = tokenArray.contains("sa");
                                            sundayChecked = tokenArray.contains("su");
                                        }
                                    }
                                    int weekdaySumma = (mondayChecked ? 1 : 0) +
                                            (tuesdayChecked ? 1 : 0) +
                                            (wednesdayChecked ? 1 : 0) +
                                            (thursdayChecked ? 1 : 0) +
                                            (fridayChecked ? 1 : 0) +
                                            (saturdayChecked ? 1 : 0) +
                                            (sundayChecked ? 1 : 0);
                                    if(weekdaySumma > 0)
                                    {
                                        periodicSpinner.setSelection(1);
                                        periodicWeeklyEveryNumberEdit.setText(week_index);
                                        periodicWeeklyMondayCB.setChecked(mondayChecked);
                                        periodicWeeklyTuesdayCB.setChecked(tuesdayChecked);
                                        periodicWeeklyWednesdayCB.setChecked(wednesdayChecked);
                                        periodicWeeklyThursdayCB.setChecked(thursdayChecked);
                                        periodicWeeklyFridayCB.setChecked(fridayChecked);
                                        periodicWeeklySaturdayCB.setChecked(saturdayChecked);
                                        periodicWeeklySundayCB.setChecked(sundayChecked);
                                    }
                                }
                            }
                        }
                        break;
                        // Monthly prefill needs a positive month interval. A day of 1..31 selects
                        // day mode. Otherwise a 0..4 occurrence with a recognised weekday code
                        // selects weekday mode.
                        case 2:
                        {
                            int month3 = StringUtils.parseIntOrDefault(reminderMap.get("month_index"), -1);
                            if (month3 > 0)
                            {
                                int defaultDay = StringUtils.parseIntOrDefault(reminderMap.get("month_day_index"), -1);
                                if (defaultDay > 0 && defaultDay <= 31)
                                {
                                    periodicSpinner.setSelection(2);
                                    periodicMonthlyEveryDayRBtn.setChecked(true);
                                    periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn.setChecked(false);
                                    monthlyEveryDayNumberMonthNumbeEdit.setText(String.valueOf(defaultDay));
                                    monthlyEveryDayNumberEveryMonthNumbeEdit.setText(String.valueOf(month3));
                                }
                                else
                                {
                                    int week_day_indexU = StringUtils.parseIntOrDefault(reminderMap.get("weekday_index"), -1);
                                    if(week_day_indexU >= 0 && week_day_indexU <= 4)
                                    {
                                        int weekdayInt = ReminderFormatter.weekdayIndex(reminderMap.get("weekday"));
                                        if(weekdayInt >= 0)
                                        {
                                            periodicSpinner.setSelection(2);
                                            periodicMonthlyEveryDayRBtn.setChecked(false);
                                            periodicMonthlyEveryDayNumberDayEveryWeekdayNumberDayRBtn.setChecked(true);
                                            monthlyEveryWeekdayNumberMonthNumbeEdit.setText(String.valueOf(month3));
                                            periodicMonthlyEveryWeekdayNumberWeeksSpinner.setSelection(week_day_indexU);
                                            periodicMonthlyEveryWeekdayNumberDaysSpinner.setSelection(weekdayInt);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // Yearly prefill needs a month position 0..11. A day of 1..31 that fits
                        // the month selects day mode. A day of 1..31 that exceeds the month's
                        // length applies neither mode, and other values try weekday mode.
                        case 3:
                        {
                            int index = StringUtils.parseIntOrDefault(reminderMap.get("month_index"), -1);
                            if(index >= 0 && index <= 11)
                            {
                                int defaultDay = StringUtils.parseIntOrDefault(reminderMap.get("month_day"), -1);
                                if (defaultDay >= 1 && defaultDay <= 31)
                                {
                                    if(defaultDay <= ReminderFormatter.monthDays[index])
                                    {
                                        periodicSpinner.setSelection(3);
                                        periodicYearlyMonthDayNumberRBtn.setChecked(true);
                                        periodicYearlyMonthNumberRBtn.setChecked(false);
                                        yearlyMonthDayNumbeEdit.setText(String.valueOf(defaultDay));
                                        yearlyMonthNumberSpinner.setSelection(index);
                                    }
                                }
                                else
                                {
                                    int week_day_indexU = StringUtils.parseIntOrDefault(reminderMap.get("weekday_index"), -1);
                                    if(week_day_indexU >= 0 && week_day_indexU <= 4)
                                    {
                                        int weekdayInt = ReminderFormatter.weekdayIndex(reminderMap.get("weekday"));
                                        if(weekdayInt >= 0)
                                        {
                                            periodicSpinner.setSelection(3);
                                            periodicYearlyMonthDayNumberRBtn.setChecked(false);
                                            periodicYearlyMonthNumberRBtn.setChecked(true);
                                            periodicYearlyMonthNumberIndexSpinner.setSelection(week_day_indexU);
                                            periodicYearlyMonthNumberDayNameSpinner.setSelection(weekdayInt);
                                            periodicYearlyMonthNumberMonthNumberSpinner.setSelection(index);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                // Saved start hours and minutes outside their ranges fall back to the configured
                // defaults.
                int timeHours = StringUtils.parseIntOrDefault(reminderMap.get("hours_start"), -1);
                int defH2 = getReminderStartHour();
                if(timeHours < 0 || timeHours >= 24)
                    timeHours = defH2;
                int timeMinutes = StringUtils.parseIntOrDefault(reminderMap.get("minutes_start"), -1);
                int defM2 = getReminderStartMinute();
                if(timeMinutes < 0 || timeMinutes >= 60)
                    timeMinutes = defM2;
                periodicTimeEdit.setText(String.format("%02d:%02d", timeHours, timeMinutes));
                // A saved begin or end day replaces the defaults only when it is positive. The end
                // checkbox is checked only when an end day was saved.
                long periodBeginDefaultMilliseconds = StringUtils.parseLong(reminderMap.get("date_begin"), 0L);
                if(periodBeginDefaultMilliseconds > 0)
                {
                    periodBeginMillis = periodBeginDefaultMilliseconds;
                    periodicStartDateValue.setText(dateFormatter.format(periodBeginDefaultMilliseconds));
                }
                long periodEndDefaultMilliseconds = StringUtils.parseLong(reminderMap.get("date_end"), 0L);
                if(periodEndDefaultMilliseconds > 0)
                {
                    periodEndMillis = periodEndDefaultMilliseconds;
                    periodicEndDateValue.setText(dateFormatter.format(periodEndDefaultMilliseconds));
                }
                periodicDatesEndCB.setChecked(periodEndDefaultMilliseconds > 0);
            }
        }

        // The dialog counts as editing an existing reminder when positive seconds were passed in
        // or the parsed map passes ReminderFormatter.isValidReminder. Only then are the delete
        // button and its placeholder shown.
        boolean isEditedSomethingExisting = defaultValueSeconds > 0 || ReminderFormatter.isValidReminder(reminderMap);
        deleteButton.setVisibility(isEditedSomethingExisting ? View.VISIBLE : View.GONE);
        LinearLayout deleteButtonDummy = markSetReminderDialogLayout.findViewById(R.id.markSetReminderDialogBtnDeleteDummyLayout);
        if(deleteButtonDummy != null)
            deleteButtonDummy.setVisibility(isEditedSomethingExisting ? View.VISIBLE : View.GONE);
        if(isEditedSomethingExisting)
        {
            // An existing reminder without one-time seconds must be periodic, so the dialog opens
            // on the periodic tab.
            if(defaultValueSeconds <= 0)
            {
                oneTimeTab.setBackgroundResource(R.drawable.reminder_tab_inactive_bg);
                periodicTab.setBackgroundResource(R.drawable.reminder_tab_chosen_bg);
                oneTimeLayout.setVisibility(View.GONE);
                periodicLayout.setVisibility(View.VISIBLE);
            }
        }

        // Reports action 2 on every dismissal, including a back press or an outside tap, and hides
        // the keyboard.
        reminderDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if(callback != null)
                    callback.onResult(2, 0, null);
                BaseActivity.hideKeyboard(activity, timeEdit);
            }
        });
        // The transparent window background lets the nine-patch parts set the dialog's visible
        // shape.
        reminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        reminderDialog.show();
    }

    /**
     * Opens the dialog with the quick-choice spinner, the default caption and the caption icon.
     */
    static public void showNewReminderDialog(final BaseActivity activity, final int defaultValueSeconds, final String defaultValuePeriodic,
                                             final boolean isPeriodicAvailable, final ReminderCallback callback)
    {
        showReminderDialog(activity, defaultValueSeconds, defaultValuePeriodic, callback, true, null, true, isPeriodicAvailable);
    }

    /**
     * Resets pickedDateMillis and shows a start time in the one-time field and calendar. Seconds
     * of 0 or less mean now plus 5 minutes. For example, at 13:58 the field shows "14:03" on
     * today, and at 23:57 it shows "00:02" on the next day. Seconds are widened to long before
     * multiplying by 1000, since about 1.7 billion seconds times 1000 would overflow an int.
     */
    static public void setTimeFieldFromSeconds(ReminderCalendar reminderCalendar, EditText timeEdit, int defaultValueSeconds)
    {
        if (reminderCalendar == null || timeEdit == null)
            return;
        pickedDateMillis = 0;
        Calendar calendar = Calendar.getInstance();
        long defaultValueMilliseconds = (long) defaultValueSeconds * 1000;
        if(defaultValueMilliseconds <= 0)
        {
            defaultValueMilliseconds = System.currentTimeMillis();
            long defaultShiftMillis = 5 * 60000;// in 5 minutes
            defaultValueMilliseconds += defaultShiftMillis;
        }
        calendar.setTimeInMillis(defaultValueMilliseconds);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        String time = String.format("%02d:%02d", h, m);
        reminderCalendar.setSelectedMillis(calendar.getTimeInMillis());
        timeEdit.setText(time);
    }
}
