/*
 * Picks one of three layouts from the integer extra "font_adjustment_type", looks up that layout's
 * preview views, decrement and increment buttons, value fields and save button, and hands them to
 * a ScreenUtils controller in a single bindViews call. The activity holds no adjustment logic of
 * its own: the action bar title, back handling and start-up are delegated to the controller, which
 * can close the activity through its finish callback. The Android lifecycle sets the order:
 * onCreate builds the controller before onStart starts it. Each delegating method logs a warning
 * and falls back to default behaviour while the controller is still null.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.about.ScreenUtils;

import app.badge.Logger;

import app.badge.BundleUtils;
import app.badge.ViewUtils;

public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Inflated once in onCreate; every findViewById lookup in this class goes through it rather
     * than the activity window.
     */
    private View rootView = null;
    /**
     * Assigned in onCreate and never replaced, so callbacks that can run before that assignment
     * check it for null first.
     */
    private ScreenUtils controller;

    // 1: messages, 2: marks, anything else: contacts
    private int layoutFor(int type)
    {
        // Type 0, which is also the default when the extra is absent, falls through to the
        // contacts layout.
        if (type == 1)
        {
            return R.layout.font_adjustment_messages;
        }
        else if (type == 2)
        {
            return R.layout.font_adjustment_marks;
        }
        else
        {
            return R.layout.font_adjustment_contacts;
        }
    }

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        // The title always comes from the controller; with no controller an empty title is set so
        // the action bar is still refreshed.
        String t;
        if(this.controller!=null)
        {
            t = this.controller.getActionBarTitle();
        } else
        {
            // The tag and message identify which delegating callback ran without a controller.
            Logger.warn("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");
            t = "";
        }
        setActionBarTitle(t);
        refreshActionBar();
    }

    @Override
    public void onBackPressed()
    {
        if(this.controller!=null)
        {
            // The controller gets the first chance at the back press; only when it returns false
            // does the activity finish normally through super.
            if(this.controller.consumeBackPress())
            {
                return;
            }
        } else
        {
            Logger.warn("fontAdjustmentRepresentationController", "onBackPressed");
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Defaults to 0, the contacts variant, when there is no intent or the extra is missing.
        int type = 0;
        Intent intent = getIntent();
        if (intent != null)
        {
            type = BundleUtils.getIntExtra(intent, "font_adjustment_type", 0);
        }

        LayoutInflater layoutInflater = BaseActivity.getInflater(this);
        // Inflated with a null parent, so the layout's root layout parameters are not resolved
        // against any container.
        this.rootView = layoutInflater.inflate(layoutFor(type), null);
        setContentView(this.rootView);

        // The controller is created after setContentView and before any view lookup, and it
        // receives the type so it knows which group of views to expect.
        this.controller = new ScreenUtils(this, type, new ScreenUtils.FinishListener()
        {
            @Override
            public void onFinish()
            {
                // Lets the controller close this screen itself, for example after saving, without
                // holding a reference to the activity's finish method.
                finish();
            }
        });


        // Every view for every layout is declared up front as null so one bindViews call serves
        // all three variants; only the branch matching the type fills its group, and the others
        // reach the controller as null.
        LinearLayout mainView = null;
        TextView userName = null;
        TextView orgName = null;
        TextView groupName = null;
        ImageView groupImg = null;
        Button userNameDec = null;
        Button userNameInc = null;
        EditText userNameValue = null;
        Button orgDec = null;
        Button orgInc = null;
        EditText orgValue = null;
        Button groupDec = null;
        Button groupInc = null;
        EditText groupValue = null;

        LinearLayout mainMessagesView = null;
        TextView messageText = null;
        TextView messageDate = null;
        EditText messageTextValue = null;
        Button messageDateDec = null;
        Button messageDateInc = null;
        EditText messageDateValue = null;
        EditText messageLineSpacingValue = null;

        LinearLayout mainMarksView = null;
        TextView marksText = null;
        EditText marksTextValue = null;
        EditText marksLineSpacingValue = null;

        // shared by the messages and marks layouts
        LinearLayout messageLayout = null;
        Button textSizeDec = null;
        Button textSizeInc = null;
        Button lineSpacingDec = null;
        Button lineSpacingInc = null;
        // shared by all layouts
        Button saveBtn = null;

        if (type == 1)
        {
            // Captions are styled here and then dropped, because only the interactive and preview
            // views are passed on.
            View textSizeTitle = this.rootView.findViewById(R.id.fontAdjustMessagesTextSizeCaption);
            ViewUtils.applyCaptionStyle(textSizeTitle);
            View dataSizeTitle = this.rootView.findViewById(R.id.fontAdjustMessagesDateSizeCaption);
            ViewUtils.applyCaptionStyle(dataSizeTitle);
            View lineSpacingTitle = this.rootView.findViewById(R.id.fontAdjustMessagesLineSpacingCaption);
            ViewUtils.applyCaptionStyle(lineSpacingTitle);

            mainMessagesView = (LinearLayout) this.rootView.findViewById(R.id.fontAdjustMessagesMainLayout);
            messageLayout = (LinearLayout) this.rootView.findViewById(R.id.fontAdjustMessagesMsgLayout);
            messageText = (TextView) this.rootView.findViewById(R.id.fontAdjustMessagesText);
            // Of the previews, only the message text is passed through prepareView, and only in
            // this layout.
            ViewUtils.prepareView(messageText);
            messageDate = (TextView) this.rootView.findViewById(R.id.fontAdjustMessagesDate);
            textSizeDec = (Button) this.rootView.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);
            textSizeInc = (Button) this.rootView.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);
            messageTextValue = (EditText) this.rootView.findViewById(R.id.fontAdjustMessagesTextSizeValue);
            messageDateDec = (Button) this.rootView.findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);
            messageDateInc = (Button) this.rootView.findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);
            messageDateValue = (EditText) this.rootView.findViewById(R.id.fontAdjustMessagesDateSizeValue);
            lineSpacingDec = (Button) this.rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);
            lineSpacingInc = (Button) this.rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
            messageLineSpacingValue = (EditText) this.rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);
            saveBtn = (Button) this.rootView.findViewById(R.id.fontAdjustMessagesSave);
        }
        else if (type == 2)
        {
            View textSizeTitle = this.rootView.findViewById(R.id.marksTextSizeCaptionText);
            ViewUtils.applyCaptionStyle(textSizeTitle);
            View lineSpacingTitle = this.rootView.findViewById(R.id.marksLineSpacingCaptionText);
            ViewUtils.applyCaptionStyle(lineSpacingTitle);

            mainMarksView = (LinearLayout) this.rootView.findViewById(R.id.fontAdjustMarksMainLayout);
            messageLayout = (LinearLayout) this.rootView.findViewById(R.id.fontAdjustMarksMsgLayout);
            marksText = (TextView) this.rootView.findViewById(R.id.fontAdjustMarksText);
            textSizeDec = (Button) this.rootView.findViewById(R.id.fontAdjustMarksTextSizeDecBtn);
            textSizeInc = (Button) this.rootView.findViewById(R.id.fontAdjustMarksTextSizeIncBtn);
            marksTextValue = (EditText) this.rootView.findViewById(R.id.fontAdjustMarksTextSizeValue);
            lineSpacingDec = (Button) this.rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);
            lineSpacingInc = (Button) this.rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);
            marksLineSpacingValue = (EditText) this.rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);
            saveBtn = (Button) this.rootView.findViewById(R.id.fontAdjustMarksSave);
        }
        else if (type == 0)
        {
            View contactGroupSizeTitle = this.rootView.findViewById(R.id.fontAdjustContactGroupSizeCaption);
            ViewUtils.applyCaptionStyle(contactGroupSizeTitle);
            View contactUserSizeTitle = this.rootView.findViewById(R.id.fontAdjustContactUserSizeCaption);
            ViewUtils.applyCaptionStyle(contactUserSizeTitle);
            View contactOrgSizeTitle = this.rootView.findViewById(R.id.fontAdjustContactOrgSizeCaption);
            ViewUtils.applyCaptionStyle(contactOrgSizeTitle);

            mainView = (LinearLayout) this.rootView.findViewById(R.id.fontAdjustContactsMainLayout);
            userName = (TextView) this.rootView.findViewById(R.id.fontAdjustContactUserName);
            orgName = (TextView) this.rootView.findViewById(R.id.fontAdjustContactOrgName);
            groupName = (TextView) this.rootView.findViewById(R.id.fontAdjustContactGroupName);
            groupImg = (ImageView) this.rootView.findViewById(R.id.fontAdjustContactGroupImg);
            userNameDec = (Button) this.rootView.findViewById(R.id.fontAdjustContactUserSizeDecBtn);
            userNameInc = (Button) this.rootView.findViewById(R.id.fontAdjustContactUserSizeIncBtn);
            userNameValue = (EditText) this.rootView.findViewById(R.id.fontAdjustContactUserSizeValue);
            orgDec = (Button) this.rootView.findViewById(R.id.fontAdjustContactOrgSizeDecBtn);
            orgInc = (Button) this.rootView.findViewById(R.id.fontAdjustContactOrgSizeIncBtn);
            orgValue = (EditText) this.rootView.findViewById(R.id.fontAdjustContactOrgSizeValue);
            groupDec = (Button) this.rootView.findViewById(R.id.fontAdjustContactGroupSizeDecBtn);
            groupInc = (Button) this.rootView.findViewById(R.id.fontAdjustContactGroupSizeIncBtn);
            groupValue = (EditText) this.rootView.findViewById(R.id.fontAdjustContactGroupSizeValue);
            saveBtn = (Button) this.rootView.findViewById(R.id.fontAdjustContactSave);
        }

        // Arguments are positional and many share a type, so swapping two Button or EditText
        // arguments compiles but wires the wrong control; the null between saveBtn and
        // userNameValue fills a slot that none of the three layouts uses.
        this.controller.bindViews(
                mainView,
                userName,
                orgName,
                groupName,
                groupImg,
                userNameDec,
                userNameInc,
                orgDec,
                orgInc,
                groupDec,
                groupInc,
                mainMessagesView,
                messageLayout,
                messageText,
                messageDate,
                textSizeDec,
                textSizeInc,
                messageDateDec,
                messageDateInc,
                lineSpacingDec,
                lineSpacingInc,
                mainMarksView,
                marksText,
                saveBtn,
                null,
                userNameValue,
                orgValue,
                groupValue,
                messageTextValue,
                messageDateValue,
                messageLineSpacingValue,
                marksTextValue,
                marksLineSpacingValue

        );
    }

    @Override
    public void onStart()
    {
        // super.onStart runs first so the activity is fully started before the controller begins
        // its work.
        super.onStart();
        if(this.controller!=null)
        {
            // onStart runs again after each onStop, so the controller's start can be called more
            // than once per instance.
            this.controller.start();
        } else
        {
            Logger.warn("fontAdjustmentRepresentationController", "onStart");
        }
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public String getDebugInfo()
    {
        // A fixed label rather than the runtime class name, so a subclass would report the same
        // string.
        return "FontAdjustmentActivity";
    }
}
