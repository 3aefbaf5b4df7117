/*
 * A developer test screen that previews a chosen system font family, a text size in sp and extra
 * line spacing on an editable sample text, and also shows screen metrics and buttons for other
 * tools, data clearing and an update download. The fields fontName, fontSize and lineSpacing are
 * the shared state: loadSettings reads them from the "fonttests" settings group, refreshFontViews
 * fills gaps from the current font view and mirrors them into the edit fields, and
 * applyFontToSample pushes them onto the sample. The buttons and the two text watchers change the
 * same fields, and the ignore flags let a programmatic setText skip one watcher pass. Settings are
 * reloaded in onCreate, onStart and onResume and saved in onPause and onStop, so values survive
 * leaving the screen.
 */
package ru.talvovan.app_288000054416;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import data.AppDataCleaner;

import app.badge.Logger;
import core.SystemUtils;

import app.text.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.badge.BackgroundUtils;
import app.badge.BundleUtils;
import app.badge.UpdateDownloadTask;
import app.badge.ResourceUtils;
import app.badge.SettingsStore;
import app.badge.ViewUtils;

import ru.talvovan.app_288000054416.utils.ConfirmDialog;

public class FontTestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares one list; loadFontNames clears and refills it on each
     * lookup, so it always reflects the latest read of the system font map.
     */
    private static List<String> fontNames = new ArrayList<>();
    private EditText sampleText;
    private Button setFontButton;
    private Button setDefaultFontButton;
    private TextView currentFontName;
    private EditText fontSizeEdit;
    private Button incSizeButton;
    private Button decSizeButton;
    private TextView lineSpacingCaption;
    private EditText lineSpacingEdit;
    private Button incLineSpacingButton;
    private Button decLineSpacingButton;
    private LinearLayout updateLayout;
    private Button updateButton;
    private TextView dpiWidthText;
    /**
     * Null, or a name missing from the system map (such as "unknown"), makes refreshFontViews
     * derive the name from the current font view instead.
     */
    private String fontName = null;
    /**
     * A value of 0 or below means unknown; refreshFontViews then takes the size from the current
     * font view, converted from px to sp.
     */
    private float fontSize = 0;
    private float lineSpacing = 0;
    /**
     * Set just before code calls setText on fontSizeEdit, so the watcher skips that one callback
     * instead of re-parsing the value it was just given.
     */
    private boolean ignoreSizeChange = false;
    private boolean ignoreLineSpacingChange = false;
    /**
     * True when no line spacing was stored; refreshFontViews then reads the view's own spacing
     * once and clears the flag.
     */
    private boolean lineSpacingUnset = false;

    private boolean hasFontName(String FontName) {
        return indexOfFontName(FontName) >= 0;
    }

    /**
     * Reloads the font list on every call, so the index matches the list the picker dialog shows;
     * null gives -1 without touching the list.
     */
    private int indexOfFontName(String FontName) {
        if (FontName != null) {
            loadFontNames();
            return fontNames.indexOf(FontName);
        }
        return -1;
    }

    /**
     * Reverse lookup: walks the system family-name map and returns the first key whose typeface
     * equals the given one, so aliases that share a typeface resolve to whichever comes first in
     * iteration order.
     */
    private String findFontName(Typeface font) {
        String Result = "unknown";
        if (font != null) {
            try {
                Typeface Font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                Class cls = Typeface.class;
                // The system font map is a hidden field of Typeface, so it is read through
                // reflection; any failure is logged and the result stays "unknown".
                Field field = cls.getDeclaredField("sSystemFontMap");
                field.setAccessible(true);
                Map<String, Typeface> systemFontMap = (Map) field.get(Font);
                for (Map.Entry<String, Typeface> entry : systemFontMap.entrySet()) {
                    if (entry.getValue().equals(font)) {
                        Result = entry.getKey();
                        break;
                    }
                }
            } catch (Exception E) {
                Logger.logException(E);
            }
        }
        return Result;
    }

    private void loadFontNames() {
        // Cleared first, so if the reflective read fails the list ends up empty rather than
        // keeping stale names.
        fontNames.clear();
        try {
            Typeface Font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Class cls = Typeface.class;
            Field field = cls.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            Map<String, Typeface> systemFontMap = (Map) field.get(Font);
            for (Map.Entry<String, Typeface> entry : systemFontMap.entrySet()) {
                fontNames.add(entry.getKey());
            }
        } catch (Exception E) {
            Logger.logException(E);
        }
    }

    private void updateDisplayInfo() {
        if (dpiWidthText != null) {
            // Builds one line such as "DPI=420, SD=411, w=1080 px, h=2340 px" from the density,
            // the smallest width in dp and the current screen size.
            String DPI = String.format("DPI=%s", String.valueOf(ResourceUtils.getDensityDpi()));
            String SD = String.format(", SD=%s", String.valueOf(ResourceUtils.getSmallestWidthDp()));
            Point ScreenSize = getScreenSize();
            int Width = ScreenSize.x;
            int Height = ScreenSize.y;
            String WH = String.format(", w=%d px, h=%d px", Width, Height);
            dpiWidthText.setText(DPI + SD + WH);
        }
    }

    /**
     * UpdateEdits chooses whether the size and spacing fields are rewritten; callers pass false
     * while the user is typing so their input is not replaced.
     */
    private void refreshFontViews(boolean UpdateEdits) {
        if (currentFontName != null) {
            if (!hasFontName(fontName)) {
                fontName = findFontName(currentFontName.getTypeface());
            }
            // Example: after loadSettings gets -1 for a missing size, a font view at 42 px on a 3x
            // scaled-density screen yields 14 sp.
            if (fontSize <= 0) {
                fontSize = ViewUtils.pxToSp(currentFontName.getTextSize(), this);
            }
            if (lineSpacingUnset) {
                // сохранённого значения нет — берём текущий межстрочный интервал
                lineSpacingUnset = false;
                // getLineSpacingExtra exists only from API 16, so on older devices the spacing
                // stays at the parsed 0.
                if (SystemUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                    lineSpacing = currentFontName.getLineSpacingExtra();
                }
            }
        }
        if (currentFontName != null) {
            currentFontName.setText(fontName);
        }
        if (fontSizeEdit != null && UpdateEdits) {
            // Each flag is raised right before its setText so the matching watcher skips the
            // callback that this update fires.
            ignoreSizeChange = true;
            fontSizeEdit.setText(String.valueOf(fontSize));
        }
        if (lineSpacingEdit != null && UpdateEdits) {
            ignoreLineSpacingChange = true;
            lineSpacingEdit.setText(String.valueOf(lineSpacing));
        }
    }

    private void loadSettings() {
        // Raised ahead of refreshFontViews as well, so a size field update fired during loading is
        // not treated as user input.
        ignoreSizeChange = true;
        fontName = SettingsStore.getString("fonttests", "fonttests_name", "", true);
        // An empty stored name becomes null, so refreshFontViews falls back to the font actually
        // shown.
        if (fontName.length() == 0) {
            fontName = null;
        }
        // A missing or unparsable size gives -1, which refreshFontViews replaces with the view's
        // current size.
        fontSize = StringUtils.parseFloat(SettingsStore.getString("fonttests", "fonttests_spsize", "", true), -1);
        String tmpLineSpacing = SettingsStore.getString("fonttests", "fonttests_linespacingsize", "", true);
        // Whitespace-only counts as unset, so the view's own spacing is used instead of the 0
        // parsed below.
        lineSpacingUnset = (tmpLineSpacing.trim().length() == 0);
        lineSpacing = StringUtils.parseFloat(tmpLineSpacing, 0);
        refreshFontViews(true);
        String SampleText = SettingsStore.getString("fonttests", "fonttests_text", "Test text", true);
        if (sampleText != null) {
            sampleText.setText(SampleText);
        }
    }

    private void saveSettings() {
        // A null name is stored as the empty string, which loadSettings turns back into null.
        SettingsStore.putString("fonttests", "fonttests_name", StringUtils.orDefault(fontName, ""), true);
        SettingsStore.putFloat("fonttests", "fonttests_spsize", fontSize, true);
        SettingsStore.putFloat("fonttests", "fonttests_linespacingsize", lineSpacing, true);
        SettingsStore.putString("fonttests", "fonttests_text", (sampleText != null ? sampleText.getText().toString() : ""), true);
    }

    private void applyFontToSample() {
        if (sampleText != null) {
            // The family is looked up by name each time, so the sample shows whatever the platform
            // resolves for fontName.
            Typeface sampleFont = Typeface.create(fontName, Typeface.NORMAL);
            sampleText.setTypeface(sampleFont);
            ViewUtils.setTextSize(sampleText, fontSize);
            ViewUtils.setLineSpacing(sampleText, lineSpacing);
        }
    }

    /**
     * The dialog preselects the current font's index; -1 leaves no row checked when the name is
     * not in the list.
     */
    private void showFontPicker(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Выбрать шрифт");
        builder.setNegativeButton("Отмена", null);
        loadFontNames();
        builder.setSingleChoiceItems(new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice, fontNames), indexOfFontName(fontName), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a non-negative position is a row of the list; any tap then dismisses the
                // dialog, and an exception from dismiss is swallowed.
                if (which >= 0) {
                    fontName = fontNames.get(which);
                    // Passes false so the size and spacing fields keep their text while only the
                    // name label and the sample change.
                    refreshFontViews(false);
                    applyFontToSample();
                }
                try {
                    dialog.dismiss();
                } catch (Exception E) {
                }
            }
        });
        builder.show();
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle(StringUtils.getString(this, R.string.action_font_tests));
        refreshActionBar();
    }

    public void updateUpdateLayoutVisibility() {
        // A non-negative available version means an update can be downloaded, so the layout with
        // the update button is shown.
        boolean show = UpdateDownloadTask.getAvailableVersion() >= 0;
        if (updateLayout != null) {
            updateLayout.setVisibility((show ? View.VISIBLE : View.GONE));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees every message first, and a message it handles is not processed here.
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            case 3:
                // Only message 3 with arg1 equal to 7 refreshes the update layout; all other
                // messages return false.
                if (msg.arg1 == 7) {
                    updateUpdateLayoutVisibility();
                }
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored before the request code is checked.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 10:
                if (resultCode == RESULT_OK) {
                    String ChosenItem = BundleUtils.getStringExtra(data, "chosen_item_fragment", "");
                    if (ChosenItem.startsWith("base_activity_")) {
                        String Item = ChosenItem.replace("base_activity_", "");
                        if (Item.equals("font_test")) {
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View V) {
        switch (V.getId()) {
            case R.id.activityFontTestClearDB:
                DialogActivity.showDialog(this, new ConfirmDialog("База данных", "Удалить все данные из базы данных?", 2, -3), new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onResult(ConfirmDialog sender, int Result) {
                        // Result 2 wipes all app data and then ends the process with System.exit,
                        // so nothing after it runs.
                        if (Result == 2) {
                            AppDataCleaner.clearAllData();
                            System.exit(0);
                        }
                    }
                }, false);
                break;
            case R.id.activityFontTestDecLineSpacingBtn:
                if (lineSpacingEdit != null) {
                    // setText here is not guarded by the ignore flag, so the watcher re-parses the
                    // new text and applies it to the sample.
                    lineSpacing -= 0.1f;
                    lineSpacingEdit.setText(String.valueOf(lineSpacing));
                }
                break;
            case R.id.activityFontTestDecSizeBtn:
                // Decreasing stops above 1: 3.0 goes to 2.0, while 1.0 stays unchanged.
                if ((fontSizeEdit != null) && (fontSize > 1)) {
                    fontSize -= 1;
                    fontSizeEdit.setText(String.valueOf(fontSize));
                }
                break;
            case R.id.activityFontTestINI: {
                Intent intent = new Intent(this, IniContentsActivity.class);
                BaseActivity.startActivitySafe(this, intent, "fta:ini");
            }
            break;
            case R.id.activityFontTestIncLineSpacingBtn:
                if (lineSpacingEdit != null) {
                    lineSpacing += 0.1f;
                    lineSpacingEdit.setText(String.valueOf(lineSpacing));
                }
                break;
            case R.id.activityFontTestIncSizeBtn:
                if (fontSizeEdit != null) {
                    // Example: 14.0 becomes 15.0, and the watcher then parses "15.0" and applies
                    // it.
                    fontSize += 1;
                    fontSizeEdit.setText(String.valueOf(fontSize));
                }
                break;
            case R.id.activityFontTestSetDefFontBtn:
                // After resetting the sample's font, the name is set to "unknown" so
                // refreshFontViews resolves it again from the font view's typeface.
                ViewUtils.applyFont(sampleText, this);
                fontName = "unknown";
                refreshFontViews(false);
                applyFontToSample();
                break;
            case R.id.activityFontTestSetFontBtn:
                showFontPicker(this);
                break;
            case R.id.activityFontTestShowDB: {
                // просмотр базы данных приложения
                Intent intent = new Intent(this, AndroidDatabaseManager.class);
                BaseActivity.startActivitySafe(this, intent, "fta:db");
            }
            break;
            case R.id.activityFontTestUpdate:
                // An update download starts only if none is running; init must run before execute.
                if (!UpdateDownloadTask.isRunning()) {
                    UpdateDownloadTask.init(this);
                    new UpdateDownloadTask().execute();
                }
                break;
            case R.id.activityFontTestVMG: {
                Intent intent = new Intent(this, VMGDemoActivity.class);
                BaseActivity.startActivitySafe(this, intent, "fta:vmg");
            }
            break;
        }
    }

    /**
     * Обработает изменения конфигурации.
     * <p>
     * Обновит сведения об экране.
     *
     * @param newConfig Новые параметры конфигурации устройства.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The reported screen size and DPI can change with the new configuration, such as a
        // rotation, so the info line is rebuilt.
        super.onConfigurationChanged(newConfig);
        updateDisplayInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_tests);
        currentFontName = (TextView) findViewById(R.id.activityFontTestCurrFontName);
        dpiWidthText = (TextView) findViewById(R.id.activityFontTestsDPIWidthTextView);
        ViewUtils.prepareView(currentFontName);
        ViewUtils.prepareView(dpiWidthText);
        ViewUtils.prepareView(findViewById(R.id.activityFontTestFontNameCaption));
        ViewUtils.prepareView(findViewById(R.id.activityFontTestFontSizeCaption));
        fontSizeEdit = (EditText) findViewById(R.id.activityFontTestFontSizeValue);
        ViewUtils.prepareView(fontSizeEdit);
        setFontButton = (Button) findViewById(R.id.activityFontTestSetFontBtn);
        ViewUtils.prepareView(setFontButton);
        setDefaultFontButton = (Button) findViewById(R.id.activityFontTestSetDefFontBtn);
        ViewUtils.prepareView(setDefaultFontButton);
        incSizeButton = (Button) findViewById(R.id.activityFontTestIncSizeBtn);
        ViewUtils.prepareView(incSizeButton);
        decSizeButton = (Button) findViewById(R.id.activityFontTestDecSizeBtn);
        ViewUtils.prepareView(decSizeButton);
        lineSpacingCaption = (TextView) findViewById(R.id.activityFontTestLineSpacingCaption);
        ViewUtils.prepareView(lineSpacingCaption);
        lineSpacingEdit = (EditText) findViewById(R.id.activityFontTestLineSpacingValue);
        ViewUtils.prepareView(lineSpacingEdit);
        incLineSpacingButton = (Button) findViewById(R.id.activityFontTestIncLineSpacingBtn);
        ViewUtils.prepareView(incLineSpacingButton);
        decLineSpacingButton = (Button) findViewById(R.id.activityFontTestDecLineSpacingBtn);
        ViewUtils.prepareView(decLineSpacingButton);
        {
            View VMG = (Button) findViewById(R.id.activityFontTestVMG);
            ViewUtils.prepareView(VMG);
            VMG.setOnClickListener(this);
        }
        {
            View INI = (Button) findViewById(R.id.activityFontTestINI);
            ViewUtils.prepareView(INI);
            INI.setOnClickListener(this);
        }
        {
            View DB = (Button) findViewById(R.id.activityFontTestShowDB);
            ViewUtils.prepareView(DB);
            DB.setOnClickListener(this);
        }
        {
            View DB = (Button) findViewById(R.id.activityFontTestClearDB);
            ViewUtils.prepareView(DB);
            DB.setOnClickListener(this);
            // The clear-data button stays hidden unless debug mode is on.
            DB.setVisibility((Logger.isDebugMode() ? View.VISIBLE : View.GONE));
        }
        updateLayout = (LinearLayout) findViewById(R.id.activityFontTestUpdateLayout);
        updateButton = (Button) findViewById(R.id.activityFontTestUpdate);
        ViewUtils.prepareView(updateButton);
        // Hidden until onStart and onResume check whether an update is available.
        updateLayout.setVisibility(View.GONE);
        setFontButton.setOnClickListener(this);
        setDefaultFontButton.setOnClickListener(this);
        incSizeButton.setOnClickListener(this);
        decSizeButton.setOnClickListener(this);
        incLineSpacingButton.setOnClickListener(this);
        decLineSpacingButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        sampleText = (EditText) findViewById(R.id.activityFontTestText);
        ViewUtils.prepareView(sampleText);
        android.graphics.drawable.Drawable f = ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
        BackgroundUtils.setBackground(sampleText, f);
        sampleText.setMovementMethod(new ScrollingMovementMethod());
        fontSizeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int Start, int Count, int After) {
            }

            @Override
            public void onTextChanged(CharSequence s, int Start, int Before, int Count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Consumes the flag raised by a programmatic setText, so only user edits and
                // unflagged button updates reach the parsing below.
                if (ignoreSizeChange) {
                    ignoreSizeChange = false;
                    return;
                }
                // Input is parsed with -1 as the fallback; empty, unparsable or non-positive input
                // becomes size 1, and passing true then rewrites the field as "1.0" under the
                // ignore flag.
                fontSize = StringUtils.parseFloat(s.toString(), -1);
                boolean IsZero = (fontSize <= 0);
                if (IsZero) {
                    fontSize = 1;
                }
                refreshFontViews(IsZero);
                applyFontToSample();
            }
        });
        lineSpacingEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int Start, int Count, int After) {
            }

            @Override
            public void onTextChanged(CharSequence s, int Start, int Before, int Count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same skip-once rule as the size watcher, for updates made by refreshFontViews.
                if (ignoreLineSpacingChange) {
                    ignoreLineSpacingChange = false;
                    return;
                }
                // Unparsable input counts as 0. The field is left as typed, so the user's
                // editing is not overwritten.
                lineSpacing = StringUtils.parseFloat(s.toString(), 0);
                refreshFontViews(false);
                applyFontToSample();
            }
        });
        // Settings load after both watchers are attached, so the ignore flags raised during
        // loading line up with their callbacks.
        loadSettings();
        applyFontToSample();
        updateDisplayInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here restores what onPause saved, including the sample text, when the screen
        // comes back to the front.
        loadSettings();
        updateUpdateLayoutVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadSettings();
        updateUpdateLayoutVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving here as well as in onPause stores the latest values again before the screen is
        // stopped.
        saveSettings();
    }

    @Override
    public String getDebugInfo() {
        return "FontTestActivity";
    }
}
