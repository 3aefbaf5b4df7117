/*
 * Shows the screen for adding channels and searching forums. It inflates the layout and hands
 * every view to a ManageForumsController, which drives the lists, the search and the preloader.
 * The activity itself only forwards loading state and unhandled handler messages to that
 * controller. When the controller's add-channel callback fires, it opens WebAppUrlActivity on the
 * new-channel page. The forwarding methods do nothing useful until onCreate has created the
 * controller, since both check it for null.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.about.ManageForumsController;

import app.badge.Logger;

import app.badge.ApiUrls;
import app.badge.BundleUtils;
import app.badge.ViewUtils;

public class ManageForumsActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Created in onCreate and null before that; the forwarding methods allow for the null case.
     */
    private ManageForumsController representation;

    // ===== Методы BaseActivity =====

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("Добавить канал");
        refreshActionBar();
    }

    @Override
    public void setPreloaderVisible(boolean loading) {
        // Loading state is shown by the controller's preloader views rather than by BaseActivity.
        if (representation != null) {
            representation.setLoading(loading);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // BaseActivity gets the first chance at each message, and only the messages it declines
        // reach the controller. With no controller, the message is logged and reported as
        // unhandled.
        if (super.handleMessage(msg)) {
            return true;
        } else if (representation != null) {
            return representation.handleControllerMessage(msg);
        } else {
            Logger.warn("manageForumsRepresentationController", "handleMessage");
            return false;
        }
    }

    // ===== /Методы BaseActivity =====

    @Override
    public String getDebugInfo() {
        return "ManageForumsActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);
        // Inflated with no parent and kept as contentView, so the later lookups can search it
        // directly.
        View contentView = inflater.inflate(R.layout.activity_manage_forums, null);
        setContentView(contentView);

        LinearLayout addChannelButtonLayout =
                findViewById(R.id.manageForumsAddBtnLayout);

        TextView addChannelButtonPlusIcon =
                findViewById(R.id.manageForumsAddBtnPlusText);
        TextView addChannelButtonCaption =
                findViewById(R.id.manageForumsAddBtnCaptionText);

        ListView availableForumsListView =
                findViewById(R.id.manageForumsAvailableForumsListView);
        ListView currentForumsListView =
                findViewById(R.id.manageForumsCurrentSearchListView);

        LinearLayout nothingAvailableLayout =
                contentView.findViewById(R.id.manageForumsNothingAvailableLayout);
        LinearLayout nothingAvailableCaptionLayout =
                contentView.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
        TextView nothingAvailableCaption =
                contentView.findViewById(R.id.manageForumsNothingAvailableCaption);

        LinearLayout searchButtonLayout =
                contentView.findViewById(R.id.manageForumsBtnSearch);
        ImageView searchButtonIcon =
                contentView.findViewById(R.id.manageForumsImgSearch);
        EditText searchTextEditText =
                contentView.findViewById(R.id.manageForumsSearchText);
        ImageView clearSearchTextImageView =
                contentView.findViewById(R.id.manageForumsSearchTextClearImage);

        LinearLayout preloaderLayout =
                contentView.findViewById(R.id.manageForumsActivityPreloaderLayout);
        ImageView preloaderImageView =
                contentView.findViewById(R.id.manageForumsActivityPreloaderImageView);

        ViewUtils.prepareView(addChannelButtonPlusIcon);
        ViewUtils.prepareView(addChannelButtonCaption);
        ViewUtils.prepareView(nothingAvailableCaption);
        ViewUtils.prepareView(searchTextEditText);

        // The callback builds and starts the intent that opens the new-channel web page.
        representation =
                new ManageForumsController(this,
                        new ManageForumsController.AddChannelListener() {
                            @Override
                            public void onAddChannel() {
                                // The new-channel address goes through the same prepareUrl step as
                                // the other server links before the web screen gets it.
                                String url = ApiUrls.prepareUrl(ApiUrls.getNewChannelUrl());

                                Intent intent = new Intent(ManageForumsActivity.this, WebAppUrlActivity.class);
                                BundleUtils.putString(intent, "web_app_title_param", "Создать новый канал");
                                BundleUtils.putString(intent, "web_app_start_url_param", url);
                                BundleUtils.putString(intent, "web_app_tag_for_log_param", "WEBNEWCHANNEL");
                                // The web screen gets an empty own-urls value, no token, inline
                                // errors and an arrow back button. The back flag is passed as the
                                // string "true", not as a boolean.
                                BundleUtils.putString(intent, "web_app_own_urls_param", "");
                                BundleUtils.putBoolean(intent, "web_app_need_token_param", false);
                                BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", false);
                                BundleUtils.putString(intent, "web_app_back_is_arrow_param", "true");

                                // The last argument is a label passed to startActivitySafe
                                // together with the intent.
                                startActivitySafe(ManageForumsActivity.this, intent, "mfa:onAddNewClick>createNewChannel");

                            }
                        });

        // Several arguments share the same view types, so the order here must match the parameter
        // order of bind exactly.
        representation.bind(
                addChannelButtonLayout,
                addChannelButtonPlusIcon,
                addChannelButtonCaption,
                availableForumsListView,
                currentForumsListView,
                searchTextEditText,
                clearSearchTextImageView,
                nothingAvailableLayout,
                nothingAvailableCaption,
                nothingAvailableCaptionLayout,
                searchButtonLayout,
                searchButtonIcon,
                preloaderLayout,
                preloaderImageView
        );
    }

    // ===== Реализация OnClickListener =====

    @Override
    public void onClick(View v) {
    }
    // ===== /Реализация OnClickListener =====
}
