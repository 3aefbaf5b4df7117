package app.adapters;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.core.ElementId;
import app.elements.ChannelElementFactory;
import app.session.UserSession;
import app.text.StringUtils;
import elements.Element;
import elements.ElementCodec;

/**
 * One message of a chat with a user, as MessageListAdapter shows it: who sent it and when, its text
 * (markup with an optional quote and files block), its state (pending, failed, blocked, unread) and the
 * values the adapter caches while laying it out.
 */
public class MessageItem {
  /** A file attached to a message (the [files_json] block). */
  public static class Attachment {
    public String fileName;
    public String fileUrl;
    public String fileInfoUrl;
    public String fileExt;
    public String fileDelete;
    public int fileSize;
  }

  /** State values: sent, waiting for the server, refused by it, blocked. */
  static final int SENT = 0, PENDING = 1, FAILED = 2, BLOCKED = 3;

  public int kind;
  public int id;
  public int senderId;
  public int serverId;
  public int lineCount = -1;
  public int singleLineWidth;
  public int availableWidth;
  public int contentWidth;
  public int pendingImageCount;
  public int quoteTime = -1;
  public boolean isOwn;
  public boolean isFirstInGroup;
  public boolean attachmentsOnly;
  public boolean hasImages;
  public boolean expanded;
  public boolean collapsible;
  public boolean showFull;
  public boolean showDate;
  public SpannableStringBuilder cachedText;
  public SpannableStringBuilder cachedQuoteText;
  public ElementCodec quoteSender;
  public ElementId quoteId;
  public String text = "";
  public ArrayList<String> imageUrls;
  public ArrayList<Attachment> attachments;
  public Element originalAuthor;
  public long originalSendTime;
  public long sendTime;
  int state;
  boolean unread;
  boolean highlighted;
  private boolean refresh;

  public MessageItem(int kind, int id) {
    this.kind = kind;
    this.id = id;
  }

  /**
   * A message of the server's chat list: {"id","sender","date","text","unread","state"?,"forwarded"?:
   * {"type","id","date"}}; kind 2 marks a chat message.
   */
  public static MessageItem fromJson(JSONObject json) {
    MessageItem item = new MessageItem(2, json.optInt("id"));
    item.serverId = item.id;
    item.senderId = json.optInt("sender");
    item.sendTime = json.optLong("date");
    item.text = json.optString("text", "");
    item.unread = json.optBoolean("unread");
    item.isOwn = item.senderId == UserSession.getCurrentUserId();
    item.state = "blocked".equals(json.optString("state")) ? BLOCKED : SENT;
    JSONObject forwarded = json.optJSONObject("forwarded");
    if (forwarded != null) {
      ElementCodec author = ChannelElementFactory.create(forwarded.optInt("id"), forwarded.optInt("type"));
      item.originalAuthor = author instanceof Element ? (Element)author : null;
      item.originalSendTime = forwarded.optLong("date");
    }
    return item;
  }

  /** A message the user just sent, shown until the server's copy arrives. */
  public static MessageItem pending(int localId, String text) {
    MessageItem item = new MessageItem(2, localId);
    item.serverId = -1;
    item.senderId = UserSession.getCurrentUserId();
    item.isOwn = true;
    item.text = text;
    item.sendTime = System.currentTimeMillis() / 1000;
    item.state = PENDING;
    return item;
  }

  /** The width the text may take; a change drops the cached line measures. */
  public void setAvailableWidth(int width) {
    if (width != availableWidth) {
      lineCount = -1;
      singleLineWidth = 0;
    }
    availableWidth = width;
  }

  public boolean isBlocked() {
    return state == BLOCKED;
  }

  public boolean isFailed() {
    return state == FAILED;
  }

  public boolean isPending() {
    return state == PENDING;
  }

  /** Received and not read yet. */
  public boolean isUnread() {
    return unread && !isOwn;
  }

  /** Arrived while the chat was open. */
  public boolean isNew() {
    return refresh && !isOwn;
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  public boolean isForwarded() {
    return originalAuthor != null;
  }

  /** The cached text must be built again (its images were still loading). */
  public boolean needsRefresh() {
    return cachedText == null || pendingImageCount > 0;
  }

  void markFailed() {
    state = FAILED;
  }

  void markArrived() {
    refresh = true;
  }

  /** The send time: HH:mm, with the date before it when asked. */
  public String formatTime(boolean withDate) {
    if (withDate)
      return StringUtils.formatDate(sendTime, true, true);
    return sendTime <= 0 ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(sendTime * 1000));
  }

  /** The drawable spec of the status of an own message: sending, failed, read or delivered. */
  public String getStatusIcon() {
    if (isFailed())
      return "@drawable;vmg_menu_warning_yellow";
    if (isPending() || serverId < 0)
      return "@drawable;vmg_status_message_sending";
    return "@drawable;vmg_marks_checkmark";
  }

  public int attachmentCount() {
    return attachments == null ? 0 : attachments.size();
  }
}
