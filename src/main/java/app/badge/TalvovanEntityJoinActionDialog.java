/*
 * Shows a confirmation dialog for joining or leaving, titled by joinAction, with an optional
 * subscription checkbox. Pressing OK reports the checkbox state through
 * JoinActionListener.onConfirm. One static dialog is kept: each show first dismisses the previous
 * one, and OK, cancel and the caption close button all close it through dismissDialog.
 */
package app.badge;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.about.ScreenUtils;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

public class TalvovanEntityJoinActionDialog
{
  public interface JoinActionListener
  {
    void onConfirm(boolean subscribe);
  }

  /**
   * Label-size text used for the subtitle and the checkbox; recomputed on each show.
   */
  private static float captionTextSize;

  private static Dialog dialog = null;

  /**
   * Dismisses the current dialog and forgets it; OK and both cancel buttons end through here.
   */
  public static void dismissDialog()
  {
    BaseActivity.dismissDialog(dialog);

    dialog = null;
  }

  /**
   * Needs a non-null activity and a non-empty subtitle; otherwise it logs a warning and shows
   * nothing. Any exception while building is logged and swallowed, so callers never see an error
   * from this method.
   */
  public static void showJoinActionDialog(final androidx.appcompat.app.AppCompatActivity activity,
      String subtitle, boolean joinAction, boolean subscribedValue,
      final JoinActionListener listener)
  {
    try
    {
      dismissDialog();

      // The double negation reduces to StringUtils.isEmpty(subtitle), so an empty subtitle ends
      // the call.
      if (activity == null || !StringUtils.isEmpty(subtitle) == false)
      {
        Logger.warn("BEJOINACTION", "showTalvovanEntityJoinActionDialog no context or bad user");
        return;
      }
      final boolean subscribed = subscribedValue;
      final RelativeLayout view = (RelativeLayout) BaseActivity.getInflater(activity).inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);
      dialog = DialogFactory.createDialog(activity, view);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Derived from the base text size through ViewUtils.getLabelTextSize, so these labels scale
      // with the screen's base size.
      captionTextSize = ViewUtils.getLabelTextSize((int) ScreenUtils.getBaseTextSize());
      {
        int padding;

        NinePatchDrawable patch;

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);

        patch = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);

        BackgroundUtils.setBackground(layout, patch);

        padding = ViewUtils.dpToPx(15, activity);

        layout = (LinearLayout) view.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);

        patch = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);

        BackgroundUtils.setBackground(layout, patch);

        layout.setPadding(0, 0, 0, padding);

        padding = ViewUtils.dpToPx(10, activity);

        layout = (LinearLayout) view.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);

        patch = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);

        BackgroundUtils.setBackground(layout, patch);

        layout.setPadding(padding, 0, padding, 0);

        layout = (LinearLayout) view.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);

        patch = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);

        BackgroundUtils.setBackground(layout, patch);
      }

      {
        TextView caption = (TextView) view.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
        ViewUtils.applyCaptionStyle(caption, activity);
        caption.setSingleLine(true);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        caption.setText(joinAction ? "Вступить" : "Покинуть");
      }

      {
        TextView caption = (TextView) view.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);

        ViewUtils.applyFontAndSize(caption, activity, captionTextSize);

        caption.setText(subtitle);
      }

      {
        // The subscription row is shown only when the action would change the subscription:
        // joining while not subscribed, or leaving while subscribed. Example: joinAction true with
        // subscribedValue true hides it.
        boolean subscribeAally = joinAction && !subscribed, unSubscribeAally = !joinAction && subscribed;

        boolean visibility = subscribeAally || unSubscribeAally;

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);

        layout.setVisibility(visibility ? View.VISIBLE : View.GONE);
      }

      final CheckBox subscriptionCheckBox = (CheckBox) view.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);

      ViewUtils.applyFont(subscriptionCheckBox, activity);

      ViewUtils.setTextSize(subscriptionCheckBox, captionTextSize);

      subscriptionCheckBox.setText(joinAction ? "Подписаться на канал" : "Оставить подписку на канал");

      // Starts at the current subscription state, so a hidden checkbox reports subscribedValue
      // unchanged.
      subscriptionCheckBox.setChecked(subscribed);

      ImageButton okButton = (ImageButton) view.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);

      okButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // onConfirm runs only from OK; cancel and close dismiss without calling the listener.
          if (listener != null)
          {
            boolean sub = subscribed;

            if (subscriptionCheckBox != null)
            {
             sub = subscriptionCheckBox.isChecked();
            }
            listener.onConfirm(sub);
          }
          TalvovanEntityJoinActionDialog.dismissDialog();
        }
      });

      View.OnClickListener cancelListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          TalvovanEntityJoinActionDialog.dismissDialog();
        }
      };

      ImageButton cancelButton = (ImageButton) view.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);

      cancelButton.setOnClickListener(cancelListener);

      ImageButton closeCaptionButton = (ImageButton) view.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose);

      closeCaptionButton.setOnClickListener(cancelListener);

      Window window = dialog.getWindow();

      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      // Stretches the dialog to the full screen width, with height set by its content.
      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

      dialog.show();
    }
    catch (Exception ex)
    {
      Logger.logException(ex);
      Logger.warn("BEJOINACTION", "showTalvovanEntityJoinActionDialog exception");
    }
  }

}
