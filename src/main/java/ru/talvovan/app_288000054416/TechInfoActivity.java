/*
 * Shows a technical information screen whose five text views are wired up by a TechInfoController.
 * When the controller reports a protected action, a password dialog appears. Its validator returns
 * 0 for null or blank input, 2 when the input equals getTechInfo, and 1 otherwise. The result
 * listener opens FontTestActivity when it receives 0.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import controllers.TechInfoController;

import app.badge.CheckPasswordDialog;

import settings.AppSettings;

import app.text.StringUtils;

public class TechInfoActivity extends BaseActivity implements View.OnClickListener {

  private TechInfoController techInfoController;

  /**
   * The value the dialog input is compared with: the AppSettings key prefix followed by the key
   * suffix.
   */
  public static String getTechInfo() {
    return AppSettings.getKeyPrefix()+AppSettings.getKeySuffix();
  }

  @Override
  public void invalidateActionBar()
  {
    super.invalidateActionBar();
    setActionBarTitle(StringUtils.getString(this,R.string.action_tech_info));
    refreshActionBar();
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tech_info);
    // Lookups run after setContentView, are typed as View, and are passed to bindViews in this
    // order.
    View serverView=(TextView)findViewById(R.id.activityTechInfoServerText);
    View sendLogView=(TextView)findViewById(R.id.activityTechInfoSendLog);
    View sendScreenShotView=(TextView)findViewById(R.id.activityTechInfoSendScreenshot);
    View clearIniView=(TextView)findViewById(R.id.activityTechInfoClearIni);
    View fontView=(TextView)findViewById(R.id.activityTechInfoFontTest);
    techInfoController=new TechInfoController(this,new TechInfoController.ProtectedActionListener() {
      @Override
      public void onProtectedAction() {
        CheckPasswordDialog.showCheckPasswordDialog(TechInfoActivity.this,new CheckPasswordDialog.PasswordValidator() {
          // 0: empty input, 1: wrong password, 2: password accepted
          @Override
          public int validate(String password) {
            // trim makes whitespace-only input count as empty, so "  " returns 0 without any
            // comparison.
            if (password==null || password.trim().length()==0) return (0);
            TechInfoActivity tia=TechInfoActivity.this;
            // Exact, case-sensitive comparison on the untrimmed input, so leading or trailing
            // spaces make a non-blank input return 1.
            boolean isValid=password.equals(getTechInfo());
            return (isValid ? (2) : (1));
          }
        },new CheckPasswordDialog.PasswordResultListener() {
          @Override
          public void onResult(int result) {
            // Only result 0 starts the font test screen; 1 and 2 cause nothing in this listener.
            if (result==0) {
              Intent intent=new Intent(TechInfoActivity.this,FontTestActivity.class);
              BaseActivity.startActivitySafe(TechInfoActivity.this,intent,"tia:font_test");
            }
          }
        });
      }
    });
    techInfoController.bindViews(serverView,sendLogView,sendScreenShotView,clearIniView,fontView);
  }

  @Override
  public String	getDebugInfo()
  {
    return "TechInfoActivity";
  }

}
