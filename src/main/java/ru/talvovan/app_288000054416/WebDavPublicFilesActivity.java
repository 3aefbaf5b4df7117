/*
 * Hosts a WebDAV file browser screen for one account. onCreate reads a start URL, a current URL, a
 * path history stack and an account index from a bundle. It finishes early when the feature is
 * off, the index is negative or the start URL can't be resolved, and otherwise hands all of them
 * plus the layout's views to a WebDavFilesPanel. After that the activity mostly forwards lifecycle
 * events, back presses, permission and activity results, and messages to that panel. saveState
 * writes the same four values back under the keys onCreate reads.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.about.WebDavFilesPanel;

import app.badge.Logger;

import app.text.StringUtils;

import app.badge.FeatureFlags;
import app.badge.BundleUtils;
import app.badge.PermissionUtils;

public class WebDavPublicFilesActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Stays null when onCreate finishes early, which is why most callbacks below check it before
     * use.
     */
    private WebDavFilesPanel controller;

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(controller != null){
            // On a configuration change only the panel's sort popup is updated here.
            controller.updateSortPopup();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results reach PermissionUtils together with the panel only while WebDAV is
        // enabled; otherwise only the base class sees them.
        if(FeatureFlags.isWebDavEnabled()) PermissionUtils.handleActivityResult(requestCode, resultCode, data, controller);
    }

    @Override
    public void onBackPressed() {
        boolean processed = false;
        if(controller != null){
            // A true result means the panel consumed the press; only false, or a missing panel,
            // lets the base class handle back.
            processed = controller.goBack();
        } else {
            Logger.warn("webDavPublicFilesController","webDavPublicFilesActivity.onBackPressed");
        }
        if(processed) return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        setContentView(inflater.inflate(R.layout.activity_webdav_public_files_layout, null));

        String startUrl = null;
        String currentUrl = null;
        java.util.Stack<String> pathHistory = null;
        int accountId = -1;
        // Where these values come from is decided by extras; a null bundle keeps the defaults, and
        // accountId -1 then makes the screen finish below.
        Bundle bundle = extras(savedInstanceState);
        if(bundle != null){
            startUrl = BundleUtils.getString(bundle,"WEBDAV_PUBLIC_FILES_START_URL", null);
            // currentUrl falls back to startUrl, so a bundle holding only a start URL opens at the
            // start folder.
            currentUrl= BundleUtils.getString(bundle,"WEBDAV_PUBLIC_FILES_CURRENT_URL", startUrl);
            // History travels as one joined string (see saveState) and is split back into a stack;
            // an empty string is the default.
            pathHistory = StringUtils.splitStack(BundleUtils.getString(bundle,"WEBDAV_PUBLIC_FILES_PAGES_HISTORY",""));

            accountId = BundleUtils.getInt(bundle,"WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
        }

        // These checks run after setContentView, so the layout is inflated even when the screen
        // finishes at once.
        if(!FeatureFlags.isWebDavEnabled()) { finish(); return; }
        if(accountId < 0) { finish(); return; }

        // Both URLs pass through resolveAccountPath with the account index; a null start URL ends
        // the screen, but a null current URL goes to the panel as is.
        startUrl = FeatureFlags.resolveAccountPath(startUrl, accountId);
        if(startUrl == null) { finish(); return; }
        currentUrl = FeatureFlags.resolveAccountPath(currentUrl, accountId);

        LinearLayout listTotalLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout listLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout upLayoutControl = (LinearLayout)findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout copyMoveControl = (LinearLayout)findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        android.widget.ListView listControl = (android.widget.ListView)findViewById(R.id.webdavPublicFilesListView);

        LinearLayout noItemsLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout noItemsCaptionTextLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView noItemsCaptionText = (TextView)findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView currentTabCaptionText = (TextView)findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView menuBtn = (ImageView)findViewById(R.id.webdavPublicFilesMenuBtn);

        LinearLayout noFilesLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout noFilesCaptionLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView noFilesCaptionText = (TextView)findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        android.widget.RelativeLayout uploadLayout = (android.widget.RelativeLayout)findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView uploadBtn = (ImageView)findViewById(R.id.webdavPublicFilesUploadFileImg);

        LinearLayout loadingLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView loadingImg = (ImageView)findViewById(R.id.webdavPublicFilesPreloaderImageView);

        String uid = FeatureFlags.getClientId();

        // bindViews must follow construction so the panel gets its list, empty-state, upload and
        // preloader views before any lifecycle callback reaches it.
        controller = new WebDavFilesPanel(this, uid, startUrl, currentUrl, pathHistory,
                null, null,
                -1, -1, -1);
        controller.bindViews(listTotalLayout, listLayout, upLayoutControl, copyMoveControl, listControl,
                noItemsLayout, noItemsCaptionTextLayout, noItemsCaptionText,
                currentTabCaptionText, menuBtn,
                noFilesLayout, noFilesCaptionLayout, noFilesCaptionText,
                uploadLayout, uploadBtn,
                loadingLayout, loadingImg);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onRefresh in onResume: the panel is reset on every pause and refreshed on
        // every resume.
        if(controller != null) controller.reset();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A permission result is consumed only when WebDAV is enabled and PermissionUtils reports
        // it handled; otherwise the base class receives it.
        if(FeatureFlags.isWebDavEnabled()
                && PermissionUtils.handlePermissionResult(requestCode, permissions, grantResults, this)
                )
                return;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(controller != null){
            controller.onRefresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(controller != null){
            // onStart calls the panel's onResume; invalidateActionBar calls it as well.
            controller.onResume();
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        if(bundle == null) return;

        String startUrl = null;
        String currentUrl = null;
        java.util.Stack<String> pathHistory = null;
        int accountId = -1;
        if(controller != null){
            startUrl = controller.rootUrl;
            currentUrl= controller.currentUrl;
            pathHistory = controller.pathHistory;

            // The account index is saved only once the panel reports loaded; before that -1 is
            // written, which onCreate treats as a reason to finish if it reads this bundle back.
            if(controller.loaded) accountId = controller.accountId;
        }

        // Null URLs are stored as empty strings; any exception while writing is swallowed, which
        // can leave the bundle partly filled.
        try {
            BundleUtils.putString(bundle,"WEBDAV_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl,""));
            BundleUtils.putString(bundle,"WEBDAV_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl,""));
            BundleUtils.putString(bundle,"WEBDAV_PUBLIC_FILES_PAGES_HISTORY",StringUtils.joinStack(pathHistory));

            BundleUtils.putInt(bundle, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", accountId);
        }catch(Exception ignored){
        }
    }

    @Override
    public String getDebugInfo() {
        String startUrl = null;
        String currentUrl = null;
        if(controller != null){
            startUrl = controller.rootUrl;
            currentUrl= controller.currentUrl;
        }
        // Nulls print as (null), e.g. WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);
        // when no panel exists.
        return String.format("WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;",StringUtils.orDefault(startUrl,"(null)"),StringUtils.orDefault(currentUrl,"(null)"));
    }

    @Override
    public void invalidateActionBar(){
        super.invalidateActionBar();
        setActionBarTitle(StringUtils.getString(this, R.string.web_dav_public_files_caption));
        if (controller != null) controller.onResume();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(super.handleMessage(msg)) return true;
        // The base class gets first chance at each message; the panel sees only those it declines,
        // and with no panel the message is reported unhandled.
        return (controller != null) ? controller.handleMessage(msg) : false;
    }
}
