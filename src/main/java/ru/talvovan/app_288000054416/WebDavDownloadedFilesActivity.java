/*
 * Shows a screen of downloaded files whose content is driven entirely by an
 * ElementRepresentationController. onCreate inflates the layout and hands the controller the views
 * for the totals, the delete-all row, the list and the empty-state caption. After that the
 * activity only sets the screen title from a string resource and forwards start, resume and
 * unhandled messages to the controller.
 */
package ru.talvovan.app_288000054416;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import controllers.ElementRepresentationController;

import app.badge.Logger;

import app.text.StringUtils;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate; null checks guard the calls that use it.
     */
    private ElementRepresentationController elementController;

    /**
     * Each refresh also calls the controller's onResume, so the controller is resumed on action
     * bar refreshes as well as on activity resume.
     */
    @Override
    public void refreshActionBar() {
        super.refreshActionBar();

        setActionBarTitle(StringUtils.getString(this, R.string.web_dav_downloaded_files_caption));

        if (elementController != null) elementController.onResume();
    }

    /**
     * BaseActivity handles the message first; the controller sees only messages the base class
     * leaves unhandled.
     */
    @Override
    public boolean handleMessage(Message message) {
        boolean res = super.handleMessage(message);
        if (!res) {
            if (elementController != null) {
                res = elementController.handleMessage(message);
            }
            else {
                Logger.debug("elementRepresentationController", "element.handleMessage");
            }
        }
        return res;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);
        View layout = inflater.inflate(R.layout.activity_webdav_downloaded_files_layout, null);
        setContentView(layout);

        // These views come from the layout set just above, so the lookups must follow
        // setContentView.
        LinearLayout webdavDownloadedFilesTotalLayout = findViewById(R.id.webdavDownloadedFilesTotalLayout);
        LinearLayout webdavDownloadedFilesListViewLayout = findViewById(R.id.webdavDownloadedFilesListViewLayout);
        LinearLayout webdavDownloadedFilesDeleteAllFilesLayout =  findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
        TextView webdavDownloadedFilesDeleteAllFilesCaption = findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);
        ListView webdavDownloadedFilesListView = findViewById(R.id.webdavDownloadedFilesListView);
        LinearLayout webdavDownloadedFilesNoItemsLayout = findViewById(R.id.webdavDownloadedFilesNoItemsLayout);
        LinearLayout webdavDownloadedFilesNoItemsCaptionLayout = findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
        TextView webdavDownloadedFilesNoItemsCaptionText = findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);

        elementController = new ElementRepresentationController(this);
        elementController.bindViews(webdavDownloadedFilesTotalLayout, webdavDownloadedFilesListViewLayout,
                webdavDownloadedFilesDeleteAllFilesLayout, webdavDownloadedFilesDeleteAllFilesCaption, webdavDownloadedFilesListView,
                webdavDownloadedFilesNoItemsLayout, webdavDownloadedFilesNoItemsCaptionLayout, webdavDownloadedFilesNoItemsCaptionText);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (elementController != null) {
            elementController.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (elementController != null) {
            elementController.onStart();
        }
    }

    @Override
    public String getDebugInfo() {
        return "WebDavDownloadedFilesActivity>main";
    }
}
