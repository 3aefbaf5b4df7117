/*
 * A fragment that shows the marks attached to one element of another user and hands nearly all
 * behaviour to a FlagResources controller. newInstance packs the route arguments into a Bundle,
 * and onCreateView inflates the layout once and calls initAllViews. initAllViews reads the element
 * ids from the bundle returned by getBundleOrArgs, builds the controller with callbacks back into
 * this fragment, and then gives it every view through setViews. Lifecycle events, back presses,
 * messages, permission results and activity results go to the controller when it exists and are
 * only logged otherwise. The userId and itemId fields are kept in step with the controller's
 * elementSerId and elementNumId.
 */
package app.contacts;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.FlagResources;
import app.adapters.MarksRoute;
import app.badge.BundleUtils;

import elements.ElementCodec;
import app.core.ElementId;
import app.callbacks.ActivityCallback;
import app.badge.Logger;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.OtherUserActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054416.utils.FlowLayout;

/**
 * Holds the controller and the ids that identify the shown element; the views themselves are only
 * referenced by the controller after setViews.
 */
public class OtherUserMarksFragment2 extends BaseFragment implements  View.OnClickListener {

    /**
     * Stays null until initAllViews runs, which is why every forwarding method below checks it
     * before use and falls back to a log line or a default.
     */
    private FlagResources markController;

    /**
     * Set to true only at the end of initAllViews; onCreateView clears it before binding a freshly
     * inflated root, so a second bind can happen only for a new layout.
     */
    private boolean viewsInitialized = false;
    /**
     * Each id uses -1 for absent. userId and itemId come from the decoded element key; serId and
     * numId pick a starting mark and are used only as a pair.
     */
    private int itemId = -1, userId = -1, folderId = -1, serId = -1, numId = -1, incrementId = -1;

    /**
     * Runs once per inflated root: it collects the start parameters, builds the controller, then
     * binds the views. The controller must exist before setViews is called on it.
     */
    public void initAllViews(View view, Bundle savedInstanceState) {
        Logger.debug("MARKSTEST", "initAllViews ->");
        // Repeated calls for the same root return here, so the controller is not built twice for
        // views that are already bound.
        if(viewsInitialized) return;
        if(view == null) return;
        // Resets the ids so that, when no bundle is found, values from an earlier call cannot leak
        // into the new controller.
        itemId = -1;
        userId = -1;
        folderId = -1;
        serId = -1;
        numId = -1;
        incrementId = -1;
        String searchString = "";
        boolean tryOpenReminder = false;
        ElementId oneElementMarksElementId = null;

        savedInstanceState = getBundleOrArgs(savedInstanceState);
        if(savedInstanceState != null) {
            final String elementString = BundleUtils.getString(savedInstanceState, "bundle_param_element", "");
            // The element key holds two numbers: kind becomes userId and id becomes itemId.
            ElementId elementId = ElementCodec.decode(elementString);
            userId = elementId.kind;
            itemId = elementId.id;
            tryOpenReminder = BundleUtils.getBoolean(savedInstanceState, "marks_try_open_reminder", false);
            searchString = BundleUtils.getString(savedInstanceState, "marks_search_string", "");
            folderId = BundleUtils.getInt(savedInstanceState, "marks_folder_id" , -1);
            serId = BundleUtils.getInt(savedInstanceState, "start_mark_ser_id", -1);
            numId = BundleUtils.getInt(savedInstanceState, "start_mark_num_id", -1);
            // Builds a starting mark only when both parts are present. For example, serId 5 and
            // numId 12 give ElementId(5, 12), while serId 5 and numId -1 leave it null.
            if (serId >= 0 && numId >= 0) {oneElementMarksElementId = new ElementId(serId, numId);}
            incrementId = BundleUtils.getInt(savedInstanceState, "start_mark_increment_id", -1);
        }
        // Callback order matches the FlagResources constructor. The value 18 passed here is also
        // the request code used in requestStoragePermission below.
        markController = new FlagResources(getMainActivity(), this,
                itemId, userId, folderId, oneElementMarksElementId, incrementId, tryOpenReminder, searchString, 18, new ActivityCallback() {
                @Override
                public void onElementSelected(ElementCodec result, int code) {
                    // A null selection is dropped; a non-null one is queued through addPendingTask
                    // with code 3 rather than handled immediately.
                    if(result != null) {
                        addPendingTask(result, 3);
                    }
                }
            },
            new FlagResources.PermissionRequester() {
                @Override
                public void requestStoragePermission() {
                    // The request goes through the fragment, so the answer arrives in this
                    // fragment's onRequestPermissionsResult, which forwards it to the controller.
                    OtherUserMarksFragment2.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 18);
                }
            },
             new FlagResources.DialogOpener() {
                @Override
                public void openTextDialog() {
                    // Here the text-dialog hook only hides the keyboard; no dialog is opened by
                    // this fragment.
                    OtherUserMarksFragment2.this.hideKeyboard();
                }

            },
            new FlagResources.AnchorPointProvider() {

                @Override
                public Point getAnchorPoint() {
                    // The anchor handed to the controller is the screen size reported by
                    // getScreenSize.
                    return OtherUserMarksFragment2.this.getScreenSize();
                }

            },
            new FlagResources.MarkActionListener() {
                @Override
                public void openElement(int userId, int itemId) {
                    // The fields need the class qualifier because the parameters shadow them. A
                    // request for the element this fragment already shows does not reopen it; the
                    // activity instead switches to its info screen.
                    if(OtherUserMarksFragment2.this.userId == userId && OtherUserMarksFragment2.this.itemId == itemId){
                        BaseActivity activity = OtherUserMarksFragment2.this.getMainActivity();
                        // If the host is not an OtherUserActivity or has no
                        // representationController, the call ends without doing anything.
                        if(activity != null && activity instanceof OtherUserActivity) {
                            OtherUserActivity eventInformationActivity = (OtherUserActivity) activity;
                            if(eventInformationActivity.representationController != null) {
                                eventInformationActivity.representationController.launchFragment(StringUtils.getString(activity, R.string.action_other_user_info), null, false);
                                return;
                            }
                        }
                        return;
                    }
                    else {
                        // Any other element opens through BaseActivity.openElement; note that the
                        // argument order there is itemId, then userId.
                        BaseActivity.openElement(OtherUserMarksFragment2.this.getMainActivity(), itemId, userId);
                    }
                }
            }

        );


        Logger.debug("MARKSTEST", "initAllViews findViewById>");

        // Every lookup below is passed to setViews by position, so the order of these locals
        // matters only where they are used in that call.
        final LinearLayout otherUserMarksAlarmsLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksAlarmsLayout);
        final ImageView otherUserMarksAlarmImage = (ImageView) view.findViewById(R.id.otherUserMarksAlarmImage);
        final TextView otherUserMarksAlarmCaption = (TextView) view.findViewById(R.id.otherUserMarksAlarmCaption);
        final RelativeLayout otherUserMarksAlarmAnimationLayout = (RelativeLayout) view.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        final TextView otherUserMarksAlarmAnimationCountText = (TextView) view.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
        final LinearLayout otherUserMarksBaseLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBaseLayout);

        final LinearLayout otherUserMarksFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFilterLayout);
        final LinearLayout otherUserMarksDropFiltersImgLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        final ImageView otherUserMarksDropFiltersImg = (ImageView) view.findViewById(R.id.otherUserMarksDropFiltersImg);

        final LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksColorFilterLayout);
        final Spinner otherUserMarksColorFilter = (Spinner) view.findViewById(R.id.otherUserMarksColorFilter);
        final ImageView otherUserMarksColorFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksColorFilterImage);

        final LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksReminderFilterLayout);
        final Spinner otherUserMarksReminderFilter = (Spinner) view.findViewById(R.id.otherUserMarksReminderFilter);
        final ImageView otherUserMarksReminderFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksReminderFilterImage);

        final LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnLay);
        final ImageView otherUserMarksSearchBtnFromFilters = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnFromFilters);

        final LinearLayout otherUserMarksSearchLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchLayout);
        final ImageView otherUserMarksSearchBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtn);
        final LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchEditLayout);
        final EditText otherUserMarksSearchText = (EditText) view.findViewById(R.id.otherUserMarksSearchText);
        final ImageView otherUserMarksSearchProgress = (ImageView) view.findViewById(R.id.otherUserMarksSearchProgress);

        final LinearLayout otherUserMarksSearchBtnDefaultLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        final ImageView otherUserMarksSearchBtnDefault = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnDefault);
        final LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        final TextView otherUserMarksSearchNavigationText = (TextView) view.findViewById(R.id.otherUserMarksSearchNavigationText);
        final ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        final ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        final LinearLayout otherUserMarksSearchCloseLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchCloseLay);
        final ImageView otherUserMarksSearchClose = (ImageView) view.findViewById(R.id.otherUserMarksSearchClose);



        final ScrollView otherUserMarksNoMarksScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksNoMarksScrollView);
        final LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        final LinearLayout otherUserMarksNoMarksCaptionTopLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        final LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        final TextView otherUserMarksNoMarksReminderMessage = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        final TextView otherUserMarksNoMarksReminderButtonHide = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        final TextView otherUserMarksNoMarksCaptionText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        final LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        final TextView otherUserMarksNoMarksAddMarkAddText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        final LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        final TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);

        final LinearLayout otherUserMarksListViewLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewLayout);
        final LinearLayout otherUserMarksListViewUpFolderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        final LinearLayout otherUserMarksListViewCopyCutLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
        final ListView otherUserMarksListView = (ListView) view.findViewById(R.id.otherUserMarksListView);

        final LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) view.findViewById(R.id.otherUserMarksSendMarkPanel);
        final Spinner otherUserMarksDummySpinner = (Spinner) view.findViewById(R.id.otherUserMarksDummySpinner);

        final ImageButton otherUserMarksBtnFlag = (ImageButton) view.findViewById(R.id.otherUserMarksBtnFlag);
        final ImageButton otherUserMarksBtnReminder = (ImageButton) view.findViewById(R.id.otherUserMarksBtnReminder);
        final LinearLayout otherUserMarksMarkTextLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksMarkTextLayout);
        final EditTextWithKeyPrelistener otherUserMarksMarkText = (EditTextWithKeyPrelistener) view.findViewById(R.id.otherUserMarksMarkText);
        final ImageView otherUserMarksMenuImg = (ImageView) view.findViewById(R.id.otherUserMarksMenuImg);
        final LinearLayout otherUserMarksBtnSendLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBtnSendLayout);
        final ImageView otherUserMarksBtnSend = (ImageView) view.findViewById(R.id.otherUserMarksBtnSend);

        final TextView otherUserMarksSendMarkPanelReminderText = (TextView) view.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        final ScrollView otherUserMarksSendAttachmentsScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        final FlowLayout otherUserMarksSendAttachmentsPanel = (FlowLayout) view.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
        final ImageView otherUserMarksAddMarkImg = (ImageView) view.findViewById(R.id.otherUserMarksAddMarkImg);
        final LinearLayout oneElementMarksFragmentPreloaderLayout = (LinearLayout) view.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        final ImageView oneElementMarksFragmentPreloaderImageView = (ImageView) view.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
        final LinearLayout otherUserMarksFavoriteLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFavoriteLayout);
        final ImageView otherUserMarksFavoriteImg = (ImageView) view.findViewById(R.id.otherUserMarksFavoriteImg);

        // The arguments are positional and several share a type, so swapping two same-typed views
        // would still compile and miswire the screen. One slot is passed as null on purpose.
        markController.setViews(otherUserMarksAlarmsLayout, otherUserMarksAlarmImage, otherUserMarksAlarmCaption, otherUserMarksAlarmAnimationLayout, otherUserMarksAlarmAnimationCountText,
                otherUserMarksBaseLayout, otherUserMarksFilterLayout, otherUserMarksDropFiltersImgLayout, otherUserMarksDropFiltersImg,
                otherUserMarksColorFilterLayout, otherUserMarksColorFilter, otherUserMarksColorFilterImage, otherUserMarksReminderFilterLayout, otherUserMarksReminderFilter, otherUserMarksReminderFilterImage,
                otherUserMarksSearchBtnLay, otherUserMarksSearchBtnFromFilters, otherUserMarksSearchLayout, otherUserMarksSearchBtn, otherUserMarksSearchEditLayout, otherUserMarksSearchText,
                otherUserMarksSearchProgress, otherUserMarksSearchBtnDefaultLayout, otherUserMarksSearchBtnDefault, otherUserMarksSearchNavigationLayout,
                otherUserMarksSearchNavigationText, otherUserMarksSearchNavigationNextBtn, otherUserMarksSearchNavigationPrevBtn, otherUserMarksSearchCloseLayout, otherUserMarksSearchClose,
                otherUserMarksNoMarksScrollView, otherUserMarksNoMarksTotalLayout, otherUserMarksNoMarksCaptionTopLayout,
                otherUserMarksNoMarksReminderLayout, otherUserMarksNoMarksReminderMessage, otherUserMarksNoMarksReminderButtonHide,
                otherUserMarksNoMarksCaptionText, otherUserMarksNoMarksAddMarkLayout, otherUserMarksNoMarksAddMarkAddText,otherUserMarksNoMarksDummyBottomLayout,
                otherUserMarksNoMarksCaptionTextInvisible, otherUserMarksListViewLayout, otherUserMarksListViewUpFolderLayout, otherUserMarksListViewCopyCutLayout,otherUserMarksListView,
                otherUserMarksSendMarkPanel, otherUserMarksDummySpinner, otherUserMarksBtnFlag, otherUserMarksBtnReminder, otherUserMarksMarkTextLayout,
                otherUserMarksMarkText, otherUserMarksMenuImg, otherUserMarksBtnSendLayout, otherUserMarksBtnSend, otherUserMarksSendMarkPanelReminderText, otherUserMarksSendAttachmentsScrollView, otherUserMarksSendAttachmentsPanel,
                null, otherUserMarksAddMarkImg, oneElementMarksFragmentPreloaderLayout,
                oneElementMarksFragmentPreloaderImageView, otherUserMarksFavoriteLayout, otherUserMarksFavoriteImg);

        Logger.debug("MARKSTEST", "initAllViews setViews<");
        // The flag is set only after setViews succeeds; an exception earlier would leave it false
        // so the next call tries again.
        viewsInitialized = true;
        Logger.debug("MARKSTEST", "initAllViews <");
    }
    /**
     * Reapplies saved values to both the fragment fields and a live controller. Each key is
     * applied only when the read reports found, so missing keys keep their current values.
     */
    @Override
    protected void onRestoreViewState(Bundle savedInstanceState) {
        super.onRestoreViewState(savedInstanceState);
        if(savedInstanceState == null) return;
        // For example, userId 3 and itemId 7 give ElementCodec.encode(3, 7) as the default; if
        // either is negative the default is an empty string.
        String defaultValue = itemId >= 0 && userId >= 0 ? ElementCodec.encode(userId, itemId) : "";
        BundleUtils.BundleValue bundleValue = BundleUtils.readString(savedInstanceState, "bundle_param_element", defaultValue);
        if(bundleValue != null && bundleValue.found) {
            String elementKey = bundleValue.value;
            ElementId elementId = ElementCodec.decode(elementKey);
            this.userId = elementId.kind;
            this.itemId = elementId.id;
            if(markController != null) {
                // The controller's elementSerId and elementNumId mirror userId and itemId;
                // getScreenName reads them, so both copies must change together.
                markController.elementSerId = userId;
                markController.elementNumId = itemId;
            }
        }

        // When the controller exists, the saved flag replaces the one given at construction.
        BundleUtils.BundleValue bundleValueOpenKeyboard = BundleUtils.readBoolean(savedInstanceState, "marks_try_open_reminder", false);
        if(bundleValueOpenKeyboard != null && bundleValueOpenKeyboard.found) {
            boolean tryOpenReminder = bundleValueOpenKeyboard.booleanValue;
            if (markController != null) {
                markController.setTryOpenReminder(tryOpenReminder);
            }
        }

        // The restored search text goes only to the controller; this fragment keeps no copy of it.
        BundleUtils.BundleValue bundleValueSearchString = BundleUtils.readString(savedInstanceState, "marks_search_string", "");
        if(bundleValueSearchString != null && bundleValueSearchString.found) {
            String searchString = bundleValueSearchString.value;
            if (markController != null) {
                markController.setSearchString(searchString);
            }
        }

        // The default is the current folderId, so a missing key leaves it unchanged.
        BundleUtils.BundleValue bundleValueFolderId = BundleUtils.readInt(savedInstanceState, "marks_folder_id" , folderId);
        if(bundleValueFolderId != null && bundleValueFolderId.found) {
            int folderId = bundleValueFolderId.intValue;
            this.folderId = folderId;
            if (markController != null) {
                markController.folderId = folderId;
            }
        }
    }

    /**
     * Builds the key for the marks screen of one element. For example, marksKey(3, 7) returns
     * "3:7=marks".
     */
    public static String marksKey(int _userId, int elementId) {
        return String.format("%d:%d=marks", _userId, elementId);
    }

    @Override
    public String getScreenName() {
        // Uses the controller's copy of the ids, which onRestoreViewState keeps equal to userId
        // and itemId. Before the controller exists, the name is an empty string.
        if(markController != null) {
            return OtherUserMarksFragment2.marksKey(markController.elementSerId, markController.elementNumId);
        }
        else {
            Logger.warn("elementMarksRepresentationController", "user.getActivityInfoForLast");
            return "";
        }
    }

    @Override
    public String describe() {
        // For example, userId 3 and itemId 7 give "OtherUserMarksFragment>3:7"; before any bundle
        // is read, the result is "OtherUserMarksFragment>-1:-1".
        String key = String.format("%d:%d", userId, itemId);
        String result = String.format("OtherUserMarksFragment>%s", key);
        return result;
    }

    @Override
    public boolean isHandlingBack() {
        // The controller gets the first chance at a back press; only when it declines or is
        // missing does the base class decide.
        if (markController != null) {
            if (markController.handleBackPressed()) return true;
        }
        else {
            Logger.warn("elementMarksRepresentationController", "user.handleBackPressed");
        }
        return super.isHandlingBack();
    }

    @Override
    public boolean handleMessage(Message message) {
        // The controller's answer is returned as is; without a controller the message is reported
        // as not handled.
        if (markController != null) {
            return markController.handleMessage(message);
        }
        else {
            Logger.warn("elementMarksRepresentationController", "user.handleMessage");
        }
        return false;
    }

    /**
     * Writes the keys that initAllViews and onRestoreViewState read back. A null marksArgs gives
     * an empty argument bundle, so every integer falls back to -1 when read.
     */
    public static OtherUserMarksFragment2 newInstance(MarksRoute.MarksArgs marksArgs) {
        Bundle args = new Bundle();
        if(marksArgs != null) {
            args.putString("bundle_param_element", marksArgs.elementKey);
            args.putString("marks_try_open_reminder", marksArgs.tryOpenReminder);
            args.putString("marks_search_string", marksArgs.searchString);
            args.putInt("marks_folder_id", marksArgs.folderId);
            args.putInt("start_mark_increment_id", marksArgs.startMarkIncrementId);
            args.putInt("start_mark_ser_id", marksArgs.startMarkSerId);
            args.putInt("start_mark_num_id", marksArgs.startMarkNumId);
        }

        OtherUserMarksFragment2 fragment = new OtherUserMarksFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void saveFragmentState(Bundle outState) {
        // Only the element key and the folder id are saved here; other start parameters are not
        // written.
        if (outState == null) return;
        // Any exception is swallowed. If encoding throws, nothing is written; if the second put
        // throws, the element key is already in outState.
        try {
                String key = ElementCodec.encode(userId, itemId);
                BundleUtils.putString(outState, "bundle_param_element", key);
            // The folder comes from the controller through getFolderId and is -1 when there is no
            // controller.
            BundleUtils.putInt(outState, "marks_folder_id", getFolderId());
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The base class sees the result first; then the controller receives the same request code
        // and data.
        super.onActivityResult(requestCode, resultCode, data);
        if(markController != null) {
            markController.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Logger.warn("elementMarksRepresentationController", "user.onActivityResult");
        }
    }

    /**
     * Reads the folder from the controller rather than the folderId field, because the controller
     * may have moved to another folder since start.
     */
    public int getFolderId() {
        if(markController != null) {
            return markController.getFolderId();
        }
        else {
            return -1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The controller's pause hook runs after the fragment's own onPause.
        if(markController != null) {
            markController.onPause();
        }
        else {
            Logger.warn("elementMarksRepresentationController", "user.onPause");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go only to the controller; the base implementation is not called here.
        if(markController != null) {
            markController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            Logger.warn("elementMarksRepresentationController", "user.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller resumes after the fragment's super.onResume has run.
        if(markController != null) {
            markController.onResume();
        }
        else {
            Logger.warn("elementMarksRepresentationController", "user.onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The start hook is forwarded after the base class has started.
        if(markController != null) {
            markController.onStart();
        }
        else {
            Logger.warn("elementMarksRepresentationController", "user.onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The stop hook is forwarded after the base class has stopped.
        if(markController != null) {
            markController.onStop();
        }
        else {
            Logger.warn("elementMarksRepresentationController", "user.onStop");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation: it is inflated and bound only the first
        // time, and later calls call resetView and return the same root.
        if (getRootView() == null) {
            View rootView = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            // Clearing the flag before binding ensures initAllViews does not return early for the
            // newly inflated root.
            viewsInitialized = false;
            setRootView(rootView);
            initAllViews(rootView, savedInstanceState);
        }
        else {
            resetView();
        }
        return getRootView();
    }

    public void showCreateFolder() {
        // Opens the create-folder dialog through the controller; without a controller the request
        // is only logged.
        if(markController != null) {
            markController.showCreateFolderDialog();
        }
        else {
            Logger.warn("elementMarksRepresentationController", "user.showCreateFolderDialog");
        }
    }

    public void refreshMarks() {
        // Unlike the other forwarders, this one does nothing and logs nothing when the controller
        // is missing.
        if(markController != null) {
            markController.refreshMarks();
        }
    }

    public void applyMarkFilter(int markId) {
        if(markController != null) {
            // Passes the mark id to the controller, which adjusts its filters so that this mark
            // can be seen.
            markController.changeFiltersForMarkToBeVisible(markId);
        }
        else {
            Logger.warn("elementMarksRepresentationController", "user.changeFiltersForMarkToBeVisible");
        }

    }

    /**
     * Returns the fragment's own copy of the element's first id, -1 until a bundle supplies one.
     */
    public int getUserId() {
        return this.userId;
    }

    public int getItemId() {
        return this.itemId;
    }

    @Override
    public void onKeyboardHidden(int keyboardTitleRunnableCount) {
        super.onKeyboardHidden(keyboardTitleRunnableCount);
    }

    @Override
    public void onLoadingChanged(boolean isLoadingIndicatorVisible) {
        // Loading-state changes reach the controller only when it exists, with no log otherwise.
        if(markController != null) {
            markController.onLoadingChanged(isLoadingIndicatorVisible);
        }
    }
}
