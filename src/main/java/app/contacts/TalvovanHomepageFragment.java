/*
 * Shows a homepage tab that holds either a links panel or an embedded web page panel. The choice
 * comes from the active session's brand app type or, with no session, from the AppConfig mode.
 * initViews builds both controllers once per root view, and each onResume runs reloadContent to
 * pick a panel and feed it. reloadContent sets appUrlActive, and back presses, messages, activity
 * results and log sending go to the web controller only while that flag is set. lastUrl holds the
 * previous start URL, so the web view reloads only when that URL changes.
 */
package app.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.about.AppUrlController;
import app.about.LinksController;

import app.badge.AppConfig;
import app.badge.BitmapLoader;
import app.badge.BundleUtils;
import app.badge.SessionManager;

import elements.ElementCodec;
import app.badge.Logger;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.ContactsMainMenuActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.utils.OwnWebView;

public class TalvovanHomepageFragment extends BaseFragment implements View.OnClickListener
{
    public TalvovanHomepageFragment() {
        super();
    }

    private LinearLayout linksLayout;

    private LinearLayout appUrlLayout;
    /**
     * Written only by reloadContent; while false, the web controller gets no back presses,
     * messages, activity results or log requests.
     */
    private boolean appUrlActive = false;

    private LinksController linksController;
    private AppUrlController appUrlController;

    private String tabName;

    /**
     * Starts empty, so the first non-empty start URL always differs from it and forces a reload.
     */
    private String lastUrl = "";
    private String pendingUrl = "";
    private String pendingName = "";
    private ElementCodec pendingRequest = null;
    /**
     * Cleared at the start of each reloadContent, then set from the session or AppConfig; it is
     * the brand image source and the key matched against message 86.
     */
    private String appUrl = null;

    /**
     * Picks which panel to show from the session or config, sets both panels' visibility, then
     * either reloads the brand image for links or points the web controller at the start URL.
     */
    private void reloadContent()
    {
        boolean linksShow = false;
        boolean appUrlShow = false;
        String curUrl = "";
        String curName = "";

        // Reset first so a URL from an earlier session does not survive when there is no session
        // and the config is not set.
        appUrl = null;

        if (SessionManager.isSessionActive()) {
            SessionManager.SessionInfo s = SessionManager.getSession();
            if (s != null) {
                int brandAppType = s.getBrandAppType();
                appUrl = s.getAppUrl();
                curName = s.getName();

                // 0 - links page, 1 - app URL page (links page when the URL is empty)
                switch (brandAppType) {
                    case 0: {
                        linksShow = true;
                    }break;

                    // Example: type 1 with start URL "" falls back to the links page, while a
                    // non-empty URL shows the web panel.
                    case 1: {
                        curUrl = s.getStartUrl();

                        if (curUrl.length() > 0) {
                            appUrlShow = true;
                        }
                        else {
                            linksShow = true;
                        }
                    }break;

                    // Any other type leaves both flags false, so both panels are hidden.
                    default:
                    break;
                }
            }
        }
        else {
            // Without a session, links mode wins over app URL mode. The app URL is still read when
            // neither mode is on.
            if (AppConfig.isConfigured()) {
                if (AppConfig.isLinksMode()) {
                    linksShow = true;
                }
                else {
                    if (AppConfig.isAppUrlMode()) {
                        appUrlShow = true;
                    }
                }

                appUrl = AppConfig.getAppUrl();
            }
        }

        if (linksLayout != null) {
            linksLayout.setVisibility(linksShow ? View.VISIBLE : View.GONE);
        }

        if (appUrlLayout != null) {
            appUrlLayout.setVisibility(appUrlShow ? View.VISIBLE : View.GONE);
        }

        // The links list is cleared before the brand image is set again. When appUrl is null, the
        // image is set to null.
        if (linksShow) {
            if (linksController != null) {
                linksController.clear();

                Bitmap brandImage = null;

                if (appUrl != null) {
                    brandImage = BitmapLoader.loadBitmap(null, appUrl);
                }

                linksController.setBrandImage(brandImage);
            }
        }
        else if (appUrlShow) {
            // The URL is set on every call, but the page reloads only on change. Example: two
            // resumes with the same start URL reload the page once.
            appUrlController.setUrl(curUrl, "", curName, null);

            if (!curUrl.equals(lastUrl)) {
                appUrlController.reload(true);
            }
        }

        // Set even when links are shown, when curUrl is "". A later switch back to the web panel
        // therefore reloads.
        lastUrl = curUrl;

        pendingUrl = "";
        pendingName = curName;
        pendingRequest = null;

        appUrlActive = appUrlShow;

        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "talvovan_homepage_reload");
    }

    /**
     * Also returned as this fragment's screen name.
     */
    static public String getMainTag()
    {
        return "main:brandhomepage";
    }

    /**
     * Stores the tab name in the arguments, where initViews reads it back.
     */
    public static TalvovanHomepageFragment newInstance(String cTabName)
    {
        Bundle bundle = new Bundle();

        bundle.putString("tab_name", cTabName);

        TalvovanHomepageFragment fragment = new TalvovanHomepageFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * viewsInitialized makes initViews run once per inflated root view. onCreateView clears it
     * only when it inflates a new one.
     */
    private boolean viewsInitialized = false;
    private boolean fragmentCreated = false;
    public int stateCode = 0;

    @Override
    public void saveFragmentState(Bundle savedState)
    {
        // A null bundle is ignored, and any exception while writing the tab name is swallowed.
        if (savedState == null) return;

        try {
            BundleUtils.putString(savedState, "tab_name", StringUtils.orDefault(tabName, ""));
        }
        catch (Exception e) {}
    }

    @Override
    protected void onRestoreViewState(Bundle restoreState)
    {
        super.onRestoreViewState(restoreState);
        if (restoreState == null) return;

        // The current tabName is the default, and it is replaced only when the key is actually
        // present.
        BundleUtils.BundleValue bv = BundleUtils.getValue(restoreState, "tab_name", this.tabName);
        if (bv != null && bv.found) this.tabName = bv.value;
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The first call inflates and binds the views. Later calls reuse the kept root view and
        // only reset it.
        if (getRootView() == null) {
            View rootView = inflater.inflate(R.layout.fragment_talvovan_homepage, container, false);
            viewsInitialized = false;
            setRootView(rootView);
            initViews(rootView, savedInstanceState);
        }
        else {
            resetView();
        }

        return getRootView();
    }

    @Override
    public String getScreenName() {return(getMainTag());}

    @Override
    public String describe()
    {
        StringBuilder str = new StringBuilder();

        // The web controller's description is added only while the web panel is active. Otherwise
        // the text ends right after ">".
        if (appUrlActive && appUrlController != null) {
            str.append(appUrlController.describe());
        }

        String descr = String.format("TalvovanHomepageFragment>%s", str.toString());
        return(descr);
    }

    public void initViews(View rootView, Bundle savedInstanceState)
    {
        // Repeat calls and a null root view do nothing.
        if (this.viewsInitialized) return;
        if (rootView == null) return;

        Bundle args = getBundleOrArgs(savedInstanceState);
        if (args != null) {
            // A missing key gives an empty tab name.
            tabName = BundleUtils.getString(args, "tab_name", "");
        }

        // Set before the controller is built because it is passed as the constructor's last
        // argument, so that argument is always true here.
        fragmentCreated = true;

        linksLayout = (LinearLayout)rootView.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);

        appUrlLayout = (LinearLayout)rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);

        SwipeRefreshLayout webSwipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);

        OwnWebView webView = (OwnWebView)rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);

        ScrollView errorLayout = (ScrollView) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
        ImageView errorImage = (ImageView) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
        TextView errorCaptionText = (TextView) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
        TextView errorText = (TextView) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
        Button errorRetry = (Button) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
        Button errorSettings = (Button) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
        Button errorSendLog = (Button) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);

        ImageView webProgressbar = (ImageView)rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);

        if (webProgressbar != null) {
            webProgressbar.setVisibility(View.GONE);
        }

        errorLayout.setVisibility(View.GONE);

        // Built with an empty URL and "STARTPAGE". The real start URL arrives later through setUrl
        // in reloadContent.
        appUrlController = new AppUrlController("", "", "STARTPAGE", true, false, "", null, null, null, null, null, null, false, this.fragmentCreated);
        appUrlController.setHomepageMode(true);
        appUrlController.bindViews(getMainActivity(), webView, errorLayout, errorImage, errorCaptionText, errorText, errorRetry, errorSettings, errorSendLog, webProgressbar, webSwipeLayout, null, null, null, false, this, null);

        linksController = new LinksController();
        // This is the same view as linksLayout, handed to the links controller as its container.
        LinearLayout cl = (LinearLayout) rootView.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        ScrollView cs = (ScrollView) rootView.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);
        LinearLayout lb = (LinearLayout) rootView.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        LinearLayout lc = (LinearLayout) rootView.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        linksController.setupViews(getMainActivity(), cl, cs, lb, lc);

        LinearLayout loginBtnLayout = (LinearLayout) rootView.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout);
        TextView loginBtnText = (TextView) rootView.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);

        // The login button is hidden only when both of its views exist in the layout.
        if (loginBtnLayout != null && loginBtnText != null) {
            loginBtnLayout.setVisibility(View.GONE);
        }

        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "talvovan_homepage_create");

        this.viewsInitialized = true;
    }
    
    /**
     * In web mode the controller handles the back press first, and super is asked only when the
     * controller declines.
     */
    @Override
    public boolean isHandlingBack()
    {
        boolean isHandling = false;

        if (appUrlActive && appUrlController != null) {
            isHandling = appUrlController.handleBackPressed();
        }
        else {
            Logger.debug("appUrlController", "brand.handleBackPressed");
        }

        if (isHandling) return(true);

        return super.isHandlingBack();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Messages handled by super stop here.
        if (super.handleMessage(msg)) return true;

        if (SessionManager.isSessionActive()) {
            // With a session, code 185 reloads the content and returns false without further
            // routing.
            if (msg.what == 185) {
                reloadContent();
                return false;
            }
        }

        // In links mode only code 86 is acted on. It hides the links, and the message is consumed
        // only when its object is a String equal to appUrl, which reloads the brand image.
        if (appUrlActive == false) {
            switch (msg.what) {
                case 86: {
                    if (linksController != null) linksController.showLinks(false);

                    if (appUrl != null) {
                        if (msg.obj != null) {
                            String uu = null;

                            if (msg.obj instanceof String) uu = (String) msg.obj;

                            if (uu != null) {
                                if (uu.equals(appUrl)) {
                                    if (linksController != null) {
                                        Bitmap brandImage = null;

                                        brandImage = BitmapLoader.loadBitmap(null, appUrl);

                                        linksController.setBrandImage(brandImage);
                                    }

                                    return (true);
                                }
                            }
                        }
                    }
                }
                break;

                default: {
                }
                break;
            }
        }
        else {
            // In web mode every message the base class did not take goes to the web controller,
            // and its result is returned.
            if (appUrlController != null) return(appUrlController.handleMessage(msg));
        }

        return (false);
    }

    /**
     * Returns false unless the web panel is active and its controller reports success.
     */
    public boolean sendOwnLog() {
        boolean res = false;

        if (appUrlActive && appUrlController != null) {
            res = appUrlController.sendOwnLog();
        }
        else {
            Logger.debug("appUrlController", "brand.sendOwnLog");
        }

        return(res);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "talvovan_homepage_resume");

        // Content is rebuilt on every resume, so session or config changes made elsewhere show
        // when the tab returns. The session refresh comes afterwards.
        reloadContent();

        if (SessionManager.isSessionActive()) SessionManager.refresh(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "talvovan_homepage_start");
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results reach the web controller only while it is the active panel. Otherwise they are
        // only logged.
        if (appUrlActive && appUrlController != null) {
            appUrlController.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Logger.debug("appUrlController", "brand.onActivityResult");
        }
    }

    /**
     * Does nothing while the links panel is hidden, its controller is missing, or it has no items,
     * so empty or hidden lists are never toggled.
     */
    public void setLinksVisible(boolean visible)
    {
        if (linksLayout == null) return;
        if (linksLayout.getVisibility() == View.GONE) return;
        if (linksController == null) return;
        if (linksController.itemCount == 0) return;

        linksController.showLinks(visible);
    }
}
