package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.contacts.BaseFragment;
import app.contacts.FilesListFragment;
import app.contacts.ForumFragment;
import app.contacts.OtherUserInfoFragment;
import app.contacts.OtherUserMarksFragment2;
import app.contacts.OtherUserPublicFilesFragment;

import app.elements.ChannelElementFactory;
import elements.Element;
import elements.ElementCodec;
import app.core.ElementId;
import app.session.ElementState;

import com.google.android.gms.location.LocationRequest;
import com.google.android.material.tabs.TabLayout;

import app.about.ElementTabsController;
import app.about.ScreenUtils;

import app.adapters.MarksRoute;

import app.channels.ReadTrackingSettings;
import forums.ForumPinning;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.badge.BundleUtils;
import app.badge.FeatureFlags;
import app.badge.MenuEntry;
import app.badge.PermissionUtils;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

import app.core.NumberUtils;
import app.badge.Logger;
import app.session.UserSession;

import ru.talvovan.app_288000054416.utils.VerticalViewPager;

/**
 * Shows another user's element as tabs (messages, feed, public files, marks, info) driven by an
 * ElementTabsController. It finishes during onCreate when the user element cannot be loaded, so
 * most methods have to cope with a null controller.
 */
public class OtherUserActivity
extends BaseActivity
implements View.OnClickListener {
    /**
     * -1 until arguments are read or when none are given, and 0 when the element key is not of
     * type 2. loadUser treats both as no user.
     */
    public int userId;
    public ElementTabsController representationController;
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    private com.google.android.gms.location.SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private com.google.android.gms.location.LocationSettingsRequest locationSettingsRequest;
    private Element user;
    FragmentManager fragmentManager;
    private boolean goBackToMessages = false;
    private boolean goBackToForums = false;
    private boolean fromDefault = false;
    private boolean goBackByDefaultOnly = false;
    private String onePagerHistory = "";
    private ViewPager2 pager = null;
    private Location lastLocation = null;
    private boolean locationRequestActive = false;

    public OtherUserActivity() {
        this.user = null;
        this.fragmentManager = null;
    }

    /**
     * Only positive ids are looked up, in the factory for element type 2.
     */
    private void loadUser() {
        Element loaded;
        if(this.userId <= 0) {
            loaded = null;
        }
        else {
            loaded = (Element) ChannelElementFactory.create(this.userId, 2);
        }
        this.user = loaded;
    }

    private boolean getBooleanArg(Bundle bundle, String key) {
        boolean value = false;

        if(bundle != null) {
            value = BundleUtils.getBoolean(bundle, key, false);
        }
        return value;
    }

    /**
     * A missing bundle or key reads as -1. The boolean and string helpers default to false and an
     * empty string.
     */
    private int getIntArg(Bundle bundle, String key) {
        int value = -1;
        if(bundle != null) {
            value = BundleUtils.getInt(bundle, key, -1);
        }
        return value;
    }

    private String getStringArg(Bundle bundle, String key) {
        String string = "";
        if(bundle != null) {
            string = BundleUtils.getString(bundle, key, "");
        }
        return string;
    }

    /**
     * The messages (FilesListFragment) and forum tabs always consume back. Any other tab leaves it
     * to the caller.
     */
    @Override
    public boolean handleBackInFragment() {
        Fragment fragment = this.getCurrentFragment();
        if(fragment != null) {
            if(fragment instanceof FilesListFragment) {
                ((FilesListFragment)fragment).onBackRequested();
                return true;
            }

            if(fragment instanceof ForumFragment) {
                ((ForumFragment)fragment).onBackRequested();
                return true;
            }
        }

        return false;
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The custom bar is inflated only once. setActionBarReady(true) runs even when one of the
        // base views is null, so a skipped build is not retried. The refresh below runs on every
        // call, so the first build refreshes twice.
        if(!this.isActionBarDisabled()) {
            if (this.defaultActionBarView != null && this.customActionBarLayout != null && this.actionBarContainer != null) {
                this.defaultActionBarView.setVisibility(View.GONE);
                this.customActionBarLayout.removeAllViews();
                View actionBar = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout clickableLayout = actionBar.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout = actionBar.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout = actionBar.findViewById(R.id.AppBarUserRightLayout);
                ImageButton backButton = actionBar.findViewById(R.id.AppBarBackBtn);
                backButton.setVisibility(View.GONE);
                backButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
                ImageView photoView = actionBar.findViewById(R.id.AppBarUserPhoto);
                ImageView statusView = actionBar.findViewById(R.id.AppBarUserStatus);
                ImageView draftView = actionBar.findViewById(R.id.AppBarUserDraftImg);
                ImageView alarmView = actionBar.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView typingView = actionBar.findViewById(R.id.AppBarUserTypingAnimation);
                TextView textView = actionBar.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(textView, this);
                int nameTextSize = ScreenUtils.getTitleSize();
                ViewUtils.setTextSize(textView, nameTextSize);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setOnClickListener(this.representationController);

                TextView exStatusView = actionBar.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(exStatusView, this);
                ViewUtils.setTextSize(exStatusView, ScreenUtils.getSubtitleTextSize());
                int paddingLeft = ViewUtils.dpToPx(5.0F, this);
                int paddingRight = ViewUtils.dpToPx(5.0F, this);

                this.actionBarContainer.setPadding(paddingLeft, 0, paddingRight, 0);
                if (clickableLayout != null) {
                    clickableLayout.setOnClickListener(this.representationController);
                }

                if (leftLayout != null) {
                    leftLayout.setOnClickListener(this.representationController);
                }

                if (rightLayout != null) {
                    rightLayout.setOnClickListener(this.representationController);
                }

                this.customActionBarLayout.addView(actionBar);
                this.customActionBarLayout.setVisibility(View.VISIBLE);
                this.customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                this.customActionBarLayout.setPadding(paddingLeft, 0, 0, 0);
                if (this.representationController != null) {
                    // Header views reach the controller before setReady and refresh, so the first
                    // refresh can fill them.
                    this.representationController.setHeaderViews(null, photoView, statusView, draftView, alarmView, typingView, clickableLayout, leftLayout, rightLayout, textView, exStatusView);
                    this.representationController.setReady(true);
                    this.representationController.refresh();
                } else {
                    Logger.logMissing("userRepresentationController", "user.invalidateActionBarForActivity - init");
                }
            }

            this.setActionBarCustomized(true);
        }

        if(this.representationController != null) {
            this.representationController.refresh();
        }
        else {
            Logger.logMissing("userRepresentationController", "user.invalidateActionBarForActivity - invalidate");
        }

        if(this.customActionBarLayout != null) {
            this.customActionBarLayout.requestLayout();
            this.customActionBarLayout.invalidate();
        }

    }

    @Override
    public String getCurrentObjectLink() {
        String link;
        if(this.representationController != null) {
            link = this.representationController.getScreenName();
        }
        else {
            Logger.logMissing("userRepresentationController", "user.getCurrentObjectLink");
            link = "";
        }
        return link;
    }

    
    public ElementCodec getActiveElement() {
        return null;
    }

    /**
     * Returns 3 while the marks tab is current; otherwise the base class decides.
     */
    @Override
    public int getGlobalSearchType() {
        if (this.representationController != null) {
            if (this.isMarksFragment()) {
                return 3;
            }
        } else {
            Logger.logMissing("userRepresentationController", "user.getGlobalSearchType");
        }

        return super.getGlobalSearchType();
    }

    @Override
    public String getFragmentTitle(ElementId elementId) {
        Fragment fragment = this.getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof FilesListFragment) {
                return ((FilesListFragment)fragment).getTitleFor(elementId);
            }

            if (fragment instanceof ForumFragment) {
                return ((ForumFragment)fragment).getTitleFor(elementId);
            }
        }

        return null;
    }

    /**
     * Only the forum tab can report unread items, counted through ForumPinning. Every other tab,
     * and a forum with no element, gives false.
     */
    public boolean hasUnreadItems() {
        boolean hasUnread = false;
        Fragment fragment = this.getCurrentFragment();
        if (fragment != null && fragment instanceof ForumFragment) {
            ElementCodec forumElement = ((ForumFragment)fragment).getForumElement();
            if (forumElement != null) {
                hasUnread = 0 < ForumPinning.getUnreadCount(forumElement, true);
            } else {
                hasUnread = false;
            }
        }

        return hasUnread;
    }

    public boolean isForumFragment() {
        Fragment fragment = this.getCurrentFragment();
        boolean result;
        if (fragment != null) {
            result = fragment instanceof ForumFragment;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int getUnreadTabCount() {
        // Only while the messages tab (a FilesListFragment) is current, this user's unread
        // messages are taken off the inherited total. Example: total 10 with 3 from this user
        // gives 7. The result never drops below 0.
        int count = super.getUnreadTabCount();
        if(this.isMessagesFragment() && this.user != null && Element.unreadMessageCounts != null) {
            int unread = NumberUtils.orDefault((Element.unreadMessageCounts.get(this.user)), 0);
            if(unread > 0) {
                count = count - unread;
            }

            if(count < 0) {
                count = 0;
            }
        }

        return count;
    }

    public boolean isInfoFragment() {
        Fragment fragment = this.getCurrentFragment();
        boolean result;
        if (fragment != null) {
            result = fragment instanceof OtherUserInfoFragment;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int getUnreadChatCount() {
        // Same condition as the tab count, but a single chat is removed however many messages it
        // holds. Example: base 4 with 3 unread from this user gives 3, floored at 0.
        int count = super.getUnreadChatCount();
        if (this.isMessagesFragment()) {
            if (this.user != null && Element.unreadMessageCounts != null) {
                int unread = NumberUtils.orDefault((Element.unreadMessageCounts.get(this.user)), 0);
                if (unread > 0) {
                    --count;
                }

                if (count < 0) {
                    count = 0;
                }
            }
        }

        return count;
    }

    public boolean isMarksFragment() {
        Fragment fragment = this.getCurrentFragment();
        boolean result;
        if (fragment != null) {
            result = fragment instanceof OtherUserMarksFragment2;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int getUnreadMarksCount() {
        // Applies while the forum tab is current and reads ForumPinning.unreadCounts. It takes off
        // one when this user has any unread entries, and floors at 0.
        int count = super.getUnreadMarksCount();
        if (this.isForumFragment() && this.user != null && ForumPinning.unreadCounts != null) {
            int unread = NumberUtils.orDefault((ForumPinning.unreadCounts.get(this.user)), 0);
            if(unread > 0) {
                --count;
            }

            if(count < 0) {
                count = 0;
            }
        }

        return count;
    }

    public boolean isMessagesFragment() {
        Fragment fragment = this.getCurrentFragment();
        boolean result;
        if (fragment != null) {
            result = fragment instanceof FilesListFragment;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Asks the controller's pager fragment rather than getCurrentFragment.
     */
    public boolean isPublicFilesFragment() {
        Fragment fragment = this.getPagerFragment(true);
        boolean result;
        if (fragment != null) {
            result = fragment instanceof OtherUserPublicFilesFragment;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Disabled only for this user's own id with species 2 while the forum tab is current. On every
     * other tab everything stays enabled.
     */
    @Override
    public boolean isOptionEnabledInForum(int id, int species) {
        boolean enabled = true;
        boolean result = enabled;
        if(this.isForumFragment()) {
            if (id == this.userId) {
                result = species == 2 ? false : enabled;
            }
            else {
                result = enabled;
            }
        }

        return result;
    }

    /**
     * Same rule as the forum check, applied while the info tab is current.
     */
    @Override
    public boolean isOptionEnabledInInfo(int id, int species) {
        boolean enabled = true;
        boolean result = enabled;
        if(this.isInfoFragment()) {
            if (id == this.userId) {
                result = species == 2 ? false : enabled;
            }
            else {
                result = enabled;
            }
        }

        return result;
    }

    @Override
    public String getOptionCaption(int optionId) {
        String caption;
        // A null caption from the controller falls back to the base class.
        if(this.representationController != null) {
            caption = this.representationController.getActionTitle(optionId);
            if(caption != null) {

                return caption;
            }
        }
        else {
            Logger.logMissing("userRepresentationController", "user.getOptionCaptionById");
        }

        return super.getOptionCaption(optionId);
    }

    /**
     * Returns null until onCreate creates the controller, and always null when onCreate finished
     * early. Callers treat null as no tab.
     */
    public Fragment getCurrentFragment() {
        Fragment fragment = null;
        if(this.representationController != null) {
            fragment = this.representationController.getCurrentFragment();
        }

        return fragment;
    }

    /**
     * Unlike the forum and info checks, this does not require the marks tab to be current. With no
     * marks fragment it returns true. Otherwise it disables only this user's species-2 entry for
     * the folder currently shown.
     */
    @Override
    public boolean isOptionEnabledInMarks(int id, int species, int folderId) {
        boolean enabled = true;
        if(id == this.userId) {
            if (species == 2) {
                OtherUserMarksFragment2 marks = this.getMarksFragment();
                if(marks == null) {
                    return true;
                }

                if(marks.getFolderId() == folderId) {
                    enabled = false;
                }

                return enabled;
            }
        }

        return enabled;
    }

    @Override
    public void goToPreviousPage() {
        if (this.pager != null) {
            int currentItem = this.pager.getCurrentItem();
            int page = currentItem - 1;
            // page never goes below 0. On the first page page equals currentItem, so the two
            // discards below are skipped.
            if (page < 0) {
                page = 0;
            }

            this.pager.setCurrentItem(page, false);
            this.pager.setCurrentItem(currentItem, false);
            // Discards run only when the index really stepped back by one.
            if (this.representationController != null && page != currentItem) {
                this.representationController.discardLastPage();
                this.representationController.discardLastPage();
            }
        }
    }

    public Fragment getPagerFragment(boolean isFiles) {
        Fragment page = null;
        if (this.representationController != null) {
            page = this.representationController.getFragmentAt(isFiles);
        }

        return page;
    }

    /**
     * Disables this user's own id only while the messages tab is current.
     */
    @Override
    public boolean isOptionEnabledForUser(int id) {
        boolean result = true;
        if(this.isMessagesFragment()) {
            if(this.userId == id) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public void createMarksFolder() {
        OtherUserMarksFragment2 marks = this.getMarksFragment();
        if (marks != null) {
            marks.showCreateFolder();
        }
    }

    public OtherUserMarksFragment2 getMarksFragment() {
        OtherUserMarksFragment2 marks = null;
        Fragment fragment = this.getCurrentFragment();
        if(fragment != null) {
            boolean isMarks = fragment instanceof OtherUserMarksFragment2;
            if (isMarks) {
                marks = (OtherUserMarksFragment2) fragment;
            }
        }

        return marks;
    }

    @Override
    public void onActiveChanged(boolean enable) {
        if(this.representationController != null) {
            this.representationController.updateFragmentFlag(enable);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction() == 0 || ev.getAction() == 1) {
            if (this.representationController != null && this.representationController.isHeaderVisible()) {
                Rect poDialogRect = this.representationController.getHeaderRect();
                if(poDialogRect != null && !poDialogRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    this.closeTopPanel();
                    return true;
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * The first argument is compared with element type 2 and the second with userId.
     */
    public boolean isSameUserElement(int id, int species) {
        return id == 2 && this.userId == species;
    }

    public boolean isLocationRequested() {
        return this.locationRequestActive;
    }

    /**
     * Options form two ordered chains. The first is 10007, 10020, 10021, 10010, 10011, 10012,
     * 10013, the order addMenuIds adds them. The second is the tab list 10014 to 10019. A visible
     * option is first when no option before it in its chain is visible. 10007, 10014 and 10022 are
     * always first when visible. Invisible options and ids without a case are never first.
     */
    public boolean isMenuOptionFirst(int optionId) {
        boolean visible = this.isOptionVisible(optionId);
        boolean first = false;
        if (visible) {
            if (optionId != 10007) {
                switch (optionId) {
                    case 10010:
                        if (!this.isOptionVisible(10007) && !this.isOptionVisible(10020) && !this.isOptionVisible(10021)) {
                            first = true;
                        }
                        break;
                    case 10011:
                        if (!this.isOptionVisible(10007) && !this.isOptionVisible(10020) && !this.isOptionVisible(10021) && !this.isOptionVisible(10010)) {
                            first = true;
                        }
                        break;
                    case 10012:
                        if (!this.isOptionVisible(10007) && !this.isOptionVisible(10020) && !this.isOptionVisible(10021) && !this.isOptionVisible(10010) && !this.isOptionVisible(10011)) {
                            first = true;
                        }
                        break;
                    case 10013:
                        if (!this.isOptionVisible(10007) && !this.isOptionVisible(10020) && !this.isOptionVisible(10021) && !this.isOptionVisible(10010) && !this.isOptionVisible(10011) && !this.isOptionVisible(10012)) {
                            first = true;
                        }
                        break;
                    case 10014:
                        first = true;
                        break;
                    case 10015:
                        first = !this.isOptionVisible(10014);
                        break;
                    case 10016:
                        if (!this.isOptionVisible(10014) && !this.isOptionVisible(10015)) {
                            first = true;
                        }
                        break;
                    case 10017:
                        if (!this.isOptionVisible(10014) && !this.isOptionVisible(10015) && !this.isOptionVisible(10016)) {
                            first = true;
                        }
                        break;
                    case 10018:
                        if (!this.isOptionVisible(10014) && !this.isOptionVisible(10015) && !this.isOptionVisible(10016) && !this.isOptionVisible(10017)) {
                            first = true;
                        }
                        break;
                    case 10019:
                        if (!this.isOptionVisible(10014) && !this.isOptionVisible(10015) && !this.isOptionVisible(10016) && !this.isOptionVisible(10017) && !this.isOptionVisible(10018)) {
                            first = true;
                        }
                        break;
                    case 10020:
                        first = !this.isOptionVisible(10007);
                        break;
                    case 10021:
                        first = !this.isOptionVisible(10007) && !this.isOptionVisible(10020);
                        break;
                    case 10022:
                        first = true;
                        break;
                }
            } else {
                first = true;
            }
        } else {
            first = false;
        }

        return first;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets each message first. The controller sees only what the base class did
        // not handle.
        if(super.handleMessage(msg)) {
            return true;
        }
        else {
            if (this.representationController != null) {
                boolean handled = this.representationController.handleMessage(msg);
                return handled;
            }
            else {
                Logger.logMissing("userRepresentationController", "user.handleMessage");
                return false;
            }
        }
    }

    @Override
    public boolean isOptionVisible(int id) {
        boolean visible;
        if (this.representationController != null) {
            visible = true;
            boolean controllerVisible = this.representationController.isActionEnabled(id);
            if(!controllerVisible) {
                visible = super.isOptionVisible(id);
            }
        } else {
            Logger.logMissing("userRepresentationController", "user.isOptionVisible");
            visible = super.isOptionVisible(id);
        }

        return visible;
    }

    @Override
    public void refreshCurrentFragment() {
        Fragment fragment = this.getCurrentFragment();
        if(fragment != null) {
            if(fragment instanceof OtherUserMarksFragment2) {
                ((OtherUserMarksFragment2)fragment).refreshMarks();
            }
        }

    }

    /**
     * True when some later option of the same chain is visible. That makes the last option of each
     * chain (10013, 10019) and every id without a case return false. 10008 depends only on 10009.
     */
    public boolean isMenuOptionEnabled(int optionId) {
        boolean opt = false;
        switch (optionId) {
            case 10007:
                if(this.isOptionVisible(10020) || this.isOptionVisible(10021) || this.isOptionVisible(10010) || this.isOptionVisible(10011) || this.isOptionVisible(10012) || this.isOptionVisible(10013)) {
                    opt = true;
                }
                break;
            case 10008:
                opt = this.isOptionVisible(10009);
                break;
            case 10020:
                opt = this.isOptionVisible(10021) || this.isOptionVisible(10010) || this.isOptionVisible(10011) || this.isOptionVisible(10012) || this.isOptionVisible(10013);
                break;
            case 10021:
                opt = this.isOptionVisible(10010) || this.isOptionVisible(10011) || this.isOptionVisible(10012) || this.isOptionVisible(10013);
                break;
            case 10010:
                if(this.isOptionVisible(10011) || this.isOptionVisible(10012) || this.isOptionVisible(10013)) {
                    opt = true;
                }
                break;
            case 10011:
                if(this.isOptionVisible(10012) || this.isOptionVisible(10013)) {
                    opt = true;
                }
                break;
            case 10012:
                opt = this.isOptionVisible(10013);
                break;
            case 10014:
                if(this.isOptionVisible(10015) || this.isOptionVisible(10016) || this.isOptionVisible(10017) || this.isOptionVisible(10018) || this.isOptionVisible(10019)) {
                    opt = true;
                }
                break;
            case 10015:
                if(this.isOptionVisible(10016) || this.isOptionVisible(10017) || this.isOptionVisible(10018) || this.isOptionVisible(10019)) {
                    opt = true;
                }
                break;
            case 10016:
                if(this.isOptionVisible(10017) || this.isOptionVisible(10018) || this.isOptionVisible(10019)) {
                    opt = true;
                }
                break;
            case 10017:
                if(this.isOptionVisible(10018) || this.isOptionVisible(10019)) {
                    opt = true;
                }
                break;
            case 10018:
                opt = this.isOptionVisible(10019);
                break;
            default:
                break;
        }

        return opt;
    }

    /**
     * 10014 to 10019 tick the tab currently shown. 10016 and 10017 both reflect the public files
     * tab, split by whether userId belongs to someone else (10016) or to the signed-in user
     * (10017). A non-positive userId ticks neither. 10022 is always ticked, and 10011 follows
     * AccessChecker.isAllowed for type 2 and this userId.
     */
    public boolean isMenuOptionChecked(int optionId) {
        boolean checked = false;
        if(optionId == 10011) {
            checked = ReadTrackingSettings.isEnabled(2, this.userId);
        }
        else if(optionId == 10022) {
            checked = true;
        }
        else if(optionId == 10014) {
            checked = this.isMessagesFragment();
        }
        else if(optionId == 10015) {
            checked = this.isForumFragment();
        }
        else if(optionId == 10016) {
            checked = this.userId > 0 && this.userId != UserSession.getCurrentUserId() && this.isPublicFilesFragment();
        }
        else if(optionId == 10017) {
            checked = this.userId > 0 && this.userId == UserSession.getCurrentUserId() && this.isPublicFilesFragment();
        }
        else if(optionId == 10018) {
            checked = this.isMarksFragment();
        }
        else if(optionId == 10019) {
            checked = this.isInfoFragment();
        }

        return checked;
    }

    public boolean isMenuOptionHidden(int optionId) {
        // hidden starts true and clears only when none of the listed earlier options is visible.
        // 10008 and 10009 count as following 10007, 10020 and 10021. Ids without a case, including
        // 10007, 10014 and 10022, are never hidden.
        boolean hidden = true;
        switch(optionId) {
            case 10008:
                if(!this.isOptionVisible(10007) && !this.isOptionVisible(10020) && !this.isOptionVisible(10021)) {
                    hidden = false;
                }

                return hidden;
            case 10009:
                if(!this.isOptionVisible(10007) && !this.isOptionVisible(10020) && !this.isOptionVisible(10021) && !this.isOptionVisible(10008)) {
                    hidden = false;
                }

                return hidden;
            case 10010:
                hidden = this.isOptionVisible(10007);
                return hidden;
            case 10011:
                if(!this.isOptionVisible(10010) && !this.isOptionVisible(10007)) {
                    hidden = false;
                }

                return hidden;
            case 10012:
                if(!this.isOptionVisible(10011) && !this.isOptionVisible(10010) && !this.isOptionVisible(10007)) {
                    hidden = false;
                }

                return hidden;
            case 10013:
                if(!this.isOptionVisible(10012) && !this.isOptionVisible(10011) && !this.isOptionVisible(10010) && !this.isOptionVisible(10007)) {
                    hidden = false;
                }

                return hidden;
            case 10015:
                hidden = this.isOptionVisible(10014);
                return hidden;
            case 10016:
                if(!this.isOptionVisible(10015) && !this.isOptionVisible(10014)) {
                    hidden = false;
                }

                return hidden;
            case 10017:
                if(!this.isOptionVisible(10016) && !this.isOptionVisible(10015) && !this.isOptionVisible(10014)) {
                    hidden = false;
                }

                return hidden;
            case 10018:
                if(!this.isOptionVisible(10017) && !this.isOptionVisible(10016) && !this.isOptionVisible(10015) && !this.isOptionVisible(10014)) {
                    hidden = false;
                }

                return hidden;
            case 10019:
                if(!this.isOptionVisible(10018) && !this.isOptionVisible(10017) && !this.isOptionVisible(10016) && !this.isOptionVisible(10015) && !this.isOptionVisible(10014)) {
                    hidden = false;
                }

                return hidden;
            case 10020:
                hidden = this.isOptionVisible(10007);
                return hidden;
            case 10021:
                if(!this.isOptionVisible(10007) && !this.isOptionVisible(10020)) {
                    hidden = false;
                }

                return hidden;
            default:
                hidden = false;
                return hidden;
        }
    }

    public boolean handleForumBack() {
        return this.handleFragmentBack(1);
    }

    // 1 - forum fragment, 0 - messages fragment
    public boolean handleFragmentBack(int firstSecond) {
        // Any exception from the fragment is swallowed and reported as not handled, so back
        // handling moves on to the next step.
        try {
            Fragment fragment = this.getCurrentFragment();
            if(fragment != null) {
                if(firstSecond == 1 && fragment instanceof ForumFragment) {
                    ((ForumFragment)fragment).goBack();
                    return true;
                }

                if(firstSecond == 0 && fragment instanceof FilesListFragment) {
                    ((FilesListFragment)fragment).goBack();
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public boolean handleMessagesBack() {
        return this.handleFragmentBack(0);
    }

    /**
     * locationRequestActive is cleared only on status 8502, after the toast. Status 6 calls c on
     * the failure with request code 1, and a SendIntentException from it is ignored. Any other
     * status leaves everything as it was. The success path passes Looper.myLooper(), the looper of
     * the thread the callback runs on.
     */
    public void requestLocation() {
        this.settingsClient.checkLocationSettings(this.locationSettingsRequest).addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<com.google.android.gms.location.LocationSettingsResponse>() {
            @Override
            public void onSuccess(com.google.android.gms.location.LocationSettingsResponse response) {
                OtherUserActivity.this.locationClient.requestLocationUpdates(OtherUserActivity.this.locationRequest, (com.google.android.gms.location.LocationCallback) null, Looper.myLooper());
            }
        }).addOnFailureListener(this, new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                int statusCode = ((com.google.android.gms.common.api.ApiException) exception).getStatusCode();
                if (statusCode != 6) {
                    if (statusCode == 8502) {
                        Toast.makeText(OtherUserActivity.this, "Не удается получить доступ к геолокации, измените разрешения в Настройках", Toast.LENGTH_LONG).show();
                        OtherUserActivity.this.locationRequestActive = false;
                    }
                } else {
                    try {
                        ((com.google.android.gms.common.api.ResolvableApiException) exception).startResolutionForResult(OtherUserActivity.this, 1);
                    } catch (IntentSender.SendIntentException ignored) {
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 3113 && resultCode == -1) {
            int incid = BundleUtils.getIntExtra(intent, "mark_edit_increment_id_param", -1);
            Logger.debug("MARKINCRID", "onActivityResult id=" + String.valueOf(incid));

            if (incid > 0) {
                Fragment fragment = this.getCurrentFragment();
                if (fragment != null && fragment instanceof OtherUserMarksFragment2) {
                    ((OtherUserMarksFragment2) fragment).applyMarkFilter(incid);
                }
            }
        } else if (requestCode == 118) {
            Fragment fragment = this.getCurrentFragment();
            if (fragment != null && fragment instanceof OtherUserPublicFilesFragment) {
                PermissionUtils.handleActivityResult(requestCode, resultCode, intent, ((OtherUserPublicFilesFragment)fragment).presenter);
            }
        }

    }

    @Override
    public void onBackPressed() {

        // Back first closes a visible top panel, then lets the controller consume it, and only
        // then falls through to the base class.
        if(this.topPanel != null) {
            if (this.topPanel.getVisibility() == View.VISIBLE) {
                this.closeTopPanel();

                return;
            }
        }

        if(this.representationController == null || !this.representationController.handleBack()) {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(this.representationController != null) {
            this.representationController.updateTabsWidth();
        }
        else {
            Logger.logMissing("userRepresentationController", "user.onConfigurationChanged");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long startTime = Logger.trace("OUA.create>", 0L);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_other_user_pager);
        HashMap<String, String> params = new HashMap<>();
        this.userId = -1;
        this.goBackToMessages = false;
        this.goBackToForums = false;
        this.fromDefault = false;
        this.goBackByDefaultOnly = false;
        boolean isPublicFilesTabEnabled = FeatureFlags.isWebDavEnabled();
        ArrayList<String> tabTitles = null;
        ArrayList<String> tabElementIds = null;
        HashMap<Integer, MarksRoute.MarksArgs> tabMarksArgs = null;
        boolean isUserVerified = false;
        String tabId;
        boolean firstLaunch = true;
        String publicFilesUserFolderMode = "";
        Bundle argumentsBundle = this.extras(savedInstanceState);
        // With no arguments userId stays -1 and user stays null, so the activity finishes below
        // without building tabs. An element key of any type other than 2 gives userId 0, which
        // loadUser also treats as no user.
        if (argumentsBundle != null) {
            firstLaunch = BundleUtils.getBoolean(argumentsBundle, "first_launch_tag", true);
            this.fromDefault = BundleUtils.getBoolean(argumentsBundle, "from_default", false);
            this.goBackToMessages = BundleUtils.getBoolean(argumentsBundle, "go_back_to_messages_tag", false);
            this.goBackToForums = BundleUtils.getBoolean(argumentsBundle, "go_back_to_forums_tag", false);
            this.goBackByDefaultOnly = BundleUtils.getBoolean(argumentsBundle, "GO_BACK_BY_DEFAULT_ONLY_TAG", false);
            this.onePagerHistory = BundleUtils.getString(argumentsBundle, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");
            int userElementId = BundleUtils.getInt(argumentsBundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
            ElementId elementInfo = ElementCodec.decode(BundleUtils.getString(argumentsBundle, "bundle_param_element", ""));
            if (elementInfo.kind == 2) {
                this.userId = elementInfo.id;
            } else {
                this.userId = 0;
            }

            if (this.userId > 0) {
                params.put("bundle_param_element", ElementCodec.encode(2, this.userId));
            }

            // Stored as the string "true" or "false". Only an argument equal to "true" ignoring
            // case counts as true.
            params.put("bundle_param_from_push", String.valueOf(BundleUtils.getString(argumentsBundle, "bundle_param_from_push", "").toLowerCase().equals("true")));
            this.loadUser();
            if (this.user != null) {
                isUserVerified = this.user.isVerified();
            }

            params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(userElementId));
            elementInfo = ElementCodec.decode(BundleUtils.getString(argumentsBundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", (String) null));
            ElementCodec publicFilesElement = null;
            // The public files element is looked up only when the key gives a positive type and a
            // positive id.
            if (elementInfo != null && elementInfo.kind > 0 && elementInfo.id > 0) {
                publicFilesElement = ChannelElementFactory.create(elementInfo.id, elementInfo.kind);
                params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ElementCodec.toKey(publicFilesElement));
            }

            publicFilesUserFolderMode = BundleUtils.getString(argumentsBundle, "user_activity", "");
            // The return target is taken from the opening action only when the caller set none of
            // from_default and the two return flags.
            if (!this.fromDefault && !this.goBackToMessages && !this.goBackToForums && publicFilesUserFolderMode.length() > 0) {
                if (publicFilesUserFolderMode.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                    this.goBackToMessages = true;
                } else if (publicFilesUserFolderMode.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
                    this.goBackToForums = true;
                }
            }

            tabId = ElementCodec.encode(2, this.userId);
            // tabMarksArgs always gets all five fixed keys, 0 to 4 (messages, feed, public files,
            // marks, info). tabTitles and tabElementIds only receive the tabs that are shown. A
            // list position therefore equals its key only up to the first skipped tab. Feed is
            // skipped for unverified users or in restricted mode, and public files when the flag
            // is off or in restricted mode.
            tabMarksArgs = new HashMap<>();
            tabTitles = new ArrayList<>();
            tabElementIds = new ArrayList<>();
            MarksRoute.MarksArgs messagesArgs = new MarksRoute.MarksArgs(false, tabId, publicFilesUserFolderMode, "", "", -1, -1, -1, -1, -1, "");
            messagesArgs.messagesSearchString = BundleUtils.getString(argumentsBundle, "messages_start_search_string", "");
            messagesArgs.needToScrollTypeMsg = BundleUtils.getBoolean(argumentsBundle, "need_to_scroll_type_msg", false);
            messagesArgs.scrollToMsgFromMark = BundleUtils.getBoolean(argumentsBundle, "scroll_to_msg_from_mark", false);
            String msgToScrollToInfo = BundleUtils.getString(argumentsBundle, "msg_to_scroll_to_on_start", "");
            // The message ids are copied into the args only when at least one of them is positive.
            // Otherwise scrollMsgSerId and scrollMsgNumId keep the values given by the
            // constructor.
            if (msgToScrollToInfo.length() > 0) {
                params.put("msg_to_scroll_to_on_start", msgToScrollToInfo);
                ElementId messageRef = ElementCodec.decode(msgToScrollToInfo);
                int serId = messageRef.kind;
                if (serId > 0 || messageRef.id > 0) {
                    messagesArgs.scrollToSerId = serId;
                    messagesArgs.scrollToNumId = messageRef.id;
                }
            }

            params.put("scroll_to_msg_from_mark", String.valueOf(messagesArgs.scrollToMsgFromMark));
            messagesArgs.tabTag = "messages_tab";
            tabMarksArgs.put(0, messagesArgs);
            tabTitles.add("messages_tab");
            tabElementIds.add("messages_tab");
            params.put("messages_start_search_string", messagesArgs.messagesSearchString);
            params.put("need_to_scroll_type_msg", String.valueOf(messagesArgs.needToScrollTypeMsg));
            // Absent forum keys read as -1 through getIntArg.
            int forumStartSearchInfo = this.getIntArg(argumentsBundle, "forum_msg_ser_id");
            int publicFilesUserElementId = this.getIntArg(argumentsBundle, "forum_msg_num_id");
            int publicFilesTopUrl = this.getIntArg(argumentsBundle, "forum_msg_root_ser_id");
            int publicFilesCurrentUrl = this.getIntArg(argumentsBundle, "forum_msg_root_num_id");
            String publicFilesRootUrl = this.getStringArg(argumentsBundle, "forums_start_search_string");
            MarksRoute.MarksArgs publicFilesElementInfo1 = new MarksRoute.MarksArgs(false, tabId, publicFilesUserFolderMode, "", "", -1, forumStartSearchInfo, publicFilesUserElementId, publicFilesTopUrl, publicFilesCurrentUrl, publicFilesRootUrl);
            publicFilesElementInfo1.tabTag = "feed_tab";
            publicFilesElementInfo1.scrollToMsgFromMark = this.getBooleanArg(argumentsBundle, "scroll_to_msg_from_corresponding_mark");
            tabMarksArgs.put(1, publicFilesElementInfo1);
            params.put("forum_msg_ser_id", String.valueOf(publicFilesElementInfo1.msgSerId));
            params.put("forum_msg_num_id", String.valueOf(publicFilesElementInfo1.msgNumId));
            params.put("forum_msg_root_ser_id", String.valueOf(publicFilesElementInfo1.rootSerId));
            params.put("forum_msg_root_num_id", String.valueOf(publicFilesElementInfo1.rootNumId));
            params.put("forums_start_search_string", publicFilesElementInfo1.forumSearchString);
            if (!ElementState.isRestrictedMode() && isUserVerified) {
                tabTitles.add("feed_tab");
                tabElementIds.add("feed_tab");
            }

            MarksRoute.MarksArgs publicFilesArgs = new MarksRoute.MarksArgs(false, tabId, "", "", "", -1, -1, -1, -1, -1, "");
            publicFilesArgs.publicFilesMode = userElementId;
            publicFilesArgs.publicFilesElement = publicFilesElement;
            publicFilesArgs.startUrl = BundleUtils.getString(argumentsBundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", (String) null);
            publicFilesArgs.currentUrl = BundleUtils.getString(argumentsBundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", (String) null);
            publicFilesArgs.topParentUrl = BundleUtils.getString(argumentsBundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", (String) null);
            params.put("WEBDAV_USER_PUBLIC_FILES_START_URL", publicFilesArgs.startUrl);
            params.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", publicFilesArgs.currentUrl);
            params.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", publicFilesArgs.topParentUrl);
            String feedRemoveInfo = this.getStringArg(argumentsBundle, "marks_try_open_reminder");
            String feedStartSearchInfo = this.getStringArg(argumentsBundle, "marks_search_string");
            int feedUserId = this.getIntArg(argumentsBundle, "marks_folder_id");
            MarksRoute.MarksArgs marksArgs = new MarksRoute.MarksArgs(false, tabId, publicFilesUserFolderMode, feedRemoveInfo, feedStartSearchInfo, feedUserId, -1, -1, -1, -1, "");
            marksArgs.startMarkIncrementId = this.getIntArg(argumentsBundle, "start_mark_increment_id");
            marksArgs.startMarkSerId = this.getIntArg(argumentsBundle, "start_mark_ser_id");
            marksArgs.startMarkNumId = this.getIntArg(argumentsBundle, "start_mark_num_id");
            params.put("marks_try_open_reminder", marksArgs.tryOpenReminder);
            params.put("marks_search_string", marksArgs.searchString);
            params.put("marks_folder_id", String.valueOf(marksArgs.folderId));
            params.put("start_mark_increment_id", String.valueOf(marksArgs.startMarkIncrementId));
            params.put("start_mark_ser_id", String.valueOf(marksArgs.startMarkSerId));
            params.put("start_mark_num_id", String.valueOf(marksArgs.startMarkNumId));
            MarksRoute.MarksArgs infoArgs = new MarksRoute.MarksArgs(false, tabId, publicFilesUserFolderMode, "", "", -1, -1, -1, -1, -1, "");
            publicFilesArgs.tabTag = "public_files_tab";
            tabMarksArgs.put(2, publicFilesArgs);
            if (!ElementState.isRestrictedMode() && isPublicFilesTabEnabled) {
                tabTitles.add("public_files_tab");
                tabElementIds.add("public_files_tab");
            }

            marksArgs.tabTag = "marks_tab";
            tabMarksArgs.put(3, marksArgs);
            tabTitles.add("marks_tab");
            if (!ElementState.isRestrictedMode()) {
                tabElementIds.add("marks_tab");
            }

            infoArgs.tabTag = "info_tab";
            tabMarksArgs.put(4, infoArgs);
            tabTitles.add("info_tab");
            tabElementIds.add("info_tab");
        }

        // The controller is created only on this path. Every method that logs a missing
        // userRepresentationController covers the case where onCreate finished without one.
        if (this.user != null) {
            ElementState.update(this.user);
            String elementDescription = String.format(" e->%d:%d", this.user.getType(), this.user.getId());
            this.pager = null;
            this.pager = (ViewPager2)this.findViewById(R.id.activityOtherUserPagerViewPager);
            VerticalViewPager.configure(this.pager);
            TabLayout tabLayout = (TabLayout)this.findViewById(R.id.activityOtherUserPagerTabLayout);
            // Tab indexes shift when the feed or public files tabs are not shown
            int startTab;
            // Worked numbers, counting from messages at 0: a verified user with public files
            // enabled opens marks at 3 and info at 4. An unverified user with public files enabled
            // gets marks 2 and info 3. An unverified user with public files disabled gets marks 1
            // and info 2. The public files start index depends only on verification. The forum
            // action on an unverified user gives -1, the same value as an unrecognised action.
            if (publicFilesUserFolderMode.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                startTab = 0;
            } else if (publicFilesUserFolderMode.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
                startTab = isUserVerified ? 1 : -1;
            } else if (publicFilesUserFolderMode.equals(StringUtils.getString(this, R.string.action_public_files_with_user))) {
                startTab = isUserVerified ? 2 : 1;
            } else if (publicFilesUserFolderMode.equals(StringUtils.getString(this, R.string.action_marks_with_user))) {
                startTab = isPublicFilesTabEnabled ? 3 : 2;
                startTab = isUserVerified ? startTab : startTab - 1;
            } else if (publicFilesUserFolderMode.equals(StringUtils.getString(this, R.string.action_other_user_info))) {
                startTab = isPublicFilesTabEnabled ? 4 : 3;
                startTab = isUserVerified ? startTab : startTab - 1;
            } else {
                startTab = -1;
            }

            LinearLayout popupEditTextLayout = (LinearLayout)this.findViewById(R.id.oneUserMessagePopupEditTextLayout);
            EditText popupEditText = (EditText)this.findViewById(R.id.oneUserMessagePopupEditText);
            LinearLayout popupEditTextBottomLayout = (LinearLayout)this.findViewById(R.id.oneUserMessagePopupEditTextBottomLayout);
            Element currentUser = this.user;
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(view != null) {
                        switch(view.getId()) {
                            case R.id.AppBarBackBtn:
                                OtherUserActivity.this.onBackIconClick();
                                break;

                            case R.id.AppBarUserClickableLayout:
                            case R.id.AppBarUserLeftLayout:
                            case R.id.AppBarUserName:
                            case R.id.AppBarUserRightLayout:
                                if(!OtherUserActivity.this.isInfoFragment()) {
                                    OtherUserActivity.this.representationController.launchFragment(StringUtils.getString(OtherUserActivity.this, R.string.action_other_user_info), null, false);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            };
            ElementTabsController.FragmentManagerProvider fragmentManagerProvider = new ElementTabsController.FragmentManagerProvider() {
                @Override
                public FragmentManager getFragmentManager() {
                    // The first result is cached, so the controller gets the same manager on every
                    // later call.
                    if(OtherUserActivity.this.fragmentManager == null) {
                        OtherUserActivity.this.fragmentManager = OtherUserActivity.this.getSupportFragmentManager();
                    }

                    return OtherUserActivity.this.fragmentManager;
                }
            };
            ElementTabsController.WidthProvider widthProvider = new ElementTabsController.WidthProvider() {
                @Override
                public int getWidth() {
                    return OtherUserActivity.this.getScreenSize().x;
                }
            };
            ElementTabsController.Condition forumCheck = new ElementTabsController.Condition() {
                @Override
                public boolean check() {
                    return OtherUserActivity.this.isForumFragment();
                }
            };
            ElementTabsController.TabEnabledCheck tabEnabledCheck = new ElementTabsController.TabEnabledCheck() {
                @Override
                public boolean isTabEnabled(int tabIndex) {
                    // Index 1 is the feed slot. It is enabled only for verified users, which
                    // matches the feed tab being listed only for them.
                    if(OtherUserActivity.this.user != null && tabIndex == 1) {
                        return OtherUserActivity.this.user.isVerified();
                    }

                    return true;
                }
            };
            ElementTabsController.Condition unreadCheck = new ElementTabsController.Condition() {
                @Override
                public boolean check() {
                    return OtherUserActivity.this.hasUnreadItems();
                }
            };
            ElementTabsController.Condition messagesCheck = new ElementTabsController.Condition() {
                @Override
                public boolean check() {
                    return OtherUserActivity.this.isMessagesFragment();
                }
            };
            ElementTabsController.Condition marksCheck = new ElementTabsController.Condition() {
                @Override
                public boolean check() {
                    return OtherUserActivity.this.isMarksFragment();
                }
            };
            ElementTabsController.Condition infoCheck = new ElementTabsController.Condition() {
                @Override
                public boolean check() {
                    return OtherUserActivity.this.isInfoFragment();
                }
            };
            this.representationController = new ElementTabsController(this, null, currentUser, elementDescription, R.id.otherUserFragmentContent, null, null, null, null, onClickListener, fragmentManagerProvider, widthProvider, forumCheck, tabEnabledCheck, unreadCheck, messagesCheck, marksCheck, infoCheck, this, this.pager, tabLayout, startTab, tabMarksArgs, tabTitles, tabElementIds, this.onePagerHistory, isPublicFilesTabEnabled, isUserVerified, popupEditTextLayout, popupEditText, popupEditTextBottomLayout);
            this.representationController.setupPager(null, -1);
            ElementTabsController controller;
            // Without an opening action the messages tab is launched.
            if (publicFilesUserFolderMode.length() > 0) {
                controller = this.representationController;
            } else {
                controller = this.representationController;
                publicFilesUserFolderMode = StringUtils.getString(this, R.string.action_messages_with_user);
            }

            controller.launchFragment(publicFilesUserFolderMode, params, firstLaunch);
            Logger.trace("OUA.create<", startTime);

        } else {
            Logger.warn("OUA", "!!!user==null!!! intent=" + BundleUtils.dump(argumentsBundle));
            this.finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null) {
            HashMap<String, String> params = new HashMap<>();
            BundleUtils.getBooleanExtra(intent, "from_default", false);
            int elementType = ElementCodec.decode(BundleUtils.getStringExtra(intent, "bundle_param_element", "")).kind;
            String activityFromWhereOpened = BundleUtils.getStringExtra(intent, "user_activity", "");
            String triggerId = BundleUtils.getStringExtra(intent, "marks_try_open_reminder", "");
            boolean needToScrollToFirstUnreadMessage = BundleUtils.getBooleanExtra(intent, "need_to_scroll_to_first_unread", false);
            boolean needToScrollTypeMsg = BundleUtils.getBooleanExtra(intent, "need_to_scroll_type_msg", false);
            // marks_try_open_reminder is always passed, possibly empty. The search strings, scroll
            // flag and message reference are added only when set, so the fragment sees them as
            // absent rather than empty.
            params.put("marks_try_open_reminder", triggerId);
            String currentMessagesSearchString = BundleUtils.getStringExtra(intent, "messages_start_search_string", "");
            if(currentMessagesSearchString.length() > 0) {
                params.put("messages_start_search_string", currentMessagesSearchString);
            }

            if(needToScrollTypeMsg) {
                params.put("need_to_scroll_type_msg", String.valueOf(true));
            }

            String marksSearch = BundleUtils.getStringExtra(intent, "marks_search_string", "");
            if(marksSearch.length() > 0) {
                params.put("marks_search_string", marksSearch);
            }

            String msgInfo = BundleUtils.getStringExtra(intent, "msg_to_scroll_to_on_start", "");
            if(msgInfo.length() > 0) {
                params.put("msg_to_scroll_to_on_start", msgInfo);
            }

            BundleUtils.copyExtraToMap(intent, params, "bundle_param_element");
            BundleUtils.copyExtraToMap(intent, params, "marks_folder_id");
            BundleUtils.copyExtraToMap(intent, params, "forum_msg_ser_id");
            BundleUtils.copyExtraToMap(intent, params, "forum_msg_num_id");
            BundleUtils.copyExtraToMap(intent, params, "forum_msg_root_ser_id");
            BundleUtils.copyExtraToMap(intent, params, "forum_msg_root_num_id");
            BundleUtils.copyExtraToMap(intent, params, "forums_start_search_string");
            boolean handled = false;
            // Scrolling to the first unread message is done in place only when the intent targets
            // messages and the messages list is already current. Otherwise the requested tab is
            // launched with firstLaunch true, and an empty user_activity falls back to messages.
            if(needToScrollToFirstUnreadMessage && activityFromWhereOpened != null && activityFromWhereOpened.length() > 0 && activityFromWhereOpened.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                Fragment fragment = this.getCurrentFragment();
                if(fragment != null) {
                    if(fragment instanceof FilesListFragment) {
                        ((FilesListFragment)fragment).scrollToFirstUnread();
                        handled = true;
                    }
                }
            }

            if(!handled) {
                if(this.representationController != null) {
                    if(activityFromWhereOpened != null && activityFromWhereOpened.length() > 0) {
                        this.representationController.launchFragment(activityFromWhereOpened, params, true);
                    }
                    else {
                        this.representationController.launchFragment(StringUtils.getString(this, R.string.action_messages_with_user), params, true);
                    }
                }
                else {
                    Logger.logMissing("userRepresentationController", "user.onNewIntent");
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(this.representationController != null) {
            this.representationController.resetAll();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        long startTime = Logger.trace("OUA.resume>", 0L);
        // Same reload as in onStart, repeated before super on each resume.
        this.loadUser();
        super.onResume();
        if(this.representationController != null) {
            this.representationController.onRefresh();
        }

        Logger.trace("OUA.end<", startTime);
    }

    @Override
    public void onStart() {
        long startTime = Logger.trace("OUA.start>", 0L);
        // The user element is reloaded before super on every start, so this.user is current for
        // the base class and for the controller call that follows.
        this.loadUser();
        super.onStart();
        if(this.representationController != null) {
            this.representationController.onElementChanged();
        }
        Logger.trace("OUA.start<", startTime);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(this.representationController != null) {
            this.representationController.resetState();
        }

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Only the messages and forum tabs are told about user activity.
        Fragment fragment = this.getCurrentFragment();
        if(fragment != null) {
            if(fragment instanceof FilesListFragment) {
                ((FilesListFragment)fragment).onUserActivity("onUserInteraction");
            }
            else if(fragment instanceof ForumFragment) {
                ((ForumFragment)fragment).onUserActivity("onUserInteraction");
            }
        }

    }

    public void switchToForumsTab() {
        if(this.representationController != null) {
            this.representationController.launchFragment(StringUtils.getString(this, R.string.action_forum_with_user), null, false);
        } else {
            Logger.logMissing("userRepresentationController", "user.switchToForumsTab");
        }
    }

    public void switchToMessagesTab() {
        if(this.representationController != null) {
            this.representationController.launchFragment(StringUtils.getString(this, R.string.action_messages_with_user), null, false);
        }
        else {
            Logger.logMissing("userRepresentationController", "user.switchToMessagesTab");
        }
    }

    @Override
    public void saveState(Bundle outState) {
        if(outState == null) {
            return;
        }
        else {
            try {
                BundleUtils.putBoolean(outState, "first_launch_tag", false);

                BundleUtils.putBoolean(outState, "from_default", this.fromDefault);
                BundleUtils.putString(outState, "bundle_param_element", ElementCodec.encode(2, this.userId));
                BundleUtils.putBoolean(outState, "go_back_to_messages_tag", this.goBackToMessages);
                BundleUtils.putBoolean(outState, "go_back_to_forums_tag", this.goBackToForums);
                if(this.representationController != null) {
                    this.representationController.saveState(outState, true);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onBackIconClick() {
        // goBackByDefaultOnly overrides both return flags, and with no return flag the activity
        // just finishes. When both flags are set, forums wins.
        if(!this.goBackByDefaultOnly && (this.goBackToMessages || this.goBackToForums)) {
            Intent intent = new Intent(this, ContactsMainMenuActivity.class);
            String tabName = null;
            if(this.goBackToForums) {
                tabName = "forums_last_fragment";
                BundleUtils.putString(intent, "start_tab_activity", ContactsMainMenuActivity.getStartTabExtra(tabName));
            }
            else if(this.goBackToMessages) {
                tabName = "messages_last_fragment";
                BundleUtils.putString(intent, "start_tab_activity", ContactsMainMenuActivity.getStartTabExtra(tabName));
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseActivity.startActivitySafe(this, intent, "oua:onBackIconClick");
            this.overridePendingTransition(R.anim.back_icon_show, R.anim.back_icon_hide);
        }
        else {
            this.finish();
        }
    }

    @Override
    public void closeTopPanel() {
        // The controller's fragment flag is cleared before the base class closes the panel.
        if(this.representationController != null) {
            this.representationController.updateSearchHeader(null, false, null, null);
        }

        super.closeTopPanel();
    }

    @Override
    public BaseActivity.MenuItemInfo createMenuItem(int optionId) {
        BaseActivity.MenuItemInfo menuItem = null;
        if(!this.isOptionVisible(optionId)) {
            menuItem = null;
        }
        else {
            // Only 10007 and 10010 to 10022 are built here; any other visible id is built by the
            // base class. Invisible ids always give null.
            buildItem: {
                if(optionId != 10007) {
                    switch(optionId) {
                        case 10010:
                        case 10011:
                        case 10012:
                        case 10013:
                        case 10014:
                        case 10015:
                        case 10016:
                        case 10017:
                        case 10018:
                        case 10019:
                        case 10020:
                        case 10021:
                        case 10022:
                            break;
                        default:
                            menuItem = super.createMenuItem(optionId);
                            break buildItem;
                    }
                }

                boolean first = this.isMenuOptionFirst(optionId);
                boolean checked = this.isMenuOptionChecked(optionId);
                boolean hidden = this.isMenuOptionHidden(optionId);
                boolean enabled = this.isMenuOptionEnabled(optionId);
                String resName = null;
                if(checked) {
                    resName = "vmg_menu_tick";
                }

                // The tick chosen above is replaced by a fixed icon for 10007, 10020 and 10021.
                // For 10007 with no user loaded, resName stays null because 10007 is never
                // checked.
                if(optionId == 10007) {
                    if(this.user != null) {
                        resName = this.user.isInContacts() ? "vmg_context_menu_delete" : "vmg_plus_white";
                    }
                }
                else if(optionId == 10020) {
                    resName = "vmg_context_menu_complaint";
                }
                else if(optionId == 10021) {
                    resName = "vmg_context_menu_black_list";
                }

                ArrayList<MenuEntry> entries;
                boolean hasSubmenu;
                MenuEntry entry;
                MenuEntry forumEntry;
                MenuEntry marksEntry;
                MenuEntry infoEntry;
                // 10022 carries the tab submenu in this order: messages, forum, 10016 and 10017
                // only when visible, then marks and info. Each entry is ticked when it is the tab
                // shown. Reusing checked here does not affect 10022 itself, which is built without
                // it.
                if(optionId == 10022) {
                    checked = this.isMenuOptionChecked(10014);
                    String messagesIcon = null;
                    if(checked) {
                        messagesIcon = "vmg_menu_tick";
                    }

                    checked = this.isMenuOptionChecked(10015);
                    String forumIcon = null;
                    if(checked) {
                        forumIcon = "vmg_menu_tick";
                    }

                    checked = this.isMenuOptionChecked(10018);
                    String marksIcon = null;
                    if(checked) {
                        marksIcon = "vmg_menu_tick";
                    }

                    checked = this.isMenuOptionChecked(10019);
                    String infoIcon = null;
                    if(checked) {
                        infoIcon = "vmg_menu_tick";
                    }

                    entry = new MenuEntry(10014, false, false, true, messagesIcon, null, false, true);
                    forumEntry = new MenuEntry(10015, false, true, true, forumIcon, null, false, true);
                    marksEntry = new MenuEntry(10018, false, true, true, marksIcon, null, false, true);
                    infoEntry = new MenuEntry(10019, false, true, false, infoIcon, null, false, true);
                    entries = new ArrayList<>();
                    entries.add(entry);
                    entries.add(forumEntry);
                    if(this.isOptionVisible(10016)) {
                        checked = this.isMenuOptionChecked(10016);
                        if(checked) {
                            entry = new MenuEntry(10016, false, true, true, "vmg_menu_tick", null, false, true);
                        }
                        else {
                            entry = new MenuEntry(10016, false, true, true, (String)null, null, false, true);
                        }

                        entries.add(entry);
                    }

                    if(this.isOptionVisible(10017)) {
                        checked = this.isMenuOptionChecked(10017);
                        if(checked) {
                            entry = new MenuEntry(10017, false, true, true, "vmg_menu_tick", null, false, true);
                        }
                        else {
                            entry = new MenuEntry(10017, false, true, true, (String)null, null, false, true);
                        }

                        entries.add(entry);
                    }

                    entries.add(marksEntry);
                    entries.add(infoEntry);
                    hasSubmenu = true;
                }
                else {
                    entries = null;
                    hasSubmenu = false;
                }

                menuItem = this.newMenuItem(optionId, first, hidden, enabled, resName, entries, false, false, hasSubmenu, false);
            }
        }

        return menuItem;
    }

    @Override
    public void addOptionIds(ArrayList<Integer> ids) {
        // This order is the one the first and hidden chains above assume. Changing it without
        // those chains makes the wrong option count as first.
        if(ids != null) {
            ids.add(10022);
            ids.add(10007);
            ids.add(10020);
            ids.add(10021);
            ids.add(10010);
            ids.add(10011);
            ids.add(10012);
            ids.add(10013);
        }

    }

    @Override
    public ElementCodec getCurrentElement() {
        return null;
    }

    @Override
    public String getDebugInfo() {
        return String.format("OtherUserActivity>%s", BaseFragment.describeFragment(this.getCurrentFragment()));
    }

    @Override
    public boolean processOptionClick(int id) {
        boolean handled;
        if (this.representationController == null) {
            handled = false;
            Logger.logMissing("userRepresentationController", "user.processOptionClick");
        } else {
            handled = this.representationController.handleAction(id);
        }

        if (!handled) {
            handled = super.processOptionClick(id);
        }

        return handled;
    }

}
