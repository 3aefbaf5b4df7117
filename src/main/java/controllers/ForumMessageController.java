/*
 * Drives the post screen for writing, viewing or editing a channel post, chosen by action 0, 1 or
 * 2. bindViews decides which fields are editable and, for actions 1 and 2, starts load, which
 * fetches the post on a new thread and hands it to show on the UI thread. show fills the fields
 * and the attachments array that the chips and save share. save queues one post_save op and keeps
 * its PendingAction; handle matches message 15 against it, then closes the screen through the
 * callback or re-enables sending.
 */
package controllers;

import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.badge.ApiUrls;
import app.badge.Logger;
import app.core.ServerResponse;
import app.elements.ChannelElementFactory;
import app.session.UserSession;
import app.storage.DataSync;
import app.text.StringUtils;
import core.PendingAction;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.utils.FlowLayout;

/**
 * The post screen: action 0 writes a new post in the channel (elId, elType), 1 shows post (ser, num), 2 edits
 * it (own posts). Saving sends the op "post_save"; the server's answer (message 15) closes the screen or
 * shows its error.
 */
public class ForumMessageController {
  /** The screen is done. */
  public interface Callback {
    /**
     * Called when the screen should close: after a saved post, a post that could not be loaded, an
     * edit of someone else's post, or an unknown action.
     */
    void onFinish();
  }

  private final BaseActivity activity;
  private final Callback callback;
  private final int action;
  private final int elementId;
  private final int elementType;
  private final int serId;
  private final int numId;
  private CheckBox important;
  private TextView caption;
  private EditText subject;
  private EditText text;
  private FlowLayout attachmentsPanel;
  private TextView sendButton;
  /**
   * The post's attachments as currently edited; chips remove entries from it, and save sends it as
   * it stands.
   */
  private final JSONArray attachments = new JSONArray();
  private JSONArray images;
  /**
   * Non-null between a queued save and its answer; it blocks a second save and is the object
   * handle compares the answer with.
   */
  private PendingAction pending;

  public ForumMessageController(BaseActivity activity, Callback callback, int action, int elementId, int elementType,
      int serId, int numId, int bits, int flags, int count, int kind) {
    this.activity = activity;
    this.callback = callback;
    this.action = action;
    this.elementId = elementId;
    this.elementType = elementType;
    this.serId = serId;
    this.numId = numId;
  }

  public String title() {
    return action == 0 ? "Новое сообщение" : action == 2 ? "Редактирование сообщения" : "Сообщение";
  }

  public void bindViews(CheckBox important, TextView caption, EditText subject, EditText text, ScrollView scroll,
      FlowLayout attachmentsPanel, TextView sendButton) {
    this.important = important;
    this.caption = caption;
    this.subject = subject;
    this.text = text;
    this.attachmentsPanel = attachmentsPanel;
    this.sendButton = sendButton;
    ElementCodec channel = ChannelElementFactory.create(elementId, elementType);
    caption.setText(channel != null ? channel.getName() : "");
    boolean editable = action == 0 || action == 2;
    important.setEnabled(editable);
    subject.setEnabled(editable);
    text.setEnabled(editable);
    sendButton.setVisibility(editable ? View.VISIBLE : View.GONE);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        save();
      }
    });
    // Any action other than 0, 1 and 2 closes the screen at once.
    if (action == 1 || action == 2)
      load();
    else if (action != 0) {
      Toast.makeText(activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
      callback.onFinish();
    }
  }

  /** Fetches the post on a worker thread and fills the fields. */
  private void load() {
    final String url = ApiUrls.prepareUrl("/api/channel/post?ser=" + serId + "&num=" + numId);
    new Thread(new Runnable() {
      @Override
      public void run() {
        JSONObject answer = null;
        try {
          // A failed request, or an answer without a post object, leaves answer null, which show
          // turns into the not-found toast.
          answer = DataSync.request(url, null).optJSONObject("post");
        } catch (Exception e) {
          Logger.warn("ForumMessageController", "post not loaded: " + e);
        }
        final JSONObject post = answer;
        // The views may only be touched on the UI thread, so the result is posted there.
        BaseActivity.runOnUi(activity, new Runnable() {
          @Override
          public void run() {
            show(post);
          }
        });
      }
    }).start();
  }

  private void show(JSONObject post) {
    if (post == null) {
      Toast.makeText(activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
      callback.onFinish();
      return;
    }
    JSONObject sender = post.optJSONObject("sender");
    // Editing goes on only when the sender's id equals the signed-in user's; a post without a
    // sender is refused as well.
    if (action == 2 && (sender == null || sender.optInt("id") != UserSession.getCurrentUserId())) {
      Toast.makeText(activity, "Редактировать можно только свои сообщения", Toast.LENGTH_LONG).show();
      callback.onFinish();
      return;
    }
    ElementCodec author = sender == null ? null : ChannelElementFactory.create(sender.optInt("id"), 2);
    // Appends the author and the date to the channel name that bindViews put in the caption,
    // giving "Channel, Author, date".
    caption.setText(StringUtils.orDefault(caption.getText().toString(), "") + (author != null ? ", " + author.getName() : "")
        + ", " + StringUtils.formatDate(post.optLong("date")));
    important.setChecked(post.optBoolean("important"));
    subject.setText(post.optString("subject"));
    text.setText(post.optString("text"));
    JSONArray list = post.optJSONArray("attachments");
    // Copies into the existing attachments array instead of replacing it, so the remove handlers
    // and save keep working on the same array.
    for (int i = 0; list != null && i < list.length(); i++)
      attachments.put(list.opt(i));
    images = post.optJSONArray("images");
    showAttachments();
  }

  private void showAttachments() {
    attachmentsPanel.removeAllViews();
    for (int i = 0; i < attachments.length(); i++) {
      JSONObject a = attachments.optJSONObject(i);
      // An entry is either an object with a url or a plain string; both are read as the same url
      // string here and in the remove handler.
      addChip(a != null ? a.optString("url") : attachments.optString(i), action == 2 || action == 0);
    }
    // Images are shown but are never removable, and save does not send them.
    for (int i = 0; images != null && i < images.length(); i++)
      addChip(images.optString(i), false);
  }

  /** One attachment's name; in the editor a tap removes it from the post. */
  private void addChip(final String url, boolean removable) {
    TextView chip = new TextView(activity);
    // Shows only the part after the last slash: a/b/c.png shows c.png, and a url without a slash
    // is shown whole.
    chip.setText(url.substring(url.lastIndexOf('/') + 1) + (removable ? " ✕" : ""));
    chip.setPadding(0, 0, 24, 0);
    chip.setTextColor(0xFF1565C0);
    if (removable)
      chip.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Removes only the first entry with this url, then redraws every chip from the array.
          for (int i = 0; i < attachments.length(); i++) {
            JSONObject a = attachments.optJSONObject(i);
            if (url.equals(a != null ? a.optString("url") : attachments.optString(i))) {
              attachments.remove(i);
              break;
            }
          }
          showAttachments();
        }
      });
    attachmentsPanel.addView(chip);
  }

  private void save() {
    String subjectText = subject.getText().toString().trim();
    String bodyText = text.getText().toString().trim();
    if (subjectText.length() == 0 && bodyText.length() == 0) {
      Toast.makeText(activity, "Введите текст сообщения", Toast.LENGTH_LONG).show();
      return;
    }
    // While a save waits for its answer, further taps do nothing.
    if (pending != null)
      return;
    try {
      JSONObject op = new JSONObject().put("op", "post_save").put("type", elementType).put("id", elementId)
          .put("ser", action == 2 ? serId : 0).put("num", action == 2 ? numId : 0).put("subject", subjectText)
          .put("text", bodyText).put("important", important.isChecked()).put("attachments", attachments);
      // The op's hash code serves as the handler id given to DataSync.queue.
      pending = DataSync.queue(op, op.hashCode());
      sendButton.setEnabled(false);
    } catch (JSONException e) {
      Logger.logException(e);
    }
  }

  /** The answer to the save: the screen closes, or the error shows and the post can be sent again. */
  public boolean handle(Message msg) {
    // Answers to other actions, or answers arriving with no save pending, fall through with false
    // so other handlers get them.
    if (msg.what != 15 || !(msg.obj instanceof ServerResponse) || pending == null || !msg.obj.equals(pending))
      return false;
    ServerResponse response = (ServerResponse) msg.obj;
    // Clearing pending and re-enabling the button before checking the code lets the user send
    // again after an error.
    pending = null;
    sendButton.setEnabled(true);
    if (response.code != 0) {
      Toast.makeText(activity, StringUtils.orDefault(response.getErrorText(), "Сообщение не сохранено"), Toast.LENGTH_LONG).show();
      return true;
    }
    Toast.makeText(activity, "Сообщение сохранено", Toast.LENGTH_SHORT).show();
    callback.onFinish();
    return true;
  }
}
