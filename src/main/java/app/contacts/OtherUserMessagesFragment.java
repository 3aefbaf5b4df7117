/*
 * A fragment that shows one element's attention-on flag and reminder, read from two marks stores,
 * with a history list built from a database query. onCreateView inflates the layout once and calls
 * initViews. initViews binds the views, decodes the element id from the bundle, creates both
 * controllers, then refreshes both sections and loads the history. onResume and handleMessage
 * repeat those refreshes, so the controllers must exist before any refresh runs, because
 * showAttentionOn and showReminder call into them. Clicks on the caption layouts open the detail
 * activities, and the button ids pass the action on to the controllers.
 */
package app.contacts;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.ReminderHistoryAdapter;
import app.adapters.ReminderHistoryItem;

import app.badge.AttentionOnController;
import app.badge.BackgroundUtils;
import app.badge.BadgeAnimations;
import app.badge.BundleUtils;
import app.badge.ListStyler;
import app.badge.ReminderController;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

import app.elements.ChannelElementFactory;
import app.core.ElementId;
import elements.Element;
import elements.ElementCodec;

import data.AppDataCleaner;
import data.ReminderQueries;

import core.IdFactory;
import app.badge.Logger;
import app.session.TimeConverter;

import marks.MarksStore;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.OneAttOnActivity;
import ru.talvovan.app_288000054416.OneReminderActivity;
import ru.talvovan.app_288000054416.R;

public class OtherUserMessagesFragment extends BaseFragment implements View.OnClickListener {

	private LinearLayout marksLayout, attentionOnCaptionLayout, reminderCaptionLayout, historyLayout;
	private ImageView attentionOnDropdown, reminderDropdown, reminderCancelBtn, attentionOnImg, reminderImg;
	private TextView attentionOnText, reminderTimeText, realReminderText, defaultReminderText;
	private LinearLayout realReminderLayout;
	/**
	 * Stays -1 unless the bundle decodes to kind 2. It is the key used for both marks stores and
	 * for the history query.
	 */
	private int elementId = -1;
	private Element element = null;
	private MarksStore.Marks reminderMarks = null;
	/**
	 * Guards initViews from binding twice. onCreateView clears it just before binding a freshly
	 * inflated view.
	 */
	private boolean viewInitialized = false;
	private ReminderController reminderController;
	private AttentionOnController attentionOnController;
	private MarksStore.Marks attentionOnMarks = null;
	private List<ReminderHistoryItem> historyItems;
	private ListView historyListView;
	private ReminderHistoryAdapter historyAdapter;

	/**
	 * Created once and reused. bindViews gets only nulls, so the controller is given none of this
	 * fragment's views.
	 */
	private void initAttentionOnController() {
		if (attentionOnController == null) {
			attentionOnController = new AttentionOnController((BaseActivity) getActivity());
			attentionOnController.bindViews(null, null, null, null, null, null, null);
		}
	}

	/**
	 * Must run after initViews has decoded elementId, since load uses it and this only runs while
	 * the controller is still null.
	 */
	private void initReminderController() {
		if (reminderController == null) {
			reminderController = new ReminderController((BaseActivity) getActivity());
			reminderController.bindViews(null, null, null, null, null, null, null, null);
			reminderController.load(elementId, 2);
		}
	}

	/**
	 * The value stored under the element id holds the power before the first ';' and an escaped
	 * comment after it. For example, "2;call back" shows power 2 with comment "call back". A
	 * missing or non-numeric power becomes 0, which shows the empty state.
	 */
	private void refreshAttentionOn() {
		String val = attentionOnMarks.getValue(String.valueOf(elementId), "");
		StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(val);
		String attPowerString = tokenizer.next(';');
		String comment = StringUtils.unescape(tokenizer.rest());
		int attPower = StringUtils.parseIntOrDefault(attPowerString, 0);
		showAttentionOn(attPower, comment);
		// Redraws the caption and reapplies the msg_bg_in nine-patch after its text and visibility
		// changed. It is skipped before the view is bound.
		if (attentionOnCaptionLayout != null) {
			attentionOnCaptionLayout.invalidate();
			attentionOnCaptionLayout.forceLayout();
			NinePatchDrawable bg = (NinePatchDrawable) ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
			BackgroundUtils.setBackground(attentionOnCaptionLayout, bg);
		}
	}

	/**
	 * The reminder time is stored under the element id and its comment under "xmsg" plus the id,
	 * so both are read from the same reminder store.
	 */
	private void refreshReminder() {
		String val = reminderMarks.getValue(String.valueOf(elementId), "");
		String comment = StringUtils.unescape(reminderMarks.getValue("xmsg" + String.valueOf(elementId), ""));
		// With an element whose mark count for 3 is above zero, the alarm animation starts when
		// updateTarget returns a non-negative value. With a null element, the image's pivot and
		// rotation are reset to zero when it returns 0. An element with a zero count changes
		// nothing here.
		if (element != null) {
			int reminderDialogsCount = element.getMarkCount(3);
			if (reminderDialogsCount > 0) {
				if (BadgeAnimations.updateTarget(111, reminderImg, true, "userReminderAlarm", this) >= 0) {
					BaseActivity.startAlarmAnimation(reminderImg);
				}
			}
		} else {
			if (BadgeAnimations.updateTarget(111, reminderImg, false, "userReminderAlarm", this) == 0) {
				reminderImg.setPivotX(0.0f);
				reminderImg.setPivotY(0.0f);
				reminderImg.setRotation(0.0f);
			}
		}
		// Text that does not parse gives 0 before conversion. showReminder treats only a positive
		// result as a set reminder.
		long reminderTime = StringUtils.parseLong(val, 0L);
		reminderTime = TimeConverter.toTimestamp(reminderTime);
		showReminder(reminderTime, comment);
		if (reminderCaptionLayout != null) {
			reminderCaptionLayout.invalidate();
			reminderCaptionLayout.forceLayout();
			NinePatchDrawable bg = (NinePatchDrawable) ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
			BackgroundUtils.setBackground(reminderCaptionLayout, bg);
		}
	}

	/**
	 * A positive power saves the attention to the controller, shows the icon animated at 0.75 and
	 * shows the comment. Zero or less saves power 0 with an empty comment, shows the placeholder
	 * text and hides the icon.
	 */
	private void showAttentionOn(int val, String comment) {
		if (val > 0) {
			attentionOnController.saveAttention(37, elementId, val, comment, false);
			showView(attentionOnImg);
			attentionOnController.animateIcon(attentionOnImg,
					AttentionOnController.iconFor(val), 0.75f);
			attentionOnText.setText(comment);
		} else {
			attentionOnController.saveAttention(37, elementId, 0, "", false);
			attentionOnText.setText("Создать пометку");
			attentionOnImg.setVisibility(View.GONE);
		}
	}

	/**
	 * The controller gets the time and comment before the views are toggled, for either branch.
	 */
	private void showReminder(long time, String comment) {
		reminderController.setReminder(time, comment);
		if (time > 0) {
			defaultReminderText.setVisibility(View.GONE);
			showView(realReminderLayout);
			showView(reminderImg);
			reminderTimeText.setText(StringUtils.formatDate(time));
			showView(realReminderText);
			realReminderText.setText(comment);
		} else {
			reminderImg.setVisibility(View.GONE);
			realReminderText.setVisibility(View.GONE);
			realReminderLayout.setVisibility(View.GONE);
			reminderCancelBtn.setVisibility(View.GONE);
			defaultReminderText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Accepts null views and skips setVisibility when the view is already visible.
	 */
	private void showView(View view) {
		if (view != null) {
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Passes subtype 37 and the element id to the attention-on activity, started through the
	 * fragment helper under the given tag.
	 */
	private void openAttentionOnActivity() {
		Intent intent = new Intent(getActivity(), OneAttOnActivity.class);
		BundleUtils.putInt(intent, "oosubtype", 37);
		BundleUtils.putInt(intent, "objectID", elementId);
		BaseActivity.startFragmentActivity(this, intent, "ouraf:showAttOnActivity");
	}

	private void openReminderActivity() {
		Intent intent = new Intent(getActivity(), OneReminderActivity.class);
		BundleUtils.putInt(intent, "objectCatID", 2);
		BundleUtils.putInt(intent, "objectID", elementId);
		BaseActivity.startFragmentActivity(this, intent, "ouraf:showReminderActivity");
	}

	/**
	 * Builds the history list from a query row by row. Column 1 selects the row kind: it is 0 when
	 * it equals the reminder dialog id and 1 otherwise. Column 2 is the time, column 3 is a
	 * serialized marks set, and column 4 is a token string.
	 */
	private void loadHistory() {
		final ArrayList<ReminderHistoryItem> list = new ArrayList<ReminderHistoryItem>();
		int reminderDialogTypeId = IdFactory.create(3, 36);
		int attentionOnDialogTypeId = IdFactory.create(3, 37);
		Cursor cursor = null;
		try {
			String query = ReminderQueries.ReminderQuery.build(elementId, reminderDialogTypeId, attentionOnDialogTypeId);
			cursor = AppDataCleaner.query(query);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						int attentionOnType = (cursor.getInt(1) == reminderDialogTypeId) ? 0 : 1;
						String itemDateTime = StringUtils.formatDate(TimeConverter.toDate(cursor.getLong(2)));
						MarksStore.Marks marks = new MarksStore.Marks(0, 0);
						marks.parse(cursor.getString(3), null);
						String s_val = cursor.getString(4);
						String comment = "";
						int flagType = -1;
						StringUtils.Tokenizer st = new StringUtils.Tokenizer(s_val);
						boolean error = false;
						// Column 4 is read in pieces ending at '>', and the text after '<' in each
						// piece is parsed as an id. Only ids equal to elementId are looked up in
						// the row's marks. For example, with elementId 7, ids 12 and 7 yield one
						// lookup, for "7". When no id matches, error stays false and the title is
						// the empty comment.
						while (!st.isDone()) {
							String tempStr = st.readUntil(">");
							if (tempStr.length() > 0) {
								int posIdentifier = tempStr.indexOf("<");
								if (posIdentifier >= 0) {
									String sID = tempStr.substring(posIdentifier + 1);
									if (sID.length() > 0) {
										int identifier = StringUtils.parseIntOrDefault(sID, -1);
										if (identifier == elementId) {
											String newValue = marks.getValue(sID, "");
											error = newValue.length() == 0;
											if (!error) {
												// A reminder value must parse to a non-zero int, and
												// the comment then shows its converted date. A flag
												// value's first ';' field must be a non-zero int,
												// otherwise the row is marked as an error with
												// flagType -1.
												if (attentionOnType == 0) {
													int timeOff = StringUtils.parseIntOrDefault(newValue, 0);
													error = timeOff == 0;
													if (!error) {
														comment = "Установлено напоминание на " + StringUtils.formatDate(TimeConverter.toTimestamp(Long.valueOf(newValue)));
													}
												} else {
													StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(newValue);
													flagType = tokenizer.nextInt(";", 0);
													if (flagType != 0) {
														comment = "Установлен флаг";
													} else {
														error = true;
														flagType = -1;
													}
												}
											}
										}
									}
								}
							}
						}
						// Error rows get the "removed" title that matches their kind, and other
						// rows show the built comment.
						String title = (error) ? (attentionOnType == 0 ? "Снято напоминание" : "Снят флаг") : comment;
						list.add(new ReminderHistoryItem(attentionOnType, itemDateTime, title, flagType, error));
					}
					while (cursor.moveToNext());
				}
			}
		}
		finally {
			// Runs even if parsing a row throws, so the cursor is always closed.
			if (cursor != null) {
				cursor.close();
			}
		}

		// The adapter's backing list is replaced inside runInFragment, and the adapter is notified
		// only if it exists. The list is final so the runnable can read it.
		BaseActivity.runInFragment(this, new Runnable() {
			@Override
			public void run() {
				historyItems.clear();
				historyItems.addAll(list);
				if (historyAdapter != null) {
					historyAdapter.notifyDataSetChanged();
				}
			}
		});
		// Visibility comes from the local list, not from historyItems, which the runnable may not
		// have updated yet.
		int sz = list.size();
		if (sz == 0) {
			historyLayout.setVisibility(View.GONE);
		} else {
			historyLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * true gives the "_right" suffix and false gives "_down". Every call here passes false.
	 */
	private String contactGroupIcon(boolean isRetracted) {
		return String.format("@drawable;vmg_contact_group%s", (isRetracted) ? "_right" : "_down");
	}

	/**
	 * The order matters. The marks stores are fetched before the refreshes, and elementId is
	 * decoded before the controllers and the element are created. The method returns early when
	 * already bound or when given no view.
	 */
	public void initViews(View view, Bundle savedInstanceState) {
		if (viewInitialized) {
			return;
		}
		if (view == null) {
			return;
		}
		historyItems = new ArrayList<ReminderHistoryItem>();
		attentionOnMarks = MarksStore.getMarks(IdFactory.create(3, 37));
		reminderMarks = MarksStore.getMarks(IdFactory.create(3, 36));
		marksLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksLayout);
		attentionOnCaptionLayout = (LinearLayout) view.findViewById(R.id.otherUserAttentionOnLayoutCaption);
		reminderCaptionLayout = (LinearLayout) view.findViewById(R.id.otherUserReminderLayoutCaption);
		attentionOnDropdown = view.findViewById(R.id.otherUserRemindersAttentionOnDropdown);
		reminderDropdown = view.findViewById(R.id.otherUserRemindersReminderDropdown);
		reminderCancelBtn = view.findViewById(R.id.otherUserRemindersCancelBtn);
		attentionOnImg = view.findViewById(R.id.otherUserRemindersAttentionOnImg);
		attentionOnText = view.findViewById(R.id.otherUserRemindersAttentionOnText);
		ViewUtils.prepareView(attentionOnText);
		reminderImg = view.findViewById(R.id.otherUserRemindersReminderImg);
		reminderTimeText = view.findViewById(R.id.otherUserRemindersReminderTimeText);
		ViewUtils.prepareView(reminderTimeText);
		realReminderText = view.findViewById(R.id.otherUserReminderLayoutRealReminderText);
		ViewUtils.prepareView(realReminderText);
		defaultReminderText = view.findViewById(R.id.otherUserReminderLayoutCaptionDefText);
		ViewUtils.prepareView(defaultReminderText);
		realReminderLayout = view.findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout);
		attentionOnCaptionLayout.setOnClickListener(this);
		reminderCaptionLayout.setOnClickListener(this);
		historyLayout = (LinearLayout) view.findViewById(R.id.otherUserRemindersHistoryLayout);
		historyListView = (ListView) view.findViewById(R.id.otherUserRemindersHistoryListView);
		historyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		historyAdapter = new ReminderHistoryAdapter(getActivity(), historyItems);
		historyListView.setAdapter(historyAdapter);
		historyListView.setDivider(null);
		ListStyler.apply(historyListView, getActivity(), true);
		// Reset so that a missing bundle or a non-2 kind leaves the element built for id -1.
		elementId = -1;
		element = null;
		Bundle bundle = getBundleOrArgs(savedInstanceState);
		if (bundle != null) {
			String sElement = BundleUtils.getString(bundle, "bundle_param_element", "");
			ElementId elementID = ElementCodec.decode(sElement);
			if (elementID.kind == 2) {
				elementId = elementID.id;
			}
		}
		element = (Element) ChannelElementFactory.create(elementId, 2);
		reminderImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
		attentionOnDropdown.setImageDrawable(ResourceUtils.getDrawable(contactGroupIcon(false)));
		reminderDropdown.setImageDrawable(ResourceUtils.getDrawable(contactGroupIcon(false)));
		initAttentionOnController();
		initReminderController();
		refreshAttentionOn();
		refreshReminder();
		loadHistory();
		viewInitialized = true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAttentionOn();
		refreshReminder();
		loadHistory();
		refreshView(getView());
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshView(getView());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void saveFragmentState(Bundle savedInstanceState) {
		// Writes the encoded element under the same key that initViews reads back. Exceptions from
		// encoding are swallowed so saving state cannot throw.
		if (savedInstanceState == null) {
			return;
		}
		try {
			String sElementId = ElementCodec.encode(2, elementId);
			BundleUtils.putString(savedInstanceState, "bundle_param_element", sElementId);
		}
		catch (Exception ex) {
		}
	}

	@Override
	public String describe() {
		// Returns the class tag joined by '>' to the element encoded as kind 2.
		return String.format("OtherUserMessagesFragment>%s", ElementCodec.encode(2, elementId));
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only what 66 is handled. arg1 37 reloads the history and attention-on, and arg1 36
		// reloads the history and the reminder. It always returns false.
		if (msg.what == 66) {
			if (msg.arg1 == 37) {
				loadHistory();
				refreshAttentionOn();
			} else if (msg.arg1 == 36) {
				loadHistory();
				refreshReminder();
			}
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		// The inner trace runs first, and its result is passed to the outer one.
		Logger.trace("OURAF.onActivityCreated<", Logger.trace("OURAF.onActivityCreated>", 0L));
	}

	@Override
	public void onClick(View v) {
		// initViews registers this listener on the two caption layouts, which open the detail
		// activities. The button ids pass their action to the matching controller.
		switch (v.getId()) {
			//Attention on view
			case R.id.otherUserAttentionOnLayoutCaption:
				openAttentionOnActivity();
				break;
			case R.id.attentionOnBtnSet:
				attentionOnController.setAttention();
				break;
			case R.id.attentionOnBtnRemove:
				attentionOnController.removeAttention();
				break;
			//Reminder view
			case R.id.otherUserReminderLayoutCaption:
				openReminderActivity();
				break;
			case R.id.oneReminderBtnDelete:
				reminderController.delete();
				break;
			case R.id.oneReminderBtnSave:
				reminderController.save();
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates and binds only when no root view is kept. Otherwise resetView runs and
		// initViews is skipped, keeping the existing bindings.
		if (getRootView() == null) {
			View view = inflater.inflate(R.layout.other_user_reminder_fragment_layout, container, false);
			viewInitialized = false;
			setRootView(view);
			initViews(view, savedInstanceState);
		} else {
			resetView();
		}
		return getRootView();
	}
}
