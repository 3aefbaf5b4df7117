package ru.talvovan.app_288000054416.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Sets up a tab pager whose pages scroll vertically (lists, feeds): a sideways swipe must travel
 * the larger paging slop before it turns the page, so vertical scrolls stay with the page, and the
 * pager shows no overscroll glow at its ends.
 */
public class VerticalViewPager {
  public static void configure(ViewPager2 pager) {
    if (pager == null)
      return;
    View child = pager.getChildAt(0);
    if (child instanceof RecyclerView) {
      RecyclerView pages = (RecyclerView)child;
      pages.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
      pages.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
  }
}
