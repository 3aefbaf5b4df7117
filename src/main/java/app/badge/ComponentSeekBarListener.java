/*
 * Turns seek bar movement into component updates. The bar's tag selects red, green or blue, and
 * the progress becomes the new value. On success the matching decimal edit, the hex edit and the
 * preview are refreshed.
 */
package app.badge;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * OnSeekBarChangeListener for R/G/B seek bars.
 * Delegates to ColorPicker.setCurrentComponent() then refreshes the component's edit,
 * the html edit and the chosen color via ColorPicker.
 */
class ComponentSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final EditText redEdit;
    final EditText greenEdit;
    final EditText blueEdit;
    final BaseActivity activity;
    final EditText htmlEdit;
    final LinearLayout chosenLayout;

    ComponentSeekBarListener(EditText redEdit, EditText greenEdit, EditText blueEdit,
                             BaseActivity activity, EditText htmlEdit, LinearLayout chosenLayout) {
        this.redEdit = redEdit;
        this.greenEdit = greenEdit;
        this.blueEdit = blueEdit;
        this.activity = activity;
        this.htmlEdit = htmlEdit;
        this.chosenLayout = chosenLayout;
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) { }

    @Override
    public void onStopTrackingTouch(SeekBar bar) { }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Skips progress changes caused by ColorPicker's own updates, which run with updating set.
        // fromUser is not checked, so this flag is the only guard against feedback.
        if (ColorPicker.updating) return;
        if (bar == null) return;

        // A missing or non-numeric tag yields -1, and the change is ignored.
        final int component = StringUtils.getTagInt(bar, -1);
        if (component < 0) return;

        EditText te = null;
        switch (component) {
            case 0: te = redEdit; break;
            case 1: te = greenEdit; break;
            case 2: te = blueEdit; break;
        }
        // A tag above 2 leaves componentEdit null; setCurrentComponent then rejects the mode
        // before any update runs.
        final EditText componentEdit = te;

        ColorPicker.setCurrentComponent(progress, component, activity,
                new ColorPicker.ColorChangedListener() {
                    @Override
                    public void onColorChanged() {
                        ColorPicker.updateEditors(component, componentEdit, htmlEdit, chosenLayout);
                    }
                });
    }
}
