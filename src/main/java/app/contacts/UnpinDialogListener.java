package app.contacts;

import elements.Element;
import elements.ElementFactory;

import marks.MarkNotifications;
import marks.MarksManager;

import tools.Logger;

class UnpinDialogListener implements ru.talvovan.app_288000054416.utils.DialogParams.ResultListener {
    
    final RemoveFavoriteListener this$2;
    
    UnpinDialogListener(RemoveFavoriteListener removefavoritelistener) {
        this$2 = removefavoritelistener;
    }

    @Override
    public void onDialogResult(ru.talvovan.app_288000054416.utils.DialogParams dialog, int option) {
        // Only option 2 acts. A mark whose markId has a positive type or id is removed through the
        // chat user's element. Without such a mark, val$L is just unpinned when it is set.
        if(option == 2 && this$2.val$K != null && this$2.val$K.markId != null && (this$2.val$K.markId.type > 0 || this$2.val$K.markId.id > 0))
            try {
                Element user = ElementFactory.create(this$2.messageMenuListener.filesListFragment.userId, 2);
                MarksManager.removeMark(user, this$2.val$K.markId.type, this$2.val$K.markId.id, this$2.val$L.type, this$2.val$L.id, "msgs_with_user");
            }
            catch(Exception e) {
                // Exceptions are logged here rather than rethrown.
                Logger.logError(e);
                Logger.logWarning("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
            }
        else
        if(option == 2 && this$2.val$L != null) {
            MarkNotifications.send(123, this$2.val$L.type, this$2.val$L.id, 0);
            MarksManager.unpinMessage(this$2.val$L.type, this$2.val$L.id, "msgs_with_user");
        }
    }

}
