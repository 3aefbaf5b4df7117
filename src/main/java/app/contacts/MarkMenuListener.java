/*
 * Opens the marks view at one message's mark. Inside an OtherUserActivity that has a
 * representation controller, it launches the marks tab with the mark's two ids as start arguments;
 * otherwise it opens the marks screen for the chat's user.
 */
package app.contacts;

import android.view.View;

import java.util.HashMap;

import app.favorites.FavoriteStore;
import app.text.StringUtils;
import app.elements.ChannelElementFactory;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.OtherUserActivity;
import ru.talvovan.app_288000054416.R;

/** "К пометке": shows the message's mark in the marks tab of the user's screen. */
class MarkMenuListener implements View.OnClickListener {
  final MessageMenuListener messageMenuListener;
  final FavoriteStore.Info mark;

  MarkMenuListener(MessageMenuListener messageMenuListener, FavoriteStore.Info mark) {
    this.messageMenuListener = messageMenuListener;
    this.mark = mark;
  }

  @Override
  public void onClick(View v) {
    FilesListFragment chat = messageMenuListener.filesListFragment;
    BaseActivity activity = chat.getMainActivity();
    // With no mark or no activity, nothing happens.
    if (mark == null || mark.elementId == null || activity == null)
      return;
    HashMap<String, String> args = new HashMap<String, String>();
    // The ids are passed as strings under these keys, so the receiving tab must read the same
    // names.
    args.put("start_mark_ser_id", String.valueOf(mark.elementId.kind));
    args.put("start_mark_num_id", String.valueOf(mark.elementId.id));
    // The fallback passes only the user's element and not the mark's ids.
    if (activity instanceof OtherUserActivity && ((OtherUserActivity)activity).representationController != null)
      ((OtherUserActivity)activity).representationController.launchFragment(
          StringUtils.getString(activity, R.string.action_marks_with_user), args, false);
    else
      BaseActivity.openMarks(activity, ChannelElementFactory.create(chat.userId, 2), false);
  }
}
