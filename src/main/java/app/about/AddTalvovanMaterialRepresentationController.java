/*
 * Controls a form that posts a material to a channel, from picking files to sending the request
 * and handling the reply. bindViews must run first: it keeps the views, fills the author spinner,
 * wires the buttons and sets the empty state. Picker and permission results do not arrive here by
 * themselves; the host forwards them to handleActivityResult and handlePermissionsResult using the
 * request ids below. add checks the title and text, then builds one "post_material" JSON with the
 * photo and attachments read fully into Base64, and queues it. The add button is disabled while
 * the request is pending. onMessage matches the reply to that pending action and then closes the
 * screen or shows the error.
 */
package app.about;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.OpenableColumns;
import android.database.Cursor;
import android.util.Base64;
import android.view.View;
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
import java.util.Calendar;

import app.badge.Logger;
import app.core.ServerResponse;
import app.session.UserSession;
import app.storage.DataSync;
import core.PendingAction;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * Posting a material to a channel: its type (news, press release, article), title, options (on top,
 * hidden), author (the user or the channel), main photo, text, tags, source, comments, publication date
 * and time, attachments. "Add" sends op "post_material" to the server; the answer closes the screen or
 * shows the error.
 */
public class AddTalvovanMaterialRepresentationController {
  /**
   * Passed with the post to DataSync.queue.
   */
  static final int HANDLER_ID = 4702;
  /**
   * Request ids for the photo picker, the attachment picker and the storage permission.
   * handleActivityResult and handlePermissionsResult tell the results apart by them.
   */
  static final int PICK_PHOTO = 7801;
  static final int PICK_ATTACHMENT = 7802;
  static final int PHOTO_PERMISSION = 7803;

  /** Asks the system for the storage permission with this request id. */
  public interface PermissionRequester {
    void request(int requestId);
  }

  private final BaseActivity activity;
  /**
   * May be null. add then does nothing, and the bar shows an empty name.
   */
  private final ElementCodec channel;
  private final PermissionRequester permissions;
  private RadioButton typeNews;
  private RadioButton typePressRelease;
  private RadioButton typeArticle;
  private EditText titleEditText;
  private CheckBox customOptionTopCheckBox;
  private CheckBox customOptionVisibilityCheckBox;
  private Spinner authorSpinner;
  private LinearLayout mainPhotoPreviewLayout;
  private ImageView mainPhotoPreviewImageView;
  private EditText messageEditText;
  private CheckBox clearTagsCheckBox;
  private EditText sourceLinkEditText;
  private EditText sourceNameEditText;
  private CheckBox closeCommentsCheckBox;
  private TextView postTimeValuesDateTextView;
  private TextView postTimeValuesTimeTextView;
  private ImageView postTimeValuesRemoveImageView;
  private TextView postTimeValuesTimeHintText;
  private LinearLayout attachmentsNamesLayout;
  private TextView addBtnText;
  private TextView barName;
  private TextView barStatus;
  /**
   * Set through setActionBarEnabled. refresh writes the bar only when this is true and
   * bindActionBar has run.
   */
  private boolean actionBarEnabled;
  /**
   * Null means no main photo; it is sent only when set.
   */
  private Uri photo;
  /**
   * Kept in the order picked; handleActivityResult refuses the same uri twice.
   */
  private final ArrayList<Uri> attachments = new ArrayList<Uri>();
  /**
   * Null means "publish now", sent as publish_at 0.
   */
  private Calendar postTime;
  /**
   * Non-null while the post is in flight. It disables the add button and blocks another send.
   */
  private PendingAction pending;

  public AddTalvovanMaterialRepresentationController(BaseActivity activity, ElementCodec channel,
      PermissionRequester permissions) {
    this.activity = activity;
    this.channel = channel;
    this.permissions = permissions;
  }

  public void bindViews(ScrollView scrollView,
      LinearLayout totalLayout,
      LinearLayout typeLayout,
      LinearLayout typeCaptionLayout,
      TextView typeCaptionTextView,
      RadioGroup typeRadioGroup,
      RadioButton typeNews,
      RadioButton typePressRelease,
      RadioButton typeArticle,
      LinearLayout titleLayout,
      LinearLayout titleCaptionLayout,
      TextView titleCaptionTextView,
      LinearLayout titleEditTextLayout,
      EditText titleEditText,
      LinearLayout customOptionsTotalLayout,
      LinearLayout customOptionsCaptionLayout,
      LinearLayout customOptionsLayout,
      LinearLayout customOptionTopCheckBoxLayout,
      CheckBox customOptionTopCheckBox,
      TextView customOptionTopHintText,
      LinearLayout customOptionVisibilityCheckBoxLayout,
      CheckBox customOptionVisibilityCheckBox,
      LinearLayout authorLayout,
      LinearLayout authorCaptionLayout,
      TextView authorCaptionTextView,
      LinearLayout authorSpinnerOuterLayout,
      LinearLayout authorSpinnerInnerLayout,
      Spinner authorSpinner,
      ImageView authorSpinnerImg,
      LinearLayout mainPhotoLayout,
      LinearLayout mainPhotoCaptionLayout,
      TextView mainPhotoCaptionTextView,
      LinearLayout mainPhotoBtnLayout,
      LinearLayout addMainPhotoBtnLayout,
      TextView addMainPhotoBtnText,
      LinearLayout mainPhotoPreviewLayout,
      LinearLayout mainPhotoPreviewCaptionLayout,
      LinearLayout mainPhotoPreviewImageLayout,
      ImageView mainPhotoPreviewImageView,
      ImageView mainPhotoPreviewDeleteImage,
      LinearLayout messageLayout,
      LinearLayout messageCaptionLayout,
      TextView messageCaptionTextView,
      LinearLayout messageEditTextLayout,
      EditText messageEditText,
      LinearLayout clearTagsLayout,
      LinearLayout clearTagsCaptionLayout,
      LinearLayout clearTagsCheckBoxLayout,
      CheckBox clearTagsCheckBox,
      LinearLayout sourceLinkLayout,
      LinearLayout sourceLinkCaptionLayout,
      TextView sourceLinkCaptionTextView,
      LinearLayout sourceLinkEditTextLayout,
      EditText sourceLinkEditText,
      LinearLayout sourceNameLayout,
      LinearLayout sourceNameCaptionLayout,
      TextView sourceNameCaptionTextView,
      LinearLayout sourceNameEditTextLayout,
      EditText sourceNameEditText,
      LinearLayout closeCommentsLayout,
      LinearLayout closeCommentsCaptionLayout,
      LinearLayout closeCommentsCheckBoxLayout,
      CheckBox closeCommentsCheckBox,
      LinearLayout postTimeLayout,
      LinearLayout postTimeCaptionLayout,
      TextView postTimeCaptionTextView,
      LinearLayout postTimeValuesLayout,
      LinearLayout postTimeDateTimeValuesLayout,
      TextView postTimeValuesDateTextView,
      TextView postTimeValuesTimeTextView,
      ImageView postTimeValuesRemoveImageView,
      LinearLayout postTimeHintLayout,
      LinearLayout postTimeHintCaptionLayout,
      LinearLayout postTimeHintValueLayout,
      TextView postTimeValuesTimeHintText,
      LinearLayout attachmentsLayout,
      LinearLayout attachmentsCaptionLayout,
      TextView attachmentsCaptionTextView,
      LinearLayout attachmentsBtnLayout,
      LinearLayout addAttachmentsBtnLayout,
      TextView addAttachmentsBtnText,
      LinearLayout attachmentsNamesLayout,
      LinearLayout createBtnLayout,
      LinearLayout addBtnLayout,
      TextView addBtnText) {
    this.typeNews = typeNews;
    this.typePressRelease = typePressRelease;
    this.typeArticle = typeArticle;
    this.titleEditText = titleEditText;
    this.customOptionTopCheckBox = customOptionTopCheckBox;
    this.customOptionVisibilityCheckBox = customOptionVisibilityCheckBox;
    this.authorSpinner = authorSpinner;
    this.mainPhotoPreviewLayout = mainPhotoPreviewLayout;
    this.mainPhotoPreviewImageView = mainPhotoPreviewImageView;
    this.messageEditText = messageEditText;
    this.clearTagsCheckBox = clearTagsCheckBox;
    this.sourceLinkEditText = sourceLinkEditText;
    this.sourceNameEditText = sourceNameEditText;
    this.closeCommentsCheckBox = closeCommentsCheckBox;
    this.postTimeValuesDateTextView = postTimeValuesDateTextView;
    this.postTimeValuesTimeTextView = postTimeValuesTimeTextView;
    this.postTimeValuesRemoveImageView = postTimeValuesRemoveImageView;
    this.postTimeValuesTimeHintText = postTimeValuesTimeHintText;
    this.attachmentsNamesLayout = attachmentsNamesLayout;
    this.addBtnText = addBtnText;
    // The kind starts as news.
    typeNews.setChecked(true);
    ArrayList<String> authors = new ArrayList<String>();
    // Position 0 is the user, falling back to a fixed label when there is no own user. Position 1
    // is the channel, which exists only when there is one. add sends as_channel only for position
    // 1.
    authors.add(UserSession.getOwnUser() != null ? UserSession.getOwnUser().getName() : "Я");
    if (channel != null)
      authors.add(channel.getName());
    authorSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, authors));
    // Both the button layout and its text react, here and for the other buttons.
    View.OnClickListener pickPhoto = v -> pickPhoto();
    addMainPhotoBtnLayout.setOnClickListener(pickPhoto);
    addMainPhotoBtnText.setOnClickListener(pickPhoto);
    mainPhotoPreviewDeleteImage.setOnClickListener(v -> setPhoto(null));
    View.OnClickListener pickTime = v -> pickDate();
    postTimeValuesDateTextView.setOnClickListener(pickTime);
    postTimeValuesTimeTextView.setOnClickListener(pickTime);
    postTimeValuesRemoveImageView.setOnClickListener(v -> setPostTime(null));
    View.OnClickListener pickAttachment = v -> {
      // Accepts any openable content type.
      Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
      BaseActivity.startActivityForResultSafely(activity, pick, PICK_ATTACHMENT, "material:attachment");
    };
    addAttachmentsBtnLayout.setOnClickListener(pickAttachment);
    addAttachmentsBtnText.setOnClickListener(pickAttachment);
    View.OnClickListener add = v -> add();
    addBtnLayout.setOnClickListener(add);
    addBtnText.setOnClickListener(add);
    // Puts the form in its empty state: no photo, time "now" and no attachments.
    setPhoto(null);
    setPostTime(null);
    showAttachments();
  }

  /** The element's header in the screen's own action bar. */
  public void bindActionBar(Object unused, ImageView photo, ImageView status, ImageView alarm, ImageView typing,
      LinearLayout clickable, LinearLayout left, LinearLayout right, TextView name, TextView exStatus) {
    barName = name;
    barStatus = exStatus;
    // Only the icon is set; the status, alarm and typing indicators are hidden.
    if (photo != null)
      photo.setImageDrawable(ElementCodec.getIcon(channel));
    for (ImageView v : new ImageView[] { status, alarm, typing })
      if (v != null)
        v.setVisibility(View.GONE);
  }

  public void setActionBarEnabled(boolean enabled) {
    actionBarEnabled = enabled;
  }

  /** Shows the channel and the state of the form. */
  public void refresh() {
    if (actionBarEnabled && barName != null) {
      barName.setText(channel != null ? channel.getName() : "");
      barStatus.setText("Новый материал");
    }
    // Disabled while a post is pending, and enabled again once onMessage clears it.
    if (addBtnText != null)
      addBtnText.setEnabled(pending == null);
  }

  private void pickPhoto() {
    // Below API 33 the gallery needs READ_EXTERNAL_STORAGE. Without it the permission is requested
    // and nothing opens; a grant then calls pickPhoto again.
    if (android.os.Build.VERSION.SDK_INT < 33 && androidx.core.content.ContextCompat.checkSelfPermission(activity,
        android.Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      permissions.request(PHOTO_PERMISSION);
      return;
    }
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    BaseActivity.startActivityForResultSafely(activity, pick, PICK_PHOTO, "material:photo");
  }

  private void setPhoto(Uri uri) {
    photo = uri;
    // The preview is visible only with a photo, and null also clears the old image.
    mainPhotoPreviewLayout.setVisibility(uri != null ? View.VISIBLE : View.GONE);
    if (uri != null)
      mainPhotoPreviewImageView.setImageURI(uri);
    else
      mainPhotoPreviewImageView.setImageDrawable(null);
  }

  private void pickDate() {
    // Starts from the chosen time, or from now. It is a copy, so leaving the dialogs leaves
    // postTime unchanged.
    final Calendar c = postTime != null ? (Calendar) postTime.clone() : Calendar.getInstance();
    new DatePickerDialog(activity, (view, y, m, d) -> {
      c.set(y, m, d);
      // The time dialog opens only after a date is chosen. postTime changes only when the time is
      // confirmed, in 24-hour form.
      new TimePickerDialog(activity, (tv, h, min) -> {
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, min);
        setPostTime(c);
      }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
  }

  private void setPostTime(Calendar time) {
    postTime = time;
    if (time == null) {
      postTimeValuesDateTextView.setText("Сейчас");
      postTimeValuesTimeTextView.setText("");
    } else {
      // Shown as a two-digit day and month with a four-digit year, and the time as 24-hour HH:MM.
      postTimeValuesDateTextView.setText(String.format("%1$td.%1$tm.%1$tY", time));
      postTimeValuesTimeTextView.setText(String.format("%1$tH:%1$tM", time));
    }
    // The remove button exists only for a set time; removing it goes back to "now".
    postTimeValuesRemoveImageView.setVisibility(time != null ? View.VISIBLE : View.GONE);
    postTimeValuesTimeHintText.setText(time == null ? "Материал будет опубликован сразу" : "Материал будет опубликован в указанное время");
  }

  private void showAttachments() {
    // Rebuilt from scratch each time the list changes.
    attachmentsNamesLayout.removeAllViews();
    for (final Uri uri : attachments) {
      TextView row = new TextView(activity);
      row.setText(fileName(uri) + "  ✕");
      // Tapping a row removes its uri and redraws the list.
      row.setOnClickListener(v -> {
        attachments.remove(uri);
        showAttachments();
      });
      attachmentsNamesLayout.addView(row);
    }
  }

  private String fileName(Uri uri) {
    try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
      // Uses the provider's display name when that column exists. Failures are logged, and the
      // code falls through to the path below.
      if (c != null && c.moveToFirst() && c.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0)
        return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
    } catch (Exception e) {
      Logger.debug("AddMaterial", "no name of " + uri);
    }
    // Falls back to the last path segment, then to the whole uri string.
    String last = uri.getLastPathSegment();
    return last != null ? last : uri.toString();
  }

  private String base64(Uri uri) throws Exception {
    // Reads the whole file into memory. A null stream skips the loop and gives an empty string.
    // NO_WRAP keeps the Base64 on one line for the JSON.
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      for (int n; in != null && (n = in.read(b)) > 0; )
        buf.write(b, 0, n);
      return Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP);
    }
  }

  /** Checks the form and sends the material. */
  private void add() {
    // Ignored while a post is pending or when there is no channel.
    if (pending != null || channel == null)
      return;
    String title = titleEditText.getText().toString().trim();
    String text = messageEditText.getText().toString().trim();
    // The title is checked before the text; both are trimmed, so whitespace alone counts as empty.
    if (title.length() == 0) {
      Toast.makeText(activity, "Введите заголовок", Toast.LENGTH_LONG).show();
      return;
    }
    if (text.length() == 0) {
      Toast.makeText(activity, "Введите текст материала", Toast.LENGTH_LONG).show();
      return;
    }
    try {
      // Article is checked first, then press release, with news as the fallback.
      JSONObject op = new JSONObject().put("op", "post_material").put("type", channel.getType()).put("id", channel.getId())
          .put("kind", typeArticle.isChecked() ? "article" : typePressRelease.isChecked() ? "press_release" : "news")
          .put("title", title).put("text", text).put("on_top", customOptionTopCheckBox.isChecked())
          .put("hidden", customOptionVisibilityCheckBox.isChecked())
          .put("as_channel", authorSpinner.getSelectedItemPosition() == 1)
          .put("clear_tags", clearTagsCheckBox.isChecked()).put("source_url", sourceLinkEditText.getText().toString().trim())
          .put("source_name", sourceNameEditText.getText().toString().trim())
          .put("comments_closed", closeCommentsCheckBox.isChecked())
          .put("publish_at", postTime == null ? 0 : postTime.getTimeInMillis() / 1000);
      // If reading the photo or any attachment throws, nothing is queued and the catch shows a
      // toast.
      if (photo != null)
        op.put("photo", base64(photo));
      JSONArray files = new JSONArray();
      for (Uri uri : attachments)
        files.put(new JSONObject().put("name", fileName(uri)).put("data", base64(uri)));
      op.put("attachments", files);
      // Set only after every file has been read, so a failed read leaves the form free to retry.
      pending = DataSync.queue(op, HANDLER_ID);
      // Disables the add button while waiting.
      refresh();
    } catch (Exception e) {
      Logger.logException(e);
      Toast.makeText(activity, "Не удалось прочитать файлы материала", Toast.LENGTH_LONG).show();
    }
  }

  /** The answer to the post (message 15): done closes the screen, an error is shown. */
  public boolean onMessage(Message msg) {
    // Returns false for any other message, or when no post is pending, so the caller can pass it
    // on.
    if (msg.what != 15 || pending == null || !(msg.obj instanceof ServerResponse) || !msg.obj.equals(pending))
      return false;
    ServerResponse response = (ServerResponse) msg.obj;
    // Cleared and refreshed first, so after an error the add button works again.
    pending = null;
    refresh();
    if (response.code != 0) {
      Toast.makeText(activity, "Материал не добавлен: " + response.getErrorText(), Toast.LENGTH_LONG).show();
      return true;
    }
    Toast.makeText(activity, "Материал добавлен", Toast.LENGTH_SHORT).show();
    // Requests a sync, then closes the screen.
    DataSync.requestSync();
    activity.finish();
    return true;
  }

  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled pickers, or results without a uri, change nothing.
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
      return;
    if (requestCode == PICK_PHOTO)
      setPhoto(data.getData());
    else if (requestCode == PICK_ATTACHMENT && !attachments.contains(data.getData())) {
      attachments.add(data.getData());
      showAttachments();
    }
  }

  /** The storage permission for the photo: granted opens the gallery. */
  public void handlePermissionsResult(int requestCode, String[] names, int[] results) {
    if (requestCode != PHOTO_PERMISSION)
      return;
    // An empty result array counts as denied.
    if (results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
      pickPhoto();
    else
      Toast.makeText(activity, "Нет доступа к галерее", Toast.LENGTH_LONG).show();
  }

  public String getDebugInfo() {
    // The channel is shown by its ElementCodec key, or as "none".
    return "channel=" + (channel == null ? "none" : ElementCodec.toKey(channel)) + ";pending=" + (pending != null);
  }
}
