/*
 * Shows a styled confirmation dialog described by a ConfirmDialog and reports the pressed button's
 * id, or -1 on close or cancel, to a ConfirmDialogListener. There are two paths. The static
 * showDialog builds the dialog over any AppCompatActivity. onCreate builds an AlertDialog inside
 * this activity once it is started. Both paths share the static fields for the current dialog,
 * info, listener and running instance. showDialog calls resetDialog before storing new state, so a
 * dialog still on screen is closed and its listener gets -1 first.
 */
package ru.talvovan.app_288000054416;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.badge.BadgeAnimations;
import app.badge.DialogFactory;
import app.badge.Logger;
import app.badge.SettingsStore;
import common.ReportSender;
import app.badge.ResourceUtils;
import app.badge.DisplayUtils;
import app.badge.BackgroundUtils;
import app.badge.ViewUtils;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;
import ru.talvovan.app_288000054416.utils.ConfirmDialog.ConfirmDialogListener;
import app.text.StringUtils;

/** диалоговое окно - аналог стандартного
 */

public class DialogActivity extends BaseActivity implements android.content.DialogInterface.OnCancelListener, android.view.View.OnClickListener {
	
	/**
	 * Set in showDialog only after show(), and in onCreate. resetDialog notifies the listener only
	 * when this is non-null, so clearing it first keeps a dialog from being reported twice.
	 */
	private static Dialog                             currentDialog   = null;
	private static ConfirmDialog                      currentInfo     = null;
	private static ConfirmDialogListener              currentListener = null;
	/**
	 * Set in onCreate and cleared in onDestroy, cancelDialog and onClick. The activity path is
	 * live only while this is non-null.
	 */
	private static DialogActivity                     activeInstance  = null;
	
	/**
	 * Maps animation id to tracked objects for the send-report spinner. It is created lazily in
	 * showDialog, then stopped and nulled in resetDialog and when the dialog is dismissed.
	 */
	private static HashMap<Integer, HashSet<Object>>  pendingTasks = null;
	
	// попросить закрыть диалог
	public static void cancelDialog() {
		// Works only for the activity path: the listener gets -1, then the activity finishes.
		if (activeInstance == null) return;
		
		if (currentListener != null) {
			currentListener.onResult(currentInfo, -1);
		}
		if (activeInstance != null) {
			activeInstance.finish();
			activeInstance = null;
		}
	}
	
	// закрыть диалог и сбросить его данные
	public static void resetDialog() {
		// The listener gets -1 only when a dialog was actually showing. It runs after the fields
		// are cleared.
		Dialog dlg = currentDialog;
		// All three fields are copied to locals before being cleared, so the listener still
		// receives its info. If the listener opens a new dialog through showDialog, the new fields
		// are not wiped afterwards.
		ConfirmDialog info = currentInfo;
		ConfirmDialogListener listener = currentListener;
		// The animations are stopped before the map reference is dropped; otherwise nothing could
		// reach them later.
		BaseActivity.stopAnimations (pendingTasks, "closeDlg");
		pendingTasks = null;
		currentDialog = null;
		currentInfo = null;
		currentListener = null;
		if (dlg != null) {
			BaseActivity.dismissDialog (dlg);
			
			if (listener != null)
				listener.onResult (info, -1);
		}
	}
	
	/**
	 * Resolves a theme attribute to a pixel size using the display metrics. It returns 0 when the
	 * theme lacks the attribute, so the width calculation in showDialog then subtracts nothing.
	 */
	private static int getAttrPixelSize(Context context, int id) {
		android.util.TypedValue op = new android.util.TypedValue();
		if (context.getTheme().resolveAttribute(id, op, true)) {
			return
			android.util.TypedValue.complexToDimensionPixelSize (op.data, context.getResources ().getDisplayMetrics ());
		}
		return 0;
	}
	
	
	/**
	 * Builds the whole dialog by hand from activity_dialog_layout: nine-patch frame, caption,
	 * scrolling message, optional checkbox, optional report link with spinner, close button and
	 * one coloured button per entry. It then shows the dialog in a transparent window. showLogs
	 * both logs the texts and shows the report link.
	 */
	public static void showDialog(AppCompatActivity activity, ConfirmDialog DLG, ConfirmDialogListener LISTENER, boolean showLogs) {
		resetDialog();
		// After the reset the static fields stay null, so this listener is never called when the
		// activity cannot host a dialog.
		if (!BaseActivity.isActivityReady(activity)) {
			Logger.error ("DIALOG", "no activity/finishing!!!"); return; 
		}
		currentInfo     = DLG;
		currentListener = LISTENER;
		
		LayoutInflater inflater = BaseActivity.getInflater(activity);
		View DialogLayout = inflater.inflate(R.layout.activity_dialog_layout, null);
		LinearLayout PFilket     = (LinearLayout) DialogLayout.findViewById (R.id.globalDialogTopLayout); // верхняя часть
		LinearLayout PFilket_top = (LinearLayout) DialogLayout.findViewById (R.id.globalDialogTopCaptionLayout); // заголовок
		LinearLayout PFilket_mid = (LinearLayout) DialogLayout.findViewById (R.id.globalDialogMiddlePartLayout); // середина
		LinearLayout PFilket_bot = (LinearLayout) DialogLayout.findViewById (R.id.globalDialogBottomLayout); // нижняя часть
		
		// The casts require that these mipmaps are nine-patch images.
		BackgroundUtils.setBackground (PFilket,   (NinePatchDrawable) ResourceUtils.getDrawable (activity, R.mipmap.login_top));
		{
			int PFilket_top_padding = ViewUtils.dpToPx(15, activity);
			
			BackgroundUtils.setBackground      (PFilket_top, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
			PFilket_top.setPadding (0, 0, 0, PFilket_top_padding);
			
			int PFilket_mid_padding = ViewUtils.dpToPx(15, activity);
			
			BackgroundUtils.setBackground (PFilket_mid, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
			PFilket_mid.setPadding (PFilket_mid_padding, 0, PFilket_mid_padding, 0);
			
			BackgroundUtils.setBackground (PFilket_bot,  (NinePatchDrawable) ResourceUtils.getDrawable (activity, R.mipmap.login_bottom));
		}
		
		TextView T = DialogLayout.findViewById (R.id.globalDialogCaptionText);
		if (T != null) {
			ViewUtils.prepareView (T);
			T.setText (currentInfo.caption);
		}

		LinearLayout doNotShowAgainLayout = DialogLayout.findViewById (R.id.globalDialogDoNotShowAgainLayout);
		final CheckBox doNotShowAgainCheckbox = DialogLayout.findViewById (R.id.globalDialogDoNotShowAgainCheckbox);

		if (doNotShowAgainLayout != null) {

			// Clicking the checkbox stores the inverse of its checked state under the section and
			// key from currentInfo; checked stores false. The null check covers a click after the
			// fields have been cleared.
			boolean f = currentInfo.isDoNotShowAgainEnabled();
			if (f) {
				ViewUtils.prepareView (doNotShowAgainCheckbox);
				doNotShowAgainCheckbox.setOnClickListener (new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						if (currentInfo != null) {
							SettingsStore.putBoolean (currentInfo.getSettingsSection (), currentInfo.getSettingsKey (), !doNotShowAgainCheckbox.isChecked (), true);
						}

					}
				});
			}
			doNotShowAgainLayout.setVisibility (f ? View.VISIBLE : View.GONE);

		}

		// The caption's pixel text size is reused for every button further down, so the button
		// labels match the caption.
		float captionFontSizePx = T.getTextSize ();
		T = DialogLayout.findViewById (R.id.globalDialogMsgText);
		if (T != null) {
			ViewUtils.prepareView (T);
			T.setText (currentInfo.message);
			// Lets a long message scroll inside its TextView.
			T.setMovementMethod(new ScrollingMovementMethod ());
		}
		
		
		// отсылка логов
		String msgText = null;
		if (showLogs) {
			// Example: caption Error and message Failed give "Error" -> "Failed" in quotes. The
			// same text goes into the report; when showLogs is false it stays null.
			msgText = currentInfo != null ? String.format("\"%s\" -> \"%s\"", currentInfo.caption, currentInfo.message) : "(empty)";
			Logger.debug("ERRORDLG", msgText);
		}
		
		TextView logsDlgText = DialogLayout.findViewById (R.id.globalDialogSendLogs);
		RelativeLayout logsDlgProgressLay = DialogLayout.findViewById (R.id.globalDialogSendLogsImgLay);
		ImageView logsDlgProgressImg = DialogLayout.findViewById (R.id.globalDialogSendLogsImg);

		if (logsDlgText != null) {
			ViewUtils.prepareView (logsDlgText);
			
			// вплотную к тексту блока отправки логов - соответственно регулируем размер/видимость элементов
			{
				// Measures the link's height so the spinner image becomes a square of that height
				// and sits flush with the text.
				logsDlgText.measure (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int hPt = logsDlgText.getMeasuredHeight ();
				// mutate() on a fresh copy gives this image its own drawable state, so animating
				// it leaves other users of the resource untouched.
				Drawable D = ResourceUtils.getDrawable ("@drawable;vmg_preloader").getConstantState ().newDrawable ().mutate ();
				BackgroundUtils.setBackground (logsDlgProgressImg, D);
				ViewUtils.setSize (logsDlgProgressImg, hPt, hPt);
				BadgeAnimations.updateTarget (444, logsDlgProgressImg, true, "sendLogsProgress", null);
				if (pendingTasks == null) pendingTasks = new HashMap<Integer, HashSet<Object>>();
				// Registered under id 444 in pendingTasks so resetDialog or the dismiss listener
				// can stop it.
				BaseActivity.trackAnimation (444, logsDlgProgressImg, true, pendingTasks);
			}
			
		}
		// The spinner starts hidden; toggleSendLogs swaps it with the link.
		if (logsDlgProgressLay != null) {
			// изначально - скрыто
			logsDlgProgressLay.setVisibility (View.GONE);
		}
		
		if (logsDlgText != null) {
			logsDlgText.setVisibility (showLogs ? View.VISIBLE : View.GONE);
			logsDlgText.setText (Html.fromHtml ("<u>Отправить отчет</u>"));
			
			// кнопка отсылки логов
			final AppCompatActivity reportActivity = activity;
			final String reportText = msgText;
			final TextView sendLogsText = logsDlgText;
			final RelativeLayout sendLogsProgress = logsDlgProgressLay;
			logsDlgText.setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick (View v) {
					String MSG = "no_info";
					try {
						Object owner = reportActivity;
						// If anything throws here, MSG keeps no_info.
						MSG = owner != null ? ((BaseActivity) owner).getDebugInfo() : owner.toString();
					} catch (Exception e) { ; }
					// Example: debug info X and no log text give X>error_dlg:(null).
					MSG = String.format ("%s>error_dlg:%s", MSG, StringUtils.orDefault(reportText, "(null)"));
					// The first Runnable hides the link and shows the spinner; the second restores
					// the link.
					ReportSender.send (reportActivity, MSG, "отчета", 
						false,
						new Runnable () {
							@Override
							public void run () {
								toggleSendLogs (true, sendLogsText, sendLogsProgress);
							}
						},
						new Runnable () {
							@Override
							public void run () {
								toggleSendLogs (false, sendLogsText, sendLogsProgress);
							}
						}
					);
				}
			});
		}
		
		
		// кнопка "закрыть окно"
		ImageButton IB = DialogLayout.findViewById(R.id.globalDialogCaptionBtnClose);
		// Closing through this button goes through resetDialog, so the listener receives -1.
		IB.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetDialog();
			}
		});
		
		// добавить внутрь кнопки
		LinearLayout BtnsLayout = DialogLayout.findViewById(R.id.globalDialogButtonsLayout);
		
		Point DispSize = DisplayUtils.getActivityDisplaySize (activity);
		// Usable width is the shorter screen side minus 25 dp on each side minus the theme's
		// dialog padding. Example: 1080 px, with 25 dp giving 75 px and a padding of 72 px: 1080 -
		// 150 - 72 = 858.
		int eff_width = Math.min (DispSize.x, DispSize.y) - 
			2*ViewUtils.dpToPx (25, activity) // width [25] [dialog] [25] width
			- getAttrPixelSize (activity, R.attr.dialogPreferredPadding);
		
		HashMap<Integer, String> BTNs = currentInfo.getButtons();
		if (BTNs != null) {
			if (BtnsLayout != null && BTNs.size() > 0) {
				
				int btn_width;
				int btn_padding;
				
				btn_padding = ViewUtils.dpToPx (10, activity);
				// Equal share per button; with 3 buttons, 858 / 3 = 286.
				btn_width = eff_width / BTNs.size ();
				
				// все кнопки создаём "все через запятую" - и потом уж разберёмся, как их двигать
				ArrayList<TextView> RecentlyCreated = new ArrayList<TextView>();
				
				int max_TextW = 0;
				// HashMap iteration order, not the order of insertion, decides the left-to-right
				// order of the buttons.
				for (Map.Entry<Integer, String> kndElement : BTNs.entrySet ()) {
					int btnKidAddr = kndElement.getKey        ();
					String _btnName_ = kndElement.getValue      ();

					TextView BTN1 = new TextView (activity);
					Drawable bg_Btn = ResourceUtils.getDrawable (activity, R.drawable.dialog_btn_rounded);
					if (bg_Btn != null) {
						BackgroundUtils.setBackground(BTN1, bg_Btn);
						BTN1.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, captionFontSizePx);
						// The background is copied and mutated before recolouring, so each button
						// gets its own colour without changing the shared resource. The cast
						// requires that dialog_btn_rounded is a GradientDrawable.
						bg_Btn = BTN1.getBackground ().getConstantState ().newDrawable ().mutate ();
						((GradientDrawable) bg_Btn).setColor (
								ConfirmDialog.getButtonColor(btnKidAddr));
						BackgroundUtils.setBackground (BTN1, bg_Btn);
					}
					BTN1.setGravity (android.view.Gravity.CENTER);
					
					// стандартный просторчик для кнопок
					int btnHorizontalPadding = ViewUtils.dpToPx (15, activity);
					int btnVerticalPadding   = ViewUtils.dpToPx (5, activity);

					BTN1.setText (_btnName_);
					BTN1.setTextColor(android.graphics.Color.parseColor("#FFFFFF"));
					BTN1.setIncludeFontPadding(false);
					BTN1.setSingleLine();
					BTN1.setEllipsize(android.text.TextUtils.TruncateAt.END);

					// The button key becomes the view id, and the click handler reads it back as
					// the result.
					BTN1.setId (btnKidAddr);
					BTN1.setPadding (
						btnHorizontalPadding, btnVerticalPadding , 
							btnHorizontalPadding, btnVerticalPadding );
					
					LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					rp.width = btn_width;
					 
					// для начала - сами попробуем нарисовать и посмотреть, что оно на самом деле такое...
					BTN1.setLayoutParams (rp);
					// Tracks the widest natural button width to decide whether the buttons can be
					// narrowed.
					BTN1.measure (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					int measW = BTN1.getMeasuredWidth ();
					if (measW > max_TextW) max_TextW = measW;
					
					BTN1.setOnClickListener (new View.OnClickListener () {
						@Override
						public void onClick (View v) {
							// Fields are cleared before the listener runs, so a later resetDialog
							// finds no dialog and sends no extra -1. The dismissal itself still
							// stops the animations through the dismiss listener.
							if (v instanceof TextView && currentListener != null) {
								BaseActivity.dismissDialog (currentDialog);
								currentDialog = null;
								ConfirmDialog info = currentInfo;
								ConfirmDialogListener listener = currentListener;
								currentInfo = null;
								currentListener = null;
								listener.onResult (info, ((TextView) v).getId());
								
							} else {
								// сброс текущего диалога
								resetDialog ();
							}
						}
					});
					

					BtnsLayout.addView (BTN1);
					
					// заполнить для будущего использования
					RecentlyCreated.add (BTN1);
				
				}
				
				// разместить равномерно
				if (max_TextW < btn_width) {
					// Narrowed width is the harmonic mean of the widest button and the equal
					// share. Example: 200 and 286 give 2·200·286 / 486 = 235. Left space is (858 -
					// 235·3) / 4 = 38.
					int ideal_width_int = max_TextW * 2 * btn_width / (max_TextW + btn_width);
					int ideal_left_space = (eff_width - ideal_width_int * RecentlyCreated.size()) / (RecentlyCreated.size() + 1);
					
					for (int btKidIndex = 0; btKidIndex < RecentlyCreated.size(); btKidIndex++) {
						TextView kidRow = RecentlyCreated.get(btKidIndex);
						LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) kidRow.getLayoutParams();
						rp.width = ideal_width_int;
						// With a space of 38, the first button gets margins 38 and 19, middle
						// buttons 19 and 19, and the last 19 and 38. Every gap between neighbours
						// is therefore 38, and the outer edges are 38 too. This runs only when all
						// buttons fit within their share.
						rp.setMargins(btKidIndex == 0 ? ideal_left_space : ideal_left_space -  ideal_left_space / 2, 0,
								btKidIndex < BTNs.size () - 1 ? ideal_left_space / 2 : ideal_left_space, 0);
						kidRow.setLayoutParams(rp);
					}

				}

			}
		}
		
		// всё что могли сделали
		DialogLayout.postInvalidate();

		// теперь окошко и всё что о нём рассказали
		Dialog D = DialogFactory.createDialog(activity, DialogLayout);

		// избавиться от фона стандартного
		D.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Touching outside does nothing; back cancels a cancelable dialog, which leads to resetDialog and -1.
		D.setCanceledOnTouchOutside (false);
		// Touching outside never closes the dialog. The back key cancels only if DLG allows it,
		// and cancelling leads to resetDialog and -1.
		D.setCancelable (DLG.isCancelable ());
		D.requestWindowFeature (Window.FEATURE_NO_TITLE);
		
		// при отмене - сбросить диалог
		D.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling goes through resetDialog, which dismisses the dialog and reports -1.
				resetDialog();
			}
		});
		// Dismissal happens on every route, including button clicks that skip resetDialog, so the
		// spinner animation is always stopped here.
		D.setOnDismissListener (new DialogInterface.OnDismissListener () {
			@Override
			public void onDismiss (DialogInterface dialog) {
				// отменить все текущие анимации по этому диалогу
				BaseActivity.stopAnimations (pendingTasks, "da.onDismiss dialog");  pendingTasks = null;
			}
		});
		
		// The dialog is stored only after show(). A button clicked before this point would find
		// currentDialog still null.
		D.show();
		// запомнить
		currentDialog = D;
	}
	
	/**
	 * The activity path builds an AlertDialog from the static currentInfo, which must be set
	 * before the activity starts. When it is null, nothing is shown. Its buttons are plain Buttons
	 * that share the width equally, and all clicks go to onClick.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		activeInstance = this;
		
		AlertDialog.Builder MessageBox = new AlertDialog.Builder (this);
		setTitle ("");
		
		if (currentInfo != null) {
			// поехали от инфы по диалогу
			MessageBox.setTitle (currentInfo.caption);
			
			LayoutInflater inflater = BaseActivity.getInflater(this);
			View DialogLayout = inflater.inflate(R.layout.activity_dialog_layout, null);
			MessageBox.setView (DialogLayout);

			LinearLayout PFilket     = (LinearLayout) DialogLayout.findViewById (R.id.globalDialogTopLayout); // верхняя часть
			LinearLayout PFilket_top = (LinearLayout) DialogLayout.findViewById (R.id.globalDialogTopCaptionLayout); // заголовок
			LinearLayout PFilket_mid = (LinearLayout) DialogLayout.findViewById (R.id.globalDialogMiddlePartLayout); // середина
			LinearLayout PFilket_bot = (LinearLayout) DialogLayout.findViewById (R.id.globalDialogBottomLayout); // нижняя часть

			BackgroundUtils.setBackground (PFilket,   (NinePatchDrawable) ResourceUtils.getDrawable (this, R.mipmap.login_top));
			int PFilket_top_padding = ViewUtils.dpToPx (15, this);
			
			BackgroundUtils.setBackground (PFilket_top, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_top_content));
			PFilket_top.setPadding (0, 0, 0, PFilket_top_padding);

			int PFilket_mid_padding = ViewUtils.dpToPx (15, this);

			BackgroundUtils.setBackground (PFilket_mid, (NinePatchDrawable) ResourceUtils.getDrawable (this, R.mipmap.login_bottom_content));
			PFilket_mid.setPadding (PFilket_mid_padding, 0, PFilket_mid_padding, 0);
			
			BackgroundUtils.setBackground (PFilket_bot,  (NinePatchDrawable) ResourceUtils.getDrawable (this, R.mipmap.login_bottom));

			TextView T = DialogLayout.findViewById (R.id.globalDialogMsgText);
			if (T != null) {
				ViewUtils.prepareView (T);
				T.setText (currentInfo.message);
			}

			// кнопка "закрыть окно"
			ImageButton IB = DialogLayout.findViewById (R.id.globalDialogCaptionBtnClose);
			// ImageButton is not a Button, so onClick sends this click to cancelDialog and the
			// listener gets -1.
			IB.setOnClickListener (this);
			

			// добавить внутрь кнопки
			LinearLayout BtnsLayout = DialogLayout.findViewById(R.id.globalDialogButtonsLayout);
			HashMap<Integer, String> BTNs = currentInfo.getButtons();
			if (BTNs != null) {
				if (BtnsLayout != null) {
					
					for (java.util.Map.Entry<Integer, String> _i_entry_ : BTNs.entrySet ()) {
						Integer KEY = _i_entry_.getKey ();
						String  VAL = _i_entry_.getValue ();

						Button BTN = new Button (this);
						// Width 0 with weight 1 gives every button an equal share of the row.
						ViewGroup.LayoutParams rp = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						((LinearLayout.LayoutParams) rp).weight = 1;
						((LinearLayout.LayoutParams) rp).width  = 0;
						BTN.setLayoutParams(rp);
						
						BTN.setText (VAL);
						BTN.setId (KEY);
						BTN.setOnClickListener (this);
						
						BtnsLayout.addView (BTN);
					}
					
				}
			}
			
			Dialog dlg = MessageBox.create();
			currentDialog = dlg;
			
			// Cancelling with back calls onCancel, then cancelDialog, which reports -1 and
			// finishes the activity.
			dlg.setOnCancelListener(this);
			dlg.setCancelable (currentInfo.isCancelable ());
			dlg.show ();
		}
	}
	
	@Override
	public void onCancel (DialogInterface dialog) {
		cancelDialog();
	}
	
	@Override
	protected void onDestroy ()  {
		// Only the dialog is dismissed here; the listener is not notified from this method.
		activeInstance = null;
		BaseActivity.dismissDialog (currentDialog);
		currentDialog = null;
		super.onDestroy ();
	}
	
	@Override
	public void onClick (View view) {
		// A Button click with a listener reports the button's id, which is the key from
		// getButtons, then finishes the activity. Any other view, or no listener, falls back to
		// cancelDialog.
		if (view instanceof android.widget.Button && currentListener != null) {
			currentListener.onResult (currentInfo, ((android.widget.Button) view).getId ());
			if (activeInstance != null) { activeInstance.finish (); activeInstance = null; }
		} else {
			cancelDialog();
		}
	}
	
	/**
	 * true hides the report link and shows the spinner; false does the reverse. Either view may be
	 * null.
	 */
	public static void toggleSendLogs (boolean onOff, TextView logsDlgText, RelativeLayout logsDlgProgressLay) {
		if (logsDlgText != null) logsDlgText.setVisibility (onOff ? View.GONE : View.VISIBLE);
		if (logsDlgProgressLay != null) logsDlgProgressLay.setVisibility (onOff ? View.VISIBLE : View.GONE);
	}
	
}
