package app.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import app.badge.ApiUrls;
import app.badge.ColorPicker;
import app.badge.JsonUtils;
import app.badge.Logger;
import app.storage.DataSync;
import registry.AppRegistry;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.ContactsMainMenuActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The admin's home page settings: info text, page name, platforms, home page on/off, its type (links,
 * a web page or a service), the start tab, background image, font colour and the links. They are
 * loaded from and saved to the server (GET / POST /api/startpage) and kept on the device (AppConfig's
 * settings) when leaving the screen; an invalid web page address keeps the screen open.
 */
public class EditAdminStartpageController {
  static final int PICK_BACKGROUND = 7701;
  static final String[] TABS = { "startpage_fragment_code", "contacts_fragment_code", "messages_history_fragment_code",
      "forums_fragment_code", "services_fragment_code" };

  private BaseActivity activity;
  private EditText infoEdit;
  private EditText pageNameEdit;
  private CheckBox androidCheck;
  private CheckBox iosCheck;
  private CheckBox useHomePage;
  private LinearLayout typeLayout;
  private RadioButton standardRadio;
  private RadioButton urlRadio;
  private RadioButton applicationRadio;
  private LinearLayout urlLayout;
  private EditText urlEdit;
  private LinearLayout applicationLayout;
  private Spinner applicationSpinner;
  private Spinner startTabSpinner;
  private ImageView appIcon;
  private TextView backgroundText;
  private View backgroundCancel;
  private TextView fontColorText;
  private LinearLayout linksLayout;
  private final ArrayList<AppRegistry.AppEntry> apps = new ArrayList<AppRegistry.AppEntry>();
  private String backgroundImage = "";
  private int fontColor = Color.BLACK;
  private boolean loaded;
  private boolean saving;

  public void attachViews(BaseActivity activity, ScrollView scrollView, LinearLayout totalLayout, LinearLayout editLayout,
      ImageView appIconImage, TextView infoCaption, LinearLayout infoLayout, EditText infoEdit, LinearLayout pageNameLayout,
      TextView pageNameCaption, LinearLayout pageNameEditLayout, EditText pageNameEdit, LinearLayout availableLayout,
      CheckBox androidCheck, CheckBox iosCheck, CheckBox useHomePage, LinearLayout typeLayout, TextView typeCaption,
      RadioGroup typeGroup, RadioButton standardRadio, RadioButton urlRadio, LinearLayout urlLayout, TextView urlCaption,
      LinearLayout urlEditLayout, EditText urlEdit, RadioButton applicationRadio, LinearLayout applicationLayout,
      TextView applicationCaption, LinearLayout applicationSpinnerLayout, Spinner applicationSpinner,
      ImageView applicationSpinnerImage, LinearLayout startTabLayout, TextView startTabCaption,
      LinearLayout startTabSpinnerLayout, Spinner startTabSpinner, ImageView startTabSpinnerImage,
      LinearLayout backgroundLayout, TextView backgroundCaption, LinearLayout backgroundBtnLayout, TextView backgroundBtnText,
      LinearLayout backgroundCancelLayout, ImageView backgroundCancelImage, LinearLayout fontColorLayout,
      TextView fontColorCaption, LinearLayout fontColorBtnLayout, TextView fontColorBtnText, LinearLayout linksLayout,
      LinearLayout addLinkLayout, LinearLayout addLinkBtnLayout, TextView addLinkBtnText) {
    this.activity = activity;
    this.infoEdit = infoEdit;
    this.pageNameEdit = pageNameEdit;
    this.androidCheck = androidCheck;
    this.iosCheck = iosCheck;
    this.useHomePage = useHomePage;
    this.typeLayout = typeLayout;
    this.standardRadio = standardRadio;
    this.urlRadio = urlRadio;
    this.applicationRadio = applicationRadio;
    this.urlLayout = urlLayout;
    this.urlEdit = urlEdit;
    this.applicationLayout = applicationLayout;
    this.applicationSpinner = applicationSpinner;
    this.startTabSpinner = startTabSpinner;
    this.appIcon = appIconImage;
    this.backgroundText = backgroundBtnText;
    this.backgroundCancel = backgroundCancelLayout;
    this.fontColorText = fontColorBtnText;
    this.linksLayout = linksLayout;

    ArrayList<String> tabTitles = new ArrayList<String>();
    for (String code : TABS)
      tabTitles.add(ContactsMainMenuActivity.getTabTitle(code).toString());
    startTabSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, tabTitles));
    ArrayList<String> appNames = new ArrayList<String>();
    for (Object o : AppRegistry.getApps())
      apps.add((AppRegistry.AppEntry) o);
    for (AppRegistry.AppEntry app : apps)
      appNames.add(app.getDisplayName());
    applicationSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, appNames));

    useHomePage.setOnCheckedChangeListener((button, checked) -> showType());
    typeGroup.setOnCheckedChangeListener((group, id) -> showType());
    View.OnClickListener pickBackground = v -> {
      Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
      BaseActivity.startActivityForResultSafely(activity, pick, PICK_BACKGROUND, "startpage:background");
    };
    backgroundBtnLayout.setOnClickListener(pickBackground);
    backgroundBtnText.setOnClickListener(pickBackground);
    backgroundCancelLayout.setOnClickListener(v -> setBackground(""));
    View.OnClickListener pickColor = v -> ColorPicker.showColorDialog(activity, fontColor, (status, color) -> {
      if (status == 0)
        setFontColor(color);
    });
    fontColorBtnLayout.setOnClickListener(pickColor);
    fontColorBtnText.setOnClickListener(pickColor);
    View.OnClickListener addLink = v -> addLinkRow("", "");
    addLinkBtnLayout.setOnClickListener(addLink);
    addLinkBtnText.setOnClickListener(addLink);
    standardRadio.setChecked(true);
    setFontColor(fontColor);
    setBackground("");
    showType();
    load();
  }

  private void showType() {
    typeLayout.setVisibility(useHomePage.isChecked() ? View.VISIBLE : View.GONE);
    urlLayout.setVisibility(urlRadio.isChecked() ? View.VISIBLE : View.GONE);
    applicationLayout.setVisibility(applicationRadio.isChecked() ? View.VISIBLE : View.GONE);
  }

  private void setFontColor(int color) {
    fontColor = color;
    fontColorText.setText(String.format("#%06X", color & 0xFFFFFF));
    fontColorText.setTextColor(color | 0xFF000000);
  }

  private void setBackground(String image) {
    backgroundImage = image == null ? "" : image;
    backgroundText.setText(backgroundImage.length() > 0 ? "Изображение выбрано" : "Выбрать");
    backgroundCancel.setVisibility(backgroundImage.length() > 0 ? View.VISIBLE : View.GONE);
  }

  private void addLinkRow(String title, String url) {
    final View row = BaseActivity.getInflater(activity).inflate(R.layout.admin_startpage_link_item, linksLayout, false);
    ((EditText) row.findViewById(R.id.adminStartpageLinkTitle)).setText(title);
    ((EditText) row.findViewById(R.id.adminStartpageLinkUrl)).setText(url);
    row.findViewById(R.id.adminStartpageLinkRemove).setOnClickListener(v -> linksLayout.removeView(row));
    linksLayout.addView(row);
  }

  /** Fetches the settings from the server on a background thread. */
  private void load() {
    activity.setPreloaderVisible(true);
    new Thread(() -> {
      JSONObject settings = null;
      try {
        settings = DataSync.request(ApiUrls.prepareUrl("/api/startpage"), null);
      } catch (Exception e) {
        Logger.warn("EditStartpage", "settings not loaded: " + e);
      }
      final JSONObject result = settings;
      BaseActivity.runOnUi(activity, () -> {
        activity.setPreloaderVisible(false);
        if (result == null) {
          Toast.makeText(activity, "Не удалось загрузить настройки", Toast.LENGTH_LONG).show();
          return;
        }
        show(result);
      });
    }).start();
  }

  private void show(JSONObject s) {
    infoEdit.setText(JsonUtils.getString(s, "info_text", ""));
    pageNameEdit.setText(JsonUtils.getString(s, "page_name", ""));
    androidCheck.setChecked(JsonUtils.getBoolean(s, "android", true));
    iosCheck.setChecked(JsonUtils.getBoolean(s, "ios", true));
    useHomePage.setChecked(JsonUtils.getBoolean(s, "use_home_page", false));
    String type = JsonUtils.getString(s, "type", "standard");
    (type.equals("url") ? urlRadio : type.equals("application") ? applicationRadio : standardRadio).setChecked(true);
    urlEdit.setText(JsonUtils.getString(s, "url", ""));
    String app = JsonUtils.getString(s, "application", "");
    for (int i = 0; i < apps.size(); i++)
      if (apps.get(i).getDisplayName().equals(app))
        applicationSpinner.setSelection(i);
    String tab = JsonUtils.getString(s, "start_tab", TABS[1]);
    for (int i = 0; i < TABS.length; i++)
      if (TABS[i].equals(tab))
        startTabSpinner.setSelection(i);
    setBackground(JsonUtils.getString(s, "background_image", ""));
    try {
      setFontColor(Color.parseColor(JsonUtils.getString(s, "font_color", "#000000")));
    } catch (IllegalArgumentException e) {
      setFontColor(Color.BLACK);
    }
    linksLayout.removeAllViews();
    JSONArray links = JsonUtils.getArray(s, "links", new JSONArray());
    for (int i = 0; i < links.length(); i++) {
      JSONObject link = links.optJSONObject(i);
      if (link != null)
        addLinkRow(link.optString("title"), link.optString("url"));
    }
    loaded = true;
  }

  /** The settings as the screen shows them; null (with a toast) when they cannot be saved. */
  private JSONObject collect() throws Exception {
    String type = urlRadio.isChecked() ? "url" : applicationRadio.isChecked() ? "application" : "standard";
    String url = urlEdit.getText().toString().trim();
    if (useHomePage.isChecked() && type.equals("url") && !URLUtil.isNetworkUrl(ApiUrls.toAbsolute(url))) {
      Toast.makeText(activity, "Укажите адрес страницы", Toast.LENGTH_LONG).show();
      return null;
    }
    JSONArray links = new JSONArray();
    for (int i = 0; i < linksLayout.getChildCount(); i++) {
      View row = linksLayout.getChildAt(i);
      String title = ((EditText) row.findViewById(R.id.adminStartpageLinkTitle)).getText().toString().trim();
      String link = ((EditText) row.findViewById(R.id.adminStartpageLinkUrl)).getText().toString().trim();
      if (link.length() > 0)
        links.put(new JSONObject().put("title", title.length() > 0 ? title : link).put("url", link));
    }
    int app = applicationSpinner.getSelectedItemPosition();
    return new JSONObject().put("info_text", infoEdit.getText().toString()).put("page_name", pageNameEdit.getText().toString())
        .put("android", androidCheck.isChecked()).put("ios", iosCheck.isChecked())
        .put("use_home_page", useHomePage.isChecked()).put("type", type).put("url", url)
        .put("application", app >= 0 && app < apps.size() ? apps.get(app).getDisplayName() : "")
        .put("start_tab", TABS[Math.max(startTabSpinner.getSelectedItemPosition(), 0)])
        .put("background_image", backgroundImage).put("font_color", String.format("#%06X", fontColor & 0xFFFFFF))
        .put("links", links);
  }

  /** Saves (server, then the device's settings) and closes the screen once the server took it. */
  private void saveAndClose() {
    if (!loaded) {
      activity.finish();
      return;
    }
    if (saving)
      return;
    final JSONObject settings;
    try {
      settings = collect();
    } catch (Exception e) {
      Logger.logException(e);
      return;
    }
    if (settings == null)
      return;
    saving = true;
    activity.setPreloaderVisible(true);
    new Thread(() -> {
      Exception failure = null;
      try {
        DataSync.request(ApiUrls.prepareUrl("/api/startpage"), settings);
      } catch (Exception e) {
        failure = e;
      }
      final Exception error = failure;
      BaseActivity.runOnUi(activity, () -> {
        saving = false;
        activity.setPreloaderVisible(false);
        if (error != null) {
          Toast.makeText(activity, "Настройки не сохранены: " + error.getMessage(), Toast.LENGTH_LONG).show();
          return;
        }
        keepOnDevice(settings);
        Toast.makeText(activity, "Настройки сохранены", Toast.LENGTH_SHORT).show();
        activity.finish();
      });
    }).start();
  }

  private void keepOnDevice(JSONObject s) {
    String type = s.optString("type");
    activity.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
        .putBoolean("home_page_enabled", s.optBoolean("use_home_page"))
        .putString("mode", type.equals("standard") ? "links" : "app_url")
        .putString("app_url", type.equals("url") ? s.optString("url") : appUrl(s.optString("application")))
        .putString("title", s.optString("page_name").length() > 0 ? s.optString("page_name") : null).apply();
    app.badge.AppConfig.load();
    activity.getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit()
        .putString("ini_contacts_main_menu_start_tab_name", s.optString("start_tab")).apply();
  }

  private String appUrl(String name) {
    for (AppRegistry.AppEntry app : apps)
      if (app.getDisplayName().equals(name))
        return app.startUrl;
    return "";
  }

  public void handleBackIconClick() {
    saveAndClose();
  }

  /** Back saves the settings first: true while the screen stays for that. */
  public boolean handleBackPressed() {
    if (!loaded)
      return false;
    saveAndClose();
    return true;
  }

  public void handleResume() {
    showType();
  }

  /** The picked background image, kept as a data URL. */
  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != PICK_BACKGROUND || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
      return;
    Uri uri = data.getData();
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      for (int n; in != null && (n = in.read(b)) > 0; )
        buf.write(b, 0, n);
      String mime = activity.getContentResolver().getType(uri);
      setBackground("data:" + (mime != null ? mime : "image/*") + ";base64," + Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP));
      appIcon.setImageURI(uri);
    } catch (Exception e) {
      Logger.warn("EditStartpage", "image not read: " + e);
      Toast.makeText(activity, "Не удалось прочитать изображение", Toast.LENGTH_LONG).show();
    }
  }

  public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Logger.debug("EditStartpage", "permissions " + requestCode + " answered");
  }

  public void handleConfigurationChanged() {
    showType();
  }

  public boolean handleMessage(Message msg) {
    return false;
  }
}
