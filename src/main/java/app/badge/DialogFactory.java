package app.badge;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Makes the app's custom dialogs: a Dialog that shows the given view. The view becomes the content
 * only in onCreate, so callers may still call requestWindowFeature after creating the dialog.
 */
public class DialogFactory {
  public static Dialog createDialog(Context context, final View content) {
    return new Dialog(context) {
      @Override
      protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(content);
      }
    };
  }
}
