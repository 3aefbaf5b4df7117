/*
 * Lays out a horizontal row of tab views inside a LinearLayout wrapped in a HorizontalScrollView,
 * tracks which tab is selected and sizes the tabs to the available width. setup must run first,
 * because addTabInternal returns early without a container and layoutTabs then has nothing to
 * size. Each added tab's click goes through a wrapper that selects the tab and forwards the click
 * only when the selection actually changes. selectIndex and selectTag only recolor tabs and never
 * call the listeners. Hiding or showing a tab through setTabVisible runs layoutTabs again.
 */
package app.about;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.tabs.PointProvider;
import app.tabs.TabIndicatorFactory;

import app.badge.Logger;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.BaseActivity;

public class TabBar {
	// UI
	private BaseActivity activity;
	private String info = null;


	private LinearLayout tabContainer;

	private HorizontalScrollView scrollView;
	private ArrayList<LinearLayout> tabs;

	private int selectedIndex = -1;
	private int layoutMode = 0;
	private int selectedColor;
	private int normalColor;
	private PointProvider sizeProvider;

	/**
	 * Prefixes log lines, with "(null)" standing in when setup received no info.
	 */
	private String describe() {
		return String.format("info=%s", StringUtils.orDefault(info, "(null)"));
	}

	/**
	 * Uses the provider when one is set, otherwise the activity's screen size; layoutTabs reads
	 * only the x component.
	 */
	private Point getAvailableSize() {
		if (sizeProvider != null)
			return sizeProvider.getPoint();
		else
			return activity.getScreenSize();
	}

	/**
	 * Returns -1 for a null view or before any tab exists, which never equals a valid
	 * selectedIndex.
	 */
	private int indexOfTab(View tabView) {
		if (tabView == null || this.tabs == null)
			return -1;
		else
			return tabs.indexOf(tabView);
	}

	/**
	 * With selectedIndex at -1, no index matches, so every tab gets the normal color.
	 */
	private void updateTabColors() {
		if (this.tabs == null)
			return;
		int n = tabs.size();
		for (int i = 0; i < n; i++) {
			LinearLayout tab = tabs.get(i);
			if (tab == null)
				continue;
			int color = i == selectedIndex ? this.selectedColor : normalColor;
			tab.setBackgroundColor(color);
		}
	}

	/**
	 * An unknown view yields -1, which selectIndex rejects as out of range.
	 */
	private void selectTabView(View tabView) {
		if (tabs == null)
			return;
		int index = tabs.indexOf(tabView);
		selectIndex(index);
	}

	public void addTab(String tag, final View.OnClickListener listener, TabIndicatorFactory factory) {
		addTabInternal(tag, listener, factory, true, true);
	}

	/**
	 * The tag set on the view is what getSelectedTag, selectTag and setTabVisible later match
	 * against.
	 */
	public void addTabInternal(String tag, final View.OnClickListener listener, TabIndicatorFactory factory, boolean visible, boolean enabled) {
		if (this.tabContainer == null || factory == null)
			return;
		final View tab = factory.createIndicator(tag, enabled);
		if (tab == null)
			return;
		tab.setTag(tag);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Computed before selectTabView runs, since selecting first would make every click
				// look like a click on the current tab and the listener would never fire.
				boolean isCurrentTab = indexOfTab(view) == selectedIndex;
				if (view != null)
					selectTabView(view);
				if (!isCurrentTab)
					listener.onClick(view);
			}
		});
		tabContainer.addView(tab);
		if (this.tabs == null)
			this.tabs = new ArrayList<LinearLayout>();
		tab.setEnabled(enabled);
		tab.setVisibility(visible ? View.VISIBLE : View.GONE);
		((ArrayList) this.tabs).add(tab);
	}

	/**
	 * Returns null when nothing is selected or the stored index is past the end of the list.
	 */
	public String getSelectedTag() {
		if (selectedIndex < 0)
			return null;
		if (this.tabs == null || selectedIndex > tabs.size() - 1)
			return null;
		View tab = tabs.get(selectedIndex);
		if (tab == null)
			return null;
		return (String)tab.getTag();
	}

	public int getTabCount() {
		return this.tabs == null ? 0 : this.tabs.size();
	}

	public int measureHeight() {
		if (this.tabContainer == null)
			return 0;
		tabContainer.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		return tabContainer.getMeasuredHeight();
	}

	public View getTab(int index) {
		if (this.tabs == null)
			return null;
		if (index < 0 || index > this.tabs.size() - 1)
			return null;
		return this.tabs.get(index);
	}

	/**
	 * Dereferences child directly, so a null child throws here; the scroll view may be null, and
	 * layoutTabs checks for that.
	 */
	public void setup(String info, BaseActivity activity, LinearLayout child, HorizontalScrollView parent, int layoutMode, int colorSelected, int colorNormal) {
		this.info = info;
		// Контекст, куда поместим табы
		this.activity = activity;
		this.tabContainer = child;
		// Контейнер-скроллер
		this.scrollView = parent;

		// Режим размещения
		this.layoutMode = layoutMode;

		this.selectedColor = colorSelected;
		this.normalColor = colorNormal;

		tabContainer.setGravity(Gravity.BOTTOM);
		tabContainer.setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * Sizes each visible tab in two passes: first it measures natural widths and the tallest
	 * height, then it sets fixed widths and a shared height on the layout params. tabSizes is
	 * indexed by visible order, not by position in tabs, so hidden tabs shift the indices. Mode 0
	 * keeps natural widths and scrolls when they overflow, and otherwise stretches them. Mode 1
	 * splits the width equally. Any other mode scales widths in proportion to their natural size.
	 */
	public void layoutTabs() {
		int totalHeight = 0;
		int sumWidth = 0;
		boolean canScroll = false;
		if (this.tabs != null && this.tabs.size() > 0) {
			int n = this.tabs.size();
			// Мин. размер
			ArrayList<Integer> tabSizes = new ArrayList<Integer>();
			int maxWidth = 0;
			// 1. Максимальная высота и значения минимальных ширин для вкладок
			int visibleCount = 0;
			for (int i = 0; i < n; i++) {
				View tab = this.tabs.get(i);
				if (tab == null)
					continue;
				if (tab.getVisibility() != View.VISIBLE)
					continue;
				// Unspecified specs give each tab its natural size, unconstrained by the screen.
				tab.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

				int tabW = tab.getMeasuredWidth();
				tabSizes.add(tabW);
				if (tabW > maxWidth)
					maxWidth = tabW;
				int tabH = tab.getMeasuredHeight();
				if (tabH > totalHeight)
					totalHeight = tabH;
				sumWidth += tabW;
				visibleCount++;
			}
			if (visibleCount > 0) {
				Point availSize = getAvailableSize();
				// Only mode 0 scrolls; in that case the natural widths stay as they are and the
				// container is later widened to sumWidth.
				if (this.layoutMode == 0 && availSize.x < sumWidth) {
					canScroll = true;
				} else {
					if (this.layoutMode == 1) {
						// Leftover pixels go one each to the first tabs, e.g. 1000 px over 3 tabs
						// gives wp 333 and rem 1, so the widths are 334, 333, 333.
						int wp = availSize.x / visibleCount;
						int rem = availSize.x - (wp * visibleCount);
						for (int i = 0; i < visibleCount; i++) {
							int widthToSet = rem > 0 ? wp + 1 : wp;
							tabSizes.set(i, widthToSet);
							if (rem > 0)
								--rem;
						}
					} else if (this.layoutMode != 0) {
						int newSum = 0;
						for (int i = 0; i < visibleCount; i++) {
							int w = tabSizes.get(i);
							// Integer scaling truncates, e.g. natural widths 100 and 200 with sum
							// 300 and 1000 available give 333 and 666, leaving rem 1 for the loop
							// below, so the result is 334, 666.
							w = w * availSize.x / sumWidth;
							newSum += w;
							tabSizes.set(i, w);
						}
						int rem = availSize.x - newSum;
						if (rem > 0) {
							// Each truncation loses less than one pixel, so rem is smaller than
							// visibleCount and the break stops the loop before it passes the last
							// filled entry.
							InternalLoop:
							for (int i = 0; i < n; i++) {
								int w = tabSizes.get(i);
								if (rem > 0) {
									--rem;
									tabSizes.set(i, w + 1);
								} else {
									break InternalLoop;
								}
							}
						}
					} else if (this.layoutMode == 0) {
						// Просто расширяем все плитки, начиная с первой, чтобы заполнить пустое пространство
						int r1 = availSize.x - sumWidth;
						int w1;
						if (r1 > 0) {
							// распределяем
							w1 = visibleCount > 0 ? r1 / visibleCount : 0;
							if (w1 > 0)
								r1 -= w1 * visibleCount;
						} else {
							w1 = 0;
						}
						if (r1 > 0 || w1 > 0) {
							for (int i = 0; i < visibleCount; i++) {
								int tw1 = tabSizes.get(i);
								tw1 += w1;
								if (r1 > 0) {
									++tw1;
									--r1;
								}
								tabSizes.set(i, tw1);
							}
						}
					}
				}
			}
			// Walks tabSizes in step with the visible tabs, mirroring the skips of the first pass.
			int lastIndex = 0;
			for (int i = 0; i < n; i++) {
				View tab = this.tabs.get(i);
				if (tab == null)
					continue;
				if (tab.getVisibility() != View.VISIBLE)
					continue;
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
				if (lp == null)
					lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.height = totalHeight;
				// A zero weight keeps LinearLayout from redistributing space, so the computed
				// widths are exact.
				lp.weight = 0f;
				lp.width = tabSizes.get(lastIndex);

				tab.setLayoutParams(lp);
				Logger.debug("TABS", String.format("%s > tab_%d : %d x %d", describe(), lastIndex, totalHeight, lp.width));
				if (tab instanceof LinearLayout)
					((LinearLayout)tab).setGravity(Gravity.CENTER);
				++lastIndex;
			}
			// When the row overflows, fading is turned off so the scrollbar stays visible as a
			// hint that the row scrolls.
			if (this.scrollView != null)
				this.scrollView.setScrollbarFadingEnabled(!canScroll);
		} else {
			Logger.warn("TABS", String.format("%s -> no tabs", describe()));
		}

		if (this.tabContainer != null) {
			ViewGroup.LayoutParams lp1 = tabContainer.getLayoutParams();
			if (lp1 == null)
				lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// With no tabs, or none visible, totalHeight stays 0 and the container collapses to
			// zero height.
			lp1.height = totalHeight;
			if (layoutMode == 0 && canScroll)
				lp1.width = sumWidth;
			this.tabContainer.setLayoutParams(lp1);
			Logger.debug("TABS", String.format("%s : totalHeight -> %d", describe(), totalHeight));
		}
	}

	/**
	 * Resets the selection too, so a stale index cannot point into a later set of tabs.
	 */
	public void clearTabs() {
		if (this.tabContainer != null)
			tabContainer.removeAllViews();
		if (this.tabs != null && tabs.size() > 0)
			this.tabs.clear();
		this.selectedIndex = -1;
	}

	/**
	 * Only the first tab with an equal tag is selected; a null or unknown tag leaves the selection
	 * unchanged.
	 */
	public void selectTag(String tag) {
		if (this.tabs == null)
			return;
		int n = tabs.size();
		for (int i = 0; i < n; i++) {
			final LinearLayout tab = this.tabs.get(i);
			if (tab != null) {
				String tag1 = (String)tab.getTag();
				if (tag1 != null && tag1.equals(tag)) {
					selectIndex(i);
					return;
				}
			}
		}
	}

	/**
	 * Reselecting the current index skips the recolor.
	 */
	public void selectIndex(int index) {
		if (this.tabs == null)
			return;
		if (index < 0 || index > this.tabs.size() - 1)
			return;
		if (this.selectedIndex != index) {
			this.selectedIndex = index;
			updateTabColors();
		}
	}

	/**
	 * Hidden tabs use GONE, so they take no space and layoutTabs skips them; the relayout runs
	 * only when the visibility actually flips.
	 */
	public void setTabVisible(String tag, boolean visible) {
		if (this.tabs == null)
			return;
		int n = tabs.size();
		for (int i = 0; i < n; i++) {
			final LinearLayout tab = this.tabs.get(i);
			if (tab != null) {
				String tag1 = (String)tab.getTag();
				if (tag1 != null && tag1.equals(tag)) {
					View vtab = getTab(i);
					boolean needLayout = (vtab != null && vtab.getVisibility() == View.VISIBLE) != visible;
					if (vtab != null && needLayout) {
						vtab.setVisibility(visible ? View.VISIBLE : View.GONE);
						layoutTabs();
					}
					return;
				}
			}
		}
	}
}
