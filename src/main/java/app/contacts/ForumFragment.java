/*
 * Shows a channel feed for the element taken from the arguments or saved state, optionally
 * narrowed to one thread (rootNumId) or to a search. onResume and channel-change messages call
 * load, which numbers each request, fetches posts on a worker thread and passes them to show only
 * if no newer request has started. show rebuilds the list, links each post to its parent, then
 * selects the post given by serId and numId or else the last one. Seen posts are marked through
 * the delayed markRead runnable, which onUserActivity reschedules and onPause cancels; onClick
 * builds the per-post menu, and openMessage starts the post screen with the element and post ids.
 */
package app.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.adapters.ForumMessage;
import app.adapters.ForumMessageAdapter;
import app.badge.ApiUrls;
import app.badge.BundleUtils;
import app.badge.ContextMenu;
import app.badge.Logger;
import app.core.ElementId;
import app.elements.ChannelElementFactory;
import app.session.UserSession;
import app.storage.DataSync;
import app.text.StringUtils;
import elements.ElementCodec;
import forums.ForumPinning;
import forums.ForumReadMarker;
import ru.talvovan.app_288000054416.AddTalvovanMaterialActivity;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.ForumOneMsgChangesActivity;
import ru.talvovan.app_288000054416.OneForumMessageActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The feed ("Канал") tab of a user's or an element's screen: the channel's posts from the server
 * (GET /api/channel/posts), newest last, unread ones marked until they were seen; a post's menu opens it,
 * edits an own post or shows its change history; "Новое сообщение" writes one (OneForumMessageActivity), and
 * "Добавить материал" posts a material where the user may (AddTalvovanMaterialActivity).
 */
public class ForumFragment extends BaseFragment implements View.OnClickListener {
  /**
   * Posts count as seen only after this pause since the last activity, and each new activity
   * restarts the wait.
   */
  private static final long READ_DELAY_MS = 1500;

  /**
   * -1 until arguments are read.
   */
  private int elementType = -1;
  private int elementId = -1;
  /**
   * serId and numId pick the post to select after loading, rootNumId narrows the request to one
   * thread, and a root id or search makes back return to the whole feed; all four ids are saved
   * with the state and cleared by goBack.
   */
  private int serId;
  private int numId;
  private int rootSerId;
  private int rootNumId;
  private String searchString = "";
  private final ArrayList<ForumMessage> messages = new ArrayList<ForumMessage>();
  private ForumMessageAdapter adapter;
  private ListView listView;
  private View emptyView;
  private View addMaterialBtn;
  private View preloader;
  /**
   * Counts load calls; a result is shown only while its number still equals this, so an older,
   * slower response cannot replace a newer one.
   */
  private int request;
  /**
   * One shared instance, so that removeCallbacks can cancel a pending run.
   */
  private final Runnable markRead = new Runnable() {
    @Override
    public void run() {
      markVisibleRead();
    }
  };

  public int getElementType() {
    return elementType;
  }

  public int getElementId() {
    return elementId;
  }

  public int getSerId() {
    return serId;
  }

  public int getNumId() {
    return numId;
  }

  public int getRootSerId() {
    return rootSerId;
  }

  public int getRootNumId() {
    return rootNumId;
  }

  public ElementCodec getForumElement() {
    // Built from elementId and elementType on every call.
    return ChannelElementFactory.create(elementId, elementType);
  }

  /** The text of the feed's post ref (kind = ser, id = num), or null when the feed does not hold it. */
  public String getTitleFor(ElementId ref) {
    // A null ref is looked up as (-1, -1).
    ForumMessage m = find(ref == null ? -1 : ref.kind, ref == null ? -1 : ref.id);
    return m == null ? null : m.getContent().toString();
  }

  /** Back: a feed opened at one post or with a search returns to the whole feed. */
  public void onBackRequested() {
    // At the whole feed with no search, back does nothing here.
    if (rootSerId > 0 || rootNumId > 0 || searchString.length() > 0)
      goBack();
  }

  /** Shows the whole feed again from its start. */
  public void goBack() {
    // Clearing serId and numId as well means the reload ends on the last post.
    rootSerId = rootNumId = serId = numId = 0;
    searchString = "";
    load();
  }

  /** The user acts on the screen: what the feed shows counts as seen. */
  public void onUserActivity(String what) {
    if (listView != null) {
      // Removing first keeps only one run pending: a burst of activity marks posts read 1500 ms
      // after the last call.
      listView.removeCallbacks(markRead);
      listView.postDelayed(markRead, READ_DELAY_MS);
    }
  }

  @Override
  public void onLoadingChanged(boolean loading) {
    if (preloader != null)
      preloader.setVisibility(loading ? View.VISIBLE : View.GONE);
  }

  @Override
  public String describe() {
    return "ForumFragment " + elementType + ":" + elementId;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The keys match those saveFragmentState writes, so a restored fragment reopens at the same
    // element and post.
    Bundle args = getBundleOrArgs(savedInstanceState);
    if (args != null) {
      ElementId el = ElementCodec.decode(BundleUtils.getString(args, "bundle_param_element", ""));
      elementType = el.kind;
      elementId = el.id;
      serId = BundleUtils.getInt(args, "forum_msg_ser_id", 0);
      numId = BundleUtils.getInt(args, "forum_msg_num_id", 0);
      rootSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", 0);
      rootNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", 0);
      // Ensures searchString is never null, since load and onBackRequested call length on it.
      searchString = StringUtils.orDefault(BundleUtils.getString(args, "forums_start_search_string", ""), "");
    }
    View view = inflater.inflate(R.layout.fragment_forum, container, false);
    setRootView(view);
    listView = (ListView) view.findViewById(R.id.forumFeedListView);
    emptyView = view.findViewById(R.id.forumFeedEmptyText);
    preloader = view.findViewById(R.id.forumFeedPreloader);
    view.findViewById(R.id.forumFeedNewMessageBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openMessage(0, null);
      }
    });
    addMaterialBtn = view.findViewById(R.id.forumFeedAddMaterialBtn);
    addMaterialBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), AddTalvovanMaterialActivity.class);
        intent.putExtra("ELEMENT_TO_POST_CAT_ID", elementType);
        intent.putExtra("ELEMENT_TO_POST_EL_ID", elementId);
        BaseActivity.startActivitySafe(getActivity(), intent, "forum:material");
      }
    });
    View.OnClickListener openUser = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Object tag = v.getTag();
        // A repost opens the reposted element instead of the post's author.
        if (tag instanceof ForumMessage.Repost)
          tag = ((ForumMessage.Repost) tag).getElement();
        if (tag instanceof ElementCodec)
          BaseActivity.openInfo(getActivity(), (ElementCodec) tag);
      }
    };
    View.OnClickListener openPost = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.getTag() instanceof ForumMessage)
          openMessage(1, (ForumMessage) v.getTag());
      }
    };
    adapter = new ForumMessageAdapter(getMainActivity(), messages, openUser, openPost, openPost, null, null, openUser,
        null, null, new ElementId.QuoteGroup(new ArrayList<ElementId>()), new HashMap<ElementId, ElementId.QuoteGroup>(),
        new ForumMessageAdapter.ChangeListener() {
          @Override
          public void onChanged(boolean important) {
            // Any change the adapter reports marks the whole channel read, whether important or
            // not.
            ForumReadMarker.markAllRead(getForumElement());
          }
        }, openPost, null, LinkMovementMethod.getInstance(), this);
    adapter.listView = listView;
    listView.setAdapter(adapter);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Every resume reloads, so posts written on other screens appear on return.
    load();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Cancels a pending mark so that posts are not marked read while the feed is hidden.
    if (listView != null)
      listView.removeCallbacks(markRead);
  }

  @Override
  public void saveFragmentState(Bundle out) {
    BundleUtils.putString(out, "bundle_param_element", ElementCodec.encode(elementType, elementId));
    BundleUtils.putInt(out, "forum_msg_ser_id", serId);
    BundleUtils.putInt(out, "forum_msg_num_id", numId);
    BundleUtils.putInt(out, "forum_msg_root_ser_id", rootSerId);
    BundleUtils.putInt(out, "forum_msg_root_num_id", rootNumId);
  }

  @Override
  public boolean handleMessage(android.os.Message msg) {
    // The base class gets the first chance; a message it consumes never reaches the check below.
    if (super.handleMessage(msg))
      return true;
    // the channel changed elsewhere (a new post, counters)
    if (msg.what == 3 && ElementCodec.matches(msg.obj, getForumElement()) && isResumed())
      load();
    return false;
  }

  /** Fetches the feed on a worker thread; the posts arrive as MSG_FEED_LOADED. */
  private void load() {
    // Incremented before the thread starts, so the closure holds this request's own number.
    final int number = ++request;
    // The element is always sent, the encoded search only when non-empty and the root only when
    // positive; type 4, id 7, no search and root 0 give /api/channel/posts?type=4&id=7.
    final String url = ApiUrls.prepareUrl("/api/channel/posts?type=" + elementType + "&id=" + elementId
        + (searchString.length() > 0 ? "&q=" + android.net.Uri.encode(searchString) : "")
        + (rootNumId > 0 ? "&root=" + rootNumId : ""));
    final ElementCodec channel = getForumElement();
    onLoadingChanged(true);
    new Thread(new Runnable() {
      @Override
      public void run() {
        ArrayList<ForumMessage> posts = new ArrayList<ForumMessage>();
        try {
          // An error mid-loop keeps the posts parsed so far, and that possibly empty list is still
          // shown.
          JSONArray list = DataSync.request(url, null).optJSONArray("posts");
          for (int i = 0; list != null && i < list.length(); i++)
            posts.add(new ForumMessage(channel, list.getJSONObject(i)));
        } catch (Exception e) {
          Logger.warn("ForumFragment", "feed not loaded: " + e);
        }
        final ArrayList<ForumMessage> result = posts;
        BaseActivity.runInFragment(ForumFragment.this, new Runnable() {
          @Override
          public void run() {
            // Results of superseded requests are dropped, and for those the loading indicator
            // stays as the newer request set it.
            if (number == request)
              show(result);
          }
        });
      }
    }).start();
  }

  private void show(ArrayList<?> posts) {
    onLoadingChanged(false);
    messages.clear();
    int day = -1;
    for (Object o : posts) {
      ForumMessage m = (ForumMessage) o;
      // Parents are cleared first and linked only after the whole list is in, so a post can point
      // to one later in the list; a parent outside this load stays null.
      m.parent = null;
      // Integer division by 86400 gives the day: 86399 gives 0 and 86400 gives 1, so only the
      // first post of each day shows a date.
      int d = m.date / 86400;
      m.showDate = d != day;
      day = d;
      messages.add(m);
    }
    for (ForumMessage m : messages)
      m.parent = find(m.parentForumId, m.parentMessageId);
    // The width is taken only once the list has been laid out; before that the adapter keeps its
    // previous value.
    if (listView != null && listView.getWidth() > 0)
      adapter.availableWidth = listView.getWidth();
    adapter.notifyDataSetChanged();
    emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    // Recomputed on each load, since membership can change between loads.
    addMaterialBtn.setVisibility(mayPostMaterial() ? View.VISIBLE : View.GONE);
    ForumMessage target = find(serId, numId);
    if (target != null)
      listView.setSelection(messages.indexOf(target));
    else if (!messages.isEmpty())
      listView.setSelection(messages.size() - 1);
    // Starts the read timer for what was just shown, as a touch would.
    onUserActivity("shown");
  }

  /** The unread posts on display are marked read, and the channel with them. */
  private void markVisibleRead() {
    // Skips the run when the view is gone or the fragment is not resumed.
    if (adapter == null || !isResumed())
      return;
    // Every unread post in the list is refreshed with false, then the list is redrawn once.
    for (ForumMessage m : messages)
      if (m.isUnread())
        adapter.refreshMessage(m, false);
    adapter.notifyDataSetChanged();
  }

  /** Materials are posted to a channel (type 4) the user is a member of, or to the user's own channel. */
  private boolean mayPostMaterial() {
    // Only type 4 qualifies; a channel in ForumPinning.ownChannels passes, any other needs the
    // signed-in user's membership, and with no user only own channels pass.
    return elementType == 4 && (ForumPinning.ownChannels.contains(getForumElement())
        || UserSession.getOwnUser() != null && UserSession.getOwnUser().isMember(elementType, elementId));
  }

  private ForumMessage find(int ser, int num) {
    // Linear search on the pair (forumId, messageId); the first match wins.
    for (ForumMessage m : messages)
      if (m.forumId == ser && m.messageId == num)
        return m;
    return null;
  }

  /** A post's menu button: open, edit (own posts), change history (edited posts). */
  @Override
  public void onClick(View v) {
    if (!(v.getTag() instanceof ForumMessage))
      return;
    final ForumMessage m = (ForumMessage) v.getTag();
    ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
    items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "Открыть", new View.OnClickListener() {
      @Override
      public void onClick(View x) {
        openMessage(1, m);
      }
    }));
    // Editing is offered only for posts the user wrote.
    if (m.isOwnMessage())
      items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "Редактировать", new View.OnClickListener() {
        @Override
        public void onClick(View x) {
          openMessage(2, m);
        }
      }));
    // History is offered only for posts marked as edited.
    if (m.edited)
      items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "История изменений", new View.OnClickListener() {
        @Override
        public void onClick(View x) {
          Intent intent = new Intent(getActivity(), ForumOneMsgChangesActivity.class);
          intent.putExtra("bundle_param_element", ElementCodec.encode(elementType, elementId));
          intent.putExtra("forum_msg_ser_id", m.forumId);
          intent.putExtra("forum_msg_num_id", m.messageId);
          BaseActivity.startActivitySafe(getActivity(), intent, "forum:history");
        }
      }));
    BaseActivity act = getMainActivity();
    android.graphics.Point size = act.getScreenSize();
    ContextMenu.show(items, act, v, size.x, size.y, act.getMenuWidth(), act.getMenuHeight(), false);
  }

  /** Opens the post screen: action 0 writes a new post, 1 shows m, 2 edits m. */
  private void openMessage(int action, ForumMessage m) {
    Intent intent = new Intent(getActivity(), OneForumMessageActivity.class);
    intent.putExtra("forum_action_type", action);
    intent.putExtra("bundle_param_element", ElementCodec.encode(elementType, elementId));
    // For action 0, m is null and no post ids are sent.
    if (m != null) {
      intent.putExtra("forum_msg_ser_id", m.forumId);
      intent.putExtra("forum_msg_num_id", m.messageId);
    }
    BaseActivity.startActivitySafe(getActivity(), intent, "forum:message " + action);
  }
}
