package app.contacts;

import android.view.View;

import app.core.ElementId;

import app.favorites.FavoriteStore;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;

/**
 * Asks for confirmation before removing a message from favorites. val$K is null when the message
 * has no mark, and UnpinDialogListener then falls back to unpinning val$L.
 */
class RemoveFavoriteListener implements View.OnClickListener {
    
    final MessageMenuListener messageMenuListener;
    final FavoriteStore.Info val$K;
    final ElementId val$L;
    
    RemoveFavoriteListener(MessageMenuListener messagemenulistener, FavoriteStore.Info k, ElementId item) {
        messageMenuListener = messagemenulistener;
        val$K = k;
        val$L = item;
    }

    @Override
    public void onClick(View v) {
        ru.talvovan.app_288000054416.utils.ConfirmDialog dialog = new ru.talvovan.app_288000054416.utils.ConfirmDialog("Переписка", "Убрать из избранного?", 2, 0xffffffff);
        BaseActivity activity = messageMenuListener.filesListFragment.getMainActivity();
        DialogActivity.showDialog(activity, dialog, new UnpinDialogListener(this), false);
        return;
    }

}
