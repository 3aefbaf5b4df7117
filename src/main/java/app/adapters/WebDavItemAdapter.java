/*
 * Lists WebDavItem rows in one_webdav_res_row_layout: getView recycles or inflates a row tagged
 * with an ItemViewHolder, then the static bindRow fills it, so other lists can reuse the binding
 * with their own holder and long-tap handler. Taps on the content go to ItemActionListener, while
 * the menu button, the menu area and the long tap share one View.OnClickListener that reads the
 * WebDavItem from the tapped view's tag. The date and size flag is adapter state that
 * setShowDateAndSize changes before rebinding. getFileIconName maps an extension to a drawable
 * name.
 */
package app.adapters;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import app.about.ScreenUtils;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The rows of a WebDAV folder: icon by kind, name, date and size when asked for, and the row menu
 * button (its tag is the row's WebDavItem). Also names the icon of a file type.
 */
public class WebDavItemAdapter extends BaseAdapter {
  public interface ItemActionListener {
    void onItemClick(WebDavItem item);
  }

  /** The views of one row (one_webdav_res_row_layout). */
  public static class ItemViewHolder {
    View content;
    ImageView icon;
    TextView caption;
    LinearLayout infoLayout;
    TextView info;
    View menuLayout;
    ImageView menuButton;
  }

  private final BaseActivity activity;
  private final ArrayList<WebDavItem> items;
  private final ItemActionListener listener;
  private final View.OnClickListener menuListener;
  /**
   * Not final: setShowDateAndSize changes it at runtime and each later bind reads it.
   */
  private boolean showDateAndSize;

  public WebDavItemAdapter(BaseActivity activity, ArrayList<WebDavItem> items, ItemActionListener listener,
      View.OnClickListener menuListener, boolean showDateAndSize) {
    this.activity = activity;
    this.items = items;
    this.listener = listener;
    this.menuListener = menuListener;
    this.showDateAndSize = showDateAndSize;
  }

  public void setShowDateAndSize(boolean show) {
    showDateAndSize = show;
    // Rebinds the visible rows so the info line appears or disappears at once.
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they do not stay with an item when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // A recycled view whose tag is not a holder is replaced rather than cast.
    if (view == null || !(view.getTag() instanceof ItemViewHolder)) {
      view = activity.getLayoutInflater().inflate(R.layout.one_webdav_res_row_layout, parent, false);
      view.setTag(createHolder(view));
    }
    // getView passes no long-click listener, so a long tap opens the row menu; position and count
    // are passed though bindRow does not read them.
    bindRow(activity, items.get(position), (ItemViewHolder) view.getTag(), position, getCount(), null, listener, menuListener,
        showDateAndSize);
    return view;
  }

  public static ItemViewHolder createHolder(View view) {
    ItemViewHolder h = new ItemViewHolder();
    h.content = view.findViewById(R.id.oneWebdavResContentLayout);
    h.icon = view.findViewById(R.id.oneWebdavResImageView);
    h.caption = view.findViewById(R.id.oneWebdavResCaptionTextView);
    h.infoLayout = view.findViewById(R.id.oneWebdavResTextLayout);
    h.info = view.findViewById(R.id.oneWebdavResInfoTextView);
    h.menuLayout = view.findViewById(R.id.oneWebdavResMenuBtnLayout);
    h.menuButton = view.findViewById(R.id.oneWebdavResMenuBtn);
    return h;
  }

  /** Fills the row; a tap opens the item, the menu button opens its menu, and so does a long tap unless longClick is given. */
  public static void bindRow(BaseActivity activity, final WebDavItem item, ItemViewHolder h, int position, int count,
      View.OnLongClickListener longClick, final ItemActionListener listener, final View.OnClickListener menuListener, boolean showDateAndSize) {
    // The parent link is checked first, so it shows the up-folder icon although it stands for a
    // folder.
    String icon = item.isParentLink() ? "vmg_mark_folder_up_new" : item.isFolder() ? "vmg_mark_folder_new"
        : getFileIconName(item.name);
    h.icon.setImageDrawable(ResourceUtils.getDrawable("@drawable;" + icon));
    h.caption.setText(item.name);
    h.caption.setSingleLine(true);
    h.caption.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    ViewUtils.applyFont(h.caption, activity);
    ViewUtils.setTextSize(h.caption, ScreenUtils.getBodySize());
    h.caption.setTextColor(Color.BLACK);
    String info = "";
    if (showDateAndSize && !item.isParentLink()) {
      // modified is divided by 1000, so it is held in milliseconds while formatDate takes seconds;
      // zero or less leaves the date out.
      info = item.modified > 0 ? StringUtils.formatDate(item.modified / 1000) : "";
      // Folders get no size; a file without a date shows only the size, with no leading comma.
      if (!item.isFolder())
        info += (info.isEmpty() ? "" : ", ") + StringUtils.formatFileSize(item.size);
    }
    h.info.setText(info);
    // The info line is hidden whenever it is empty: with the flag off, for the parent link, and
    // for a folder with no modified time.
    h.infoLayout.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
    // A new listener on each bind makes a recycled row open the item it now shows, not the one
    // bound before.
    h.content.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onItemClick(item);
      }
    });
    h.menuButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
    // All three views carry the item so the shared menuListener, and the long-tap path that passes
    // the content view, can find which row was tapped.
    h.menuButton.setTag(item);
    h.menuLayout.setTag(item);
    h.content.setTag(item);
    // Without a menuListener the menu area is hidden and a long tap is not consumed.
    h.menuLayout.setVisibility(menuListener == null ? View.GONE : View.VISIBLE);
    h.menuButton.setOnClickListener(menuListener);
    h.menuLayout.setOnClickListener(menuListener);
    h.content.setOnLongClickListener(longClick != null ? longClick : new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (menuListener != null)
          menuListener.onClick(v);
        // Returning false when there is no menu lets the long tap go on to other handling.
        return menuListener != null;
      }
    });
  }

  /** The drawable name of a file's icon, by its extension. */
  public static String getFileIconName(String fileName) {
    // A null name gets the generic icon; Locale.ROOT keeps the lower-casing independent of the
    // device language.
    String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
    // Only the text after the last dot counts: archive.tar.gz gives gz, and a name without a dot
    // gives an empty extension that falls to the default.
    String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
    switch (ext) {
      case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
        return "vmg_file_image";
      case "zip": case "rar": case "7z": case "gz": case "tar":
        return "vmg_file_archive";
      case "txt": case "doc": case "docx": case "pdf": case "odt": case "rtf": case "xls": case "xlsx":
        return "vmg_file_doc";
      default:
        return "vmg_file_other";
    }
  }
}
