/*
 * Shows one modal confirmation dialog with three choices and reports the pick to a caller's
 * listener as an integer code. show() first closes the dialog held in the static currentDialog. It
 * then inflates the layout, gives its sections nine-patch backgrounds and recolors the three
 * buttons. It stores the new dialog in currentDialog before showing it. The button handlers and
 * the dismiss listener all clear that shared reference, so a later show() or dismiss() acts only
 * on the latest dialog.
 */
package app.badge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * Has only static members, so callers use show() and dismiss() without creating an instance.
 */
public class CopyMoveConfirmation
{
    /**
     * Closes the dialog stored in currentDialog and clears the reference. show() calls this first,
     * so a second show() replaces the open dialog instead of stacking a new one on top of it.
     */
    public static void dismiss()
    {
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
    }

    public static void show(final BaseActivity brActivity, String headerText, String confirmationText, final ChoiceListener choiceListener)
    {
        // This runs before the null check, so the previous dialog is closed even when the new one
        // cannot be shown.
        dismiss();

        final BaseActivity context = brActivity;
        if (context == null)
            return;

        View customLayout = BaseActivity.getInflater(context).inflate(R.layout.copy_move_confirmation_dialog_layout, null);

        Dialog messageDialog = DialogFactory.createDialog(context, customLayout);
        // Stored before show() because the click handlers and the dismiss listener read this
        // static field to find the dialog to close.
        currentDialog = messageDialog;
        messageDialog.setCanceledOnTouchOutside(true);
        // Must come before show(), since window features cannot be requested once the dialog is
        // displayed.
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout topLay = (LinearLayout)customLayout.findViewById(R.id.copyMoveConfirmationDialogTopLay);
        // The cast requires the mipmap to be a nine-patch; any other drawable type throws
        // ClassCastException here.
        NinePatchDrawable listItemDs = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_top);
        BackgroundUtils.setBackground(topLay, listItemDs);

        LinearLayout captionLadout = (LinearLayout)customLayout.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);
        listItemDs = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_top_content);
        BackgroundUtils.setBackground(captionLadout, listItemDs);
        // 15 dp is converted to pixels for this screen's density and applied as bottom padding
        // only.
        int pixels = ViewUtils.dpToPx(15, context);
        captionLadout.setPadding(0, 0, 0, pixels);


        TextView caption = (TextView)customLayout.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
        caption.setText(headerText);

        ViewUtils.prepareView(caption);

        TextView confirmationTextView = (TextView)customLayout.findViewById(R.id.copyMoveConfirmationInfoText);
        confirmationTextView.setText(confirmationText);
        ViewUtils.prepareView(confirmationTextView);

        LinearLayout middleLayout = (LinearLayout)customLayout.findViewById(R.id.copyMoveConfirmationMiddleLay);
        listItemDs = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_bottom_content);
        BackgroundUtils.setBackground(middleLayout, listItemDs);

        pixels = ViewUtils.dpToPx(10, context);
        middleLayout.setPadding(pixels, 0, pixels, 0);

        LinearLayout bottomLay = (LinearLayout)customLayout.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
        listItemDs = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_bottom);
        BackgroundUtils.setBackground(bottomLay, listItemDs);

        // The 11.5 dp value is computed once and reused as the top and bottom padding of all three
        // buttons.
        pixels = ViewUtils.dpToPx(11.5f, context);

        TextView textView;
        LinearLayout linearLayout = (LinearLayout)customLayout.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
        // Drawables inflated from the same resource share one constant state. Copying it and
        // calling mutate() lets setColor tint only this button instead of every view that uses
        // that shape. The cast requires the background to be a GradientDrawable.
        Drawable background = linearLayout.getBackground().getConstantState().newDrawable().mutate();
        GradientDrawable shape = (GradientDrawable)background;
        shape.setColor(Color.parseColor("#FC0000"));
        BackgroundUtils.setBackground(linearLayout, background);
        linearLayout.setPadding(0, pixels, 0, pixels);
        textView = (TextView)customLayout.findViewById(R.id.copyMoveConfirmationDoAnywayText);
        ViewUtils.prepareView(textView);

        // Reports choice 0. The listener runs first; the dialog held in currentDialog at that
        // moment is closed afterwards.
        final View.OnClickListener doAnywayOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (choiceListener != null)
                    choiceListener.onChoice(0);
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        };
        // The listener is set on both the layout and its text, so a tap on the label or on the
        // padding around it has the same effect.
        linearLayout.setOnClickListener(doAnywayOnClickListener);
        textView.setOnClickListener(doAnywayOnClickListener);

        // Same recoloring pattern as above, for the button that reports choice 1.
        linearLayout = (LinearLayout)customLayout.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
        background = linearLayout.getBackground().getConstantState().newDrawable().mutate();
        shape = (GradientDrawable)background;
        shape.setColor(Color.parseColor("#00B955"));
        BackgroundUtils.setBackground(linearLayout, background);
        linearLayout.setPadding(0, pixels, 0, pixels);
        textView = (TextView)customLayout.findViewById(R.id.copyMoveConfirmationChangeNameText);
        ViewUtils.prepareView(textView);

        final View.OnClickListener changeNameOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (choiceListener != null)
                    choiceListener.onChoice(1);
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        };
        linearLayout.setOnClickListener(changeNameOnClickListener);
        textView.setOnClickListener(changeNameOnClickListener);

        // Same pattern again, for the button that reports choice -1.
        linearLayout = (LinearLayout)customLayout.findViewById(R.id.copyMoveConfirmationCancelLayout);
        background = linearLayout.getBackground().getConstantState().newDrawable().mutate();
        shape = (GradientDrawable)background;
        shape.setColor(Color.parseColor("#A9A9A9"));
        BackgroundUtils.setBackground(linearLayout, background);
        linearLayout.setPadding(0, pixels, 0, pixels);
        textView = (TextView)customLayout.findViewById(R.id.copyMoveConfirmationCancelText);
        ViewUtils.prepareView(textView);

        final View.OnClickListener cancelOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (choiceListener != null)
                    choiceListener.onChoice(-1);
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        };
        linearLayout.setOnClickListener(cancelOnClickListener);
        textView.setOnClickListener(cancelOnClickListener);

        ImageButton ib = (ImageButton)customLayout.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);
        // The close icon reuses the cancel handler, so closing from the header also reports -1.
        ib.setOnClickListener(cancelOnClickListener);


        // This listener fires on every dismissal, including the back key and a touch outside the
        // dialog. Those paths never call choiceListener. The identity check ignores a dismissal
        // once a button handler has already cleared currentDialog, or once a newer dialog has
        // replaced it, so the newer reference is not wiped.
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (dialog != currentDialog)
                    return;
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });

        // A transparent window background means only the nine-patch artwork frames the content.
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.show();
    }

    /**
     * Shared by all calls from every activity. It holds the dialog shown last, or null when none
     * is open.
     */
    private static Dialog currentDialog = null;

    /**
     * The handlers pass 0 for the first button, 1 for the second, and -1 for cancel or the close
     * icon.
     */
    public interface ChoiceListener
    {
        void onChoice(int choice); //-1 - отменить, 0 - оставить имя, 1 - изменить
    }
}
