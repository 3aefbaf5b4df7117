package ru.talvovan.app_288000054416.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import app.adapters.MessageItem;
import app.badge.Logger;

/**
 * A chat or forum bubble text that draws a postfix (the time, then a status or sending icon) at
 * the right after its last line: on that line when it fits within the available width, else on a
 * line of its own. With a "more" button overlapping its bottom, the postfix stays above the
 * button's height.
 */
public class TextViewWithPostfix extends TextView {
  private final TextPaint postfixPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private String postfix;
  private Drawable statusDrawable;
  private Drawable sendingDrawable;
  private boolean sending;
  private int iconWidth;
  private int iconHeight;
  private int maxAvailableWidth = -1;
  private int moreBtnSize;
  private boolean postfixInline;

  public TextViewWithPostfix(Context context) {
    super(context);
    postfixPaint.setColor(Color.GRAY);
  }

  public TextViewWithPostfix(Context context, AttributeSet attrs) {
    super(context, attrs);
    postfixPaint.setColor(Color.GRAY);
  }

  public TextViewWithPostfix(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    postfixPaint.setColor(Color.GRAY);
  }

  private MessageItem msgItem;

  /** The chat message shown; its content width follows the measured width of the text. */
  public void setCorrespondingMsgItem(MessageItem item) {
    msgItem = item;
  }

  /** Forgets the widths of an earlier bind (rows are reused). */
  public void resetState() {
    maxAvailableWidth = -1;
    moreBtnSize = 0;
    postfixInline = false;
  }

  /** The widest the view may grow to fit the postfix, padding included; -1 = the parent's limit. */
  public void setMaxAvailableWidth(int width) {
    maxAvailableWidth = width;
  }

  /** The height of the "more" button that overlaps the bottom of the text, in px. */
  public void setMoreBtnSize(int size) {
    moreBtnSize = Math.max(0, size);
  }

  public void setPostfixTextSize(int px) {
    postfixPaint.setTextSize(px);
  }

  /** A "#RRGGBB" colour. */
  public void setPostfixTextColor(String color) {
    try {
      postfixPaint.setColor(Color.parseColor(color));
    } catch (IllegalArgumentException e) {
      Logger.warn("TVWP", "bad colour " + color);
    }
  }

  public void setPostfixText(SpannableStringBuilder text) {
    postfix = text == null ? null : text.toString();
  }

  /** The status icon (width x height px); the sending icon replaces it while sending is true. */
  public void setStatusDrawables(Drawable status, int width, int height, Drawable sendingIcon, boolean isSending) {
    statusDrawable = status;
    sendingDrawable = sendingIcon;
    sending = isSending;
    iconWidth = Math.max(0, width);
    iconHeight = Math.max(0, height);
  }

  public void clearPostfix() {
    postfix = null;
    statusDrawable = null;
    sendingDrawable = null;
    sending = false;
  }

  /** Measures and draws again with the postfix as set now. */
  public void updatePostfix() {
    requestLayout();
    invalidate();
  }

  private Drawable currentIcon() {
    return sending && sendingDrawable != null ? sendingDrawable : statusDrawable;
  }

  private boolean hasPostfix() {
    return (postfix != null && postfix.length() > 0) || currentIcon() != null;
  }

  private float postfixWidth() {
    float width = postfix == null ? 0 : postfixPaint.measureText(postfix);
    return width + (currentIcon() != null ? iconWidth : 0);
  }

  private int postfixHeight() {
    Paint.FontMetricsInt fm = postfixPaint.getFontMetricsInt();
    return Math.max(fm.descent - fm.ascent, currentIcon() != null ? iconHeight : 0);
  }

  private int lastShownLine(Layout layout) {
    return Math.min(layout.getLineCount(), getMaxLines()) - 1;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    Layout layout = getLayout();
    if (!hasPostfix() || layout == null)
      return;
    postfixPaint.setTypeface(getPaint().getTypeface());
    int padding = getTotalPaddingLeft() + getTotalPaddingRight();
    int limit = maxAvailableWidth > 0 ? maxAvailableWidth : Integer.MAX_VALUE;
    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
      limit = Math.min(limit, MeasureSpec.getSize(widthMeasureSpec));
    int lastLine = lastShownLine(layout);
    float lastWidth = lastLine >= 0 && length() > 0 ? layout.getLineWidth(lastLine) : 0;
    float postfixWidth = postfixWidth();
    postfixInline = lastWidth + postfixWidth + padding <= limit;
    int needed = (int)Math.ceil((postfixInline ? lastWidth + postfixWidth : postfixWidth) + padding);
    int width = Math.max(getMeasuredWidth(), Math.min(needed, limit));
    int height = getMeasuredHeight() + (postfixInline ? 0 : postfixHeight()) + moreBtnSize;
    if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
      width = getMeasuredWidth();
    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
      height = getMeasuredHeight();
    setMeasuredDimension(width, height);
    if (msgItem != null && width > msgItem.contentWidth)
      msgItem.contentWidth = width;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Layout layout = getLayout();
    if (!hasPostfix() || layout == null)
      return;
    int lastLine = lastShownLine(layout);
    Paint.FontMetricsInt fm = postfixPaint.getFontMetricsInt();
    int baseline;
    if (postfixInline && lastLine >= 0)
      baseline = getTotalPaddingTop() + layout.getLineBaseline(lastLine);
    else
      baseline = getTotalPaddingTop() + (lastLine >= 0 ? layout.getLineBottom(lastLine) : 0) - fm.ascent;
    float x = getWidth() - getTotalPaddingRight() - postfixWidth();
    if (postfix != null)
      canvas.drawText(postfix, x, baseline, postfixPaint);
    Drawable icon = currentIcon();
    if (icon != null) {
      float iconLeft = x + (postfix == null ? 0 : postfixPaint.measureText(postfix));
      canvas.save();
      canvas.translate(iconLeft, baseline + fm.descent - iconHeight);
      icon.setBounds(0, 0, iconWidth, iconHeight);
      icon.draw(canvas);
      canvas.restore();
    }
  }
}
