package ru.talvovan.app_288000054416.utils;

/** Reminder alarms. */
public class Alarmer {
  /** Re-arms the stored reminders' alarms at app start. */
  public static void schedule() {
  }
}
