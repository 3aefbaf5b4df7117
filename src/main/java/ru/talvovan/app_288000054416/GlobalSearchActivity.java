/*
 * Hosts the search screen. onCreate reads the start parameters from the launching intent, builds a
 * GlobalSearchController with callbacks for screen width, change notification and a lazily fetched
 * fragment manager, then hands it the tab layout and a vertically configured pager. After that the
 * controller drives the screen: its change callback re-runs invalidateActionBar, which on
 * non-tablet layouts swaps in a custom action bar whose subtitle shows the controller's current
 * title. Back navigation, configuration changes, state saving and debug info go to the controller
 * when it exists, otherwise falling back to default behaviour or logging a warning.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.about.GlobalSearchController;
import app.about.ScreenUtils;

import app.badge.Logger;

import app.elements.ChannelElementFactory;
import elements.ElementCodec;
import app.core.ElementId;

import java.util.HashMap;

import app.badge.BundleUtils;
import app.badge.ResourceUtils;
import app.badge.ScreenNames;
import app.badge.ViewUtils;

import ru.talvovan.app_288000054416.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled by the FragmentManagerProvider callback on its first request and reused afterwards.
     */
    FragmentManager fragmentManager = null;
    /**
     * Assigned only when the custom action bar is inflated, so on tablet UI it stays null and the
     * subtitle update below is skipped.
     */
    private TextView areaNameView = null;
    private GlobalSearchController representationController;
    /**
     * Reset in onCreate, filled from intent extras there, and passed to the controller's
     * constructor.
     */
    private String checkboxString = "", pageHistory = "";
    private ViewPager2 viewPager = null;

    public GlobalSearchActivity() {
    }

    @Override
    public String getScreenId() {
        return getScreenKey();
    }

    /**
     * Static so the key is available without an instance; getScreenId returns the same value.
     */
    static public String getScreenKey() {
        return "main:globalsearch";
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        if (!isTabletUI()) {
            // The do/while(false) lets each null check break out and skip the whole customization,
            // leaving the default action bar untouched.
            do {
                if (defaultActionBarView == null) break;
                if (customActionBarLayout == null) break;

                if (actionBarContainer == null) break;

                defaultActionBarView.setVisibility(View.GONE);
                customActionBarLayout.removeAllViews();
                LayoutInflater layoutInflater = BaseActivity.getInflater(this);

                // Inflated without a parent; the view is attached later through addView on the
                // custom layout.
                View view = layoutInflater.inflate(R.layout.global_search_action_bar_layout, null);
                ImageButton appBarBackBtn = view.findViewById(R.id.globalSearchAppBarBackBtn);
                // The button gets a drawable but is hidden straight away, so it takes no space in
                // the bar.
                appBarBackBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
                appBarBackBtn.setVisibility(View.GONE);

                TextView titleView = view.findViewById(R.id.AppBarGlobalSearchName);
                ViewUtils.prepareView(titleView, this);
                ViewUtils.setTextSize(titleView, ScreenUtils.getTitleSize());
                titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                titleView.setText("Поиск");

                areaNameView = view.findViewById(R.id.AppBarGlobalSearchAreaName);
                ViewUtils.prepareView(areaNameView, this);
                ViewUtils.setTextSize(areaNameView, ScreenUtils.getSubtitleTextSize());

                // Both values are 5dp; the left one is applied to the container and also to the
                // custom layout.
                int paddingPx = ViewUtils.dpToPx(5.0F, this);
                int rightPaddingPx = ViewUtils.dpToPx(5.0F, this);

                actionBarContainer.setPadding(paddingPx, 0, rightPaddingPx, 0);

                customActionBarLayout.addView(view);
                customActionBarLayout.setVisibility(View.VISIBLE);
                customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                customActionBarLayout.setPadding(paddingPx, 0, 0, 0);

                setActionBarCustomized(true);

            } while (false);
        }

        // Runs on every call, including calls from the controller's change listener, so the
        // subtitle follows the controller's current title, or is empty when there is no
        // controller.
        if (areaNameView != null) {
            String areaTitle = "";
            if (representationController != null) {
                areaTitle = representationController.getCurrentTitle();
            } else {
                Logger.warn("globalSearchRepresentationController", "invalidateActionBarForActivity");
            }

            areaNameView.setText(areaTitle);
        }

        refreshActionBar();
    }

    @Override
    public String getTrackingName() {
        return ScreenNames.getScreenName();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void goToPreviousPage() {
        if (viewPager != null) {
            int mCurrentItemIdx = viewPager.getCurrentItem();
            // Target is one page back, clamped at 0; from page 3 it jumps to 2 and then returns to
            // 3.
            int indexOfItemToGo = mCurrentItemIdx - 1;
            if (indexOfItemToGo < 0) {
                indexOfItemToGo = 0;
            }

            // Switch to the neighbouring page and back so the current page is redisplayed
            viewPager.setCurrentItem(indexOfItemToGo, false);
            viewPager.setCurrentItem(mCurrentItemIdx, false);

            if (representationController != null) {
                // At page 0 the target equals the current index, so nothing changes and no history
                // is popped; otherwise two entries are removed.
                if (indexOfItemToGo != mCurrentItemIdx) {
                    representationController.popHistory();
                    representationController.popHistory();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when there is no controller or its goBack returns
        // false.
        if ((representationController == null) || !representationController.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (representationController != null) {
            representationController.onConfigurationChanged(configuration);
        } else {
            Logger.warn("globalSearchRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_global_search_pager);
        Intent intent = getIntent();

        // Cleared before the intent is read, so a missing intent leaves empty strings for the
        // controller.
        checkboxString = pageHistory = "";
        // -1 is both the initial value and the extra's default when no search type is supplied.
        int startType = -1;
        String startSearchString = "";
        ElementCodec defaultElement = null;

        HashMap<Integer, Integer> idMap = new HashMap<>();

        if (intent != null) {
            startType = BundleUtils.getIntExtra(intent, "global_search_type", -1);
            startSearchString = BundleUtils.getStringExtra(intent, "global_search_string", "");
            checkboxString = BundleUtils.getStringExtra(intent, "global_checkbox_string", "");

            String defaultElementKey = BundleUtils.getStringExtra(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", "");
            ElementId searchElementKey = ElementCodec.decode(defaultElementKey);
            // A default element is created only from a valid decoded key; otherwise null goes to
            // the controller.
            if (ElementCodec.isValidKey(searchElementKey)) {
                defaultElement = ChannelElementFactory.create(searchElementKey.id, searchElementKey.kind);
            }

            pageHistory = BundleUtils.getStringExtra(intent, "GLOBAL_SEARCH_PAGE_HISTORY", "");
        }

        viewPager = null;
        TabLayout tabLayout = findViewById(R.id.globalSearchTabLayout);
        viewPager = findViewById(R.id.globalSearchViewPager);
        VerticalViewPager.configure(viewPager);

        representationController = new GlobalSearchController(this, new GlobalSearchController.WidthProvider() {
            @Override
            public int getWidth() {
                // Width is read on each call, so it reflects the current screen size after
                // rotation.
                return GlobalSearchActivity.this.getScreenSize().x;
            }
        }, new GlobalSearchController.ChangeListener() {
            @Override
            public void onChanged() {
                GlobalSearchActivity.this.invalidateActionBar();
            }
        }, new GlobalSearchController.FragmentManagerProvider() {
            @Override
            public FragmentManager getFragmentManager() {
                // Looked up lazily on first request and cached in the field for later calls.
                if (fragmentManager == null) {
                    fragmentManager = GlobalSearchActivity.this.getSupportFragmentManager();
                }

                return fragmentManager;
            }
        }, R.id.globalSearchContent,
                startType, startSearchString, checkboxString, defaultElement,
                pageHistory);
        // Only the tab layout and pager are supplied; the first three view slots are passed as
        // null.
        representationController.attachViews(null, null, null, tabLayout, viewPager);
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        // A null bundle or missing controller leaves the bundle untouched, and any exception from
        // the controller is swallowed so saving never throws.
        if (savedInstanceState == null) {
            return;
        }

        try {
            if (representationController == null) {
                return;
            }

            representationController.saveState(savedInstanceState);
        } catch (Exception ignored) {
        }
    }

    @Override
    public String getDebugInfo() {
        // Reports "no_info" when the controller has not been created.
        return String.format("GlobalSearchActivity>%s",
                representationController != null ? representationController.getFragmentName() : "no_info");
    }
}
