/*
 * Drives a marks list. It reads marks from the database table and folders from a mark store,
 * filters them by colour, reminder state, favourites and search text, and lays out the result in
 * rows shared by a flat list and an element-grouped expandable list. bindViews or bindCommon must
 * run first, since refresh does nothing until bound is set. Every filter setter, click and store
 * message then ends in refresh, which rebuilds rows, the search hits and every panel; release
 * stops redrawing until the views are bound again.
 */
package app.about;

import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.adapters.MarkListAdapter;
import app.adapters.ReminderFormatter;
import app.adapters.SimpleListAdapter;
import app.badge.ContextMenu;
import app.badge.Logger;
import app.badge.ResourceUtils;
import app.favorites.FavoriteStore;
import core.IdFactory;
import data.AppDataCleaner;
import data.Schema;
import elements.ElementCodec;
import marks.MarksStore;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.MarkEditActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

/**
 * The "All marks" tab: the user's marks as a list with folders (view mode 1) or grouped by element
 * (view mode 2), search with previous/next, colour / reminder / favourite filters, the bar of due
 * reminders and the "no marks" panel. A mark opens the mark editor (request 3113), its image its element.
 * The element marks tab (FlagResources) and the all-marks screen (AttentionOnFragment) build on it.
 */
public class MarksPresenter implements View.OnClickListener {
  /**
   * Request code for openMark; results arrive at the fragment when one was given, and at the
   * activity otherwise.
   */
  public static final int EDIT_REQUEST = 3113;
  /**
   * The index matches colorFilter: 0 shows all marks, 1 to 5 require that flag value, and 6
   * requires flag 0.
   */
  static final String[] COLOR_FILTERS = {"Все флажки", "Красный", "Оранжевый", "Жёлтый", "Зелёный", "Синий", "Без флажка"};
  /**
   * The index matches reminderFilter; matches shows which reminder states each value keeps.
   */
  static final String[] REMINDER_FILTERS = {"Все", "С напоминанием", "Сработавшие напоминания", "Без напоминания"};

  protected final BaseActivity activity;
  protected final Fragment fragment;
  protected int viewMode;
  protected int colorFilter;
  protected int reminderFilter;
  protected boolean favoritesOnly;
  protected String search = "";
  /**
   * Position within hits of the hit being shown; reset to 0 whenever the search text changes.
   */
  protected int searchIndex;
  /** The open folder of view mode 1 (0 = the top level). */
  public int folderId;
  /** Only the marks of this element (0, 0 = all). */
  protected int elementType, elementId;
  /**
   * Rows of the flat list, folder rows first; both the list adapter and GroupsAdapter read this
   * list.
   */
  protected final ArrayList<ReminderFormatter> rows = new ArrayList<ReminderFormatter>();
  /**
   * Indexes into rows of the marks matching the search; empty when there is no search.
   */
  protected final ArrayList<Integer> hits = new ArrayList<Integer>();
  protected MarkListAdapter adapter;
  private GroupsAdapter groupsAdapter;
  /**
   * One private object handed to both the list adapter and adapterRow, so both pass the same key.
   */
  private final Object alarmKey = new Object();
  /**
   * False until bindCommon finishes, and false again after release; refresh is skipped while it is
   * false.
   */
  private boolean bound;

  protected LinearLayout alarmsLayout, searchLayout, searchEditLayout, searchNavigationLayout, dropFiltersLayout,
      filterLayout, listLayout, lastListLayout, noMarksLayout, noMarksReminderLayout, preloaderLayout, favoriteLayout;
  protected ImageView alarmImage, searchBtn, searchBtnDefault, searchProgress, nextBtn, prevBtn, searchClose,
      colorFilterImage, reminderFilterImage, searchFromFilters, preloaderImage, favoriteImg, dropFiltersImg;
  protected TextView alarmCaption, alarmCountText, navigationText, noMarksMessage, noMarksHide, noMarksCaption;
  protected EditText searchText;
  protected Spinner colorSpinner, reminderSpinner;
  protected ListView listView;
  protected ExpandableListView lastListView;
  protected View searchCloseLay, searchBtnLay;

  public MarksPresenter(BaseActivity activity, Fragment fragment, int viewMode, boolean showActiveReminders,
      int colorFilter, int reminderFilter) {
    this.activity = activity;
    this.fragment = fragment;
    // Any view mode other than 2 becomes 1, and showActiveReminders forces reminder filter 2
    // whatever value is passed.
    this.viewMode = viewMode == 2 ? 2 : 1;
    this.colorFilter = colorFilter;
    this.reminderFilter = showActiveReminders ? 2 : reminderFilter;
  }

  public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption, RelativeLayout alarmAnimationLayout,
      TextView alarmCountText, LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout, EditText searchText,
      LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault, ImageView searchProgress, LinearLayout navigationLayout,
      TextView navigationText, ImageView nextBtn, ImageView prevBtn, LinearLayout searchCloseLay, ImageView searchClose,
      LinearLayout dropFiltersLayout, ImageView dropFiltersImg, LinearLayout filterLayout, LinearLayout colorFilterLayout,
      Spinner colorSpinner, ImageView colorFilterImage, LinearLayout reminderFilterLayout, Spinner reminderSpinner,
      ImageView reminderFilterImage, LinearLayout searchBtnLay, ImageView searchFromFilters, LinearLayout listLayout,
      ListView listView, LinearLayout lastListLayout, ExpandableListView lastListView, LinearLayout noMarksLayout,
      LinearLayout noMarksReminderLayout, TextView noMarksMessage, TextView noMarksHide, TextView noMarksCaption,
      LinearLayout preloaderLayout, ImageView preloaderImage, LinearLayout favoriteLayout, ImageView favoriteImg) {
    // These fields are stored before bindCommon runs, because bindCommon attaches click listeners
    // to some of them and builds GroupsAdapter only when lastListView is already set.
    this.alarmsLayout = alarmsLayout;
    this.alarmImage = alarmImage;
    this.alarmCaption = alarmCaption;
    this.alarmCountText = alarmCountText;
    this.lastListLayout = lastListLayout;
    this.lastListView = lastListView;
    this.favoriteLayout = favoriteLayout;
    this.favoriteImg = favoriteImg;
    this.searchBtnDefault = searchBtnDefault;
    bindCommon(listLayout, listView, noMarksLayout, noMarksReminderLayout, noMarksMessage, noMarksHide, noMarksCaption,
        filterLayout, searchLayout, navigationLayout, searchCloseLay, searchClose, searchEditLayout, searchText, searchBtn,
        searchProgress, prevBtn, nextBtn, navigationText, colorSpinner, colorFilterImage, searchBtnLay, searchFromFilters,
        reminderSpinner, reminderFilterImage, preloaderLayout, preloaderImage, dropFiltersLayout, dropFiltersImg);
  }

  /** Binds the views every marks list has and fills the list. */
  protected void bindCommon(LinearLayout listLayout, ListView listView, LinearLayout noMarksLayout,
      LinearLayout noMarksReminderLayout, TextView noMarksMessage, TextView noMarksHide, TextView noMarksCaption,
      LinearLayout filterLayout, LinearLayout searchLayout, LinearLayout navigationLayout, View searchCloseLay,
      ImageView searchClose, LinearLayout searchEditLayout, EditText searchText, ImageView searchBtn, ImageView searchProgress,
      ImageView prevBtn, ImageView nextBtn, TextView navigationText, Spinner colorSpinner, ImageView colorFilterImage,
      View searchBtnLay, ImageView searchFromFilters, Spinner reminderSpinner, ImageView reminderFilterImage,
      LinearLayout preloaderLayout, ImageView preloaderImage, LinearLayout dropFiltersLayout, ImageView dropFiltersImg) {
    this.listLayout = listLayout;
    this.listView = listView;
    this.noMarksLayout = noMarksLayout;
    this.noMarksReminderLayout = noMarksReminderLayout;
    this.noMarksMessage = noMarksMessage;
    this.noMarksHide = noMarksHide;
    this.noMarksCaption = noMarksCaption;
    this.filterLayout = filterLayout;
    this.searchLayout = searchLayout;
    this.searchNavigationLayout = navigationLayout;
    this.searchCloseLay = searchCloseLay;
    this.searchClose = searchClose;
    this.searchEditLayout = searchEditLayout;
    this.searchText = searchText;
    this.searchBtn = searchBtn;
    this.searchProgress = searchProgress;
    this.prevBtn = prevBtn;
    this.nextBtn = nextBtn;
    this.navigationText = navigationText;
    this.colorSpinner = colorSpinner;
    this.colorFilterImage = colorFilterImage;
    this.searchBtnLay = searchBtnLay;
    this.searchFromFilters = searchFromFilters;
    this.reminderSpinner = reminderSpinner;
    this.reminderFilterImage = reminderFilterImage;
    this.preloaderLayout = preloaderLayout;
    this.preloaderImage = preloaderImage;
    this.dropFiltersLayout = dropFiltersLayout;
    this.dropFiltersImg = dropFiltersImg;
    // A caller may leave any of these views null; only the ones present get this presenter as
    // their click listener.
    for (View v : new View[] {alarmsLayout, searchBtn, searchFromFilters, searchClose, searchCloseLay, nextBtn, prevBtn,
        noMarksHide, dropFiltersLayout, dropFiltersImg, favoriteLayout, favoriteImg, searchBtnDefault})
      if (v != null)
        v.setOnClickListener(this);
    // Of the three callbacks, the first opens a mark's menu when the view's tag is a mark, the
    // second goes through onMarkClick, and the third enters a folder or, for a mark, opens its
    // element.
    adapter = new MarkListAdapter(activity, rows, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.getTag() instanceof ReminderFormatter)
          showMarkMenu((ReminderFormatter)v.getTag(), v);
      }
    }, new MarkListAdapter.OnMarkActionListener() {
      @Override
      public void onMarkAction(ReminderFormatter mark) {
        onMarkClick(mark);
      }
    }, new MarkListAdapter.OnMarkActionListener() {
      @Override
      public void onMarkAction(ReminderFormatter mark) {
        if (mark.folder)
          onMarkClick(mark);
        else
          openElement(mark.element);
      }
    }, null, null, null, alarmKey, true);
    if (listView != null)
      listView.setAdapter(adapter);
    if (lastListView != null)
      lastListView.setAdapter(groupsAdapter = new GroupsAdapter());
    // Selection callbacks that arrive before bound is set only store the filter, because refresh
    // returns early.
    setupSpinner(colorSpinner, COLOR_FILTERS, colorFilter, true);
    setupSpinner(reminderSpinner, REMINDER_FILTERS, reminderFilter, false);
    if (searchText != null)
      searchText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
          setSearch(s.toString());
        }
      });
    // The search box starts open only when a search text is already set.
    setSearchOpen(search.length() > 0);
    bound = true;
    // bound is set just before this first refresh, which is what fills the list.
    refresh();
  }

  private void setupSpinner(Spinner spinner, String[] titles, int value, final boolean color) {
    if (spinner == null)
      return;
    spinner.setAdapter(new SimpleListAdapter(activity, new ArrayList<String>(Arrays.asList(titles))) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // the chosen filter takes a second line where its row is narrower than its words
        TextView text = (TextView)super.getView(position, convertView, parent);
        text.setSingleLine(false);
        text.setMaxLines(2);
        return text;
      }
    });
    // Out-of-range values are clamped: 9 with seven titles selects 6, and -1 selects 0.
    spinner.setSelection(Math.max(0, Math.min(value, titles.length - 1)), false);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (color)
          setColorFilter(position);
        else
          setReminderFilter(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
  }

  public void setColorFilter(int value) {
    // Equal values return early, which also keeps a spinner callback from refreshing again after
    // the value was set in code.
    if (colorFilter == value)
      return;
    colorFilter = value;
    refresh();
  }

  public void setReminderFilter(int value) {
    if (reminderFilter == value)
      return;
    reminderFilter = value;
    // The field is assigned before the spinner moves, so the resulting onItemSelected call finds
    // the same value and returns at once.
    if (reminderSpinner != null && reminderSpinner.getSelectedItemPosition() != value)
      reminderSpinner.setSelection(value, false);
    refresh();
  }

  public void setSearch(String text) {
    // Null counts as empty and surrounding spaces are trimmed, so typing a trailing space causes
    // no refresh.
    text = text == null ? "" : text.trim();
    if (text.equals(search))
      return;
    search = text;
    searchIndex = 0;
    refresh();
  }

  protected void setSearchOpen(boolean open) {
    if (searchEditLayout != null)
      searchEditLayout.setVisibility(open ? View.VISIBLE : View.GONE);
    if (searchCloseLay != null)
      searchCloseLay.setVisibility(open ? View.VISIBLE : View.GONE);
    if (searchBtn != null)
      searchBtn.setVisibility(open ? View.GONE : View.VISIBLE);
    if (filterLayout != null)
      filterLayout.setVisibility(open ? View.GONE : View.VISIBLE);
    if (open && searchText != null)
      searchText.requestFocus();
    // Clearing the text fires the text watcher, which clears the search as well.
    if (!open && searchText != null && searchText.length() > 0)
      searchText.setText("");
  }

  public boolean isSearchOpen() {
    return searchEditLayout != null && searchEditLayout.getVisibility() == View.VISIBLE;
  }

  @Override
  public void onClick(View v) {
    if (v == searchBtn || v == searchFromFilters) {
      setSearchOpen(true);
    } else if (v == searchClose || v == searchCloseLay) {
      setSearchOpen(false);
      // setSearch is called again for the case with no search box, where no watcher cleared the
      // search; otherwise it returns early.
      setSearch("");
    } else if (v == nextBtn || v == prevBtn) {
      if (!hits.isEmpty()) {
        // Steps through hits in a cycle: with 3 hits, prev from 0 gives (0 + 2) % 3 = 2, and next
        // from 2 gives 3 % 3 = 0.
        searchIndex = (searchIndex + (v == nextBtn ? 1 : hits.size() - 1)) % hits.size();
        showHit();
      }
    } else if (v == noMarksHide || v == alarmsLayout) {
      // The due-reminders bar switches to filter 2; the link in the empty panel goes back to
      // filter 0.
      setReminderFilter(v == alarmsLayout ? 2 : 0);
    } else if (v == dropFiltersLayout || v == dropFiltersImg) {
      favoritesOnly = false;
      // colorFilter is set directly; the spinner's own callback then finds 0 and returns. The
      // explicit refresh below covers the case where no filter setter changed anything.
      colorFilter = 0;
      if (colorSpinner != null)
        colorSpinner.setSelection(0, false);
      setReminderFilter(0);
      refresh();
    } else if (v == favoriteLayout || v == favoriteImg) {
      favoritesOnly = !favoritesOnly;
      refresh();
    } else if (v == searchBtnDefault) {
      // This button toggles between view modes 1 and 2.
      viewMode = viewMode == 1 ? 2 : 1;
      refresh();
    }
  }

  /** Whether a mark passes the filters and the search. */
  protected boolean matches(ReminderFormatter m) {
    // Flag filters 1 to 5 must match exactly, and 6 keeps unflagged marks; for example, filter 3
    // keeps only marks with flag 3.
    if (colorFilter > 0 && colorFilter < 6 && m.flag != colorFilter)
      return false;
    if (colorFilter == 6 && m.flag != 0)
      return false;
    int state = m.getReminderState();
    // Filter 1 keeps reminder state 0 or more, filter 2 only state 1, and filter 3 only negative
    // states.
    if ((reminderFilter == 1 && state < 0) || (reminderFilter == 2 && state != 1) || (reminderFilter == 3 && state >= 0))
      return false;
    if (favoritesOnly && !FavoriteStore.isFavorite(m.itemType, m.itemId))
      return false;
    // The comparison ignores case in the default locale; a match in either the mark's text or its
    // element's name is enough.
    return search.length() == 0 || m.getPlainText().toLowerCase(Locale.getDefault()).contains(search.toLowerCase(Locale.getDefault()))
        || (m.element != null && m.element.getName().toLowerCase(Locale.getDefault()).contains(search.toLowerCase(Locale.getDefault())));
  }

  protected boolean isFiltered() {
    // Search is not counted here; refresh adds it separately when choosing the flat layout.
    return colorFilter != 0 || reminderFilter != 0 || favoritesOnly;
  }

  /** The marks of the shown element (all elements when none), newest first. */
  protected ArrayList<ReminderFormatter> loadMarks() {
    ArrayList<ReminderFormatter> all = new ArrayList<ReminderFormatter>();
    // Either id being non-zero restricts the query to one element; rows with a negative deleted
    // value are excluded in every case.
    String where = "deleted >= 0" + (elementType != 0 || elementId != 0 ? " AND elem_kind = ? AND elem_id = ?" : "");
    String[] args = elementType != 0 || elementId != 0 ? new String[] {String.valueOf(elementType), String.valueOf(elementId)} : null;
    // Marks come newest modification first; the cursor is closed in finally even if reading a row
    // throws.
    Cursor c = AppDataCleaner.getDatabase().query(Schema.MARKS, null, where, args, null, null, "modified DESC");
    try {
      while (c.moveToNext())
        all.add(ReminderFormatter.fromCursor(c));
    } finally {
      c.close();
    }
    return all;
  }

  /** The folders (id -> name) of the mark folder store. */
  protected static LinkedHashMap<Integer, String> loadFolders() {
    LinkedHashMap<Integer, String> folders = new LinkedHashMap<Integer, String>();
    // Folder names come from the store built from id 3 and FOLDERS_STORE; message 66 for that
    // store triggers a refresh.
    MarksStore.Marks store = MarksStore.getMarks(IdFactory.create(3, FavoriteStore.FOLDERS_STORE));
    java.util.TreeMap<Integer, String> sorted = new java.util.TreeMap<Integer, String>();
    for (String key : store.keys()) {
      String name = store.getValue(key, "");
      // Only keys made of digits with a non-empty name count as folders; the TreeMap orders them
      // numerically, so keys "10" and "2" come out as 2, then 10.
      if (name.length() > 0 && key.matches("\\d+"))
        sorted.put(Integer.parseInt(key), name);
    }
    folders.putAll(sorted);
    return folders;
  }

  /** Reloads the marks and redraws the list, the panels and the filters. */
  public void refresh() {
    if (!bound)
      return;
    ArrayList<ReminderFormatter> all = loadMarks();
    LinkedHashMap<Integer, String> folders = loadFolders();
    rows.clear();
    int due = 0;
    // The due count covers every loaded mark, before filters and folders are applied.
    for (ReminderFormatter m : all)
      if (m.getReminderState() == 1)
        due++;
    // Search, any filter and view mode 2 each drop the folder structure and list matching marks
    // directly.
    boolean flat = viewMode == 2 || search.length() > 0 || isFiltered();
    // Inside a folder that still exists, only its header row is added; a folder id missing from
    // the store falls through and resets to the top level.
    if (!flat && folderId != 0 && folders.containsKey(folderId)) {
      rows.add(ReminderFormatter.folderRow(folderId, folders.get(folderId), 0, true));
    } else if (!flat) {
      folderId = 0;
      for (Map.Entry<Integer, String> f : folders.entrySet()) {
        // Folder counts include all marks, unfiltered; this branch only runs when no filter or
        // search is active.
        int count = 0;
        for (ReminderFormatter m : all)
          if (m.folderId == f.getKey())
            count++;
        rows.add(ReminderFormatter.folderRow(f.getKey(), f.getValue(), count, false));
      }
    }
    int marks = 0;
    for (ReminderFormatter m : all) {
      // At the top level, marks whose folder id is not a known folder are shown too, so marks of
      // folder 0 or of a folder no longer in the store stay reachable.
      boolean inFolder = flat || m.folderId == folderId || (folderId == 0 && !folders.containsKey(m.folderId));
      if (inFolder && matches(m)) {
        rows.add(m);
        marks++;
      }
    }
    hits.clear();
    // A search makes the layout flat, so rows then holds no folder rows and hits lists every row
    // index.
    if (search.length() > 0)
      for (int i = 0; i < rows.size(); i++)
        if (!rows.get(i).folder)
          hits.add(i);
    adapter.notifyDataSetChanged();
    if (groupsAdapter != null)
      groupsAdapter.update();
    boolean grouped = viewMode == 2 && lastListView != null;
    if (listLayout != null)
      listLayout.setVisibility(!grouped && marks + rows.size() > 0 ? View.VISIBLE : View.GONE);
    if (lastListLayout != null)
      lastListLayout.setVisibility(grouped && marks > 0 ? View.VISIBLE : View.GONE);
    // The empty panel shows when there are no marks in flat mode, or at the top level when not
    // even a folder row exists; an empty open folder shows its header instead.
    showNoMarks(marks == 0 && (flat || folderId == 0 && rows.isEmpty()));
    showAlarms(due);
    if (searchNavigationLayout != null)
      searchNavigationLayout.setVisibility(search.length() > 0 ? View.VISIBLE : View.GONE);
    showHit();
    if (colorFilterImage != null)
      colorFilterImage.setImageDrawable(ResourceUtils.getDrawable(FlagResources.getFlagIcon(colorFilter < 6 ? colorFilter : 0, false)));
    if (reminderFilterImage != null)
      reminderFilterImage.setImageDrawable(ResourceUtils.getDrawable(FlagResources.getReminderIcon(reminderFilter != 3, reminderFilter == 2)));
    if (dropFiltersLayout != null)
      dropFiltersLayout.setVisibility(isFiltered() ? View.VISIBLE : View.GONE);
    if (favoriteImg != null)
      favoriteImg.setImageDrawable(ResourceUtils.getDrawable(favoritesOnly ? "@drawable;vmg_marks_favorite_star_enabled"
          : "@drawable;vmg_marks_favorite_star"));
    if (preloaderLayout != null)
      preloaderLayout.setVisibility(View.GONE);
    if (preloaderImage != null)
      BaseActivity.stopSpinner(preloaderImage);
  }

  protected void showNoMarks(boolean none) {
    if (noMarksLayout != null)
      noMarksLayout.setVisibility(none ? View.VISIBLE : View.GONE);
    if (noMarksCaption != null)
      noMarksCaption.setText(search.length() > 0 ? "Ничего не найдено" : isFiltered() ? "Нет пометок, подходящих под фильтр"
          : "Пометок пока нет");
    // The extra reminder panel appears only when the list is empty under filter 2.
    boolean reminders = none && reminderFilter == 2;
    if (noMarksReminderLayout != null)
      noMarksReminderLayout.setVisibility(reminders ? View.VISIBLE : View.GONE);
    if (noMarksMessage != null)
      noMarksMessage.setText("Сработавших напоминаний нет");
    if (noMarksHide != null)
      noMarksHide.setText("Показать все пометки");
  }

  /** The bar of due reminders: shown, with its count, while some are due. */
  protected void showAlarms(int due) {
    if (alarmsLayout == null)
      return;
    // The bar is hidden under filter 2, since the list then already shows just the due reminders.
    alarmsLayout.setVisibility(due > 0 && reminderFilter != 2 ? View.VISIBLE : View.GONE);
    if (alarmCaption != null)
      alarmCaption.setText("Сработавшие напоминания");
    if (alarmCountText != null)
      alarmCountText.setText(String.valueOf(due));
    if (alarmImage != null) {
      alarmImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
      // The animation runs only while some reminder is due, and is cleared otherwise.
      if (due > 0)
        BaseActivity.startAlarmAnimation(alarmImage);
      else
        alarmImage.clearAnimation();
    }
  }

  private void showHit() {
    if (navigationText != null)
      navigationText.setText(hits.isEmpty() ? "0/0" : (searchIndex + 1) + "/" + hits.size());
    // Stepping is enabled only with two or more hits.
    boolean many = hits.size() > 1;
    if (nextBtn != null)
      nextBtn.setEnabled(many);
    if (prevBtn != null)
      prevBtn.setEnabled(many);
    if (!hits.isEmpty() && listView != null)
      listView.setSelection(hits.get(Math.min(searchIndex, hits.size() - 1)));
  }

  /** The row shown at the current search hit, or null. */
  public ReminderFormatter getCurrentHit() {
    // Uses the same clamp as showHit, so it returns the row the list was scrolled to.
    return hits.isEmpty() ? null : rows.get(hits.get(Math.min(searchIndex, hits.size() - 1)));
  }

  public ArrayList<ReminderFormatter> getRows() {
    // Returns the live list, which changes on every refresh.
    return rows;
  }

  protected void onMarkClick(ReminderFormatter mark) {
    if (mark.folder) {
      // A folder row with upFolder returns to the top level, and any other folder row opens its
      // folder; rows marked moreItem do nothing.
      folderId = mark.upFolder ? 0 : mark.folderId;
      refresh();
    } else if (!mark.moreItem) {
      openMark(mark);
    }
  }

  /** Starts the mark editor for the mark; its result comes back as request 3113. */
  public void openMark(ReminderFormatter mark) {
    Intent intent = new Intent(activity, MarkEditActivity.class);
    intent.putExtra("mark_increment_id", mark.markId);
    intent.putExtra("mark_ser_id", mark.itemType);
    intent.putExtra("mark_num_id", mark.itemId);
    // Marks without an element send an empty key.
    intent.putExtra("bundle_param_element", mark.element == null ? "" : ElementCodec.toKey(mark.element));
    intent.putExtra("mark_flag", mark.flag);
    intent.putExtra("mark_reminder", mark.reminderTime);
    intent.putExtra("mark_date_modify", mark.modified);
    intent.putExtra("mark_text", mark.text);
    intent.putExtra("mark_folder_id", mark.folderId);
    intent.putExtra("mark_search_text", search);
    intent.putExtra("mark_periodic_reminder", mark.rule == null ? "" : mark.rule);
    try {
      // With a fragment, the result goes to the fragment's onActivityResult; otherwise it goes to
      // the activity's.
      if (fragment != null)
        fragment.startActivityForResult(intent, EDIT_REQUEST);
      else
        activity.startActivityForResult(intent, EDIT_REQUEST);
    } catch (Exception e) {
      // A failure to start, such as no matching activity, is only logged.
      Logger.warn("MarksPresenter", "no mark editor: " + e);
    }
  }

  /** Opens the screen of a mark's element. */
  protected void openElement(ElementCodec element) {
    if (element != null)
      BaseActivity.openElement(activity, element.getId(), element.getType());
  }

  protected void showMarkMenu(final ReminderFormatter mark, View anchor) {
    // Folder rows get no menu.
    if (mark.folder)
      return;
    ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
    items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_pencil", "Изменить пометку", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openMark(mark);
      }
    }));
    if (mark.element != null)
      items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;" + mark.element.getIconKey().replace("@drawable;vmg_empty;", ""),
          "Открыть: " + mark.element.getName(), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openElement(mark.element);
        }
      }));
    items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_context_menu_delete", "Удалить пометку", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDelete(mark);
      }
    }));
    ContextMenu.show(items, activity, anchor, activity.getScreenSize().x, activity.getScreenSize().y, 0, 0, false);
  }

  public void confirmDelete(final ReminderFormatter mark) {
    DialogActivity.showDialog(activity, new ConfirmDialog("Удаление", "Удалить пометку?", 2, -3),
        new ConfirmDialog.ConfirmDialogListener() {
          @Override
          public void onResult(ConfirmDialog dialog, int button) {
            // Only result 2 deletes the mark; any other result leaves it in place.
            if (button == 2)
              FavoriteStore.deleteMark(mark.element, mark.markId);
          }
        }, false);
  }

  public void release() {
    // bound is only set again by bindCommon, so after this call refresh and onResume do nothing
    // until the views are bound again.
    bound = false;
    if (alarmImage != null)
      alarmImage.clearAnimation();
  }

  public boolean handleMessage(Message msg) {
    // Messages 64, 65 and 67 reload the marks, 66 reloads only for the folder store, and 3 redraws
    // rows without reading the database; every case returns false.
    switch (msg.what) {
      case 64:
      case 65:
      case 67:
        refresh();
        return false;
      case 66:
        if (msg.arg1 == FavoriteStore.FOLDERS_STORE)
          refresh();
        return false;
      case 3:
        adapter.notifyDataSetChanged();
        return false;
      default:
        return false;
    }
  }

  public void onPause() {}

  public void onResume() {
    refresh();
  }

  public int getMarksViewMode() {
    return viewMode;
  }

  public int getColorFilterValue() {
    return colorFilter;
  }

  public int getReminderFilterValue() {
    return reminderFilter;
  }

  /** The marks of view mode 2, grouped by element: a title row per element, the element's marks below. */
  private class GroupsAdapter extends BaseExpandableListAdapter {
    /**
     * Parallel lists: titles[i] names the group whose marks are groups[i].
     */
    private final ArrayList<String> titles = new ArrayList<String>();
    private final ArrayList<ArrayList<ReminderFormatter>> groups = new ArrayList<ArrayList<ReminderFormatter>>();

    void update() {
      titles.clear();
      groups.clear();
      LinkedHashMap<String, ArrayList<ReminderFormatter>> byElement = new LinkedHashMap<String, ArrayList<ReminderFormatter>>();
      // Marks are keyed by element name, so elements with the same name share a group and marks
      // without an element share one group; groups keep the newest-first order of rows.
      for (ReminderFormatter m : rows) {
        if (m.folder)
          continue;
        String title = m.element == null ? "Без элемента" : m.element.getName();
        if (!byElement.containsKey(title))
          byElement.put(title, new ArrayList<ReminderFormatter>());
        byElement.get(title).add(m);
      }
      for (Map.Entry<String, ArrayList<ReminderFormatter>> e : byElement.entrySet()) {
        titles.add(e.getKey());
        groups.add(e.getValue());
      }
      notifyDataSetChanged();
      if (lastListView != null)
        for (int i = 0; i < groups.size(); i++)
          lastListView.expandGroup(i);
    }

    @Override
    public int getGroupCount() {
      return groups.size();
    }

    @Override
    public int getChildrenCount(int group) {
      return groups.get(group).size();
    }

    @Override
    public Object getGroup(int group) {
      return titles.get(group);
    }

    @Override
    public Object getChild(int group, int child) {
      return groups.get(group).get(child);
    }

    @Override
    public long getGroupId(int group) {
      return group;
    }

    @Override
    public long getChildId(int group, int child) {
      // Child ids are mark ids, while group ids are just positions.
      return groups.get(group).get(child).markId;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
      // A recycled view is reused only when it is a TextView.
      TextView title = convertView instanceof TextView ? (TextView)convertView : new TextView(activity);
      int pad = app.badge.ViewUtils.dpToPx(8f, activity);
      // The left padding is four times the rest: 8 dp on the other sides and 32 dp on the left.
      title.setPadding(pad * 4, pad, pad, pad);
      title.setText(titles.get(group) + " (" + groups.get(group).size() + ")");
      return title;
    }

    @Override
    public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
      return adapterRow(groups.get(group), child, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int group, int child) {
      return true;
    }
  }

  private View adapterRow(ArrayList<ReminderFormatter> list, int position, View convertView, ViewGroup parent) {
    final ReminderFormatter mark = list.get(position);
    // A recycled view is reused only when its tag is a ViewHolder; otherwise the row layout is
    // inflated and given a new holder.
    View v = convertView != null && convertView.getTag() instanceof MarkListAdapter.ViewHolder ? convertView
        : BaseActivity.getInflater(activity).inflate(R.layout.one_mark_row_layout, parent, false);
    MarkListAdapter.ViewHolder holder = (MarkListAdapter.ViewHolder)v.getTag();
    if (holder == null)
      v.setTag(holder = MarkListAdapter.createViewHolder(v));
    // The same listener is passed for both row actions, so each one opens the mark through
    // onMarkClick.
    View.OnClickListener open = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onMarkClick(mark);
      }
    };
    MarkListAdapter.fillViewForMark(activity, mark, holder, position, list.size(), list, open, open, null, null, null,
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showMarkMenu(mark, view);
          }
        }, alarmKey, true, true);
    return v;
  }
}
