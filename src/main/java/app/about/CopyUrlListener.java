package app.about;

import android.view.View;
import android.widget.Toast;

import app.adapters.WebDavItem;
import app.text.StringUtils;

/** Copies the resource's URL to the system clipboard. */
class CopyUrlListener implements View.OnClickListener {
  final ItemContextMenuListener menuListener;
  final WebDavItem item;

  CopyUrlListener(ItemContextMenuListener menuListener, WebDavItem item) {
    this.menuListener = menuListener;
    this.item = item;
  }

  /** The resource a row stands for: the parent-link row is the current folder itself. */
  static String resourceUrl(WebDavFilesPanel panel, WebDavItem item) {
    return item.isParentLink() ? panel.currentUrl : item.href;
  }

  @Override
  public void onClick(View view) {
    StringUtils.copyToClipboard(resourceUrl(menuListener.panel, item));
    Toast.makeText(menuListener.activity, "Ссылка скопирована", Toast.LENGTH_SHORT).show();
  }
}
