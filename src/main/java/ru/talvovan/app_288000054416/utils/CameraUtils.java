package ru.talvovan.app_288000054416.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import app.badge.Logger;
import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * Camera and gallery pictures: starts the camera (result request 12) or the gallery for an image,
 * remembers the file each camera request writes to, and shares such files through the app's
 * FileProvider.
 */
public class CameraUtils {
  private static final int REQUEST_CAMERA = 12;
  private static final String CAMERA_DIR = "camera";

  private static final HashMap<Integer, File> cameraFiles = new HashMap<Integer, File>();

  /** Forgets the camera files of an earlier run. */
  public static void initialize() {
    cameraFiles.clear();
  }

  /** Opens the camera; the photo goes to a new file that AttachmentPicker reads for request 12. */
  public static void takePhoto(BaseActivity activity, String tag, String title) {
    if (!BaseActivity.isActivityReady(activity))
      return;
    File file = createImageFile(REQUEST_CAMERA);
    Uri uri = file == null ? null : getUriForFile(file);
    if (uri == null) {
      Toast.makeText(activity, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
      return;
    }
    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    start(activity, null, Intent.createChooser(capture, title), REQUEST_CAMERA, tag, "Не удалось открыть камеру");
  }

  /** Opens the gallery to pick images; the result comes back with the given request code. */
  public static void pickImage(BaseActivity activity, int request, String tag) {
    pickImage(activity, null, request, tag);
  }

  /** Opens the gallery; with a fragment, the result comes back to that fragment. */
  public static void pickImage(BaseActivity activity, Fragment fragment, int request, String tag) {
    if (!BaseActivity.isActivityReady(activity))
      return;
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
    pick.setType("image/*");
    pick.addCategory(Intent.CATEGORY_OPENABLE);
    pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    start(activity, fragment, Intent.createChooser(pick, "Выбрать изображение"), request, tag, "Не удалось открыть галерею");
  }

  /** A new empty .jpg in the app's camera folder, remembered for the request; null on failure. */
  public static File createImageFile(int request) {
    Context context = ApplicationCustom.getAppContext();
    if (context == null)
      return null;
    try {
      File dir = new File(context.getCacheDir(), CAMERA_DIR);
      if (!dir.isDirectory() && !dir.mkdirs())
        throw new IOException("cannot create " + dir);
      File file = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
      cameraFiles.put(request, file);
      return file;
    } catch (IOException e) {
      Logger.error("CameraUtils", "createImageFile " + request, e);
      return null;
    }
  }

  /** The file the camera request writes to, or null. */
  public static File getImageFile(int request) {
    return cameraFiles.get(request);
  }

  /** A content uri of the app's FileProvider for the file, or null when it cannot be shared. */
  public static Uri getUriForFile(File file) {
    Context context = ApplicationCustom.getAppContext();
    if (context == null || file == null)
      return null;
    try {
      return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    } catch (IllegalArgumentException e) {
      Logger.error("CameraUtils", "getUriForFile " + file, e);
      return null;
    }
  }

  private static void start(BaseActivity activity, Fragment fragment, Intent intent, int request, String tag, String failure) {
    Logger.debug(tag, "start for result " + request);
    try {
      if (fragment != null)
        fragment.startActivityForResult(intent, request);
      else
        activity.startActivityForResult(intent, request);
    } catch (ActivityNotFoundException e) {
      Logger.error(tag, failure, e);
      Toast.makeText(activity, failure, Toast.LENGTH_SHORT).show();
    }
  }
}
