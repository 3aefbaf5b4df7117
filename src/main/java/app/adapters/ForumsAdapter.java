/*
 * Shows the channel list as one recycled row per entry. An entry may be a channel element, a
 * ForumItem, or a ForumRow wrapping either. getItem unwraps the row, and getView fills the name,
 * icon, date, unread counter and pin mark according to the entry's kind; counts and dates come
 * from ForumPinning, for elements only. The row and its menu button get the same "id;type" tag, so
 * each of the two listeners passed in can find the channel from the view it receives.
 */
package app.adapters;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.badge.ViewUtils;
import channels.ForumItem;
import elements.ElementCodec;
import forums.ForumPinning;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The rows of the channel list: icon, name, last post date, unread counter (red when some are important),
 * pin mark and the menu button. The row and the menu button carry the tag "id;type".
 */
public class ForumsAdapter extends BaseAdapter {
  private final BaseActivity activity;
  private final ArrayList<Object> items;
  private final OnClickListener rowListener;
  private final OnClickListener menuListener;

  /** A list entry: a channel element or a ForumItem (the second value is not used by the list). */
  public static class ForumRow {
    public final Object item;

    public ForumRow(Object item, Object unused) {
      this.item = item;
    }
  }

  public ForumsAdapter(BaseActivity activity, ArrayList<Object> items, OnClickListener rowListener,
      OnClickListener menuListener, Object owner) {
    this.activity = activity;
    this.items = items;
    this.rowListener = rowListener;
    this.menuListener = menuListener;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  /** The channel of the row (a ForumRow is unwrapped). */
  @Override
  public Object getItem(int position) {
    Object o = items.get(position);
    // Unwrapping here means getView and any caller of getItem see the element or ForumItem itself,
    // never the ForumRow.
    return o instanceof ForumRow ? ((ForumRow) o).item : o;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    if (view == null)
      view = BaseActivity.getInflater(activity).inflate(R.layout.forum_one_item, parent, false);
    Object o = getItem(position);
    TextView name = (TextView) view.findViewById(R.id.forumOneItemName);
    TextView date = (TextView) view.findViewById(R.id.forumOneItemDate);
    TextView unread = (TextView) view.findViewById(R.id.forumOneItemUnread);
    ImageView icon = (ImageView) view.findViewById(R.id.forumOneItemIcon);
    View pin = view.findViewById(R.id.forumOneItemPin);
    ImageButton menu = (ImageButton) view.findViewById(R.id.forumOneItemPopupMenuBtn);
    ViewUtils.applyFont(name, activity);
    // Defaults for an entry of neither kind: empty tag, no counter, no pin and no date.
    String tag = "";
    int count = 0;
    boolean important = false;
    boolean pinned = false;
    int time = 0;
    if (o instanceof ElementCodec) {
      ElementCodec el = (ElementCodec) o;
      // E.g. id 15 and type 2 give the tag "15;2".
      tag = el.getId() + ";" + el.getType();
      name.setText(el.getName());
      icon.setImageDrawable(ElementCodec.getIcon(el));
      count = ForumPinning.getUnreadCount(el);
      important = ForumPinning.getImportantUnreadCount(el) > 0;
      pinned = ForumPinning.isPinned(el);
      time = ForumPinning.getLastDate(el).time;
    } else if (o instanceof ForumItem) {
      ForumItem item = (ForumItem) o;
      tag = item.getId() + ";" + item.getType();
      name.setText(item.getTitle());
      icon.setImageDrawable(ElementCodec.getIcon(null));
      // A ForumItem has no unread count or date here, so its counter and date stay hidden. It
      // counts as pinned when its pin order is above 0.
      pinned = item.getPinOrder() > 0;
    }
    // time is in seconds. Multiplying by 1000L makes the product a long: 3,000,000 s gives
    // 3,000,000,000 ms, which is above the int maximum of 2,147,483,647. A time of 0 leaves the
    // date empty.
    date.setText(time > 0 ? new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(time * 1000L)) : "");
    // Every view's state is set for every row, so a recycled row keeps nothing from its previous
    // entry.
    unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    unread.setText(String.valueOf(count));
    unread.setBackgroundResource(important ? R.drawable.forum_unread_important : R.drawable.forum_unread);
    pin.setVisibility(pinned ? View.VISIBLE : View.GONE);
    view.setTag(tag);
    view.setOnClickListener(rowListener);
    menu.setTag(tag);
    menu.setOnClickListener(menuListener);
    return view;
  }
}
