/*
 * Robolectric tests that drive the app's web-app, charts, community, home-page and material
 * screens against a backend that is started and logged into before each test and stopped after it.
 * Each test builds an activity from an Intent carrying the screen's extras, acts on its views or
 * menu, and then polls with Backend.waitFor until the asynchronous result appears as a toast, a
 * view's visibility, a loaded URL, or data read through ChannelElementFactory or DataSync. The
 * helpers web, click and text look a view up by id in the given activity at call time, so every
 * check reads the live view tree. Changes fed in through Backend.change are awaited in
 * ChannelElementFactory before a screen that depends on them is built.
 */
package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.elements.ChannelElementFactory;
import app.session.UserSession;
import ru.talvovan.app_288000054416.utils.OwnWebView;

/**
 * Robolectric runs each test method in a simulated Android application, so activities are built
 * and driven without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

  /**
   * Each test starts from a freshly started backend and a logged-in user, and the web-app test
   * compares loaded URLs against UserSession.getToken().
   */
  @Before
  public void startBackend() throws Exception {
    Backend.start();
    Backend.logIn("user@example.org");
  }

  @After
  public void stopBackend() {
    Backend.stop();
  }

  /**
   * The cast to OwnWebView comes before shadowOf so Robolectric returns the ShadowWebView that
   * records loadUrl and loadDataWithBaseURL calls. An id that names another view type throws
   * ClassCastException here.
   */
  private static ShadowWebView web(Activity a, int id) {
    return shadowOf((OwnWebView) a.findViewById(id));
  }

  /**
   * performClick runs the view's click listener synchronously on the test thread, but any work
   * that listener starts in the background still has to be awaited.
   */
  private static void click(Activity a, int id) {
    a.findViewById(id).performClick();
  }

  /**
   * Button and EditText pass this cast because they extend TextView; any other view type throws
   * ClassCastException.
   */
  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Follows one web-app screen through its whole life: the first load with the token, the error
   * page and retry, the log upload, the page's auth request from both a foreign origin and its own
   * origin, and recreation.
   */
  @Test
  public void webAppLoadsShowsErrorsRetriesAndAnswersTheAuthReply() throws Exception {
    // the channel has a reminder that went off (its alarm counter)
    Backend.change(new org.json.JSONObject().put("what", "element").put("data", new org.json.JSONObject().put("type", 4).put("id", 9)
        .put("counters", new org.json.JSONObject().put("3", 1))));
    // Counters {"3":1} should make getMarkCount(3) return 1. The screen is built only after
    // element 4:9 shows this value, so the bar checks below see the counter.
    assertTrue(Backend.waitFor(() -> ChannelElementFactory.create(9, 4) != null && ChannelElementFactory.create(9, 4).getMarkCount(3) == 1));
    // web_app_element_ids_param holds "type:id", here "4:9", which is the same element as the
    // change above.
    Intent start = new Intent(RuntimeEnvironment.getApplication(), WebAppUrlActivity.class)
        .putExtra("web_app_title_param", "Новости компании")
        .putExtra("web_app_start_url_param", "/apps/news").putExtra("web_app_element_ids_param", "4:9");
    org.robolectric.android.controller.ActivityController<WebAppUrlActivity> screen =
        Robolectric.buildActivity(WebAppUrlActivity.class, start).setup();
    WebAppUrlActivity act = screen.get();
    ShadowWebView web = web(act, R.id.webAppUrlWebView);
    String token = UserSession.getToken();
    assertEquals(Backend.stub.baseUrl() + "/apps/news?token=" + token, web.getLastLoadedUrl());
    assertTrue(act.isElementAvailable());
    // 10026 is a menu item id expected while the screen has its element; the last test expects it
    // to be absent on a screen opened from a home-page link.
    assertTrue(act.isOptionVisible(10026));
    // the bar shows the channel's picture and alarm as its own screen's bar does
    assertTrue(act.findViewById(R.id.AppBarUserAlarmAnimation).isShown());
    assertTrue(act.findViewById(R.id.AppBarUserStatus).isShown());
    assertNotNull(((android.widget.ImageView) act.findViewById(R.id.AppBarUserStatus)).getDrawable());
    // the page fails: the error page with retry, and the log option
    OwnWebView view = act.findViewById(R.id.webAppUrlWebView);
    // The client's callback is invoked directly with code -2, which WebViewClient defines as
    // ERROR_HOST_LOOKUP. The description string is what the error page has to display.
    web.getWebViewClient().onReceivedError(view, -2, "net::ERR_CONNECTION_REFUSED", web.getLastLoadedUrl());
    assertEquals(View.VISIBLE, act.findViewById(R.id.webAppUrlWebErrorLayout).getVisibility());
    assertEquals("net::ERR_CONNECTION_REFUSED", text(act, R.id.webAppUrlWebErrorText));
    // The log item 10029 is expected once the error page is up; the last test expects it absent on
    // a screen with no error.
    assertTrue(act.isOptionVisible(10029));
    // its log goes to the server
    shadowOf(act).clickMenuItem(10029);
    // The log is sent asynchronously, so the test polls for the confirmation toast instead of
    // reading it immediately.
    assertTrue(Backend.waitFor(() -> "Отправка журнала выполнена".equals(ShadowToast.getTextOfLatestToast())));
    // Hiding the web view first gives the next check meaning: only the retry handler can make the
    // view visible again.
    act.findViewById(R.id.webAppUrlWebView).setVisibility(View.GONE);
    click(act, R.id.webAppUrlWebBtnRetry);
    // Retry must bring the web view back before the page reports anything.
    assertEquals(View.VISIBLE, act.findViewById(R.id.webAppUrlWebView).getVisibility());
    // Robolectric performs no real page load, so the finish callback is fired by hand, and the
    // error layout must be gone afterwards.
    web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
    assertEquals(View.GONE, act.findViewById(R.id.webAppUrlWebErrorLayout).getVisibility());
    // a reply naming another site gets no token
    String foreign = "{\"action\":\"auth\",\"origin\":\"https://other.example/take\"}";
    // The page talks to the app by navigating to an appresponse: URL that carries URI-encoded
    // JSON. A true return means the app took over the navigation instead of loading it.
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "appresponse:" + Uri.encode(foreign)));
    // After a pause, no loaded URL may name other.example, meaning the token reply was not sent to
    // the foreign origin.
    Backend.idle(200);
    assertFalse(String.valueOf(web.getLastLoadedUrl()).contains("other.example"));
    // the page asks for the session: the app answers with its token
    String origin = Backend.stub.baseUrl() + "/apps/news";
    String reply = "{\"action\":\"auth\",\"origin\":\"" + origin + "\"}";
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "appresponse:" + Uri.encode(reply)));
    // The reply loaded into the page carries auth_token= with the same token that was used for the
    // first load.
    assertTrue(Backend.waitFor(() -> String.valueOf(web.getLastLoadedUrl()).contains("auth_token=" + token)));
    // the screen made again (a turn of the device) leaves the channel's name as it was
    String name = ChannelElementFactory.create(9, 4).getName();
    // recreate destroys and rebuilds the activity as a configuration change would. The channel's
    // name, read through ChannelElementFactory, must be the same afterwards.
    screen.recreate();
    assertEquals(name, ChannelElementFactory.create(9, 4).getName());
  }

  /**
   * An empty start URL counts as missing, so the error page appears at once with its own text
   * instead of a network error.
   */
  @Test
  public void webAppWithoutStartUrlShowsTheErrorPage() {
    // The Intent has no component here; buildActivity sets the class, so only the extras matter.
    Intent start = new Intent().putExtra("web_app_title_param", "Пусто").putExtra("web_app_start_url_param", "");
    WebAppUrlActivity act = Robolectric.buildActivity(WebAppUrlActivity.class, start).setup().get();
    assertEquals(View.VISIBLE, act.findViewById(R.id.webAppUrlWebErrorLayout).getVisibility());
    assertEquals("Не задана ссылка на страницу", text(act, R.id.webAppUrlWebErrorText));
  }

  /**
   * The charts screen is built twice: once from the Intent the main menu started, and once with no
   * Intent at all.
   */
  @Test
  public void chartsOpenFromTheAppMenuWithTheirPage() {
    ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
    shadowOf(main).clickMenuItem(ContactsMainMenuActivity.OPTION_CHARTS);
    // A one-slot array lets the lambda store the Intent, because a lambda can only capture
    // effectively final locals.
    Intent[] started = new Intent[1];
    // getNextStartedActivity removes the Intent it returns, so the Intent is kept from the first
    // poll that gets a non-null value.
    assertTrue(Backend.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
    // Robolectric records started activities but does not create them, so the charts screen is
    // built by hand from the recorded Intent.
    ChartsListActivity charts = Robolectric.buildActivity(ChartsListActivity.class, started[0]).setup().get();
    // The page is given to the web view as data with a base URL rather than through loadUrl, so
    // the test searches the loaded HTML for the chart title.
    assertTrue(web(charts, R.id.activityChartsListWebView).getLastLoadDataWithBaseURL().data.contains("Продажи за месяц"));
    assertEquals("Графики", text(charts, R.id.actionBarTitleText));
    // without a page: the caption instead
    ChartsListActivity none = Robolectric.buildActivity(ChartsListActivity.class).setup().get();
    assertEquals(View.VISIBLE, none.findViewById(R.id.activityChartsListErrorScrollView).getVisibility());
    assertEquals("Графиков пока нет", text(none, R.id.activityChartsListErrorTextView));
  }

  @Test
  public void createACommunityRefusesAnEmptyNameAndGivesItsLink() {
    CreateTalvovanCommunityActivity act = Robolectric.buildActivity(CreateTalvovanCommunityActivity.class).setup().get();
    // the kind tiles are filled with the app's colour under their white text
    for (int tile : new int[] { R.id.talvovanCreateCommnunityInOrgType, R.id.talvovanCreateCommnunityInCommunityType,
        R.id.talvovanCreateCommnunityNewType })
      assertEquals(act.getColor(R.color.colorPrimary),
          ((android.graphics.drawable.GradientDrawable) act.findViewById(tile).getBackground()).getColor().getDefaultColor());
    // Choosing the new-community tile opens the form.
    click(act, R.id.talvovanCreateCommnunityNewTypeText);
    assertEquals(View.VISIBLE, act.findViewById(R.id.talvovanCreateCommunityScrollView).getVisibility());
    // Confirming while the name is still empty should be refused with a toast.
    click(act, R.id.talvovanCreateCommunityOkText);
    assertTrue(Backend.waitFor(() -> "Не задано название".equals(ShadowToast.getTextOfLatestToast())));
    ((EditText) act.findViewById(R.id.talvovanCreateCommunityNameEditText)).setText("Клуб бегунов");
    ((EditText) act.findViewById(R.id.talvovanCreateCommunityDescriptionEditText)).setText("По утрам");
    click(act, R.id.talvovanCreateCommunityOkText);
    // A positive currentCommunityId is the sign that creation finished, so the test polls for it.
    assertTrue(Backend.waitFor(() -> act.currentCommunityId > 0));
    assertEquals(View.VISIBLE, act.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView).getVisibility());
    // The link on the done page contains the community's current name.
    assertTrue(text(act, R.id.bizonbizonCreateCommunityDoneUrlText).contains(act.currentCommunityName));
    // the new community reaches the app through the feed
    int id = act.currentCommunityId;
    // The new community is expected under (id, 4), the same element type the first test uses for
    // its channel.
    assertTrue(Backend.waitFor(() -> ChannelElementFactory.create(id, 4) != null));
    assertEquals("Клуб бегунов", ChannelElementFactory.create(id, 4).getName());
  }

  @Test
  public void renameTheUniqueNameShowsServerErrorsAndReturnsTheName() {
    // The screen starts with the name "coffee", and each attempt below is answered by the server.
    Intent start = new Intent().putExtra("community_id", 12).putExtra("community_initial_name", "coffee");
    org.robolectric.android.controller.ActivityController<ChangeTalvovanCommunityNameActivity> c =
        Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, start).setup();
    ChangeTalvovanCommunityNameActivity act = c.get();
    EditText name = act.findViewById(R.id.talvovanChangeCommunityNameEditText);
    Button change = act.findViewById(R.id.talvovanChangeCommunityNameBtnChange);
    name.setText("news");
    // "news" is rejected as already taken, and the error replaces the button's own label.
    change.performClick();
    assertTrue(Backend.waitFor(() -> change.getText().toString().equals("Уникальное имя уже занято")));
    name.setText("ab");
    // "ab" is rejected as too short, again shown on the button.
    change.performClick();
    assertTrue(Backend.waitFor(() -> change.getText().toString().equals("Уникальное имя слишком короткое")));
    name.setText("coffee-club");
    // "coffee-club" is accepted and confirmed with a toast.
    change.performClick();
    assertTrue(Backend.waitFor(() -> "Имя сообщества успешно изменено!".equals(ShadowToast.getTextOfLatestToast())));
    // Going back must return RESULT_OK with the accepted name in new_community_name.
    act.onBackPressed();
    assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    assertEquals("coffee-club", shadowOf(act).getResultIntent().getStringExtra("new_community_name"));
  }

  @Test
  public void inviteUsersSendsTheListAndShowsEachStatus() {
    Intent start = new Intent().putExtra("community_id_param", 12);
    InviteUsersToTalvovanCommunityActivity act =
        Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, start).setup().get();
    EditText input = act.findViewById(R.id.talvovanInviteUsersUserInfo);
    ListView list = act.findViewById(R.id.talvovanInviteUsersListView);
    // nothing to send yet
    click(act, R.id.talvovanInviteUsersBtnSend);
    // Sending an empty list is refused synchronously, so the toast is read without waiting.
    assertEquals("Не хватает параметров", ShadowToast.getTextOfLatestToast());
    for (String user : new String[] {"boris@example.org", "nobody@example.org", "extra@example.org"}) {
      input.setText(user);
      click(act, R.id.talvovanInviteUsersBtnAdd);
      // The short idle gives each add time to finish before the next address is typed.
      Backend.idle(100);
    }
    // All three addresses are listed, including the one that the send will later fail for.
    assertEquals(3, list.getAdapter().getCount());
    // a row's remove button drops it
    View extra = list.getAdapter().getView(2, null, list);
    extra.findViewById(R.id.inviteUsersItemRemove).performClick();
    Backend.idle(100);
    assertEquals(2, list.getAdapter().getCount());
    click(act, R.id.talvovanInviteUsersBtnSend);
    // After sending, each row shows a status: row 0 is the address that succeeds and row 1 the one
    // that fails.
    assertTrue(Backend.waitFor(() -> list.getAdapter().getView(0, null, list)
        .findViewById(R.id.inviteUsersItemStatus).getVisibility() == View.VISIBLE));
    assertEquals("Приглашение отправлено", ((TextView) list.getAdapter().getView(0, null, list)
        .findViewById(R.id.inviteUsersItemStatus)).getText().toString());
    assertEquals("Не удалось пригласить", ((TextView) list.getAdapter().getView(1, null, list)
        .findViewById(R.id.inviteUsersItemStatus)).getText().toString());
    // The screen stays open after sending so the per-row statuses can be read.
    assertFalse(act.isFinishing());
  }

  @Test
  public void homePageTabShowsTheLinksOrTheBrandsWebPage() throws Exception {
    // commit writes the flag synchronously, so it is stored before AppConfig.load runs; apply
    // would write it asynchronously.
    ApplicationCustom.getAppContext().getSharedPreferences("app_config", 0).edit().putBoolean("home_page_enabled", true).commit();
    app.badge.AppConfig.load();
    // START_TAB_EXTRA selects the tab shown first, here the home-page tab.
    Intent start = new Intent().putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, "startpage_fragment_code");
    ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup().get();
    android.view.ViewGroup[] captions = new android.view.ViewGroup[1];
    // The fragment is filled asynchronously, so the view lookup itself is inside the poll. One
    // caption corresponds to one link.
    assertTrue(Backend.waitFor(() -> (captions[0] = main.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout)) != null
        && captions[0].getChildCount() == 1));
    assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
    TextView link = (TextView) captions[0].getChildAt(0);
    assertEquals("Новости компании", link.getText().toString());
    // Clicking the link opens the web-app screen with the link's relative URL as its start URL.
    // The same Intent is reused at the end of the test.
    link.performClick();
    Intent opened = shadowOf(main).getNextStartedActivity();
    assertEquals("/apps/news", opened.getStringExtra("web_app_start_url_param"));
    // a photo arriving collapses the links to a row that expands them again
    app.badge.EventBus.post(86, 0, 0, "/photo/6");
    assertTrue(Backend.waitFor(() -> captions[0].getVisibility() == View.GONE));
    // The row that expands the links again is found by its text, whose count (1) matches the
    // single caption.
    Backend.find(main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout), "Показать ссылки (1)").performClick();
    assertEquals(View.VISIBLE, captions[0].getVisibility());
    // the brand switches to a web page: the tab shows it after the session reloads
    Backend.change(new org.json.JSONObject().put("what", "element").put("data", new org.json.JSONObject().put("type", 2)
        .put("id", 5).put("session", new org.json.JSONObject().put("brand_app_type", 1).put("name", "Пример")
            .put("start_url", "/apps/portal").put("app_url", ""))));
    // refresh(true) reloads the session so brand_app_type 1 and its start_url take effect. The tab
    // should then show a web view instead of the link list.
    app.badge.SessionManager.refresh(true);
    assertTrue(Backend.waitFor(() -> main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility() == View.VISIBLE));
    assertTrue(web(main, R.id.fragmentTalvovanHomepageAppUrlLayoutWebView).getLastLoadedUrl().contains("/apps/portal"));
    assertEquals(View.GONE, main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
    // the page without an element: its menu leaves out what the screen refuses; the bar's back icon is a close icon
    WebAppUrlActivity web = Robolectric.buildActivity(WebAppUrlActivity.class, opened).setup().get();
    // A fresh RoboMenu is passed to onPrepareOptionsMenu to see which items the screen keeps.
    // Without an element, 10026 and 10029 are left out and 10027 stays.
    org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(web);
    web.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(10026) == null && menu.findItem(10029) == null && menu.findItem(10027) != null);
    androidx.appcompat.widget.Toolbar bar = web.findViewById(androidx.appcompat.R.id.action_bar);
    // the bar tints its icon white, so the icon is told by the drawable the screen gives
    assertTrue(bar.getNavigationIcon() != null && web.getBackIconName().equals("@drawable;vmg_app_close"));
    // android.R.id.home is the toolbar's navigation item, and selecting it must finish the screen.
    shadowOf(web).clickMenuItem(android.R.id.home);
    assertTrue(web.isFinishing());
    menu = new org.robolectric.fakes.RoboMenu(main);
    main.onPrepareOptionsMenu(menu);
    // The charts option stays in the main menu while the home page is enabled.
    assertTrue(menu.findItem(ContactsMainMenuActivity.OPTION_CHARTS) != null);
  }

  @Test
  public void homePageAdminSettingsRefuseABadAddressAndAreSaved() throws Exception {
    // The main screen is built first and kept, so it can be paused and resumed after the settings
    // are saved.
    org.robolectric.android.controller.ActivityController<ContactsMainMenuActivity> main =
        Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
    org.robolectric.android.controller.ActivityController<ActivityEditAdminStartpage> c =
        Robolectric.buildActivity(ActivityEditAdminStartpage.class).setup();
    ActivityEditAdminStartpage act = c.get();
    EditText info = act.findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
    // The saved start page loads asynchronously, so the test waits for its info text before
    // counting the link rows.
    assertTrue(Backend.waitFor(() -> info.getText().toString().equals("Добро пожаловать")));
    android.view.ViewGroup links = act.findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
    assertEquals(1, links.getChildCount());
    ((android.widget.CheckBox) act.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox)).setChecked(true);
    ((android.widget.RadioButton) act.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).setChecked(true);
    // Choosing the URL kind reveals the address field.
    assertEquals(View.VISIBLE, act.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout).getVisibility());
    // no address: refused, the screen stays
    act.onBackPressed();
    assertEquals("Укажите адрес страницы", ShadowToast.getTextOfLatestToast());
    assertFalse(act.isFinishing());
    ((EditText) act.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit)).setText("/apps/portal");
    ((EditText) act.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit)).setText("Портал");
    // Adding a link appends an empty row after the loaded one, at index 1.
    click(act, R.id.activityEditAdminStartpageAddLinkBtnText);
    View row = links.getChildAt(1);
    ((EditText) row.findViewById(R.id.adminStartpageLinkTitle)).setText("Календарь");
    ((EditText) row.findViewById(R.id.adminStartpageLinkUrl)).setText("/apps/calendar");
    act.onBackPressed();
    // With both an address and a name set, back saves and finishes; saving is asynchronous, so
    // isFinishing is polled.
    assertTrue(Backend.waitFor(act::isFinishing));
    assertTrue(app.badge.AppConfig.isHomePageEnabled());
    assertEquals("Портал", app.badge.AppConfig.getTitle());
    // the main screen shows the home page tab first when it shows again
    main.pause().resume();
    com.google.android.material.tabs.TabLayout tabs = main.get().findViewById(R.id.mainMenuTabs);
    // Five tabs are expected, with the home page first, named after the page name "Портал".
    assertEquals(5, tabs.getTabCount());
    assertEquals("Портал", String.valueOf(tabs.getTabAt(0).getText()));
    // Reads back what was stored: type url, the address, and two links, namely the loaded one plus
    // "Календарь".
    org.json.JSONObject saved = app.storage.DataSync.request(app.badge.ApiUrls.prepareUrl("/api/startpage"), null);
    assertEquals("url", saved.getString("type"));
    assertEquals("/apps/portal", saved.getString("url"));
    assertEquals(2, saved.getJSONArray("links").length());
  }

  @Test
  public void postMaterialNeedsAChannelAndATitleAndReachesTheFeed() throws Exception {
    // no channel: refused at once
    AddTalvovanMaterialActivity none = Robolectric.buildActivity(AddTalvovanMaterialActivity.class).setup().get();
    // Without channel extras, the screen shows a warning and finishes during setup.
    assertEquals("Необходимо задать канал", ShadowToast.getTextOfLatestToast());
    assertTrue(none.isFinishing());
    // The test waits for element 4:9 so that the screen built with those extras finds its channel.
    assertTrue(Backend.waitFor(() -> ChannelElementFactory.create(9, 4) != null));
    Intent start = new Intent().putExtra("ELEMENT_TO_POST_CAT_ID", 4).putExtra("ELEMENT_TO_POST_EL_ID", 9);
    AddTalvovanMaterialActivity act = Robolectric.buildActivity(AddTalvovanMaterialActivity.class, start).setup().get();
    // the form holds its own fields only, no copies of the bar's views
    assertEquals(null, act.findViewById(R.id.activityAddTalvovanMaterialScrollView).findViewById(R.id.AppBarUserName));
    // Adding with an empty title is refused with a toast.
    click(act, R.id.activityAddTalvovanMaterialAddBtnLayoutText);
    assertEquals("Введите заголовок", ShadowToast.getTextOfLatestToast());
    ((android.widget.RadioButton) act.findViewById(R.id.activityAddTalvovanMaterialTypeArticle)).setChecked(true);
    ((EditText) act.findViewById(R.id.activityAddTalvovanMaterialTitleEditText)).setText("Итоги квартала");
    ((EditText) act.findViewById(R.id.activityAddTalvovanMaterialMessageEditText)).setText("Выручка выросла на 10%");
    ((EditText) act.findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText)).setText("Отдел продаж");
    ((android.widget.CheckBox) act.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox)).setChecked(true);
    click(act, R.id.activityAddTalvovanMaterialAddBtnLayoutText);
    // A successful add finishes the screen, which happens only after an asynchronous send, so
    // isFinishing is polled.
    assertTrue(Backend.waitFor(act::isFinishing));
    assertEquals("Материал добавлен", ShadowToast.getTextOfLatestToast());
    // the channel's feed has it after its three posts
    org.json.JSONArray posts = app.storage.DataSync.request(app.badge.ApiUrls.prepareUrl("/api/channel/posts?type=4&id=9"), null)
        .getJSONArray("posts");
    // num counts from 1, so the fourth post has num 4 and sits at index 3.
    assertEquals(4, posts.length());
    assertEquals(4, posts.getJSONObject(3).getInt("num"));
    org.json.JSONObject material = posts.getJSONObject(3).getJSONObject("material");
    assertNotNull(material);
    // The Article radio button maps to kind "article", and the source name and closed-comments
    // flag are carried over as given.
    assertEquals("article", material.getString("kind"));
    assertEquals("Отдел продаж", material.getString("source_name"));
    assertTrue(material.getBoolean("comments_closed"));
  }
}
