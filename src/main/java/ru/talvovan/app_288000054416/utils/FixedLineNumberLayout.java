package ru.talvovan.app_288000054416.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The file rows of a message: a FlowLayout that puts each child on its own line, the lines
 * separated by PAD_V px, and is as wide as its widest row.
 */
public class FixedLineNumberLayout extends FlowLayout {
  public FixedLineNumberLayout(Context context) {
    super(context);
    itemsPerRow = 1;
  }

  public FixedLineNumberLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    itemsPerRow = 1;
  }

  public FixedLineNumberLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    itemsPerRow = 1;
  }

  /** The gap between the lines, in px. */
  public void setPAD_V(int px) {
    setVerticalOffset(px);
  }
}
