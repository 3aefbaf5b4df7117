package ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Map;

import app.badge.Logger;
import ru.talvovan.app_288000054416.utils.CameraUtils;

/**
 * Turns the result of a camera or gallery request into image uris with their mime types. The
 * returned code is the number of images found, or below 0 an error that getError explains.
 */
public class AttachmentPicker {
  private static final int ERROR_NOTHING = -1;
  private static final int ERROR_CAMERA = -2;
  private static final int ERROR_NOT_IMAGE = -3;

  /**
   * Puts uri -> mime type into out: the file CameraUtils made for cameraRequest when fromCamera,
   * otherwise every image the gallery returned.
   */
  public static int collectImages(Activity activity, Map<Object, String> out, Intent data, boolean fromCamera,
      int cameraRequest) {
    if (activity == null || out == null)
      return ERROR_NOTHING;
    if (fromCamera) {
      File file = CameraUtils.getImageFile(cameraRequest);
      if (file != null && file.isFile() && file.length() > 0) {
        out.put(Uri.fromFile(file), "image/jpeg");
        return 1;
      }
      if (data == null || data.getData() == null) {
        Logger.warn("AttachmentPicker", "no camera picture for request " + cameraRequest);
        return ERROR_CAMERA;
      }
    }
    if (data == null)
      return ERROR_NOTHING;
    int found = 0;
    int skipped = 0;
    ClipData clip = data.getClipData();
    for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
      int added = addImage(activity, out, clip.getItemAt(i).getUri());
      found += Math.max(added, 0);
      skipped += added < 0 ? 1 : 0;
    }
    if (found == 0) {
      int added = addImage(activity, out, data.getData());
      found += Math.max(added, 0);
      skipped += added < 0 ? 1 : 0;
    }
    if (found > 0)
      return found;
    return skipped > 0 ? ERROR_NOT_IMAGE : ERROR_NOTHING;
  }

  /** The message for a collectImages code; "" when it is not an error. */
  public static String getError(int code) {
    switch (code) {
      case ERROR_NOTHING:
        return "Изображение не выбрано";
      case ERROR_CAMERA:
        return "Не удалось получить снимок с камеры";
      case ERROR_NOT_IMAGE:
        return "Выбранный файл не является изображением";
      default:
        return code < 0 ? "Не удалось получить изображение" : "";
    }
  }

  /** 1 = added, 0 = no uri or already there, -1 = not an image. */
  private static int addImage(Activity activity, Map<Object, String> out, Uri uri) {
    if (uri == null || out.containsKey(uri))
      return 0;
    String mime = null;
    try {
      mime = activity.getContentResolver().getType(uri);
    } catch (RuntimeException e) {
      Logger.warn("AttachmentPicker", "no type for " + uri + ": " + e);
    }
    if (mime == null) {
      String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString();
      String ext = MimeTypeMap.getFileExtensionFromUrl(name.replace(' ', '_'));
      if (ext != null && ext.length() > 0)
        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
      if (mime == null)
        mime = URLConnection.guessContentTypeFromName(name);
    }
    if (mime == null || !mime.startsWith("image/")) {
      Logger.warn("AttachmentPicker", "not an image: " + uri + " " + mime);
      return -1;
    }
    out.put(uri, mime);
    return 1;
  }
}
