/*
 * Shows one tab of the global search. The trimmed text is searched on a shared background thread,
 * either with the server's search API (tabs 0 to 2) or in the local marks table (tab 3). The
 * matches are put into the rows list that the list view shows. Each search takes a new serial, so
 * an older answer that arrives late is dropped. Arguments or restored state set the tab, the text
 * and the checkbox label, and tapping a row opens what it points at.
 */
package app.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.badge.ApiUrls;
import app.badge.BundleUtils;
import app.badge.Logger;
import app.elements.ChannelElementFactory;
import app.storage.DataSync;
import app.text.StringUtils;
import data.AppDataCleaner;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.MarkEditActivity;
import ru.talvovan.app_288000054416.R;

/**
 * One page of the global search: a search field and the matches of its kind (0 users and other
 * elements, 1 messages, 2 channels: the server's search; 3 marks: the local marks table). A match
 * opens its element, chat, channel or mark.
 */
public class SearchFragment extends BaseFragment {
  /**
   * Static, so every search page shares one thread: searches run one at a time, in the order
   * started, off the main thread.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Indexed by tabPosition to give the server's "what" parameter. Tab 3 never reaches it, because
   * search sends that tab to searchMarks.
   */
  private static final String[] SERVER_KINDS = { "elements", "messages", "channels" };

  public int tabPosition = 0;
  private String searchText = "";
  private String checkboxText = "";
  private String defaultElement = "";
  private EditText edit;
  private CheckBox checkbox;
  private TextView empty;
  private ListView list;
  /**
   * The adapter reads this same list, so show refills it in place and notifies the adapter.
   */
  private final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
  /**
   * Raised by each search call. Example: "ab" gets serial 1 and "abc" gets serial 2; if the answer
   * for serial 1 arrives last, show ignores it.
   */
  private int searchSerial;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    readArguments(getArguments());
  }

  /**
   * A missing key keeps the field's current value, so a partial bundle changes only what it names.
   */
  private void readArguments(Bundle args) {
    if (args == null)
      return;
    tabPosition = BundleUtils.getInt(args, "search_fragment_type", tabPosition);
    searchText = BundleUtils.getString(args, "search_fragment_search_string", searchText);
    checkboxText = BundleUtils.getString(args, "search_fragment_checkbox_string", checkboxText);
    defaultElement = BundleUtils.getString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", defaultElement);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.search_fragment_layout, container, false);
    edit = view.findViewById(R.id.searchFragmentEdit);
    checkbox = view.findViewById(R.id.searchFragmentCheckbox);
    empty = view.findViewById(R.id.searchFragmentEmpty);
    list = view.findViewById(R.id.searchFragmentList);
    list.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
        new String[] { "title", "text" }, new int[] { android.R.id.text1, android.R.id.text2 }));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        open(rows.get(position));
      }
    });
    edit.setText(searchText);
    edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH)
          return false;
        search(v.getText().toString());
        return true;
      }
    });
    edit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Each edit goes to notifyTextListener. The search itself waits for the keyboard's search
        // action or a checkbox tap.
        notifyTextListener(s.toString());
      }
    });
    applyCheckboxText(checkboxText);
    checkbox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggling the scope re-runs the current text, so the matches follow the new scope.
        search(getSearchText());
      }
    });
    // A page opened with text searches at once; blank text leaves the list empty.
    if (searchText.trim().length() > 0)
      search(searchText);
    return view;
  }

  /** GlobalSearchController hands a page its type, text and default element through setSavedState. */
  @Override
  protected void onRestoreViewState(Bundle state) {
    if (state == null)
      return;
    readArguments(state);
    // Before onCreateView has run, the values are only stored, and onCreateView later shows and
    // searches them. Afterwards the page is refreshed in place, and an empty text clears its
    // matches.
    if (edit != null) {
      edit.setText(searchText);
      applyCheckboxText(checkboxText);
      search(searchText);
    }
  }

  public String getSearchText() {
    return edit != null ? edit.getText().toString() : searchText;
  }

  /** Shows the text of the "only within the default element" box; returns the text shown. */
  public String applyCheckboxText(String text) {
    checkboxText = StringUtils.orDefault(text, "");
    if (checkbox != null) {
      checkbox.setText(checkboxText);
      // The box shows only when there is both a label and a default element to search within.
      checkbox.setVisibility(checkboxText.length() > 0 && defaultElement.length() > 0 ? View.VISIBLE : View.GONE);
    }
    return checkboxText;
  }

  /** Runs the page's search; an empty text clears the matches. */
  void search(String text) {
    searchText = StringUtils.orDefault(text, "").trim();
    // The serial is taken before the empty check, so clearing the text also makes any search still
    // running stale.
    final int serial = ++searchSerial;
    if (searchText.length() == 0) {
      show(serial, new ArrayList<HashMap<String, Object>>());
      return;
    }
    final String query = searchText;
    // Read here on the calling thread, before the worker starts, so the worker never touches the
    // checkbox.
    final boolean within = checkbox != null && checkbox.isChecked();
    worker.execute(new Runnable() {
      @Override
      public void run() {
        final ArrayList<HashMap<String, Object>> found = tabPosition == 3 ? searchMarks(query) : searchServer(query, within);
        // The matches go to show through BaseActivity.runInFragment, not straight from the worker
        // thread.
        BaseActivity.runInFragment(SearchFragment.this, new Runnable() {
          @Override
          public void run() {
            show(serial, found);
          }
        });
      }
    });
  }

  private void show(int serial, ArrayList<HashMap<String, Object>> found) {
    // A stale serial or a destroyed view means these matches are no longer wanted.
    if (serial != searchSerial || list == null)
      return;
    rows.clear();
    rows.addAll(found);
    ((SimpleAdapter)list.getAdapter()).notifyDataSetChanged();
    // The empty label is only for a real search that found nothing, not for blank text.
    empty.setVisibility(found.isEmpty() && searchText.length() > 0 ? View.VISIBLE : View.GONE);
  }

  private ArrayList<HashMap<String, Object>> searchServer(String query, boolean within) {
    ArrayList<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();
    try {
      // The text is URL-encoded. "within" adds the default element so the search is limited to it.
      String url = ApiUrls.prepareUrl(ApiUrls.getBaseUrl() + "/api/search?what=" + SERVER_KINDS[tabPosition] + "&q="
          + URLEncoder.encode(query, "UTF-8") + (within ? "&within=" + defaultElement : ""));
      JSONArray results = DataSync.request(url, null).optJSONArray("results");
      for (int i = 0; results != null && i < results.length(); i++) {
        JSONObject r = results.getJSONObject(i);
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("title", r.optString("title"));
        row.put("text", r.optString("text"));
        // The whole result object is kept so that open can later read its chat or element data.
        row.put("result", r);
        found.add(row);
      }
    } catch (Exception e) {
      // Any failure, network or JSON, is logged and ends the loop; rows already read are still
      // returned.
      Logger.warn("SRCHF", "search failed: " + e);
    }
    return found;
  }

  private ArrayList<HashMap<String, Object>> searchMarks(String query) {
    ArrayList<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();
    Context context = getActivity();
    // With no activity the intents cannot be built, so the search yields nothing.
    if (context == null)
      return found;
    // Deleted marks (deleted below 0) are left out, and the most recently modified come first. The
    // % on both sides matches the text anywhere in a mark.
    Cursor c = AppDataCleaner.getDatabase().rawQuery("SELECT inc_id, ser_id, num_id, elem_kind, elem_id, folder_id,"
        + " modified, flag_color, reminder_time, text FROM marks WHERE deleted >= 0 AND text LIKE ? ORDER BY modified DESC",
        new String[] { "%" + query + "%" });
    try {
      while (c.moveToNext()) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        // Column 4 is elem_id and column 3 is elem_kind, matching create(id, type). An element not
        // in the store leaves the title blank.
        ElementCodec element = ChannelElementFactory.create(c.getInt(4), c.getInt(3));
        row.put("title", element != null ? element.getName() : "");
        row.put("text", c.getString(9));
        // The intent carries every column that MarkEditActivity reads, plus the search text, so
        // opening a mark needs no second lookup.
        Intent intent = new Intent(context, MarkEditActivity.class);
        BundleUtils.putInt(intent, "mark_increment_id", c.getInt(0));
        BundleUtils.putInt(intent, "mark_ser_id", c.getInt(1));
        BundleUtils.putInt(intent, "mark_num_id", c.getInt(2));
        BundleUtils.putString(intent, "bundle_param_element", ElementCodec.encode(c.getInt(3), c.getInt(4)));
        BundleUtils.putInt(intent, "mark_folder_id", c.getInt(5));
        BundleUtils.putInt(intent, "mark_date_modify", c.getInt(6));
        BundleUtils.putInt(intent, "mark_flag", c.getInt(7));
        BundleUtils.putInt(intent, "mark_reminder", c.getInt(8));
        BundleUtils.putString(intent, "mark_text", c.getString(9));
        BundleUtils.putString(intent, "mark_search_text", query);
        row.put("intent", intent);
        found.add(row);
      }
    } finally {
      c.close();
    }
    return found;
  }

  /** Opens a match: a mark in its editor, an element's screen, a chat or a channel's feed. */
  private void open(HashMap<String, Object> row) {
    BaseActivity activity = getMainActivity();
    if (!BaseActivity.isActivityReady(activity))
      return;
    // Only mark rows carry an intent, so this branch serves tab 3.
    if (row.get("intent") != null) {
      BaseActivity.startActivitySafe(activity, (Intent)row.get("intent"), "srchf:mark");
      return;
    }
    JSONObject r = (JSONObject)row.get("result");
    try {
      if (tabPosition == 1) {
        // A message match opens the chat named by the id of its "chat" object.
        BaseActivity.openMessages(activity, r.getJSONObject("chat").getInt("id"));
        return;
      }
      JSONObject data = r.getJSONObject("data");
      // The match is first stored as an "element" change, because create only returns elements the
      // store already holds.
      ChannelElementFactory.applyChange(new JSONObject().put("what", "element").put("data", data));
      ElementCodec element = ChannelElementFactory.create(data.getInt("id"), data.getInt("type"));
      // Tab 2 opens the channel's feed; users and other elements open their info screen.
      if (tabPosition == 2)
        BaseActivity.openForum(activity, element);
      else
        BaseActivity.openInfo(activity, element);
    } catch (Exception e) {
      // A result that lacks the expected keys is logged, and nothing opens.
      Logger.logException(e);
    }
  }
}
