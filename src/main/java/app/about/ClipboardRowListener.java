package app.about;

import android.view.View;

import app.badge.CopyMoveConfirmation;
import app.badge.FileOperations;

/**
 * Pastes the panel's pending copy or cut into the current folder. When the folder holds that name
 * already, CopyMoveConfirmation asks: keep the name (replace), change it, or cancel.
 */
class ClipboardRowListener implements View.OnClickListener {
  final WebDavFilesPanel panel;
  final WebDavFilesPanel.ClipboardItem item;

  ClipboardRowListener(WebDavFilesPanel panel, WebDavFilesPanel.ClipboardItem item) {
    this.panel = panel;
    this.item = item;
  }

  @Override
  public void onClick(View view) {
    if (!panel.getItemNames().contains(item.name)) {
      panel.copyOrMove(item.path, panel.currentUrl, null, item.isCopy);
      return;
    }
    CopyMoveConfirmation.show(panel.activity, item.isCopy ? "Копирование" : "Перемещение",
        String.format("В папке уже есть \"%s\"", item.name), new CopyMoveConfirmation.ChoiceListener() {
          @Override
          public void onChoice(int choice) {
            if (choice == 0)
              panel.copyOrMove(item.path, panel.currentUrl, null, item.isCopy);
            else if (choice == 1)
              FileOperations.showNameDialog(panel.activity, "Новое имя", item.name, new FileOperations.NameCheckCallback() {
                @Override
                public boolean validate(String name) {
                  if (!panel.getItemNames().contains(name))
                    return true;
                  android.widget.Toast.makeText(panel.activity, "Данное имя уже занято", android.widget.Toast.LENGTH_SHORT).show();
                  return false;
                }
              }, new FileOperations.NameCallback() {
                @Override
                public void onName(String name) {
                  panel.copyOrMove(item.path, panel.currentUrl, name, item.isCopy);
                }
              });
          }
        });
  }
}
