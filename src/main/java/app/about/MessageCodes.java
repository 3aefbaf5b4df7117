/*
 * Reads notes from the element store and shows them two ways under a TabHost: a ListView of every
 * note sorted by title, and, for one chosen desktop, a ViewPager2 of note columns with a row of
 * dots. bind must run first; it wires tabs, adapters and listeners and then calls reload, which is
 * a no-op until then. handle, resume and bind all rebuild everything through reload, while
 * onConfigChanged only re-cuts the pages. The fields notes, desktops, pages and desktop are
 * shared: reload fills the first two, showDesktop fills pages, and PagesAdapter and showDots read
 * pages.
 */
package app.about;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.adapters.NoteTextSource;
import app.badge.ViewUtils;
import app.callbacks.ActivityCallback;
import app.tabs.PointProvider;
import data.AppDataCleaner;
import elements.ElementCodec;
import app.elements.ChannelElementFactory;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * The notes list screen's controller. Tab "all_notes" lists every note; tab "desktops" shows the notes of
 * one desktop (a note's "desktop", tabs above) as pages of tiles in a pager with one dot per page. A tap
 * opens the note through the host (format checks), a long press opens it in the editor by id.
 */
public class MessageCodes {
  public interface OpenNoteCallback {
    void onOpenNote(NoteTextSource note);
  }

  public interface OpenIdCallback {
    void onOpenNoteId(int noteId);
  }

  static final String ALL_NOTES = "all_notes";
  static final String DESKTOPS = "desktops";
  /**
   * Notes whose "desktop" value is missing or empty are grouped under this name.
   */
  private static final String NO_DESKTOP = "Общий";

  private final BaseActivity activity;
  private final PointProvider screen;
  private final OpenNoteCallback openNote;
  private final OpenIdCallback openId;

  private TabHost tabHost;
  private LinearLayout desktopTabs;
  private ListView list;
  private ViewPager2 pager;
  private LinearLayout dots;
  private ArrayAdapter<NoteTextSource> listAdapter;
  private final PagesAdapter pagesAdapter = new PagesAdapter();

  /**
   * The list adapter is built over this same list, so reload refills it in place and then only
   * needs notifyDataSetChanged.
   */
  private final ArrayList<NoteTextSource> notes = new ArrayList<NoteTextSource>();
  private final ArrayList<String> desktops = new ArrayList<String>();
  /**
   * The current desktop's notes cut into chunks of perPage; each chunk is one pager page and one
   * dot.
   */
  private final ArrayList<List<NoteTextSource>> pages = new ArrayList<List<NoteTextSource>>();
  /**
   * The desktop now shown, or null when there are no desktops, in which case pages stays empty.
   */
  private String desktop = null;

  public MessageCodes(BaseActivity activity, PointProvider screen, OpenNoteCallback openNote, OpenIdCallback openId,
      ActivityCallback callback) {
    this.activity = activity;
    this.screen = screen;
    this.openNote = openNote;
    this.openId = openId;
  }

  public void bind(TabHost tabHost, LinearLayout desktopTabs, HorizontalScrollView desktopTabsView, ListView list,
      HorizontalScrollView tabsView, ViewPager2 pager, LinearLayout desktopLayout, LinearLayout dots) {
    this.tabHost = tabHost;
    this.desktopTabs = desktopTabs;
    this.list = list;
    this.pager = pager;
    this.dots = dots;
    // setup must run before addTab because this TabHost is not hosted by a TabActivity.
    tabHost.setup();
    tabHost.addTab(tabHost.newTabSpec(ALL_NOTES).setIndicator("Все заметки").setContent(list.getId()));
    tabHost.addTab(tabHost.newTabSpec(DESKTOPS).setIndicator("Рабочие столы").setContent(desktopLayout.getId()));
    listAdapter = new ArrayAdapter<NoteTextSource>(activity, android.R.layout.simple_list_item_1, notes);
    list.setAdapter(listAdapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes notes directly, since notes is the adapter's own backing list.
        openNote.onOpenNote(notes.get(position));
      }
    });
    list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so the plain click handler does not also fire.
        openId.onOpenNoteId(notes.get(position).id);
        return true;
      }
    });
    pager.setAdapter(pagesAdapter);
    pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageSelected(int position) {
        // The dots are redrawn on every page change so the dark one follows the pager.
        showDots();
      }
    });
    // reload comes last because it uses listAdapter and desktopTabs, which are only set above.
    reload();
  }

  /** Notes changed (message 3 for notes, 1 after a sync): the lists are built again. */
  public boolean handle(Message msg) {
    // The -10 matches the owner code reload filters note rows on. Both cases reload, but only
    // message 3 is reported as handled, so message 1 still reaches other handlers.
    if ((msg.what == 3 && msg.arg1 == -10) || msg.what == 1) {
      reload();
      return msg.what == 3;
    }
    return false;
  }

  /** The room changed: the desktop pages are cut again. */
  public void onConfigChanged(Configuration config) {
    showDesktop(desktop);
  }

  public void resume() {
    reload();
  }

  /** The notes of the element store, by title, and the desktops they name. */
  private void reload() {
    // Before bind, listAdapter and desktopTabs are null, so nothing can be filled yet.
    if (tabHost == null)
      return;
    notes.clear();
    desktops.clear();
    for (String[] row : AppDataCleaner.loadElements()) {
      // Only rows whose first field is "-10" are notes; row[1] is parsed as the note id and a
      // non-numeric value throws NumberFormatException.
      if (!row[0].equals("-10"))
        continue;
      ElementCodec.Note note = ChannelElementFactory.create(Integer.parseInt(row[1]), -10);
      if (note == null || note.isDeleted())
        continue;
      notes.add(new NoteTextSource(note.getId(), note.format, note.kind, note.title));
      String d = desktopOf(note);
      // contains keeps each desktop name once, with a linear scan per note.
      if (!desktops.contains(d))
        desktops.add(d);
    }
    Collections.sort(notes, new Comparator<NoteTextSource>() {
      @Override
      public int compare(NoteTextSource a, NoteTextSource b) {
        // Titles compare ignoring case; Collections.sort is stable, so equal titles keep load
        // order.
        return a.title.compareToIgnoreCase(b.title);
      }
    });
    // Desktop names use plain String order, which is case-sensitive, unlike the note titles.
    Collections.sort(desktops);
    listAdapter.notifyDataSetChanged();
    desktopTabs.removeAllViews();
    for (final String d : desktops) {
      TextView tab = new TextView(activity);
      tab.setText(d);
      tab.setTag(d);
      // Padding is 10dp on the sides and half that, 5dp, above and below.
      int pad = ViewUtils.dpToPx(10f, activity);
      tab.setPadding(pad, pad / 2, pad, pad / 2);
      tab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showDesktop(d);
        }
      });
      desktopTabs.addView(tab);
    }
    // The shown desktop is kept if it still exists; otherwise the first one is chosen, or null
    // when the list is empty.
    showDesktop(desktops.contains(desktop) ? desktop : desktops.isEmpty() ? null : desktops.get(0));
  }

  private static String desktopOf(ElementCodec.Note note) {
    String d = note.toJson().optString("desktop", "");
    return d.length() > 0 ? d : NO_DESKTOP;
  }

  /** Shows desktop d: its tab marked, its notes cut into pages as many as fit the screen's height. */
  private void showDesktop(String d) {
    desktop = d;
    for (int i = 0; i < desktopTabs.getChildCount(); i++) {
      View tab = desktopTabs.getChildAt(i);
      // A null d matches no tag, so every tab is left transparent.
      tab.setBackgroundColor(tab.getTag().equals(d) ? Color.parseColor("#cfe3ff") : Color.TRANSPARENT);
    }
    Point room = screen.getPoint();
    // Half the screen height divided by 48dp; e.g. height 1600 at density 2 gives 800 / 96 = 8 per
    // page. A null point gives 0, which max raises to 1.
    int perPage = Math.max(1, (room == null ? 0 : room.y / 2) / ViewUtils.dpToPx(48f, activity));
    pages.clear();
    List<NoteTextSource> page = null;
    for (NoteTextSource n : notes) {
      if (d == null || !desktopOf(n.note).equals(d))
        continue;
      // A new page starts when none exists yet or the last is full; e.g. 10 notes with perPage 4
      // give pages of 4, 4 and 2.
      if (page == null || page.size() == perPage)
        pages.add(page = new ArrayList<NoteTextSource>());
      page.add(n);
    }
    pagesAdapter.notifyDataSetChanged();
    showDots();
  }

  /** One dot per page, the current one dark. */
  private void showDots() {
    dots.removeAllViews();
    for (int i = 0; i < pages.size(); i++) {
      TextView dot = new TextView(activity);
      dot.setText("●");
      dot.setTextColor(i == pager.getCurrentItem() ? Color.DKGRAY : Color.LTGRAY);
      // These paddings are raw pixels, not dp.
      dot.setPadding(4, 0, 4, 0);
      dots.addView(dot);
    }
  }

  /** The pages of the desktop: a column of note tiles each. */
  private class PagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // ViewPager2 requires each page to match its parent in both directions, hence MATCH_PARENT
      // here.
      LinearLayout column = new LinearLayout(parent.getContext());
      column.setOrientation(LinearLayout.VERTICAL);
      column.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
      return new RecyclerView.ViewHolder(column) {
      };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      LinearLayout column = (LinearLayout) holder.itemView;
      // Holders are reused across pages, so old tiles are removed before this page's tiles are
      // added.
      column.removeAllViews();
      for (final NoteTextSource n : pages.get(position)) {
        TextView tile = new TextView(activity);
        tile.setText(n.title);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setMinHeight(ViewUtils.dpToPx(44f, activity));
        String color = n.note == null ? "" : n.note.getBackgroundColor();
        // An empty colour falls back to light grey; a malformed colour string makes parseColor
        // throw.
        tile.setBackgroundColor(color.length() > 0 ? Color.parseColor(color) : Color.parseColor("#f2f2f2"));
        tile.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openNote.onOpenNote(n);
          }
        });
        column.addView(tile);
      }
    }

    @Override
    public int getItemCount() {
      return pages.size();
    }
  }
}
