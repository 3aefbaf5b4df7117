/*
 * Parses one feed post from its JSON in the constructor. Most content fields are final, and the
 * read flag changes only through markRead. parent is not set here: it stays null until other code
 * assigns it, and bindContent reads it to fill the quote box. bindContent then writes the sender,
 * quote, text and a file list into a recycled ForumMessageAdapter.ViewHolder. It resets the
 * visibility of each section it touches, so a reused row keeps nothing from its previous post, and
 * it hands the image URLs to the adapter's ImageUrlListener.
 */
package app.adapters;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

import app.badge.ViewUtils;
import app.contacts.BaseFragment;
import app.elements.ChannelElementFactory;
import app.session.UserSession;
import app.text.StringUtils;
import elements.ElementCodec;

/**
 * One post of a channel feed (the server's post JSON): its ids (forumId:messageId = ser:num of the post,
 * parent = the quoted post), sender, date, flags, subject, text, image URLs, attachments and repost; it binds
 * its own content into a ForumMessageAdapter row.
 */
public class ForumMessage {
  /**
   * Side margins of a post row, 4 dp converted to pixels once when the class is loaded, with no
   * context given to dpToPx.
   */
  public static int marginLeft = ViewUtils.dpToPx(4f, null);
  public static int marginRight = ViewUtils.dpToPx(4f, null);

  public int forumId;
  public int messageId;
  /**
   * -1 means the post quotes nothing. The constructor overwrites both values only when the JSON
   * has a "parent" object, and bindContent shows the quote box only for a message number above 0.
   */
  public int parentForumId = -1;
  public int parentMessageId = -1;
  /**
   * Set to -1 when the JSON has no "sender" object.
   */
  public int senderId;
  public boolean parentQuoted;
  public boolean quoted;
  public boolean showDate;
  public String senderKey;
  /**
   * Date of the post, passed together with the parent's date to StringUtils.formatQuoteTime when a
   * quote is shown.
   */
  public int date;
  public Repost repost;
  public final ElementCodec channel;
  public final String subject;
  public final String text;
  public final ArrayList<String> imageUrls = new ArrayList<String>();
  public final JSONArray attachments;
  public final boolean edited;
  private final boolean important;
  /**
   * The one content flag that changes after construction; markRead clears it.
   */
  private boolean unread;
  private final boolean pending;
  /** The quoted post, when the feed holds it. */
  public ForumMessage parent;

  /** The user whose post was shared here. */
  public static class Repost {
    public final int gender;
    public final String key;
    private final int userId;

    Repost(JSONObject json) {
      userId = json.optInt("id");
      gender = json.optInt("gender");
      // Key of the sharing user, encoded with the same type 2 that senderKey uses.
      key = ElementCodec.encode(2, userId);
    }

    public ElementCodec getElement() {
      return ChannelElementFactory.create(userId, 2);
    }
  }

  public ForumMessage(ElementCodec channel, JSONObject json) {
    this.channel = channel;
    forumId = json.optInt("ser");
    messageId = json.optInt("num");
    JSONObject p = json.optJSONObject("parent");
    if (p != null) {
      parentForumId = p.optInt("ser");
      parentMessageId = p.optInt("num");
    }
    // optJSONObject is called twice, once to test for null and once to read the id. A missing
    // sender gives -1, which isOwnMessage never matches to the current user.
    senderId = json.optJSONObject("sender") != null ? json.optJSONObject("sender").optInt("id") : -1;
    senderKey = ElementCodec.encode(2, senderId);
    date = json.optInt("date");
    repost = json.optJSONObject("repost") != null ? new Repost(json.optJSONObject("repost")) : null;
    subject = json.optString("subject", "");
    text = json.optString("text", "");
    JSONArray images = json.optJSONArray("images");
    for (int i = 0; images != null && i < images.length(); i++)
      imageUrls.add(images.optString(i));
    // A missing array becomes an empty one, so bindContent loops over attachments without a null
    // check.
    attachments = json.optJSONArray("attachments") != null ? json.optJSONArray("attachments") : new JSONArray();
    edited = json.optBoolean("edited");
    important = json.optBoolean("important");
    unread = json.optBoolean("unread");
    pending = json.optBoolean("pending");
  }

  /** Avatars are shown beside the posts. */
  public static boolean showAvatars() {
    return true;
  }

  public boolean isOwnMessage() {
    // senderId must be positive, so a post without a sender (-1) or with id 0 never counts as the
    // user's own.
    return senderId > 0 && senderId == UserSession.getCurrentUserId();
  }

  public ElementCodec getOwnerElement() {
    return UserSession.getOwnUser();
  }

  public ElementCodec getSenderElement() {
    return ChannelElementFactory.create(senderId, 2);
  }

  public String getSenderName() {
    // The user's own posts take their name from the session's own user element, and other posts
    // from the element built for the sender id. When that gives null, the name falls back to a
    // label plus the id, e.g. id 42 gives "Пользователь 42".
    ElementCodec sender = isOwnMessage() ? getOwnerElement() : getSenderElement();
    return sender != null ? sender.getName() : "Пользователь " + senderId;
  }

  /** The name of the user who shared the post; gender ("female", "male", "") chooses the fallback. */
  public String getNameByGender(String gender) {
    ElementCodec user = repost != null ? repost.getElement() : null;
    if (user != null)
      return user.getName();
    // Used when there is no repost or its element is unknown: any gender other than "female",
    // including "", gets the second label. gender must not be null, since equals is called on it.
    return gender.equals("female") ? "Участница" : "Участник";
  }

  public boolean hasRepost() {
    return repost != null;
  }

  public boolean isImportant() {
    return important;
  }

  public boolean isUnread() {
    return unread;
  }

  public boolean isPending() {
    return pending;
  }

  public boolean canQuote() {
    // A pending post, or one with neither subject nor text, cannot be quoted.
    return !pending && (text.length() > 0 || subject.length() > 0);
  }

  /** Marks the post read here (force: also a post that was read); true when it was unread before. */
  public boolean markRead(boolean force) {
    // force makes the result true even for a post already read. unread is cleared in every case,
    // so a second call without force returns false.
    boolean was = unread || force;
    unread = false;
    return was;
  }

  /** The shown text: the subject in bold above the text. */
  public CharSequence getContent() {
    SpannableStringBuilder sb = new SpannableStringBuilder();
    // Example: subject "Hi" and text "there" give "Hi\nthere", with the bold span over characters
    // 0 to 2. An empty subject adds no span and no line break, and an empty text adds no line
    // break after the subject.
    if (subject.length() > 0) {
      sb.append(subject);
      sb.setSpan(new StyleSpan(Typeface.BOLD), 0, subject.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (text.length() > 0)
        sb.append("\n");
    }
    return sb.append(text);
  }

  /**
   * Writes this post into the holder's views. The sections it does not fill are set GONE on every
   * call, because the holder may have shown another post before.
   */
  public void bindContent(final ForumMessageAdapter.ViewHolder holder, int width, View.OnClickListener onAvatarClick,
      View.OnClickListener onFavoriteClick, View.OnClickListener onPinClick, View.OnClickListener onLinkClick,
      HashSet<String> quotedStrings, View.OnClickListener onQuoteClick, View.OnLongClickListener onQuoteLongClick,
      MovementMethod movement, final ForumMessageAdapter.LinkListener linkListener,
      ForumMessageAdapter.ImageUrlListener imageUrlListener, BaseFragment clickHandler) {
    holder.contentSenderName.setText(getSenderName());
    holder.contentImgAppLink.setVisibility(View.GONE);
    holder.contentImgPinned.setVisibility(View.GONE);
    holder.contentImgFavorite.setVisibility(View.GONE);
    holder.dummyMenu.setVisibility(View.GONE);
    holder.contentMenuImg.setVisibility(View.GONE);
    // The menu button carries this post as its tag, so one shared listener can tell which post was
    // tapped. The listener is clickHandler itself, or none when clickHandler does not implement
    // View.OnClickListener.
    holder.contentMenuBtn.setTag(this);
    holder.contentMenuBtn.setImageResource(ru.talvovan.app_288000054416.R.drawable.forum_menu_button);
    holder.contentMenuBtn.setOnClickListener(clickHandler instanceof View.OnClickListener
        ? (View.OnClickListener) clickHandler : null);
    // the quoted post
    boolean hasParent = parentMessageId > 0;
    // A quote is shown for any parentMessageId above 0, even while parent is still null. In that
    // case the name and time stay empty, a fixed placeholder text appears, and the quote view's
    // tag is null.
    holder.contentQuoteView.setVisibility(hasParent ? View.VISIBLE : View.GONE);
    if (hasParent) {
      holder.contentQuoteSenderName.setText(parent != null ? parent.getSenderName() : "");
      holder.contentQuoteTimeValue.setText(parent != null ? StringUtils.formatQuoteTime(date, parent.date) : "");
      holder.contentQuoteTextValue.setText(parent != null ? parent.getContent() : "Сообщение недоступно");
      holder.contentQuoteView.setTag(parent);
      holder.contentQuoteView.setOnClickListener(onQuoteClick);
      holder.contentQuoteView.setOnLongClickListener(onQuoteLongClick);
      holder.contentQuoteAttachments.setVisibility(View.GONE);
      holder.contentQuoteFiles.setVisibility(View.GONE);
    }
    // the text with its links
    holder.standardContentLayout.setVisibility(View.VISIBLE);
    holder.specialContentLayout.setVisibility(View.GONE);
    holder.contentAnswerView.setVisibility(View.GONE);
    holder.standardContentClosedMaterialLay.setVisibility(View.GONE);
    holder.standardContentMoreLay.setVisibility(View.GONE);
    holder.standardContentDummyImgView.setVisibility(View.GONE);
    TextView textView = holder.standardContentTextView;
    // A width of 0 or less lifts the limit (Integer.MAX_VALUE); e.g. width 320 caps the text at
    // 320 px.
    textView.setMaxWidth(Math.max(width, 0) > 0 ? width : Integer.MAX_VALUE);
    textView.setText(getContent());
    // Linkify runs after setText because it adds URL spans to the text already in the view.
    Linkify.addLinks(textView, Linkify.WEB_URLS);
    if (movement != null)
      textView.setMovementMethod(movement);
    // Tagged with the post, like the menu button; tapping the text calls onAvatarClick.
    textView.setTag(this);
    textView.setOnClickListener(onAvatarClick);
    // images and attachments: one row per file, a tap opens its link
    imageUrlListener.onImageUrls(forumId, messageId, imageUrls);
    // Removes the file rows a recycled holder still has, before new ones are added.
    holder.standardContentAttachmentsLayout.removeAllViews();
    ArrayList<String> files = new ArrayList<String>(imageUrls);
    // Images come first, then attachments. An attachment is either an object, whose "url" is
    // taken, or a plain string.
    for (int i = 0; i < attachments.length(); i++)
      files.add(attachments.optJSONObject(i) != null ? attachments.optJSONObject(i).optString("url") : attachments.optString(i));
    for (final String url : files) {
      TextView file = new TextView(holder.standardContentAttachmentsLayout.getContext());
      // The label is the part after the last '/': "docs/plan.pdf" shows "plan.pdf". A string with
      // no '/' makes lastIndexOf return -1, so it is shown whole.
      file.setText(url.substring(url.lastIndexOf('/') + 1));
      file.setTextColor(0xFF1565C0);
      file.setPadding(0, 0, 16, 0);
      file.setTag(url);
      // url is final so the anonymous listener can capture it; a tap passes the full URL, not the
      // label, to linkListener.
      file.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          linkListener.onLink(url);
        }
      });
      holder.standardContentAttachmentsLayout.addView(file);
    }
    // The file list is hidden when the post has neither images nor attachments.
    holder.standardContentAttachmentsLayout.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
    holder.standardContentFilesLayout.setVisibility(View.GONE);
    holder.lastLineLayout.setVisibility(View.GONE);
  }
}
