package app.badge;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.about.WebDavFilesPanel;
import app.text.StringUtils;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * The WebDAV requests of the public files (list, open, upload, create, copy, move, rename, delete) as
 * tasks that report progress as message 21 (obj = request id, arg2 0 = busy) and their result as message
 * 157 (an ItemResult, or a FolderResult when the server wants credentials), plus the file picker and
 * the opening of downloaded files.
 */
public class PermissionUtils {
  public static final int PICK_FILE_REQUEST = 7301;
  public static final int READ_PERMISSION_REQUEST = 7302;
  static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:prop>"
      + "<D:displayname/><D:resourcetype/><D:getcontentlength/><D:getlastmodified/></D:prop></D:propfind>";
  private static OkHttpClient client;

  /** The outcome of one task. actionType: 0 file opened, 1 folder listed, 3 uploaded, 4 folder created, 5 file saved,
   *  6 section listed, 7 deleted, 8 renamed, 9 copied, 10 moved. */
  public static class ItemResult {
    public String requestId;
    public int errorCode;
    public String errorMessage;
    public int actionType;
    public ArrayList<WebDavListing.WebDavEntry> items;
    public int accountId = -1;
    public String previousPath;
    public String path;
    public Uri uploadUri;
    public String clipboardData;
    public boolean isFolder;
  }

  /** The server asked for credentials; createTask repeats the request. */
  public static class FolderResult {
    public final String key;
    final WebDavTask task;

    FolderResult(String key, WebDavTask task) {
      this.key = key;
      this.task = task;
    }
  }

  public interface UserIdProvider {
    String getUserId();
  }

  static class AuthRequired extends IOException {
  }

  /** One WebDAV request on an account (-1: the account whose root holds the URL); run by execute() without arguments. */
  abstract static class WebDavTask extends AsyncTask<Object, Void, Object> {
    final String requestId;
    int accountId;

    WebDavTask(int accountId, String requestId) {
      this.accountId = accountId;
      this.requestId = requestId;
    }

    abstract WebDavTask copy(String requestId);

    abstract void run(ItemResult result) throws IOException;

    @Override
    protected void onPreExecute() {
      EventBus.post(21, 0, 0, requestId);
    }

    @Override
    protected Object doInBackground(Object... params) {
      ItemResult result = new ItemResult();
      result.requestId = requestId;
      try {
        if (accountId < 0)
          accountId = findAccount(url(null));
        result.accountId = accountId;
        run(result);
      } catch (AuthRequired e) {
        return new FolderResult(requestId, this);
      } catch (HttpError e) {
        result.errorCode = e.code;
      } catch (Exception e) {
        Logger.warn("WebDAV", requestId + " " + e);
        result.errorCode = -1;
      }
      return result;
    }

    @Override
    protected void onPostExecute(Object result) {
      EventBus.post(21, 0, 1, requestId);
      EventBus.post(157, 0, 0, result);
    }

    /** The path as an absolute URL of this task's account. */
    String url(String path) throws IOException {
      String url = FeatureFlags.resolveAccountPath(path, Math.max(accountId, 0));
      if (url == null)
        throw new HttpError(-2);
      return url;
    }

    /** Sends the request with the account's credentials; throws on 401 and on any other failure. */
    Response send(String method, String url, RequestBody body, String destination) throws IOException {
      Request.Builder b = new Request.Builder().url(url).method(method, body);
      FeatureFlags.AccountEntry account = FeatureFlags.getAccountEntry(accountId);
      if (account != null && !StringUtils.isEmpty(account.login))
        b.header("Authorization", Credentials.basic(account.login, StringUtils.orDefault(account.password, "")));
      if (method.equals("PROPFIND"))
        b.header("Depth", "1");
      if (destination != null)
        b.header("Destination", destination).header("Overwrite", this instanceof RenameTask ? "F" : "T");
      Response r = client().newCall(b.build()).execute();
      if (r.code() == 401) {
        r.close();
        throw new AuthRequired();
      }
      if (r.code() >= 300) {
        r.close();
        throw new HttpError(r.code());
      }
      return r;
    }

    void sendAndClose(String method, String url, RequestBody body, String destination) throws IOException {
      send(method, url, body, destination).close();
    }

    ArrayList<WebDavListing.WebDavEntry> list(String url) throws IOException {
      try (Response r = send("PROPFIND", url, RequestBody.create(MediaType.parse("application/xml"), PROPFIND_BODY), null)) {
        return WebDavListing.parse(r.body().string(), url);
      } catch (IOException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
  }

  static class HttpError extends IOException {
    final int code;

    HttpError(int code) {
      super("HTTP " + code);
      this.code = code;
    }
  }

  static synchronized OkHttpClient client() {
    if (client == null)
      client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
    return client;
  }

  /** The account whose root holds the URL, else the app's own (0). */
  static int findAccount(String url) {
    PathBuilder.PathParser path = new PathBuilder.PathParser();
    path.set(url);
    for (int i = 1; FeatureFlags.getAccountEntry(i) != null; i++) {
      PathBuilder.PathParser root = new PathBuilder.PathParser();
      root.set(FeatureFlags.getAccountEntry(i).getPath());
      if (path.isInside(root, true))
        return i;
    }
    return 0;
  }

  /** Lists a folder (action 1); previousPath, when given, goes on the panel's history. */
  public static class LoadDirectoryTask extends WebDavTask {
    final String path;
    final String previousPath;

    public LoadDirectoryTask(String url, String previousPath, int accountId, String requestId) {
      super(accountId, requestId);
      this.path = url;
      this.previousPath = previousPath;
    }

    WebDavTask copy(String id) {
      return new LoadDirectoryTask(path, previousPath, accountId, id);
    }

    void run(ItemResult r) throws IOException {
      r.actionType = 1;
      r.previousPath = previousPath;
      r.path = url(path);
      r.items = list(r.path);
    }
  }

  /** Lists the last of a section's folders (root first), creating the missing levels (action 6). */
  public static class LoadPendingPathsTask extends WebDavTask {
    final ArrayList<String> paths;

    public LoadPendingPathsTask(ArrayList<String> paths, int accountId, String requestId) {
      super(accountId, requestId);
      this.paths = new ArrayList<>(paths);
    }

    WebDavTask copy(String id) {
      return new LoadPendingPathsTask(paths, accountId, id);
    }

    String url(String path) throws IOException {
      return super.url(path == null ? paths.get(paths.size() - 1) : path);
    }

    void run(ItemResult r) throws IOException {
      r.actionType = 6;
      r.path = url(paths.get(paths.size() - 1));
      try {
        r.items = list(r.path);
      } catch (HttpError e) {
        if (e.code != 404)
          throw e;
        for (String p : paths) {
          try {
            sendAndClose("MKCOL", url(p), null, null);
          } catch (HttpError exists) {
            if (exists.code != 405)
              throw exists;
          }
        }
        r.items = list(r.path);
      }
    }
  }

  /** Downloads a file into the downloads folder (or {@code target}) and opens it (action 0) or only keeps it (5). */
  public static class LoadPathTask extends WebDavTask {
    final String href;
    final Uri target;
    final int ownerId;
    final int ownerType;
    final boolean saveOnly;

    public LoadPathTask(String href, String requestId, Uri target, int ownerId, int ownerType, boolean saveOnly) {
      super(-1, requestId);
      this.href = href;
      this.target = target;
      this.ownerId = ownerId;
      this.ownerType = ownerType;
      this.saveOnly = saveOnly;
    }

    WebDavTask copy(String id) {
      return new LoadPathTask(href, id, target, ownerId, ownerType, saveOnly);
    }

    String url(String path) throws IOException {
      return super.url(path == null ? href : path);
    }

    void run(ItemResult r) throws IOException {
      r.actionType = saveOnly || target != null ? 5 : 0;
      PathBuilder.PathParser parser = new PathBuilder.PathParser();
      parser.set(href);
      File file = new File(getDownloadsDir(), parser.getBaseName());
      try (Response resp = send("GET", url(href), null, null); InputStream in = resp.body().byteStream();
           OutputStream out = target != null ? ApplicationCustom.getAppContext().getContentResolver().openOutputStream(target)
               : new FileOutputStream(file)) {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
          out.write(buf, 0, n);
      }
      r.path = target != null ? target.toString() : file.getAbsolutePath();
    }
  }

  /** Uploads the picked file (action 3); the new file's URL is the clipboard data. */
  public static class UploadTask extends WebDavTask {
    final String target;
    final Uri uri;
    final String fileName;
    final String token;

    public UploadTask(String target, Uri uri, int accountId, String fileName, String token, String requestId) {
      super(accountId, requestId);
      this.target = target;
      this.uri = uri;
      this.fileName = fileName;
      this.token = token;
    }

    WebDavTask copy(String id) {
      return new UploadTask(target, uri, accountId, fileName, token, id);
    }

    void run(ItemResult r) throws IOException {
      r.actionType = 3;
      r.uploadUri = uri;
      byte[] data;
      try (InputStream in = ApplicationCustom.getAppContext().getContentResolver().openInputStream(uri)) {
        if (in == null)
          throw new IOException("cannot read " + uri);
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; )
          buf.write(b, 0, n);
        data = buf.toByteArray();
      }
      String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
      r.path = url(target);
      sendAndClose("PUT", r.path, RequestBody.create(MediaType.parse(StringUtils.orDefault(mime, "application/octet-stream")), data), null);
      r.clipboardData = r.path;
    }
  }

  /** Creates a folder (action 4). */
  public static class CreateFolderTask extends WebDavTask {
    final String target;

    public CreateFolderTask(String target, int accountId, String requestId) {
      super(accountId, requestId);
      this.target = target;
    }

    WebDavTask copy(String id) {
      return new CreateFolderTask(target, accountId, id);
    }

    void run(ItemResult r) throws IOException {
      r.actionType = 4;
      r.path = url(target);
      r.isFolder = true;
      sendAndClose("MKCOL", r.path, null, null);
    }
  }

  /** Deletes a file or folder (action 7). */
  public static class DeleteTask extends WebDavTask {
    final String href;
    final String token;
    final boolean folder;

    public DeleteTask(String href, int accountId, String token, boolean folder, String requestId) {
      super(accountId, requestId);
      this.href = href;
      this.token = token;
      this.folder = folder;
    }

    WebDavTask copy(String id) {
      return new DeleteTask(href, accountId, token, folder, id);
    }

    void run(ItemResult r) throws IOException {
      r.actionType = 7;
      r.isFolder = folder;
      r.path = url(href);
      sendAndClose("DELETE", r.path, null, null);
    }
  }

  /** Sends a resource to a new URL with one WebDAV method (COPY or MOVE), as result action actionType. */
  abstract static class TransferTask extends WebDavTask {
    final String from;
    final String to;
    private final String method;
    private final int action;

    TransferTask(String method, int action, String from, String to, int accountId, String requestId) {
      super(accountId, requestId);
      this.method = method;
      this.action = action;
      this.from = from;
      this.to = to;
    }

    void run(ItemResult r) throws IOException {
      r.actionType = action;
      r.path = url(to);
      sendAndClose(method, url(from), null, r.path);
    }
  }

  /** Copies a resource to a new URL (action 9), replacing what is there. */
  public static class CopyTask extends TransferTask {
    public CopyTask(String from, String to, int accountId, String requestId) {
      super("COPY", 9, from, to, accountId, requestId);
    }

    WebDavTask copy(String id) {
      return new CopyTask(from, to, accountId, id);
    }
  }

  /** Moves a resource to a new URL (action 10). */
  public static class MoveTask extends TransferTask {
    public MoveTask(String from, String to, int accountId, String requestId) {
      this("MOVE", 10, from, to, accountId, requestId);
    }

    MoveTask(String method, int action, String from, String to, int accountId, String requestId) {
      super(method, action, from, to, accountId, requestId);
    }

    WebDavTask copy(String id) {
      return new MoveTask(from, to, accountId, id);
    }
  }

  /** A move within the folder under a new name (action 8); it replaces no resource of that name. */
  public static class RenameTask extends MoveTask {
    public RenameTask(String from, String to, int accountId, String requestId) {
      super("MOVE", 8, from, to, accountId, requestId);
    }

    WebDavTask copy(String id) {
      return new RenameTask(from, to, accountId, id);
    }
  }

  /** The same request again under a new id, after the credentials were entered. */
  public static AsyncTask createTask(FolderResult result, String requestId) {
    return result == null || result.task == null ? null : result.task.copy(requestId);
  }

  public static String getErrorText(int code) {
    switch (code) {
      case -2:
        return "Общие файлы недоступны";
      case -1:
        return "Сервер общих файлов недоступен";
      case 403:
        return "Доступ запрещен";
      case 404:
        return "Файл или папка не найдены";
      case 405:
        return "Ресурс с таким именем уже существует";
      case 409:
        return "Папка назначения не найдена";
      case 412:
        return "Ресурс с таким именем уже существует";
      case 507:
        return "Недостаточно места на сервере";
      default:
        return "Ошибка сервера общих файлов (код " + code + ")";
    }
  }

  /** Folder of the downloaded public files. */
  public static File getDownloadsDir() {
    File dir = new File(ApplicationCustom.getAppContext().getFilesDir(), "webdav_downloads");
    if (!dir.isDirectory() && !dir.mkdirs())
      Logger.warn("WebDAV", "cannot create " + dir);
    return dir;
  }

  /** Opens a downloaded file (action 0) in a viewer; true when the result was handled. */
  public static boolean handleResultWithUser(ItemResult result, BaseActivity activity, UserIdProvider ids) {
    if (result == null || result.actionType != 0 || result.path == null)
      return false;
    Logger.debug("WebDAV", "open " + result.path + " (" + (ids == null ? "" : ids.getUserId()) + ")");
    openFile(activity, new File(result.path));
    return true;
  }

  /** A file kept without opening it (action 5): says where it is. */
  public static boolean handleResult(ItemResult result, BaseActivity activity, boolean showToast) {
    if (result == null || result.actionType != 5)
      return false;
    if (showToast && activity != null)
      Toast.makeText(activity, "Файл сохранен: " + new File(result.path).getName(), Toast.LENGTH_LONG).show();
    return true;
  }

  /** Shows the file in an app that views its type; a toast when there is none. */
  public static void openFile(Activity activity, File file) {
    if (activity == null || file == null)
      return;
    String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
    String mime = StringUtils.orDefault(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext), "*/*");
    Uri uri;
    try {
      uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    } catch (Exception e) {
      uri = Uri.fromFile(file);
    }
    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(activity, "Нет приложения для просмотра файла " + file.getName(), Toast.LENGTH_LONG).show();
    }
  }

  /** Lets the user pick a file to upload; the answer comes to the host's onActivityResult. */
  public static void openFilePicker(BaseActivity activity) {
    if (activity == null)
      return;
    if (Build.VERSION.SDK_INT < 33 && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, READ_PERMISSION_REQUEST);
      return;
    }
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    try {
      activity.startActivityForResult(Intent.createChooser(intent, "Выберите файл"), PICK_FILE_REQUEST);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(activity, "Нет приложения для выбора файла", Toast.LENGTH_LONG).show();
    }
  }

  /** The picked file goes to the panel's upload; true when the result was the picker's. */
  public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, WebDavFilesPanel panel) {
    if (requestCode != PICK_FILE_REQUEST)
      return false;
    if (resultCode == Activity.RESULT_OK && data != null && panel != null)
      panel.onFileUpload(data.getData());
    return true;
  }

  /** After the read permission was granted the picker opens; true when the request was the picker's. */
  public static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
    if (requestCode != READ_PERMISSION_REQUEST)
      return false;
    if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
        && activity instanceof BaseActivity)
      openFilePicker((BaseActivity) activity);
    return true;
  }

  /** The file's name as the provider tells it, else the URI's last segment. */
  public static String getFileName(Uri uri) {
    if (uri == null)
      return null;
    Context context = ApplicationCustom.getAppContext();
    if ("content".equals(uri.getScheme())) {
      try (Cursor c = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (c != null && c.moveToFirst() && !c.isNull(0))
          return c.getString(0);
      } catch (Exception e) {
        Logger.warn("WebDAV", "no name for " + uri + ": " + e);
      }
    }
    return uri.getLastPathSegment();
  }
}
