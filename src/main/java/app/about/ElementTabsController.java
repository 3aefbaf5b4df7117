/*
 * Runs the tab area, header and menu actions of a screen that shows one element: either a user
 * (type 2) or another element. The activity passes in views, callbacks and tab keys, adds header
 * views with setHeaderViews, then calls setupPager and setReady; refresh does nothing before
 * setReady(true). With usePager set, a MarksRoute adapter feeds a ViewPager2, and its TabLayout
 * strip holds one tab for every key in allTabKeys, while page positions index visibleTabKeys. Tab
 * clicks, menu actions and fragment callbacks all open pages through launchFragment. refresh
 * redraws the header and badges and rebuilds the pager when the feed tab appears or goes.
 */
package app.about;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.adapters.MarksRoute;
import app.adapters.MenuItemHolder;
import app.adapters.MenuRowFactory;

import app.badge.AddToContactsDialog;
import app.badge.BackgroundUtils;
import app.badge.BadgeAnimations;
import app.badge.BundleUtils;
import app.badge.ElementTitles;
import app.badge.EventBus;
import app.badge.FeatureFlags;
import app.badge.Logger;
import app.badge.MoveFromContactsDialog;
import app.badge.ResourceUtils;
import app.badge.ScreenNames;
import app.badge.SearchHeader;
import app.badge.SettingsStore;
import app.badge.ShareDialogs;
import app.badge.ViewUtils;

import forums.ForumPinning;
import forums.ForumReadMarker;
import forums.ForumSubscription;
import app.channels.ReadTrackingSettings;

import app.contacts.BaseFragment;
import app.contacts.ElementInfoFragment;
import app.contacts.ForumFragment;
import app.contacts.ForumsFragment;
import app.contacts.OneElementMessagesFragment;
import app.contacts.OtherUserInfoFragment;
import app.contacts.OtherUserMarksFragment;
import app.contacts.OtherUserMarksFragment2;
import app.contacts.OtherUserMessagesFragment;
import app.contacts.OtherUserPublicFilesFragment;

import app.elements.ChannelElementFactory;
import app.favorites.FavoriteStore;
import app.model.CurrentFolderProvider;
import elements.Element;
import contacts.ContactsActions;
import elements.ElementCodec;

import app.session.ElementState;
import app.core.ElementId;
import core.UpdateCodes;
import app.session.UserSession;

import settings.AppSettings;

import app.tabs.TabIndicatorFactory;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.OneElementActivity;
import ru.talvovan.app_288000054416.OtherUserActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.utils.AppUtils;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

/**
 * Implements View.OnClickListener only to hand clicks on to the listener given at construction.
 * Most other state is view references and flags set by setupPager, launchFragment and the page
 * callback.
 */
public class ElementTabsController implements View.OnClickListener {

    /**
     * Picks TabBar (true) over TabHost for tabs without the pager. getTabView, selectTab and
     * updateTabsWidth read it in every mode, but setupPager consults it only when usePager is
     * false. Nothing in this class reassigns it.
     */
    private boolean useCustomTabs = true;

    private BaseActivity activity;
    /**
     * Filled lazily by getFragmentManager from fragmentManagerProvider; launchFragment and
     * getFragmentAt fill it again while it is null.
     */
    FragmentManager fragmentManager = null;

    private FragmentManagerProvider fragmentManagerProvider;
    private WidthProvider widthProvider;

    /**
     * Created only in setupPager's custom-tab branch. Until then getTabView returns null and
     * updateTabsWidth logs a warning instead of laying out tabs.
     */
    private TabBar tabsController;
    private TabHost tabHost;

    private LinearLayout tabsLayout = null;
    private HorizontalScrollView tabsScroll = null;
    private LinearLayout shareLayout = null;
    private TextView shareButton = null;

    /**
     * The element this screen shows; type 2 takes the user branches. refresh,
     * invalidateMessagesTab and most user actions dereference it, so it has to be set before
     * setReady(true) makes refresh run.
     */
    private ElementCodec element;
    /**
     * Appended to the localized title to form fragment tags in launchFragment's manager path, and
     * stripped again by findTabKey. It also prefixes several log messages.
     */
    private String elementTag;
    private int fragmentContainerId;
    private View.OnClickListener clickListener;

    /**
     * Position of the page last selected, -1 before any selection. onPageSelected pushes the old
     * value onto pageStack before replacing it, and launchFragment sets it directly when saveStack
     * is true.
     */
    private int currentPage = -1;
    /**
     * Page history that handleBack pops. It is rebuilt from savedStackState when the adapter is
     * first made, and saveState writes it back with StringUtils.joinStack, but only while a
     * ForumFragment is the current page.
     */
    private Stack<Integer> pageStack;
    /**
     * When true, the next onPageSelected pushes the old currentPage onto pageStack; when false,
     * that one selection is not recorded and the flag turns true again. handleBack and
     * launchFragment with saveStack clear it first, so the page change they cause adds no history
     * entry.
     */
    private boolean restoringPage;

    /**
     * Tab titles in the order the TabHost and TabBar branches add them. getTabView indexes match
     * this order, and findTabKey searches it; the pager path doesn't fill it.
     */
    private ArrayList<String> tabKeys = new ArrayList<>();
    /**
     * Set by selectTab just before a programmatic TabHost switch, so the change listener drops
     * that one event instead of launching the fragment again.
     */
    private boolean ignoreTabChange = false;

    /**
     * Lets setupShareButton style the button and attach its listeners once; later calls only
     * update the layout's visibility.
     */
    private boolean headerInitialized = false;
    private LinearLayout headerLayout;
    private ImageView headerHiddenAvatarImage;
    private ImageView headerAvatarImage;
    private ImageView headerDraftIcon;
    private ImageView headerAlarmIcon;
    private ImageView headerTypingIcon;
    private LinearLayout headerTitleLayout;
    private LinearLayout headerSubtitleLayout;
    private LinearLayout headerButtonsLayout;
    private TextView headerTitle;
    private TextView headerSubtitle;

    /**
     * Badge holder handed to BadgeAnimations for the messages tab. It is made on the first
     * invalidateMessagesTab and refilled with the current tab views on every call, since
     * setupPager can replace the tab views.
     */
    private MenuItemHolder messagesTabInfo = null;
    private RelativeLayout messagesTabLayout = null;
    private TextView messagesTabCount = null;

    /**
     * Same role as messagesTabInfo, for the feed tab's pinned-message badge filled by
     * invalidateForumTab.
     */
    private MenuItemHolder forumsTabInfo = null;
    private RelativeLayout forumsTabLayout = null;
    private TextView forumsTabCount = null;

    /**
     * feedCondition, messagesCondition, marksCondition and infoCondition decide which tab is
     * selected only when usePager is false; in pager mode the key of the current page decides.
     * markReadCondition is asked in every mode by isTabAvailableMarkRead.
     */
    private Condition feedCondition;
    /**
     * Asked by isTabAvailable with the slot from tabSlot. When it is null, no switch-tab action is
     * ever reported as available.
     */
    private TabEnabledCheck tabEnabledCheck;
    private Condition markReadCondition;
    private Condition messagesCondition;
    private Condition marksCondition;
    private Condition infoCondition;

    /**
     * Gate for refresh, switched on by setReady; refresh returns at once while it is false.
     */
    private boolean ready;

    /**
     * Selects the ViewPager2 path in nearly every method; nothing in this class assigns false to
     * it.
     */
    private boolean usePager = true;
    /**
     * Passed unchanged to BadgeAnimations.updateTarget for the header and tab badges.
     */
    private Object hostObject;
    private MarksRoute pagerAdapter;
    private ViewPager2 pager;
    private TabLayout tabLayout;
    private int initialTab;
    /**
     * Per-slot tab arguments, given to the MarksRoute adapter only when setupPager first creates
     * it.
     */
    private HashMap<Integer, MarksRoute.MarksArgs> tabStates;
    /**
     * Every tab key in strip order, hidden tabs included. TabLayout indexes are looked up here,
     * never in visibleTabKeys.
     */
    private ArrayList<String> allTabKeys;
    /**
     * Keys of the pages the pager shows, indexed by page position. The adapter gets the same list,
     * and refresh removes or inserts feed_tab in it in place.
     */
    private ArrayList<String> visibleTabKeys;
    /**
     * Saved page history as a string, parsed once by StringUtils.splitStack when the adapter is
     * first created.
     */
    private String savedStackState;
    /**
     * Turns on the public-files tab, its folder menu and the mode handling in setPublicFilesMode
     * and launchFragment.
     */
    private boolean hasPublicFiles;
    /**
     * Whether a feed tab exists. refresh re-reads it from element.hasFeed() and rebuilds the pager
     * when the value flips.
     */
    private boolean hasFeedTab;

    /**
     * Search overlay views, shown and hidden by updateSearchHeader; getHeaderRect reports the
     * header's screen bounds while it is visible.
     */
    private LinearLayout searchHeader;
    private EditText searchField;
    private LinearLayout searchContainer;

    /**
     * Folder popup opened from the pager's files tab. Its dismiss listener clears this field, and
     * a new click dismisses any old popup before building another.
     */
    private PopupWindow popupWindow = null;

    /**
     * Last folder mode used by the files tab, -1 before any. setPublicFilesMode stores it only
     * when hasPublicFiles is set and the tab icon is found; launchFragment and the tab click reuse
     * it when no mode is passed.
     */
    private int publicFilesMode = -1;
    /**
     * Element whose files the files tab last opened; null means the shown element is used.
     */
    private ElementCodec publicFilesElement = null;

    /**
     * State of the delayed status refresh run by scheduleRefresh: one reusable runnable, whether
     * refreshing is allowed, whether a post is pending, and the time value it was posted for.
     */
    Runnable refreshRunnable = null;
    boolean refreshEnabled = true;
    boolean refreshScheduled = false;
    int refreshTime = 0;

    /**
     * Only stores its arguments and clears ready; no view is built here. The tab key lists are
     * kept as the caller's own list objects, so refresh's edits to visibleTabKeys also reach the
     * caller and the adapter.
     */
    public ElementTabsController(BaseActivity activity,
                                 TabHost tabHost,
                                 ElementCodec element,
                                 String elementTag,
                                 int fragmentContainerId,
                                 LinearLayout tabsLayout,
                                 HorizontalScrollView tabsScroll,
                                 LinearLayout shareLayout,
                                 TextView shareButton,
                                 View.OnClickListener onClickListener,
                                 FragmentManagerProvider fragmentManagerProvider,
                                 WidthProvider widthProvider,
                                 Condition feedCondition,
                                 TabEnabledCheck tabEnabledCheck,
                                 Condition markReadCondition,
                                 Condition messagesCondition,
                                 Condition marksCondition,
                                 Condition infoCondition,
                                 Object hostObject,
                                 ViewPager2 pager,
                                 TabLayout tabLayout,
                                 int initialTab,
                                 HashMap<Integer, MarksRoute.MarksArgs> tabStates,
                                 ArrayList<String> allTabKeys,
                                 ArrayList<String> visibleTabKeys,
                                 String savedStackState,
                                 boolean hasPublicFiles,
                                 boolean hasFeed,
                                 LinearLayout searchHeader,
                                 EditText searchField,
                                 LinearLayout searchContainer) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.element = element;
        this.elementTag = elementTag;
        this.fragmentContainerId = fragmentContainerId;
        this.tabsLayout = tabsLayout;
        this.tabsScroll = tabsScroll;
        this.shareLayout = shareLayout;
        this.shareButton = shareButton;
        this.clickListener = onClickListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.widthProvider = widthProvider;
        this.feedCondition = feedCondition;
        this.tabEnabledCheck = tabEnabledCheck;
        this.markReadCondition = markReadCondition;
        this.messagesCondition = messagesCondition;
        this.marksCondition = marksCondition;
        this.infoCondition = infoCondition;
        this.ready = false;
        this.hostObject = hostObject;
        this.pager = pager;
        this.tabLayout = tabLayout;
        this.initialTab = initialTab;
        this.tabStates = tabStates;
        this.allTabKeys = allTabKeys;
        this.visibleTabKeys = visibleTabKeys;
        this.savedStackState = savedStackState;
        this.hasPublicFiles = hasPublicFiles;
        this.hasFeedTab = hasFeed;

        this.searchHeader = searchHeader;
        this.searchField = searchField;
        this.searchContainer = searchContainer;
    }

    /**
     * Answers whether the tab at a slot index from tabSlot may be switched to; the index follows
     * the user or element slot order.
     */
    public interface TabEnabledCheck {
        boolean isTabEnabled(int actionId);
    }

    /**
     * Plain boolean callback for selection state kept by the host when the pager isn't used.
     */
    public interface Condition {
        boolean check();
    }

    /**
     * Supplies the width updateTabsWidth spreads TabHost tabs over; without it the activity's
     * screen width is used.
     */
    public interface WidthProvider {
        int getWidth();
    }

    /**
     * Asked once by getFragmentManager; its answer is cached in fragmentManager.
     */
    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }

    /**
     * Adds a TabHost tab whose icon is fully opaque.
     */
    private void addTab(String tabName, String imageKey) {
        addTabIndicator(tabName, imageKey, true);
    }

    /**
     * Elements of type 2 take the user branches throughout this class; null is not a user.
     */
    public static boolean isUserElement(ElementCodec element) {
        if (element == null) {
            return false;
        }
        return element.getType() == 2;
    }

    /**
     * Builds a TabHost tab: the indicator hides its text and shows the icon at half the icon box,
     * faded to 0.3 alpha when lockImage is false. The icon goes through
     * getConstantState().newDrawable().mutate(), so later state changes apply to this copy only.
     * The title is appended to tabKeys in the same order as the tab widget, which getTabView
     * lookups rely on.
     */
    private void addTabIndicator(String tabName, String imageName, boolean lockImage) {
        TabHost host = tabHost;
        if (host != null) {
            TabHost.TabSpec myTabSpec = host.newTabSpec(tabName);

            Drawable tabIcon = ResourceUtils.getDrawable(imageName).getConstantState().newDrawable().mutate();

            View myTabView = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, null, false);

            View textView = myTabView.findViewById(R.id.tabIndicatorText);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            ImageView imgView = (ImageView) myTabView.findViewById(R.id.tabIndicatorImg);

            // Half the icon box on each side; for example, a 96 by 96 box gives a 48 by 48 image.
            ViewUtils.setSize(imgView, (int) (ResourceUtils.getIconBox().width * 0.5f), (int) (ResourceUtils.getIconBox().height * 0.5f));
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            imgView.setAlpha(lockImage ? 1.0f : 0.3f);
            imgView.setImageDrawable(tabIcon);

            myTabSpec.setIndicator(myTabView);
            myTabSpec.setContent(android.R.id.tabcontent);

            tabHost.addTab(myTabSpec);

            tabKeys.add(tabName);
            // The tab just added is the last child of the tab widget, so count minus one addresses
            // it.
            int index = tabHost.getTabWidget().getTabCount() - 1;
            tabHost.getTabWidget().getChildAt(index).setBackgroundResource(R.drawable.tab_background);
            tabHost.getTabWidget().getChildAt(index).setEnabled(true);
        } else {
            Logger.warn("OERC", elementTag + "addTab !!! no tab host !!!");
        }
    }

    /** The strip holds a tab for every key, hidden ones too: the underline goes to page position's own tab. */
    private void moveUnderline(int position, float positionOffset) {
        // Positions beyond visibleTabKeys are ignored. Example: visible [messages, marks, info]
        // inside all [messages, feed, marks, info] sends page 1 to strip index 2.
        if (allTabKeys != null && position < visibleTabKeys.size()) {
            tabLayout.setScrollPosition(allTabKeys.indexOf(visibleTabKeys.get(position)), positionOffset, true);
        }
    }

    /**
     * Fills the header icons for an element and returns the icon size applied. The avatar's
     * measured size is compared with the size passed in, and the larger value on each side is
     * applied to the hidden avatar, avatar and draft icon and returned; sizing is skipped if
     * either side is zero. For example, 40x40 passed in with an avatar measuring 48x36 returns
     * 48x40. updateHeaderViews uses the returned width for the title layout.
     */
    public static Point updateAppBarIcons(ElementCodec element, ImageView typingIcon, ImageView avatarImage, ImageView draftIcon, ImageView hiddenAvatarImage,
                              ImageView alarmIcon, int currentIconWidth, int currentIconHeight, Object hostObject) {
        boolean isUser = isUserElement(element);
        if (!isUser) {
            typingIcon.setVisibility(View.GONE);
        }

        // Only user elements can be online, so other elements always hide the draft icon.
        boolean isOnline = isUser && ((Element) element).isOnline();

        // Users show the image named by their avatar key, other elements the one named by their
        // icon key.
        avatarImage.setImageDrawable(ResourceUtils.getDrawable((isUser ? ((Element) element).getAvatarKey() : element.getIconKey()).toString()));
        avatarImage.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (isOnline) {
            draftIcon.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_draft_subimage"));
            draftIcon.setVisibility(View.VISIBLE);
        } else {
            draftIcon.setVisibility(View.GONE);
        }
        int iconHeight = avatarImage.getMeasuredHeight();
        int iconWidth = avatarImage.getMeasuredWidth();

        if (iconHeight > currentIconHeight) {
            currentIconHeight = iconHeight;
        }

        if (iconWidth > currentIconWidth) {
            currentIconWidth = iconWidth;
        }

        if (currentIconHeight * currentIconWidth != 0) {
            ViewUtils.setSize(hiddenAvatarImage, currentIconWidth, currentIconHeight);
            ViewUtils.setSize(avatarImage, currentIconWidth, currentIconHeight);
            ViewUtils.setSize(draftIcon, currentIconWidth, currentIconHeight);
        }
        avatarImage.setVisibility(View.VISIBLE);

        // A positive getMarkCount(3) shows the alarm icon.
        boolean hasAlarm = (element.getMarkCount(3) > 0);
        if (hasAlarm) {
            // The result of updateTarget gates the icon: below zero nothing changes; zero restarts
            // the animation and shows the icon with its current drawable; above zero also reloads
            // the drawable and sizes it to a third of the scaled size first.
            int state = BadgeAnimations.updateTarget(111, alarmIcon, true, "oneElementAppBarAlarm", hostObject);
            if (state >= 0) {
                if (state > 0) {
                    alarmIcon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
                    int h = (int) ResourceUtils.getScaledSize(1.0f / 3.0f, false);
                    int w = (int) ResourceUtils.getScaledSize(1.0f / 3.0f, true);
                    if (h * w != 0) {
                        ViewUtils.setSize(alarmIcon, w, h);
                    }
                }
                BaseActivity.startAlarmAnimation(alarmIcon);
                alarmIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // When the alarm goes away and updateTarget returns zero, pivot and rotation are reset
            // before hiding, so the next showing starts unrotated.
            if (BadgeAnimations.updateTarget(111, alarmIcon, false, "oneElementAppBarAlarm", hostObject) == 0) {
                alarmIcon.setPivotX(0);
                alarmIcon.setPivotY(0);
                alarmIcon.setRotation(0);
            }
            alarmIcon.setVisibility(View.GONE);
        }
        // The typing icon only changes when updateTarget returns a positive value: the pencil
        // drawable is set, sized to a third of the scaled size and shown. Zero or less leaves it
        // as it is.
        if (isUser && ((Element) element).isTyping()) {
            int state = BadgeAnimations.updateTarget(222, typingIcon, true, "oneElementAppBarTyping", hostObject);
            if (state >= 0 && state > 0) {
                typingIcon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_pencil"));
                int h = (int) ResourceUtils.getScaledSize(1.0f / 3.0f, false);
                int w = (int) ResourceUtils.getScaledSize(1.0f / 3.0f, true);
                if (h * w != 0) {
                    ViewUtils.setSize(typingIcon, w, h);
                }
                typingIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // Zero from updateTarget resets the horizontal offset the typing animation moves.
            if (BadgeAnimations.updateTarget(222, typingIcon, false, "oneElementAppBarTyping", hostObject) == 0) {
                typingIcon.setTranslationX(0);
            }
            typingIcon.setVisibility(View.GONE);
        }
        return new Point(currentIconWidth, currentIconHeight);
    }

    /**
     * Stricter than isUserElement: the element must also be an Element, so the casts to Element
     * that follow this check hold.
     */
    private boolean isUserMode() {
        ElementCodec e = this.element;
        if (e == null) {
            return false;
        }
        return e instanceof Element && e.getType() == 2;
    }

    /**
     * A switch-tab action is available only when the host's check accepts its slot and, while a
     * visible key list exists, the tab's key is in it. For a user, 10018 maps to marks_tab, slot
     * 3, and then needs marks_tab to be visible.
     */
    private boolean isTabAvailable(int actionId) {
        if (tabEnabledCheck != null) {
            return tabEnabledCheck.isTabEnabled(tabSlot(actionId)) && (visibleTabKeys == null || visibleTabKeys.contains(tabKeyOf(actionId)));
        } else {
            return false;
        }
    }

    /** The tab key of a "switch to tab" option (10014..10019 of users, 10027..10031 of elements). */
    private static String tabKeyOf(int actionId) {
        switch (actionId) {
            case 10014: case 10027: return "messages_tab";
            case 10015: case 10028: return "feed_tab";
            case 10016: case 10017: case 10029: return "public_files_tab";
            case 10018: case 10030: return "marks_tab";
            // Any other id, 10019 and 10031 included, falls back to info_tab.
            default: return "info_tab";
        }
    }

    /** The slot of a tab in the hosts' tab arguments: users 0 messages .. 4 info, elements 0 feed .. 3 info. */
    private int tabSlot(int actionId) {
        String[] slots = isUserMode() ? new String[] {"messages_tab", "feed_tab", "public_files_tab", "marks_tab", "info_tab"}
                : new String[] {"feed_tab", "public_files_tab", "marks_tab", "info_tab"};
        // A key missing from the slot list gives -1; for instance messages_tab on a non-user
        // element.
        return java.util.Arrays.asList(slots).indexOf(tabKeyOf(actionId));
    }

    /**
     * Arms or cancels one delayed refresh that posts bus message 9 with the element, which
     * handleMessage turns into refresh for users. Enabling with time 0 only makes the runnable; a
     * nonzero time posts it unless a post for that same time is already pending. Disabling cancels
     * any pending post, drops the runnable and clears the pending state.
     */
    private void scheduleRefresh(boolean enabled, int time) {
        this.refreshEnabled = enabled;
        if (enabled) {
            // The runnable is created once and reused, so EventBus.cancel can find it
            // later. It does nothing once refreshing is disabled and clears refreshScheduled
            // before posting.
            if (this.refreshRunnable == null) {
                this.refreshScheduled = false;
                this.refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!refreshEnabled) {
                            return;
                        }
                        if (element != null) {
                            refreshScheduled = false;
                            EventBus.post(9, 0, 1, element);
                        }
                    }
                };
            }
            // Reposts when no post is pending or the time changed, so repeated header updates with
            // the same status time don't stack posts.
            if (time != 0 && (!this.refreshScheduled || time != this.refreshTime)) {
                // The range's end (y) is passed to postDelayed first and its start (x) second.
                Point timeRange = getTimeRange(time);
                int toTime = timeRange.x;
                int fromTime = timeRange.y;
                this.refreshScheduled = true;
                this.refreshTime = time;
                EventBus.postDelayed(refreshRunnable, fromTime, toTime);
            }
        } else {
            if (this.refreshRunnable != null) {
                EventBus.cancel(refreshRunnable);
            }
            this.refreshRunnable = null;
            this.refreshScheduled = false;
            this.refreshTime = 0;
        }
    }

    /**
     * Users get their own status title, except when their info is loaded (or absent) and the
     * session isn't authorized, which gives an empty title with count 0. Other elements get their
     * title from ElementTitles with count 0. The count is what updateHeaderViews passes to
     * scheduleRefresh as the refresh time.
     */
    public static Element.ElementTitle getStatusInfo(ElementCodec element) {
        if (element == null) {
            return new Element.ElementTitle("", 0);
        }
        if (isUserElement(element)) {
            Element user = (Element) element;
            boolean isReady = true;
            // Info that exists but hasn't loaded skips the authorization check, so the user's own
            // status is returned.
            if (user.info != null && !user.info.isLoaded()) {
                isReady = false;
            }
            if (isReady && !UserSession.isAuthorized()) {
                return new Element.ElementTitle("", 0);
            }
            return user.getStatusInfo();
        } else {
            return new Element.ElementTitle(ElementTitles.getTitle(element), 0);
        }
    }

    /**
     * Users show their raw name, other elements ElementTitles' display name; null gives an empty
     * string.
     */
    public static String getElementName(ElementCodec element) {
        if (element == null) {
            return "";
        }
        if (isUserElement(element)) {
            return element.getName();
        } else {
            return ElementTitles.getDisplayName(element);
        }
    }

    /**
     * Width for updateTabsWidth: the provider's if one was given, else the x size from the
     * activity.
     */
    private int getScreenWidth() {
        if (this.widthProvider != null) {
            return widthProvider.getWidth();
        } else {
            return activity.getScreenSize().x;
        }
    }

    /**
     * Returns (now, end) in Unix seconds, where end is one second past the next moment whose
     * seconds within the minute equal those of timeTo. Example: now 1000 (second 40) and timeTo
     * 125 (second 5) give delta 5 - 40 + 60 = 25, so (1000, 1026). Equal seconds wrap a whole
     * minute ahead (end = now + 61). A timeTo of zero or below gives (now, now + 1).
     */
    private Point getTimeRange(int timeTo) {
        int timeFrom = (int) (System.currentTimeMillis() / 1000L);
        if (timeTo <= 0) {
            return new Point(timeFrom, timeFrom + 1);
        }
        int fromSecond = timeFrom % 60;
        int toSecond = timeTo % 60;
        int delta;
        if (toSecond > fromSecond) {
            delta = toSecond - fromSecond;
        } else {
            delta = toSecond - fromSecond + 60;
        }
        return new Point(timeFrom, timeFrom + 1 + delta);
    }

    /**
     * Builds one row of the public-files popup for a row type, or null when the row doesn't apply.
     * Types 0 to 2 need a user other than the current one, types 2 and 3 also need an accessible
     * parent department, 4 needs a current folder, and 5 the session's own user. The row carries
     * the element whose files it opens; setupTabClick later maps type t to folder mode t + 2.
     */
    public static MenuRowFactory.MenuRow buildPublicFilesItem(int type, Element currentUser) {
        ElementCodec ref = currentUser;
        String title = "";
        boolean common = false;

        switch (type) {
            case 0:
                if (currentUser != null && currentUser.getId() != UserSession.getCurrentUserId()) {
                    title = String.format("Общие файлы с \"%s\"", ElementTabsController.getElementName(currentUser));
                    common = true;
                } else {
                    ref = null;
                }
                break;
            case 1:
                if (currentUser != null && currentUser.getId() != UserSession.getCurrentUserId()) {
                    title = String.format("Файлы \"%s\"", ElementTabsController.getElementName(currentUser));
                } else {
                    ref = null;
                }
                break;
            case 2:
                // The assignment inside the condition keeps the user's parent as the row element;
                // if any test fails, ref is cleared.
                if (currentUser != null && currentUser.getId() != UserSession.getCurrentUserId() && (ref = currentUser.parent) != null
                        && BaseActivity.isDepartmentAccessible(ref.getId(), ref.getType())) {
                    title = String.format("Файлы отдела \"%s\"", ref.getName());
                } else {
                    ref = null;
                }
                break;
            case 3: {
                Element ownUser = UserSession.getOwnUser();
                if (ownUser != null && (ref = ownUser.parent) != null && BaseActivity.isDepartmentAccessible(ref.getId(), ref.getType())) {
                    title = String.format("Файлы отдела \"%s\"", ref.getName());
                } else {
                    ref = null;
                }
                break;
            }
            case 4:
                ref = CurrentFolderProvider.getCurrent();
                if (ref != null) {
                    // The community wording is used whenever community or organization mode is on;
                    // the organization wording only when both are off.
                    title = String.format("Файлы %s \"%s\"",
                            !AppSettings.isCommunityMode() && !AppSettings.isOrganizationMode() ? "организации" : "сообщества",
                            ref.getName());
                }
                break;
            case 5: {
                Element ownUser = UserSession.getOwnUser();
                ref = ownUser;
                if (ownUser != null) {
                    title = "Мои файлы";
                }
                break;
            }
            default:
                ref = null;
                break;
        }

        // An empty title is how every branch signals that the row doesn't apply, so no row is
        // made.
        if (title.length() == 0) {
            return null;
        }

        // Only the common-files row (type 0) gets the common icon; every other row gets the plain
        // one.
        String icon = String.format("%s%s", "$user_image;@drawable;vmg_empty_scale=2f;",
                common ? "vmg_public_files_common_icon_yellow" : "vmg_public_files_icon_yellow");
        MenuRowFactory.MenuRow row = new MenuRowFactory.MenuRow(title, type, false, icon);
        row.element = ref;
        return row;
    }

    /**
     * Builds a layered drawable spec for the marks tab: base, checkmark, favorite star (enabled
     * variant when favorite), an optional clock, then a flag. The clock is added for alarmValue 0
     * or below: colored at exactly 0, empty below 0; a positive value adds no clock.
     * invalidateMarksTab passes getMarkCount(3), or -1 with no element.
     */
    public static String buildAppBarBadges(boolean favorite, int alarmValue, int flag) {
        // The %s format writes floats through their string form, so the decimal point doesn't
        // depend on locale; 0.64f becomes "0.64" followed by the literal f.
        StringBuilder sb = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", 0.64f, 1.0f));
        sb.append(";");
        sb.append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", 1.55f, 0.9919999f));
        sb.append(";");
        sb.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%",
                String.format("vmg_marks_favorite_star%s", (favorite ? "_enabled" : "")), 3.2f, 2.048f));

        boolean hasAlarm = (alarmValue >= 0);
        boolean showAlarm = (alarmValue <= 0);

        if (showAlarm) {
            String alarmIconKey = (hasAlarm ? "vmg_clock_color" : "vmg_clock_empty");
            sb.append(";");
            sb.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", alarmIconKey, 3.0f, 1.92f));
        }

        // Flag ids above zero use FlagResources' drawable; zero or below use the generic tab flag.
        String flagName = (flag > 0 ? FlagResources.getFlagDrawableName(flag, false) : "vmg_tabs_flag");
        String flagPart = "@drawable;" + flagName
                + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", 4.0f, 2.56f);

        return sb.append(";").append(flagPart).toString();
    }

    /**
     * Maps a name to an entry of tabKeys: an exact match, or the entry followed by exactly
     * elementTag, which is how launchFragment builds fragment tags. With elementTag "_7", "Info_7"
     * resolves to "Info". The first match in tabKeys wins; null, empty or unknown names give "".
     */
    private String findTabKey(String name) {
        if (name != null && name.length() > 0) {
            for (int i = 0; i < this.tabKeys.size(); i++) {
                String key = this.tabKeys.get(i);
                boolean isKey = name.equals(key);
                if (!isKey && name.startsWith(key) && name.substring(key.length()).equals(this.elementTag)) {
                    isKey = true;
                }
                if (isKey) {
                    return key;
                }
            }
        }
        return "";
    }

    /**
     * Returns the tab view at an index from TabBar or from the TabHost widget, depending on
     * useCustomTabs. Without the needed object it returns null, and any exception from the widget
     * also becomes null.
     */
    private View getTabView(int tabIndex) {
        if (useCustomTabs) {
            if (tabsController == null) {
                return null;
            }
            return tabsController.getTab(tabIndex);
        }
        TabHost host = tabHost;
        if (host == null) {
            return null;
        }
        try {
            return host.getTabWidget().getChildAt(tabIndex);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on every page selection, using BaseFragment.onPostResume as the hook for the page just
     * shown.
     */
    private void refreshCurrentFragment() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onPostResume();
        }
    }

    /**
     * Redraws the info tab icon as a layered spec: the info icon, plus for users a live marker
     * when isNew and a plus when not in contacts, and for channels a plus while not subscribed.
     * Only tab views containing tabWithNumberLayout are changed.
     */
    private void invalidateInfoTab() {
        View tab = null;

        if (this.usePager) {
            if (tabLayout != null) {
                // With the pager the tab is found by the key's position in allTabKeys, because the
                // strip holds every key.
                int tabIndex = allTabKeys.indexOf("info_tab");
                TabLayout.Tab t = tabLayout.getTabAt(tabIndex);
                if (t != null) {
                    tab = t.getCustomView();
                }
            }
        } else if (tabHost != null) {
            // Without the pager, tabs are found by their localized title, which is what tabKeys
            // stores.
            int id = (isUserElement(this.element) ? R.string.action_other_user_info : R.string.action_element_info);
            tab = getTabView(tabKeys.indexOf(activity.getResources().getString(id)));
        } else {
            Logger.warn("OERC", "invalidateInfoTab !!! no tab host !!!");
        }
        if (tab != null && tab.findViewById(R.id.tabWithNumberLayout) != null) {
            ImageView indicator = (ImageView) tab.findViewById(R.id.tabWithNumberIndicatorImg);
            if (indicator != null) {
                // String.valueOf keeps the scale numbers free of locale formatting.
                String scale = String.format("scaleXY=%sf|%sf", String.valueOf(1.32f), String.valueOf(1.1f));
                StringBuilder sb = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s",
                        String.valueOf(0.8333333f), scale));

                if (isUserElement(this.element)) {
                    if (this.element != null) {
                        if (((Element) this.element).isNew()) {
                            sb.append(";");
                            sb.append(String.format("vmg_live*scaleXY=%sf|2f*ALIGN=TR", String.valueOf(2.4f)));
                        }
                        if (!((Element) this.element).isInContacts()) {
                            sb.append(";");
                            sb.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
                        }
                    }
                } else if (ElementCodec.isChannel(this.element) && !ForumSubscription.isSubscribed(this.element)) {
                    sb.append(";");
                    sb.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
                }

                // Sized to 0.6 of the icon box width and 0.5 of its height; a 100 by 100 box gives
                // 60 by 50.
                ViewUtils.setSize(indicator, (int) (ResourceUtils.getIconBox().width * 0.5f * 1.2f), (int) (ResourceUtils.getIconBox().height * 0.5f * 1.0f));
                indicator.setScaleType(ImageView.ScaleType.FIT_XY);
                indicator.setImageDrawable(ResourceUtils.getDrawable(sb.toString()));
            }
        }
    }

    /**
     * Empty hook called by refresh between the feed tab and marks tab updates.
     */
    private void onUpdateHook() {
    }

    /**
     * Colors the strip: the tab whose key is on the current page gets colorTabSelected, every
     * other tab, hidden ones included, colorPrimary. Strip index i pairs with allTabKeys at i, so
     * the strip has to be built in allTabKeys order as setupPager does. The current page must be a
     * valid index into visibleTabKeys.
     */
    private void updateTabColors() {
        if (this.pager == null) {
            return;
        }
        if (this.tabLayout == null) {
            return;
        }

        int tabCount = tabLayout.getTabCount();

        int currentTabIndex = this.pager.getCurrentItem();
        String currentTabKey = this.visibleTabKeys.get(currentTabIndex);

        for (int i = 0; i < tabCount; i++) {
            String tabKey = this.allTabKeys.get(i);
            boolean isSelected = tabKey.equals(currentTabKey);

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View view = tab.getCustomView();
                if (view != null) {
                    boolean isVisible = this.visibleTabKeys.contains(tabKey);
                    int colorId = (isVisible ? (isSelected ? R.color.colorTabSelected : R.color.colorPrimary) : R.color.colorPrimary);
                    view.setBackgroundColor(ResourceUtils.getColor(activity, colorId));
                }
            }
        }
    }

    /**
     * Wires a strip tab's view: visible tabs move the pager to their page; the files tab of a
     * user, when hasPublicFiles is set, runs the folder logic instead; hidden tabs lose any
     * listener. The page is looked up from visibleTabKeys at click time, so it stays right after
     * refresh inserts or removes feed_tab.
     */
    private void setupTabClick(final String tabKey, TabLayout.Tab tab) {
        final View tabView = tab.getCustomView();
        if (tabView == null) {
            return;
        }

        if (tabKey != null && this.visibleTabKeys != null && this.visibleTabKeys.contains(tabKey)) {
            boolean publicFilesMenu = (this.hasPublicFiles && isUserMode() && tabKey.equals("public_files_tab"));
            if (!publicFilesMenu) {
                tabView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = visibleTabKeys.indexOf(tabKey);
                        if (pos < 0) {
                            return;
                        }
                        // Exceptions from setCurrentItem are swallowed and the click does nothing.
                        try {
                            pager.setCurrentItem(pos);
                        } catch (Exception e) {
                        }
                    }
                });
                return;
            }
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With WebDAV off, a click on the files tab does nothing.
                    if (!FeatureFlags.isWebDavEnabled()) {
                        return;
                    }

                    final String title = StringUtils.getString(activity, R.string.action_public_files_with_user);

                    Element user = (isUserMode() ? (Element) element : null);
                    boolean isUserSelected = (user != null);
                    boolean isOwnUser = (isUserSelected && user.getId() == UserSession.getCurrentUserId());

                    String currentTabKey = getCurrentTabKey();
                    // Another tab is open: switch to the files tab in the last used mode
                    if (pager != null && currentTabKey != null && !currentTabKey.equals("public_files_tab")) {
                        HashMap<String, String> args = new HashMap<>();
                        // Fallbacks for a first visit: mode 7 for one's own user and 2 otherwise,
                        // and the shown element as the files element.
                        int mode = publicFilesMode;
                        if (mode < 0) {
                            mode = (isOwnUser ? 7 : 2);
                        }
                        ElementCodec filesElement = publicFilesElement;
                        if (filesElement == null) {
                            filesElement = element;
                        }
                        String elementKey = ElementCodec.toKey(filesElement);
                        args.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                        args.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", elementKey);
                        // Mode and element are stored before launching, so the next click from
                        // another tab reopens this folder.
                        setPublicFilesMode(mode);
                        publicFilesElement = filesElement;
                        launchFragment(title, args, false);
                        return;
                    }
                    // Reached only while the files tab is current; there the click opens the
                    // folder popup, for user screens only.
                    if (!isUserSelected) {
                        return;
                    }
                    // Any old popup is dismissed first; its dismiss listener also clears the
                    // field.
                    BaseActivity.dismissPopup(popupWindow);
                    popupWindow = null;

                    ScrollView scrollView = new ScrollView(activity);
                    scrollView.setScrollbarFadingEnabled(false);
                    scrollView.setFillViewport(true);

                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    // A row click maps the row type to a folder mode (type + 2, so type 3 gives
                    // mode 5), stores the mode and row element, and launches the files page with
                    // them. A tag that isn't a MenuRow only closes the popup.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View itemView) {
                            if (itemView != null) {
                                Object obj = itemView.getTag();
                                if (obj != null && obj instanceof MenuRowFactory.MenuRow) {
                                    MenuRowFactory.MenuRow row = (MenuRowFactory.MenuRow) obj;

                                    int mode = -1;

                                    ElementCodec rowElement = row.element;
                                    int rowType = row.type;

                                    switch (rowType) {
                                        case 0:
                                            mode = 2;
                                            break;
                                        case 1:
                                            mode = 3;
                                            break;
                                        case 2:
                                            mode = 4;
                                            break;
                                        case 3:
                                            mode = 5;
                                            break;
                                        case 4:
                                            mode = 6;
                                            break;
                                        case 5:
                                            mode = 7;
                                            break;
                                    }
                                    if (mode >= 0) {
                                        HashMap<String, String> args = new HashMap<>();
                                        args.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                        if (rowElement != null) {
                                            args.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ElementCodec.toKey(rowElement));
                                        }
                                        setPublicFilesMode(mode);
                                        publicFilesElement = rowElement;
                                        launchFragment(title, args, false);
                                    }
                                }
                            }
                            popupWindow.dismiss();
                        }
                    };

                    // Rows go in a fixed order: own files first when the shown user is oneself,
                    // then shared files, the user's files, the user's department, one's own
                    // department, the current folder, and own files last if not already added.
                    // Each add returns the row's measured width, and the widest sets the popup
                    // width.
                    int addedWidth;
                    boolean hasOwn;
                    MenuRowFactory.MenuRow ownItem;
                    if (isOwnUser && (ownItem = ElementTabsController.buildPublicFilesItem(5, user)) != null) {
                        addedWidth = ElementTabsController.addMenuItemView(activity, layout, ownItem, listener);
                        if (addedWidth <= 0) {
                            addedWidth = 0;
                        }
                        hasOwn = true;
                    } else {
                        addedWidth = 0;
                        hasOwn = false;
                    }

                    MenuRowFactory.MenuRow commonItem = ElementTabsController.buildPublicFilesItem(0, user);
                    if (commonItem != null) {
                        int w = ElementTabsController.addMenuItemView(activity, layout, commonItem, listener);
                        if (w > addedWidth) {
                            addedWidth = w;
                        }
                    }
                    MenuRowFactory.MenuRow userFilesItem = ElementTabsController.buildPublicFilesItem(1, user);
                    if (userFilesItem != null) {
                        int w = ElementTabsController.addMenuItemView(activity, layout, userFilesItem, listener);
                        if (w > addedWidth) {
                            addedWidth = w;
                        }
                    }
                    ElementCodec userDepartment = null;
                    MenuRowFactory.MenuRow departmentItem = ElementTabsController.buildPublicFilesItem(2, user);
                    if (departmentItem != null) {
                        userDepartment = departmentItem.element;
                        int w = ElementTabsController.addMenuItemView(activity, layout, departmentItem, listener);
                        if (w > addedWidth) {
                            addedWidth = w;
                        }
                    }
                    // Own department is skipped when it is the user's department too
                    MenuRowFactory.MenuRow myDepartmentItem = ElementTabsController.buildPublicFilesItem(3, user);
                    if (myDepartmentItem != null && (userDepartment == null || !userDepartment.equals(myDepartmentItem.element))) {
                        int w = ElementTabsController.addMenuItemView(activity, layout, myDepartmentItem, listener);
                        if (w > addedWidth) {
                            addedWidth = w;
                        }
                    }
                    MenuRowFactory.MenuRow rootItem = ElementTabsController.buildPublicFilesItem(4, user);
                    if (rootItem != null) {
                        int w = ElementTabsController.addMenuItemView(activity, layout, rootItem, listener);
                        if (w > addedWidth) {
                            addedWidth = w;
                        }
                    }
                    if (!hasOwn) {
                        MenuRowFactory.MenuRow myFilesItem = ElementTabsController.buildPublicFilesItem(5, user);
                        if (myFilesItem != null) {
                            int w = ElementTabsController.addMenuItemView(activity, layout, myFilesItem, listener);
                            if (w > addedWidth) {
                                addedWidth = w;
                            }
                        }
                    }
                    int w = addedWidth;

                    // Scroll view and column both take the widest row's width, so every row lines
                    // up.
                    scrollView.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
                    layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));

                    scrollView.addView(layout);

                    popupWindow = new PopupWindow(activity);
                    popupWindow.setContentView(scrollView);
                    popupWindow.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorPrimary));
                    // A zero width falls back to WRAP_CONTENT for the popup itself.
                    popupWindow.setWidth(w > 0 ? w : ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setFocusable(true);
                    popupWindow.setClippingEnabled(false);
                    // Clearing the field on dismiss lets the next click build a fresh popup.
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            popupWindow = null;
                        }
                    });
                    scrollView.forceLayout();

                    Rect rect = new Rect();
                    tabView.getGlobalVisibleRect(rect);

                    // Right-aligns the popup with the tab and clamps it at the left edge: a tab
                    // ending at x = 700 with a 500-wide popup opens at x = 200, just below the
                    // tab.
                    int x = rect.right - w;
                    if (x < 0) {
                        x = 0;
                    }

                    popupWindow.showAtLocation(tabView, Gravity.TOP | Gravity.LEFT, x, rect.bottom);
                }
            });
            return;
        }
        tabView.setOnClickListener(null);
    }

    /**
     * Adds a menu row and returns its measured width, or 0 when the layout or item is null or no
     * view comes back; callers keep the largest value to size the popup.
     */
    public static int addMenuItemView(Context context, LinearLayout layout, MenuRowFactory.MenuRow item, View.OnClickListener listener) {
        if (layout != null && item != null) {
            View view = MenuRowFactory.createMenuView(context, item, listener);
            if (view != null) {
                layout.addView(view);
                view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                return view.getMeasuredWidth();
            }
        }
        return 0;
    }

    /**
     * True for channel elements; these get the service subscribe wording, the subscription-driven
     * share button and the read-tracking behavior.
     */
    public boolean isExtendedElement() {
        if (this.element == null) {
            return false;
        }
        return ElementCodec.isChannel(this.element);
    }

    /**
     * Says which menu actions show for the current page and element; unknown ids are disabled.
     * Paired ids share one rule. Tab switches defer to isTabAvailable, subscription and read
     * tracking need the feed page current, marks folders need the marks page, and the complaint
     * and blacklist actions need a user other than oneself.
     */
    public boolean isActionEnabled(int actionId) {
        switch (actionId) {
            case 10007:
                if (!isUserMode()) {
                    return false;
                }
                // The contacts action shows for other users only on the messages or info page.
                if (this.element != null && this.element.getId() != UserSession.getCurrentUserId()) {
                    return (isMessagesSelected() || isInfoSelected());
                }
                return false;
            case 10010:
            case 10023:
                return isFeedSelected();
            case 10011:
            case 10024:
                return isFeedSelected();
            case 10012:
            case 10025:
                return isTabAvailableMarkRead();
            case 10013:
            case 10026:
                return isMarksSelected();
            case 10014:
            case 10027:
                return isTabAvailable(actionId);
            case 10015:
            case 10028:
                return isTabAvailable(actionId);
            case 10016:
                // 10016 and 10017 exclude each other by comparing the user's id with the current
                // user's: shared files for others, own files for oneself. isUserMode has already
                // ruled out a null element.
                if (isUserMode() && this.element.getId() != UserSession.getCurrentUserId()) {
                    return hasPublicFiles;
                }
                return false;
            case 10017:
                if (isUserMode() && this.element.getId() == UserSession.getCurrentUserId()) {
                    return hasPublicFiles;
                }
                return false;
            case 10018:
            case 10030:
                return isTabAvailable(actionId);
            case 10019:
            case 10031:
                return isTabAvailable(actionId);
            case 10020:
                if (!isUserMode()) {
                    return false;
                }
                return this.element != null && this.element.getId() != UserSession.getCurrentUserId();
            case 10021:
                if (!isUserMode()) {
                    return false;
                }
                return this.element != null && this.element.getId() != UserSession.getCurrentUserId();
            case 10022:
            case 10033:
                return true;
            case 10029:
                return this.element != null && BaseActivity.isDepartmentAccessible(this.element.getId(), this.element.getType());
            default:
                return false;
        }
    }

    /**
     * Opens the page for a localized tab title, passing args as string extras. With the pager the
     * title maps to a key, tab arguments are built, queued in the adapter if its fragment doesn't
     * exist yet, and the pager jumps without animation; titles with no key, such as the forum
     * title without a feed tab, do nothing. Otherwise the FragmentManager finds or creates a
     * fragment tagged title plus elementTag and shows it in the container. The method is
     * synchronized on this controller.
     */
    public synchronized void launchFragment(String tag, HashMap<String, String> args, boolean saveStack) {
        if (this.element == null) {
            Logger.warn("OERC", elementTag + "launchFragment !!!element==null!!!");
            return;
        }
        boolean isUser = isUserElement(this.element);
        int elementId = this.element.getId();
        int elementKind = this.element.getType();
        // mode ends up -1 for every key but the files tab. For a non-user files tab with no mode
        // passed or stored it stays 1.
        int mode = 1;

        if (this.usePager) {
            String key = null;
            if (isUser) {
                if (tag.equals(StringUtils.getString(this.activity, R.string.action_messages_with_user))) {
                    key = "messages_tab";
                } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_forum_with_user))) {
                    key = (hasFeedTab ? "feed_tab" : null);
                } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_public_files_with_user))) {
                    key = "public_files_tab";
                } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_marks_with_user))) {
                    key = "marks_tab";
                } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_other_user_info))) {
                    key = "info_tab";
                }
            } else {
                if (tag.equals(StringUtils.getString(this.activity, R.string.action_element_forums))) {
                    key = (hasFeedTab ? "feed_tab" : null);
                } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_element_public_files))) {
                    key = "public_files_tab";
                } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_element_marks))) {
                    key = "marks_tab";
                } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_element_info))) {
                    key = "info_tab";
                }
            }

            if (key != null) {
                if (this.pager != null && this.pagerAdapter != null) {
                    Bundle bundle = new Bundle();
                    // Every page gets the element encoded from its kind and id under
                    // bundle_param_element; args are added after it.
                    BundleUtils.putString(bundle, "bundle_param_element", ElementCodec.encode(elementKind, elementId));
                    if (args != null) {
                        for (Map.Entry<String, String> entry : args.entrySet()) {
                            BundleUtils.putString(bundle, entry.getKey(), entry.getValue());
                        }
                    }

                    MarksRoute.MarksArgs state = createTabState(key, bundle);

                    ElementCodec publicElement = null;

                    if (this.hasPublicFiles && key.equals("public_files_tab")) {
                        int defaultMode = 2;
                        if (this.element != null && this.element.getType() == 2 && this.element.getId() == UserSession.getCurrentUserId()) {
                            defaultMode = 7;
                        }
                        if (isUser) {
                            mode = defaultMode;
                        }
                        int bundleMode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);
                        // Mode priority: the mode in args, then the stored publicFilesMode, then
                        // the default (7 for one's own user, 2 for other users). The assignment
                        // inside the condition makes the stored mode the candidate only when args
                        // had none.
                        if (bundleMode >= 0 || (bundleMode = this.publicFilesMode) >= 0) {
                            mode = bundleMode;
                        }
                        // The files element also prefers the one named in args, with kind and id
                        // both positive, then the stored one, then the shown element.
                        ElementId filesElementId = ElementCodec.decode(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
                        if (filesElementId.kind > 0 && filesElementId.id > 0) {
                            publicElement = ChannelElementFactory.create(filesElementId.id, filesElementId.kind);
                        }
                        if (publicElement == null) {
                            publicElement = (this.publicFilesElement == null ? this.element : this.publicFilesElement);
                        }
                        if (state != null) {
                            state.publicFilesMode = mode;
                            state.publicFilesElement = publicElement;
                        }

                        setPublicFilesMode(mode);
                        this.publicFilesElement = publicElement;
                    } else {
                        mode = -1;
                    }

                    // The key's page position in visibleTabKeys; the adapter is asked for the live
                    // fragment at that page.
                    int index = this.visibleTabKeys.indexOf(key);

                    BaseFragment fragment = (BaseFragment) this.pagerAdapter.findFragment(index);
                    // With no live fragment, the arguments are queued in the adapter before
                    // createFragment so the new page starts from them. A live files fragment
                    // instead switches to the new folder through openElement.
                    if (fragment == null) {
                        if (this.pagerAdapter != null) {
                            this.pagerAdapter.addTabArgs(state);
                        }
                        fragment = (BaseFragment) this.pagerAdapter.createFragment(index);
                    } else if (fragment instanceof OtherUserPublicFilesFragment) {
                        ((OtherUserPublicFilesFragment) fragment).openElement(mode, state.startUrl, state.currentUrl, state.topParentUrl, (Element) publicElement);
                    }
                    if (fragment != null) {
                        fragment.setSavedState(bundle);
                    }
                    // Marks this jump as not to be recorded: onPageSelected then clears the flag
                    // instead of pushing currentPage.
                    if (saveStack) {
                        this.restoringPage = false;
                        this.currentPage = index;
                    }
                    // The underline is moved just below, because this jump doesn't animate through
                    // onPageScrolled.
                    this.pager.setCurrentItem(index, false);
                    // A jump brings no onPageScrolled: the underline goes to the shown page's own tab here.
                    moveUnderline(this.pager.getCurrentItem(), 0f);
                }
            }
            return;
        }

        try {
            this.fragmentManager = getFragmentManager();
            if (this.fragmentManager == null) {
                Logger.warn("OERC", elementTag + "launchFragment !!!fragmentManager==null!!!");
                return;
            }
            FragmentManager fm = this.fragmentManager;

            // Tags carry elementTag so several screens can share one FragmentManager; findTabKey
            // strips it off again.
            String fragmentName = tag + elementTag;

            Fragment oldFragment = fm.findFragmentById(this.fragmentContainerId);
            // The fragment now in the container is hidden, not removed, so switching back finds it
            // by tag and only shows it.
            boolean hide = (oldFragment != null);
            Fragment fragment = fm.findFragmentByTag(fragmentName);
            boolean show = (fragment != null);
            // A new fragment is created only when none is tagged for this title; unknown titles
            // leave fragment null and nothing is committed.
            if (!show) {
                if (isUser) {
                    if (tag.equals(StringUtils.getString(this.activity, R.string.action_messages_with_user))) {
                        fragment = new OtherUserMessagesFragment();
                    } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_forum_with_user))) {
                        fragment = new ForumFragment();
                    } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_other_user_info))) {
                        fragment = new OtherUserInfoFragment();
                    } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_reminders_with_user))) {
                        fragment = new OtherUserMessagesFragment();
                    } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_marks_with_user))) {
                        fragment = new OtherUserMarksFragment2();
                    } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_public_files_with_user))) {
                        fragment = new OtherUserPublicFilesFragment();
                    }
                } else {
                    if (tag.equals(StringUtils.getString(this.activity, R.string.action_element_forums))) {
                        fragment = new ForumFragment();
                    } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_element_public_files))) {
                        fragment = new OtherUserPublicFilesFragment();
                    } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_element_marks))) {
                        fragment = new OtherUserMarksFragment();
                    } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_element_info))) {
                        fragment = new ElementInfoFragment();
                    } else if (tag.equals(StringUtils.getString(this.activity, R.string.action_element_messages))) {
                        fragment = new OneElementMessagesFragment();
                    }
                }
            }
            if (fragment != null) {
                Bundle bundle = new Bundle();
                BundleUtils.putString(bundle, "bundle_param_element", ElementCodec.encode(elementKind, elementId));
                if (args != null) {
                    for (Map.Entry<String, String> entry : args.entrySet()) {
                        BundleUtils.putString(bundle, entry.getKey(), entry.getValue());
                    }
                }
                fragment.setArguments(bundle);
            }
            // Fragments report a title through the text listener, which selectTab uses to sync the
            // tab bar, and request a refresh through the action listener.
            if (fragment != null && fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).setTextListener(new BaseFragment.TextListener() {
                    @Override
                    public void onText(String text) {
                        selectTab(text);
                    }
                });
                ((BaseFragment) fragment).setActionListener(new BaseFragment.ActionListener() {
                    @Override
                    public void onAction() {
                        refresh();
                    }
                });
            }
            if (fragment != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                if (hide) {
                    transaction.hide(oldFragment);
                }
                if (!show) {
                    transaction.add(this.fragmentContainerId, fragment, fragmentName);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else {
                    transaction.show(fragment);
                }
                transaction.setTransitionStyle(BaseActivity.getTransitionStyle(fragmentName, saveStack));
                transaction.commit();
                // Runs the commit at once, so getCurrentFragment sees the new fragment as soon as
                // this returns.
                fm.executePendingTransactions();
            }
        } catch (Exception e) {
            // Any failure in the manager path is logged and the current page is left as it was.
            Logger.logException(e);
            Logger.warn("OERC", "launchFragment exception " + e.getMessage());
        }
    }

    /**
     * Title for a menu action, or null when it doesn't apply to this element. For 10010 and 10023,
     * channels toggle between service wordings by subscription state, and other elements between
     * channel wordings by ForumsFragment.isAvailable.
     */
    public String getActionTitle(int actionId) {
        if (this.element == null) {
            return null;
        }
        switch (actionId) {
            case 10007:
                if (isUserMode()) {
                    return !((Element) this.element).isInContacts() ? "Добавить в контакты" : "Удалить из контактов";
                }
                break;
            case 10008:
                if (isUserMode()) {
                    return ((Element) this.element).isInContacts() ? "Удалить из контактов" : null;
                }
                break;
            case 10009:
                if (isUserMode()) {
                    return ((Element) this.element).isInContacts() ? "Добавить в другую группу" : null;
                }
                break;
            case 10010:
            case 10023:
                if (isExtendedElement()) {
                    return (ForumSubscription.isSubscribed(this.element) ? "Удалить сервис" : "Добавить сервис");
                }
                return (ForumsFragment.isAvailable(this.element) ? "Подписаться на канал" : "Отписаться от канала");
            case 10011:
            case 10024:
                return "Отслеживать прочтение";
            case 10012:
            case 10025:
                return "Пометить все прочитанным";
            case 10013:
            case 10026:
                return "Создать папку пометок";
            case 10014:
            case 10027:
                return "Сообщения";
            case 10015:
            case 10028:
                return "Канал";
            case 10016:
                if (isUserMode() && this.element.getId() != UserSession.getCurrentUserId()) {
                    return "Общие файлы с пользователем";
                }
                break;
            case 10017:
                if (isUserMode() && this.element.getId() == UserSession.getCurrentUserId()) {
                    return "Мои файлы";
                }
                break;
            case 10018:
            case 10030:
                return "Пометки";
            case 10019:
            case 10031:
                return "Информация";
            case 10020:
                if (isUserMode() && this.element.getId() != UserSession.getCurrentUserId()) {
                    return "Пожаловаться";
                }
                break;
            case 10021:
                if (isUserMode() && this.element.getId() != UserSession.getCurrentUserId()) {
                    if (AppUtils.checkBlacklist(this.element.getId()) > 0) {
                        return "Убрать из черного списка";
                    } else {
                        return "Добавить в черный список";
                    }
                }
                break;
            case 10022:
            case 10033: {
                // Names the current page by checking messages, feed, marks, files and info in that
                // order. For a non-user element whose department is accessible, the files title
                // returns at once and its wording follows the organization and community modes.
                String title = null;
                if (isMessagesSelected()) {
                    title = "Сообщения";
                } else if (isFeedSelected()) {
                    title = "Канал";
                } else if (isMarksSelected()) {
                    title = "Пометки";
                } else if (isPublicFilesSelected()) {
                    if (isUserMode()) {
                        if (this.element.getId() == UserSession.getCurrentUserId()) {
                            title = "Мои файлы";
                        } else {
                            title = "Общие файлы с пользователем";
                        }
                    } else if (this.element != null && BaseActivity.isDepartmentAccessible(this.element.getId(), this.element.getType())) {
                        if (CurrentFolderProvider.isOrganization(this.element)) {
                            if (!AppSettings.isCommunityMode() && !AppSettings.isOrganizationMode()) {
                                return "Файлы организации";
                            }
                            return "Файлы сообщества";
                        }
                        return "Файлы отдела";
                    }
                } else if (isInfoSelected()) {
                    title = "Информация";
                }
                return title;
            }
            case 10029:
                if (this.element != null && BaseActivity.isDepartmentAccessible(this.element.getId(), this.element.getType())) {
                    if (CurrentFolderProvider.isOrganization(this.element)) {
                        if (!AppSettings.isOrganizationMode() && !AppSettings.isCommunityMode()) {
                            return "Файлы организации";
                        }
                        return "Файлы сообщества";
                    }
                    return "Файлы отдела";
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Keeps only bus messages about this element and then calls refresh. It returns false in every
     * case, handled or not.
     */
    public boolean handleMessage(Message message) {
        int what = message.what;
        switch (what) {
            case 3:
                if (this.element == null) {
                    return false;
                }
                // When arg1 equals the element's type, the message is accepted; otherwise the
                // object must match this element.
                if (message.arg1 != this.element.getType()) {
                    Object obj = message.obj;
                    if (obj == null || !ElementCodec.matches(obj, this.element)) {
                        return false;
                    }
                }
                break;
            case 9:
                // Message 9 is what scheduleRefresh posts; only user screens react to it.
                if (!isUserElement(this.element)) {
                    return false;
                }
                break;
            case 56:
                break;
            case 86: {
                Object obj = message.obj;
                // Message 86 needs the very object to be equal to this element.
                if (obj == null || !obj.equals(this.element)) {
                    return false;
                }
                break;
            }
            case 99:
            case 192:
                break;
            case 63:
                if (isUserElement(this.element)) {
                    break;
                }
                return false;
            case 64:
            case 65:
            case 67:
                break;
            case 66: {
                int arg1 = message.arg1;
                // The two mark lists always refresh. Otherwise users need 36 or 37, and other
                // elements need ELEMENT_CHANGED or the subscriptions store, which also re-evaluates
                // the share button.
                boolean isMarksUpdate = (arg1 == FavoriteStore.FEED_LIST || arg1 == FavoriteStore.USER_LIST);
                if (!isMarksUpdate) {
                    boolean matched = true;
                    if (isUserElement(this.element)) {
                        if (message.arg1 != 36 && message.arg1 != 37) {
                            matched = false;
                        }
                    } else {
                        if (message.arg1 != UpdateCodes.ELEMENT_CHANGED && message.arg1 != ForumSubscription.STORE) {
                            matched = false;
                        }
                        if (matched) {
                            setupShareButton();
                        }
                    }
                    isMarksUpdate = matched;
                }
                if (!isMarksUpdate) {
                    return false;
                }
                break;
            }
            default:
                return false;
        }
        // Every accepted message leads to the same full refresh; the cases only decide acceptance.
        refresh();
        return false;
    }

    public boolean isHeaderVisible() {
        View view = this.searchHeader;
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when the back press was consumed: first by a page handling back itself
     * (hasUnsavedChanges), then by popping pageStack to the previous page with animation. A popped
     * negative index, such as the -1 pushed at the first selection, consumes nothing and returns
     * false.
     */
    public boolean handleBack() {
        if (this.hasUnsavedChanges()) {
            return true;
        }

        if (this.usePager) {
            if (this.pageStack != null && this.pageStack.size() != 0) {
                if (this.pager == null) {
                    return false;
                }
                this.restoringPage = false;
                try {
                    Integer index = this.pageStack.pop();
                    // Exceptions while popping or moving are swallowed and the method returns
                    // false.
                    if (index != null && index.intValue() >= 0) {
                        this.pager.setCurrentItem(index, true);
                        return true;
                    }
                    this.restoringPage = true;
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Drops the newest history entry without changing page.
     */
    public void discardLastPage() {
        if (this.pageStack != null) {
            this.pageStack.pop();
        }
    }

    /**
     * Stops the delayed status refresh, tells the current messages or feed page that loading
     * ended, and hides the search header; resetState does the same steps.
     */
    public void resetAll() {
        scheduleRefresh(false, 0);
        updateFragmentFlag(false);
        updateSearchHeader(null, false, null, null);
    }

    /**
     * refresh does nothing until this has been called with true.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void onRefresh() {
        refresh();
    }

    /**
     * Stores the folder mode and swaps the files tab icon: modes 0 and 2 use the shared-files
     * icon, others the plain one. The mode is stored only when the tab's indicator image is found;
     * any failure during the lookup, such as a missing tab, is swallowed and leaves
     * publicFilesMode unchanged.
     */
    public void setPublicFilesMode(int mode) {
        if (!this.hasPublicFiles) {
            return;
        }
        try {
            // The strip holds a tab for every key, hidden ones too, so the files tab sits at its key's place
            int idx = this.allTabKeys.indexOf("public_files_tab");
            View tabView = this.tabLayout.getTabAt(idx).getCustomView();
            if (tabView != null) {
                ImageView indicator = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
                if (indicator != null) {
                    boolean common = (mode == 0 || mode == 2);
                    this.publicFilesMode = mode;
                    indicator.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(
                            common ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab", ""))
                            .getConstantState().newDrawable().mutate());
                }
            }
        } catch (Exception e) {
        }
    }

    public void onElementChanged() {
        this.refresh();
    }

    public void resetState() {
        scheduleRefresh(false, 0);
        updateFragmentFlag(false);
        updateSearchHeader(null, false, null, null);
    }

    /**
     * Shows the search header over the dim overlay when text is non-empty and top is true; any
     * other input hides both. Clicking the header, the field's parent or the container calls this
     * again with null, which hides it. The container is stretched to the activity's content
     * height.
     */
    public void updateSearchHeader(String text, boolean top, ArrayList<SearchHeader.SearchMatch> matches, SearchHeader.SearchCallback callback) {
        if (!BaseActivity.isActivityReady(this.activity)) {
            return;
        }

        if (this.searchField != null && this.searchHeader != null) {
            // Empty or null text always hides, whatever top says.
            boolean show = (text == null || text.length() == 0 ? false : top);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSearchHeader(null, false, null, null);
                }
            };

            this.searchHeader.setOnClickListener(listener);
            ((View) this.searchField.getParent()).setOnClickListener(listener);

            if (show) {
                View dimOverlay = this.activity.dimOverlay;
                if (dimOverlay != null) {
                    dimOverlay.setVisibility(View.VISIBLE);
                }

                SearchHeader.bind(searchField, text, matches, callback);

                if (this.searchContainer != null) {
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.activity.getContentHeight());
                    this.searchContainer.setLayoutParams(p);
                    this.searchContainer.setOnClickListener(listener);
                }

                this.searchHeader.setVisibility(View.VISIBLE);
            } else {
                View dimOverlay = this.activity.dimOverlay;
                if (dimOverlay != null) {
                    dimOverlay.setVisibility(View.GONE);
                }

                this.searchHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs a menu action. Returns true for every known id, even when a precondition means nothing
     * happens; returns false only for unknown ids, for 10020 and 10021 on non-user elements, and
     * when there is no element.
     */
    public boolean handleAction(int actionId) {
        if (this.element == null) {
            return false;
        }
        switch (actionId) {
            case 5:
                return true;
            case 10007: {
                if (!UserSession.isAuthorized()) {
                    return true;
                }
                if (!isUserMode()) {
                    return true;
                }
                if (!BaseActivity.isActivityReady(activity)) {
                    return true;
                }
                // Contacts members get the move/remove dialog: button 0 removes from the group,
                // button 1 moves to the chosen group or to a new group named in others.
                if (((Element) this.element).isInContacts()) {
                    MoveFromContactsDialog.showMoveFromContactsDialog(this.activity, this.element.getId(), ((Element) this.element).parent, ((Element) this.element).getParentElement(), new MoveFromContactsDialog.GroupChoiceListener() {
                        @Override
                        public void choose(int button, ElementCodec.ContactGroup group, String others) {
                            if (button == 0) {
                                ContactsActions.removeFromGroup(element, ((Element) element).getParentElement(), activity.getElementCallback(), null);
                            } else if (button == 1) {
                                if (group != null) {
                                    ContactsActions.moveToGroup(element, ((Element) element).getParentElement(), group, activity.getElementCallback(), null);
                                } else if (others != null && others.length() > 0) {
                                    ContactsActions.moveToGroupNamed(element, null, others, activity.getElementCallback(), null);
                                }
                            }
                        }
                    });
                } else {
                    // Others get the add dialog: button 0 adds to the chosen group or a new named
                    // one, with authorization checked again when the dialog answers.
                    AddToContactsDialog.show(this.activity, this.element.getId(), ((Element) this.element).parent, null, new AddToContactsDialog.GroupChoiceListener() {
                        @Override
                        public void onResult(int button, ElementCodec.ContactGroup group, String others) {
                            if (button == 0) {
                                if (!UserSession.isAuthorized()) {
                                    return;
                                }
                                if (group != null) {
                                    ContactsActions.addToGroup(element, group, activity.getElementCallback(), null);
                                } else if (others != null && others.length() > 0) {
                                    ContactsActions.addToGroupNamed(element, others, activity.getElementCallback(), null);
                                }
                            }
                        }
                    }, 0);
                }
                return true;
            }
            case 10010:
            case 10023: {
                if (this.element == null) {
                    return true;
                }
                // Channels toggle their service subscription; other elements toggle the forum
                // subscription, subscribing when ForumsFragment.isAvailable says so.
                if (isExtendedElement()) {
                    boolean isEnabled = !ForumSubscription.isSubscribed(this.element);
                    ShareDialogs.toggleChannelSubscription(this.element, this.activity, isEnabled, null, false);
                } else {
                    boolean subscribe = ForumsFragment.isAvailable(this.element);
                    ShareDialogs.toggleForumSubscription(this.element, this.activity, null, subscribe, "Оформление подписки", null, false);
                }
                return true;
            }
            case 10011:
            case 10024: {
                if (!isFeedSelected()) {
                    return true;
                }
                if (this.element == null) {
                    return true;
                }
                // status is the new read-tracking value. Turning it on first asks for confirmation
                // unless the show_complex_scheme_dialog setting is false, and then only button 2
                // applies it; turning it off applies at once.
                final boolean status = !ReadTrackingSettings.isEnabled(this.element);
                if (status && SettingsStore.getBoolean("element_settings", "show_complex_scheme_dialog", true, true)) {
                    ConfirmDialog dialog = new ConfirmDialog("Канал",
                            "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.",
                            2, -1);
                    dialog.setButton(2, "Включить");
                    dialog.setButton(-1, "Отменить");
                    dialog.setCancelable(true);
                    dialog.setSettingsSection("element_settings");
                    dialog.setSettingsKey("show_complex_scheme_dialog");
                    DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog confirmDialog, int code) {
                            if (code == 2) {
                                ReadTrackingSettings.setEnabled(element, status);
                            }
                        }
                    }, false);
                    return true;
                }
                ReadTrackingSettings.setEnabled(this.element, status);
                return true;
            }
            case 10012:
            case 10025:
                if (!isFeedSelected()) {
                    return true;
                }
                if (this.element == null) {
                    return true;
                }
                ForumReadMarker.markAllRead(this.element);
                return true;
            case 10013:
            case 10026:
                if (!isMarksSelected()) {
                    return true;
                }
                if (this.element == null) {
                    return true;
                }
                if (BaseActivity.isActivityReady(activity)) {
                    activity.createMarksFolder();
                }
                return true;
            case 10014:
            case 10027:
                // Page switches do nothing when the page is already current and otherwise go
                // through launchFragment with the page's localized title.
                if (isMessagesSelected()) {
                    return true;
                }
                if (!BaseActivity.isActivityReady(activity)) {
                    return true;
                }
                this.launchFragment(StringUtils.getString(activity, isUserElement(this.element) ? R.string.action_messages_with_user : R.string.action_element_messages), null, false);
                return true;
            case 10015:
            case 10028:
                if (isFeedSelected()) {
                    return true;
                }
                if (!BaseActivity.isActivityReady(activity)) {
                    return true;
                }
                this.launchFragment(StringUtils.getString(activity, isUserElement(this.element) ? R.string.action_forum_with_user : R.string.action_element_forums), null, false);
                return true;
            case 10016:
            case 10017:
                if (actionId == 10017 && this.element != null) {
                    this.element.getId();
                    UserSession.getCurrentUserId();
                }
                if (!isUserMode()) {
                    return true;
                }
                if (!BaseActivity.isActivityReady(this.activity)) {
                    return true;
                }
                // No relaunch while the activity already shows its files fragment.
                if (activity instanceof OtherUserActivity && ((OtherUserActivity) activity).isPublicFilesFragment()) {
                    return true;
                }
                if (!this.hasPublicFiles) {
                    return true;
                }
                // An empty args map lets launchFragment fall back to the stored or default folder
                // mode.
                this.launchFragment(StringUtils.getString(this.activity, R.string.action_public_files_with_user), new HashMap<String, String>(), false);
                return true;
            case 10018:
            case 10030:
                if (isMarksSelected()) {
                    return true;
                }
                if (!BaseActivity.isActivityReady(activity)) {
                    return true;
                }
                this.launchFragment(StringUtils.getString(activity, isUserElement(this.element) ? R.string.action_marks_with_user : R.string.action_element_marks), null, false);
                return true;
            case 10019:
            case 10031:
                if (isInfoSelected()) {
                    return true;
                }
                if (!BaseActivity.isActivityReady(activity)) {
                    return true;
                }
                this.launchFragment(StringUtils.getString(activity, isUserElement(this.element) ? R.string.action_other_user_info : R.string.action_element_info), null, false);
                return true;
            case 10020:
                if (isUserMode()) {
                    AppUtils.complainAboutUser(activity, this.element, true, null, "ms_user");
                    return true;
                }
                return false;
            case 10021:
                if (isUserMode()) {
                    // The element id is what the blacklist calls take.
                    final int elementType = this.element.getId();
                    int status = AppUtils.checkBlacklist(elementType);
                    boolean block;
                    String message = null;
                    // Status 0 asks to add and 1 asks to remove; any other status shows no dialog.
                    // The change applies only on button 2.
                    if (status == 0) {
                        message = "Добавить пользователя в черный список?";
                        block = true;
                    } else if (status == 1) {
                        message = "Убрать пользователя из черного списка?";
                        block = false;
                    } else {
                        block = true;
                    }
                    if (message != null) {
                        final boolean block0 = block;
                        DialogActivity.showDialog(this.activity, new ConfirmDialog("Пользователь", message, 2, -3), new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onResult(ConfirmDialog dialog, int buttonId) {
                                if (buttonId == 2) {
                                    AppUtils.setBlacklisted(elementType, block0);
                                }
                            }
                        }, false);
                    }
                    return true;
                }
                return false;
            case 10029:
                if (!isUserMode()) {
                    if (this.element != null) {
                        if (!BaseActivity.isDepartmentAccessible(this.element.getId(), this.element.getType())) {
                            return true;
                        }
                        if (!BaseActivity.isActivityReady(this.activity)) {
                            return true;
                        }
                        // Element screens skip the launch while the activity already shows its
                        // files page.
                        if (activity instanceof OneElementActivity && ((OneElementActivity) activity).isPublicFilesShown()) {
                            return true;
                        }
                        this.launchFragment(StringUtils.getString(this.activity, R.string.action_element_public_files), new HashMap<String, String>(), false);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Writes the current page title under a key chosen by isUserElement, so a restored screen can
     * reopen that page through launchFragment. Only when a ForumFragment is current are the forum
     * element, message ids and, with the pager, the page history added as well.
     */
    public void saveState(Bundle outState, boolean isUserElement) {
        if (outState == null) {
            return;
        }

        String currentTabTitle = StringUtils.orDefault(this.getCurrentTabTitle(), "");
        BundleUtils.putString(outState, (isUserElement ? "user_activity" : "one_element_start_fragment"), currentTabTitle);

        Fragment fragment = this.getCurrentFragment();
        if (fragment != null && fragment instanceof ForumFragment) {
            ForumFragment f = (ForumFragment) fragment;
            BundleUtils.putString(outState, "bundle_param_element", ElementCodec.encode(f.getElementType(), f.getElementId()));
            BundleUtils.putInt(outState, "forum_msg_ser_id", f.getSerId());
            BundleUtils.putInt(outState, "forum_msg_num_id", f.getNumId());
            BundleUtils.putInt(outState, "forum_msg_root_ser_id", f.getRootSerId());
            BundleUtils.putInt(outState, "forum_msg_root_num_id", f.getRootNumId());

            if (this.usePager) {
                BundleUtils.putString(outState, (isUserElement ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG"), StringUtils.joinStack(this.pageStack));
            }
        }
    }

    /**
     * Passes the loading flag to the current page, but only to a messages fragment on a user
     * screen or a forum fragment on the feed page.
     */
    public void updateFragmentFlag(boolean isStarted) {
        if (isUserMode() && isMessagesSelected()) {
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof OtherUserMessagesFragment) {
                ((OtherUserMessagesFragment) fragment).onLoadingChanged(isStarted);
            }
            return;
        }
        if (isFeedSelected()) {
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ForumFragment) {
                ((ForumFragment) fragment).onLoadingChanged(isStarted);
            }
        }
    }

    public Fragment getCurrentFragment() {
        return this.getFragmentAt(true);
    }

    /**
     * With the pager, returns the adapter's live fragment for the current page; when none exists,
     * or current is false, createFragment is called for that page, and any exception gives null.
     * Without a pager or adapter, the fragment in oneElementFragmentContent is read from the
     * FragmentManager.
     */
    public Fragment getFragmentAt(boolean current) {
        if (this.usePager) {
            ViewPager2 viewPager = this.pager;
            if (viewPager != null) {
                MarksRoute adapter = this.pagerAdapter;
                if (adapter != null) {
                    try {
                        BaseFragment fragment;
                        if (current) {
                            fragment = (BaseFragment) adapter.findFragment(viewPager.getCurrentItem());
                        } else {
                            fragment = null;
                        }
                        return fragment == null ? (BaseFragment) this.pagerAdapter.createFragment(this.pager.getCurrentItem()) : fragment;
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        if (this.fragmentManager == null) {
            this.fragmentManager = this.getFragmentManager();
        }
        return this.fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
    }

    /**
     * Maps the selected page back to the localized title launchFragment accepts. The files page
     * has no entry here, so it gives null, and saveState then stores an empty title.
     */
    public String getCurrentTabTitle() {
        boolean isUser = isUserElement(this.element);
        BaseActivity activity = this.activity;
        if (activity == null) {
            return null;
        }
        if (isMessagesSelected()) {
            return StringUtils.getString(activity, isUser ? R.string.action_messages_with_user : R.string.action_element_messages);
        }
        if (isFeedSelected()) {
            return StringUtils.getString(activity, isUser ? R.string.action_forum_with_user : R.string.action_element_forums);
        }
        if (isMarksSelected()) {
            return StringUtils.getString(activity, isUser ? R.string.action_marks_with_user : R.string.action_element_marks);
        }
        if (isInfoSelected()) {
            return StringUtils.getString(activity, isUser ? R.string.action_other_user_info : R.string.action_element_info);
        }
        return null;
    }

    /**
     * Builds an analytics screen name with suffix dialog, feed or info; marks and files pages, and
     * messages on non-user screens, give null.
     */
    public String getScreenName() {
        if (this.element == null) {
            return null;
        }

        String suffix;
        if (isMessagesSelected() && this.isUserMode()) {
            suffix = "dialog";
        } else if (isFeedSelected()) {
            suffix = "feed";
        } else {
            if (!isInfoSelected()) {
                return null;
            }
            suffix = "info";
        }
        return ScreenNames.buildScreenName(this.element, suffix);
    }

    /**
     * Key of the current page, or null without a pager, without keys, or when the position is
     * outside visibleTabKeys.
     */
    public String getCurrentTabKey() {
        if (this.pager != null && this.visibleTabKeys != null) {
            int index = this.pager.getCurrentItem();
            if (index >= 0 && index < this.visibleTabKeys.size()) {
                return this.visibleTabKeys.get(index);
            }
        }
        return null;
    }

    /**
     * Turns fragment extras into MarksArgs for one tab key, each key reading its own extras with
     * -1, "" or false defaults. Feed and files keys count only while their tab is enabled, and
     * unknown keys give null. Every state carries the element key and its tabTag.
     */
    public MarksRoute.MarksArgs createTabState(String key, Bundle fragmentArgs) {
        if (this.element == null || key == null) {
            return null;
        }

        String elementName = ElementCodec.toKey(this.element);

        boolean isUser = (this.element instanceof Element);
        boolean messages = key.equals("messages_tab");
        boolean feed = (hasFeedTab ? key.equals("feed_tab") : false);
        boolean publicFiles = (this.hasPublicFiles ? key.equals("public_files_tab") : false);
        boolean marks = key.equals("marks_tab");
        boolean info = key.equals("info_tab");

        if (messages) {
            MarksRoute.MarksArgs state = new MarksRoute.MarksArgs();
            state.elementKey = elementName;
            state.messagesSearchString = BundleUtils.getString(fragmentArgs, "messages_start_search_string", "");
            state.needToScrollTypeMsg = BundleUtils.getBoolean(fragmentArgs, "need_to_scroll_type_msg", false);
            String messageKeyToScrollTo = BundleUtils.getString(fragmentArgs, "msg_to_scroll_to_on_start", "");
            boolean fromPush = BundleUtils.getBoolean(fragmentArgs, "bundle_param_from_push", false);
            // The scroll target is decoded from msg_to_scroll_to_on_start: its kind becomes the
            // ser id and its id the num id, stored only when either is positive.
            ElementId elementKey = ElementCodec.decode(messageKeyToScrollTo);
            int serId = elementKey.kind;
            if (serId > 0 || elementKey.id > 0) {
                state.scrollToSerId = serId;
                state.scrollToNumId = elementKey.id;
            }
            state.scrollToMsgFromMark = BundleUtils.getBoolean(fragmentArgs, "scroll_to_msg_from_mark", false);
            state.tabTag = "messages_tab";
            state.fromPush = fromPush;
            return state;
        } else if (feed) {
            MarksRoute.MarksArgs state = new MarksRoute.MarksArgs();
            state.elementKey = elementName;
            state.msgSerId = BundleUtils.getInt(fragmentArgs, "forum_msg_ser_id", -1);
            state.msgNumId = BundleUtils.getInt(fragmentArgs, "forum_msg_num_id", -1);
            state.rootSerId = BundleUtils.getInt(fragmentArgs, "forum_msg_root_ser_id", -1);
            state.rootNumId = BundleUtils.getInt(fragmentArgs, "forum_msg_root_num_id", -1);
            state.forumSearchString = BundleUtils.getString(fragmentArgs, "forums_start_search_string", "");
            state.scrollToMsgFromMark = BundleUtils.getBoolean(fragmentArgs, "scroll_to_msg_from_corresponding_mark", false);
            state.tabTag = "feed_tab";
            state.fromPush = BundleUtils.getBoolean(fragmentArgs, "bundle_param_from_push", false);
            return state;
        } else if (marks) {
            MarksRoute.MarksArgs state = new MarksRoute.MarksArgs();
            state.elementKey = elementName;
            state.tryOpenReminder = BundleUtils.getString(fragmentArgs, "marks_try_open_reminder", "");
            state.searchString = BundleUtils.getString(fragmentArgs, "marks_search_string", "");
            state.folderId = BundleUtils.getInt(fragmentArgs, "marks_folder_id", -1);
            state.startMarkIncrementId = BundleUtils.getInt(fragmentArgs, "start_mark_increment_id", -1);
            state.startMarkSerId = BundleUtils.getInt(fragmentArgs, "start_mark_ser_id", -1);
            state.startMarkNumId = BundleUtils.getInt(fragmentArgs, "start_mark_num_id", -1);
            state.tabTag = "marks_tab";
            state.fromPush = BundleUtils.getBoolean(fragmentArgs, "bundle_param_from_push", false);
            return state;
        } else if (info) {
            MarksRoute.MarksArgs state = new MarksRoute.MarksArgs();
            state.elementKey = elementName;
            state.tabTag = "info_tab";
            return state;
        } else if (publicFiles) {
            MarksRoute.MarksArgs state = new MarksRoute.MarksArgs();
            state.elementKey = elementName;
            // Mode 1 when the extras carry none; launchFragment overrides it for the files tab.
            state.publicFilesMode = BundleUtils.getInt(fragmentArgs, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 1);
            if (isUser) {
                ElementId elementId = ElementCodec.decode(BundleUtils.getString(fragmentArgs, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
                ElementCodec userFilesElement;
                // Only users read a files element from the extras; for other elements it stays as
                // MarksArgs left it.
                if (elementId != null && elementId.kind > 0 && elementId.id > 0) {
                    userFilesElement = ChannelElementFactory.create(elementId.id, elementId.kind);
                } else {
                    userFilesElement = null;
                }
                state.publicFilesElement = userFilesElement;
            }
            state.startUrl = BundleUtils.getString(fragmentArgs, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            state.currentUrl = BundleUtils.getString(fragmentArgs, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            state.topParentUrl = BundleUtils.getString(fragmentArgs, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            state.tabTag = "public_files_tab";
            return state;
        }
        return null;
    }

    /**
     * Asks the provider only while no manager is cached; a null answer is asked again next time.
     */
    public FragmentManager getFragmentManager() {
        if (this.fragmentManager == null) {
            if (this.fragmentManagerProvider != null) {
                this.fragmentManager = this.fragmentManagerProvider.getFragmentManager();
            }
        }
        return this.fragmentManager;
    }

    /**
     * Screen bounds of the search header while it is visible, else null.
     */
    public Rect getHeaderRect() {
        if (this.isHeaderVisible()) {
            Rect rect = new Rect();
            this.searchHeader.getGlobalVisibleRect(rect);
            return rect;
        }
        return null;
    }

    /**
     * True when the current page is a files or marks fragment whose isHandlingBack says it takes
     * the back press; handleBack then returns without changing page.
     */
    public boolean hasUnsavedChanges() {
        BaseFragment current = (BaseFragment) this.getFragmentAt(true);
        if (current == null) {
            return false;
        }
        if (current instanceof OtherUserPublicFilesFragment) {
            return ((OtherUserPublicFilesFragment) current).isHandlingBack();
        }
        if (current instanceof OtherUserMarksFragment) {
            return ((OtherUserMarksFragment) current).isHandlingBack();
        }
        if (current instanceof OtherUserMarksFragment2) {
            return ((OtherUserMarksFragment2) current).isHandlingBack();
        }
        return false;
    }

    /**
     * updateHeaderViews does nothing until every icon and text view it uses has been set here.
     */
    public void setHeaderViews(LinearLayout headerLayout, ImageView headerHiddenAvatarImage, ImageView headerAvatarImage, ImageView headerDraftIcon, ImageView headerAlarmIcon, ImageView headerTypingIcon,
                               LinearLayout headerTitleLayout, LinearLayout headerSubtitleLayout, LinearLayout headerButtonsLayout,
                               TextView headerTitle, TextView headerSubTitle) {
        this.headerLayout = headerLayout;
        this.headerHiddenAvatarImage = headerHiddenAvatarImage;
        this.headerAvatarImage = headerAvatarImage;
        this.headerDraftIcon = headerDraftIcon;
        this.headerAlarmIcon = headerAlarmIcon;
        this.headerTypingIcon = headerTypingIcon;
        this.headerTitleLayout = headerTitleLayout;
        this.headerSubtitleLayout = headerSubtitleLayout;
        this.headerButtonsLayout = headerButtonsLayout;
        this.headerTitle = headerTitle;
        this.headerSubtitle = headerSubTitle;
    }

    /**
     * Builds the tabs. With the pager, the first call creates the adapter, mediator, strip
     * listener, page-history callback and one custom strip tab per key in allTabKeys; later calls,
     * as from refresh when the feed tab flips, wait for runWhenLoaded, give the adapter the new
     * key list, rebuild the strip and select selectTab. Without the pager, TabBar or TabHost tabs
     * are built from localized titles and recorded in tabKeys.
     */
    public void setupPager(final ArrayList<String> tabKeys, final int selectTab) {
        if (this.usePager) {
            if (this.pager != null && this.tabLayout != null) {
                if (this.pagerAdapter == null) {
                    // The adapter shares tabStates and visibleTabKeys with this controller, so key
                    // changes made here are visible to it.
                    this.pagerAdapter = new MarksRoute(this.activity.getSupportFragmentManager(), this.activity.getLifecycle(), this.activity, isUserMode(), this.hasPublicFiles, this.hasFeedTab, !ElementState.isRestrictedMode(), this.tabStates, this.visibleTabKeys);
                    this.pager.setAdapter(this.pagerAdapter);

                    // The mediator links strip and pager with an empty configure step; its tabs
                    // are removed below and replaced by custom views.
                    new TabLayoutMediator(this.tabLayout, this.pager, new TabLayoutMediator.TabConfigurationStrategy() {
                        @Override
                        public void onConfigureTab(TabLayout.Tab tab, int position) {
                        }
                    }).attach();

                    // Recolors the strip on every select, unselect and reselect, so the highlight
                    // follows the current page.
                    this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            updateTabColors();
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                            updateTabColors();
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                            updateTabColors();
                        }
                    });

                    // History comes from savedStackState, or starts empty.
                    this.pageStack = StringUtils.splitStack(this.savedStackState);
                    if (this.pageStack == null || this.pageStack.size() == 0) {
                        this.pageStack = new Stack<>();
                    }
                    this.pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageSelected(int position) {
                            // Example: from page 0, a swipe to page 2 pushes 0; a later handleBack
                            // pops 0 and its own selection pushes nothing.
                            if (restoringPage) {
                                pageStack.push(currentPage);
                            } else {
                                restoringPage = true;
                            }
                            currentPage = position;
                            refreshCurrentFragment();
                            updateTabColors();
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            moveUnderline(position, positionOffset);
                        }
                    });

                    // Keeps every page alive: the limit is the page count minus one, so 4 pages
                    // give 3. With one page nothing is set, because the pager rejects 0.
                    int limit = (visibleTabKeys.size() - 1);
                    if (tabKeys != null) {
                        limit = (tabKeys.size() - 1);
                    }
                    if (limit > 0) {
                        this.pager.setOffscreenPageLimit(limit);
                    }

                    // The first selection after setup pushes the initial -1, which handleBack
                    // treats as the end of history.
                    restoringPage = true;
                    boolean elementMode = !isUserMode();

                    // Strip tabs are rebuilt from allTabKeys so strip index and allTabKeys index
                    // stay equal, as updateTabColors and the invalidate methods expect.
                    tabLayout.removeAllTabs();
                    if (allTabKeys != null && allTabKeys.size() > 0) {
                        boolean otherUser = false;
                        for (int i = 0; i < allTabKeys.size(); i++) {
                            TabLayout.Tab tab = tabLayout.newTab();
                            // otherUser turns true for an Element other than the current user and
                            // keeps that value for all later tabs; it doesn't depend on the tab.
                            if (element != null && element instanceof Element && element.getId() != UserSession.getCurrentUserId()) {
                                otherUser = true;
                            }
                            String key = allTabKeys.get(i);
                            boolean isVisible = (key == null ? false : visibleTabKeys.contains(key));
                            tab.setCustomView(pagerAdapter.createTabView(key, otherUser, isVisible));
                            setupTabClick(key, tab);
                            tabLayout.addTab(tab);
                        }
                    }

                    // The strip height comes from the adapter's tab height.
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                    p.height = pagerAdapter.tabHeight;
                    tabLayout.setLayoutParams(p);

                    // On non-user screens every strip tab gets weight 1 so the tabs share the
                    // width equally; the TabLayout's first child is the row that holds the tab
                    // views.
                    if (elementMode) {
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            View tabView = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
                            LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                            vp.weight = 1.0f;
                            tabView.setLayoutParams(vp);
                        }
                    }
                } else {
                    // Later calls run once the activity reports it is loaded. Here a tab is
                    // visible when its key is in tabKeys, or in visibleTabKeys when tabKeys is
                    // null.
                    BaseActivity.runWhenLoaded(this.activity, new Runnable() {
                        @Override
                        public void run() {
                            pagerAdapter.setHasFeed(hasFeedTab);
                            pagerAdapter.setTabs(tabKeys);
                            pagerAdapter.notifyDataChanged();

                            int limit = (visibleTabKeys.size() - 1);
                            if (tabKeys != null) {
                                limit = (tabKeys.size() - 1);
                            }
                            if (limit > 0) {
                                pager.setOffscreenPageLimit(limit);
                            }

                            restoringPage = true;
                            boolean elementMode = !isUserMode();

                            tabLayout.removeAllTabs();
                            if (allTabKeys != null && allTabKeys.size() > 0) {
                                boolean otherUser = false;
                                for (int i = 0; i < allTabKeys.size(); i++) {
                                    TabLayout.Tab tab = tabLayout.newTab();
                                    if (element != null && element instanceof Element && element.getId() != UserSession.getCurrentUserId()) {
                                        otherUser = true;
                                    }
                                    String key = allTabKeys.get(i);
                                    boolean isVisible;
                                    if (key == null) {
                                        isVisible = false;
                                    } else {
                                        ArrayList<String> keys = tabKeys;
                                        if (keys == null) {
                                            keys = visibleTabKeys;
                                        }
                                        isVisible = keys.contains(key);
                                    }
                                    tab.setCustomView(pagerAdapter.createTabView(key, otherUser, isVisible));
                                    setupTabClick(key, tab);
                                    tabLayout.addTab(tab);
                                }
                            }

                            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                            p.height = pagerAdapter.tabHeight;
                            tabLayout.setLayoutParams(p);

                            if (elementMode) {
                                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                    View tabView = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
                                    LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                                    vp.weight = 1.0f;
                                    tabView.setLayoutParams(vp);
                                }
                            }
                            // selectTab is applied only on this later path, after the adapter and
                            // strip are rebuilt.
                            pagerAdapter.onLoaded();
                            pager.setCurrentItem(selectTab);
                        }
                    });
                }
            }
        } else if (this.useCustomTabs) {
            // The TabBar rows are shown here and hidden in the TabHost branch.
            if (this.tabsLayout != null) {
                this.tabsLayout.setVisibility(View.VISIBLE);
            }
            if (this.tabsScroll != null) {
                this.tabsScroll.setVisibility(View.VISIBLE);
            }
            this.tabsController = new TabBar();
            int selectedColor = ResourceUtils.getColor(this.activity, R.color.colorTabSelected);
            int normalColor = ResourceUtils.getColor(this.activity, R.color.colorPrimary);
            // The TabBar's name is elementTag, or "?" when that is null, plus "_tabs".
            this.tabsController.setup(StringUtils.orDefault(this.elementTag, "?") + "_tabs", this.activity, this.tabsLayout, this.tabsScroll, 1, selectedColor, normalColor);

            // Each TabBar tab carries its title as tag. With WebDAV on, the user's files tab opens
            // a popup menu of folder choices instead of switching page; other tabs go straight to
            // launchFragment.
            View.OnClickListener tabListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    final String tag = (String) v.getTag();
                    if (tag == null) {
                        return;
                    }

                    boolean enabled = FeatureFlags.isWebDavEnabled();
                    ElementCodec user = null;
                    boolean myFilesVisible = false;
                    if (enabled && tag.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        if (isUserMode()) {
                            user = (Element) element;
                        }
                        int userType = (user != null ? user.getId() : -1);
                        boolean isUserSelected = (user != null);
                        boolean isOwnUser = (isUserSelected && userType == UserSession.getCurrentUserId());

                        if (!isUserSelected) {
                            return;
                        }

                        ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle);
                        PopupMenu popupMenu = new PopupMenu(wrapper, v, Gravity.END);
                        popupMenu.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popupMenu.getMenu());

                        Menu menu = popupMenu.getMenu();

                        // Upload, create-folder and downloads entries are hidden in this menu; the
                        // rest are retitled for the user, departments and current folder, or
                        // hidden when they don't apply.
                        MenuItem uploadItem = menu.findItem(R.id.action_webdav_upload_file);
                        if (uploadItem != null) {
                            uploadItem.setVisible(false);
                        }
                        MenuItem createFolderItem = menu.findItem(R.id.action_webdav_create_folder);
                        if (createFolderItem != null) {
                            createFolderItem.setVisible(false);
                        }
                        MenuItem downloadsItem = menu.findItem(R.id.action_webdav_show_all_downloads);
                        if (downloadsItem != null) {
                            downloadsItem.setVisible(false);
                        }

                        // Only other users' shared entry is retitled; for one's own user it keeps
                        // the title from the menu resource.
                        MenuItem filesWithUserItem = menu.findItem(R.id.action_webdav_files_with_user);
                        if (filesWithUserItem != null && !isOwnUser) {
                            filesWithUserItem.setTitle(String.format("Общие файлы с \"%s\"", ElementTabsController.getElementName(ChannelElementFactory.create(userType, 2))));
                        }

                        MenuItem userFilesItem = menu.findItem(R.id.action_webdav_user_files);
                        if (userFilesItem != null) {
                            boolean visible = !isOwnUser;
                            if (visible) {
                                userFilesItem.setTitle(String.format("Файлы \"%s\"", ElementTabsController.getElementName(ChannelElementFactory.create(userType, 2))));
                            }
                            userFilesItem.setVisible(visible);
                        }

                        MenuItem userDepartmentItem = menu.findItem(R.id.action_webdav_files_of_user_main_section);
                        if (userDepartmentItem != null) {
                            Element selectedUser = (Element) ChannelElementFactory.create(userType, 2);
                            ElementCodec department;
                            boolean visible;
                            if (selectedUser != null && (department = selectedUser.parent) != null
                                    && BaseActivity.isDepartmentAccessible(department.getId(), department.getType())) {
                                userDepartmentItem.setTitle(String.format("Файлы отдела \"%s\"", department.getName()));
                                visible = true;
                            } else {
                                visible = false;
                            }
                            userDepartmentItem.setVisible(visible);
                        }

                        MenuItem myDepartmentItem = menu.findItem(R.id.action_webdav_files_of_my_user_main_section);
                        if (myDepartmentItem != null) {
                            Element myUser = UserSession.getOwnUser();
                            ElementCodec department;
                            boolean visible;
                            if (myUser != null && (department = myUser.parent) != null
                                    && BaseActivity.isDepartmentAccessible(department.getId(), department.getType())) {
                                myDepartmentItem.setTitle(String.format("Файлы отдела \"%s\"", department.getName()));
                                visible = true;
                            } else {
                                visible = false;
                            }
                            myDepartmentItem.setVisible(visible);
                        }

                        MenuItem rootItem = menu.findItem(R.id.action_webdav_files_of_root_element);
                        if (rootItem != null) {
                            ElementCodec orgElement = CurrentFolderProvider.getCurrent();
                            boolean visible;
                            if (orgElement != null) {
                                rootItem.setTitle(String.format("Файлы %s \"%s\"",
                                        !AppSettings.isCommunityMode() && !AppSettings.isOrganizationMode() ? "организации" : "сообщества",
                                        orgElement.getName()));
                                visible = true;
                            } else {
                                visible = false;
                            }
                            rootItem.setVisible(visible);
                        }

                        MenuItem myFilesItem = menu.findItem(R.id.action_webdav_files_of_my_user);
                        if (myFilesItem != null) {
                            if (UserSession.getOwnUser() != null) {
                                myFilesItem.setTitle("Мои файлы");
                                myFilesVisible = true;
                            }
                            myFilesItem.setVisible(myFilesVisible);
                        }

                        ViewUtils.styleMenu(menu, activity);

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Only the two user entries do something: shared files give mode 2
                                // and the user's files mode 3; others just close the menu. While
                                // the files page is current its fragment switches folder in place;
                                // otherwise the page is launched with that mode.
                                if (item != null) {
                                    int id = item.getItemId();
                                    int mode;
                                    if (id == R.id.action_webdav_files_with_user) {
                                        mode = 2;
                                    } else if (id == R.id.action_webdav_user_files) {
                                        mode = 3;
                                    } else {
                                        mode = -1;
                                    }
                                    if (mode < 0) {
                                        return true;
                                    }
                                    if (isPublicFilesSelected()) {
                                        BaseFragment fragment = (BaseFragment) getCurrentFragment();
                                        if (fragment != null && fragment instanceof OtherUserPublicFilesFragment) {
                                            ((OtherUserPublicFilesFragment) fragment).openElement(mode, null, null, null, null);
                                            return true;
                                        }
                                    }
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                    launchFragment(tag, params, false);
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    } else {
                        launchFragment(tag, null, false);
                    }
                }
            };

            // Makes a TabBar indicator: an icon chosen by the tab title, faded to 0.3 when not
            // selected, plus a hidden count badge to the right of the icon and aligned with its
            // top, which the invalidate methods fill in.
            TabIndicatorFactory indicatorFactory = new TabIndicatorFactory() {
                @Override
                public LinearLayout createIndicator(String tag, boolean selected) {
                    if (tag == null) {
                        return null;
                    }

                    BaseActivity activity = ElementTabsController.this.activity;

                    if (!BaseActivity.isActivityReady(activity)) {
                        return null;
                    }

                    // User and element titles map to the same icons, except the files tab: user
                    // screens get the shared-files icon.
                    String imageName = "vmg_tabs_info";
                    if (tag.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) {
                        imageName = "vmg_new_messages";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) {
                        imageName = "vmg_forums_white";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        imageName = (ElementTabsController.this.element instanceof Element ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab");
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) {
                        imageName = "vmg_flag_important";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_other_user_info))) {
                        imageName = "vmg_tabs_info";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_messages))) {
                        imageName = "vmg_new_messages";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_forums))) {
                        imageName = "vmg_forums_white";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_public_files))) {
                        imageName = "vmg_public_files_icon_yellow_for_tab";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_marks))) {
                        imageName = "vmg_flag_important";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_info))) {
                        imageName = "vmg_tabs_info";
                    } else {
                        imageName = null;
                    }

                    // Unknown titles get only the empty base drawable; the copy is mutated so
                    // alpha changes stay local.
                    Drawable tabIcon = ResourceUtils.getDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(imageName, "")).getConstantState().newDrawable().mutate();

                    int padding = ViewUtils.dpToPx(3.75f, activity);
                    View myTabView = BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, null, false);
                    ((RelativeLayout) myTabView.findViewById(R.id.tabWithNumberLayout)).setPadding(0, padding, 0, padding);

                    ImageView imgView = (ImageView) myTabView.findViewById(R.id.tabWithNumberIndicatorImg);
                    ViewUtils.setSize(imgView, (int) (ResourceUtils.getIconBox().width * 0.5f), (int) (ResourceUtils.getIconBox().height * 0.5f));
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imgView.setAlpha(selected ? 1.0f : 0.3f);
                    imgView.setImageDrawable(tabIcon);

                    View numberLayout = (RelativeLayout) myTabView.findViewById(R.id.tabWithNumberRelativeLayout);
                    TextView numberCountTextView = (TextView) myTabView.findViewById(R.id.tabWithNumberCountText);
                    ViewUtils.applyFont(numberCountTextView, activity);
                    numberCountTextView.setIncludeFontPadding(false);
                    // The count text is 17/24 of the base text size, so a base of 24 gives 17.
                    ViewUtils.setTextSize(numberCountTextView, ScreenUtils.getBaseTextSize() * 17.0f / 24.0f);
                    ViewUtils.prepareView(numberCountTextView, activity);

                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    p.setMargins(0, 0, 0, 0);
                    p.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
                    p.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
                    numberLayout.setLayoutParams(p);
                    numberLayout.setVisibility(View.GONE);

                    LinearLayout layout = new LinearLayout(activity);
                    layout.addView(myTabView);
                    return layout;
                }
            };

            // Tabs go in the order messages, feed, files when enabled, marks, info, and each title
            // is appended to tabKeys in the same order. Non-user screens add the messages tab
            // through addTabInternal with their own flags. The first tab is selected at the end.
            String tag;
            if (isUserElement(this.element)) {
                String messagesTag = StringUtils.getString(this.activity, R.string.action_messages_with_user);
                this.tabsController.addTab(messagesTag, tabListener, indicatorFactory);
                this.tabKeys.add(messagesTag);

                String forumTag = StringUtils.getString(this.activity, R.string.action_forum_with_user);
                this.tabsController.addTab(forumTag, tabListener, indicatorFactory);
                this.tabKeys.add(forumTag);

                if (this.hasPublicFiles) {
                    String filesTag = StringUtils.getString(this.activity, R.string.action_public_files_with_user);
                    this.tabsController.addTab(filesTag, tabListener, indicatorFactory);
                    this.tabKeys.add(filesTag);
                }

                String marksTag = StringUtils.getString(this.activity, R.string.action_marks_with_user);
                this.tabsController.addTab(marksTag, tabListener, indicatorFactory);
                this.tabKeys.add(marksTag);

                tag = StringUtils.getString(this.activity, R.string.action_other_user_info);
            } else {
                String messagesTag = StringUtils.getString(this.activity, R.string.action_element_messages);
                this.tabsController.addTabInternal(messagesTag, tabListener, indicatorFactory, true, false);
                this.tabKeys.add(messagesTag);

                String forumTag = StringUtils.getString(this.activity, R.string.action_element_forums);
                this.tabsController.addTab(forumTag, tabListener, indicatorFactory);
                this.tabKeys.add(forumTag);

                if (this.hasPublicFiles) {
                    String filesTag = StringUtils.getString(this.activity, R.string.action_element_public_files);
                    this.tabsController.addTab(filesTag, tabListener, indicatorFactory);
                    this.tabKeys.add(filesTag);
                }

                String marksTag = StringUtils.getString(this.activity, R.string.action_element_marks);
                this.tabsController.addTab(marksTag, tabListener, indicatorFactory);
                this.tabKeys.add(marksTag);

                tag = StringUtils.getString(this.activity, R.string.action_element_info);
            }
            this.tabsController.addTab(tag, tabListener, indicatorFactory);
            this.tabKeys.add(tag);

            this.tabsController.layoutTabs();
            this.tabsController.selectIndex(0);
        } else {
            if (this.tabsLayout != null) {
                this.tabsLayout.setVisibility(View.GONE);
            }
            if (this.tabsScroll != null) {
                this.tabsScroll.setVisibility(View.GONE);
            }
            // TabHost branch: the custom strip is hidden and the widget tabs are added through
            // addTab and addTabIndicator.
            TabHost host = this.tabHost;
            if (host != null) {
                // setup() has to run before any tab is added to a TabHost that isn't in a
                // TabActivity.
                host.setup();
                this.tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);

                String name;
                if (isUserElement(this.element)) {
                    this.addTab(StringUtils.getString(this.activity, R.string.action_messages_with_user), "@drawable;vmg_empty;vmg_new_messages");
                    this.addTab(StringUtils.getString(this.activity, R.string.action_forum_with_user), "@drawable;vmg_empty;vmg_forums_white");
                    this.addTab(StringUtils.getString(this.activity, R.string.action_marks_with_user), "@drawable;vmg_empty;vmg_flag_important");
                    name = StringUtils.getString(this.activity, R.string.action_other_user_info);
                } else {
                    // On non-user screens the messages tab icon is faded (lockImage false).
                    this.addTabIndicator(StringUtils.getString(this.activity, R.string.action_element_messages), "@drawable;vmg_empty;vmg_new_messages", false);
                    this.addTab(StringUtils.getString(this.activity, R.string.action_element_forums), "@drawable;vmg_empty;vmg_forums_white");
                    this.addTab(StringUtils.getString(this.activity, R.string.action_element_marks), "@drawable;vmg_empty;vmg_flag_important");
                    name = StringUtils.getString(this.activity, R.string.action_element_info);
                }

                this.addTab(name, "@drawable;vmg_empty;vmg_tabs_info");
                // Spreads the tabs over the screen width once all of them are in.
                this.updateTabsWidth();

                // A user's tab change launches its fragment, except the one switch selectTab
                // makes, which clears ignoreTabChange instead.
                this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        if (!ignoreTabChange) {
                            launchFragment(tabId, null, false);
                        } else {
                            ignoreTabChange = false;
                        }
                    }
                });
            } else {
                Logger.warn("OERC", elementTag + "initTabs !!! no tab host !!!");
            }
        }
    }

    /**
     * Redraws the header and tab badges from the current element state, then checks whether the
     * feed tab appeared or vanished. Does nothing until setReady(true).
     */
    public void refresh() {
        if (!ready) {
            return;
        }
        // ElementState is updated before any redraw so the badges read fresh values.
        ElementState.update(element);

        updateHeaderViews(hostObject);
        invalidateMessagesTab();
        invalidateForumTab();
        onUpdateHook();
        invalidateMarksTab();
        invalidateInfoTab();

        boolean previousFeedFlag = hasFeedTab;
        hasFeedTab = element.hasFeed();
        // The feed tab appeared or disappeared: rebuild the pages and keep the selection
        if (hasFeedTab != previousFeedFlag) {
            int selectTab = this.pager.getCurrentItem();

            // feed_tab goes after messages on user screens (position 1) and first on element
            // screens (position 0).
            int offset = (isUserMode() ? 1 : 0);

            String currentTabName = visibleTabKeys.get(selectTab);
            boolean onFeedTab = (currentTabName != null && currentTabName.equals("feed_tab"));

            // Example: visible [messages, feed, marks, info] on info (page 3) loses feed and
            // selects page 2, still info; on the feed page itself selection falls back to 0.
            // Adding to [messages, marks, info] on marks (page 1) inserts feed at 1 and selects
            // page 2, still marks.
            visibleTabKeys.remove("feed_tab");
            if (!hasFeedTab) {
                if (!onFeedTab) {
                    selectTab = (selectTab - 1);
                } else {
                    selectTab = 0;
                }
            } else {
                visibleTabKeys.add(offset, "feed_tab");
                if (selectTab >= offset) {
                    ++selectTab;
                }
            }
            setupPager(visibleTabKeys, selectTab);
        }
    }

    /**
     * Measures the element's icon at its natural size, lets updateAppBarIcons grow and apply that
     * size, then sets the name, the status text and the delayed refresh from the status count. The
     * title layout's width is set to the returned icon width. Does nothing until setHeaderViews
     * has provided every view.
     */
    public void updateHeaderViews(Object owner) {
        if (this.headerHiddenAvatarImage != null && this.headerAvatarImage != null && this.headerDraftIcon != null && this.headerAlarmIcon != null
                && this.headerTypingIcon != null && this.headerTitle != null && this.headerSubtitle != null) {
            if (this.element != null) {
                Drawable icon = ElementCodec.getIcon(this.element);
                this.headerHiddenAvatarImage.setImageDrawable(icon);
                this.headerHiddenAvatarImage.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int h = this.headerHiddenAvatarImage.getMeasuredHeight();
                int w = this.headerHiddenAvatarImage.getMeasuredWidth();

                int iconWidth = updateAppBarIcons(this.element, this.headerTypingIcon, this.headerAvatarImage, this.headerDraftIcon, this.headerHiddenAvatarImage, this.headerAlarmIcon, w, h, owner).x;

                String title = getElementName(this.element);
                this.headerTitle.setText(title);

                Element.ElementTitle statusInfo = getStatusInfo(this.element);
                String message = statusInfo.text;
                // Refresh is armed only for users with notifications on; otherwise any pending
                // refresh is cancelled.
                scheduleRefresh(isNotifyEnabled(), statusInfo.count);

                this.headerSubtitle.setText(message);

                if (this.headerTitleLayout != null) {
                    RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    vp.width = iconWidth;
                    this.headerTitleLayout.setLayoutParams(vp);
                }
            }
        }
    }

    /**
     * Shows the pinned-message count on the feed tab. A count of zero or below, or one that
     * formats to empty text, hides the badge. With unread pinned items the badge is animated
     * through BadgeAnimations; otherwise it is drawn statically in errorColor text on an
     * activeColor background.
     */
    public void invalidateForumTab() {
        if (!hasFeedTab) {
            return;
        }
        View tab = null;

        if (this.usePager) {
            if (tabLayout != null) {
                int tabIndex = allTabKeys.indexOf("feed_tab");
                TabLayout.Tab t = tabLayout.getTabAt(tabIndex);
                if (t != null) {
                    tab = t.getCustomView();
                }
            }
        } else if (tabHost != null) {
            int id = (isUserElement(this.element) ? R.string.action_forum_with_user : R.string.action_element_forums);
            tab = getTabView(tabKeys.indexOf(activity.getResources().getString(id)));
        }

        if (tab != null) {
            forumsTabLayout = (RelativeLayout) tab.findViewById(R.id.tabWithNumberRelativeLayout);
            forumsTabCount = (TextView) tab.findViewById(R.id.tabWithNumberCountText);

            if (this.forumsTabInfo == null) {
                this.forumsTabInfo = new MenuItemHolder();
            }
            MenuItemHolder info = this.forumsTabInfo;
            info.layout = this.forumsTabLayout;
            info.countText = this.forumsTabCount;
            info.tag = "OERC.ELEMENT_TAB_FORUM_TAG";
            info.element = this.element;
            // Both counts come from ForumPinning with the same true flag.
            int number = ForumPinning.getPinnedCount(this.element, true);
            boolean pinnedUnreadExists = (ForumPinning.getPinnedUnread(this.element, true) > 0);
            if (number <= 0) {
                if (this.forumsTabLayout != null) {
                    this.forumsTabLayout.setVisibility(View.GONE);
                }
                BadgeAnimations.updateTarget(333, this.forumsTabInfo, false, "oneElementForumsTab", hostObject);
                if (this.forumsTabCount != null) {
                    this.forumsTabCount.setText("");
                }
            } else {
                String count = StringUtils.formatCount(number);

                if (count.length() == 0) {
                    BadgeAnimations.updateTarget(333, this.forumsTabInfo, false, "oneElementForumsTab", hostObject);
                    if (this.forumsTabLayout != null) {
                        this.forumsTabLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (this.forumsTabCount != null) {
                        this.forumsTabCount.setText(count);
                    }
                    if (pinnedUnreadExists) {
                        BadgeAnimations.updateTarget(333, this.forumsTabInfo, true, "oneElementForumsTab", hostObject);
                    } else {
                        BadgeAnimations.updateTarget(333, this.forumsTabInfo, false, "oneElementForumsTab", hostObject);
                        this.forumsTabCount.setTextColor(BaseActivity.errorColor);
                        BackgroundUtils.setBackground(this.forumsTabLayout, new android.graphics.drawable.ColorDrawable(BaseActivity.activeColor));
                        BaseActivity.styleTabBadge(this.forumsTabLayout, this.forumsTabCount);
                        if (this.forumsTabLayout != null) {
                            this.forumsTabLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else {
            Logger.warn("OERC", "invalidateForumTab !!! no tab host !!!");
        }
    }

    /**
     * Redraws the marks tab icon from buildAppBarBadges, using whether the element's type tag is
     * in ElementCodec.typeTags, getMarkCount(3) and the flag id, and shows the separate alarm
     * image while that count is positive.
     */
    public void invalidateMarksTab() {
        View tab = null;

        if (this.usePager) {
            if (tabLayout != null) {
                int tabIndex = allTabKeys.indexOf("marks_tab");
                TabLayout.Tab t = tabLayout.getTabAt(tabIndex);
                if (t != null) {
                    tab = t.getCustomView();
                }
            }
        } else if (tabHost != null) {
            int id = (isUserElement(this.element) ? R.string.action_marks_with_user : R.string.action_element_marks);
            tab = getTabView(tabKeys.indexOf(activity.getResources().getString(id)));
        } else {
            Logger.warn("OERC", "invalidateMarksTab !!! no tab host !!!");
        }
        if (tab != null) {
            ImageView indicator = (ImageView) tab.findViewById(R.id.tabWithNumberIndicatorImg);
            if (indicator != null) {
                boolean isFavorite = (this.element != null ? ElementCodec.typeTags.contains(this.element.getTypeTag()) : false);
                int alarmCounter = -1;
                if (this.element != null) {
                    alarmCounter = this.element.getMarkCount(3);
                }
                String icon = ElementTabsController.buildAppBarBadges(isFavorite, alarmCounter, this.element != null ? this.element.getFlagId() : 0);
                boolean hasAlarm = alarmCounter > 0;
                ImageView alarmIndicator = (ImageView) tab.findViewById(R.id.tabWithNumberAlarmImg);
                if (alarmIndicator != null) {
                    if (hasAlarm) {
                        float w1 = ResourceUtils.getIconBox().width;
                        float h1 = ResourceUtils.getIconBox().height;

                        ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams) alarmIndicator.getLayoutParams();
                        // Margins are 10/400 of the icon box width on the left and 5/400 of its
                        // height at the bottom; a 400 by 400 box gives 10 and 5.
                        lp.setMargins((int) (w1 * 10.0f / 400.0f), 0, 0, (int) (h1 * 5.0f / 400.0f));
                        alarmIndicator.setLayoutParams(lp);

                        alarmIndicator.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_clock_color_scale=4.0f"));
                        if (BadgeAnimations.updateTarget(111, alarmIndicator, true, "allMarksAlarmsIcon", activity) >= 0) {
                            alarmIndicator.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (BadgeAnimations.updateTarget(111, alarmIndicator, false, "allMarksAlarmsIcon", activity) == 0) {
                            alarmIndicator.setPivotX(0);
                            alarmIndicator.setPivotY(0);
                            alarmIndicator.setRotation(0);
                        }
                        alarmIndicator.setVisibility(View.GONE);
                    }
                }

                // Half the icon box, divided by the same 0.64 and 1.0 factors buildAppBarBadges
                // puts on its base layer; a 128 box gives 64, then 100 across.
                ViewUtils.setSize(indicator, (int) ((int) (ResourceUtils.getIconBox().width * 0.5f) / 0.64f), (int) ((int) (ResourceUtils.getIconBox().height * 0.5f) / 1.0f));
                indicator.setScaleType(ImageView.ScaleType.FIT_XY);
                indicator.setImageDrawable(ResourceUtils.getDrawable(icon));
            }
        }
    }

    /**
     * User screens only: shows getMarkCount(1) as a badge on the messages tab. Zero or below, or a
     * count that formats to empty text, hides it; otherwise BadgeAnimations shows and animates it.
     */
    public void invalidateMessagesTab() {
        if (!isUserElement(this.element)) {
            return;
        }
        View tab = null;

        if (this.usePager) {
            if (tabLayout != null) {
                int tabIndex = allTabKeys.indexOf("messages_tab");
                TabLayout.Tab t = tabLayout.getTabAt(tabIndex);
                if (t != null) {
                    tab = t.getCustomView();
                }
            }
        } else if (tabHost != null) {
            tab = getTabView(tabKeys.indexOf(activity.getResources().getString(R.string.action_messages_with_user)));
        } else {
            Logger.warn("OERC", "invalidateMessagesTab !!! no tab host !!!");
        }
        if (tab != null) {
            this.messagesTabLayout = (RelativeLayout) tab.findViewById(R.id.tabWithNumberRelativeLayout);
            this.messagesTabCount = (TextView) tab.findViewById(R.id.tabWithNumberCountText);

            if (this.messagesTabInfo == null) {
                this.messagesTabInfo = new MenuItemHolder();
            }
            MenuItemHolder info = this.messagesTabInfo;
            info.layout = this.messagesTabLayout;
            info.countText = this.messagesTabCount;
            info.tag = "OERC.ELEMENT_TAB_MESSAGES_TAG";
            info.element = this.element;
            int number = this.element.getMarkCount(1);

            if (number <= 0) {
                if (this.messagesTabLayout != null) {
                    this.messagesTabLayout.setVisibility(View.GONE);
                }
                BadgeAnimations.updateTarget(333, this.messagesTabInfo, false, "oneElementMessagesTab", hostObject);
                if (this.messagesTabCount != null) {
                    this.messagesTabCount.setText("");
                }
            } else {
                String text = StringUtils.formatCount(number);

                if (this.messagesTabCount != null) {
                    this.messagesTabCount.setText(text);
                }

                if (text.length() == 0) {
                    BadgeAnimations.updateTarget(333, this.messagesTabInfo, false, "oneElementMessagesTab", hostObject);
                    if (this.messagesTabLayout != null) {
                        this.messagesTabLayout.setVisibility(View.GONE);
                    }
                } else {
                    BadgeAnimations.updateTarget(333, this.messagesTabInfo, true, "oneElementMessagesTab", hostObject);
                }
            }
        }
    }

    /**
     * Styles the share button once: rounded background recolored with a fixed color, bold white
     * text, 20 dp horizontal and 5 dp vertical padding. It also wires the button and its layout to
     * the share dialog. Every call then shows the layout only for channels that are subscribed.
     */
    public void setupShareButton() {
        if (!this.headerInitialized) {
            if (this.shareLayout != null && this.shareButton != null) {
                Drawable drawable = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (drawable != null) {
                    Drawable background = drawable.getConstantState().newDrawable().mutate();
                    BackgroundUtils.setBackground(this.shareButton, background);
                    // The background is read back from the button and copied before setColor, so
                    // only this button's drawable changes; it has to be a GradientDrawable for the
                    // cast.
                    Drawable coloredBackground = this.shareButton.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) coloredBackground).setColor(Color.parseColor("#00B300"));
                    BackgroundUtils.setBackground(this.shareButton, coloredBackground);
                }

                int padding = ViewUtils.dpToPx(5.0f, activity);
                ViewUtils.applyFont(this.shareButton, activity);
                this.shareButton.setTextColor(Color.parseColor("#FFFFFF"));
                ViewUtils.setTextSize(this.shareButton, ScreenUtils.getBaseTextSize());
                this.shareButton.setTypeface(this.shareButton.getTypeface(), Typeface.BOLD);
                this.shareButton.setPadding(padding * 4, padding, padding * 4, padding);
                this.shareLayout.setVisibility(View.GONE);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (BaseActivity.isActivityReady(activity)) {
                            BaseActivity.openShareDialog(element, activity);
                        }
                    }
                };

                this.shareButton.setOnClickListener(listener);
                this.shareLayout.setOnClickListener(listener);
            }
            this.headerInitialized = true;
        }
        // Visibility is set on every call, so handleMessage's call after a subscription change
        // shows or hides the button.
        if (this.shareLayout != null) {
            boolean show = isExtendedElement();
            if (show) {
                show = ForumSubscription.isSubscribed(this.element);
            }
            this.shareLayout.setVisibility((show ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Hands clicks to the listener given at construction; with none, the click is ignored.
     */
    @Override
    public void onClick(View v) {
        View.OnClickListener listener = this.clickListener;
        if (listener != null) {
            listener.onClick(v);
        }
    }

    /**
     * Syncs the tab bar to a title a fragment reported. Names starting with the current tab's
     * title are skipped. In TabHost mode ignoreTabChange keeps the switch from launching the
     * fragment again. Nothing happens without a TabHost, even in TabBar mode.
     */
    public void selectTab(String name) {
        TabHost host = this.tabHost;
        if (host != null) {
            String currentName = StringUtils.orDefault((this.useCustomTabs ? this.tabsController.getSelectedTag() : host.getCurrentTabTag()), "");
            if (name != null && !name.startsWith(currentName)) {
                String key = findTabKey(name);
                if (key.length() > 0) {
                    if (this.useCustomTabs) {
                        if (this.tabsController != null) {
                            this.tabsController.selectTag(key);
                        }
                    } else {
                        this.ignoreTabChange = true;
                        this.tabHost.setCurrentTabByTag(key);
                    }
                }
            }
        } else {
            Logger.warn("OERC", String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.orDefault(name, "(null)")));
        }
    }

    /**
     * Sets TabHost tab weights so the tabs fill the screen. Example with widths 100, 150, 200
     * (total 450): on a 600 screen the even split 200 fits the widest, so each gets 200 and the 2
     * leftover go to the first two tabs (201, 201, 200). On 300 the split 100 is below 200, so
     * widths scale to 66, 100, 133 and leftover 3 adds one each (67, 101, 134).
     */
    public void updateTabsWidth() {
        Logger.debug("OERC", ">tabs:elem");
        if (this.useCustomTabs) {
            if (this.tabsController != null) {
                this.tabsController.layoutTabs();
            } else {
                Logger.warn("OERC", this.elementTag + "invalidateTabsWidth !!! no tabsController !!!");
            }
        } else if (this.tabHost != null) {
            ArrayList<Integer> widths = new ArrayList<>();

            int count = this.tabHost.getTabWidget().getTabCount();
            int max = 0;
            int total = 0;

            for (int i = 0; i < count; i++) {
                View tabView = this.tabHost.getTabWidget().getChildAt(i);
                int w;
                if (tabView != null) {
                    tabView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    w = tabView.getMeasuredWidth();
                    if (w > max) {
                        max = w;
                    }
                    total += w;
                } else {
                    w = 0;
                }
                Logger.debug("OERC", String.format(">tabs:elem %d need %d", i, w));
                widths.add(w);
            }

            int screenWidth = this.getScreenWidth();

            Logger.debug("OERC", String.format(">tabs:elem max -> %d", max));
            Logger.debug("OERC", String.format(">tabs:elem screen - %d", screenWidth));
            Logger.debug("OERC", String.format(">tabs:elem total - %d", total));

            // When the measured total already equals the width, or nothing measured, the measured
            // widths become the weights as they are.
            if (screenWidth != total && total > 0) {
                float screen = screenWidth;
                float tabCount = count;
                float totalWidth = total;
                float avwidth = screen / tabCount;

                Logger.debug("OERC", String.format(">tabs:elem avwidth -> %d", (int) avwidth));

                // Scale the measured widths when an even split would not fit the widest tab
                boolean isLayoutWeightUsed = (avwidth < max);

                int sum = 0;

                for (int i = 0; i < count; i++) {
                    float q = widths.get(i);
                    int w = (int) (isLayoutWeightUsed ? q * screen / totalWidth : avwidth);
                    sum += w;
                    widths.set(i, w);
                }

                // The leftover gets count - 1 extra pixels before it is spread, as the examples
                // above include.
                int l = screenWidth - sum + (count - 1);

                if (l > 0) {
                    float left = l;
                    int off = (int) (left / tabCount);
                    int r = l - off * count;
                    Logger.debug("OERC", String.format(">tabs:elem left sp=%d one=%d l=%d", (int) left, off, r));
                    for (int i = 0; i < count; i++) {
                        int w = widths.get(i) + off;
                        if (r > 0) {
                            w++;
                            r--;
                        }

                        Logger.debug("OERC", String.format(">tabs:elem %d w -> %d", i, w));

                        widths.set(i, w);
                    }
                }
            }

            // Weights are the final pixel widths, and weightSum is their total, so each tab's
            // share of the widget is its width over that sum.
            int sum = 0;
            for (int i = 0; i < count; i++) {
                View tabView = this.tabHost.getTabWidget().getChildAt(i);
                if (tabView != null) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();

                    int w = widths.get(i);
                    lp.weight = w;
                    sum += w;

                    Logger.debug("OERC", String.format(">tabs:elem %d w f -> %d", i, w));

                    tabView.setLayoutParams(lp);
                }
            }
            this.tabHost.getTabWidget().setWeightSum(sum);
        } else {
            Logger.warn("OERC", this.elementTag + "invalidateTabsWidth !!! no tab host !!!");
        }
    }

    /**
     * Only users can have notifications enabled; other elements give false.
     */
    public boolean isNotifyEnabled() {
        if (this.element != null && isUserElement(this.element)) {
            return ((Element) this.element).isNotifyEnabled();
        }
        return false;
    }

    /**
     * A screen without a feed tab never has it selected. With the pager, feed_tab must be the
     * current page's key; otherwise the host's condition decides.
     */
    public boolean isFeedSelected() {
        if (!hasFeedTab) {
            return false;
        }
        if (this.usePager) {
            if (this.pager != null && this.visibleTabKeys != null) {
                return "feed_tab".equals(this.getCurrentTabKey());
            }
            return false;
        }
        return (this.feedCondition == null ? false : this.feedCondition.check());
    }

    /**
     * Asked in every mode; without a condition the mark-read action stays disabled.
     */
    public boolean isTabAvailableMarkRead() {
        return (this.markReadCondition == null ? false : this.markReadCondition.check());
    }

    /**
     * With the pager, info_tab must be the current page's key; otherwise the host's condition
     * decides.
     */
    public boolean isInfoSelected() {
        if (this.usePager) {
            if (this.pager != null && this.visibleTabKeys != null) {
                return "info_tab".equals(this.getCurrentTabKey());
            }
            return false;
        }
        return (this.infoCondition == null ? false : this.infoCondition.check());
    }

    /**
     * With the pager, marks_tab must be the current page's key; otherwise the host's condition
     * decides.
     */
    public boolean isMarksSelected() {
        if (this.usePager) {
            if (this.pager != null && this.visibleTabKeys != null) {
                return "marks_tab".equals(this.getCurrentTabKey());
            }
            return false;
        }
        return (this.marksCondition == null ? false : this.marksCondition.check());
    }

    /**
     * In pager mode only user screens can have the messages page selected.
     */
    public boolean isMessagesSelected() {
        if (this.usePager) {
            if (this.pager != null && this.visibleTabKeys != null && this.isUserMode()) {
                return "messages_tab".equals(this.getCurrentTabKey());
            }
            return false;
        }
        return (this.messagesCondition == null ? false : this.messagesCondition.check());
    }

    /**
     * In pager mode the files page counts only while hasPublicFiles is set and it is the current
     * page.
     */
    public boolean isPublicFilesSelected() {
        if (this.usePager) {
            if (this.pager != null && this.visibleTabKeys != null && this.hasPublicFiles) {
                return "public_files_tab".equals(this.getCurrentTabKey());
            }
            return false;
        }
        return (this.infoCondition == null ? false : this.infoCondition.check());
    }
}
