package app.badge;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import elements.ElementCodec;

/**
 * Texts of reminders (the reminder time, the title of a reminder's notification) and the codec of periodic
 * reminder rules: "key=value&..." with type 0 daily (day = N | workday), 1 weekly (week_index, days),
 * 2 monthly (month_index + month_day_index, or weekday_index + weekday), 3 yearly (month_index + month_day,
 * or weekday_index + weekday), and hours_start, minutes_start, date_begin, date_end (epoch ms).
 */
public class ReminderFormatter {
  /** The most days of each month (Calendar.MONTH index). */
  public static final int[] monthDays = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
  /** Weekday codes by the position of ReminderDialogs.weekdayNames. */
  private static final List<String> WEEKDAY_CODES = Arrays.asList("everyday", "workday", "weekend", "m", "tu", "w", "th",
      "f", "sa", "su");
  /**
   * The time of a reminder (epoch seconds): "сегодня 14:30" / "завтра 09:00" for the next days, else
   * "15.12.2026 14:30"; withDate always gives the full date.
   */
  public static String format(int epochSec, boolean withDate) {
    if (epochSec <= 0)
      return "";
    Date date = new Date(epochSec * 1000L);
    String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    if (!withDate) {
      Calendar day = Calendar.getInstance();
      day.setTime(date);
      Calendar today = Calendar.getInstance();
      int days = (day.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 366
          + day.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
      if (days == 0)
        return "сегодня " + time;
      if (days == 1)
        return "завтра " + time;
    }
    return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date) + " " + time;
  }

  /** The title of a mark's reminder: the element's name, or the mark's number when there is none. */
  public static String formatTitle(ElementCodec element, int markId) {
    if (element != null && element.getName().length() > 0)
      return "Напоминание: " + element.getName();
    return "Напоминание к пометке №" + markId;
  }

  public static boolean isValidType(int type) {
    return type >= 0 && type <= 3;
  }

  /** The position of a weekday code in ReminderDialogs.weekdayNames, or -1. */
  public static int weekdayIndex(String code) {
    return code == null ? -1 : WEEKDAY_CODES.indexOf(code);
  }

  /** The rule string of a periodic reminder of the type, or null when the values do not make a rule. */
  public static String format(int type, HashMap<String, String> values) {
    if (values == null || !isValidType(type))
      return null;
    HashMap<String, String> rule = new HashMap<String, String>(values);
    rule.put("type", String.valueOf(type));
    if (!isValidReminder(rule))
      return null;
    StringBuilder out = new StringBuilder();
    for (String key : new java.util.TreeSet<String>(rule.keySet()))
      out.append(out.length() > 0 ? "&" : "").append(key).append('=').append(rule.get(key));
    return out.toString();
  }

  /** The values of a rule string (with "type"); empty for null or a bad string. */
  public static HashMap<String, String> parse(String rule) {
    HashMap<String, String> map = new HashMap<String, String>();
    if (rule == null)
      return map;
    for (String pair : rule.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        map.put(pair.substring(0, eq), pair.substring(eq + 1));
    }
    return isValidReminder(map) ? map : new HashMap<String, String>();
  }

  public static boolean isValid(String rule) {
    return isValidReminder(parse(rule));
  }

  private static int number(HashMap<String, String> map, String key) {
    try {
      return Integer.parseInt(map.get(key));
    } catch (Exception e) {
      return -1;
    }
  }

  /** Whether the values make a rule of their type. */
  public static boolean isValidReminder(HashMap<String, String> map) {
    if (map == null || !isValidType(number(map, "type")))
      return false;
    boolean byWeekday = map.containsKey("weekday_index");
    boolean weekday = number(map, "weekday_index") >= 0 && number(map, "weekday_index") <= 4 && weekdayIndex(map.get("weekday")) >= 0;
    switch (number(map, "type")) {
      case 0:
        return "workday".equals(map.get("day")) || number(map, "day") > 0;
      case 1:
        return number(map, "week_index") > 0 && map.get("days") != null && map.get("days").matches("(all;|((m|tu|w|th|f|sa|su);)+)");
      case 2:
        return number(map, "month_index") > 0 && (byWeekday ? weekday
            : number(map, "month_day_index") >= 1 && number(map, "month_day_index") <= 31);
      default:
        int month = number(map, "month_index");
        return month >= 0 && month <= 11 && (byWeekday ? weekday
            : number(map, "month_day") >= 1 && number(map, "month_day") <= monthDays[month]);
    }
  }

  /** Whether day c is a day of weekday code (everyday, workday, weekend, m..su). */
  private static boolean isWeekday(Calendar c, String code) {
    int dow = c.get(Calendar.DAY_OF_WEEK);
    boolean weekend = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
    int index = weekdayIndex(code);
    if (index == 0)
      return true;
    if (index == 1 || index == 2)
      return (index == 2) == weekend;
    return index >= 3 && (dow + 5) % 7 == index - 3;
  }

  /** Whether day c is the n-th (0..3; 4 = last) day of weekday code in its month. */
  private static boolean isNthWeekday(Calendar c, int n, String code) {
    if (!isWeekday(c, code))
      return false;
    Calendar d = (Calendar)c.clone();
    int before = 0, after = 0;
    for (int day = 1; day <= c.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
      d.set(Calendar.DAY_OF_MONTH, day);
      if (day != c.get(Calendar.DAY_OF_MONTH) && isWeekday(d, code)) {
        if (day < c.get(Calendar.DAY_OF_MONTH))
          before++;
        else
          after++;
      }
    }
    return n == 4 ? after == 0 : before == n;
  }

  private static boolean occursOn(HashMap<String, String> r, Calendar c, Calendar begin) {
    long days = Math.round((c.getTimeInMillis() - begin.getTimeInMillis()) / 86400000.0);
    int months = (c.get(Calendar.YEAR) - begin.get(Calendar.YEAR)) * 12 + c.get(Calendar.MONTH) - begin.get(Calendar.MONTH);
    int dow = c.get(Calendar.DAY_OF_WEEK);
    switch (number(r, "type")) {
      case 0:
        return "workday".equals(r.get("day")) ? dow != Calendar.SATURDAY && dow != Calendar.SUNDAY : days % number(r, "day") == 0;
      case 1: {
        String code = WEEKDAY_CODES.get(3 + (dow + 5) % 7);
        long weeks = Math.floorDiv(days + (begin.get(Calendar.DAY_OF_WEEK) + 5) % 7, 7);
        return (r.get("days").equals("all;") || (";" + r.get("days")).contains(";" + code + ";")) && weeks % number(r, "week_index") == 0;
      }
      case 2:
        if (months % number(r, "month_index") != 0)
          return false;
        if (r.containsKey("weekday_index"))
          return isNthWeekday(c, number(r, "weekday_index"), r.get("weekday"));
        return c.get(Calendar.DAY_OF_MONTH) == Math.min(number(r, "month_day_index"), c.getActualMaximum(Calendar.DAY_OF_MONTH));
      default:
        if (c.get(Calendar.MONTH) != number(r, "month_index"))
          return false;
        if (r.containsKey("weekday_index"))
          return isNthWeekday(c, number(r, "weekday_index"), r.get("weekday"));
        return c.get(Calendar.DAY_OF_MONTH) == number(r, "month_day");
    }
  }

  /** The first time of the rule at or after fromMillis (epoch ms), or 0 when there is none in five years. */
  public static long lastOccurrence(String rule, long fromMillis) {
    HashMap<String, String> r = parse(rule);
    if (r.isEmpty())
      return 0;
    long beginMs = Math.max(0, parseLong(r.get("date_begin")));
    Calendar begin = Calendar.getInstance();
    begin.setTimeInMillis(beginMs > 0 ? beginMs : fromMillis);
    begin.set(Calendar.HOUR_OF_DAY, 0);
    begin.set(Calendar.MINUTE, 0);
    begin.set(Calendar.SECOND, 0);
    begin.set(Calendar.MILLISECOND, 0);
    Calendar c = (Calendar)begin.clone();
    if (fromMillis > c.getTimeInMillis()) {
      c.setTimeInMillis(fromMillis);
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
    }
    for (int i = 0; i < 366 * 5; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
      if (!occursOn(r, c, begin))
        continue;
      Calendar at = (Calendar)c.clone();
      at.set(Calendar.HOUR_OF_DAY, Math.max(0, number(r, "hours_start")));
      at.set(Calendar.MINUTE, Math.max(0, number(r, "minutes_start")));
      if (at.getTimeInMillis() >= fromMillis)
        return at.getTimeInMillis();
    }
    return 0;
  }

  private static long parseLong(String s) {
    try {
      return Long.parseLong(s);
    } catch (Exception e) {
      return 0;
    }
  }
}
