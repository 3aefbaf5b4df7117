/*
 * Drives a global search screen with four search categories at indexes 0 to 3, which are elements,
 * messages, forums and marks. The constructor only stores settings, and attachViews must follow
 * it: it hands over the views and runs initTabs and the initial selection. Of three display modes,
 * a ViewPager2 with a TabLayout, a custom TabBar, and a TabHost that swaps fragments in a
 * container, the flags as initialised select the pager. Page changes feed a back stack that
 * saveState writes as a string and initTabs restores. Title changes reach the host through
 * notifyChange and ChangeListener.
 */
package app.about;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.adapters.SearchPagerAdapter;
import app.badge.BundleUtils;
import app.badge.Logger;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import elements.ElementCodec;
import app.contacts.BaseFragment;
import app.contacts.SearchFragment;
import settings.AppSettings;
import app.tabs.TabIndicatorFactory;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * Controls the global search screen: tab management, view pager handling and
 * fragment state.
 */
public class GlobalSearchController implements View.OnClickListener {
	/**
	 * Lets the host supply the width used by getScreenWidth in place of the activity's screen
	 * size.
	 */
	public interface WidthProvider {
		int getWidth();
	}

	/**
	 * Called by notifyChange after a page's title is set or a fragment reports an action, so the
	 * host can refresh what it shows.
	 */
	public interface ChangeListener {
		void onChanged();
	}

	/**
	 * Queried lazily by ensureFragmentManager the first time a fragment lookup needs a manager.
	 */
	public interface FragmentManagerProvider {
		FragmentManager getFragmentManager();
	}

	/**
	 * Evaluated once, when the class is initialised, so a later change to the setting does not
	 * alter this title.
	 */
	public static final String elementsTitle = AppSettings.useEmployeeLabels() ?
			"Сотрудника, отдела, группы, филиала" :
			"Пользователя, организации, сообщества";

	private BaseActivity activity;
	private WidthProvider widthProvider;
	private ChangeListener changeListener;
	private FragmentManagerProvider fragmentManagerProvider;

	/**
	 * These views stay null until attachViews, and initTabs returns or skips work while the views
	 * its mode needs are missing.
	 */
	private TabHost tabHost;
	private LinearLayout tabsContainer = null;
	private HorizontalScrollView tabsScroll = null;
	private TabBar tabsController;
	private TabLayout tabLayout = null;
	private ViewPager2 viewPager = null;

	/**
	 * Container in which TabHost mode adds fragments and from which the current fragment is looked
	 * up by id.
	 */
	private int containerId;
	/**
	 * Index from 0 to 3 of the page shown first, and the only page that queryForTab gives the
	 * search text to.
	 */
	private int initialTab;
	private String searchText;
	private String checkboxText;
	public ElementCodec defaultElement;
	/**
	 * Text produced by StringUtils.joinStack in saveState, which initTabs splits back into
	 * pageHistory.
	 */
	public String savedHistory;

	/**
	 * Tab labels added in custom-tab or TabHost mode, in the order the tabs were created;
	 * findTabTag matches names against them.
	 */
	private ArrayList<String> tabTags = new ArrayList<String>();
	/**
	 * When false, the next onPageSelected pushes nothing and sets it back to true; goBack clears
	 * it so returning to a page does not record the page being left.
	 */
	private boolean recordHistory;

	/**
	 * Set just before a programmatic TabHost switch so the change listener consumes that one event
	 * without reopening the tab.
	 */
	private boolean ignoreTabChange = false;

	/**
	 * searchText and checkboxText must not be null, because applyInitialSearch reads their
	 * lengths.
	 */
	public GlobalSearchController(BaseActivity activity, WidthProvider widthProvider, ChangeListener changeListener,
			FragmentManagerProvider fragmentManagerProvider, int containerId, int initialTab,
			String searchText, String checkboxText, ElementCodec defaultElement, String savedHistory) {
		this.activity = activity;
		this.widthProvider = widthProvider;
		this.changeListener = changeListener;
		this.fragmentManagerProvider = fragmentManagerProvider;
		this.containerId = containerId;
		this.initialTab = initialTab;
		this.searchText = searchText;
		this.checkboxText = checkboxText;
		this.defaultElement = defaultElement;
		this.savedHistory = savedHistory;
	}

	private boolean usesCustomTabs = true;
	private boolean usesViewPager = true;
	private String currentTitle = elementsTitle;

	FragmentManager fragmentManager = null;

	private SearchPagerAdapter pagerAdapter;
	/**
	 * Back stack of page indexes to return to, with the most recent on top.
	 */
	private Stack<Integer> pageHistory;
	/**
	 * The value -1 means no page has been recorded yet, so the first onPageSelected pushes
	 * nothing.
	 */
	private int currentPage = -1;

	/**
	 * Builds the tab UI for the active mode; in pager mode it also creates the adapter, restores
	 * the history and installs the callback that records page changes.
	 */
	private void initTabs() {
		if (usesViewPager) {
			if (viewPager == null || tabLayout == null) return;

			// The default element is encoded as type, a colon and id, so type 2 with id 15 gives
			// "2:15"; without a default element it stays empty.
			String defElementStr = "";
			if (defaultElement != null) {
				defElementStr = String.format("%d%s%d", defaultElement.getType(),
						':',
						defaultElement.getId());
			}

			// Only the record at initialTab gets the search text, and only the first record
			// carries the checkbox text.
			SearchPagerAdapter.RecordInfo rec1 = new SearchPagerAdapter.RecordInfo(queryForTab(0, searchText),
					checkboxText, defElementStr, "elements_search");

			SearchPagerAdapter.RecordInfo rec2 = new SearchPagerAdapter.RecordInfo(queryForTab(1, searchText), "",
					defElementStr, "messages_search");

			SearchPagerAdapter.RecordInfo rec3 = new SearchPagerAdapter.RecordInfo(queryForTab(2, searchText), "",
					defElementStr, "forums_search");

			SearchPagerAdapter.RecordInfo rec4 = new SearchPagerAdapter.RecordInfo(queryForTab(3, searchText), "",
					defElementStr, "marks_search");

			ArrayList<SearchPagerAdapter.RecordInfo> records = new ArrayList<>();
			records.add(rec1);
			records.add(rec2);
			records.add(rec3);
			records.add(rec4);

			ArrayList<String> tagsArray = new ArrayList<>();
			tagsArray.add("elements_search");
			tagsArray.add("messages_search");
			tagsArray.add("forums_search");
			tagsArray.add("marks_search");

			// Tags are listed in the same order as the records, so adapter positions match
			// getSearchTabName and getSearchTabIndex.
			pagerAdapter = new SearchPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle(),
					activity, tagsArray, records);
			viewPager.setAdapter(pagerAdapter);

			// With four records the limit is 3, which keeps every page alive whichever page is
			// shown.
			if (records.size() > 1) {
				viewPager.setOffscreenPageLimit(records.size() - 1);
			}

			// The strategy leaves the tabs blank; once attach has created one tab per adapter
			// page, the loop below gives each tab its view.
			TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
					tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
				@Override
				public void onConfigureTab(TabLayout.Tab tab, int position) {
				}
			});
			tabLayoutMediator.attach();

			// The history written by saveState is restored. It holds the pages to go back to, so
			// the initial tab, the page shown first, is not pushed.
			pageHistory = StringUtils.splitStack(savedHistory);
			// A missing or empty saved history starts a fresh stack, so push and pop always have a
			// stack to work on.
			if (pageHistory == null || pageHistory.size() == 0) {
				pageHistory = new Stack<>();
			}

			viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
				@Override
				public void onPageSelected(int position) {
					// The stack holds pages to go back to: on a change the page being left is
					// pushed, not the new one. The initial selection leaves no page (none shown
					// before, or the same one). When recordHistory is false, that one push is
					// skipped and recording resumes.
					if (recordHistory && currentPage >= 0 && currentPage != position) {
						pageHistory.push(currentPage);
					} else {
						recordHistory = true;
					}

					// Updated after the push decision so that the next change pushes this page.
					currentPage = position;

					updateTitleForPage(position);
				}
			});

			// Set after the callback is registered, so selections from here on are recorded as
			// usual.
			recordHistory = true;

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
			tabLayout.setLayoutParams(params);

			// Tab views come from the adapter by position, in the same order as the pages.
			for (int i = 0; i < tabLayout.getTabCount(); i++) {
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				View customView = pagerAdapter.getTabView(i);
				tab.setCustomView(customView);
			}
		} else if (usesCustomTabs) {
			if (tabsContainer != null) {
				tabsContainer.setVisibility(View.VISIBLE);
			}

			if (tabsScroll != null) {
				tabsScroll.setVisibility(View.VISIBLE);
			}

			tabsController = new TabBar();

			int bgColor = ResourceUtils.getColor(activity, R.color.colorSearchPanel);
			int selColor = ResourceUtils.getColor(activity, R.color.colorPrimary);

			tabsController.setup("search_tabs", activity, tabsContainer, tabsScroll, 1,
					bgColor,
					selColor);

			// A tab view's tag is its label, which openSearchTab maps back to a tab index; views
			// without a tag are ignored.
			View.OnClickListener tabListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v == null) return;
					String tag = (String) v.getTag();
					if (tag == null) return;
					openSearchTab(tag, 0, null, false);
				}
			};

			// Builds an icon-only indicator by matching the label against the localized tab names;
			// an unknown label leaves the icon name empty in the drawable spec.
			TabIndicatorFactory factory = new TabIndicatorFactory() {
				@Override
				public LinearLayout createIndicator(String text, boolean selected) {
					if (text == null) return null;

					BaseActivity act = activity;
					if (!BaseActivity.isActivityReady(act)) return null;

					String icon = null;

					if (text.equals(StringUtils.getString(act, R.string.action_global_search_elements))) {
						icon = "vmg_search_contacts";
					} else if (text.equals(StringUtils.getString(act, R.string.action_global_search_messages))) {
						icon = "vmg_search_messages";
					} else if (text.equals(StringUtils.getString(act, R.string.action_global_search_forums))) {
						icon = "vmg_search_forums";
					} else if (text.equals(StringUtils.getString(act, R.string.action_global_search_marks))) {
						icon = "vmg_search_marks";
					}

					Drawable back = ResourceUtils.getDrawable("@drawable;vmg_empty;" +
							StringUtils.orDefault(icon, ""));
					// A new mutable copy of the drawable, so later changes to this tab's image do
					// not reach other users of the same resource.
					back = back.getConstantState().newDrawable().mutate();

					View view = BaseActivity.getInflater(act).inflate(R.layout.custom_tab_indicator, null, false);

					TextView tv = view.findViewById(R.id.tabIndicatorText);
					tv.setVisibility(View.GONE);

					ImageView img = view.findViewById(R.id.tabIndicatorImg);
					ViewUtils.setSize(img, ResourceUtils.getIconBox().width,
							ResourceUtils.getIconBox().height);
					img.setScaleType(ImageView.ScaleType.FIT_XY);
					img.setImageDrawable(back);

					LinearLayout ll = new LinearLayout(act);
					ll.addView(view);

					return ll;
				}
			};

			BaseActivity act = activity;
			// Tabs are added only while the activity is ready; otherwise the bar is left without
			// tabs.
			if (!BaseActivity.isActivityReady(act)) return;

			String strElements = StringUtils.getString(act, R.string.action_global_search_elements);
			tabsController.addTab(strElements, tabListener, factory);
			tabTags.add(strElements);

			String strMessages = StringUtils.getString(act, R.string.action_global_search_messages);
			tabsController.addTab(strMessages, tabListener, factory);
			tabTags.add(strMessages);

			String strForums = StringUtils.getString(act, R.string.action_global_search_forums);
			tabsController.addTab(strForums, tabListener, factory);
			tabTags.add(strForums);

			String strMarks = StringUtils.getString(act, R.string.action_global_search_marks);
			tabsController.addTab(strMarks, tabListener, factory);
			tabTags.add(strMarks);

			// The bar is laid out after all four tabs exist, and then the first tab is selected.
			tabsController.layoutTabs();
			tabsController.selectIndex(0);
		} else {
			if (tabsContainer != null) {
				tabsContainer.setVisibility(View.GONE);
			}

			if (tabsScroll != null) {
				tabsScroll.setVisibility(View.GONE);
			}

			if (tabHost != null) {
				tabHost.setup();
				// Each tab is added through addTab, which records its label in tabTags and uses
				// that label as its tag.
				tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);

				addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
				addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
				addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
				addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");

				updateTabWidths();

				// User tab changes open the matching fragment; a change caused by
				// updateTitleForTab is consumed once through ignoreTabChange.
				tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(String tabName) {
						if (!ignoreTabChange) {
							openSearchTab(tabName, 0, null, false);
						} else {
							ignoreTabChange = false;
						}
					}
				});
			} else {
				Logger.warn("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
			}
		}
	}

	/**
	 * In custom-tab mode the TabBar lays itself out; in TabHost mode each tab is measured and the
	 * tabs then share the screen width through layout weights. With a screen of 1080 and tabs
	 * needing 200, 300, 250 and 250, which total 1000, the average share is 270 and smaller than
	 * the widest, 300. That gives the proportional widths 216, 324, 270 and 270. The 3 leftover
	 * pixels make them 217, 325, 271 and 270, with a weight sum of 1083.
	 */
	private void updateTabWidths() {
		Logger.debug("GSRC", ">tabs:gsearch");

		if (usesCustomTabs) {
			if (tabsController != null) {
				tabsController.layoutTabs();
			} else {
				Logger.warn("GSRC", "globalsearch invalidateTabsWidth !!! no tabsController !!!");
			}

			return;
		}

		if (tabHost == null) {
			Logger.warn("GSRC", "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
			return;
		}

		int tabCount = tabHost.getTabWidget().getTabCount();

		ArrayList<Integer> arWidth = new ArrayList<>();
		int maxWidth = 0, maxHeight = 0, total = 0;

		for (int num = 0; num < tabCount; num++) {
			View childTab = tabHost.getTabWidget().getChildAt(num);

			int neededWidth = 0;

			if (childTab != null) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) childTab.getLayoutParams();

				// The measured size is taken as the width and height the tab needs for its
				// content.
				childTab.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				neededWidth = childTab.getMeasuredWidth();

				int neededHeight = childTab.getMeasuredHeight();

				if (neededWidth > maxWidth) maxWidth = neededWidth;
				if (neededHeight > maxHeight) maxHeight = neededHeight;

				total += neededWidth;
			}

			Logger.debug("GSRC", String.format(">tabs:gsearch %d need %d", num, neededWidth));
			arWidth.add(neededWidth);
		}

		// The tallest tab plus 10 dp becomes the height of every tab, so all tabs line up.
		maxHeight += ViewUtils.dpToPx(10.0F, activity);

		int screenWidth = getScreenWidth();

		Logger.debug("GSRC", String.format(">tabs:gsearch max -> %d", maxWidth));
		Logger.debug("GSRC", String.format(">tabs:gsearch screen - %d", screenWidth));
		Logger.debug("GSRC", String.format(">tabs:gsearch total - %d", total));

		// Measured widths are kept when they already add up to the screen width, or when nothing
		// was measured, which also avoids dividing by a zero total.
		if (screenWidth != total && total > 0) {
			float avstring = screenWidth / (float) tabCount;
			Logger.debug("GSRC", String.format(">tabs:gsearch avwidth -> %d", (int) avstring));

			// tabs wider than the average share get a width proportional to their needs
			boolean proportional = avstring < maxWidth;
			int canLen = 0;

			for (int num = 0; num < tabCount; num++) {
				// Each tab gets either its needed width scaled by screen/total or the plain
				// average share, truncated to an int.
				int len = (int) (proportional ? (float) arWidth.get(num) * screenWidth / total : avstring);
				canLen += len;

				arWidth.set(num, len);
			}

			// The pixels lost to truncation, plus one for each gap between tabs, are spread
			// evenly, and the first tabs each get one more until the remainder is used up.
			int left = (screenWidth - canLen) + (tabCount - 1);
			if (left > 0) {
				int oneTab = (int) (left / (float) tabCount);
				int rest = left - (oneTab * tabCount);

				Logger.debug("GSRC", String.format(">tabs:gsearch left sp=%d one=%d l=%d", left, oneTab, rest));

				for (int num = 0; num < tabCount; num++) {
					int len = arWidth.get(num) + oneTab;
					if (rest > 0) {
						len++;
						rest--;
					}

					Logger.debug("GSRC", String.format(">tabs:gsearch %d w -> %d", num, len));

					arWidth.set(num, len);
				}
			}
		}

		int barWidth = 0;

		for (int num = 0; num < tabCount; num++) {
			View childTab = tabHost.getTabWidget().getChildAt(num);
			if (childTab != null) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) childTab.getLayoutParams();
				final int len = arWidth.get(num);

				// The width becomes the weight and the sum becomes the weight sum, so each tab's
				// share of the bar is its width divided by that sum.
				layoutParams.weight = len;
				barWidth += len;

				Logger.debug("GSRC", String.format(">tabs:gsearch %d w f -> %d", num, len));

				layoutParams.height = maxHeight;

				childTab.setLayoutParams(layoutParams);
			}
		}

		tabHost.getTabWidget().setWeightSum(barWidth);
	}

	/**
	 * Adds an icon-only TabHost tab whose tag and tabTags entry are the localized label; the icon
	 * string is a drawable spec resolved by ResourceUtils.
	 */
	private void addTab(int titleID, String icon) {
		BaseActivity act = activity;
		if (!BaseActivity.isActivityReady(act)) return;

		if (tabHost != null) {
			String strLabel = act.getString(titleID);

			TabHost.TabSpec spec = tabHost.newTabSpec(strLabel);

			String comCmd = icon;
			Drawable back = ResourceUtils.getDrawable(comCmd);
			back = back.getConstantState().newDrawable().mutate();

			View view = BaseActivity.getInflater(act).inflate(R.layout.custom_tab_indicator, tabHost.getTabWidget(), false);

			TextView neItem = view.findViewById(R.id.tabIndicatorText);
			neItem.setVisibility(View.GONE);

			ImageView img = view.findViewById(R.id.tabIndicatorImg);
			ViewUtils.setSize(img, ResourceUtils.getIconBox().width,
					ResourceUtils.getIconBox().height);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setImageDrawable(back);

			spec.setIndicator(view);

			spec.setContent(android.R.id.tabcontent);
			tabHost.addTab(spec);
			tabTags.add(strLabel);

			int idx = tabHost.getTabWidget().getTabCount() - 1;
			// The new tab is the last child, so its index is the tab count minus one.
			tabHost.getTabWidget().getChildAt(idx).setBackgroundResource(R.drawable.search_tab_background);
		} else {
			Logger.warn("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
		}
	}

	/**
	 * In pager mode this is the adapter item at the current position, and any failure, including a
	 * failed cast, gives null. Without a pager or adapter, or outside pager mode, it is the
	 * fragment in the container.
	 */
	private Fragment getCurrentFragment() {
		if (usesViewPager) {
			if (viewPager != null && pagerAdapter != null) {
				try {
					int currentItem = viewPager.getCurrentItem();
					return (SearchFragment) pagerAdapter.getItem(currentItem);
				} catch (Exception e) {
					return null;
				}
			}
		}

		ensureFragmentManager();

		Fragment frg = null;

		if (fragmentManager != null) {
			frg = fragmentManager.findFragmentById(containerId);
		}

		return frg;
	}

	/**
	 * Index 0 and any out-of-range index both give the elements tag.
	 */
	public static String getSearchTabName(int index) {
		switch (index) {
			case 1 :
				return "messages_search";

			case 2 :
				return "forums_search";

			case 3 :
				return "marks_search";

			case 0 :
			default : {
				return "elements_search";
			}
		}
	}

	/**
	 * The inverse of getSearchTabName, with "services_search" mapped to -10 and null or unknown
	 * tags mapped to -1.
	 */
	public static int getSearchTabIndex(String tag) {
		if (tag != null) {
			switch (tag) {
				case "elements_search" : {
					return 0;
				}

				case "messages_search" : {
					return 1;
				}

				case "forums_search" : {
					return 2;
				}

				case "marks_search" : {
					return 3;
				}

				case "services_search" : {
					return -10;
				}

				default : {
					return -1;
				}
			}
		}


		return -1;
	}

	private String queryForTab(int tabNum, String searchText) {
		if (tabNum == initialTab) return searchText;

		return "";
	}

	/**
	 * Returns the stored tag equal to the name, or an empty string when the name is null, empty or
	 * not found.
	 */
	private String findTabTag(String tabName) {
		if (tabName != null && tabName.length() > 0) {
			for (int num = 0; num < tabTags.size(); num++) {
				String tag =tabTags.get(num);
				if (tabName.equals(tag)) return tag;
			}
		}

		return "";
	}

	/**
	 * In pager mode, currentPage is set to initialTab before the switch, so the resulting
	 * onPageSelected sees the same position and pushes nothing. The params map is used only by the
	 * fragment path.
	 */
	private void applyInitialSearch() {
		initTabs();

		HashMap<String, String> params = new HashMap<>();

		if (searchText.length() > 0) {
			params.put("search_fragment_search_string", searchText);
		}

		if (checkboxText.length() > 0) {
			params.put("search_fragment_checkbox_string", checkboxText);
		}

		if (usesViewPager) {
			currentPage = initialTab;
			viewPager.setCurrentItem(initialTab, true);
		} else {
			openSearchTab(getTabTitle(initialTab), 0, params, true);
		}
	}

	/**
	 * Entry point after construction: it stores the views and runs the whole initial setup.
	 */
	public void attachViews(TabHost tabHost, LinearLayout tabsContainer, HorizontalScrollView tabsScroll,
			TabLayout tabLayout, ViewPager2 viewPager) {
		this.tabHost = tabHost;
		this.tabsContainer = tabsContainer;
		this.tabsScroll = tabsScroll;
		this.tabLayout = tabLayout;
		this.viewPager = viewPager;

		applyInitialSearch();
	}

	/**
	 * Positions 0 to 3 set the title, other positions keep the current one, and the listener is
	 * notified in every case.
	 */
	public void updateTitleForPage(int position) {
		switch (position) {
			case 0 : {
				currentTitle = elementsTitle;
				break;
			}

			case 1 : {
				currentTitle = "В переписках";
				break;
			}

			case 2 : {
				currentTitle = "В каналах";
				break;
			}

			case 3 : {
				currentTitle = "В пометках";
				break;
			}
		}

		notifyChange();
	}

	/**
	 * Sets the title by matching the localized label and does not notify. Outside pager mode it
	 * also selects the matching tab when the name does not start with the current tag. An empty
	 * current tag matches every name, so then no tab is selected.
	 */
	public void updateTitleForTab(final String tabName) {
		if (usesViewPager) {
			if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
				currentTitle = elementsTitle;
			} else if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
				currentTitle = "В переписках";
			} else if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
				currentTitle = "В каналах";
			} else if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
				currentTitle = "В пометках";
			}
		} else {
			if (tabHost != null) {
				String curTab = StringUtils.orDefault(usesCustomTabs ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag(), "");

				if (tabName != null && !tabName.startsWith(curTab)) {
					String tabTag = findTabTag(tabName);

					if (tabTag.length() > 0) {
						if (usesCustomTabs) {
							if (tabsController != null) {
								tabsController.selectTag(tabTag);
							}
						} else {
							// Marks the switch as programmatic so the TabHost listener does not
							// open the tab again.
							ignoreTabChange = true;
							tabHost.setCurrentTabByTag(tabTag);
						}
					}
				}

				if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
					currentTitle = elementsTitle;
				} else if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
					currentTitle = "В переписках";
				} else if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
					currentTitle = "В каналах";
				} else if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
					currentTitle = "В пометках";
				}
			} else {
				Logger.warn("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!",
						StringUtils.orDefault(tabName, "(null)")));
			}
		}
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * The localized label is mapped to an index, and labels that match no tab give -1, so in pager
	 * mode nothing happens for them. In pager mode the page fragment gets the arguments through
	 * setSavedState and the pager switches without animation, which records history through
	 * onPageSelected. Otherwise fragments are shown and hidden in the container. Exceptions there
	 * are logged, not thrown.
	 */
	synchronized public void openSearchTab(final String tabName, int objId, HashMap<String, String> fields,
			boolean disableAnimations) {
		int tabIndex = -1;

		if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
			tabIndex = 0;
		} else if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
			tabIndex = 1;
		} else if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
			tabIndex = 2;
		} else if (tabName.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
			tabIndex = 3;
		}

		if (usesViewPager) {
			if (viewPager != null && pagerAdapter != null) {
				if (tabIndex >= 0) {
					Bundle extras = new Bundle();

					BundleUtils.putInt(extras, "search_fragment_type", tabIndex);

					if (defaultElement != null) {
						String defElementStr = String.format("%d%s%d", defaultElement.getType(),
								':', defaultElement.getId());

						BundleUtils.putString(extras, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", defElementStr);
					}


					// Передадим доп. данные в фоновый фрагмент для применяемых для поиска поисковой строки и текста для блока выбора
					if (fields != null) {
						for (Map.Entry<String, String> field: fields.entrySet()) {
							BundleUtils.putString(extras, field.getKey(), field.getValue());
						}
					}

					// An existing fragment for the page is reused, and the adapter creates one
					// only when none is found.
					BaseFragment f = (BaseFragment) pagerAdapter.findFragment(tabIndex);
					if (f == null) {
						f = (BaseFragment) pagerAdapter.getItem(tabIndex);
					}

					if (f != null) {
						f.setSavedState(extras);
					}

					viewPager.setCurrentItem(tabIndex, false);
					updateTitleForTab(tabName);
				}
			}

			return;
		}

		try {
			ensureFragmentManager();

			// The fragment in the container is hidden, and the one for this tab, found by its tag,
			// is either shown again or added.
			Fragment oldframe = fragmentManager.findFragmentById(containerId);
			boolean oldFrameFound = (oldframe != null);

			Fragment frame = fragmentManager.findFragmentByTag(tabName);
			boolean frameFound = (frame != null);

			// Only indexes 0 to 3 create a fragment, so for an unknown label frame stays null and
			// no transaction runs.
			if (!frameFound) {
				switch (tabIndex) {
					case 0 :
					case 1 :
					case 2 :
					case 3 : {
						frame = new SearchFragment();
					}
					break;
				}
			}

			if (frame != null) {
				if (frame instanceof BaseFragment) {
					((BaseFragment) frame).setTextListener(new BaseFragment.TextListener() {
						@Override
						public void onText(String tabName) {
							if (BaseActivity.isActivityReady(activity)) {
								updateTitleForTab(tabName);
							}
						}
					});

					((BaseFragment) frame).setActionListener(new BaseFragment.ActionListener() {
						@Override
						public void onAction() {
							if (BaseActivity.isActivityReady(activity)) {
								notifyChange();
							}
						}
					});
				}
			}

			if (frame != null) {
				Bundle extras = new Bundle();
				BundleUtils.putInt(extras, "search_fragment_type", tabIndex);

				if (defaultElement != null) {
					String defElementStr = String.format("%d%s%d", defaultElement.getType(),
							':', defaultElement.getId());

					BundleUtils.putString(extras, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", defElementStr);
				}

				// Передадим доп. данные в фоновый фрагмент для применяемых для поиска поисковой строки и текста для блока выбора
				if (fields != null) {
					for (Map.Entry<String, String> field: fields.entrySet()) {
						BundleUtils.putString(extras, field.getKey(), field.getValue());
					}
				}

				frame.setArguments(extras);
			}

			if (frame != null) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

				if (oldFrameFound) {
					fragmentTransaction.hide(oldframe);
				}

				if (!frameFound) {
					fragmentTransaction.add(containerId, frame, tabName);
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				} else {
					fragmentTransaction.show(frame);
				}

				int transition = BaseActivity.getTransitionStyle(tabName, disableAnimations);

				fragmentTransaction.setTransitionStyle(transition);

				fragmentTransaction.commit();
				// Running pending transactions makes the switch complete before this method
				// returns.
				fragmentManager.executePendingTransactions();
			}
		} catch (Exception e) {
			Logger.logException(e);

			String strMess = "launchFragment exception " + e.getMessage();

			Logger.warn("GSA", strMess);
		}
	}

	public void notifyChange() {
		if (changeListener != null) {
			changeListener.onChanged();
		}
	}

	/**
	 * Discards the top entry without navigating; java.util.Stack throws when the stack is empty,
	 * so callers must know it holds an entry.
	 */
	public void popHistory() {
		if (pageHistory != null) {
			pageHistory.pop();
		}
	}

	/**
	 * Returns true when it moved back to a page. After visiting 0, then 2, then 1, the stack is
	 * [0, 2]; goBack selects 2 without pushing 1, which leaves [0]. It returns false outside pager
	 * mode, with an empty history or without a pager.
	 */
	public boolean goBack() {
		if (!usesViewPager) return false;

		if (pageHistory == null || pageHistory.size() == 0) return false;

		if (viewPager == null) return false;

		recordHistory = false;

		try {
			Integer prevPage = pageHistory.pop();
			if (prevPage != null) {
				viewPager.setCurrentItem(prevPage, true);
			} else {
				recordHistory = true;
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * After a rotation or resize the available width changes, so the tab widths are computed
	 * again.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		updateTabWidths();
	}

	/**
	 * Keys written here are expected by whoever rebuilds the screen; the history string goes back
	 * in as savedHistory.
	 */
	public void saveState(Bundle outState) {
		if (outState == null) return;

		BundleUtils.putInt(outState, "global_search_type", getCurrentTabIndex());
		BundleUtils.putString(outState, "global_search_string", getSearchString());
		BundleUtils.putString(outState, "global_checkbox_string", getCheckboxText(checkboxText));

		if (defaultElement != null) {
			BundleUtils.putString(outState, "GLOBAL_SEARCH_DEFAULT_ELEMENT", ElementCodec.toKey(defaultElement));
		}

		BundleUtils.putString(outState, "GLOBAL_SEARCH_PAGE_HISTORY", StringUtils.joinStack(pageHistory));
	}

	public String getCurrentTitle() {
		return currentTitle;
	}

	/**
	 * The host's width provider, when set, wins over the activity's screen size.
	 */
	public int getScreenWidth() {
		if (widthProvider != null) {
			return widthProvider.getWidth();
		}

		return activity.getScreenSize().x;
	}

	/**
	 * The current search fragment may change the checkbox text; without one the input comes back
	 * unchanged.
	 */
	public String getCheckboxText(String text) {
		Fragment f = getCurrentFragment();
		if (f != null && f instanceof SearchFragment) {
			return ((SearchFragment) f).applyCheckboxText(text);
		}

		return text;
	}

	public String getFragmentName() {
		return BaseFragment.describeFragment(getCurrentFragment());
	}

	/**
	 * Gives an empty string when the current fragment is not a SearchFragment.
	 */
	public String getSearchString() {
		Fragment f = getCurrentFragment();
		if (f != null && f instanceof SearchFragment) {
			return ((SearchFragment) f).getSearchText();
		}


		return "";
	}

	/**
	 * In pager mode it returns the pager position, or 0 without a pager. Otherwise it returns the
	 * tabPosition of the fragment in the container, or -1 when none is there.
	 */
	public int getCurrentTabIndex() {
		if (usesViewPager) {
			if (viewPager != null) {
				return viewPager.getCurrentItem();
			}

			return 0;
		}

		int tabIndex = -1;

		ensureFragmentManager();

		if (fragmentManager != null) {
			Fragment frg = fragmentManager.findFragmentById(containerId);
			if (frg != null && frg instanceof SearchFragment) {
				tabIndex = ((SearchFragment) frg).tabPosition;
			}
		}

		return tabIndex;
	}

	/**
	 * Indexes other than 1 to 3 fall back to the elements label.
	 */
	public String getTabTitle(int index) {
		int titleRes = R.string.action_global_search_elements;

		switch (index) {
			case 1 : {
				titleRes = R.string.action_global_search_messages;
				break;
			}

			case 2 : {
				titleRes = R.string.action_global_search_forums;
				break;
			}

			case 3 : {
				titleRes = R.string.action_global_search_marks;
				break;
			}
		}

		return activity.getString(titleRes);
	}

	/**
	 * The manager is cached once it is non-null, and stays null while no provider is set.
	 */
	public FragmentManager ensureFragmentManager() {
		if (fragmentManager == null && fragmentManagerProvider != null) {
			fragmentManager = fragmentManagerProvider.getFragmentManager();
		}

		return fragmentManager;
	}
}
