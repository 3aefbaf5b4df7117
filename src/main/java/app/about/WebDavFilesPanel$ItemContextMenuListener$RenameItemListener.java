package app.about;

import android.view.View;

import app.adapters.WebDavItem;
import app.badge.FileOperations;
import app.badge.PathBuilder;
import app.badge.PermissionUtils;

/** Asks for a new name (RenameNameValidator checks it) and renames the resource within its folder. */
class WebDavFilesPanel$ItemContextMenuListener$RenameItemListener implements View.OnClickListener {
  final WebDavFilesPanel$ItemContextMenuListener menuListener;
  final WebDavItem item;

  WebDavFilesPanel$ItemContextMenuListener$RenameItemListener(WebDavFilesPanel$ItemContextMenuListener menuListener, WebDavItem item) {
    this.menuListener = menuListener;
    this.item = item;
  }

  @Override
  public void onClick(View view) {
    final WebDavFilesPanel panel = menuListener.panel;
    FileOperations.showNameDialog(panel.activity, "Переименовать", item.name,
        new WebDavFilesPanel$ItemContextMenuListener$RenameItemListener$RenameNameValidator(this, panel.getItemNames()),
        new FileOperations.NameCallback() {
          @Override
          public void onName(String name) {
            PathBuilder.PathParser target = new PathBuilder.PathParser();
            target.set(item.isParentLink() ? item.href : panel.currentUrl);
            target.append(name);
            new PermissionUtils.RenameTask(WebDavFilesPanel$ItemContextMenuListener$CopyUrlListener.resourceUrl(panel, item),
                target.getUrl(), panel.accountId, panel.newRequestId()).execute();
          }
        });
  }
}
