/*
 * Applies a clicked preset swatch. The tile's tag string is parsed as an html color, and when that
 * succeeds every component edit, seek bar, the hex edit and the preview are rewritten at once.
 */
package app.badge;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000054416.BaseActivity;

/**
 * OnClickListener for default color swatches.
 * Sets the current color from the swatch's tag (an html color value)
 * and refreshes all views via ColorPicker.
 */
class SwatchClickListener implements View.OnClickListener {
    final BaseActivity activity;
    final EditText redEdit;
    final EditText greenEdit;
    final EditText blueEdit;
    final SeekBar redSeekBar;
    final SeekBar greenSeekBar;
    final SeekBar blueSeekBar;
    final EditText htmlEdit;
    final LinearLayout chosenLayout;

    SwatchClickListener(BaseActivity activity, EditText redEdit, EditText greenEdit, EditText blueEdit,
                        SeekBar redSeekBar, SeekBar greenSeekBar, SeekBar blueSeekBar,
                        EditText htmlEdit, LinearLayout chosenLayout) {
        this.activity = activity;
        this.redEdit = redEdit;
        this.greenEdit = greenEdit;
        this.blueEdit = blueEdit;
        this.redSeekBar = redSeekBar;
        this.greenSeekBar = greenSeekBar;
        this.blueSeekBar = blueSeekBar;
        this.htmlEdit = htmlEdit;
        this.chosenLayout = chosenLayout;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            Logger.warn("CPD", "color view is null");
            return;
        }
        // buildSwatchGrid stores a "#RRGGBB" string as each tile's tag, a form Color.parseColor
        // accepts.
        String tag = (String) v.getTag();
        if (tag == null || tag.length() == 0) {
            Logger.warn("CPD", "color view tag is null/empty");
            return;
        }
        ColorPicker.setCurrentColorFromHtml(tag, activity, new ColorPicker.ColorChangedListener() {
            @Override
            public void onColorChanged() {
                // All three components change together, so every view is refreshed instead of only
                // one component's views.
                ColorPicker.updateAllViews(redEdit, greenEdit, blueEdit, redSeekBar, greenSeekBar, blueSeekBar, htmlEdit, chosenLayout);
            }
        });
    }
}
