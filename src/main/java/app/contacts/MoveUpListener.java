package app.contacts;

import android.view.View;

import app.core.ElementId;

/** "Подвинуть выше": moves the message one place up in the chat, on the screen and on the server. */
class MoveUpListener implements View.OnClickListener {
  final MessageMenuListener messageMenuListener;
  final ElementId message;

  MoveUpListener(MessageMenuListener messageMenuListener, ElementId message) {
    this.messageMenuListener = messageMenuListener;
    this.message = message;
  }

  @Override
  public void onClick(View v) {
    messageMenuListener.filesListFragment.move(message, -1);
  }
}
