/*
 * Settings screen that inflates its layout, looks up each settings view and hands them all to an
 * AppSettingsFragment controller, which owns the settings behaviour. The activity supplies three
 * listeners whose actions route back to its own methods for opening the about screen, the tech
 * info screen and the start-time dialog. Afterwards it forwards pause, resume, activity results
 * and unhandled messages to the controller. It checks for null each time because the controller is
 * only assigned in onCreate.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.AppSettingsFragment;

import app.badge.ScreenNames;

import app.badge.SessionManager;
import app.badge.Logger;
import app.session.UserSession;

import app.text.StringUtils;

public class ApplicationSettingsActivity extends ru.talvovan.app_288000054416.BaseActivity implements View.OnClickListener
{
  /**
   * Static, so the key can be read without an instance; getPageKey returns the same string for an
   * instance.
   */
  public static String getScreenKey() { return "main:settings"; }
  public String getPageKey() { return getScreenKey(); }

  // settings application
  private AppSettingsFragment representationController;

  @Override
  public void invalidateActionBar() {
    // Base action bar setup runs before the screen-specific title and back navigation are applied.
    super.invalidateActionBar();
    setActionBarTitle(StringUtils.getString(this, R.string.action_application_settings));
    enableBackNavigation();
  }

  // the name the screen is tracked under
  public String getTrackingName() {
    // The tracking name comes from ScreenNames, while getScreenKey returns a literal.
    return ScreenNames.getSettingsName();
  }

  @Override
  public String getDebugInfo() { return  "ApplicationSettingsActivity"; }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The layout has to be set before the findViewById calls below, which would otherwise find
    // nothing and return null.
    setContentView(R.layout.activity_application_settings);

    // Link the layout with the variables
    LinearLayout appSettingTotalLayout = (LinearLayout) findViewById(R.id.appSettingTotalLayout);
    // Each lookup is cast to the widget type bindViews expects; if the layout declares an id with
    // a different widget type, this fails here with a ClassCastException.
    TextView myInformationCaption = (TextView) findViewById(R.id.appSettingsMyInformationCaption);
    TextView appElementSettingsLinkCaption = (TextView) findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
    Spinner startPageSpinner = (Spinner) findViewById(R.id.appSettingsStartPageSpinner);
    TextView appSettingsStartPageCaption = (TextView) findViewById(R.id.appSettingsStartPageCaption);
    LinearLayout appSettingsHomePageTotalLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageTotalLayout);
    CheckBox appSettingsHomePageCheckBox = (CheckBox) findViewById(R.id.appSettingsHomePageCheckBox);
    TextView appSettingsHomePageCaption = (TextView) findViewById(R.id.appSettingsHomePageCaption);
    CheckBox appSettingSilentModeCheckBox = (CheckBox) findViewById(R.id.appSettingSilentModeCheckBox);
    TextView appSettingsSilentModeCaption = (TextView) findViewById(R.id.appSettingsSilentModeCaption);
    TextView appSettingsSilentModeTextAbout = (TextView) findViewById(R.id.appSettingsSilentModeTextAbout);
    TextView appSettingsSilentModeTextBefore = (TextView) findViewById(R.id.appSettingsSilentModeTextBefore);
    TextView appSettingsSilentModeStart = (TextView) findViewById(R.id.appSettingsSilentModeStart);
    TextView appSettingsSilentModeTextBetween = (TextView) findViewById(R.id.appSettingsSilentModeTextBetween);
    TextView appSettingsSilentModeEnd = (TextView) findViewById(R.id.appSettingsSilentModeEnd);
    TextView appSettingsStartTimeText = (TextView) findViewById(R.id.appSettingsStartTimeText);
    Spinner appSettingsStartTimeSpinner = (Spinner) findViewById(R.id.appSettingsStartTimeSpinner);
    ImageView appSettingsStartTimeSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartTimeSpinnerImg);
    LinearLayout appSettingsAccountLayout = (LinearLayout) findViewById(R.id.appSettingsAccountLayout);
    LinearLayout appSettingsTechLayout = (LinearLayout) findViewById(R.id.appSettingsTechLayout);
    ImageView appSettingsAccountImg = (ImageView) findViewById(R.id.appSettingsAccountImg);
    ImageView appSettingsTechImg = (ImageView) findViewById(R.id.appSettingsTechImg);
    ImageView appSettingsAboutImg = (ImageView) findViewById(R.id.appSettingsAboutImg);
    TextView appSettingsAccountText = (TextView) findViewById(R.id.appSettingsAccountText);
    TextView appSettingsTechText = (TextView) findViewById(R.id.appSettingsTechText);
    TextView appSettingsAboutText = (TextView) findViewById(R.id.appSettingsAboutText);
    LinearLayout appSettingsBlackListLayout = (LinearLayout) findViewById(R.id.appSettingsBlackListLayout);
    ImageView appSettingsBlackListImg = (ImageView) findViewById(R.id.appSettingsBlackListImg);
    TextView appSettingsBlackListText = (TextView) findViewById(R.id.appSettingsBlackListText);
    ImageView appSettingsStartPageSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartPageSpinnerImg);
    LinearLayout appSettingsStartPageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsStartPageSpinnerLayout);
    CheckBox appSettingsShowReportDialogCheckBox = (CheckBox) findViewById(R.id.appSettingsShowReportDialogCheckBox);
    TextView appSettingsShowReportDialogText = (TextView) findViewById(R.id.appSettingsShowReportDialogText);
    ScrollView appSettingsScrollView = (ScrollView) findViewById(R.id.appSettingScrollView);
    Spinner appSettingsHomePageSpinner = (Spinner) findViewById(R.id.appSettingsHomePageSpinner);
    ImageView appSettingsHomePageSpinnerImg = (ImageView) findViewById(R.id.appSettingsHomePageSpinnerImg);
    LinearLayout appSettingsHomePageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageSpinnerLayout);
    
    // Create the settings application controller and bind to the views
    representationController = new AppSettingsFragment(this,
                                                       new AppSettingsFragment.AboutListener() {
                                                                                                   // The about action opens AboutApplicationActivity
                                                                                                   // through openAboutApplication.
                                                                                                   @Override
                                                                                                   public void onAction() { openAboutApplication(); }
                                                                                                  },
                                                       new AppSettingsFragment.TechListener() {
                                                                                               // The tech action opens TechInfoActivity through
                                                                                               // openTechInfo.
                                                                                               @Override
                                                                                               public void onAction() { openTechInfo(); }
                                                                                              },
                                                       new AppSettingsFragment.AccountListener() {
                                                                                                  // The account listener's action goes to
                                                                                                  // openStartTimeSettings, which shows the start-time
                                                                                                  // dialog for the current user.
                                                                                                  @Override
                                                                                                  public void onAction() { openStartTimeSettings(); }
                                                                                                 }
                                                      );

    // Views are passed by position, so this order has to match the parameter order of bindViews.
    // Two views of the same type swapped here would still compile but be bound to each other's
    // roles. The black list views are looked up in the middle but passed last.
    representationController.bindViews(appSettingTotalLayout, myInformationCaption, appElementSettingsLinkCaption, startPageSpinner, appSettingsStartPageCaption,
                                       appSettingsHomePageTotalLayout, appSettingsHomePageCheckBox, appSettingsHomePageCaption,
                                       appSettingSilentModeCheckBox, appSettingsSilentModeCaption, appSettingsSilentModeTextAbout,
                                       appSettingsSilentModeTextBefore, appSettingsSilentModeStart, appSettingsSilentModeTextBetween, appSettingsSilentModeEnd,
                                       appSettingsStartTimeText, appSettingsStartTimeSpinner, appSettingsStartTimeSpinnerImg,
                                       appSettingsAccountLayout, appSettingsTechLayout, appSettingsAccountImg, appSettingsTechImg, appSettingsAboutImg,
                                       appSettingsAccountText, appSettingsTechText, appSettingsAboutText, appSettingsStartPageSpinnerImg,
                                       appSettingsStartPageSpinnerLayout, appSettingsShowReportDialogCheckBox, appSettingsShowReportDialogText,
                                       appSettingsScrollView, appSettingsHomePageSpinner, appSettingsHomePageSpinnerImg, appSettingsHomePageSpinnerLayout,
                                       appSettingsBlackListLayout, appSettingsBlackListImg, appSettingsBlackListText);
  }

  public void openAboutApplication()
  {
    Intent applicationSettingsListIntent = new Intent(this, AboutApplicationActivity.class);
    // Both launches in this class go through BaseActivity.startActivitySafe, each with its own tag
    // string.
    BaseActivity.startActivitySafe(this, applicationSettingsListIntent, "asa:about_act");
  }

  public void openStartTimeSettings()
  {
    int infoUserId = UserSession.getCurrentUserId();
    // A user id of 0 or below counts as no current user, so no dialog appears. For id 42 the
    // dialog opens with 42 and the fixed third argument 2.
    if (infoUserId > 0) BaseActivity.showStartTimeDialog(this, infoUserId, 2);
  }

  public void openTechInfo()
  {
    Intent applicationSettingsListIntent = new Intent(this, TechInfoActivity.class);
    BaseActivity.startActivitySafe(this, applicationSettingsListIntent, "asa:tech_info");
  }

  @Override
  public void onPause()
  {
    // The controller is paused before super.onPause, the reverse of onResume, where the base class
    // resumes first. With no controller, only a warning is logged.
    if (representationController != null)
    {
      representationController.onPause();
    } else {
      Logger.warn("applicationSettingsRepresentationController", "onPause");
    }

    super.onPause();
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public void onResume()
  {
    // The base resume runs before the controller resumes; with no controller this step is skipped
    // without a warning, unlike the other forwarded callbacks.
    super.onResume();

    if (representationController != null)
    {
      representationController.onResume();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Results go to the base class first and are then forwarded to the controller whatever the
    // request code, so the controller also receives codes the base class has already handled.
    super.onActivityResult(requestCode, resultCode, data);

    if (representationController != null)
    {
      representationController.handleActivityResult(requestCode, resultCode, data);
    } else {
      Logger.warn("applicationSettingsRepresentationController", "onActivityResult");
    }
  }

  @Override
  public void onClick(View view)
  {
  }

  @Override
  public boolean handleMessage(Message message)
  {
    // The base class gets the first chance, and a message it consumes never reaches the
    // controller. Otherwise the controller's return value is used. With no controller the message
    // is reported as unhandled by returning false.
    if (super.handleMessage(message))
    {
      return true;
    } else {
      if (representationController != null)
      {
        return representationController.handleMessage(message);
      } else {
        Logger.warn("applicationSettingsRepresentationController", "handleMessage");
      }
    }

    return false;
  }
}
