/*
 * Robolectric tests of the launcher's services tab and of the screen for adding services. openTab
 * logs in, starts the launcher on the services tab through START_TAB_EXTRA and waits until the
 * list shows the expected number of rows. tab, list, name and row look the live fragment, its
 * ListView and its rows up again on every call, so they see the tab as it is after a reload.
 * Backend.change pushes feed changes whose effect the tests wait for, and menu drives a row's
 * popup menu by the entry's text.
 */
package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import registry.AppRegistry;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
  /**
   * Set by openTab; the controller is kept so tests can pause and resume the launcher.
   */
  private ContactsMainMenuActivity main;
  private org.robolectric.android.controller.ActivityController<ContactsMainMenuActivity> mainController;

  @Before
  public void startBackend() throws Exception {
    Backend.start();
  }

  @After
  public void stopBackend() {
    Backend.stop();
  }

  /** The launcher on the services tab, logged in, once the list shows n rows. */
  private ServicesFragment openTab(String email, int rows) {
    Backend.logIn(email);
    Intent start = new Intent().putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, "services_fragment_code");
    mainController = Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup();
    main = mainController.get();
    // tab() is checked first because the fragment appears only after the tab is attached, and
    // list() would throw until then.
    assertTrue(Backend.waitFor(() -> tab() != null && list().getCount() == rows));
    return tab();
  }

  private ServicesFragment tab() {
    // Returns the first ServicesFragment that has a view, skipping one without a view, or null
    // when there is none.
    for (Fragment f : main.getSupportFragmentManager().getFragments())
      if (f instanceof ServicesFragment && f.getView() != null)
        return (ServicesFragment) f;
    return null;
  }

  private ListView list() {
    return (ListView) tab().getView().findViewById(R.id.servicesView);
  }

  private String name(int i) {
    return ((AppRegistry.AppEntry) list().getItemAtPosition(i)).getDisplayName();
  }

  /** The laid-out row of the service with this name. */
  private View row(String name) {
    ListView lv = list();
    // A ListView creates child rows only on layout, so it is measured and laid out at 1080 by 4000
    // before the rows are searched by name; null when no row has that name.
    lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    lv.layout(0, 0, 1080, 4000);
    for (int i = 0; i < lv.getChildCount(); i++)
      if (((TextView) lv.getChildAt(i).findViewById(R.id.serviceItemNameText)).getText().toString().equals(name))
        return lv.getChildAt(i);
    return null;
  }

  private void menu(String service, String entry) {
    row(service).findViewById(R.id.serviceItemMenuImage).performClick();
    View item = Backend.find(Backend.popup().getContentView(), entry);
    assertNotNull("no menu entry " + entry, item);
    // The view found by its text may be a child of the clickable item, so the walk climbs to the
    // nearest ancestor with a click listener.
    while (!item.hasOnClickListeners())
      item = (View) item.getParent();
    item.performClick();
    // Gives the menu action 200 ms to run before the test checks its effect.
    Backend.idle(200);
  }



  @Test
  public void tabListsTheServicesByPriorityWithNamesAndDescriptions() throws Exception {
    openTab("user@example.org", 2);
    // same priority and rank: by name
    assertEquals("Календарь", name(0));
    assertEquals("Новости компании", name(1));
    // a higher priority comes first
    Backend.change(new JSONObject().put("what", "service").put("user", 5).put("data", new JSONObject().put("owner", 5)
        .put("id", -3).put("type", 0).put("name", "Почта").put("start_url", "/apps/mail").put("priority", 5)));
    // A service with priority 5 pushed for user 5 makes 3 rows and moves to the top.
    assertTrue(Backend.waitFor(() -> list().getCount() == 3 && name(0).equals("Почта")));
    View news = row("Новости компании");
    // The description differs by service: "Канал" for the news service, "Сервис" for the calendar.
    assertEquals("Канал", ((TextView) news.findViewById(R.id.serviceItemDescriptionText)).getText().toString());
    assertEquals("Сервис", ((TextView) row("Календарь").findViewById(R.id.serviceItemDescriptionText)).getText().toString());
    assertEquals(View.GONE, tab().getView().findViewById(R.id.noServicesLayout).getVisibility());
  }

  @Test
  public void rowShowsTheNameBesideTheIconAndTheMenuButtonOnScreen() {
    openTab("user@example.org", 2);
    View row = row("Календарь");
    View name = row.findViewById(R.id.serviceItemNameText);
    View menu = row.findViewById(R.id.serviceItemMenuLayout);
    // the row is 1080 wide: the name has room, and the menu button ends inside it
    assertTrue(name.getWidth() > 200);
    assertTrue(menu.getRight() <= 1080);
  }

  @Test
  public void tapOpensTheWebAppAndAServiceWithoutStartUrlIsRefused() throws Exception {
    openTab("user@example.org", 2);
    // A tap on the row's main layout starts WebAppUrlActivity with the service's title, start URL
    // and element ids.
    row("Новости компании").findViewById(R.id.serviceItemMainLayout).performClick();
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(WebAppUrlActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("Новости компании", started.getStringExtra("web_app_title_param"));
    assertEquals("/apps/news", started.getStringExtra("web_app_start_url_param"));
    assertEquals("4:9", started.getStringExtra("web_app_element_ids_param"));
    // a service that comes without a start URL opens nothing
    Backend.change(new JSONObject().put("what", "service").put("user", 5)
        .put("data", new JSONObject().put("owner", 5).put("id", -3).put("type", 0).put("name", "Пустой")));
    assertTrue(Backend.waitFor(() -> list().getCount() == 3));
    row("Пустой").findViewById(R.id.serviceItemMainLayout).performClick();
    // The toast names the service by id and type: the pushed data has id -3 and type 0, so it
    // reads (-3:0).
    assertEquals("Не задана стартовая ссылка для сервиса (-3:0)", ShadowToast.getTextOfLatestToast());
    // The refused tap starts no activity.
    assertEquals(null, shadowOf(main).getNextStartedActivity());
  }

  @Test
  public void rowMenuMovesAndRemovesServices() {
    openTab("user@example.org", 2);
    // a long press on a row opens its menu and leaves the service closed
    View pressed = row("Новости компании").findViewById(R.id.serviceItemMainLayout);
    long down = android.os.SystemClock.uptimeMillis();
    // A real long press: ACTION_DOWN, two seconds of main looper time so the long-press timeout
    // passes, then ACTION_UP at the current time.
    pressed.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
    org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    pressed.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
        android.view.MotionEvent.ACTION_UP, 5, 5, 0));
    Backend.idle(100);
    assertNotNull(Backend.find(Backend.popup().getContentView(), "Удалить сервис"));
    // The long press must not also count as a tap that opens the web app.
    assertEquals(null, shadowOf(main).getNextStartedActivity());
    // the first row cannot move up: its menu has no such entry
    row("Календарь").findViewById(R.id.serviceItemMenuImage).performClick();
    // Календарь is in the first row, so its menu lacks the move-up entry.
    assertEquals(null, Backend.find(Backend.popup().getContentView(), "Переместить выше"));
    menu("Новости компании", "Переместить выше");
    assertTrue(Backend.waitFor(() -> name(0).equals("Новости компании")));
    // the order is saved: it stays after the tab reloads
    mainController.pause().resume();
    Backend.idle(300);
    assertEquals("Новости компании", name(0));
    menu("Новости компании", "Удалить сервис");
    // Confirms the removal in the dialog.
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    assertTrue(Backend.waitFor(() -> list().getCount() == 1 && name(0).equals("Календарь")));
    // the stand-in drops the service with the subscription: it stays away after the feed
    Backend.idle(4000);
    // After 4 seconds of later feed updates the removed service still has not returned.
    assertEquals(1, list().getCount());
  }

  @Test
  public void emptyTabOffersToAddAServiceAndAddingOneShowsIt() {
    openTab("boris@example.org", 0);
    View empty = tab().getView().findViewById(R.id.noServicesLayout);
    assertEquals(View.VISIBLE, empty.getVisibility());
    tab().getView().findViewById(R.id.servicesNoServicesAddServiceLayout).performClick();
    // The add-service option of the launcher menu starts AddApplicationActivity.
    shadowOf(main).clickMenuItem(ContactsMainMenuActivity.OPTION_ADD_SERVICE);
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(AddApplicationActivity.class.getName(), started.getComponent().getClassName());

    // The launcher is paused as it is while the add screen is on top, and resumed once that screen
    // has finished.
    mainController.pause();
    AddApplicationActivity add = Robolectric.buildActivity(AddApplicationActivity.class, started).setup().get();
    ListView available = add.findViewById(R.id.addApplicationAvailableAppsListView);
    // Two services are available to add before any search.
    assertTrue(Backend.waitFor(() -> available.getCount() == 2));
    // a search that finds nothing shows the caption
    EditText search = add.findViewById(R.id.addApplicationSearchText);
    search.setText("нет такого");
    add.findViewById(R.id.addApplicationBtnSearch).performClick();
    View nothing = add.findViewById(R.id.addApplicationNothingAvailableLayout);
    // A search with no hits shows the "Ничего не найдено" caption.
    assertTrue(Backend.waitFor(() -> nothing.getVisibility() == View.VISIBLE));
    assertEquals("Ничего не найдено",
        ((TextView) add.findViewById(R.id.addApplicationNothingAvailableCaption)).getText().toString());
    search.setText("кофе");
    add.findViewById(R.id.addApplicationBtnSearch).performClick();
    ListView found = add.findViewById(R.id.addApplicationCurrentSearchListView);
    assertTrue(Backend.waitFor(() -> found.getVisibility() == View.VISIBLE && found.getCount() == 1));
    // adding it closes the screen, and the feed brings it to the services tab
    found.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    // Lays out the result list so its first row exists as a child before it is tapped.
    found.layout(0, 0, 1080, 2000);
    found.getChildAt(0).findViewById(R.id.applicationItemClickLayout).performClick();
    assertTrue(Backend.waitFor(add::isFinishing));
    mainController.resume();
    // After the launcher resumes, the added service appears and the empty layout, fetched before,
    // is hidden again.
    assertTrue(Backend.waitFor(() -> list().getCount() == 1 && name(0).equals("Клуб любителей кофе")));
    assertEquals(View.GONE, empty.getVisibility());
  }
}
