/*
 * Robolectric tests of the launcher screen's tab strip. They check that the running application is
 * ApplicationCustom and that the four tabs carry their captions in order, with the first tab
 * selected. A start-tab extra built from a fragment name must preselect the matching tab, and with
 * native graphics each tab caption must lay out on a single line.
 */
package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  @Test
  public void launcherShowsTheMainTabs() {
    // This is checked before any activity is built, so a wrong application class fails here rather
    // than somewhere inside the activity's setup.
    assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationCustom);
    ContactsMainMenuActivity activity = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    TabLayout tabs = activity.findViewById(R.id.mainMenuTabs);
    assertEquals(4, tabs.getTabCount());
    String[] titles = { "Контакты", "Сообщения", "Каналы", "Сервисы" };
    for (int i = 0; i < titles.length; i++)
      assertEquals(titles[i], String.valueOf(tabs.getTabAt(i).getText()));
    // Position 0 means Контакты is selected when the intent carries no start-tab extra.
    assertEquals(0, tabs.getSelectedTabPosition());
  }

  @Test
  public void startTabExtraSelectsItsTab() {
    // The extra holds what getStartTabExtra returns for the name, not the raw name. The test only
    // requires that forums_last_fragment leads to the Каналы tab.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
        .putExtra("start_tab_activity", ContactsMainMenuActivity.getStartTabExtra("forums_last_fragment"));
    ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
    TabLayout tabs = activity.findViewById(R.id.mainMenuTabs);
    assertEquals("Каналы", String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void tabCaptionsReadWholeAtPhoneWidth() {
    // NATIVE graphics mode lays text out with real font metrics, so getLineCount shows whether a
    // caption wraps at the default screen width.
    ContactsMainMenuActivity activity = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    TabLayout tabs = activity.findViewById(R.id.mainMenuTabs);
    // Each caption's TextView is found inside the tab's own view by matching its text. A count of
    // 1 means the caption fits whole on one line.
    for (int i = 0; i < tabs.getTabCount(); i++)
      assertEquals(1, ((android.widget.TextView)Backend.find(tabs.getTabAt(i).view, "" + tabs.getTabAt(i).getText())).getLineCount());
  }
}
