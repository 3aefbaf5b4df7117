/*
 * Screen for adding a service: onCreate inflates the layout, looks up the list, search,
 * empty-state and preloader views, and hands them all to one controller that drives the screen.
 * Preloader toggling and any message the base class does not consume are forwarded to that
 * controller. The controller exists only after onCreate, so before then setPreloaderVisible does
 * nothing and handleMessage logs and returns false.
 */
package ru.talvovan.app_288000054416;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.about.AddApplicationsRepresentationController;
import app.badge.Logger;
import app.badge.ViewUtils;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set once in onCreate and null until then, which is why every forwarding method checks it
	 * first.
	 */
	private AddApplicationsRepresentationController controller;

	@Override
	public void invalidateActionBar() {
		// The base setup runs first, so this screen's title and back navigation are applied on top
		// of it.
		super.invalidateActionBar();
		setActionBarTitle("Добавить сервис");
		enableBackNavigation();
	}

	@Override
	public void setPreloaderVisible(final boolean visible) {
		if (controller != null)
			controller.setPreloaderVisible(visible);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getInflater(this);
		// The inflated tree is kept in a local so the empty-state and preloader views can be
		// looked up on it directly; the same tree is then set as the activity content.
		View contentView = inflater.inflate(R.layout.activity_add_application, null);
		setContentView(contentView);

		ListView availableAppsListView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
		ListView currentSearchListView = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);
		LinearLayout btnSearch = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
		ImageView imgSearch = (ImageView) findViewById(R.id.addApplicationImgSearch);
		EditText searchInput = (EditText) findViewById(R.id.addApplicationSearchText);
		ImageView searchTextClearImage = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);
		ViewUtils.prepareView(searchInput);

		LinearLayout nothingAvailableLayout = (LinearLayout) contentView.findViewById(R.id.addApplicationNothingAvailableLayout);
		LinearLayout nothingAvailableCaptionLayout = (LinearLayout) contentView.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);
		TextView nothingAvailableCaption = (TextView) contentView.findViewById(R.id.addApplicationNothingAvailableCaption);

		LinearLayout activityPreloaderLayout = (LinearLayout) contentView.findViewById(R.id.addApplicationActivityPreloaderLayout);
		ImageView activityImagePrealoder = (ImageView) contentView.findViewById(R.id.addApplicationActivityPreloaderImageView);
		ViewUtils.prepareView(nothingAvailableCaption);
		controller = new AddApplicationsRepresentationController(this);
		// Arguments are matched to bindViews by position, and several share a type, so swapping
		// two of them would still compile but bind the wrong views.
		controller.bindViews(availableAppsListView, currentSearchListView, nothingAvailableLayout, nothingAvailableCaption, searchInput, searchTextClearImage, btnSearch, imgSearch, nothingAvailableCaptionLayout, activityPreloaderLayout, activityImagePrealoder);
	}


	@Override
	public void onClick(View v) {

	}

	@Override
	public String getDebugInfo() {
		return "AddApplicationActivity";
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class sees every message first; one it handles never reaches the controller.
		if (super.handleMessage(msg))
			return true;
		if (controller != null)
			return controller.handleMessage(msg);
		// Controller is not created yet: report the missing object
		Logger.logMissing("addApplicationsRepresentationController", "handleMessage");
		// Returning false reports the message as unhandled to the caller.
		return false;
	}
}
