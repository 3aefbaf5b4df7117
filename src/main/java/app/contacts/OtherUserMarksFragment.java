/*
 * Hosts a marks screen for one element and hands nearly all of its work to a FlagResources
 * controller. bindViews reads the element key, folder, search string, reminder flag and an
 * optional starting mark from a bundle. It builds the controller with callbacks for opening
 * elements, asking for storage permission, opening a text dialog and giving an anchor point, then
 * passes it every view of the layout. Lifecycle events, permission and activity results, messages,
 * back presses and loading changes are then forwarded to the controller. Element ids and folder
 * are mirrored between fragment fields and controller fields on restore and save.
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

import app.callbacks.ActivityCallback;
import elements.ElementCodec;
import app.core.ElementId;
import app.badge.Logger;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.OneElementActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054416.utils.FlowLayout;

    /**
     * Clicks reach this listener only if something registers it; the onClick body below does
     * nothing, so view clicks are handled through the views given to the controller.
     */
    public  class OtherUserMarksFragment extends BaseFragment implements View.OnClickListener
    {

        /**
         * Reads the folder from the controller, not from the folderId field, so it reflects folder
         * changes made inside the controller; before bindViews has run it returns -1, which
         * saveFragmentState then stores.
         */
        public int getFolderId() {
            if (controller != null) return controller.getFolderId(); else return -1;
        }

        /**
         * Created only in bindViews, so it stays null until the view is first bound; that is why
         * every forwarding method checks it and logs instead of calling.
         */
        private FlagResources controller;
        /**
         * Returns early once bound or for a null view, so a repeated call cannot build a second
         * controller or rebind views to it.
         */
        public void bindViews(View view, Bundle savedInstanceState) {
            if (viewsCreated) return;
            if (view == null) return;

            // Resets all six ids to -1 in one chained assignment, so any id the bundle lacks keeps
            // -1 and reads as unset.
            elementSerId = elementNumId = folderId = startMarkSerId = startMarkNumId = startMarkIncrementId = -1;


            ElementId startMark = null;
            boolean tryOpenReminder = false;
            String searchString = "";
            // When getBundleOrArgs yields null, the controller is still built, with every id at
            // -1, an empty search string, no starting mark and tryOpenReminder false.
            Bundle requiredArgs = getBundleOrArgs(savedInstanceState);
            if (requiredArgs != null) {
                // The element key string is decoded into a kind and an id, stored as the ser id
                // and num id; an absent key falls back to the empty default before decoding.
                ElementId idArg = ElementCodec.decode(BundleUtils.getString(requiredArgs, "bundle_param_element", ""));
                elementSerId = idArg.kind;
                elementNumId = idArg.id;
                tryOpenReminder = BundleUtils.getBoolean(requiredArgs, "marks_try_open_reminder", false);
                searchString = BundleUtils.getString(requiredArgs, "marks_search_string", "");
                folderId = BundleUtils.getInt(requiredArgs, "marks_folder_id", -1);
                startMarkSerId = BundleUtils.getInt(requiredArgs, "start_mark_ser_id", -1);
                startMarkNumId = BundleUtils.getInt(requiredArgs, "start_mark_num_id", -1);
                // The starting mark needs both ids non-negative; for example ser 4 with num -1
                // gives null, so the controller gets no start mark, while the increment id below
                // is still read and passed on its own.
                startMark = startMarkSerId >= 0 && startMarkNumId >= 0 ? new ElementId(startMarkSerId, startMarkNumId) : null;
                startMarkIncrementId = BundleUtils.getInt(requiredArgs, "start_mark_increment_id", -1);
            }
            // Fragment fields must be filled before this call, since their values are passed into
            // the constructor; later changes reach the controller only through the explicit field
            // writes in onRestoreViewState.
            controller = new FlagResources(getMainActivity(), this, elementNumId, elementSerId, folderId, startMark, startMarkIncrementId, tryOpenReminder, searchString, 15,
                        new ActivityCallback() {
                            // Null selections are dropped; non-null ones are queued through
                            // addPendingTask with code 3 rather than acted on at once.
                            public void onElementSelected(ElementCodec intent, int requestCode) {
                                if (intent != null) {
                                    addPendingTask(intent, 3);
                                }
                            }
                        },
                    new FlagResources.PermissionRequester()
                    {
                        // Routes the controller's storage request to the fragment so the answer
                        // returns through onRequestPermissionsResult, which hands it back to the
                        // controller.
                        @Override
                        public void requestStoragePermission() {
                            setArgumentsPermissionRequest();
                        }
                    },
                            new FlagResources.DialogOpener()
                            {
                                // Passes this fragment's tag so the listener can tell which
                                // fragment asked for the text dialog.
                                @Override
                                public void openTextDialog() {
                                    notifyTextListener(getTag());
                                }
                            },
                            new FlagResources.AnchorPointProvider()
                            {

                                // The anchor point handed to the controller is the screen size
                                // from getScreenSize, not the position of any view.
                                @Override
                                public Point getAnchorPoint() {
                                    return getScreenSize();
                                }
                            }, new FlagResources.MarkActionListener()
                    {

                        // Arguments arrive as ser id then num id, but BaseActivity.openElement
                        // below takes num id first, so the order is swapped on that call.
                        @Override
                        public void openElement(int serId, int numId) {
                            // Same element as this screen: the info fragment is launched inside
                            // the current OneElementActivity instead of opening a new screen; if
                            // the host is another activity or has no controller, nothing happens.
                            if (elementSerId == serId && elementNumId == numId)
                            {
                                BaseActivity activity = getMainActivity();
                                if (activity != null && activity instanceof OneElementActivity && ((OneElementActivity)getMainActivity()).controller != null)
                                    ((OneElementActivity) getMainActivity()).controller.launchFragment(StringUtils.getString(activity, R.string.action_element_info),
                                            null, false);
                            }
                            else
                            {
                                // Any other element is opened as a new screen from the host
                                // activity.
                                BaseActivity.openElement(getMainActivity(), numId, serId);
                            }
                        }
                    });


            // visual elements
            LinearLayout alarmsLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksAlarmsLayout);
                                                     // Each lookup is cast to the exact type the
                                                     // controller expects; if the layout gives an id
                                                     // another widget type, binding fails here with a
                                                     // ClassCastException.
                                                     ImageView alarmImage = (ImageView) view.findViewById(R.id.otherUserMarksAlarmImage);
                                                     TextView alarmCaption = (TextView) view.findViewById(R.id.otherUserMarksAlarmCaption);
                                                     RelativeLayout alarmAnimationLayout = (RelativeLayout) view.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
                                                     TextView alarmAnimationCountText = (TextView) view.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
            // findViewById returns null for an id missing from this layout, and that null is
            // passed on to setViews unchanged.
            LinearLayout baseLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksBaseLayout);
                                                     LinearLayout filterLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksFilterLayout);
            LinearLayout dropFiltersLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
                                                     ImageView dropFiltersImage = (ImageView) view.findViewById(R.id.otherUserMarksDropFiltersImg);
            LinearLayout colorFilterLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksColorFilterLayout);
                                                     Spinner colorFilter = (Spinner) view.findViewById(R.id.otherUserMarksColorFilter);
                                                     ImageView colorFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksColorFilterImage);
            LinearLayout reminderFilterLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksReminderFilterLayout);
                                                     Spinner reminderFilter = (Spinner) view.findViewById(R.id.otherUserMarksReminderFilter);
                                                     ImageView reminderFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksReminderFilterImage);
            LinearLayout searchBtnLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksSearchBtnLay);
                                                     ImageView searchBtnFromFilters = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
                                                     LinearLayout searchLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksSearchLayout);
                                                     ImageView searchBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtn);
                                                     LinearLayout searchEditLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksSearchEditLayout);
                                                     EditText searchText = (EditText) view.findViewById(R.id.otherUserMarksSearchText);
                                                     ImageView searchProgress = (ImageView) view.findViewById(R.id.otherUserMarksSearchProgress);
                                                     LinearLayout searchBtnDefaultLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
                                                     ImageView searchBtnDefault = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnDefault);
                                                     // search navigation items
                                                     LinearLayout searchNavigationLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksSearchNavigationLayout);
            TextView searchNavigationText = (TextView)view.findViewById(R.id.otherUserMarksSearchNavigationText);
            ImageView searchNavigationNextBtn = (ImageView)view.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
            ImageView searchNavigationPrevBtn = (ImageView)view.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
            LinearLayout searchCloseLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksSearchCloseLay);
            ImageView searchCloseBtn = (ImageView)view.findViewById(R.id.otherUserMarksSearchClose);
            ScrollView noMarksScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksNoMarksScrollView);
                                                     LinearLayout noMarksTotalLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
                                                     LinearLayout noMarksCaptionTopLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
                                                     LinearLayout noMarksReminderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
                                                     TextView noMarksReminderMessage = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
                                                     TextView noMarksReminderHideButton = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
                                                     TextView noMarksCaptionText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionText);
                                                     LinearLayout noMarksAddMarkLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
                                                     TextView noMarksAddMarkText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
                                                     LinearLayout noMarksDummyBottomLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
                                                     TextView noMarksCaptionTextInvisible = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
            LinearLayout listViewLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewLayout);
                                                     LinearLayout listViewUpFolderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
                                                     LinearLayout listViewCopyCutLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
                                                     ListView listView = (ListView) view.findViewById(R.id.otherUserMarksListView);
            LinearLayout sendMarkPanel = (LinearLayout) view.findViewById(R.id.otherUserMarksSendMarkPanel);
                                                     Spinner dummySpinner = (Spinner) view.findViewById(R.id.otherUserMarksDummySpinner);
                                                     ImageButton flagButton = (ImageButton) view.findViewById(R.id.otherUserMarksBtnFlag);
                                                     ImageButton reminderButton = (ImageButton) view.findViewById(R.id.otherUserMarksBtnReminder);
                                                     LinearLayout markTextLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksMarkTextLayout);
                                                     EditTextWithKeyPrelistener markText = (EditTextWithKeyPrelistener) view.findViewById(R.id.otherUserMarksMarkText);
                                                     ImageView menuImage = (ImageView) view.findViewById(R.id.otherUserMarksMenuImg);
                                                     LinearLayout sendBtnLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBtnSendLayout);
                                                     ImageView sendBtn = (ImageView) view.findViewById(R.id.otherUserMarksBtnSend);
            TextView sendMarkPanelReminderText = (TextView) view.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
            ScrollView sendAttachmentsScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
                                                     FlowLayout sendAttachmentsPanel = (FlowLayout) view.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
                                                     ImageView addMarkImage = (ImageView) view.findViewById(R.id.otherUserMarksAddMarkImg);
                                                     LinearLayout preloaderLayout = (LinearLayout)view.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
                                                     ImageView preloaderImage = (ImageView)view.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
            LinearLayout favoriteLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksFavoriteLayout);
            ImageView favoriteImage = (ImageView)view.findViewById(R.id.otherUserMarksFavoriteImg);


            // assign views on controller to do all the work with it
            controller.setViews(
                    alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText,
                    baseLayout, filterLayout,
                    dropFiltersLayout, dropFiltersImage,
                    colorFilterLayout, colorFilter, colorFilterImage,
                    reminderFilterLayout, reminderFilter, reminderFilterImage,
                    searchBtnLayout, searchBtnFromFilters, searchLayout, searchBtn, searchEditLayout, searchText, searchProgress,
                    searchBtnDefaultLayout, searchBtnDefault,
                    searchNavigationLayout,  searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn, searchCloseLayout, searchCloseBtn,
                    noMarksScrollView, noMarksTotalLayout, noMarksCaptionTopLayout, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderHideButton,
                    noMarksCaptionText, noMarksAddMarkLayout, noMarksAddMarkText, noMarksDummyBottomLayout, noMarksCaptionTextInvisible,
                    listViewLayout, listViewUpFolderLayout, listViewCopyCutLayout, listView, sendMarkPanel, dummySpinner,
                    flagButton, reminderButton,
                    markTextLayout, markText, menuImage,
                    sendBtnLayout, sendBtn, sendMarkPanelReminderText, sendAttachmentsScrollView, sendAttachmentsPanel,
                    null, addMarkImage, preloaderLayout, preloaderImage,
                    favoriteLayout, favoriteImage
            );
            // Set only after setViews returns, so if binding throws, the guard stays false and a
            // later bindViews call tries again.
            viewsCreated = true;

        }

        // asks for storage read access with request code 15
        private void setArgumentsPermissionRequest()
        {
            // The result comes back in onRequestPermissionsResult, which hands it to the
            // controller unchanged.
            requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 15);
        }

        /** Reloads the marks (the host calls it when marks changed elsewhere). */
        public void refreshMarks()
        {
            // Before bindViews has built the controller this does no reload and only logs the
            // missing controller.
            if (controller != null)
                controller.refreshMarks();
            else Logger.logMissing("elementMarksRepresentationController", "refreshMarks");
        }

        /**
         * Forwards to the controller; before binding it only logs.
         */
        public void showCreateFolderDialog()
        {
            if (controller != null)
                controller.showCreateFolderDialog();
            else Logger.logMissing("elementMarksRepresentationController", "showCreateFolderDialog");
        }
        @Override
        public void onPause()
        {
            // The base fragment pauses first, then the controller.
            super.onPause();
            if (controller != null)
                controller.onPause();
            else Logger.logMissing("elementMarksRepresentationController", "onPause");
        }
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // No base-class call here; permission results go only to the controller, including the
            // code 15 request made by this fragment.
            if (controller != null)
                controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
            else Logger.logMissing("elementMarksRepresentationController", "onRequestPermissionsResult");
        }
        @Override
        public void onResume()
        {
            // The base fragment resumes before the controller is told.
            super.onResume();
            if (controller != null)
                controller.onResume();
            else Logger.logMissing("elementMarksRepresentationController", "onResume");
        }
        @Override
        public void onStart() {
            // Base class first, then the controller; the same order as onStop below.
            super.onStart();
            if (controller != null)
                controller.onStart();
            else Logger.logMissing("elementMarksRepresentationController", "onStart");
        }
        @Override
        public void onStop() {
            // Base class stops first, then the controller, or a log line if it was never built.
            super.onStop();
            if (controller != null)
                controller.onStop();
            else Logger.logMissing("elementMarksRepresentationController", "onStop");
        }
        /**
         * Only the base class is told; the controller never hears of the keyboard closing.
         */
        @Override
        public void onKeyboardHidden(int keyboardHeight)
        {
            super.onKeyboardHidden(keyboardHeight);
        }

        @Override
        public void onClick(View v) {
        }

        /**
         * Unlike the other forwarders, a missing controller is ignored here without any log entry.
         */
        @Override
        public void onLoadingChanged(boolean value)
        {
            if (controller != null)
                controller.onLoadingChanged(value);
        }




        /**
         * Guards bindViews; onCreateView clears it before binding a freshly inflated root.
         */
        private boolean viewsCreated = false;

        /**
         * Decoded from the element key; -1 means no element was given.
         */
        private int elementNumId = -1;
        private int elementSerId = -1;


        /**
         * Folder from the arguments or restored state; getFolderId prefers the controller's value.
         */
        private int folderId = -1;

        /**
         * Starting-mark ids are read in bindViews and passed once to the controller; nothing else
         * reads them.
         */
        private int startMarkSerId= -1;
        private int startMarkNumId= -1;
        private int startMarkIncrementId = -1;


        /**
         * Builds a key from both ids; for example ser 2 and num 17 give "2:17=marks".
         * getScreenName uses it with the controller's ids.
         */
        public static String formatMarksKey(int serId, int numId)
        {
            return String.format("%d:%d=marks", serId, numId);
        }
        /**
         * A null args object yields an empty bundle, so bindViews falls back to every default.
         */
        public static OtherUserMarksFragment newInstance(MarksRoute.MarksArgs args)
        {

            Bundle bundle = new Bundle();
            if (args != null) {
                bundle.putString("bundle_param_element", args.elementKey);
                bundle.putString("marks_try_open_reminder", args.tryOpenReminder);
                bundle.putString("marks_search_string", args.searchString);
                bundle.putInt("marks_folder_id", args.folderId);
                bundle.putInt("start_mark_increment_id", args.startMarkIncrementId);
                bundle.putInt("start_mark_ser_id", args.startMarkSerId);
                bundle.putInt("start_mark_num_id", args.startMarkNumId);
            }

            // The bundle becomes the fragment arguments, which bindViews reads through
            // getBundleOrArgs.
            OtherUserMarksFragment fragment = new OtherUserMarksFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept root view is reused and only reset, so the existing controller and its bound
        // views survive; only a new inflation clears viewsCreated and binds again.
        if (getRootView() == null)
        {
             View view = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            viewsCreated = false;
            setRootView(view);
            bindViews(view, savedInstanceState);
        }
        else resetView();

        // Returns the stored root, which may be the kept view from an earlier call.
        return  getRootView();
    }

    @Override
    public String getScreenName()
    {
        // Uses the controller's ids, which onRestoreViewState keeps in step, and returns an empty
        // string before the controller exists.
        if (controller != null)
            return  formatMarksKey(controller.elementSerId, controller.elementNumId);
        else Logger.logMissing("elementMarksRepresentationController", "getActivityInfoForLast");
        return "";

    }

    @Override
    protected void onRestoreViewState(Bundle savedInstanceState)
    {
        super.onRestoreViewState(savedInstanceState);

        // With no saved state, fields and controller keep their current values.
        if (savedInstanceState == null)
            return;

        String elementIdString;
        // The default for the element key is the current ids encoded when both are non-negative,
        // otherwise an empty string.
        if (elementNumId >= 0 && elementSerId >= 0)
            elementIdString = ElementCodec.encode(elementSerId, elementNumId);
        else elementIdString = "";
        BundleUtils.BundleValue elementIdArg = BundleUtils.readString(savedInstanceState, "bundle_param_element", elementIdString);
        // Ids change only when the read succeeded and reported the key present, and the new ids
        // are copied into the controller so both agree.
        if (elementIdArg != null && elementIdArg.found)
        {
            ElementId newIds = ElementCodec.decode(elementIdArg.value);
            elementSerId = newIds.kind;
            elementNumId = newIds.id;
            if (controller != null){
                controller.elementSerId = elementSerId;
                controller.elementNumId = elementNumId;
            }
        }

        // The reminder flag is not kept in a fragment field; it is only pushed to the controller.
        BundleUtils.BundleValue tryOpenReminderArg = BundleUtils.readBoolean(savedInstanceState, "marks_try_open_reminder", false);
        if (tryOpenReminderArg != null && tryOpenReminderArg.found)
        {
            boolean tryOpenReminder = tryOpenReminderArg.booleanValue;
            if (controller != null) controller.setTryOpenReminder(tryOpenReminder);
        }

        // A restored search string goes straight to the controller; the fragment keeps no copy.
        BundleUtils.BundleValue searchTextArg = BundleUtils.readString(savedInstanceState, "marks_search_string", "");
        if (searchTextArg != null && searchTextArg.found)
        {
            String searchText = searchTextArg.value;
            if (controller != null) controller.setSearchString(searchText);
        }

        // Folder defaults to the current field; when found it updates both the field and the
        // controller.
        BundleUtils.BundleValue folderIdArg = BundleUtils.readInt(savedInstanceState, "marks_folder_id", folderId);
        if (folderIdArg != null && folderIdArg.found) {
            folderId = folderIdArg.intValue;
            if (controller != null) controller.folderId = folderId;
        }

    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Only records two trace points, passing the value from the first trace call into the
        // second.
        long t = 0;
        t = Logger.trace("OEMF.onActivityCreated>", t);

        t = Logger.trace("OEMF.onActivityCreated<", t);
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result first; the controller then gets the same codes and
        // intent.
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null)
            controller.onActivityResult(requestCode, resultCode, data);
        else Logger.logMissing("elementMarksRepresentationController", "onActivityResult");
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Without a controller the message counts as unhandled.
        if (controller != null)
            return controller.handleMessage(msg);
        else Logger.logMissing("elementMarksRepresentationController", "handleMessage");

        return false;
    }

    @Override
    public boolean isHandlingBack() {
        if (controller != null)
        {
            // The controller gets the first chance at back; if it declines or is missing, the base
            // class decides.
            if (controller.handleBackPressed())
                return true;
        }
        else Logger.logMissing("elementMarksRepresentationController", "handleBackPressed");
        return super.isHandlingBack();
    }

    public void changeFiltersForMarkToBeVisible(int markSerId)
    {
        // The mark's ser id goes to the controller so it can change filters; before binding it
        // only logs.
        if (controller != null)
            controller.changeFiltersForMarkToBeVisible(markSerId);
        else Logger.logMissing("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
    }

    @Override
    public String describe()
    {
        // Uses the fragment's own fields, not the controller's; ser 2 and num 17 give
        // "OneElementMarksFragment>element=2:17".
        return String.format("OneElementMarksFragment>%s",
                String.format("element=%d:%d", elementSerId, elementNumId));
    }


    @Override
    public void saveFragmentState(Bundle outState) {
        // A null bundle is ignored, so nothing is saved.
        if (outState == null) return;
        // Any exception from encoding or writing is caught and dropped, so the bundle may hold the
        // element key without the folder.
        try {
            // Uses the same keys bindViews and onRestoreViewState read, so a restore picks up
            // these values.
            BundleUtils.putString(outState, "bundle_param_element", ElementCodec.encode(elementSerId, elementNumId));
            // Folder comes from getFolderId, so it is -1 if the controller was never built.
            BundleUtils.putInt(outState, "marks_folder_id", getFolderId());
        }catch (Exception ex){}
    }


    }
