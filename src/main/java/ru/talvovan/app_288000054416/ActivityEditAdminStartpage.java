/*
 * Hosts the administrator's start-page editor. onCreate looks up every field, caption and
 * container of the form. It passes them, with the activity, to an EditAdminStartpageController
 * that holds the editing logic. The activity also swaps the default action bar for a custom title
 * bar. It routes the back icon, back presses, resume, activity results, permission results,
 * configuration changes and messages to that controller. Each route checks that the controller
 * exists and logs through Logger.logMissing when it does not.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.EditAdminStartpageController;
import app.about.ScreenUtils;

import app.badge.Logger;

import app.badge.ViewUtils;
import app.badge.ResourceUtils;

public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate after all views are found. Every handler below depends on it, and each
     * one logs when it is still null.
     */
    private EditAdminStartpageController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_admin_startpage);

        // findViewById returns null for an id missing from the layout. No result is checked here,
        // so a missing id reaches the controller as null.
        ScrollView scrollView = (ScrollView)findViewById(R.id.activityEditAdminStartpageScrollView);
        LinearLayout totalLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageTotalLayout);
        LinearLayout editLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditLayout);
        ImageView appIconImage = (ImageView)findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
        TextView infoCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
        LinearLayout infoLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
        EditText infoEdit = (EditText)findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
        LinearLayout pageNameLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
        TextView pageNameCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
        LinearLayout pageNameEditLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
        EditText pageNameEdit = (EditText)findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        LinearLayout availableLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
        CheckBox availableForAndroidCheckBox = (CheckBox)findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
        CheckBox availableForIOSCheckBox = (CheckBox)findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
        CheckBox useHomePageCheckBox = (CheckBox)findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
        LinearLayout homepageTypeLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditHomepageType);
        TextView homepageTypeCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
        RadioGroup homepageTypeRadioGroup = (RadioGroup)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
        RadioButton standardRadioButton = (RadioButton)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
        RadioButton urlRadioButton = (RadioButton)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
        LinearLayout urlLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
        TextView urlCaption = (TextView)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
        LinearLayout urlEditLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
        EditText urlEdit = (EditText)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
        RadioButton applicationRadioButton = (RadioButton)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
        LinearLayout applicationLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
        TextView applicationCaption = (TextView)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
        LinearLayout applicationSpinnerLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
        Spinner applicationSpinner = (Spinner)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        ImageView applicationSpinnerImage = (ImageView)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
        LinearLayout startTabLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditStartTab);
        TextView startTabCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
        LinearLayout startTabSpinnerLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
        Spinner startTabSpinner = (Spinner)findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
        ImageView startTabSpinnerImage = (ImageView)findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);
        LinearLayout backgroundImageLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
        TextView backgroundImageCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
        LinearLayout backgroundImageBtnLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
        TextView backgroundImageBtnText = (TextView)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
        LinearLayout backgroundImageCancelBtnLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
        ImageView backgroundImageCancelBtnImage = (ImageView)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);
        LinearLayout fontColorLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
        TextView fontColorCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
        LinearLayout fontColorBtnLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
        TextView fontColorBtnText = (TextView)findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
        LinearLayout linksLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        LinearLayout addLinkLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
        LinearLayout addLinkBtnLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
        TextView addLinkBtnText = (TextView)findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);

        // attachViews takes the activity first and then the views in a fixed order. Many arguments
        // share a type, such as LinearLayout, TextView or EditText. Swapping two of the same type
        // still compiles but wires the controller to the wrong widgets, so the order must match
        // the controller's parameter list.
        controller = new EditAdminStartpageController();
        controller.attachViews(this, scrollView, totalLayout, editLayout, appIconImage, infoCaptionText, infoLayout, infoEdit, pageNameLayout, pageNameCaptionText,
                pageNameEditLayout, pageNameEdit, availableLayout, availableForAndroidCheckBox, availableForIOSCheckBox, useHomePageCheckBox, homepageTypeLayout,
                homepageTypeCaptionText, homepageTypeRadioGroup, standardRadioButton, urlRadioButton, urlLayout, urlCaption, urlEditLayout, urlEdit,
                applicationRadioButton, applicationLayout, applicationCaption, applicationSpinnerLayout, applicationSpinner, applicationSpinnerImage,
                startTabLayout, startTabCaptionText, startTabSpinnerLayout, startTabSpinner, startTabSpinnerImage, backgroundImageLayout, backgroundImageCaptionText,
                backgroundImageBtnLayout, backgroundImageBtnText, backgroundImageCancelBtnLayout, backgroundImageCancelBtnImage, fontColorLayout,
                fontColorCaptionText, fontColorBtnLayout, fontColorBtnText, linksLayout, addLinkLayout, addLinkBtnLayout, addLinkBtnText);
    }

    @Override
    public void onBackIconClick()
    {
        if (controller != null)
            controller.handleBackIconClick();
        else
            Logger.logMissing("editAdminStartpageController", "onBackIconClick");
    }

    @Override
    public void invalidateActionBar()
    {
        // The base class sets up the action bar first. The custom bar is built only when the
        // action bar is enabled.
        super.invalidateActionBar();

        if (!isActionBarDisabled())
        {
            // All three base-class views must exist. If any is null, the bar is only flagged as
            // customized and relaid out below.
            if (defaultActionBarView != null && customActionBarLayout != null && actionBarContainer != null)
            {
                // The default view is hidden and the custom container emptied before inflating.
                // Without the removeAllViews call, each invalidation would stack another copy of
                // the bar.
                defaultActionBarView.setVisibility(View.GONE);
                customActionBarLayout.removeAllViews();
                LayoutInflater inflater = BaseActivity.getInflater(this);
                View activityAppBar = inflater.inflate(R.layout.msg_form_action_bar_layout, null);

                // The back button is hidden, though its icon is still replaced, so making it
                // visible later would show that icon.
                ImageButton backButton = (ImageButton) activityAppBar.findViewById(R.id.AppBarBackBtn);
                backButton.setVisibility(View.GONE);
                backButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));

                // The photo's parent container is hidden, not just the image, so its space is
                // freed too. The instanceof check is needed because getParent returns a
                // ViewParent, which is not always a View.
                ImageView back_button = (ImageView) activityAppBar.findViewById(R.id.AppBarUserPhoto);
                if (back_button != null) {
                    ViewParent parent = back_button.getParent();
                    if (parent != null && parent instanceof View) {
                        View parentView = (View) parent;
                        parentView.setVisibility(View.GONE);
                    }
                }

                TextView titleView = (TextView) activityAppBar.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(titleView, this);
                ViewUtils.applyStyle(titleView, ScreenUtils.getTitleAppearance());
                // Passing the current typeface keeps the font family applied above and only adds
                // bold.
                titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);

                // The title and the subtitle below are literal strings, not string resources, so
                // they do not change with the device locale.
                String textView = "Настройки";

                titleView.setText(textView);

                titleView = (TextView) activityAppBar.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(titleView, this);
                ViewUtils.applyStyle(titleView, ScreenUtils.getSubtitleAppearance());
                // Both paddings are 5 dp in pixels. The container gets 5 dp on each side, and the
                // custom layout gets paddingLeft * 2, which is 10 dp, on its leading edge.
                int paddingLeft = ViewUtils.dpToPx(5, this);
                int paddingRight = ViewUtils.dpToPx(5, this);
                textView = "Домашняя страница";

                titleView.setText(textView);
                actionBarContainer.setPadding(paddingLeft, 0, paddingRight, 0);
                customActionBarLayout.addView(activityAppBar);
                customActionBarLayout.setVisibility(View.VISIBLE);
                customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                customActionBarLayout.setPadding(paddingLeft * 2, 0, 0, 0);

            }
            // The bar is flagged as customized whenever it is enabled, even when the base views
            // were missing and nothing was inflated.
            setActionBarCustomized(true);
        }
        // Layout and redraw are requested whether or not the bar was rebuilt, so visibility or
        // content changes take effect.
        if (customActionBarLayout != null)
        {
            customActionBarLayout.requestLayout();
            customActionBarLayout.invalidate();
        }
    }

    @Override
    public void onResume()
    {
        // The controller sees the resume only after the base class has handled it.
        super.onResume();
        if (controller != null)
            controller.handleResume();
        else
            Logger.logMissing("editAdminStartpageController", "editadminstartpage.onResume");
    }

    @Override
    public void onBackPressed()
    {
        // A true result from the controller consumes the back press. If it returns false, or there
        // is no controller, the default back behavior runs.
        if (controller != null)
        {
            if (controller.handleBackPressed())
                return;
        }
        else
            Logger.logMissing("editAdminStartpageController", "editadminstartpage.handleBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result goes only to the controller; the base implementation is not called here.
        if (controller != null)
            controller.handleActivityResult(requestCode, resultCode, data);
        else
            Logger.logMissing("editAdminStartpageController", "editadminstartpage.onActivityResult");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Permission results likewise go only to the controller; the base implementation is not
        // called.
        if (controller != null)
            controller.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        else
            Logger.logMissing("editAdminStartpageController", "editadminstartpage.onRequestPermissionsResult");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The base class applies the new configuration first. The controller then updates the form
        // with no arguments and reads whatever state it needs itself.
        super.onConfigurationChanged(newConfig);
        if (controller != null)
            controller.handleConfigurationChanged();
        else
            Logger.logMissing("editAdminStartpageController", "editadminstartpage.onConfigurationChanged");
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public String getDebugInfo()
    {
        return "ActivityEditAdminStartpage";
    }

    public static String getScreenName()
    {
        // A fixed identifier, static so it can be read without an instance; getScreenId returns
        // the same value.
        return "main:editadminstartpage";
    }


    @Override
    public void onClick(View v) {

    }

    public String getScreenId()
    {
        return getScreenName();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class gets the first chance at the message; only messages it leaves unhandled
        // reach the controller. Returning false without a controller marks the message as not
        // handled.
        if (super.handleMessage(msg))
            return true;

        if (controller != null)
            return controller.handleMessage(msg);

        Logger.logMissing("editAdminStartpageController", "editadminstartpage.handleMessage");
        return false;
    }
}
