/*
 * Builds and drives an app settings screen over views handed in by the host. bindViews stores the
 * views and calls setupViews, which styles them, wires listeners and spinner adapters, and ends
 * with loadPrefs to restore saved values from SettingsStore and push the silent-mode state into
 * NotificationController. User changes are written back at once (silent mode, start tab, reminder
 * time) and again on onPause through saveSettings. onResume starts an EditLinkTask that fetches
 * settings-edit URLs in the background. Its map comes back as EventBus message 167, which
 * handleMessage stores in the shared elementTitles map before refreshing the two settings links.
 */
package app.about;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils.TruncateAt;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.badge.ActivityTask;
import app.badge.AppConfig;
import app.badge.BundleUtils;
import app.badge.ConnectionUtils;
import app.badge.ElementTitles;
import app.badge.EventBus;
import app.badge.JsonUtils;
import app.badge.ApiUrls;
import app.badge.Logger;
import app.badge.NotificationController;
import app.badge.ReminderDialogs;
import app.badge.ResourceLookup;
import app.badge.ResourceUtils;
import app.badge.SettingsStore;
import app.badge.ViewUtils;

import app.model.CurrentFolderProvider;
import elements.ElementCodec;

import settings.AppSettings;

import app.session.TimeConverter;
import app.session.UserSession;

import marks.MarksStore;

import app.text.StringUtils;

import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.BlacklistActivity;
import ru.talvovan.app_288000054416.ContactsMainMenuActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.WebAppUrlActivity;
import ru.talvovan.app_288000054416.utils.AppUtils;

/**
 * One instance is the click listener for most of its views and the callback for both time picker
 * dialogs, so onTimeSet relies on editingSilentStart to know which silent-mode bound it is
 * editing.
 */
public class AppSettingsFragment implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
	private LinearLayout contentLayout;
	private TextView userSettingsLink;
	private TextView elementSettingsLink;
	private Spinner startTabSpinner;
	private TextView startTabCaption;
	private LinearLayout homePageLayout;
	private CheckBox homePageCheckBox;
	private TextView homePageLabel;
	private CheckBox silentModeCheckBox;
	private TextView silentModeLabel;
	private TextView silentModeDescription;
	private TextView silentModeCaption;
	private TextView silentModeStartText;
	private TextView silentModeEndCaption;
	private TextView silentModeEndText;
	private TextView silentModeHint;
	private Spinner reminderSpinner;
	private ImageView reminderImage;
	private CheckBox reportDialogCheckBox;
	private TextView reportDialogText;
	private LinearLayout accountRow;
	private LinearLayout techRow;
	private ImageView accountIcon;
	private ImageView techIcon;
	private ImageView aboutIcon;
	private TextView accountText;
	private TextView techText;
	private TextView aboutText;
	private ImageView startTabIcon;
	private LinearLayout startTabRow;
	private ScrollView settingsScroll;
	private Spinner secondarySpinner;
	private ImageView secondarySpinnerIcon;
	private LinearLayout secondarySpinnerRow;
	private LinearLayout blackListRow;
	private ImageView blackListIcon;
	private TextView blackListText;

	// edit settings urls by element, shared between instances
	private static HashMap<ElementCodec, String> elementTitles = new HashMap<ElementCodec, String>();
	/**
	 * Epoch milliseconds for today's date at the chosen hour and minute, as built by toMillis.
	 * Only the hour and minute are read back, through timeFieldsOf and formatTime.
	 */
	private long silentModeStartMillis;
	private long silentModeEndMillis;
	/**
	 * Set in onClick just before a TimePickerDialog is shown, and read in onTimeSet.
	 */
	private boolean editingSilentStart; // false == end

	/**
	 * Hour (0-23, from HOUR_OF_DAY) and minute in the default time zone, as filled in by
	 * timeFieldsOf.
	 */
	private static class TimeOfDay {
		int hour;
		int minute;
	}

	/**
	 * Ordered tab codes backing tabAdapter. Spinner position i shows and saves tabNames.get(i).
	 * fillTabSpinner rebuilds the list.
	 */
	private ArrayList<String> tabNames = new ArrayList<String>();
	private ArrayAdapter<String> tabAdapter = null;
	/**
	 * Codes backing secondaryAdapter. Each one is displayed through AppConfig.getItemTitle.
	 */
	private ArrayList<String> secondaryNames = new ArrayList<String>();
	private ArrayAdapter<String> secondaryAdapter = null;
	/**
	 * Non-null while a fetch is pending, so startEditLinkTask returns early. Case 167 of
	 * handleMessage clears it only when the message carries a non-null map.
	 */
	private EditLinkTask editLinkTask = null;

	private BaseActivity activity;
	private AboutListener aboutListener;
	private TechListener techListener;
	private AccountListener accountListener;

	/**
	 * Only stores references. No views exist until bindViews, and the open* methods check each
	 * listener for null, so any listener may be passed as null.
	 */
	public AppSettingsFragment(BaseActivity activity, AboutListener aboutListener, TechListener techListener,
			AccountListener accountListener) {
		this.activity = activity;
		this.aboutListener = aboutListener;
		this.techListener = techListener;
		this.accountListener = accountListener;
	}

	/**
	 * Runs once from bindViews. fillTabSpinner runs before tabAdapter is created, so its
	 * notifyDataSetChanged is skipped and tabNames is already filled when the adapter is built.
	 * loadPrefs runs last, so saved selections are applied after every adapter is attached.
	 */
	private void setupViews() {
		// The account and tech rows start hidden, and nothing in this class makes them visible
		// again.
		accountRow.setVisibility(View.GONE);
		accountIcon.setVisibility(View.GONE);
		accountText.setVisibility(View.GONE);
		techRow.setVisibility(View.GONE);
		techIcon.setVisibility(View.GONE);
		techText.setVisibility(View.GONE);
		ViewUtils.applyCaptionStyle(techText);
		// One ColorStateList serves both links. Enabled links use the menu item text color and
		// disabled ones use gray, so every setEnabled call on a link also changes its color.
		ColorStateList linkColors = linkColors();
		userSettingsLink.setOnClickListener(this);
		ViewUtils.applyCaptionStyle(userSettingsLink);
		{
			final SpannableString sp = new SpannableString("Мои настройки");
			// The underline spans the whole text, from 0 to its length, with no span flags.
			sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0);
			userSettingsLink.setText(sp);
			// The edit URL is kept in the view tag, and onClick reads it back from there. The link
			// is enabled only when the static map already holds a non-empty URL for the own user.
			// On the first instance the map is empty, so the link stays disabled until message 167
			// arrives.
			final String editUrl = elementTitles.get(UserSession.getOwnUser());
			userSettingsLink.setTag(editUrl);
			userSettingsLink.setEnabled(!StringUtils.isEmpty(editUrl));
			userSettingsLink.setSingleLine(true);
			userSettingsLink.setEllipsize(TruncateAt.END);
			userSettingsLink.setTextColor(linkColors);
		}
		elementSettingsLink.setOnClickListener(this);
		ViewUtils.applyCaptionStyle(elementSettingsLink);
		elementSettingsLink.setSingleLine(true);
		elementSettingsLink.setEllipsize(TruncateAt.END);
		elementSettingsLink.setTextColor(linkColors);
		// When element settings are enabled but currentElement() returns null, the link keeps the
		// visibility set by the layout. Only the disabled branch forces GONE.
		if (AppSettings.isElementSettingsEnabled()) {
			final ElementCodec element = currentElement();
			if (element != null) {
				final String editUrl = elementTitles.get(element);
				elementSettingsLink.setTag(editUrl);
				elementSettingsLink.setEnabled(!StringUtils.isEmpty(editUrl));
				// The text comes from elementTitle, so it changes with the element's resolved name
				// and the organization or community mode.
				final SpannableString sp = new SpannableString(elementTitle(element));
				sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0);
				elementSettingsLink.setText(sp);
				elementSettingsLink.setVisibility(View.VISIBLE);
			}
		} else {
			elementSettingsLink.setVisibility(View.GONE);
		}
		accountIcon.setOnClickListener(this);
		aboutIcon.setOnClickListener(this);
		accountText.setOnClickListener(this);
		ViewUtils.applyCaptionStyle(accountText);
		aboutText.setOnClickListener(this);
		ViewUtils.applyCaptionStyle(aboutText);
		blackListIcon.setOnClickListener(this);
		blackListText.setOnClickListener(this);
		ViewUtils.applyCaptionStyle(blackListText);

		// refreshBlackList applies the same rule again when the blacklist marks change.
		if (AppUtils.isBlacklistEnabled()) {
			blackListRow.setVisibility(View.VISIBLE);
		} else {
			blackListRow.setVisibility(View.GONE);
		}

		// The default about icon is used when the app is not branded, when neither branded
		// drawable resource exists, when scaling returns null, or when anything in the branded
		// path throws.
		boolean iconSet = false;
		if (AppSettings.isBranded()) {
			try {
				// w is 24dp in pixels. It is both the target size of the scaled bitmap and the
				// second size argument passed to ViewUtils.setSize.
				final int w = ViewUtils.dpToPx(24, activity);
				Drawable d = null;
				// getDrawableId returns a value above 0 when the named resource exists. That
				// resource is used as is; otherwise the original branded icon is turned into a
				// bitmap and scaled to w by w.
				final int resIdVMG = ResourceLookup.getDrawableId(activity, "vmg_branded_application_icon");
				if (resIdVMG > 0) {
					d = ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
				} else {
					final int resId = ResourceLookup.getDrawableId(activity, "branded_application_icon_original");
					if (resId > 0) {
						final Drawable originalIcon = ResourceUtils.getDrawable("@drawable;branded_application_icon_original");
						final Bitmap bmp = ResourceUtils.toBitmap(originalIcon, "branded_application_icon_original", false);
						final Bitmap bmpScaled = ResourceUtils.scaleBitmap(bmp, w, w);
						if (bmpScaled != null) {
							d = new BitmapDrawable(ResourceUtils.getResources(), bmpScaled);
						}
					}
				}
				if (d != null) {
					// The first size argument is the current left padding plus w. For a padding of
					// 16px and w of 48px it is 64, with 48 as the second argument.
					final int paddingLeft = aboutIcon.getPaddingLeft() + w;
					aboutIcon.setImageDrawable(d);
					ViewUtils.setSize(aboutIcon, paddingLeft, w);
					iconSet = true;
				}
			} catch (Exception ignored) {
			}
		}
		if (!iconSet) {
			aboutIcon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_main_menu_item_about"));
		}

		fillTabSpinner();
		// k is the text scale from ScreenUtils. Every adapter row and the scaleTextSizes call on
		// contentLayout use it, and the captions further down use 0.90 times k.
		final float k = 1.0f * ScreenUtils.getTextScale();

		// Tapping the icon or anywhere on the row calls performClick on the spinner, which opens
		// its dropdown, so the whole row acts as the spinner's touch target.
		final OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Spinner spinner = startTabSpinner;
				if (spinner != null) {
					spinner.performClick();
				}
			}
		};
		startTabIcon.setOnClickListener(onClickListener);
		startTabRow.setOnClickListener(onClickListener);

		// Adapter over tabNames. Stored codes are shown through
		// ContactsMainMenuActivity.getTabTitle rather than as raw strings, and the bounds check
		// keeps positions outside the list from being looked up.
		tabAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, tabNames) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// The cast to TextView depends on the root of simple_spinner_item being a
				// TextView. A null view from super falls back to convertView.
				final View view = super.getDropDownView(position, convertView, parent);
				if (view == null) {
					return convertView;
				}
				final TextView textView = (TextView) view;
				view.setBackgroundColor(Color.TRANSPARENT);
				textView.setEllipsize(TruncateAt.END);
				textView.setSingleLine(true);
				final int paddingV = ViewUtils.dpToPx(5, activity);
				ViewUtils.prepareView(textView, activity);
				// The left padding is twice the 5dp vertical padding. At a density of 2, paddingV
				// is 10px, so the left padding is 20px and top and bottom are 10px each.
				textView.setPadding(paddingV * 2, paddingV, textView.getPaddingRight(), paddingV);
				ViewUtils.setTextScale(textView, k);
				textView.setTextColor(Color.BLACK);
				if (position >= 0 && position < tabNames.size()) {
					textView.setText(ContactsMainMenuActivity.getTabTitle(tabNames.get(position)));
				}
				return view;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				if (view == null) {
					return convertView;
				}
				final TextView textView = (TextView) view;
				view.setBackgroundColor(Color.TRANSPARENT);
				textView.setEllipsize(TruncateAt.END);
				textView.setSingleLine(true);
				ViewUtils.prepareView(textView, activity);
				ViewUtils.setTextScale(textView, k);
				final int paddingV = ViewUtils.dpToPx(5, activity);
				textView.setPadding(paddingV * 2, paddingV, textView.getPaddingRight(), paddingV);
				textView.setTextColor(Color.BLACK);
				if (position >= 0 && position < tabNames.size()) {
					textView.setText(ContactsMainMenuActivity.getTabTitle(tabNames.get(position)));
				}
				return textView;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}
		};
		startTabSpinner.setAdapter(tabAdapter);
		// Each selection is saved at once. Selections made by setSelection in loadPrefs and
		// fillTabSpinner can also reach this listener, which then saves the same code again.
		startTabSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View itemSelected, int selectedItemPosition, long selectedId) {
				saveStartTab();
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
			}
		});
		// Scales every text under contentLayout by k. The captions below get a further
		// scaleTextSizes call with 0.90 times k.
		ViewUtils.scaleTextSizes(contentLayout, ApplicationCustom.getAppContext(), k);

		{
			// Visibility here follows AppConfig, but loadPrefs later sets homePageLayout to GONE
			// whenever it is non-null, so it is hidden once setupViews returns.
			final boolean enabled = AppConfig.isHomePageEnabled();
			homePageLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
			homePageLayout.setEnabled(enabled);
			homePageCheckBox.setChecked(false);
			homePageCheckBox.setOnClickListener(this);
			// A tap on the label forwards to the checkbox's performClick, which toggles it and
			// reaches this class's onClick under the checkbox id.
			homePageLabel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final CheckBox checkBox = homePageCheckBox;
					if (checkBox != null) {
						checkBox.performClick();
					}
				}
			});
			final OnClickListener secondarySpinnerOnClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					final Spinner spinner = secondarySpinner;
					if (spinner != null) {
						spinner.performClick();
					}
				}
			};
			secondarySpinnerIcon.setOnClickListener(secondarySpinnerOnClickListener);
			secondarySpinnerRow.setOnClickListener(secondarySpinnerOnClickListener);

			resetLinks();
		}

		// Same row styling as tabAdapter, but titles come from AppConfig.getItemTitle for each
		// code in secondaryNames.
		secondaryAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, secondaryNames) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				final View view = super.getDropDownView(position, convertView, parent);
				if (view == null) {
					return convertView;
				}
				final TextView textView = (TextView) view;
				view.setBackgroundColor(Color.TRANSPARENT);
				textView.setEllipsize(TruncateAt.END);
				textView.setSingleLine(true);
				final int paddingV = ViewUtils.dpToPx(5, activity);
				ViewUtils.prepareView(textView, activity);
				textView.setPadding(paddingV * 2, paddingV, textView.getPaddingRight(), paddingV);
				ViewUtils.setTextScale(textView, k);
				textView.setTextColor(Color.BLACK);
				if (position >= 0 && position < secondaryNames.size()) {
					textView.setText(AppConfig.getItemTitle(secondaryNames.get(position)));
				}
				return view;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				if (view == null) {
					return convertView;
				}
				final TextView textView = (TextView) view;
				view.setBackgroundColor(Color.TRANSPARENT);
				textView.setEllipsize(TruncateAt.END);
				textView.setSingleLine(true);
				ViewUtils.prepareView(textView, activity);
				ViewUtils.setTextScale(textView, k);
				final int paddingV = ViewUtils.dpToPx(5, activity);
				textView.setPadding(paddingV * 2, paddingV, textView.getPaddingRight(), paddingV);
				textView.setTextColor(Color.BLACK);
				if (position >= 0 && position < secondaryNames.size()) {
					textView.setText(AppConfig.getItemTitle(secondaryNames.get(position)));
				}
				return textView;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}
		};
		secondarySpinner.setAdapter(secondaryAdapter);
		// Each selection calls saveSecondary, and a click on the home page checkbox takes the same
		// path in onClick.
		secondarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View itemSelected, int selectedItemPosition, long selectedId) {
				saveSecondary();
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
			}
		});

		// Captions are drawn at 90% of the general text scale. For example, k = 1.2 gives a factor
		// of 1.08.
		final float factor = 0.90f * k;
		settingsScroll.setScrollbarFadingEnabled(false);
		ViewUtils.scaleTextSizes(startTabCaption, ApplicationCustom.getAppContext(), factor);
		startTabCaption.setTextColor(Color.BLACK);
		ViewUtils.scaleTextSizes(homePageLabel, ApplicationCustom.getAppContext(), factor);
		homePageLabel.setTextColor(Color.BLACK);

		ViewUtils.prepareView(silentModeLabel, ApplicationCustom.getAppContext());
		ViewUtils.applyCaptionStyle(silentModeLabel);
		silentModeLabel.setTextColor(Color.BLACK);
		silentModeLabel.setText("Режим тишины:");

		ViewUtils.scaleTextSizes(silentModeDescription, ApplicationCustom.getAppContext(), factor);
		silentModeDescription.setTextColor(Color.BLACK);
		silentModeDescription.setText("отключение всех уведомлений");

		silentModeLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final CheckBox checkBox = silentModeCheckBox;
				if (checkBox != null) {
					checkBox.performClick();
				}
			}
		});

		// The hint view is optional and checked for null. The other silent-mode views in this
		// block are used without a check.
		final TextView hintView = silentModeHint;
		if (hintView != null) {
			ViewUtils.applyCaptionStyle(hintView);
			hintView.setTextColor(Color.BLACK);
		}

		ViewUtils.scaleTextSizes(silentModeCaption, ApplicationCustom.getAppContext(), factor);
		silentModeCaption.setTextColor(Color.BLACK);
		ViewUtils.scaleTextSizes(silentModeStartText, ApplicationCustom.getAppContext(), factor);
		{
			final TextView viewWithText = silentModeStartText;
			// The underline flag is ORed into the existing paint flags, so the other flags stay as
			// they were. A tap on either time opens a TimePickerDialog through onClick.
			viewWithText.setPaintFlags(viewWithText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		ViewUtils.scaleTextSizes(silentModeEndCaption, ApplicationCustom.getAppContext(), factor);
		silentModeEndCaption.setTextColor(Color.BLACK);
		ViewUtils.scaleTextSizes(silentModeEndText, ApplicationCustom.getAppContext(), factor);
		{
			final TextView viewWithText = silentModeEndText;
			viewWithText.setPaintFlags(viewWithText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}

		// The reminder image and spinner are both optional and checked for null one by one.
		if (reminderImage != null) {
			reminderImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (reminderSpinner != null) {
						reminderSpinner.performClick();
					}
				}
			});
		}
		if (reminderSpinner != null) {
			// Builds 48 entries, "00:00", "00:30", up to "23:30", so position = 2·hour + (1 if
			// minute is 30). For example, 09:30 is position 19. ReminderDialogs.halfHourIndexCeil
			// and timeFromHalfHourIndex convert between times and positions, so they depend on
			// this order.
			final ArrayList<String> vals = new ArrayList<String>();
			for (int i = 0; i < 24; i++) {
				vals.add(String.format("%02d:%02d", i, 0));
				vals.add(String.format("%02d:%02d", i, 30));
			}
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
					android.R.layout.simple_spinner_item, vals) {
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					final View view = super.getDropDownView(position, convertView, parent);
					if (view == null) {
						return convertView;
					}
					final TextView textView = (TextView) view;
					// Unlike the tab rows, these rows use a white background, may wrap onto
					// several lines without an ellipsis, and have no left padding.
					view.setBackgroundColor(Color.WHITE);
					textView.setEllipsize(null);
					textView.setSingleLine(false);
					final int paddingV = ViewUtils.dpToPx(5, activity);
					ViewUtils.prepareView(textView, activity);
					textView.setPadding(0, paddingV, textView.getPaddingRight(), paddingV);
					ViewUtils.setTextScale(textView, k);
					return view;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					final View view = super.getView(position, convertView, parent);
					if (view == null) {
						return convertView;
					}
					final TextView textView = (TextView) view;
					view.setBackgroundColor(Color.WHITE);
					textView.setEllipsize(null);
					ViewUtils.prepareView(textView, activity);
					ViewUtils.setTextScale(textView, k);
					return textView;
				}

				@Override
				public boolean isEnabled(int position) {
					return true;
				}
			};
			reminderSpinner.setAdapter(adapter);

			// Each selection saves the matching hour and minute through saveReminderTime.
			reminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> spinner, View itemSelected, int selectedItemPosition, long selectedId) {
					saveReminderTime();
				}

				@Override
				public void onNothingSelected(AdapterView<?> spinner) {
				}
			});
		}

		// Runs last, so every adapter is attached before saved selections are applied.
		loadPrefs();
	}

	/**
	 * Copies saved values into the views and applies the silent-mode state to
	 * NotificationController, so notifications follow the saved settings as soon as the screen is
	 * built. Every SettingsStore call here uses the same preference file name with true as the
	 * last argument.
	 */
	private void loadPrefs() {
		if (silentModeCheckBox != null) {
			silentModeCheckBox.setChecked(SettingsStore.getBoolean("App_Settings_Prefs_File", "silent_mode", false, true));
			// From here on, clicks on the checkbox reach onClick, which saves silent mode at once.
			silentModeCheckBox.setOnClickListener(this);
		}
		if (tabNames != null && startTabSpinner != null) {
			// The stored code is passed through normalizeTabCode. A code that is not in tabNames
			// selects position 0 but, unlike in fillTabSpinner, is not written back.
			final String code = ContactsMainMenuActivity.normalizeTabCode(SettingsStore.getString("App_Settings_Prefs_File",
					"ini_contacts_main_menu_start_tab_name", "contacts_fragment_code", true));
			int ix = tabNames.indexOf(code);
			if (ix < 0) {
				ix = 0;
			}
			startTabSpinner.setSelection(ix);
		}
		// The stored string is parsed as a long, with today's 23:00 in stored form as the second
		// argument, and fromStoredTime turns the result back into milliseconds. With nothing
		// saved, the bounds become today 23:00 and today 08:00.
		silentModeStartMillis = TimeConverter
				.fromStoredTime(StringUtils.parseLong(
						SettingsStore.getString("App_Settings_Prefs_File", "silent_mode_start", "", true),
						TimeConverter.toStoredTime(toMillis(23, 0))));
		silentModeEndMillis = TimeConverter
				.fromStoredTime(StringUtils.parseLong(SettingsStore.getString("App_Settings_Prefs_File", "silent_mode_end", "", true),
								TimeConverter.toStoredTime(toMillis(8, 0))));
		if (silentModeStartText != null) {
			final String time = formatTime(silentModeStartMillis);
			silentModeStartText.setText(time);
		}
		if (silentModeEndText != null) {
			final String time = formatTime(silentModeEndMillis);
			silentModeEndText.setText(time);
		}
		if (silentModeStartText != null) {
			silentModeStartText.setOnClickListener(this);
		}
		if (silentModeEndText != null) {
			silentModeEndText.setOnClickListener(this);
		}
		if (silentModeCheckBox != null) {
			// Pushes the flag and both bounds, so saved silent hours apply even before the user
			// changes anything.
			NotificationController.getInstance().setSilentMode(silentModeCheckBox.isChecked(), silentModeStartMillis, silentModeEndMillis);
		}
		if (reminderSpinner != null) {
			// The default is 09:00. A negative index from halfHourIndexCeil leaves the selection
			// alone, and any exception from setSelection is ignored.
			final int hour = SettingsStore.getInt("App_Settings_Prefs_File", "reminder_start_hour", 9, true);
			final int min = SettingsStore.getInt("App_Settings_Prefs_File", "reminder_start_minute", 0, true);
			final int ix = ReminderDialogs.halfHourIndexCeil(hour, min);
			if (ix >= 0) {
				try {
					reminderSpinner.setSelection(ix);
				} catch (Exception ignored) {
				}
			}
		}
		if (homePageLayout != null) {
			homePageLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called on message 3 and after message 167. Reads both URLs again from the static map and
	 * updates the tags, enabled states and element title. A failing lookup leaves editUrl null,
	 * which disables the link.
	 */
	private void refreshLinks() {
		{
			String editUrl = null;
			try {
				editUrl = elementTitles.get(UserSession.getOwnUser());
			} catch (Exception ignored) {
			}
			if (userSettingsLink != null) {
				userSettingsLink.setTag(editUrl);
				userSettingsLink.setEnabled(!StringUtils.isEmpty(editUrl));
			}
		}
		{
			String editUrl = null;
			final ElementCodec element = currentElement();
			try {
				editUrl = elementTitles.get(element);
			} catch (Exception ignored) {
			}
			// The element link is updated only while it is visible, so a link hidden in setupViews
			// stays hidden. Its title is rebuilt because the current element may have changed.
			if (elementSettingsLink != null && elementSettingsLink.getVisibility() == View.VISIBLE) {
				elementSettingsLink.setTag(editUrl);
				elementSettingsLink.setEnabled(!StringUtils.isEmpty(editUrl));
				final SpannableString sp = new SpannableString(elementTitle(element));
				sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0);
				elementSettingsLink.setText(sp);
			}
		}
	}

	private void resetLinks() {
	}

	/**
	 * The start page comes first only when hasStartPage is true, followed by four fixed codes. So
	 * contacts is position 1 with a start page and position 0 without one.
	 */
	private void fillTabSpinner() {
		final ArrayList<String> list = new ArrayList<String>();
		if (!ContactsMainMenuActivity.hasStartPage()) {
		} else
			list.add("startpage_fragment_code");
		list.add("contacts_fragment_code");
		list.add("messages_history_fragment_code");
		list.add("forums_fragment_code");
		list.add("services_fragment_code");
		tabNames.clear();
		tabNames.addAll(list);
		if (tabAdapter != null) {
			tabAdapter.notifyDataSetChanged();
		}
		int ix = 0;
		boolean needSave = false;
		{
			final String code = ContactsMainMenuActivity.normalizeTabCode(SettingsStore.getString("App_Settings_Prefs_File",
					"ini_contacts_main_menu_start_tab_name", "contacts_fragment_code", true));
			ix = tabNames.indexOf(code);
			// A stored code missing from the list, such as a start page that is no longer offered,
			// selects position 0. needSave then writes that code back so the stored value matches
			// the shown tab.
			if (ix < 0) {
				ix = 0;
				needSave = true;
			}
		}
		startTabSpinner.setSelection(ix);

		if (needSave) {
			saveStartTab();
		}
	}

	/**
	 * Called from onPause. Writes every setting again, even those already saved when they changed.
	 */
	private void saveSettings() {
		saveSilentMode();

		saveLegacy();

		saveStartTab();

		saveReminderTime();

		saveSecondary();
	}

	private void saveSecondary() {
	}

	private void saveLegacy() {
	}

	/**
	 * Stores the flag and both bounds in the form given by toStoredTime, then applies them to
	 * NotificationController so the change takes effect without a reload. Nothing happens when the
	 * checkbox was not bound.
	 */
	private void saveSilentMode() {
		if (silentModeCheckBox != null) {
			SettingsStore.putBoolean("App_Settings_Prefs_File", "silent_mode", silentModeCheckBox.isChecked(), true);
			SettingsStore.putString("App_Settings_Prefs_File", "silent_mode_start", String.valueOf(TimeConverter.toStoredTime(silentModeStartMillis)), true);
			SettingsStore.putString("App_Settings_Prefs_File", "silent_mode_end", String.valueOf(TimeConverter.toStoredTime(silentModeEndMillis)), true);
			NotificationController.getInstance().setSilentMode(silentModeCheckBox.isChecked(), silentModeStartMillis, silentModeEndMillis);
		}
	}

	private void saveStartTab() {
		if (startTabSpinner != null && tabNames != null) {
			final int ix = startTabSpinner.getSelectedItemPosition();
			// Any position outside the list, including -1 when nothing is selected, saves
			// contacts_fragment_code.
			final String code = ix >= 0 && ix <= tabNames.size() - 1 ? tabNames.get(ix) : "contacts_fragment_code";
			SettingsStore.putString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", code, true);
		}
	}

	private void saveReminderTime() {
		if (reminderSpinner != null) {
			// Converts the position back to an hour (x) and minute (y). Only hours 0-23 and
			// minutes 0-59 are stored; anything else leaves the saved values unchanged.
			final Point point = ReminderDialogs.timeFromHalfHourIndex(reminderSpinner.getSelectedItemPosition());
			if (point != null && point.x >= 0 && point.x < 24 && point.y >= 0 && point.y < 60) {
				SettingsStore.putInt("App_Settings_Prefs_File", "reminder_start_hour", point.x, true);
				SettingsStore.putInt("App_Settings_Prefs_File", "reminder_start_minute", point.y, true);
			}
		}
	}

	private void refreshBlackList() {
		if (blackListRow != null) {
			blackListRow.setVisibility(AppUtils.isBlacklistEnabled() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns without doing anything while an earlier task is still pending. Exceptions thrown
	 * while creating or starting the task are logged and not rethrown.
	 */
	private void startEditLinkTask() {
		try {
			if (editLinkTask != null) {
				return;
			}
			editLinkTask = new EditLinkTask(UserSession.getOwnUser(), currentElement());
			editLinkTask.execute();
		} catch (Exception e) {
			Logger.logException(e);
			Logger.error("ASRC", "checkEditLinks except", e);
		}
	}

	/**
	 * Starts from a fixed base word. A non-empty element name that ElementTitles.resolve marks as
	 * not generic is appended after a space. Otherwise an organization suffix, checked first, or a
	 * community suffix is added according to AppSettings. With neither mode set, the base word
	 * stands alone.
	 */
	private String elementTitle(ElementCodec arg) {
		final StringBuilder sb = new StringBuilder("Настройки");

		boolean bNeedToAddPostfix = true;
		if (arg != null && !StringUtils.isEmpty(arg.getName())) {
			ElementTitles.NameInfo p = ElementTitles.resolve(arg);
			if (!p.generic) {
				bNeedToAddPostfix = false;
				sb.append(" ").append(p.name);
			}
		}
		if (bNeedToAddPostfix) {
			if (AppSettings.isOrganization() || AppSettings.isOrganizationVariant()) sb.append(" организации");
			else if (AppSettings.isCommunityMode() || AppSettings.isCommunityVariant()) sb.append(" сообщества");
		}

		return sb.toString();
	}

	private ColorStateList linkColors() {
		// The order matters because the first state that matches wins: enabled comes before
		// not-enabled, and the colors below follow the same order.
		final int[][] states = new int[][] { { android.R.attr.state_enabled }, { -android.R.attr.state_enabled } };
		// the colors to apply from the state list in the given states order
		final int[] colors = new int[] {
				ResourceUtils.getColor(null, R.color.colorMainMenuItemText),
				Color.parseColor("#808080")
		};
		return new ColorStateList(states, colors);
	}

	/**
	 * May return null, and every caller handles that case.
	 */
	private ElementCodec currentElement() {
		return CurrentFolderProvider.getCurrent();
	}

	/**
	 * Returns hour·60 + minute, so 23:30 gives 1410. Each call to timeFieldsOf builds its own
	 * Calendar from the same millis.
	 */
	public static int minuteOfDay(long millis) {
		return timeFieldsOf(millis).minute + 60 * timeFieldsOf(millis).hour;
	}

	/**
	 * Reads the hour and minute in the default time zone, so the same millis can give a different
	 * time in another zone.
	 */
	public static TimeOfDay timeFieldsOf(long millis) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		final TimeOfDay time = new TimeOfDay();
		time.hour = cal.get(Calendar.HOUR_OF_DAY);
		time.minute = cal.get(Calendar.MINUTE);
		return time;
	}

	/**
	 * Uses today's date in the default zone, sets the given hour and minute, and zeroes the
	 * seconds and milliseconds. For example, (8, 0) gives today at 08:00:00.000.
	 */
	public static long toMillis(int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Formats in 24-hour "HH:mm" in the default zone, so 22:05 shows as "22:05" and 08:00 as
	 * "08:00".
	 */
	public static String formatTime(long millis) {
		final java.util.Date dateTime = new java.util.Date(millis);
		final SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(dateTime);
	}

	/**
	 * This must be called before the other methods. setupViews uses most of these views without
	 * null checks. The reminder views, hint, report dialog checkbox and silent-mode time views may be null.
	 */
	public void bindViews(LinearLayout contentLayout, TextView userSettingsLink, TextView elementSettingsLink, Spinner startTabSpinner,
			TextView startTabCaption, LinearLayout homePageLayout, CheckBox homePageCheckBox, TextView homePageLabel,
			CheckBox silentModeCheckBox, TextView silentModeLabel, TextView silentModeDescription, TextView silentModeCaption,
			TextView silentModeStartText, TextView silentModeEndCaption, TextView silentModeEndText, TextView silentModeHint,
			Spinner reminderSpinner, ImageView reminderImage, LinearLayout accountRow, LinearLayout techRow,
			ImageView accountIcon, ImageView techIcon, ImageView aboutIcon, TextView accountText,
			TextView techText,
			TextView aboutText, ImageView startTabIcon, LinearLayout startTabRow, CheckBox reportDialogCheckBox, TextView reportDialogText,
			ScrollView settingsScroll, Spinner secondarySpinner, ImageView secondarySpinnerIcon, LinearLayout secondarySpinnerRow,
			LinearLayout blackListRow, ImageView blackListIcon, TextView blackListText) {
		this.contentLayout = contentLayout;
		this.userSettingsLink = userSettingsLink;
		this.elementSettingsLink = elementSettingsLink;
		this.startTabSpinner = startTabSpinner;
		this.startTabCaption = startTabCaption;
		this.homePageLayout = homePageLayout;
		this.homePageCheckBox = homePageCheckBox;
		this.homePageLabel = homePageLabel;
		this.silentModeCheckBox = silentModeCheckBox;
		this.silentModeLabel = silentModeLabel;
		this.silentModeDescription = silentModeDescription;
		this.silentModeCaption = silentModeCaption;
		this.silentModeStartText = silentModeStartText;
		this.silentModeEndCaption = silentModeEndCaption;
		this.silentModeEndText = silentModeEndText;
		this.silentModeHint = silentModeHint;
		this.reminderSpinner = reminderSpinner;
		this.reminderImage = reminderImage;
		this.accountRow = accountRow;
		this.techRow = techRow;
		this.accountIcon = accountIcon;
		this.techIcon = techIcon;
		this.aboutIcon = aboutIcon;
		this.accountText = accountText;
		this.techText = techText;
		this.aboutText = aboutText;
		this.startTabIcon = startTabIcon;
		this.startTabRow = startTabRow;
		this.reportDialogCheckBox = reportDialogCheckBox;
		this.reportDialogText = reportDialogText;
		this.settingsScroll = settingsScroll;
		this.secondarySpinner = secondarySpinner;
		this.secondarySpinnerIcon = secondarySpinnerIcon;
		this.secondarySpinnerRow = secondarySpinnerRow;
		this.blackListRow = blackListRow;
		this.blackListIcon = blackListIcon;
		this.blackListText = blackListText;

		// setupViews runs right away and uses most of the stored views without null checks, so
		// they must all be assigned above first.
		setupViews();
	}

	/**
	 * Returns true only for message 167, marking it as consumed. Messages 3 and 66 return false,
	 * so other handlers still receive them.
	 */
	@SuppressWarnings("unchecked")
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 3: {
				if (msg.obj != null && ElementCodec.matches(msg.obj, AppConfig.getMainElement())) {
					resetLinks();
				}

				// Links are refreshed on every message 3, whatever its obj.
				refreshLinks();
				return false;
			}
			case 66: {
				// The blacklist row is refreshed only when the updated marks list has the
				// blacklist marks type.
				if (msg.obj != null && msg.obj instanceof MarksStore.Marks) {
					final MarksStore.Marks currMarks = (MarksStore.Marks) msg.obj;
					if (currMarks.getListType() == AppUtils.getBlacklistMarksType()) {
						refreshBlackList();
					}
				}

				return false;
			}
			case 167: {
				if (msg.obj != null) {
					// The map from EditLinkTask replaces the static map shared by all instances.
					// The unchecked cast relies on the sender posting a HashMap<ElementCodec,
					// String>. Clearing editLinkTask lets the next onResume start a new fetch.
					elementTitles = (HashMap<ElementCodec, String>) msg.obj;

					refreshLinks();

					editLinkTask = null;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true when data is null, and for request 10 with RESULT_OK whose chosen item is
	 * "base_activity_app_settings". Every other case returns false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return true;
		}

		switch (requestCode) {
		case 10:
			if (resultCode == Activity.RESULT_OK) {
				final String chosenItem = BundleUtils.getStringExtra(data, "chosen_item_fragment", "");
				if (chosenItem.startsWith("base_activity_")) {
					// replace removes every occurrence of the prefix, not only the leading one.
					// "base_activity_app_settings" becomes "app_settings".
					final String prefixless = chosenItem.replace("base_activity_", "");
					if (prefixless.equals("app_settings")) {
						return true;
					}
				}
			}
			break;
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		// Each row's icon and text share one case, so a tap on either opens the same action.
		switch (v.getId()) {
		case R.id.appSettingsAboutImg:
		case R.id.appSettingsAboutText:
			openAbout();
			break;
		case R.id.appSettingsTechImg:
		case R.id.appSettingsTechText:
			openTech();
			break;
		case R.id.appSettingsAccountImg:
		case R.id.appSettingsAccountText:
			openAccount();
			break;
		case R.id.appSettingsBlackListImg:
		case R.id.appSettingsBlackListText: {
			if (AppUtils.isBlacklistEnabled()) {
				final Intent intent = new Intent(activity, BlacklistActivity.class);
				BaseActivity.startActivitySafe(activity, intent, "appsettings:BLACKLIST");
			}
			break;
		}
		case R.id.appSettingsAppElementSettingsLinkCaption:
		case R.id.appSettingsMyInformationCaption: {
			// Both links share this branch. bUserSettings picks the view and the element, and the
			// tag URL is made absolute by ApiUrls.toAbsolute before the empty check.
			final boolean bUserSettings = (v.getId() == R.id.appSettingsMyInformationCaption);
			View view = bUserSettings ? userSettingsLink : elementSettingsLink;
			if (view != null) {
				final String editUrl = ApiUrls.toAbsolute((String) view.getTag());
				final ElementCodec element = bUserSettings ? UserSession.getOwnUser() : currentElement();
				if (!StringUtils.isEmpty(editUrl)) {
					final Intent intent = new Intent(activity, WebAppUrlActivity.class);
					BundleUtils.putString(intent, "web_app_title_param", "Настройки");
					BundleUtils.putString(intent, "web_app_start_url_param", editUrl);
					BundleUtils.putString(intent, "web_app_tag_for_log_param", "WEBEDITSETTINGS");
					BundleUtils.putString(intent, "web_app_own_urls_param", "");
					BundleUtils.putBoolean(intent, "web_app_need_token_param", false);
					BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", false);
					BundleUtils.putString(intent, "web_app_back_is_arrow_param", "true");
					if (element != null) {
						// The element id is sent as "type:id", so type 2 with id 15 becomes
						// "2:15".
						BundleUtils.putString(intent, "web_app_element_ids_param",
								String.format("%d:%d", element.getType(), element.getId()));
						BundleUtils.putBoolean(intent, "web_app_element_captions_like_in_activity", true);
						BundleUtils.putBoolean(intent, "web_app_element_status_like_in_activity", true);
					}
					BaseActivity.startActivitySafe(activity, intent, "asrc:edit_settings");
				} else {
					// With no URL, a warning is logged, and the toast is shown only when the
					// activity is ready.
					Logger.warn("ASRC",
							String.format("click on %s - no url!", bUserSettings ? "userSettings" : "elementSettings"));
					if (BaseActivity.isActivityReady(activity)) {
						Toast.makeText(activity, "Нет ссылки на редактирование настроек", Toast.LENGTH_SHORT).show();
					}
				}
			}

			break;
		}
		case R.id.appSettingsHomePageCheckBox:
			saveSecondary();
			break;
		case R.id.appSettingSilentModeCheckBox:
			saveSilentMode();
			break;
		case R.id.appSettingsSilentModeStart: {
			// The flag is set before the dialog is shown so onTimeSet updates the start bound. The
			// picker opens at the current start time in 24-hour mode.
			editingSilentStart = true;
			final TimeOfDay time = timeFieldsOf(silentModeStartMillis);
			final TimePickerDialog dialog = new TimePickerDialog(activity,
					android.R.style.Theme_Holo_Light_Panel, this, time.hour, time.minute, true);
			dialog.show();
			break;
		}
		case R.id.appSettingsSilentModeEnd: {
			// Same as the start branch, but clears the flag so onTimeSet updates the end bound.
			editingSilentStart = false;
			final TimeOfDay time = timeFieldsOf(silentModeEndMillis);
			final TimePickerDialog dialog = new TimePickerDialog(activity,
					android.R.style.Theme_Holo_Light_Panel, this, time.hour, time.minute, true);
			dialog.show();
			break;
		}
		}
	}

	@Override
	public void onTimeSet(TimePicker picker, int hour, int minute) {
		if (editingSilentStart) {
			silentModeStartMillis = toMillis(hour, minute);
			silentModeStartText.setText(formatTime(silentModeStartMillis));
		} else {
			silentModeEndMillis = toMillis(hour, minute);
			silentModeEndText.setText(formatTime(silentModeEndMillis));
		}

		saveSilentMode();
	}

	/**
	 * Saves every setting whenever the host pauses.
	 */
	public void onPause() {
		saveSettings();
	}

	/**
	 * Fetches edit links each time the host resumes, unless a fetch is already pending.
	 */
	public void onResume() {
		startEditLinkTask();
	}

	/**
	 * Fetches edit URLs for up to two elements off the main thread and posts them as message 167
	 * for handleMessage. The class is static and holds only the two elements and its result map,
	 * not the settings object.
	 */
	public static class EditLinkTask extends ActivityTask {
		private ElementCodec userElement;
		private ElementCodec currentElement;
		private HashMap<ElementCodec, String> resultUrls;

		public EditLinkTask(ElementCodec uElement, ElementCodec cElement) {
			userElement = uElement;
			currentElement = cElement;

			// Holds one entry per non-null element. A failed fetch stores null, which refreshLinks
			// treats as no URL. When the user and current element are equal keys, the second fetch
			// replaces the first.
			resultUrls = new HashMap<ElementCodec, String>();
		}

		/**
		 * Sends a GET to ApiUrls.getSettingsInfoUrl(elem) and returns null for a null element, an
		 * empty server URL, a non-200 status, an empty body, a missing result, a result other than
		 * exactly "true", a missing settings_href, or an IOException. Otherwise it returns the
		 * settings_href value.
		 */
		private String fetchEditUrl(ElementCodec elem) {
			String result = null;
			if (elem == null) {
				return result;
			}

			String serverUrl = "";
			String responseJsonString = "";
			try {
				serverUrl = ApiUrls.getSettingsInfoUrl(elem);
				if (StringUtils.isEmpty(serverUrl)) {
					return result;
				}
				final HttpURLConnection con = (HttpURLConnection) new URL(serverUrl).openConnection();
				// Shared connection settings from ConnectionUtils are applied before the method
				// and cache flag are set.
				ConnectionUtils.configure(con);

				con.setRequestMethod("GET");
				con.setUseCaches(false);
				// getResponseCode sends the request, so connection errors surface here as an
				// IOException.
				final int responseCode = con.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Logger.error("ASRC", String.format("error getting edit setting info response_code=%s url=%s", responseCode, serverUrl));
					Logger.logErrorResponse(con);
					return result;
				}

				responseJsonString = StringUtils.readStream(con.getInputStream());
				if (responseJsonString.length() == 0) {
					Logger.error("ASRC", String.format("error getting edit setting info empty response, url=%s", serverUrl));
					Logger.logErrorResponse(con);
					return result;
				}

				// The body is read as a flat map of string keys to string values, so "result" must
				// be the text "true".
				final HashMap<String, String> mapPairs = JsonUtils.parseJson(responseJsonString);
				final String strResult = mapPairs.get("result");
				if (strResult == null || strResult.length() == 0) {
					Logger.error("OUIF",
							String.format("error getting edit setting info - url=%s wrong json=%s", serverUrl, responseJsonString));
					return result;
				}
				if (!strResult.equals("true")) {
					Logger.warn("ASRC", String.format("getting edit setting info result=false - url=%s json=%s", serverUrl, responseJsonString));
					return result;
				}
				result = mapPairs.get("settings_href");
				if (StringUtils.isEmpty(result)) {
					Logger.error("ASRC", String.format("getting edit setting info no href - url=%s json=%s", serverUrl, responseJsonString));
					// An empty href becomes null, so callers only ever see null or a non-empty
					// string.
					result = null;
				} else {
					Logger.debug("ASRC", String.format("edit_url=%s - get_url=%s json=%s",
							StringUtils.orDefault(result, "(empty)"), serverUrl, responseJsonString));
				}
			} catch (IOException error) {
				Logger.logException(error);
				Logger.error("ASRC", String.format("exception getting edit setting info url=%s", StringUtils.orDefault(serverUrl, "null")), error);
			}

			return result;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (userElement != null) {
				final String editUserUrl = fetchEditUrl(userElement);
				resultUrls.put(userElement, editUserUrl);
			}
			if (currentElement != null) {
				final String editElemUrl = fetchEditUrl(currentElement);
				resultUrls.put(currentElement, editElemUrl);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Posts message 167 with both int arguments 0 and the result map as obj.
			EventBus.post(167, 0, 0, resultUrls);
		}
	}

	/**
	 * Each open* method calls the listener passed to the constructor and does nothing when that
	 * listener is null.
	 */
	public void openAbout() {
		if (aboutListener != null) {
			aboutListener.onAction();
		}
	}

	public void openTech() {
		if (techListener != null) {
			techListener.onAction();
		}
	}

	public void openAccount() {
		if (accountListener != null) {
			accountListener.onAction();
		}
	}

	/**
	 * Each listener interface has one onAction callback. They are kept separate so the host can
	 * pass a different handler for each row.
	 */
	public interface AboutListener {
		void onAction();
	}

	public interface TechListener {
		void onAction();
	}

	public interface AccountListener {
		void onAction();
	}

}
