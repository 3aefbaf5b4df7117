package app.about;

import app.badge.FileOperations;
import app.badge.PathBuilder;
import app.badge.PermissionUtils;

/** Creates the named folder in the panel's current folder. */
class WebDavFilesPanel$MenuButtonListener$MenuItemClickListener$CreateFolderCallback implements FileOperations.NameCallback {
  final WebDavFilesPanel$MenuButtonListener$MenuItemClickListener clickListener;

  WebDavFilesPanel$MenuButtonListener$MenuItemClickListener$CreateFolderCallback(
      WebDavFilesPanel$MenuButtonListener$MenuItemClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void onName(String name) {
    WebDavFilesPanel panel = clickListener.menuListener.panel;
    PathBuilder.PathParser target = new PathBuilder.PathParser();
    target.set(panel.currentUrl);
    target.append(name);
    new PermissionUtils.CreateFolderTask(target.getUrl(), panel.accountId, panel.newRequestId()).execute();
  }
}
