package app.contacts;

import elements.Element;
import app.elements.ChannelElementFactory;

import app.badge.EventBus;
import app.favorites.FavoriteStore;

import app.badge.Logger;

class UnpinDialogListener implements ru.talvovan.app_288000054416.utils.ConfirmDialog.ConfirmDialogListener {
    
    final RemoveFavoriteListener this$2;
    
    UnpinDialogListener(RemoveFavoriteListener removefavoritelistener) {
        this$2 = removefavoritelistener;
    }

    @Override
    public void onResult(ru.talvovan.app_288000054416.utils.ConfirmDialog dialog, int option) {
        // Only option 2 acts. A mark whose markId has a positive type or id is removed through the
        // chat user's element. Without such a mark, val$L is just unpinned when it is set.
        if(option == 2 && this$2.val$K != null && this$2.val$K.elementId != null && (this$2.val$K.elementId.kind > 0 || this$2.val$K.elementId.id > 0))
            try {
                Element user = ChannelElementFactory.create(this$2.messageMenuListener.filesListFragment.userId, 2);
                FavoriteStore.removeMark(user, this$2.val$K.elementId.kind, this$2.val$K.elementId.id, this$2.val$L.kind, this$2.val$L.id, "msgs_with_user");
            }
            catch(Exception e) {
                // Exceptions are logged here rather than rethrown.
                Logger.logException(e);
                Logger.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
            }
        else
        if(option == 2 && this$2.val$L != null) {
            EventBus.post(123, this$2.val$L.kind, this$2.val$L.id, 0);
            FavoriteStore.unpinMessage(this$2.val$L.kind, this$2.val$L.id, "msgs_with_user");
        }
    }

}
