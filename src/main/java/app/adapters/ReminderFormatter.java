package app.adapters;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.badge.ResourceUtils;
import app.elements.ChannelElementFactory;
import app.elements.FolderElement;
import app.favorites.FavoriteStore;
import elements.Element;
import elements.ElementCodec;

/**
 * One row of a marks list: a mark (a row of the marks table), a folder, the "up" row of an open folder
 * or the "more" row. itemType/itemId are the mark's key (ser, num), flag its colour slot.
 */
public class ReminderFormatter {
  public boolean moreItem, folder, upFolder;
  public Element element;
  public int itemType, itemId, flag;
  /** The row id (inc_id) of the mark, or the folder id of a folder row. */
  public int markId;
  public int folderId, reminderTime, modified, color;
  public String text = "", rule;
  public boolean linked;
  /** Marks in a folder row. */
  public int count;

  /** A mark from a marks-table cursor (the table's column order). */
  public static ReminderFormatter fromCursor(Cursor c) {
    ReminderFormatter m = new ReminderFormatter();
    m.itemType = c.getInt(0);
    m.itemId = c.getInt(1);
    m.markId = c.getInt(2);
    ElementCodec el = ChannelElementFactory.create(c.getInt(4), c.getInt(3));
    m.element = el instanceof Element ? (Element)el : null;
    m.folderId = c.getInt(5);
    m.modified = c.getInt(8);
    m.color = c.getInt(11);
    m.flag = FavoriteStore.colorToIndex(m.color);
    m.reminderTime = c.getInt(12);
    m.text = c.isNull(13) ? "" : c.getString(13);
    m.rule = c.isNull(14) ? null : c.getString(14);
    m.linked = c.getInt(15) != 0;
    return m;
  }

  /** A folder row (upFolder: the row that leads back out of the open folder). */
  public static ReminderFormatter folderRow(int id, String name, int count, boolean up) {
    ReminderFormatter m = new ReminderFormatter();
    m.folder = true;
    m.upFolder = up;
    m.folderId = m.markId = id;
    m.element = new FolderElement(id, name);
    m.text = name;
    m.count = count;
    return m;
  }

  /** The row's background. */
  public int getColor() {
    if (upFolder)
      return Color.parseColor("#5B7C99");
    return folder ? Color.parseColor("#F3F4F7") : Color.WHITE;
  }

  /** -1 no reminder, 0 reminder set, 1 reminder due. */
  public int getReminderState() {
    if (folder || moreItem || reminderTime <= 0)
      return -1;
    return reminderTime <= System.currentTimeMillis() / 1000 ? 1 : 0;
  }

  public Drawable getIcon() {
    return ResourceUtils.getDrawable(upFolder ? "@drawable;vmg_mark_folder_up_new" : "@drawable;vmg_mark_folder_new");
  }

  public String getDateText() {
    return modified <= 0 ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(modified * 1000L));
  }

  /** The element line: the mark's element, or the size of a folder. */
  public String getElementText() {
    if (folder)
      return upFolder ? "Назад" : "Пометок: " + count;
    return element == null ? "" : element.getName();
  }

  public String getReminderText() {
    String time = app.badge.ReminderFormatter.format(reminderTime, false);
    return rule != null && rule.length() > 0 ? time + " (повторяется)" : time;
  }

  /** The mark's text without its attachments block, on one line. */
  public String getPlainText() {
    String t = text.replaceAll("(?s)\\[attachments\\].*?\\[/attachments\\]", "").trim();
    return t.replace('\n', ' ');
  }

  public CharSequence getTitle(float textSize, float viewTextSize, TextPaint paint) {
    return folder ? text : getPlainText();
  }
}
