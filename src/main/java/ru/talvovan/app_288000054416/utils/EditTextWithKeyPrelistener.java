package ru.talvovan.app_288000054416.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/**
 * An EditText that hands keys to a listener before the input method sees them (so Back can be
 * intercepted while the keyboard is up) and highlights the hits of an in-text search: the start
 * offsets in the shared positions list, each as long as the search string.
 */
public class EditTextWithKeyPrelistener extends AppCompatEditText {
  /** Gets the key first; true consumes it. */
  public interface OnKeyPreListener {
    boolean onKeyPre(EditText editText, int keyCode, KeyEvent event);
  }

  private static final int HIGHLIGHT_COLOR = Color.parseColor("#FFE27A");

  private OnKeyPreListener keyPreListener;
  private ArrayList<Integer> searchPositions;
  private String searchStr;
  private boolean showSelection;
  private final Paint highlightPaint = new Paint();
  private final Path highlightPath = new Path();

  public EditTextWithKeyPrelistener(Context context) {
    super(context);
    initPaint();
  }

  public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }

  public EditTextWithKeyPrelistener(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaint();
  }

  private void initPaint() {
    highlightPaint.setColor(HIGHLIGHT_COLOR);
    highlightPaint.setStyle(Paint.Style.FILL);
    highlightPaint.setAntiAlias(true);
  }

  public void setOnKeyPreListener(OnKeyPreListener listener) {
    keyPreListener = listener;
  }

  /** Keeps this very list: the caller changes it in place, locking on it. */
  public void setSearchPositions(ArrayList<Integer> positions) {
    searchPositions = positions;
    invalidate();
  }

  public void setSearchStr(String str) {
    searchStr = str;
    invalidate();
  }

  public void setShowSelection(boolean show) {
    showSelection = show;
    invalidate();
  }

  /** Lays the text out again and redraws it with its highlights. */
  public void refresh() {
    requestLayout();
    invalidate();
  }

  /** The top of the line holding this text offset, in px from the view's top; -1 when unknown. */
  public int getOffsetTop(int offset) {
    Layout layout = getLayout();
    if (layout == null || offset < 0 || offset > length())
      return -1;
    return layout.getLineTop(layout.getLineForOffset(offset)) + getTotalPaddingTop();
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (keyPreListener != null && keyPreListener.onKeyPre(this, keyCode, event))
      return true;
    return super.onKeyPreIme(keyCode, event);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    drawHighlights(canvas);
    super.onDraw(canvas);
  }

  private void drawHighlights(Canvas canvas) {
    Layout layout = getLayout();
    ArrayList<Integer> positions = searchPositions;
    if (!showSelection || layout == null || positions == null || searchStr == null || searchStr.length() == 0)
      return;
    int textLength = length();
    canvas.save();
    canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
    synchronized (positions) {
      for (Integer start : positions) {
        if (start == null || start < 0 || start >= textLength)
          continue;
        highlightPath.reset();
        layout.getSelectionPath(start, Math.min(start + searchStr.length(), textLength), highlightPath);
        canvas.drawPath(highlightPath, highlightPaint);
      }
    }
    canvas.restore();
  }
}
