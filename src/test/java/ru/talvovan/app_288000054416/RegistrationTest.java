/*
 * Robolectric tests drive registration end to end: the launcher starts without stored credentials,
 * the test captures the screen it starts for result, and builds that screen from the captured
 * intent. Each test types into fields and clicks buttons, then waits through Backend.waitFor until
 * the backend's reply shows in a view or in the session. finishInto hands the screen's result back
 * to the paused launcher and resumes it, after which the tests check that a session became active.
 * The helpers share launcherCtl, launcher and request, so openLauncher must run before finishInto.
 */
package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.badge.SessionManager;
import app.badge.SettingsStore;
import app.session.UserSession;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
  /**
   * Kept so finishInto can restart and resume the launcher after the registration screen returns.
   */
  private ActivityController<ContactsMainMenuActivity> launcherCtl;
  private ContactsMainMenuActivity launcher;
  /**
   * The intent the launcher started for result; finishInto passes it to receiveResult so the
   * result is matched to that request.
   */
  private Intent request;

  @Before
  public void startBackend() throws Exception {
    // A backend is started before every test and stopped after it in stopBackend.
    Backend.start();
  }

  @After
  public void stopBackend() {
    Backend.stop();
  }

  /** The launcher without credentials, and the registration screen it started for result. */
  private RegisterUserActivity openRegistration() {
    openLauncher();
    // Without credentials the launcher is expected to start registration for result, and this call
    // reads that request from the shadow.
    request = shadowOf(launcher).getNextStartedActivityForResult().intent;
    assertEquals(RegisterUserActivity.class.getName(), request.getComponent().getClassName());
    // setup() runs the screen through create, start, resume and visible, so its views exist before
    // the test types.
    return Robolectric.buildActivity(RegisterUserActivity.class, request).setup().get();
  }

  private static void type(Activity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  private static boolean shown(Activity a, int id) {
    // Reads only the view's own flag, not its ancestors', unlike View.isShown.
    return a.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** The launcher, paused as Android pauses it for the screen it starts. */
  private void openLauncher() {
    launcherCtl = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
    launcher = launcherCtl.get();
    // pause().stop() puts the launcher in the background as it is when registration is on top;
    // finishInto later calls restart().resume() on this stopped state.
    launcherCtl.pause().stop();
  }

  /** Hands the finished screen's result to the launcher and brings the launcher back, as Android does. */
  private void finishInto(Activity screen) {
    // Both checks fail the test unless the screen called finish with RESULT_OK; the code and
    // intent are then delivered to the launcher as onActivityResult would receive them.
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    shadowOf(launcher).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    launcherCtl.restart().resume();
  }

  /** True when a shown text of the view tree reads the text (the session's title in the bar). */
  private static boolean showsText(View v, String text) {
    // isShown needs the view and all its ancestors visible, so a hidden text with the same words
    // does not count.
    if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
      return true;
    // Depth-first walk over the children that stops at the first match.
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
        if (showsText(((ViewGroup) v).getChildAt(i), text))
          return true;
    return false;
  }

  /** Picks an item as the user does, after the screen has shown what it set itself. */
  private void select(Spinner spinner, String item) {
    // Waits 200 ms so the screen's own selection is applied first and the test's choice comes
    // after it.
    Backend.idle(200);
    for (int i = 0; i < spinner.getCount(); i++)
      if (spinner.getItemAtPosition(i).equals(item)) {
        spinner.setSelection(i);
        return;
      }
    // Fails when the item is absent, for example before its list has loaded, instead of leaving
    // the spinner unchanged.
    throw new AssertionError("no " + item);
  }

  @Test
  public void emailStepRefusesAnEmptyEmailAndTellsKnownFromNew() {
    RegisterUserActivity rua = openRegistration();
    rua.findViewById(R.id.registrationEmailNextBtn).performClick();
    // The toast is checked without waiting, so an empty email is refused before any server call.
    assertEquals("Необходимо ввести email", ShadowToast.getTextOfLatestToast());

    type(rua, R.id.registrationEmailEditText, "user@example.org");
    rua.findViewById(R.id.registrationEmailNextBtn).performClick();
    assertTrue(Backend.waitFor(() -> shown(rua, R.id.registrationEmailSecondStepLayout)));
    assertTrue(((TextView) rua.findViewById(R.id.registrationEmailSecondStepText)).getText().toString()
        .startsWith("Пользователь с таким E-mail уже зарегистрирован и"));

    rua.findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration).performClick();
    assertTrue(shown(rua, R.id.registrationEmailFirstStepLayout));
    // Continuing registration returns to the first step with the email field cleared.
    assertEquals("", ((EditText) rua.findViewById(R.id.registrationEmailEditText)).getText().toString());
    type(rua, R.id.registrationEmailEditText, " new@example.org ");
    rua.findViewById(R.id.registrationEmailNextBtn).performClick();
    assertTrue(Backend.waitFor(() -> shown(rua, R.id.registrationScrollView)));
    assertEquals("new@example.org", ((EditText) rua.findViewById(R.id.registrationEmailValue)).getText().toString());
  }

  @Test
  public void enterWithAKnownEmailOpensTheSession() {
    RegisterUserActivity rua = openRegistration();
    type(rua, R.id.registrationEmailEditText, "user@example.org");
    rua.findViewById(R.id.registrationEmailNextBtn).performClick();
    assertTrue(Backend.waitFor(() -> shown(rua, R.id.registrationEmailSecondStepLayout)));
    // Enter finishes the screen with RESULT_OK; the launcher then opens the session as user 5 and
    // shows the title "Пример".
    rua.findViewById(R.id.registrationEmailSecondStepBtnEnter).performClick();
    finishInto(rua);
    assertTrue(Backend.waitFor(SessionManager::isSessionActive));
    assertEquals(5, UserSession.getCurrentUserId());
    assertTrue(Backend.waitFor(() -> showsText(launcher.getWindow().getDecorView(), "Пример")));
    assertFalse(launcher.isFinishing());
  }

  @Test
  public void countryRegionAndPartLoadTheirLists() {
    RegisterUserActivity rua = openRegistration();
    type(rua, R.id.registrationEmailEditText, "geo@example.org");
    rua.findViewById(R.id.registrationEmailNextBtn).performClick();
    assertTrue(Backend.waitFor(() -> shown(rua, R.id.registrationScrollView)));
    Spinner country = rua.findViewById(R.id.registrationCountrySpinner);
    Spinner region = rua.findViewById(R.id.registrationRegionSpinner);
    Spinner part = rua.findViewById(R.id.registrationProvinceSpinner);
    Spinner city = rua.findViewById(R.id.registrationCitySpinner);
    // Россия is selected from the start; the region row and the phone code 7 follow from that
    // country.
    assertEquals("Россия", country.getSelectedItem());
    select(country, "Россия");
    assertTrue(Backend.waitFor(() -> shown(rua, R.id.registrationRegionLayout)));
    assertEquals("7", ((EditText) rua.findViewById(R.id.registrationPhoneCountryCodeValue)).getText().toString());
    // Россия has 3 regions; later the city list has 2 entries, with Подольск at position 1.
    assertEquals(3, region.getCount());
    select(region, "Московская область");
    assertTrue(Backend.waitFor(() -> shown(rua, R.id.registrationProvinceLayout)));
    select(part, "Подольский район");
    assertTrue(Backend.waitFor(() -> shown(rua, R.id.registrationCityLayout)));
    assertEquals(2, city.getCount());
    assertEquals("Подольск", city.getItemAtPosition(1));

    // Changing the country hides the region row at once, before the new list arrives, and shows it
    // again once the list has loaded.
    select(country, "Беларусь");
    assertFalse(shown(rua, R.id.registrationRegionLayout));
    assertTrue(Backend.waitFor(() -> shown(rua, R.id.registrationRegionLayout)));
    select(region, "Минская область");
    assertTrue(Backend.waitFor(() -> shown(rua, R.id.registrationCityLayout)));
    // For Минская область the city list follows the region directly, so the province row stays
    // hidden.
    assertFalse(shown(rua, R.id.registrationProvinceLayout));
    assertEquals("Минск", city.getItemAtPosition(1));
  }

  @Test
  public void registerShowsFieldErrorsThenRegistersAUserWhoCanLogIn() {
    RegisterUserActivity rua = openRegistration();
    type(rua, R.id.registrationEmailEditText, "new@example.org");
    rua.findViewById(R.id.registrationEmailNextBtn).performClick();
    assertTrue(Backend.waitFor(() -> shown(rua, R.id.registrationScrollView)));
    type(rua, R.id.registrationPasswordlValue, "short");
    type(rua, R.id.registrationRepeatPasswordValue, "short");
    type(rua, R.id.registrationFirstNameValue, "Дарья");
    type(rua, R.id.registrationLastNameValue, "Новикова");
    rua.findViewById(R.id.registrationBtn).performClick();
    // Consent is checked before field validation: with the box unchecked this toast appears
    // although the password is too short.
    assertEquals("Необходимо принять условия конфиденциальности!", ShadowToast.getTextOfLatestToast());

    ((CheckBox) rua.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
    rua.findViewById(R.id.registrationBtn).performClick();
    TextView passwordError = rua.findViewById(R.id.registrationWrongPasswordText);
    // An error is shown by making the error text's parent visible, so the parent is checked rather
    // than the TextView.
    assertTrue(Backend.waitFor(() -> ((View) passwordError.getParent()).getVisibility() == View.VISIBLE));
    assertTrue(passwordError.getText().toString().startsWith("Пароль должен быть"));
    // Only the password failed, so the email error stays hidden and the screen stays open.
    assertFalse(((View) rua.findViewById(R.id.registrationWrongEmailText).getParent()).getVisibility() == View.VISIBLE);
    assertFalse(rua.isFinishing());

    type(rua, R.id.registrationPasswordlValue, "good_pass1");
    type(rua, R.id.registrationRepeatPasswordValue, "good_pass1");
    rua.findViewById(R.id.registrationBtn).performClick();
    // On success the screen finishes and has already put the new email and password into
    // UserSession.
    assertTrue(Backend.waitFor(rua::isFinishing));
    assertEquals("new@example.org", UserSession.getEmail());
    assertEquals("good_pass1", UserSession.getPassword());
    finishInto(rua);
    assertTrue(Backend.waitFor(SessionManager::isSessionActive));
    // The new user gets an id greater than 11.
    assertTrue(UserSession.getCurrentUserId() > 11);
  }

  @Test
  public void webFormTakesThePagesReplyAndRefusesAnError() {
    // With web_register_url set, the launcher starts the web registration screen instead, passing
    // that URL as the start parameter.
    SettingsStore.putString("server", "web_register_url", Backend.stub.baseUrl() + "/register", true);
    openLauncher();
    request = shadowOf(launcher).getNextStartedActivityForResult().intent;
    assertEquals(WebRegisterUserActivity.class.getName(), request.getComponent().getClassName());
    assertEquals(Backend.stub.baseUrl() + "/register", request.getStringExtra("web_app_start_url_param"));
    WebRegisterUserActivity web = Robolectric.buildActivity(WebRegisterUserActivity.class, request).setup().get();
    WebView view = web.findViewById(R.id.webAppUrlWebView);
    WebViewClient client = shadowOf(view).getWebViewClient();

    // The page answers through appresponse: URLs carrying URL-encoded JSON; a nonzero error_code
    // is refused, and so is error_code 0 without an email.
    client.shouldOverrideUrlLoading(view, "appresponse:" + Uri.encode(
        "{\"error_code\":1,\"error_text\":\"Занято\",\"data\":{\"email\":\"boris@example.org\",\"pwd\":\"secret\"}}"));
    client.shouldOverrideUrlLoading(view, "appresponse:" + Uri.encode("{\"error_code\":0,\"error_text\":\"\",\"data\":{}}"));
    // Neither refused reply closes the screen or stores an email.
    assertFalse(web.isFinishing());
    assertEquals("", UserSession.getEmail());

    client.shouldOverrideUrlLoading(view, "appresponse:" + Uri.encode(
        "{\"error_code\":0,\"error_text\":\"\",\"data\":{\"email\":\"boris@example.org\",\"pwd\":\"secret\"}}"));
    finishInto(web);
    assertTrue(Backend.waitFor(SessionManager::isSessionActive));
    assertEquals(6, UserSession.getCurrentUserId());
  }
}
