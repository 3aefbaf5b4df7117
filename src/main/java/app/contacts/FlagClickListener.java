/*
 * Builds a context menu of flag colours 0 to 5 for one message's mark, with the colour stored now
 * ticked. Choosing a row writes that colour to FavoriteStore under the chat's user element and
 * reloads the chat, so the bubbles are rebuilt with the new flag.
 */
package app.contacts;

import android.view.View;

import java.util.ArrayList;

import app.about.FlagResources;
import app.badge.ContextMenu;
import app.elements.ChannelElementFactory;
import app.favorites.FavoriteStore;
import ru.talvovan.app_288000054416.BaseActivity;

/** "Установить флажок": a menu of the flag colours; the chosen one is stored on the message's mark. */
class FlagClickListener implements View.OnClickListener {
  final MessageMenuListener messageMenuListener;
  final FavoriteStore.Info mark;
  final View anchor;

  FlagClickListener(MessageMenuListener messageMenuListener, FavoriteStore.Info mark, View anchor) {
    this.messageMenuListener = messageMenuListener;
    this.mark = mark;
    this.anchor = anchor;
  }

  @Override
  public void onClick(View v) {
    final FilesListFragment chat = messageMenuListener.filesListFragment;
    BaseActivity activity = chat.getMainActivity();
    // A message with no stored info gives a null mark, and no menu opens.
    if (mark == null || mark.elementId == null || activity == null)
      return;
    // Converting the stored colour to an index lets the i == current test tick the matching row.
    int current = FavoriteStore.colorToIndex(FavoriteStore.getFlag(mark.elementId));
    ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
    // Six rows, indexes 0 through 5 inclusive, each mapped to its colour.
    for (int i = 0; i <= 5; i++) {
      final int color = FavoriteStore.indexToColor(i);
      items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;" + FlagResources.getFlagDrawableName(i, false),
          FlagResources.getFlagName(i), false, false, false, true, i == current, false,
          new View.OnClickListener() {
            @Override
            public void onClick(View item) {
              // Passes the mark's own favorite value together with the chosen colour, then reloads
              // the chat so the flag shows.
              FavoriteStore.updateFavorite(ChannelElementFactory.create(chat.userId, 2), mark.elementId.kind, mark.elementId.id,
                  mark.favorite, null, null, null, color, null);
              chat.load();
            }
          }));
    }
    ContextMenu.show(items, activity, anchor, activity.getScreenSize().x, activity.getScreenSize().y, activity.getMenuWidth(),
        activity.getMenuHeight(), true);
  }
}
