/*
 * On dialog show, posts a FocusRunnable to the given text field with a 300 ms delay; it then asks
 * BaseActivity for that field's keyboard.
 */
package app.badge;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000054416.BaseActivity;

class FocusOnShowListener implements DialogInterface.OnShowListener
{
    final EditText text;
    final BaseActivity activity;

    FocusOnShowListener(EditText _text, BaseActivity _activity)
    {
        text=_text;
        activity=_activity;
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        text.postDelayed(new FocusRunnable(this), 300);
    }
}
