package app.badge;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.DataSync;
import elements.ElementCodec;
import forums.ForumSubscription;
import marks.MarksStore;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

/**
 * Subscribing to and unsubscribing from channels and services: an optional confirmation, then the change
 * (op "subscribe") sent to the server and applied at once to the local subscriptions (store 333).
 */
public class ShareDialogs {
  /**
   * Subscribes (or unsubscribes) el; without confirmed the user is asked first under title (message: the
   * question, null = the default one). onDone runs after the change is made.
   */
  public static void toggleForumSubscription(final ElementCodec el, BaseActivity activity, final Runnable onDone,
      final boolean subscribe, String title, String message, boolean confirmed) {
    if (el == null)
      return;
    if (confirmed || activity == null) {
      apply(el, subscribe, onDone);
      return;
    }
    String question = message != null ? message : (subscribe ? "Подписаться на канал?" : "Отписаться от канала?");
    DialogActivity.showDialog(activity, new ConfirmDialog(title != null ? title : "Каналы", question, 2, -1),
        new ConfirmDialog.ConfirmDialogListener() {
          @Override
          public void onResult(ConfirmDialog dialog, int button) {
            if (button == 2)
              apply(el, subscribe, onDone);
          }
        }, false);
  }

  /** The same for a channel or service that comes with an application. */
  public static void toggleChannelSubscription(ElementCodec el, BaseActivity activity, boolean subscribe, String title,
      boolean confirmed) {
    toggleForumSubscription(el, activity, null, subscribe, title, null, confirmed);
  }

  private static void apply(ElementCodec el, boolean subscribe, Runnable onDone) {
    try {
      DataSync.queue(new JSONObject().put("op", "subscribe").put("type", el.getType()).put("id", el.getId())
          .put("subscribe", subscribe));
    } catch (JSONException e) {
      Logger.logException(e);
      return;
    }
    String value = ForumSubscription.hasApplication(el) ? "2" : "1";
    MarksStore.applyChange(ForumSubscription.STORE, ElementCodec.toKey(el), subscribe ? value : "");
    if (onDone != null)
      onDone.run();
  }
}
