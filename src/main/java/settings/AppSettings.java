package settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;

import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.R;

/**
 * The app's edition flags, branding texts and start-up bookkeeping (settings version, counted events).
 * The edition is a comma-separated list of words (R.string.app_edition, or the stored "edition" setting
 * when one is kept); each flag tells whether its word is in the list. Branding texts are string resources.
 */
public class AppSettings {
  static final String PREFS = "app_settings";
  static final int SETTINGS_VERSION = 1;

  private static SharedPreferences prefs;

  /** The channels listed while the user has no subscription (none in this edition). */
  public static final java.util.Collection<elements.ElementCodec> defaultChannels = new HashSet<elements.ElementCodec>();

  public static void init(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Brings settings stored by an older version up to this one's. */
  public static void migrate(Context context) {
    int stored = prefs.getInt("settings_version", 0);
    if (stored < SETTINGS_VERSION)
      prefs.edit().putInt("settings_version", SETTINGS_VERSION).apply();
  }

  /** Counts an event (such as "app_start"). */
  public static void track(Context context, String event) {
    prefs.edit().putInt("track_" + event, prefs.getInt("track_" + event, 0) + 1).apply();
  }

  static boolean has(String word) {
    Context context = ApplicationCustom.getAppContext();
    if (prefs == null)
      init(context);
    String edition = prefs.getString("edition", context.getString(R.string.app_edition));
    return new HashSet<>(Arrays.asList(edition.replace(" ", "").split(","))).contains(word);
  }

  static String text(int resId) {
    return ApplicationCustom.getAppContext().getString(resId);
  }

  /** Community edition: files and titles say "сообщества". */
  public static boolean isCommunityMode() {
    return has("community");
  }

  /** Public network edition: also community-like in files and titles. */
  public static boolean isOrganizationMode() {
    return has("public");
  }

  /** Organisation edition. */
  public static boolean isOrganization() {
    return has("organization");
  }

  public static boolean isOrganizationVariant() {
    return has("organization_variant");
  }

  public static boolean isCommunityVariant() {
    return has("community_variant");
  }

  /** Communities inside one organisation (no public contacts, participants are employees). */
  public static boolean isInnerOrganization() {
    return has("inner_organization");
  }

  public static boolean isBranded() {
    return has("branded");
  }

  public static boolean isElementSettingsEnabled() {
    return has("element_settings");
  }

  public static boolean useEmployeeLabels() {
    return has("employee_labels");
  }

  public static boolean isCatalogueAvailable() {
    return has("catalogue");
  }

  public static boolean isCatalogueBlocked() {
    return has("catalogue_blocked");
  }

  public static boolean isClientVersion() {
    return has("client");
  }

  public static boolean hasProductInfo() {
    return has("product");
  }

  public static boolean isCorporateForEmployees() {
    return has("corporate_employees");
  }

  public static boolean isCorporateForClients() {
    return has("corporate_clients");
  }

  public static boolean isClosedCommunities() {
    return has("closed_communities");
  }

  public static boolean isOpenCommunities() {
    return has("open_communities");
  }

  public static boolean isScrapMetalPlatform() {
    return has("scrap_metal_platform");
  }

  public static boolean isGrainPlatform() {
    return has("grain_platform");
  }

  public static boolean isProcurementPlatform() {
    return has("procurement_platform");
  }

  public static boolean isSugarPlatform() {
    return has("sugar_platform");
  }

  public static boolean isGrainNewsAgency() {
    return has("grain_news_agency");
  }

  public static boolean isMetalNewsAgency() {
    return has("metal_news_agency");
  }

  public static boolean isDebtCommunicator() {
    return has("debt_communicator");
  }

  public static boolean isCargoPlatform() {
    return has("cargo_platform");
  }

  public static boolean isWarehouseServices() {
    return has("warehouse_services");
  }

  public static boolean isIndustrialEquipment() {
    return has("industrial_equipment");
  }

  public static boolean isIndustrialRealEstate() {
    return has("industrial_real_estate");
  }

  /** The region code sent with a registration. */
  public static String getArea() {
    return text(R.string.app_area);
  }

  public static String getKeyPrefix() {
    return text(R.string.app_key_prefix);
  }

  public static String getKeySuffix() {
    return text(R.string.app_key_suffix);
  }

  /** The address the new version is downloaded from (the stored "upgrade_link", else the build's); empty when the app updates through the store. */
  public static String getUpgradeLink() {
    if (prefs == null)
      init(ApplicationCustom.getAppContext());
    return prefs.getString("upgrade_link", text(R.string.app_upgrade_link));
  }

  /** The version text before the separator. */
  public static String getVersionPrefix() {
    return text(R.string.app_version_prefix);
  }

  /** The version text after the separator. */
  public static String getVersionSuffix() {
    return text(R.string.app_version_suffix);
  }

  public static String getCustomTitle() {
    return text(R.string.app_custom_title);
  }

  public static String getCustomDescription() {
    return text(R.string.app_custom_description);
  }

  public static String getBrandedTitle() {
    return text(R.string.app_branded_title);
  }
}
