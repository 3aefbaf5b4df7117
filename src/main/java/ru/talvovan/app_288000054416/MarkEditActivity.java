/*
 * Hosts the screen for editing one mark. onCreate reads the mark's identifiers, flag, reminder,
 * text and folder from an extras bundle into fields, builds a MarkEditView controller from those
 * values plus callbacks, binds the form views to it and opens the passed search text. Most later
 * lifecycle, keyboard, menu, message, permission and back-button hooks forward to that controller;
 * when it is null they log a warning and either fall back to the base class or do nothing. The
 * four option ids from addOptionIds take their visibility, grouping and icons from the helper
 * methods, which build on isOptionVisible. saveState writes the fields back under the same keys
 * onCreate reads.
 */
package ru.talvovan.app_288000054416;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.MarkEditView;
import app.about.ScreenUtils;

import app.badge.BundleUtils;
import app.badge.ViewUtils;

import elements.ElementCodec;
import app.core.ElementId;

import app.tabs.PointProvider;

import app.badge.Logger;

import app.text.StringUtils;

import java.util.ArrayList;

import ru.talvovan.app_288000054416.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054416.utils.FlowLayout;

public class MarkEditActivity extends BaseActivity implements View.OnClickListener  {

	/**
	 * Built once in onCreate. Every forwarding method checks it for null and logs a warning when
	 * it is missing.
	 */
	private MarkEditView markController;
	
	
	/**
	 * The fields below mirror the extras keys one to one and are what saveState writes back. -1
	 * stands for an unset id; 0 is the default flag, reminder and modify date. This id stays -1
	 * without extras, giving the tracking name "mark=-1".
	 */
	private int markIncrementId = -1;

	private int markSerId = -1;
	
	private int markNumId = -1;
	
	/**
	 * markElementFirst holds the decoded element's kind and markElementSecond its id. saveState
	 * re-encodes them in that order, first then second.
	 */
	private int markElementSecond = -1;
	
	private int markElementFirst = -1;

	private int markFolderId = -1;
	
	private int markFlag = 0;
	
	private int markReminder = 0;
	
	/**
	 * Null only when onCreate gets no extras. With extras, a missing key yields "" instead, and
	 * saveState writes null as "".
	 */
	private String markPeriodicReminder = null;
	
	/**
	 * Unlike the other fields, onCreate does not reset this before reading extras, so without
	 * extras it keeps its prior value (0 on a new instance).
	 */
	private int markDateModify = 0;
	
	private String markText = "";
	
	

	
	
	/**
	 * Builds the tag used as the tracking name, e.g. id 42 gives "mark=42".
	 */
	public static String formatMarkTag(int markIncrId) {
		return String.format("mark=%d", markIncrId);
	}

	@Override
	public String getTrackingName() { 
		return formatMarkTag(markIncrementId);
	}	
	
	@Override
	public void refreshActionBar() {		
		super.refreshActionBar();
		
		// The custom title is built only when the action bar is enabled and the default view and
		// both containers exist. Otherwise only the label refresh and relayout at the end run.
		if (!isActionBarDisabled()) {
			View tmpContainerLayout = defaultActionBarView;
			if (tmpContainerLayout != null) {
				if (customActionBarLayout != null && actionBarContainer != null) {

					// Replace the default title with the mark action bar layout
					tmpContainerLayout.setVisibility(View.GONE);
					// Cleared first so that repeated calls do not stack a second title layout in
					// the container.
					customActionBarLayout.removeAllViews();

					LayoutInflater slf = getInflater(this);
					View ttlLay = slf.inflate(R.layout.msg_form_action_bar_layout,
							null);		
					
					LinearLayout clickableLayout = (LinearLayout)ttlLay.findViewById(R.id.AppBarUserClickableLayout);
					LinearLayout leftLayout = (LinearLayout)ttlLay.findViewById(R.id.AppBarUserLeftLayout);
					LinearLayout rightLayout = (LinearLayout)ttlLay.findViewById(R.id.AppBarUserRightLayout);		
					
					ImageButton btnBack = (ImageButton)ttlLay.findViewById(R.id.AppBarBackBtn);
					// Back button and typing animation are hidden in this title. The photo, status
					// and alarm images are looked up but left as inflated.
					btnBack.setVisibility(View.GONE);
					
					ImageView imgUser = (ImageView)ttlLay.findViewById(R.id.AppBarUserPhoto);
					ImageView imgUserStatus = (ImageView)ttlLay.findViewById(R.id.AppBarUserStatus);
					ImageView imgAlarm = (ImageView)ttlLay.findViewById(R.id.AppBarUserAlarmAnimation);
					ImageView imgTyping = (ImageView)ttlLay.findViewById(R.id.AppBarUserTypingAnimation);			
					
					imgTyping.setVisibility(View.GONE);
				
					TextView tvNm = (TextView)ttlLay.findViewById(R.id.AppBarUserName);
					
					ViewUtils.applyFont(tvNm, this);
					ViewUtils.setTextColor(tvNm, ScreenUtils.getPrimaryColor());
					tvNm.setTypeface(tvNm.getTypeface(), Typeface.BOLD);
					// The name's click listener is removed, as is clickableLayout's below, so the
					// title does not react to taps here.
					tvNm.setOnClickListener(null);				
						
					TextView tvExStatus = (TextView)ttlLay.findViewById(R.id.AppBarUserExStatus);
					
					ViewUtils.applyFont(tvExStatus, this);
					ViewUtils.setTextColor(tvExStatus, ScreenUtils.getSecondaryColor());

					// Both paddings are 5dp. They pad the action bar container left and right,
					// while the custom layout gets only the left one.
					int lptPad = ViewUtils.dpToPx(5, this);
					int lpbPad = ViewUtils.dpToPx(5, this);
					
					
					actionBarContainer.setPadding(lptPad, 0, lpbPad, 0);	

					if (clickableLayout != null) {
						clickableLayout.setOnClickListener(null);
					}
					
					if (leftLayout != null) {
						leftLayout.setVisibility(View.GONE);
					}

					if (rightLayout != null) {
						rightLayout.setVisibility(View.GONE);
					}
					
					
					customActionBarLayout.addView(ttlLay);
					customActionBarLayout.setVisibility(View.VISIBLE); 	
					customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
					customActionBarLayout.setPadding(lptPad, 0, 0, 0);

					
					// Hands the two title TextViews to the controller so updateLabels can fill
					// them. updateLabels runs again below, so on this path the labels refresh
					// twice.
					if (markController != null) {
						markController.setTitleViews(tvNm, tvExStatus);
						markController.setLinkEnabled(true);
						markController.updateLabels();
					} else {
						Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - init");
					}
				}	
			}		
			
			// Set whenever the action bar is enabled, even if the views needed to build the title
			// were missing.
			setActionBarCustomized(true);
		}
		
		if (markController != null) {
			markController.updateLabels();
		} else {
			Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
		}		
		
		// Forces a re-measure and redraw so the new or updated title shows.
		if (customActionBarLayout != null) {
			customActionBarLayout.requestLayout();
			customActionBarLayout.invalidate();
		}		
	}

	/**
	 * Runs the platform back behavior, skipping the controller-driven onBackPressed override.
	 * FinishCallback in onCreate calls it so the controller can end the screen this way.
	 */
	public void onBackPressedDefault() {
		super.onBackPressed();
	}
	
	/**
	 * An item that is not visible is never enabled. 10022, 10024 and 10025 are enabled whenever
	 * visible; 10023 only when visible and 10022 is not, so with both visible 10023 is disabled.
	 */
	public boolean isActionEnabled(int itemId) {
		boolean res = isOptionVisible(itemId);
		if (!res) {
			return false;
		}
		
		switch (itemId) {
		case 10022: return true;
		case 10023: return !isOptionVisible(10022);
		case 10024: return true;
		case 10025: return true;
		default: return false;
		}
	}

	/**
	 * 10022 becomes the main button exactly when 10023 is visible; no other id is ever main.
	 */
	public boolean isOptionSelected(int itemId) {
		switch (itemId) {
		case 10022: return isOptionVisible(10023);
		default: return false;
		}
	}

	/**
	 * No id is checked, so createMenuItem always uses the item's own icon and never the tick.
	 */
	public boolean isOptionChecked(int itemId) {
		switch (itemId) {
		default: return false;
		}
	}
	
	/**
	 * 10023 is grouped when 10022 is visible, mirroring isOptionSelected, where 10022 is main when
	 * 10023 is visible.
	 */
	public boolean isGroupOptionChecked(int itemId) {
		switch (itemId) {
		case 10023: return isOptionVisible(10022);

			
		default: return false;
		}
	}
	
	@Override
	public String getFragmentTitle(ElementId rvsid) {
		if (markController != null) {
			return markController.getAttachmentsFor(rvsid);
		} else {
			Logger.warn("markRepresentationController", "getInfoForRVSID");
			return "";
		}
	}
	
	@Override
	public void onKeyboardHidden(int keyboardHeight) {
		super.onKeyboardHidden(keyboardHeight);
		
		if (markController != null) {
			markController.onTrimMemory(keyboardHeight);			
		} else {
			Logger.warn("markRepresentationController", "beforeKeyboardHide");
		}	
	}
	
	@Override
	public void onKeyboardShown(int keyboardHeight) {
		super.onKeyboardShown(keyboardHeight);
		
		if (markController != null) {
			markController.onVisibilityChange(keyboardHeight);			
		} else {
			Logger.warn("markRepresentationController", "beforeKeyboardShow");
		}			
	}
	
	@Override
	public boolean postToController(Runnable r) {
		if (markController != null) {
			return markController.saveThen(r);
		} else {
			return super.postToController(r);
		}
	}
	
	@Override
	public String getOptionCaption(int itemId) {
		if (markController != null) {
			String sres = markController.getMenuTitle(itemId);
			if (sres != null) {
				return sres;
			}
		} else {
			Logger.warn("markRepresentationController", "getOptionCaptionById");
		}
		
		return super.getOptionCaption(itemId);
	}
	
	@Override
	public boolean handleMessage(Message msg) {  
		if (super.handleMessage(msg)) {
			return true;
		}
		
		if (markController != null) {
			return markController.handleMessage(msg);
		} else {
			Logger.warn("markRepresentationController", "handleMessage");
		}
		
		return false;
	}
	
	@Override
	public boolean isOptionVisible(int itemId) {
		if (markController != null) {
			boolean isEnabled = markController.isMenuEnabled(itemId);
			
			return (!isEnabled ? super.isOptionVisible(itemId) : true);
		} else {
			Logger.warn("markRepresentationController", "isOptionVisible");
			return super.isOptionVisible(itemId);
		}		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Base handling runs before the controller receives the result.
		super.onActivityResult(requestCode, resultCode, data);
		
		if (markController != null) {
			markController.onActivityResult(requestCode, resultCode, data);
		} else {
			Logger.warn("markRepresentationController", "onActivityResult");
		}
	}
	

	@Override
	public void onBackPressed() {
		if (markController != null) {
			markController.onBackPressed();
		} else {
			Logger.warn("markRepresentationController", "onBackPressed");
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// After base handling, the controller is told of the new configuration.
		super.onConfigurationChanged(newConfig);

		if (markController != null) {
			markController.onConfigChanged(newConfig);
		} else {
			Logger.warn("markRepresentationController", "onConfigurationChanged");
		}
	}

	
	/**
	 * Called when the activity is first created.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Inflated with a null parent and set as the content view. The views below are looked up
		// in that tree, the last few through mainView directly.
		LayoutInflater slf = getInflater(this);
        final View mainView = slf.inflate(R.layout.activity_mark_edit_layout,
				null);
        
        this.setContentView(mainView);
		
		final LinearLayout activityMarkEditMarkFlagLayout = (LinearLayout)findViewById(R.id.activityMarkEditMarkFlagLayout);
		final ImageView activityMarkEditMarkFlagColor = (ImageView)findViewById(R.id.activityMarkEditMarkFlagColor);
		final TextView activityMarkEditMarkFlagText = (TextView)findViewById(R.id.activityMarkEditMarkFlagText);
		final ImageView activityMarkEditMarkFlagDropdownImg = (ImageView)findViewById(R.id.activityMarkEditMarkFlagDropdownImg);
		
		final LinearLayout activityMarkEditMarkReminderLayout = (LinearLayout)findViewById(R.id.activityMarkEditMarkReminderLayout);
		final ImageView activityMarkEditMarkReminder = (ImageView)findViewById(R.id.activityMarkEditMarkReminder);
		final TextView activityMarkEditMarkReminderText = (TextView)findViewById(R.id.activityMarkEditMarkReminderText);

		final ImageView activityMarkEditMarkReminderDropdownImg = (ImageView)findViewById(R.id.activityMarkEditMarkReminderDropdownImg);
		final EditTextWithKeyPrelistener activityMarkEditMarkText = (EditTextWithKeyPrelistener)findViewById(R.id.activityMarkEditMarkText);
		
		final LinearLayout activityMarkEditMarkSearchLayout = (LinearLayout)findViewById(R.id.activityMarkEditMarkSearchLayout);
		final ImageView activityMarkEditMarkSearchImg = (ImageView)findViewById(R.id.activityMarkEditMarkSearchImg);		
		
		final LinearLayout markEditSearchLayout = (LinearLayout)findViewById(R.id.markEditSearchLayout);
		final ImageView markEditSearchBtnDefault = (ImageView)findViewById(R.id.markEditSearchBtnDefault);
		final LinearLayout markEditSearchNavigationLayout = (LinearLayout)findViewById(R.id.markEditSearchNavigationLayout);
		final ImageView markEditSearchNavigationPrevBtn = (ImageView)findViewById(R.id.markEditSearchNavigationPrevBtn);
		final ImageView markEditSearchNavigationNextBtn = (ImageView)findViewById(R.id.markEditSearchNavigationNextBtn);
		final TextView markEditSearchNavigationText = (TextView)findViewById(R.id.markEditSearchNavigationText);
		final LinearLayout markEditSearchCloseLay = (LinearLayout)findViewById(R.id.markEditSearchCloseLay);
		final ImageView markEditSearchClose = (ImageView)findViewById(R.id.markEditSearchClose);
		final EditText markEditSearchText = (EditText)findViewById(R.id.markEditSearchText);		
		final ImageView markEditSearchBtn = (ImageView)findViewById(R.id.markEditSearchBtn);
		
		final ScrollView activityMarkEditScrollView = (ScrollView)findViewById(R.id.activityMarkEditScrollView);
		
		final LinearLayout activityMarkEditMarkAlarmCancelLayout = (LinearLayout)findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
		final ImageView activityMarkEditMarkAlarmImg = (ImageView)findViewById(R.id.activityMarkEditMarkAlarmImg);
		final TextView activityMarkEditMarkAlarmProlongBtn = (TextView)findViewById(R.id.activityMarkEditMarkAlarmProlongBtn);
		final TextView activityMarkEditMarkAlarmCancelBtn = (TextView)findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);
		
		final ScrollView activityMarkEditAttachmentsScrollView = (ScrollView)findViewById(R.id.activityMarkEditAttachmentsScrollView);
		final FlowLayout activityMarkEditAttachmentsLayout = (FlowLayout)findViewById(R.id.activityMarkEditAttachmentsLayout);
		final LinearLayout activityMarkEditAddImgLayout = (LinearLayout)findViewById(R.id.activityMarkEditAddImgLayout);
		final TextView activityMarkEditAddImgBtn = (TextView)findViewById(R.id.activityMarkEditAddImgBtn);
		final TextView activityMarkEditMarkAlarmCaption = (TextView)findViewById(R.id.activityMarkEditMarkAlarmCaption);
		
		final Button activityMarkEditBtnSave = (Button)findViewById(R.id.activityMarkEditBtnSave);
		final Button activityMarkEditBtnDelete = (Button)findViewById(R.id.activityMarkEditBtnDelete);
		final Button activityMarkEditBtnCancel = (Button)findViewById(R.id.activityMarkEditBtnCancel);
		final LinearLayout activityMarkEditBtnLayout = (LinearLayout)findViewById(R.id.activityMarkEditBtnLayout);
		final RelativeLayout activityMarkEditTextLayout = (RelativeLayout)mainView.findViewById(R.id.activityMarkEditTextLayout);
		final Spinner activityMarkEditFlagSpinner = (Spinner)mainView.findViewById(R.id.activityMarkEditFlagSpinner);
		final Spinner activityMarkEditAlarmSpinner = (Spinner)mainView.findViewById(R.id.activityMarkEditAlarmSpinner);
		final LinearLayout activityMarkEditFavoriteLayout = (LinearLayout)mainView.findViewById(R.id.activityMarkEditFavoriteLayout);
		final ImageView activityMarkEditFavoriteImg = (ImageView)mainView.findViewById(R.id.activityMarkEditFavoriteImg);
		
		final LinearLayout activityMarkEditMarkGoToMessageLayout = (LinearLayout)mainView.findViewById(R.id.activityMarkEditMarkGoToMessageLayout);
		final TextView activityMarkEditMarkGoToMesssageBtn = (TextView)mainView.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);	
		
		
		
		
		// Defaults are restored before reading extras. A missing bundle leaves ids at -1, flag and
		// reminder at 0, text empty and the periodic reminder null.
		markIncrementId = -1;
		markSerId = -1;
		markNumId = -1;
		markElementSecond = -1;
		markElementFirst = -1;
		markFolderId = -1;
		markFlag = 0;
		markReminder = 0;
		markPeriodicReminder = null;
		markText = "";
		
		String searchString = "";
		
		
		// The bundle from extras(savedInstanceState) is read with the keys saveState writes, plus
		// "mark_search_text", which is used only for the opening search.
		Bundle extras = extras(savedInstanceState);
    	if (extras != null) {
    		markIncrementId = BundleUtils.getInt(extras, "mark_increment_id", -1);
    		markSerId = BundleUtils.getInt(extras, "mark_ser_id", -1);
    		markNumId = BundleUtils.getInt(extras, "mark_num_id", -1);
    		
    		// The decoded element splits into kind, stored in markElementFirst, and id, stored in
    		// markElementSecond.
    		ElementId el = ElementCodec.decode(BundleUtils.getString(extras, "bundle_param_element", ""));
    		markElementFirst = el.kind;
    		markElementSecond = el.id;
    		
    		markFlag = BundleUtils.getInt(extras, "mark_flag", 0);    		
    		markReminder = BundleUtils.getInt(extras, "mark_reminder", 0);  
    		
    		markDateModify = BundleUtils.getInt(extras, "mark_date_modify", 0);
    		markText = BundleUtils.getString(extras, "mark_text", ""); 
    		markFolderId = BundleUtils.getInt(extras, "mark_folder_id", -1);  
    		searchString = BundleUtils.getString(extras, "mark_search_text", "");
    		// A missing key gives "" here, unlike the null left when there are no extras at all.
    		markPeriodicReminder = BundleUtils.getString(extras, "mark_periodic_reminder", "");
    	} 


		// Opens global search with type 3 and the given text, a null text becoming "". It goes
		// through startActivitySafe with a log label that includes the text.
		MarkEditView.SearchTextCallback stcCallback = new MarkEditView.SearchTextCallback() {
			
			@Override
			public void onSearchText(String st) {
				Intent i = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
				
				String searchStr = StringUtils.orDefault(st, "");
				
				BundleUtils.putInt(i, "global_search_type", 3);
				BundleUtils.putString(i, "global_search_string", searchStr);
				BaseActivity.startActivitySafe(MarkEditActivity.this, i, "mea:goto global_search from mark_edit t="+searchStr);	
			}
		};
		
		// Reminder requests from the controller are passed unchanged to the activity's
		// scheduleReminder.
		MarkEditView.ReminderCallback rcCallback = new MarkEditView.ReminderCallback() {
			
			@Override
			public void onReminder(int incrId, int snumid, int numid, long reminder) {
				MarkEditActivity.this.scheduleReminder(incrId, snumid, numid, reminder);
			}
		};
		
		// Dismiss finishes the activity directly. FinishCallback below runs the default back
		// behavior instead.
		MarkEditView.DismissCallback dcCallback = new MarkEditView.DismissCallback() {

			@Override
			public void onDismiss() {
				MarkEditActivity.this.finish();				
			}
		};
		
		MarkEditView.FinishCallback fcCallback = new MarkEditView.FinishCallback() {
			
			@Override
			public void onFinish() {
				MarkEditActivity.this.onBackPressedDefault();		
			}
		};		
		
		
		// Only a positive id produces a result. For example, 17 sets RESULT_OK with
		// "mark_edit_increment_id_param"=17, while 0 or -1 leaves the result as it was.
		MarkEditView.ModifyCallback mcCallback = new MarkEditView.ModifyCallback() {
			
			@Override
			public void onModified(int finalIncrIdValue) {
		    	if (finalIncrIdValue > 0) {
		    		Logger.debug("MARKINCRID", "setModifyResult");
		    		
			    	Intent intent = new Intent(); 
		    		
			    	BundleUtils.putInt(intent, "mark_edit_increment_id_param", finalIncrIdValue);
		    
			    	
			    	MarkEditActivity.this.setResult(Activity.RESULT_OK, intent);
		    	}			
			}
		};
		
		// Lets the controller ask for the current screen size each time it needs it, through
		// getScreenSize.
		PointProvider pointProvider = new PointProvider() {
			@Override
			public Point getPoint() {
				return MarkEditActivity.this.getScreenSize();
			}
		};
		
		// Mind the argument order: the element id (markElementSecond) is passed before its kind
		// (markElementFirst).
		markController = new MarkEditView(MarkEditActivity.this, 
				markIncrementId,
	    		markSerId,
	    		markNumId,
	    		markElementSecond,
	    		markElementFirst,	    	
	    		markFlag,
	    		markReminder,
	    		markPeriodicReminder,
	    		markDateModify,
	    		markText,
	    		markFolderId,
			stcCallback, rcCallback, dcCallback, fcCallback, mcCallback, pointProvider);
		
		// Called right after construction, before any views are bound.
		markController.notifyReminderCallback();
	    
		
		// bindViews comes before openSearch, so the search views are attached when the passed
		// search text is opened.
		markController.bindViews(activityMarkEditMarkFlagLayout, 
			activityMarkEditMarkFlagColor, 
			activityMarkEditMarkFlagText, 
			activityMarkEditMarkFlagDropdownImg, 
			activityMarkEditMarkReminderLayout, 
			activityMarkEditMarkReminder, 
			activityMarkEditMarkReminderText, 
			activityMarkEditMarkReminderDropdownImg, 
			activityMarkEditMarkText, 
			activityMarkEditScrollView, 
			activityMarkEditBtnSave, 
			activityMarkEditBtnDelete, 
			activityMarkEditBtnCancel, 
			activityMarkEditMarkAlarmCancelLayout, 
			activityMarkEditMarkAlarmImg, 
			activityMarkEditMarkAlarmCaption, 
			activityMarkEditMarkAlarmProlongBtn, 
			activityMarkEditMarkAlarmCancelBtn, 
			activityMarkEditAttachmentsScrollView, 
			activityMarkEditAttachmentsLayout, 
			activityMarkEditAddImgLayout,
			activityMarkEditAlarmSpinner,
			activityMarkEditFlagSpinner,
			activityMarkEditTextLayout,
			markEditSearchText,
			markEditSearchLayout,
			markEditSearchBtnDefault, 
			markEditSearchNavigationLayout,
			markEditSearchNavigationPrevBtn,
			markEditSearchNavigationNextBtn,
			markEditSearchNavigationText,
			markEditSearchCloseLay,
			markEditSearchClose,
			activityMarkEditMarkSearchLayout, 
			activityMarkEditMarkSearchImg,
			markEditSearchBtn, 
			activityMarkEditAddImgBtn, 
			activityMarkEditBtnLayout, 
			activityMarkEditFavoriteLayout, 
			activityMarkEditFavoriteImg,
			activityMarkEditMarkGoToMessageLayout,
			activityMarkEditMarkGoToMesssageBtn);   
		
		// searchString is "" when no extras or no search key were supplied.
		markController.openSearch(searchString);
    }
    
    
    @Override
	protected void onNewIntent(Intent intent) {
    	
    	super.onNewIntent(intent);
	}


	@Override
    public void onPause() {
        super.onPause();
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Results go only to the controller; the base method is not called.
    	if (markController != null) {
			markController.handlePermissionResult(requestCode, permissions, grantResults);
		} else {
			Logger.warn("markRepresentationController", "onRequestPermissionsResult");
		}
    }
	

    @Override
    public void onResume() {
        super.onResume();
    	    	
    	// The controller refreshes on each resume, after base handling.
    	if (markController != null) {
    		markController.refreshOnResume();
		} else {
			Logger.warn("markRepresentationController", "onResume");
		}
    }   
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// Scroll is reset on every start; scrollToTopOnce is later driven by window focus changes.
    	if (markController != null) {
			markController.resetScroll();
		} else {
			Logger.warn("markRepresentationController", "onStart");
		}
    }
    
    @Override
    public void onStop() {
        super.onStop();

    }
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (markController != null) {
			markController.scrollToTopOnce(hasFocus);
		} else {
			Logger.warn("markRepresentationController", "onWindowFocusChanged");
		}
	}
	
	/**
	 * A null bundle is ignored. The fields are written under the keys onCreate reads, the element
	 * is re-encoded as first then second, and null strings become "". Exceptions are caught and
	 * dropped, so keys written before a failure stay in the bundle.
	 */
	@Override
	public void saveState(Bundle extras) {      
        if (extras == null) {
        	return;
        }  
		
		try {						
			BundleUtils.putInt(extras, "mark_increment_id", markIncrementId);
			
			BundleUtils.putInt(extras, "mark_ser_id", markSerId);
			BundleUtils.putInt(extras, "mark_num_id", markNumId);
			BundleUtils.putString(extras, "bundle_param_element", ElementCodec.encode(markElementFirst, markElementSecond));
			
	    	BundleUtils.putInt(extras, "mark_flag", markFlag);
	    	BundleUtils.putInt(extras, "mark_reminder", markReminder);	    	
	    	BundleUtils.putString(extras, "mark_periodic_reminder", StringUtils.orDefault(markPeriodicReminder, ""));
	    	
	    	BundleUtils.putInt(extras, "mark_date_modify", markDateModify);
	    	BundleUtils.putString(extras, "mark_text", StringUtils.orDefault(markText, ""));
	    	
	    	BundleUtils.putInt(extras, "mark_folder_id", markFolderId);
	     } catch (Exception e) {
	    	 
	     }
	}
	
	@Override
	public void onBackIconClick() {
		if (markController != null) {
			markController.saveAndClose();
		} else {
			Logger.warn("markRepresentationController", "onBackIconClick");
		}
	}
	
	@Override
	public MenuItemInfo createMenuItem(int itemId) {
		String itemIconId = null;	

		// Each of the four ids gets its enabled, group and main-button flags from the helper
		// methods and a drawable spec string. Any other id goes to the base class.
		switch (itemId) {	
		case 10022:
		case 10023:
		case 10024:
		case 10025:
			
			boolean isVisible = isActionEnabled(itemId);
			boolean isChecked = isOptionChecked(itemId);
			boolean isMainButton = isOptionSelected(itemId);
			boolean isGroup = isGroupOptionChecked(itemId);
			
			switch (itemId) {
			case 10022: itemIconId = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new"; break;
			case 10023: itemIconId = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group"; break;
			case 10024: itemIconId = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture"; break;
			case 10025: itemIconId = "@drawable;vmg_empty_scale=2f;vmg_app_close"; break;
			}

			// isChecked is always false here, so resIcon is the item's own icon string.
			String resIcon = (isChecked ? "vmg_menu_tick" : itemIconId);

			return newMenuItem(itemId, isVisible, isGroup, isMainButton, resIcon, null, false, false, false, false);
		default:
			return super.createMenuItem(itemId);
		}

	}
	
	@Override
	public void addOptionIds(ArrayList<Integer> list) {
		// A null list is ignored. Otherwise the four ids are appended in order after whatever the
		// list already holds.
		if (list == null) {
			return;
		}
	
		list.add(10022);
		list.add(10023);
		list.add(10024);
		list.add(10025);
	}
	
	
	@Override
	public String getDebugInfo() {
		// Example: ids 5, 3 and 9, element kind 2 with id 15, and folder -1 give
		// "...markEl=2:15;markFolderId=-1".
		return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d", 
				markIncrementId,
	    		markSerId,
	    		markNumId,
	    		markElementFirst,
	    		markElementSecond,
	    		markFolderId);
	}
	
	@Override
	public boolean processOptionClick(int itemId) {
		// The controller gets first chance. The base class handles the click when the controller
		// returns false or is absent.
		boolean res = false;
		
		if (markController != null) {
			res = markController.onMenuAction(itemId);
		} else {
			Logger.warn("markRepresentationController", "processOptionClick");
		}
		
		if (!res) {
			res = super.processOptionClick(itemId);
		}		
		
		return res;
	}
}
