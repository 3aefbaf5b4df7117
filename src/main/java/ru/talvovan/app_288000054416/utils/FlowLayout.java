package ru.talvovan.app_288000054416.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewGroup that lays its children out left to right and wraps them into rows (attachment
 * previews, weekday pickers, mark badges). Rows are separated by the vertical offset; one-line mode
 * keeps every child on the first row and a max line count hides the children of later rows.
 */
public class FlowLayout extends ViewGroup {
  /** Called after a measure that changed the size of the layout. */
  public interface OnMeasuredListener {
    void onMeasured(View view);
  }

  /** Children per row; 0 = as many as fit. */
  protected int itemsPerRow = 0;
  private int verticalOffset = 0;
  private boolean oneLineMode = false;
  private int maxLinesCount = 0;
  private int shownHeight = 0;
  private OnMeasuredListener measuredListener;
  private int notifiedWidth = -1;
  private int notifiedHeight = -1;

  public FlowLayout(Context context) {
    super(context);
  }

  public FlowLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /** The gap between rows, in px. */
  public void setVerticalOffset(int px) {
    verticalOffset = Math.max(0, px);
    requestLayout();
  }

  public void setOneLineMode(boolean oneLine) {
    oneLineMode = oneLine;
    requestLayout();
  }

  /** Shows at most this many rows; 0 or less = no limit. */
  public void setMaxLinesCount(int count) {
    maxLinesCount = count;
    requestLayout();
  }

  /** The height the shown rows need (padding included), as of the last measure; 0 before it. */
  public int getMaxAvailableHeight() {
    return shownHeight;
  }

  public void setMeasuredListener(OnMeasuredListener listener) {
    measuredListener = listener;
    notifiedWidth = -1;
    notifiedHeight = -1;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE)
        measureChildWithMargins(child, widthMeasureSpec, 0, childHeightSpec, 0);
    }
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int rowLimit = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
        : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    int[] size = placeChildren(rowLimit, false);
    int width = size[0] + getPaddingLeft() + getPaddingRight();
    shownHeight = size[1] + getPaddingTop() + getPaddingBottom();
    width = Math.max(width, getSuggestedMinimumWidth());
    int height = Math.max(shownHeight, getSuggestedMinimumHeight());
    setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    notifyMeasured();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    placeChildren(r - l - getPaddingLeft() - getPaddingRight(), true);
  }

  /**
   * Walks the children row by row within rowLimit px; with apply it lays them out, children past
   * the max line count get an empty frame. Returns the widest row and the height of the shown rows.
   */
  private int[] placeChildren(int rowLimit, boolean apply) {
    int x = 0;
    int rowTop = 0;
    int rowHeight = 0;
    int rowItems = 0;
    int line = 1;
    int maxWidth = 0;
    int height = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE)
        continue;
      MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();
      int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
      boolean full = itemsPerRow > 0 ? rowItems >= itemsPerRow : x > 0 && x + w > rowLimit;
      if (full && !oneLineMode) {
        rowTop += rowHeight + verticalOffset;
        x = 0;
        rowHeight = 0;
        rowItems = 0;
        line++;
      }
      boolean shown = maxLinesCount <= 0 || line <= maxLinesCount;
      if (apply) {
        if (shown) {
          int left = getPaddingLeft() + x + lp.leftMargin;
          int top = getPaddingTop() + rowTop + lp.topMargin;
          child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        } else {
          child.layout(0, 0, 0, 0);
        }
      }
      x += w;
      rowItems++;
      rowHeight = Math.max(rowHeight, h);
      if (shown) {
        maxWidth = Math.max(maxWidth, x);
        height = rowTop + rowHeight;
      }
    }
    return new int[] {maxWidth, height};
  }

  /** Tells the listener, after this pass, when the size differs from the one it last saw. */
  private void notifyMeasured() {
    final OnMeasuredListener listener = measuredListener;
    if (listener == null)
      return;
    if (getMeasuredWidth() == notifiedWidth && getMeasuredHeight() == notifiedHeight)
      return;
    notifiedWidth = getMeasuredWidth();
    notifiedHeight = getMeasuredHeight();
    post(new Runnable() {
      @Override
      public void run() {
        if (listener == measuredListener)
          listener.onMeasured(FlowLayout.this);
      }
    });
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return p instanceof MarginLayoutParams;
  }

  @Override
  protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
    return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  }

  @Override
  public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new MarginLayoutParams(getContext(), attrs);
  }

  @Override
  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    if (p instanceof MarginLayoutParams)
      return new MarginLayoutParams((MarginLayoutParams)p);
    return new MarginLayoutParams(p);
  }
}
