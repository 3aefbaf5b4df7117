/*
 * Handles the subscribe menu entry by asking the user to confirm subscribing or unsubscribing,
 * with the question chosen from the forum's current subscription state.
 */
package app.contacts;

import android.view.View;
import android.view.View.OnClickListener;

import forums.ForumSubscription;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

class SubscribeClickListener implements OnClickListener {
    final ForumsFragment fragment;
    final ElementCodec forum;

    SubscribeClickListener(final ForumsFragment fragment, final ElementCodec forum){
        this.fragment = fragment;
        this.forum = forum;
    }

    @Override
    public void onClick(View v){
        // The state read here is handed to SubscribeDialogListener, which acts on it without
        // reading it again after the dialog closes.
        boolean h = ForumSubscription.isSubscribed(forum);
        String stringToShow = (h)?"Отписаться от канала?":"Подписаться на канал?";

        ConfirmDialog createConfirm = new ConfirmDialog("Каналы",
                stringToShow, 2, -1);

        DialogActivity.showDialog((BaseActivity)fragment.getActivity(),
                createConfirm, new SubscribeDialogListener(this, h),
                false);
    }
}
