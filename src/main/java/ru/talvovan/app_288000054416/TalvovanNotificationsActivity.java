/*
 * Shows talvovan notifications in a ViewPager2 with tabs, with a TalvovanNotificationsController
 * doing the work. onCreate reads the notification type, the pager history and an optional
 * notification id from the extras. It builds the controller with callbacks for opening pages,
 * getting the fragment manager and reading the screen width, then attaches the pager and tabs and
 * starts it. It opens one notification when the id is non-negative. Messages, back presses,
 * configuration changes, new intents and state saving go to the controller, with a log or minimal
 * fallback while it is null.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.about.TalvovanNotificationsController;

import elements.ElementCodec;

import app.callbacks.ActivityCallback;

import app.badge.Logger;

import app.text.StringUtils;

import app.badge.BundleUtils;

import ru.talvovan.app_288000054416.utils.VerticalViewPager;

public class TalvovanNotificationsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate; the callbacks below check it for null before use.
     */
    public TalvovanNotificationsController controller;

    // created lazily on first request
    FragmentManager fragmentManager = null;

    /**
     * Set in onCreate; goToPreviousPage does nothing while it is null.
     */
    private ViewPager2 viewPager = null;

    /**
     * These defaults stay when no extras arrive; a notificationId of -1 means no notification is
     * opened.
     */
    private String notificationType = "";
    private String pagerHistory = "";
    private int notificationId = -1;

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        setActionBarTitle(StringUtils.getString(this, R.string.action_talvovan_notifications_name));

        refreshActionBar();
    }

    @Override
    public void goToPreviousPage() {
        if (viewPager != null) {
            // tempPagerPosition keeps the starting page so the pager can be returned to it.
            int pagerPosition = viewPager.getCurrentItem();
            final int tempPagerPosition = pagerPosition;

            // Example: from page 3 the pager jumps to 2 and back to 3; from page 0 the clamp keeps
            // 0, so both calls target page 0.
            pagerPosition--;
            if (pagerPosition < 0)
                pagerPosition = 0;

            // Both moves skip smooth scrolling, so the pager ends on the page it started on.
            viewPager.setCurrentItem(pagerPosition, false);
            viewPager.setCurrentItem(tempPagerPosition, false);

            if (controller != null) {
                // Pages are refreshed only when a real jump happened, that is, when the start
                // position was above 0.
                if (pagerPosition != tempPagerPosition)
                    controller.refreshPages();
            }
        }
    }

    /**
     * Processes a message
     *
     * @param msg message
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;

        if (controller != null)
            return controller.handleMessage(msg);

        Logger.debug("talvovanNotificationsRepresentationController",
                "handleMessage");

        return false;
    }

    @Override
    public void onBackPressed() {
        // The controller may consume the back press; the default back action runs only with no
        // controller or when it returns false.
        if (controller == null || !controller.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Called when the current device configuration changes
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (controller != null)
            controller.onConfigurationChanged();
        else
            Logger.debug("talvovanNotificationsRepresentationController",
                    "onConfigurationChanged");
    }

    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // call the base method
        super.onCreate(savedInstanceState);

        View activityView = BaseActivity.getInflater(this).inflate(R.layout.activity_talvovan_notifications_pager, null);

        // type of notifications
        notificationType = "";
        pagerHistory = "";

        // When this is null, the defaults set just above remain.
        Bundle arguments = extras(savedInstanceState);

        if (arguments != null) {
            // These keys must match the ones used by whoever fills the bundle. The history key is
            // upper case, unlike the other two.
            notificationType = BundleUtils.getString(arguments, "talvovan_notification_type", "");
            pagerHistory = BundleUtils.getString(arguments, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
            notificationId = BundleUtils.getInt(arguments, "talvovan_notification_id", -1);
        }

        viewPager = null;
        viewPager = (ViewPager2) activityView.findViewById(R.id.talvovanNotificationsViewPager);
        VerticalViewPager.configure(viewPager);

        TabLayout tabLayout = (TabLayout) activityView.findViewById(R.id.talvovanNotificationsTabLayout);


        // The content id, the page-opening callback and both providers are fixed here for the
        // controller's lifetime.
        controller = new TalvovanNotificationsController(
                this,
                notificationType,
                pagerHistory,
                R.id.talvovanNotificationsContent,
                new ActivityCallback() {
                    @Override
                    public void onElementSelected(
                            ElementCodec element,
                            int resultCode)
                    {
                        // Forwards the selected element and result code unchanged.
                        openPage(
                                element,
                                resultCode);
                    }
                },
                new TalvovanNotificationsController.FragmentManagerProvider() {
                    @Override
                    public FragmentManager getFragmentManager() {
                        // Looked up once, then cached in the field, so later calls return the same
                        // reference.
                        if (fragmentManager == null)
                            fragmentManager =
                                    getSupportFragmentManager();

                        return fragmentManager;
                    }
                },
                new TalvovanNotificationsController.WidthProvider() {
                    @Override
                    public int getWidth() {
                        // Read on every call, so the value follows the current screen size, for
                        // example after rotation.
                        return getScreenSize().x;
                    }
                });

        // The first five view slots are null; only the pager and the tab layout are handed over.
        controller.attachViews(null,
                               null,
                               null,
                               null,
                               null,
                               viewPager,
                               tabLayout);

        // The controller is started before any notification is opened. With the default id of -1,
        // none is opened.
        controller.start();             // start the controller
        if (notificationId >= 0)
            controller.openNotification(notificationId);

        // and set the layout
        setContentView(activityView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // onCreate does not run again for a new intent, so its extras reach only the controller;
        // the type and id fields here are not updated.
        if (controller != null)
            controller.onNewIntent(intent);
        else
            Logger.debug("talvovanNotificationsRepresentationController",
                    "onNewIntent");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void saveState(Bundle outState) {
        // A null bundle is ignored and nothing is saved.
        if (outState == null)
            return;

        // Any exception while saving is swallowed, so saving never fails outward. With no
        // controller, only the type is stored, under the same key onCreate reads.
        try {
            if (controller != null)
                controller.saveState(outState);
            else
                BundleUtils.putString(outState, "talvovan_notification_type",
                        StringUtils.orDefault(notificationType, ""));
        }
        catch(Exception error) { }
    }

    /**
     * Returns a string tag (a short string name) associated with
     * this activity
     *
     * @return a string tag
     */
    @Override
    public String getDebugInfo() {
        // With no controller the suffix is built from "no_info", for example
        // "TalvovanNotificationsActivity>no_info".
        return String.format(
                "TalvovanNotificationsActivity>%s",
                StringUtils.orDefault((controller != null)
                        ? controller.getStateInfo()
                        : "no_info", "(null)"));
    }

    @Override
    public boolean processOptionClick(int actionId) {
        // Case 5 and every other id both go to the base class, so all action ids get the base
        // result.
        switch (actionId) {
            case 5: {
                return super.processOptionClick(actionId);
            }
        }

        return super.processOptionClick(actionId);
    }
}
