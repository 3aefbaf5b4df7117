/*
 * Robolectric tests drive the launcher's channels tab and the screens reached from it against a
 * BackendStub started for each test: the channel list, row menus (pin, manual move, mark read,
 * join and leave, unsubscribe), a channel's feed, writing and editing posts, and the channel
 * search screen. Each test logs in through Backend, builds ContactsMainMenuActivity on the
 * channels tab and waits for a known row count before acting. Helpers force a layout of list views
 * at fixed sizes so their child rows exist, then find rows by tag or by the ForumMessage kept on a
 * row's menu button. Server-side changes arrive through Backend.change, and assertions poll with
 * Backend.waitFor because the app answers on background threads.
 */
package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.adapters.ForumsAdapter;
import app.contacts.ForumFragment;
import app.contacts.ForumsFragment;
import app.elements.ChannelElementFactory;
import app.session.UserSession;
import elements.ElementCodec;
import forums.ForumPinning;
import forums.ForumSubscription;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
  /**
   * Set by openTab; tab(), list(), row() and menu() all read through it, so every test must call
   * openTab (directly or through openFeed) before using them.
   */
  private ContactsMainMenuActivity main;

  @Before
  public void startBackend() throws Exception {
    Backend.start();
    // the channels of an earlier test (a community made there is its user's own) stay in the kept database and list
    data.AppDataCleaner.clearAllData();
    // ownChannels is static, so it outlives the test instance; clearing the database alone would
    // leave the previous test's own channels in it.
    forums.ForumPinning.ownChannels.clear();
  }

  @After
  public void stopBackend() {
    Backend.stop();
  }

  /** The launcher on the channels tab, logged in as the user, once its list shows n rows. */
  private ForumsFragment openTab(String email, int rows) {
    Backend.logIn(email);
    Intent start = new Intent().putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, "forums_fragment_code");
    main = Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup().get();
    assertTrue(Backend.waitFor(() -> tab() != null && list().getCount() == rows));
    return tab();
  }

  private ForumsFragment tab() {
    // Fragments without a view are skipped, so null means the tab is not shown yet, which the
    // waitFor in openTab relies on.
    for (Fragment f : main.getSupportFragmentManager().getFragments())
      if (f instanceof ForumsFragment && f.getView() != null)
        return (ForumsFragment) f;
    return null;
  }

  private ListView list() {
    return (ListView) tab().getView().findViewById(R.id.forumsListView);
  }

  /** The row view of channel (type, id), laid out. */
  private View row(int type, int id) {
    ListView lv = list();
    // A ListView creates child views only during layout, and nothing lays it out in these tests,
    // so measure and layout are forced here; 4000 px of height is enough for every row of these
    // short lists to become a child.
    lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    lv.layout(0, 0, 1080, 4000);
    // Rows are tagged "id;type", id first: channel (4, 12) carries the tag "12;4". A row not among
    // the laid-out children gives null.
    for (int i = 0; i < lv.getChildCount(); i++)
      if ((id + ";" + type).equals(lv.getChildAt(i).getTag()))
        return lv.getChildAt(i);
    return null;
  }

  /** Opens the row's menu and taps the entry whose text starts with title. */
  private void menu(int type, int id, String title) {
    // Backend.popup returns the latest popup ever shown, so the one from before the click is kept
    // to make the wait accept only a newly shown popup.
    final PopupWindow before = Backend.popup();
    row(type, id).findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
    assertTrue(Backend.waitFor(() -> {
      PopupWindow p = Backend.popup();
      return p != null && p != before && p.isShowing();
    }));
    View item = Backend.find(Backend.popup().getContentView(), title);
    assertNotNull("no menu entry " + title, item);
    // The match is the TextView of the entry; its click listener sits on an ancestor, so the loop
    // climbs parents until one has listeners.
    while (!item.hasOnClickListeners())
      item = (View) item.getParent();
    item.performClick();
    // Gives the chosen action's background work and the main-thread messages it posts 200 ms to
    // settle before the caller asserts.
    Backend.idle(200);
  }



  /** Whether the stand-in holds the user's subscription to channel (4, id). */
  private static boolean subscribedOnServer(int id) throws Exception {
    // An empty query with the session token asks the stub for its channel list as this user sees
    // it, with a subscribed flag on each entry.
    java.net.URL url = new java.net.URL(Backend.stub.baseUrl() + "/api/channels/search?q=&token=" + UserSession.getToken());
    try (java.io.InputStream in = url.openStream()) {
      org.json.JSONArray list = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("channels");
      for (int i = 0; i < list.length(); i++)
        if (list.getJSONObject(i).getInt("id") == id)
          return list.getJSONObject(i).getBoolean("subscribed");
    }
    // A channel absent from the answer counts as not subscribed.
    return false;
  }

  private static int rowIndex(ListView lv, int type, int id) {
    // Walks the adapter's items rather than child views, so no layout is needed; items that are
    // not ElementCodec are skipped and -1 means the channel is not listed.
    for (int i = 0; i < lv.getCount(); i++) {
      Object o = lv.getItemAtPosition(i);
      if (o instanceof ElementCodec && ((ElementCodec) o).getType() == type && ((ElementCodec) o).getId() == id)
        return i;
    }
    return -1;
  }

  @Test
  public void channelsTabListsPinsMovesAndMarksRead() throws Exception {
    ForumsFragment tab = openTab("user@example.org", 3);
    // ChannelElementFactory.create takes the id first and the type second: create(9, 4) is the
    // channel that row(4, 9) refers to.
    ElementCodec news = ChannelElementFactory.create(9, 4);
    ElementCodec coffee = ChannelElementFactory.create(12, 4);
    // pin from the menu; pinned channels come first
    menu(4, 12, "Закрепить");
    assertTrue(ForumPinning.isPinned(coffee));
    // Pinning reorders the list asynchronously, so the test polls until the coffee channel (4, 12)
    // reaches index 0.
    assertTrue(Backend.waitFor(() -> rowIndex(list(), 4, 12) == 0));
    // manual sorting: a move across pinned and unpinned is refused, a move among unpinned is made
    org.robolectric.fakes.RoboMenu appMenu = new org.robolectric.fakes.RoboMenu(main);
    main.onPrepareOptionsMenu(appMenu);
    main.onOptionsItemSelected(appMenu.findItem(ContactsMainMenuActivity.OPTION_CUSTOM_SORTING));
    Backend.idle(200);
    assertTrue(tab.isCustomSorting());
    // With channel 12 pinned at 0, channel 9 sits at 1 as the first unpinned row, so moving it up
    // would cross the pinned boundary: the move is refused with a toast and it stays at 1.
    assertEquals(1, rowIndex(list(), 4, 9));
    menu(4, 9, "Переместить");
    ((View) Backend.find(Backend.popup().getContentView(), "Выше").getParent()).performClick();
    assertEquals("Нельзя перемещать каналы с разной закрепленностью!", ShadowToast.getTextOfLatestToast());
    assertEquals(1, rowIndex(list(), 4, 9));
    // Moving down swaps it with the unpinned row below, both unpinned, so the move is made and
    // channel 9 ends at index 2.
    menu(4, 9, "Переместить");
    ((View) Backend.find(Backend.popup().getContentView(), "Ниже").getParent()).performClick();
    Backend.idle(200);
    assertEquals(2, rowIndex(list(), 4, 9));
    // the manual order is kept when the list reloads
    main.handleMessage(android.os.Message.obtain(null, 66, core.UpdateCodes.FORCE_RELOAD, 0));
    Backend.idle(200);
    assertEquals(2, rowIndex(list(), 4, 9));
    // mark all read reaches the stand-in and the counters
    assertEquals(1, ForumPinning.getUnreadCount(news));
    menu(4, 9, "Пометить все как прочитанное");
    assertEquals(0, ForumPinning.getUnreadCount(ChannelElementFactory.create(9, 4)));
    // a change made elsewhere brings the channel from the stand-in: still read there
    Backend.change(new JSONObject("{\"what\":\"element\",\"data\":{\"type\":4,\"id\":9,\"title\":\"Канал отдела\"}}"));
    // Holds only when the app has pulled the renamed channel from the stub and its mark count 1 is
    // still zero, so the read state was stored on the stub and not only on the device.
    assertTrue(Backend.waitFor(() -> ChannelElementFactory.create(9, 4).toJson().optString("title").equals("Канал отдела")
        && ChannelElementFactory.create(9, 4).getMarkCount(1) == 0));
    // an important unread post elsewhere: the tab scrolls to it
    Backend.change(new JSONObject("{\"what\":\"element\",\"data\":{\"type\":1,\"id\":1,\"counters\":{\"1\":2,\"2\":1}}}"));
    assertTrue(Backend.waitFor(() -> ForumPinning.getImportantUnreadCount(ChannelElementFactory.create(1, 1)) == 1));
    // firstImportantUnread must point at that element's row index in the list, the row the tab
    // scrolls to.
    assertEquals(rowIndex(list(), 1, 1), tab.firstImportantUnread());
  }

  @Test
  public void noChannelsOffersToAddOne() {
    // A user with no channels: openTab waits for 0 rows, the empty layout is shown, and its add
    // button starts ManageForumsActivity.
    ForumsFragment tab = openTab("gleb@example.org", 0);
    View empty = tab.getView().findViewById(R.id.forumsNoForumsLayout);
    assertEquals(View.VISIBLE, empty.getVisibility());
    tab.getView().findViewById(R.id.forumsNoForumsAddForumLayout).performClick();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals("ru.talvovan.app_288000054416.ManageForumsActivity", next.getComponent().getClassName());
  }

  @Test
  public void rowTapOpensTheFeedOrSaysTheChannelIsNotAvailable() throws Exception {
    openTab("user@example.org", 3);
    row(4, 9).performClick();
    Intent next = shadowOf(main).getNextStartedActivity();
    // The feed is started with the element as "type:id", here type 4 and id 9.
    assertEquals("4:9", next.getStringExtra("bundle_param_element"));
    Backend.change(new JSONObject("{\"what\":\"element\",\"data\":{\"type\":4,\"id\":12,\"values\":{\"EL_CONTENT\":\"feed_enabled=0\"}}}"));
    // There is no condition to poll for the disabled feed, so 4 s of main-thread idling gives the
    // change feed time to bring the new EL_CONTENT value.
    Backend.idle(4000);
    row(4, 12).performClick();
    assertEquals("Канал не доступен", ShadowToast.getTextOfLatestToast());
    // A tap on a disabled channel shows a toast and starts no activity.
    assertEquals(null, shadowOf(main).getNextStartedActivity());
  }

  @Test
  public void joinAndLeaveAskTheServer() {
    openTab("user@example.org", 3);
    // not a member of the coffee club: the server offers to join
    menu(4, 12, "Вступить в «Клуб любителей кофе»");
    ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
    assertTrue(Backend.waitFor(() -> "Вступление прошло успешно".equals(ShadowToast.getTextOfLatestToast())));
    assertTrue(Backend.waitFor(() -> UserSession.getOwnUser().isMember(4, 12)));
    // a member of the news channel: joining again is refused by the server
    tab().new EntryActionTask(ChannelElementFactory.create(9, 4), true, false).execute();
    assertTrue(Backend.waitFor(() -> "Вы уже там состоите".equals(ShadowToast.getTextOfLatestToast())));
    // and the menu now offers to leave
    menu(4, 12, "Покинуть «Клуб любителей кофе»");
    ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
    assertTrue(Backend.waitFor(() -> "Выход прошел успешно".equals(ShadowToast.getTextOfLatestToast())));
    assertTrue(Backend.waitFor(() -> !UserSession.getOwnUser().isMember(4, 12)));
  }

  @Test
  public void unsubscribeDropsTheRowAndReachesTheServer() throws Exception {
    openTab("user@example.org", 3);
    ElementCodec coffee = ChannelElementFactory.create(12, 4);
    assertTrue(ForumSubscription.isSubscribed(coffee));
    assertTrue(subscribedOnServer(12));
    menu(4, 12, "Отписаться от канала");
    // The confirmation dialog's view with id 2 is clicked, the same id the other confirmations in
    // these tests use.
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    // The row leaves the list at once, before any answer from the stub.
    assertEquals(-1, rowIndex(list(), 4, 12));
    assertFalse(ForumSubscription.isSubscribed(coffee));
    // the change comes back from the stand-in through the feed, and the list stays without it
    Backend.idle(4000);
    assertFalse(subscribedOnServer(12));
    assertFalse(ForumSubscription.isSubscribed(coffee));
    assertEquals(2, list().getCount());
  }

  /** The feed of channel (type, id), opened from its row of the channels tab, once it shows n posts. */
  private ForumFragment openFeed(int type, int id, int posts) {
    openTab("user@example.org", 3);
    row(type, id).performClick();
    // The feed screen is built from the intent the row click started, so it gets the same element
    // extra a real launch would.
    OneElementActivity screen = Robolectric.buildActivity(OneElementActivity.class, shadowOf(main).getNextStartedActivity())
        .setup().get();
    // A one-element array lets the lambda store the fragment it finds, since a lambda can only
    // capture effectively final locals.
    final ForumFragment[] feed = { null };
    assertTrue(Backend.waitFor(() -> {
      for (Fragment f : screen.getSupportFragmentManager().getFragments())
        if (f instanceof ForumFragment && f.getView() != null)
          feed[0] = (ForumFragment) f;
      // The preloader check matters when posts is 0: an empty adapter matches before the load
      // ends, and only the hidden preloader shows the feed has finished loading.
      return feed[0] != null && feedList(feed[0]).getCount() == posts
          && feed[0].getView().findViewById(R.id.forumFeedPreloader).getVisibility() == View.GONE;
    }));
    return feed[0];
  }

  private static ListView feedList(ForumFragment feed) {
    return (ListView) feed.getView().findViewById(R.id.forumFeedListView);
  }

  /** The feed's row of post num, laid out. */
  private static View post(ForumFragment feed, int num) {
    ListView lv = feedList(feed);
    lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
    // Rows with quotes and attachments are tall, so 6000 px is used to get every post of the feed
    // laid out as a child.
    lv.layout(0, 0, 1080, 6000);
    for (int i = 0; i < lv.getChildCount(); i++) {
      View row = lv.getChildAt(i);
      // Each row's menu button carries its ForumMessage as tag; rows are matched by its messageId,
      // and null is returned when no laid-out row has that number.
      Object m = row.findViewById(R.id.oneForumMsgContentMenuBtn).getTag();
      if (m instanceof app.adapters.ForumMessage && ((app.adapters.ForumMessage) m).messageId == num)
        return row;
    }
    return null;
  }

  /** Lets ms of the screen's time pass (the delay before posts count as seen). */
  private static boolean seen(long ms) {
    // Advances the main looper's clock by ms and runs what falls due, so delayed tasks fire
    // without real waiting; it returns true only to lead an && chain inside waitFor.
    org.robolectric.shadows.ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    return true;
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void feedShowsPostsWithQuotesLinksImagesAndMarksThemRead() {
    ForumFragment feed = openFeed(4, 9, 3);
    View first = post(feed, 1);
    assertEquals("Борис Иванов", text(first, R.id.oneForumMsgContentSenderName));
    assertEquals("Собрание в пятницу в 10:00", text(first, R.id.oneForumMsgStandardContentTextView));
    assertTrue(((app.adapters.ForumMessage) first.findViewById(R.id.oneForumMsgContentMenuBtn).getTag()).isImportant());
    View third = post(feed, 3);
    assertEquals(View.VISIBLE, third.findViewById(R.id.oneForumMsgContentQuoteView).getVisibility());
    assertEquals("Собрание в пятницу в 10:00", text(third, R.id.oneForumMsgContentQuoteTextValue));
    assertEquals(View.VISIBLE, third.findViewById(R.id.oneForumMsgReposterLayout).getVisibility());
    TextView body = third.findViewById(R.id.oneForumMsgStandardContentTextView);
    // Exactly one URLSpan in post 3's body shows that its link was turned into a clickable span.
    assertEquals(1, ((android.text.Spanned) body.getText()).getSpans(0, body.length(), android.text.style.URLSpan.class).length);
    assertNotNull(Backend.find(third.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout), "plan.png"));
    assertEquals(View.VISIBLE, first.findViewById(R.id.oneForumMsgDateLayout).getVisibility());
    // unread posts are marked read once seen: here and on the stand-in (the channel's counter)
    assertTrue(((app.adapters.ForumMessage) third.findViewById(R.id.oneForumMsgContentMenuBtn).getTag()).isUnread());
    // Each poll advances 500 ms of looper time, re-finds post 3 (its row may be rebound after the
    // change) and also requires the channel's mark count 1 to reach zero.
    assertTrue(Backend.waitFor(() -> seen(500) && !((app.adapters.ForumMessage) post(feed, 3).findViewById(R.id.oneForumMsgContentMenuBtn)
        .getTag()).isUnread() && ChannelElementFactory.create(9, 4).getMarkCount(1) == 0));
  }

  @Test
  public void feedOfAChannelWithoutPostsSaysSo() {
    ForumFragment feed = openFeed(4, 12, 0);
    // Channel 12 has no posts, so the empty text shows; the user is not a member, so the
    // add-material button stays hidden.
    assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.forumFeedEmptyText).getVisibility());
    // not a member: no material to post here
    assertEquals(View.GONE, feed.getView().findViewById(R.id.forumFeedAddMaterialBtn).getVisibility());
  }

  @Test
  public void aMemberOpensPostMaterialFromTheFeed() {
    ForumFragment feed = openFeed(4, 9, 3);
    View add = feed.getView().findViewById(R.id.forumFeedAddMaterialBtn);
    // Channel 9 is one the user belongs to, so the add-material button is visible.
    assertEquals(View.VISIBLE, add.getVisibility());
    add.performClick();
    AddTalvovanMaterialActivity screen = Robolectric.buildActivity(AddTalvovanMaterialActivity.class,
        shadowOf(feed.getActivity()).getNextStartedActivity()).setup().get();
    assertFalse(screen.isFinishing());
    android.widget.Spinner author = screen.findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
    // The author spinner's item at position 1 is the channel's title, so the channel itself can be
    // chosen as author.
    assertEquals("Новости компании", author.getItemAtPosition(1));
  }

  @Test
  public void theOwnerOfAChannelPostsMaterialsWithoutBeingAMember() throws Exception {
    // The change is made before openFeed logs in, so the first load of channel 12 already carries
    // this creator field.
    Backend.change(new JSONObject().put("what", "element").put("data", new JSONObject().put("type", 4).put("id", 12).put("creator", 5)));
    ForumFragment feed = openFeed(4, 12, 0);
    // The button shows for this channel even though the user is still not a member.
    assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.forumFeedAddMaterialBtn).getVisibility());
  }

  @Test
  public void writeAPostFromTheFeed() {
    ForumFragment feed = openFeed(4, 12, 0);
    feed.getView().findViewById(R.id.forumFeedNewMessageBtn).performClick();
    Intent start = shadowOf(feed.getActivity()).getNextStartedActivity();
    OneForumMessageActivity screen = Robolectric.buildActivity(OneForumMessageActivity.class, start).setup().get();
    assertEquals("Новое сообщение", text(screen.getWindow().getDecorView(), R.id.actionBarTitleText));
    // an empty post is refused
    screen.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
    assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());
    ((TextView) screen.findViewById(R.id.oneForumMessageSubjectValue)).setText("Дегустация");
    ((TextView) screen.findViewById(R.id.oneForumMessageText)).setText("В четверг пробуем новый сорт");
    ((android.widget.CheckBox) screen.findViewById(R.id.oneForumMessageImportantCheckBox)).setChecked(true);
    screen.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
    // A successful save finishes the screen, which is the signal that the post was stored.
    assertTrue(Backend.waitFor(screen::isFinishing));
    // The feed is resumed by hand, then polled until it holds the one new post, marked important
    // and own.
    feed.onResume();
    assertTrue(Backend.waitFor(() -> feedList(feed).getCount() == 1));
    app.adapters.ForumMessage m = (app.adapters.ForumMessage) feedList(feed).getItemAtPosition(0);
    assertEquals("В четверг пробуем новый сорт", m.text);
    assertTrue(m.isImportant() && m.isOwnMessage());
  }

  @Test
  public void editOwnPostAndSeeItsHistory() {
    ForumFragment feed = openFeed(4, 9, 3);
    // someone else's post cannot be edited
    Intent foreign = new Intent().putExtra("forum_action_type", 2).putExtra("bundle_param_element", "4:9")
        .putExtra("forum_msg_ser_id", 9).putExtra("forum_msg_num_id", 1);
    OneForumMessageActivity refused = Robolectric.buildActivity(OneForumMessageActivity.class, foreign).setup().get();
    assertTrue(Backend.waitFor(refused::isFinishing));
    assertEquals("Редактировать можно только свои сообщения", ShadowToast.getTextOfLatestToast());
    // it opens to be read, with its picture
    Intent read = new Intent().putExtra("forum_action_type", 1).putExtra("bundle_param_element", "4:9")
        .putExtra("forum_msg_ser_id", 9).putExtra("forum_msg_num_id", 3);
    OneForumMessageActivity shown = Robolectric.buildActivity(OneForumMessageActivity.class, read).setup().get();
    assertTrue(Backend.waitFor(() -> Backend.find(shown.findViewById(R.id.oneForumMessageAttachmentsPanel), "plan.png") != null));
    // the own post: its menu edits it
    post(feed, 2).findViewById(R.id.oneForumMsgContentMenuBtn).performClick();
    View edit = Backend.find(Backend.popup().getContentView(), "Редактировать");
    while (!edit.hasOnClickListeners())
      edit = (View) edit.getParent();
    edit.performClick();
    Intent start = shadowOf(feed.getActivity()).getNextStartedActivity();
    OneForumMessageActivity screen = Robolectric.buildActivity(OneForumMessageActivity.class, start).setup().get();
    TextView body = screen.findViewById(R.id.oneForumMessageText);
    // The screen fills the text field after loading the post, so the test waits for the loaded
    // text before replacing it.
    assertTrue(Backend.waitFor(() -> body.getText().toString().equals("Принято")));
    body.setText("Принято, приду к 10:00");
    screen.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
    assertTrue(Backend.waitFor(screen::isFinishing));
    // After the edit screen finishes, the feed is resumed by hand and polled until post 2's row
    // shows the new text.
    feed.onResume();
    assertTrue(Backend.waitFor(() -> text(post(feed, 2), R.id.oneForumMsgStandardContentTextView).equals("Принято, приду к 10:00")));
    // its history: two earlier versions and the current one
    post(feed, 2).findViewById(R.id.oneForumMsgContentMenuBtn).performClick();
    View history = Backend.find(Backend.popup().getContentView(), "История изменений");
    while (!history.hasOnClickListeners())
      history = (View) history.getParent();
    history.performClick();
    Intent changes = shadowOf(feed.getActivity()).getNextStartedActivity();
    ForumOneMsgChangesActivity log = Robolectric.buildActivity(ForumOneMsgChangesActivity.class, changes).setup().get();
    ListView versions = log.findViewById(R.id.forumMsgChangesListView);
    // Three entries: two earlier versions and the current one.
    assertTrue(Backend.waitFor(() -> versions.getCount() == 3));
    assertEquals("История изменений", text(log.getWindow().getDecorView(), R.id.actionBarTitleText));
    // Entries run oldest first: index 0 holds the first text and index 2 the text just saved.
    assertTrue(((JSONObject) versions.getItemAtPosition(0)).optString("text").equals("Принято, буду"));
    assertTrue(((JSONObject) versions.getItemAtPosition(2)).optString("text").equals("Принято, приду к 10:00"));
    // a reload the change feed started ends after the stand-in stops: it may not reach the next test
    log.finish();
  }

  @Test
  public void manageChannelsSearchesAndSubscribes() {
    openTab("user@example.org", 3);
    // The same path as the app menu's channel management, started directly on the launcher.
    main.showAddForum();
    ManageForumsActivity screen = Robolectric.buildActivity(ManageForumsActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    ListView all = screen.findViewById(R.id.manageForumsAvailableForumsListView);
    // Before any search the available list holds 2 channels.
    assertTrue(Backend.waitFor(() -> all.getCount() == 2));
    TextView search = screen.findViewById(R.id.manageForumsSearchText);
    search.setText("к");
    screen.findViewById(R.id.manageForumsBtnSearch).performClick();
    // A one-letter query is refused by a toast before any request.
    assertEquals("Введите не менее двух символов", ShadowToast.getTextOfLatestToast());
    search.setText("чай");
    screen.findViewById(R.id.manageForumsBtnSearch).performClick();
    // A query that matches nothing shows the empty layout instead of the results list.
    assertTrue(Backend.waitFor(() -> screen.findViewById(R.id.manageForumsNothingAvailableLayout).getVisibility() == View.VISIBLE));
    assertEquals("Каналы не найдены", text(screen.getWindow().getDecorView(), R.id.manageForumsNothingAvailableCaption));
    search.setText("новости");
    screen.findViewById(R.id.manageForumsBtnSearch).performClick();
    ListView found = screen.findViewById(R.id.manageForumsCurrentSearchListView);
    assertTrue(Backend.waitFor(() -> found.getCount() == 1 && found.getVisibility() == View.VISIBLE));
    // The results list is laid out by hand so its one row exists as a child to click.
    found.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    found.layout(0, 0, 1080, 2000);
    found.getChildAt(0).performClick();
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    // The subscription is recorded on the device right after the confirmation.
    assertTrue(ForumSubscription.isSubscribed(ChannelElementFactory.create(9, 4)));
    Backend.idle(200);
    // A fresh layout rebinds the row, so its state text reflects the new subscription.
    found.layout(0, 0, 1080, 2000);
    assertEquals("Вы подписаны", text(found.getChildAt(0), R.id.manageForumsItemState));
    // "create a channel" opens the new-channel page
    screen.findViewById(R.id.manageForumsAddBtnLayout).performClick();
    Intent web = shadowOf(screen).getNextStartedActivity();
    assertEquals("ru.talvovan.app_288000054416.WebAppUrlActivity", web.getComponent().getClassName());
    // The create-channel button opens WebAppUrlActivity on a page whose address holds
    // /channels/new.
    assertTrue(web.getStringExtra("web_app_start_url_param").contains("/channels/new"));
  }
}
