/*
 * Shows the chat with one user. onCreateView reads the chat element, an optional search string and
 * a message to scroll to from the arguments, wires the bubble click handlers into a
 * MessageListAdapter and starts load. load fetches rows on a worker thread and hands them back to
 * the fragment, where show rebuilds the shared messages list, keeps messages still being sent at
 * its end, recomputes date and group headers and search hits, then scrolls. send adds a pending
 * bubble at once and keys it by its queued PendingAction, and handleMessage later drops that
 * bubble on a failed answer or reloads on success. Reads are reported through markRead from show,
 * onResume and onUserActivity whenever an unread message is held.
 */
package app.contacts;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.adapters.MessageItem;
import app.adapters.MessageListAdapter;
import app.badge.ApiUrls;
import app.badge.BundleUtils;
import app.badge.JsonUtils;
import app.badge.Logger;
import app.core.ElementId;
import app.core.ServerResponse;
import app.favorites.FavoriteStore;
import app.storage.DataSync;
import app.text.ChatInfo;
import app.text.StringUtils;
import core.PendingAction;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The messages with a user (the chat tab of a user's screen): the chat as MessageListAdapter bubbles,
 * loaded from the server, the input that sends a message, and marking the chat read.
 */
public class FilesListFragment extends BaseFragment {
  /** Message code of a changed chat message (obj = the message JSON), posted by DataSync for the change feed. */
  public static final int CHAT_CHANGED = 161;

  /**
   * The adapter was given this same list, so every change here must be followed by
   * notifyDataSetChanged to reach the screen.
   */
  public final List<MessageItem> messages = new ArrayList<MessageItem>();
  /**
   * The other user's id, or -1 when the chat element is not of kind 2; load and send do nothing
   * for ids of 0 or less.
   */
  public int userId;
  /**
   * Messages typed here but not yet answered by the server, keyed by the PendingAction DataSync
   * returned for them; show appends them after the loaded rows so a reload does not drop them.
   */
  private final HashMap<PendingAction, MessageItem> sending = new HashMap<PendingAction, MessageItem>();
  /**
   * Ids of messages whose text contains searchString, rebuilt by each show; the adapter's
   * QuoteGroup wraps this same list.
   */
  private final ArrayList<ElementId> found = new ArrayList<ElementId>();
  private MessageListAdapter adapter;
  private ListView list;
  private EditText edit;
  private TextView emptyText;
  private String searchString = "";
  /**
   * Message to select after the first load that contains it; it is cleared once used, so later
   * reloads scroll to the end instead.
   */
  private ElementId scrollTo;
  /**
   * Next id for a pending message, counting down from -1, so each local id is negative and
   * distinct.
   */
  private int localId = -1;
  /**
   * Set while a request is in flight, so repeated load calls do not start a second thread.
   */
  private boolean loading;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.files_list_fragment_layout, container, false);
    Bundle args = getArguments();
    ElementId chat = ElementCodec.decode(BundleUtils.getString(args, "bundle_param_element", ""));
    // Only a chat element of kind 2 sets userId; any other kind leaves -1, which stops load and
    // send.
    userId = chat.kind == 2 ? chat.id : -1;
    searchString = BundleUtils.getString(args, "messages_start_search_string", "");
    ElementId target = ElementCodec.decode(BundleUtils.getString(args, "msg_to_scroll_to_on_start", ""));
    // A target id of 0 or less means there is nothing to scroll to.
    scrollTo = target.id > 0 ? target : null;
    list = root.findViewById(R.id.filesListMessagesList);
    edit = root.findViewById(R.id.filesListMessageEdit);
    emptyText = root.findViewById(R.id.filesListEmptyText);
    final BaseActivity activity = getMainActivity();
    final MessageMenuListener menuListener = new MessageMenuListener(this, activity);
    View.OnClickListener menuClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // the bubble's menu carries its MessageItem; the message menu works on the message's id
        Object tag = v.getTag();
        // The tag is swapped to an ElementId only for the menu call and restored afterwards, so
        // later uses of the view still find the MessageItem.
        if (tag instanceof MessageItem) {
          v.setTag(new ElementId(((MessageItem)tag).kind, ((MessageItem)tag).id));
          menuListener.onClick(v);
          v.setTag(tag);
        }
      }
    };
    View.OnClickListener quoteClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // a quote carries the quoted message's id: the chat shows that message
        ElementId quoted = v.getTag() instanceof ElementId ? (ElementId)v.getTag() : null;
        // A missing tag, or a quoted message that is not in the loaded list, leaves the selection
        // unchanged.
        int index = quoted == null ? -1 : indexOfMessage(quoted.kind, quoted.id);
        if (index >= 0)
          list.setSelection(index);
      }
    };
    View.OnClickListener flagClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A new listener is built on each click, so it gets the mark of the message tapped now
        // rather than one captured earlier.
        new FlagClickListener(menuListener, markOf(v), v).onClick(v);
      }
    };
    View.OnClickListener reminderClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new ReminderClickListener(menuListener, markOf(v)).onClick(v);
      }
    };
    // onRefresh only redraws the current list; it does not fetch from the server.
    adapter = new MessageListAdapter(activity, list, messages, new ElementId.QuoteGroup(found), null, menuClick,
        new MessageListAdapter.RefreshListener() {
          @Override
          public void onRefresh() {
            adapter.notifyDataSetChanged();
          }
        }, userId, quoteClick, null, flagClick, reminderClick);
    adapter.__listWidth = activity.getScreenSize().x;
    list.setAdapter(adapter);
    root.findViewById(R.id.filesListSendBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        send(edit.getText().toString());
      }
    });
    // show needs adapter, list and emptyText, which are all set above, so loading can start here.
    load();
    return root;
  }

  /** Loads the chat from the server (GET /api/messages?with=userId) on a background thread. */
  public void load() {
    // A load already running or an unknown user makes this call a no-op.
    if (userId <= 0 || loading)
      return;
    loading = true;
    final String url = ApiUrls.prepareUrl("/api/messages?with=" + userId);
    new Thread(new Runnable() {
      @Override
      public void run() {
        JSONArray rows = null;
        String error = null;
        try {
          // A response without a messages array gives an empty array, so an empty chat still
          // reaches show and shows the empty text; only an exception leaves rows null.
          rows = JsonUtils.getArray(DataSync.request(url, null), "messages", new JSONArray());
        } catch (Exception e) {
          error = e.getMessage();
          Logger.warn("FilesList", "chat " + userId + " not loaded: " + error);
        }
        final JSONArray loaded = rows;
        // loading is reset on the fragment's side even after a failure, so a later load can try
        // again.
        BaseActivity.runInFragment(FilesListFragment.this, new Runnable() {
          @Override
          public void run() {
            loading = false;
            if (loaded != null)
              show(loaded);
          }
        });
      }
    }).start();
  }

  private void show(JSONArray rows) {
    ArrayList<MessageItem> items = new ArrayList<MessageItem>();
    boolean unread = false;
    // Rows that are not JSON objects are skipped.
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row == null)
        continue;
      MessageItem item = MessageItem.fromJson(row);
      ChatInfo.putAuthor(item.kind, item.id, item.senderId);
      unread |= item.isUnread();
      items.add(item);
    }
    // Pending messages go after the server rows, whatever their sendTime.
    for (MessageItem pending : sending.values())
      items.add(pending);
    found.clear();
    long lastDay = -1;
    int lastSender = 0;
    for (MessageItem item : items) {
      // Two messages share a day when sendTime / 86400 is equal: 172800 and 259199 both give 2,
      // while 259200 gives 3.
      long day = item.sendTime / 86400;
      item.showDate = day != lastDay;
      // A bubble starts a group on a new day or a change of sender; on one day, senders A, A, B
      // give true, false, true.
      item.isFirstInGroup = item.showDate || item.senderId != lastSender;
      lastDay = day;
      lastSender = item.senderId;
      // Matching ignores case; an empty searchString finds nothing.
      if (searchString.length() > 0 && item.text.toLowerCase().contains(searchString.toLowerCase()))
        found.add(new ElementId(item.kind, item.id));
    }
    messages.clear();
    messages.addAll(items);
    adapter.notifyDataSetChanged();
    emptyText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    // The target stays set until a load contains it; otherwise the list jumps to the last message,
    // or to position 0 when the list is empty.
    if (scrollTo != null && indexOfMessage(scrollTo.kind, scrollTo.id) >= 0) {
      list.setSelection(indexOfMessage(scrollTo.kind, scrollTo.id));
      scrollTo = null;
    } else
      list.setSelection(Math.max(0, messages.size() - 1));
    // Reads are reported only while resumed; onResume covers a chat that loaded while hidden.
    if (unread && isResumed())
      markRead();
  }

  /** The mark of the message whose bubble carries view v (its MessageItem tag). */
  private static FavoriteStore.Info markOf(View v) {
    // The cast expects the view's tag to hold a MessageItem.
    MessageItem item = (MessageItem)v.getTag();
    return FavoriteStore.findInfo(new FavoriteStore.Key(item.kind, item.id, "msgs_with_user"));
  }

  /** Moves message one place up (step -1) or down (step 1) on the screen and on the server. */
  public void move(ElementId message, int step) {
    int index = indexOfMessage(message.kind, message.id);
    // Steps that would leave the list are ignored; with 3 messages, moving index 2 by +1 gives 3
    // and returns.
    if (index < 0 || index + step < 0 || index + step >= messages.size())
      return;
    // The swap shows at once, while the server change is only queued; up is true for any negative
    // step.
    Collections.swap(messages, index, index + step);
    refreshList();
    try {
      DataSync.queue(new JSONObject().put("op", "move_message").put("user", userId).put("id", message.id).put("up", step < 0));
    } catch (JSONException e) {
      Logger.logException(e);
    }
  }

  /** Sends a message to the user; an empty text is refused. */
  public void send(String text) {
    // A null text counts as empty, and the trimmed text is what is both sent and shown.
    String message = StringUtils.trim(text == null ? "" : text);
    // Also refused with the same prompt when no user is known.
    if (message.length() == 0 || userId <= 0) {
      Toast.makeText(getActivity(), "Введите текст сообщения", Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      MessageItem item = MessageItem.pending(localId--, message);
      PendingAction action = DataSync.queue(new JSONObject().put("op", "send_message").put("to", userId).put("text", message),
          getMainActivity().getElementCallback());
      // handleMessage matches the server answer against this action to find the bubble.
      sending.put(action, item);
      messages.add(item);
      // Groups the new bubble with the previous one by sender only, without the day check that
      // show applies.
      item.isFirstInGroup = messages.size() < 2 || messages.get(messages.size() - 2).senderId != item.senderId;
      edit.setText("");
      emptyText.setVisibility(View.GONE);
      adapter.notifyDataSetChanged();
      list.setSelection(messages.size() - 1);
    } catch (JSONException e) {
      Logger.logException(e);
    }
  }

  /** Tells the server that the chat has been read. */
  private void markRead() {
    try {
      DataSync.queue(new JSONObject().put("op", "mark_chat_read").put("user", userId));
    } catch (JSONException e) {
      Logger.logException(e);
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Pending actions are compared with equals against the answer; a copy of the key set is
    // iterated while entries are removed.
    if (msg.what == 15 && msg.obj instanceof ServerResponse) {
      for (PendingAction action : new ArrayList<PendingAction>(sending.keySet()))
        if (msg.obj.equals(action)) {
          MessageItem item = sending.remove(action);
          ServerResponse answer = (ServerResponse)msg.obj;
          // A nonzero code removes the bubble and shows the error; on success the chat reloads,
          // and because the item has left sending, the server's copy replaces it.
          if (answer.code != 0) {
            messages.remove(item);
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), "Сообщение не отправлено: " + answer.getErrorText(), Toast.LENGTH_LONG).show();
          } else
            load();
          return true;
        }
    }
    if (msg.what == CHAT_CHANGED && msg.obj instanceof JSONObject) {
      JSONObject chat = ((JSONObject)msg.obj).optJSONObject("chat");
      // Only a change in this chat (type 2 with id equal to userId) reloads; any other message
      // goes on to the base class.
      if (chat != null && chat.optInt("type") == 2 && chat.optInt("id") == userId) {
        load();
        return true;
      }
    }
    return super.handleMessage(msg);
  }

  @Override
  public void onResume() {
    super.onResume();
    // One unread message is enough, and markRead is queued only once per resume.
    for (MessageItem item : messages)
      if (item.isUnread()) {
        markRead();
        break;
      }
  }

  /** Shows the messages again (after their order or marks changed). */
  public void refreshList() {
    if (adapter != null)
      adapter.notifyDataSetChanged();
  }

  /** The position of message (type, id) in the chat, or -1. */
  public int indexOfMessage(int type, int id) {
    for (int i = 0; i < messages.size(); i++)
      if (messages.get(i).kind == type && messages.get(i).id == id)
        return i;
    return -1;
  }

  /** A short title of a message of the chat (its text), or null when it is not here. */
  public String getTitleFor(ElementId id) {
    if (id == null)
      return null;
    int index = indexOfMessage(id.kind, id.id);
    // The message text is shortened to 40 characters with "…" by StringUtils.shorten.
    return index < 0 ? null : StringUtils.shorten(messages.get(index).text, "…", 40);
  }

  /** Shows the first unread message (else the last one). */
  public void scrollToFirstUnread() {
    for (int i = 0; i < messages.size(); i++)
      if (messages.get(i).isUnread()) {
        list.setSelection(i);
        return;
      }
    if (!messages.isEmpty())
      list.setSelection(messages.size() - 1);
  }

  /** The user touched the screen: what is shown counts as read. */
  public void onUserActivity(String what) {
    for (MessageItem item : messages)
      if (item.isUnread()) {
        markRead();
        return;
      }
  }

  /** Back: a link selection is cleared first, else the chat is left. */
  public void onBackRequested() {
    // Focus on the list stands for an active selection: the first back clears it and the second
    // leaves the chat.
    if (adapter != null && list != null && list.hasFocus()) {
      adapter.clearSelection();
      list.clearFocus();
      return;
    }
    goBack();
  }

  /** Leaves the chat as the back icon does. */
  public void goBack() {
    BaseActivity activity = getMainActivity();
    // Without an attached activity, back does nothing.
    if (activity != null)
      activity.onBackIconClick();
  }
}
