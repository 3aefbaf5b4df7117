package helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.badge.BitmapLoader;
import ru.talvovan.app_288000054416.ApplicationCustom;

/** Icons given by URL (an avatar of a web app's element), through the bitmap cache. */
public class IconUtils {

  /** The icon once loaded; null before (message 86 follows when it arrives). */
  public static Drawable getIconForUrl(String url) {
    if (url == null || url.length() == 0)
      return null;
    Bitmap bitmap = BitmapLoader.loadBitmap(null, url);
    return bitmap == null ? null : new BitmapDrawable(ApplicationCustom.getAppContext().getResources(), bitmap);
  }
}
