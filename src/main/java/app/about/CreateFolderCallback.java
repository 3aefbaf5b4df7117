package app.about;

import app.badge.FileOperations;
import app.badge.PathBuilder;
import app.badge.PermissionUtils;

/** Creates the named folder in the panel's current folder. */
class CreateFolderCallback implements FileOperations.NameCallback {
  final MenuItemClickListener clickListener;

  CreateFolderCallback(
      MenuItemClickListener clickListener) {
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
