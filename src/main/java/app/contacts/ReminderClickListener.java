/*
 * Handles the "set reminder" item of a message menu: it opens the reminder dialog preset with the
 * mark's stored periodic rule, writes the chosen reminder to the mark through FavoriteStore, then
 * reloads the chat.
 */
package app.contacts;

import android.view.View;

import app.badge.ReminderDialogs;
import app.elements.ChannelElementFactory;
import app.favorites.FavoriteStore;
import ru.talvovan.app_288000054416.BaseActivity;

/** "Установить напоминание": the reminder dialog for the message's mark; its time (or 0 to delete) is stored. */
class ReminderClickListener implements View.OnClickListener {
  final MessageMenuListener messageMenuListener;
  final FavoriteStore.Info mark;

  ReminderClickListener(MessageMenuListener messageMenuListener, FavoriteStore.Info mark) {
    this.messageMenuListener = messageMenuListener;
    this.mark = mark;
  }

  @Override
  public void onClick(View v) {
    final FilesListFragment chat = messageMenuListener.filesListFragment;
    BaseActivity activity = chat.getMainActivity();
    // A message without a mark has nothing to remind about, and a detached fragment has no
    // activity to show the dialog on.
    if (mark == null || mark.elementId == null || activity == null)
      return;
    ReminderDialogs.showNewReminderDialog(activity, 0, FavoriteStore.getReminderRule(mark.elementId.kind, mark.elementId.id),
        true, new ReminderDialogs.ReminderCallback() {
          @Override
          public void onResult(int actionType, int timeSeconds, String periodicData) {
            // Action 2 leaves the mark untouched.
            if (actionType == 2)
              return;
            // Action 1 deletes the reminder: the time becomes 0 and the rule is cleared to null.
            // Any other action keeps the dialog's seconds.
            int time = actionType == 1 ? 0 : timeSeconds;
            // Passing mark.favorite keeps the link state as it was, and the nulls keep the
            // message, url, kind and colour.
            FavoriteStore.updateFavorite(ChannelElementFactory.create(chat.userId, 2), mark.elementId.kind, mark.elementId.id,
                mark.favorite, null, null, null, null, time);
            if (periodicData != null || actionType == 1)
              FavoriteStore.updateReminderRule(ChannelElementFactory.create(chat.userId, 2), mark.elementId.kind,
                  mark.elementId.id, actionType == 1 ? null : periodicData);
            chat.load();
          }
        });
  }
}
