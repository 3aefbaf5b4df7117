/*
 * Binds chat messages to rows of a ListView, drawing each one as a speech bubble with its text,
 * quote, favorite marks, collapse button, forwarded-author header, file attachments and
 * time/status. getView inflates or reuses a row and keeps its child views in a ViewHolder stored
 * as the row tag. It then parses and formats the message text once and caches the result on the
 * MessageItem, except while images in it are still loading. Several pieces of state span calls:
 * the MessageItem carries cached text, line counts and widths from one bind to the next. Link
 * selection lives in selectionHolder and _selectionSpans, and a one-shot listener runs after the
 * next notifyDataSetChanged.
 */
package app.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.about.ScreenUtils;
import app.adapters.MessageItem.Attachment;
import app.badge.ApiUrls;
import app.badge.BackgroundUtils;
import app.badge.BadgeAnimations;
import app.badge.EventBus;
import app.badge.JsonUtils;
import app.badge.LinkMovement;
import app.badge.LinkOpener;
import app.badge.Logger;
import app.badge.ResourceUtils;
import app.badge.ScreenNames;
import app.badge.ViewUtils;
import app.core.ElementId;
import app.core.TimedElementId;
import app.session.UserSession;
import app.elements.ChannelElementFactory;
import elements.Element;
import elements.ElementCodec;
import app.elements.FolderIcons;
import app.favorites.FavoriteStore;
import app.text.ChatInfo;
import app.text.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000054416.utils.FlowLayout;
import ru.talvovan.app_288000054416.utils.TextViewWithPostfix;

/**
 * The pendingUrls set that getView fills with image URLs still to load is inherited from
 * BaseMessageAdapter.
 */
public class MessageListAdapter extends BaseMessageAdapter {
	/**
	 * Built once per inflated row and attached with setTag, so a recycled row gets its child views
	 * back without repeated findViewById lookups.
	 */
	public static final class ViewHolder {
		TextView dateText;
		TextViewWithPostfix messageText;
		LinearLayout mainLayout;
		public RelativeLayout totalLayout;
		LinearLayout contentMainLayout;
		RelativeLayout attachmentsLayout;
		FixedLineNumberLayout attachmentsPanel;
		LinearLayout dateLayout;
		LinearLayout textLayout;
		LinearLayout moreImgLayout;
		LinearLayout infoBgLayout;
		ImageView moreImg;
		ImageView dummyMenuImg;
		LinearLayout contextMenuImgLayout;
		ImageView contextMenuImg;
		LinearLayout timeStatusLayout;
		TextView timeStatusText;
		ImageView timeStatusImg;
		LinearLayout originalAuthorLayout;
		ImageView originalAuthorImg;
		TextView originalAuthorName;
		TextView originalSendDate;
		LinearLayout quoteView;
		LinearLayout quoteTopLine;
		TextView quoteSenderName;
		TextView quoteTimeText;
		TextView quoteText;
		LinearLayout favoriteLeftLayout;
		ImageView favoriteLeftImg;
		LinearLayout flagLeftLayout;
		ImageView flagLeftImg;
		LinearLayout reminderLeftLayout;
		ImageView reminderLeftImg;
		LinearLayout favoriteRightLayout;
		ImageView favoriteRightImg;
		LinearLayout flagRightLayout;
		ImageView flagRightImg;
		LinearLayout reminderRightLayout;
		ImageView reminderRightImg;
		int cachedWidth;
		int cachedHeight;
		FlowLayout marksLeftFlow;
		RelativeLayout msgTotalLayout;
		FlowLayout marksRightFlow;
		LinearLayout marksLeftTotalLayout;
		LinearLayout marksRightTotalLayout;
	}
	/**
	 * Called by fireRefresh when onMessageReady reports that a message needs its row rebuilt.
	 */
	public static interface RefreshListener {
		public void onRefresh();
	}
	/**
	 * Holds the single Spannable whose link range was selected by a long click, so the next tap or
	 * clearSelection can collapse that selection to 0..0.
	 */
	public static final class SelectionHolder {
		Spannable selectedSpan;
	}
	/**
	 * Height of the collapse button, measured once from the first collapsible row and shared by
	 * every adapter instance; -1 means not measured yet.
	 */
	public static int __moreImgHeight=-1;
	private final BaseActivity context;
	private List<MessageItem> messages;
	private ElementId.QuoteGroup quoteGroup;
	private OnLongClickListener itemLongClickListener;
	private OnClickListener menuClickListener;
	private RefreshListener refreshListener;
	private ListView listView;
	private OnClickListener senderClickListener;
	private OnClickListener favoriteClickListener;
	private OnClickListener reminderClickListener;
	private OnClickListener statusClickListener;
	private int __rowHeight=-1;
	private float __rowTextSize=-1;
	/**
	 * The status icon size is computed lazily the first time a row needs a status icon, then
	 * reused; -1 means not computed.
	 */
	private int __statusIconWidth=-1;
	private int __statusIconHeight=-1;
	/**
	 * Set from outside to the list width; getView subtracts __contentPaddingPx and the bubble
	 * padding from it, so rows bound while it is still 0 get a negative text width.
	 */
	public int __listWidth=0;
	/**
	 * Maps a message id to the encoded image-URL string written by storeImageUrls and read back
	 * through getCachedText.
	 */
	private HashMap<ElementId,String> __textCache=new HashMap<>();
	public int __avatarWidth=0;
	public int __ownMessageMargin=0;
	public int __gapPx=0;
	public int __contentPaddingPx=0;
	public float __fontSizeSp=0;
	public int _chatId=0;
	private SelectionHolder selectionHolder;
	/**
	 * Highlight spans keyed by the text they were added to; clearSpanHighlights removes each span
	 * from its text and empties the map.
	 */
	private HashMap<Spannable,BackgroundColorSpan> _selectionSpans=new HashMap<>();
	public OnClickListener pendingClickListener;
	/**
	 * Nesting counter for incrementBusy and decrementBusy; isBusy is true while it is positive,
	 * and nothing clamps it at zero.
	 */
	private int busyCount=0;
	/**
	 * Pixel metrics are derived once here. The avatar width is 50dp and is reused as the right
	 * margin of incoming bubbles, and the content padding is avatar plus 15dp. For example, at
	 * density 2 that gives 100px avatar, 10px gap and 130px padding.
	 */
	public MessageListAdapter(BaseActivity context,ListView listView,List<MessageItem> messages,ElementId.QuoteGroup quoteGroup,
			OnLongClickListener longClickListener,OnClickListener listener,RefreshListener refreshListener,int chatId,
			OnClickListener ownerClickListener,OnClickListener statusListener,OnClickListener favoriteListener,OnClickListener reminderListener) {
		super(context,R.layout.one_message_layout);
		this.context=context;
		this.messages=messages;
		this.quoteGroup=quoteGroup;
		itemLongClickListener=longClickListener;
		menuClickListener=listener;
		this.refreshListener=refreshListener;
		_chatId=chatId;
		this.listView=listView;
		senderClickListener=ownerClickListener;
		favoriteClickListener=favoriteListener;
		reminderClickListener=reminderListener;
		statusClickListener=statusListener;
		__avatarWidth=ViewUtils.dpToPx(50,context);
		__ownMessageMargin=__avatarWidth;
		__gapPx=ViewUtils.dpToPx(5,context);
		__contentPaddingPx=__avatarWidth+ViewUtils.dpToPx(15,context);
		__fontSizeSp=ViewUtils.spToPx(ScreenUtils.getLineFontSize(),context);
		selectionHolder=new SelectionHolder();
	}
	/**
	 * Returning false makes ListView ask isEnabled per position instead of treating every row as
	 * enabled.
	 */
	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}
	public void incrementBusy(){
		busyCount++;
	}
	/**
	 * Builds one attachment row: a file-type icon, the name, and an optional size in brackets. A
	 * null attachment yields null, which getView skips. The size is measured first so its width
	 * can be reserved as right padding on the name, keeping the name from running under it.
	 */
	public static View createAttachmentView(final BaseActivity context,Attachment attachment,
			OnLongClickListener longClickListener,boolean insertGapFlag){
		if(attachment==null){
			return null;
		}
		LayoutInflater inflater=BaseActivity.getInflater(context);
		View attachmentView=inflater.inflate(R.layout.file_attachment_in_list_layout,null);
		ImageView extImg=(ImageView)attachmentView.findViewById(R.id.fileAttachmentInListExtensionImg);
		TextView fileNameText=(TextView)attachmentView.findViewById(R.id.fileAttachmentInListFileNameText);
		TextView fileSizeText=(TextView)attachmentView.findViewById(R.id.fileAttachmentInListFileSizeText);
		// The icon resource is chosen from the file name by WebDavItemAdapter.getFileIconName and
		// wrapped in a drawable descriptor with a 1.5 scale.
		extImg.setImageDrawable(ResourceUtils.getDrawable(String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s",WebDavItemAdapter.getFileIconName(attachment.fileName))));
		int sizeSpaceW=0;
		if(attachment.fileSize>0){
			ViewUtils.applySecondaryFont(fileSizeText,context);
			ViewUtils.setTextSize(fileSizeText,ScreenUtils.getSmallFontSize());
			fileSizeText.setText(String.format("(%s)",StringUtils.formatFileSize(attachment.fileSize)));
			fileSizeText.setTextColor(Color.parseColor("#000000"));
			fileSizeText.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			sizeSpaceW=fileSizeText.getMeasuredWidth();
		}else{
			fileSizeText.setText("");
		}
		fileNameText.setPadding(0,0,sizeSpaceW,0);
		ViewUtils.applySecondaryFont(fileNameText,context);
		ViewUtils.setTextSize(fileNameText,ScreenUtils.getMessageFontSize());
		fileNameText.setTextColor(Color.parseColor("#000000"));
		fileNameText.setText(attachment.fileName);
		// fileInfoUrl takes priority and goes through LinkOpener. Only when it is empty is fileUrl
		// made absolute, resolved and handed to an ACTION_VIEW intent. When both are empty a tap
		// does nothing.
		final OnClickListener attachmentClickListener=new OnClickListener(){
			@Override
			public void onClick(View view){
				if(attachment.fileInfoUrl!=null&&attachment.fileInfoUrl.length()>0){
					String urlLocal=LinkOpener.resolve(attachment.fileInfoUrl);
					LinkOpener.open(urlLocal,context,null,-1,-1,false);
				}else{
					if(attachment.fileUrl!=null&&attachment.fileUrl.length()>0){
						String url0=ApiUrls.toAbsolute(attachment.fileUrl);
						url0=ApiUrls.resolveUrl(url0);
						Intent intent=new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(url0));
						BaseActivity.startActivitySafe(context,intent,"msglist:file_click");
					}
				}
			}
		};
		fileNameText.setOnClickListener(attachmentClickListener);
		attachmentView.setOnClickListener(attachmentClickListener);
		// All four views forward long clicks to the caller's listener, so a long press anywhere on
		// the attachment behaves the same.
		extImg.setOnLongClickListener(longClickListener);
		fileNameText.setOnLongClickListener(longClickListener);
		attachmentView.setOnLongClickListener(longClickListener);
		fileSizeText.setOnLongClickListener(longClickListener);
		return attachmentView;
	}
	/**
	 * No-op when nothing is selected; otherwise the selection collapses to an empty range and the
	 * holder forgets the text.
	 */
	public void clearSelection(){
		if(selectionHolder!=null&&selectionHolder.selectedSpan!=null){
			Selection.setSelection(selectionHolder.selectedSpan,0,0);
			selectionHolder.selectedSpan=null;
		}
	}
	/**
	 * Runs on every touch of a bubble and at the end of each getView, so highlights never outlive
	 * the next interaction or rebind.
	 */
	public void clearSpanHighlights(){
		if(_selectionSpans!=null){
			for(Map.Entry<Spannable,BackgroundColorSpan> entry:_selectionSpans.entrySet()){
				if(entry.getKey()!=null&&entry.getValue()!=null){
					entry.getKey().removeSpan(entry.getValue());
				}
			}
			_selectionSpans.clear();
		}
	}
	@Override
	public int getCount(){
		return messages.size();
	}
	public String getCachedText(ElementId key){
		if(key==null)return null;
		return __textCache.get(key);
	}
	@Override
	public Object getItem(int position){
		return messages.get(position);
	}
	/**
	 * Ids come from the message kind and id through ElementId.toItemId. Because hasStableIds
	 * returns true, ListView relies on a message keeping the same id across data changes. A
	 * position holding no MessageItem gets 0.
	 */
	@Override
	public long getItemId(int position){
		Object object=getItem(position);
		if(object!=null&&object instanceof MessageItem){
			MessageItem messageItem=(MessageItem)object;
			return ElementId.toItemId(messageItem.kind,messageItem.id);
		}
		return 0;
	}
	@Override
	public boolean hasStableIds(){
		return true;
	}
	/**
	 * Picks one of eight bubble backgrounds from three choices: own or incoming, first in its
	 * group or a continuation, and the search variant or the normal one. For example, an own
	 * first-in-group message that is in the quote group gets search_outcoming1. A null item yields
	 * 0.
	 */
	private int getBackgroundResId(MessageItem messageItem,boolean isSearch){
		int backgroundResId=0;
		if(messageItem!=null){
			if(!messageItem.isOwn){
				if(messageItem.isFirstInGroup){
					if(isSearch){
						backgroundResId=R.drawable.search_incoming1;
					}else{
						backgroundResId=R.mipmap.incoming;
					}
				}else{
					if(isSearch){
						backgroundResId=R.drawable.search_incoming2;
					}else{
						backgroundResId=R.mipmap.incoming2;
					}
				}
			}else{
				if(messageItem.isFirstInGroup){
					if(isSearch){
						backgroundResId=R.drawable.search_outcoming1;
					}else{
						backgroundResId=R.mipmap.outcoming;
					}
				}else{
					if(isSearch){
						backgroundResId=R.drawable.search_outcoming2;
					}else{
						backgroundResId=R.mipmap.outcoming2;
					}
				}
			}
		}
		return backgroundResId;
	}
	/**
	 * Binds one row. It sets alignment and marks, sizes the text width from the bubble padding,
	 * parses and formats the text on first use, and sets up the quote and collapse button. It then
	 * installs the link movement handler, the date and forwarded header, and the attachments with
	 * their time/status placement. Every view on a recycled row is set or reset here, because it
	 * may still show the previous message.
	 */
	@Override
	public View getView(int position,View view,ViewGroup group){
		MessageItem messageItem=(MessageItem)getItem(position);
		if(messageItem==null){
			return view;
		}
		// Only the last row gets bottom padding, so the final bubble keeps a gap above the list
		// edge.
		boolean isLast=position==getCount()-1;
		View rowView=null;
		// A fresh holder is created up front but is replaced by the row's tag when a recycled view
		// is passed in.
		ViewHolder holder=new ViewHolder();
		if(view==null){
			LayoutInflater inflater=BaseActivity.getInflater(context);
			rowView=inflater.inflate(R.layout.one_message_layout,null);
			TextViewWithPostfix textView=(TextViewWithPostfix)rowView.findViewById(R.id.msgText);
			TextView dateTextView=(TextView)rowView.findViewById(R.id.msgDate);
			LinearLayout mainLayout=(LinearLayout)rowView.findViewById(R.id.messageMainLayout);
			LinearLayout textLayout=(LinearLayout)rowView.findViewById(R.id.messageTextLayout);
			LinearLayout dateLayout=(LinearLayout)rowView.findViewById(R.id.messageDateLayout);
			RelativeLayout totalLayout=(RelativeLayout)rowView.findViewById(R.id.messageTotalLayout);
			LinearLayout contentMainLayout=(LinearLayout)rowView.findViewById(R.id.messageContentMainLayout);
			RelativeLayout fileAttachmentsLayout=(RelativeLayout)rowView.findViewById(R.id.messageFileAttachmentsRelativeLayout);
			FixedLineNumberLayout fileAttachmentsPanel=
				(FixedLineNumberLayout)rowView.findViewById(R.id.messageFileAttachmentsPanel);
			LinearLayout infoBgLayout=(LinearLayout)rowView.findViewById(R.id.messageInfoBgLayout);
			LinearLayout moreImgLayout=(LinearLayout)rowView.findViewById(R.id.messageMoreImgLayout);
			ImageView moreImg=(ImageView)rowView.findViewById(R.id.messageMoreImg);
			ImageView msgDummyMenuImg=(ImageView)rowView.findViewById(R.id.msgDummyMenuImg);
			LinearLayout msgContextMenuImgLayout=(LinearLayout)rowView.findViewById(R.id.msgContextMenuImgLayout);
			ImageView msgContextMenuImg=(ImageView)rowView.findViewById(R.id.msgContextMenuImg);
			LinearLayout messageFileAttachmentsMsgTimeStatus=
				(LinearLayout)rowView.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);
			TextView messageFileAttachmentsMsgTimeTextView=
				(TextView)rowView.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
			ImageView messageFileAttachmentsMsgStatusImg=
				(ImageView)rowView.findViewById(R.id.messageFileAttachmentsMsgStatusImg);
			LinearLayout messageOriginalAuthorLayout=(LinearLayout)rowView.findViewById(R.id.messageOriginalAuthorLayout);
			ImageView messageOriginalAuthorImg=(ImageView)rowView.findViewById(R.id.messageOriginalAuthorImg);
			TextView messageOriginalAuthorName=(TextView)rowView.findViewById(R.id.messageOriginalAuthorName);
			TextView messageOriginalSendDate=(TextView)rowView.findViewById(R.id.messageOriginalSendDate);
			LinearLayout msgContentQuoteView=(LinearLayout)rowView.findViewById(R.id.messageContentQuoteView);
			LinearLayout msgContentQuoteContentTopLine=
				(LinearLayout)rowView.findViewById(R.id.messageContentQuoteContentTopLine);
			TextView msgContentQuoteSenderName=(TextView)rowView.findViewById(R.id.messageContentQuoteSenderName);
			TextView msgContentQuoteTimeValue=(TextView)rowView.findViewById(R.id.messageContentQuoteTimeValue);
			TextView msgContentQuoteTextValue=(TextView)rowView.findViewById(R.id.messageContentQuoteTextValue);
			LinearLayout msgContentFavImgLeftLayout=(LinearLayout)rowView.findViewById(R.id.msgFavoriteImgLeftLayout);
			ImageView msgContentFavImgLeft=(ImageView)rowView.findViewById(R.id.msgFavoriteImgLeft);
			LinearLayout msgContentFlagImgLeftLayout=(LinearLayout)rowView.findViewById(R.id.msgMarkFlagImgLeftLayout);
			ImageView msgContentFlagImgLeft=(ImageView)rowView.findViewById(R.id.msgMarkFlagImgLeft);
			LinearLayout msgContentReminderImgLeftLayout=
				(LinearLayout)rowView.findViewById(R.id.msgMarkReminderImgLeftLayout);
			ImageView msgContentReminderImgLeft=(ImageView)rowView.findViewById(R.id.msgMarkReminderImgLeft);
			LinearLayout msgContentFavImgRightLayout=
				(LinearLayout)rowView.findViewById(R.id.msgFavoriteImgRightLayout);
			ImageView msgContentFavImgRight=(ImageView)rowView.findViewById(R.id.msgFavoriteImgRight);
			LinearLayout msgContentFlagImgRightLayout=
				(LinearLayout)rowView.findViewById(R.id.msgMarkFlagImgRightLayout);
			ImageView msgContentFlagImgRight=
				(ImageView)rowView.findViewById(R.id.msgMarkFlagImgRight);
			LinearLayout msgContentReminderImgRightLayout=
				(LinearLayout)rowView.findViewById(R.id.msgMarkReminderImgRightLayout);
			ImageView msgContentReminderImgRight=
				(ImageView)rowView.findViewById(R.id.msgMarkReminderImgRight);
			FlowLayout msgDummyLeft=(FlowLayout)rowView.findViewById(R.id.messageMsgDummyLeftLayout);
			RelativeLayout msgTotalLayout=(RelativeLayout)rowView.findViewById(R.id.messageMsgTotalLayout);
			FlowLayout msgDummyRight=(FlowLayout)rowView.findViewById(R.id.messageMsgDummyRightLayout);
			LinearLayout msgDummyLeftTotalLayout=
				(LinearLayout)rowView.findViewById(R.id.messageMsgDummyLeftTotalLayout);
			LinearLayout msgDummyRightTotalLayout=
				(LinearLayout)rowView.findViewById(R.id.messageMsgDummyRightTotalLayout);
			holder.dateText=dateTextView;
			holder.messageText=textView;
			holder.mainLayout=mainLayout;
			holder.totalLayout=totalLayout;
			holder.contentMainLayout=contentMainLayout;
			holder.attachmentsLayout=fileAttachmentsLayout;
			holder.attachmentsPanel=fileAttachmentsPanel;
			holder.dateLayout=dateLayout;
			holder.textLayout=textLayout;
			holder.infoBgLayout=infoBgLayout;
			holder.moreImgLayout=moreImgLayout;
			holder.moreImg=moreImg;
			holder.dummyMenuImg=msgDummyMenuImg;
			holder.contextMenuImgLayout=msgContextMenuImgLayout;
			holder.contextMenuImg=msgContextMenuImg;
			holder.timeStatusLayout=messageFileAttachmentsMsgTimeStatus;
			holder.timeStatusText=messageFileAttachmentsMsgTimeTextView;
			holder.timeStatusImg=messageFileAttachmentsMsgStatusImg;
			holder.originalAuthorLayout=messageOriginalAuthorLayout;
			holder.originalAuthorImg=messageOriginalAuthorImg;
			holder.originalAuthorName=messageOriginalAuthorName;
			holder.originalSendDate=messageOriginalSendDate;
			holder.quoteView=msgContentQuoteView;
			holder.quoteTopLine=msgContentQuoteContentTopLine;
			holder.quoteSenderName=msgContentQuoteSenderName;
			holder.quoteTimeText=msgContentQuoteTimeValue;
			holder.quoteText=msgContentQuoteTextValue;
			holder.favoriteLeftLayout=msgContentFavImgLeftLayout;
			holder.favoriteLeftImg=msgContentFavImgLeft;
			holder.flagLeftLayout=msgContentFlagImgLeftLayout;
			holder.flagLeftImg=msgContentFlagImgLeft;
			holder.reminderLeftLayout=msgContentReminderImgLeftLayout;
			holder.reminderLeftImg=msgContentReminderImgLeft;
			holder.favoriteRightLayout=msgContentFavImgRightLayout;
			holder.favoriteRightImg=msgContentFavImgRight;
			holder.flagRightLayout=msgContentFlagImgRightLayout;
			holder.flagRightImg=msgContentFlagImgRight;
			holder.reminderRightLayout=msgContentReminderImgRightLayout;
			holder.reminderRightImg=msgContentReminderImgRight;
			holder.cachedWidth=-1;
			holder.cachedHeight=-1;
			holder.msgTotalLayout=msgTotalLayout;
			holder.marksLeftFlow=msgDummyLeft;
			holder.marksRightFlow=msgDummyRight;
			holder.marksLeftTotalLayout=msgDummyLeftTotalLayout;
			holder.marksRightTotalLayout=msgDummyRightTotalLayout;
			rowView.setTag(holder);
		}else{
			rowView=view;
			holder=(ViewHolder)rowView.getTag();
		}
		// Own bubbles are right-aligned and indented on the left by the avatar width. Incoming
		// bubbles are left-aligned and indented on the right by __ownMessageMargin, which holds
		// the same value.
		int rowPaddingBottom=0;
		if(isLast){
			rowPaddingBottom=__gapPx;
		}
		int contentPaddingLeft=0;
		int contentPaddingRight=0;
		if(messageItem.isOwn){
			contentPaddingLeft=__avatarWidth;
			contentPaddingRight=0;
			holder.mainLayout.setGravity(Gravity.RIGHT);
			holder.infoBgLayout.setGravity(Gravity.RIGHT);
		}else{
			contentPaddingLeft=0;
			contentPaddingRight=__ownMessageMargin;
			holder.mainLayout.setGravity(Gravity.LEFT);
			holder.infoBgLayout.setGravity(Gravity.LEFT);
		}
		// The marks column sits left of own bubbles and right of incoming ones. Its top padding
		// follows getBubbleMarginDp: 11dp for the first bubble of a group, 2dp otherwise.
		holder.marksLeftTotalLayout.setVisibility(messageItem.isOwn?View.VISIBLE:View.GONE);
		holder.marksLeftTotalLayout.setPadding(0,ViewUtils.dpToPx(getBubbleMarginDp(messageItem),context),0,0);
		holder.marksRightTotalLayout.setVisibility(messageItem.isOwn?View.GONE:View.VISIBLE);
		holder.marksRightTotalLayout.setPadding(0,ViewUtils.dpToPx(getBubbleMarginDp(messageItem),context),0,0);
		holder.marksLeftFlow.setOneLineMode(true);
		holder.marksRightFlow.setOneLineMode(true);
		holder.totalLayout.setPadding(contentPaddingLeft,0,contentPaddingRight,rowPaddingBottom);
		// Starting width for text; the bubble's nine-patch padding and delta0 are subtracted
		// below.
		int contentWidthAvailable=__listWidth-__contentPaddingPx;
		holder.messageText.setTextColor(Color.parseColor("#000000"));
		ViewUtils.prepareView(holder.messageText,context);
		ViewUtils.setTextSize(holder.messageText,ScreenUtils.getMessageFontSize());
		ViewUtils.applyFontSize(holder.messageText,__fontSizeSp,true);
		// The message is stored as the tag so the shared menuClickListener can tell which message
		// was tapped.
		if(holder.contextMenuImg!=null&&holder.contextMenuImgLayout!=null){
			holder.contextMenuImg.setTag(messageItem);
			holder.contextMenuImg.setBackground(null);
			holder.contextMenuImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_message_menu"));
			holder.contextMenuImgLayout.setTag(messageItem);
			if(menuClickListener!=null){
				holder.contextMenuImg.setOnClickListener(menuClickListener);
				holder.contextMenuImgLayout.setOnClickListener(menuClickListener);
				RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)holder.contextMenuImgLayout.getLayoutParams();
				if(params==null){
					Logger.warn("MENUPARAMS","params null!");
				}else{
					// Menu button margins line it up with the bubble corner. Own bubbles get 3.5dp
					// right, and 8.75dp top when first in group. Incoming bubbles get
					// __ownMessageMargin minus 6dp, plus 1dp for continuations, and 11dp top when
					// first. Any other case uses a 1dp top margin.
					int marginRightPx=0;
					float marginTopDp=1;
					if(messageItem.isOwn){
						marginRightPx=ViewUtils.dpToPx(3.5f,context);
						if(messageItem.isFirstInGroup){
							marginTopDp=8.75f;
						}
					}else{
						marginRightPx=__ownMessageMargin-ViewUtils.dpToPx(6,context);
						if(messageItem.isFirstInGroup){
							marginTopDp=11;
						}else{
							marginRightPx+=ViewUtils.dpToPx(1,context);
						}
					}
					params.setMargins(0,ViewUtils.dpToPx(marginTopDp,context),marginRightPx,0);
					holder.contextMenuImgLayout.setLayoutParams(params);
				}
			}
		}
		if(holder.dummyMenuImg!=null){
			holder.dummyMenuImg.setTag(messageItem);
		}
		final ImageView menuImgView=holder.contextMenuImg;
		// A long press on the bubble is reported as a long press on the menu image, whose tag
		// holds the message, so itemLongClickListener can always find the item.
		final OnLongClickListener longClickListener=new OnLongClickListener(){
			@Override
			public boolean onLongClick(View view){
				if(menuImgView!=null&&itemLongClickListener!=null){
					return itemLongClickListener.onLongClick(menuImgView);
				}
				return false;
			}
		};
		holder.textLayout.setOnLongClickListener(longClickListener);
		// Returning false lets click and long-click handling continue after the highlights are
		// cleared.
		holder.textLayout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view,MotionEvent event){
				clearSpanHighlights();
				return false;
			}
		});
		int backgroundResId=0;
		// Messages that belong to the quote group get the search-style background.
		backgroundResId=getBackgroundResId(messageItem,isSelected(messageItem));
		NinePatchDrawable npd=(NinePatchDrawable)ResourceUtils.getDrawable(context,backgroundResId);
		BackgroundUtils.setBackground(holder.textLayout,npd);
		// Example at density 2 with a 1080px list: 950 is available, then bubble padding 20+30
		// leaves 900. delta0 is 14, so the text width becomes 886 and the formatter base 872. When
		// the drawable reports no padding, the base is reduced by delta0 only once.
		Rect outerPadding=new Rect();
		int delta0=ViewUtils.dpToPx(7,context);
		// contentWidthAvailable: width for the text; contentWidthAvailable2: base for the formatter limits
		int contentWidthAvailable2;
		if(npd.getPadding(outerPadding)){
			contentWidthAvailable-=Math.abs(outerPadding.left)+Math.abs(outerPadding.right);
			contentWidthAvailable2=contentWidthAvailable-delta0;
		}else{
			contentWidthAvailable2=contentWidthAvailable;
		}
		contentWidthAvailable2-=delta0;
		contentWidthAvailable-=delta0;
		// Kept on the item so the attachment panel's measured listener and the forwarded header
		// can read it later.
		messageItem.setAvailableWidth(contentWidthAvailable);
		String senderName=null;
		int infoDate=0;
		boolean isFav=false;
		boolean isFlow=false;
		int isReminder=-1;
		// isReminder uses -1 for no reminder, 0 for pending and 1 for already due. isFav and
		// isFlow are always set together, so the flag and reminder views are chosen as a pair.
		// infoDate is a color index from ElementCodec.favoriteColors, 0 when absent.
		boolean isMarkFavoriteMsg=FavoriteStore.isFavorite(FavoriteStore.USER_LIST,messageItem.kind,messageItem.id);
		try{
			FavoriteStore.Info fInfo=
				(isMarkFavoriteMsg)?FavoriteStore.findInfo(new FavoriteStore.Key(messageItem.kind,messageItem.id,"msgs_with_user")): null;
			if(fInfo!=null&&fInfo.valid&&fInfo.favorite&&fInfo.elementId!=null){
				isFav=true;
				isFlow=true;
				infoDate=0;
				Integer tmp_infoDate=ElementCodec.favoriteColors.get(fInfo.elementId);
				if(tmp_infoDate!=null){
					infoDate=tmp_infoDate;
				}
				Integer reminderTime=ElementCodec.reminderTimes.get(fInfo.elementId);
				if(reminderTime!=null&&reminderTime>0){
					// 1: the reminder time has passed, 0: still pending
					isReminder=(reminderTime<=System.currentTimeMillis()/1000L)?1:0;
				}
				// The stored reminder state can only raise the value computed from the time, never
				// lower it.
				isReminder=Math.max(isReminder,FavoriteStore.getReminderState(fInfo.elementId.kind,fInfo.elementId.id));
			}
		}catch(Exception exc){
			Logger.logException(exc);
			Logger.warn("MLA","markFavoriteInfo");
		}
		LinearLayout ownerFavoriteLayout=null;
		ImageView ownerFavoriteImg=null;
		LinearLayout flagInfo=null;
		ImageView flagInfoImage=null;
		LinearLayout reminderInfo=null;
		ImageView reminderInfoImage=null;
		FlowLayout currentFlow=null;
		// Own messages use the left set of mark views and incoming ones the right set; the chosen
		// flow is limited to 3 lines.
		if(isMarkFavoriteMsg){
			boolean isLeft=messageItem.isOwn;
			if(isLeft){
				currentFlow=holder.marksLeftFlow;
				if(isFav){
					flagInfoImage=holder.flagLeftImg;
					flagInfo=holder.flagLeftLayout;
				}
				if(isFlow){
					reminderInfoImage=holder.reminderLeftImg;
					reminderInfo=holder.reminderLeftLayout;
				}
				ownerFavoriteImg=holder.favoriteLeftImg;
				ownerFavoriteLayout=holder.favoriteLeftLayout;
			}else{
				currentFlow=holder.marksRightFlow;
				if(isFav){
					flagInfoImage=holder.flagRightImg;
					flagInfo=holder.flagRightLayout;
				}
				if(isFlow){
					reminderInfoImage=holder.reminderRightImg;
					reminderInfo=holder.reminderRightLayout;
				}
				ownerFavoriteImg=holder.favoriteRightImg;
				ownerFavoriteLayout=holder.favoriteRightLayout;
			}
			if(currentFlow!=null){
				currentFlow.setMaxLinesCount(3);
			}
		}
		// A flow that was not chosen is hidden. Comparing with a null currentFlow is false, so
		// both flows are hidden for non-favorite messages.
		if(!holder.marksLeftFlow.equals(currentFlow)){
			holder.marksLeftFlow.setVisibility(View.GONE);
		}
		if(!holder.marksRightFlow.equals(currentFlow)){
			holder.marksRightFlow.setVisibility(View.GONE);
		}
		// A recycled row may still animate a reminder from its previous message, so any reminder
		// image not chosen here has its animation stopped and its rotation reset.
		if(!holder.reminderLeftImg.equals(reminderInfoImage)){
			BadgeAnimations.updateTarget(111,holder.reminderLeftImg,false,"user_msgs_fav_reminder",context);
			holder.reminderLeftImg.setPivotX(0);
			holder.reminderLeftImg.setPivotY(0);
			holder.reminderLeftImg.setRotation(0);
		}
		if(!holder.reminderRightImg.equals(reminderInfoImage)){
			BadgeAnimations.updateTarget(111,holder.reminderRightImg,false,"user_msgs_fav_reminder",context);
			holder.reminderRightImg.setPivotX(0);
			holder.reminderRightImg.setPivotY(0);
			holder.reminderRightImg.setRotation(0);
		}
		if(currentFlow!=null){
			currentFlow.setVisibility(View.VISIBLE);
			Drawable flowBg=null;
			flowBg=ResourceUtils.getDrawable(context,R.mipmap.bg_mark_params);
			BackgroundUtils.setBackground(currentFlow,(NinePatchDrawable)flowBg);
		}
		int imageSizeInPixels=ViewUtils.dpToPx(5,context);
		if(flagInfo!=null&&flagInfoImage!=null){
			String imgStr="";
			// Color indices 1 to 5 pick a colored flag; any other value, including the default 0,
			// shows the gray one.
			switch(infoDate){
			case 1:
				imgStr="vmg_atton_blue";
				break;
			case 2:
				imgStr="vmg_atton_black";
				break;
			case 3:
				imgStr="vmg_atton_yellow";
				break;
			case 4:
				imgStr="vmg_atton_red";
				break;
			case 5:
				imgStr="vmg_atton_green";
				break;
			default:
				imgStr="vmg_atton_gray";
			}
			imgStr=String.format("$user_image;@drawable;vmg_empty_scale=4f;%s",imgStr);
			// newDrawable().mutate() gives this row its own drawable instance, so changes to it do
			// not reach the shared cached drawable.
			Drawable flagDrawable=(ResourceUtils.getDrawable(imgStr)).getConstantState().newDrawable().mutate();
			flagInfoImage.setImageDrawable(flagDrawable);
			BackgroundUtils.setBackground(flagInfoImage,null);
			flagInfoImage.setVisibility(View.VISIBLE);
			flagInfoImage.setTag(messageItem);
			flagInfoImage.setOnClickListener(favoriteClickListener);
			flagInfo.setVisibility(View.VISIBLE);
			flagInfo.setTag(messageItem);
			flagInfo.setOnClickListener(favoriteClickListener);
		}
		if(reminderInfo!=null&&reminderInfoImage!=null){
			reminderInfo.setTag(messageItem);
			reminderInfoImage.setTag(messageItem);
			// The icon is active for pending or due reminders (0 or 1) and inactive for -1. Only a
			// due reminder (1) runs the animation; otherwise the pivot and rotation are reset.
			boolean reminderIfIsPast=isReminder>0;
			Drawable reminderDrawable=(ResourceUtils.getDrawable(String.format("$user_image;@drawable;vmg_empty_scale=4f;%s",(isReminder>=0)?"vmg_alarm":"vmg_alarm_inactive"))).getConstantState().newDrawable().mutate();
			reminderInfoImage.setImageDrawable(reminderDrawable);
			BackgroundUtils.setBackground(reminderInfoImage,null);
			if(reminderIfIsPast){
				BadgeAnimations.updateTarget(111,reminderInfoImage,true,"user_msgs_fav_reminder",context);
			}else{
				BadgeAnimations.updateTarget(111,reminderInfoImage,false,"user_msgs_fav_reminder",context);
				reminderInfoImage.setPivotX(0);
				reminderInfoImage.setPivotY(0);
				reminderInfoImage.setRotation(0);
			}
			reminderInfoImage.setVisibility(View.VISIBLE);
			reminderInfoImage.setOnClickListener(reminderClickListener);
			reminderInfo.setVisibility(View.VISIBLE);
			reminderInfo.setOnClickListener(reminderClickListener);
		}
		// The owner favorite view is shown for every favorite message, even when no valid info was
		// found, and its taps go to statusClickListener.
		if(ownerFavoriteImg!=null&&ownerFavoriteLayout!=null){
			ownerFavoriteImg.setVisibility(View.VISIBLE);
			ownerFavoriteLayout.setVisibility(View.VISIBLE);
			Drawable ownerFavoriteImgDrawable=null;
			BackgroundUtils.setBackground(ownerFavoriteImg,ownerFavoriteImgDrawable);
			ownerFavoriteImg.setTag(messageItem);
			ownerFavoriteImg.setOnClickListener(statusClickListener);
			ownerFavoriteLayout.setTag(messageItem);
			ownerFavoriteLayout.setOnClickListener(statusClickListener);
		}
		holder.attachmentsPanel.setPAD_V(ViewUtils.dpToPx(2,context));
		final RelativeLayout attachmentsLayout=holder.attachmentsLayout;
		if(attachmentsLayout!=null){
			final FixedLineNumberLayout filePanelView=holder.attachmentsPanel;
			if(filePanelView!=null){
				final MessageItem msgItem=messageItem;
				// After the panel measures, the container width is reapplied from the item's
				// current availableWidth and contentWidth. Values stored later in this method are
				// therefore the ones used.
				filePanelView.setMeasuredListener(new FixedLineNumberLayout.OnMeasuredListener(){
					@Override
					public void onMeasured(View view){
						if(view!=null&&view==filePanelView){
							applyLayoutWidth(attachmentsLayout,filePanelView,msgItem.availableWidth,msgItem.contentWidth);
						}
					}
				});
			}
		}
		// A cached result skips all parsing; the quote fields then come from the item as stored by
		// an earlier bind.
		SpannableStringBuilder s_text=messageItem.cachedText;
		SpannableStringBuilder s_quoteText=messageItem.cachedQuoteText;
		ElementCodec quoteSender=messageItem.quoteSender;
		ElementId quoteId=messageItem.quoteId;
		int quoteTime=messageItem.quoteTime;
		// Parsing runs on the first bind and again on every bind while images are pending, because
		// such results are never cached.
		if(s_text==null){
			String cache_text=messageItem.text;
			HashSet<String> urlsSet=new HashSet<>();
			ArrayList<String> urlsList=new ArrayList<>();
			if(messageItem.isBlocked()){
				// Blocked messages get a red italic notice line in front of the text, written in
				// the same markup the formatter reads.
				cache_text="[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n"+cache_text;
			}
			// Only the first quote is handled. Example "ab[quote x]q[/quote]cd": quote_i0=2,
			// quote_i2=10 and quote_i1=12. The parameters are the characters from 9 to 10 ("x"),
			// the quote text is "q", and the message text becomes "abcd". The offsets 7 and 8 are
			// the lengths of "[quote " and "[/quote]".
			if(s_quoteText==null){
				// inline quote: [quote msgid=..;sender=..;date=..]text[/quote]
				int quote_i0=cache_text.indexOf("[quote ");
				if(quote_i0>=0){
					int quote_i1=cache_text.indexOf("[/quote]",quote_i0);
					if(quote_i1>0){
						int quote_i2=cache_text.indexOf("]",quote_i0);
						if(quote_i2<quote_i1){
							String msg_quoteText=cache_text.substring(quote_i2+1,quote_i1);
							String msg_sender=cache_text.substring(quote_i0+7,quote_i2);
							cache_text=cache_text.substring(0,quote_i0)+cache_text.substring(quote_i1+8);
							msg_sender=StringUtils.unescape(msg_sender);
							StringUtils.Tokenizer splits=new StringUtils.Tokenizer(msg_sender);
							// Parameters are separated by ";". An invalid id is skipped with
							// continue, so the earlier value stays. The sender needs a positive
							// kind, msgid accepts kind 0, and an unparsable date becomes -1.
							while(!splits.isDone()){
								String quoteParam=splits.next(";");
								if(quoteParam.length()>0){
									if(quoteParam.startsWith("msgid=")){
										quoteParam=quoteParam.replace("msgid=","");
										ElementId qId=ElementCodec.decode(quoteParam);
										if(qId.kind<0||qId.id<0){
											continue;}
											quoteId=qId;
									}else if(quoteParam.startsWith("sender=")){
										quoteParam=quoteParam.replace("sender=","");
										ElementId qId=ElementCodec.decode(quoteParam);
										if(qId.kind<=0||qId.id<0){
											continue;}
											quoteSender=ChannelElementFactory.create(qId.id,qId.kind);
									}else if(quoteParam.startsWith("date=")){
										quoteParam=quoteParam.replace("date=","");
										quoteTime=StringUtils.parseIntOrDefault(quoteParam,-1);
									}
								}
							}
							// attached files inside the quote are shown as a caption only
							if(msg_quoteText.endsWith("[/files_json]")){
								// The quote text keeps what came before the block, plus a line
								// break when there was any, followed by an italic caption: one for
								// a single file, another for several, and none for an empty array.
								// The offsets 12 and 13 are the lengths of the opening and closing
								// tags.
								int fileJson_ind=msg_quoteText.lastIndexOf("[files_json]");
								if(fileJson_ind>=0){
									String fileJsonOld=msg_quoteText.substring(0,fileJson_ind);
									if(fileJson_ind>0){
										fileJsonOld+="\r\n";
									}
									String fileJsonStr=msg_quoteText.substring(fileJson_ind+12,msg_quoteText.length()-13);
									String filesCaptionStr="";
									fileJsonStr=fileJsonStr.trim();
									JSONObject fileObj=JsonUtils.parse(fileJsonStr);
									if(fileObj!=null){
										JSONArray jArr=JsonUtils.getArray(fileObj,"files",null);
										if(jArr!=null&&jArr.length()>0){
											filesCaptionStr=(jArr.length()==1)?"[i]Файл[/i]":"[i]Файлы[/i]";
										}
									}
									msg_quoteText=fileJsonOld+filesCaptionStr;
								}
							}
							// The quote is formatted with the quote view's own size and paint,
							// limited to half the formatter base (436px in the example above) in
							// both width and height.
							float quote_fontSize=holder.quoteText.getTextSize();
							int quoteStringMaxWidth=contentWidthAvailable2/2;
							int quoteStringMaxHeight=contentWidthAvailable2/2;
							TextPaint tpaint=holder.quoteText.getPaint();
							CharSequence charSeq=StringUtils.formatText(msg_quoteText,quote_fontSize,urlsSet,quoteStringMaxWidth,quoteStringMaxHeight,null,null,-1,tpaint,true);
							if(charSeq instanceof SpannableStringBuilder){
								s_quoteText=(SpannableStringBuilder)charSeq;
							}else{
								s_quoteText=new SpannableStringBuilder(charSeq);
							}
							// not cached while images are still pending
							if(urlsSet.size()>0){
								messageItem.cachedQuoteText=null;
								messageItem.quoteTime=-1;
								messageItem.quoteSender=null;
								messageItem.quoteId=null;
							}else{
								messageItem.cachedQuoteText=s_quoteText;
								messageItem.quoteTime=quoteTime;
								messageItem.quoteSender=quoteSender;
								messageItem.quoteId=quoteId;
							}
						}
					}
				}
			}
			ArrayList<Attachment> jList=null;
			// trailing [files_json]{...}[/files_json] block describes the attached files
			if(cache_text.endsWith("[/files_json]")){
				// Each file entry needs a name and at least one of the two URLs. An exception on
				// one entry stops reading the rest, while entries already read are kept.
				int fileJson_ind=cache_text.lastIndexOf("[files_json]");
				if(fileJson_ind>=0){
					String fileJsonStr=cache_text.substring(fileJson_ind+12,cache_text.length()-13);
					fileJsonStr=fileJsonStr.trim();
					JSONObject fileObj=JsonUtils.parse(fileJsonStr);
					if(fileObj!=null){
						JSONArray jArr=JsonUtils.getArray(fileObj,"files",null);
						if(jArr!=null){
							for(int _i=0;_i<jArr.length();_i++){
								try{
									JSONObject jInfo=jArr.getJSONObject(_i);
									if(jInfo!=null){
										String fileExt=JsonUtils.getString(jInfo,"file_ext","");
										final int fileSize=JsonUtils.getInt(jInfo,"file_size",0);
										final String fileUrl=JsonUtils.getString(jInfo,"file_url","");
										final String fileInfoUrl=JsonUtils.getString(jInfo,"file_info_url","");
										final String fileName=JsonUtils.getString(jInfo,"file_name","");
										final String fileDel=JsonUtils.getString(jInfo,"file_delete","");
										if((fileUrl.length()>0||fileInfoUrl.length()>0)&&fileName.length()>0){
											Attachment fAttachment=new Attachment();
											fAttachment.fileName=fileName;
											fAttachment.fileUrl=fileUrl;
											fAttachment.fileInfoUrl=fileInfoUrl;
											fAttachment.fileSize=fileSize;
											fAttachment.fileExt=fileExt;
											fAttachment.fileDelete=fileDel;
											if(jList==null){
												jList=new ArrayList<Attachment>();}
												jList.add(fAttachment);
										}
									}
								}catch(Exception exc){
									break;
								}
							}
						}
					}
					// A block at the very start means the message has only files: its text is
					// emptied and the text view is hidden later. Otherwise the text is cut just
					// before the block.
					if(fileJson_ind==0){
						messageItem.attachmentsOnly=true;
						cache_text="";
					}else if(fileJson_ind>0){
						messageItem.attachmentsOnly=false;
						cache_text=cache_text.substring(0,fileJson_ind);
						cache_text=String.format("%s",cache_text);
					}
				}
			}
			senderName=ChatInfo.getAuthorName(null,messageItem.kind,messageItem.id);
			float fontSize=holder.messageText.getTextSize();
			int messageStringMaxWidth=contentWidthAvailable2/2;
			int messageStringMaxHeight=contentWidthAvailable2/2;
			TextPaint tpaint=holder.messageText.getPaint();
			// urlsList receives every image URL in the text, and urlsSet only the ones still
			// loading. The count of the latter becomes pendingImageCount and decides whether the
			// result is cached.
			CharSequence charSeq=StringUtils.formatText(cache_text,fontSize,urlsSet,messageStringMaxWidth,
				messageStringMaxHeight,urlsList,senderName,-1,tpaint,true);
			if(charSeq instanceof SpannableStringBuilder){
				s_text=(SpannableStringBuilder)charSeq;
			}else{
				s_text=new SpannableStringBuilder(charSeq);
			}
			messageItem.hasImages=urlsList.size()>0;
			if(urlsList.size()>0){
				messageItem.imageUrls=new ArrayList<String>();
				messageItem.imageUrls.addAll(urlsList);
			}
			// Attachments are replaced only when this parse found some.
			if(jList!=null&&jList.size()>0){
				messageItem.attachments=new ArrayList<Attachment>();
				messageItem.attachments.addAll(jList);
			}
			storeImageUrls(messageItem,urlsList);
			messageItem.pendingImageCount=urlsSet.size();
			if(urlsSet.size()>0){
				messageItem.cachedText=null;
			}else{
				messageItem.cachedText=s_text;
			}
			// Pending image URLs go into the inherited set so they can be loaded and the row
			// rebound.
			pendingUrls.addAll(urlsSet);
		}
		// The quote block is shown only when formatting produced non-empty text.
		boolean showQuoteRow=s_quoteText!=null&&s_quoteText.length()>0;
		if(holder.quoteView!=null){
			if(showQuoteRow){
				// The quote text and sender are drawn at 90% of the message font size, and the
				// quote time at 90% of the small font size.
				float quoteFontSize=ScreenUtils.getMessageFontSize()*0.9f;
				float senderFontSize=ScreenUtils.getSmallFontSize()*0.9f;
				int quoteTextColor=ChatColors.quoteTextColor;
				if(holder.quoteText!=null){
					ViewUtils.prepareView(holder.quoteText,null);
					ViewUtils.setTextSize(holder.quoteText,quoteFontSize);
					holder.quoteText.setLinkTextColor(Color.parseColor("#002880"));
					holder.quoteText.setTextColor(quoteTextColor);
					holder.quoteText.setText(s_quoteText);
				}
				if(holder.quoteSenderName!=null&&quoteSender!=null){
					ViewUtils.prepareView(holder.quoteSenderName,null);
					holder.quoteSenderName.setTypeface(holder.quoteSenderName.getTypeface(),Typeface.BOLD);
					ViewUtils.setTextSize(holder.quoteSenderName,quoteFontSize);
					Logger.check(quoteSender);
					holder.quoteSenderName.setText(quoteSender.getName());
					holder.quoteSenderName.setTextColor(quoteTextColor);
					// The sender and top line carry the quoted message id and time as tag, so
					// senderClickListener can jump to it. Without a listener the tags and
					// listeners are cleared, so a recycled row has no stale target.
					if(senderClickListener!=null){
						if(holder.quoteTopLine!=null){
							holder.quoteTopLine.setTag(new TimedElementId(quoteId.kind,quoteId.id,quoteTime));
							holder.quoteTopLine.setOnClickListener(senderClickListener);
						}
						holder.quoteSenderName.setTag(new TimedElementId(quoteId.kind,quoteId.id,quoteTime));
						holder.quoteSenderName.setOnClickListener(senderClickListener);
					}else{
						if(holder.quoteTopLine!=null){
							holder.quoteTopLine.setTag(null);
							holder.quoteTopLine.setOnClickListener(null);
						}
						holder.quoteSenderName.setTag(null);
						holder.quoteSenderName.setOnClickListener(null);
					}
				}
				// The time appears only for a positive parsed date and is formatted relative to
				// this message's send time.
				if(holder.quoteTimeText!=null&&quoteTime>0){
					ViewUtils.prepareView(holder.quoteTimeText,null);
					ViewUtils.setTextSize(holder.quoteTimeText,senderFontSize);
					holder.quoteTimeText.setTextColor(quoteTextColor);
					String timeString=StringUtils.formatQuoteTime(messageItem.sendTime,quoteTime);
					holder.quoteTimeText.setText(timeString);
					holder.quoteTimeText.setTag((quoteSender!=null)?new TimedElementId(
						quoteId.kind,quoteId.id,quoteTime):null);
					holder.quoteTimeText.setOnClickListener((quoteSender!=null)?senderClickListener:null);
				}
			}
			// The tags and listeners on the quote container and text are set or cleared on every
			// bind, so a row reused from a quoted message no longer reacts to taps.
			holder.quoteView.setTag((showQuoteRow)?new TimedElementId(quoteId.kind,quoteId.id,quoteTime):null);
			if(holder.quoteText!=null){
				holder.quoteText.setTag((showQuoteRow)?new TimedElementId(
					quoteId.kind,quoteId.id,quoteTime):null);
			}
			holder.quoteView.setOnClickListener((showQuoteRow)?senderClickListener:null);
			if(holder.quoteText!=null){
				holder.quoteText.setOnClickListener((showQuoteRow)?senderClickListener:null);
			}
			holder.quoteView.setVisibility((showQuoteRow)?View.VISIBLE:View.GONE);
		}
		holder.messageText.setText(s_text);
		ViewUtils.refreshText(holder.messageText);
		boolean messageSendingFlag=false;
		// The postfix is two spaces plus the short time, with one more trailing space when a
		// status icon follows. It is sized in pixels from the small font through an
		// AbsoluteSizeSpan.
		String postfix=String.format("  %s",messageItem.formatTime(false));
		boolean hasStatusIcon=hasStatusIcon(messageItem);
		if(hasStatusIcon){
			postfix=String.format("%s ",postfix);
		}
		SpannableStringBuilder postfixSpan=new SpannableStringBuilder(postfix);
		int postfixFontSize=(int)ViewUtils.spToPx(ScreenUtils.getSmallFontSize(),context);
		postfixSpan.setSpan(new AbsoluteSizeSpan(postfixFontSize),0,postfix.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		Drawable statusDrawable=null;
		Drawable sendingDrawable=null;
		if(hasStatusIcon){
			if(__statusIconWidth<0){
				float w=ResourceUtils.getScaledSize(0.2f,true);
				__statusIconWidth=(int)w;
			}
			if(__statusIconHeight<0){
				float h=ResourceUtils.getScaledSize(0.2f,false);
				__statusIconHeight=(int)h;
			}
			String statusImgRes=messageItem.getStatusIcon();
			statusDrawable=ResourceUtils.getDrawable(statusImgRes);
			if(statusDrawable!=null){
				statusDrawable=(statusDrawable).getConstantState().newDrawable().mutate();
				statusDrawable.setBounds(0,0,__statusIconWidth,__statusIconHeight);
			}
			// The sending icon is used only for messages that have not failed and are either
			// pending or still lack a server id (serverId below 0) without being blocked.
			if(!messageItem.isFailed()&&(messageItem.isPending()||(messageItem.serverId<0&&!messageItem.isBlocked()))){
				messageSendingFlag=true;
				sendingDrawable=ResourceUtils.getDrawable("@drawable;vmg_status_message_sending");
				if(sendingDrawable!=null){
					sendingDrawable=sendingDrawable.getConstantState().newDrawable().mutate();
					sendingDrawable.setBounds(0,0,__statusIconWidth,__statusIconHeight);
				}
			}
		}
		// lineCount below 0 means not counted yet; it is counted once, for collapsed items only,
		// and then kept. A single-line width is recorded only for messages without photos or
		// files, and -1 marks the rest.
		int maxLines=messageItem.lineCount;
		final boolean isExpanded=messageItem.expanded;
		boolean maxLinesBtnFlag=false;
		ArrayList<String> _urls=messageItem.imageUrls;
		boolean containPhoto=_urls!=null&&_urls.size()>0;
		boolean containFiles=messageItem.attachmentsOnly||(messageItem.attachments!=null&&messageItem.attachments.size()>0);
		if(!isExpanded){
			if(maxLines<0){
				maxLines=ViewUtils.countLines(s_text,holder.messageText.getPaint(),contentWidthAvailable);
				messageItem.lineCount=maxLines;
				if(maxLines==1){
					if(containPhoto||containFiles){
						messageItem.singleLineWidth=-1;
					}else{
						messageItem.singleLineWidth=ViewUtils.measureLineWidth(s_text,holder.messageText.getPaint());
					}
				}
			}
			// long messages get collapsed behind the "more" button
			if(maxLines>=15){
				maxLinesBtnFlag=true;
				messageItem.collapsible=true;
			}
		}else{
			maxLinesBtnFlag=false;
		}
		// A single line that still fits with 5dp spare gets that much more right padding. Example:
		// 300px line, 10px gap and 886px available gives 310, which fits, so delta0 grows from 14
		// to 24.
		if(maxLines==1&&messageItem.singleLineWidth>0){
			int gap0_pad=ViewUtils.dpToPx(5,context);
			if(messageItem.singleLineWidth+gap0_pad<=contentWidthAvailable){
				delta0+=gap0_pad;
			}
		}
		if(holder.contentMainLayout!=null){
			holder.contentMainLayout.setPadding(0,0,delta0,0);
		}
		// showFull overrides collapsing for this bind even when the text is long.
		if(messageItem.showFull){
			maxLinesBtnFlag=false;
		}
		if(maxLinesBtnFlag){
			holder.messageText.setMinLines(1);
		}else{
			holder.messageText.setMinLines(0);
		}
		// Collapsed text shows 10 lines; otherwise the line count is unlimited.
		holder.messageText.setMaxLines((maxLinesBtnFlag)?10:Integer.MAX_VALUE);
		int moreImgSize=0;
		if(holder.moreImgLayout!=null){
			holder.moreImgLayout.setVisibility((messageItem.collapsible)?View.VISIBLE:View.GONE);
			// The button gets a top margin equal to minus its height, and moreImgSize (height plus
			// 2dp) is passed to the text view. It is rotated 0 degrees when collapsed and 180 when
			// expanded.
			if(holder.moreImg!=null&&messageItem.collapsible){
				int gap0=ViewUtils.dpToPx(2,context);
				if(__moreImgHeight<0){
					holder.moreImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					__moreImgHeight=holder.moreImg.getMeasuredHeight();
				}
				ViewGroup.MarginLayoutParams params=new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(-1,ViewGroup.LayoutParams.WRAP_CONTENT));
				// the button overlaps the last text lines
				params.setMargins(0,-__moreImgHeight,0,0);
				holder.moreImgLayout.setLayoutParams(params);
				holder.moreImgLayout.setPadding(holder.moreImgLayout.getPaddingLeft(),gap0,holder.moreImgLayout.getPaddingRight(),holder.moreImgLayout.getPaddingBottom());
				moreImgSize=__moreImgHeight+gap0;
				holder.moreImg.setRotation((maxLinesBtnFlag)?0:180);
			}
			final TextViewWithPostfix tmp_tv=holder.messageText;
			final ImageView tmp_iv=holder.moreImg;
			final MessageItem msgRef=messageItem;
			// The tap toggles expanded on the item, resizes the text at once and clears showFull.
			// It then posts an event with the chat id and the message so other parts of the app
			// can react to the size change.
			holder.moreImgLayout.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view){
					if(view!=null&&msgRef.collapsible){
						boolean wasExpanded=msgRef.expanded;
						if(tmp_tv!=null){
							if(wasExpanded){
								tmp_tv.setMinLines(1);
							}else{
								tmp_tv.setMinLines(0);
							}
							tmp_tv.setMaxLines((wasExpanded)?10:Integer.MAX_VALUE);
						}
						msgRef.expanded=!wasExpanded;
						msgRef.showFull=false;
						if(tmp_iv!=null){
							tmp_iv.setRotation((msgRef.expanded)?180:0);
						}
						EventBus.post(142,2,_chatId,msgRef);
					}
				}
			});
		}
		// with attachments the time and status go below them instead of into the text
		boolean _fileTime=!containFiles;
		holder.messageText.setSelected(false);
		// Messages with only files hide the text view; their time goes to the status line under
		// the attachments.
		holder.messageText.setVisibility((messageItem.attachmentsOnly)?View.GONE:View.VISIBLE);
		holder.messageText.resetState();
		holder.messageText.setMaxAvailableWidth(contentWidthAvailable);
		holder.messageText.setCorrespondingMsgItem(messageItem);
		holder.messageText.setMoreBtnSize(moreImgSize);
		// Without files the time and status are drawn inside the text as a postfix; with files the
		// postfix is cleared and timeStatusLayout shows them instead.
		if(_fileTime){
			holder.messageText.setPostfixTextSize(postfixFontSize);
			holder.messageText.setPostfixTextColor("#ACB5DD");
			holder.messageText.setPostfixText(postfixSpan);
			holder.messageText.setStatusDrawables(statusDrawable,__statusIconWidth,__statusIconHeight,sendingDrawable,messageSendingFlag);
		}else{
			holder.messageText.clearPostfix();
		}
		holder.messageText.updatePostfix();
		if(holder.messageText.getLayout()!=null){
			Logger.warn("FIRSTLINE","lay not null");
		}
		holder.messageText.setLinksClickable(true);
		final OnLongClickListener nextOnLongClickListener=longClickListener;
		// A selection left from the previous message on this row is collapsed before the new
		// handler is installed.
		clearSelection();
		holder.messageText.setMovementMethod(
			LinkMovement.create(context,new LinkMovement.Listener(){
				@Override
				public void onLinkClick(final LinkMovement.ClickInfo click,boolean isLongClick){
					if(click==null){
						return;
					}
					float _downX=click.downX;
					float _downY=click.downY;
					Rect rect=new Rect();
					click.widget.getGlobalVisibleRect(rect);
					int _iDownX=(int)_downX;
					int _iDownY=(int)_downY;
					float rawX=click.x;
					int rawY=(int)click.y;
					// The touch point becomes a text offset: total padding is subtracted, scroll
					// is added, the line is taken from y, and the offset from the float x on that
					// line.
					int x=(int)rawX-click.widget.getTotalPaddingLeft();
					int y=rawY-click.widget.getTotalPaddingTop();
					float w_f=rawX-1.0f*click.widget.getTotalPaddingLeft();
					x+=click.widget.getScrollX();
					y+=click.widget.getScrollY();
					w_f+=1.0f*click.widget.getScrollX();
					Layout layout=click.widget.getLayout();
					int line=layout.getLineForVertical(y);
					int off=layout.getOffsetForHorizontal(line,w_f);
					boolean multiplyLineNumbers=false;
					URLSpan[] href_spans=click.text.getSpans(off,off,URLSpan.class);
					if(href_spans.length!=0){
						multiplyLineNumbers=(href_spans.length>1);
						URLSpan currentSpan=null;
						for(int i=0;i<href_spans.length;i++){
							URLSpan span=href_spans[i];
							int spanStart=click.text.getSpanStart(span);
							if(spanStart>off){
								continue;
							}
							int spanEnd=click.text.getSpanEnd(span);
							if(spanEnd<off){
								continue;
							}
							// with several spans at the offset, pick the one under the touch point
							if(multiplyLineNumbers){
								float left=layout.getPrimaryHorizontal(spanStart);
								float right=layout.getPrimaryHorizontal(spanEnd);
								if(right<=0||right<left){
									if(x<left){
										continue;
									}
								}else if(x<left||x>=right){
									continue;
								}
							}
							currentSpan=span;
							break;
						}
						String linkUrl=null;
						if(currentSpan!=null){
							linkUrl=currentSpan.getURL();
							// Links with the app's own prefix and internal screen names are kept
							// as they are; all others go through StringUtils.encodeUrl.
							if(linkUrl!=null&&
								!linkUrl.startsWith("TalvovanAppUrlPrefix")
								&&!ScreenNames.isInternal(linkUrl)
								){
								linkUrl=StringUtils.encodeUrl(linkUrl);
							}
						}
						if(selectionHolder!=null&&selectionHolder.selectedSpan!=null){
							Selection.setSelection(selectionHolder.selectedSpan,0,0);
							selectionHolder.selectedSpan=null;
						}
						// A short tap opens the link at the touch point. A long press selects the
						// full range of the last span found at the offset, remembers that text in
						// selectionHolder and opens the link menu.
						if(!isLongClick){
							LinkOpener.open(linkUrl,context,click.widget,_iDownX,_iDownY,false);
						}else{
							int _downSpanStart=click.text.getSpanStart(href_spans[href_spans.length-1]);
							int _downSpanEnd=click.text.getSpanEnd(href_spans[href_spans.length-1]);
							Selection.setSelection(click.text,_downSpanStart,_downSpanEnd);
							selectionHolder.selectedSpan=click.text;
							LinkOpener.openMenu(linkUrl,context,click.widget,_iDownX,_iDownY);
						}
					}else{
						// not in link
						if(selectionHolder!=null&&selectionHolder.selectedSpan!=null){
							Selection.setSelection(selectionHolder.selectedSpan,0,0);
							selectionHolder.selectedSpan=null;
						}
						// A long press outside links goes to the bubble's long-click listener,
						// which ignores its view argument and reports the menu image instead.
						if(isLongClick){
							if(nextOnLongClickListener!=null){
								nextOnLongClickListener.onLongClick(null);
							}
						}
					}
				}
			}
			)
		);
		holder.messageText.setFocusable(true);
		holder.messageText.setLinkTextColor(Color.parseColor("#002880"));
		// dateText is set only when the date is shown; otherwise the whole date layout is hidden.
		if(messageItem.showDate){
			ViewUtils.prepareView(holder.dateText,context);
			float fontSize=ScreenUtils.getMessageFontSize();
			ViewUtils.setTextSize(holder.dateText,fontSize);
			holder.dateText.setText(messageItem.formatTime(true));
			ViewUtils.styleDate(holder.dateText,context);
			holder.dateText.setVisibility(View.VISIBLE);
		}
		holder.dateLayout.setVisibility((messageItem.showDate)?View.VISIBLE:View.GONE);
		// Failed messages never get the green highlight, even when unread, new or highlighted.
		boolean isBackgroundFlag=(!messageItem.isFailed())
			&&(messageItem.isUnread()
			|| messageItem.isNew()
			|| messageItem.isHighlighted()
		)
		;
		if(isBackgroundFlag){
			holder.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
		}else{
			holder.mainLayout.setBackgroundColor(0);
		}
		if(holder.infoBgLayout!=null){
			holder.infoBgLayout.setBackgroundColor(0);
		}
		int neededWidth=0;
		if(holder.originalAuthorLayout!=null&&holder.originalAuthorImg!=null&&holder.originalAuthorName!=null&&holder.originalSendDate!=null){
			// The forwarded header is measured at its natural size. applyLinearWidth returns that
			// width when it fits in availableWidth and availableWidth otherwise. Example: 400px
			// within 886 gives 400, while 1000px gives 886 and the layout is set to WRAP_CONTENT.
			boolean shouldBeVisible=messageItem.isForwarded();
			holder.originalAuthorLayout.setVisibility(shouldBeVisible?View.VISIBLE:View.GONE);
			if(shouldBeVisible){
				Logger.check(messageItem.originalAuthor);
				Drawable avatarDrawable=FolderIcons.getIcon(messageItem.originalAuthor,true);
				holder.originalAuthorImg.setImageDrawable(avatarDrawable);
				final MessageItem msgAuthor=messageItem;
				holder.originalAuthorImg.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view){
						BaseActivity.openInfo(context,msgAuthor.originalAuthor);
					}
				});
				ViewUtils.prepareView(holder.originalAuthorName,context);
				ViewUtils.setTextSize(holder.originalAuthorName,ScreenUtils.getTitleFontSize());
				holder.originalAuthorName.setText(messageItem.originalAuthor.getName());
				ViewUtils.prepareView(holder.originalSendDate,context);
				float fontSize=ScreenUtils.getSmallFontSize();
				ViewUtils.setTextSize(holder.originalSendDate,fontSize);
				holder.originalSendDate.setText(StringUtils.formatDate(messageItem.originalSendTime,false,false));
				holder.originalAuthorLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				int spaceWidth=holder.originalAuthorLayout.getMeasuredWidth();
				int originalWidth=messageItem.availableWidth;
				neededWidth=applyLinearWidth(holder.originalAuthorLayout,originalWidth,spaceWidth);
			}
		}
		int maxWidth=-1;
		int correctWidth=0;
		ArrayList<Attachment> nextAttachments=messageItem.attachments;
		// Old attachment views are always removed first, because a recycled row may hold the
		// previous message's files.
		clearAttachments(holder.attachmentsLayout,holder.attachmentsPanel);
		if(nextAttachments!=null&&nextAttachments.size()>0){
			int addedCount=0;
			for(int i=0;i<messageItem.attachments.size();i++){
				Attachment attachment=messageItem.attachments.get(i);
				if(attachment==null){
					continue;
				}
				final View menuImgViewRef=menuImgView;
				// A long press on an attachment clicks the menu image, which opens the message
				// menu through menuClickListener.
				View attachmentItemView=createAttachmentView(context,attachment,new OnLongClickListener(){
					@Override
					public boolean onLongClick(View view){
						if(menuImgViewRef!=null){
							menuImgViewRef.performClick();
							return true;
						}
						return false;
					}
				},addedCount>0);
				if(attachmentItemView!=null){
					attachmentItemView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					// maxWidth tracks the widest attachment and correctWidth ends as the width of
					// the last one; both decide where the time line goes below.
					int itemWidth=attachmentItemView.getMeasuredWidth();
					correctWidth=itemWidth;
					if(correctWidth>maxWidth){
						maxWidth=correctWidth;
					}
					holder.attachmentsPanel.addView(attachmentItemView);
					addedCount++;
				}
			}
			// The needed width is the larger of the forwarded header and the widest attachment.
			if(maxWidth>neededWidth){
				neededWidth=maxWidth;
			}
			if(addedCount>0){
				holder.attachmentsPanel.setVisibility(View.VISIBLE);
				applyLayoutWidth(holder.attachmentsLayout,holder.attachmentsPanel,contentWidthAvailable,neededWidth);
			}
		}
		// Stored for the measured listener, which resizes the container after the panel lays out.
		messageItem.contentWidth=neededWidth;
		holder.timeStatusLayout.setVisibility((_fileTime)?View.GONE:View.VISIBLE);
		if(!_fileTime){
			holder.timeStatusText.setTypeface(holder.messageText.getTypeface());
			holder.timeStatusText.setText(postfixSpan);
			holder.timeStatusText.setTextColor(Color.parseColor("#ACB5DD"));
			// The icon is hidden when there is no status drawable and no active sending icon. The
			// sending icon animates, and the static status icon has its animation stopped and
			// rotation reset.
			if(statusDrawable==null&&(sendingDrawable==null||!messageSendingFlag)){
				holder.timeStatusImg.setVisibility(View.GONE);
			}else{
				ViewUtils.setSize(holder.timeStatusImg,__statusIconWidth,__statusIconHeight);
				if(messageSendingFlag){
					holder.timeStatusImg.setImageDrawable(sendingDrawable);
					BadgeAnimations.updateTarget(555,holder.timeStatusImg,true,"msg.getstatus",context);
				}else{
					BadgeAnimations.updateTarget(555,holder.timeStatusImg,false,"msg.getstatus",context);
					holder.timeStatusImg.setPivotX(0);
					holder.timeStatusImg.setPivotY(0);
					holder.timeStatusImg.setRotation(0);
					holder.timeStatusImg.setImageDrawable(statusDrawable);
				}
				holder.timeStatusImg.setVisibility(View.VISIBLE);
			}
			holder.timeStatusLayout.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED)
				);
			int r_w=holder.timeStatusLayout.getMeasuredWidth();
			int r_h=holder.timeStatusLayout.getMeasuredHeight();
			int lp_margin_top=0;
			int need_apply_layout_width=0;
			// a negative top margin pulls the time up next to the last attachment when it fits
			if(maxWidth>=contentWidthAvailable){
				if(correctWidth+r_w>contentWidthAvailable){
					lp_margin_top=0;
				}else{
					lp_margin_top=-r_h;
				}
			}else{
				if(messageItem.attachmentCount()==1){
					if(correctWidth+r_w<contentWidthAvailable){
						lp_margin_top=-r_h;
						need_apply_layout_width=r_w;
						if(correctWidth+r_w>messageItem.contentWidth){
							messageItem.contentWidth=correctWidth+r_w;
						}
					}else{
						lp_margin_top=0;
					}
				}else{
					int w=Math.min(contentWidthAvailable,maxWidth);
					if(w-correctWidth<r_w){
						lp_margin_top=0;
					}else{
						lp_margin_top=-r_h;
					}
				}
			}
			// Only the single-attachment case that widened contentWidth resizes the container
			// again.
			if(need_apply_layout_width>0){
				applyLayoutWidth(holder.attachmentsLayout,holder.attachmentsPanel,contentWidthAvailable,messageItem.contentWidth);
			}
			RelativeLayout.LayoutParams lp_test=
				(RelativeLayout.LayoutParams)holder.timeStatusLayout.getLayoutParams();
			if(lp_test!=null){
				lp_test.setMargins(0,lp_margin_top,0,0);
				holder.timeStatusLayout.setLayoutParams(lp_test);
			}
		}
		// Layout params changed above, so a new layout pass is requested before the row is
		// returned.
		holder.totalLayout.requestLayout();
		clearSpanHighlights();
		return rowView;
	}
	/**
	 * An empty quote group returns false without a lookup; otherwise the result is membership by
	 * kind and id.
	 */
	public boolean isSelected(MessageItem messageItem){
		if(messageItem==null)return false;
		if(quoteGroup.size()==0)return false;
		return quoteGroup.contains(messageItem.kind,messageItem.id);
	}
	/**
	 * The icon is shown for pending or failed messages, and for own messages whose senderId
	 * differs from the current user id.
	 */
	public static boolean hasStatusIcon(MessageItem messageItem){
		if(messageItem==null){
			return false;
		}
		if(messageItem.isPending()){
			return true;
		}
		if(messageItem.isFailed()){
			return true;
		}
		if(messageItem.isOwn&&messageItem.senderId!=UserSession.getCurrentUserId()){
			return true;
		}
		return false;
	}
	/**
	 * Example for URLs a and b:
	 * "<img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>". A null or empty
	 * list removes the entry instead.
	 */
	private void storeImageUrls(MessageItem messageItem,ArrayList<String> urls){
		if(messageItem==null){
			return;
		}
		ElementId messageElementId=new ElementId(messageItem.kind,messageItem.id);
		if(urls==null||urls.size()==0){
			__textCache.remove(messageElementId);
		}else{
			StringBuilder urlsStrBuilder=new StringBuilder();
			int i;
			for(i=0;i<urls.size();i++){
				String tmpStr=String.format("img_url_%d",i);
				urlsStrBuilder.append(String.format("<%s>%s</%s>",tmpStr,urls.get(i),tmpStr));
			}
			urlsStrBuilder.append(String.format("<%s>%d</%s>","img_count",urls.size(),"img_count"));
			String resultStr=urlsStrBuilder.toString();
			__textCache.put(messageElementId,resultStr);
		}
	}
	// sizes the attachments container to the needed width
	private void applyLayoutWidth(RelativeLayout layout,FixedLineNumberLayout fileAttachmentsPanel,
			int availableWidth,int neededLayoutWidth){
		// The width is the needed width when it lies between 0 and availableWidth (exclusive),
		// otherwise WRAP_CONTENT. The height is always WRAP_CONTENT, since height is only ever 0
		// or -1. New LinearLayout params replace the old ones, so earlier margins are dropped.
		// clearAttachments passes -1 and -1 to get WRAP_CONTENT.
		if(fileAttachmentsPanel==null||layout==null){
			return;
		}
		int height=(fileAttachmentsPanel.getVisibility()==View.GONE)?0:-1;
		final int finalWidth=(neededLayoutWidth>0&&neededLayoutWidth<availableWidth)?
			neededLayoutWidth:ViewGroup.LayoutParams.WRAP_CONTENT;
		final int finalHeight=(height>0)?height:ViewGroup.LayoutParams.WRAP_CONTENT;
		layout.setLayoutParams(new LinearLayout.LayoutParams(finalWidth,finalHeight));
	}
	/**
	 * Uses the same width rule as applyLayoutWidth and returns the width the content claims: the
	 * needed width when it fits, otherwise availableWidth. A null layout returns availableWidth.
	 */
	private int applyLinearWidth(LinearLayout layout,
			int availableWidth,int neededLayoutWidth){
		if(layout==null){
			return availableWidth;
		}
		int height=(layout.getVisibility()==View.GONE)?0:-1;
		final int finalWidth=(neededLayoutWidth>0&&neededLayoutWidth<availableWidth)?
			neededLayoutWidth:ViewGroup.LayoutParams.WRAP_CONTENT;
		final int finalHeight=(height>0)?height:ViewGroup.LayoutParams.WRAP_CONTENT;
		layout.setLayoutParams(new LinearLayout.LayoutParams(finalWidth,finalHeight));
		return (neededLayoutWidth>0&&neededLayoutWidth<availableWidth)?neededLayoutWidth:availableWidth;
	}
	private void fireRefresh(){
		if(refreshListener!=null){
			refreshListener.onRefresh();
		}
	}
	/**
	 * A null panel returns before the container is resized; otherwise the panel is emptied, hidden
	 * and set back to WRAP_CONTENT.
	 */
	private void clearAttachments(RelativeLayout attachmentsLayout,FixedLineNumberLayout attachmentsPanel){
		if(attachmentsPanel==null){
			return;
		}
		attachmentsPanel.removeAllViews();
		attachmentsPanel.setVisibility(View.GONE);
		applyLayoutWidth(attachmentsLayout,attachmentsPanel,-1,-1);
	}
	public boolean isBusy(){
		return busyCount>0;
	}
	public void decrementBusy(){
		busyCount--;
	}
	/**
	 * Returns true only after firing the refresh listener for a message that needs refreshing;
	 * null gives false.
	 */
	public boolean onMessageReady(MessageItem messageItem){
		if(messageItem==null)return false;
		if(messageItem.needsRefresh()){
			fireRefresh();
			return true;
		}
		return false;
	}
	public void setPendingClickListener(OnClickListener listener){
		pendingClickListener=listener;
	}
	/**
	 * The pending listener runs once, after the base class has notified observers. The field is
	 * cleared before the call, so a notify from inside the callback does not run it again. It
	 * receives a null view.
	 */
	@Override
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
		OnClickListener listenerRef=pendingClickListener;
		if(listenerRef!=null){
			pendingClickListener=null;
			listenerRef.onClick(null);
		}
	}
	/**
	 * Matches the 11dp top margin given to the menu button of a first incoming bubble, so the
	 * marks line up with the bubble top.
	 */
	private int getBubbleMarginDp(MessageItem item){
		if(item==null)return 0;
		if(item.isFirstInGroup){
			return 11;
		}
		return 2;
	}
	/**
	 * Sets the busy counter back to zero however many increments and decrements were unmatched.
	 */
	public void resetBusy(){
		busyCount=0;
	}
}
