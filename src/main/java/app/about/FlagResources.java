/*
 * Runs the marks tab of one element: the marks list and filters inherited from MarksPresenter,
 * plus an add-mark panel and folder creation. The constructor stores ids and callbacks, and
 * setViews wires the widgets, binds the shared list views and may reveal a start mark. The panel
 * fields newFlag, newReminder, newRule and newImages build up from clicks, dialogs and picker
 * results until addMark inserts the mark through FavoriteStore, uploads its images and resets
 * them. Lifecycle hooks such as onActivityResult, onRequestPermissionsResult and handleBackPressed
 * must be forwarded by the host, and static helpers map flags and reminders to drawable specs.
 */
package app.about;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.adapters.ReminderFormatter;
import app.badge.BitmapLoader;
import app.badge.ContextMenu;
import app.badge.DialogFactory;
import app.badge.DisplayUtils;
import app.badge.Logger;
import app.badge.ReminderDialogs;
import app.badge.ResourceUtils;
import app.callbacks.ActivityCallback;
import app.core.ElementId;
import app.elements.ChannelElementFactory;
import app.favorites.FavoriteStore;
import core.IdFactory;
import core.InternetData;
import elements.ElementCodec;
import marks.MarksStore;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.utils.Alarmer;
import ru.talvovan.app_288000054416.utils.CameraUtils;
import ru.talvovan.app_288000054416.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054416.utils.FlowLayout;
import ui.AttachmentPicker;
import ui.TagListBuilder;

/**
 * The marks tab of an element or a user: the marks list of MarksPresenter for this element, with folders,
 * and the add-mark panel (flag, reminder, images from the gallery, text, send) and folder creation;
 * a mark's image opens its element through the MarkActionListener. Also the static flag and reminder
 * icon helpers of the mark screens.
 */
public class FlagResources extends MarksPresenter {
  /**
   * Request code used both to launch the image picker and to recognise its result in
   * onActivityResult.
   */
  public static final int PICK_IMAGE_REQUEST = 114;

  public interface PermissionRequester {
    void requestStoragePermission();
  }

  public interface DialogOpener {
    void openTextDialog();
  }

  public interface AnchorPointProvider {
    Point getAnchorPoint();
  }

  public interface MarkActionListener {
    void openElement(int serId, int numId);
  }

  /**
   * Element ids of this tab; loadMarks copies them into the superclass fields before every load,
   * so changing them here takes effect on the next refresh.
   */
  public int elementSerId, elementNumId;
  /**
   * Key (kind and id) of the mark to reveal when views are set; null when none.
   */
  private final ElementId startMark;
  /**
   * Row id of the mark to reveal; values of 0 or less mean none.
   */
  private final int startMarkIncrementId;
  /**
   * Permission request code; onRequestPermissionsResult ignores results carrying any other code.
   */
  private final int permissionCode;
  private final ActivityCallback callback;
  private final PermissionRequester permissionRequester;
  private final DialogOpener dialogOpener;
  private final AnchorPointProvider anchorProvider;
  private final MarkActionListener markActionListener;
  private boolean tryOpenReminder;
  /**
   * newFlag is a flag slot from 0 to 5; newReminder holds reminder seconds, with 0 meaning no
   * reminder.
   */
  private int newFlag, newReminder;
  /**
   * Periodic reminder data from the reminder dialog; null when the reminder is not periodic.
   */
  private String newRule;
  /**
   * Picked images as Uri keys with mime type values, filled by AttachmentPicker; insertion order
   * fixes the image index used in saveImage.
   */
  private final LinkedHashMap<Object, String> newImages = new LinkedHashMap<Object, String>();
  private ScrollView noMarksScroll;
  private LinearLayout sendPanel;
  private ImageButton flagButton, reminderButton;
  private EditTextWithKeyPrelistener markText;
  private ImageView menuImage, sendBtn, addMarkImage;
  private TextView newReminderText;
  private FlowLayout attachments;

  /**
   * A negative folderId is clamped to 0 (the root), and a null search becomes an empty string.
   */
  public FlagResources(BaseActivity activity, Fragment fragment, int numId, int serId, int folderId, ElementId startMark,
      int startMarkIncrementId, boolean tryOpenReminder, String search, int permissionCode, ActivityCallback callback,
      PermissionRequester permissionRequester, DialogOpener dialogOpener, AnchorPointProvider anchorProvider,
      MarkActionListener markActionListener) {
    super(activity, fragment, 1, tryOpenReminder, 0, 0);
    this.elementNumId = numId;
    this.elementSerId = serId;
    this.folderId = Math.max(folderId, 0);
    this.startMark = startMark;
    this.startMarkIncrementId = startMarkIncrementId;
    this.tryOpenReminder = tryOpenReminder;
    this.search = search == null ? "" : search.trim();
    this.permissionCode = permissionCode;
    this.callback = callback;
    this.permissionRequester = permissionRequester;
    this.dialogOpener = dialogOpener;
    this.anchorProvider = anchorProvider;
    this.markActionListener = markActionListener;
  }

  public void setViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption, RelativeLayout alarmAnimationLayout,
      TextView alarmCountText, LinearLayout baseLayout, LinearLayout filterLayout, LinearLayout dropFiltersLayout,
      ImageView dropFiltersImg, LinearLayout colorFilterLayout, Spinner colorSpinner, ImageView colorFilterImage,
      LinearLayout reminderFilterLayout, Spinner reminderSpinner, ImageView reminderFilterImage, LinearLayout searchBtnLay,
      ImageView searchFromFilters, LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout,
      EditText searchText, ImageView searchProgress, LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault,
      LinearLayout navigationLayout, TextView navigationText, ImageView nextBtn, ImageView prevBtn, LinearLayout searchCloseLay,
      ImageView searchClose, ScrollView noMarksScroll, LinearLayout noMarksLayout, LinearLayout noMarksCaptionTop,
      LinearLayout noMarksReminderLayout, TextView noMarksMessage, TextView noMarksHide, TextView noMarksCaption,
      LinearLayout noMarksAddMarkLayout, TextView noMarksAddMarkText, LinearLayout noMarksDummyBottom,
      TextView noMarksCaptionInvisible, LinearLayout listLayout, LinearLayout upFolderLayout, LinearLayout copyCutLayout,
      ListView listView, LinearLayout sendPanel, Spinner dummySpinner, ImageButton flagButton, ImageButton reminderButton,
      LinearLayout markTextLayout, EditTextWithKeyPrelistener markText, ImageView menuImage, LinearLayout sendBtnLayout,
      ImageView sendBtn, TextView newReminderText, ScrollView attachmentsScroll, FlowLayout attachments, View unused,
      ImageView addMarkImage, LinearLayout preloaderLayout, ImageView preloaderImage, LinearLayout favoriteLayout,
      ImageView favoriteImg) {
    this.alarmsLayout = alarmsLayout;
    this.alarmImage = alarmImage;
    this.alarmCaption = alarmCaption;
    this.alarmCountText = alarmCountText;
    this.favoriteLayout = favoriteLayout;
    this.favoriteImg = favoriteImg;
    this.noMarksScroll = noMarksScroll;
    this.sendPanel = sendPanel;
    this.flagButton = flagButton;
    this.reminderButton = reminderButton;
    this.markText = markText;
    this.menuImage = menuImage;
    this.sendBtn = sendBtn;
    this.newReminderText = newReminderText;
    this.attachments = attachments;
    this.addMarkImage = addMarkImage;
    // The flag, reminder, menu and send controls share one listener that dispatches on the clicked
    // view, and a null view is skipped.
    View.OnClickListener panel = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onPanelClick(v);
      }
    };
    for (View v : new View[] {flagButton, reminderButton, menuImage, sendBtn, sendBtnLayout})
      if (v != null)
        v.setOnClickListener(panel);
    View.OnClickListener open = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openPanel();
      }
    };
    // Each of these three views opens the add-mark panel.
    for (View v : new View[] {addMarkImage, noMarksAddMarkLayout, noMarksAddMarkText})
      if (v != null)
        v.setOnClickListener(open);
    if (noMarksAddMarkText != null)
      noMarksAddMarkText.setText("Добавить пометку");
    // Draws the initial empty panel state (flag slot 0, no reminder, no images).
    showNewMark();
    bindCommon(listLayout, listView, noMarksLayout, noMarksReminderLayout, noMarksMessage, noMarksHide, noMarksCaption,
        filterLayout, searchLayout, navigationLayout, searchCloseLay, searchClose, searchEditLayout, searchText, searchBtn,
        searchProgress, prevBtn, nextBtn, navigationText, colorSpinner, colorFilterImage, searchBtnLay, searchFromFilters,
        reminderSpinner, reminderFilterImage, preloaderLayout, preloaderImage, dropFiltersLayout, dropFiltersImg);
    if (search.length() > 0 && searchText != null)
      searchText.setText(search);
    // Runs last, after bindCommon has received the list view and filter spinners that
    // changeFiltersForMarkToBeVisible touches.
    if (startMark != null || startMarkIncrementId > 0)
      openStartMark();
  }

  /** Shows the mark the tab was opened for (its row id or key), and opens its reminder when asked. */
  private void openStartMark() {
    // The first mark matching either the row id or the element key wins, and the method returns at
    // once; with no match nothing changes.
    for (ReminderFormatter m : loadMarks())
      if (m.markId == startMarkIncrementId || (startMark != null && m.itemType == startMark.kind && m.itemId == startMark.id)) {
        changeFiltersForMarkToBeVisible(m.markId);
        // The mark is opened only when asked and when it has a reminder time.
        if (tryOpenReminder && m.reminderTime > 0)
          openMark(m);
        return;
      }
  }

  /** The marks of this tab's element (its ids may change after a restore). */
  @Override
  protected ArrayList<ReminderFormatter> loadMarks() {
    // Copies the tab ids into the superclass before each load, so the loaded marks follow the
    // current element ids.
    elementType = elementSerId;
    elementId = elementNumId;
    return super.loadMarks();
  }

  @Override
  protected void showNoMarks(boolean none) {
    super.showNoMarks(none);
    // The no-marks scroll container follows the same visibility as the no-marks layout.
    if (noMarksScroll != null)
      noMarksScroll.setVisibility(none ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void openElement(ElementCodec element) {
    // Forwards the element's type and id; nothing happens without an element or a listener.
    if (element != null && markActionListener != null)
      markActionListener.openElement(element.getType(), element.getId());
  }

  private void onPanelClick(View v) {
    if (v == flagButton) {
      // Cycles through the six slots, for example 5 becomes (5+1)%6 = 0.
      newFlag = (newFlag + 1) % 6;
      showNewMark();
    } else if (v == reminderButton) {
      ReminderDialogs.showNewReminderDialog(activity, newReminder, newRule, false, new ReminderDialogs.ReminderCallback() {
        @Override
        public void onResult(int actionType, int timeSeconds, String periodicData) {
          // Action 2 leaves the panel unchanged, action 1 clears both time and rule, and any other
          // action takes the returned time and periodic data.
          if (actionType == 2)
            return;
          newReminder = actionType == 1 ? 0 : timeSeconds;
          newRule = actionType == 1 ? null : periodicData;
          showNewMark();
        }
      });
    } else if (v == menuImage) {
      showPanelMenu(v);
    } else {
      // Both sendBtn and sendBtnLayout reach this branch.
      addMark();
    }
  }

  /** Shows the add-mark panel with the text field focused. */
  private void openPanel() {
    if (sendPanel != null)
      sendPanel.setVisibility(View.VISIBLE);
    if (markText != null)
      markText.requestFocus();
    if (dialogOpener != null)
      dialogOpener.openTextDialog();
  }

  private void showPanelMenu(View anchor) {
    ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
    items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_context_menu_take_picture", "Изображение из галереи",
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            pickImage();
          }
        }));
    items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_mark_folder_new", "Создать папку", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showCreateFolderDialog();
      }
    }));
    // Without an anchor provider, the screen size is used as the menu position.
    Point p = anchorProvider != null ? anchorProvider.getAnchorPoint() : activity.getScreenSize();
    ContextMenu.show(items, activity, anchor, p.x, p.y, 0, 0, false);
  }

  private void pickImage() {
    // Permission is requested only when it is missing and a requester exists; the picker is then
    // launched from onRequestPermissionsResult once permission is granted.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        && permissionRequester != null) {
      permissionRequester.requestStoragePermission();
      return;
    }
    CameraUtils.pickImage(activity, fragment, PICK_IMAGE_REQUEST, "fr:pick mark image");
  }

  /** The state of the new mark in the panel: flag, reminder, images. */
  private void showNewMark() {
    // Repaints the whole panel from the new* fields, so each change just calls this again.
    if (flagButton != null)
      flagButton.setImageDrawable(ResourceUtils.getDrawable(getFlagIcon(newFlag, false)));
    if (reminderButton != null)
      reminderButton.setImageDrawable(ResourceUtils.getDrawable(getReminderIcon(newReminder != 0, false)));
    if (newReminderText != null) {
      newReminderText.setVisibility(newReminder != 0 ? View.VISIBLE : View.GONE);
      // A positive time shows the formatted reminder; otherwise the periodic caption appears when
      // a rule is set.
      newReminderText.setText(newReminder > 0 ? "Напоминание: " + app.badge.ReminderFormatter.format(newReminder, false)
          : newRule != null ? "Периодическое напоминание" : "");
    }
    if (attachments != null) {
      // Thumbnails are rebuilt from scratch, so repeated calls never duplicate images.
      attachments.removeAllViews();
      for (Object uri : newImages.keySet()) {
        ImageView image = new ImageView(activity);
        image.setImageURI((Uri)uri);
        image.setContentDescription(uri.toString());
        attachments.addView(image);
      }
    }
  }

  /** Adds the typed mark to this element (in the open folder); an empty text is refused. */
  public boolean addMark() {
    String text = markText == null ? "" : markText.getText().toString().trim();
    // Refused only when both text and images are empty, so a mark with images and no text is
    // accepted.
    if (text.length() == 0 && newImages.isEmpty()) {
      Toast.makeText(activity, "Введите текст пометки", Toast.LENGTH_SHORT).show();
      return false;
    }
    ElementCodec element = ChannelElementFactory.create(elementNumId, elementSerId);
    // The reminder is clamped to 0 or more, and the folder is the one currently open in the tab.
    int markId = FavoriteStore.insertMark(element, text, FavoriteStore.indexToColor(newFlag), Math.max(newReminder, 0),
        FavoriteStore.getFolders().find(folderId), "", false, null, null, newRule);
    // Images are saved after the insert because saveImage needs the new mark id; the tag list is
    // then put in front of the text through updateMark.
    if (!newImages.isEmpty()) {
      TagListBuilder tags = TagListBuilder.create();
      int index = 0;
      for (Map.Entry<Object, String> image : newImages.entrySet()) {
        String url = saveImage(markId, index, (Uri)image.getKey(), image.getValue());
        if (url != null) {
          tags.add(url, url);
          // The index advances only on success, so with three images where the second fails, the
          // saved ones get indexes 0 and 1.
          index++;
        }
      }
      if (tags.isNotEmpty())
        FavoriteStore.updateMark(element, markId, tags.build() + text, null, null);
    }
    // Only a positive reminder time reschedules alarms.
    if (newReminder > 0)
      Alarmer.schedule();
    if (callback != null && element != null)
      callback.onElementSelected(element, 3);
    // After a successful add, the text, flag, reminder, rule and images are reset and the panel is
    // redrawn.
    markText.setText("");
    newFlag = newReminder = 0;
    newRule = null;
    newImages.clear();
    showNewMark();
    BaseActivity.hideKeyboard(activity, markText);
    return true;
  }

  /** Sends picture uri as image index of mark markId, as the mark editor does; its URL, or null. */
  private String saveImage(int markId, int index, Uri uri, String mime) {
    try {
      // Scales the picture with 1600 as the limit; a mime containing "png" keeps PNG, and any
      // other type is compressed as JPEG.
      InputStream in = DisplayUtils.scaleImageToStream(activity.getContentResolver().openInputStream(uri), 1600,
          mime.contains("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
      InternetData data = new InternetData();
      data.readFrom(in);
      return BitmapLoader.saveMarkImage("MARKS", elementSerId, elementNumId, markId, index, mime, data.getContent());
    } catch (Exception e) {
      Logger.warn("FlagResources", "mark image not sent: " + uri + " " + e);
      return null;
    }
  }

  /** Asks for a folder name and adds the folder; an empty or taken name is refused. */
  public void showCreateFolderDialog() {
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    final EditText name = new EditText(activity);
    name.setHint("Название папки");
    Button ok = new Button(activity);
    ok.setText("Создать папку");
    box.addView(name);
    box.addView(ok);
    final Dialog dialog = DialogFactory.createDialog(activity, box);
    // The dialog stays open when createFolder refuses the name, so the user can correct it.
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (createFolder(name.getText().toString()))
          dialog.dismiss();
      }
    });
    dialog.show();
  }

  /** Adds a mark folder; false (with a message) for an empty name or one that exists. */
  public boolean createFolder(String name) {
    name = name == null ? "" : name.trim();
    LinkedHashMap<Integer, String> folders = loadFolders();
    // The duplicate check compares the trimmed name against the existing folder names exactly.
    String error = name.length() == 0 ? "Введите название папки" : folders.containsValue(name) ? "Такая папка уже есть" : null;
    if (error != null) {
      Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
      return false;
    }
    // Picks the lowest free positive id, for example existing ids {1, 2, 4} give 3.
    int id = 1;
    while (folders.containsKey(id))
      id++;
    // Stores the name under the id as a string key in the folder store, then refreshes the list so
    // the folder shows.
    MarksStore.getMarks(IdFactory.create(3, FavoriteStore.FOLDERS_STORE)).putString(String.valueOf(id), name);
    refresh();
    return true;
  }

  public int getFolderId() {
    return folderId;
  }

  /** Drops the filters that would hide mark markId (its row id), opens its folder and shows its row. */
  public void changeFiltersForMarkToBeVisible(int markId) {
    // Clears colour, favourites, search and reminder filters so that no filter can hide the mark.
    colorFilter = 0;
    favoritesOnly = false;
    if (colorSpinner != null)
      colorSpinner.setSelection(0, false);
    if (searchText != null && searchText.length() > 0)
      searchText.setText("");
    search = "";
    reminderFilter = 0;
    if (reminderSpinner != null)
      reminderSpinner.setSelection(0, false);
    // Opens the folder holding the mark; if no mark has this id, folderId stays as it was.
    for (ReminderFormatter m : loadMarks())
      if (m.markId == markId)
        folderId = m.folderId;
    refresh();
    // Selects the mark's row after the refresh and skips folder rows that share the id.
    for (int i = 0; i < rows.size(); i++)
      if (rows.get(i).markId == markId && !rows.get(i).folder && listView != null)
        listView.setSelection(i);
  }

  public void setTryOpenReminder(boolean tryOpenReminder) {
    this.tryOpenReminder = tryOpenReminder;
    // Turning the flag on also sets the reminder filter to 2, while turning it off leaves the
    // filter as it is.
    if (tryOpenReminder)
      setReminderFilter(2);
  }

  public void setSearchString(String text) {
    // When the tab has a search field, the text goes into the field; otherwise the search is set
    // directly.
    if (searchText != null)
      searchText.setText(text == null ? "" : text);
    else
      setSearch(text);
  }

  public void refreshMarks() {
    refresh();
  }

  /** The result of the mark editor: the list shows the edited mark. */
  public void onMarkEdited(int markId) {
    changeFiltersForMarkToBeVisible(markId);
  }

  public void onStart() {
    refresh();
  }

  public void onStop() {
    BaseActivity.hideKeyboard(activity, markText);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != permissionCode)
      return;
    // Only the first grant result is checked, and an empty result counts as denied.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      CameraUtils.pickImage(activity, fragment, PICK_IMAGE_REQUEST, "fr:pick mark image");
    else
      Toast.makeText(activity, "Нет доступа к изображениям", Toast.LENGTH_SHORT).show();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == EDIT_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
      // A missing extra gives -1, which then matches no mark.
      onMarkEdited(data.getIntExtra("mark_edit_increment_id_param", -1));
    } else if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
      // A negative code is an error shown as a toast, and the thumbnails are redrawn in either
      // case.
      int code = AttachmentPicker.collectImages(activity, newImages, data, false, requestCode);
      if (code < 0)
        Toast.makeText(activity, AttachmentPicker.getError(code), Toast.LENGTH_SHORT).show();
      showNewMark();
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    super.handleMessage(msg);
    // Always reports false, whatever the superclass returned.
    return false;
  }

  /** Back closes the search, then leaves the open folder; true when it did. */
  public boolean handleBackPressed() {
    // Back closes the search first, then returns from a folder to the root; false lets the caller
    // handle back.
    if (isSearchOpen()) {
      setSearchOpen(false);
      setSearch("");
      return true;
    }
    if (folderId != 0) {
      folderId = 0;
      refresh();
      return true;
    }
    return false;
  }

  public void onLoadingChanged(boolean loading) {
    if (preloaderLayout != null)
      preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
    // The preloader animation is started only while loading.
    if (preloaderImage != null && loading)
      BaseActivity.startPreloader(preloaderImage);
  }

  /**
   * Names indexed by flag slot: index 0 is no flag and 1 to 5 are the colours.
   */
  private static final String[] FLAG_NAMES = {"Без флажка", "Красный", "Оранжевый", "Жёлтый", "Зелёный", "Синий"};

  /** The slot (0 none .. 5) of a flag given as a slot or as a flag colour. */
  private static int slot(int flag) {
    // Values 0 to 5 are read as slots as they are, and any other value is converted from a colour
    // with colorToIndex.
    return flag >= 0 && flag < FLAG_NAMES.length ? flag : FavoriteStore.colorToIndex(flag);
  }

  /** The bare drawable name of a flag (a slot 0..5 or a flag colour). */
  public static String getFlagDrawableName(int flag, boolean large) {
    return "vmg_mark_flag_" + slot(flag);
  }

  /** The icon spec of a flag (a slot or a flag colour). */
  public static String getFlagIcon(int flag, boolean large) {
    return "@drawable;" + getFlagDrawableName(flag, large);
  }

  public static String getFlagName(int flag) {
    return FLAG_NAMES[slot(flag)];
  }

  /** The icon spec of a reminder: none set, set, or set and due (active). */
  public static String getReminderIcon(boolean set, boolean active) {
    // Returns the empty clock when nothing is set, the alarm icon when set and active, and the
    // inactive alarm icon otherwise.
    return !set ? "@drawable;vmg_clock_empty" : active ? "@drawable;vmg_alarm" : "@drawable;vmg_alarm_inactive";
  }
}
