package app.about;

import android.widget.PopupWindow;

/** Forgets the panel menu once it is closed. */
class PopupDismissListener implements PopupWindow.OnDismissListener {
  final MenuButtonListener menuListener;

  PopupDismissListener(MenuButtonListener menuListener) {
    this.menuListener = menuListener;
  }

  @Override
  public void onDismiss() {
    menuListener.panel.sortPopup = null;
  }
}
