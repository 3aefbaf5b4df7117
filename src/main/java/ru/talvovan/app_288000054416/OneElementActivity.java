/*
 * Shows a single element, identified by a category id and an element id decoded from a bundle
 * string, as a set of tabbed fragments in a pager. On creation it reads launch extras into per-tab
 * argument objects, a parameter map and lists of all and visible tabs. It hands these, the
 * layout's views and a group of callback objects to an ElementTabsController, which from then on
 * owns the pager, the current fragment and the header. Almost every later query or event first
 * asks the controller and falls back to BaseActivity, or logs, when the controller is null. The
 * call order matters: onCreate sets the content view before initFromBundle looks up views, and
 * invalidateActionBar hands the header views over only after the controller exists. Menu options
 * 10023 to 10033 are grouped, and the grouping decides separators, ticks and a tab-choice submenu.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.about.ElementTabsController;
import app.about.ScreenUtils;
import app.adapters.MarksRoute;
import app.badge.Logger;
import app.badge.BundleUtils;
import app.badge.FeatureFlags;
import app.badge.MenuEntry;
import app.badge.PermissionUtils;
import app.badge.ViewUtils;
import app.contacts.BaseFragment;
import app.contacts.ForumFragment;
import app.contacts.OneElementMessagesFragment;
import app.contacts.OtherUserMarksFragment;
import app.contacts.OtherUserPublicFilesFragment;
import app.contacts.ElementInfoFragment;
import app.core.NumberUtils;
import app.elements.ChannelElementFactory;
import elements.ElementCodec;
import app.core.ElementId;
import app.session.ElementState;
import app.channels.ReadTrackingSettings;
import forums.ForumPinning;
import app.text.StringUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000054416.utils.VerticalViewPager;

public class OneElementActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created only on the success path of initFromBundle, when element is non-null. It stays null
     * otherwise, which is why nearly every method checks it and either falls back to the
     * superclass or reports through Logger.logMissing.
     */
    public ElementTabsController controller;

    /**
     * Together with categoryId this identifies the shown element. The value -1 means unset, and
     * hasValidElement accepts any value of zero or above.
     */
    private int elementId = -1;
    /**
     * The value 2 is treated as a user throughout: in the tab set-up, in getStartTabIndex and in
     * isOptionEnabledForUser.
     */
    private int categoryId = -1;
    /**
     * Filled in lazily by the FragmentManagerProvider given to the controller, so the support
     * fragment manager is fetched at most once and then reused.
     */
    FragmentManager manager = null;
    /**
     * Stays null when initialization fails. goToPreviousPage checks it before use.
     */
    private ViewPager2 pager = null;
    /**
     * Built as "one_element=category:id", so category 3 with element 15 gives "one_element=3:15".
     * It is passed to the controller as the element's tag.
     */
    private String elementTag = "";
    /**
     * Stays null when the ids are invalid, and initFromBundle then finishes the activity.
     * getCurrentElement does not expose this field.
     */
    private ElementCodec element = null;
    /**
     * Set only after the controller has been built, so a second initFromBundle call becomes a
     * no-op and the existing controller is kept.
     */
    private boolean initialized = false;

    /**
     * The element is created from the current ids, not cached. Invalid ids reset it to null, so
     * callers can test element alone.
     */
    private void loadElement() {
        if (hasValidElement()) {
            element = ChannelElementFactory.create(elementId, categoryId);
        } else {
            element = null;
        }
    }

    /**
     * For a null bundle this returns the same default that is passed to BundleUtils, so an absent
     * bundle and an absent key look alike to the caller.
     */
    private boolean getBooleanParam(Bundle param, String key) {
        if (param == null) return false;
        return BundleUtils.getBoolean(param, key, false);
    }

    /**
     * Uses -1 as the absent value, which the forum-message checks below rely on to skip keys that
     * were not supplied.
     */
    private int getIntParam(Bundle param, String key) {
        if (param == null) return -1;
        return BundleUtils.getInt(param, key, -1);
    }

    /**
     * Uses an empty string, not null, as the absent value.
     */
    private String getStringParam(Bundle param, String key) {
        if (param == null) return "";
        return BundleUtils.getString(param, key, "");
    }

    /**
     * Reads the launch or restored bundle and builds the controller. It resets the ids first, so a
     * null bundle leaves them invalid and the activity finishes. For non-user elements it
     * assembles four MarksArgs keyed 0 to 3 (forum feed, public files, marks, info) and an ordered
     * tab list. It also fills params, a string map of every launch value that is later handed to
     * launchFragment.
     */
    private void initFromBundle(Bundle param) {
        if (initialized) {
            return;
        }
        elementId = -1;
        categoryId = -1;
        HashMap<String, String> params = new HashMap<String, String>();
        ArrayList<String> visibleTabs;
        String pagerHistoryTag;
        HashMap<Integer, MarksRoute.MarksArgs> tabArgs;
        ArrayList<String> allTabs;
        boolean publicFilesAvailable;
        boolean hasFeed;
        boolean firstLaunch;
        String startFragment;
        if (param != null) {
            // The default is true. saveState writes false, so a bundle restored from saved state
            // launches the first fragment with firstLaunch false.
            firstLaunch = BundleUtils.getBoolean(param, "one_element_first_launch", true);
            ElementId ref = ElementCodec.decode(BundleUtils.getString(param, "bundle_param_element", ""));
            categoryId = ref.kind;
            elementId = ref.id;
            startFragment = BundleUtils.getString(param, "one_element_start_fragment", "");
            // loadElement runs only for valid ids. Otherwise element keeps its starting null, and
            // the method ends in the warning at the bottom.
            if (hasValidElement()) {
                loadElement();
            }
            boolean isUser = categoryId == 2;
            if (element != null) {
                hasFeed = element.hasFeed();
            } else {
                hasFeed = false;
            }
            // Public files need both the WebDAV feature flag and department access for this
            // element. The result also goes to the controller and decides whether the files tab is
            // listed.
            publicFilesAvailable = FeatureFlags.isWebDavEnabled() && BaseActivity.isDepartmentAccessible(elementId, categoryId);
            BundleUtils.copyExtraToMap(param, params, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE");
            params.put("bundle_param_element", ElementCodec.encode(categoryId, elementId));
            // The files element reference is forwarded only when both of its parts are positive,
            // so a zero or negative kind or id is dropped.
            ElementId filesRef = ElementCodec.decode(BundleUtils.getString(param, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            if (filesRef != null && filesRef.kind > 0 && filesRef.id > 0) {
                params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ElementCodec.encode(filesRef.kind, filesRef.id));
            }
            String elementKey = ElementCodec.encode(categoryId, elementId);
            // In the non-user branch, allTabs gets tabs in this order: messages, feed (if
            // hasFeed), public files (if allowed), marks, info. visibleTabs never gets messages.
            // For example, hasFeed true, unrestricted mode and no files access give allTabs
            // [messages, feed, marks, info] and visibleTabs [feed, marks, info].
            if (!isUser) {
                tabArgs = new HashMap<Integer, MarksRoute.MarksArgs>();
                allTabs = new ArrayList<String>();
                visibleTabs = new ArrayList<String>();
                int msgSerId = getIntParam(param, "forum_msg_ser_id");
                int msgNumId = getIntParam(param, "forum_msg_num_id");
                int rootSerId = getIntParam(param, "forum_msg_root_ser_id");
                int rootNumId = getIntParam(param, "forum_msg_root_num_id");
                String forumSearch = getStringParam(param, "forums_start_search_string");
                MarksRoute.MarksArgs forumArgs = new MarksRoute.MarksArgs(false, elementKey, startFragment, "", "", -1,
                        msgSerId, msgNumId, rootSerId, rootNumId, forumSearch);
                forumArgs.tabTag = "feed_tab";
                forumArgs.scrollToMsgFromMark = getBooleanParam(param, "scroll_to_msg_from_corresponding_mark");
                // Both ids must be non-negative, so a missing key, read as -1, keeps the pair out
                // of params. The root pair below follows the same rule.
                if (forumArgs.msgSerId >= 0 && forumArgs.msgNumId >= 0) {
                    params.put("forum_msg_ser_id", String.valueOf(forumArgs.msgSerId));
                    params.put("forum_msg_num_id", String.valueOf(forumArgs.msgNumId));
                }
                if (forumArgs.rootSerId >= 0 && forumArgs.rootNumId >= 0) {
                    params.put("forum_msg_root_ser_id", String.valueOf(forumArgs.rootSerId));
                    params.put("forum_msg_root_num_id", String.valueOf(forumArgs.rootNumId));
                }
                if (forumArgs.forumSearchString != null) {
                    params.put("forums_start_search_string", String.valueOf(forumArgs.forumSearchString));
                }
                // Every value in params is a string, so booleans and ints are converted with
                // String.valueOf and have to be parsed again by whoever reads the map.
                params.put("from_default", String.valueOf(BundleUtils.getBoolean(param, "from_default", false)));
                params.put("scroll_to_msg_from_corresponding_mark", String.valueOf(forumArgs.scrollToMsgFromMark));
                tabArgs.put(0, forumArgs);
                allTabs.add("messages_tab");
                if (hasFeed) {
                    allTabs.add("feed_tab");
                    visibleTabs.add("feed_tab");
                }
                String reminder = getStringParam(param, "marks_try_open_reminder");
                String marksSearch = getStringParam(param, "marks_search_string");
                int folderId = getIntParam(param, "marks_folder_id");
                MarksRoute.MarksArgs marksArgs = new MarksRoute.MarksArgs(false, elementKey, startFragment, reminder,
                        marksSearch, folderId, -1, -1, -1, -1, "");
                marksArgs.startMarkIncrementId = getIntParam(param, "start_mark_increment_id");
                marksArgs.startMarkSerId = getIntParam(param, "start_mark_ser_id");
                marksArgs.startMarkNumId = getIntParam(param, "start_mark_num_id");
                // The marks values are always put, even when they hold their defaults of "" or -1.
                // This differs from the forum ids above, which are skipped when absent.
                params.put("marks_try_open_reminder", marksArgs.tryOpenReminder);
                params.put("marks_search_string", marksArgs.searchString);
                params.put("marks_folder_id", String.valueOf(marksArgs.folderId));
                params.put("start_mark_increment_id", String.valueOf(marksArgs.startMarkIncrementId));
                params.put("start_mark_ser_id", String.valueOf(marksArgs.startMarkSerId));
                params.put("start_mark_num_id", String.valueOf(marksArgs.startMarkNumId));
                // The files tab arguments carry no start fragment and use publicFilesMode 1. Its
                // URLs default to null, and HashMap accepts null values, so absent URLs go into
                // params as null entries.
                MarksRoute.MarksArgs filesArgs = new MarksRoute.MarksArgs(false, elementKey, "", "", "", -1, -1, -1, -1, -1, "");
                filesArgs.publicFilesMode = 1;
                filesArgs.startUrl = BundleUtils.getString(param, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
                filesArgs.currentUrl = BundleUtils.getString(param, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
                filesArgs.topParentUrl = BundleUtils.getString(param, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
                params.put("WEBDAV_USER_PUBLIC_FILES_START_URL", filesArgs.startUrl);
                params.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", filesArgs.currentUrl);
                params.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", filesArgs.topParentUrl);
                MarksRoute.MarksArgs infoArgs = new MarksRoute.MarksArgs(false, elementKey, startFragment, "", "", -1, -1, -1, -1, -1, "");
                pagerHistoryTag = BundleUtils.getString(param, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");
                filesArgs.tabTag = "public_files_tab";
                // Key 1 holds the files arguments whether or not the files tab is listed below.
                // The tab list, not tabArgs, decides whether the tab appears.
                tabArgs.put(1, filesArgs);
                if (!ElementState.isRestrictedMode() && publicFilesAvailable) {
                    allTabs.add("public_files_tab");
                    visibleTabs.add("public_files_tab");
                }
                marksArgs.tabTag = "marks_tab";
                tabArgs.put(2, marksArgs);
                allTabs.add("marks_tab");
                // In restricted mode the marks tab is still in allTabs but is left out of
                // visibleTabs. The public files tab above is left out of both lists.
                if (!ElementState.isRestrictedMode()) {
                    visibleTabs.add("marks_tab");
                }
                infoArgs.tabTag = "info_tab";
                tabArgs.put(3, infoArgs);
                allTabs.add("info_tab");
                visibleTabs.add("info_tab");
            } else {
                pagerHistoryTag = "";
                tabArgs = null;
                allTabs = null;
                visibleTabs = null;
            }
        } else {
            pagerHistoryTag = "";
            firstLaunch = true;
            startFragment = null;
            tabArgs = null;
            allTabs = null;
            visibleTabs = null;
            publicFilesAvailable = false;
            hasFeed = false;
        }
        // finish() only requests closing, so execution continues. With invalid ids element is
        // still null, so the block below is skipped and control reaches the closing warning.
        if (!hasValidElement()) {
            Logger.warn("OEA",
                    String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity", Integer.valueOf(elementId),
                            Integer.valueOf(categoryId)));
            finish();
        }
        if (element != null) {
            ElementState.update(element);
            // The same tag format is described at the elementTag field.
            elementTag = String.format("one_element=%d:%d", Integer.valueOf(categoryId), Integer.valueOf(elementId));
            pager = (ViewPager2) findViewById(R.id.activityOneElementPagerViewPager);
            VerticalViewPager.configure(pager);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.activityOneElementPagerTabLayout);
            LinearLayout openAppLayout = (LinearLayout) findViewById(R.id.activityOneElementPagerOpenAppLayout);
            TextView openAppCaption = (TextView) findViewById(R.id.activityOneElementPagerOpenAppCaption);
            LinearLayout popupLayout = (LinearLayout) findViewById(R.id.oneElementPopupEditTextLayout);
            EditText popupEditText = (EditText) findViewById(R.id.oneElementPopupEditText);
            LinearLayout popupBottomLayout = (LinearLayout) findViewById(R.id.oneElementPopupEditTextBottomLayout);
            // The back button goes to onBackIconClick. Any part of the user header opens the
            // element info fragment, unless info is already current, which avoids relaunching the
            // fragment that is already on screen.
            View.OnClickListener appBarClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        switch (view.getId()) {
                            case R.id.AppBarBackBtn:
                                OneElementActivity.this.onBackIconClick();
                                break;
                            case R.id.AppBarUserClickableLayout:
                            case R.id.AppBarUserLeftLayout:
                            case R.id.AppBarUserName:
                            case R.id.AppBarUserRightLayout:
                                if (!OneElementActivity.this.isInfoShown()) {
                                    OneElementActivity activity = OneElementActivity.this;
                                    activity.controller.launchFragment(StringUtils.getString(activity,
                                            R.string.action_element_info), null, false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
            ElementTabsController.FragmentManagerProvider managerProvider = new ElementTabsController.FragmentManagerProvider() {
                @Override
                public FragmentManager getFragmentManager() {
                    OneElementActivity activity = OneElementActivity.this;
                    if (activity.manager == null) {
                        activity.manager = activity.getSupportFragmentManager();
                    }
                    return OneElementActivity.this.manager;
                }
            };
            // Reads the screen width on every call rather than once. Because of this,
            // onConfigurationChanged can have the controller recompute the tab widths after
            // rotation.
            ElementTabsController.WidthProvider widthProvider = new ElementTabsController.WidthProvider() {
                @Override
                public int getWidth() {
                    return OneElementActivity.this.getScreenSize().x;
                }
            };
            ElementTabsController.Condition forumShown = new ElementTabsController.Condition() {
                @Override
                public boolean check() {
                    return OneElementActivity.this.isForumShown();
                }
            };
            // Index 0 is enabled only while the element has a feed, and every other index is
            // always enabled. The element field is read at call time, so a later change to element
            // is picked up.
            ElementTabsController.TabEnabledCheck tabFilter = new ElementTabsController.TabEnabledCheck() {
                @Override
                public boolean isTabEnabled(int index) {
                    if (OneElementActivity.this.element != null && index == 0) {
                        return OneElementActivity.this.element.hasFeed();
                    }
                    return true;
                }
            };
            ElementTabsController.Condition forumUnread = new ElementTabsController.Condition() {
                @Override
                public boolean check() {
                    return OneElementActivity.this.hasForumUnread();
                }
            };
            ElementTabsController.Condition messagesShown = new ElementTabsController.Condition() {
                @Override
                public boolean check() {
                    return OneElementActivity.this.isMessagesShown();
                }
            };
            ElementTabsController.Condition marksShown = new ElementTabsController.Condition() {
                @Override
                public boolean check() {
                    return OneElementActivity.this.isMarksShown();
                }
            };
            ElementTabsController.Condition infoShown = new ElementTabsController.Condition() {
                @Override
                public boolean check() {
                    return OneElementActivity.this.isInfoShown();
                }
            };
            // A null or empty startFragment maps to index 0. The index is chosen from the caption
            // text, as worked out in getStartTabIndex.
            int startTabIndex = getStartTabIndex(startFragment);
            controller = new ElementTabsController(this, null, element, elementTag, R.id.oneElementFragmentContent, null, null,
                    openAppLayout, openAppCaption, appBarClickListener, managerProvider, widthProvider, forumShown, tabFilter,
                    forumUnread, messagesShown, marksShown, infoShown, this, pager, tabLayout, startTabIndex, tabArgs, allTabs,
                    visibleTabs, pagerHistoryTag, publicFilesAvailable, hasFeed, popupLayout, popupEditText, popupBottomLayout);
            // The pager and the share button are set up before the first fragment is launched.
            // Without a start fragment, the element info caption is used as the fragment to open.
            controller.setupPager(null, -1);
            controller.setupShareButton();
            if (startFragment != null && startFragment.length() > 0) {
                controller.launchFragment(startFragment, params, firstLaunch);
            } else {
                controller.launchFragment(StringUtils.getString(this, R.string.action_element_info), params, firstLaunch);
            }
            // This runs after the controller exists, so invalidateActionBar can hand the freshly
            // inflated header views to it and mark it ready.
            invalidateActionBar();
            initialized = true;
            return;
        }
        // Reached whenever element is null, including after the invalid-id warning above. The
        // whole bundle is dumped to help trace a launch that could not resolve an element.
        Logger.warn("OEA", "!!!element==null!!! bundle=" + BundleUtils.dump(param));
        finish();
    }

    /**
     * Only a current ForumFragment consumes back here. Every other fragment, or a missing
     * controller, returns false and leaves back handling to the caller.
     */
    @Override
    public boolean handleBackInFragment() {
        if (controller != null) {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment instanceof ForumFragment) {
                ((ForumFragment) fragment).onBackRequested();
                return true;
            }
        }
        return false;
    }

    /**
     * Each call inflates a fresh header layout and removes the previous one, so the controller
     * always holds the views that are actually shown. The back button and the left and right side
     * layouts are hidden, and clicks on the name and the layouts go to the controller. The
     * controller is refreshed again after the block, whatever happened inside it.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        if (!isActionBarDisabled()) {
            if (defaultActionBarView != null && customActionBarLayout != null && actionBarContainer != null) {
                defaultActionBarView.setVisibility(View.GONE);
                customActionBarLayout.removeAllViews();
                View view = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout clickableLayout = (LinearLayout) view.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout = (LinearLayout) view.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout = (LinearLayout) view.findViewById(R.id.AppBarUserRightLayout);
                ((ImageButton) view.findViewById(R.id.AppBarBackBtn)).setVisibility(View.GONE);
                ImageView photo = (ImageView) view.findViewById(R.id.AppBarUserPhoto);
                ImageView status = (ImageView) view.findViewById(R.id.AppBarUserStatus);
                ImageView draftImage = (ImageView) view.findViewById(R.id.AppBarUserDraftImg);
                ImageView alarmAnimation = (ImageView) view.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView typingAnimation = (ImageView) view.findViewById(R.id.AppBarUserTypingAnimation);
                draftImage.setVisibility(View.GONE);
                typingAnimation.setVisibility(View.GONE);
                TextView name = (TextView) view.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(name, this);
                ViewUtils.applyStyle(name, ScreenUtils.getTitleAppearance());
                name.setTypeface(name.getTypeface(), Typeface.BOLD);
                name.setOnClickListener(controller);
                TextView exStatus = (TextView) view.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(exStatus, this);
                ViewUtils.applyStyle(exStatus, ScreenUtils.getSubtitleAppearance());
                // The container gets 5 dp on both sides. The custom layout below gets only the
                // left 5 dp.
                int paddingLeft = ViewUtils.dpToPx(5.0F, this);
                int paddingRight = ViewUtils.dpToPx(5.0F, this);
                actionBarContainer.setPadding(paddingLeft, 0, paddingRight, 0);
                if (clickableLayout != null) {
                    clickableLayout.setOnClickListener(controller);
                }
                if (leftLayout != null) {
                    leftLayout.setOnClickListener(controller);
                    leftLayout.setVisibility(View.GONE);
                }
                if (rightLayout != null) {
                    rightLayout.setOnClickListener(controller);
                    rightLayout.setVisibility(View.GONE);
                }
                customActionBarLayout.addView(view);
                customActionBarLayout.setVisibility(View.VISIBLE);
                customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                customActionBarLayout.setPadding(paddingLeft, 0, 0, 0);
                if (controller != null) {
                    controller.setHeaderViews(null, photo, status, draftImage, alarmAnimation, typingAnimation, clickableLayout,
                            leftLayout, rightLayout, name, exStatus);
                    // The controller is marked ready only once it has header views, and is
                    // refreshed at once so they show current data.
                    controller.setReady(true);
                    controller.refresh();
                } else {
                    Logger.logMissing("elementRepresentationController", "element.invalidateActionBarForActivity - init");
                }
            }
            // This is set whenever the action bar is enabled, even if one of the three bar views
            // was null and nothing was inflated.
            setActionBarCustomized(true);
        }
        if (controller != null) {
            controller.refresh();
        } else {
            Logger.logMissing("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        }
        if (customActionBarLayout != null) {
            customActionBarLayout.requestLayout();
            customActionBarLayout.invalidate();
        }
    }

    /**
     * Returns an empty string, not null, when there is no controller.
     */
    @Override
    public String getCurrentObjectLink() {
        if (controller != null) {
            return controller.getScreenName();
        }
        Logger.logMissing("elementRepresentationController", "element.getCurrentObjectLink");
        return "";
    }

    /**
     * While the marks fragment is current the search type is 3. In every other case the superclass
     * decides.
     */
    @Override
    public int getGlobalSearchType() {
        if (controller != null) {
            if (isMarksShown()) {
                return 3;
            }
        } else {
            Logger.logMissing("elementRepresentationController", "element.getGlobalSearchType");
        }
        return super.getGlobalSearchType();
    }

    /**
     * True only when a ForumFragment is current, it has a forum element, and ForumPinning reports
     * an unread count above zero for that element.
     */
    public boolean hasForumUnread() {
        boolean result = false;
        if (controller != null) {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment instanceof ForumFragment) {
                ElementCodec forumElement = ((ForumFragment) fragment).getForumElement();
                if (forumElement != null && ForumPinning.getUnreadCount(forumElement, true) > 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The fragment checks below (forum, info, marks, messages, public files) all follow the same
     * pattern. Each returns false when there is no controller or no current fragment, and
     * otherwise tests the fragment's type.
     */
    public boolean isForumShown() {
        if (controller != null) {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment != null) {
                return fragment instanceof ForumFragment;
            }
        }
        return false;
    }

    /**
     * Only a forum fragment supplies titles. In every other case the result is null, so callers
     * need their own fallback.
     */
    @Override
    public String getFragmentTitle(ElementId ref) {
        if (controller != null) {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment instanceof ForumFragment) {
                return ((ForumFragment) fragment).getTitleFor(ref);
            }
        }
        return null;
    }

    public boolean isInfoShown() {
        if (controller != null) {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment != null) {
                return fragment instanceof ElementInfoFragment;
            }
        }
        return false;
    }

    public boolean isMarksShown() {
        if (controller != null) {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment != null) {
                return fragment instanceof OtherUserMarksFragment;
            }
        }
        return false;
    }

    public boolean isMessagesShown() {
        if (controller != null) {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment != null) {
                return fragment instanceof OneElementMessagesFragment;
            }
        }
        return false;
    }

    /**
     * Does nothing unless the marks fragment is current, so it is safe to call from any tab.
     */
    public void createMarksFolder() {
        Fragment fragment = controller != null ? controller.getCurrentFragment() : null;
        if (fragment instanceof OtherUserMarksFragment) {
            ((OtherUserMarksFragment) fragment).showCreateFolderDialog();
        }
    }

    public boolean isPublicFilesShown() {
        if (controller != null) {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment != null) {
                return fragment instanceof OtherUserPublicFilesFragment;
            }
        }
        return false;
    }

    /**
     * Zero counts as valid, and only negative values, such as the -1 default, fail.
     */
    public boolean hasValidElement() {
        return categoryId >= 0 && elementId >= 0;
    }

    /**
     * Works only while the forum is shown and the element has an unread entry above zero. For
     * example, a base count of 3 becomes 2, and a base count of 0 would become -1 but is clamped
     * to 0.
     */
    @Override
    public int getUnreadMarksCount() {
        int count = super.getUnreadMarksCount();
        if (isForumShown()) {
            if (element != null) {
                HashMap<ElementCodec, Integer> unreadCounts = ForumPinning.unreadCounts;
                if (unreadCounts != null) {
                    // the forum on screen is already being read, so it does not count
                    if (NumberUtils.orDefault(unreadCounts.get(element), 0) > 0) {
                        count--;
                    }
                    if (count < 0) {
                        count = 0;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Returns null unless the marks fragment is current. isOptionEnabledInMarks treats null as
     * "nothing to disable".
     */
    public OtherUserMarksFragment getMarksFragment() {
        if (controller != null) {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment instanceof OtherUserMarksFragment) {
                return (OtherUserMarksFragment) fragment;
            }
        }
        return null;
    }

    /**
     * The parameters shadow the fields, hence the explicit this. The option is disabled only for
     * this same element while its forum is on screen.
     */
    @Override
    public boolean isOptionEnabledInForum(int elementId, int categoryId) {
        if (!isForumShown()) {
            return true;
        }
        return !(elementId == this.elementId && categoryId == this.categoryId);
    }

    /**
     * The returned index selects the starting tab. For users (category 2) the messages, forum,
     * marks and info captions give 0, 1, 3 and 4. For other elements the forums, marks and info
     * captions give 0, 2 and 3, which matches the tabArgs keys set in initFromBundle. Any other
     * caption, and a null or empty one, gives 0.
     */
    public int getStartTabIndex(String tab) {
        if (tab != null && tab.length() != 0) {
            if (categoryId == 2) {
                if (tab.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                    return 0;
                }
                if (tab.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
                    return 1;
                }
                if (tab.equals(StringUtils.getString(this, R.string.action_marks_with_user))) {
                    return 3;
                }
                if (tab.equals(StringUtils.getString(this, R.string.action_other_user_info))) {
                    return 4;
                }
                tab.equals(StringUtils.getString(this, R.string.action_reminders_with_user));
                return 0;
            }
            if (tab.equals(StringUtils.getString(this, R.string.action_element_forums))) {
                return 0;
            }
            if (tab.equals(StringUtils.getString(this, R.string.action_element_marks))) {
                return 2;
            }
            if (tab.equals(StringUtils.getString(this, R.string.action_element_info))) {
                return 3;
            }
            tab.equals(StringUtils.getString(this, R.string.action_element_messages));
        }
        return 0;
    }

    /**
     * Same rule as isOptionEnabledInForum, but keyed on the info fragment being current.
     */
    @Override
    public boolean isOptionEnabledInInfo(int elementId, int categoryId) {
        if (!isInfoShown()) {
            return true;
        }
        return !(elementId == this.elementId && categoryId == this.categoryId);
    }

    /**
     * The controller's caption wins when it is non-null. Otherwise the superclass provides one,
     * and the missing controller is logged.
     */
    @Override
    public String getOptionCaption(int optionId) {
        if (controller != null) {
            String caption = controller.getActionTitle(optionId);
            if (caption != null) {
                return caption;
            }
        } else {
            Logger.logMissing("elementRepresentationController", "element.getOptionCaptionById");
        }
        return super.getOptionCaption(optionId);
    }

    /**
     * The option is disabled only for this element while its marks fragment shows the same folder.
     * For example, with folder 7 open, asking about folder 7 gives false and folder 8 gives true.
     * Other elements, or no marks fragment, always give true.
     */
    @Override
    public boolean isOptionEnabledInMarks(int elementId, int categoryId, int folderId) {
        boolean result = true;
        if (elementId == this.elementId && categoryId == this.categoryId) {
            OtherUserMarksFragment fragment = getMarksFragment();
            if (fragment == null) {
                return true;
            }
            if (fragment.getFolderId() == folderId) {
                result = false;
            }
        }
        return result;
    }

    /**
     * At item 0 the previous item clamps to 0, so both jumps land on 0 and discardLastPage is not
     * called. At item 2 the pager jumps to 1 and back to 2, and discardLastPage then runs twice.
     */
    @Override
    public void goToPreviousPage() {
        if (pager != null) {
            int currentItem = pager.getCurrentItem();
            int previousItem = currentItem - 1;
            if (previousItem < 0) {
                previousItem = 0;
            }
            // switch away and back so the current page gets rebuilt
            pager.setCurrentItem(previousItem, false);
            pager.setCurrentItem(currentItem, false);
            if (controller != null && previousItem != currentItem) {
                controller.discardLastPage();
                controller.discardLastPage();
            }
        }
    }

    /**
     * The option is disabled only while messages are shown and this activity is showing that same
     * user, meaning category 2 with a matching id.
     */
    @Override
    public boolean isOptionEnabledForUser(int userId) {
        if (!isMessagesShown()) {
            return true;
        }
        return !(elementId == userId && categoryId == 2);
    }

    /**
     * Gives the same result as isSameElement below. Note that the arguments come category first.
     */
    public boolean isElement(int categoryId, int elementId) {
        return this.categoryId == categoryId && this.elementId == elementId;
    }

    /**
     * Passes the active state on to the controller when it exists, and is ignored otherwise.
     */
    @Override
    public void onActiveChanged(boolean state) {
        if (controller != null) {
            controller.updateFragmentFlag(state);
        }
    }

    public boolean isSameElement(int categoryId, int elementId) {
        return this.categoryId == categoryId && this.elementId == elementId;
    }

    /**
     * Only press and release are tested, and they use raw screen coordinates because the header
     * rectangle is compared in those terms. Returning true consumes the touch, so it does not
     * reach the view underneath.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            if (controller != null && controller.isHeaderVisible()) {
                Rect rect = controller.getHeaderRect();
                // a touch outside the popup closes it
                if (rect != null && !rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    closeTopPanel();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The options form ordered groups: 10023, 10025, 10026 in one, and 10027 to 10031 in another.
     * An option is first when it is visible and no earlier member of its group is. For example,
     * with 10023 hidden and 10025 visible, 10025 is first. 10032 and 10033 are always first when
     * visible, and 10024 never is.
     */
    public boolean isFirstInGroup(int optionId) {
        if (!isOptionVisible(optionId)) {
            return false;
        }
        switch (optionId) {
            case 10023:
                return true;
            case 10025:
                return !isOptionVisible(10023);
            case 10026:
                return !isOptionVisible(10023) && !isOptionVisible(10025);
            case 10027:
                return true;
            case 10028:
                return !isOptionVisible(10027);
            case 10029:
                return !isOptionVisible(10027) && !isOptionVisible(10028);
            case 10030:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029);
            case 10031:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029)
                        && !isOptionVisible(10030);
            case 10032:
            case 10033:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when a later member of the same group is visible. The last member of each group, 10026
     * and 10031, falls to the default and returns false.
     */
    public boolean hasVisibleAfter(int optionId) {
        switch (optionId) {
            case 10023:
                return isOptionVisible(10025) || isOptionVisible(10026);
            case 10025:
                return isOptionVisible(10026);
            case 10027:
                return isOptionVisible(10028) || isOptionVisible(10029) || isOptionVisible(10030) || isOptionVisible(10031);
            case 10028:
                return isOptionVisible(10029) || isOptionVisible(10030) || isOptionVisible(10031);
            case 10029:
                return isOptionVisible(10030) || isOptionVisible(10031);
            case 10030:
                return isOptionVisible(10031);
            default:
                return false;
        }
    }

    /**
     * 10024 reflects the read-tracking setting for this element, and 10033 is always shown as
     * checked. 10027 to 10031 are checked when their fragment (messages, forum, public files,
     * marks, info) is current. Every other id returns false.
     */
    public boolean isOptionChecked(int optionId) {
        if (optionId != 10024) {
            if (optionId != 10033) {
                switch (optionId) {
                    case 10027:
                        return isMessagesShown();
                    case 10028:
                        return isForumShown();
                    case 10029:
                        return isPublicFilesShown();
                    case 10030:
                        return isMarksShown();
                    case 10031:
                        return isInfoShown();
                    default:
                        return false;
                }
            }
            return true;
        }
        return ReadTrackingSettings.isEnabled(categoryId, elementId);
    }

    /**
     * Mirrors hasVisibleAfter by looking at earlier members of the group. The group heads, 10023
     * and 10027, fall to the default and return false.
     */
    public boolean hasVisibleBefore(int optionId) {
        switch (optionId) {
            case 10025:
                return isOptionVisible(10023);
            case 10026:
                return isOptionVisible(10025) || isOptionVisible(10023);
            case 10028:
                return isOptionVisible(10027);
            case 10029:
                return isOptionVisible(10028) || isOptionVisible(10027);
            case 10030:
                return isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);
            case 10031:
                return isOptionVisible(10030) || isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);
            default:
                return false;
        }
    }

    /**
     * The superclass gets the message first. The controller sees it only when the superclass has
     * not handled it.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) {
            return true;
        }
        if (controller != null) {
            return controller.handleMessage(message);
        }
        Logger.logMissing("elementRepresentationController", "element.handleMessage");
        return false;
    }

    /**
     * The controller can only add visibility. A false from it defers to the superclass, so it
     * cannot hide an option the superclass shows.
     */
    @Override
    public boolean isOptionVisible(int optionId) {
        if (controller != null) {
            boolean visible = controller.isActionEnabled(optionId);
            return !visible ? super.isOptionVisible(optionId) : visible;
        }
        Logger.logMissing("elementRepresentationController", "element.isOptionVisible");
        return super.isOptionVisible(optionId);
    }

    /**
     * Only the marks fragment is refreshed. Other current fragments are left alone.
     */
    @Override
    public void refreshCurrentFragment() {
        if (controller != null) {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment instanceof OtherUserMarksFragment) {
                ((OtherUserMarksFragment) fragment).refreshMarks();
            }
        }
    }

    public boolean performDefaultForumAction() {
        return performForumAction(1);
    }

    /**
     * Only action 1 does anything, and only while a forum fragment is current, where it calls
     * goBack. Any exception is swallowed and reported as false, that is, not performed.
     */
    public boolean performForumAction(int action) {
        try {
            if (controller != null) {
                Fragment fragment = controller.getCurrentFragment();
                if (fragment != null && action == 1 && fragment instanceof ForumFragment) {
                    ((ForumFragment) fragment).goBack();
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Opens the forums fragment through the controller, passing no parameters.
     */
    public void switchToForumsTab() {
        if (controller != null) {
            controller.launchFragment(StringUtils.getString(this, R.string.action_element_forums), null, false);
        } else {
            Logger.logMissing("elementRepresentationController", "element.switchToForumsTab");
        }
    }

    /**
     * Result 3113 with RESULT_OK and a positive increment id makes the current marks fragment
     * change its filters so that mark is visible. The early return only ends the method. Request
     * 118 goes to PermissionUtils together with the public files fragment's presenter, and only
     * when that fragment is current.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 3113 && resultCode == RESULT_OK) {
            int incrementId = BundleUtils.getIntExtra(intent, "mark_edit_increment_id_param", -1);
            Logger.debug("MARKINCRID", "onActivityResult id=" + String.valueOf(incrementId));
            if (incrementId > 0) {
                if (controller != null) {
                    Fragment fragment = controller.getCurrentFragment();
                    if (fragment instanceof OtherUserMarksFragment) {
                        ((OtherUserMarksFragment) fragment).changeFiltersForMarkToBeVisible(incrementId);
                        return;
                    }
                }
            }
        } else if (requestCode == 118) {
            if (controller != null) {
                Fragment fragment = controller.getCurrentFragment();
                if (fragment instanceof OtherUserPublicFilesFragment) {
                    PermissionUtils.handleActivityResult(requestCode, resultCode, intent,
                            ((OtherUserPublicFilesFragment) fragment).presenter);
                }
            }
        }
    }

    /**
     * An open top panel is closed first and consumes the back press. After that the controller may
     * consume it, and only then does the superclass handle it.
     */
    @Override
    public void onBackPressed() {
        View overlay = topPanel;
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
            closeTopPanel();
            return;
        }
        if (controller == null || !controller.handleBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Left empty because the header views built in invalidateActionBar register the controller,
     * not this activity, as their click listener.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * The tab widths depend on the screen width returned by the width provider, so they are
     * recomputed after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (controller != null) {
            controller.updateTabsWidth();
        } else {
            Logger.logMissing("elementRepresentationController", "element.onConfigurationChanged");
        }
    }

    /**
     * setContentView has to come before initFromBundle, because initFromBundle looks up the pager,
     * the tab layout and the popup views by id. The value returned by the first trace call is
     * passed back to the second to close the measurement.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        long start = Logger.trace("OEA.create>", 0L);
        super.onCreate(bundle);
        setContentView(R.layout.activity_one_element_pager);
        initFromBundle(extras(bundle));
        Logger.trace("OEA.create<", start);
    }

    /**
     * Neither the element nor the controller is rebuilt here. The new intent's extras only
     * relaunch a fragment in the existing controller, always with firstLaunch true. The reminder
     * value is always put, even when empty, while the search string is put only when non-empty.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            int startCategoryId = ElementCodec.decode(BundleUtils.getStringExtra(intent, "bundle_param_element", "")).kind;
            String startFragment = BundleUtils.getStringExtra(intent, "one_element_start_fragment", "");
            params.put("marks_try_open_reminder", BundleUtils.getStringExtra(intent, "marks_try_open_reminder", ""));
            String marksSearch = BundleUtils.getStringExtra(intent, "marks_search_string", "");
            if (marksSearch.length() > 0) {
                params.put("marks_search_string", marksSearch);
            }
            BundleUtils.copyExtraToMap(intent, params, "bundle_param_element");
            BundleUtils.copyExtraToMap(intent, params, "marks_folder_id");
            BundleUtils.copyExtraToMap(intent, params, "forum_msg_ser_id");
            BundleUtils.copyExtraToMap(intent, params, "forum_msg_num_id");
            BundleUtils.copyExtraToMap(intent, params, "forum_msg_root_ser_id");
            BundleUtils.copyExtraToMap(intent, params, "forum_msg_root_num_id");
            BundleUtils.copyExtraToMap(intent, params, "forums_start_search_string");
            if (controller != null) {
                if (startFragment != null && startFragment.length() > 0) {
                    controller.launchFragment(startFragment, params, true);
                } else {
                    controller.launchFragment(StringUtils.getString(this, R.string.action_element_info), params, true);
                }
            } else {
                Logger.logMissing("elementRepresentationController", "element.onNewIntent");
            }
        }
    }

    @Override
    public void onResume() {
        long start = Logger.trace("OEA.resume>", 0L);
        super.onResume();
        Logger.trace("OEA.resume<", start);
    }

    /**
     * Each user interaction is passed to a current forum fragment, and every other fragment
     * ignores it.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (controller != null) {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment instanceof ForumFragment) {
                ((ForumFragment) fragment).onUserActivity("onUserInteraction");
            }
        }
    }

    /**
     * firstLaunch is saved as false so a restored initFromBundle does not treat the launch as the
     * first one. The element is stored in the same encoded form that initFromBundle decodes, and
     * any exception while writing is ignored.
     */
    @Override
    public void saveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            BundleUtils.putBoolean(bundle, "one_element_first_launch", false);
            BundleUtils.putString(bundle, "bundle_param_element", ElementCodec.encode(categoryId, elementId));
            if (controller != null) {
                controller.saveState(bundle, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The controller's search header is cleared before the superclass closes the panel. Without a
     * controller, only the superclass step runs.
     */
    @Override
    public void closeTopPanel() {
        if (controller != null) {
            controller.updateSearchHeader(null, false, null, null);
        }
        super.closeTopPanel();
    }

    /**
     * For the grouped ids this builds an item with a tick icon when isOptionChecked is true, plus
     * the separator hints from the first, before and after checks. Only 10033 gets a submenu,
     * listing messages, forum, public files (only with department access), marks and info in that
     * order, each ticked when its fragment is current. All other ids, including 10032, go to the
     * superclass.
     */
    @Override
    public BaseActivity.MenuItemInfo createMenuItem(int optionId) {
        switch (optionId) {
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10029:
            case 10030:
            case 10031:
            case 10033: {
                boolean firstInGroup = isFirstInGroup(optionId);
                boolean checked = isOptionChecked(optionId);
                boolean visibleBefore = hasVisibleBefore(optionId);
                boolean visibleAfter = hasVisibleAfter(optionId);
                ArrayList<MenuEntry> subOptions = null;
                String icon = checked ? "vmg_menu_tick" : null;
                boolean hasSubOptions;
                if (optionId == 10033) {
                    String messagesIcon = isOptionChecked(10027) ? "vmg_menu_tick" : null;
                    String forumIcon = isOptionChecked(10028) ? "vmg_menu_tick" : null;
                    String marksIcon = isOptionChecked(10030) ? "vmg_menu_tick" : null;
                    String infoIcon = isOptionChecked(10031) ? "vmg_menu_tick" : null;
                    MenuEntry messagesOption = new MenuEntry(10027, false, false, true, messagesIcon, null, false, false);
                    MenuEntry forumOption = new MenuEntry(10028, false, true, true, forumIcon, null, false, true);
                    MenuEntry marksOption = new MenuEntry(10030, false, true, true, marksIcon, null, false, true);
                    MenuEntry infoOption = new MenuEntry(10031, false, true, false, infoIcon, null, false, true);
                    subOptions = new ArrayList<MenuEntry>();
                    subOptions.add(messagesOption);
                    subOptions.add(forumOption);
                    if (BaseActivity.isDepartmentAccessible(elementId, categoryId)) {
                        String filesIcon = isOptionChecked(10029) ? "vmg_menu_tick" : null;
                        subOptions.add(new MenuEntry(10029, false, true, true, filesIcon, null, false, true));
                    }
                    subOptions.add(marksOption);
                    subOptions.add(infoOption);
                    hasSubOptions = true;
                } else {
                    hasSubOptions = false;
                }
                return newMenuItem(optionId, firstInGroup, visibleBefore, visibleAfter, icon, subOptions, false, false,
                        hasSubOptions, false);
            }
            default:
                return super.createMenuItem(optionId);
        }
    }

    /**
     * Only 10033 and 10023 to 10026 are added as top-level ids. The tab options 10027 to 10031
     * appear as sub-entries of 10033, built in createMenuItem. A null list is ignored.
     */
    @Override
    public void addOptionIds(ArrayList<Integer> list) {
        if (list == null) {
            return;
        }
        list.add(Integer.valueOf(10033));
        list.add(Integer.valueOf(10023));
        list.add(Integer.valueOf(10024));
        list.add(Integer.valueOf(10025));
        list.add(Integer.valueOf(10026));
    }

    /**
     * Returns null no matter which element is loaded into the element field.
     */
    @Override
    public ElementCodec getCurrentElement() {
        return null;
    }

    /**
     * Shows "???" in place of the fragment description when there is no controller.
     */
    @Override
    public String getDebugInfo() {
        return String.format("OneElementActivity>%s",
                controller != null ? BaseFragment.describeFragment(controller.getCurrentFragment()) : "???");
    }

    /**
     * The controller gets the click first. The superclass handles it only when the controller does
     * not, or when there is no controller.
     */
    @Override
    public boolean processOptionClick(int optionId) {
        boolean handled;
        if (controller != null) {
            handled = controller.handleAction(optionId);
        } else {
            Logger.logMissing("elementRepresentationController", "element.processOptionClick");
            handled = false;
        }
        return !handled ? super.processOptionClick(optionId) : handled;
    }
}
