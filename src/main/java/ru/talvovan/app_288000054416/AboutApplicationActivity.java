/*
 * Hosts the about-application screen. The activity inflates its layout, hands the views to an
 * AboutScreen controller, and forwards activity results, resume and messages to it. Element
 * selections raised by the controller come back to the activity through postElementAction. Each
 * forwarding method checks the controller for null and logs through Logger.logMissing rather than
 * failing.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.about.AboutScreen;
import app.callbacks.ActivityCallback;
import elements.ElementCodec;
import app.badge.Logger;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.utils.TextViewWithCustomDraw;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Created in onCreate. The null checks below cover callbacks that arrive before it exists.
     */
    private AboutScreen controller;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_application);

        TextViewWithCustomDraw appName = (TextViewWithCustomDraw)findViewById(R.id.aboutAppInfoName);
        ImageView iconImg = (ImageView)findViewById(R.id.aboutAppIcon);
        TextViewWithCustomDraw iconText = (TextViewWithCustomDraw)findViewById(R.id.aboutAppInfoDesc);
        TextViewWithCustomDraw versionText = (TextViewWithCustomDraw)findViewById(R.id.aboutAppInfoVersion);
        ImageView upgradeImg = (ImageView)findViewById(R.id.aboutAppInfoUpgradeImg);
        TextView upgradeText = (TextView)findViewById(R.id.aboutAppInfoUpgradeText);
        LinearLayout upgradeLayout = (LinearLayout)findViewById(R.id.aboutAppInfoUpgradeLayout);
        ImageView playMarketIconImg = (ImageView)findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
        ImageView upgradeFromPlayMarketImg = (ImageView)findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView upgradeFromPlayMarketText = (TextView)findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        LinearLayout upgradeFromPlayMarketLayout = (LinearLayout)findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        ScrollView scrollView = (ScrollView)findViewById(R.id.aboutAppScrollView);
        ImageView techIconImg = (ImageView)findViewById(R.id.aboutAppInfoTechImg);
        LinearLayout techLayout = (LinearLayout)findViewById(R.id.aboutAppInfoTechLayout);
        // The technical-info section is always hidden. findViewById returns null when the layout
        // lacks this id, so the check avoids a crash in that case.
        if(techLayout != null)
            techLayout.setVisibility(View.GONE);
        TextView techText = (TextView)findViewById(R.id.aboutAppInfoTechText);

        // Element selections are passed straight to postElementAction. The AboutScreen.Listener
        // overrides nothing.
        controller = new AboutScreen(this, new ActivityCallback()
        {
            @Override
            public void onElementSelected(ElementCodec element, int resultId)
            {
                postElementAction(element, resultId);
            }
        }, new AboutScreen.Listener()
        {
        });

        // The views must be attached before refresh() so the controller has targets to fill.
        controller.attachViews(appName, iconImg, iconText, versionText, upgradeImg, upgradeText, upgradeLayout, scrollView,
                techIconImg, techText, playMarketIconImg, upgradeFromPlayMarketImg, upgradeFromPlayMarketText, upgradeFromPlayMarketLayout);
        controller.dismiss();
        controller.refresh();
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The base class handles the result first; the controller then gets the same request code,
        // result code and intent.
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null)
            controller.handleActivityResult(requestCode, resultCode, data);
        else
            Logger.logMissing("aboutApplicationRepresentationController", "onActivityResult");
    }

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        // The title is read from a string resource each time the bar is invalidated, then redrawn
        // by refreshActionBar().
        setActionBarTitle(
                StringUtils.getString(this, R.string.action_about_application)
        );
        refreshActionBar();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resume is forwarded only after the base class has resumed.
        if (controller != null)
            controller.onResume();
        else
            Logger.logMissing("aboutApplicationRepresentationController", "onResume");
    }

    @Override
    public String getDebugInfo()
    {
        return "AboutApplicationActivity";
    }

    public static String getScreenName()
    {
        // A fixed identifier, static so it can be read without an instance; getScreenId returns
        // the same value.
        return "about_application";
    }

    // the name the screen is logged under
    public String getScreenId()
    {
        return getScreenName();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class gets the first chance at the message; only messages it leaves unhandled
        // reach the controller. Returning false without a controller marks the message as not
        // handled.
        if (super.handleMessage(msg))
            return true;

        if (controller != null)
            return controller.handleMessage(msg);

        Logger.logMissing("aboutApplicationRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onClick(View v)
    {

    }



}
