/*
 * Builds and maintains the "about" panel of a host activity: it receives already-inflated views,
 * styles them, fills the title, subtitle and version texts from the app's settings, and shows or
 * hides the self-update and app-store rows. The host must call attachViews first, which stores
 * every view and runs setupViews once; that ends with refresh, and refresh, onResume and
 * handleMessage all re-run updateVisibility. Store-lookup results arrive as messages that set
 * packageMatched and playMarketOk, which both updateVisibility and the store click branch read.
 * Clicks on either row lead to a confirmed update download or to the store page for this package.
 */
package app.about;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.badge.CheckPasswordDialog;
import app.badge.UpdateDownloadTask;
import app.badge.Logger;
import app.badge.ResourceLookup;
import app.badge.ResourceUtils;
import app.badge.SessionManager;
import app.badge.StoreHelper;
import app.badge.AppConfig;
import app.badge.BundleUtils;
import app.badge.ViewUtils;

import product.ProductInfo;
import app.callbacks.ActivityCallback;
import settings.AppSettings;
import app.session.UserSession;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.FontTestActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.TechInfoActivity;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

/**
 * Implements OnClickListener so a single onClick can serve every view in the upgrade and store
 * rows, telling them apart by view id.
 */
public class AboutScreen implements View.OnClickListener {

	private final BaseActivity activity;

	private final ActivityCallback parentCallback;

	private final Listener listener;

	private TextView titleText;

	private ImageView iconImage;

	private TextView nameText;

	private TextView versionText;

	private ImageView playMarketIconImage;

	private TextView playMarketText;

	private LinearLayout upgradeLayout;

	private LinearLayout playMarketLayout;

	private ScrollView scrollView;

	private ImageView mainMenuImage;

	private TextView subtitleText;

	private ImageView updateBadgeImage;

	private ImageView upgradeImage;

	private TextView upgradeText;

	/**
	 * Counts taps on the version text; the sixth tap resets it to 0 and opens the password dialog.
	 */
	private int tapCount = 0;

	/**
	 * Set from a store-result message whose package equals this app's; playMarketOk is true when
	 * its arg2 was 1.
	 */
	private boolean playMarketOk = false;

	private boolean packageMatched = false;

	public AboutScreen(BaseActivity activity, ActivityCallback parentCallback, Listener listener) {
		this.activity = activity;
		this.parentCallback = parentCallback;
		this.listener = listener;
	}

	/**
	 * Called only from attachViews, after every view field is assigned, since it dereferences them
	 * without null checks except for titleText.
	 */
	private void setupViews() {
		scrollView.setScrollbarFadingEnabled(false);
		playMarketIconImage.setOnClickListener(this);
		playMarketText.setOnClickListener(this);
		upgradeLayout.setOnClickListener(this);
		upgradeImage.setOnClickListener(this);
		upgradeText.setOnClickListener(this);
		playMarketLayout.setOnClickListener(this);

		// 150dp in pixels, e.g. 300 px at a density of 2. For an original branded icon it may
		// shrink to that icon's size.
		int maxIconSize = ViewUtils.dpToPx(150, ApplicationCustom.getAppContext());
		int iconSize;
		boolean iconExist = false;

		// branded builds show their own icon, scaled down to fit the icon area
		try {
			// The label lets a null bitmap leave the block early, keeping the default size and no
			// drawable.
			icon_block:
			if (AppSettings.isBranded()) {
				Drawable iconDrawable = null;
				// A dedicated branded icon is used at full size without scaling; only the fallback
				// "original" icon is measured and scaled.
				int resId = ResourceLookup.getDrawableId(this.activity, "vmg_branded_application_icon");
				if (resId > 0) {
					iconSize = maxIconSize;
					iconDrawable = ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
				} else {
					int origResId = ResourceLookup.getDrawableId(this.activity, "branded_application_icon_original");
					if (origResId > 0) {
						Bitmap iconBitmap = ResourceUtils.toBitmap(ResourceUtils.getDrawable("@drawable;branded_application_icon_original"), "branded_application_icon_original", false);
						if (iconBitmap == null) {
							iconSize = maxIconSize;
							break icon_block;
						}
						// Scaled to a square no larger than the area. A 200x120 bitmap with a 300
						// px limit gives iconSize 200, so it is scaled to 200x200; a 400x100
						// bitmap stays at 300.
						if (iconBitmap.getWidth() < maxIconSize && iconBitmap.getHeight() < maxIconSize) {
							iconSize = Math.max(iconBitmap.getWidth(), iconBitmap.getHeight());
						} else {
							iconSize = maxIconSize;
						}
						Bitmap scaledBitmap = ResourceUtils.scaleBitmap(iconBitmap, iconSize, iconSize);
						if (scaledBitmap != null) {
							iconDrawable = new BitmapDrawable(ResourceUtils.getResources(), scaledBitmap);
							// Lowering maxIconSize too makes both arguments of setSize below equal
							// to the scaled icon's size rather than leaving the view at the full
							// area.
							maxIconSize = iconSize;
						} else {
							iconSize = maxIconSize;
						}
					} else {
						iconSize = maxIconSize;
					}
				}

				if (iconDrawable != null) {
					this.iconImage.setImageDrawable(iconDrawable);
					iconExist = true;
				}

			} else {
				iconSize = maxIconSize;
			}
		} catch (Exception e) {
			iconSize = maxIconSize;
		}


		// When no branded icon was set, iconSize equals maxIconSize, so the default icon fills the
		// full 150dp area.
		ViewUtils.setSize(this.iconImage, maxIconSize, iconSize);
		if (iconExist == false) {
			this.iconImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_main_menu_item_about"));
		}

		this.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);

		int leftPad = ViewUtils.dpToPx(5, ApplicationCustom.getAppContext());
		int rightPad = 2 * leftPad;

		// The backgrounds are cast to GradientDrawable, so the layout must give both rows a shape
		// background; newDrawable().mutate() gives each row its own copy, so the grey colour does
		// not change other views sharing that resource.
		GradientDrawable upgradeDrawable = (GradientDrawable) upgradeLayout.getBackground();
		GradientDrawable upgradeDrawable2 = (GradientDrawable) upgradeDrawable.getConstantState().newDrawable().mutate();
		upgradeDrawable2.setColor(0xFFCCCCCC);

		this.upgradeLayout.setBackgroundDrawable(upgradeDrawable2);
		// setPadding takes left, top, right, bottom, so each row gets 10dp at the sides and 5dp at
		// top and bottom.
		this.upgradeLayout.setPadding(rightPad, leftPad, rightPad, leftPad);

		GradientDrawable storeDrawable = (GradientDrawable) playMarketLayout.getBackground();
		GradientDrawable storeDrawable2 = (GradientDrawable) storeDrawable.getConstantState().newDrawable().mutate();
		storeDrawable2.setColor(0xFFCCCCCC);

		this.playMarketLayout.setBackgroundDrawable(storeDrawable2);
		this.playMarketLayout.setPadding(rightPad, leftPad, rightPad, leftPad);

		float mainTextSize = 1.2f * ScreenUtils.getBaseTextSize();
		float tailTextSize = 1.0f * ScreenUtils.getBaseTextSize();

		if (this.titleText != null)
			this.titleText.setGravity(Gravity.CENTER_HORIZONTAL);

		styleText(titleText, mainTextSize, true);
		styleText(nameText, tailTextSize, true);
		styleText(versionText, tailTextSize, true);

		// The row labels end up at 0.9 of the base text size, e.g. 18 for a base of 20, and keep
		// their own colour because bold is false.
		styleText(playMarketText, mainTextSize *0.75f, false);
		styleText(upgradeText, mainTextSize *0.75f, false);

		String appVer = StringUtils.getSeparator();
		String title = buildTitle();

		titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
		titleText.setText(title);

		// Default subtitle, replaced in priority order: custom description, client version, a
		// community-mode template, then product info.
		String info = "Приложение для Андроид";

		String nameVer = AppSettings.getCustomDescription();
		if (nameVer != null && nameVer.length() > 0) {
			info = nameVer;
		} else if (AppSettings.isClientVersion()) {
			info = "Клиентская версия для Android";
		} else if (AppSettings.isCommunityMode()) {
			if (AppSettings.isCorporateForEmployees()) {
				info = "Корпоративная версия для %s";
			} else if (AppSettings.isCorporateForClients()) {
				info = "Клиентская версия для %s";
			} else if (AppSettings.isClosedCommunities()) {
				info = "%s версия для закрытых сообществ";
			} else if (AppSettings.isOpenCommunities()) {
				info = "%s версия для открытых сообществ";
			}
			// The community templates have one %s filled with "Android"; if no community flag
			// matches, the default text has no placeholder and stays unchanged.
			info = String.format(info, "Android");
		} else if (AppSettings.hasProductInfo()) {
			info = ProductInfo.getSubtitle();
		}

		nameText.setText(info);
		String text = AppSettings.getVersionPrefix() + appVer + AppSettings.getVersionSuffix();
		versionText.setText(text);

		this.versionText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String text = versionText.getText().toString();
				// Each occurrence of the separator in the shown version text is replaced with a
				// dot before it goes to the clipboard.
				String copied = text.replace(appVer, ".");
				StringUtils.copyToClipboard(activity, copied, "app_ver_copy");
				String toast = "Скопировано в буфер обмена";
				android.widget.Toast.makeText(activity, toast, android.widget.Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		// several taps on the version open a password check leading to the font test screen
		this.versionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first five taps only count; the sixth opens the dialog and resets the
				// counter.
				if (tapCount < 5) {
					tapCount++;
					return;
				}
				tapCount = 0;
				// The validator returns 0 for a blank entry, 2 for a match with
				// TechInfoActivity.getTechInfo(), and 1 for any other text.
				CheckPasswordDialog.showCheckPasswordDialog(activity, new CheckPasswordDialog.PasswordValidator() {
							@Override
							public int validate(String password) {
								if (password == null || password.trim().length() == 0) {
									return 0;
								} else if (password.equals(TechInfoActivity.getTechInfo())) {
									return 2;
								} else {
									return 1;
								}
							}
						},
						new CheckPasswordDialog.PasswordResultListener() {
							@Override
							public void onResult(int result) {
								// Only a result of 0 opens the font test screen.
								if (result == 0) {
									Intent intent = new Intent(activity, FontTestActivity.class);
									BaseActivity.startActivitySafe(activity, intent, "tia:font_test");
								}
							}

						}
				);
			}
		});

		refresh();
	}

	/**
	 * Returns false for every message, including those it acts on.
	 */
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
			// Re-evaluates row visibility with initRequest false, so no new store lookup is
			// started.
			case 140:
				updateVisibility(false);
				return false;

			// arg1 of 7 triggers a full refresh; in every case the version text is rebuilt, unless
			// the views were never attached.
			case 3:
				int oldType = msg.arg1;
				if (oldType == 7) {
					refresh();
				}

				if (versionText == null)
					return false;

				String appVer = StringUtils.getSeparator();
				String text = AppSettings.getVersionPrefix() + appVer + AppSettings.getVersionSuffix();
				versionText.setText(text);
				return false;

			// store availability result for a package
			case 166:

				// Only a result for this app's own package changes state; any exception from the
				// comparison is ignored and the message is still answered with false.
				if (msg.obj != null && msg.obj instanceof String) {
					String pkgName = (String) msg.obj;
					try {
						if (pkgName.equals(activity.getPackageName())) {
							this.packageMatched = true;
							this.playMarketOk = msg.arg2 == 1;
							refresh();
						}
					} catch (Exception e) {
					}
				}

				return false;

			// Both codes rebuild the title the same way setupViews does.
			case 185:
			case 190:
				if (titleText == null)
					return false;

				String title = buildTitle();

				titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
				titleText.setText(title);
				return false;

			default:
				return false;
		}
	}

	public void onResume() {
		refresh();
	}

	/**
	 * Passes initRequest true, so each refresh may start a new store lookup through
	 * StoreHelper.request.
	 */
	public void refresh() {
		updateVisibility(true);
	}

	/**
	 * Returns true for request code 10 with result -1 (RESULT_OK) when the intent is null or the
	 * chosen fragment is this screen. For example "base_activity_app_about" loses its prefix,
	 * leaving "app_about", which matches.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 10 && resultCode == -1) {
			if (intent == null)
				return true;

			String fragm = BundleUtils.getStringExtra(intent, "chosen_item_fragment", "");
			if (fragm.startsWith("base_activity_") && fragm.replace("base_activity_", "").equals("app_about")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A non-empty custom title wins; next comes the partner title from the local config or the
	 * session; only when that is empty do the platform flags pick a fixed title, the first
	 * matching flag winning.
	 */
	private String buildTitle() {
		String separator = StringUtils.getSeparator();
		String text = String.format("Коммуникатор%sПример Сервис", separator);

		String title;
		String customTitle = AppSettings.getCustomTitle();
		if (customTitle != null && customTitle.length() > 0) {
			title = customTitle;

		} else {

			String partnerId;

			// The session is refreshed with true before its title is read, so the title comes from
			// the refreshed session data.
			if (UserSession.useLocalConfig()) {
				partnerId = AppConfig.getTitle();
			} else {
				SessionManager.refresh(true);
				partnerId = SessionManager.getTitle();
			}

			title = partnerId;
			// If no platform flag matches, the default service title set on the next line is kept.
			if (StringUtils.isEmpty(partnerId)) {
				title = text;
				if (AppSettings.isScrapMetalPlatform())
					title = String.format("Торговая площадка%sАльфа-Трейд", separator);
				else if (AppSettings.isGrainPlatform())
					title = String.format("Торговая площадка%sbeta-trade.example", separator);
				else if (AppSettings.isProcurementPlatform())
					title = String.format("Торговая площадка%sgamma-trade.example", separator);
				else if (AppSettings.isSugarPlatform())
					title = String.format("Торговая площадка%sdelta-trade.example", separator);
				else if (AppSettings.isGrainNewsAgency())
					title = String.format("Информагенство%sЭпсилон Инфо", separator);
				else if (AppSettings.isMetalNewsAgency())
					title = String.format("Информагенство%szeta-info.example", separator);
				else if (AppSettings.isDebtCommunicator())
					title = String.format("Коммуникатор%sЭта Сервис", separator);
				else if (AppSettings.isCargoPlatform())
					title = String.format("Торговая площадка%sТета Логистик", separator);
				else if (AppSettings.isWarehouseServices())
					title = String.format("Складские услуги:%sсклады, хранилища, элеваторы", separator);
				else if (AppSettings.isIndustrialEquipment())
					title = String.format("Промышленное оборудование,%sинструменты, спецтехника", separator);
				else if (AppSettings.isIndustrialRealEstate())
					title = String.format("Продажа и покупка%sпромышленной, складской, торговой недвижимости, земли и предприятий", separator);
				else if (AppSettings.isBranded())
					title = AppSettings.getBrandedTitle();
				else if (AppSettings.hasProductInfo())
					title = ProductInfo.getTitle();
				else if (AppSettings.isCorporateForEmployees())
					title = "Корпоративный Коммуникатор для сотрудников";
				else if (AppSettings.isCorporateForClients())
					title = "Корпоративный Коммуникатор для клиентов";
				else if (AppSettings.isClosedCommunities())
					title = "Коммуникатор Пример Сервис для закрытых сообществ";
				else if (AppSettings.isOpenCommunities())
					title = "Коммуникатор Пример Сервис для сообществ";
			}
		}

		return title;
	}

	/**
	 * Null views are skipped so optional layout elements can be passed in; only bold callers force
	 * black text.
	 */
	private void styleText(TextView textView, float textSize, boolean bold) {
		if (textView == null)
			return;

		textView.setIncludeFontPadding(false);

		if (bold)
			textView.setTextColor(0xFF000000);

		ViewUtils.setTextSize(textView, ApplicationCustom.getAppContext(), textSize);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.aboutAppInfoUpgradeLayout:
			case R.id.aboutAppInfoUpgradeText:
			case R.id.aboutAppInfoUpgradeImg:

				// The row acts only when an upgrade link is configured and a version is available
				// (>= 0); otherwise the click hides the row.
				String uri = AppSettings.getUpgradeLink();
				boolean hasUpgrade = uri != null && uri.length() > 0 && UpdateDownloadTask.getAvailableVersion() >= 0;

				if (hasUpgrade) {
					// No dialog is shown while a download is running, so repeated taps cannot
					// queue several downloads.
					if (!UpdateDownloadTask.isRunning()) {
						ConfirmDialog dialog = new ConfirmDialog("Обновление", "Появилась новая версия приложения. Установить?", 2, -1);
						DialogActivity.showDialog(this.activity, dialog, new ConfirmDialog.ConfirmDialogListener() {

							@Override
							public void onResult(ConfirmDialog dialog, int button) {
								if (button == 2) {
									startUpdate();
								}
							}
						}, false);
					}

				} else {
					if (upgradeLayout != null)
						upgradeLayout.setVisibility(View.GONE);
				}

				break;

			case R.id.aboutAppInfoUpgradeFromPlayMarketImg:
			case R.id.aboutAppInfoUpgradeFromPlayMarketLayout:
			case R.id.aboutAppInfoUpgradeFromPlayMarketText:
			case R.id.aboutAppInfoUpgradePlayMarketIconImg:
				boolean hadPlayMarketVar = true;
				String name = null;

				// Mirrors the store check in updateVisibility but without the client and branded
				// gate. Once the lookup confirmed this package, the store name is not consulted
				// and getStoreLink gets null.
				if (!this.packageMatched || !this.playMarketOk) {
					name = StoreHelper.getStoreName();
					hadPlayMarketVar = name != null;
				}

				if (hadPlayMarketVar) {
					String url = StoreHelper.getStoreLink(name);
					boolean googleMarketLink = url != null && url.length() > 0;

					if (googleMarketLink) {
						openPlayMarket();
					}
				} else {
					if (playMarketLayout != null)
						playMarketLayout.setVisibility(View.GONE);
				}
				break;
		}
	}

	/**
	 * Builds the Google Play details URL from this app's package name; startActivitySafe returning
	 * false and any exception both end in the same long error toast.
	 */
	private void openPlayMarket() {
		try {
			String productUrl = String.format("https://play.google.com/store/apps/details?id=%s", this.activity.getPackageName());
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(productUrl));
			// Restricting the intent to the Play Store app means the link opens only there.
			intent.setPackage("com.android.vending");
			if (!BaseActivity.startActivitySafe(this.activity, intent, "aarc:google_play=" + productUrl))
				android.widget.Toast.makeText(this.activity, "Не удалось перейти в Google Play", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Logger.logException(e);
			android.widget.Toast.makeText(this.activity, "Не удалось перейти в Google Play", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Initialises the task with the activity before the new download task is executed.
	 */
	private void startUpdate() {
		if (UpdateDownloadTask.isRunning())
			return;

		if (!UpdateDownloadTask.isRunning()) {
			UpdateDownloadTask.init(activity);
			new UpdateDownloadTask().execute();
		}
	}

	/**
	 * Reports the close to the parent with a null element and code 5; with no parent callback
	 * nothing happens.
	 */
	public void dismiss() {
		if (this.parentCallback != null)
			this.parentCallback.onElementSelected(null, 5);
	}

	/**
	 * Must be called once before any other method that touches views, since those use the fields
	 * assigned here.
	 */
	public void attachViews(TextView aboutTitleText, ImageView aboutIconImage, TextView aboutNameText, TextView aboutVersionText, ImageView upgradePlayMarketIconImage,
							TextView upgradeFromPlayMarketText, LinearLayout upgradeLayout, ScrollView aboutScrollView, ImageView mainMenuImage, TextView subtitleText,
							ImageView updateBadgeImage, ImageView upgradeImage, TextView upgradeText, LinearLayout playMarketLayout) {

		this.titleText = aboutTitleText;
		this.iconImage = aboutIconImage;
		this.nameText = aboutNameText;
		this.versionText = aboutVersionText;
		this.playMarketIconImage = upgradePlayMarketIconImage;
		this.playMarketText = upgradeFromPlayMarketText;
		this.upgradeLayout = upgradeLayout;
		this.scrollView = aboutScrollView;
		this.mainMenuImage = mainMenuImage;
		this.subtitleText = subtitleText;
		this.updateBadgeImage = updateBadgeImage;
		this.upgradeImage = upgradeImage;
		this.upgradeText = upgradeText;
		this.playMarketLayout = playMarketLayout;

		setupViews();
	}

	/**
	 * The store row is hidden whenever an upgrade link exists, because the direct update takes its
	 * place.
	 */
	public void updateVisibility(boolean initRequest) {
		// the store link is not offered in client and branded builds
		boolean firstTime = true;
		if (AppSettings.isClientVersion()) {
			firstTime = false;
		} else if (AppSettings.isBranded()) {
			firstTime = false;
		}

		String link = AppSettings.getUpgradeLink();
		if (link != null && link.length() > 0) {
			playMarketLayout.setVisibility(View.GONE);
		} else {
			// In client and branded builds this stays false, so the store row's visibility is left
			// as it was.
			boolean hadPlayMarketVar = firstTime;
			String name = null;

			if (firstTime) {
				if (!this.packageMatched || !this.playMarketOk) {
					name = StoreHelper.getStoreName();
					hadPlayMarketVar = name != null;
				}
			}

			if (hadPlayMarketVar) {
				// Only calls with initRequest true start a store lookup, whose result later comes
				// back as message 166.
				if (initRequest) {
					StoreHelper.request();
				}

				String url = StoreHelper.getStoreLink(name);
				boolean googleMarketLink = url != null && url.length() > 0;

				if (playMarketLayout != null)
					playMarketLayout.setVisibility(googleMarketLink ? View.VISIBLE : View.GONE);
			}
		}

		if (upgradeLayout != null) {
			// The upgrade row is shown only when the link is non-empty and a newer version has
			// been reported; any other case hides it.
			boolean canUpgrade = link != null && link.length() > 0 && UpdateDownloadTask.getAvailableVersion() >= 0;

			if (canUpgrade) {
				upgradeLayout.setVisibility(View.VISIBLE);
			} else {
				upgradeLayout.setVisibility(View.GONE);
			}
		}
	}

	public interface Listener {
	}

}
