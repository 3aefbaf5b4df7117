/*
 * Lists the conversations the server returns. newInstance stores a tab name that onResume reports
 * to ContactsMainMenuActivity before reloading; reload fetches rows on a worker thread, and show
 * swaps them into rows, which RowsAdapter reads directly. handleMessage reloads on chat changes
 * and on message 63, and tapping a row asks ContactsMainMenuActivity to open the chat with that
 * row's user.
 */
package app.contacts;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.badge.ApiUrls;
import app.badge.Logger;
import app.storage.DataSync;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.ContactsMainMenuActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The messages history tab: the user's conversations (GET /api/conversations: the other user, the last
 * message, its date and the unread count), the latest first; a row opens the messages with that user.
 * Reloaded when the tab shows and when a chat message changes (message 161).
 */
public class MessagesHistoryFragment extends BaseFragment {
  /**
   * Raw conversation objects; RowsAdapter reads them with opt*, so a missing field shows as empty
   * text or 0.
   */
  private final ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
  private ListView listView;
  private TextView emptyText;
  private RowsAdapter adapter;
  private String tabName = "";

  /**
   * The factory puts tab_name in the arguments, where onCreateView reads it.
   */
  public static MessagesHistoryFragment newInstance(String tabName) {
    Bundle args = new Bundle();
    args.putString("tab_name", tabName);
    MessagesHistoryFragment fragment = new MessagesHistoryFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.messages_history_fragment_layout, container, false);
    if (getArguments() != null)
      tabName = getArguments().getString("tab_name", "");
    listView = view.findViewById(R.id.messagesHistoryListView);
    emptyText = view.findViewById(R.id.messagesHistoryEmptyText);
    listView.setAdapter(adapter = new RowsAdapter());
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // A row without a user id gives 0 and opens nothing, as does any tap outside
        // ContactsMainMenuActivity.
        int userId = rows.get(position).optInt("user");
        if (getActivity() instanceof ContactsMainMenuActivity && userId > 0)
          ((ContactsMainMenuActivity) getActivity()).showMessages(userId, true);
      }
    });
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The tab is reported before fetching, so the activity hears of it even if the load fails.
    if (getActivity() instanceof ContactsMainMenuActivity)
      ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "messagesHistory_resume");
    reload();
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The base class gets the first chance; a message it consumes is not reloaded for here.
    if (super.handleMessage(msg))
      return true;
    // Each such message starts another fetch, and each result replaces the whole list.
    if (msg.what == FilesListFragment.CHAT_CHANGED || msg.what == 63)
      reload();
    return false;
  }

  @Override
  public String describe() {
    return "MessagesHistoryFragment";
  }

  /** Fetches the conversations in the background and shows them. */
  void reload() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // A missing conversations array gives an empty list and the empty text; an error is only
          // logged and leaves the shown rows as they were.
          JSONArray list = DataSync.request(ApiUrls.prepareUrl("/api/conversations"), null).optJSONArray("conversations");
          final ArrayList<JSONObject> loaded = new ArrayList<JSONObject>();
          for (int i = 0; list != null && i < list.length(); i++)
            loaded.add(list.getJSONObject(i));
          BaseActivity.runInFragment(MessagesHistoryFragment.this, new Runnable() {
            @Override
            public void run() {
              show(loaded);
            }
          });
        } catch (Exception e) {
          Logger.warn("MessagesHistory", "not loaded: " + e);
        }
      }
    }).start();
  }

  void show(ArrayList<JSONObject> loaded) {
    rows.clear();
    rows.addAll(loaded);
    adapter.notifyDataSetChanged();
    emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
  }

  private class RowsAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return rows.size();
    }

    @Override
    public Object getItem(int position) {
      return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Item ids are user ids, and 0 for a row without one.
      return rows.get(position).optInt("user");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused; every field is set below, so nothing from the previous row stays
      // visible.
      View v = convertView != null ? convertView
          : BaseActivity.getInflater(parent.getContext()).inflate(R.layout.messages_history_row_layout, parent, false);
      JSONObject row = rows.get(position);
      ((TextView) v.findViewById(R.id.messagesHistoryRowName)).setText(row.optString("name"));
      // Last messages the user sent get a prefix before their text.
      String text = row.optString("text");
      ((TextView) v.findViewById(R.id.messagesHistoryRowText)).setText(row.optBoolean("own") ? "Вы: " + text : text);
      ((TextView) v.findViewById(R.id.messagesHistoryRowDate)).setText(StringUtils.formatDate(row.optLong("date")));
      // The badge is hidden at zero or less: unread 3 shows 3, while a missing count gives 0 and
      // hides it.
      int unread = row.optInt("unread");
      TextView unreadText = v.findViewById(R.id.messagesHistoryRowUnread);
      unreadText.setText(String.valueOf(unread));
      unreadText.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
      return v;
    }
  }
}
