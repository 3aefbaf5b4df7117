/*
 * Shows the change history of one forum message in a list view, with ForumChangesController doing
 * the loading, title and message handling. onCreate reads the element from an encoded string and
 * the message ids from the extras or saved state, all defaulting to -1, and passes them to a new
 * controller before attaching the list. saveState writes the same keys back so a recreated screen
 * rebuilds the same controller.
 */
package ru.talvovan.app_288000054416;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import elements.ElementCodec;
import app.core.ElementId;

import app.about.ForumChangesController;

import app.badge.Logger;

import app.badge.BundleUtils;

public class ForumOneMsgChangesActivity extends BaseActivity implements View.OnClickListener {
    private ForumChangesController changesController;
    private int elementNumId = -1;
    private int elementSerId = -1;
    private int msgSerId = -1;
    private int msgNumId = -1;
    /**
     * Always -1 here; it is passed to the controller as is.
     */
    private int spareId = -1;

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle(changesController.getTitle());
        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message Msg) {
        if (super.handleMessage(Msg)) {
            return true;
        }
        if (changesController != null) {
            // Messages the base class did not consume go to the controller; without one they are
            // logged and reported as unhandled.
            return changesController.handleMessage(Msg);
        }
        Logger.logMissing("forumOneMsgChangesRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = getInflater(this).inflate(R.layout.activity_one_forum_msg_changes_history, null);
        setContentView(v);
        ListView msgChangesListView = (ListView) v.findViewById(R.id.forumMsgChangesListView);
        elementNumId = -1;
        elementSerId = -1;
        msgSerId = -1;
        msgNumId = -1;
        spareId = -1;
        Bundle b = extras(savedInstanceState);
        if (b != null) {
            // The decoded element splits into id and kind; saveState encodes them back in the
            // order kind, then id.
            ElementId ElementId = ElementCodec.decode(BundleUtils.getString(b, "bundle_param_element", ""));
            elementNumId = ElementId.id;
            elementSerId = ElementId.kind;
            msgSerId = BundleUtils.getInt(b, "forum_msg_ser_id", -1);
            msgNumId = BundleUtils.getInt(b, "forum_msg_num_id", -1);
        }

        // Built after the ids are read, so a missing bundle yields a controller with all ids at
        // -1.
        changesController = new ForumChangesController(this, elementNumId, elementSerId, msgSerId, msgNumId, spareId);
        changesController.attachListView(msgChangesListView);
    }

    @Override
    public void saveState(Bundle Dst) {
        if (Dst == null) {
            return;
        }
        // Any exception while writing the state is swallowed, so saving never aborts; some keys
        // may then be missing.
        try {
            BundleUtils.putString(Dst, "bundle_param_element", ElementCodec.encode(elementSerId, elementNumId));
            BundleUtils.putInt(Dst, "forum_msg_ser_id", msgSerId);
            BundleUtils.putInt(Dst, "forum_msg_num_id", msgNumId);
        } catch (Exception E) {
        }
    }

    @Override
    public String getTrackingName() {
        // Gives a name such as "ForumOneMsgChangesActivity:element=2:15;msg=3:40", with kind
        // before id and the serial id before the numeric one.
        return String.format("ForumOneMsgChangesActivity:element=%d:%d;msg=%d:%d", elementSerId, elementNumId, msgSerId, msgNumId);
    }
}
