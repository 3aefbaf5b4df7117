/*
 * Shows a modal code-entry dialog built from a layout with nine-patch backgrounds, and turns the
 * user's action into one integer for a PasswordResultListener. The OK button passes the typed text
 * to a PasswordValidator, and its int result decides whether an error row appears or the dialog
 * closes. The listener receives 0 on success, and 1 on cancel or any other dismissal. The static
 * dialog field tracks the current dialog; each new call replaces it and each close path clears it.
 * setErrorMessage is the single place where the error row is shown or hidden.
 */
package app.badge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.about.ScreenUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

public class CheckPasswordDialog
{
    /**
     * The dialog currently in use, shared by every call and read by the button and dismiss
     * handlers, so a newer call replaces what they act on.
     */
    private static Dialog dialog;
    /**
     * Base text size read on each show; the error caption and the password field use a smaller
     * size derived from it.
     */
    private static float captionTextSize;
    
    /**
     * Maps the entered text to an outcome. 0 keeps the dialog open with no error, 1 keeps it open
     * with an error, and 2 closes it with success. Any other value keeps it open and leaves the
     * error row as it was. The text may be null if reading the field failed.
     */
    public interface PasswordValidator
    {
        int validate(String s);
    }

    /**
     * Receives 0 after a successful check, and 1 after cancel or any other way the dialog goes
     * away.
     */
    public interface PasswordResultListener
    {
        void onResult(int tag);
    }

    public static void showCheckPasswordDialog
    (
        final BaseActivity activity, 
        final PasswordValidator validator, 
        final PasswordResultListener listener
    )
    {
        // Hands any earlier dialog to BaseActivity.dismissDialog and forgets it, so the field
        // tracks only the one built below.
        BaseActivity.dismissDialog(dialog);
        dialog=null;

        LayoutInflater inflater=BaseActivity.getInflater(activity);

        RelativeLayout dlgView=(RelativeLayout) inflater.inflate(R.layout.check_pwd_dialog_layout, null);

        dialog = DialogFactory.createDialog(activity, dlgView);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the nine-patch pieces set below form the visible
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        captionTextSize=ScreenUtils.getBaseTextSize();
        
        LinearLayout dlgTopLay=(LinearLayout) dlgView.findViewById(R.id.checkPwdDialogTopPart);
        NinePatchDrawable topPart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
        BackgroundUtils.setBackground(dlgTopLay, topPart);

        int margin = ViewUtils.dpToPx(15.0F, activity);

        LinearLayout dlgCaptLay=(LinearLayout) dlgView.findViewById(R.id.checkPwdDialogCaptionLayout);
        NinePatchDrawable capBg = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
        BackgroundUtils.setBackground(dlgCaptLay, capBg);
        dlgCaptLay.setPadding(0, 0, 0, margin);

        margin = ViewUtils.dpToPx(10.0F, activity);

        LinearLayout dlgMiddleLay=(LinearLayout) dlgView.findViewById(R.id.checkPwdDialogMiddlePart);
        NinePatchDrawable middlePart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
        BackgroundUtils.setBackground(dlgMiddleLay, middlePart);
        dlgMiddleLay.setPadding(margin, 0, margin, 0);

        LinearLayout dlgbottomLay=(LinearLayout) dlgView.findViewById(R.id.checkPwdDialogBottomPart);
        NinePatchDrawable bottomPart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
        BackgroundUtils.setBackground(dlgbottomLay, bottomPart);

        TextView captionText=(TextView) dlgView.findViewById(R.id.checkPwdDialogCaptionText);
        ViewUtils.applyFont(captionText, activity);
        ViewUtils.setTextSize(captionText, captionTextSize);

        captionText.setText("Проверка");

        TextView actionText=(TextView) dlgView.findViewById(R.id.checkPwdDialogActionText);
        ViewUtils.prepareView(actionText);

        // The base size is cast to int before the smaller size is derived, so a fractional base is
        // truncated; for example, 17.5 becomes 17.
        int factSize= ViewUtils.getSmallTextSize((int) captionTextSize);
        final LinearLayout errorLayout=(LinearLayout) dlgView.findViewById(R.id.checkPwdDialogErrorLayout);
        
        final TextView errorCaption=(TextView) dlgView.findViewById(R.id.checkPwdDialogErrorCaption);
        ViewUtils.applyFont(errorCaption, activity);
        ViewUtils.setTextSize(errorCaption, factSize);
        
        errorCaption.setText("Введите код");
        // The error row starts hidden and appears only when the validator returns 1.
        errorLayout.setVisibility(View.GONE);

        final EditText passwordEdit=(EditText) dlgView.findViewById(R.id.checkPwdDialogPwdEdit);
        ViewUtils.applyFont(passwordEdit, activity);
        ViewUtils.setTextSize(passwordEdit, factSize);
        
        passwordEdit.addTextChangedListener
        (
            new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4)
                {
                }

                @Override
                public void onTextChanged(CharSequence p1, int p2, int p3, int p4)
                {
                }

                @Override
                public void afterTextChanged(Editable p1)
                {
                    // Any edit hides the error row again, so an old error does not stay visible
                    // while the user retypes.
                    setErrorMessage(false, errorLayout, errorCaption, "");
                }
            }
        );
        
        ImageButton okBtn= (ImageButton) dlgView.findViewById(R.id.checkPwdDialogBtnOk);
        okBtn.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View p1)
                {
                    boolean ok = true;
                    // Without a validator the OK button does nothing, and the dialog stays open.
                    if (validator==null) return;

                    String pwd=null;
                    try
                    {
                        // If reading the field throws, pwd stays null, and the validator still
                        // receives it.
                        pwd=passwordEdit.getText().toString();
                    }
                    catch (Exception ex)
                    {
                    }
                    
                    int result=validator.validate(pwd);
                    
                    // only result 2 closes the dialog
                    switch (result)
                    {
                        // 0 hides any earlier error but keeps the dialog open.
                        case 0:
                            setErrorMessage(false, errorLayout, errorCaption, "");
                            ok = false;
                            break;
                        // 1 shows the error row with its message and keeps the dialog open.
                        case 1:
                            setErrorMessage(true, errorLayout, errorCaption, "Неправильный код");
                            ok = false;
                            break;
                        case 2:
                            setErrorMessage(false, errorLayout, errorCaption, "");
                            break;
                        // Unknown results keep the dialog open without touching the error row.
                        default:
                            ok = false;
                            break;
                    }
                    
                    if (ok)
                    {
                        // Success is reported before the keyboard is hidden and the dialog is
                        // dismissed.
                        if (listener!=null) listener.onResult(0);

                        BaseActivity.hideKeyboard(activity, passwordEdit);

                        // The dismiss listener is removed first, so this dismissal does not also
                        // report 1 after the 0 just sent.
                        if (dialog!=null) dialog.setOnDismissListener(null);
                        BaseActivity.dismissDialog(dialog);
                        dialog=null;
                    }
                }
            }
        );

        ImageButton cancelBtn=(ImageButton) dlgView.findViewById(R.id.checkPwdDialogBtnCancel);
        cancelBtn.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View p1)
                {
                    // Cancel clears the error and reports 1 itself. It then removes the dismiss
                    // listener so that 1 is not sent a second time.
                    setErrorMessage(false, errorLayout, errorCaption, "");
                    if (listener!=null) listener.onResult(1);
                    BaseActivity.hideKeyboard(activity, passwordEdit);
                    if (dialog!=null) dialog.setOnDismissListener(null);
                    BaseActivity.dismissDialog(dialog);
                    dialog=null;
                }
            }
        );

        // Covers any close that bypasses both buttons: the listener hears 1 and the keyboard is
        // hidden.
        dialog.setOnDismissListener
        (
            new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (listener!=null) listener.onResult(1);
                    BaseActivity.hideKeyboard(activity, passwordEdit);
                    // The parameter shadows the static field. The identity check keeps a late
                    // dismissal of an old dialog from clearing the reference to a newer one.
                    if (CheckPasswordDialog.dialog==dialog) CheckPasswordDialog.dialog=null;
                }
            }
        );

        dialog.show();
        
        // Posting delays the keyboard request until after show() returns and the field's queued
        // work runs.
        passwordEdit.post
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    BaseActivity.showKeyboard(activity, passwordEdit);                    
                }
            }
        );
    }

    /**
     * Does nothing if any argument is null. The message is set even when the row is being hidden,
     * so callers pass an empty string to clear it.
     */
    public static void setErrorMessage(boolean enable, LinearLayout errorLayout, TextView errorText, String message)
    {
        if (errorLayout==null || errorText==null || message==null) return;

        errorText.setText(message);
        errorLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
    }
}
