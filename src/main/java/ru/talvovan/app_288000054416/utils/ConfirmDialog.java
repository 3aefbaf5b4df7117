package ru.talvovan.app_288000054416.utils;

import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The model of the app's confirm/info dialog that DialogActivity.showDialog shows: caption, message,
 * buttons by id (2 yes, -3 no, -1 cancel, 0 OK) in the order given, and the optional
 * "don't show again" setting (section and key of a boolean that is true while the dialog is wanted).
 */
public class ConfirmDialog {
  /** Receives the id of the pressed button, or -1 when the dialog is closed or cancelled. */
  public interface ConfirmDialogListener {
    void onResult(ConfirmDialog dialog, int button);
  }

  public String caption;
  public String message;

  private final HashMap<Integer, String> buttons = new LinkedHashMap<Integer, String>();
  private boolean cancelable = true;
  private String settingsSection;
  private String settingsKey;

  public ConfirmDialog(String caption, String message, int... buttonIds) {
    this.caption = caption;
    this.message = message;
    for (int id : buttonIds)
      buttons.put(id, defaultLabel(id));
  }

  private static String defaultLabel(int id) {
    switch (id) {
      case 2:
        return "Да";
      case -3:
        return "Нет";
      case -1:
        return "Отмена";
      default:
        return "OK";
    }
  }

  /** The buttons by id, in the order they were added. */
  public HashMap<Integer, String> getButtons() {
    return buttons;
  }

  /** Sets the label of a button, adding the button if it is not there yet. */
  public void setButton(int id, String label) {
    buttons.put(id, label);
  }

  public void setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
  }

  /** False when the dialog must be answered with one of its buttons: Back does not close it. */
  public boolean isCancelable() {
    return cancelable;
  }

  public String getSettingsSection() {
    return settingsSection;
  }

  public void setSettingsSection(String section) {
    settingsSection = section;
  }

  public String getSettingsKey() {
    return settingsKey;
  }

  public void setSettingsKey(String key) {
    settingsKey = key;
  }

  /** True when a settings section and key are set, so the dialog offers "don't show again". */
  public boolean isDoNotShowAgainEnabled() {
    return settingsSection != null && settingsSection.length() > 0 && settingsKey != null && settingsKey.length() > 0;
  }

  /** The background colour of a button: green for yes/OK, red for no, grey for cancel. */
  public static int getButtonColor(int id) {
    switch (id) {
      case 2:
      case 0:
        return Color.parseColor("#00B955");
      case -3:
        return Color.parseColor("#FC0000");
      default:
        return Color.parseColor("#A9A9A9");
    }
  }
}
