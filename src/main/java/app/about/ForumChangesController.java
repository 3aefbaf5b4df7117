/*
 * Loads one post's edit history on a worker thread and shows it as a list. attachListView builds
 * an adapter over the shared versions list and then starts the first load, so it must run before
 * any load. load fills a local list off the UI thread and swaps it into versions on the UI thread,
 * where the adapter reads it. handleMessage starts the same load again when a matching element
 * change arrives.
 */
package app.about;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.badge.ApiUrls;
import app.badge.Logger;
import app.storage.DataSync;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The change history of one post: its earlier versions from the server (GET /api/channel/post), oldest first,
 * and the current one last, each with its date, importance, subject and text.
 */
public class ForumChangesController {
  private final BaseActivity activity;
  private final int elementId;
  private final int elementType;
  private final int msgSerId;
  private final int msgNumId;
  /**
   * Backs the adapter directly; it is only cleared and refilled on the UI thread, inside the
   * runnable that load posts.
   */
  private final ArrayList<JSONObject> versions = new ArrayList<JSONObject>();
  private ArrayAdapter<JSONObject> adapter;

  public ForumChangesController(BaseActivity activity, int elementNumId, int elementSerId, int msgSerId, int msgNumId,
      int spare) {
    this.activity = activity;
    this.elementId = elementNumId;
    this.elementType = elementSerId;
    this.msgSerId = msgSerId;
    this.msgNumId = msgNumId;
  }

  public String getTitle() {
    return "История изменений";
  }

  public void attachListView(ListView list) {
    adapter = new ArrayAdapter<JSONObject>(activity, R.layout.forum_msg_change_item, versions) {
      @Override
      public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
          view = BaseActivity.getInflater(activity).inflate(R.layout.forum_msg_change_item, parent, false);
        JSONObject v = getItem(position);
        // The last row is labelled as the current version because load appends the live post after
        // the history entries.
        boolean current = position == getCount() - 1;
        ((TextView) view.findViewById(R.id.forumMsgChangeDate)).setText(StringUtils.formatDate(v.optLong("date"))
            + (current ? " (текущая версия)" : "") + (v.optBoolean("important") ? " · важное" : ""));
        String subject = v.optString("subject", "");
        ((TextView) view.findViewById(R.id.forumMsgChangeText)).setText(
            (subject.length() > 0 ? subject + "\n" : "") + v.optString("text", ""));
        return view;
      }
    };
    list.setAdapter(adapter);
    load();
  }

  private void load() {
    final String url = ApiUrls.prepareUrl("/api/channel/post?ser=" + msgSerId + "&num=" + msgNumId);
    new Thread(new Runnable() {
      @Override
      public void run() {
        final ArrayList<JSONObject> found = new ArrayList<JSONObject>();
        try {
          JSONObject answer = DataSync.request(url, null);
          JSONArray history = answer.optJSONArray("history");
          // A missing history array counts as empty, so a post that was never edited yields just
          // the current row.
          for (int i = 0; history != null && i < history.length(); i++)
            found.add(history.getJSONObject(i));
          JSONObject post = answer.getJSONObject("post");
          // The current row takes edited_date when present and the plain date otherwise; for a
          // post with date 500 and no edited_date, the row shows 500.
          found.add(new JSONObject().put("date", post.optLong("edited_date", post.optLong("date")))
              .put("subject", post.optString("subject")).put("text", post.optString("text"))
              .put("important", post.optBoolean("important")));
        } catch (Exception e) {
          // Rows added before a failure stay in found, so a failed read of post still shows the
          // history rows read so far.
          Logger.warn("ForumChangesController", "history of " + elementType + ":" + elementId + " not loaded: " + e);
        }
        BaseActivity.runOnUi(activity, new Runnable() {
          @Override
          public void run() {
            versions.clear();
            versions.addAll(found);
            adapter.notifyDataSetChanged();
            // The toast appears only when nothing at all was read, including when the request
            // itself threw.
            if (found.isEmpty())
              Toast.makeText(activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
          }
        });
      }
    }).start();
  }

  /** A change of the post's channel (an edit made elsewhere) reloads the history. */
  public boolean handleMessage(Message msg) {
    // Reloads only for message 3 whose object is the same element by type and id, and only once
    // attachListView has created the adapter; it returns false in every case.
    if (msg.what == 3 && msg.obj instanceof elements.ElementCodec && ((elements.ElementCodec) msg.obj).getType() == elementType
        && ((elements.ElementCodec) msg.obj).getId() == elementId && adapter != null)
      load();
    return false;
  }
}
