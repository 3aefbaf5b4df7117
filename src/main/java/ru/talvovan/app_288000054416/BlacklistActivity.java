/*
 * Shows the blacklist screen by inflating its layout and handing the list, the clear-list row and
 * the empty-state views to a UserListController, which then owns the list. The activity keeps no
 * list state of its own. Messages go to the base class first and then to the controller. Lifecycle
 * callbacks call the base method first, then the controller, and only log when no controller
 * exists yet.
 */
package ru.talvovan.app_288000054416;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.about.UserListController;

import app.badge.Logger;

public class BlacklistActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate. Every callback below checks it for null and writes a debug log instead
     * when it is missing.
     */
    private UserListController userListController;

    /**
     * Sets up the toolbar
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        // The title is set before refreshActionBar so the refreshed bar shows it.
        setActionBarTitle("Черный список");

        refreshActionBar();
    }

    /**
     * Processes a message
     *
     * @param msg message
     */
    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; a true result means the controller never sees the
        // message.
        if (super.handleMessage(msg))
            return true;

        // The controller's answer is returned as is, even false, so the log below runs only when
        // there is no controller.
        if (userListController != null)
            return userListController.handleMessage(msg);

        Logger.debug("blacklistRepresentationController",
                "handleMessage");

        return false;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // call the base method
        super.onCreate(savedInstanceState);

        // Inflated with no parent; the view lookups below search this root directly.
        View activityView =
                BaseActivity.getInflater(this).inflate(
                        R.layout.activity_blacklist, null);


        setContentView(activityView);

        LinearLayout mainLayout =
                (LinearLayout)activityView.findViewById(R.id.activityBlacklistMainLayout);

        LinearLayout clearListLayout =
                (LinearLayout)activityView.findViewById(R.id.activityBlacklistMainClearListLayout);

        TextView clearListCaptionText =
                (TextView)activityView.findViewById(R.id.activityBlacklistMainClearListCaptionText);

        ListView usersListView =
                (ListView)activityView.findViewById(R.id.activityBlacklistUsersListView);

        LinearLayout noUsersTotalLayout =
                (LinearLayout)activityView.findViewById(R.id.activityBlacklistNoUsersTotalLayout);

        LinearLayout noUsersCaptionLayout =
                (LinearLayout)activityView.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView noUsersCaptionText =
                (TextView)activityView.findViewById(R.id.activityBlacklistNoUsersCaptionText);

        // Built only after all seven views are found. The arguments must stay in the order of
        // bindViews' parameters, or views get swapped.
        userListController = new UserListController(this);
        userListController.bindViews(
                mainLayout,
                clearListLayout,
                clearListCaptionText,
                usersListView,
                noUsersTotalLayout,
                noUsersCaptionLayout,
                noUsersCaptionText);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (userListController != null)
            userListController.onPause();
        else
            Logger.debug("blacklistRepresentationController",
                    "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (userListController != null)
            userListController.onResume();
        else
            Logger.debug("blacklistRepresentationController",
                    "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starting is forwarded as the controller's onResume, so on a usual launch that method
        // runs here and again from onResume.
        if (userListController != null)
            userListController.onResume();
        else
            Logger.debug("blacklistRepresentationController",
                    "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        if (userListController != null)
            userListController.onStop();
        else
            Logger.debug("blacklistRepresentationController",
                    "onStop");
    }

    /**
     * Nothing is written, so this activity keeps no blacklist state across recreation.
     */
    @Override
    public void saveState(Bundle outState) {}

    /**
     * Returns a string tag (a short string name) associated with
     * this activity
     * @return a string tag
     */
    @Override
    public String getDebugInfo() {
        return "BlacklistActivity";
    }
}
