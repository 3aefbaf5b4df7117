package app.about;

import android.view.View;

import app.adapters.WebDavItem;

/** Puts the resource on the panel's clipboard row for перемещения; a tap on that row pastes it. */
class CutListener implements View.OnClickListener {
  final ItemContextMenuListener menuListener;
  final WebDavItem item;

  CutListener(ItemContextMenuListener menuListener, WebDavItem item) {
    this.menuListener = menuListener;
    this.item = item;
  }

  @Override
  public void onClick(View view) {
    WebDavFilesPanel panel = menuListener.panel;
    panel.clipboardItem = new WebDavFilesPanel.ClipboardItem(
        CopyUrlListener.resourceUrl(panel, item), item.name, item.folder, false);
    panel.updateClipboardRow(panel.clipboardItem);
  }
}
