/*
 * Edits the reminder attached to one object, which is addressed by the objectCatID and objectID
 * extras (0 when absent). onCreate binds the caption, time, date, default and text views to a
 * ReminderController. refresh then loads the reminder for that object and shows the delete button
 * only when a reminder exists. Save closes the screen only when the controller reports success,
 * and delete always closes it. A message of type 66 that names the loaded reminder's id reloads
 * the screen.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.badge.BackgroundUtils;
import app.badge.BundleUtils;
import app.badge.ReminderController;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

public class OneReminderActivity extends BaseActivity implements android.view.View.OnClickListener {

  private int objectCatId;
  private int objectId;
  private TextView captionText;
  private TextView timeText;
  private TextView dateText;
  private TextView defaultText;
  private EditText reminderText;
  private ImageButton setTimeButton;
  private ImageButton setDateButton;
  private ImageButton setDefaultButton;
  private Button saveButton;
  private Button deleteButton;
  private ReminderController reminderController;

  @Override
  public void	invalidateActionBar()
  {
    super.invalidateActionBar();
    setActionBarTitle("Напоминание");
    refreshActionBar();
  }

  @Override
  public boolean	handleMessage(Message msg)
  {
    if (super.handleMessage(msg)) return true;
    // A message with what 66 reloads only when arg1 equals the loaded reminder id; for example,
    // arg1 12 reloads only while reminder 12 is shown. The method still returns false afterwards,
    // so the message is not reported as consumed.
    if (msg.what==66) {
      if (msg.arg1==reminderController.getReminderId()) refresh();
    }
    return false;
  }

  private void refresh() {
    // Reloads from the two object ids, redraws the action bar, then shows delete only if a
    // reminder now exists, so an object without a reminder gets no delete button.
    reminderController.load(objectId,objectCatId);
    invalidateActionBar();
    deleteButton.setVisibility(reminderController.hasReminder() ? View.VISIBLE : View.GONE);
  }

  @Override
  public void	onClick(View view)
  {
    boolean exitNow=false;
    switch (view.getId()) {
      case R.id.oneReminderBtnSave:{
        // The screen stays open when save returns false.
        exitNow=reminderController.save();
        break;
      }
      case R.id.oneReminderBtnDelete:{
        reminderController.delete();
        // Delete closes the screen without checking any result.
        exitNow=true;
        break;
      }
    }
    if (exitNow) {
      finish();
    }
  }

  @Override
 	protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    LayoutInflater inflater=getInflater(this);
    View view=inflater.inflate(R.layout.activity_one_reminder,(ViewGroup)null);
    captionText=(TextView)view.findViewById(R.id.oneReminderCaption);
    timeText=(TextView)view.findViewById(R.id.oneReminderTimeText);
    dateText=(TextView)view.findViewById(R.id.oneReminderDateText);
    reminderText=(EditText)view.findViewById(R.id.oneReminderText);
    ViewUtils.applyFont(reminderText);
    saveButton=(Button)view.findViewById(R.id.oneReminderBtnSave);
    deleteButton=(Button)view.findViewById(R.id.oneReminderBtnDelete);
    // The cast requires msg_bg_in to load as a nine-patch, or a ClassCastException is thrown; the
    // drawable becomes the text field's background.
    NinePatchDrawable npd=(NinePatchDrawable)ResourceUtils.getDrawable(this,R.drawable.msg_bg_in);
    BackgroundUtils.setBackground(reminderText,npd);
    setTimeButton=(ImageButton)view.findViewById(R.id.oneReminderSetTimeBtn);
    setTimeButton.setImageDrawable(ResourceUtils.getDrawable(android.R.drawable.ic_menu_recent_history));
    setDateButton=(ImageButton)view.findViewById(R.id.oneReminderSetDateBtn);
    setDateButton.setImageDrawable(ResourceUtils.getDrawable(android.R.drawable.ic_menu_today));
    setDefaultButton=(ImageButton)view.findViewById(R.id.oneReminderSetDefaultBtn);
    setDefaultButton.setImageDrawable(ResourceUtils.getDrawable(android.R.drawable.ic_menu_more));
    defaultText=(TextView)view.findViewById(R.id.oneReminderSetDefault);
    ViewUtils.applyFont(captionText);
    ViewUtils.applyFont(defaultText);
    ViewUtils.applyFont(dateText);
    ViewUtils.applyFont(timeText);
    reminderController=new ReminderController(this);
    reminderController.bindViews(captionText,timeText,setTimeButton,dateText,setDateButton,defaultText,setDefaultButton,reminderText);
    // Both ids default to 0 when there is no intent, and the extras also fall back to 0.
    objectCatId=0;
    objectId=0;
    Intent intent=getIntent();
    if (intent!=null) {
      objectCatId=BundleUtils.getIntExtra(intent,"objectCatID",0);
      objectId=BundleUtils.getIntExtra(intent,"objectID",0);
    }
    saveButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    // refresh runs before setContentView; it works only on views already held in fields from the
    // inflated layout.
    refresh();
    setContentView(view);
  }

  @Override
  public String	getDebugInfo()
  {
    // For example, category 3 and object 42 give "OneReminderActivity>element=3:42".
    return String.format("OneReminderActivity>element=%d:%d",objectCatId,objectId);
 	} 

}
