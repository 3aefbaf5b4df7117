package app.elements;

import android.graphics.drawable.Drawable;

import app.badge.ResourceUtils;
import channels.ForumItem;
import elements.Element;
import elements.ElementCodec;

/** The icon Drawables of elements, forum items and their online status. */
public class FolderIcons {

  /** The icon of a forum item: its element's icon, else the channel icon. */
  public static Drawable getIcon(ForumItem item) {
    ElementCodec el = item == null ? null : ChannelElementFactory.create(item.getId(), item.getType());
    return ElementCodec.getIcon(el);
  }

  /** The icon of an element, or of a mark folder. */
  public static Drawable getIcon(ElementCodec el, boolean round) {
    if (el instanceof FolderElement)
      return ResourceUtils.getDrawable("@drawable;vmg_mark_folder_new");
    return ElementCodec.getIcon(el);
  }

  /** The online mark of a user who is online; an empty box for anything else. */
  public static Drawable getStatusIcon(ElementCodec el, boolean large) {
    boolean online = el instanceof Element && ((Element) el).isOnline();
    return ResourceUtils.getDrawable(online ? Element.getStatusIconSpec() : "@drawable;vmg_empty");
  }
}
