/*
 * Shows one name prompt at a time and keeps it open on a refused name by replacing the OK button's
 * click handling once the dialog is shown. check compares the trimmed text with the groups of
 * contact book -1; on success ContactsActions renames or creates the group and the dialog closes.
 */
package helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import app.elements.ChannelElementFactory;
import contacts.ContactsActions;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * Asks a name for a contact group: renames the group given, or, without one, creates a new group. An empty
 * name or the name of another group is refused with a toast and the dialog stays.
 */
public class GroupRenameDialog {
  /**
   * The prompt now open; show dismisses it before building a new one, and a successful OK clears
   * it.
   */
  private static AlertDialog dialog;

  public static void show(final BaseActivity activity, final ElementCodec group, Object unused) {
    if (!BaseActivity.isActivityReady(activity))
      return;
    BaseActivity.dismissDialog(dialog);
    final EditText edit = new EditText(activity);
    edit.setHint(R.string.contacts_group_name_hint);
    edit.setSingleLine(true);
    if (group != null) {
      edit.setText(group.getName());
      edit.setSelection(edit.getText().length());
    }
    // OK gets no listener here: the builder's button handling would close the dialog even when the
    // name is refused.
    dialog = new AlertDialog.Builder(activity)
        .setTitle(group != null ? R.string.contacts_rename_group_caption : R.string.contacts_new_group_caption)
        .setView(edit)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface d) {
        // getButton only returns the button after show, so the handler is swapped in onShow.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
          @Override
          public void onClick(android.view.View v) {
            // Trimming makes a name of spaces empty, so check refuses it.
            String name = edit.getText().toString().trim();
            String error = check(group, name);
            if (error != null) {
              Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
              return;
            }
            if (group != null)
              ContactsActions.renameGroup(group, name, activity.getElementCallback());
            else
              ContactsActions.addToGroupNamed(null, name, activity.getElementCallback(), null);
            BaseActivity.hideKeyboard(activity, edit);
            BaseActivity.dismissDialog(dialog);
            dialog = null;
          }
        });
      }
    });
    dialog.show();
  }

  /** The refusal of the name, or null when it may be used. */
  static String check(ElementCodec group, String name) {
    if (name.length() == 0)
      return "Необходимо ввести название группы";
    ArrayList<ElementCodec> all = new ArrayList<ElementCodec>();
    ChannelElementFactory.getContactBook(-1).collectElements(all);
    // equals compares type and id, so a renamed group never clashes with itself; the match is
    // exact, so renaming "Work" to "Work" passes, and a new "work" passes beside "Work".
    for (ElementCodec g : all)
      if (g != null && !g.equals(group) && name.equals(g.getName()))
        return "Это название уже занято";
    return null;
  }
}
