/*
 * Handles a channel's join or leave menu choice. It opens the join dialog with a subtitle, the
 * direction doJoin and the current subscription state, and only when the dialog confirms does it
 * start an EntryActionTask on the owning ForumsFragment with the subscribe answer.
 */
package app.contacts;

import android.view.View;
import android.view.View.OnClickListener;

import app.badge.TalvovanEntityJoinActionDialog;
import elements.ElementCodec;
import forums.ForumSubscription;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * Menu action "join" / "leave" of a channel: asks in TalvovanEntityJoinActionDialog (title = the action's
 * text) and then sends the entry request through ForumsFragment.EntryActionTask.
 */
class JoinClickListener implements OnClickListener {
  final ForumsFragment fragment;
  final ElementCodec channel;
  final String title;
  final boolean doJoin;

  JoinClickListener(ForumsFragment fragment, ElementCodec channel, String title, boolean doJoin) {
    this.fragment = fragment;
    this.channel = channel;
    this.title = title;
    this.doJoin = doJoin;
  }

  @Override
  public void onClick(View v) {
    BaseActivity activity = (BaseActivity) fragment.getActivity();
    // A null or empty title falls back to the channel's name.
    String subtitle = (title != null && title.length() > 0) ? title : channel.getName();
    TalvovanEntityJoinActionDialog.showJoinActionDialog(activity, subtitle, doJoin,
        ForumSubscription.isSubscribed(channel), new TalvovanEntityJoinActionDialog.JoinActionListener() {
          @Override
          public void onConfirm(boolean subscribe) {
            // EntryActionTask is an inner class of ForumsFragment, so it is created through the
            // fragment instance; it receives the channel and doJoin fixed at construction plus the
            // dialog's answer.
            fragment.new EntryActionTask(channel, doJoin, subscribe).execute();
          }
        });
  }
}
