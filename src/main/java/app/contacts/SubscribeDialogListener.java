/*
 * Applies a confirmed subscription change for the channel held by the SubscribeClickListener. On
 * confirmation it first drops the channel from the fragment's list when unsubscribing, then asks
 * ShareDialogs to switch the subscription to the opposite of the state seen at click time.
 */
package app.contacts;

import app.adapters.ForumsAdapter;
import app.badge.ShareDialogs;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

class SubscribeDialogListener implements ConfirmDialog.ConfirmDialogListener {
    final SubscribeClickListener clickListener;
    final boolean wasSubscribed;

    SubscribeDialogListener(final SubscribeClickListener clickListener, final boolean wasSubscribed){
        this.clickListener = clickListener;
        this.wasSubscribed = wasSubscribed;
    }

    @Override
    public void onResult(final ConfirmDialog dialog, final int result){
        // Any dialog result other than 2 leaves both the list and the subscription unchanged.
        if(result != 2)
            return;

        // Only unsubscribing edits the list, removing the first entry equal to the forum and
        // notifying the adapter; nothing is removed when the fragment has no adapter, and
        // subscribing adds nothing locally.
        if(wasSubscribed){
            if(clickListener.fragment.adapter != null){
                for(int i = 0; i < clickListener.fragment.items.size(); i++){
                    Object channelObj = clickListener.fragment.items.get(i);
                    if(channelObj == null)
                        continue;

                    ElementCodec channel = null;
                    if(channelObj instanceof ElementCodec)
                        channel = (ElementCodec)channelObj;
                    else{
                        if(channelObj instanceof ForumsAdapter.ForumRow){
                            Object innerObj = ((ForumsAdapter.ForumRow) channelObj).item;
                            if(innerObj != null && (innerObj instanceof ElementCodec))
                                channel = (ElementCodec)innerObj;
                        }
                    }

                    if(channel != null && channel.equals(clickListener.forum)){
                        clickListener.fragment.items.remove(channelObj);
                        break;
                    }
                }
                clickListener.fragment.adapter.notifyDataSetChanged();
            }
        }
        ShareDialogs.toggleForumSubscription(clickListener.forum, (BaseActivity)clickListener.fragment.getActivity(), null, !wasSubscribed,
                "Каналы", null, true);
    }
}
