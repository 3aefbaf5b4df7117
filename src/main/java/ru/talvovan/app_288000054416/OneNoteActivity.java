/*
 * Shows one note, chosen by the integer note_id extra, and hands its behaviour to a NoteEditorView
 * built in onCreate. onCreate inflates the layout, collects its views and passes them to that
 * controller, then loads the note and leaves it read-only. Later lifecycle callbacks, messages and
 * action-bar refreshes go to the same controller, and each logs a miss if the controller was never
 * built. The options menu has a single archive item, which opens NoteArchiveActivity for the same
 * note id.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.callbacks.ActivityCallback;

import app.about.NoteEditorView;

import elements.ElementCodec;

import app.badge.BundleUtils;
import app.badge.ViewUtils;

import app.badge.Logger;

import ru.talvovan.app_288000054416.utils.EditTextWithKeyPrelistener;

public class OneNoteActivity extends BaseActivity implements View.OnClickListener {

  private NoteEditorView noteRepresentationController;
  /**
   * Id of the shown note. onCreate sets it to -1 before reading the extra, so -1 means there was
   * no intent or no note_id extra.
   */
  private int noteId=0;

  /**
   * Builds the string key for a note; for example, id 15 gives "note=15". getContentKey applies it
   * to the current noteId.
   */
  public static String	noteKey(int noteId) {
    return String.format("note=%d",noteId);
  }

  // the key of the note this screen shows
  public String getContentKey() {
    return noteKey(noteId);
  }

  @Override
  public void invalidateActionBar() {
    super.invalidateActionBar();
    // The controller is created in onCreate, so an action-bar refresh that comes earlier only logs
    // the missing controller.
    if (noteRepresentationController!=null) {
      noteRepresentationController.updateActionBar();
    } else {
      Logger.logMissing("noteRepresentationController","invalidateActionBarForActivity");
    }
  }

  @Override
  public void onAppAction(int op) {
    super.onAppAction(op);
  }

  @Override
  public boolean handleMessage(Message message) {
    // The base class gets the first claim on each message. Only unhandled messages reach the note
    // controller, and false is returned when there is no controller.
    if (super.handleMessage(message)) return true;
    if (noteRepresentationController!=null) {
      return noteRepresentationController.handleMessage(message);
    } else {
      Logger.logMissing("noteRepresentationController","handleMessage");
      return false;
    }
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LayoutInflater inflater=getInflater(this);
    final View view=inflater.inflate(R.layout.activity_one_note_view,(ViewGroup)null);
    setContentView(view);
    Intent intent=getIntent();
    // Preset so that a missing intent leaves -1; getIntExtra also falls back to -1 when the extra
    // is absent.
    noteId=-1;
    if (intent!=null) noteId=BundleUtils.getIntExtra(intent,"note_id",-1);
    RelativeLayout textLayout=(RelativeLayout)(view.findViewById(R.id.oneNoteViewTextLayout));
    LinearLayout mainLayout=(LinearLayout)(view.findViewById(R.id.oneNoteActivityMainLayout));
    EditTextWithKeyPrelistener editText=(EditTextWithKeyPrelistener)(view.findViewById(R.id.oneNoteViewText));
    ScrollView textScroll=(ScrollView)(view.findViewById(R.id.oneNoteViewTextScroll));
    LinearLayout flagLayout;
    LinearLayout reminderLayout;
    LinearLayout cancelAlarmLayout;
    ImageView flagImage;
    TextView flagText;
    ImageView flagDropdown;
    ImageView reminderImage;
    TextView reminderText;
    ImageView reminderDropdown;
    ImageView cancelAlarmImage;
    TextView cancelAlarmButton;
    TextView contentTypeText=(TextView)(view.findViewById(R.id.oneNoteContentTypeText));
    // These lookups go through the activity rather than the inflated view, and they resolve
    // because setContentView has already attached that view.
    flagLayout=(LinearLayout)(findViewById(R.id.oneNoteActivityFlagLayout));
    flagImage=(ImageView)(findViewById(R.id.oneNoteActivityFlagImage));
    flagText=(TextView)(findViewById(R.id.oneNoteActivityFlagText));
    flagDropdown=(ImageView)(findViewById(R.id.oneNoteActivityFlagDropdown));
    reminderLayout=(LinearLayout)(findViewById(R.id.oneNoteActivityReminderLayout));
    reminderImage=(ImageView)(findViewById(R.id.oneNoteActivityReminderImage));
    reminderText=(TextView)(findViewById(R.id.oneNoteActivityReminderText));
    reminderDropdown=(ImageView)(findViewById(R.id.oneNoteActivityReminderDropdown));
    cancelAlarmLayout=(LinearLayout)(findViewById(R.id.oneNoteActivityCancelAlarmLay));
    cancelAlarmImage=(ImageView)(findViewById(R.id.oneNoteActivityCancelAlarmImg));
    cancelAlarmButton=(TextView)(findViewById(R.id.oneNoteActivityCancelAlarmBtn));
    // Held as View here and cast back to Spinner when passed to bindViews.
    View flagSpinnerAnchor=(Spinner)(view.findViewById(R.id.activityOneNoteFlagSpinner));
    View alarmSpinnerAnchor=(Spinner)(view.findViewById(R.id.activityOneNoteAlarmSpinner));
    View createdText=view.findViewById(R.id.oneNoteDateCreatedText);
    View modifiedText=view.findViewById(R.id.oneNoteDateModifiedText);
    ViewUtils.applyFont(createdText);
    ViewUtils.applyFont(modifiedText);
    // A selected element is turned into element action 7 for the base class; null selections are
    // ignored.
    noteRepresentationController=new NoteEditorView(this,noteId,new ActivityCallback() {
      @Override
      public void onElementSelected(ElementCodec note,int id) {
        if (note!=null) {
          postElementAction(note,7);
        }
      }
    });
    // Argument order must match the bindViews parameter list; the two spinners come last, alarm
    // before flag.
    noteRepresentationController.bindViews(editText,textScroll,mainLayout,contentTypeText,flagLayout,flagImage,flagText,flagDropdown,reminderLayout,reminderImage,reminderText,reminderDropdown,cancelAlarmLayout,cancelAlarmImage,cancelAlarmButton,textLayout,(Spinner)alarmSpinnerAnchor,(Spinner)flagSpinnerAnchor);
    // The note is loaded first and then switched out of edit mode, so the screen opens read-only.
    noteRepresentationController.reload(true);
    noteRepresentationController.setEditMode(false);
  }

  @Override
  public void addOptionIds(java.util.ArrayList<Integer> ids) {
    ids.add(R.id.action_one_note_archive);
  }

  @Override
  public MenuItemInfo createMenuItem(int optionId) {
    // Only the archive id yields a menu item description; any other id gives null.
    return optionId == R.id.action_one_note_archive ? newMenuItem(optionId, true, false, false, null, null, false, false, false, false) : null;
  }

  @Override
  public boolean isOptionVisible(int optionId) {
    return optionId == R.id.action_one_note_archive;
  }

  @Override
  public String getOptionCaption(int optionId) {
    return optionId == R.id.action_one_note_archive ? getString(R.string.action_one_note_archive) : super.getOptionCaption(optionId);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Passes the note id on under the same note_id key this screen reads, and tags the launch
      // with that id for the safe-start helper.
      case R.id.action_one_note_archive:{
        Intent intent=new Intent(this,NoteArchiveActivity.class);
        BundleUtils.putInt(intent,"note_id",noteId);
        startActivitySafe(this,intent,"ona:note_archive>"+noteId);
        return true;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (noteRepresentationController!=null) {
      // Edits are saved when the screen pauses. onStop calls the same save, so leaving the screen
      // runs it once in each callback.
      noteRepresentationController.saveOnPause();
    } else {
      Logger.logMissing("noteRepresentationController","onPause");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (noteRepresentationController!=null) {
      // Each return to the foreground resets the controller and reloads the note from its id.
      noteRepresentationController.resetAndReload();
    } else {
      Logger.logMissing("noteRepresentationController","onResume");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (noteRepresentationController!=null) {
      noteRepresentationController.saveOnPause();
    } else {
      Logger.logMissing("noteRepresentationController","onStop");
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (noteRepresentationController!=null) {
      // Forwards the new focus flag to the controller's scroll-to-top handling.
      noteRepresentationController.scrollToTop(hasFocus);
    } else {
      Logger.logMissing("noteRepresentationController","onWindowFocusChanged");
    }
  }

  @Override
  public String	getDebugInfo()
  { 
    // Debug label; for example, note 15 gives "OneNoteActivity>noteId=15".
    return String.format("OneNoteActivity>noteId=%d",noteId);
 	} 

}
