/*
 * Shows the marks screen: its views are inflated once, looked up by id and handed together to a
 * MarksPresenter that drives them. Start-up state travels through a Bundle. newInstance writes the
 * tab name and the reminder flag into the arguments, saveFragmentState writes the presenter's
 * current view mode and filter values, and setupViews reads whichever bundle is present,
 * preferring saved state over arguments. Pause, resume and handler messages are forwarded to the
 * presenter once it exists. Create, start and resume are reported to the host
 * ContactsMainMenuActivity together with the tab name.
 */
package app.contacts;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.MarksPresenter;
import app.badge.BundleUtils;

import ru.talvovan.app_288000054416.ContactsMainMenuActivity;
import ru.talvovan.app_288000054416.R;

public class AllMarksFragment extends BaseFragment implements View.OnClickListener{
    private String tabName;
    private MarksPresenter presenter;
    /**
     * Makes setupViews run once per inflated view; onCreateView sets it back to false whenever it
     * inflates a new root view, so the new views get bound to a new presenter.
     */
    private boolean viewsCreated = false;

    /**
     * getScreenName returns this value, so BaseFragment passes it to
     * NotificationResponseActivity.setActiveScreen when the fragment starts or resumes.
     */
    public static String getTabIdentifier(){
        return ("main:all_marks");
    }


    /**
     * Creating new instance of the fragment
     *
     * @param tabName                     - name of the current tab
     * @param NEED_TO_SHOW_ACTIVE_REMINDS - need to open mark filter with active reminders
     * @return - instance of the fragment
     */
    public static AllMarksFragment newInstance(String tabName, boolean NEED_TO_SHOW_ACTIVE_REMINDS) {


        Bundle args = new Bundle();

        args.putString("tab_name", tabName);
        // The flag is stored as the string "true" or "false". setupViews compares it with
        // String.valueOf(true), so only an exact "true" turns the reminder filter on, and a
        // missing key reads as "" and gives false.
        args.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(NEED_TO_SHOW_ACTIVE_REMINDS));

        AllMarksFragment fragment = new AllMarksFragment();
        // Arguments survive recreation, so setupViews can still read them when the saved-state
        // bundle is null.
        fragment.setArguments(args);
        return (fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept only through BaseFragment's weak reference. If it is still alive
        // it is reused without running setupViews again, and resetView first clears its old
        // parent's children so the container can attach it again.
        if (getRootView() == null) {
            View rootView = inflater.inflate(R.layout.all_marks_fragment_layout, container, false);
            // Cleared before setupViews so a freshly inflated view always gets its lookups and a
            // new presenter, even if an earlier view had been bound.
            viewsCreated = false;

            setRootView(rootView);
            setupViews(rootView, savedInstanceState);

        } else resetView();

        return (getRootView());
    }


    /**
     * Returns early, leaving presenter unchanged, when binding has already happened or mainView is
     * null. Otherwise it reads the initial mode and filters, collects every view the presenter
     * needs, then builds and binds the presenter before reporting the create event.
     */
    public void setupViews(View mainView, Bundle savedInstanceState) {

        // class was created before?
        // let's skip re-init
        if (viewsCreated) return;

        // no root view
        // we can't do anything
        if (null == mainView) return;

        // Getting saved bundle or bundle from args
        Bundle bundle = getBundleOrArgs(savedInstanceState);

        // These defaults apply when both saved state and arguments are null. Example: after
        // newInstance("x", true) with no saved state, the arguments give tabName "x" and a
        // reminder flag of true, and because the mode and filter keys are absent they stay 1, 0
        // and 0.
        boolean NEED_TO_SHOW_ACTIVE_REMINDS = false;

        int marksViewMode = 1;


        int colorFilterValue = 0;
        int reminderFilterValue = 0;

        if (bundle != null) {
            // Falls back to "", which is then the tab name sent with every onTabEvent from this
            // fragment.
            tabName = BundleUtils.getString(bundle, "tab_name", "");

            // need to open mark filter with active reminders
            NEED_TO_SHOW_ACTIVE_REMINDS = BundleUtils.getString(bundle, "NEED_TO_SHOW_ACTIVE_REMINDERS", "").equals(String.valueOf(true));

            // Marks view mode
            marksViewMode = BundleUtils.getInt(bundle, "MARKS_VIEW_MODE", 1);

            // Filter: color
            colorFilterValue = BundleUtils.getInt(bundle, "COLOR_FILTER_VALUE", 0);

            // Filter: reminder
            reminderFilterValue = BundleUtils.getInt(bundle, "REMINDER_FILTER_VALUE", 0);

        }

        // Register a pending task of type 3
        addPendingTask(null, 3);

        // Alarm
        LinearLayout alarmsLayout = mainView.findViewById(R.id.allMarksAlarmsLayout);
        ImageView alarmImage = mainView.findViewById(R.id.allMarksAlarmImage);
        TextView alarmCaption = mainView.findViewById(R.id.allMarksAlarmCaption);
        RelativeLayout alarmAnimationLayout = mainView.findViewById(R.id.allMarksAlarmAnimationLayout);
        TextView alarmAnimationCountText = mainView.findViewById(R.id.allMarksAlarmAnimationCountText);

        // Search layout
        LinearLayout searchLayout = mainView.findViewById(R.id.allMarksFragmentSearchLayout);
        ImageView searchBtn = mainView.findViewById(R.id.allMarksFragmentSearchBtn);
        LinearLayout searchEditLayout = mainView.findViewById(R.id.allMarksFragmentSearchEditLayout);
        EditText searchText = mainView.findViewById(R.id.allMarksFragmentSearchText);
        LinearLayout searchBtnDefaultLayout = mainView.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout);
        ImageView searchBtnDefault = mainView.findViewById(R.id.allMarksFragmentSearchBtnDefault);
        ImageView searchProgress = mainView.findViewById(R.id.allMarksFragmentSearchProgress);
        LinearLayout searchNavigationLayout = mainView.findViewById(R.id.allMarksFragmentSearchNavigationLayout);
        TextView searchNavigationText = mainView.findViewById(R.id.allMarksFragmentSearchNavigationText);
        ImageView searchNavigationNextBtn = mainView.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn);
        ImageView searchNavigationPrevBtn = mainView.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn);
        LinearLayout searchCloseLay = mainView.findViewById(R.id.allMarksFragmentSearchCloseLay);
        ImageView searchClose = mainView.findViewById(R.id.allMarksFragmentSearchClose);

        // Drop filters
        LinearLayout dropFiltersImgLayout = mainView.findViewById(R.id.allMarksFragmentDropFiltersImgLayout);
        ImageView dropFiltersImg = mainView.findViewById(R.id.allMarksFragmentDropFiltersImg);

        // Filter: main
        LinearLayout filterLayout = mainView.findViewById(R.id.allMarksFragmentFilterLayout);

        // Filter: color
        LinearLayout colorFilterLayout = mainView.findViewById(R.id.allMarksFragmentColorFilterLayout);
        Spinner colorFilter = mainView.findViewById(R.id.allMarksFragmentColorFilter);
        ImageView colorFilterImage = mainView.findViewById(R.id.allMarksFragmentColorFilterImage);

        // Filter: reminder
        LinearLayout reminderFilterLayout = mainView.findViewById(R.id.allMarksFragmentReminderFilterLayout);
        Spinner reminderFilter = mainView.findViewById(R.id.allMarksFragmentReminderFilter);
        ImageView reminderFilterImage = mainView.findViewById(R.id.allMarksFragmentReminderFilterImage);

        // Filter: button
        LinearLayout searchBtnLay = mainView.findViewById(R.id.allMarksFragmentSearchBtnLay);
        ImageView searchBtnFromFilters = mainView.findViewById(R.id.allMarksFragmentSearchBtnFromFilters);

        // List
        LinearLayout totalMarksListViewLayout = mainView.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout);
        ListView totalMarksListView = mainView.findViewById(R.id.allMarksFragmentTotalMarksListView);
        LinearLayout lastMarksListViewLayout = mainView.findViewById(R.id.allMarksFragmentLastMarksListViewLayout);
        ExpandableListView lastMarksExpandableListView = mainView.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);

        // Messages
        LinearLayout noMarksTotalLayout = mainView.findViewById(R.id.allMarksFragmentNoMarksTotalLayout);
        LinearLayout noMarksReminderLayout = mainView.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
        TextView noMarksReminderMessage = mainView.findViewById(R.id.allMarksFragmentNoMarksReminderMessage);
        TextView noMarksReminderButtonHide = mainView.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide);
        TextView noMarksCaptionText = mainView.findViewById(R.id.allMarksFragmentNoMarksCaptionText);

        // Preloader
        LinearLayout preloaderLayout = mainView.findViewById(R.id.allMarksFragmentPreloaderLayout);
        ImageView preloaderImageView = mainView.findViewById(R.id.allMarksFragmentPreloaderImageView);

        // Favorite
        LinearLayout favoriteLayout = mainView.findViewById(R.id.allMarksFragmentFavoriteLayout);
        ImageView favoriteImg = mainView.findViewById(R.id.allMarksFragmentFavoriteImg);


        // Marks Presenter
        presenter = new MarksPresenter(getMainActivity(), this, marksViewMode, NEED_TO_SHOW_ACTIVE_REMINDS, colorFilterValue, reminderFilterValue);
        // The views are passed by position. Many arguments share a type (ImageView, LinearLayout,
        // TextView), so the order must follow MarksPresenter.bindViews exactly; two swapped
        // ImageViews would still compile.
        presenter.bindViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, searchLayout, searchBtn, searchEditLayout, searchText, searchBtnDefaultLayout, searchBtnDefault, searchProgress, searchNavigationLayout,
                searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn, searchCloseLay, searchClose, dropFiltersImgLayout, dropFiltersImg, filterLayout, colorFilterLayout, colorFilter, colorFilterImage, reminderFilterLayout,
                reminderFilter, reminderFilterImage, searchBtnLay, searchBtnFromFilters, totalMarksListViewLayout, totalMarksListView, lastMarksListViewLayout, lastMarksExpandableListView, noMarksTotalLayout, noMarksReminderLayout,
                noMarksReminderMessage, noMarksReminderButtonHide, noMarksCaptionText, preloaderLayout, preloaderImageView, favoriteLayout, favoriteImg);

        // Report the fragment event to the activity
        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "allMarksFragment_create");

        // Set last, so the guard at the top of setupViews only skips once binding and the create
        // event have completed.
        viewsCreated = true;

    }
    /**
     * Empty body: the fragment implements View.OnClickListener but does nothing on a click.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Releases the marks presenter
     */
    public void releasePresenter() {
        // Menu Presenter
        if (null != presenter){
            // Does nothing until setupViews has created a presenter.
            presenter.release();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // BaseFragment gets the first chance and consumes loading messages (what 20) addressed to
        // this fragment's tag. Only unconsumed messages reach the presenter, and without a
        // presenter the message is reported as not handled.
        if ( super.handleMessage(msg) ) return true;
        if (null!=presenter){
            return presenter.handleMessage(msg);
        }
        return false;
    }

    @Override
    public void onPause() {
        // super runs first; it unregisters pending tasks and listeners, stops animations and hides
        // the keyboard before the presenter pauses.
        super.onPause();

        // Pause presenters
        if (null != presenter) {
            presenter.onPause();
        }


    }

    @Override
    public void onResume() {
        // super runs first, so the pending task registered in setupViews is registered again with
        // ClipboardManager before the presenter resumes. The host must be a
        // ContactsMainMenuActivity, otherwise the cast below throws.
        super.onResume();

        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "allMarksFragment_resume");

        // Execute resume for presenter
        if (null != presenter) {
            presenter.onResume();
        }

    }

    @Override
    public void onStart() {
        // The same cast applies here, so onStart also requires a ContactsMainMenuActivity host.
        super.onStart();

        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "allMarksFragment_start");

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveFragmentState(Bundle outState) {
        // The tab name is always written; the mode and filters only once a presenter exists, under
        // the same keys setupViews reads. The reminder flag key is not written, so a fragment
        // restored from this bundle reads "" and starts with the flag false. Any exception is
        // swallowed so saving never breaks onSaveInstanceState.
        if ( null == outState )
            return;

        try {
            // Main tab name
            BundleUtils.putString(outState, "tab_name", tabName);

            if ( null != presenter) {
                // Marks view mode
                BundleUtils.putInt(outState, "MARKS_VIEW_MODE", presenter.getMarksViewMode());

                // Filter: color
                BundleUtils.putInt(outState, "COLOR_FILTER_VALUE", presenter.getColorFilterValue());

                // Filter: reminder
                BundleUtils.putInt(outState, "REMINDER_FILTER_VALUE", presenter.getReminderFilterValue());

            }
        }
        catch (Exception e){}
    }

    @Override
    public String getScreenName() {
        // Returns "main:all_marks".
        return getTabIdentifier();
    }
}
