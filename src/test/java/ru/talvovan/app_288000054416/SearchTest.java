package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.contacts.SearchFragment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
  @Before
  public void logIn() throws Exception {
    Backend.start();
    Backend.logIn("user@example.org");
  }

  @After
  public void stopBackend() {
    Backend.stop();
  }

  /**
   * Opens search on the page given by type with the text filled in; visible() attaches the window
   * so list rows are laid out and getChildAt finds them.
   */
  private static GlobalSearchActivity search(int type, String text) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalSearchActivity.class)
        .putExtra("global_search_type", type).putExtra("global_search_string", text);
    return Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().visible().get();
  }

  private static ListView results(GlobalSearchActivity activity, int page) {
    // Throws a NullPointerException for a page whose fragment has not been created, so tests ask
    // only for pages already shown.
    return ((SearchFragment)activity.getSupportFragmentManager().findFragmentByTag("f" + page)).getView()
        .findViewById(R.id.searchFragmentList);
  }

  @Test
  public void searchFromTheAppMenuFindsUsersAndBackStepsThroughPages() {
    ContactsMainMenuActivity main = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    // The option is handled (true) and starts the activity read on the next line.
    assertTrue(main.processOptionClick(10124));
    Intent opened = shadowOf(main).getNextStartedActivity();
    GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class, opened).setup().visible().get();
    Backend.idle(200);
    // A nonzero width means the app bar title was laid out during the 200 ms idle.
    assertTrue(activity.findViewById(R.id.AppBarGlobalSearchName).getWidth() > 0);
    EditText field = ((SearchFragment)activity.getSupportFragmentManager().findFragmentByTag("f0")).getView()
        .findViewById(R.id.searchFragmentEdit);
    field.setText("Борис");
    // The search runs on the IME search action, not on each typed character.
    field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    assertTrue(Backend.waitFor(() -> results(activity, 0).getCount() == 1));
    assertEquals("Борис Иванов", ((TextView)results(activity, 0).getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    ViewPager2 pager = activity.findViewById(R.id.globalSearchViewPager);
    // Jumps to page 3 without animation; after idling, the bar shows that page's area name "В
    // пометках".
    pager.setCurrentItem(3, false);
    Backend.idle(200);
    assertEquals("В пометках", ((TextView)activity.findViewById(R.id.AppBarGlobalSearchAreaName)).getText().toString());
    // The first back returns to page 0 instead of closing; only a back on page 0 finishes the
    // screen.
    activity.onBackPressed();
    assertEquals(0, pager.getCurrentItem());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aRecreatedScreenSavesTheTextTypedOnItsPage() {
    ActivityController<GlobalSearchActivity> c = Robolectric.buildActivity(GlobalSearchActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), GlobalSearchActivity.class)).setup().visible();
    // Recreates first, so saving is checked on a screen rebuilt from saved state.
    c.recreate();
    EditText field = ((SearchFragment)c.get().getSupportFragmentManager().findFragmentByTag("f0")).getView()
        .findViewById(R.id.searchFragmentEdit);
    field.setText("Борис");
    android.os.Bundle saved = new android.os.Bundle();
    c.saveInstanceState(saved);
    // The text typed on the current page is saved under global_search_string, the same key the
    // launching intent uses.
    assertEquals("Борис", app.badge.BundleUtils.getString(saved, "global_search_string", ""));
  }

  @Test
  @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
  public void tabTitlesReadWholeAtPhoneWidth() {
    com.google.android.material.tabs.TabLayout tabs = search(0, "").findViewById(R.id.globalSearchTabLayout);
    for (int i = 0; i < tabs.getTabCount(); i++)
      assertEquals(1, ((TextView)tabs.getTabAt(i).getCustomView()).getLineCount());
  }

  @Test
  public void messageResultOpensTheChatAndUnknownTextFindsNothing() {
    // Type 1 opens page 1 searching for "привет"; tapping its single result opens
    // OtherUserActivity.
    GlobalSearchActivity activity = search(1, "привет");
    assertTrue(Backend.waitFor(() -> results(activity, 1).getCount() == 1));
    shadowOf(results(activity, 1)).performItemClick(0);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals("ru.talvovan.app_288000054416.OtherUserActivity", opened.getComponent().getClassName());

    View page = ((SearchFragment)activity.getSupportFragmentManager().findFragmentByTag("f1")).getView();
    EditText field = page.findViewById(R.id.searchFragmentEdit);
    field.setText("нет такого");
    field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    View empty = page.findViewById(R.id.searchFragmentEmpty);
    // For a query with no hits both must hold at once: an empty list and the empty-state view
    // shown.
    assertTrue(Backend.waitFor(() -> results(activity, 1).getCount() == 0 && empty.getVisibility() == View.VISIBLE));
    // Back on the page shown first closes the screen
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void notificationsShowByTypeAndOpeningMarksRead() {
    // Waits until notifications have reached the local database, so the screen has rows on its
    // first load.
    assertTrue(Backend.waitFor(() -> {
      android.database.Cursor c = data.AppDataCleaner.queryNotifications(data.DatabaseContract.NotificationsTable.getUri());
      boolean any = c.getCount() > 0;
      c.close();
      return any;
    }));
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalvovanNotificationsActivity.class)
        .putExtra("talvovan_notification_type", "Важные");
    ActivityController<TalvovanNotificationsActivity> controller =
        Robolectric.buildActivity(TalvovanNotificationsActivity.class, intent).setup().visible();
    TalvovanNotificationsActivity activity = controller.get();
    Backend.idle(200);
    ListView list = activity.findViewById(R.id.notificationsPageList);
    assertEquals(1, list.getCount());
    // An unread row starts with "● "; tapping it marks it read, and after the 200 ms reload the
    // marker is gone.
    assertTrue(((TextView)list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString().startsWith("● "));
    shadowOf(list).performItemClick(0);
    Backend.idle(200);
    ListView reloaded = activity.findViewById(R.id.notificationsPageList);
    assertFalse(((TextView)reloaded.getChildAt(0).findViewById(android.R.id.text1)).getText().toString().startsWith("● "));
  }
}
