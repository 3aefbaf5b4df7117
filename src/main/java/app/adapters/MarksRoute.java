/*
 * Backs a ViewPager2 tab screen whose pages are named by string keys in the tabs list; a key's
 * index in that list is its page position. createFragment builds the page for a key from the
 * MarksArgs whose tabTag matches it, or from default arguments. It passes most values to the
 * fragment as strings in a Bundle and records the page in created. Item ids come from the key's
 * hash, so a page keeps its id when tabs are reordered, and findFragment uses these ids to find
 * the page the pager has added. createTabView builds the matching tab header views.
 */
package app.adapters;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.badge.Logger;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import app.contacts.ElementInfoFragment;
import app.contacts.FilesListFragment;
import app.contacts.ForumFragment;
import app.contacts.OneElementMessagesFragment;
import app.contacts.OtherUserInfoFragment;
import app.contacts.OtherUserMarksFragment;
import app.contacts.OtherUserMarksFragment2;
import app.contacts.OtherUserPublicFilesFragment;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The pages of a user's or an element's tab screen (messages, feed, public files, marks, info),
 * each built from its tab's arguments (MarksArgs), and the views of their tabs.
 */
public class MarksRoute extends FragmentStateAdapter {
  /** The arguments of one tab page. */
  public static class MarksArgs {
    public boolean fromPush;
    public String elementKey = "";
    public String startAction = "";
    public String tabTag = "";
    public String messagesSearchString = "";
    public boolean needToScrollTypeMsg;
    /**
     * -1 means there is no message to scroll to. createFragment passes a scroll target only when
     * one of the two is above 0.
     */
    public int scrollToSerId = -1;
    public int scrollToNumId = -1;
    public boolean scrollToMsgFromMark;
    public int msgSerId = -1;
    public int msgNumId = -1;
    public int rootSerId = -1;
    public int rootNumId = -1;
    public String forumSearchString = "";
    public String tryOpenReminder = "";
    public String searchString = "";
    public int folderId = -1;
    public int startMarkIncrementId = -1;
    public int startMarkSerId = -1;
    public int startMarkNumId = -1;
    /**
     * Handed to OtherUserPublicFilesFragment.newInstance together with the arguments.
     */
    public int publicFilesMode = -1;
    public ElementCodec publicFilesElement;
    public String startUrl;
    public String currentUrl;
    public String topParentUrl;

    public MarksArgs() {
    }

    public MarksArgs(boolean fromPush, String elementKey, String startAction, String tryOpenReminder, String searchString,
        int folderId, int msgSerId, int msgNumId, int rootSerId, int rootNumId, String forumSearchString) {
      this.fromPush = fromPush;
      this.elementKey = elementKey;
      this.startAction = startAction;
      this.tryOpenReminder = tryOpenReminder;
      this.searchString = searchString;
      this.folderId = folderId;
      this.msgSerId = msgSerId;
      this.msgNumId = msgNumId;
      this.rootSerId = rootSerId;
      this.rootNumId = rootNumId;
      this.forumSearchString = forumSearchString;
    }
  }

  private final FragmentManager fragmentManager;
  private final BaseActivity activity;
  private final boolean isUser;
  private final boolean hasPublicFiles;
  private boolean hasFeed;
  private final boolean notRestricted;
  /**
   * Tab arguments by slot number; lookups go by tabTag, not by slot.
   */
  private final HashMap<Integer, MarksArgs> tabArgs;
  private ArrayList<String> tabs;
  /**
   * The last fragment built for each key. findFragment uses it when the fragment manager has no
   * page under the pager's tag.
   */
  private final HashMap<String, Fragment> created = new HashMap<String, Fragment>();
  public int tabHeight;

  public MarksRoute(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity, boolean isUser,
      boolean hasPublicFiles, boolean hasFeed, boolean notRestricted, HashMap<Integer, MarksArgs> tabArgs,
      ArrayList<String> tabKeys) {
    super(fragmentManager, lifecycle);
    this.fragmentManager = fragmentManager;
    this.activity = activity;
    this.isUser = isUser;
    this.hasPublicFiles = hasPublicFiles;
    this.hasFeed = hasFeed;
    this.notRestricted = notRestricted;
    this.tabArgs = tabArgs != null ? tabArgs : new HashMap<Integer, MarksArgs>();
    this.tabs = tabKeys != null ? tabKeys : new ArrayList<String>();
    // 48 dp converted to pixels, the height given to every tab view.
    this.tabHeight = ViewUtils.dpToPx(48f, activity);
  }

  private String keyAt(int position) {
    // An out-of-range position gives null. createFragment and findFragment treat that as no page,
    // and getItemId uses the position itself instead.
    return position >= 0 && position < tabs.size() ? tabs.get(position) : null;
  }

  private MarksArgs argsFor(String key) {
    // The first matching entry in the map's iteration order wins. A key with no entry gets fresh
    // default MarksArgs carrying that key, and these are not stored in tabArgs.
    for (MarksArgs args : tabArgs.values())
      if (args != null && key.equals(args.tabTag))
        return args;
    MarksArgs args = new MarksArgs();
    args.tabTag = key;
    return args;
  }

  /** Puts a tab's arguments in place of the ones of the same tab. */
  public void addTabArgs(MarksArgs args) {
    if (args == null)
      return;
    // Iterates over a copy of the slots, and the first slot whose args have the same tabTag is
    // replaced. args.tabTag must not be null.
    for (Integer slot : new ArrayList<Integer>(tabArgs.keySet()))
      if (tabArgs.get(slot) != null && args.tabTag.equals(tabArgs.get(slot).tabTag)) {
        tabArgs.put(slot, args);
        return;
      }
    // A new tab gets slot size + 100, e.g. 100 for an empty map and 102 for a map of two.
    tabArgs.put(tabArgs.size() + 100, args);
  }

  @Override
  public Fragment createFragment(int position) {
    String key = keyAt(position);
    if (key == null)
      return null;
    MarksArgs args = argsFor(key);
    Fragment fragment;
    Bundle bundle = new Bundle();
    // Every page that receives this Bundle gets the element key and the push flag, with all values
    // as strings, e.g. "true" for fromPush.
    bundle.putString("bundle_param_element", args.elementKey);
    bundle.putString("bundle_param_from_push", String.valueOf(args.fromPush));
    if (key.equals("messages_tab")) {
      // The messages page is FilesListFragment for a user and OneElementMessagesFragment for other
      // elements.
      fragment = isUser ? new FilesListFragment() : new OneElementMessagesFragment();
      bundle.putString("messages_start_search_string", args.messagesSearchString);
      bundle.putString("need_to_scroll_type_msg", String.valueOf(args.needToScrollTypeMsg));
      // ElementCodec.encode joins the two ids into one string; with both ids at -1, nothing is
      // put.
      if (args.scrollToSerId > 0 || args.scrollToNumId > 0)
        bundle.putString("msg_to_scroll_to_on_start", ElementCodec.encode(args.scrollToSerId, args.scrollToNumId));
      bundle.putString("scroll_to_msg_from_mark", String.valueOf(args.scrollToMsgFromMark));
    } else if (key.equals("feed_tab")) {
      fragment = new ForumFragment();
      bundle.putString("forum_msg_ser_id", String.valueOf(args.msgSerId));
      bundle.putString("forum_msg_num_id", String.valueOf(args.msgNumId));
      bundle.putString("forum_msg_root_ser_id", String.valueOf(args.rootSerId));
      bundle.putString("forum_msg_root_num_id", String.valueOf(args.rootNumId));
      bundle.putString("forums_start_search_string", args.forumSearchString);
      bundle.putString("scroll_to_msg_from_corresponding_mark", String.valueOf(args.scrollToMsgFromMark));
    } else if (key.equals("public_files_tab")) {
      // The public files and marks pages get their arguments through newInstance instead of the
      // Bundle built above, which they never receive.
      return remember(key, OtherUserPublicFilesFragment.newInstance(args, args.publicFilesMode));
    } else if (key.equals("marks_tab")) {
      return remember(key, isUser ? OtherUserMarksFragment2.newInstance(args) : OtherUserMarksFragment.newInstance(args));
    } else if (key.equals("info_tab")) {
      fragment = isUser ? new OtherUserInfoFragment() : new ElementInfoFragment();
    } else {
      // An unknown key logs a warning and yields no page.
      Logger.warn("MarksRoute", "no page for tab " + key);
      return null;
    }
    fragment.setArguments(bundle);
    return remember(key, fragment);
  }

  private Fragment remember(String key, Fragment fragment) {
    created.put(key, fragment);
    return fragment;
  }

  /** The page shown at the position, or null when it does not exist yet. */
  public Fragment findFragment(int position) {
    String key = keyAt(position);
    if (key == null)
      return null;
    // The fragment manager is searched first, under "f" plus the item id, the tag
    // FragmentStateAdapter gives its pages. The created map is the fallback, and it counts only
    // when its fragment is added.
    Fragment fragment = fragmentManager.findFragmentByTag("f" + getItemId(position));
    if (fragment == null) {
      fragment = created.get(key);
      if (fragment != null && !fragment.isAdded())
        fragment = null;
    }
    return fragment;
  }

  @Override
  public int getItemCount() {
    return tabs.size();
  }

  @Override
  public long getItemId(int position) {
    String key = keyAt(position);
    // Masking with 0x7fffffffL clears the sign bit, so the id is never negative: a hashCode of -1
    // gives 2147483647.
    return key == null ? position : key.hashCode() & 0x7fffffffL;
  }

  @Override
  public boolean containsItem(long itemId) {
    // With custom item ids, the pager asks whether an id still belongs to a tab; this answers by
    // comparing the id with each current tab's id.
    for (int i = 0; i < tabs.size(); i++)
      if (getItemId(i) == itemId)
        return true;
    return false;
  }

  /** The view of one tab: its icon, an unread count and an alarm mark; a tab not shown is gone. */
  public View createTabView(String key, boolean otherUser, boolean visible) {
    View view = BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, null, false);
    ImageView icon = view.findViewById(R.id.tabWithNumberIndicatorImg);
    String name;
    // Keys other than the four named ones, including "info_tab", get the info icon.
    if ("messages_tab".equals(key))
      name = "vmg_new_messages";
    else if ("feed_tab".equals(key))
      name = "vmg_forums_white";
    else if ("public_files_tab".equals(key))
      name = otherUser ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
    else if ("marks_tab".equals(key))
      name = "vmg_tabs_flag";
    else
      name = "vmg_tabs_info";
    // The drawable is looked up by name through ResourceUtils with the "@drawable;" prefix.
    icon.setImageDrawable(ResourceUtils.getDrawable("@drawable;" + name));
    view.setContentDescription(key);
    // WRAP_CONTENT width, and the tabHeight computed in the constructor.
    view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, tabHeight));
    // A hidden tab is GONE and takes no space.
    view.setVisibility(visible ? View.VISIBLE : View.GONE);
    return view;
  }

  public void setHasFeed(boolean hasFeed) {
    this.hasFeed = hasFeed;
  }

  public void setTabs(ArrayList<String> tabKeys) {
    // A null list keeps the current tabs. The pager learns of a new list only after a notify call
    // such as notifyDataChanged.
    if (tabKeys != null)
      tabs = tabKeys;
  }

  public void notifyDataChanged() {
    notifyDataSetChanged();
  }

  /** The tabs were rebuilt after a change of the element (feed added or removed). */
  public void onLoaded() {
    // Only logs the current tab keys and flags; nothing is rebuilt here.
    Logger.debug("MarksRoute", "tabs " + tabs + " feed=" + hasFeed + " files=" + hasPublicFiles + " open=" + notRestricted);
  }
}
