/*
 * Edits the attention mark of one object. onCreate builds an AttentionOnController and binds the
 * text field, the three radio buttons and their images to it. It reads the subtype and object id
 * from the intent and loads the stored mark for that object from the MarksStore group of the
 * subtype. The stored value is split into a type and a text and pushed into the controller; a
 * message with what 66 and a matching subtype reloads it. The Set and Cancel buttons call save or
 * cancel on the controller and close the screen.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.badge.AttentionOnController;
import app.badge.BundleUtils;

import core.IdFactory;

import marks.MarksStore;

import app.text.StringUtils;

/**
 * Экран изменения пометки объекта
 */
public class OneAttOnActivity extends BaseActivity implements View.OnClickListener {
	private AttentionOnController attachmentController;

	/**
	 * Marks group for the subtype. It stays null when there is no intent, and then
	 * loadAttachmentSettings does nothing.
	 */
	private MarksStore.Marks settings;
	private int subtype;
	private int objectId;
	
	private LinearLayout imagesLayout;
	private ImageView simpleImage;
	private ImageView importantImage;
	private ImageView doNotForgetImage;
	private RadioButton simpleRadio;
	private RadioButton importantRadio;
	private RadioButton doNotForgetRadio;

	/**
	 * Spreads the three radios down the height of the image column. The height left after the
	 * radios is divided by 6 to give the gap, which becomes the top margin of each radio and the
	 * bottom margin of the last. For example, a 300 px column with three 48 px radios leaves 156
	 * px, which gives a 26 px gap. Math.abs keeps the gap non-negative when the radios are taller
	 * than the column.
	 */
	private void adjustRadioMargins() {
		if (imagesLayout != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imagesLayout.getLayoutParams();
			// This runs before setContentView, so the heights come from explicit measure calls
			// rather than from a finished layout.
			imagesLayout.measure(-2, -2);
			int borderSize = Math.abs(
					(imagesLayout.getMeasuredHeight()
							- (measureHeight(simpleRadio) + 0 + measureHeight(importantRadio) + measureHeight(doNotForgetRadio) + 0)
					) / 6
					);
			ViewGroup.MarginLayoutParams chbSettings = (LinearLayout.LayoutParams) simpleRadio.getLayoutParams();
			chbSettings.setMargins(0, borderSize, 0, 0);
			simpleRadio.setLayoutParams(chbSettings);
			chbSettings = (LinearLayout.LayoutParams) importantRadio.getLayoutParams();
			chbSettings.setMargins(0, borderSize, 0, 0);
			importantRadio.setLayoutParams(chbSettings);
			chbSettings = (LinearLayout.LayoutParams) doNotForgetRadio.getLayoutParams();
			chbSettings.setMargins(0, borderSize, 0, borderSize);
			doNotForgetRadio.setLayoutParams(chbSettings);
		}
	}

	/**
	 * Returns 0 for a null view, so a missing radio adds nothing to the sum.
	 */
	private int measureHeight(View view) {
		int viewHeight = 0;
		if (view != null) {
			LinearLayout.LayoutParams chbSettings = (LinearLayout.LayoutParams) view.getLayoutParams();
			view.measure(-2, -2);
			viewHeight = view.getMeasuredHeight();
		}
		return viewHeight;
	}

	private void loadAttachmentSettings() {
		if (settings == null) {
			return;
		}

		// Values are keyed by object id. A missing entry yields type 0 below, which clears the
		// mark.
		String settingsStr = settings.getValue(String.valueOf(objectId), "");
		StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(settingsStr);
		// The stored value has the form "<type>;<escaped text>": the part before the first ';' is
		// the type, and the rest is unescaped as the text. For example, "2;..." gives type 2.
		String attachmentTypeStr = tokens.next(';');
		String attachmentText = tokens.rest();
		attachmentText = StringUtils.unescape(attachmentText);
		
		// A non-numeric type falls back to 0.
		int attachmentType = StringUtils.parseIntOrDefault(attachmentTypeStr, 0);
		applyAttachment(attachmentType, attachmentText);
	}

	private void applyAttachment(int attachmentType, String attachmentText) {
		// A type of 0 or below is sent as type 0 with empty text, which clears the mark; the last
		// argument is false in both calls.
		if (attachmentType > 0) {
			attachmentController.apply(subtype, objectId, attachmentType, attachmentText, false);
		} else {
			attachmentController.apply(subtype, objectId, 0, "", false);
		}
	}

	private void bindButton(View rootView, int resId) {
		// Missing buttons are skipped; clicks on the bound ones go to onClick.
		Button saveButton = (Button) rootView.findViewById(resId);
		if (saveButton != null) {
			saveButton.setOnClickListener(this);
		}
	}
	
	@Override
	public void invalidateActionBar() {
		super.invalidateActionBar();
		setActionBarTitle("Пометка");
		refreshActionBar();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only mark updates (what 66) for this screen's subtype reload the stored value; the
		// message is never consumed.
		if (msg.what == 66) {
			if (msg.arg1 == subtype) {
				loadAttachmentSettings();
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Set saves and Cancel cancels through the controller, and both close the screen; a click
		// on any other view keeps it open.
		boolean shouldFinish = true;
		switch (v.getId()) {
			case R.id.oneAttOnActBtnSet:
				attachmentController.save();
				break;
			case R.id.oneAttOnActBtnCancel:
				attachmentController.cancel();
				break;
			default:
				shouldFinish = false;
				break;
		}
		if (shouldFinish) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = getInflater(this).inflate(R.layout.activity_one_atton, null);
		
		// Created first, because bindViews and loadAttachmentSettings below both work through it.
		attachmentController = new AttentionOnController(this);
		
		imagesLayout = (LinearLayout) rootView.findViewById(R.id.oneAttOnActImages);
		EditText attachmentValueEditText = (EditText) rootView.findViewById(R.id.oneAttOnActText);
		simpleRadio = (RadioButton) rootView.findViewById(R.id.oneAttOnActRadioBtnSimple);
		importantRadio = (RadioButton) rootView.findViewById(R.id.oneAttOnActRadioBtnImportant);
		doNotForgetRadio = (RadioButton) rootView.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);
		simpleImage = (ImageView) rootView.findViewById(R.id.oneAttOnActSimpleImg);
		importantImage = (ImageView) rootView.findViewById(R.id.oneAttOnActImportantImg);
		doNotForgetImage = (ImageView) rootView.findViewById(R.id.oneAttOnActDoNotForgetImg4);
		attachmentController.bindViews(attachmentValueEditText, simpleRadio, importantRadio, doNotForgetRadio, simpleImage, importantImage, doNotForgetImage);
		
		bindButton(rootView, R.id.oneAttOnActBtnSet);
		bindButton(rootView, R.id.oneAttOnActBtnCancel);
		
		// Zero defaults are used when there is no intent.
		subtype = 0;
		objectId = 0;
		Intent intent = getIntent();
		if (intent != null) {
			subtype = BundleUtils.getIntExtra(intent, "oosubtype", 0);
			objectId = BundleUtils.getIntExtra(intent, "objectID", 0);
			// The marks group is chosen by IdFactory.create(3, subtype).
			settings = MarksStore.getMarks(IdFactory.create(3, subtype));
		}
		
		// Loading comes after bindViews so the controller has views to fill; the margins are
		// adjusted next, still before setContentView.
		loadAttachmentSettings();
		adjustRadioMargins();

		setContentView(rootView);
	}
	
	@Override
	public String getDebugInfo() {
		return String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d", subtype, objectId);
	}
}
