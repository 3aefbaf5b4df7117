/*
 * Shows, edits or creates one forum message by handing all the work to ForumMessageController.
 * onCreate inflates the layout, prepares the text views and reads from the intent the action type,
 * the encoded element and, for actions 1 and 2, the message's server and ordinal ids. It builds
 * the controller with these values and a callback that finishes the screen, then binds the views
 * to it. The action bar title and the messages the base class leaves both come from the
 * controller. saveState writes the action type back, and the ids only when they are positive,
 * under the same keys the intent uses.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import controllers.ForumMessageController;

import app.badge.BundleUtils;
import app.badge.ViewUtils;

import elements.ElementCodec;
import app.core.ElementId;

import app.badge.Logger;

import ru.talvovan.app_288000054416.utils.FlowLayout;

/**
 *  Просмотр/редактирование/создание сообщения на форуме
 */
public class OneForumMessageActivity extends BaseActivity {

    /**
     * Параметры конструктора (из Intent).
     **/
    private int actionType;								// тип действия с сообщением
    /**
     * Set to -2 in onCreate until the intent is read; saveState stores the element only when both
     * the id and the kind are positive.
     */
    private int elementId;									// ИД элемента
    private int elementType;								// код вида элемента

    /**
     * Временные параметры сообщения, передаются контроллеру (0 - если неизвестно).
     **/
    private int tempModSerId;								// серверный идентификатор сообщения
    private int tempModNumId;								// порядковый идентификатор сообщения
    /**
     * These four, like tempModKind, are set only to 0 in onCreate and passed to the controller as
     * 0.
     */
    private int tempModBits;
    private int tempModFlags;
    private int tempModCount;
    private int tempModKind;

    /**
     * Контроллер для экрана одного сообщения на форуме
     **/
    private ForumMessageController representationController;

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The title stays empty when no controller exists.
        String actionBarTitle = "";

        if (representationController != null) {
            actionBarTitle = representationController.title();
        } else {
            Logger.warn("forumMessageRepresentationController", "invalidateActionBarForActivity");
        }
        setActionBarTitle(actionBarTitle);
        refreshActionBar();

    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; the rest go to the controller when it exists.
        boolean bHandled = super.handleMessage(msg);
        if (bHandled) {
            return true;
        }

        if (representationController != null) {
            return representationController.handle(msg);
        } else {
            Logger.warn("forumMessageRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = getInflater(this).inflate(R.layout.activity_one_forum_message, null);

        setContentView(rootView);

        CheckBox importantCheckBox = (CheckBox) rootView.findViewById(R.id.oneForumMessageImportantCheckBox);
        TextView messageTitle = (TextView) rootView.findViewById(R.id.oneForumMessageCaption);

        EditText subject = (EditText) rootView.findViewById(R.id.oneForumMessageSubjectValue);
        EditText text = (EditText) rootView.findViewById(R.id.oneForumMessageText);

        ScrollView attachmentScrollView = (ScrollView)rootView.findViewById(R.id.oneForumMessageAttachmentsScrollView);
        FlowLayout attachmentLayout = (FlowLayout)rootView.findViewById(R.id.oneForumMessageAttachmentsPanel);

        TextView sendButton = (TextView) rootView.findViewById(R.id.oneForumMessageSaveBtnTxt);

        // Only these five views go through prepareView; the scroll view and the attachment panel
        // are passed on as they are.
        ViewUtils.prepareView(importantCheckBox);
        ViewUtils.prepareView(messageTitle);
        ViewUtils.prepareView(subject);
        ViewUtils.prepareView(text);
        ViewUtils.prepareView(sendButton);

        // Defaults used when there is no intent: action -1, element id -2, kind -1, and all
        // message values 0.
        actionType = -1;
        elementId = -2;
        elementType = -1;

        tempModSerId = 0;
        tempModNumId = 0;
        tempModBits = 0;
        tempModFlags = 0;
        tempModCount = 0;
        tempModKind = 0;

        Intent intent = getIntent();
        if (intent != null) {
            actionType = BundleUtils.getIntExtra(intent, "forum_action_type", -1);

            // The element arrives as one string extra and is decoded into its id and kind.
            ElementId element = ElementCodec.decode(BundleUtils.getStringExtra(intent, "bundle_param_element", ""));
            elementId = element.id;
            elementType = element.kind;

            // для действий 1 и 2 получаем идентификаторы сообщения
            if (actionType == 1 || actionType == 2) {
                // For any other action type both ids stay 0, the "unknown" value passed to the
                // controller.
                tempModSerId = BundleUtils.getIntExtra(intent, "forum_msg_ser_id", 0);
                tempModNumId = BundleUtils.getIntExtra(intent, "forum_msg_num_id", 0);
            }

        }

        // The controller receives the finish callback and every value at construction; bindViews
        // must follow so it has views to fill.
        representationController = new ForumMessageController(this,
                new ForumMessageController.Callback() {
                    @Override
                    public void onFinish() {
                        finish();
                    }
                }, actionType, elementId, elementType, tempModSerId, tempModNumId, tempModBits, tempModFlags, tempModCount, tempModKind
        );

        representationController.bindViews(importantCheckBox, messageTitle, subject, text, attachmentScrollView, attachmentLayout, sendButton);
    }

    @Override
    public void saveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        try {
            BundleUtils.putInt(bundle, "forum_action_type", actionType);
            // A non-positive id or kind is not written, so a restored screen gets no element
            // extra.
            if (elementId > 0 && elementType > 0) {
                BundleUtils.putString(bundle, "bundle_param_element", ElementCodec.encode(elementType, elementId));
            }
            // Zero message ids are not written, and 0 is the default when they are read back.
            if (tempModSerId > 0) {
                BundleUtils.putInt(bundle, "forum_msg_ser_id", tempModSerId);
            }
            if (tempModNumId > 0) {
                BundleUtils.putInt(bundle, "forum_msg_num_id", tempModNumId);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public String getDebugInfo() {
        // The element is printed as kind:id, followed by the action and both message ids.
        return String.format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d",
                elementType, elementId, actionType, tempModSerId, tempModNumId);
    }
}
