/*
 * Runs a modal RGB color picker dialog. The working color lives in the static red, green and blue
 * fields, which the listener classes in this package share. showColorDialog seeds those fields
 * from the caller's color, wires three seek bars, three decimal edits, a hex edit and a grid of
 * preset swatches, and reports the result through ColorPickedListener. Each input path goes
 * through setCurrentComponent or setCurrentColorFromHtml, whose ColorChangedListener callback then
 * calls one of the update methods to push the new value into the other views. The update methods
 * raise the static updating flag while they write to views, so the watchers and listeners fired by
 * those writes return early instead of feeding back.
 */
package app.badge;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.about.ScreenUtils;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * All members are static, so only one picker dialog can be active; opening a new one first
 * dismisses the previous dialog.
 */
public class ColorPicker {
    public interface ColorPickedListener
    {
        /**
         * status is 0 for OK with the picked opaque color, and 1 for Cancel or any other dismissal
         * with color 0.
         */
        void onColorPicked(int status, int color);
    }
    public interface ColorChangedListener
    {
        /**
         * Called only after a component or html value was accepted and stored; rejected input
         * never triggers it.
         */
        void onColorChanged();
    }
    /**
     * The single open dialog; it is cleared by OK, by Cancel and at the start of each
     * showColorDialog.
     */
    private static Dialog dialog;
    private static PopupWindow popupWindow;
    /**
     * Current components; setCurrentComponent and setCurrentColor only ever store values in
     * 0..255.
     */
    private static int red;
    private static int green;
    private static int blue;
    private static boolean colorParsed;
    /**
     * Reentrancy guard: true while an update method writes into views, so the text watchers and
     * seek bar listener triggered by those writes ignore the change.
     */
    static boolean updating;
    /**
     * Text scale computed in showColorDialog and applied by limitEditWidth, so it must be set
     * before limitEditWidth runs.
     */
    public static float scale;

    /**
     * Fills the layout with a 4 by 4 grid of preset color tiles; each tile's tag holds its html
     * color string and its clicks go to colorViewListener. Returns without changes on a null
     * layout, a null context or a non-positive size.
     */
    public static void buildSwatchGrid(Context context, LinearLayout linearLayoutDefColors, int sizeSmaller, View.OnClickListener colorViewListener) {
        if(linearLayoutDefColors==null || context==null || sizeSmaller<=0)
            return;
        // Clears earlier tiles so that rebuilding does not stack a second grid.
        linearLayoutDefColors.removeAllViews();
        linearLayoutDefColors.setOrientation(LinearLayout.VERTICAL);
        int countRows = 4;
        int countColumns = 4;
        // Each tile is a sixth of the smaller screen side wide and half that high; e.g.
        // sizeSmaller 1080 gives 180 by 90 px tiles.
        int weight = sizeSmaller / 6;
        int[] mCellWeights = new int[countColumns];
        for (int i = 0; i < mCellWeights.length; i++) {
            mCellWeights[i] = weight;
        }
        // Sixteen entries, exactly countRows times countColumns, read in row-major order through
        // counter2; adding rows or columns without more entries makes colors.get throw.
        ArrayList<String> colors = new ArrayList<>();
        colors.add("#000000");
        colors.add("#808080");
        colors.add("#0000FF");
        colors.add("#0080FF");
        colors.add("#00FFFF");
        colors.add("#FF0000");
        colors.add("#FF0080");
        colors.add("#FF00FF");
        colors.add("#008000");
        colors.add("#00FF00");
        colors.add("#80FF80");
        colors.add("#800080");
        colors.add("#8000FF");
        colors.add("#FFFF00");
        colors.add("#FF8080");
        colors.add("#FFFFFF");
        final int SWATCH_PADDING = ViewUtils.dpToPx(3.f,context);
        int counter2 = 0;
        for (int row = 0; row < countRows; row++)
        {
            final LinearLayout rowLayout=new LinearLayout(context);
            final LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            rowLayout.setLayoutParams(rowLayoutParams);
            for (int cell = 0; cell < countColumns; cell++)
            {
                final LinearLayout cellLayout=new LinearLayout(context);
                final LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Equal weights spread the four cells evenly across the row width.
                cellLayoutParams.weight = 1.0f;
                cellLayout.setOrientation(LinearLayout.HORIZONTAL);
                cellLayout.setGravity(Gravity.CENTER_VERTICAL);
                cellLayout.setLayoutParams(cellLayoutParams);
                cellLayout.setPadding(SWATCH_PADDING, SWATCH_PADDING, 0, 0);
                final LinearLayout colorLayout = new LinearLayout(context);
                final LinearLayout.LayoutParams colorLayoutLayoutParams = new LinearLayout.LayoutParams(mCellWeights[cell], mCellWeights[cell]/2);
                colorLayout.setOrientation(LinearLayout.HORIZONTAL);
                colorLayout.setLayoutParams(colorLayoutLayoutParams);
                Drawable drawableColor = ResourceUtils.getDrawable(context,R.drawable.color_tile_background);
                String color = colors.get(counter2);
                if(drawableColor!=null) {
                    // mutate gives this tile its own drawable state, otherwise setColor on one
                    // tile would recolor every tile sharing the resource's constant state. The
                    // resource must be a GradientDrawable or the cast fails.
                    GradientDrawable gradientDrawable = (GradientDrawable) drawableColor.getConstantState().newDrawable().mutate();
                    gradientDrawable.setColor(Color.parseColor(color));
                    BackgroundUtils.setBackground(colorLayout,gradientDrawable);
                }
                // The tag is the only data SwatchClickListener reads to learn the tile's color.
                colorLayout.setTag(color);
                colorLayout.setOnClickListener(colorViewListener);
                cellLayout.addView(colorLayout);
                counter2++;
                rowLayout.addView(cellLayout);
            }
            linearLayoutDefColors.addView(rowLayout);
        }
    }
    /**
     * Packs the components into an opaque ARGB int with alpha 255.
     */
    private static int currentColor()
    {
        return Color.rgb(red, green, blue);
    }

    /**
     * Returns a watcher bound to one component index (0 red, 1 green, 2 blue); htmlEdit and
     * linearLayout are the hex field and the preview it refreshes.
     */
    public static TextWatcher createComponentWatcher(int mode, final BaseActivity activity, final SeekBar seekBar, final EditText htmlEdit, final LinearLayout linearLayout) {
        return new ComponentTextWatcher(mode, activity, seekBar, htmlEdit, linearLayout);
    }

    /**
     * Refreshes the component's decimal edit, the hex edit and the preview after a seek bar
     * change. An unknown mode leaves c at -1 and returns after logging, and finally still resets
     * updating.
     */
    static void updateEditors(int mode, EditText editText, EditText htmlEdit, LinearLayout linearLayout) {
        updating = true;
        try {
            int c = -1;
            switch (mode) {
                case 0:
                    c = red;
                    break;
                case 1:
                    c = green;
                    break;
                case 2:
                    c = blue;
                    break;
            }
            if (c < 0) {
                Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }
            if (editText != null) try {
                int start = editText.getSelectionStart();
                String value = String.valueOf(c);
                editText.setText(value);
                // Keeps the caret where it was, clamped to the new text; e.g. caret 3 with the new
                // value "25" moves to 2, and -1 moves to the end.
                editText.setSelection(start < 0 || start > value.length() ? value.length() : start);
            } catch (Exception ignored) {
            }
            if (htmlEdit != null) try {
                int start = htmlEdit.getSelectionStart();
                // Two upper-case hex digits per component with no leading '#'; e.g. 255, 128, 0
                // gives FF8000.
                String value = String.format("%02X%02X%02X", red, green, blue);
                htmlEdit.setText(value);
                htmlEdit.setSelection(start < 0 || start > value.length() ? value.length() : start);
            } catch (Exception ignored) {
            }
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(Color.rgb(red, green, blue));
                // Invalidates the parent so the preview's container redraws with the new
                // background.
                if(linearLayout.getParent()!=null)((View) linearLayout.getParent()).invalidate();
            }
        } finally {
            updating = false;
        }
    }
    /**
     * Counterpart of updateEditors for typed input: it moves the component's seek bar and
     * refreshes the hex edit and preview, but never rewrites the decimal edit the user is typing
     * in.
     */
    static void updateSeekBarAndEditor(int mode, SeekBar seekBar, EditText htmlEdit, LinearLayout linearLayout) {
        updating = true;
        try {
            int c = -1;
            switch (mode) {
                case 0:
                    c = red;
                    break;
                case 1:
                    c = green;
                    break;
                case 2:
                    c = blue;
                    break;
            }
            if (c < 0) {
                Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }
            if (seekBar != null) try {
                // tintSeekBar sets the seek bar max to 255, so progress equals the component
                // value.
                seekBar.setProgress(c);
            } catch (Exception ignored) {
            }
            if (htmlEdit != null) try {
                int start = htmlEdit.getSelectionStart();
                String value = String.format("%02X%02X%02X", red, green, blue);
                htmlEdit.setText(value);
                htmlEdit.setSelection(start < 0 || start > value.length() ? value.length() : start);
            } catch (Exception ignored) {
            }
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(Color.rgb(red, green, blue));
                if(linearLayout.getParent()!=null)((View) linearLayout.getParent()).invalidate();
            }
        } finally {
            updating = false;
        }
    }
    /**
     * Pushes all three components into every edit, seek bar, the hex field and the preview when a
     * whole color changes at once. Unlike the other updaters it does not restore caret positions.
     * Any view may be null and is then skipped.
     */
    static void updateAllViews(EditText editTextRed,EditText editTextGreen,EditText editTextBlue,SeekBar seekBarRed,SeekBar seekBarGreen,SeekBar seekBarBlue,EditText htmlEdit,LinearLayout linearLayout) {
        updating = true;
        try {
            if (editTextRed != null) {
                String value = String.valueOf(red);
                editTextRed.setText(value);
            }
            if (editTextGreen != null) {
                String value = String.valueOf(green);
                editTextGreen.setText(value);
            }
            if (editTextBlue != null) {
                String value = String.valueOf(blue);
                editTextBlue.setText(value);
            }
            if (seekBarRed != null) {
                seekBarRed.setProgress(red);
            }
            if (seekBarGreen != null) {
                seekBarGreen.setProgress(green);
            }
            if (seekBarBlue != null) {
                seekBarBlue.setProgress(blue);
            }
            if (htmlEdit != null) {
                String value = String.format("%02X%02X%02X", red, green, blue);
                htmlEdit.setText(value);
            }
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(Color.rgb(red, green, blue));
            }
        } finally {
            updating = false;
        }
    }
    /**
     * Sets the range to 0..255 and colors both thumb and track with SRC_IN, which keeps each
     * drawable's shape and replaces its color. Failures are swallowed, so the dialog still opens
     * with default-looking bars.
     */
    public static void tintSeekBar(SeekBar seekBar, int color) {
        if (seekBar == null) {
            return;
        }
        try {
            seekBar.setMax(255);
            seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception ignored) {
        }
    }
    /**
     * Splits an ARGB int into the three components and drops alpha. If the extraction throws, the
     * previous components are restored so the three fields stay consistent.
     */
    private static void setCurrentColor(int color)
    {
        colorParsed = false;
        int oldRed = red;
        int oldGreen = green;
        int oldBlue = blue;
        try
        {
            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
            colorParsed = true;
        }
        catch (Exception e)
        {
            red = oldRed;
            green = oldGreen;
            blue = oldBlue;
        }
    }
    /**
     * Stores one component when colorPart is in 0..255 and then calls colorChangedListener. A mode
     * outside 0..2 is logged and ignored without a toast. Any other value, including -1 from a
     * failed parse, leaves the color unchanged and shows a toast for that component.
     */
    public static void setCurrentComponent(int colorPart, int mode, final BaseActivity activity, final ColorChangedListener colorChangedListener) {
        if (mode != 0 && mode != 1 && mode != 2) {
            Logger.warn("CPD", String.format("setCurrentColorComponent wrong component=%d", mode));
            return;
        }
        String message = null;
        try {
            if (colorPart >= 0 && colorPart <= 255) {
                switch (mode) {
                    case 0:
                        red = colorPart;
                        break;
                    case 1:
                        green = colorPart;
                        break;
                    case 2:
                        blue = colorPart;
                        break;
                }
                if (colorChangedListener != null) {
                    colorChangedListener.onColorChanged();
                }
                // The finally block still runs here, but message is null, so no toast appears.
                return;
            }

            switch (mode) {
                case 0:
                    message = "Неправильное значение оттенка красного!";
                    break;
                case 1:
                    message = "Неправильное значение оттенка зеленого!";
                    break;
                case 2:
                    message = "Неправильное значение оттенка синего!";
                    break;
            }
            Logger.warn("CPD", String.format("setCurrentColorComponent wrong value=%d for component=%d", colorPart, mode));
        } finally {
            // Shows the toast only when a message was set and the activity can show UI.
            if (message != null && message.length() > 0 && BaseActivity.isActivityReady(activity)) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Parses htmlValue with Color.parseColor, which accepts forms such as #RRGGBB and #AARRGGBB.
     * On success it stores the components and calls the listener; on any exception it logs and
     * shows a toast, leaving the color unchanged.
     */
    static void setCurrentColorFromHtml(String htmlValue, final BaseActivity activity, final ColorChangedListener colorChangedListener) {
        try {
            int color = Color.parseColor(htmlValue);
            setCurrentColor(color);
            if (colorChangedListener != null) {
                colorChangedListener.onColorChanged();
            }
            return;
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.warn("CPD", String.format("setCurrentColorFromHtmlValue except htmlValue=%s",StringUtils.orDefault(htmlValue,"(null)")));
        }
        if (BaseActivity.isActivityReady(activity)) Toast.makeText(activity, "Неправильное значение html-цвета!", Toast.LENGTH_LONG).show();
    }

    /**
     * Fixes the edit's width to fit maxCharsCount digit nines at its text size, plus left and
     * right padding; e.g. 3 measures "999". A weight of 0 stops a parent LinearLayout from
     * stretching it.
     */
    public static void limitEditWidth(EditText editText, int maxCharsCount, Context context) {
        if(editText==null)return;
        ViewUtils.applyEditStyle(editText,context);
        ViewUtils.setTextScale(editText,scale);
        Paint mTextPaint = new TextPaint();
        mTextPaint.setTypeface(ViewUtils.getTypeface(ApplicationCustom.getAppContext()));
        mTextPaint.setTextSize(editText.getTextSize());
        StringBuilder sb= new StringBuilder();
        for(int i=0 ; i <maxCharsCount ; i++)
        {
            sb.append("9");
        }
        String widestChar = sb.toString();
        float width = mTextPaint.measureText(widestChar, 0, widestChar.length()) + editText.getPaddingLeft() + editText.getPaddingRight();
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight=0;
        editText.setLayoutParams(layoutParams);
    }
    /**
     * Opens the picker seeded with color and closes any picker or popup already open. A null
     * activity only logs.
     */
    public static void showColorDialog(final BaseActivity baseActivity, int color, final ColorPickedListener pickedListener) {
        // Zeroes the shared state first, so a failed setCurrentColor falls back to black rather
        // than to the previous dialog's color.
        red = 0;
        green = 0;
        blue = 0;
        updating = false;
        BaseActivity.dismissPopup(popupWindow);
        popupWindow = null;
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        if(baseActivity==null)
        {
            Logger.warn("CPD", "showDialogForReminderDateTimePick no context");
            return;
        }
        // Must come before the view setup below, which reads red, green and blue for the initial
        // values.
        setCurrentColor(color);
        popupWindow = null;
        final LinearLayout loginDialog = (LinearLayout) BaseActivity.getInflater(baseActivity).inflate(R.layout.color_picker_dialog_layout, null);
        dialog = DialogFactory.createDialog(baseActivity,loginDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Must be set before the limitEditWidth calls below, which apply it.
        scale = ViewUtils.getTextScale((int) ScreenUtils.getBaseTextSize());
        final NinePatchDrawable topImage = (NinePatchDrawable) ResourceUtils.getDrawable(baseActivity, R.mipmap.login_top);
        LinearLayout topPartLayout=(LinearLayout)loginDialog.findViewById(R.id.colorPickerDialogTopPart);
        BackgroundUtils.setBackground(topPartLayout,topImage);
        int topPartCorrection = ViewUtils.dpToPx(15f,baseActivity);
        LinearLayout captionLayout=(LinearLayout)loginDialog.findViewById(R.id.colorPickerDialogCaptionLayout);
        final NinePatchDrawable topContentImage = (NinePatchDrawable) ResourceUtils.getDrawable(baseActivity, R.mipmap.login_top_content);
        BackgroundUtils.setBackground(captionLayout,topContentImage);
        captionLayout.setPadding(0,0,0,topPartCorrection);
        int middlePartCorrection = ViewUtils.dpToPx(10f,baseActivity);
        LinearLayout middleLayout=(LinearLayout)loginDialog.findViewById(R.id.colorPickerDialogMiddlePart);
        final NinePatchDrawable middleContentImage = (NinePatchDrawable) ResourceUtils.getDrawable(baseActivity, R.mipmap.login_bottom_content);
        BackgroundUtils.setBackground(middleLayout,middleContentImage);
        middleLayout.setPadding(middlePartCorrection,0,middlePartCorrection,0);
        LinearLayout bottomPartLayout=(LinearLayout)loginDialog.findViewById(R.id.colorPickerDialogBottomPart);
        final NinePatchDrawable bottomImage = (NinePatchDrawable) ResourceUtils.getDrawable(baseActivity, R.mipmap.login_bottom);
        BackgroundUtils.setBackground(bottomPartLayout,bottomImage);
        final TextView caption0 = (TextView) loginDialog.findViewById(R.id.colorPickerDialogCaptionText);
        ViewUtils.applyCaptionStyle(caption0,baseActivity);
        final TextView caption1 = (TextView) loginDialog.findViewById(R.id.colorPickerDialogChoseColorCaptionText);
        ViewUtils.applyCaptionStyle(caption1,baseActivity);
        final TextView caption2 = (TextView) loginDialog.findViewById(R.id.colorPickerDialogHtmlCaptionText);
        ViewUtils.applyCaptionStyle(caption2,baseActivity);
        LinearLayout linearLayoutDefColors = (LinearLayout) loginDialog.findViewById(R.id.colorPickerDialogDefColorsLayout);
        final Point screen = DisplayUtils.getActivityDisplaySize(baseActivity);
        // Using the smaller screen side sizes the swatches the same in portrait and landscape.
        final int sizeSmaller = Math.min(screen.x, screen.y);
        final LinearLayout linearLayoutChosenColor = (LinearLayout) loginDialog.findViewById(R.id.colorPickerDialogChosenColorLayout);
        linearLayoutChosenColor.setBackgroundColor(Color.rgb(red,green,blue));
        final SeekBar seekBarRed = (SeekBar) loginDialog.findViewById(R.id.colorPickerDialogRedSeekBar);
        tintSeekBar(seekBarRed, Color.parseColor("#F00000"));
        // The tag string is the component index that ComponentSeekBarListener reads back with
        // getTagInt.
        seekBarRed.setTag(String.valueOf(0));
        // Progress is set before the listener is attached further down, so this does not call back
        // into the picker.
        seekBarRed.setProgress(red);
        final SeekBar seekBarGreen = (SeekBar) loginDialog.findViewById(R.id.colorPickerDialogGreenSeekBar);
        tintSeekBar(seekBarGreen, Color.parseColor("#008000"));
        seekBarGreen.setTag(String.valueOf(1));
        seekBarGreen.setProgress(green);
        final SeekBar seekBarBlue = (SeekBar) loginDialog.findViewById(R.id.colorPickerDialogBlueSeekBar);
        tintSeekBar(seekBarBlue, Color.parseColor("#0000CF"));
        seekBarBlue.setTag(String.valueOf(2));
        seekBarBlue.setProgress(blue);
        EditText htmlEdit = (EditText) loginDialog.findViewById(R.id.colorPickerDialogHtmlColorEdit);
        limitEditWidth(htmlEdit,7,baseActivity);
        // Initial texts are set before addTextChangedListener, so they do not fire the watchers.
        htmlEdit.setText(String.format("%02X%02X%02X",red,green,blue));
        EditText redEdit = (EditText) loginDialog.findViewById(R.id.colorPickerDialogRedEdit);
        limitEditWidth(redEdit,3,baseActivity);
        redEdit.setText(String.valueOf(red));
        // Each watcher gets its own component's seek bar plus the shared hex edit and preview.
        redEdit.addTextChangedListener(createComponentWatcher(0, baseActivity, seekBarRed, htmlEdit, linearLayoutChosenColor));
        EditText greenEdit = (EditText) loginDialog.findViewById(R.id.colorPickerDialogGreenEdit);
        limitEditWidth(greenEdit,3,baseActivity);
        greenEdit.setText(String.valueOf(green));
        greenEdit.addTextChangedListener(createComponentWatcher(1, baseActivity, seekBarGreen, htmlEdit, linearLayoutChosenColor));
        EditText blueEdit = (EditText) loginDialog.findViewById(R.id.colorPickerDialogBlueEdit);
        limitEditWidth(blueEdit,3,baseActivity);
        blueEdit.setText(String.valueOf(blue));
        blueEdit.addTextChangedListener(createComponentWatcher(2, baseActivity, seekBarBlue, htmlEdit, linearLayoutChosenColor));
        // One listener serves all three bars and tells them apart by their tags.
        final ComponentSeekBarListener seekBarListener = new ComponentSeekBarListener(redEdit, greenEdit, blueEdit, baseActivity, htmlEdit, linearLayoutChosenColor);
        seekBarRed.setOnSeekBarChangeListener(seekBarListener);
        seekBarGreen.setOnSeekBarChangeListener(seekBarListener);
        seekBarBlue.setOnSeekBarChangeListener(seekBarListener);
        final View.OnClickListener colorViewListener = new SwatchClickListener(baseActivity, redEdit, greenEdit, blueEdit, seekBarRed, seekBarGreen, seekBarBlue, htmlEdit, linearLayoutChosenColor);
        buildSwatchGrid(baseActivity, linearLayoutDefColors, sizeSmaller, colorViewListener);
        ImageButton btnOk = (ImageButton) loginDialog.findViewById(R.id.colorPickerDialogBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Status 0 with the opaque current color.
                if(pickedListener!=null)pickedListener.onColorPicked(0,ColorPicker.currentColor());
                // Removes the dismiss listener first, so dismissing does not also report a cancel.
                if(dialog!=null)dialog.setOnDismissListener(null);
                BaseActivity.dismissDialog(dialog);
                dialog=null;
            }
        });
        ImageButton btnCancel = (ImageButton) loginDialog.findViewById(R.id.colorPickerDialogBtnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pickedListener!=null)pickedListener.onColorPicked(1,0);
                // Same ordering as OK: clears the dismiss listener first so the cancel is reported
                // only once.
                if(dialog!=null)dialog.setOnDismissListener(null);
                BaseActivity.dismissDialog(dialog);
                dialog=null;
            }
        });
        // Reports status 1 with color 0 when the dialog is dismissed other than by the buttons.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(pickedListener!=null)pickedListener.onColorPicked(1,0);
            }
        });
        dialog.show();
    }
}
