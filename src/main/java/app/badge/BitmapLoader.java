package app.badge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;

import org.json.JSONObject;

import java.util.HashSet;

import app.storage.DataSync;
import text.ImageUrls;

/**
 * Mark images on the server: loadBitmap gives a cached image or starts loading it (message 86 with the
 * URL when it arrives); saveMarkImage uploads one image of a mark and gives the URL that names it.
 */
public class BitmapLoader {
  private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
  private static final HashSet<String> loading = new HashSet<String>();
  private static final Handler main = new Handler(Looper.getMainLooper());

  /** The image at url when it is cached; otherwise null, and 86 follows once it has been loaded. */
  public static Bitmap loadBitmap(Object host, final String url) {
    if (url == null || url.length() == 0)
      return null;
    Bitmap bitmap = cache.get(url);
    if (bitmap != null)
      return bitmap;
    synchronized (loading) {
      if (!loading.add(url))
        return null;
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        Bitmap loaded = null;
        try {
          JSONObject answer = DataSync.request(ApiUrls.resolveUrl(url), null);
          byte[] bytes = Base64.decode(answer.optString("content"), Base64.DEFAULT);
          loaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
          Logger.warn("BitmapLoader", "no image " + url + ": " + e.getMessage());
        }
        final Bitmap result = loaded;
        main.post(new Runnable() {
          @Override
          public void run() {
            synchronized (loading) {
              loading.remove(url);
            }
            if (result != null) {
              cache.put(url, result);
              EventBus.post(86, 0, 0, url);
            }
          }
        });
      }
    }, "BitmapLoader").start();
    return null;
  }

  /**
   * Uploads image index of mark markId (key ser, num) of the store ("MARKS"): mime type and base64 content.
   * Returns the image's URL (element, mark and index), or null when the upload failed.
   */
  public static String saveMarkImage(final String store, final int ser, final int num, final int markId, final int index,
      final String mime, final String content) {
    final String[] url = {null};
    Thread upload = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          JSONObject body = new JSONObject().put("store", store).put("ser", ser).put("num", num).put("mark", markId)
              .put("index", index).put("mime", mime).put("content", content);
          DataSync.request(ApiUrls.prepareUrl("/api/mark_image"), body);
          url[0] = ImageUrls.withIndex(ImageUrls.forMark(ser, num, markId), index);
        } catch (Exception e) {
          Logger.warn("BitmapLoader", "mark image not saved: " + e.getMessage());
        }
      }
    }, "BitmapLoader.save");
    upload.start();
    try {
      upload.join(30000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return url[0];
  }
}
