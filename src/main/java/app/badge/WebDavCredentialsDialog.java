/*
 * Shows a dialog asking for a login and password, and hands the result to a CredentialsCallback as
 * a tag plus the two strings. OK and cancel share one click listener that tells them apart by the
 * view tag. OK refuses an empty field with a toast and keeps the dialog open. Closing by any other
 * route goes through a dismiss listener that notifies the activity and reports a cancel. The
 * static dialog field holds the dialog in use; showCredentialsDialog replaces it and dismissDialog
 * clears it.
 */
package app.badge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

public class WebDavCredentialsDialog
{
    /**
     * The dialog currently in use; the dismiss listeners compare against it to tell the live
     * dialog from an older one.
     */
    private static Dialog dialog;

    /**
     * tag is 0 with the entered login and password, or 1 with both null on cancel.
     */
    public interface CredentialsCallback
    {
        void onCredentialsEntered(int tag, String login, String password);
    }

    public static void showCredentialsDialog(final BaseActivity activity, final CredentialsCallback callback)
    {
        dismissDialog();

        // The earlier dialog is dropped even when no new one can be built because the activity is
        // null.
        if (activity==null) return;

        LayoutInflater inflater=BaseActivity.getInflater(activity);

        View dlgView=inflater.inflate(R.layout.webdav_enter_credentials_dialog_layout, null);

        dialog = DialogFactory.createDialog(activity, dlgView);
        // A touch outside closes the dialog through the dismiss path, which reports a cancel.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout dlgTopLay = (LinearLayout) dlgView.findViewById(R.id.webdavEnterCredentialsDialogTopLay);
        NinePatchDrawable topBgDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
        BackgroundUtils.setBackground(dlgTopLay, topBgDrawable);

        EditText loginText;
        EditText passwordText;

        int margin = ViewUtils.dpToPx(15.0F, activity);

        LinearLayout dlgCaptLay = (LinearLayout) dlgView.findViewById(R.id.webdavEnterCredentialsDialogCaptionLay);
        NinePatchDrawable capBgDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
        BackgroundUtils.setBackground(dlgCaptLay, capBgDrawable);
        dlgCaptLay.setPadding(0, 0, 0, margin);

        TextView capText = (TextView) dlgView.findViewById(R.id.webdavEnterCredentialsDialogCaptionText);
        ViewUtils.prepareView(capText);

        loginText=(EditText) dlgView.findViewById(R.id.webdavEnterCredentialsLoginText);
        loginText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.prepareView(loginText);

        passwordText=(EditText) dlgView.findViewById(R.id.webdavEnterCredentialsPasswordText);
        passwordText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.prepareView(passwordText);

        margin = ViewUtils.dpToPx(10.0F, activity);

        LinearLayout dlgMidLay = (LinearLayout) dlgView.findViewById(R.id.webdavEnterCredentialsDialogMiddleLay);
        NinePatchDrawable midBgDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
        BackgroundUtils.setBackground(dlgMidLay, midBgDrawable);
        dlgMidLay.setPadding(margin, 0, margin, 0);

        LinearLayout dlgbottomLay = (LinearLayout) dlgView.findViewById(R.id.webdavEnterCredentialsDialogBottomLay);
        NinePatchDrawable bottomBgDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
        BackgroundUtils.setBackground(dlgbottomLay, bottomBgDrawable);

        ImageView okBtn = (ImageView) dlgView.findViewById(R.id.webdavEnterCredentialsBtnOk);
        // The "ok" tag is how the shared listener recognises this button; a click on a view
        // without that tag takes the cancel branch.
        okBtn.setTag("ok");

        ImageView cancelBtn = (ImageView) dlgView.findViewById(R.id.webdavEnterCredentialsBtnCancel);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v==null) return;

                // 0 - credentials entered, 1 - cancelled
                int tag = 1;
                String login = null;
                String password = null;

                String s = (String) v.getTag();
                // On OK, an empty login or password shows a toast and returns early. The dialog
                // stays open and the callback is not called.
                if (s!=null && "ok".equals(s))
                {
                    tag = 0;
                    login = loginText.getText().toString();
                    if (StringUtils.isEmpty(login))
                    {
                        Toast.makeText(activity, "Логин не может быть пустым", Toast.LENGTH_SHORT).show();
                        return;
                    };
                    password = passwordText.getText().toString();
                    if (StringUtils.isEmpty(password))
                    {
                        Toast.makeText(activity, "Пароль не может быть пустым", Toast.LENGTH_SHORT).show();
                        return;
                    };
                }

                // The callback runs before the keyboard is hidden and the dialog is dismissed.
                if (callback!=null) callback.onCredentialsEntered(tag, login, password);

                BaseActivity.hideKeyboard(activity, loginText);
                BaseActivity.hideKeyboard(activity, passwordText);

                BaseActivity.dismissDialog(dialog);
                dialog=null;
            }
        };
        okBtn.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);

        // About 300 ms after showing, the keyboard is requested for the login field.
        dialog.setOnShowListener(new FocusOnShowListener(loginText, activity));
        // The activity is told about every dismissal. A cancel is reported only when the dismissed
        // dialog is still the tracked one, so dismissing an older dialog does not notify this
        // callback.
        final DialogInterface.OnDismissListener cancelListener =
        (
            new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    activity.onDialogDismissed();
                    if (callback!=null && WebDavCredentialsDialog.dialog==dialog) callback.onCredentialsEntered(1, null, null);
                }
            }
        );

        // Order matters here. cancelListener must run before the field is cleared; otherwise its
        // identity check would fail and the cancel would never be reported.
        dialog.setOnDismissListener
        (
            new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    cancelListener.onDismiss(dialog);
                    if (WebDavCredentialsDialog.dialog!=dialog) return;
                    WebDavCredentialsDialog.dialog=null;
                }
            }
        );

        Window window = dialog.getWindow();
        // A transparent window background lets the nine-patch layers draw the visible frame.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.show();
    }

    /**
     * Also used at the start of showCredentialsDialog. The field is cleared whether or not a
     * dialog was showing.
     */
    public static void dismissDialog()
    {
        BaseActivity.dismissDialog(dialog);
        dialog=null;
    }
}
