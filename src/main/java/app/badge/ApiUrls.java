package app.badge;

import android.net.Uri;

import app.session.UserSession;
import elements.ElementCodec;

/**
 * The server's URLs: the base URL (a setting: section "server", key "base_url") and the URL templates
 * under it, whose __NAME__ placeholders the callers fill; prepareUrl makes a template ready for a
 * request (absolute, with the session token).
 */
public class ApiUrls {
  static final String DEFAULT_BASE_URL = "https://platform.example";

  /** The server's address without a trailing slash. */
  public static String getBaseUrl() {
    String url = SettingsStore.getString("server", "base_url", DEFAULT_BASE_URL, true);
    while (url.endsWith("/"))
      url = url.substring(0, url.length() - 1);
    return url;
  }

  /** The e-mail check; the caller appends the URL-encoded e-mail, then &token=...&time=... */
  public static String getEmailCheckBaseUrl() {
    return getBaseUrl() + "/api/register/check_email?email=";
  }

  public static String getRegisterUrl() {
    return getBaseUrl() + "/api/register?time=__TIME__&key=__KEY__&area=__AREA__";
  }

  /** The regions of __COUNTRY_ID__, as an HTML select. */
  public static String getRegionsUrl() {
    return getBaseUrl() + "/api/geo/regions?country=__COUNTRY_ID__";
  }

  /** What lies in region __REGION_ID__: its parts (countries that have them) or its cities. */
  public static String getRegionItemsUrl(boolean regionParts) {
    return getBaseUrl() + (regionParts ? "/api/geo/region_parts" : "/api/geo/cities") + "?region=__REGION_ID__";
  }

  public static String getRegionPartCitiesUrl() {
    return getBaseUrl() + "/api/geo/cities?region=__REGION_ID__&region_part=__REGION_PART_ID__";
  }

  /** Creates a community or organisation (multipart POST). */
  public static String getInOrgCommunityUrl() {
    return getBaseUrl() + "/api/community/create";
  }

  /** Renames community __COMMUNITY_ID__ to the unique name __NAME__. */
  public static String getInCommunityUrl() {
    return getBaseUrl() + "/api/community/rename?id=__COMMUNITY_ID__&name=__NAME__";
  }

  /** Invites users to a community (multipart POST: to, from, users). */
  public static String getNewCommunityUrl() {
    return getBaseUrl() + "/api/community/invite";
  }

  /** The web page that creates a channel. */
  public static String getNewChannelUrl() {
    return getBaseUrl() + "/channels/new";
  }

  /** The join/leave actions open to the user in entity __MINITEL__. */
  public static String getEntityActionsUrl() {
    return getBaseUrl() + "/api/entity/actions?minitel=__MINITEL__";
  }

  public static String getEntityEntryUrl() {
    return getBaseUrl() + "/api/entity/entry?minitel=__MINITEL__&join=__JOIN_VALUE__&subscribe=__SUBSCRIBE_VALUE__";
  }

  /** Where the settings page of the element is found ({"result":"true","settings_href":...}). */
  public static String getSettingsInfoUrl(ElementCodec element) {
    return prepareUrl("/api/settings_info?type=" + element.getType() + "&id=" + element.getId());
  }

  /** The template made ready for a request: absolute, with the session token; "" = no request. */
  public static String prepareUrl(String template) {
    if (template == null || template.trim().length() == 0)
      return "";
    return resolveUrl(toAbsolute(template.trim()));
  }

  /** A server path made absolute under the base URL; absolute URLs stay as they are. */
  public static String toAbsolute(String url) {
    if (url == null || url.length() == 0)
      return "";
    if (Uri.parse(url).getScheme() != null)
      return url;
    return getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
  }

  /** A URL of the app's server gets the session token; other URLs stay as they are. */
  public static String resolveUrl(String url) {
    String token = UserSession.getToken();
    if (url == null || token == null || token.length() == 0 || !url.startsWith(getBaseUrl() + "/")
        || Uri.parse(url).getQueryParameter("token") != null)
      return url;
    return url + (url.indexOf('?') < 0 ? "?" : "&") + "token=" + Uri.encode(token);
  }
}
