/*
 * Guards View.setBackground against a missing view: a null view is logged through
 * Logger.logMissing and left alone instead of throwing.
 */
package app.badge;

import android.graphics.drawable.Drawable;
import android.view.View;

/** Sets a view's background (null clears it). */
public class BackgroundUtils {
  public static void setBackground(View view, Drawable background) {
    if (view == null) {
      Logger.logMissing("BackgroundUtils", "view for a background");
      return;
    }
    view.setBackground(background);
  }
}
