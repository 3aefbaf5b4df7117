/*
 * Robolectric tests of the WebDAV public files screens. They cover moving through folders, the
 * credentials dialog, uploading with an overwrite prompt, the panel menu, a row's menu, the
 * downloaded-files list, and the files tab shown for another user. Before each test, Backend is
 * started, the WebDAV root from WebDavRoutes is written to the "feature_flags" preferences, and a
 * user logs in. After each test, WebDavRoutes.stop runs before Backend.stop. The helpers share two
 * fields. `screen` is set by open and read by list, names, row and text. `screenRoot` is set only
 * by the users'-tab test and sends tapPanelMenu to a fragment's view. Popups and dialogs are
 * always taken as the latest one shown.
 */
package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import app.adapters.MarksRoute;
import app.adapters.MenuRowFactory;
import app.adapters.WebDavItem;
import app.badge.FeatureFlags;
import app.badge.PermissionUtils;
import app.contacts.OtherUserPublicFilesFragment;
import stubs.WebDavRoutes;

/** The public (WebDAV) files screens against the WebDAV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublicFilesTest {
  /**
   * Null until open runs, so list(), names(), row() and text() can only be used after it.
   */
  WebDavPublicFilesActivity screen;
  /**
   * Null in every test except the one that sets it. When null, tapPanelMenu searches the
   * activity's decor view.
   */
  View screenRoot;

  @Before
  public void start() throws Exception {
    Backend.start();
    // commit() writes synchronously, so the root is stored before the login and before any screen
    // reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("feature_flags", 0).edit()
        .putString("webdav_root", WebDavRoutes.rootUrl(Backend.stub)).commit();
    Backend.logIn("user@example.org");
  }

  @After
  public void stop() {
    WebDavRoutes.stop(Backend.stub);
    Backend.stop();
  }

  /** Opens the public files screen from the launcher's app menu. */
  WebDavPublicFilesActivity open(boolean withAccount) {
    // Without a saved account, the screen opens the credentials dialog, as the second test relies
    // on.
    if (withAccount)
      FeatureFlags.saveAccount(new FeatureFlags.AccountEntry("", "webdav", "anna", "dav-secret"));
    ContactsMainMenuActivity launcher = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    // processOptionClick must report the option as handled, and the intent it starts is then used
    // to build the screen.
    assertTrue(launcher.processOptionClick(ContactsMainMenuActivity.OPTION_PUBLIC_FILES));
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    screen = Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get();
    return screen;
  }

  ListView list() {
    return screen.findViewById(R.id.webdavPublicFilesListView);
  }

  ArrayList<String> names() {
    ArrayList<String> names = new ArrayList<>();
    // Rebuilt from the adapter on every call, so names() always shows the current listing. shows()
    // also requires the same order.
    for (int i = 0; i < list().getAdapter().getCount(); i++)
      names.add(((WebDavItem) list().getAdapter().getItem(i)).name);
    return names;
  }

  boolean shows(String... names) {
    return names().equals(Arrays.asList(names));
  }

  View row(String name) {
    // If the name is not listed, indexOf gives -1 and getView fails, so callers first wait for
    // shows() or a size.
    int i = names().indexOf(name);
    return list().getAdapter().getView(i, null, list());
  }

  void openRow(String name) {
    // Taps the content layout of a row view newly built by the adapter, not the one on screen.
    row(name).findViewById(R.id.oneWebdavResContentLayout).performClick();
  }

  /**
   * Depth-first, parent before children. Returns the first view that matches, or null if none
   * does.
   */
  static View find(View root, Predicate<View> test) {
    if (test.test(root))
      return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View v = find(((ViewGroup) root).getChildAt(i), test);
        if (v != null)
          return v;
      }
    return null;
  }

  static PopupWindow popup() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  /** Taps the row of the open popup whose text is {@code title}. */
  static void tapMenu(String title) {
    // Matches the exact text. It then walks up from that text view, starting with the view itself,
    // to the nearest view with a click listener.
    View text = find(popup().getContentView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(title));
    assertNotNull(title, text);
    View v = text;
    while (!v.hasOnClickListeners())
      v = (View) v.getParent();
    v.performClick();
  }

  /** Taps the row of the panel menu of menu id {@code type}. */
  void tapPanelMenu(int type) {
    (screenRoot != null ? screenRoot : screen.getWindow().getDecorView()).findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
    // Rows are matched by the MenuRow in their tag and its type, not by their caption.
    View row = find(popup().getContentView(), v -> v.getTag() instanceof MenuRowFactory.MenuRow
        && ((MenuRowFactory.MenuRow) v.getTag()).type == type);
    assertNotNull("menu row " + type, row);
    row.performClick();
  }

  static void enterName(String name) {
    // Uses the latest dialog each time, so a second call after a refused name fills in whatever
    // dialog is showing then.
    Dialog d = ShadowDialog.getLatestDialog();
    ((EditText) d.findViewById(R.id.webdavNameDialogNameText)).setText(name);
    d.findViewById(R.id.webdavNameDialogOkBtn).performClick();
  }

  static boolean toast(String text) {
    // Polls until the latest toast has exactly this text.
    return Backend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void listsAFolderOpensFoldersAndFilesAndGoesBack() {
    open(true);
    assertTrue(Backend.waitFor(() -> shows("common", "organization", "users")));
    assertEquals("Общие файлы", text(R.id.actionBarTitleText));
    // At the root, the up-folder row is hidden. It appears once a subfolder is open.
    assertEquals(View.GONE, screen.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout).getVisibility());
    openRow("users");
    assertTrue(Backend.waitFor(() -> shows("5", "5c")));
    openRow("5");
    assertTrue(Backend.waitFor(() -> shows("Фото", "Отчёт.txt")));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout).getVisibility());
    // Back goes up one folder, not out of the screen.
    screen.onBackPressed();
    assertTrue(Backend.waitFor(() -> shows("5", "5c")));
    openRow("5");
    assertTrue(Backend.waitFor(() -> shows("Фото", "Отчёт.txt")));
    openRow("Отчёт.txt");
    // Opening a file downloads it, under its own name, into the downloads directory.
    File file = new File(PermissionUtils.getDownloadsDir(), "Отчёт.txt");
    assertTrue(Backend.waitFor(file::isFile));
    Intent view = shadowOf(screen).getNextStartedActivity();
    assertTrue(Backend.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null) || view != null);
  }

  @Test
  public void asksForCredentialsRefusesAnEmptyLoginAndRetries() {
    open(false);
    // With no account saved, the credentials dialog must show. Empty fields are refused one at a
    // time, login before password, each with its own toast.
    assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
    Dialog d = ShadowDialog.getLatestDialog();
    d.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
    assertEquals("Логин не может быть пустым", ShadowToast.getTextOfLatestToast());
    ((EditText) d.findViewById(R.id.webdavEnterCredentialsLoginText)).setText("anna");
    d.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
    assertEquals("Пароль не может быть пустым", ShadowToast.getTextOfLatestToast());
    ((EditText) d.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText("dav-secret");
    d.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
    assertTrue(Backend.waitFor(() -> shows("common", "organization", "users")));
    // After a successful retry, the entered login is saved as the account.
    assertEquals("anna", FeatureFlags.getAccount().login);
  }

  @Test
  public void uploadsAPickedFileAndAsksBeforeOverwriting() throws Exception {
    open(true);
    assertTrue(Backend.waitFor(() -> names().size() == 3));
    openRow("organization");
    assertTrue(Backend.waitFor(() -> shows("устав.txt")));
    // The picked file is written to the app's cache directory and returned as a file URI, as the
    // result of the activity that the upload button starts.
    File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "заметка.txt");
    Files.write(picked.toPath(), "новый файл".getBytes("UTF-8"));
    screen.findViewById(R.id.webdavPublicFilesUploadFileImg).performClick();
    Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertNotNull(pick);
    shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    assertTrue(toast("Файл успешно загружен"));
    assertTrue(Backend.waitFor(() -> shows("заметка.txt", "устав.txt")));
    // Clears the toasts so the second success check cannot pass on the first upload's toast.
    ShadowToast.reset();
    // Delivering the same file again straight to onActivityResult hits an existing name. A dialog
    // asking to overwrite appears, and tapping its view with id 2 uploads again.
    screen.onActivityResult(PermissionUtils.PICK_FILE_REQUEST, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    Dialog confirm = ShadowDialog.getLatestDialog();
    assertNotNull(find(confirm.getWindow().getDecorView(), v -> v instanceof TextView
        && ((TextView) v).getText().toString().contains("Перезаписать")));
    confirm.findViewById(2).performClick();
    assertTrue(toast("Файл успешно загружен"));
  }

  @Test
  public void panelMenuCreatesAFolderSortsAndShowsTheDownloads() {
    open(true);
    assertTrue(Backend.waitFor(() -> names().size() == 3));
    // Menu type 1 opens the name dialog. An existing folder name is refused at once; a new name
    // creates the folder, which is listed after the others.
    tapPanelMenu(1);
    enterName("users");
    assertEquals("Папка с таким именем уже существует", ShadowToast.getTextOfLatestToast());
    enterName("архив");
    assertTrue(toast("Папка успешно создана"));
    assertTrue(Backend.waitFor(() -> shows("common", "organization", "users", "архив")));
    // Type 11 in the submenu of type 16 lists the folder in reverse order, as the next line
    // checks.
    tapPanelMenuSub(11);
    assertEquals(Arrays.asList("архив", "users", "organization", "common"), names());
    openRow("архив");
    // An empty folder shows the no-items layout with its caption.
    assertTrue(Backend.waitFor(() -> "Файлов нет".equals(text(R.id.webdavPublicFilesNoItemsCaptionText))
        && screen.findViewById(R.id.webdavPublicFilesNoItemsLayout).getVisibility() == View.VISIBLE));
    tapPanelMenu(2);
    // Type 2 opens the downloaded-files screen.
    assertEquals(WebDavDownloadedFilesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  void tapPanelMenuSub(int type) {
    // Opens the submenu row, then searches the newest popup for the requested row.
    tapPanelMenu(16);
    View sub = find(popup().getContentView(), v -> v.getTag() instanceof MenuRowFactory.MenuRow
        && ((MenuRowFactory.MenuRow) v.getTag()).type == type);
    assertNotNull(sub);
    sub.performClick();
  }

  @Test
  public void itemMenuRenamesCopiesPastesAndDeletes() throws Exception {
    open(true);
    assertTrue(Backend.waitFor(() -> names().size() == 3));
    openRow("organization");
    assertTrue(Backend.waitFor(() -> shows("устав.txt")));
    // Renaming to the current name is refused at once with a toast; a free name succeeds.
    row("устав.txt").findViewById(R.id.oneWebdavResMenuBtn).performClick();
    tapMenu("Переименовать");
    enterName("устав.txt");
    assertEquals("Данное имя уже занято", ShadowToast.getTextOfLatestToast());
    enterName("устав-2024.txt");
    assertTrue(toast("Ресурс успешно переименован"));
    assertTrue(Backend.waitFor(() -> shows("устав-2024.txt")));
    row("устав-2024.txt").findViewById(R.id.oneWebdavResMenuBtn).performClick();
    tapMenu("Копировать");
    // Copying shows the copy/move bar with the copied item. Its caption colour must have a
    // contrast of at least 4.5 against the row's background colour.
    View clipboard = screen.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
    assertEquals(View.VISIBLE, clipboard.getVisibility());
    // its white caption is readable on the row's colour
    int rowColor = ((android.graphics.drawable.ColorDrawable) clipboard.findViewById(R.id.oneWebdavResContentLayout).getBackground()).getColor();
    assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(
        ((TextView) clipboard.findViewById(R.id.oneWebdavResCaptionTextView)).getCurrentTextColor(), rowColor) >= 4.5);
    // Pasting into the same folder asks first. Choosing to change the name leads to the name
    // dialog, and the copy is saved as копия.txt.
    clipboard.findViewById(R.id.oneWebdavResActionTextView).performClick();
    Dialog ask = ShadowDialog.getLatestDialog();
    ask.findViewById(R.id.copyMoveConfirmationChangeNameText).performClick();
    enterName("копия.txt");
    assertTrue(toast("Скопировано"));
    assertTrue(Backend.waitFor(() -> shows("копия.txt", "устав-2024.txt")));
    // a rename onto a name that another device has just taken replaces nothing
    java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL(
        WebDavRoutes.rootUrl(Backend.stub) + "/organization/" + Uri.encode("план.txt")).openConnection();
    put.setRequestMethod("PUT");
    put.setRequestProperty("Authorization", okhttp3.Credentials.basic("anna", "dav-secret"));
    put.setDoOutput(true);
    put.getOutputStream().write("чужой план".getBytes("UTF-8"));
    assertEquals(201, put.getResponseCode());
    row("копия.txt").findViewById(R.id.oneWebdavResMenuBtn).performClick();
    tapMenu("Переименовать");
    // A rename onto that name fails with the exists toast and must not overwrite the other file.
    enterName("план.txt");
    assertTrue(toast("Ресурс с таким именем уже существует"));
    row("копия.txt").findViewById(R.id.oneWebdavResMenuBtn).performClick();
    tapMenu("Удалить файл");
    // Tapping the view with id 2 in the delete dialog confirms it. The refreshed listing then also
    // shows the file created over HTTP.
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    assertTrue(toast("Файл успешно удален"));
    assertTrue(Backend.waitFor(() -> shows("план.txt", "устав-2024.txt")));
  }

  @Test
  public void downloadedFilesListOpensAndDeletesAll() throws Exception {
    // Deleting the file first makes the first screen show the empty state. Writing it afterwards
    // gives the second screen exactly one row.
    new File(PermissionUtils.getDownloadsDir(), "старый.txt").delete();
    WebDavDownloadedFilesActivity empty = Robolectric.setupActivity(WebDavDownloadedFilesActivity.class);
    assertEquals("Загруженные файлы", ((TextView) empty.findViewById(R.id.actionBarTitleText)).getText().toString());
    assertEquals("Загруженных файлов нет",
        ((TextView) empty.findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText)).getText().toString());
    Files.write(new File(PermissionUtils.getDownloadsDir(), "старый.txt").toPath(), "x".getBytes("UTF-8"));
    WebDavDownloadedFilesActivity a = Robolectric.setupActivity(WebDavDownloadedFilesActivity.class);
    ListView lv = a.findViewById(R.id.webdavDownloadedFilesListView);
    assertEquals(1, lv.getAdapter().getCount());
    lv.getAdapter().getView(0, null, lv).findViewById(R.id.oneWebdavResContentLayout).performClick();
    assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    // Delete-all asks first. After the view with id 2 is tapped, the adapter is empty and the
    // empty layout shows, with no wait.
    a.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption).performClick();
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    assertEquals(0, lv.getAdapter().getCount());
    assertEquals(View.VISIBLE, a.findViewById(R.id.webdavDownloadedFilesNoItemsLayout).getVisibility());
  }

  @Test
  public void withoutAnAccountIndexOrFolderNothingIsListed() {
    assertTrue(open(true).isFinishing() == false);
    // A screen started with an empty intent finishes at once, while one opened from the launcher
    // with an account does not.
    WebDavPublicFilesActivity noIndex = Robolectric.buildActivity(WebDavPublicFilesActivity.class, new Intent()).setup().get();
    assertTrue(noIndex.isFinishing());
    ContactsMainMenuActivity host = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    MarksRoute.MarksArgs args = new MarksRoute.MarksArgs();
    // With no account saved and this key, the tab shows the "files unavailable" layout instead of
    // a list.
    args.elementKey = "4:9";
    OtherUserPublicFilesFragment tab = OtherUserPublicFilesFragment.newInstance(args, 0);
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
    TextView text = tab.getView().findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
    assertEquals("Общие файлы недоступны", text.getText().toString());
    assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.webdavPublicFilesNoFilesLayout).getVisibility());
  }

  @Test
  public void aUsersFilesTabShowsItsTitleSharedFolderAndSections() {
    FeatureFlags.saveAccount(new FeatureFlags.AccountEntry("", "webdav", "anna", "dav-secret"));
    ContactsMainMenuActivity host = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    MarksRoute.MarksArgs args = new MarksRoute.MarksArgs();
    args.elementKey = "2:6";
    OtherUserPublicFilesFragment tab = OtherUserPublicFilesFragment.newInstance(args, 0);
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
    String root = WebDavRoutes.rootUrl(Backend.stub);
    // buildBreadcrumbs(6, 2, 0) gives three URLs under the root: users, then users/5c, then
    // users/5c/6. For (9, 4, 0) it gives null.
    assertEquals(Arrays.asList(root + "/users", root + "/users/5c", root + "/users/5c/6"),
        OtherUserPublicFilesFragment.buildBreadcrumbs(6, 2, 0));
    assertEquals(null, OtherUserPublicFilesFragment.buildBreadcrumbs(9, 4, 0));
    View view = tab.getView();
    TextView title = view.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
    assertEquals("Общие файлы с \"Борис Иванов\"", title.getText().toString());
    ListView list = view.findViewById(R.id.webdavPublicFilesListView);
    assertTrue(Backend.waitFor(() -> list.getAdapter().getCount() == 1
        && "договор.txt".equals(((WebDavItem) list.getAdapter().getItem(0)).name)));
    // `screen` is never set in this test, so tapPanelMenu has to search the fragment's view.
    screenRoot = view;
    // Menu types 5 and 8 each change the listed folder and the caption above it. The test waits
    // for each new listing before checking the caption.
    tapPanelMenu(5);
    assertTrue(Backend.waitFor(() -> list.getAdapter().getCount() == 1
        && "план.txt".equals(((WebDavItem) list.getAdapter().getItem(0)).name)));
    assertEquals("Файлы отдела \"Отдел продаж\"", title.getText().toString());
    tapPanelMenu(8);
    assertTrue(Backend.waitFor(() -> list.getAdapter().getCount() == 2));
    assertEquals("Мои файлы", title.getText().toString());
  }
}
