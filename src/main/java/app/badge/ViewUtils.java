package app.badge;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.about.ScreenUtils;
import ru.talvovan.app_288000054416.ApplicationCustom;

/**
 * View helpers shared by every screen: dp/sp/px conversions, the app font and the standard text
 * looks, text sizes (in sp) and text scales (1 = the default size), view sizes and line measuring.
 * Sizes come from {@link ScreenUtils}; a null context means the app context.
 */
public class ViewUtils {
  /** The text size in sp at text scale 1. */
  public static float defaultTextSize = 16f;
  /** The base text size in sp of this screen (the default size times the screen's text scale). */
  public static float baseTextSize = ScreenUtils.getBaseTextSize();

  private static final int TEXT_COLOR = 0xFF202020;
  private static final int SECONDARY_COLOR = 0xFF767676;
  private static final String FONT_FAMILY = "sans-serif";
  private static Typeface typeface;

  private static DisplayMetrics metrics(Context context) {
    if (context == null)
      context = ApplicationCustom.getAppContext();
    return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
  }

  public static int dpToPx(float dp, Context context) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(context)));
  }

  public static float spToPx(float sp, Context context) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics(context));
  }

  public static float pxToDp(float px, Context context) {
    return px / metrics(context).density;
  }

  public static float pxToSp(float px, Context context) {
    return px / metrics(context).scaledDensity;
  }

  /** The app font. */
  public static Typeface getTypeface(Context context) {
    if (typeface == null)
      typeface = Typeface.create(FONT_FAMILY, Typeface.NORMAL);
    return typeface;
  }

  public static void applyFont(View view) {
    applyFont(view, null);
  }

  public static void applyFont(View view, Context context) {
    if (view instanceof TextView)
      ((TextView) view).setTypeface(getTypeface(context));
  }

  public static void applyFontAndSize(TextView view, Context context, float sp) {
    applyFont(view, context);
    setTextSize(view, sp);
  }

  /** The standard look of a freshly found view: a text view gets the app font and the base size. */
  public static void prepareView(View view) {
    prepareView(view, null);
  }

  public static void prepareView(View view, Context context) {
    if (view == null) {
      Logger.logMissing("ViewUtils", "view to prepare");
      return;
    }
    if (view instanceof TextView) {
      applyFont(view, context);
      setTextSize((TextView) view, ScreenUtils.getBaseTextSize());
    }
  }

  public static void applySecondaryFont(View view, Context context) {
    applyFont(view, context);
    if (view instanceof TextView)
      ((TextView) view).setTextColor(SECONDARY_COLOR);
  }

  /** Captions: app font, bold, label size. */
  public static void applyCaptionStyle(View view) {
    applyCaptionStyle(view, null);
  }

  public static void applyCaptionStyle(View view, Context context) {
    if (!(view instanceof TextView))
      return;
    applyFont(view, context);
    applyBold(view);
    setTextSize((TextView) view, getLabelTextSize(Math.round(ScreenUtils.getBaseTextSize())));
  }

  public static void applyBold(View view) {
    if (view instanceof TextView) {
      TextView tv = (TextView) view;
      tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
    }
  }

  public static void applyButtonStyle(TextView view) {
    if (view == null)
      return;
    prepareView(view);
    view.setAllCaps(false);
    applyBold(view);
  }

  public static void applyEditStyle(EditText edit) {
    applyEditStyle(edit, null);
  }

  public static void applyEditStyle(EditText edit, Context context) {
    prepareView(edit, context);
    if (edit != null)
      edit.setTextColor(TEXT_COLOR);
  }

  /** The date line above a group of messages: secondary colour, centred. */
  public static void styleDate(TextView view, Context context) {
    if (view == null)
      return;
    applySecondaryFont(view, context);
    view.setGravity(Gravity.CENTER_HORIZONTAL);
  }

  /** Applies the size, colour and line spacing of a style; a null style leaves the view as it is. */
  public static void applyStyle(TextView view, ScreenUtils.TextStyle style) {
    if (view == null || style == null)
      return;
    setTextSize(view, style.size);
    view.setTextColor(style.color);
    view.setLineSpacing(0f, style.lineSpacing);
  }

  public static void applyTextColor(TextView view, Context context) {
    setTextColor(view, TEXT_COLOR);
  }

  public static void setTextColor(TextView view, int color) {
    if (view != null)
      view.setTextColor(color);
  }

  public static void setTextSize(TextView view, float sp) {
    if (view != null)
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
  }

  public static void setTextSize(TextView view, Context context, float sp) {
    applyFont(view, context);
    setTextSize(view, sp);
  }

  public static void setRawTextSize(EditText view, float px) {
    if (view != null)
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
  }

  /** With lineHeight the value is the distance between lines in px, otherwise the text size in px. */
  public static void applyFontSize(TextView view, float px, boolean lineHeight) {
    if (view == null)
      return;
    if (lineHeight)
      view.setLineSpacing(Math.max(0f, px - view.getPaint().getFontSpacing()), 1f);
    else
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
  }

  public static void applyScaledTextSize(TextView view, Context context, float scale) {
    applyFont(view, context);
    setTextScale(view, scale);
  }

  /** The base size, but no larger than a twentieth of the given width (px). */
  public static void setFontSize(TextView view, Activity activity, float widthPx) {
    if (view == null)
      return;
    applyFont(view, activity);
    float px = spToPx(ScreenUtils.getBaseTextSize(), activity);
    if (widthPx > 0)
      px = Math.min(px, widthPx / 20f);
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
  }

  /** Sets the text to the default size times scale. */
  public static void setTextScale(TextView view, float scale) {
    setTextSize(view, defaultTextSize * scale);
  }

  /** The text scale, and the app font, for every text view of the tree. */
  public static void scaleTextSizes(View view, Context context, float scale) {
    if (view instanceof TextView) {
      applyFont(view, context);
      setTextScale((TextView) view, scale);
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++)
        scaleTextSizes(group.getChildAt(i), context, scale);
    }
  }

  /** The scale that makes the default size into sizeSp. */
  public static float getTextScale(int sizeSp) {
    return sizeSp / defaultTextSize;
  }

  public static int getSmallTextSize(int sizeSp) {
    return Math.round(sizeSp * 0.8f);
  }

  public static int getLabelTextSize(int sizeSp) {
    return Math.round(sizeSp * 0.9f);
  }

  public static int getListTextSize(int sizeSp) {
    return Math.round(sizeSp * 0.95f);
  }

  /** A size in sp times the screen's text scale. */
  public static int scaleTextSize(int sizeSp) {
    return Math.round(sizeSp * ScreenUtils.getTextScale());
  }

  /** A size in sp times the screen's text scale, in px. */
  public static float scaleTextSize(float sizeSp, Activity activity) {
    return spToPx(sizeSp * ScreenUtils.getTextScale(), activity);
  }

  public static void setLineSpacing(TextView view, float extraPx) {
    if (view != null)
      view.setLineSpacing(extraPx, 1f);
  }

  public static void setSize(View view, int width, int height) {
    if (view == null)
      return;
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp == null) {
      view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
      return;
    }
    lp.width = width;
    lp.height = height;
    view.setLayoutParams(lp);
  }

  /** Lines the text takes at the given width. */
  public static int countLines(CharSequence text, TextPaint paint, int width) {
    if (text == null || text.length() == 0)
      return 0;
    if (width <= 0)
      return 1;
    return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true).getLineCount();
  }

  public static int measureLineWidth(CharSequence text, TextPaint paint) {
    if (text == null)
      return 0;
    return (int) Math.ceil(Layout.getDesiredWidth(text, paint));
  }

  /** Lays the text out again (after its spans changed). */
  public static void refreshText(TextView view) {
    if (view == null)
      return;
    view.requestLayout();
    view.invalidate();
  }

  public static int getNavBarHeight(Context context) {
    if (context == null)
      context = ApplicationCustom.getAppContext();
    return context == null ? 0 : DisplayUtils.getSystemBarInsets(context)[1];
  }

  /** Gives the titles of the menu and its submenus the app font and the base size. */
  public static void styleMenu(Menu menu, Context context) {
    if (menu == null)
      return;
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      CharSequence title = item.getTitle();
      if (title != null) {
        SpannableString s = new SpannableString(title.toString());
        s.setSpan(new TypefaceSpan(FONT_FAMILY), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new AbsoluteSizeSpan(Math.round(ScreenUtils.getBaseTextSize()), true), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(s);
      }
      if (item.hasSubMenu())
        styleMenu(item.getSubMenu(), context);
    }
  }
}
