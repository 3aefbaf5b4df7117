/*
 * Keeps eight user-adjustable text values in SettingsStore: six sizes in sp and two line spacing
 * multipliers. read() returns each stored value, or a default built from the screen-scaled base
 * size, and the static getters pass these on together with a few fixed sizes and colours. An
 * instance is the font adjustment editor. bindViews must run before start, which loads the values,
 * wires the step buttons, edit fields and save and close buttons, and draws the preview. Each
 * change passes through setValue, which clamps, rounds and refreshes the preview, and save writes
 * back only the fields of the screen type.
 */
package app.about;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.badge.DisplayUtils;
import app.badge.Logger;
import app.badge.ResourceUtils;
import app.badge.SettingsStore;
import app.badge.ViewUtils;
import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The text sizes (sp), scales, styles and colours the screens use, and the font adjustment editor
 * (FontAdjustmentActivity) that changes the user's sizes: contact names (type 0), messages (type 1)
 * and marks (type 2). The user's values live in SettingsStore, section "font_adjustment".
 */
public class ScreenUtils {
  /**
   * Called when save or close is pressed. For save, it runs after the values are stored.
   */
  public interface FinishListener {
    void onFinish();
  }

  /** A text look: size in sp, colour, line spacing multiplier. */
  public static class TextStyle {
    public final float size;
    public final int color;
    public final float lineSpacing;

    public TextStyle(float size, int color, float lineSpacing) {
      this.size = size;
      this.color = color;
      this.lineSpacing = lineSpacing;
    }
  }

  static final String SECTION = "font_adjustment";
  /**
   * These are indexes into KEYS, DEFAULTS, values, valueEdits and stepButtons, so their order must
   * match KEYS.
   */
  static final int USER = 0, ORG = 1, GROUP = 2, MSG_TEXT = 3, MSG_DATE = 4, MSG_SPACING = 5, MARKS_TEXT = 6,
      MARKS_SPACING = 7;
  static final String[] KEYS = {"contacts_user_size", "contacts_org_size", "contacts_group_size", "messages_text_size",
      "messages_date_size", "messages_line_spacing", "marks_text_size", "marks_line_spacing"};
  /** Default of each value: a part of the base size, or a line spacing multiplier. */
  static final float[] DEFAULTS = {1f, 0.8f, 0.9f, 1f, 0.75f, 1f, 1f, 1f};

  /**
   * Fields 5 and 7 are multipliers, not sp sizes. They step by 0.1, range from 0.8 to 2.5 and are
   * rounded to one decimal.
   */
  static boolean isSpacing(int field) {
    return field == MSG_SPACING || field == MARKS_SPACING;
  }

  static float defaultValue(int field) {
    // Size defaults follow the screen. For example, the date default 0.75 with defaultTextSize 16
    // and a scale of 1.25 gives 0.75 × 20 = 15 sp. Spacing defaults are used as they are.
    return isSpacing(field) ? DEFAULTS[field] : DEFAULTS[field] * getBaseTextSize();
  }

  /**
   * An empty stored string or an unparsable one falls back to the default, and only the parse
   * failure is logged. Values read here are not clamped.
   */
  static float read(int field) {
    String s = SettingsStore.getString(SECTION, KEYS[field], "", true);
    try {
      if (s.length() > 0)
        return Float.parseFloat(s);
    } catch (NumberFormatException e) {
      Logger.warn("ScreenUtils", "bad value " + KEYS[field] + "=" + s);
    }
    return defaultValue(field);
  }

  /** The screen's text scale: 1 on a normal screen, less on small and more on large ones. */
  public static float getTextScale() {
    if (ApplicationCustom.getAppContext() == null)
      return 1f;
    // Categories -1, 1 and 2 map to 0.875, 1.25 and 1.5. Any other category gives 1, as does a
    // missing application context.
    switch (DisplayUtils.getScreenSizeCategory()) {
      case -1:
        return 0.875f;
      case 1:
        return 1.25f;
      case 2:
        return 1.5f;
      default:
        return 1f;
    }
  }

  public static float getBaseTextSize() {
    // Every default size and the fixed title, subtitle and body sizes are derived from this value.
    return ViewUtils.defaultTextSize * getTextScale();
  }

  /** The text of the marks. */
  public static float getTextSize() {
    return read(MARKS_TEXT);
  }

  public static float getSmallTextSize() {
    return 0.8f * getTextSize();
  }

  /** The marks text size as a scale of the base size. */
  public static float getZoomScale() {
    // For example, a marks size of 20 over a base of 16 gives 1.25.
    return getTextSize() / getBaseTextSize();
  }

  /** Contact (and list item) names. */
  public static float getMainTextSize() {
    return read(USER);
  }

  /** The organisation line under a contact name. */
  public static float getSecondaryTextSize() {
    return read(ORG);
  }

  /** Contact group names. */
  public static float getGroupTextSize() {
    return read(GROUP);
  }

  public static float getNameTextSize() {
    return getMainTextSize();
  }

  public static float getDescriptionTextSize() {
    return getSecondaryTextSize();
  }

  public static float getMessageFontSize() {
    return read(MSG_TEXT);
  }

  /** Times and dates in the messages. */
  public static float getSmallFontSize() {
    return read(MSG_DATE);
  }

  public static float getDateTextSize() {
    return read(MSG_DATE);
  }

  /** The distance between the lines of a message, in sp. */
  public static float getLineFontSize() {
    // The message size times its spacing multiplier, for example 18 × 1.2 = 21.6 sp.
    return read(MSG_TEXT) * read(MSG_SPACING);
  }

  public static float getTitleFontSize() {
    return getMessageFontSize();
  }

  public static int getTitleSize() {
    // Rounded to whole sp: a base of 14 gives 17.5, which becomes 18.
    return Math.round(1.25f * getBaseTextSize());
  }

  public static float getSubtitleTextSize() {
    return 0.875f * getBaseTextSize();
  }

  public static float getBodySize() {
    return 0.875f * getBaseTextSize();
  }

  public static int getPrimaryColor() {
    return 0xFFFFFFFF;
  }

  public static int getSecondaryColor() {
    // The same white as the primary colour with a lower alpha byte, so it draws partly
    // transparent.
    return 0xB3FFFFFF;
  }

  public static TextStyle getTitleAppearance() {
    return new TextStyle(getTitleSize(), getPrimaryColor(), 1f);
  }

  public static TextStyle getSubtitleAppearance() {
    return new TextStyle(getSubtitleTextSize(), getSecondaryColor(), 1f);
  }

  /** The marks text as the user set it. */
  public static TextStyle getTextStyle() {
    // Opaque black, with the stored marks line spacing.
    return new TextStyle(getTextSize(), 0xFF000000, read(MARKS_SPACING));
  }

  // The font adjustment editor

  private final BaseActivity activity;
  /**
   * 0 is contacts, 1 messages and 2 marks. The type picks which fields the shared text and spacing
   * buttons drive, which fields save stores, and the title.
   */
  private final int type;
  private final FinishListener finishListener;
  /**
   * A working copy of all eight values, changed only in memory until save() writes back the fields
   * of this type.
   */
  private final float[] values = new float[KEYS.length];
  private final EditText[] valueEdits = new EditText[KEYS.length];
  /**
   * For each field, a {decrease, increase} pair, or null when this screen has no buttons for that
   * field.
   */
  private final Button[][] stepButtons = new Button[KEYS.length][];
  private TextView userName, orgName, groupName, messageText, messageDate, marksText;
  private ImageView groupImg;
  private Button saveButton;
  private View closeButton;
  /**
   * Makes a second start() do nothing, so the text watchers are not added twice and the working
   * values are not reloaded.
   */
  private boolean started;
  /**
   * True while showValue writes into a field, so the watcher ignores that write instead of sending
   * it back into setValue.
   */
  private boolean updatingEdit;

  public ScreenUtils(BaseActivity activity, int type, FinishListener finishListener) {
    this.activity = activity;
    this.type = type;
    this.finishListener = finishListener;
  }

  /**
   * Must run before start(), which reads the fields set here. start skips a null image, save
   * button or close button.
   */
  public void bindViews(LinearLayout mainView, TextView userName, TextView orgName, TextView groupName, ImageView groupImg,
      Button userNameDec, Button userNameInc, Button orgDec, Button orgInc, Button groupDec, Button groupInc,
      LinearLayout mainMessagesView, LinearLayout messageLayout, TextView messageText, TextView messageDate,
      Button textSizeDec, Button textSizeInc, Button messageDateDec, Button messageDateInc, Button lineSpacingDec,
      Button lineSpacingInc, LinearLayout mainMarksView, TextView marksText, Button saveButton, View closeButton,
      EditText userNameValue, EditText orgValue, EditText groupValue, EditText messageTextValue,
      EditText messageDateValue, EditText messageLineSpacingValue, EditText marksTextValue,
      EditText marksLineSpacingValue) {
    this.userName = userName;
    this.orgName = orgName;
    this.groupName = groupName;
    this.groupImg = groupImg;
    this.messageText = messageText;
    this.messageDate = messageDate;
    this.marksText = marksText;
    this.saveButton = saveButton;
    this.closeButton = closeButton;
    stepButtons[USER] = new Button[] {userNameDec, userNameInc};
    stepButtons[ORG] = new Button[] {orgDec, orgInc};
    stepButtons[GROUP] = new Button[] {groupDec, groupInc};
    stepButtons[MSG_DATE] = new Button[] {messageDateDec, messageDateInc};
    // the text size and line spacing buttons serve the messages or the marks screen
    int text = type == 2 ? MARKS_TEXT : MSG_TEXT;
    int spacing = type == 2 ? MARKS_SPACING : MSG_SPACING;
    stepButtons[text] = new Button[] {textSizeDec, textSizeInc};
    stepButtons[spacing] = new Button[] {lineSpacingDec, lineSpacingInc};
    EditText[] edits = {userNameValue, orgValue, groupValue, messageTextValue, messageDateValue,
        messageLineSpacingValue, marksTextValue, marksLineSpacingValue};
    // The edits are given in field order, so valueEdits[i] belongs to KEYS[i].
    System.arraycopy(edits, 0, valueEdits, 0, edits.length);
  }

  /** Loads the stored values (on the first start only) and wires the controls. */
  public void start() {
    if (started)
      return;
    started = true;
    for (int i = 0; i < KEYS.length; i++) {
      // The value is read before bindField, because bindField shows values[i] in the edit field.
      values[i] = read(i);
      bindField(i);
    }
    if (groupImg != null)
      groupImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_contact_group_down"));
    if (saveButton != null)
      saveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Saving comes first, so the stored values are current when onFinish runs.
          save();
          finishListener.onFinish();
        }
      });
    if (closeButton != null)
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finishListener.onFinish();
        }
      });
    // Applies the loaded values once. Later changes refresh the preview through setValue.
    updatePreview();
  }

  private void bindField(final int field) {
    Button[] buttons = stepButtons[field];
    // A size steps by 1 sp, for example 14 to 13 or 15, and a spacing by 0.1.
    final float step = isSpacing(field) ? 0.1f : 1f;
    if (buttons != null) {
      for (int k = 0; k < 2; k++) {
        final float delta = k == 0 ? -step : step;
        if (buttons[k] != null)
          buttons[k].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Clamped, so pressing plus at 40 stays at 40. The field is always rewritten with
              // the result.
              setValue(field, values[field] + delta, true);
            }
          });
      }
    }
    EditText edit = valueEdits[field];
    if (edit == null)
      return;
    showValue(field);
    edit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (updatingEdit)
          return;
        // A comma counts as the decimal point, so "1,2" reads as 1.2. The value reaches the
        // preview while the user is still typing.
        try {
          // a number over the top shows the top at once; one under the bottom may still grow, and shows the bottom once left
          float v = Float.parseFloat(s.toString().trim().replace(',', '.'));
          setValue(field, v, v > max(field));
        } catch (NumberFormatException e) {
          // an unfinished number: wait for more input
        }
      }
    });
    edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Leaving the field replaces what was typed with the stored value, so a typed 5 shows as
        // 8.
        if (!hasFocus)
          showValue(field);
      }
    });
  }

  /**
   * Sizes range from 8 to 40 sp and spacings from 0.8 to 2.5.
   */
  private static float min(int field) {
    return isSpacing(field) ? 0.8f : 8f;
  }

  private static float max(int field) {
    return isSpacing(field) ? 2.5f : 40f;
  }

  private void setValue(int field, float v, boolean showInEdit) {
    // Clamps first, then rounds a spacing to one decimal: 1.25 gives 12.5, which rounds to 13,
    // then 1.3.
    v = Math.max(min(field), Math.min(max(field), v));
    values[field] = isSpacing(field) ? Math.round(v * 10f) / 10f : v;
    if (showInEdit)
      showValue(field);
    updatePreview();
  }

  private void showValue(int field) {
    EditText edit = valueEdits[field];
    if (edit == null)
      return;
    updatingEdit = true;
    float v = values[field];
    // A spacing always shows one decimal. A whole size shows as "14" and any other size with one
    // decimal, such as "14.5". Locale.US keeps the dot, which Float.parseFloat reads back.
    edit.setText(isSpacing(field) ? String.format(Locale.US, "%.1f", v)
        : v == Math.round(v) ? String.valueOf(Math.round(v)) : String.format(Locale.US, "%.1f", v));
    // Puts the cursor at the end, so further typing appends.
    edit.setSelection(edit.length());
    updatingEdit = false;
  }

  private void updatePreview() {
    ViewUtils.setTextSize(userName, values[USER]);
    ViewUtils.setTextSize(orgName, values[ORG]);
    ViewUtils.setTextSize(groupName, values[GROUP]);
    if (groupImg != null) {
      // The group icon is a square 1.5 times the group text size in pixels. For example, 36 px of
      // text gives a side of 54 px.
      int side = Math.round(ViewUtils.spToPx(values[GROUP], activity) * 1.5f);
      ViewUtils.setSize(groupImg, side, side);
    }
    ViewUtils.setTextSize(messageText, values[MSG_TEXT]);
    if (messageText != null)
      messageText.setLineSpacing(0f, values[MSG_SPACING]);
    ViewUtils.setTextSize(messageDate, values[MSG_DATE]);
    ViewUtils.setTextSize(marksText, values[MARKS_TEXT]);
    if (marksText != null)
      marksText.setLineSpacing(0f, values[MARKS_SPACING]);
  }

  /** Stores the values this screen edits. */
  private void save() {
    // Type 1 stores the three messages values, type 2 the two marks values, and any other type the
    // three contact sizes. Other in-memory changes are dropped.
    int[] fields = type == 1 ? new int[] {MSG_TEXT, MSG_DATE, MSG_SPACING}
        : type == 2 ? new int[] {MARKS_TEXT, MARKS_SPACING} : new int[] {USER, ORG, GROUP};
    for (int field : fields)
      SettingsStore.putFloat(SECTION, KEYS[field], values[field], true);
    Logger.info("ScreenUtils", "font sizes saved for type " + type);
  }

  public String getActionBarTitle() {
    // Falls back to the application context, and to an empty title when neither context exists.
    Context c = activity != null ? activity : ApplicationCustom.getAppContext();
    int id = type == 1 ? R.string.font_adjustment_title_messages
        : type == 2 ? R.string.font_adjustment_title_marks : R.string.font_adjustment_title_contacts;
    return c != null ? c.getString(id) : "";
  }

  /** A back press while a value is being typed only ends the typing. */
  public boolean consumeBackPress() {
    // Handles only the first focused field. Returning true tells the caller that the back press
    // was used.
    for (EditText edit : valueEdits) {
      if (edit != null && edit.hasFocus()) {
        edit.clearFocus();
        BaseActivity.hideKeyboard(activity, edit);
        return true;
      }
    }
    return false;
  }
}
