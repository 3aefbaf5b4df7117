package ru.talvovan.app_288000054416.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A plain TextView under its own tag (the about screen's name, description and version). */
public class TextViewWithCustomDraw extends TextView {
  public TextViewWithCustomDraw(Context context) {
    super(context);
  }

  public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TextViewWithCustomDraw(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
