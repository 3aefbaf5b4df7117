/*
 * Builds, for an owner and a files section (tab), the WebDAV folder URLs leading from the account
 * root down to that section's folder, plus the section's title. getPaths picks the folder names
 * for the tab, then appends them one at a time to a parser seeded with the account path. It
 * returns null when there is no account or the tab is unknown.
 */
package app.storage;

import java.util.ArrayList;

import app.badge.FeatureFlags;
import app.badge.PathBuilder;
import app.session.UserSession;
import elements.ElementCodec;
import app.elements.ChannelElementFactory;
import settings.AppSettings;

/**
 * The WebDAV folders of a public files section and its title. Sections (tabs): 2 shared with a user,
 * 3 a user's files, 4 and 5 a department's, 6 the organisation's or community's, 7 my files. The paths
 * run from the account root to the section folder.
 */
public class PublicFilesPaths {

  public static ArrayList<String> getPaths(int ownerId, int ownerType, int tab) {
    FeatureFlags.AccountEntry account = FeatureFlags.getAccount();
    if (account == null)
      return null;
    int me = UserSession.getCurrentUserId();
    ArrayList<String> dirs = new ArrayList<>();
    switch (tab) {
      case 2:
        dirs.add(FeatureFlags.myFilesRoot());
        // The lower of the two user ids plus "c", then the higher id, so both users reach the same
        // folder. For example, me=7 and owner=3 give "3c" then "7", exactly as me=3 and owner=7
        // would.
        dirs.add(Math.min(me, ownerId) + "c");
        dirs.add(String.valueOf(Math.max(me, ownerId)));
        break;
      case 3:
      case 7:
        dirs.add(FeatureFlags.myFilesRoot());
        dirs.add(String.valueOf(tab == 7 ? me : ownerId));
        break;
      case 4:
      case 5:
        dirs.add(FeatureFlags.commonRoot());
        dirs.add(String.valueOf(ownerId));
        break;
      case 6:
        dirs.add(FeatureFlags.unknownRoot());
        break;
      default:
        return null;
    }
    PathBuilder.PathParser parser = new PathBuilder.PathParser();
    parser.set(account.getPath());
    ArrayList<String> paths = new ArrayList<>();
    // Each append goes one level deeper, so the list holds one URL per level, ending at the
    // section folder.
    for (String dir : dirs) {
      parser.append(dir);
      paths.add(parser.getUrl());
    }
    return paths;
  }

  public static String getTitle(int ownerId, int ownerType, int tab) {
    ElementCodec owner = ChannelElementFactory.create(ownerId, ownerType);
    // An owner not found in the store gives an empty name in the title.
    String name = owner == null ? "" : owner.getName();
    switch (tab) {
      case 2:
        return String.format("Общие файлы с \"%s\"", name);
      case 3:
        return String.format("Файлы \"%s\"", name);
      case 4:
      case 5:
        return String.format("Файлы отдела \"%s\"", name);
      case 6:
        return String.format("Файлы %s \"%s\"",
            AppSettings.isOrganizationMode() || AppSettings.isCommunityMode() ? "сообщества" : "организации", name);
      case 7:
        return "Мои файлы";
      default:
        return name;
    }
  }
}
