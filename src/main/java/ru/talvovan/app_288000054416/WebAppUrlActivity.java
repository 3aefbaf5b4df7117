/*
 * Hosts a web page in an activity whose behaviour is handed to an AppUrlController. onCreate fills
 * the configuration fields from built-in defaults and then from the extras bundle, and turns an
 * optional "type:id" string into an element. It then builds the auth, icon and title callbacks,
 * constructs the controller, binds it to the layout's views and starts loading. Later hooks (back
 * press, messages, results, permissions, option visibility, captions and clicks) combine the
 * controller's answer with BaseActivity's, and log a debug line when the controller is still null.
 * saveState writes the same bundle keys that onCreate reads, so a recreated activity gets the same
 * setup.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.about.AppUrlController;
import app.about.ScreenUtils;

import app.badge.BundleUtils;
import app.badge.ElementTitles;
import app.badge.EventBus;
import helpers.IconUtils;
import app.badge.JsonUtils;
import app.badge.SessionManager;
import app.badge.ViewUtils;

import elements.Element;
import elements.ElementCodec;
import app.elements.ChannelElementFactory;
import app.contacts.ContactBook;

import app.badge.Logger;
import app.session.UserSession;

import app.text.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talvovan.app_288000054416.utils.OwnWebView;

public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Fixed to false, so the title provider without status shows ElementTitles.getTitle rather
     * than the element's raw name.
     */
    private boolean shouldUseRawName() {
        return false;
    }

    /**
     * Configuration filled in onCreate from defaults and then from the extras bundle, and written
     * back under the same keys by saveState.
     */
    private String title;
    private String startUrl;
    private String logTag;
    private String ownUrls;
    private boolean needToken;
    private boolean showErrorAsDialog;
    private String elementName;
    private String elementAvatarUrl;
    /**
     * Optional element parsed from the "type:id" extra. It is null when the extra is absent or
     * unparsable, which turns off the element header, the element icon and the element-specific
     * option rule.
     */
    private ElementCodec element;
    private boolean backIsArrow;
    private boolean registerUser;
    private boolean elementCaptionsLikeInActivity;
    private boolean elementStatusLikeInActivity;
    private boolean openInApp = false;

    /**
     * Null until the end of onCreate; the methods that use it check for null and fall back to
     * BaseActivity or a default value.
     */
    private AppUrlController controller;

    /**
     * For type 3 and id 42 this yields app_url_activity:elem=3:42.
     */
    public static String buildElementTag(int elementType, int elementId) {
        return String.format("app_url_activity:elem=%d:%d", elementType, elementId);
    }

    /**
     * Uses -1 for both parts when there is no element, giving app_url_activity:elem=-1:-1.
     */
    public static String elementTag(ElementCodec element) {
        int elementType = -1;
        int elementId = -1;

        if (element != null) {
            elementType = element.getType();
            elementId = element.getId();
        }

        return buildElementTag(elementType, elementId);
    }

    /**
     * Derived from the element rather than from the logTag field, so two activities for the same
     * element share one tag.
     */
    public String getLogTag() {
        return elementTag(element);
    }

    /**
     * Rebuilds the action bar after BaseActivity's refresh. When the activity is not fullscreen,
     * an element is available and the bar views exist, the default bar is hidden and an inflated
     * element header takes its place; the controller then fills the header. Otherwise the view
     * variables stay null and the controller receives nulls. The container is laid out again at
     * the end so the swapped content is measured.
     */
    @Override
    public void refreshActionBar() {
        super.refreshActionBar();

        ImageView userPhoto = null;
        ImageView userStatus = null;
        ImageView userDraftImg = null;
        ImageView alarmAnimation = null;
        ImageView typingAnimation = null;
        TextView userName = null;
        TextView userExStatus = null;

        if (!isFullscreen()) {
            if (isElementAvailable() && (defaultActionBarView != null) &&
                    (customActionBarLayout != null) && (actionBarContainer != null)) {
                defaultActionBarView.setVisibility(View.GONE);
                // Cleared first so repeated refreshes do not stack several headers.
                customActionBarLayout.removeAllViews();
                LayoutInflater inflater = getInflater(this);
                View actionBarLayout = inflater.inflate(R.layout.msg_form_action_bar_layout,  null);
                LinearLayout userLayout = actionBarLayout.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout = actionBarLayout.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout = actionBarLayout.findViewById(R.id.AppBarUserRightLayout);
                ImageButton backBtn = actionBarLayout.findViewById(R.id.AppBarBackBtn);
                // The layout's own back button and typing indicator are hidden here; the other
                // header views are passed to the controller to fill.
                backBtn.setVisibility(View.GONE);

                userPhoto = actionBarLayout.findViewById(R.id.AppBarUserPhoto);
                userStatus = actionBarLayout.findViewById(R.id.AppBarUserStatus);
                userDraftImg = actionBarLayout.findViewById(R.id.AppBarUserDraftImg);
                alarmAnimation = actionBarLayout.findViewById(R.id.AppBarUserAlarmAnimation);
                typingAnimation = actionBarLayout.findViewById(R.id.AppBarUserTypingAnimation);
                typingAnimation.setVisibility(View.GONE);

                userName =  actionBarLayout.findViewById(R.id.AppBarUserName);
                ViewUtils.prepareView(userName, this);
                ViewUtils.setTextColor(userName, ScreenUtils.getPrimaryColor());
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                // Clicks on the name and on the side layouts go to the controller, which acts as
                // their click listener. With a null controller these views get no listener.
                userName.setOnClickListener(controller);

                userExStatus = actionBarLayout.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.prepareView(userExStatus, this);
                ViewUtils.setTextColor(userExStatus, ScreenUtils.getSecondaryColor());

                int paddingPx = ViewUtils.dpToPx(5.0f, this);
                actionBarContainer.setPadding(paddingPx,0, paddingPx, 0);

                if (leftLayout != null) {
                    leftLayout.setOnClickListener(controller);
                    leftLayout.setVisibility(View.GONE);
                }

                if (rightLayout != null) {
                    rightLayout.setOnClickListener(controller);
                    rightLayout.setVisibility(View.GONE);
                }

                customActionBarLayout.addView(actionBarLayout);
                customActionBarLayout.setVisibility(View.VISIBLE);
                customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                customActionBarLayout.setPadding(paddingPx, 0, 0, 0);
            }

            if (controller != null) {
                // The three null arguments are passed on every call; the header views are also
                // null when the custom header was not inflated.
                controller.updateActionBar(defaultActionBarView, userPhoto, userStatus, userDraftImg,
                        alarmAnimation, typingAnimation, null, null, null, userName,
                        userExStatus);
            }
            else {
                Logger.debug("appUrlController", "webAct.invalidateActionBarForActivity - init");
            }

            // Marks the bar as customized only when the element header applies.
            setActionBarCustomized(isElementAvailable());
        }

        if (controller != null) {
            // Runs in fullscreen too, unlike the header rebuild above.
            controller.invalidateActionBar();
        }
        else {
            Logger.debug("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
        }

        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * False whenever the controller is not built yet, so the element header is skipped until
     * onCreate has finished.
     */
    public boolean isElementAvailable() {
        boolean res;
        if (controller != null) {
            res = controller.hasElement();
        }
        else {
            res = false;
            Logger.debug("appUrlController", "webAct.elementAvailable");
        }
        return res;
    }

    /**
     * Handles JSON messages from the page. It returns false for empty input, unparsable JSON, a
     * missing or non-auth action, or a missing origin. Any auth request that has an origin returns
     * true. If the controller does not count the origin as its own URL, nothing is posted.
     * Otherwise the token comes from the user session when authorized, or from SessionManager when
     * not. With a token, the origin plus an auth_token parameter is posted as event 195; without
     * one, the bare origin is posted as event 193.
     */
    public AppUrlController.ResponseListener createAuthUrlHandler() {
        return new AppUrlController.ResponseListener() {
            @Override
            public boolean handleUrl(String json) {
                if (StringUtils.isEmpty(json)) {
                    return false;
                }
                // The input is unwrapped before parsing; any exception from here on is swallowed
                // and the method returns false.
                json = StringUtils.unwrap(json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String action = JsonUtils.getString(jsonObject, "action", null);
                    // Lowercased before comparing, so "Auth" and "AUTH" also match.
                    if (action != null && action.toLowerCase().equals("auth")) {
                        String origin = JsonUtils.getString(jsonObject,"origin", null);
                        if (origin != null) {
                            origin = StringUtils.normalizeUrl(origin);
                            // The controller field is read when the handler runs, not when it is
                            // created in onCreate before the controller exists.
                            if (controller == null || !controller.isOwnUrl(origin)) {
                                return true;
                            }
                            String token;
                            if (UserSession.isAuthorized()) {
                                token = UserSession.getToken();
                            }
                            else {
                                token = SessionManager.getAuthToken();
                            }
                            if (token == null) {
                                EventBus.post(193, 0, 0, origin);
                            } else {
                                origin = StringUtils.addParam(origin, "auth_token", token);
                                EventBus.post(195, 0, 0, origin);
                            }
                            return true;
                        }
                    }
                }
                catch (Exception ignored) {}
                return false;
            }
        };
    }

    public ElementCodec getElement() {
        return element;
    }

    /**
     * The element's own icon takes priority, and the avatar URL extra is the fallback. Fields are
     * read on each call, so the icon follows the current element.
     */
    public AppUrlController.IconProvider createIconProvider() {
        return new AppUrlController.IconProvider() {
            @Override
            public Drawable getIcon() {
                Drawable res = null;

                if (element != null) {
                    res = ElementCodec.getIcon(element);
                }
                if (res == null) {
                    res = IconUtils.getIconForUrl(elementAvatarUrl);
                }

                return res;
            }
        };
    }

    /**
     * showStatus picks one of two providers. With status, the title is the element's display name
     * and the subtitle is its title text. Without status, the title is the element's title text,
     * or the elementName extra when there is no element, and the subtitle is null. Both providers
     * read the fields on every call.
     */
    public AppUrlController.TitleProvider createTitleProvider(boolean showStatus) {
        AppUrlController.TitleProvider res;

        if (showStatus) {
            res = new AppUrlController.TitleProvider() {
                @Override
                public String getTitle() {
                    return ElementTitles.getDisplayName(element);
                }

                @Override
                public String getSubtitle() {
                    return ElementTitles.getTitle(element);
                }
            };
        }
        else {
            res = new AppUrlController.TitleProvider() {
                @Override
                public String getTitle() {
                    String title = elementName;
                    if (element != null) {
                        title = shouldUseRawName() ? element.getName() :
                                ElementTitles.getTitle(element);
                    }
                    return title;
                }

                @Override
                public String getSubtitle() {
                    return null;
                }
            };
        }

        return res;
    }

    // Element ids come as "type:id".
    public ElementCodec parseElement(String elementIds) {
        // Null or empty input yields no element.
        if ((elementIds == null) || (elementIds.length() == 0)) {
            return null;
        }

        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(elementIds);
        // delimPos holds the integer read before ':' and is used as the element type below. Zero
        // or a negative value, including the default 0, rejects the input.
        int delimPos = tokenizer.nextInt(':', 0);
        if (delimPos <= 0) {
            return null;
        }

        // A type without a contact book is rejected before the id is examined.
        ContactBook contactBook = ChannelElementFactory.getContactBook(delimPos);
        if (contactBook == null) {
            return null;
        }
        String elementIdStr = tokenizer.rest();
        // An unparsable id becomes 0 and, like any non-positive id, yields null. For "3:42" the
        // type is 3 and the id is 42; create receives the id first and the type second.
        int elementId = StringUtils.parseIntOrDefault(elementIdStr, 0);
        if (elementId <= 0) {
            return null;
        }

        return ChannelElementFactory.create(elementId, delimPos);
    }

    /**
     * The controller's caption wins; BaseActivity supplies one only when the controller returns
     * null or is not built.
     */
    @Override
    public String getOptionCaption(int optionId) {
        String res = null;
        if (controller != null) {
            res = controller.getOptionCaption(optionId);
        }
        else {
            Logger.debug("appUrlController", "webappurlactivity.getOptionCaptionById");
        }
        if (res == null) {
            res = super.getOptionCaption(optionId);
        }
        return res;
    }

    /**
     * Option 10026 counts as an element option only when the element is an Element instance; every
     * other id counts as one.
     */
    public boolean isElementOption(int optionId) {
        boolean res = true;

        switch (optionId) {
            case 10026: {
                res = (element != null) && (element instanceof Element);
                break;
            }
        }

        return res;
    }

    /**
     * False without an element; otherwise both type and id must match.
     */
    public boolean isElement(int elementType, int elementId) {
        if (element == null) {
            return false;
        }
        return element.getType() == elementType && element.getId() == elementId;
    }

    /**
     * Options 10026 to 10029 form a priority chain. An option is allowed only if it is visible
     * itself and no earlier option in the chain is visible. For example, with 10026 hidden and
     * 10027 and 10028 visible, only 10027 is allowed. Ids outside the chain are never allowed.
     */
    public boolean isSendOptionAllowed(int optionId) {
        boolean res;

        if (!isOptionVisible(optionId)) {
            return false;
        }

        switch (optionId) {
            case 10026: {
                res = true;
                break;
            }

            case 10027: {
                res = !isOptionVisible(10026);
                break;
            }

            case 10028: {
                res = (!isOptionVisible(10026)) &&
                        (!isOptionVisible(10027));
                break;
            }

            case 10029: {
                res = (!isOptionVisible(10026)) &&
                        (!isOptionVisible(10027)) &&
                        (!isOptionVisible(10028));
                break;
            }

            default:
                res = false;
                break;
        }

        return res;
    }

    /**
     * A chain option is enabled only when some later option in the chain is visible. With only
     * 10028 and 10029 visible, 10026, 10027 and 10028 are all enabled. 10029 and ids outside the
     * chain stay disabled.
     */
    public boolean isOptionAvailable(int optionId) {
        boolean res = false;

        switch (optionId) {
            case 10026: {
                res = isOptionVisible(10027) ||
                        isOptionVisible(10028) ||
                        isOptionVisible(10029);
                break;
            }

            case 10027: {
                res = isOptionVisible(10028) ||
                        isOptionVisible(10029);
                break;
            }

            case 10028: {
                res = isOptionVisible(10029);
                break;
            }
        }

        return res;
    }

    /**
     * For 10027 and 10028, the option is collapsible when an earlier chain option is visible.
     * 10026 and ids outside the chain are never collapsible.
     */
    public boolean isOptionCollapsible(int optionId) {
        boolean res = false;

        switch (optionId) {
            case 10027: {
                res = isOptionVisible(10026);
                break;
            }

            case 10028: {
                res = isOptionVisible(10027) ||
                        isOptionVisible(10026);
                break;
            }

            case 10029: {
                res = isOptionVisible(10026) ||
                        isOptionVisible(10027) ||
                        (!isOptionVisible(10028));
                break;
            }
        }

        return res;
    }

    /**
     * backIsArrow selects the back-arrow drawable name; otherwise the close drawable name is
     * returned.
     */
    @Override
    public String getBackIconName() {
        String res;

        if (backIsArrow) {
            res = "@drawable;vmg_ic_arrow_back";
        } else {
            res = "@drawable;vmg_app_close";
        }

        return res;
    }

    /**
     * BaseActivity gets the message first; the controller sees it only when the base class leaves
     * it unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean res = super.handleMessage(msg);

        if (!res) {
            if (controller != null) {
                res = controller.handleMessage(msg);
            } else {
                Logger.debug("appUrlController", "webAct.handleMessage");
            }
        }

        return res;
    }

    /**
     * An option is visible if either the controller or BaseActivity says so. The base class is
     * asked only when the controller says no or is missing.
     */
    @Override
    public boolean isOptionVisible(int optionId) {
        boolean res;

        if( controller != null) {
            res = controller.isOptionVisible(optionId);
            if (!res) {
                res = super.isOptionVisible(optionId);
            }
        }
        else {
            Logger.debug("appUrlController", "webappurlactivity.isOptionVisible");
            res = super.isOptionVisible(optionId);
        }

        return res;
    }

    /**
     * Forwarded to the controller after BaseActivity has processed it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Logger.debug("appUrlController", "webAct.onActivityResult");
        }
    }

    /**
     * BaseActivity's back handling runs only when the controller is missing or does not report the
     * press as handled.
     */
    @Override
    public void onBackPressed() {
        boolean processed = false;

        if (controller != null) {
            processed = controller.handleBackPressed();
        }
        else {
            Logger.debug("appUrlController", "webAct.onBackPressed");
        }

        if (!processed) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The order of steps matters. Fields get their defaults and then the bundle values, and the
     * element is parsed. The callbacks are built before the controller because its constructor
     * takes them. The views are bound before load() starts the page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);
        View layout = inflater.inflate(R.layout.activity_web_app_url, null);
        setContentView(layout);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Built-in defaults used when there is no bundle. With a bundle, the title, start URL and
        // log tag keep these values only when their keys are absent.
        title = "Яндекс";
        startUrl = "https://www.yandex.ru";
        logTag = "WebApp";
        ownUrls = "";
        needToken = false;
        showErrorAsDialog = false;
        elementName = null;
        elementAvatarUrl = null;
        element = null;
        backIsArrow = false;
        registerUser = false;
        elementCaptionsLikeInActivity = false;
        elementStatusLikeInActivity = false;
        openInApp = false;

        Bundle bundle = extras(savedInstanceState);
        if (bundle != null) {
            title = BundleUtils.getString(bundle, "web_app_title_param", title);
            startUrl = BundleUtils.getString(bundle, "web_app_start_url_param", startUrl);
            logTag = BundleUtils.getString(bundle, "web_app_tag_for_log_param", logTag);
            ownUrls = BundleUtils.getString(bundle, "web_app_own_urls_param", "");
            // With a bundle, a missing key here means true, unlike the false default set above
            // when there is no bundle.
            needToken = BundleUtils.getBoolean(bundle, "web_app_need_token_param", true);
            showErrorAsDialog = BundleUtils.getBoolean(bundle, "web_app_show_error_as_dialog_param", false);
            elementName = BundleUtils.getString(bundle, "web_app_element_name_param", null);
            elementAvatarUrl = BundleUtils.getString(bundle,"web_app_element_avatar_url_param", null);
            String elementIds = BundleUtils.getString(bundle, "web_app_element_ids_param", null);
            backIsArrow = BundleUtils.getBoolean(bundle, "web_app_back_is_arrow_param", false);
            elementCaptionsLikeInActivity = BundleUtils.getBoolean(bundle, "web_app_element_captions_like_in_activity", false);
            elementStatusLikeInActivity = BundleUtils.getBoolean(bundle, "web_app_element_status_like_in_activity", false);
            openInApp = BundleUtils.getBoolean(bundle, "web_app_open_in_app", false);

            element = parseElement(elementIds);
            // The name and avatar extras are applied to the element only when both the element and
            // the name exist.
            if (element != null && elementName != null) {
                element.setName(elementName);
                element.setAvatarUrl(elementAvatarUrl);
            }
            registerUser = BundleUtils.getBoolean(bundle, "web_app_register_user_param", false);
        }
        // Copies the flag into the inherited registerUserEnabled; it stays false when there is no
        // bundle.
        registerUserEnabled = registerUser;

        // Grab all the controls.
        ProgressBar loadingProgressBar = findViewById(R.id.webAppUrlLoadingProgressBar);
        // The loading bar, progress image and error layout all start hidden. The progress image
        // and the error views are passed to the controller.
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
        }
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.webAppUrlSwipeRefreshLayout);
        ImageView progressImg = findViewById(R.id.webAppUrlProgressImageView);
        progressImg.setVisibility(View.GONE);
        Button reloadBtn = findViewById(R.id.webAppUrlBtnReload);
        OwnWebView webView = findViewById(R.id.webAppUrlWebView);
        ScrollView webErrorLayout = findViewById(R.id.webAppUrlWebErrorLayout);
        ImageView webErrorImg = findViewById(R.id.webAppUrlWebErrorImg);
        TextView webErrorIconTxt = findViewById(R.id.webAppUrlWebErrorCaptionText);
        TextView webErrorText = findViewById(R.id.webAppUrlWebErrorText);
        Button webBtnRetry = findViewById(R.id.webAppUrlWebBtnRetry);
        Button webBtnNetSettings = findViewById(R.id.webAppUrlWebBtnNetSettings);
        Button webBtnSendLog = findViewById(R.id.webAppUrlWebBtnSendLog);
        LinearLayout goToDownloadsLayout = findViewById(R.id.webAppUrlGoToDownloadsLayout);
        TextView goToDownloadsText = findViewById(R.id.webAppUrlGoToDownloadsText);
        ImageView goToDownloadsClose = findViewById(R.id.webAppUrlGoToDownloadsClose);
        webErrorLayout.setVisibility(View.GONE);

        AppUrlController.ResponseListener responseListener = createAuthUrlHandler();
        AppUrlController.IconProvider iconProvider = createIconProvider();
        AppUrlController.TitleProvider titleProvider = createTitleProvider(elementCaptionsLikeInActivity);
        // The title provider kind passed here was chosen by elementCaptionsLikeInActivity.
        controller = new AppUrlController(startUrl, ownUrls, logTag,
                needToken, showErrorAsDialog, title,
                elementName, elementAvatarUrl, element,
                responseListener, iconProvider, titleProvider, elementStatusLikeInActivity, openInApp);
        controller.bindViews(this, webView, webErrorLayout,
                webErrorImg, webErrorIconTxt, webErrorText,
                webBtnRetry, webBtnNetSettings, webBtnSendLog,
                progressImg, swipeRefreshLayout, goToDownloadsLayout,
                goToDownloadsText, goToDownloadsClose, false, this, reloadBtn);

        // Starts loading only after the controller has its views.
        controller.load();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded to the controller after BaseActivity has processed it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            Logger.debug("appUrlController", "webAct.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (controller != null) {
            // Unlike the other hooks, a missing controller is not logged here.
            controller.onResume();
        }
    }

    /**
     * Writes the keys that onCreate reads. Null strings are stored as "", so a restore yields
     * empty strings rather than the built-in defaults. elementName and the element ids are written
     * only when present. The element is stored as "type:id", the form parseElement accepts. Any
     * exception while writing is swallowed.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }

        try {
            BundleUtils.putString(outState, "web_app_title_param", StringUtils.orDefault(title, ""));
            BundleUtils.putString(outState, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(outState, "web_app_tag_for_log_param", StringUtils.orDefault(logTag, ""));
            BundleUtils.putString(outState, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
            BundleUtils.putBoolean(outState, "web_app_need_token_param", needToken);
            BundleUtils.putBoolean(outState, "web_app_show_error_as_dialog_param", showErrorAsDialog);
            if (elementName != null) {
                BundleUtils.putString(outState, "web_app_element_name_param", elementName);
            }
            BundleUtils.putString(outState, "web_app_element_avatar_url_param", StringUtils.orDefault(elementAvatarUrl, ""));
            if (element != null) {
                String elementIds = String.format("%d:%d", element.getType(), element.getId());
                BundleUtils.putString(outState, "web_app_element_ids_param", elementIds);
            }
            BundleUtils.putBoolean(outState, "web_app_back_is_arrow_param", backIsArrow);
            BundleUtils.putBoolean(outState, "web_app_register_user_param", registerUser);
            BundleUtils.putBoolean(outState, "web_app_element_captions_like_in_activity", elementCaptionsLikeInActivity);
            BundleUtils.putBoolean(outState, "web_app_element_status_like_in_activity", elementStatusLikeInActivity);
            BundleUtils.putBoolean(outState, "web_app_open_in_app", openInApp);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each chain option takes its visibility from isSendOptionAllowed, so at most one of 10026 to
     * 10029 is shown. Collapsing comes from isOptionCollapsible and the enabled state from
     * isOptionAvailable. Other ids go to BaseActivity.
     */
    @Override
    public MenuItemInfo createMenuItem(int optionId) {
        MenuItemInfo res;

        switch (optionId) {
            case 10026:
            case 10027:
            case 10028:
            case 10029: {
                boolean visible = isSendOptionAllowed(optionId);
                boolean collapsible = isOptionCollapsible(optionId);
                boolean enabled = isOptionAvailable(optionId);
                boolean separation = false;
                boolean contextual = false;
                boolean showAsActionIfRoom = false;
                boolean elementOption = isElementOption(optionId);
                res = newMenuItem(optionId, visible, collapsible, enabled, null, null,
                        separation, contextual, showAsActionIfRoom, elementOption);
                break;
            }

            default:
                res = super.createMenuItem(optionId);
                break;
        }

        return res;
    }

    @Override
    public void addOptionIds(ArrayList<Integer> optionIds) {
        // A null list is ignored; otherwise the four chain options are appended in chain order.
        if (optionIds == null) {
            return;
        }

        optionIds.add(10026);
        optionIds.add(10027);
        optionIds.add(10028);
        optionIds.add(10029);
    }

    @Override
    public boolean isSendLogEnabled() {
        // False until the controller exists.
        boolean res = false;

        if (controller != null) {
            res = controller.isSendLogEnabled();
        }
        else {
            Logger.debug("appUrlController", "webAct.ownSendLog");
        }

        return res;
    }


    /**
     * Null strings print as "(null)", and a missing element prints as no_element.
     */
    @Override
    public String getDebugInfo() {
        String elementStr;
        if (element != null) {
            int elementType = element.getType();
            int elementId = element.getId();
            elementStr = String.format("element=%d:%d", elementType, elementId);
        }
        else {
            elementStr = "no_element";
        }
        return String.format("WebAppUrlActivity>appTitle=%s;startUrl=%s;needToken=%s;needShowErrorDialog=%s;appElementName=%s;appElementAvatarUrl=%s;element=%s;backIconClose=%s;registerUserActivity=%s;element_captions_like_in_activity=%s;element_status_like_in_activity=%s;",
                StringUtils.orDefault(title, "(null)"), StringUtils.orDefault(startUrl, "(null)"), String.valueOf(needToken), String.valueOf(showErrorAsDialog),
                StringUtils.orDefault(elementName, "(null)"), StringUtils.orDefault(elementAvatarUrl, "(null)"), elementStr, String.valueOf(backIsArrow),
                String.valueOf(registerUser), String.valueOf(elementCaptionsLikeInActivity), String.valueOf(elementStatusLikeInActivity));
    }

    /**
     * The controller gets the click first; BaseActivity handles it only when the controller is
     * missing or does not handle it.
     */
    @Override
    public boolean processOptionClick(int optionId) {
        boolean res = false;

        if (controller != null) {
            res = controller.processOptionClick(optionId);
        }
        else {
            Logger.debug("appUrlController", "webappurlactivity.processOptionClick");
        }

        if (!res) {
            res = super.processOptionClick(optionId);
        }

        return res;
    }
}
