/*
 * Shows a WebDAV file browser for a user or a group element, with a WebDavFilesPanel presenter
 * doing the browsing. newInstance packs the route arguments into the fragment's bundle. On the
 * first onCreateView, bindViews decodes the element from saved state or arguments and derives the
 * start URL from buildBreadcrumbs and the header from buildTitle. It then builds the presenter and
 * hands it the layout's views. Lifecycle, back, message and configuration callbacks forward to the
 * presenter once it exists. saveFragmentState writes the presenter's navigation state back under
 * the keys bindViews reads, so a recreated fragment resumes at the same folder.
 */
package app.contacts;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ElementId;
import app.badge.Logger;
import app.session.UserSession;

import elements.Element;
import app.elements.ChannelElementFactory;
import app.model.CurrentFolderProvider;

import app.about.WebDavFilesPanel;
import app.about.ElementTabsController;

import app.adapters.MarksRoute;

import settings.AppSettings;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.Stack;

import app.badge.BundleUtils;
import app.badge.FeatureFlags;
import app.badge.PathBuilder;

public class OtherUserPublicFilesFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set to -1 at the start of bindViews and then from the decoded bundle element; type 2 is
     * treated as a user everywhere in this class.
     */
    private int elementId;
    private int elementType;
    private ViewGroup containerView;
    /**
     * bindViews returns early while this is true; the constructor and onCreateView both set it
     * false.
     */
    private boolean needsInit;
    /**
     * Stays null until bindViews runs, which is why every forwarding callback checks it first.
     */
    public WebDavFilesPanel presenter;

    public OtherUserPublicFilesFragment() {
        super();
        this.containerView = null;
        this.needsInit = false;
    }

    /**
     * With null args the bundle stays empty and bindViews falls back to its defaults. The folder
     * mode is stored as a string here, while saveFragmentState stores it as an int under the same
     * key.
     */
    public static OtherUserPublicFilesFragment newInstance(MarksRoute.MarksArgs args, int userFoldersMode) {
        Bundle args2 = new Bundle();
        if( args != null ) {
            args2.putString("bundle_param_element", args.elementKey);
            args2.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(userFoldersMode));
            args2.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", args.startUrl);
            args2.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", args.currentUrl);
            args2.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", args.topParentUrl);
            if(args.publicFilesElement != null)
                args2.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.toKey(args.publicFilesElement));
        }
        OtherUserPublicFilesFragment result = new OtherUserPublicFilesFragment();
        result.setArguments(args2);
        return result;
    }

    /**
     * For type 2 the current user gets "Мои файлы", mode 3 gives "Файлы "<name>"", and any other
     * mode gives the shared-files wording. For other types an organization element is labelled
     * "сообщества " in community or organization mode and "организации " otherwise. Type 1 gets
     * "организации ". Type 10 or a "отдел" group keeps "отдела ", and anything else gets no label:
     * type 10 named X yields Файлы отдела "X".
     */
    public static String buildTitle(int elementId, int elementType, int userFoldersMode) {
        if(elementType == 2) {
            if(elementId == UserSession.getCurrentUserId())
                return "Мои файлы";
            Element user = ChannelElementFactory.create(elementId, 2);
            String userName = ElementTabsController.getElementName(user);
            if(userFoldersMode == 3)
                return String.format("Файлы \"%s\"", userName);
            return String.format("Общие файлы с \"%s\"", userName);
        }else {
            Element element = ChannelElementFactory.create(elementId, elementType);
            String elementName = ElementTabsController.getElementName(element);
            boolean isGroupElement = CurrentFolderProvider.isOrganization(element);
            String elementLabel = "отдела ";
            if(isGroupElement)
                if(AppSettings.isCommunityMode() || AppSettings.isOrganizationMode())
                    elementLabel = "сообщества ";
                else
                    elementLabel = "организации ";
            else
            if(elementType == 1)
                elementLabel = "организации ";
            else
            if(elementType != 10 && !element.getStringValue("group_in_org_type", "").toLowerCase().equals("отдел"))
                elementLabel = "";
            return String.format("Файлы %s\"%s\"", elementLabel, elementName);
        }
    }

    /**
     * Returns null when WebDAV is disabled, there is no account, or the element has no folder. For
     * types other than 2 and 10 it also returns null unless the group_in_org_type is "отдел".
     * Otherwise it returns one path per directory segment, built on the account path, ending with
     * the element's own folder.
     */
    public static ArrayList<String> buildBreadcrumbs(int elementId, int elementType, int userFoldersMode) {
        if(!FeatureFlags.isWebDavEnabled())
            return null;
        FeatureFlags.AccountEntry account = FeatureFlags.getAccount();
        if(account == null)
            return null;
        PathBuilder.PathParser pathParser = new PathBuilder.PathParser();
        pathParser.set(account.getPath());
        boolean dir = true;
        String last = null;
        ArrayList dirs = new ArrayList();
        if(elementType == 2) {
            dirs.add(FeatureFlags.myFilesRoot());
            int myUserId = UserSession.getCurrentUserId();
            // A user other than yourself in a mode other than 3 uses the shared folder: with my id
            // 7 and element 12 the ids swap, giving "7c" then "12"; with my id 20 and element 12
            // there is no swap, giving "12c" then "20".
            if(elementId != myUserId && userFoldersMode != 3) {
                // shared folder: the smaller user id with the "c" suffix, then the larger one
                if(myUserId <= elementId) {
                    int smallerId = myUserId;
                    myUserId = elementId;
                    elementId = smallerId;
                }
                dirs.add(String.format("%dc", Integer.valueOf(elementId)));
                last = String.format("%d", Integer.valueOf(myUserId));
            } else
                last = String.valueOf(elementId);
        } else
        if(CurrentFolderProvider.isCurrentFolder(elementType, elementId)) {
            // No directory is added first, so the result has a single entry.
            last = FeatureFlags.unknownRoot();
        }else {
            Element element = ChannelElementFactory.create(elementId, elementType);
            if(!element.getBoolValue(CurrentFolderProvider.folder(), false))
                return null;
            dir = elementType == 10 ? true : false;
            // Type 10 always passes; any other type passes only when group_in_org_type equals
            // "отдел", ignoring case.
            if(!(dir? dir : element.getStringValue("group_in_org_type", "").toLowerCase().equals("отдел")))
                return null;
            dirs.add(FeatureFlags.commonRoot());
            last = String.valueOf(elementId);
        }
        // Every branch that does not return null sets last, so the final entry is always the
        // element's own folder.
        dirs.add(last);
        ArrayList<String> result = new ArrayList();
        // Each segment is appended to the parser in order and the path built after that append is
        // recorded, giving one result entry per segment.
        for(int i = 0; i < dirs.size(); i++) {
            pathParser.append((String)dirs.get(i));
            result.add(pathParser.buildPath(pathParser));
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(this.presenter != null)
            this.presenter.reset();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume refreshes the listing, while onStart below calls the presenter's onResume and
        // onPause resets it.
        if(this.presenter != null)
            this.presenter.onRefresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(this.presenter != null)
            this.presenter.onResume();
    }

    /**
     * Without a presenter the defaults are written: no history, empty URLs and mode 0. Any
     * exception from the writes is swallowed, so the bundle may hold only the keys written before
     * the failure.
     */
    @Override
    public void saveFragmentState(Bundle outBundle) {
        if(outBundle == null)
            return;
        int elementId = -1;
        int elementType = -1;
        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack pagesHistory = null;
        int userFoldersMode = 0;
        if(this.presenter != null) {
            startUrl = this.presenter.rootUrl;
            currentUrl = this.presenter.currentUrl;
            topParentUrl = this.presenter.homePath;
            pagesHistory = this.presenter.pathHistory;
            userFoldersMode = this.presenter.currentSection;
            elementId = this.presenter.lastOwnerId;
            elementType = this.presenter.lastOwnerType;
        }
        try {
            // The element key comes from this fragment's fields, whereas the element info below
            // uses the presenter's last owner and is written only when both its type and id are
            // positive.
            BundleUtils.putString(outBundle, "bundle_param_element", Element.encode(this.elementType, this.elementId));
            // The history stack is joined into one string; bindViews splits it back with
            // StringUtils.splitStack.
            BundleUtils.putString(outBundle, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", StringUtils.joinStack(pagesHistory));
            BundleUtils.putString(outBundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(outBundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            BundleUtils.putString(outBundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.orDefault(topParentUrl, ""));
            BundleUtils.putInt(outBundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", userFoldersMode);
            if(elementId > 0 && elementType > 0)
                BundleUtils.putString(outBundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.encode(elementType, elementId));
        } catch(Exception exception) {
        }
        return;
    }

    @Override
    public String describe() {
        Object objects[] = new Object[1];
        String key = Element.encode(this.elementType, this.elementId);
        objects[0] = key;
        return String.format("OtherUserPublicFilesFragment>%s", objects);
    }

    @Override
    public boolean isHandlingBack() {
        // The presenter's goBack result decides whether the back press is consumed; without a
        // presenter it is not.
        if(this.presenter != null)
            return this.presenter.goBack();
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The presenter gets the message first, and the base class handles only messages the
        // presenter does not accept.
        if(this.presenter != null && this.presenter.handleMessage(msg))
            return true;
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The sort popup is recalculated for the new configuration.
        if(this.presenter != null)
            this.presenter.updateSortPopup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long startTime = Logger.trace("OUPFF.onCreateView>", 0);
        // The root view is inflated and bound only once; later calls reset the existing view, so
        // the presenter and its navigation state survive view recreation.
        if(getRootView() == null) {
            this.containerView = container;
            View rootView = inflater.inflate(ru.talvovan.app_288000054416.R.layout.activity_webdav_public_files_layout, container, false);
            this.needsInit = false;
            setRootView(rootView);
            bindViews(rootView, savedInstanceState);
        } else {
            resetView();
        }
        Logger.trace("OUMF.onCreateView<", startTime);
        return getRootView();
    }

    public void openElement(int userFoldersMode, String startUrl, String currentUrl, String topParentUrl, Element elementInfo) {
        // Does nothing before bindViews has created the presenter.
        if(this.presenter != null)
            this.presenter.switchTab(userFoldersMode, startUrl, currentUrl, topParentUrl, elementInfo);
    }

    public void bindViews(View rootView, Bundle savedInstanceState) {
        if(this.needsInit)
            return;
        if(rootView == null)
            return;
        this.elementId = -1;
        this.elementType = -1;
        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> pagesHistory = null;
        int userFoldersMode = 0;
        boolean isUser = false;
        Bundle bundle = getBundleOrArgs(savedInstanceState);
        if(bundle != null) {
            // A missing element key decodes from "", and the type and id are taken from whatever
            // that decode returns.
            ElementId elementIdRecord = Element.decode(BundleUtils.getString(bundle, "bundle_param_element", ""));
            this.elementType = elementIdRecord.kind;
            this.elementId = elementIdRecord.id;
            isUser = this.elementType == 2;
            startUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            currentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            topParentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            // The folder mode is 0 when absent.
            pagesHistory = StringUtils.splitStack(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null));
            userFoldersMode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
        }
        // Your own files always use mode 1, overriding any saved or passed mode.
        if(isUser && this.elementId == UserSession.getCurrentUserId())
            userFoldersMode = 1;
        ArrayList originalRootUrls = buildBreadcrumbs(this.elementId, this.elementType, userFoldersMode);
        // With no saved start URL, the deepest breadcrumb (the element's own folder) becomes the
        // start; current and top parent URLs then default to that start.
        if(startUrl == null && originalRootUrls != null && originalRootUrls.size() > 0)
            startUrl = (String)originalRootUrls.get(originalRootUrls.size() - 1);
        if(currentUrl == null)
            currentUrl = startUrl;
        if(topParentUrl == null)
            topParentUrl = startUrl;
        String title = buildTitle(this.elementId, this.elementType, userFoldersMode);
        // These views are passed to the presenter's bindViews in this exact order, so the lookups
        // and that call must stay in step with its parameter list.
        LinearLayout totalLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesListTotalLayout);
        LinearLayout listViewLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesListViewLayout);
        LinearLayout upFolderLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout copyMoveLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView listView = (ListView)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesListView);
        LinearLayout noItemsLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout noItemsCaptionLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView noItemsCaption = (TextView)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesNoItemsCaptionText);
        TextView currentPath = (TextView)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView menuBtn = (ImageView)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesMenuBtn);
        LinearLayout noFilesLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout noFilesCaptionLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView noFilesCaption = (TextView)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout uploadView = (RelativeLayout)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView uploadViewPhoto = (ImageView)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesUploadFileImg);
        LinearLayout progressLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesPreloaderLayout);
        ImageView progressView = (ImageView)rootView.findViewById(ru.talvovan.app_288000054416.R.id.webdavPublicFilesPreloaderImageView);
        // A new presenter is built from the derived title, URLs, history and breadcrumbs; it
        // replaces any earlier one.
        this.presenter = new WebDavFilesPanel(this.getMainActivity(), title, startUrl, currentUrl, pagesHistory, topParentUrl, originalRootUrls, this.elementId, this.elementType, userFoldersMode);
        this.presenter.bindViews(totalLayout, listViewLayout, upFolderLayout, copyMoveLayout, listView, noItemsLayout, noItemsCaptionLayout, noItemsCaption, currentPath, menuBtn, noFilesLayout, noFilesCaptionLayout, noFilesCaption, uploadView, uploadViewPhoto, progressLayout, progressView);
    }


}
