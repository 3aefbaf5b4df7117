package app.contacts;

import elements.Element;
import app.elements.ChannelElementFactory;

import app.badge.EventBus;
import app.favorites.FavoriteStore;

import app.badge.Logger;

class UnpinDialogListener implements ru.talvovan.app_288000054416.utils.ConfirmDialog.ConfirmDialogListener {
    
    final RemoveFavoriteListener removeListener;
    
    UnpinDialogListener(RemoveFavoriteListener removefavoritelistener) {
        removeListener = removefavoritelistener;
    }

    @Override
    public void onResult(ru.talvovan.app_288000054416.utils.ConfirmDialog dialog, int option) {
        // Only option 2 acts. A mark whose markId has a positive type or id is removed through the
        // chat user's element. Without such a mark, the message is just unpinned when it is set.
        if(option == 2 && removeListener.mark != null && removeListener.mark.elementId != null && (removeListener.mark.elementId.kind > 0 || removeListener.mark.elementId.id > 0))
            try {
                Element user = ChannelElementFactory.create(removeListener.messageMenuListener.filesListFragment.userId, 2);
                FavoriteStore.removeMark(user, removeListener.mark.elementId.kind, removeListener.mark.elementId.id, removeListener.message.kind, removeListener.message.id, "msgs_with_user");
            }
            catch(Exception e) {
                // Exceptions are logged here rather than rethrown.
                Logger.logException(e);
                Logger.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
            }
        else
        if(option == 2 && removeListener.message != null) {
            EventBus.post(123, removeListener.message.kind, removeListener.message.id, 0);
            FavoriteStore.unpinMessage(removeListener.message.kind, removeListener.message.id, "msgs_with_user");
        }
    }

}
