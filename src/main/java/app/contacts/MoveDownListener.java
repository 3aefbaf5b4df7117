package app.contacts;

import android.view.View;

import app.core.ElementId;

/** "Подвинуть ниже": moves the message one place down in the chat, on the screen and on the server. */
class MoveDownListener implements View.OnClickListener {
  final MessageMenuListener messageMenuListener;
  final ElementId message;

  MoveDownListener(MessageMenuListener messageMenuListener, ElementId message) {
    this.messageMenuListener = messageMenuListener;
    this.message = message;
  }

  @Override
  public void onClick(View v) {
    messageMenuListener.filesListFragment.move(message, 1);
  }
}
