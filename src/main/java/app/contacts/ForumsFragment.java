/*
 * Shows the user's channels and forums as a list, builds each channel's context menu, and lets the
 * user reorder, pin, subscribe, join or leave. reloadForums gathers channels from the pinning,
 * subscription and membership sources (or the test channels in test mode) and sorts them with the
 * comparator chosen by sortingMode and test mode. It then wraps each one in a
 * ForumsAdapter.ForumRow and puts them into items, the list shared with the adapter. A tap on a
 * row opens the channel; a tap on its menu button opens showForumMenu directly, or for type 4
 * first runs PositionChangeTask, whose server answer returns as message 154 to handleMessage and
 * only then opens the menu. Menu actions edit items in place and notify the adapter, and
 * EntryActionTask reports join and subscribe outcomes through message 155.
 */
package app.contacts;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.adapters.ForumsAdapter;
import core.SystemUtils;
import core.UpdateCodes;
import app.session.UserSession;
import forums.ForumPinning;
import forums.ForumReadMarker;
import forums.ForumSorter;
import forums.ForumSubscription;
import app.badge.ActivityTask;
import app.badge.ApiUrls;
import app.badge.BundleUtils;
import helpers.ChannelTracker;
import app.badge.ConnectionUtils;
import app.badge.ContextMenu;
import app.badge.EventBus;
import app.badge.FeatureFlags;
import app.badge.JsonUtils;
import app.badge.ListStyler;
import app.badge.Logger;
import app.badge.ReorderRules;
import app.badge.SessionManager;
import app.badge.SettingsStore;
import app.badge.ViewUtils;
import app.elements.ChannelElementFactory;
import app.model.CurrentFolderProvider;
import elements.ElementCodec;
import channels.ForumItem;
import settings.AppSettings;
import data.ReminderQueries;
import app.text.StringUtils;
import text.UrlParams;
import app.about.ScreenUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.ContactsMainMenuActivity;
import ru.talvovan.app_288000054416.R;

/**
 * Besides being the fragment, it serves as the click listener for the top header row; onClick
 * reacts only to that header's id.
 */
public class ForumsFragment extends BaseFragment implements OnClickListener {
	ForumsAdapter adapter;
    /**
     * Handed to ForumsAdapter in initViews, so the adapter reads this same list object and every
     * change to it must be followed by notifyDataSetChanged. After reloadForums every entry is a
     * ForumRow, but each scanning loop here unwraps both a bare element and a ForumRow, so either
     * form is found.
     */
    ArrayList<Object> items = new ArrayList<Object>();  //--- ForumsAdapter.ForumRow или ElementCodec или ForumItem
	/**
	 * 0 selects ForumOrderComparator and 1 selects ForumSorter.ForumSortByName when reloading or
	 * re-sorting; only 1 lets tryToChangeForumOrder and the move submenu act. Read from
	 * SettingsStore in newInstance and onCreate, written back by setCustomSorting.
	 */
	private int sortingMode = 0;		//--- 1 - допускает ручное перемещение каналов
    /**
     * Set at the end of initViews so a second call for the same view returns at once; onCreateView
     * clears it before initializing a newly inflated view.
     */
    private boolean viewCreated = false;
    private RelativeLayout noForumsLayout;
    private ListView listView;
    /**
     * Passed with every onTabEvent call; filled from the arguments or the saved state and written
     * again in saveFragmentState.
     */
    private String tabName;                         //--- имя вкладки!
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;

    static{
        // Creates the shared PositionChangeTask when the class loads, so its static instance is
        // already set before a menu tap or a worker thread reads it.
        PositionChangeTask.getInstance();
    }

    private void openAddForum(){
        ((ContactsMainMenuActivity)getActivity()).showAddForum();
    }

	/**
	 * False for a null element, for type 9 and for a channel already subscribed through
	 * ForumSubscription, true for everything else. ForumOrderComparator uses it so that, within
	 * the same outbox and pin group, items returning false sort ahead of those returning true.
	 */
	public static boolean isAvailable(ElementCodec channel){
		if(channel == null)
			return false;
		if(channel.getType() == 9)
			return false;
		if(ForumSubscription.isSubscribed(channel))
			return false;
		return true;
	}

    /**
     * A negative id or type yields null without calling the factory; otherwise the pair is passed
     * to ChannelElementFactory.create.
     */
    private ElementCodec findForum(int entityId, int entityType){
        if(entityId < 0 || entityType < 0)
            return null;
        return ChannelElementFactory.create(entityId, entityType);
    }

	/**
	 * On Lollipop and later the row at position is placed offset pixels below the top of the list;
	 * older releases only select the row, so the offset is dropped there. Does nothing until
	 * initViews has set listView.
	 */
	public void scrollTo(int position, int offset){
		if(listView != null){
            if(SystemUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
			    listView.setSelectionFromTop(position, offset);
            else
                listView.setSelection(position);
		}
	}

	/**
	 * Handles a tap on a channel row. The view tag is read as id;type with -1 as the default for
	 * each part, so a missing part makes the channel count as unavailable and only the toast is
	 * shown.
	 */
	private void openChannel(View v){
		if(v == null || v.getTag() == null)
			return;
		String channelId = v.getTag().toString();

		StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(channelId);
		int entityId = tokenizer.nextInt(";", -1);
        int entityType = tokenizer.nextInt(";", -1);
		if(entityId >= 0 && entityType >= 0){
			// The entity's EL_CONTENT value is looked up by id and type and parsed by UrlParams
			// into a key-value map; an absent value is replaced by the text null before parsing.
			String jsonValue = StringUtils.orDefault(ReminderQueries.UrlBuilder.forEntity(entityId, entityType).getValue("EL_CONTENT"), "null");
			HashMap<String, String> parsed = UrlParams.parse(jsonValue);
            boolean isMessagesChannel = (entityType == 2);
            String defaultFeedEnabled = (isMessagesChannel)?"0":"1";    //--- для типа 2 лента по умолчанию отключена

			// Worked cases: type 2 with no feed_enabled key gives 0 and falls through to the
			// toast, type 4 with no key gives 1 and opens the forum; an explicit feed_enabled
			// value overrides either default.
			String feedEnabled = StringUtils.orDefault(parsed.get("feed_enabled"), defaultFeedEnabled);
			if(feedEnabled.equals("1")){
                ContactsMainMenuActivity contactsActivity = (ContactsMainMenuActivity)getActivity();
                contactsActivity.openForum(entityId, entityType, true);
				return;
			}
		}

		// Reached for a tag without a usable id and type, or for any feed_enabled value other than
		// 1.
		Toast.makeText(getActivity(), "Канал не доступен", Toast.LENGTH_LONG).show();
	}

    /**
     * Refreshes the whole list, but only when entity matches an item between the first and last
     * visible positions; a match off screen causes no refresh. Any exception during the scan is
     * logged and swallowed, so the caller never sees it.
     */
    private void repaintIfVisible(Object entity){
        try{
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            boolean done = false;
            for(int i = first; i <= last; i++){
                ElementCodec el = (ElementCodec)listView.getItemAtPosition(i);
                // done is overwritten on each pass, so the loop breaks at the first match and the
                // flag then stays true for the check below.
                done = (entity != null && ElementCodec.matches(entity, el));
                if(done)
                    break;
            }
            if(done && adapter != null)
                adapter.notifyDataSetChanged();
        }catch(Exception e){
            Logger.logException(e);
            Logger.warn("FA", "ForumsActivity repaintAll error");
        }
    }

    /**
     * Posts a full notifyDataSetChanged through BaseActivity.runInFragment, so every row is
     * rebound, not only the one named by the message.
     */
    private void notifyAdapterChanged(boolean fromMessage, Object data){
        BaseActivity.runInFragment(this, new Runnable(){
            @Override
            public void run(){
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Finds the menu button inside the visible row whose button tag equals the forum's id;type.
     * Returns null when forum or items is empty, the views are not ready, a visible position is
     * negative, or the row is off screen, so callers must handle a null anchor.
     */
    public View findForumMenuButton(ElementCodec forum){
        if(forum == null)
            return null;
        if(items.size() == 0)
            return null;
        if(adapter == null || listView == null)
            return null;

        int firstVisibleIndex = listView.getFirstVisiblePosition();
        int lastVisibleIndex = listView.getLastVisiblePosition();
        if(firstVisibleIndex < 0 || lastVisibleIndex < 0)
            return null;

        // Example: a forum with id 42 and type 4 gives the key 42;4, matching the tag format that
        // the menu-button handler parses.
        String forumKey = String.format("%d;%d", forum.getId(), forum.getType());
        for(int i = firstVisibleIndex; i <= lastVisibleIndex; i++){
            // ListView keeps children only for visible rows, so the adapter position becomes a
            // child index by subtracting the first visible position: with rows 10 to 14 on screen,
            // position 12 is child 2.
            View itemView = listView.getChildAt(i - firstVisibleIndex);
            if(itemView == null)
                continue;

            // An error while inspecting one row is ignored and the scan moves on to the next row.
            try{
                //--- Попробуем поискать кнопку меню
                View forumMenuBtn = itemView.findViewById(R.id.forumOneItemPopupMenuBtn);
                if(forumMenuBtn != null){
                    Object tagObject = forumMenuBtn.getTag();
                    if(tagObject == null || !(tagObject instanceof String))
                        continue;
                    if(((String)tagObject).equals(forumKey))
                        return forumMenuBtn;
                }
            }catch(Exception e){
            }
        }

        return null;
    }

    /**
     * Moves forum one step (absoluteMove false) or to the very start or end (absoluteMove true),
     * with up meaning toward index 0. A move is refused unless sortingMode is 1, forum is found in
     * items, the target index is inside the list, the target holds an element, and both share the
     * same pinned state. Each refusal sets errToast and returns, and the finally block shows it,
     * so every exit passes through one toast call.
     */
    private void tryToChangeForumOrder(final ElementCodec forum, final boolean up, final boolean absoluteMove){
        //--- сообщение об ошибке показывается при выходе
        String errToast = "";
        try{
            if(sortingMode != 1){
                errToast = "Нельзя перемещать каналы при данной сортировке!";
                Logger.warn("FA", String.format("tryToChangeForumOrder wrong sortingMode=%d", sortingMode));
                return;
            }
            if(forum == null){
                errToast = "Перемещение невозможно - не задан канал!";
                Logger.warn("FA", "tryToChangeForumOrder forum=null");
                return;
            }

            //--- найдем этот канал
            int fIndex = -1;
            Object it = null;
            // Linear search by equals over the unwrapped entries; after the break, it still holds
            // the matching list entry (a ForumRow after a reload), which is the object later
            // removed and reinserted.
            for(int i = 0; i < items.size(); i++) {
                it = items.get(i);
                if(it == null)
                    continue;
                ElementCodec inCollection = null;
                if(it instanceof ElementCodec)
                    inCollection = (ElementCodec) it;
                else{
                    if (it instanceof ForumsAdapter.ForumRow){
                        Object inRow = ((ForumsAdapter.ForumRow) it).item;
                        if (inRow != null && (inRow instanceof ElementCodec))
                            inCollection = (ElementCodec) inRow;
                    }
                }
                if(inCollection != null && inCollection.equals(forum)){
                    fIndex = i;
                    break;
                }
            }

            if(fIndex < 0){
                errToast = "Перемещение невозможно - не задан канал!";
                Logger.warn("FA", String.format("tryToChangeForumOrder no forum in list, forum=%s", forum.toString()));
                return;
            }

            //--- а теперь попробуем проверить возможность перемещения
            int newPosition = (up)?fIndex - 1:fIndex + 1;
            // Example with 5 items and the forum at 2: a step up gives 1, a step down 3, absolute
            // up 0 and absolute down 4. A step up from 0 gives -1 and a step down from index 4
            // gives 5, and both are rejected by the range check below.
            if(absoluteMove){
                //--- переместить либо в начало либо в конец списка
                newPosition = (up)?0:items.size() - 1;
            }
            //--- проверим на отсечку
            if(newPosition < 0 || newPosition > items.size() - 1){
                //--- нельзя переносить за пределы списка!
                errToast = "Перемещение невозможно - позиция за пределами списка!";
                Logger.warn("FA", String.format("tryToChangeForumOrder wrong move %d->%d, forum=%s", fIndex, newPosition, forum.toString()));
                return;
            }

            // The target entry is unwrapped the same way as in the search so that its pinned state
            // can be compared.
            Object newPositionObj = items.get(newPosition);
            ElementCodec newForum = null;
            if(newPositionObj != null){
                if(newPositionObj instanceof ElementCodec)
                    newForum = (ElementCodec)newPositionObj;
                else{
                    if(newPositionObj instanceof ForumsAdapter.ForumRow){
                        Object inRow = ((ForumsAdapter.ForumRow) newPositionObj).item;
                        if(inRow != null && (inRow instanceof ElementCodec))
                            newForum = (ElementCodec)inRow;
                    }
                }
            }
            if(newForum == null){
                errToast = "Перемещение невозможно - не задана новая позиция!";
                Logger.warn("FA", String.format("tryToChangeForumOrder forum at %d is null", newPosition));
                return;
            }

            //--- перемещать можно только внутри группы с одинаковой закрепленностью
            boolean forumPinStatus = ForumPinning.isPinned(forum);
            boolean newForumPinStatus = ForumPinning.isPinned(newForum);
            // For an absolute move only the first or last entry is compared, so moving an unpinned
            // channel to the start is refused whenever the first entry is pinned.
            if(forumPinStatus != newForumPinStatus){
                errToast = "Нельзя перемещать каналы с разной закрепленностью!";
                Logger.warn("FA", String.format("tryToChangeForumOrder mixed states - %s",
                        String.format("%d:%d pinned=%s -> %d:%d pinned=%s",
                                forum.getType(), forum.getId(), forumPinStatus,
                                newForum.getType(), newForum.getId(), newForumPinStatus)));
                return;
            }

            // Taken before the runnable runs; a move to the last index appends instead of
            // inserting.
            boolean lastPos = (newPosition == items.size() - 1);
            // The order is recorded once before the edit and again after it inside the runnable.
            ForumSorter.rememberOrder(items);
            final int targetPos = newPosition;
            final boolean toEnd = lastPos;
            final Object movedItem = it;
            // The edit is a removal followed by an insertion at the target index, which for one
            // step is a swap. Example [A,B,C,D,E], moving C down to 3: removal gives [A,B,D,E] and
            // insertion at 3 gives [A,B,D,C,E]; moving C up to 1 gives [A,C,B,D,E].
            BaseActivity.runInFragment(ForumsFragment.this, new Runnable(){
                @Override
                public void run(){
                    //--- удаление и добавление в целевом наборе просто
                    items.remove(movedItem);
                    if(toEnd){
                        items.add(movedItem);
                    }else{
                        items.add(targetPos, movedItem);
                    }
                    ForumSorter.rememberOrder(items);   //--- the new order survives the next reload
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
        }finally{
            // Runs after every return above and after the runnable has been handed off; an empty
            // errToast means the move was accepted, so no toast appears.
            if(errToast != null && errToast.length() > 0)
                Toast.makeText(getActivity(), errToast, Toast.LENGTH_LONG).show();
        }
    }

	@Override
	public String describe(){
		return "ForumsActivity";
	}

	/**
	 * The superclass sees each message first, and when it reports true nothing more happens here.
	 * Otherwise msg.what selects a full reloadForums, a plain adapter refresh, the channel menu or
	 * a toast. The value returned is true only for codes 76, 141 and 191 and for a 155 message
	 * that carries an EntryActionResult.
	 */
	@Override
	public boolean handleMessage(Message msg){
        if(super.handleMessage(msg))
            return true;

		switch(msg.what){
			// A message whose object matches the current user's own element reloads the whole
			// list; any other object only refreshes the rows.
			case 3:{
				Object ent = msg.obj;
                if(ent != null && ElementCodec.matches(ent, UserSession.getOwnUser())){
                    reloadForums(true); //--- если текущий коннект - то обновлять всю вкладку
                    return false;
                }
                notifyAdapterChanged(true, msg.obj);  //--- иначе просто меняем 1 итем
				return false;
			}
            case 86: {
                notifyAdapterChanged(true, msg.obj);
                return false;
            }
            // These three codes reload and also return true; 96 and 99 below reload the same way
            // but return false.
            case 76:
            case 141:
            case 191: {
                reloadForums(true);
                return true;
            }
            case 96:
            case 99: {
                reloadForums(true);
                return false;
            }
            // Ignored outside test mode.
            case 185: {
                if(!SystemUtils.isTestMode())
                    return false;
                reloadForums(true);
                return false;
            }
            // Carries the PositionChangeTask result. The anchor is looked up again at this point,
            // so if the tapped row has scrolled off screen findForumMenuButton returns null and
            // showForumMenu shows nothing.
            case 154: {
                Object obj = msg.obj;
                if(obj != null && (obj instanceof PositionChangeResult)){
                    PositionChangeResult posChange = (PositionChangeResult)obj;
                    if(posChange.forum == null)
                        return false;
                    //--- показ меню в точности как при нажатии на кнопку в канале
                    View anchor = findForumMenuButton(posChange.forum);
                    showForumMenu(anchor, posChange.forum, posChange.hasLeave, posChange.text, posChange.hasJoin);
                }
                return false;
            }
            // Carries the EntryActionTask outcome. Its message holds either a success notice or a
            // failure text, so the toast appears in both cases and is skipped only when the text
            // is empty or forum is null.
            case 155: {
                Object obj = msg.obj;
                if(obj != null && (obj instanceof EntryActionResult)){
                    EntryActionResult entryAction = (EntryActionResult)obj;
                    if(entryAction.forum == null){
                        return true;
                    }
                    if(StringUtils.isEmpty(entryAction.message)){
                        return true;
                    }
                    Toast.makeText(getActivity(), entryAction.message, Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }
            // These codes refresh all rows without reloading the data.
            case 64:
            case 65:
            case 67:
            case 192: {
                notifyAdapterChanged(false, null);
                return false;
            }
            case 66: {
                // Java binds && tighter than ||, so this reloads on FORCE_RELOAD in any mode, or
                // on 337 only while sortingMode is 1.
                if(msg.arg1 == UpdateCodes.FORCE_RELOAD || msg.arg1 == 337 && sortingMode == 1)
                    reloadForums(true);
                return false;
            }
            default:
                return false;
		}
	}



	/**
	 * Builds the channel's context menu in a fixed order and shows it beside anchor: pin toggle,
	 * move submenu, mark all read, join or leave, subscribe, application, messages, forum, shared
	 * files, files, marks and info, with each conditional entry skipped when its test fails. The
	 * last three arguments come from PositionChangeTask for type 4 and are false, null and false
	 * otherwise. Returns without a menu when channel or anchor is null, and any exception while
	 * building or showing is swallowed.
	 */
	public void showForumMenu(View anchor, ElementCodec channel, boolean existChannelActionLeave, String channelActionLeaveText, boolean existChannelActionJoin) {
        if(channel == null || anchor == null)
            return;
        try{
            // Index of channel in items, or -1 when it is not listed; -1 suppresses the move
            // submenu.
            int channelIndex = -1;
            for(int i = 0; i < items.size(); i++){
                Object curObj = items.get(i);
                if(curObj == null)
                    continue;

                ElementCodec curChannel = null;
                if(curObj instanceof ElementCodec)
                    curChannel = (ElementCodec)curObj;
                else{
                    if(curObj instanceof ForumsAdapter.ForumRow){
                        Object innerObj = ((ForumsAdapter.ForumRow)curObj).item;
                        if(innerObj != null && (innerObj instanceof ElementCodec))
                            curChannel = (ElementCodec)innerObj;
                    }
                }

                if(curChannel != null && curChannel.equals(channel)){
                    channelIndex = i;
                    break;
                }
            }

            // The type and id are taken once here and reused by the click handlers below.
            int entityType = channel.getType();
            int entityId = channel.getId();

            //--- теперь заполним меню элементами
            ArrayList<ContextMenu.ContextMenuItem> menu = new ArrayList<ContextMenu.ContextMenuItem>();
            //--- pinned
            boolean channelPinned = ForumPinning.isPinned(channel);
            String pinnedText = (channelPinned)
                    ?StringUtils.getString(this, R.string.action_forum_set_pinned_false)
                    :StringUtils.getString(this, R.string.action_forum_set_pinned_true);
            // The handler reads the pinned state again on click, so it toggles from the current
            // state even if that changed after the menu was built; the label still shows the state
            // at build time.
            menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_pin_white", pinnedText, new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    boolean channelPinned = ForumPinning.isPinned(channel);
                    ForumPinning.setPinned(channel, !channelPinned);
                    repaintIfVisible(channel);
                }
            }));

            // Move entries are offered only in mode 1 and for a listed channel. ReorderRules
            // decides each direction from the index and the list size, and when it allows none the
            // whole move entry is left out.
            if(sortingMode == 1 && items.size() > 0 && channelIndex >= 0){
                boolean showToStart = ReorderRules.canMoveToStart(channelIndex, items.size());
                boolean showHigher = ReorderRules.canMoveUp(channelIndex, items.size());

                boolean showLower = ReorderRules.canMoveDown(channelIndex, items.size());
                boolean showToEnd = ReorderRules.canMoveToEnd(channelIndex, items.size());

                if(showToStart || showHigher || showLower || showToEnd){
                    ArrayList<ContextMenu.ContextMenuItem> subMenu = new ArrayList<ContextMenu.ContextMenuItem>();
                    //--- в начало списка
                    if(showToStart)
                        subMenu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_start),
                                new OnClickListener(){
                                    public void onClick(View v){
                                        tryToChangeForumOrder(channel, true, true);
                                    }
                                }));

                    //--- поднять в списке
                    if(showHigher)
                        subMenu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_higher),
                                new OnClickListener(){
                                    public void onClick(View v){
                                        tryToChangeForumOrder(channel, true, false);
                                    }
                                }));

                    //--- опустить в списке
                    if(showLower)
                        subMenu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_lower),
                                new OnClickListener(){
                                    public void onClick(View v){
                                        tryToChangeForumOrder(channel, false, false);
                                    }
                                }));

                    //--- в конец списка
                    if(showToEnd)
                        subMenu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_end),
                                new OnClickListener() {
                                    public void onClick(View v) {
                                        tryToChangeForumOrder(channel, false, true);
                                    }
                                }));
                    //--- перемещение
                    menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_forum_move_in_list), false, false, true, false, false, false,
                            new OnClickListener(){
                                // Opens the submenu next to the tapped menu row. The tap may land
                                // on an inner view, so unless v is the row's outer layout, its
                                // parent is cast to LinearLayout and used as the anchor.
                                @Override
                                public void onClick(View v){
                                    if(v == null)
                                        return;

                                    LinearLayout vLayout;
                                    if(v.getId() != R.id.contextMenuItemLayoutTotalLayout)
                                        vLayout = (LinearLayout)v.getParent();
                                    else
                                        vLayout = (LinearLayout)v;

                                    // The screen size and the activity's menu width and height are
                                    // passed along so ContextMenu can place the popup; this call
                                    // passes true as its last argument where the main menu passes
                                    // false.
                                    int showX = 0;
                                    int showY = 0;
                                    BaseActivity parent = getMainActivity();
                                    {
                                        Point pt = parent.getScreenSize();
                                        showX = pt.x;
                                        showY = pt.y;
                                    }
                                    //--- переместить
                                    ContextMenu.show(subMenu, parent,
                                            vLayout, showX, showY, parent.getMenuWidth(), parent.getMenuHeight(), true);
                                }
                            }));
                }
            }

            // Offered only while the channel has unread items; after marking, the list is
            // refreshed only if the channel's row is visible.
            if(ForumPinning.getUnreadCount(channel) > 0){
                //--- пометить все как прочитанное
                menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_forum_mark_all_readed),
                        new OnClickListener(){
                            @Override
                            public void onClick(final View v){
                                ForumReadMarker.markAllRead(channel);
                                repaintIfVisible(channel);
                            }
                        }));
            }

            // Join and leave are offered only for type 4, and only as the server's actions (message 154)
            // allow; the entry is named by the server's text.
            if(channel.getType() == 4 && existChannelActionLeave){
                //--- вступить или покинуть
                ElementCodec uSelf = UserSession.getOwnUser();
                boolean joined = false;
                if(uSelf != null){
                    joined = uSelf.isMember(entityType, entityId);
                }
                boolean doJoin = existChannelActionJoin;
                // Without a server text the label falls back to the leave text when the current
                // user is a member and to the join text otherwise; doJoin goes to
                // JoinClickListener unchanged, whatever the label says.
                String channelTitle = StringUtils.orDefault(channelActionLeaveText, (joined)?"Покинуть":"Вступить");
                menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", channelTitle, new JoinClickListener(this, channel, channelTitle, doJoin)));
            }

            //--- подписаться на канал
            boolean isSubscribed = ForumSubscription.isSubscribed(channel);
            String subscribeStr = (isSubscribed)
                    ?StringUtils.getString(this, R.string.action_forum_unsubscribe_channel)
                    :StringUtils.getString(this, R.string.action_forum_subscribe_channel);
            // Always added; SubscribeClickListener reads the subscription state again when it is
            // tapped.
            menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", subscribeStr, new SubscribeClickListener(this, channel)));
            // The application entry is added only when one exists and is checked again on click
            // before opening.
            if(ForumSubscription.hasApplication(channel)){
                menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_apps_inverted", StringUtils.getString(R.string.action_forum_open_application),
                        new OnClickListener(){
                            @Override
                            public void onClick(final View v){
                                if(!ForumSubscription.hasApplication(channel))
                                    return;
                                BaseActivity.openApplication(channel, (BaseActivity)getActivity());
                            }
                        })
                );
            }

            //--- сообщения
            boolean needShowMessagesChat = (entityId > 0 && entityType == 2);
            // Messages are offered only for type 2 with a positive id; the click handler repeats
            // the same test before opening.
            if(needShowMessagesChat)
                menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_new_messages", StringUtils.getString(R.string.action_forum_open_messages),
                        new OnClickListener(){
                            @Override
                            public void onClick(final View v){
                                if(entityId <= 0 || entityType != 2)
                                    return;
                                boolean openInCurrent = true;
                                ContactsMainMenuActivity contacts = (ContactsMainMenuActivity)getActivity();
                                contacts.showMessages(entityId, openInCurrent);
                            }
                        })
                );


            //--- форум
            if(channel.hasForum()){
                menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", StringUtils.getString(R.string.action_forum_open_forum),
                        new OnClickListener(){
                            @Override
                            public void onClick(final View v){
                                if(entityId < 0 || entityType < 0)
                                    return;
                                boolean openInCurrent = true;
                                ContactsMainMenuActivity contacts = (ContactsMainMenuActivity)getActivity();
                                contacts.openForum(entityId, entityType, openInCurrent);
                            }
                        })
                );
            }

            //--- общие файлы с пользователем
            boolean needShowTicketSharedItems = (FeatureFlags.isContactFilesEnabled() && entityId > 0 && entityType == 2 && entityId != UserSession.getCurrentUserId());

            // Shared files need the feature flag, type 2, a positive id and an id other than the
            // current user's. The click also requires department access, which is not tested when
            // the entry is built.
            if(needShowTicketSharedItems)
                menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", "Общие файлы с пользователем",
                        new OnClickListener(){
                            @Override
                            public void onClick(final View v){
                                if(BaseActivity.isDepartmentAccessible(entityId, entityType) && entityType == 2 && entityId != UserSession.getCurrentUserId()){
                                    ContactsMainMenuActivity contacts = (ContactsMainMenuActivity)getActivity();
                                    BaseActivity.openFiles(contacts, entityId, entityType, 2, null, null);
                                }
                            }
                        })
                );


            //--- файлы
            boolean needShowFiles = (BaseActivity.isDepartmentAccessible(entityId, entityType));
            // For type 2 the entry stays only when the id is the current user's own, so department
            // access alone is not enough.
            if(needShowFiles && entityType == 2){
                //--- для типа 2 - только собственные файлы
                needShowFiles = (entityId == UserSession.getCurrentUserId());
            }
            if(needShowFiles){
                //--- показывать файлы
                String filesTitle = "Файлы отдела";
                // Title choice: type 2 gets the personal files text; an organization element gets
                // the organization text unless community or organization mode is on, in which case
                // it gets the community text; anything else keeps the department text.
                if(entityType == 2){
                    filesTitle = "Мои файлы";
                }else if(CurrentFolderProvider.isOrganization(channel)){
                    filesTitle = ((!AppSettings.isCommunityMode() && !AppSettings.isOrganizationMode()))?"Файлы организации":"Файлы сообщества";
                }
                menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", filesTitle,
                        new OnClickListener(){
                            @Override
                            public void onClick(final View v){
                                if(BaseActivity.isDepartmentAccessible(entityId, entityType)){
                                    ContactsMainMenuActivity contacts = (ContactsMainMenuActivity)getActivity();
                                    // Type 2 opens the files screen with initial folder type 7 and
                                    // every other type with 1.
                                    int initialFolderType = (entityType == 2)?7:1;
                                    BaseActivity.openFiles(contacts, entityId, entityType, initialFolderType, null, null);
                                }
                            }
                        })
                );
            }

            //--- отметки
            menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getString(R.string.action_forum_open_marks),
                    new OnClickListener(){
                        @Override
                        public void onClick(final View v){
                            // Marks and info are always offered; both handlers return early for a
                            // negative id or type.
                            if(entityId < 0 || entityType < 0)
                                return;
                            BaseActivity main = getMainActivity();
                            BaseActivity.openMarks(main, entityId, entityType, false);
                        }
                    })
            );

            menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(R.string.action_forum_open_info),
                    new OnClickListener(){
                        @Override
                        public void onClick(final View v){
                            if(entityId < 0 || entityType < 0)
                                return;
                            BaseActivity main = getMainActivity();
                            BaseActivity.openInfo(main, entityId, entityType);
                        }
                    })
            );

            // The full screen size is passed for placement, and the popup is anchored to the
            // tapped menu button.
            int showX = 0;
            int showY = 0;
            BaseActivity parent = getMainActivity();
            {
                Point pt = parent.getScreenSize();
                showX = pt.x;
                showY = pt.y;
            }
            ContextMenu.show(menu, parent,
                    anchor, showX, showY, parent.getMenuWidth(), parent.getMenuHeight(), false);

        }catch(Exception e){
        }
    }


    /**
     * Default ordering when sortingMode is not 1, applied in this order: entries that do not
     * unwrap to an element go last; in organization or community mode outbox items come first;
     * pinned before unpinned; items for which isAvailable is false before those for which it is
     * true; items with important unread before those with none; and finally the newer last date
     * first.
     */
    public static final class ForumOrderComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2){
            ElementCodec orderForumItem1 = null;
            ElementCodec orderForumItem2 = null;

            if(obj1 != null){
                if(obj1 instanceof ElementCodec)
                    orderForumItem1 = (ElementCodec)obj1;
                else if(obj1 instanceof ForumsAdapter.ForumRow) {
                    Object insideObj = ((ForumsAdapter.ForumRow) obj1).item;
                    if (insideObj != null && insideObj instanceof ElementCodec)
                        orderForumItem1 = (ElementCodec) insideObj;
                }
            }

            if(obj2 != null){
                if(obj2 instanceof ElementCodec)
                    orderForumItem2 = (ElementCodec)obj2;
                else if(obj2 instanceof ForumsAdapter.ForumRow) {
                    Object insideObj = ((ForumsAdapter.ForumRow) obj2).item;
                    if (insideObj != null && insideObj instanceof ElementCodec)
                        orderForumItem2 = (ElementCodec) insideObj;
                }
            }

            // Two entries without an element compare equal, and a single one without an element is
            // placed after the other.
            if(orderForumItem1 == null && orderForumItem2 == null)
                return 0;
            if(orderForumItem2 == null)
                return -1;
            if(orderForumItem1 == null)
                return 1;

            //--- исходящие вначале
            if(AppSettings.isOrganization() || AppSettings.isCommunityMode()){
                // The outbox split applies only in organization or community mode; otherwise
                // outbox state is not compared at all.
                boolean orderForumItem1Outbox = CurrentFolderProvider.isOutbox(orderForumItem1);
                boolean orderForumItem2Outbox = CurrentFolderProvider.isOutbox(orderForumItem2);
                if(orderForumItem1Outbox != orderForumItem2Outbox)
                    return (orderForumItem1Outbox)?-1:1;
            }

            //--- закрепленные вверх
            boolean orderForumItem1_pinned = ForumPinning.isPinned(orderForumItem1);
            boolean orderForumItem2_pinned = ForumPinning.isPinned(orderForumItem2);
            if(orderForumItem1_pinned != orderForumItem2_pinned)
                return (orderForumItem1_pinned)?-1:1;

            boolean available1 = ForumsFragment.isAvailable(orderForumItem1);
            boolean available2 = ForumsFragment.isAvailable(orderForumItem2);
            if(available1 != available2)
                return (available1)?1:-1;

            //--- 0 сообщений вниз
            int orderForumItem1_unread = ForumPinning.getImportantUnreadCount(orderForumItem1);
            int orderForumItem2_unread = ForumPinning.getImportantUnreadCount(orderForumItem2);
            // Only zero versus non-zero counts matter here: items with 3 and 7 unread fall through
            // to the date comparison, as do two items with 0.
            if(orderForumItem1_unread > 0 && orderForumItem2_unread == 0)
                return -1;
            if(orderForumItem2_unread > 0 && orderForumItem1_unread == 0)
                return 1;

            // Subtracting the first date from the second sorts newest first: times 100 and 200
            // give 200 - 100 = 100, a positive result, so the older first item is placed after the
            // newer one.
            return ForumPinning.getLastDate(orderForumItem2).time - ForumPinning.getLastDate(orderForumItem1).time;
        }
    };

    /**
     * Used instead of ForumOrderComparator in test mode, on ForumItem entries or rows wrapping
     * them; entries that do not unwrap to a ForumItem go last.
     */
    public static final class ForumPinComparator implements Comparator<Object>{
        @Override
        public int compare(Object o1, Object o2){
            ForumItem forum1 = null;
            ForumItem forum2 = null;
            if(o1 != null){
                if(o1 instanceof ForumItem)
                    forum1 = (ForumItem)o1;
                else if(o1 instanceof ForumsAdapter.ForumRow) {
                    Object innerObj = ((ForumsAdapter.ForumRow)o1).item;
                    if(innerObj != null && innerObj instanceof ForumItem)
                        forum1 = (ForumItem) innerObj;
                }
            }
            if(o2 != null){
                if(o2 instanceof ForumItem)
                    forum2 = (ForumItem)o2;
                else if(o2 instanceof ForumsAdapter.ForumRow) {
                    Object innerObj = ((ForumsAdapter.ForumRow)o2).item;
                    if(innerObj != null && innerObj instanceof ForumItem)
                        forum2 = (ForumItem)innerObj;
                }
            }
            if(forum1 == null && forum2 == null)
                return 0;
            if(forum2 == null)
                return -1;
            if(forum1 == null)
                return 1;
            //--- закрепленные вверх
            int forum1Pinned = forum1.getPinOrder();
            int forum2Pinned = forum2.getPinOrder();
            // A positive pin order sorts ahead of zero or a negative one.
            if(forum1Pinned > 0 && forum2Pinned <= 0)
                return -1;
            if(forum2Pinned > 0 && forum1Pinned <= 0)
                return 1;
            // Two items that both have order 0 are ordered by title, case-sensitively as
            // String.compareTo does.
            if(forum1Pinned == 0 && forum2Pinned == 0)
                return forum1.getTitle().compareTo(forum2.getTitle());
            // The pairs left here are both positive or both non-positive but not both zero, and
            // the higher order comes first: orders 5 and 2 give 2 - 5 = -3, so the item with 5
            // goes first.
            return forum2Pinned - forum1Pinned;
        }

    };

    /**
     * Rebuilds the list through BaseActivity.runInFragment. With needNotifyAdapter false, as from
     * initViews before the adapter is created, items is simply replaced. With true, items is
     * replaced and notified only when an adapter exists, and then the scroll position is restored
     * or, once, the list jumps to the first forum with important unread.
     */
    private void reloadForums(boolean needNotifyAdapter) {
        BaseActivity.runInFragment(ForumsFragment.this, new Runnable() {
            @Override
            public void run() {
                //--- сохраним позицию скроллинга
                int firstVisiblePosition;
                int topOffset;
                // Position and pixel offset of the first visible row are saved before the data
                // changes, so scrollTo can put the same row back at the same height; -1 means
                // nothing was laid out and no restore happens. Example: row 7 drawn 12 pixels
                // above the padded top gives position 7 and offset -12.
                View firstChild = (listView != null) ? listView.getChildAt(0) : null;
                if(firstChild != null){
                    firstVisiblePosition = listView.getFirstVisiblePosition();
                    topOffset = firstChild.getTop() - listView.getPaddingTop();
                }else{
                    firstVisiblePosition = -1;
                    topOffset = 0;
                }

                //--- собственно грузим модель
                boolean localTestMode = SystemUtils.isTestMode();
                boolean noIniEditMode = (!localTestMode);
                // The set drops entries that are equal across the sources, so a channel that is
                // both owned and subscribed appears once; the order is arbitrary until the sort.
                HashSet<Object> allChannels = new HashSet<Object>();
                if(localTestMode){
                    ArrayList<ForumItem> fakeChannels = SessionManager.getTestChannels();
                    if(fakeChannels != null)
                        allChannels.addAll(fakeChannels);
                }else{
                    HashSet<ElementCodec> ownChannels = ForumPinning.ownChannels;
                    if(ownChannels != null)
                        allChannels.addAll(ownChannels);

                    //--- добавим и форумы, на которые подписаны
                    ForumSubscription.reload();
                    HashMap<ElementCodec, ForumSubscription.Subscription> externalForums = ForumSubscription.subscriptions;
                    if(externalForums != null){
                        // When the subscription map exists but is empty,
                        // AppSettings.defaultChannels is added in its place; a null map adds
                        // neither.
                        allChannels.addAll((externalForums.size() > 0) ? ForumSubscription.subscriptions.keySet() : AppSettings.defaultChannels);
                    }

                    ElementCodec uSelf = UserSession.getOwnUser();
                    if(uSelf != null){
                        // Membership entries are filtered in place: only types 1, 4 and 10 are
                        // kept, each type 10 entry is replaced by the type 4 channel with the same
                        // id, and excluded entries are dropped. Example: memberships of types 1, 7
                        // and 10 with id 5 leave the type 1 entry plus a new type 4 element with
                        // id 5.
                        HashSet<ElementCodec> additionalForums = uSelf.getMemberships().getEntities();
                        Iterator<ElementCodec> it = additionalForums.iterator();

                        //--- допустимые типы сущностей
                        List<Integer> acceptedTypesList = new ArrayList<Integer>(Arrays.asList(new Integer[]{1, 4, 10}));
                        while(it.hasNext()){
                            ElementCodec wrapper = it.next();
                            boolean shouldRemove = (wrapper == null || !acceptedTypesList.contains(wrapper.getType()));
                            if(!shouldRemove){
                                if(wrapper.getType() == 10){
                                    //--- вместо сущности типа 10 добавляется ее канал
                                    allChannels.add(ChannelElementFactory.create(wrapper.getId(), 4));
                                    shouldRemove = true;
                                }else if(ElementCodec.isExcluded(wrapper))
                                    shouldRemove = true;
                            }
                            if(shouldRemove)
                                it.remove();
                        }
                        allChannels.addAll(additionalForums);
                    }
                }

                ArrayList<Object> listSource = new ArrayList<Object>();
                listSource.addAll(allChannels);

                //--- установим сортировки
                Comparator sorter = null;
                // Outside test mode ForumSorter normalizes the list before it is sorted.
                if(noIniEditMode){
                    ForumSorter.normalize(listSource);
                    if(sortingMode == 1)
                        sorter = new ForumSorter.ForumSortByName();
                    else
                        sorter = new ForumOrderComparator();
                }else
                    sorter = new ForumPinComparator();
                Collections.sort(listSource, sorter);

                // The empty-state views follow the freshly built list even when items itself is
                // not replaced.
                updateEmptyView(listSource);

                // Every item is wrapped in a ForumRow with a null second argument, so after a
                // reload items holds rows only.
                ArrayList<Object> rooms = new ArrayList<Object>();
                for(int i = 0; i < listSource.size(); i++)
                    rooms.add(new ForumsAdapter.ForumRow(listSource.get(i), null));
                
                if(needNotifyAdapter){
                    if (adapter != null) {
                        items.clear();
                        items.addAll(rooms);
                        adapter.notifyDataSetChanged();
                    }

                    //--- восстановим позицию
                    if(scrollToFirstUnread){
                        // The jump to the first unread happens once and the flag is cleared, so
                        // later reloads restore the saved scroll position instead.
                        scrollToFirstUnread = false;
                        scrollToFirstForumWithImportantUnread();
                    }else if(firstVisiblePosition >= 0){
                        scrollTo(firstVisiblePosition, topOffset);
                    }
                }else {
                    // items is replaced without notifying any adapter.
                    items.clear();
                    items.addAll(rooms);
                }
            }
        });
    }


    /**
     * A null or empty source hides the list and shows the no-forums layout, otherwise the reverse;
     * a view that is still null is skipped.
     */
    private void updateEmptyView(ArrayList<?> source){
        boolean visible = ((source == null || source.size() == 0));

        if(listView != null)
            listView.setVisibility((visible) ? View.GONE : View.VISIBLE);
        if(noForumsLayout != null)
            noForumsLayout.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

	private static final String ARG_TAB_NAME_KEY = "tab_name";
	private static final String ARG_NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS_KEY = "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS";
	/**
	 * Set from the arguments or the saved state; consumed and cleared by the next reloadForums
	 * that notifies the adapter.
	 */
	private boolean scrollToFirstUnread = false;

	/**
	 * Puts the tab name and the scroll flag into the arguments and reads the saved sorting mode at
	 * once; onCreate reads the same setting again.
	 */
	public static ForumsFragment newInstance(String tabName, boolean needToScrollToFirstUnread){
		Bundle args = new Bundle();
		args.putString(ARG_TAB_NAME_KEY, tabName);
		//--- признак хранится как непустая строка
		args.putString(ARG_NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS_KEY, (needToScrollToFirstUnread)?String.valueOf(true):"");
		ForumsFragment fragment = new ForumsFragment();
		fragment.sortingMode = SettingsStore.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Scans items in order and returns the index of the first element with important unread; an
	 * empty list and a list with none both return 0, so scrolling then goes to the top.
	 */
	public int firstImportantUnread(){
		if(items == null || items.size() == 0)
			return 0;
		for(int i = 0; i < items.size(); i++){
			Object obj = items.get(i);
			if(obj == null)
				continue;

            ElementCodec forum = null;
            if(!(obj instanceof ElementCodec)){
                if(!(obj instanceof ForumsAdapter.ForumRow))
                    continue;

                obj = ((ForumsAdapter.ForumRow)obj).item;
                if(obj == null || !(obj instanceof ElementCodec))
                    continue;
                forum = (ElementCodec)obj;
            }else
                forum = (ElementCodec)obj;
            if(forum == null)
                continue;
			if(ForumPinning.getImportantUnreadCount(forum) > 0)
				return i;
		}

		return 0;
	}

    /**
     * Runs once per inflated view. It loads items without notification and creates the adapter on
     * items with the row-tap and menu-tap handlers. It then styles the empty-state views and the
     * list, reads the tab name and scroll flag from the saved state or arguments, and reports the
     * create event.
     */
    public void initViews(View view, Bundle savedInstanceState){
        if(viewCreated)
            return;
        if(view == null)
            return;

        reloadForums(false);
        adapter = new ForumsAdapter((BaseActivity)getActivity(), items, new OnClickListener(){
            @Override
            public void onClick(View v){
                openChannel(v);
            }
        }, new OnClickListener(){
            @Override
            public void onClick(View v){
                //--- кнопка меню канала
                if(v == null || v.getTag() == null)
                    return;
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(v.getTag().toString());
                int entityId = tokenizer.nextInt(";", -1);
                int entityType = tokenizer.nextInt(";", -1);
                // Both parts of the id;type tag must be positive, a stricter test than the
                // zero-or-more accepted by openChannel.
                if(entityId > 0 && entityType > 0){
                    ElementCodec forum = findForum(entityId, entityType);
                    if(forum == null)
                        return;
                    if(forum.getType() == 4){
                        //--- join/leave come from the server: the menu opens on message 154
                        PositionChangeTask task = PositionChangeTask.getInstance();
                        // The forum and a higher version are set together under the task's lock
                        // before a new thread starts, so a thread that read an older version posts
                        // nothing when it finishes.
                        synchronized(task){ task.forum = forum; task.version++; }
                        new Thread(task).start();
                    }else
                    showForumMenu(v, forum, false, null, false);
                }
            }
        }, this);

        ((RelativeLayout)view.findViewById(R.id.forumsListBgLayout)).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                Toast.makeText(getActivity(), "bg clicked", Toast.LENGTH_LONG).show();
            }
        });

        noForumsLayout = (RelativeLayout)view.findViewById(R.id.forumsNoForumsLayout);
        noForumsLayout.setVisibility(View.GONE);
        LinearLayout captionLayout = (LinearLayout)view.findViewById(R.id.forumsNoForumsCaptionViewLayout);
        TextView captionView = (TextView)view.findViewById(R.id.forumsNoForumsCaptionView);
        float fontScale = ScreenUtils.getTextScale();
        ViewUtils.applyFont(captionView, getMainActivity());
        ViewUtils.setTextScale(captionView, fontScale);
        // Caption padding on every side equals the caption's text size in pixels after scaling.
        int captionPadding = (int)captionView.getTextSize();
        captionLayout.setPadding(captionPadding, captionPadding, captionPadding, captionPadding);
        captionLayout.setBackground(null);

        LinearLayout addForumLayout = (LinearLayout)view.findViewById(R.id.forumsNoForumsAddForumLayout);
        TextView addForumText = (TextView)view.findViewById(R.id.forumsNoForumsAddForumText);
        ViewUtils.applyFont(addForumText, getMainActivity());
        ViewUtils.setTextScale(addForumText, fontScale);
        addForumText.setIncludeFontPadding(false);
        // Example: a text size of 32 pixels gives 16 pixels above and below and 32 at each side.
        int verticalPadding = (int)(addForumText.getTextSize() * 0.5F);
        int horizontalPadding = verticalPadding * 2;
        addForumLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        OnClickListener addForumListener = new OnClickListener(){
            @Override
            public void onClick(View v){
                openAddForum();
            }
        };
        // The layout and its text share one listener, so a tap on either opens the add-forum
        // screen.
        addForumLayout.setOnClickListener(addForumListener);
        addForumText.setOnClickListener(addForumListener);

        listView = (ListView)view.findViewById(R.id.forumsListView);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setScrollbarFadingEnabled(false);
        listView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        // The list draws no dividers and keeps its scrollbar visible, and transcript mode is off
        // so new data does not pull it to the bottom.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        ListStyler.apply(listView, getMainActivity(), true);
        listView.setAdapter(adapter);

        LinearLayout topHeader = (LinearLayout)view.findViewById(R.id.forumsListTopHeader);
        if(topHeader != null)
            topHeader.setOnClickListener(this);
        topHeader.setVisibility(View.GONE);

        Bundle args = getBundleOrArgs(savedInstanceState);
        if(args != null){
            // The flag is true for any non-empty stored string, matching the true-or-empty
            // encoding written by newInstance.
            scrollToFirstUnread = (BundleUtils.getString(args, ARG_NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS_KEY, "").length() > 0);
            tabName = BundleUtils.getString(args, ARG_TAB_NAME_KEY, "");
        }
        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "forumsActivity_create");
        viewCreated = true;
    }

    /**
     * Only the top header is handled; it calls openForum with id -1 and type 0.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.forumsListTopHeader){
            boolean openInCurrent = true;
            ContactsMainMenuActivity main = (ContactsMainMenuActivity)getActivity();
            main.openForum(-1, 0, openInCurrent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * Scrolls with zero offset, so the chosen row is placed at the top of the list.
	 */
	public void scrollToFirstForumWithImportantUnread(){
        Logger.debug("FA", "scrollToFirstForumWithImportantUnread");
		int pos = firstImportantUnread();
        Logger.debug("FA", "scrollToFirstForumWithImportantUnread pos="+pos);
		scrollTo(pos, 0);
	}

	public boolean isCustomSorting(){
		return sortingMode == 1;
	}

	/**
	 * Ignored in test mode. A real change is saved to SettingsStore and items is re-sorted in
	 * place with the comparator for the new mode; setting the mode it already has does nothing.
	 */
	public void setCustomSorting(boolean customSorting){
		if(SystemUtils.isTestMode())
			return;
		int oldSortingMode = sortingMode;
		sortingMode = (customSorting)?1:0;
		if(sortingMode != oldSortingMode){
			SettingsStore.putInt("forums_list", "forums_sorting_mode_ini_value", sortingMode, true);
			updateEmptyView(items);
			BaseActivity.runInFragment(this, new Runnable(){
				@Override
				public void run(){
					// The same normalize-then-sort sequence as in reloadForums, applied to the
					// current items without reloading them.
					ForumSorter.normalize(items);
					Comparator sorter;
					if(sortingMode == 1)
						sorter = new ForumSorter.ForumSortByName();
					else
						sorter = new ForumOrderComparator();
					Collections.sort(items, sorter);
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public String getScreenName() {
		return screenName();
	}

	public static String screenName(){
		return "main:forums";
	}

    /**
     * Only the tab name is written, so a bundle filled here restores the tab name and nothing
     * else.
     */
    @Override
    public void saveFragmentState(Bundle outState){
        if(outState == null)
            return;
        try{
            BundleUtils.putString(outState, ARG_TAB_NAME_KEY, StringUtils.orDefault(tabName, ""));
        }catch(Exception e){
        }
    }

    /**
     * Each key is applied only when the bundle holds it, so a missing key keeps the current field
     * value.
     */
    @Override
    protected void onRestoreViewState(Bundle savedState){
        super.onRestoreViewState(savedState);
        if(savedState == null)
            return;
        BundleUtils.BundleValue scrollValue = BundleUtils.getValue(savedState, ARG_NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS_KEY, (scrollToFirstUnread)?String.valueOf(true):"");
        if(scrollValue != null && scrollValue.found)
            scrollToFirstUnread = (scrollValue.value.length() > 0);
        BundleUtils.BundleValue tabValue = BundleUtils.getValue(savedState, ARG_TAB_NAME_KEY, tabName);
        if(tabValue != null && tabValue.found)
            tabName = tabValue.value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Read again here so a fragment created without newInstance still uses the saved mode.
        sortingMode = SettingsStore.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
    }

    /**
     * A retained root view is reused and only reset; otherwise a new layout is inflated,
     * viewCreated is cleared and initViews runs on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        if(getRootView() == null){
            View view = inflater.inflate(R.layout.activity_forums_list, container, false);
            viewCreated = false;
            setRootView(view);
            initViews(view, savedInstanceState);
        }else
            resetView();
        return getRootView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        Logger.trace("FA.onActivityCreated<", Logger.trace("FA.onActivityCreated>", 0L));
    }

    @Override
    public void onStart(){
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "forumsActivity_start");
    }

    @Override
    public void onResume(){
        super.onResume();
        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "forumsActivity_resume");
        // Every resume rebuilds the list and notifies the adapter.
        reloadForums(true);
        // In test mode the session is refreshed and the keys of the listed channels go to
        // ChannelTracker: getKey for a ForumItem, getMinitel for an element, and entries without a
        // key are skipped.
        if(SystemUtils.isTestMode()){
            SessionManager.refresh(true);
            //--- ключи каналов текущего списка
            ArrayList<String> channelKeys = new ArrayList<String>();
            for(int i = 0; i < items.size(); i++){
                Object obj = items.get(i);
                String key = null;
                if(obj != null){
                    if(obj instanceof ForumsAdapter.ForumRow)
                        obj = ((ForumsAdapter.ForumRow)obj).item;
                    if(obj instanceof ForumItem)
                        key = ((ForumItem)obj).getKey();
                    else if(obj instanceof ElementCodec)
                        key = ((ElementCodec)obj).getMinitel();
                }
                if(key != null)
                    channelKeys.add(key);
            }
            ChannelTracker.track(channelKeys);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Single shared runnable fed by the menu-button handler: forum and version are written under
     * the instance lock. Each run asks the server which join and leave actions exist, then posts
     * message 154 unless a newer tap has raised version in the meantime.
     */
    private static class PositionChangeTask implements Runnable {
        private static PositionChangeTask instance;
        public ElementCodec forum;
        /**
         * Raised by one on each type 4 menu tap and compared against the copy taken at the start
         * of run.
         */
        public int version = 0;

        public static PositionChangeTask getInstance() {
            if (instance == null)
                instance = new PositionChangeTask();
            return instance;
        }

        @Override
        public void run() {
            int tVersion = 0;
            boolean hasChannelLeave = false;
            boolean hasChannelJoin = false;
            String actionText = null;

            ElementCodec channel = null;
            // forum and version are copied together under the lock, so one run always works on a
            // single consistent tap.
            if (instance != null) {
                synchronized (instance) {
                    tVersion = instance.version;
                    channel = instance.forum;
                }
            }
            if (channel == null)
                return;

            //--- узнаем возможно ли вообще это действие
            String url = ApiUrls.prepareUrl(ApiUrls.getEntityActionsUrl().replace("__MINITEL__", channel.getMinitel()));
            // An empty prepared URL ends the run with nothing posted, so no menu opens for that
            // tap.
            if (StringUtils.isEmpty(url))
                return;


            // Network and reading errors are swallowed here, and a non-200 code or an empty body
            // only logs. In each of these cases the result is still posted with both flags false
            // and no text, so the menu opens without a join or leave entry.
            try {
                URL u = new URL(url);

                HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
                ConnectionUtils.configure(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);

                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Logger.warn("FA", String.format("GetChangePositionInEntityAsyncTask>responseCode not ok=%d url=%s", responseCode, url));
                    Logger.closeConnection(urlConnection);
                } else {
                    InputStream is = urlConnection.getInputStream();
                    String response = StringUtils.readStream(is);
                    if (response == null || response.length() == 0) {
                        Logger.warn("FA", String.format("GetChangePositionInEntityAsyncTask>no response, url=%s", url));
                        Logger.closeConnection(urlConnection);
                    } else {
                        String leaveText = null;
                        try {
                            // Only the actions object is consulted; a body without it leaves both
                            // flags false and the text null.
                            JSONObject responseObj = JsonUtils.parse(response);
                            JSONObject actions = (responseObj != null) ? JsonUtils.getObject(responseObj, "actions", null) : null;
                            if (actions != null) {
                                String leave = JsonUtils.getString(actions, "leave", null);
                                if (leave != null && leave.length() > 0) {
                                    hasChannelLeave = true;
                                    leaveText = leave;
                                }

                                // Without a non-empty join the text becomes the leave text, or
                                // null when neither is present. Example: leave set to a label and
                                // join empty give hasLeave true, hasJoin false and that label as
                                // the text.
                                String join = JsonUtils.getString(actions, "join", null);
                                if (join != null && join.length() > 0) {
                                    //--- при возможности вступления выставляются оба признака
                                    hasChannelLeave = true;
                                    hasChannelJoin = true;
                                    actionText = join;
                                } else
                                    actionText = leaveText;
                            }
                        } catch (Exception e) {
                            // A parse failure keeps whatever leave text had already been read.
                            actionText = leaveText;
                            Logger.logException(e);
                            Logger.warn("FA", String.format("GetChangePositionInEntityAsyncTask parseResponse response=%s e=%s", StringUtils.orDefault(response, "(empty)"), e.getMessage()));
                        }
                    }
                }
            } catch (Exception e) {
            }

            if (instance == null)
                return;

            // The version check and the post happen under the lock, so a tap cannot raise version
            // between them.
            synchronized (instance) {
                if (tVersion < instance.version)
                    return;
                //--- собственно показываем меню канала
                EventBus.post(154, 0, 0, new PositionChangeResult(channel, hasChannelLeave, actionText, hasChannelJoin));
            }
        }
    }

    /**
     * Payload of message 154, read by handleMessage and passed on to showForumMenu.
     */
    public static class PositionChangeResult {
        public ElementCodec forum;
        public boolean hasLeave;
        public String text;
        public boolean hasJoin;

        public PositionChangeResult(ElementCodec forum, boolean hasLeave, String text, boolean hasJoin){
            this.forum = forum;
            this.hasLeave = hasLeave;
            this.text = text;
            this.hasJoin = hasJoin;
        }
    }

    /**
     * Sends one join or subscribe request for forum and reports through message 155. onPreExecute
     * clears result and error, and doInBackground builds and sends the GET. onPostExecute posts an
     * EntryActionResult whose message is error, which holds success notices as well as failures.
     */
    public class EntryActionTask extends ActivityTask {
        private ElementCodec forum;
        private boolean join;
        private boolean subscribe;
        private boolean result;
        private String error;

        public EntryActionTask(final ElementCodec forum, final boolean join, final boolean subscribe){
            super();
            this.forum = forum;
            this.join = join;
            this.subscribe = subscribe;
        }

        /**
         * Sets result from the result key and maps the notice to a user message stored in error,
         * success notices included. Matching is case-insensitive because the notice is lower-cased
         * first. A known notice returns with result as sent; a missing or unknown notice forces
         * result to false and logs the response. A body that does not parse into an object leaves
         * error null, so no toast follows.
         */
        private void parseResponse(final String response){
            try{
                JSONObject responseObj = JsonUtils.parse(response);
                if(responseObj != null){
                    result = JsonUtils.getBoolean(responseObj, "result", false);
                    String noticeStr = JsonUtils.getString(responseObj, "notice", null);
                    if(StringUtils.isEmpty(noticeStr)){
                        error = "Неизвестный формат ответа";
                    }else{
                        String resultStrLC = noticeStr.toLowerCase();
                        boolean isKnownResultStr = true;

                        if(resultStrLC.equals("already member"))
                            error = "Вы уже там состоите";
                        else if(resultStrLC.equals("request already sent"))
                            error = "Запрос уже отправлен на рассмотрение";
                        else if(resultStrLC.equals("request sent"))
                            error = "Запрос успешно отправлен";
                        else if(resultStrLC.equals("joined successfully"))
                            error = "Вступление прошло успешно";
                        else if(resultStrLC.equals("left successfully"))
                            error = "Выход прошел успешно";
                        else if(resultStrLC.equals("subscribed successfully"))
                            error = "Подписка на канал прошла успешно";
                        else if(resultStrLC.equals("unsubscribed successfully"))
                            error = "Отписка от канала прошла успешно";
                        else if(resultStrLC.equals("user not found"))
                            error = "Пользователь не найден";
                        else if(resultStrLC.equals("group not found"))
                            error = "Группа не найдена";
                        else if(resultStrLC.equals("parent group not found"))
                            error = "Родительская группа не найдена";
                        else if(resultStrLC.equals("group invitation required"))
                            error = "Необходимо приглашение в группу";
                        else if(resultStrLC.equals("parent group invitation required"))
                            error = "Необходимо приглашение в родительскую группу";
                        else if(resultStrLC.equals("event not found"))
                            error = "Мероприятие не найдено";
                        else if(resultStrLC.equals("channel not found"))
                            error = "Канал не найден";
                        else if(resultStrLC.equals("access denied"))
                            error = "Действие запрещено";
                        else{
                            isKnownResultStr = false;
                            error = "Неизвестный типа ответа от сервера";
                        }
                        if(isKnownResultStr)
                            return;
                    }
                }
                //--- ответ неизвестного формата
                result = false;
                Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask parseResponse unknownFormatResponse=%s", StringUtils.orDefault(response, "(empty)")));
            }catch(Exception e){
                Logger.logException(e);
                Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask parseResponse response=%s e=%s", StringUtils.orDefault(response, "(empty)"), e.getMessage()));
            }
        }

        @Override
        protected Void doInBackground(Void... v){
            if(forum == null)
                return null;
            // Placeholders are filled with the forum's getMinitel value and with 1 or 0 for each
            // flag: join true and subscribe false give __JOIN_VALUE__ 1 and __SUBSCRIBE_VALUE__ 0.
            String url = ApiUrls.getEntityEntryUrl().replace("__MINITEL__", forum.getMinitel())
                    .replace("__JOIN_VALUE__", (join)?"1":"0")
                    .replace("__SUBSCRIBE_VALUE__", (subscribe)?"1":"0");

            url = ApiUrls.prepareUrl(url);
            if(StringUtils.isEmpty(url))
                return null;

            try{
                URL u = new URL(url);

                HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
                ConnectionUtils.configure(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);

                int responseCode = urlConnection.getResponseCode();
                // A non-200 code, and below an empty body, stop here with result still false and
                // error still null, so the following 155 message shows no toast.
                if(responseCode != HttpURLConnection.HTTP_OK){
                    Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask>responseCode not ok=%d url=%s", responseCode, url));
                    Logger.closeConnection(urlConnection);
                    return null;
                }

                InputStream is = urlConnection.getInputStream();
                String response = StringUtils.readStream(is);
                if(response == null || response.length() == 0){
                    Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask>no response, url=%s", url));
                    Logger.closeConnection(urlConnection);
                    return null;
                }

                parseResponse(response);
                return null;
            }catch(Exception e){

            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            result = false;
            error = null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // this.result is needed because the parameter named result hides the field.
            EventBus.post(155, 0, 0, new EntryActionResult(forum, this.result, error));
        }

    }

    /**
     * Payload of message 155; handleMessage shows message as a toast when both it and forum are
     * present.
     */
    public static class EntryActionResult {
        public ElementCodec forum;
        public boolean success;
        public String message;

        public EntryActionResult(ElementCodec forum, boolean success, String message){
            this.forum = forum;
            this.success = success;
            this.message = message;
        }
    }
}
