/*
 * Turns a list of ForumMessage objects into list rows. getView inflates a row or reuses a recycled
 * one, keeps its child views in a ViewHolder, and then fills the row in order: avatar and repost,
 * date, content bubble, unread tint and quote icon. Along the way it narrows the content width
 * (from availableWidth down through margins, the avatar width and the bubble's nine-patch
 * paddings) and adds up the row's minimum height. The finished width goes to
 * ForumMessage.bindContent together with the click handlers. Shared state includes the static
 * nine-patch padding caches, quotedStrings (filled from tags left by binding), contentTexts
 * (filled by the image URL listener) and a one-shot click listener that runs after the next
 * notifyDataSetChanged.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.badge.BackgroundUtils;
import app.badge.LinkOpener;
import app.badge.Logger;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import app.about.ScreenUtils;
import elements.ElementCodec;
import app.contacts.BaseFragment;
import app.core.ElementId;
import app.core.ElementId.QuoteGroup;
import core.AppState;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000054416.utils.FlowLayout;
import ru.talvovan.app_288000054416.utils.TextViewWithPostfix;

/**
 * Адаптер для отображения сообщений "Форума"
 */
public class ForumMessageAdapter extends BaseMessageAdapter {

    /**
     * Horizontal space reserved around the content: 25dp in pixels minus ForumMessage's left and
     * right margins. getView subtracts it from availableWidth once per row, before the avatar and
     * bubble paddings are taken off.
     */
    private static int contentMargin = ViewUtils.dpToPx(25.0F, null) - ForumMessage.marginLeft - ForumMessage.marginRight;

    /**
     * Twice 5dp in pixels, added to the summed avatar, repost and quote-icon heights to give the
     * row's minimum height. If dpToPx returns 10, padding is 20.
     */
    public static int padding = ViewUtils.dpToPx(5.0F, null) * 2;

    /** Сумма левого и правого отступов 9-patch фона по id ресурса */
    public static HashMap<Integer, Integer> ninePatchPaddingSums = new HashMap<>();

    /** Половина левого отступа 9-patch фона по id ресурса */
    public static HashMap<Integer, Integer> ninePatchLeftInsets = new HashMap<>();

    /** Ссылка на контекст */
    private final BaseActivity context;

    private View.OnClickListener onUserClick;

    /**
     * Handed unchanged to ForumMessage.bindContent; this class does not attach it to any view
     * itself.
     */
    private View.OnClickListener onAvatarClick;

    /**
     * Passed to bindContent and also set as the click handler of the quote image, which carries
     * the message as its tag.
     */
    private View.OnClickListener onFavoriteClick;

    /**
     * Passed unchanged to bindContent.
     */
    private View.OnClickListener onPinClick;

    /**
     * Passed unchanged to bindContent.
     */
    private View.OnClickListener onLinkClick;

    /** Обработчик клика по аватарке пользователя или изображению репоста */
    private View.OnClickListener onUserImageClick;

    private View.OnClickListener onDateClick;

    /** Обработчик долгого тапа по изображениям репоста */
    private View.OnLongClickListener onImageLongClick;

    private int lastPosition = -1;

    public ListView listView = null;

    /** Список сообщений "Форума" для отображения */
    private ArrayList<ForumMessage> messages;

    /**
     * Called only through notifyListener from refreshMessage; may be null, in which case nothing
     * is notified.
     */
    private ChangeListener changeListener;

    /**
     * Also passed into bindContent. getView adds to it the lines of any String tag that binding
     * leaves on contentTotalView, and joinLines turns it back into CRLF-separated text. Being a
     * HashSet, repeated lines are kept once.
     */
    public HashSet<String> quotedStrings = new HashSet<>();

    /** Разметка ссылок на изображения по идентификатору сообщения */
    private HashMap<ElementId, String> contentTexts = new HashMap<>();

    /**
     * Holds (forumId, messageId) pairs that select the search-style bubble background.
     * isHighlighted calls size() on it without a null check, so it must be non-null whenever a row
     * is bound.
     */
    private QuoteGroup highlightSet;

    /**
     * Keyed by ElementId(forumId, messageId); a message counts as quoted only when its entry
     * exists and is non-empty. The map itself may be null or empty, which means nothing is quoted.
     */
    private HashMap<ElementId, QuoteGroup> quoteMap;

    /**
     * Passed unchanged to bindContent.
     */
    private View.OnClickListener onQuoteClick;

    /**
     * Passed unchanged to bindContent.
     */
    private View.OnLongClickListener onQuoteLongClick;

    /**
     * Passed unchanged to bindContent for the message's text views.
     */
    private MovementMethod linkMovementMethod;

    /**
     * Passed unchanged to bindContent.
     */
    private BaseFragment clickHandler;

    /**
     * One-shot callback: notifyDataSetChanged takes it, clears the field and then calls it with a
     * null view.
     */
    private View.OnClickListener pendingClickListener = null;

    /**
     * Created the first time a row is bound, then reused for every later row; it opens the link
     * through LinkOpener with this adapter's activity.
     */
    private LinkListener linkListener = null;

    /**
     * Created the first time a row is bound and reused afterwards; it records image URL markup
     * into contentTexts under the message's id.
     */
    private ImageUrlListener imageUrlListener = null;

    /**
     * Taken once from the activity in the constructor and used for every row inflation in getView.
     */
    private LayoutInflater inflater;

    /**
     * Конструктор
     *
     * @param ctx      контекст
     * @param messages список сообщений
     */
    public ForumMessageAdapter(
            BaseActivity ctx,
            ArrayList<ForumMessage> messages,
            View.OnClickListener onUserClick,
            View.OnClickListener onAvatarClick,
            View.OnClickListener onFavoriteClick,
            View.OnClickListener onPinClick,
            View.OnClickListener onDateClick,
            View.OnClickListener onUserImageClick,
            View.OnClickListener onLinkClick,
            View.OnLongClickListener onImageLongClick,
            QuoteGroup highlightSet,
            HashMap<ElementId, QuoteGroup> quoteMap,
            ChangeListener listener,
            View.OnClickListener onQuoteClick,
            View.OnLongClickListener onQuoteLongClick,
            MovementMethod linkMovementMethod,
            BaseFragment clickHandler
    ) {
        // The superclass receives the same row layout id that getView inflates.
        super(ctx, R.layout.one_forum_msg_layout);
        this.context = ctx;
        this.onUserClick = onUserClick;
        this.onAvatarClick = onAvatarClick;
        this.onFavoriteClick = onFavoriteClick;
        this.onPinClick = onPinClick;
        this.onDateClick = onDateClick;
        this.onUserImageClick = onUserImageClick;
        this.onLinkClick = onLinkClick;
        this.onImageLongClick = onImageLongClick;
        this.quotedStrings.clear();
        this.messages = messages;
        this.highlightSet = highlightSet;
        this.quoteMap = quoteMap;
        this.changeListener = listener;
        this.onQuoteClick = onQuoteClick;
        this.onQuoteLongClick = onQuoteLongClick;
        this.linkMovementMethod = linkMovementMethod;
        this.clickHandler = clickHandler;
        // Fetched here once so that getView does not look up an inflater for each new row.
        inflater = BaseActivity.getInflater(ctx);
    }

    /**
     * refreshMessage calls it only after markRead reports that everything is read, and it passes
     * the message's isImportant() value as the argument.
     */
    public interface ChangeListener {
        void onChanged(boolean allRead);
    }

    /**
     * Splits s with StringUtils.Tokenizer and adds tokens to set until the first token that is
     * blank after trimming; tokens after that blank one are not added. A null set, a null s or an
     * all-whitespace s does nothing. Tokens are added untrimmed, and duplicates collapse because
     * set is a HashSet.
     */
    public static void addLines(HashSet<String> set, String s) {
        if (set == null || s == null) return;
        if (s.trim().length() <= 0) return;
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(s);
        String line;
        while ((line = tokenizer.next()).trim().length() > 0) {
            set.add(line);
        }
    }

    /**
     * Quietly does nothing when no listener was supplied to the constructor.
     */
    private void notifyListener(boolean allRead) {
        if (changeListener != null) changeListener.onChanged(allRead);
    }

    /**
     * Looks up the group for the pair in quoteMap. For example, with quoteMap holding a non-empty
     * group for (3, 17), hasQuote(3, 17) is true, while hasQuote(3, 18) and any lookup in a null
     * or empty map are false.
     */
    private boolean hasQuote(int forumId, int messageId) {
        if (quoteMap == null || quoteMap.size() == 0) return false;
        QuoteGroup qg = quoteMap.get(new ElementId(forumId, messageId));
        return (qg != null && qg.size() != 0);
    }

    /**
     * Appends each element followed by CRLF, in the HashSet's iteration order, so the line order
     * is not stable between runs. For example, {"a"} gives "a\r\n". A null or empty set gives an
     * empty string.
     */
    public static String joinLines(HashSet<String> set) {
        StringBuilder sq = new StringBuilder();
        if (set == null || set.size() <= 0) return sq.toString();
        for (Iterator<String> it = set.iterator(); it.hasNext(); ) {
            String s = it.next();
            sq.append(String.format("%s\r\n", s));
        }
        return sq.toString();
    }

    /**
     * Returning false makes ListView ask isEnabled for each position instead of treating every row
     * as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Counts logBu calls since the last logDu; hasBuLogs reports whether it is above zero.
     */
    private int buLogCounter = 0;

    /**
     * Pre-increments the counter, so the first call after a reset logs "bu->1 > text". The text
     * goes through StringUtils.orDefault with "(null)" as the fallback.
     */
    public void logBu(final String text) {
        Logger.debug("fadapter", String.format("bu->%d > %s", ++buLogCounter, StringUtils.orDefault(text, "(null)")));
    }

    /**
     * Resets the counter that logBu increments and logs with a fixed "du->0" prefix.
     */
    public void logDu(final String text) {
        buLogCounter = 0;
        Logger.debug("fadapter", String.format("du->0 > %s", StringUtils.orDefault(text, "(null)")));
    }

    /**
     * Returns the image URL markup that imageUrlListener stored for this id. It returns null for a
     * null id or when nothing is stored, including after an empty URL list removed the entry.
     */
    public String getText(ElementId id) {
        if (id == null) return null;
        return contentTexts.get(id);
    }

    /**
     * A null message or an empty highlightSet gives false without a lookup; otherwise the result
     * depends on whether the (forumId, messageId) pair is in the set.
     */
    public boolean isHighlighted(ForumMessage message) {
        if (message == null) return false;
        if (highlightSet.size() == 0) return false;
        return highlightSet.contains(message.forumId, message.messageId);
    }

    /**
     * Получить количество сообщений
     *
     * @return общее количество сообщений
     */
    @Override
    public int getCount() {
        // Reads the caller's list directly, so the caller's changes show up here without a copy.
        return messages.size();
    }

    /**
     * Получение сообщения по индексу в списке
     *
     * @param position индекс данных
     * @return сообщение
     */
    @Override
    public Object getItem(int position) {
        // An out-of-range position is logged and returns null instead of throwing; getView relies
        // on this null to skip the row.
        if (position < 0 || position >= messages.size()) {
            Logger.warn("OFMA", String.format("getItem !!! pos=%d size=%d", position, messages.size()));
            return null;
        }
        return messages.get(position);
    }

    /**
     * Width in pixels that the caller provides for content. It stays at 0 until set, and getView
     * subtracts contentMargin and other amounts from it, so with the default the width passed to
     * bindContent is negative.
     */
    public int availableWidth = 0;

    /**
     * Measured height of the quote icon, shared by all rows; -1 means it has not been measured
     * yet. It is measured once, the first time any row shows the icon.
     */
    private int cachedHeight = -1;

    /**
     * Получить отображение элемента с данными по индексу в списке сообщений
     *
     * @param position    индекс данных
     * @param convertView представление данных
     * @param parent      вышестоящий элемент
     * @return готовое к работе представление элемента списка
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // getItem returns null only for an out-of-range position, so this branch hands back
        // convertView unchanged (possibly null) instead of binding anything.
        ForumMessage message = (ForumMessage) getItem(position);
        if (message == null) {
            // Repeats the range test so the warning is logged under its own message even though
            // getItem has already warned.
            if (position < 0 || position >= messages.size()) {
                Logger.warn("OFMA", String.format("getItem=null !!! pos=%d size=%d", position, messages.size()));
            }
            return convertView;
        }

        ViewHolder holder;
        if (convertView == null) {
            // Passing parent with false gives the row correct layout params without attaching it;
            // ListView adds the row itself.
            view = inflater.inflate(R.layout.one_forum_msg_layout, parent, false);
            ImageView oneForumMsgUserImage = (ImageView) view.findViewById(R.id.oneForumMsgUserImage);
            RelativeLayout oneForumMsgReposterLayout = (RelativeLayout) view.findViewById(R.id.oneForumMsgReposterLayout);
            ImageView oneForumMsgReposterImage = (ImageView) view.findViewById(R.id.oneForumMsgReposterImage);
            ImageView oneForumMsgRepostIconImage = (ImageView) view.findViewById(R.id.oneForumMsgRepostIconImage);
            LinearLayout oneForumMsgDateLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgDateLayout);
            LinearLayout oneForumMsgMainLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgMainLayout);
            LinearLayout oneForumMsgActualLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgActualLayout);
            LinearLayout oneForumMsgLastLineLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgLastLineLayout);
            ImageView oneForumMsgQuoteImg = (ImageView) view.findViewById(R.id.oneForumMsgQuoteImg);
            TextView oneForumMsgDate = (TextView) view.findViewById(R.id.oneForumMsgDate);
            LinearLayout oneForumMsgContentTotalView = (LinearLayout) view.findViewById(R.id.oneForumMsgContentTotalView);
            LinearLayout oneForumMsgContentTopLine = (LinearLayout) view.findViewById(R.id.oneForumMsgContentTopLine);
            TextView oneForumMsgContentSenderName = (TextView) view.findViewById(R.id.oneForumMsgContentSenderName);
            ImageView oneForumMsgContentImgAppLink = (ImageView) view.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
            ImageView oneForumMsgContentImgPinned = (ImageView) view.findViewById(R.id.oneForumMsgContentImgPinned);
            ImageView oneForumMsgContentImgFavorite = (ImageView) view.findViewById(R.id.oneForumMsgContentImgFavorite);
            ImageView oneForumMsgContentMenuImg = (ImageView) view.findViewById(R.id.oneForumMsgContentMenuImg);
            ImageView oneForumMsgDummyMenu = (ImageView) view.findViewById(R.id.oneForumMsgDummyMenu);
            ImageButton oneForumMsgContentMenuBtn = (ImageButton) view.findViewById(R.id.oneForumMsgContentMenuBtn);
            LinearLayout oneForumMsgContentQuoteView = (LinearLayout) view.findViewById(R.id.oneForumMsgContentQuoteView);
            ImageView oneForumMsgContentQuoteLineImg = (ImageView) view.findViewById(R.id.oneForumMsgContentQuoteLineImg);
            LinearLayout oneForumMsgContentQuoteContent = (LinearLayout) view.findViewById(R.id.oneForumMsgContentQuoteContent);
            LinearLayout oneForumMsgContentQuoteContentTopLine = (LinearLayout) view.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);
            TextView oneForumMsgContentQuoteSenderName = (TextView) view.findViewById(R.id.oneForumMsgContentQuoteSenderName);
            TextView oneForumMsgContentQuoteTimeValue = (TextView) view.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
            TextView oneForumMsgContentQuoteTextValue = (TextView) view.findViewById(R.id.oneForumMsgContentQuoteTextValue);
            FlowLayout oneForumMsgContentQuoteAttachments = (FlowLayout) view.findViewById(R.id.oneForumMsgContentQuoteAttachments);
            FixedLineNumberLayout oneForumMsgContentQuoteFiles = (FixedLineNumberLayout) view.findViewById(R.id.oneForumMsgContentQuoteFiles);
            LinearLayout oneForumMsgStandardContentLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgStandardContentLayout);
            TextViewWithPostfix oneForumMsgStandardContentTextView = (TextViewWithPostfix) view.findViewById(R.id.oneForumMsgStandardContentTextView);
            LinearLayout oneForumMsgStandardContentClosedMaterialLay = (LinearLayout) view.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLay);
            TextView oneForumMsgStandardContentClosedMaterialText = (TextView) view.findViewById(R.id.oneForumMsgStandardContentClosedMaterialText);
            TextView oneForumMsgStandardContentClosedMaterialLink = (TextView) view.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLink);
            ImageView oneForumMsgStandardContentDummyImgView = (ImageView) view.findViewById(R.id.oneForumMsgStandardContentDummyImgView);
            LinearLayout oneForumMsgStandardContentMoreLay = (LinearLayout) view.findViewById(R.id.oneForumMsgStandardContentMoreLay);
            ImageView oneForumMsgStandardContentMsgMoreImg = (ImageView) view.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);
            FlowLayout oneForumMsgStandardContentAttachmentsLayout = (FlowLayout) view.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
            FixedLineNumberLayout oneForumMsgStandardContentFilesLayout = (FixedLineNumberLayout) view.findViewById(R.id.oneForumMsgStandardContentFilesLayout);
            LinearLayout oneForumMsgSpecialContentLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentLayout);
            LinearLayout oneForumMsgSpecialContentTypeDateLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
            ImageView oneForumMsgSpecialContentTypeDateIcon = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
            TextView oneForumMsgSpecialContentTypeText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentTypeText);
            TextView oneForumMsgSpecialContentDateText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentDateText);
            ImageView oneForumMsgSpecialContentTitleImage = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
            TextView oneForumMsgSpecialContentTitleText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentTitleText);
            TextViewWithPostfix oneForumMsgSpecialContentTextView = (TextViewWithPostfix) view.findViewById(R.id.oneForumMsgSpecialContentTextView);
            LinearLayout oneForumMsgSpecialContentClosedMaterialLay = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLay);
            TextView oneForumMsgSpecialContentClosedMaterialText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialText);
            TextView oneForumMsgSpecialContentClosedMaterialLink = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLink);
            ImageView oneForumMsgSpecialContentDummyImgView = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);
            RelativeLayout oneForumMsgSpecialContentMoreLay = (RelativeLayout) view.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
            ImageView oneForumMsgSpecialContentMsgMoreImg = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);
            LinearLayout oneForumMsgSpecialContentCommentLay = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentCommentLay);
            TextView oneForumMsgSpecialContentCommentText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentCommentText);
            LinearLayout oneForumMsgContentAnswerView = (LinearLayout) view.findViewById(R.id.oneForumMsgContentAnswerView);
            ImageView oneForumMsgContentAnswerLineImg = (ImageView) view.findViewById(R.id.oneForumMsgContentAnswerLineImg);
            LinearLayout oneForumMsgContentAnswerContent = (LinearLayout) view.findViewById(R.id.oneForumMsgContentAnswerContent);
            TextView oneForumMsgContentAnswerTextValue = (TextView) view.findViewById(R.id.oneForumMsgContentAnswerTextValue);
            // Created only for a freshly inflated row, so the findViewById lookups above run once
            // per row view, not once per bind.
            holder = new ViewHolder();
            holder.userImage = oneForumMsgUserImage;
            holder.reposterLayout = oneForumMsgReposterLayout;
            holder.reposterImage = oneForumMsgReposterImage;
            holder.repostIconImage = oneForumMsgRepostIconImage;
            holder.dateLayout = oneForumMsgDateLayout;
            holder.mainLayout = oneForumMsgMainLayout;
            holder.actualLayout = oneForumMsgActualLayout;
            holder.lastLineLayout = oneForumMsgLastLineLayout;
            holder.quoteImg = oneForumMsgQuoteImg;
            holder.date = oneForumMsgDate;
            holder.contentTotalView = oneForumMsgContentTotalView;
            holder.contentTopLine = oneForumMsgContentTopLine;
            holder.contentSenderName = oneForumMsgContentSenderName;
            holder.contentImgAppLink = oneForumMsgContentImgAppLink;
            holder.contentImgPinned = oneForumMsgContentImgPinned;
            holder.contentImgFavorite = oneForumMsgContentImgFavorite;
            holder.contentMenuImg = oneForumMsgContentMenuImg;
            holder.dummyMenu = oneForumMsgDummyMenu;
            holder.contentMenuBtn = oneForumMsgContentMenuBtn;
            holder.contentQuoteView = oneForumMsgContentQuoteView;
            holder.contentQuoteLineImg = oneForumMsgContentQuoteLineImg;
            holder.contentQuoteContent = oneForumMsgContentQuoteContent;
            holder.contentQuoteContentTopLine = oneForumMsgContentQuoteContentTopLine;
            holder.contentQuoteSenderName = oneForumMsgContentQuoteSenderName;
            holder.contentQuoteTimeValue = oneForumMsgContentQuoteTimeValue;
            holder.contentQuoteTextValue = oneForumMsgContentQuoteTextValue;
            holder.contentQuoteAttachments = oneForumMsgContentQuoteAttachments;
            holder.contentQuoteFiles = oneForumMsgContentQuoteFiles;
            holder.standardContentLayout = oneForumMsgStandardContentLayout;
            holder.standardContentTextView = oneForumMsgStandardContentTextView;
            holder.standardContentClosedMaterialLay = oneForumMsgStandardContentClosedMaterialLay;
            holder.standardContentClosedMaterialText = oneForumMsgStandardContentClosedMaterialText;
            holder.standardContentClosedMaterialLink = oneForumMsgStandardContentClosedMaterialLink;
            holder.standardContentDummyImgView = oneForumMsgStandardContentDummyImgView;
            holder.standardContentMoreLay = oneForumMsgStandardContentMoreLay;
            holder.standardContentMsgMoreImg = oneForumMsgStandardContentMsgMoreImg;
            holder.standardContentAttachmentsLayout = oneForumMsgStandardContentAttachmentsLayout;
            holder.standardContentFilesLayout = oneForumMsgStandardContentFilesLayout;
            holder.specialContentLayout = oneForumMsgSpecialContentLayout;
            holder.specialContentTypeDateLayout = oneForumMsgSpecialContentTypeDateLayout;
            holder.specialContentTypeDateIcon = oneForumMsgSpecialContentTypeDateIcon;
            holder.specialContentTypeText = oneForumMsgSpecialContentTypeText;
            holder.specialContentDateText = oneForumMsgSpecialContentDateText;
            holder.specialContentTitleImage = oneForumMsgSpecialContentTitleImage;
            holder.specialContentTitleText = oneForumMsgSpecialContentTitleText;
            holder.specialContentTextView = oneForumMsgSpecialContentTextView;
            holder.specialContentClosedMaterialLay = oneForumMsgSpecialContentClosedMaterialLay;
            holder.specialContentClosedMaterialText = oneForumMsgSpecialContentClosedMaterialText;
            holder.specialContentClosedMaterialLink = oneForumMsgSpecialContentClosedMaterialLink;
            holder.specialContentDummyImgView = oneForumMsgSpecialContentDummyImgView;
            holder.specialContentMoreLay = oneForumMsgSpecialContentMoreLay;
            holder.specialContentMsgMoreImg = oneForumMsgSpecialContentMsgMoreImg;
            holder.specialContentCommentLay = oneForumMsgSpecialContentCommentLay;
            holder.specialContentCommentText = oneForumMsgSpecialContentCommentText;
            holder.contentAnswerView = oneForumMsgContentAnswerView;
            holder.contentAnswerLineImg = oneForumMsgContentAnswerLineImg;
            holder.contentAnswerContent = oneForumMsgContentAnswerContent;
            holder.contentAnswerTextValue = oneForumMsgContentAnswerTextValue;
            // Stored as the row's tag; the reuse branch reads it back, so a recycled view skips
            // every lookup.
            view.setTag(holder);
        } else {
            view = convertView;
            // Assumes convertView was produced by this adapter; a view without a ViewHolder tag
            // would fail the cast.
            holder = (ViewHolder) view.getTag();
        }
        // Starting content width; the avatar width and the bubble's nine-patch paddings are taken
        // off later. For example, availableWidth 600 with contentMargin 20 starts aw at 580.
        int aw = availableWidth - contentMargin;
        // quoted1 tests the parent message and quoted2 the message itself. Both are written onto
        // the message before bindContent runs, so binding sees fresh values on every pass.
        boolean quoted1 = hasQuote(message.parentForumId, message.parentMessageId);
        boolean quoted2 = hasQuote(message.forumId, message.messageId);
        message.parentQuoted = quoted1;
        message.quoted = quoted2;

        // Sums the avatar height, repost image height and quote icon height; the total plus
        // padding becomes the row's minimum height.
        int height = 0;

        Drawable drawable;
        /*--------------------BEGIN ROW AVATAR/REPOST----------------------*/
        View avatarView;
        View senderNameLayout;
        View repostLayout;
        ImageView reposterImage;
        ImageView repostIconImage;

        avatarView = holder.userImage;
        senderNameLayout = holder.contentSenderName;
        repostLayout = holder.reposterLayout;
        reposterImage = holder.reposterImage;
        repostIconImage = holder.repostIconImage;

        // When avatars are hidden, aw and height are left unreduced, so the content gets the full
        // width and the row has no avatar-based minimum height.
        if (!ForumMessage.showAvatars()) {
            if (avatarView != null) avatarView.setVisibility(View.GONE);
            if (repostLayout != null && reposterImage != null && repostIconImage != null) {
                repostLayout.setVisibility(View.GONE);
                reposterImage.setVisibility(View.GONE);
                repostIconImage.setVisibility(View.GONE);
            }
        } else {
            ElementCodec element;

            // For an own message the avatar shows the owner element, and the repost row can appear
            // as well; for other messages only the sender's avatar is drawn.
            if (message.isOwnMessage()) {

                element = message.getOwnerElement();
                ElementCodec fromUser = element;

                // изображение аватарки ОТ КОГО
                if (message.senderId >= 0 && fromUser != null) {
                    String name = message.getSenderName();

                    String group = message.senderKey;
                    // The group key is passed twice, along with the sender name and an ElementId
                    // built from the element's type and id. A null result leaves drawable null.
                    ElementCodec.ImageResult avatar = ElementCodec.createAvatar(
                            group,
                            true,
                            true,
                            null,
                            group,
                            name,
                            new ElementId(fromUser.getType(), fromUser.getId())
                    );
                    drawable = avatar != null ? avatar.drawable : null;
                } else {
                    Logger.check(fromUser);
                    drawable = ElementCodec.getIcon(fromUser);
                }

                // аватарка ОТ КОГО
                if (avatarView != null) {
                    // The tag is replaced even when fromUser is null, so a recycled row drops its
                    // earlier tag; a null fromUser also switches the image to the empty_source
                    // placeholder.
                    Drawable emptyDrawable = ResourceUtils.getDrawable("empty_source");
                    avatarView.setTag(fromUser);
                    if (fromUser == null) drawable = emptyDrawable;
                    // Each visible avatar takes its icon-box width from the content and adds its
                    // icon-box height to the row. With a 48x48 box, an aw of 580 becomes 532 and
                    // height becomes 48.
                    aw -= ResourceUtils.getIconBox().width;
                    {
                        height += ResourceUtils.getIconBox().height;
                    }
                    ((ImageView) avatarView).setImageDrawable(drawable);

                    if (onUserImageClick != null)
                        avatarView.setOnClickListener(onUserImageClick);
                }

				/*--------------------BEGIN ROW REPOST----------------------*/
                if (message.hasRepost()) {
                    if (repostLayout != null && reposterImage != null && repostIconImage != null) {

                        if (onImageLongClick != null) {
                            repostLayout.setOnLongClickListener(onImageLongClick);
                            reposterImage.setOnLongClickListener(onImageLongClick);
                            repostIconImage.setOnLongClickListener(onImageLongClick);
                        }

                        if (onUserImageClick != null) {
                            repostLayout.setOnClickListener(onUserImageClick);
                            reposterImage.setOnClickListener(onUserImageClick);
                            repostIconImage.setOnClickListener(onUserImageClick);
                        }

                        ElementCodec repostUser = message.repost.getElement();

                        // изображение РЕПОСТА
                        if (message.senderId >= 0 && repostUser != null) {
                            // Chooses the name by repost gender: 2 maps to "female", 1 to "male"
                            // and anything else to an empty string.
                            String name = message.getNameByGender(
                                    message.repost.gender == 2 ? "female" : (message.repost.gender == 1 ? "male" : ""));
                            String group = message.repost.key;
                            ElementCodec.ImageResult avatar = ElementCodec.createAvatar(
                                    group,
                                    true,
                                    true,
                                    null,
                                    group,
                                    name,
                                    new ElementId(repostUser.getType(), repostUser.getId())
                            );
                            drawable = avatar != null ? avatar.drawable : null;
                        } else {
                            Logger.check(repostUser);
                            drawable = ElementCodec.getIcon(repostUser);
                        }
                        Drawable emptyDrawable = ResourceUtils.getDrawable("empty_source");
                        // As with the sender avatar, a null repost element falls back to the
                        // empty_source placeholder whatever the earlier branch produced.
                        if (repostUser == null) drawable = emptyDrawable;
                        repostLayout.setTag(message.repost);
                        reposterImage.setTag(message.repost);
                        repostIconImage.setTag(message.repost);

                        // The repost image is 75% of the icon box, and its overlay icon is half of
                        // that. With a 48x48 box: w = h = 36 and the icon is 18x18. The left
                        // margin is (48 - 36 - 9) / 2 = 1 after integer division, the top margin
                        // is 36 - 18 = 18, and height grows by 36.
                        int fullWidth = ResourceUtils.getIconBox().width;
                        int fullHeight = ResourceUtils.getIconBox().height;
                        int w = (int) (fullWidth * 0.75f);
                        int h = (int) (fullHeight * 0.75f);
                        ViewUtils.setSize(reposterImage, w, h);
                        reposterImage.setImageDrawable(drawable);

                        // изображение иконки РЕПОСТА
                        int iconWidth = w / 2;
                        int iconHeight = h / 2;

                        // Fresh layout params are built on every bind, so a recycled row never
                        // keeps sizes from another icon-box measurement.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.height = iconHeight;
                        params.width = iconWidth;

                        params.setMargins((fullWidth - w - iconWidth / 2) / 2, h - iconHeight, 0, 0);
                        repostIconImage.setLayoutParams(params);

                        {
                            height += h;
                        }

                    }
                }
				/*--------------------END ROW REPOST----------------------*/
            } else {

                // For other people's messages the sender element drives the avatar and later
                // becomes the sender-name tag.
                element = message.getSenderElement();
                ElementCodec fromUser = element;

                // изображение аватарки ОТ КОГО
                if (message.senderId >= 0 && fromUser != null) {
                    String name = message.getSenderName();
                    String group = message.senderKey;
                    ElementCodec.ImageResult avatar = ElementCodec.createAvatar(
                            group,
                            true,
                            true,
                            null,
                            group,
                            name,
                            new ElementId(fromUser.getType(), fromUser.getId())
                    );
                    drawable = avatar != null ? avatar.drawable : null;
                } else {
                    Logger.check(fromUser);
                    drawable = ElementCodec.getIcon(fromUser);
                }

                // аватарка ОТ КОГО
                if (avatarView != null) {
                    Drawable emptyDrawable = ResourceUtils.getDrawable("empty_source");
                    // Only a non-null sender is stored as the tag; with a null sender the
                    // placeholder is shown and the view's existing tag is left as it was.
                    if (fromUser != null) {
                        avatarView.setTag(fromUser);
                    } else {
                        drawable = emptyDrawable;
                    }
                    aw -= ResourceUtils.getIconBox().width;
                    {
                        height += ResourceUtils.getIconBox().height;
                    }
                    ((ImageView) avatarView).setImageDrawable(drawable);

                    if (onUserImageClick != null)
                        avatarView.setOnClickListener(onUserImageClick);
                }
            }

            // The sender name carries the same element as the avatar and uses onUserImageClick;
            // this is set on every bind, including when that listener is null.
            if (senderNameLayout != null) {
                senderNameLayout.setTag(element);
                senderNameLayout.setOnClickListener(onUserImageClick);
            }

            // Reset on every bind so that a recycled row that showed a repost hides it for a
            // message without one.
            if (repostLayout != null) {
                int visibility = message.hasRepost() ? View.VISIBLE : View.GONE;
                repostLayout.setVisibility(visibility);
            }
        }
        /*--------------------END ROW AVATAR/REPOST----------------------*/

        /*--------------------BEGIN ROW DATE----------------------*/
        View dateLayout;
        TextView dateView;

        dateLayout = holder.dateLayout;
        dateView = holder.date;

        // When showDate is false only the layout is hidden; the date text view keeps whatever text
        // it had before.
        if (dateLayout != null && dateView != null) {
            if (message.showDate) {
                ViewUtils.applyStyle(dateView, null);
                ViewUtils.setTextSize(dateView, ScreenUtils.getDateTextSize());
                dateView.setTextColor(Color.parseColor("#FFFFFF"));
                // The message date is formatted with the true flag; size and color are applied
                // before the text and the style once more after it.
                dateView.setText(StringUtils.formatDate(message.date, true));
                ViewUtils.applyStyle(dateView, null);
                dateView.setVisibility(View.VISIBLE);
            }
            int visibility = message.showDate ? View.VISIBLE : View.GONE;
            dateLayout.setVisibility(visibility);
        }

        /*--------------------BEGIN ROW CONTENT----------------------*/
        View actualLayout;
        int mtmb;
        actualLayout = holder.actualLayout;
        if (actualLayout != null) {
            // Clears the old background before choosing a new one, because the row may have been
            // recycled from a message with a different bubble.
            BackgroundUtils.setBackground(actualLayout, null);
            boolean highlighted = isHighlighted(message);
            // Four cases: ordinary messages get incoming or, when highlighted, search_incoming1.
            // Important messages override these with incoming_forum_important or its search
            // variant.
            int backgroundDrawable = highlighted ?
                    R.drawable.search_incoming1 : R.mipmap.incoming;
            if (message.isImportant()) {
                backgroundDrawable = highlighted ?
                        R.drawable.search_incoming_forum_important :
                        R.mipmap.incoming_forum_important;
            }

            // The cast requires each of the four background resources to be a nine-patch; any
            // other drawable type would throw here.
            NinePatchDrawable currentDrawable = (NinePatchDrawable)
                    ResourceUtils.getDrawable(context, backgroundDrawable);

            BackgroundUtils.setBackground(
                    actualLayout,
                    currentDrawable
            );
            // отступы 9-patch фона кешируются по id ресурса
            Integer allPaddings = ninePatchPaddingSums.get(backgroundDrawable);
            // Padding is measured once per resource id and cached in both static maps, sum and
            // half-left together. If getPadding reports no padding, nothing is cached, so the
            // lookup repeats on every bind and no padding is subtracted. Example: left 20 and
            // right 12 cache a sum of 32 and an inset of 10.
            if (allPaddings == null) {
                Rect paddingRect = new Rect();
                if (currentDrawable.getPadding(paddingRect)) {
                    allPaddings = Math.abs(paddingRect.left) + Math.abs(paddingRect.right);
                    ninePatchPaddingSums.put(backgroundDrawable, allPaddings);
                    ninePatchLeftInsets.put(backgroundDrawable, Math.abs(paddingRect.left) / 2);
                }
            }
            boolean hasIndent = false;
            if (allPaddings != null)
                hasIndent = true;
            Integer indentSize = ninePatchLeftInsets.get(backgroundDrawable);
            boolean hasLeftInset = false;
            if (indentSize != null) {
                hasLeftInset = true;
            }

            // A negative left margin of half the left padding pulls the bubble toward the avatar.
            // The margin is set on every bind, so recycled rows pick up the current resource's
            // inset.
            if (hasLeftInset) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                        actualLayout.getLayoutParams();
                lp.setMargins(-indentSize, lp.topMargin, lp.rightMargin, lp.bottomMargin);
                actualLayout.setLayoutParams(lp);
            }

            // Width given to bindContent: aw minus the bubble's paddings plus the inset won back
            // by the negative margin. For example, 532 - 32 + 10 = 510.
            mtmb = aw
                    - (hasIndent ? allPaddings : 0)
                    + (hasLeftInset ? indentSize : 0);

            Logger.debug("TEST_MARGIN", String.format("aw=%d", mtmb));

            if (linkListener == null) linkListener = new LinkListener() {
                @Override
                public void onLink(String link) {
                    LinkOpener.open(link, context, null, -1, -1, false);
                }
            };
            // Negative ids are ignored, and a null or empty URL list removes the stored entry.
            // Otherwise each URL is wrapped in an indexed tag and a count tag is added: URLs "a"
            // and "b" give
            // "<img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>".
            if (imageUrlListener == null) imageUrlListener = new ImageUrlListener() {
                @Override
                public void onImageUrls(int forumId, int messageId, ArrayList<String> urls) {
                    if (forumId < 0 || messageId < 0) return;
                    ElementId mapKey = new ElementId(forumId, messageId);
                    if (urls == null || urls.size() == 0) {
                        contentTexts.remove(mapKey);
                        return;
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int u = 0; u < urls.size(); ++u) {
                        String tag = String.format("img_url_%d", u);
                        sb.append(String.format("<%s>%s</%s>", tag, urls.get(u), tag));
                    }
                    String itemKey = "img_count";
                    sb.append(String.format("<%s>%d</%s>", itemKey, urls.size(), itemKey));
                    contentTexts.put(mapKey, sb.toString());
                }
            };

            // The holder is passed so that binding fills the content views directly, using the
            // width computed above and this adapter's shared handlers and listeners.
            message.bindContent(
                    holder,
                    mtmb,
                    onAvatarClick,
                    onFavoriteClick,
                    onPinClick,
                    onLinkClick,
                    quotedStrings,
                    onQuoteClick,
                    onQuoteLongClick,
                    linkMovementMethod,
                    linkListener,
                    imageUrlListener,
                    clickHandler
            );
            // Binding can leave a String tag on contentTotalView. Its lines are merged into
            // quotedStrings and the tag is cleared, so the same text is not added again when the
            // view is bound later.
            View contentTotalView = holder.contentTotalView;
            if (contentTotalView != null) {
                Object o = contentTotalView.getTag();
                if (o != null && o instanceof String) {
                    addLines(this.quotedStrings, (String) o);
                    contentTotalView.setTag(null);
                }
            }
        }
        /*--------------------END ROW CONTENT----------------------*/

        /*--------------------BEGIN ROW COLOR----------------------*/
        LinearLayout mainLayout = holder.mainLayout;
        if (mainLayout != null) {
            // The row is transparent in read-only mode or when the message is neither unread nor
            // pending; otherwise it gets a fixed tint color.
            if (AppState.isReadOnly() || (!message.isUnread() && !message.isPending())) {
                mainLayout.setBackgroundColor(Color.TRANSPARENT);
            } else {
                mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
            }
        }
        /*--------------------END ROW COLOR----------------------*/

        /*--------------------BEGIN ROW QUOTE_IMG----------------------*/
        ImageView quoteImage = holder.quoteImg;
        if (quoteImage != null) {
            quoteImage.setTag(message);
            quoteImage.setOnClickListener(onFavoriteClick);
            // The quote icon appears only for quotable messages that are not the user's own, and
            // its clicks go to onFavoriteClick with the message as the tag.
            int visibility = (message.canQuote() && !message.isOwnMessage()) ? View.VISIBLE : View.GONE;
            quoteImage.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                // Measured only once, then reused for every row, on the assumption that the icon
                // has the same height in all rows.
                if (cachedHeight < 0) {
                    quoteImage.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    cachedHeight = quoteImage.getMeasuredHeight();
                }
                height += cachedHeight;
            }
        }
        /*--------------------END ROW QUOTE_IMG----------------------*/

        if (mainLayout != null) {
            // Applies the summed height plus padding. For example, a 48 avatar with no repost and
            // no quote icon, and padding 20, gives a minimum height of 68.
            mainLayout.setMinimumHeight(height + ForumMessageAdapter.padding);
        }
        return view;
    }

    /**
     * После обновления однократно вызывает отложенный обработчик
     */
    @Override
    public void notifyDataSetChanged() {
        // The superclass is notified first, so observers see the new data before the one-shot
        // callback runs. The field is cleared before the call, so a listener set from inside the
        // callback waits for the next change.
        super.notifyDataSetChanged();
        if (pendingClickListener != null) {
            View.OnClickListener l = pendingClickListener;
            pendingClickListener = null;
            l.onClick(null);
        }
    }

    /**
     * True when logBu has been called since the last logDu reset the counter.
     */
    public boolean hasBuLogs() {
        return buLogCounter > 0;
    }

    /**
     * Replaces any pending listener; only the most recent one runs, once, after the next
     * notifyDataSetChanged.
     */
    public void setClickListener(View.OnClickListener listener) {
        pendingClickListener = listener;
    }

    /**
     * Does nothing in read-only mode or for a null message. markRead(forceAllRead) reports whether
     * everything is now read, and only then is the listener notified, with the message's
     * importance flag.
     */
    public void refreshMessage(ForumMessage message, boolean forceAllRead) {
        if (AppState.isReadOnly()) return;
        if (message == null) return;
        boolean allRead = message.markRead(forceAllRead);
        if (allRead) {
            notifyListener(message.isImportant());
        }
    }

    /**
     * Holds the child views found once at inflation; a field is null when the layout lacks that
     * id, and getView null-checks the views it uses itself. Only actualLayout is public.
     */
    public static final class ViewHolder {
        ImageView userImage;
        RelativeLayout reposterLayout;
        ImageView reposterImage;
        ImageView repostIconImage;
        LinearLayout dateLayout;
        LinearLayout mainLayout;
        public LinearLayout actualLayout;
        LinearLayout lastLineLayout;
        ImageView quoteImg;
        TextView date;
        LinearLayout contentTotalView;
        LinearLayout contentTopLine;
        TextView contentSenderName;
        ImageView contentImgAppLink;
        ImageView contentImgPinned;
        ImageView contentImgFavorite;
        ImageView contentMenuImg;
        ImageView dummyMenu;
        ImageButton contentMenuBtn;
        LinearLayout contentQuoteView;
        ImageView contentQuoteLineImg;
        LinearLayout contentQuoteContent;
        LinearLayout contentQuoteContentTopLine;
        TextView contentQuoteSenderName;
        TextView contentQuoteTimeValue;
        TextView contentQuoteTextValue;
        FlowLayout contentQuoteAttachments;
        FixedLineNumberLayout contentQuoteFiles;
        LinearLayout standardContentLayout;
        TextViewWithPostfix standardContentTextView;
        LinearLayout standardContentClosedMaterialLay;
        TextView standardContentClosedMaterialText;
        TextView standardContentClosedMaterialLink;
        ImageView standardContentDummyImgView;
        LinearLayout standardContentMoreLay;
        ImageView standardContentMsgMoreImg;
        FlowLayout standardContentAttachmentsLayout;
        FixedLineNumberLayout standardContentFilesLayout;
        LinearLayout specialContentLayout;
        ImageView specialContentTypeDateIcon;
        LinearLayout specialContentTypeDateLayout;
        TextView specialContentTypeText;
        TextView specialContentDateText;
        ImageView specialContentTitleImage;
        TextView specialContentTitleText;
        TextViewWithPostfix specialContentTextView;
        LinearLayout specialContentClosedMaterialLay;
        TextView specialContentClosedMaterialText;
        TextView specialContentClosedMaterialLink;
        ImageView specialContentDummyImgView;
        RelativeLayout specialContentMoreLay;
        ImageView specialContentMsgMoreImg;
        LinearLayout specialContentCommentLay;
        TextView specialContentCommentText;
        LinearLayout contentAnswerView;
        ImageView contentAnswerLineImg;
        LinearLayout contentAnswerContent;
        TextView contentAnswerTextValue;
    }

    /**
     * The adapter's own implementation opens each link through LinkOpener using the adapter's
     * activity.
     */
    public interface LinkListener {
        void onLink(String link);
    }

    /**
     * Reports the image URLs found for one (forumId, messageId); the adapter's implementation
     * stores them as markup that getText returns.
     */
    public interface ImageUrlListener {
        void onImageUrls(int forumId, int messageId, ArrayList<String> urls);
    }
}
