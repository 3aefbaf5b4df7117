/*
 * Runs a two-stage user registration screen. The first page checks the typed e-mail with a server
 * GET and then offers either login with the existing address or a long form. The form's tagged
 * views become POST parameters for the register request. CheckEmailTask and RegisterTask do the
 * network work and call back into the activity through showLoader, showEmailExists,
 * showRegistrationForm, showServerErrors and storeLoginPasswordAndExit, touching the UI only while
 * isActivityAlive holds. Country, region, region-part and city spinners form a cascade: a
 * selection hides the lower rows, starts a GeoItemsTask for the next list, and a fill method
 * refills the shared name/id collections behind the adapters. Error TextViews are registered by
 * server field name, so response errors land beside the matching row.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import app.about.ScreenUtils;

import settings.AppSettings;

import session.HashUtils;
import app.session.UserSession;

import app.text.StringUtils;
import text.UrlParams;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.badge.ActivityTask;
import app.badge.ApiUrls;
import app.badge.BackgroundUtils;
import app.badge.BadgeAnimations;
import app.badge.ConnectionUtils;
import app.badge.DisplayUtils;
import app.badge.JsonUtils;
import app.badge.Logger;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

import org.json.JSONObject;

/**
 * Views are looked up once in onCreate and most methods assume those fields are set from then on.
 * The name lists and id maps declared below are changed in place rather than reassigned, because
 * each spinner adapter keeps a reference to its list and would not see a new list object.
 */
public class RegisterUserActivity extends AppCompatActivity {
    private LinearLayout totalLayout;
    /**
     * Panel with the e-mail box and the Next button; showEmailExists hides it while the
     * already-registered panel is shown and shows it again otherwise.
     */
    private LinearLayout firstStepLayout;
    private TextView emailEnterCaption;
    private EditText emailEditText;
    private LinearLayout nextButtonLayout;
    private Button nextButton;
    /**
     * Panel with the already-registered message and its Enter and Continue buttons; always shown
     * in turn with firstStepLayout, never together with it.
     */
    private LinearLayout secondStepLayout;
    private TextView secondStepText;
    private LinearLayout secondStepButtonsLayout;
    private Button enterButton;
    private Button continueRegistrationButton;
    /**
     * Holds the first page; showRegistrationForm hides it and shows scrollView, so after a
     * successful e-mail check only the long form is visible.
     */
    private ScrollView emailScrollView;
    /**
     * Long registration form; it is also the root that collectFormParams walks for tagged views
     * and the container that error scroll offsets are measured against.
     */
    private ScrollView scrollView;
    // form field labels
    private TextView emailText;
    private TextView passwordText;
    private TextView repeatPasswordText;
    private TextView lastNameText;
    private TextView firstNameText;
    private TextView patronymicText;
    private TextView genderText;
    private TextView countryText;
    private TextView regionText;
    private TextView provinceText;
    private TextView cityText;
    private TextView jobPhoneText;
    private TextView phoneText;
    private TextView birthdayText;
    // form field values
    private EditText emailValue;
    /**
     * Its trimmed text is stored as the password by storeLoginPasswordAndExit once the server
     * accepts the registration.
     */
    private EditText passwordValue;
    private EditText repeatPasswordValue;
    private EditText lastNameValue;
    private EditText firstNameValue;
    private EditText patronymicValue;
    /**
     * Country code digits without the plus sign; setPhoneCodeText overwrites this and the work
     * phone code whenever a country is chosen or the region rows are hidden.
     */
    private EditText phoneCountryCodeValue;
    private EditText phoneOperatorCodeValue;
    private EditText phoneNumberValue;
    private EditText jobPhoneCountryCodeValue;
    private EditText jobPhoneOperatorCodeValue;
    private EditText jobPhoneNumberValue;
    private EditText jobPhoneAddNumberValue;
    /**
     * Entered as day.month.year; collectField does not post this text but splits it into separate
     * day, month and year parameters.
     */
    private EditText birthdayValue;
    // caption
    private TextView captionText;
    private TextView emailInfoText;
    private TextView passwordInfoText;
    private TextView phoneNumberCaptionText;
    private TextView jobPhoneNumberCaptionText;
    private TextView birthdayInfoText;
    /**
     * Must be ticked before the register request is sent while it is visible; it carries no tag,
     * so its own state is never posted.
     */
    private CheckBox confidenceCheckBox;
    // email/phone control panel
    private CheckBox emailVisibleCheckBox;
    private CheckBox phoneVisibleCheckBox;
    // layouts covering entire lines
    private LinearLayout emailLayout;
    private LinearLayout passwordLayout;
    private LinearLayout repeatPasswordLayout;
    private LinearLayout firstNameLayout;
    private LinearLayout lastNameLayout;
    private LinearLayout patronymicLayout;
    private LinearLayout genderLayout;
    private LinearLayout phoneLayout;
    private LinearLayout jobPhoneLayout;
    private LinearLayout birthdayLayout;
    private LinearLayout countryLayout;
    private LinearLayout regionLayout;
    private LinearLayout provinceLayout;
    private LinearLayout cityLayout;
    // layouts with left caption text, unified width is set after form rotation or after start
    private ArrayList<LinearLayout> leftLayouts = new ArrayList<LinearLayout>();
    // digital fields caption
    private TextView phoneCountryCaptionText;
    private TextView phoneOperatorCaptionText;
    private TextView jobPhoneCountryCaptionText;
    private TextView jobPhoneOperatorCaptionText;
    private TextView jobPhoneAddNumberCaptionText;
    // spinners
    private Spinner genderSpinner;
    private Spinner countrySpinner;
    private Spinner regionSpinner;
    private Spinner provinceSpinner;
    private Spinner citySpinner;
    // support group
    private ArrayList<LinearLayout> pendingLayouts = new ArrayList<LinearLayout>();
    // drop down lists
    private ArrayList<String> genderItems = new ArrayList<String>();
    /**
     * Display names in list order; they back countryAdapter and are also the keys into countryIds
     * and countryCodes, so two countries with the same name would share one entry in each map.
     */
    private ArrayList<String> countryNames = new ArrayList<String>();
    private HashMap<String, Integer> countryIds = new HashMap<String, Integer>();
    private HashMap<String, String> countryCodes = new HashMap<String, String>();
    /**
     * Backed by regionAdapter and refilled in place by fillRegions; regionIds maps each displayed
     * name to its server id, with 0 for an option whose value was empty.
     */
    private ArrayList<String> regionNames = new ArrayList<String>();
    private HashMap<String, Integer> regionIds = new HashMap<String, Integer>();
    /**
     * Region part level, shown for country id 2; backed by regionPartAdapter and refilled by
     * fillProvinces.
     */
    private ArrayList<String> regionPartNames = new ArrayList<String>();
    private HashMap<String, Integer> regionPartIds = new HashMap<String, Integer>();
    /**
     * City level; filled either from region parts (country id 2) or straight from a region for
     * other countries.
     */
    private ArrayList<String> cityNames = new ArrayList<String>();
    private HashMap<String, Integer> cityIds = new HashMap<String, Integer>();
    /**
     * Adapters are created in onCreate; the fill methods check them for null, so a callback
     * arriving before that point only empties the lists.
     */
    private ArrayAdapter<String> countryAdapter = null;
    private ArrayAdapter<String> regionAdapter = null;
    private ArrayAdapter<String> regionPartAdapter = null;
    private ArrayAdapter<String> cityAdapter = null;
    // error fields info
    private ArrayList<String> errorFieldTags = new ArrayList<String>();
    /**
     * Server field name to the TextView showing its message; several names share one view, for
     * example all four mobile phone keys.
     */
    private Map<String, View> errorViews = new HashMap<String, View>();
    /**
     * Current full-screen loader or null; showLoader dismisses it at the start of every call
     * before deciding whether to build a new one.
     */
    private PopupWindow loaderPopup = null;
    /**
     * Set at the very start of onCreate from the base text size; every style helper and adapter
     * reads it, so it has to be computed before any of them run.
     */
    public float textScale = 0f;

    /**
     * Gives a button white, non-capitalised text, a rounded green background and 20 dp side
     * padding. The background is copied through its constant state and mutated before recolouring,
     * so the colour change does not alter other views that use the same drawable resource. If the
     * resource cannot be loaded, the default background and text size stay and only the padding is
     * changed.
     */
    private void styleButton(Button button) {
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable backgroundDD = ResourceUtils.getDrawable(this, ru.talvovan.app_288000054416.R.drawable.dialog_btn_rounded);
        if (backgroundDD != null) {
            BackgroundUtils.setBackground(button, backgroundDD);
            ViewUtils.setTextScale(button, textScale);
            // The cast below relies on the rounded resource being a shape drawable; setColor
            // replaces its fill colour on the private copy.
            Drawable d = button.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) d).setColor(Color.parseColor("#00B955"));

            BackgroundUtils.setBackground(button, d);
        }
        int sidePadding = ViewUtils.dpToPx(20F, this);
        button.setPadding(sidePadding, 0, sidePadding, 0);
    }

    /**
     * Switches the first page between its two panels: exists true hides the entry panel and fills
     * the already-registered message, false returns to entry. A non-empty siteOnline is inserted
     * into the message as the site where the account exists; CheckEmailTask blanks it for the
     * values mobile and desktop.
     */
    private void showEmailExists(boolean exists, String siteOnline) {
        if (firstStepLayout != null)
            firstStepLayout.setVisibility(exists ? View.GONE : View.VISIBLE);
        if (secondStepLayout != null)
            secondStepLayout.setVisibility(exists ? View.VISIBLE : View.GONE);
        if (exists) {
            Logger.info("RUA", "email exists");
            String locationString = "";
            // Null and empty siteOnline both leave the suffix empty, so the sentence reads without
            // a site name.
            if (siteOnline != null && siteOnline.length() > 0) {
                locationString = String.format(" на площадке %s", siteOnline);
            }
            if (secondStepText != null)
                secondStepText.setText(String.format("Пользователь с таким E-mail уже зарегистрирован%s и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. Также Вы можете зарегистрировать другой аккаунт с другим E-mail.", locationString));
        }
    }

    // email is ok, show full form
    private void showRegistrationForm(boolean clear) {
        // With clear false the trimmed first-page e-mail is copied into the form field;
        // CheckEmailTask passes false. The page swap below happens even when emailValue is
        // missing.
        if (emailValue != null) {
            // show email from edit box
            emailValue.setText(clear ? "" : StringUtils.trim(emailEditText.getText().toString()));
        }
        emailScrollView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    // email exists on server, user wants to log in with it
    private void storeEmailAndExit() {
        // Used by the Enter button of the already-registered panel: saves the first-page e-mail as
        // the login with an empty password, reports RESULT_OK to the caller and closes the screen.
        BaseActivity.logEvent("RUA.storeEmailAndExit");
        BaseActivity.storeCredentials(true, StringUtils.trim(getEditText(emailEditText)), "", 0, "", "");
        Logger.info("RUA", "email_store registration completed!");
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Called by RegisterTask after a true result with no field errors; stores the trimmed form
     * e-mail and password as credentials, then reports RESULT_OK and finishes. The fields are read
     * at that moment, not when the request was built.
     */
    private void storeLoginPasswordAndExit() {
        BaseActivity.logEvent("RUA.storeLoginPasswordAndExit");
        BaseActivity.storeCredentials(true, StringUtils.trim(getEditText(emailValue)),
                StringUtils.trim(getEditText(passwordValue)), 0, "", "");
        Logger.info("RUA", "login/pwd_store registration completed!");
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Builds both pages in one pass: look up views, style them, set parameter tags, register error
     * views, then wire the spinner cascade. The first page starts visible and the form hidden;
     * only the result of CheckEmailTask switches them. onConfigurationChanged later repeats just
     * the width step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ru.talvovan.app_288000054416.R.layout.activity_user_registration_layout);
        // Must run before any style call below, since styleButton, styleCaption, styleEditText and
        // the spinner adapters all apply this scale.
        textScale = ViewUtils.getTextScale((int) ScreenUtils.getBaseTextSize());
        // find email check variables
        emailScrollView = (ScrollView) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailScrollView);
        emailScrollView.setScrollbarFadingEnabled(false);
        totalLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailTotalLayout);
        firstStepLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailFirstStepLayout);
        emailEnterCaption = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailEnterCaption);
        emailEditText = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailEditText);
        nextButtonLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailNextBtnLayout);
        nextButton = (Button) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailNextBtn);
        secondStepLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailSecondStepLayout);
        secondStepText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailSecondStepText);
        secondStepButtonsLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailSecondStepBtnsLayout);
        enterButton = (Button) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailSecondStepBtnEnter);
        continueRegistrationButton = (Button) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailSecondStepBtnContinueRegistration);
        // Only checks that the trimmed address is not empty; no format check is made here. A null
        // URL means getEmailCheckUrl caught an exception and has already logged it.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = StringUtils.trim(emailEditText.getEditableText().toString());
                if (email == null || email.length() == 0) {
                    Toast.makeText(RegisterUserActivity.this, "Необходимо ввести email", Toast.LENGTH_LONG).show();
                    return;
                }
                // The literal string is passed as the owner key that getTokenParams mixes into the
                // token hash together with the e-mail and the current time.
                String url = getEmailCheckUrl(email, "YOUR_APP_KEY");
                if (url == null) {
                    Toast.makeText(RegisterUserActivity.this, "Нет ссылки для проверки email", Toast.LENGTH_LONG).show();
                    return;
                }
                CheckEmailTask checkEmailTask = new CheckEmailTask(RegisterUserActivity.this, url);
                checkEmailTask.execute();
            }
        });
        // Starts on the entry panel; the empty site name is ignored because exists is false.
        showEmailExists(false, "");
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeEmailAndExit();
            }
        });
        continueRegistrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear email and return to the first step
                if (emailEditText != null)
                    emailEditText.setText("");
                showEmailExists(false, "");
            }
        });
        // All three first-page buttons share the same rounded green style; textScale is already
        // set at this point.
        styleButton(nextButton);
        styleButton(enterButton);
        styleButton(continueRegistrationButton);
        // set text style for the email step
        ViewUtils.applyFont(emailEnterCaption, this);
        ViewUtils.prepareView(emailEnterCaption);
        emailEnterCaption.setTextColor(Color.BLACK);
        ViewUtils.applyFont(emailEditText, this);
        ViewUtils.prepareView(emailEditText);
        ViewUtils.applyFont(secondStepText, this);
        ViewUtils.prepareView(secondStepText);
        secondStepText.setTextColor(Color.BLACK);
        // find registration form variables
        scrollView = (ScrollView) findViewById(ru.talvovan.app_288000054416.R.id.registrationScrollView);
        // Scroll bars stay visible on the long form instead of fading out, as on the first page.
        scrollView.setScrollbarFadingEnabled(false);
        // The form stays hidden until CheckEmailTask reports that the address is not registered.
        emailScrollView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        // text fields
        emailText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailText);
        passwordText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationPasswordText);
        repeatPasswordText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationRepeatPasswordText);
        lastNameText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationLastNameText);
        firstNameText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationFirstNameText);
        patronymicText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationPatronymicText);
        genderText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationGenderText);
        countryText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationCountryText);
        regionText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationRegionText);
        provinceText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationProvinceText);
        cityText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationCityText);
        jobPhoneText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registationJobPhoneText);
        phoneText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneText);
        birthdayText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationBirthdayText);
        captionText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationCaption);
        confidenceCheckBox = (CheckBox) findViewById(ru.talvovan.app_288000054416.R.id.registrationConfidenceCheckBox);
        passwordInfoText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationPasswordInfoText);
        emailInfoText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailInfoText);
        phoneCountryCaptionText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneCountryCaptionTxt);
        phoneOperatorCaptionText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneOperatorCaptionTxt);
        phoneNumberCaptionText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneNumberCaptionTxt);
        jobPhoneCountryCaptionText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhoneCountryCodeCaptionTxt);
        jobPhoneOperatorCaptionText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhoneOperatorCodeCaptionTxt);
        jobPhoneNumberCaptionText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhoneNumberCaptionTxt);
        jobPhoneAddNumberCaptionText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhoneAddNumberCaptionTxt);
        birthdayInfoText = (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationBirthdayInfoText);
        // set text style
        styleTextView(emailText);
        styleTextView(passwordText);
        styleTextView(repeatPasswordText);
        styleTextView(lastNameText);
        styleTextView(firstNameText);
        styleTextView(patronymicText);
        styleTextView(genderText);
        styleTextView(countryText);
        styleTextView(regionText);
        styleTextView(provinceText);
        styleTextView(cityText);
        styleTextView(jobPhoneText);
        styleTextView(phoneText);
        styleTextView(birthdayText);
        // set phone plus captions
        styleTextView((TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhoneCountryCodePlusTxt));
        // The plus signs in front of the code boxes use normal label scale, unlike the digit
        // captions below.
        styleTextView((TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhonePlusCaptionTxt));
        styleTextView((TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneCodePlusTxt));
        styleTextView((TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneCodePlusTxtCaption));
        // set additional text style
        styleCaption(passwordInfoText, true);
        // Info and digit captions use the reduced 0.7 scale of styleCaption so they read as hints
        // under the fields.
        styleCaption(emailInfoText, true);
        styleCaption(birthdayInfoText, true);
        // digital fields caption
        styleCaption(phoneCountryCaptionText, true);
        styleCaption(phoneOperatorCaptionText, true);
        styleCaption(phoneNumberCaptionText, true);
        styleCaption(jobPhoneCountryCaptionText, true);
        styleCaption(jobPhoneOperatorCaptionText, true);
        styleCaption(jobPhoneNumberCaptionText, true);
        styleCaption(jobPhoneAddNumberCaptionText, true);
        // check boxes
        emailVisibleCheckBox = (CheckBox) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailVisibleCheckBox);
        // These tags are request parameter names like the edit field tags; collectField posts on
        // for a ticked box.
        emailVisibleCheckBox.setTag("reg[email_ispublic]");
        phoneVisibleCheckBox = (CheckBox) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneVisibleCheckBox);
        phoneVisibleCheckBox.setTag("reg[is_mobile_phone_visible]");
        styleCheckBox(emailVisibleCheckBox);
        styleCheckBox(phoneVisibleCheckBox);
        // make entire layouts fields
        emailLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailLayout);
        passwordLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationPasswordLayout);
        repeatPasswordLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationPasswordRepeatLayout);
        firstNameLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationFirstNameLayout);
        lastNameLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationLastNameLayout);
        patronymicLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationPatronymicLayout);
        genderLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationGenderLayout);
        phoneLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneLayout);
        jobPhoneLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhoneLayout);
        birthdayLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationBirthdayLayout);
        countryLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationCountryLayout);
        regionLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationRegionLayout);
        provinceLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationProvinceLayout);
        cityLayout = (LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationCityLayout);
        // set text for caption
        captionText.setLinkTextColor(Color.parseColor("#002880"));
        // Html.fromHtml turns the line break and anchor into styled text with a link span; the
        // link colour set just above applies to that span.
        captionText.setText(Html.fromHtml(
                "Регистрируясь, я подтверждаю своё согласие<br>с условиями " +
                        "<a href=\"https://platform.example/agreement\">пользовательского соглашения</a>"
        ));
        styleCaption(captionText, true);
        ViewUtils.prepareView(confidenceCheckBox);
        confidenceCheckBox.setLinkTextColor(Color.parseColor("#002880"));
        confidenceCheckBox.setText(Html.fromHtml(String.format("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"%s\">конфиденциальности</a>", "https://developer.example/privacy")));
        // Setting this every time the activity is created means a recreated screen asks for
        // consent again.
        confidenceCheckBox.setChecked(false);  // unchecked by default, user must set it
        styleCaption(confidenceCheckBox, true);
        confidenceCheckBox.setVisibility(View.VISIBLE);
        // Without a link movement method the URL span inside the checkbox text would not react to
        // taps.
        confidenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        // additional password/email info
        passwordInfoText.setText("Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис,его длина должна быть от 8 до 20 символов.");
        emailInfoText.setText("E-mail одновременно будет являться логином для входа. После регистрации вам придет проверочное письмо,необходимо будет пройти по ссылке в этом письме.");
        birthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для дополнительной проверки ответственных операций.");
        // edit fields, tags are the request parameter names
        emailValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailValue);
        // The same tag string must not appear on two views, or collectField would overwrite one
        // value with the other in the parameter map.
        emailValue.setTag("reg[email]");
        passwordValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationPasswordlValue);
        passwordValue.setTag("reg[password]");
        repeatPasswordValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationRepeatPasswordValue);
        repeatPasswordValue.setTag("reg[password2]");
        firstNameValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationFirstNameValue);
        firstNameValue.setTag("reg[name]");
        lastNameValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationLastNameValue);
        lastNameValue.setTag("reg[familia]");
        patronymicValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationPatronymicValue);
        patronymicValue.setTag("reg[otchestvo]");
        // Phone numbers are posted as separate parts: country code, operator code and number, and
        // for the work phone an extension as well.
        phoneCountryCodeValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneCountryCodeValue);
        phoneCountryCodeValue.setTag("reg[mobile_phone_country]");
        phoneOperatorCodeValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneOperatorCodeValue);
        phoneOperatorCodeValue.setTag("reg[mobile_phone_sity]");
        phoneNumberValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneNumberValue);
        phoneNumberValue.setTag("reg[mobile_phone_phone]");
        birthdayValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationBirthdayValue);
        // BIRTHDAY_VALUE is a marker, not a parameter name: collectField recognises it and posts
        // reg[birth_day], reg[birth_month] and reg[birth_year] instead of the raw text.
        birthdayValue.setTag("BIRTHDAY_VALUE");
        jobPhoneCountryCodeValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhoneCountryCodeValue);
        jobPhoneCountryCodeValue.setTag("reg[work_phone_country]");
        jobPhoneOperatorCodeValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhoneOperatorCodeValue);
        jobPhoneOperatorCodeValue.setTag("reg[work_phone_sity]");
        jobPhoneNumberValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhoneNumberValue);
        jobPhoneNumberValue.setTag("reg[work_phone_phone]");
        jobPhoneAddNumberValue = (EditText) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhoneAddNumberValue);
        jobPhoneAddNumberValue.setTag("reg[work_phone_additional]");
        // set edit field style
        styleEditText(emailValue);
        styleEditText(passwordValue);
        styleEditText(repeatPasswordValue);
        styleEditText(firstNameValue);
        styleEditText(lastNameValue);
        styleEditText(patronymicValue);
        styleEditText(phoneCountryCodeValue);
        styleEditText(phoneOperatorCodeValue);
        styleEditText(phoneNumberValue);
        styleEditText(jobPhoneCountryCodeValue);
        styleEditText(jobPhoneOperatorCodeValue);
        styleEditText(jobPhoneNumberValue);
        styleEditText(jobPhoneAddNumberValue);
        styleEditText(birthdayValue);
        // register field errors views
        registerErrorView("email", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongEmailText));
        // Keys are the bare field names that come back in the response errors object, without the
        // reg[...] wrapper used on request parameters.
        registerErrorView("password", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongPasswordText));
        registerErrorView("password2", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongPasswordRepeatText));
        registerErrorView("name", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongFirstNameText));
        registerErrorView("familia", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongLastNameText));
        registerErrorView("otchestvo", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongPatronymicText));
        // All four mobile phone keys, and below all birthday and work phone keys, point to one
        // shared TextView; setFieldError appends each message on a new line, so several errors for
        // one row are shown together.
        registerErrorView("mobile_phone_country", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone_sity", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone_phone", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongPhoneText));
        registerErrorView("birthday", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongBirthdayText));
        registerErrorView("birth_day", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongBirthdayText));
        registerErrorView("birth_month", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongBirthdayText));
        registerErrorView("birth_year", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongBirthdayText));
        registerErrorView("work_phone_country", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_sity", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_phone", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_additional", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongJobPhoneText));
        registerErrorView("sex", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongGenderText));
        registerErrorView("country", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongCountryText));
        registerErrorView("region", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongRegionText));
        registerErrorView("region_part", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongProvinceText));
        registerErrorView("sity", (TextView) findViewById(ru.talvovan.app_288000054416.R.id.registrationWrongCityText));
        // digit fields width
        setDigitFieldWidth(jobPhoneCountryCodeValue, jobPhoneCountryCaptionText, 4, false);
        // Widths: 4 digits for country, operator and extension boxes, 10 for the number; the last
        // box of each row gets no right margin.
        setDigitFieldWidth(jobPhoneOperatorCodeValue, jobPhoneOperatorCaptionText, 4, false);
        setDigitFieldWidth(jobPhoneNumberValue, jobPhoneNumberCaptionText, 10, false);
        setDigitFieldWidth(jobPhoneAddNumberValue, jobPhoneAddNumberCaptionText, 4, true);
        setDigitFieldWidth(phoneCountryCodeValue, phoneCountryCaptionText, 4, false);
        setDigitFieldWidth(phoneOperatorCodeValue, phoneOperatorCaptionText, 4, false);
        setDigitFieldWidth(phoneNumberValue, phoneNumberCaptionText, 10, true);
        // fill layouts array
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailLeftLayout));
        // Left-hand columns of the form rows; updateFieldWidths sizes them all alike so the fields
        // to their right line up.
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailInfoLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationPasswordLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationPasswordInfoLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationRepeatPasswordLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationFirstNameLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationLastNameLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationPatronymicLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationGenderLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationCountryLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationRegionLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationProvinceLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationCityLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationJobPhoneLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationPhoneLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationEmailPhoneVisibleLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationBirthdayLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(ru.talvovan.app_288000054416.R.id.registrationBirthdayInfoLeftLayout));
        // registration button
        Button registrationBtn = (Button) findViewById(ru.talvovan.app_288000054416.R.id.registrationBtn);
        // Styled exactly as styleButton does, including the copy-and-mutate of the background
        // before recolouring.
        registrationBtn.setAllCaps(false);
        registrationBtn.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable backgroundDD = ResourceUtils.getDrawable(this, ru.talvovan.app_288000054416.R.drawable.dialog_btn_rounded);
        if (backgroundDD != null) {
            BackgroundUtils.setBackground(registrationBtn, backgroundDD);
            ViewUtils.setTextScale(registrationBtn, textScale);
            Drawable d = registrationBtn.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) d).setColor(Color.parseColor("#00B955"));

            BackgroundUtils.setBackground(registrationBtn, d);
        }
        int sidePadding = ViewUtils.dpToPx(20F, this);
        registrationBtn.setPadding(sidePadding, 0, sidePadding, 0);
        registrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user pushed registration button
                if (isConfidenceUnchecked()) {
                    // user should check the confidence checkBox
                    Toast.makeText(RegisterUserActivity.this, "Необходимо принять условия конфиденциальности!", Toast.LENGTH_LONG).show();
                    return;
                }
                // build request url
                String url = buildRegisterRequest();
                // An empty URL means ApiUrls has no register address; nothing is sent and no
                // message is shown in that case.
                if (url == null || url.length() == 0) {
                    return;
                }
                // collect user entered data
                HashMap<String, String> params = collectFormParams();
                // send post request to the server
                RegisterTask registerTask = new RegisterTask(RegisterUserActivity.this, url, params);
                // The parameters were read from every tagged view inside scrollView at click time,
                // password fields included; apart from the consent box no client-side check is
                // made, so field errors come from the server response.
                registerTask.execute();
            }
        });
        // fill drop down lists, set handlers
        genderItems.clear();
        // Position 0 is the not-selected label, which collectField posts as an empty reg[sex].
        genderItems.add("Не выбрано");
        genderItems.add("Мужской");
        genderItems.add("Женский");
        // Both the closed view and the dropdown rows get a white background, the app font and
        // textScale; dropdown rows also get 5 dp vertical padding. When the base class returns
        // null, convertView is returned unchanged.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genderItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View temp = super.getDropDownView(position, convertView, parent);
                if (temp == null) {
                    return convertView;
                }
                TextView view = (TextView) temp;
                temp.setBackgroundColor(Color.WHITE);
                int paddingY = ViewUtils.dpToPx(5F, RegisterUserActivity.this);
                ViewUtils.applyFont(view, RegisterUserActivity.this);
                view.setPadding(0, paddingY, view.getPaddingRight(), paddingY);
                ViewUtils.setTextScale(view, textScale);
                return temp;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View temp = super.getView(position, convertView, parent);
                if (temp == null) {
                    return convertView;
                }
                TextView view = (TextView) temp;
                temp.setBackgroundColor(Color.WHITE);
                ViewUtils.applyFont(view, RegisterUserActivity.this);
                ViewUtils.setTextScale(view, textScale);
                return view;
            }
        };
        // initialize gender drop down list of possible items
        genderSpinner = (Spinner) findViewById(ru.talvovan.app_288000054416.R.id.registrationGenderSpinner);
        genderSpinner.setTag("reg[sex]");
        genderSpinner.setAdapter(genderAdapter);
        // Preselects the not-selected entry, so a user who never opens the list posts an empty
        // gender.
        genderSpinner.setSelection(0);
        // The gender choice is read on submit through getSpinnerText, so selection events need no
        // handling.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int paramInt, long paramLong) {
                // do nothing
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // country
        int defaultCountryIndex = fillCountries();
        // fillCountries has just filled countryNames and returned the index of the option marked
        // selected. hideRegionLayout then hides the region, part and city rows and blanks both
        // phone code boxes until a country with a positive id is chosen.
        hideRegionLayout();
        // Like the gender adapter, but ellipsizing is off and dropdown rows may wrap, so long
        // country names are shown whole; isEnabled returning true keeps every row selectable,
        // including the prompt row.
        countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View temp = super.getDropDownView(position, convertView, parent);
                if (temp == null) {
                    return convertView;
                }
                TextView view = (TextView) temp;
                temp.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                view.setSingleLine(false);
                int paddingY = ViewUtils.dpToPx(5F, RegisterUserActivity.this);
                ViewUtils.applyFont(view, RegisterUserActivity.this);
                view.setPadding(0, paddingY, view.getPaddingRight(), paddingY);
                ViewUtils.setTextScale(view, textScale);
                return temp;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View temp = super.getView(position, convertView, parent);
                if (temp == null) {
                    return convertView;
                }
                TextView view = (TextView) temp;
                temp.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                ViewUtils.applyFont(view, RegisterUserActivity.this);
                ViewUtils.setTextScale(view, textScale);
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return (true);
            }
        };
        countrySpinner = (Spinner) findViewById(ru.talvovan.app_288000054416.R.id.registrationCountrySpinner);
        countrySpinner.setTag("reg[country]");
        countrySpinner.setAdapter(countryAdapter);
        // Each selection, including the one made at start-up, goes through onCountrySelected,
        // which resets the lower rows and requests the region list.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int paramInt, long paramLong) {
                if (paramInt >= 0) {
                    onCountrySelected(paramInt);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // With the fixed list this is index 1, Россия, the only option that carries a selected
        // attribute.
        countrySpinner.setSelection(defaultCountryIndex);
        // region
        regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View temp = super.getDropDownView(position, convertView, parent);
                if (temp == null) {
                    return convertView;
                }
                TextView view = (TextView) temp;
                temp.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                view.setSingleLine(false);
                int paddingY = ViewUtils.dpToPx(5F, RegisterUserActivity.this);
                ViewUtils.applyFont(view, RegisterUserActivity.this);
                view.setPadding(0, paddingY, view.getPaddingRight(), paddingY);
                ViewUtils.setTextScale(view, textScale);
                return temp;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View temp = super.getView(position, convertView, parent);
                if (temp == null) {
                    return convertView;
                }
                TextView view = (TextView) temp;
                temp.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                ViewUtils.applyFont(view, RegisterUserActivity.this);
                ViewUtils.setTextScale(view, textScale);
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return (true);
            }
        };
        // The region adapter above mirrors the country adapter's styling; its list starts empty
        // and is filled by fillRegions.
        regionSpinner = (Spinner) findViewById(ru.talvovan.app_288000054416.R.id.registrationRegionSpinner);
        regionSpinner.setTag("reg[region]");
        regionSpinner.setAdapter(regionAdapter);
        // The region spinner's listener calls onProvinceSelected, which loads region parts for
        // country id 2 and cities for any other country.
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int paramInt, long paramLong) {
                if (paramInt >= 0) {
                    onProvinceSelected(paramInt);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // region part (may be empty)
        regionPartAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionPartNames) {
            // Same styling as the region adapter; the list stays empty for countries other than id
            // 2.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View temp = super.getDropDownView(position, convertView, parent);
                if (temp == null) {
                    return convertView;
                }
                TextView view = (TextView) temp;
                temp.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                view.setSingleLine(false);
                int paddingY = ViewUtils.dpToPx(5F, RegisterUserActivity.this);
                ViewUtils.applyFont(view, RegisterUserActivity.this);
                view.setPadding(0, paddingY, view.getPaddingRight(), paddingY);
                ViewUtils.setTextScale(view, textScale);
                return temp;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View temp = super.getView(position, convertView, parent);
                if (temp == null) {
                    return convertView;
                }
                TextView view = (TextView) temp;
                temp.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                ViewUtils.applyFont(view, RegisterUserActivity.this);
                ViewUtils.setTextScale(view, textScale);
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return (true);
            }
        };
        provinceSpinner = (Spinner) findViewById(ru.talvovan.app_288000054416.R.id.registrationProvinceSpinner);
        provinceSpinner.setTag("reg[region_part]");
        provinceSpinner.setAdapter(regionPartAdapter);
        // A region part selection calls onRegionSelected, which loads the cities of that part.
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int paramInt, long paramLong) {
                if (paramInt >= 0) {
                    onRegionSelected(paramInt);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // city (it may be empty)
        cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cityNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View temp = super.getDropDownView(position, convertView, parent);
                if (temp == null) {
                    return convertView;
                }
                TextView view = (TextView) temp;
                temp.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                view.setSingleLine(false);
                int paddingY = ViewUtils.dpToPx(5F, RegisterUserActivity.this);
                ViewUtils.applyFont(view, RegisterUserActivity.this);
                view.setPadding(0, paddingY, view.getPaddingRight(), paddingY);
                ViewUtils.setTextScale(view, textScale);
                return temp;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View temp = super.getView(position, convertView, parent);
                if (temp == null) {
                    return convertView;
                }
                TextView view = (TextView) temp;
                temp.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                ViewUtils.applyFont(view, RegisterUserActivity.this);
                ViewUtils.setTextScale(view, textScale);
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return (true);
            }
        };
        // The city spinner has no selection listener; its id is only read when the form is
        // collected.
        citySpinner = (Spinner) findViewById(ru.talvovan.app_288000054416.R.id.registrationCitySpinner);
        citySpinner.setTag("reg[sity]");
        citySpinner.setAdapter(cityAdapter);
        // Hides every error row before the form is first shown.
        clearErrors();
        // update fields width
        updateFieldWidths();
        // set action bar
        setupActionBar();
    }

    // screen rotation handler, update fields width
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the caption column from the current display width so it stays one third of
        // the new width after a rotation.
        super.onConfigurationChanged(newConfig);
        updateFieldWidths();
    }

    /**
     * The Up arrow closes the screen without setting a result; every item is reported as handled,
     * including ones that are not home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Shows the Up arrow that onOptionsItemSelected handles, removes the bar shadow by zero
     * elevation and sets a fixed title. With no action bar in the theme nothing happens.
     */
    public void setupActionBar() {
        ActionBar abar = getSupportActionBar();
        if (abar != null) {
            abar.setElevation(0.0F);
            abar.setDisplayHomeAsUpEnabled(true);
            abar.setDisplayShowCustomEnabled(false);
            abar.setDisplayShowHomeEnabled(true);
            abar.setDisplayShowTitleEnabled(true);
            abar.setTitle("Регистрация");
        }
    }

    // called on start and on screen rotation
    public void updateFieldWidths() {
        // get screen width
        int screenWidth = DisplayUtils.getActivityDisplaySize(this).x;
        // Example: a 1080 px wide display where 5 dp converts to 15 px gives 1080 / 3 - 30 = 330
        // px per left column, using integer division. Fresh LayoutParams replace any width or
        // weight the layout file gave these views.
        int fixedLineLength = 5;
        fixedLineLength = ViewUtils.dpToPx((float) fixedLineLength, this);
        int emptyLeftSpace = fixedLineLength * 2;
        int leftCaptionWidth = screenWidth / 3 - emptyLeftSpace;
        for (int i = 0; i < leftLayouts.size(); i++) {
            LinearLayout layout = leftLayouts.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(leftCaptionWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
        }
    }

    /**
     * Downloads an HTML fragment holding a select element and turns its options into a name list,
     * a name to id map and a preselected index for the cascade. It is an inner class, so each
     * instance keeps the activity. aborted is set in onPreExecute and cleared only once a select
     * body was found, so a failure before that point makes onPostExecute skip the callback and
     * leaves the lower lists unchanged.
     */
    public class GeoItemsTask extends ActivityTask {
        private String url = null;
        private boolean aborted = false;
        private ArrayList<String> itemNames = new ArrayList<String>();
        private HashMap<String, Integer> itemIds = new HashMap<String, Integer>();
        private int selectedIndex = -1;
        private ItemsCallback callback = null;

        public GeoItemsTask(String url, ItemsCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        /**
         * Runs the GET and parsing; every path returns null, and the outcome is carried in the
         * fields read by onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                URL url = new URL(this.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                ConnectionUtils.configure(connection);
                // Redirects are not followed, so a 3xx answer falls into the status check below
                // and counts as a failure.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                // get response code
                int responseCode = connection.getResponseCode();
                // Any status other than 200 is logged and ends the task without a callback.
                if (responseCode != 200) {
                    String error = "Неправильный код ответа = " + String.valueOf(responseCode);
                    Logger.warn("RUA", String.format("getGeographicItemsTask responseCode error=%s url=%s", error, this.url));
                    Logger.closeConnection(connection);
                    return null;
                }
                // An empty body is logged and ends the task without a callback.
                String response = StringUtils.readStream(connection.getInputStream());
                if (response.length() == 0) {
                    Logger.warn("RUA", String.format("empty server response url=%s", this.url));
                    return null;
                }
                // Only the inner content of the select element is kept; a response without one
                // also ends without a callback.
                String select = UrlParams.getTagContent(response, "select", "");
                if (select.length() == 0) {
                    return null;
                }
                // From here the callback runs even if a later step throws: an exception while
                // reading options leaves aborted false, so the options read so far are delivered.
                aborted = false;
                UrlParams p = new UrlParams(select);
                int i = 0;
                try {
                    // Example: options value="" Alpha and value="5" selected Beta give names
                    // [Alpha, Beta], ids {Alpha: 0, Beta: 5}, and selectedIndex is first 0 for the
                    // empty value, then 1 for the selected option.
                    while (p.next()) {
                        String val = p.getAttribute("value", null);
                        boolean selected = p.getAttribute("selected", null) != null;
                        String text = p.getText();
                        // options without value are skipped
                        if (val != null) {
                            // An empty value becomes id 0, and the first such option is the
                            // default selection unless a later option carries selected.
                            if (val.length() == 0) {
                                val = "0";
                                if (selectedIndex < 0)
                                    selectedIndex = i;
                            }
                            // A value that is not an integer keeps the option out of the lists,
                            // but i still advances for it.
                            Integer intVal = null;
                            try {
                                intVal = Integer.parseInt(val);
                            } catch (Exception e) {
                            }
                            if (intVal != null) {
                                itemNames.add(text);
                                // Names are map keys, so a repeated option text keeps only the
                                // last id while the list holds both entries.
                                itemIds.put(text, intVal);
                                if (selected)
                                    selectedIndex = i;
                            }
                            i++;
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                    Logger.error("RUA", String.format("getGeographicItemsTask exception error=%s url=%s", "ошибка получения данных", this.url), e);
                    return null;
                }
            } catch (Exception e) {
                Logger.logException(e);
                Logger.error("RUA", String.format("getGeographicItemsTask exception error=%s url=%s", "ошибка получения данных", this.url), e);
                return null;
            }
            return null;
        }

        /**
         * Results are cleared and aborted set before the request, so onPostExecute treats the run
         * as failed until doInBackground gets as far as the options.
         */
        @Override
        protected void onPreExecute() {
            aborted = true;
            itemNames.clear();
            itemIds.clear();
            selectedIndex = -1;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hands the names, ids and index to the callback, which refills one spinner level;
            // with no option marked the index is -1 and no selection is forced.
            if (aborted) {
                return;
            }
            if (callback != null)
                callback.onItemsLoaded(itemNames, itemIds, selectedIndex);
        }
    }

    /**
     * Receives the parsed names, their ids and the index to preselect, or -1 when none was marked
     * or defaulted.
     */
    public interface ItemsCallback {
        public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int defParamIndex);
    }

    /**
     * Asks the server whether an e-mail is already registered. It is static and keeps an explicit
     * activity reference, checked with isActivityAlive before the request and again before
     * touching the UI. Results travel from doInBackground to onPostExecute in errorMessage,
     * userFound and siteOnline.
     */
    public static class CheckEmailTask extends ActivityTask {
        private RegisterUserActivity activity = null;
        private String url = "";
        private String errorMessage = "";
        private String siteOnline = "";
        /**
         * Set when the response names a site; doInBackground then blanks siteOnline for the
         * generic values mobile and desktop.
         */
        private boolean hasSiteOnline = false;
        private boolean userFound = false;
        /**
         * Kept as a field so the catch block can include whatever body was read in its log line.
         */
        private String response = null;

        public CheckEmailTask(RegisterUserActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        // parse response from server, detect existing user and its site
        private boolean parseCheckResponse(String response) {
            // A non-empty error field or a missing user object returns false without setting
            // errorMessage, so onPostExecute treats the address as free and opens the form. Only
            // unparsable JSON sets a message, which is then shown as a toast instead.
            try {
                JSONObject result = new JSONObject(response);
                String error = JsonUtils.getString(result, "error", "");
                if (error.length() > 0) {
                    return false;
                }
                if (JsonUtils.opt(result, "user", null) == null)
                    return false;
                // user object exists
                userFound = true;
                errorMessage = "";
                siteOnline = JsonUtils.getString(result, "site_online", "");
                // An empty site_online leaves hasSiteOnline false and the message without a site
                // name.
                if (siteOnline.length() > 0)
                    hasSiteOnline = true;
                return true;
            } catch (Exception e) {
                Logger.logException(e);
                errorMessage = "Ошибка - неправильный формат ответа";
                return false;
            }
        }

        // check task activity alive
        @Override
        public boolean isActivityAlive() {
            return BaseActivity.isActivityReady(activity);
        }

        /**
         * Returns at once when the activity is gone, leaving the result fields at their reset
         * values; onPostExecute then returns too.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            if (!isActivityAlive()) {
                return null;
            }
            // start request
            try {
                URL u = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) u.openConnection();
                ConnectionUtils.configure(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                // Any status other than 200 becomes a toast containing the code.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Ошибка - неправильный код ответа = " + String.valueOf(responseCode);
                    Logger.warn("RUA", "checkemail responseCode error=" + errorMessage + " url=" + url);
                    Logger.closeConnection(connection);
                    return null;
                }
                // The body is read before parsing so the whole text is available for the warning
                // below if parsing fails.
                response = StringUtils.readStream(connection.getInputStream());
                // parse response
                if (!parseCheckResponse(response)) {
                    Logger.warn("RUA", String.format("checkemail Error wrong response - post url=%s e=%s resp=%s",
                            url,
                            errorMessage,
                            StringUtils.orDefault(response, "(null)")));
                    Logger.closeConnection(connection);
                    return null;
                }
                // The values mobile and desktop, in any letter case, are cleared so the message
                // names no site for them.
                if (hasSiteOnline) {
                    String check = siteOnline.toLowerCase();
                    if (check.equals("mobile") || check.equals("desktop"))
                        siteOnline = "";
                }
            } catch (IOException e) {
                // Only IO failures are caught here; MalformedURLException is one of them, so a bad
                // URL also ends with the network error message.
                Logger.logException(e);
                Logger.error("RUA",
                        String.format("Error checkemail - url=%s resp=%s",
                                url,
                                StringUtils.orDefault(response, "(null)")),
                        e);
                errorMessage = "Ошибка" + UserSession.formatError(" - не удалось сделать запрос на сервер");
                return null;
            }
            return null;
        }

        /**
         * Resets the results and shows the loader before the request; without a live activity the
         * loader is skipped.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = "";
            siteOnline = "";
            hasSiteOnline = false;
            userFound = false;
            if (isActivityAlive())
                activity.showLoader(true);
        }

        /**
         * Hides the loader and keyboard, then shows the error toast, the already-registered panel
         * or the full form, in that order of precedence.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isActivityAlive()) {
                return;
            }
            activity.showLoader(false);
            activity.hideKeyboard();
            if (errorMessage.length() > 0) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            } else {
                if (userFound)
                    activity.showEmailExists(true, siteOnline);
                else
                    activity.showRegistrationForm(false);
            }
        }
    }

    /**
     * Posts the collected form parameters and reports success, field errors or a transport error
     * back to the activity. Like CheckEmailTask it is static and checks the activity before and
     * after the request. A true result with no field errors ends the activity with stored
     * credentials; any other outcome shows a toast or per-field messages.
     */
    public static class RegisterTask extends ActivityTask {
        private RegisterUserActivity activity = null;
        private String url = "";
        private String errorMessage = "";
        private String paramsText = "";
        /**
         * Set only by parseRegisterResponse for a result of true; reset in onPreExecute.
         */
        private boolean success = false;
        private HashMap<String, String> params = null;
        /**
         * Server field name to message, filled from the errors object; passed to showServerErrors
         * when success is false.
         */
        private HashMap<String, String> fieldErrors = new HashMap<String, String>();

        public RegisterTask(RegisterUserActivity activity, String url, HashMap<String, String> params) {
            this.activity = activity;
            this.url = url;
            this.params = params;
            // only parameter names are logged, values may hold the password
            this.paramsText = params.keySet().toString();
        }

        // parse response from server and fill fieldErrors map
        private boolean parseRegisterResponse(String response) {
            // Returns false only for unparsable JSON. A result of true, in any letter case, marks
            // success; otherwise the errors object is read. A response with neither yields success
            // false and an empty map, so showServerErrors only clears the old error rows.
            success = false;
            fieldErrors.clear();
            try {
                JSONObject result = new JSONObject(response);
                String sok = JsonUtils.getString(result, "result", "").toLowerCase();
                if (sok.equals("true")) {
                    success = true;
                    return true;
                }
                // get error fields
                JSONObject errors = JsonUtils.getObject(result, "errors", null);
                // No errors object: parsing still counts as done, with success false and no field
                // errors.
                if (errors == null) {
                    return true;
                }
                Iterator<String> iter = errors.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (key != null) {
                        // Entries for which getString gives null are skipped; the others are
                        // copied under their own key.
                        String value = JsonUtils.getString(errors, key, null);
                        if (value == null)
                            continue;
                        fieldErrors.put(key, value);
                    }
                }
                return true;
            } catch (Exception e) {
                Logger.logException(e);
                return false;
            }
        }

        // check task activity alive
        @Override
        public boolean isActivityAlive() {
            return BaseActivity.isActivityReady(activity);
        }

        /**
         * Builds a form-encoded POST from params, sends it and parses the reply; IO failures
         * become the send error message.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            if (!isActivityAlive()) {
                return null;
            }
            // start request
            try {
                URL url = new URL(this.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                ConnectionUtils.configure(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // compose post params
                StringBuilder paramsBuilder = new StringBuilder();
                boolean first = true;
                // Keys are written as they are and only values go through URLEncoder, so a value a
                // b&c is sent as a+b%26c. Order follows HashMap iteration, not form order.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (first) {
                        first = false;
                    } else {
                        paramsBuilder.append("&");
                    }
                    paramsBuilder.append(entry.getKey());
                    paramsBuilder.append("=");
                    paramsBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                // Content-Length is the byte count of the body; the body is already URL-encoded,
                // so bytes and characters match.
                byte[] postData = StringUtils.getBytes(paramsBuilder.toString());
                int postDataLength = postData.length;
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                connection.setUseCaches(false);
                // send post data to server
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();
                // The status code is used only in the log message; HttpURLConnection throws an
                // IOException from getInputStream for error statuses, which lands in the catch
                // below.
                int responseCode = connection.getResponseCode();
                String response = StringUtils.readStream(connection.getInputStream());
                if (response == null || response.length() == 0) {
                    errorMessage = "Не удалось получить ответ";
                    Logger.warn("RUA",
                            String.format("error no response, code=%s, url=%s, params=%s",
                                    responseCode,
                                    this.url,
                                    this.paramsText));
                    Logger.closeConnection(connection);
                    return null;
                }
                // parse response
                if (!parseRegisterResponse(response)) {
                    errorMessage = "Неправильный формат ответа";
                    Logger.warn("RUA",
                            String.format("error parsing response url=%s, params=%s, response=%s",
                                    this.url,
                                    this.paramsText,
                                    response));
                    Logger.closeConnection(connection);
                    return null;
                }
            } catch (IOException e) {
                Logger.logException(e);
                Logger.error("RUA", String.format("exception sending register params url=%s params=%s", this.url, this.paramsText), e);
                errorMessage = "Ошибка отправки" + UserSession.formatError(" - не удалось сделать запрос на сервер");
                return null;
            }
            return null;
        }

        /**
         * Resets the results and shows the loader before sending, as CheckEmailTask does.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = "";
            fieldErrors.clear();
            success = false;
            if (isActivityAlive())
                activity.showLoader(true);
        }

        /**
         * A transport or format error wins; otherwise success with an empty error map ends
         * registration, and any other outcome goes to showServerErrors.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isActivityAlive()) {
                return;
            }
            activity.showLoader(false);
            if (errorMessage.length() == 0) {
                if (success && (fieldErrors.size() == 0)) {
                    activity.storeLoginPasswordAndExit();
                } else {
                    activity.showServerErrors(fieldErrors);
                }
            } else {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    // build registration url with time and key
    public String buildRegisterRequest() {
        // Replaces __TIME__ with the Unix time in seconds, __KEY__ with the lower-case hex MD5 of
        // the salt text followed by that time, and __AREA__ with the app area. An exception inside
        // leaves the URL with the replacements already made; an empty base URL is returned as is,
        // and the caller then sends nothing.
        String result = ApiUrls.getRegisterUrl();
        if (result.length() > 0) {
            long time = System.currentTimeMillis() / 1000;
            try {
                String key = StringUtils.Hex.encode(md5Bytes("YOUR_REGISTER_SALT" + String.valueOf(time)));
                key = key.toLowerCase();
                result = result.replace("__TIME__", String.valueOf(time));
                result = result.replace("__KEY__", String.valueOf(key));
                result = result.replace("__AREA__", AppSettings.getArea());
            } catch (Exception e) {
            }
        }
        return result;
    }

    // country selected: hide dependent layouts, set phone code and load regions
    public void onCountrySelected(int index) {
        // Example: choosing Россия (id 2, code +7) puts 7 in both code boxes and requests regions
        // with __COUNTRY_ID__ replaced by 2; the prompt row has id -1, so only the hiding happens.
        // Exceptions, such as an index beyond the list, are swallowed.
        try {
            hideRegionLayout();
            String selItem = countryNames.get(index);
            if (selItem == null || selItem.length() == 0)
                return;
            // get country id from countryIds hash map
            Integer countryId = countryIds.get(selItem);
            // get country phone code
            String phoneCode = countryCodes.get(selItem);
            // Codes are stored with a leading plus, which is removed before filling the digit-only
            // boxes; a missing code leaves both boxes empty.
            if (phoneCode != null) {
                phoneCode = phoneCode.replace("+", "");
            }
            if (countryId == null || countryId <= 0)
                return;
            // set country phone code
            setPhoneCodeText(phoneCode);
            // build url for regions enumeration
            String url = ApiUrls.getRegionsUrl();
            url = url.replace("__COUNTRY_ID__", String.valueOf(countryId));
            GeoItemsTask geoItemsTask = new GeoItemsTask(url, new ItemsCallback() {
                @Override
                public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int defParamIndex) {
                    fillRegions(itemNames, itemIds, defParamIndex);
                }
            });
            geoItemsTask.execute();
        } catch (Exception e) {
        }
    }

    // region part selected: hide city layout and load cities (Russia only)
    public void onRegionSelected(int index) {
        // Needs a visible region row with a positive id and country id 2, and the chosen part must
        // have a positive id too. The URL carries both the region id and the part id. For other
        // countries it returns right after hiding the city row, since onProvinceSelected already
        // loads their cities.
        try {
            hideCityLayout();
            int regionId = getRegionSelection();
            if (regionId <= 0)
                return;
            int countryId = getCountrySelection();
            if (countryId != 2)
                return;
            // get item names in order of index
            String selItem = regionPartNames.get(index);
            if (selItem == null || selItem.length() == 0)
                return;  // empty list
            // get region part id
            Integer regionPartId = regionPartIds.get(selItem);
            if (regionPartId == null || regionPartId <= 0)
                return;
            // build url for cities enumeration
            String url = ApiUrls.getRegionPartCitiesUrl();
            url = url.replace("__REGION_ID__", String.valueOf(regionId));
            url = url.replace("__REGION_PART_ID__", String.valueOf(regionPartId));
            GeoItemsTask geoItemsTask = new GeoItemsTask(url, new ItemsCallback() {
                @Override
                public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int defParamIndex) {
                    fillCities(itemNames, itemIds, defParamIndex);
                }
            });
            geoItemsTask.execute();
        } catch (Exception e) {
        }
    }

    // region selected: hide province and city layouts, load region parts (Russia) or cities
    public void onProvinceSelected(int index) {
        // hideProvinceLayout also hides the city row, so an old city list is not left on screen
        // while the next one loads. Country id 2 uses getRegionItemsUrl(true) and its result fills
        // region parts; for any other country the result fills cities directly.
        try {
            hideProvinceLayout();
            // get item names in order of index
            String selItem = regionNames.get(index);
            if (selItem == null || selItem.length() == 0)
                return;  // empty list
            int countryId = getCountrySelection();
            // get region id
            Integer provinceId = regionIds.get(selItem);
            if (provinceId == null || provinceId <= 0)
                return;
            boolean russian = (countryId == 2);
            String url = ApiUrls.getRegionItemsUrl(russian);
            url = url.replace("__REGION_ID__", String.valueOf(provinceId));
            GeoItemsTask geoItemsTask = new GeoItemsTask(url, new ItemsCallback() {
                @Override
                public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int defParamIndex) {
                    if (russian)
                        fillProvinces(itemNames, itemIds, defParamIndex);
                    else
                        fillCities(itemNames, itemIds, defParamIndex);
                }
            });
            geoItemsTask.execute();
        } catch (Exception e) {
        }
    }

    // style form edit field
    public void styleEditText(EditText field) {
        // Applies font, scale, the shared edit background and 5 dp left padding; the other three
        // paddings are set to 0, replacing any padding the background supplied.
        if (field == null)
            return;
        ViewUtils.applyFont(field, this);
        ViewUtils.setTextScale(field, textScale);
        // field background
        field.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        int leftPadding = ViewUtils.dpToPx(5F, this);
        field.setPadding(leftPadding, 0, 0, 0);
    }

    // style form checkbox
    public void styleCheckBox(CheckBox field) {
        // Only font and scale are applied; check mark and colours stay as the theme gives them.
        if (field == null)
            return;
        ViewUtils.applyFont(field, this);
        ViewUtils.setTextScale(field, textScale);
    }

    // style form label
    public void styleTextView(TextView field) {
        styleCaption(field, false);
    }

    /**
     * smallScale multiplies textScale by 0.7, so 1.2 becomes 0.84; styleTextView is the full-scale
     * form of this method.
     */
    public void styleCaption(TextView field, boolean smallScale) {
        if (field == null)
            return;
        ViewUtils.applyFont(field, this);
        float s = smallScale ? textScale * 0.7f : textScale;
        ViewUtils.setTextScale(field, s);
    }

    // set digit field width basing on digitsCount
    public void setDigitFieldWidth(EditText textField, TextView captionField, int digitsCount, boolean lastField) {
        // Sizes a digit box by measuring a run of nines at the field's text size; the TextPaint
        // gets only that size, not the field's typeface. Boxes that are not last gain a 5 dp right
        // margin, and their caption width includes it. Example: if 9999 measures 48 px and 5 dp is
        // 15 px, the box is 48 px with a 15 px margin and the caption 63 px; a digitsCount of 0
        // gives width 0.
        if (textField == null || captionField == null || digitsCount < 0)
            return;
        TextPaint textPaint = new TextPaint();
        float textPx = textField.getTextSize();
        textPaint.setTextSize(textPx);
        // measure digits width
        StringBuilder sampleBuffer = new StringBuilder();
        for (int i = 0; i < digitsCount; i++) {
            sampleBuffer.append('9');
        }
        String sample = sampleBuffer.toString();
        float textWidth = textPaint.measureText(sample, 0, sample.length());
        int layoutWidth = (int) textWidth;
        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        int rightMargin = ViewUtils.dpToPx(5F, this);
        if (!lastField) {
            textLP.rightMargin = rightMargin;
            layoutWidth += rightMargin;
        }
        textField.setLayoutParams(textLP);
        LinearLayout.LayoutParams captionLP = new LinearLayout.LayoutParams(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        captionField.setLayoutParams(captionLP);
    }

    // fill country drop down list, returns index of the preselected country
    public int fillCountries() {
        // Clearing first keeps the list and both maps in step if the method is called again. The
        // markup below has the same option form as the server select lists: value is the country
        // id used in region URLs, data-code the dialling code, and the first option has an empty
        // value as a prompt.
        countryIds.clear();
        countryNames.clear();
        countryCodes.clear();
        // fill countries array
        String html = "    \t\t\t<option value=\"\">Выберите страну</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>";
        // Options are added in order, so list index i is the option's position; the index of the
        // option with a selected attribute is returned, 0 when none has it.
        UrlParams p = new UrlParams(html);
        int defIndex = 0;
        int i = 0;
        while (p.next()) {
            String select = p.getAttribute("data-code", "");
            String val = p.getAttribute("value", "");
            boolean selected = p.getAttribute("selected", null) != null;
            String text = p.getText();
            if (selected)
                defIndex = i;
            // An empty value, as in the prompt, is stored as id -1, so the positive-id checks in
            // onCountrySelected and collectField reject the prompt.
            addCountry(text, StringUtils.parseIntOrDefault(val, -1), select);
            i++;
        }
        return defIndex;
    }

    /**
     * Adds one name to the list and puts its id and dialling code into the maps under that same
     * name.
     */
    public void addCountry(String text, int val, String code) {
        countryNames.add(text);
        countryIds.put(text, val);
        countryCodes.put(text, code);
    }

    // register a view that shows the server error for the given field tag
    public void registerErrorView(String tag, View view) {
        // TextViews get label styling, centred red text; the tag list keeps call order, which
        // showServerErrors uses as priority. Registering a tag twice would list it twice while the
        // map keeps the last view.
        if (tag == null || tag.length() <= 0 || view == null)
            return;
        if (view instanceof TextView) {
            TextView field = (TextView) view;
            styleTextView(field);
            field.setGravity(Gravity.CENTER);
            field.setTextColor(Color.parseColor("#ff0000"));
        }
        errorFieldTags.add(tag);
        errorViews.put(tag, view);
    }

    /**
     * Posted to the scroll view so offsets are read after pending layout, for example after
     * clearErrors and setFieldError have changed row visibility. The toast is shown only when a
     * message is passed; scrollToErrorField passes none.
     */
    public void scrollToView(final View view, final String errorMessage) {
        if (scrollView == null || view == null)
            return;
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollView == null || view == null)
                    return;
                // get view position inside the scroll view
                int offsetTop = RegisterUserActivity.this.getOffsetTop(scrollView, view.getParent(), view, 0);
                // scroll to show the view
                scrollView.scrollTo(0, offsetTop);
                // check error message text
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(RegisterUserActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Adds child.getTop() at each level while walking up from the view until the parent is
     * mainLayout. Example: a view at top 40 in a row at top 300 inside the scroll view's child at
     * top 0 gives 40 + 300 + 0 = 340, which scrollToView passes to scrollTo.
     */
    private int getOffsetTop(ViewGroup mainLayout, final ViewParent p, View child, int offset) {
        ViewGroup parent = (ViewGroup) p;
        int result = offset + child.getTop();
        if (parent != null) {
            if (!parent.equals(mainLayout))
                return getOffsetTop(mainLayout, parent.getParent(), parent, result);
        }
        return result;
    }

    /**
     * index is a position in errorFieldTags; -1, meaning no registered field had an error, returns
     * false at once. It scrolls to the error view's LinearLayout parent rather than the text
     * itself and returns true once the scroll is posted.
     */
    public boolean scrollToErrorField(int index) {
        if (scrollView == null)
            return false;
        if (index < 0 || index >= errorFieldTags.size())
            return false;
        String errorFieldTag = errorFieldTags.get(index);
        View view = errorViews.get(errorFieldTag);
        if (view == null)
            return false;

        ViewParent p = view.getParent();
        if (!(p instanceof LinearLayout))
            return false;
        LinearLayout layout = (LinearLayout) p;
        scrollToView(layout, null);
        return true;
    }

    /**
     * Empties every registered error text and hides its parent row; a shared view is visited once
     * per key, which repeats the same reset. Because setFieldError appends, this reset has to come
     * before new errors are applied.
     */
    public void clearErrors() {
        if (errorViews.size() == 0)
            return;
        for (View view : errorViews.values()) {
            if (view != null) {
                if (view instanceof TextView) {
                    TextView error = (TextView) view;
                    error.setText("");
                }
                ViewParent parent = view.getParent();
                if (parent != null) {
                    if (parent instanceof LinearLayout) {
                        LinearLayout layout = (LinearLayout) parent;
                        layout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    // called after RegisterTask has returned
    public void showServerErrors(HashMap<String, String> fieldErrors) {
        // Clears old errors, then shows each known field's message in its row and keeps the
        // smallest errorFieldTags position. Unknown names are logged and joined for one toast,
        // shown only when no row was scrolled to. Example: errors for password (position 1) and
        // sex scroll to the password row; an error only for an unregistered key gives a toast with
        // Ошибка and its message.
        clearErrors();
        if (fieldErrors == null || fieldErrors.size() == 0)
            return;
        // errors of unknown fields are collected into one message
        StringBuilder messagesBuffer = new StringBuilder();
        int firstErrorIndex = -1;
        int messagesCount = 0;
        for (Map.Entry<String, String> entry : fieldErrors.entrySet()) {
            if (entry == null)
                continue;
            String field = entry.getKey();
            String errorCaption = entry.getValue();
            if (field == null || errorCaption == null)
                continue;
            // find field in registered error fields
            int index = errorFieldTags.indexOf(field);
            if (index >= 0) {
                // A smaller position means the field was registered earlier in onCreate, so it is
                // the one scrolled to.
                if (firstErrorIndex < 0 || index < firstErrorIndex)
                    firstErrorIndex = index;
                View view = errorViews.get(field);
                setFieldError(view, errorCaption);
            } else {
                Logger.info("RUA", String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", field, errorCaption));
                // append to message buffer
                if (errorCaption.length() > 0) {
                    if (messagesBuffer.length() > 0)
                        messagesBuffer.append("\r\n");
                    messagesBuffer.append(errorCaption);
                    messagesCount++;
                }
            }
        }
        // scroll to error field
        boolean scrolled = scrollToErrorField(firstErrorIndex);
        if (!scrolled && messagesBuffer.length() > 0 && messagesCount > 0) {
            String messageText = String.format("%s регистрации - %s", messagesCount == 1 ? "Ошибка" : "Ошибки", messagesBuffer.toString());
            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Values of 100 and above pass through. A two-digit value up to the current year's last two
     * digits lands in the current century, a larger one in the previous century. Example with a
     * current year of 2050: 49 gives 2049, 50 gives 2050 and 51 gives 1951.
     */
    public int expandTwoDigitYear(int twoDigitYear) {
        if (twoDigitYear >= 100)
            return twoDigitYear; // it is a full year
        // get current year
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Keeps the arithmetic below meaningful; with a current year under 100 the value is
        // returned unchanged.
        if (currentYear < 100)
            return twoDigitYear;
        int currentYearBase = currentYear % 100; // get 2 last digits from the current 4-digit
        if (twoDigitYear <= currentYearBase) {
            return currentYear - currentYearBase + twoDigitYear;
        } else {
            return currentYear - currentYearBase + twoDigitYear - 100;
        }
    }

    // parses birthday text "dd.mm.yy(yy)" into day, month and year
    public boolean parseBirthday(String birthday, ArrayList<Integer> result) {
        // result is cleared only after the null and blank checks, so those early false returns
        // leave it unchanged. The day must be 1 to 31 and the month 1 to 12, with no per-month
        // check, so 31.02.90 passes. Example: 05.03.1990 gives [5, 3, 1990]; a trailing fourth
        // part fails the isDone check.
        if (birthday == null || birthday.trim().length() == 0 || result == null)
            return false;
        result.clear();
        StringUtils.Tokenizer tok = new StringUtils.Tokenizer(birthday);
        String dayToken = tok.next(".");
        String monthToken = tok.next(".");
        String yearToken = tok.next(".");
        if (dayToken.length() == 0 || monthToken.length() == 0 || yearToken.length() == 0 || !tok.isDone())
            return false;
        int day = StringUtils.parseIntOrDefault(dayToken, -1);
        if (day <= 0 || day > 31)
            return false;
        int month = StringUtils.parseIntOrDefault(monthToken, -1);
        if (month <= 0 || month > 12)
            return false;
        int year = StringUtils.parseIntOrDefault(yearToken, -1);
        if (year < 0)
            return false;
        // A single-digit year is rejected unless written with a leading zero: 1.2.5 fails, while
        // 1.2.05 is passed to expandTwoDigitYear as 5.
        if (year < 10 && !yearToken.startsWith("0"))
            return false;
        // expand two-digit year
        year = expandTwoDigitYear(year);
        result.add(day);
        result.add(month);
        result.add(year);
        return true;
    }

    // put the value of a tagged form view into params
    public void collectField(View tempView, String tag, HashMap<String, String> params) {
        // The view type decides how the value is read: birthday marker, checkbox, edit text or
        // spinner; other tagged views are ignored. An early return leaves the parameter out,
        // unlike an empty string: unticked boxes, an unparsable birthday and spinners in hidden
        // rows are left out, while empty text fields and the id 0 option of a geo list are posted
        // empty.
        if (tempView == null || tag == null || params == null)
            return;
        String value = null;
        if (tag.equals("BIRTHDAY_VALUE") && tempView instanceof EditText) {
            // birthday
            String birthday = getEditText((EditText) tempView);
            ArrayList<Integer> date = new ArrayList<Integer>();
            if (!parseBirthday(birthday, date))
                return;
            params.put("reg[birth_day]", String.valueOf(date.get(0)));
            params.put("reg[birth_month]", String.valueOf(date.get(1)));
            tag = "reg[birth_year]";
            value = String.valueOf(date.get(2));
        } else if (tempView instanceof CheckBox) {
            // collect checkbox only if it is checked
            CheckBox checkBox = (CheckBox) tempView;
            if (!checkBox.isChecked())
                return;
            value = "on";
        } else if (tempView instanceof EditText) {
            value = getEditText((EditText) tempView);
            value = StringUtils.orDefault(value, "");
            value = StringUtils.trim(value);
        } else if (tempView instanceof Spinner) {
            int intVal = -1;
            // Spinner tags are told apart by substring; [region] does not match reg[region_part]
            // because the closing bracket must follow region directly.
            if (tag.contains("[country]")) {
                intVal = getCountrySelection();
            } else if (tag.contains("[region]")) {
                intVal = getRegionSelection();
            } else if (tag.contains("[region_part]")) {
                intVal = getProvinceSelection();
            } else if (tag.contains("[sity]")) {
                intVal = getCitySelection();
            } else if (tag.contains("[sex]")) {
                Spinner spinner = (Spinner) tempView;
                String genderText = getSpinnerText(spinner);
                if (genderText == null) {
                    value = null;
                } else {
                    if (genderText.equals("Мужской"))
                        value = "M";
                    else if (genderText.equals("Женский"))
                        value = "F";
                    else
                        value = "";
                }
            }
            // Id 0, the id of an option with an empty value, is sent as an empty string; -1
            // (hidden row, empty lists or unknown name) leaves value null so nothing is posted.
            // The gender branch keeps intVal at -1 and sets value itself.
            if (intVal >= 0) {
                value = intVal == 0 ? "" : String.valueOf(intVal);
            }
            if (value == null) {
                // not collected
                return;
            }
            value = StringUtils.trim(value);
        } else {
            // other controls
            return;
        }
        params.put(tag, value);
    }

    /**
     * Each of these getters reads the id for the spinner's current text from its own map, and
     * yields -1 while the matching row is hidden.
     */
    public int getCitySelection() {
        return getSpinnerSelectionId(cityLayout, citySpinner, cityNames, cityIds);
    }

    /**
     * For the prompt row this yields -1, the id fillCountries stored for its empty value, so no
     * country parameter is posted.
     */
    public int getCountrySelection() {
        return getSpinnerSelectionId(countryLayout, countrySpinner, countryNames, countryIds);
    }

    public int getRegionSelection() {
        return getSpinnerSelectionId(regionLayout, regionSpinner, regionNames, regionIds);
    }

    public int getProvinceSelection() {
        return getSpinnerSelectionId(provinceLayout, provinceSpinner, regionPartNames, regionPartIds);
    }

    /**
     * Returns the selected item's text, or null with no spinner or no selection; collectField
     * compares it with the gender labels.
     */
    public String getSpinnerText(Spinner spinner) {
        if (spinner == null)
            return null;
        Object item = spinner.getSelectedItem();
        if (item == null)
            return null;
        return item.toString();
    }

    // returns id of the spinner's selected item, or -1 if its layout is missing or hidden or nothing is selected
    public int getSpinnerSelectionId(LinearLayout layout, Spinner spinner, ArrayList<String> names, HashMap<String, Integer> ids) {
        // A hidden row counts as unset even when its spinner still holds an old selection, which
        // keeps region or city ids from an earlier country out of the request.
        if (layout == null || layout.getVisibility() == View.GONE)
            return -1;  // disabled spinner skipped
        if (spinner == null)
            return -1;
        if (names.size() == 0 || ids.size() == 0)
            return -1;
        Object selectedItem = spinner.getSelectedItem();
        if (selectedItem == null)
            return -1;
        String selItem = selectedItem.toString();
        // Lookup is by displayed text, so the spinner contents and the id map must come from the
        // same fill call.
        Integer result = ids.get(selItem);
        return result != null ? result.intValue() : -1;
    }

    /**
     * Returns the untrimmed text, or null without a field or text; callers trim and default it
     * themselves.
     */
    public String getEditText(EditText field) {
        if (field == null)
            return null;
        Editable e = field.getText();
        if (e == null)
            return null;
        return e.toString();
    }

    // collect values of all tagged views of the form
    public HashMap<String, String> collectFormParams() {
        HashMap<String, String> result = new HashMap<String, String>();
        ArrayList<View> views = new ArrayList<View>();
        if (scrollView != null)
            collectTaggedViews(scrollView, views);
        for (int i = 0; i < views.size(); i++) {
            View tempView = views.get(i);
            // collectTaggedViews adds only views with a tag, so getTag() is not null here.
            String tag = tempView.getTag().toString();
            collectField(tempView, tag, result);
        }
        return result;
    }

    /**
     * Depth-first, a parent before its children, and hidden views are visited too, so a tagged
     * field inside a GONE row is still collected.
     */
    public void collectTaggedViews(View v, ArrayList<View> views) {
        if (v == null || views == null)
            return;
        if (v.getTag() != null) {
            views.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View tempView = g.getChildAt(i);
                collectTaggedViews(tempView, views);
            }
        }
    }

    // set visible error text field and append an error text there
    public void setFieldError(View view, String errorMessage) {
        // A non-empty message is appended after any text already present, separated by CRLF, and
        // the parent row is shown; an empty or null message clears the text and hides the row.
        // clearErrors has to run first, or messages from an earlier attempt stay in front.
        if (view == null)
            return;
        if (!(view instanceof TextView))
            return;
        TextView error = (TextView) view;
        ViewParent p = view.getParent();
        boolean visible = false;
        if (errorMessage == null || errorMessage.length() == 0) {
            error.setText("");
        } else {
            visible = true;
            String oldError = error.getText().toString();
            if (oldError.length() > 0)
                errorMessage = oldError + "\r\n" + errorMessage;
            error.setText(errorMessage);
        }
        if (p instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) p;
            layout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // fill city drop down list with parsed data from server
    public void fillCities(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int initIndex) {
        // An empty result hides the city row and empties the lists; a missing adapter empties them
        // without touching the row. Otherwise the lists are refilled in place, the adapter
        // notified, the row shown and initIndex selected when it is not -1.
        if (itemNames == null || itemNames.size() == 0 || itemIds == null || itemIds.size() == 0) {
            hideCityLayout();
            cityNames.clear();
            cityIds.clear();
            return;
        }
        if (cityAdapter == null) {
            cityNames.clear();
            cityIds.clear();
            return;
        }
        cityNames.clear();
        cityNames.addAll(itemNames);
        cityIds.clear();
        cityIds.putAll(itemIds);
        cityAdapter.notifyDataSetChanged();
        if (cityLayout != null)
            cityLayout.setVisibility(View.VISIBLE);
        if (initIndex >= 0 && citySpinner != null)
            citySpinner.setSelection(initIndex);
    }

    // fill province (region part) drop down list with parsed data from server
    public void fillProvinces(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int initIndex) {
        // Same steps as fillCities for the region part level, with one addition for the selection
        // handled below.
        if (itemNames == null || itemNames.size() == 0 || itemIds == null || itemIds.size() == 0) {
            hideProvinceLayout();
            regionPartNames.clear();
            regionPartIds.clear();
            return;
        }
        if (regionPartAdapter == null) {
            regionPartNames.clear();
            regionPartIds.clear();
            return;
        }
        regionPartNames.clear();
        regionPartNames.addAll(itemNames);
        regionPartIds.clear();
        regionPartIds.putAll(itemIds);
        regionPartAdapter.notifyDataSetChanged();
        if (provinceLayout != null)
            provinceLayout.setVisibility(View.VISIBLE);
        if (initIndex >= 0 && provinceSpinner != null) {
            // Spinner.setSelection does not report a position that is already selected, so when
            // initIndex equals the old position onRegionSelected is called directly to load the
            // cities.
            int oldSelected = provinceSpinner.getSelectedItemPosition();
            provinceSpinner.setSelection(initIndex);
            if (oldSelected == initIndex) {
                onRegionSelected(initIndex);
            }
        }
    }

    // fill region drop down list with parsed data from server
    public void fillRegions(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int initIndex) {
        // Same pattern one level up; an empty or missing result hides all rows below country and
        // blanks the phone code boxes.
        if (itemNames == null || itemNames.size() == 0 || itemIds == null || itemIds.size() == 0) {
            hideRegionLayout();
            regionNames.clear();
            regionIds.clear();
            return;
        }
        if (regionAdapter == null) {
            regionNames.clear();
            regionIds.clear();
            return;
        }
        regionNames.clear();
        regionNames.addAll(itemNames);
        regionIds.clear();
        regionIds.putAll(itemIds);
        regionAdapter.notifyDataSetChanged();
        if (regionLayout != null)
            regionLayout.setVisibility(View.VISIBLE);
        if (initIndex >= 0 && regionSpinner != null) {
            // The direct call to onProvinceSelected covers a preselected position that did not
            // change, such as two successive countries whose lists both preselect index 0.
            int oldSelected = regionSpinner.getSelectedItemPosition();
            regionSpinner.setSelection(initIndex);
            if (oldSelected == initIndex) {
                onProvinceSelected(initIndex);
            }
        }
    }

    /**
     * Hides only the lowest row; the city lists stay filled until the next fillCities call
     * replaces them.
     */
    public void hideCityLayout() {
        if (cityLayout != null)
            cityLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the part row and the city row below it; their lists stay filled until the next fill
     * call replaces them.
     */
    public void hideProvinceLayout() {
        if (provinceLayout != null)
            provinceLayout.setVisibility(View.GONE);
        if (cityLayout != null)
            cityLayout.setVisibility(View.GONE);
    }

    /**
     * Hides all three rows under country and blanks both phone code boxes, which onCountrySelected
     * fills again for a country with a positive id.
     */
    public void hideRegionLayout() {
        if (regionLayout != null)
            regionLayout.setVisibility(View.GONE);
        if (provinceLayout != null)
            provinceLayout.setVisibility(View.GONE);
        if (cityLayout != null)
            cityLayout.setVisibility(View.GONE);
        setPhoneCodeText("");
    }

    /**
     * Writes the same code to the mobile and the work country code box; null becomes empty text.
     */
    public void setPhoneCodeText(String value) {
        String text = StringUtils.orDefault(value, "");
        if (phoneCountryCodeValue != null) {
            phoneCountryCodeValue.setText(text);
        }
        if (jobPhoneCountryCodeValue != null) {
            jobPhoneCountryCodeValue.setText(text);
        }
    }

    /**
     * Returns the raw 16-byte MD5 digest of the bytes StringUtils.getBytes gives for the string;
     * buildRegisterRequest hex-encodes the result.
     */
    private byte[] md5Bytes(String str) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] bytes = StringUtils.getBytes(str);
        md.update(bytes);
        byte[] result = md.digest();
        return result;
    }

    /**
     * Appends the URL-encoded e-mail directly after the base address, then the token and time
     * parameters from getTokenParams. Returns null when any step throws, and the Next button then
     * shows a toast.
     */
    public static String getEmailCheckUrl(String email, String key) {
        try {
            String url = ApiUrls.getEmailCheckBaseUrl() + URLEncoder.encode(email, "utf8");
            return url + getTokenParams(email, key);
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("RUA", "getUrlForEmailCheck error ", e);
        }
        return null;
    }

    public static String getTokenParams(String value, String ownerKey) {
        StringBuilder buf = new StringBuilder();
        try {
            int time = UserSession.currentTime();
            String key = StringUtils.Hex.encode(HashUtils.md5(String.format("%s%s%s%s%d", "app", ownerKey, value, ownerKey, Integer.valueOf(time))));
            // append token
            buf.append("&token=");
            buf.append(key.toLowerCase());
            // append time
            buf.append("&time=");
            buf.append(String.valueOf(time));
        } catch (NoSuchAlgorithmException e) {
            Logger.error("WAUA", "getTokenForApp()", e);
        }
        return buf.toString();
    }

    /**
     * Called by CheckEmailTask after the check, so the keyboard from the e-mail box does not cover
     * the next panel.
     */
    public void hideKeyboard() {
        hideSoftKeyboard(null);
    }

    /**
     * With no view given, the focused view is used; with no focus nothing is hidden.
     */
    public void hideSoftKeyboard(View view) {
        if (view == null) {
            view = this.getCurrentFocus();
        }
        if (view != null)
            BaseActivity.hideKeyboard(this, view);
    }

    // show or hide loader, handle Pause and Stop actions
    public void showLoader(boolean visible) {
        // The old popup is dismissed on every call, so showLoader(false) from a task, onPause or
        // onStop removes it. A finishing activity gets no new popup.
        BaseActivity.dismissPopup(loaderPopup);
        loaderPopup = null;
        if (isFinishing())
            return;

        if (visible) {
            // The popup fills the window with translucent white, a loader image at 1.5 times the
            // icon box size and a caption in a rounded grey box, and outside touches are not
            // passed on as outside events.
            loaderPopup = new PopupWindow(this);

            BaseActivity.prepareLoader(this);
            LinearLayout mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setGravity(Gravity.CENTER);
            LinearLayoutCompat.LayoutParams mainLayoutLP = new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            mainLayout.setLayoutParams(mainLayoutLP);

            // add loader animation
            ImageView loader = new ImageView(this);
            int loaderWidth = (int) (ResourceUtils.getIconBox().width * 1.5F);
            int loaderHeight = (int) (ResourceUtils.getIconBox().height * 1.5F);
            LinearLayout.LayoutParams loaderLP = new LinearLayout.LayoutParams(loaderWidth, loaderHeight);
            loader.setLayoutParams(loaderLP);
            Drawable loaderDD = ResourceUtils.getDrawable("@drawable;vmg_preloader");
            // Copied and mutated so changes made to it stay local to this image instead of
            // reaching other users of the shared drawable.
            loaderDD = loaderDD.getConstantState().newDrawable().mutate();
            BackgroundUtils.setBackground(loader, loaderDD);
            BadgeAnimations.updateTarget(444, loader, true, "registerUserShowLoad", RegisterUserActivity.this);
            mainLayout.addView(loader);

            // add text
            TextView textView = new TextView(this);
            Drawable bgDD = ResourceUtils.getDrawable(this, R.drawable.rounded_bg_for_date_caption);
            if (bgDD != null) {
                BackgroundUtils.setBackground(textView, bgDD);
                GradientDrawable c = (GradientDrawable) ((GradientDrawable) textView.getBackground())
                        .getConstantState().newDrawable().mutate();
                c.setColor(Color.parseColor("#868BAB"));

                BackgroundUtils.setBackground(textView, c);
            }
            int sidePadding = ViewUtils.dpToPx(5F, this);
            textView.setPadding(sidePadding * 3, sidePadding, sidePadding * 3, sidePadding);
            LinearLayoutCompat.LayoutParams textLP = new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setText("Отправка и проверка данных...");
            textView.setTextColor(Color.parseColor("#FFFFFF"));
            textView.setIncludeFontPadding(false);
            textView.setGravity(Gravity.CENTER);
            // wrap textview by layout
            LinearLayout textViewLayout = new LinearLayout(this);
            textViewLayout.setOrientation(LinearLayout.VERTICAL);
            textViewLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textViewLayout.setPadding(0, sidePadding * 5, 0, 0);
            textViewLayout.addView(textView);
            mainLayout.addView(textViewLayout);
            mainLayout.invalidate();

            loaderPopup.setContentView(mainLayout);
            loaderPopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            loaderPopup.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
            loaderPopup.setOutsideTouchable(false);
            ColorDrawable background = new ColorDrawable(Color.parseColor("#CCFFFFFF"));
            loaderPopup.setBackgroundDrawable(background);

            // Shown from a posted runnable because a popup needs the content view to be attached
            // to a window; the runnable rechecks loaderPopup, which a quick showLoader(false) may
            // have cleared in the meantime.
            View baseView = (ViewGroup) findViewById(android.R.id.content);
            if (baseView != null) {
                baseView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaderPopup == null || RegisterUserActivity.this == null)
                            return;
                        View baseView = RegisterUserActivity.this.findViewById(android.R.id.content);
                        if (baseView == null)
                            return;
                        loaderPopup.showAtLocation(baseView, Gravity.NO_GRAVITY, 0, 0);
                    }
                });
            }
        }
    }

    // activity pause
    @Override
    public void onPause() {
        // Removing the loader on pause and on stop keeps the popup from outliving the visible
        // screen; a task finishing later calls showLoader(false) again, which just finds nothing
        // to dismiss.
        showLoader(false);
        super.onPause();
    }

    // activity stopping
    @Override
    public void onStop() {
        // Same reset as onPause, for the case where the activity stops directly.
        showLoader(false);
        super.onStop();
    }

    /**
     * The register button refuses to send only when this returns true, that is when the box
     * exists, is visible and is not ticked.
     */
    public boolean isConfidenceUnchecked() {
        if (confidenceCheckBox == null)
            return false; // missing checkBox is treated as checked
        int visibility = confidenceCheckBox.getVisibility();
        if (visibility != View.VISIBLE)
            return false;  // invisible checkBox is treated as checked
        // visible and not checked
        return !confidenceCheckBox.isChecked();
    }
}
