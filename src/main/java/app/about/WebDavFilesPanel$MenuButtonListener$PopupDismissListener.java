package app.about;

import android.widget.PopupWindow;

/** Forgets the panel menu once it is closed. */
class WebDavFilesPanel$MenuButtonListener$PopupDismissListener implements PopupWindow.OnDismissListener {
  final WebDavFilesPanel$MenuButtonListener menuListener;

  WebDavFilesPanel$MenuButtonListener$PopupDismissListener(WebDavFilesPanel$MenuButtonListener menuListener) {
    this.menuListener = menuListener;
  }

  @Override
  public void onDismiss() {
    menuListener.panel.sortPopup = null;
  }
}
