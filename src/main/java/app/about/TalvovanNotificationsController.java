/*
 * Drives a ViewPager2 with a TabLayout, one page per notification type. The types are the
 * requested one followed by the distinct types found in the notifications table. Each page queries
 * its rows when it is bound. Tapping a row marks it read, refreshes every page and passes the
 * decoded element to the callback. Each user page change pushes the previous page onto a history
 * stack that back pops, and programmatic moves skip the push through recordHistory. attachViews
 * must run before start, and saveState stores the history as the string the constructor reads.
 */
package app.about;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import app.badge.BundleUtils;
import app.callbacks.ActivityCallback;
import app.core.ElementId;
import app.elements.ChannelElementFactory;
import app.text.StringUtils;
import data.DatabaseContract;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The notifications screen: one tab per notification type (the requested one first), each page the
 * rows of the notifications table of that type, newest first. A row opens its element and is marked
 * read; back steps through the visited tabs.
 */
public class TalvovanNotificationsController {
  public interface FragmentManagerProvider {
    FragmentManager getFragmentManager();
  }

  public interface WidthProvider {
    int getWidth();
  }

  private final BaseActivity activity;
  private final ActivityCallback callback;
  private final ArrayList<String> types = new ArrayList<String>();
  private String type;
  /**
   * Page indexes with the most recent on top. onNewIntent shifts them when a type is inserted at
   * index 0.
   */
  private Stack<Integer> history;
  /**
   * Cleared before a programmatic page change so that onPageSelected does not push, then set true
   * again by that callback.
   */
  private boolean recordHistory = true;
  /**
   * Starts at -1, so the first selection pushes nothing.
   */
  private int currentPage = -1;
  private ViewPager2 pager;
  private TabLayout tabs;

  public TalvovanNotificationsController(BaseActivity activity, String type, String pagerHistory, int containerId,
      ActivityCallback callback, FragmentManagerProvider fragmentManagerProvider, WidthProvider widthProvider) {
    this.activity = activity;
    // An empty string means no type was requested.
    this.type = StringUtils.orDefault(type, "");
    this.callback = callback;
    // A null result gives an empty history.
    history = StringUtils.splitStack(pagerHistory);
    if (history == null)
      history = new Stack<Integer>();
  }

  /**
   * Only the pager and tabs are kept, and start does nothing without them.
   */
  public void attachViews(TabHost tabHost, LinearLayout tabsContainer, HorizontalScrollView tabsScroll, ListView list,
      LinearLayout emptyLayout, ViewPager2 pager, TabLayout tabs) {
    this.pager = pager;
    this.tabs = tabs;
  }

  /** Builds the tabs from the types stored and shows the requested one. */
  public void start() {
    if (pager == null || tabs == null)
      return;
    loadTypes();
    pager.setAdapter(new PagesAdapter());
    new TabLayoutMediator(tabs, pager, new TabLayoutMediator.TabConfigurationStrategy() {
      @Override
      public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
        tab.setText(types.get(position));
      }
    }).attach();
    pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageSelected(int position) {
        // For example, going from page 0 to page 2 pushes 0, and back then returns to page 0.
        if (recordHistory && currentPage >= 0 && currentPage != position)
          history.push(currentPage);
        recordHistory = true;
        currentPage = position;
        type = types.get(position);
      }
    });
    showType(type);
  }

  private void loadTypes() {
    types.clear();
    // The requested type comes first even when the table has no rows of it.
    if (type.length() > 0)
      types.add(type);
    Cursor c = activity.getContentResolver().query(DatabaseContract.NotificationsTable.getUri(), new String[] { "type" },
        null, null, "date DESC");
    try {
      // Rows come newest first, so types are listed by their latest notification. Null types and
      // repeats are skipped.
      while (c != null && c.moveToNext())
        if (!types.contains(StringUtils.orDefault(c.getString(0), "")) && c.getString(0) != null)
          types.add(c.getString(0));
    } finally {
      if (c != null)
        c.close();
    }
    // Leaves at least one page, under a default name, when no type is known.
    if (types.isEmpty())
      types.add(activity.getString(R.string.action_talvovan_notifications_name));
  }

  private void showType(String name) {
    // A name that is not in the list falls back to the first page.
    int index = Math.max(types.indexOf(name), 0);
    recordHistory = false;
    pager.setCurrentItem(index, false);
    // Set here as well, because onPageSelected is not called when the index is already current.
    currentPage = index;
  }

  /** Reloads the rows of every page (new notifications, rows read). */
  public void refreshPages() {
    if (pager != null && pager.getAdapter() != null)
      pager.getAdapter().notifyDataSetChanged();
  }

  public boolean handleMessage(Message msg) {
    // Only message code 78 is handled here. Returning false leaves other messages to other
    // handlers.
    if (msg.what != 78)
      return false;
    refreshPages();
    return true;
  }

  /** Back goes to the tab shown before; false when there is none. */
  public boolean handleBackPressed() {
    if (pager == null || history.isEmpty())
      return false;
    int page = history.pop();
    // Blocks the push, so the popped page is not recorded again.
    recordHistory = false;
    pager.setCurrentItem(page, false);
    return true;
  }

  public void onConfigurationChanged() {
    refreshPages();
  }

  public void onNewIntent(Intent intent) {
    String requested = BundleUtils.getStringExtra(intent, "talvovan_notification_type", "");
    if (requested.length() == 0 || pager == null)
      return;
    if (!types.contains(requested)) {
      // Inserting at 0 moves every page one place right, so the history and currentPage shift by
      // one and still point at the same types. For example, history [0, 2] becomes [1, 3].
      types.add(0, requested);
      for (int i = 0; i < history.size(); i++)
        history.set(i, history.get(i) + 1);
      if (currentPage >= 0)
        currentPage++;
      pager.getAdapter().notifyDataSetChanged();
    }
    showType(requested);
  }

  public void saveState(Bundle outState) {
    BundleUtils.putString(outState, "talvovan_notification_type", type);
    // Stored as the string that the constructor's pagerHistory parses.
    BundleUtils.putString(outState, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", StringUtils.joinStack(history));
  }

  public String getStateInfo() {
    return "type=" + type + ";page=" + currentPage;
  }

  /** The rows of one type: text, date and the element it is about. */
  private ArrayList<HashMap<String, Object>> rowsOf(String name) {
    ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
    Cursor c = activity.getContentResolver().query(DatabaseContract.NotificationsTable.getUri(),
        new String[] { "_id", "text", "date", "read", "element" }, "type = ?", new String[] { name }, "date DESC");
    try {
      while (c != null && c.moveToNext()) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("id", c.getInt(0));
        // Unread rows (read = 0) get a bullet before their text.
        row.put("text", (c.getInt(3) == 0 ? "● " : "") + c.getString(1));
        row.put("date", StringUtils.formatDate(c.getLong(2)));
        row.put("element", c.getString(4));
        rows.add(row);
      }
    } finally {
      if (c != null)
        c.close();
    }
    return rows;
  }

  /** Opens the notification of this id, as a tap on its row does. */
  public void openNotification(int id) {
    // Searches only the current type's rows, and an unknown id does nothing. The int is boxed to
    // match the Integer stored under "id".
    for (HashMap<String, Object> row : rowsOf(type))
      if (row.get("id").equals(id))
        open(row);
  }

  /** Marks the row read and opens its element. */
  private void open(HashMap<String, Object> row) {
    ContentValues values = new ContentValues();
    values.put(DatabaseContract.NotificationsTable.READ, 1);
    activity.getContentResolver().update(DatabaseContract.NotificationsTable.getUri(), values, "_id = ?",
        new String[] { String.valueOf(row.get("id")) });
    // Refreshes the pages so the row loses its unread bullet.
    refreshPages();
    ElementId key = ElementCodec.decode((String)row.get("element"));
    // With an invalid key or no callback, the row is only marked read.
    ElementCodec element = ElementCodec.isValidKey(key) ? ChannelElementFactory.create(key.id, key.kind) : null;
    if (element != null && callback != null)
      callback.onElementSelected(element, 0);
  }

  private class PagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LinearLayout page = (LinearLayout)BaseActivity.getInflater(activity).inflate(R.layout.notifications_page, parent, false);
      return new RecyclerView.ViewHolder(page) {
      };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      // Queried on each bind. The click listener uses this same list, so a tapped position matches
      // the row shown.
      final ArrayList<HashMap<String, Object>> rows = rowsOf(types.get(position));
      ListView list = holder.itemView.findViewById(R.id.notificationsPageList);
      TextView empty = holder.itemView.findViewById(R.id.notificationsPageEmpty);
      list.setAdapter(new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2, new String[] { "text", "date" },
          new int[] { android.R.id.text1, android.R.id.text2 }));
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
          open(rows.get(row));
        }
      });
      empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
      // One page per type.
      return types.size();
    }
  }
}
