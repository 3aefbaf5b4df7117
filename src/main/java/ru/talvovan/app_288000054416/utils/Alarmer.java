/*
 * Keeps one AlarmManager alarm for each future reminder and turns each alarm that fires into a
 * notification. schedule subscribes itself once to messages 64, 66 and 67. It then rebuilds the
 * set of wanted keys from the marks table and the note store, arming each future time. Keys in
 * armed that were not rebuilt are cancelled, and the new set replaces armed. Receiver drops the
 * fired key from armed, notifies and posts 67, which runs schedule again once it has subscribed.
 */
package ru.talvovan.app_288000054416.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.badge.NotificationController;

import java.util.HashMap;
import java.util.HashSet;

import app.badge.EventBus;
import app.badge.Logger;
import app.badge.ReminderFormatter;
import app.session.TimeConverter;
import core.IdFactory;
import data.AppDataCleaner;
import data.Schema;
import marks.MarksStore;
import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.ContactsMainMenuActivity;
import ru.talvovan.app_288000054416.R;

/**
 * Reminder alarms: every future reminder of a mark (marks table; a rule's next time) or a note (store 67) has an alarm in
 * the AlarmManager; an alarm that goes off shows a notification and posts 67, so that the lists light
 * their alarm icons and bars. The alarms are re-armed at start and whenever reminders change (64, 67).
 */
public class Alarmer {
  static final String ACTION = "ru.talvovan.app_288000054416.REMINDER";
  static final String CHANNEL = "reminders";
  /** Reminders in silent mode: a channel's own sound wins over setDefaults from Android 8 on, so they have one without sound. */
  static final String SILENT_CHANNEL = "reminders_silent";
  /**
   * This value is both the id of the note reminder store and the message that schedule listens to
   * and Receiver posts.
   */
  private static final int NOTE_REMINDERS = 67;
  /** The keys ("mark:<inc_id>" / "note:<id>") armed now, so that a removed reminder's alarm is cancelled. */
  private static final HashSet<String> armed = new HashSet<String>();
  private static boolean subscribed;

  private static final Runnable RESCHEDULE = new Runnable() {
    @Override
    public void run() {
      schedule();
    }
  };

  /** Re-arms the stored reminders' alarms. */
  public static void schedule() {
    Context context = ApplicationCustom.getAppContext();
    if (!subscribed) {
      subscribed = true;
      EventBus.subscribe(64, RESCHEDULE);
      EventBus.subscribe(NOTE_REMINDERS, RESCHEDULE);
      EventBus.subscribe(66, RESCHEDULE);
    }
    AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    if (alarms == null)
      return;
    long now = System.currentTimeMillis();
    HashSet<String> keep = new HashSet<String>();
    // Rows whose deleted is below 0 are skipped. A positive reminder_time is taken as seconds and
    // multiplied to ms. Otherwise the next time is computed from reminder_rule.
    Cursor c = AppDataCleaner.getDatabase().query(Schema.MARKS, new String[] {"inc_id", "reminder_time", "text", "reminder_rule"},
        "deleted >= 0 AND (reminder_time > 0 OR reminder_rule IS NOT NULL)", null, null, null, null);
    try {
      while (c.moveToNext())
        arm(context, alarms, keep, "mark:" + c.getInt(0), c.getLong(1) > 0 ? c.getLong(1) * 1000L : nextOccurrence(c.getString(3), now),
            c.getString(2), now);
    } finally {
      c.close();
    }
    MarksStore.Marks notes = MarksStore.getMarks(IdFactory.create(3, NOTE_REMINDERS));
    for (String noteId : notes.keys()) {
      try {
        // A stored value that is not a number is logged and skipped, so one bad entry does not
        // stop the rest. A value of 0 or less means no reminder. The result of
        // TimeConverter.fromStored is multiplied by 1000 to give epoch ms.
        int stored = Integer.parseInt(notes.getValue(noteId, "0").trim());
        if (stored > 0)
          arm(context, alarms, keep, "note:" + noteId, TimeConverter.fromStored(stored) * 1000L, "Напоминание к заметке", now);
      } catch (NumberFormatException e) {
        Logger.warn("Alarmer", "bad note reminder " + noteId);
      }
    }
    // Cancelling matches on action, component and request code, so the empty text still finds the
    // armed PendingIntent. Keys that arm skipped because their time had passed are dropped here
    // too.
    for (String key : armed)
      if (!keep.contains(key))
        alarms.cancel(pending(context, key, ""));
    armed.clear();
    armed.addAll(keep);
  }

  /** A rule's first time after now (epoch ms); 0 when there is none up to its end, the end day at the rule's time. */
  static long nextOccurrence(String rule, long now) {
    // An at of 0 or less, or a rule without date_end, is returned as it is. Otherwise the end is
    // date_end plus the rule's start time of day. For example, hours_start 9 and minutes_start 30
    // add (9*60+30)*60000 = 34,200,000 ms, and an at later than that end gives 0. A non-numeric
    // field keeps at.
    long at = ReminderFormatter.lastOccurrence(rule, now + 1);
    HashMap<String, String> r = ReminderFormatter.parse(rule);
    if (at <= 0 || !r.containsKey("date_end"))
      return at;
    try {
      long end = Long.parseLong(r.get("date_end"))
          + (Integer.parseInt(r.get("hours_start")) * 60 + Integer.parseInt(r.get("minutes_start"))) * 60000L;
      return at > end ? 0 : at;
    } catch (NumberFormatException e) {
      return at;
    }
  }

  private static void arm(Context context, AlarmManager alarms, HashSet<String> keep, String key, long atMs, String text,
      long now) {
    // A time that is now or past is neither armed nor kept, so schedule cancels any older alarm
    // for that key.
    if (atMs <= now)
      return;
    PendingIntent pi = pending(context, key, text);
    // From Android 12, exact alarms need permission. Without it, an inexact alarm that may still
    // fire while the device is idle is set instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms())
      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
    else
      alarms.setExact(AlarmManager.RTC_WAKEUP, atMs, pi);
    keep.add(key);
  }

  private static PendingIntent pending(Context context, String key, String text) {
    Intent intent = new Intent(context, Receiver.class).setAction(ACTION).putExtra("key", key).putExtra("text", text);
    // The key's hashCode is the request code, so each key maps to one PendingIntent.
    // FLAG_UPDATE_CURRENT replaces its text when the key is armed again.
    return PendingIntent.getBroadcast(context, key.hashCode(), intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** An alarm went off: the reminder's notification, and 67 for the screens. */
  public static class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String key = intent.getStringExtra("key");
      String text = intent.getStringExtra("text");
      // Removed so that schedule does not cancel an alarm that has already fired.
      armed.remove(key);
      NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        boolean silent = NotificationController.getInstance().isSilent(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Напоминания", NotificationManager.IMPORTANCE_HIGH));
          nm.createNotificationChannel(new NotificationChannel(SILENT_CHANNEL, "Напоминания в режиме тишины",
              NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(context, ContactsMainMenuActivity.class)
            .putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, ContactsMainMenuActivity.getStartTabExtra("all_marks"))
            .putExtra(ContactsMainMenuActivity.SHOW_ACTIVE_REMINDERS_EXTRA, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Using the key's hashCode as the notification id makes a second alarm for the same
        // reminder replace the first. The regex removes every [attachments]…[/attachments] block
        // from the text, across lines.
        nm.notify(key == null ? 0 : key.hashCode(), new NotificationCompat.Builder(context, silent ? SILENT_CHANNEL : CHANNEL)
            .setSmallIcon(R.drawable.vmg_alarm).setContentTitle("Напоминание")
            .setContentText(text == null ? "" : text.replaceAll("(?s)\\[attachments\\].*?\\[/attachments\\]", ""))
            .setAutoCancel(true).setContentIntent(tap)
            .setDefaults(silent ? 0 : NotificationCompat.DEFAULT_ALL).build());
      }
      EventBus.post(NOTE_REMINDERS, 0, 0, null);
    }
  }
}
