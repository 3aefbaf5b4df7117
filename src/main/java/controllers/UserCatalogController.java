/*
 * Shows the user directory in one of three lists and keeps them in step with the filters. search
 * starts a numbered request on a new thread; back on the UI thread only the newest request's
 * answer is used, and while the screen is paused that answer waits in heldAnswer until onResume
 * runs it. onAnswer fills found from the server, or dbGroups from the local database when there is
 * no answer. show then rebuilds searchItems and onlineGroups from found through passes and picks
 * the visible list. handleMessage consumes the add-to-contacts answer and redraws on messages 63
 * and 3.
 */
package controllers;

import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.adapters.ContactItem;
import app.adapters.ContactListAdapter;
import app.badge.AddToContactsDialog;
import app.badge.ApiUrls;
import app.badge.ContextMenu;
import app.badge.ContextMenu.ContextMenuItem;
import app.badge.Logger;
import app.core.ServerResponse;
import app.elements.ChannelElementFactory;
import app.storage.DataSync;
import contacts.ContactsActions;
import core.PendingAction;
import data.AppDataCleaner;
import elements.Element;
import elements.ElementCodec;
import elements.ElementCodec.ContactGroup;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.GlobalSearchActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The user catalogue: searches the server's directory (GET /api/users/search, a page at a time, the "Ещё"
 * row loading the next) into the flat list, shows the first page grouped online / not online, and, when the
 * server cannot be reached, the users kept in the local database grouped by department. Filters: online
 * only, not in contacts. A user's menu adds the user to the contacts (AddToContactsDialog, the default
 * group preselected) or opens the user's info or messages.
 */
public class UserCatalogController {
  /**
   * Users asked for per request; the next page's offset is the number of users already found.
   */
  static final int PAGE = 20;

  /** What the screen hosting the catalogue hears of it (nothing yet). */
  public interface Callbacks {
  }

  private final BaseActivity activity;
  private final ElementCodec defaultGroup;
  private final ElementCodec initialScrollElement;
  /**
   * How many groups expand on each show; a negative value expands every group.
   */
  private final int groupsToShowOnStart;
  private final ArrayList<ContactItem> searchItems = new ArrayList<ContactItem>();
  /**
   * Every user the server returned for the current query, across all loaded pages; filters never
   * remove from it, and show copies only the users that pass.
   */
  private final ArrayList<ContactItem> found = new ArrayList<ContactItem>();
  private final LinkedHashMap<String, ArrayList<ContactItem>> onlineGroups = new LinkedHashMap<String, ArrayList<ContactItem>>();
  /**
   * Non-empty only after a request got no answer; show treats that as offline mode.
   */
  private final LinkedHashMap<String, ArrayList<ContactItem>> dbGroups = new LinkedHashMap<String, ArrayList<ContactItem>>();
  private LinearLayout nothingLayout;
  private TextView nothingCaption;
  private ExpandableListView onlineList;
  private ExpandableListView dbList;
  private ListView searchList;
  private EditText searchText;
  private LinearLayout preloader;
  private ImageView preloaderImage;
  private ContactListAdapter searchAdapter;
  private GroupsAdapter onlineAdapter;
  private GroupsAdapter dbAdapter;
  private boolean onlineOnly;
  private boolean notInContacts;
  private boolean communications = true;
  /**
   * The server's "more" flag from the last answer; it adds the Ещё row and keeps the flat list on
   * screen.
   */
  private boolean more;
  private String query = "";
  /**
   * Number of searches started; an answer whose id is no longer the latest is dropped.
   */
  private int request;
  private PendingAction pendingAdd;
  /**
   * The UI-thread part of an answer that arrived while paused; only the latest one is kept.
   */
  private Runnable heldAnswer;

  public UserCatalogController(BaseActivity activity, Callbacks callbacks, ElementCodec defaultGroup,
      ElementCodec initialScrollElement, int groupsToShowOnStart) {
    this.activity = activity;
    this.defaultGroup = defaultGroup;
    this.initialScrollElement = initialScrollElement;
    this.groupsToShowOnStart = groupsToShowOnStart;
  }

  /** While not required (screen paused), answers that arrive are held until the screen resumes. */
  public void setCommunicationsRequired(boolean required) {
    communications = required;
  }

  public void bindViews(LinearLayout nothingLayout, TextView nothingCaption, ExpandableListView onlineList,
      ExpandableListView dbList, ListView searchList, ImageView globalSearch, final EditText searchText, ImageView clear,
      LinearLayout btnSearch, ImageView imgSearch, LinearLayout nothingCaptionLayout, HorizontalScrollView filtersScroll,
      LinearLayout filtersLayout, LinearLayout preloader, ImageView preloaderImage) {
    this.nothingLayout = nothingLayout;
    this.nothingCaption = nothingCaption;
    this.onlineList = onlineList;
    this.dbList = dbList;
    this.searchList = searchList;
    this.searchText = searchText;
    this.preloader = preloader;
    this.preloaderImage = preloaderImage;
    View.OnClickListener userListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Rows without a ContactItem tag, such as group headers, are ignored.
        if (!(v.getTag() instanceof ContactItem))
          return;
        ContactItem item = (ContactItem) v.getTag();
        // The Ещё row asks for the next page at offset found.size(): after 20 users, the second
        // request starts at 20.
        if (item.isMoreButton)
          search(query, found.size());
        else
          showUserMenu(item, v);
      }
    };
    searchAdapter = new ContactListAdapter(activity, searchItems, null, userListener, userListener, userListener, null);
    searchList.setAdapter(searchAdapter);
    onlineList.setAdapter(onlineAdapter = new GroupsAdapter(onlineGroups, userListener));
    dbList.setAdapter(dbAdapter = new GroupsAdapter(dbGroups, userListener));
    View.OnClickListener searchListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BaseActivity.hideKeyboard(UserCatalogController.this.activity, searchText);
        search(searchText.getText().toString().trim(), 0);
      }
    };
    btnSearch.setOnClickListener(searchListener);
    imgSearch.setOnClickListener(searchListener);
    searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search and done keys start a search; other editor actions get the default
        // handling.
        if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE)
          return false;
        search(searchText.getText().toString().trim(), 0);
        return true;
      }
    });
    clear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        searchText.setText("");
        search("", 0);
      }
    });
    globalSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(UserCatalogController.this.activity, GlobalSearchActivity.class);
        intent.putExtra("global_search_string", searchText.getText().toString());
        BaseActivity.startActivitySafe(UserCatalogController.this.activity, intent, "catalogue:global_search");
      }
    });
    addFilter(filtersLayout, R.string.users_catalog_filter_online, new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton b, boolean checked) {
        onlineOnly = checked;
        // Filters apply to data already loaded; no new request is made.
        show();
      }
    });
    addFilter(filtersLayout, R.string.users_catalog_filter_not_in_contacts, new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton b, boolean checked) {
        notInContacts = checked;
        show();
      }
    });
    // The empty query at offset 0 loads the first page as soon as the views are bound.
    search("", 0);
  }

  private void addFilter(LinearLayout layout, int caption, CompoundButton.OnCheckedChangeListener listener) {
    CheckBox box = new CheckBox(activity);
    box.setText(caption);
    box.setOnCheckedChangeListener(listener);
    layout.addView(box);
  }

  /** Loads a page of the directory (offset 0: a new search) in the background. */
  void search(final String q, final int offset) {
    // Incremented on the UI thread before the thread starts, so any later search makes this one's
    // answer stale.
    final int id = ++request;
    setLoading(true);
    new Thread(new Runnable() {
      @Override
      public void run() {
        JSONObject answer = null;
        try {
          // The query is URL-encoded, so spaces and Cyrillic letters reach the server intact.
          answer = DataSync.request(ApiUrls.prepareUrl("/api/users/search?q=" + URLEncoder.encode(q, "UTF-8") + "&offset="
              + offset + "&limit=" + PAGE), null);
        } catch (Exception e) {
          Logger.warn("UserCatalog", "directory not reached: " + e);
        }
        final JSONObject result = answer;
        BaseActivity.runOnUi(activity, new Runnable() {
          @Override
          public void run() {
            // A newer search has started, and its own answer will update the lists instead.
            if (id != request)
              return;
            // When held, "this" is this UI runnable itself; running it later checks the request id
            // again, so a search started in the meantime still wins.
            if (communications)
              onAnswer(q, offset, result);
            else
              heldAnswer = this;
          }
        });
      }
    }).start();
  }

  void onAnswer(String q, int offset, JSONObject answer) {
    setLoading(false);
    query = q;
    // A new search clears earlier results; later pages are appended to them.
    if (offset == 0)
      found.clear();
    // No answer means the server was not reached: the local database is shown instead, and found
    // keeps what it had.
    if (answer == null) {
      loadFromDatabase();
      show();
      return;
    }
    // A server answer ends offline mode, which show detects from an empty dbGroups.
    dbGroups.clear();
    JSONArray users = answer.optJSONArray("users");
    for (int i = 0; users != null && i < users.length(); i++) {
      JSONObject u = users.optJSONObject(i);
      ContactItem item = new ContactItem();
      item.userId = u.optInt("id");
      // type defaults to 2 when the server leaves it out.
      item.type = u.optInt("type", 2);
      item.name = u.optString("name");
      item.company = u.optString("company");
      item.isOnline = u.optBoolean("online");
      item.isExternal = u.optBoolean("external");
      found.add(item);
    }
    more = answer.optBoolean("more");
    show();
  }

  /** The users of the local database, grouped by their department's name. */
  void loadFromDatabase() {
    dbGroups.clear();
    for (String[] row : AppDataCleaner.loadElements()) {
      // Only rows whose first column is "2" are taken; the second column is the id, parsed as an
      // int.
      if (!"2".equals(row[0]))
        continue;
      Element user = ChannelElementFactory.create(Integer.parseInt(row[1]), 2);
      // The signed-in user is never listed.
      if (user == null || user.getId() == app.session.UserSession.getCurrentUserId())
        continue;
      ContactItem item = new ContactItem();
      item.userId = user.getId();
      item.name = user.getName();
      ElementCodec parent = user.parent;
      item.company = parent == null ? "" : parent.getName();
      item.isOnline = user.isOnline();
      // Users with no parent, or with an unnamed one, go under the dash group.
      String group = item.company.length() > 0 ? item.company : "—";
      if (!dbGroups.containsKey(group))
        dbGroups.put(group, new ArrayList<ContactItem>());
      dbGroups.get(group).add(item);
    }
  }

  private boolean passes(ContactItem item) {
    // Both filters must pass: "online only" keeps online items, and "not in contacts" drops users
    // already in the contact book.
    return (!onlineOnly || item.isOnline) && (!notInContacts || !Element.isInContacts(item.userId));
  }

  /** Fills the lists from what was found, through the filters. */
  void show() {
    // dbGroups has entries only when the last answer failed, so it alone decides offline mode.
    boolean offline = !dbGroups.isEmpty();
    searchItems.clear();
    onlineGroups.clear();
    String on = activity.getString(R.string.users_catalog_online_group);
    String off = activity.getString(R.string.users_catalog_offline_group);
    for (ContactItem item : found)
      if (passes(item)) {
        searchItems.add(item);
        String group = item.isOnline ? on : off;
        if (!onlineGroups.containsKey(group))
          onlineGroups.put(group, new ArrayList<ContactItem>());
        onlineGroups.get(group).add(item);
      }
    // The Ещё row is added after filtering, so it appears even when the filters hide every user of
    // the page.
    if (more) {
      ContactItem moreRow = new ContactItem();
      moreRow.isMoreButton = true;
      searchItems.add(moreRow);
    }
    // Counted here because the database groups are filtered inside their adapter, not copied like
    // found.
    int shownDb = 0;
    for (ArrayList<ContactItem> g : dbGroups.values())
      for (ContactItem item : g)
        if (passes(item))
          shownDb++;
    // A non-empty query or a further page shows the flat list; the empty query's first page shows
    // the online and offline groups.
    boolean searching = query.length() > 0 || more;
    searchList.setVisibility(!offline && searching ? View.VISIBLE : View.GONE);
    onlineList.setVisibility(!offline && !searching ? View.VISIBLE : View.GONE);
    dbList.setVisibility(offline ? View.VISIBLE : View.GONE);
    searchAdapter.notifyDataSetChanged();
    onlineAdapter.notifyDataSetChanged();
    dbAdapter.notifyDataSetChanged();
    expand(onlineList, onlineAdapter);
    expand(dbList, dbAdapter);
    // Offline, the empty caption depends on database users passing the filters; online, it depends
    // on searchItems.
    boolean nothing = offline ? shownDb == 0 : searchItems.isEmpty();
    nothingLayout.setVisibility(nothing ? View.VISIBLE : View.GONE);
    nothingCaption.setText(R.string.users_catalog_nothing_found);
    // Selects the preset element in the flat list when it is among the items; with several
    // matches, the last one is selected.
    if (initialScrollElement != null)
      for (int i = 0; i < searchItems.size(); i++)
        if (searchItems.get(i).userId == initialScrollElement.getId())
          searchList.setSelection(i);
  }

  private void expand(ExpandableListView list, GroupsAdapter adapter) {
    for (int i = 0; i < adapter.getGroupCount(); i++)
      if (groupsToShowOnStart < 0 || i < groupsToShowOnStart)
        list.expandGroup(i);
  }

  private void setLoading(boolean loading) {
    preloader.setVisibility(loading ? View.VISIBLE : View.GONE);
    if (loading)
      BaseActivity.startPreloader(preloaderImage);
    else
      BaseActivity.stopSpinner(preloaderImage);
  }

  /** The user's menu: add to contacts (when not in them), info, messages. */
  void showUserMenu(final ContactItem item, View anchor) {
    // Looks the user element up by id, type 2 and name, for the add-to-contacts entry.
    final ElementCodec user = ChannelElementFactory.find(item.userId, 2, item.name);
    ArrayList<ContextMenuItem> items = new ArrayList<ContextMenuItem>();
    // The add entry is offered only to users not yet in the contacts.
    if (!Element.isInContacts(item.userId))
      items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_plus_white", "Добавить в контакты", new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          addToContacts(user);
        }
      }));
    items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", "Информация", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BaseActivity.openInfo(activity, item.userId, 2);
      }
    }));
    items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_new_messages", "Сообщения", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BaseActivity.openMessages(activity, item.userId);
      }
    }));
    ContextMenu.show(items, activity, anchor, activity.getScreenSize().x, activity.getScreenSize().y, activity.getMenuWidth(),
        activity.getMenuHeight(), false);
  }

  /** Asks the group (the default group preselected) and sends the addition. */
  void addToContacts(final ElementCodec user) {
    AddToContactsDialog.show(activity, user.getId(), user, defaultGroup, new AddToContactsDialog.GroupChoiceListener() {
      @Override
      public void onResult(int resultCode, ContactGroup group, String groupName) {
        // Only result 0 sends the addition.
        if (resultCode != 0)
          return;
        // A chosen group gets the user added to it; otherwise the typed name is used, and a blank
        // name sends nothing and leaves pendingAdd null.
        if (group != null)
          pendingAdd = ContactsActions.addToGroup(user, group, activity.getElementCallback(), null);
        else
          pendingAdd = ContactsActions.addToGroupNamed(user, groupName, activity.getElementCallback(), null);
      }
    }, 0);
  }

  public boolean handleMessage(Message msg) {
    // Only the answer to this controller's own pending addition is consumed; a failure shows the
    // server's error text in a toast.
    if (msg.what == 15 && msg.obj instanceof ServerResponse && pendingAdd != null && pendingAdd.equals(msg.obj)) {
      ServerResponse response = (ServerResponse) msg.obj;
      pendingAdd = null;
      if (response.code != 0)
        Toast.makeText(activity, "Контакт не добавлен: " + response.getErrorText(), Toast.LENGTH_LONG).show();
      return true;
    }
    // These messages redraw the lists so the contact filter sees the current contacts; they are
    // still passed on with false.
    if (msg.what == 63 || msg.what == 3) {
      // searchAdapter is set only in bindViews; before that, show would touch views that are not
      // bound yet.
      if (searchAdapter != null)
        show();
    }
    return false;
  }

  public void onPause() {
    setCommunicationsRequired(false);
  }

  public void onResume() {
    setCommunicationsRequired(true);
    // heldAnswer is cleared before it runs; communications is already true, so the answer goes to
    // onAnswer unless a newer search has started.
    if (heldAnswer != null) {
      Runnable answer = heldAnswer;
      heldAnswer = null;
      answer.run();
    }
  }

  public void onStart() {
    Logger.debug("UserCatalog", "start");
  }

  public void onStop() {
    BaseActivity.hideKeyboard(activity, searchText);
  }

  /** Users grouped under captions; a child row's tag is its ContactItem. */
  private class GroupsAdapter extends BaseExpandableListAdapter {
    /**
     * The controller's own map, held by reference, so show's rebuilding appears on
     * notifyDataSetChanged.
     */
    private final LinkedHashMap<String, ArrayList<ContactItem>> groups;
    private final View.OnClickListener listener;

    GroupsAdapter(LinkedHashMap<String, ArrayList<ContactItem>> groups, View.OnClickListener listener) {
      this.groups = groups;
      this.listener = listener;
    }

    /**
     * Filters a group's users on every call, so counts and rows always follow the current filter
     * flags; a group is found by its position in the map's insertion order.
     */
    private ArrayList<ContactItem> shown(int group) {
      ArrayList<ContactItem> out = new ArrayList<ContactItem>();
      for (ContactItem item : new ArrayList<ArrayList<ContactItem>>(groups.values()).get(group))
        if (passes(item))
          out.add(item);
      return out;
    }

    @Override
    public int getGroupCount() {
      return groups.size();
    }

    @Override
    public int getChildrenCount(int group) {
      return shown(group).size();
    }

    @Override
    public Object getGroup(int group) {
      return new ArrayList<String>(groups.keySet()).get(group);
    }

    @Override
    public Object getChild(int group, int child) {
      return shown(group).get(child);
    }

    @Override
    public long getGroupId(int group) {
      return group;
    }

    @Override
    public long getChildId(int group, int child) {
      return shown(group).get(child).userId;
    }

    /**
     * Ids are not stable because positions shift as the filters and the data change.
     */
    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public boolean isChildSelectable(int group, int child) {
      return true;
    }

    @Override
    public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
      TextView v = (TextView) (convertView != null ? convertView : BaseActivity.getInflater(activity)
          .inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
      // The caption carries the filtered count, such as "Caption (3)".
      v.setText(getGroup(group) + " (" + getChildrenCount(group) + ")");
      return v;
    }

    @Override
    public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
      View v = convertView != null ? convertView
          : BaseActivity.getInflater(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
      ContactItem item = shown(group).get(child);
      ((TextView) v.findViewById(android.R.id.text1)).setText(item.name);
      ((TextView) v.findViewById(android.R.id.text2)).setText(item.company);
      // The tag carries the item to userListener, which ignores views without one.
      v.setTag(item);
      v.setOnClickListener(listener);
      return v;
    }
  }
}
