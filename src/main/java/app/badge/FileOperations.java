package app.badge;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;

import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The name dialogs of the public files (new folder, rename): the dialog stays open until the name
 * passes the checks, then hands it on.
 */
public class FileOperations {
  private static Dialog dialog;

  /** Says whether a name may be used (and tells the user why not). */
  public interface NameCheckCallback {
    boolean validate(String name);
  }

  /** Gets the accepted name. */
  public interface NameCallback {
    void onName(String name);
  }

  /** Asks for a new folder's name; names in {@code existing} (lower case) are taken. */
  public static void showCreateFolderDialog(final BaseActivity activity, final HashSet<String> existing,
      NameCallback callback, final NameCheckCallback check) {
    showNameDialog(activity, "Новая папка", "", new NameCheckCallback() {
      @Override
      public boolean validate(String name) {
        if (existing != null && existing.contains(name.toLowerCase())) {
          Toast.makeText(activity, "Папка с таким именем уже существует", Toast.LENGTH_SHORT).show();
          return false;
        }
        return check == null || check.validate(name);
      }
    }, callback);
  }

  /** Asks for a name, starting from {@code name}; an empty name or one with "/" is refused. */
  public static void showNameDialog(final BaseActivity activity, String caption, String name, final NameCheckCallback check,
      final NameCallback callback) {
    BaseActivity.dismissDialog(dialog);
    dialog = null;
    if (!BaseActivity.isActivityReady(activity))
      return;
    View view = BaseActivity.getInflater(activity).inflate(R.layout.webdav_name_dialog_layout, null);
    final Dialog d = DialogFactory.createDialog(activity, view);
    dialog = d;
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    ((TextView) view.findViewById(R.id.webdavNameDialogCaptionText)).setText(caption);
    final EditText edit = view.findViewById(R.id.webdavNameDialogNameText);
    edit.setText(name);
    ViewUtils.applyEditStyle(edit, activity);
    view.findViewById(R.id.webdavNameDialogOkBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String value = StringUtils.trim(edit.getText().toString());
        if (StringUtils.isEmpty(value)) {
          Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_SHORT).show();
          return;
        }
        if (value.contains("/")) {
          Toast.makeText(activity, "Имя не может содержать символ /", Toast.LENGTH_SHORT).show();
          return;
        }
        if (check != null && !check.validate(value))
          return;
        BaseActivity.hideKeyboard(activity, edit);
        BaseActivity.dismissDialog(d);
        if (callback != null)
          callback.onName(value);
      }
    });
    view.findViewById(R.id.webdavNameDialogCancelBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BaseActivity.hideKeyboard(activity, edit);
        BaseActivity.dismissDialog(d);
      }
    });
    d.setOnShowListener(new FocusOnShowListener(edit, activity));
    d.show();
  }
}
