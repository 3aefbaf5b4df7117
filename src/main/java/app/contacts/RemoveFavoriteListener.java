package app.contacts;

import android.view.View;

import app.core.ElementId;

import app.favorites.FavoriteStore;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;

/**
 * Asks for confirmation before removing a message from favorites. mark is null when the message
 * has no mark, and UnpinDialogListener then falls back to unpinning message.
 */
class RemoveFavoriteListener implements View.OnClickListener {
    
    final MessageMenuListener messageMenuListener;
    final FavoriteStore.Info mark;
    final ElementId message;
    
    RemoveFavoriteListener(MessageMenuListener messagemenulistener, FavoriteStore.Info mark, ElementId message) {
        messageMenuListener = messagemenulistener;
        this.mark = mark;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        ru.talvovan.app_288000054416.utils.ConfirmDialog dialog = new ru.talvovan.app_288000054416.utils.ConfirmDialog("Переписка", "Убрать из избранного?", 2, 0xffffffff);
        BaseActivity activity = messageMenuListener.filesListFragment.getMainActivity();
        DialogActivity.showDialog(activity, dialog, new UnpinDialogListener(this), false);
        return;
    }

}
