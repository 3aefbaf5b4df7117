/*
 * Robolectric tests of logging in. After Backend.logIn the session's elements load into
 * ChannelElementFactory, and a feed change pushed with Backend.change updates a loaded element and
 * notifies EventBus subscribers. A second test stores credentials for an email the backend does
 * not know and checks that no session opens.
 */
package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.badge.EventBus;
import app.badge.SessionManager;
import app.elements.ChannelElementFactory;
import app.session.UserSession;
import elements.Element;
import elements.ElementCodec;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  @Before
  public void startBackend() throws Exception {
    Backend.start();
  }

  @After
  public void stopBackend() {
    Backend.stop();
  }

  @Test
  public void logInLoadsTheElementsAndTheFeedKeepsThemCurrent() throws Exception {
    ContactsMainMenuActivity activity = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    Backend.logIn("user@example.org");
    // Waits for an element to be available as the sign that loading has finished; create(6, 2)
    // returns null until then.
    assertTrue(Backend.waitFor(() -> ChannelElementFactory.create(6, 2) != null));
    assertEquals(5, UserSession.getCurrentUserId());
    assertEquals("Анна Смирнова", UserSession.getOwnUser().getName());
    assertNotNull(ChannelElementFactory.create(9, 4));
    ArrayList<ElementCodec> groups = new ArrayList<ElementCodec>();
    // Contact book -1 puts its group elements into the list, which must not be empty.
    ChannelElementFactory.getContactBook(-1).collectElements(groups);
    assertFalse(groups.isEmpty());
    // The bar of the launcher shows the session's title.
    assertEquals(SessionManager.getTitle(), ((android.widget.TextView)activity.findViewById(R.id.actionBarTitleText)).getText().toString());

    final boolean[] seen = { false };
    // Subscribes before pushing the change so the notification on code 3 is not missed.
    EventBus.subscribe(3, () -> seen[0] = true);
    Backend.change(new JSONObject("{\"what\":\"element\",\"data\":{\"type\":2,\"id\":6,\"name\":\"Борис Петров\",\"online\":false}}"));
    // Both the event and the new name must be seen; the element is read from the factory again,
    // and its online flag follows the change too.
    assertTrue(Backend.waitFor(() -> seen[0] && "Борис Петров".equals(ChannelElementFactory.create(6, 2).getName())));
    Element boris = ChannelElementFactory.create(6, 2);
    assertFalse(boris.isOnline());
  }

  @Test
  public void unknownUserGetsNoSession() {
    // Stores credentials for an unknown email, then idles 1.5 s before checking that no session
    // opened and the user id stayed 0.
    BaseActivity.storeCredentials(true, "nobody@example.org", "", 0, "", "");
    Backend.idle(1500);
    assertFalse(SessionManager.isSessionActive());
    assertEquals(0, UserSession.getCurrentUserId());
  }
}
