/*
 * Turns typing in a decimal component edit into a component update. On success the component's
 * seek bar, the hex edit held in text and the preview are refreshed.
 */
package app.badge;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * TextWatcher for individual color component (R/G/B).
 * Parses the edited value and delegates to ColorPicker.setCurrentComponent().
 */
class ComponentTextWatcher implements TextWatcher {
    final int component;
    final BaseActivity activity;
    final SeekBar bar;
    final EditText text;
    final LinearLayout layout;
    private String lastText;

    ComponentTextWatcher(int component, BaseActivity activity,
                         SeekBar bar, EditText text, LinearLayout layout) {
        this.component = component;
        this.activity = activity;
        this.bar = bar;
        this.text = text;
        this.layout = layout;
        this.lastText = "";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps the full new text, which afterTextChanged reads once the edit settles.
        lastText = s.toString();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Ignores text set by ColorPicker's updaters, so their writes do not loop back.
        if (ColorPicker.updating) return;

        // Empty or non-numeric text becomes -1, which setCurrentComponent rejects with a toast;
        // e.g. clearing the field or typing 300 leaves the color unchanged.
        int intValue = StringUtils.parseIntOrDefault(lastText, -1);
        ColorPicker.setCurrentComponent(intValue, component, activity,
                new ColorPicker.ColorChangedListener() {
                    @Override
                    public void onColorChanged() {
                        ColorPicker.updateSeekBarAndEditor(component, bar, text, layout);
                    }
                });
    }
}
