/*
 * Turns two integer extras from the launch intent into a channel element. When both are positive,
 * it builds one controller around that element, and the controller owns the form for the rest of
 * the activity's life. The path runs from the intent check, through layout inflation and view
 * lookup, to one long bindViews call. Later, invalidateActionBar inflates a custom header and
 * hands its views to the same controller through bindActionBar. Activity results, permission
 * results and handler messages go on to that controller, and the storage permission request it
 * needs is made through a callback this activity supplies; each forwarding path checks the
 * controller for null first, because a bad intent ends onCreate before the controller is created.
 */
package ru.talvovan.app_288000054416;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.about.AddTalvovanMaterialRepresentationController;
import app.about.ScreenUtils;

import app.badge.BundleUtils;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

import elements.ElementCodec;
import app.elements.ChannelElementFactory;

import app.badge.Logger;

/**
 * Screen for composing a material for the channel element given in the launch intent. The activity
 * only resolves the element, inflates the layout and finds the views. Form state and event
 * handling are left to AddTalvovanMaterialRepresentationController, and activity callbacks are
 * forwarded to it.
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set once near the end of onCreate and never reassigned in this class. It stays null if
     * onCreate finishes early on a missing or non-positive id. It is also null for any callback
     * delivered before onCreate reaches the assignment, which is why each override checks it and
     * logs a warning instead of dereferencing it.
     */
    private AddTalvovanMaterialRepresentationController addTalvovanMaterialRepresentationController;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The base activity handles the result before the controller does. The controller then
        // receives every result whatever its request code, so filtering by code is left to the
        // controller.
        super.onActivityResult(requestCode, resultCode, intent);
        if (addTalvovanMaterialRepresentationController != null) {
            addTalvovanMaterialRepresentationController.handleActivityResult(requestCode, resultCode, intent);
        } else {
            // With no controller the result is dropped after the warning; nothing in this class
            // retries it later.
            Logger.warn("addTalvovanMaterialRepresentationController", "onActivityResult");
        }
    }

    @Override
    public String getDebugInfo() {
        // With a controller this gives "AddTalvovanMaterialActivity>" followed by its debug info.
        // Before onCreate has set the controller it gives "AddTalvovanMaterialActivity>no_info".
        return String.format(
                "AddTalvovanMaterialActivity>%s",
                addTalvovanMaterialRepresentationController != null ? addTalvovanMaterialRepresentationController.getDebugInfo() : "no_info"
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (addTalvovanMaterialRepresentationController != null) {
            // The request code arriving here is whatever the controller passed to the permission
            // callback built in onCreate, so the controller can match its own request to this
            // result. Unlike onActivityResult and handleMessage, this override calls no superclass
            // method before forwarding.
            addTalvovanMaterialRepresentationController.handlePermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.warn("addTalvovanMaterialRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages the base activity consumes never reach the controller. Only when super returns
        // false is the controller asked, and its return value becomes this method's answer.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (addTalvovanMaterialRepresentationController != null) {
            return addTalvovanMaterialRepresentationController.onMessage(msg);
        } else {
            Logger.warn("addTalvovanMaterialRepresentationController", "AddTalvovanMaterialActivity.handleMessage");
            // With no controller to ask, the message is reported as unhandled.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The element comes only from the intent extras and savedInstanceState is not read, so a
        // recreated activity rebuilds the element from the same intent.
        ElementCodec elementToPost = null;
        if (intent != null) {
            // Both extras default to -1 when absent, which fails the positivity check. Example:
            // category 7 with no element extra gives channelToPostElId = -1, the condition is
            // false, elementToPost stays null and the screen closes.
            int channelToPostCatId = BundleUtils.getIntExtra(intent, "ELEMENT_TO_POST_CAT_ID", -1);
            int channelToPostElId = BundleUtils.getIntExtra(intent, "ELEMENT_TO_POST_EL_ID", -1);
            if (channelToPostCatId > 0 && channelToPostElId > 0) {
                // The factory takes the element id first and the category id second, the reverse
                // of the order the extras are read in. Swapping these arguments would still
                // compile but would build the wrong element.
                elementToPost = ChannelElementFactory.create(channelToPostElId, channelToPostCatId);
            }
        }

        // This one check covers both non-positive ids and a null returned by the factory for ids
        // that passed the check.
        if (elementToPost == null) {
            Toast.makeText(this, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            finish();
            // Returning before setContentView means no views exist and the controller is never
            // created, so the field stays null for any callbacks still delivered while the
            // activity finishes.
            return;
        }

        // The layout must be set before the findViewById calls below, since the lookups search
        // this content view.
        setContentView(R.layout.activity_add_talvovan_material);

        // Each lookup is cast to the type bindViews expects. If the layout changes a view's class,
        // the cast throws ClassCastException here rather than later inside the controller.
        final ScrollView activityAddTalvovanMaterialScrollView = (ScrollView) findViewById(R.id.activityAddTalvovanMaterialScrollView);
        final LinearLayout activityAddTalvovanMaterialTotalLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTotalLayout);
        final LinearLayout activityAddTalvovanMaterialTypeLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
        final LinearLayout activityAddTalvovanMaterialTypeCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
        // Only the views wrapped in prepareView are passed through ViewUtils.prepareView.
        // Layouts, the RadioGroup, the spinner and the image views go to bindViews exactly as
        // findViewById returned them.
        final TextView activityAddTalvovanMaterialTypeCaptionTextView = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView));
        final RadioGroup activityAddTalvovanMaterialTypeRadioGroup = (RadioGroup) findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
        // The three type radio buttons are prepared one by one, while their RadioGroup above is
        // passed on unprepared.
        final RadioButton activityAddTalvovanMaterialTypeNews = prepareView((RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeNews));
        final RadioButton activityAddTalvovanMaterialTypePressRelease = prepareView((RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypePressRelease));
        final RadioButton activityAddTalvovanMaterialTypeArticle = prepareView((RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeArticle));
        final LinearLayout activityAddTalvovanMaterialTitleLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
        final LinearLayout activityAddTalvovanMaterialTitleCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
        final TextView activityAddTalvovanMaterialTitleCaptionTextView = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView));
        final LinearLayout activityAddTalvovanMaterialTitleEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
        final EditText activityAddTalvovanMaterialTitleEditText = prepareView((EditText) findViewById(R.id.activityAddTalvovanMaterialTitleEditText));
        final LinearLayout activityAddTalvovanMaterialCustomOptionsTotalLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
        final LinearLayout activityAddTalvovanMaterialCustomOptionsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
        final LinearLayout activityAddTalvovanMaterialCustomOptionsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
        final LinearLayout activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
        final CheckBox activityAddTalvovanMaterialCustomOptionTopCheckBox = prepareView((CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox));
        final TextView activityAddTalvovanMaterialCustomOptionTopHintText = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText));
        final LinearLayout activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
        final CheckBox activityAddTalvovanMaterialCustomOptionVisibilityCheckBox = prepareView((CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox));
        final LinearLayout activityAddTalvovanMaterialAuthorLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
        final LinearLayout activityAddTalvovanMaterialAuthorCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
        final TextView activityAddTalvovanMaterialAuthorCaptionTextView = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView));
        final LinearLayout activityAddTalvovanMaterialAuthorSpinnerOuterLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
        final LinearLayout activityAddTalvovanMaterialAuthorSpinnerInnerLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
        final Spinner activityAddTalvovanMaterialAuthorSpinner = (Spinner) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        final ImageView activityAddTalvovanMaterialAuthorSpinnerImg = (ImageView) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);
        final LinearLayout activityAddTalvovanMaterialMainPhotoLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
        final LinearLayout activityAddTalvovanMaterialMainPhotoCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
        final TextView activityAddTalvovanMaterialMainPhotoCaptionTextView = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView));
        final LinearLayout activityAddTalvovanMaterialMainPhotoBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
        final LinearLayout activityAddTalvovanMaterialAddMainPhotoBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
        // The view id ends in LayoutText while the variable ends in BtnText. The attachments and
        // add buttons use the same pairing, so a search of the layout needs the id name, not the
        // variable name.
        final TextView activityAddTalvovanMaterialAddMainPhotoBtnText = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText));
        final LinearLayout activityAddTalvovanMaterialMainPhotoPreviewLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
        final LinearLayout activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
        final LinearLayout activityAddTalvovanMaterialMainPhotoPreviewImageLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
        // The preview image and its delete icon are plain ImageViews and skip prepareView.
        final ImageView activityAddTalvovanMaterialMainPhotoPreviewImageView = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
        final ImageView activityAddTalvovanMaterialMainPhotoPreviewDeleteImage = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);
        final LinearLayout activityAddTalvovanMaterialMessageLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
        final LinearLayout activityAddTalvovanMaterialMessageCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
        final TextView activityAddTalvovanMaterialMessageCaptionTextView = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView));
        final LinearLayout activityAddTalvovanMaterialMessageEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
        final EditText activityAddTalvovanMaterialMessageEditText = prepareView((EditText) findViewById(R.id.activityAddTalvovanMaterialMessageEditText));
        final LinearLayout activityAddTalvovanMaterialClearTagsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
        final LinearLayout activityAddTalvovanMaterialClearTagsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
        final LinearLayout activityAddTalvovanMaterialClearTagsCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
        final CheckBox activityAddTalvovanMaterialClearTagsCheckBox = prepareView((CheckBox) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox));
        final LinearLayout activityAddTalvovanMaterialSourceLinkLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
        final LinearLayout activityAddTalvovanMaterialSourceLinkCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
        final TextView activityAddTalvovanMaterialSourceLinkCaptionTextView = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView));
        final LinearLayout activityAddTalvovanMaterialSourceLinkEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
        final EditText activityAddTalvovanMaterialSourceLinkEditText = prepareView((EditText) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText));
        final LinearLayout activityAddTalvovanMaterialSourceNameLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
        final LinearLayout activityAddTalvovanMaterialSourceNameCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
        final TextView activityAddTalvovanMaterialSourceNameCaptionTextView = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView));
        final LinearLayout activityAddTalvovanMaterialSourceNameEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
        final EditText activityAddTalvovanMaterialSourceNameEditText = prepareView((EditText) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText));
        final LinearLayout activityAddTalvovanMaterialCloseCommentsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
        final LinearLayout activityAddTalvovanMaterialCloseCommentsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        final LinearLayout activityAddTalvovanMaterialCloseCommentsCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
        final CheckBox activityAddTalvovanMaterialCloseCommentsCheckBox = prepareView((CheckBox) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox));
        final LinearLayout activityAddTalvovanMaterialPostTimeLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
        final LinearLayout activityAddTalvovanMaterialPostTimeCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
        final TextView activityAddTalvovanMaterialPostTimeCaptionTextView = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView));
        final LinearLayout activityAddTalvovanMaterialPostTimeValuesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
        final LinearLayout activityAddTalvovanMaterialPostTimeDateTimeValuesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
        final TextView activityAddTalvovanMaterialPostTimeValuesDateTextView = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView));
        final TextView activityAddTalvovanMaterialPostTimeValuesTimeTextView = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView));
        // Like the other image views, the post time remove icon is left unprepared.
        final ImageView activityAddTalvovanMaterialPostTimeValuesRemoveImageView = (ImageView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
        final LinearLayout activityAddTalvovanMaterialPostTimeHintLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
        final LinearLayout activityAddTalvovanMaterialPostTimeHintCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        final LinearLayout activityAddTalvovanMaterialPostTimeHintValueLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
        final TextView activityAddTalvovanMaterialPostTimeValuesTimeHintText = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText));
        final LinearLayout activityAddTalvovanMaterialAttachmentsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
        final LinearLayout activityAddTalvovanMaterialAttachmentsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
        final TextView activityAddTalvovanMaterialAttachmentsCaptionTextView = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView));
        final LinearLayout activityAddTalvovanMaterialAttachmentsBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
        final LinearLayout activityAddTalvovanMaterialAddAttachmentsBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
        final TextView activityAddTalvovanMaterialAddAttachmentsBtnText = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText));
        final LinearLayout activityAddTalvovanMaterialAttachmentsNamesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);
        final LinearLayout activityAddTalvovanMaterialCreateBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
        final LinearLayout activityAddTalvovanMaterialAddBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
        final TextView activityAddTalvovanMaterialAddBtnText = prepareView((TextView) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText));

        // The controller is built after every view is found but before bindViews. The lambda lets
        // it ask for storage permission without calling ActivityCompat itself: the controller
        // supplies the request code, and the answer comes back through onRequestPermissionsResult
        // above.
        addTalvovanMaterialRepresentationController = new AddTalvovanMaterialRepresentationController(
                this,
                elementToPost,
                permissionRequestId -> ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        permissionRequestId
                )
        );

        // Arguments are positional and many share the LinearLayout or TextView type, so reordering
        // or inserting one compiles cleanly yet hands the controller the wrong view. The order
        // follows the form from top to bottom: type, title, custom options, author, main photo,
        // message, clear tags, source link, source name, close comments, post time, attachments,
        // and the create button.
        addTalvovanMaterialRepresentationController.bindViews(
                activityAddTalvovanMaterialScrollView,
                activityAddTalvovanMaterialTotalLayout,
                activityAddTalvovanMaterialTypeLayout,
                activityAddTalvovanMaterialTypeCaptionLayout,
                activityAddTalvovanMaterialTypeCaptionTextView,
                activityAddTalvovanMaterialTypeRadioGroup,
                activityAddTalvovanMaterialTypeNews,
                activityAddTalvovanMaterialTypePressRelease,
                activityAddTalvovanMaterialTypeArticle,
                activityAddTalvovanMaterialTitleLayout,
                activityAddTalvovanMaterialTitleCaptionLayout,
                activityAddTalvovanMaterialTitleCaptionTextView,
                activityAddTalvovanMaterialTitleEditTextLayout,
                activityAddTalvovanMaterialTitleEditText,
                activityAddTalvovanMaterialCustomOptionsTotalLayout,
                activityAddTalvovanMaterialCustomOptionsCaptionLayout,
                activityAddTalvovanMaterialCustomOptionsLayout,
                activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout,
                activityAddTalvovanMaterialCustomOptionTopCheckBox,
                activityAddTalvovanMaterialCustomOptionTopHintText,
                activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout,
                activityAddTalvovanMaterialCustomOptionVisibilityCheckBox,
                activityAddTalvovanMaterialAuthorLayout,
                activityAddTalvovanMaterialAuthorCaptionLayout,
                activityAddTalvovanMaterialAuthorCaptionTextView,
                activityAddTalvovanMaterialAuthorSpinnerOuterLayout,
                activityAddTalvovanMaterialAuthorSpinnerInnerLayout,
                activityAddTalvovanMaterialAuthorSpinner,
                activityAddTalvovanMaterialAuthorSpinnerImg,
                activityAddTalvovanMaterialMainPhotoLayout,
                activityAddTalvovanMaterialMainPhotoCaptionLayout,
                activityAddTalvovanMaterialMainPhotoCaptionTextView,
                activityAddTalvovanMaterialMainPhotoBtnLayout,
                activityAddTalvovanMaterialAddMainPhotoBtnLayout,
                activityAddTalvovanMaterialAddMainPhotoBtnText,
                activityAddTalvovanMaterialMainPhotoPreviewLayout,
                activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout,
                activityAddTalvovanMaterialMainPhotoPreviewImageLayout,
                activityAddTalvovanMaterialMainPhotoPreviewImageView,
                activityAddTalvovanMaterialMainPhotoPreviewDeleteImage,
                activityAddTalvovanMaterialMessageLayout,
                activityAddTalvovanMaterialMessageCaptionLayout,
                activityAddTalvovanMaterialMessageCaptionTextView,
                activityAddTalvovanMaterialMessageEditTextLayout,
                activityAddTalvovanMaterialMessageEditText,
                activityAddTalvovanMaterialClearTagsLayout,
                activityAddTalvovanMaterialClearTagsCaptionLayout,
                activityAddTalvovanMaterialClearTagsCheckBoxLayout,
                activityAddTalvovanMaterialClearTagsCheckBox,
                activityAddTalvovanMaterialSourceLinkLayout,
                activityAddTalvovanMaterialSourceLinkCaptionLayout,
                activityAddTalvovanMaterialSourceLinkCaptionTextView,
                activityAddTalvovanMaterialSourceLinkEditTextLayout,
                activityAddTalvovanMaterialSourceLinkEditText,
                activityAddTalvovanMaterialSourceNameLayout,
                activityAddTalvovanMaterialSourceNameCaptionLayout,
                activityAddTalvovanMaterialSourceNameCaptionTextView,
                activityAddTalvovanMaterialSourceNameEditTextLayout,
                activityAddTalvovanMaterialSourceNameEditText,
                activityAddTalvovanMaterialCloseCommentsLayout,
                activityAddTalvovanMaterialCloseCommentsCaptionLayout,
                activityAddTalvovanMaterialCloseCommentsCheckBoxLayout,
                activityAddTalvovanMaterialCloseCommentsCheckBox,
                activityAddTalvovanMaterialPostTimeLayout,
                activityAddTalvovanMaterialPostTimeCaptionLayout,
                activityAddTalvovanMaterialPostTimeCaptionTextView,
                activityAddTalvovanMaterialPostTimeValuesLayout,
                activityAddTalvovanMaterialPostTimeDateTimeValuesLayout,
                activityAddTalvovanMaterialPostTimeValuesDateTextView,
                activityAddTalvovanMaterialPostTimeValuesTimeTextView,
                activityAddTalvovanMaterialPostTimeValuesRemoveImageView,
                activityAddTalvovanMaterialPostTimeHintLayout,
                activityAddTalvovanMaterialPostTimeHintCaptionLayout,
                activityAddTalvovanMaterialPostTimeHintValueLayout,
                activityAddTalvovanMaterialPostTimeValuesTimeHintText,
                activityAddTalvovanMaterialAttachmentsLayout,
                activityAddTalvovanMaterialAttachmentsCaptionLayout,
                activityAddTalvovanMaterialAttachmentsCaptionTextView,
                activityAddTalvovanMaterialAttachmentsBtnLayout,
                activityAddTalvovanMaterialAddAttachmentsBtnLayout,
                activityAddTalvovanMaterialAddAttachmentsBtnText,
                activityAddTalvovanMaterialAttachmentsNamesLayout,
                activityAddTalvovanMaterialCreateBtnLayout,
                activityAddTalvovanMaterialAddBtnLayout,
                activityAddTalvovanMaterialAddBtnText
        );
    }

    @Override
    public void invalidateActionBar() {

        // The base implementation runs first, so isActionBarDisabled and the action bar fields
        // read below reflect what it has set up.
        super.invalidateActionBar();

        // When the bar is disabled, the header setup and the customized flag are both skipped, but
        // the controller refresh further down still runs.
        if (!isActionBarDisabled()) {

            // If any of the three containers is null, no header is built and bindActionBar is
            // skipped. Even so, the bar is still marked customized and the controller is still
            // refreshed.
            if (defaultActionBarView != null && customActionBarLayout != null && actionBarContainer != null) {
                defaultActionBarView.setVisibility(View.GONE);
                // Clearing the container first keeps repeated calls from stacking one inflated
                // header on top of another.
                customActionBarLayout.removeAllViews();
                // Inflating with a null parent leaves the view unattached until it is added to
                // customActionBarLayout explicitly further down.
                View v = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout clickable = (LinearLayout) v.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout left = (LinearLayout) v.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout right = (LinearLayout) v.findViewById(R.id.AppBarUserRightLayout);

                ImageButton backButton = (ImageButton) v.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden but still given its drawable, so showing it later
                // would display that icon without further setup.
                backButton.setVisibility(View.GONE);
                backButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));

                ImageView photo = (ImageView) v.findViewById(R.id.AppBarUserPhoto);
                ImageView status = (ImageView) v.findViewById(R.id.AppBarUserStatus);
                ImageView alarmAnimation = (ImageView) v.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView typingAnimation = (ImageView) v.findViewById(R.id.AppBarUserTypingAnimation);
                TextView name = (TextView) v.findViewById(R.id.AppBarUserName);
                // Unlike left and right, name, exStatus and the back button are dereferenced
                // without null checks, so the inflated layout must contain them.
                ViewUtils.prepareView(name, this);
                ViewUtils.setTextSize(name, ScreenUtils.getTitleSize());
                name.setTypeface(name.getTypeface(), Typeface.BOLD);
                name.setOnClickListener(null);

                TextView exStatus = (TextView) v.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.prepareView(exStatus, this);
                ViewUtils.setTextSize(exStatus, ScreenUtils.getSubtitleTextSize());

                // The two paddings are computed separately but from the same 5 dp, so the
                // container gets equal left and right padding and none vertically.
                int paddingPxForHeader = ViewUtils.dpToPx(5.0f, this);
                int paddingPxForHeader2 = ViewUtils.dpToPx(5.0f, this);
                actionBarContainer.setPadding(paddingPxForHeader, 0, paddingPxForHeader2, 0);
                if (left != null) {
                    // если right и left == null, GONE не выставляем
                    left.setOnClickListener(null);
                    left.setVisibility(View.GONE);
                }
                if (right != null) {
                    right.setOnClickListener(null);
                    right.setVisibility(View.GONE);
                }
                customActionBarLayout.addView(v);
                customActionBarLayout.setVisibility(View.VISIBLE);
                customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                // The custom layout reuses the left padding value and gets no right padding, so
                // its content sits offset from the container's left edge.
                customActionBarLayout.setPadding(paddingPxForHeader, 0, 0, 0);

                if (addTalvovanMaterialRepresentationController != null) {
                    // The controller receives the header views here, with null as the first
                    // argument. left and right may themselves be null if the layout lacks them,
                    // and the controller is handed them either way.
                    addTalvovanMaterialRepresentationController.bindActionBar(
                            null,
                            photo, status, alarmAnimation, typingAnimation, clickable, left, right, name, exStatus
                    );
                    // Enabling and refreshing straight after binding lets the controller fill the
                    // fresh header at once.
                    addTalvovanMaterialRepresentationController.setActionBarEnabled(true);
                    addTalvovanMaterialRepresentationController.refresh();
                } else {
                    Logger.warn("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - init");
                }
            }

            // Set whenever the bar is not disabled, even when the container check above failed and
            // nothing was inflated.
            setActionBarCustomized(true);
        }

        if (addTalvovanMaterialRepresentationController != null) {
            // This refresh runs on every call. When the header was just built, the controller is
            // refreshed twice in a row; when the bar is disabled, this is its only refresh.
            addTalvovanMaterialRepresentationController.refresh();
        } else {
            Logger.warn("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - invalidate");
        }

        if (actionBarContainer != null) {
            // Layout and redraw are requested after every change above, including the new padding
            // and the replaced custom view.
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    @Override
    public void onStart() {
        // onStart and onResume only defer to the base activity, and the controller is not told of
        // either.
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Передает найденный view в {@link ViewUtils#prepareView} и возвращает его же.
     */
    private <T extends View> T prepareView(T view) {
        // The generic return type lets each lookup be prepared and assigned in one expression
        // while keeping its cast type; a CheckBox stays a CheckBox. This calls the one-argument
        // ViewUtils.prepareView, while invalidateActionBar uses the form that also takes the
        // activity.
        ViewUtils.prepareView(view);
        return view;
    }
}
