/*
 * Drives the screen that lists all of the user's marks, on top of the base marks presenter.
 * bindViews must run first: it keeps the no-marks scroll, hides the add-mark controls and passes
 * the remaining views to the base presenter. showNoMarks shows or hides that scroll together with
 * the base panel. Folder and "more" rows keep the base click behaviour, while a row with an
 * element goes to the host callback. The list is reloaded on start, when the screen becomes
 * active, after a successful edit and on a new intent.
 */
package about;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;

import app.about.MarksPresenter;
import app.adapters.ReminderFormatter;
import app.badge.BundleUtils;
import app.callbacks.ActivityCallback;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * The controller of the all-marks screen (AttentionOnActivity): every mark of the user in one list
 * with the "no marks" panel, the filters and search with previous/next; a mark opens its element
 * through the host's callback. Asked to open the reminder, it starts on the due reminders.
 */
public class AttentionOnFragment extends MarksPresenter {
  /**
   * May be null, and then clicks on element marks do nothing.
   */
  private final ActivityCallback callback;
  private ScrollView noMarksScroll;

  public AttentionOnFragment(BaseActivity activity, ActivityCallback callback, boolean tryOpenReminder) {
    // tryOpenReminder is handed to the base presenter unchanged.
    super(activity, null, 1, tryOpenReminder, 0, 0);
    this.callback = callback;
  }

  public void bindViews(LinearLayout baseLayout, LinearLayout listLayout, ListView listView, ScrollView noMarksScroll,
      LinearLayout noMarksReminderLayout, TextView noMarksMessage, TextView noMarksHide, TextView noMarksCaption,
      TextView noMarksCaptionInvisible, LinearLayout noMarksAddMarkLayout, LinearLayout noMarksLayout,
      LinearLayout noMarksDummyBottom, LinearLayout filterLayout, ImageView addMarkImg, View unused, LinearLayout sendMarkPanel,
      LinearLayout searchLayout, LinearLayout navigationLayout, LinearLayout searchCloseLay, ImageView searchClose,
      LinearLayout searchEditLayout, EditText searchText, ImageView searchBtn, ImageView searchProgress, ImageView searchBtnDefault,
      ImageView prevBtn, ImageView nextBtn, TextView navigationText, LinearLayout colorFilterLayout, Spinner colorSpinner,
      ImageView colorFilterImage, LinearLayout searchBtnLay, ImageView searchFromFilters, LinearLayout reminderFilterLayout,
      Spinner reminderSpinner, ImageView reminderFilterImage, LinearLayout preloaderLayout, ImageView preloaderImage) {
    // Kept for showNoMarks, which checks it for null because it can run before this method.
    this.noMarksScroll = noMarksScroll;
    // marks are added from an element's marks tab, not here
    for (View v : new View[] {addMarkImg, sendMarkPanel, noMarksAddMarkLayout})
      if (v != null)
        v.setVisibility(View.GONE);
    // bindCommon takes no argument for this view, so the base field is assigned directly.
    this.searchBtnDefault = searchBtnDefault;
    // The last two slots of bindCommon get null.
    bindCommon(listLayout, listView, noMarksLayout, noMarksReminderLayout, noMarksMessage, noMarksHide, noMarksCaption,
        filterLayout, searchLayout, navigationLayout, searchCloseLay, searchClose, searchEditLayout, searchText, searchBtn,
        searchProgress, prevBtn, nextBtn, navigationText, colorSpinner, colorFilterImage, searchBtnLay, searchFromFilters,
        reminderSpinner, reminderFilterImage, preloaderLayout, preloaderImage, null, null);
  }

  @Override
  protected void showNoMarks(boolean none) {
    super.showNoMarks(none);
    // The scroll follows the no-marks state, so it is shown only when the list is empty.
    if (noMarksScroll != null)
      noMarksScroll.setVisibility(none ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onMarkClick(ReminderFormatter mark) {
    // Folder and "more" rows keep the base behaviour. Any other row opens its element only when it
    // has one and a callback is set.
    if (mark.folder || mark.moreItem) {
      super.onMarkClick(mark);
    } else if (mark.element != null && callback != null) {
      // The index is the row's position in rows, or -1 if the row is not in it.
      callback.onElementSelected(mark.element, rows.indexOf(mark));
    }
  }

  /** A new start of the screen: "marks_try_open_reminder" switches to the due reminders. */
  public void handleNewIntent(Intent intent) {
    // A null intent, or one without the flag, just reloads. With the flag, setReminderFilter(2) is
    // called in place of refresh.
    if (intent != null && BundleUtils.getBooleanExtra(intent, "marks_try_open_reminder", false))
      setReminderFilter(2);
    else
      refresh();
  }

  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an edit that came back with RESULT_OK reloads the list; a cancelled edit leaves it as
    // it is.
    if (requestCode == EDIT_REQUEST && resultCode == Activity.RESULT_OK)
      refresh();
  }

  public void onActiveChanged(boolean active) {
    // Going inactive does nothing.
    if (active)
      refresh();
  }

  public void onStart() {
    refresh();
  }

  public void onStop() {
    // Closes the soft keyboard that the search field may have opened.
    BaseActivity.hideKeyboard(activity, searchText);
  }
}
