/*
 * Delayed task from FocusOnShowListener; reads that listener's activity and field to request the
 * on-screen keyboard.
 */
package app.badge;

import ru.talvovan.app_288000054416.BaseActivity;

class FocusRunnable implements Runnable
{
    final FocusOnShowListener outer;

    FocusRunnable(FocusOnShowListener _outer)
    {
        outer=_outer;
    }

    @Override
    public void run()
    {
        BaseActivity.showKeyboard(outer.activity, outer.text);
    }
}
