/*
 * Shows the name dialog filled with the item's current name and lets RenameNameValidator check the
 * entry against the panel's item names. On a valid name it starts a rename task from the item's
 * resource URL to a target URL built from a base URL plus the new name.
 */
package app.about;

import android.view.View;

import app.adapters.WebDavItem;
import app.badge.FileOperations;
import app.badge.PathBuilder;
import app.badge.PermissionUtils;

/** Asks for a new name (RenameNameValidator checks it) and renames the resource within its folder. */
class RenameItemListener implements View.OnClickListener {
  final ItemContextMenuListener menuListener;
  final WebDavItem item;

  RenameItemListener(ItemContextMenuListener menuListener, WebDavItem item) {
    this.menuListener = menuListener;
    this.item = item;
  }

  @Override
  public void onClick(View view) {
    final WebDavFilesPanel panel = menuListener.panel;
    FileOperations.showNameDialog(panel.activity, "Переименовать", item.name,
        new RenameNameValidator(this, panel.getItemNames()),
        new FileOperations.NameCallback() {
          @Override
          public void onName(String name) {
            PathBuilder.PathParser target = new PathBuilder.PathParser();
            // A parent link uses its own href as the base. Every other item uses the panel's
            // current folder URL.
            target.set(item.isParentLink() ? item.href : panel.currentUrl);
            target.append(name);
            new PermissionUtils.RenameTask(CopyUrlListener.resourceUrl(panel, item),
                target.getUrl(), panel.accountId, panel.newRequestId()).execute();
          }
        });
  }
}
