/*
 * Screen listing marks. onCreate reads a reminder flag from the launching intent, looks up the
 * list, empty-state, filter, search and preloader views, hides the plain search button and hands
 * everything to an AttentionOnFragment controller. Selecting an item in the controller calls back
 * into openElement with that item's id and type. Start, stop, pause, resume, new intents and
 * activity results are forwarded to the controller after the base class handles them. Active-state
 * changes and messages the base class leaves unhandled are passed on too.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import about.AttentionOnFragment;

import app.badge.BundleUtils;

import elements.ElementCodec;

import app.callbacks.ActivityCallback;

import app.badge.SessionManager;
import app.badge.Logger;

import app.text.StringUtils;

public class AttentionOnActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Static, so the key is available without an instance; getScreenId returns the same value.
     */
    public static String getMarksScreenKey() {
        return "all_marks";
    }
    @Override
    public String getScreenId() {
        return getMarksScreenKey();
    }

  // other user marks and new marks
  private AttentionOnFragment representationController;

  @Override
  public void invalidateActionBar() {
    super.invalidateActionBar();
    setActionBarTitle(StringUtils.getString(this, R.string.action_attention_on_name));
    enableBackNavigation();
  }

  @Override
  public int getLayoutMode() {
      return 3;
  }

  @Override
  public void onActiveChanged(boolean active) {
    // A change in the active state that arrives before onCreate has created the controller is
    // dropped without a warning.
    if (representationController != null) {
      representationController.onActiveChanged(active);
    }
  }

  @Override
  public String getTrackingName() { return  "AttentionOnActivity"; }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The content view is set before the intent is read and the views are looked up, so the
    // findViewById calls below can resolve.
    setContentView(R.layout.other_user_marks_fragment_layout);

    // Read the reminder flag from the intent
    boolean tryOpenReminder = false;
    Intent intent = this.getIntent();
    // Falls back to false both when there is no intent and when the extra is missing, so a plain
    // launch without "marks_try_open_reminder" yields false.
    if (intent != null) {
        tryOpenReminder = BundleUtils.getBooleanExtra(intent, "marks_try_open_reminder", false);
    }

    // Link the layout with the variables
    LinearLayout otherUserMarksBaseLayout = (LinearLayout) findViewById(R.id.otherUserMarksBaseLayout);
    LinearLayout otherUserMarksListViewLayout = (LinearLayout) findViewById(R.id.otherUserMarksListViewLayout);
    ListView otherUserMarksListView = (ListView) findViewById(R.id.otherUserMarksListView);
    ScrollView otherUserMarksNoMarksScrollView = (ScrollView) findViewById(R.id.otherUserMarksNoMarksScrollView);
    LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksReminderLayout);
    TextView otherUserMarksNoMarksReminderMessage = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderMessage);
    TextView otherUserMarksNoMarksReminderButtonHide = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
    TextView otherUserMarksNoMarksCaptionText = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionText);
    TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
    LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
    LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksTotalLayout);
    LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
    LinearLayout otherUserMarksFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksFilterLayout);
    ImageView otherUserMarksAddMarkImg = (ImageView) findViewById(R.id.otherUserMarksAddMarkImg);
    LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) findViewById(R.id.otherUserMarksSendMarkPanel);

    LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksColorFilterLayout);
    Spinner otherUserMarksColorFilter = (Spinner) findViewById(R.id.otherUserMarksColorFilter);
    ImageView otherUserMarksColorFilterImage = (ImageView) findViewById(R.id.otherUserMarksColorFilterImage);

    LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksReminderFilterLayout);
    Spinner otherUserMarksReminderFilter = (Spinner) findViewById(R.id.otherUserMarksReminderFilter);
    ImageView otherUserMarksReminderFilterImage = (ImageView) findViewById(R.id.otherUserMarksReminderFilterImage);

    LinearLayout otherUserMarksSearchLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchLayout);
    LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchNavigationLayout);
    LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) findViewById(R.id.otherUserMarksSearchCloseLay);
    ImageView otherUserMarksSearchClose = (ImageView) findViewById(R.id.otherUserMarksSearchClose);
    LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchEditLayout);
    EditText otherUserMarksSearchText = (EditText) findViewById(R.id.otherUserMarksSearchText);
    ImageView otherUserMarksSearchBtn = (ImageView) findViewById(R.id.otherUserMarksSearchBtn);
    ImageView otherUserMarksSearchProgress = (ImageView) findViewById(R.id.otherUserMarksSearchProgress);
    ImageView otherUserMarksSearchBtnDefault = (ImageView) findViewById(R.id.otherUserMarksSearchBtnDefault);
    LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) findViewById(R.id.otherUserMarksSearchBtnLay);
    ImageView otherUserMarksSearchBtnFromFilters = (ImageView) findViewById(R.id.otherUserMarksSearchBtnFromFilters);


    ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
    ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
    TextView otherUserMarksSearchNavigationText = (TextView) findViewById(R.id.otherUserMarksSearchNavigationText);

    LinearLayout preloaderLayout = (LinearLayout) findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
    ImageView preloaderImageView = (ImageView) findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

    // The search button is hidden up front when the layout has it, and it is still passed to
    // bindViews below. If the lookup returns null, the hide is skipped and null is passed.
    if (otherUserMarksSearchBtn != null) {
        otherUserMarksSearchBtn.setVisibility(View.GONE);
    }

    // Create the marks controller and bind to the views
    representationController = new AttentionOnFragment(this,
                                                       new ActivityCallback() {
                                                         // Only the element's id and type reach openElement;
                                                         // the list position dataItemPos is not used.
                                                         @Override
                                                         public void onElementSelected(ElementCodec dataItem, int dataItemPos) { openElement(AttentionOnActivity.this, dataItem.getId(), dataItem.getType()); }
                                                       },
                                                       tryOpenReminder
                                                      );
    
    // Arguments are positional and must follow the bindViews parameter order. The null after
    // otherUserMarksAddMarkImg fills a view slot this screen does not provide. tryOpenReminder
    // goes to the constructor, not to this call.
    representationController.bindViews(otherUserMarksBaseLayout, otherUserMarksListViewLayout, otherUserMarksListView, otherUserMarksNoMarksScrollView,
                                       otherUserMarksNoMarksReminderLayout, otherUserMarksNoMarksReminderMessage, otherUserMarksNoMarksReminderButtonHide,
                                       otherUserMarksNoMarksCaptionText, otherUserMarksNoMarksCaptionTextInvisible,
                                       otherUserMarksNoMarksAddMarkLayout, otherUserMarksNoMarksTotalLayout, otherUserMarksNoMarksDummyBottomLayout,
                                       otherUserMarksFilterLayout, otherUserMarksAddMarkImg, null, otherUserMarksSendMarkPanel,
                                       otherUserMarksSearchLayout, otherUserMarksSearchNavigationLayout, otherUserMarksSearchCloseLay,
                                       otherUserMarksSearchClose, otherUserMarksSearchEditLayout, otherUserMarksSearchText, otherUserMarksSearchBtn, otherUserMarksSearchProgress,
                                       otherUserMarksSearchBtnDefault, otherUserMarksSearchNavigationPrevBtn, otherUserMarksSearchNavigationNextBtn, otherUserMarksSearchNavigationText,
                                       otherUserMarksColorFilterLayout, otherUserMarksColorFilter, otherUserMarksColorFilterImage, otherUserMarksSearchBtnLay, otherUserMarksSearchBtnFromFilters,
                                       otherUserMarksReminderFilterLayout, otherUserMarksReminderFilter, otherUserMarksReminderFilterImage, preloaderLayout, preloaderImageView);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    // Activity.getIntent still returns the launching intent after super.onNewIntent, so the
    // reminder flag read in onCreate is not read again. The controller gets the new intent
    // directly instead.
    super.onNewIntent(intent);

    if (representationController != null)
    {
      representationController.handleNewIntent(intent);
    } else {
      Logger.warn("attentionOnRepresentationController", "onNewIntent");
    }
  }

  @Override
  public void onPause()
  {
    // Here the base class pauses before the controller, the same base-first order used by every
    // forwarding callback in this class.
    super.onPause();

    if (representationController != null)
    {
      representationController.onPause();
    } else {
      Logger.warn("attentionOnRepresentationController", "onPause");
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Start and stop follow one pattern: base class first, then the controller. With no
    // controller, a warning names the callback.
    if (representationController != null)
    {
      representationController.onStart();
    } else {
      Logger.warn("attentionOnRepresentationController", "onStart");
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();

    if (representationController != null)
    {
      representationController.onStop();
    } else {
      Logger.warn("attentionOnRepresentationController", "onStop");
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    if (representationController != null)
    {
      representationController.onResume();
    } else {
      Logger.warn("attentionOnRepresentationController", "onResume");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Results go to the base class first and are then forwarded for every request code, so the
    // controller also sees results the base class has handled.
    super.onActivityResult(requestCode, resultCode, data);

    if (representationController != null)
    {
      representationController.handleActivityResult(requestCode, resultCode, data);
    } else {
      Logger.warn("attentionOnRepresentationController", "onActivityResult");
    }
  }
  
  @Override
  public void onClick(View view)
  {
  }

  @Override
  public boolean handleMessage(Message message)
  {
    // The base class is asked first; if it consumes the message the controller is not asked. With
    // no controller, the result is false after a warning.
    if (super.handleMessage(message))
    {
      return true;
    } else {
      if (representationController != null)
      {
        return representationController.handleMessage(message);
      } else {
        Logger.warn("attentionOnRepresentationController", "handleMessage");
      }
    }

    return false;
  }
}
