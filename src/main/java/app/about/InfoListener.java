/*
 * Builds a plain-text summary of one WebDAV item when its menu entry is tapped, and shows it in a
 * dialog on the menu's activity, using the menu's panel to work out the address.
 */
package app.about;

import android.view.View;

import app.adapters.WebDavItem;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

/** Shows what the resource is: name, kind, size, last change and URL. */
class InfoListener implements View.OnClickListener {
  final ItemContextMenuListener menuListener;
  final WebDavItem item;

  InfoListener(ItemContextMenuListener menuListener, WebDavItem item) {
    this.menuListener = menuListener;
    this.item = item;
  }

  @Override
  public void onClick(View view) {
    StringBuilder text = new StringBuilder("Имя: ").append(item.name)
        .append("\nТип: ").append(item.folder ? "папка" : "файл");
    // Folders get no size line.
    if (!item.folder)
      text.append("\nРазмер: ").append(StringUtils.formatFileSize(item.size));
    // A modified time of 0 or less adds no line; otherwise it is divided by 1000 before
    // formatting.
    if (item.modified > 0)
      text.append("\nИзменен: ").append(StringUtils.formatDate(item.modified / 1000));
    text.append("\nАдрес: ").append(StringUtils.normalizeUrl(
        CopyUrlListener.resourceUrl(menuListener.panel, item)));
    DialogActivity.showDialog(menuListener.activity, new ConfirmDialog("Общие файлы", text.toString(), 0), null, false);
  }
}
