package app.contacts;

import android.view.View;

import java.util.Collections;

import app.core.ElementId;

/** "Подвинуть выше": moves the message one place up in the list on display. */
class MoveUpListener implements View.OnClickListener {
  final MessageMenuListener messageMenuListener;
  final ElementId message;

  MoveUpListener(MessageMenuListener messageMenuListener, ElementId message) {
    this.messageMenuListener = messageMenuListener;
    this.message = message;
  }

  @Override
  public void onClick(View v) {
    FilesListFragment chat = messageMenuListener.filesListFragment;
    int index = chat.indexOfMessage(message.kind, message.id);
    int other = index + (-1);
    if (index < 0 || other < 0 || other >= chat.messages.size())
      return;
    Collections.swap(chat.messages, index, other);
    chat.refreshList();
  }
}
