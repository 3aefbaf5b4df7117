package app.badge;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;

/** Opens the links of texts: the app's own links through the server address, others outside; and the link menu. */
public class LinkOpener {
  /** The address a link of a text stands for: relative links are taken under the server's address. */
  public static String resolve(String url) {
    if (url == null)
      return null;
    return ApiUrls.resolveUrl(ApiUrls.toAbsolute(url));
  }

  /** Opens the link in the app that shows such addresses. */
  public static void open(String url, BaseActivity activity, View anchor, int x, int y, boolean fromMenu) {
    if (url == null || url.length() == 0 || !BaseActivity.isActivityReady(activity)) {
      Logger.warn("LinkOpener", "no link to open");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resolve(url)));
    BaseActivity.startActivitySafe(activity, intent, "link");
  }

  /** The menu of a held link: open it or copy it. */
  public static void openMenu(final String url, final BaseActivity activity, View anchor, int x, int y) {
    if (url == null || anchor == null || !BaseActivity.isActivityReady(activity))
      return;
    ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
    items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", "Открыть ссылку", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        open(url, activity, null, -1, -1, true);
      }
    }));
    items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy", "Копировать ссылку", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        StringUtils.copyToClipboard(activity, resolve(url), "link");
      }
    }));
    ContextMenu.show(items, activity, anchor, activity.getScreenSize().x, activity.getScreenSize().y, 0, 0, false);
  }
}
