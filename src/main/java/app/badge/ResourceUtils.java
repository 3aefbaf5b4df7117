package app.badge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import app.about.ScreenUtils;
import ru.talvovan.app_288000054416.ApplicationCustom;

/**
 * Drawables from resource ids and from drawable specs, colours, the standard icon box and bitmaps.
 * <p>
 * A spec names drawable resources separated by ";": "@drawable;name" is one image,
 * "@drawable;vmg_empty;name" draws name over the base vmg_empty. The first layer is the base and
 * sets the size: the icon box divided by its scale ("vmg_empty_scale=2f", "_scaleXY=0.64f|1f").
 * Every further layer fills the base divided by its scale ("name*scale=1.5f",
 * "name*scaleXY=3f|2f"), centred or at a corner ("*ALIGN=TL|TR|BL|BR"), moved by "|offsetx=N" and
 * "|offsety=N" (px, or "N%" of the layer's size). The markers "$user_image" and "@drawable" may
 * precede any layer; a spec without them is a bare name.
 */
public class ResourceUtils {
  /** A size in px. */
  public static class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  private static final String TAG = "ResourceUtils";
  private static final float ICON_DP = 48f;
  private static final HashMap<String, Drawable.ConstantState> specs = new HashMap<>();
  private static final HashMap<String, Bitmap> bitmaps = new HashMap<>();

  private static Context context(Context context) {
    return context != null ? context : ApplicationCustom.getAppContext();
  }

  public static Resources getResources() {
    return ApplicationCustom.getAppContext().getResources();
  }

  /** The drawable of a resource id (a colour id gives its colour); null for id 0 or a missing one. */
  public static Drawable getDrawable(Context context, int id) {
    if (id == 0)
      return null;
    try {
      return ContextCompat.getDrawable(context(context), id);
    } catch (Resources.NotFoundException e) {
      Logger.warn(TAG, "no drawable " + id);
      return null;
    }
  }

  public static Drawable getDrawable(int id) {
    return getDrawable(null, id);
  }

  public static int getColor(Context context, int id) {
    return ContextCompat.getColor(context(context), id);
  }

  /** The standard icon box: 48 dp times the screen's text scale on each side. */
  public static Size getIconBox() {
    int side = ViewUtils.dpToPx(ICON_DP * ScreenUtils.getTextScale(), null);
    return new Size(side, side);
  }

  /** A part of the icon box width (horizontal) or height. */
  public static float getScaledSize(float part, boolean horizontal) {
    Size box = getIconBox();
    return part * (horizontal ? box.width : box.height);
  }

  public static int getDensityDpi() {
    return getResources().getDisplayMetrics().densityDpi;
  }

  public static int getSmallestWidthDp() {
    return getResources().getConfiguration().smallestScreenWidthDp;
  }

  /** The drawable of a spec (see the class comment), or null when none of its images exists. */
  public static Drawable getDrawable(String spec) {
    if (spec == null || spec.length() == 0)
      return null;
    Drawable.ConstantState state = specs.get(spec);
    if (state != null)
      return state.newDrawable(getResources());
    Drawable d = build(spec);
    if (d != null && d.getConstantState() != null)
      specs.put(spec, d.getConstantState());
    return d;
  }

  /** One layer of a spec. */
  private static class Layer {
    String name;
    float scaleX = 1f, scaleY = 1f;
    String align = "";
    String offsetX = "", offsetY = "";

    Layer(String token) {
      String[] parts = token.split("\\*");
      name = parts[0];
      int i = name.indexOf("_scale");
      if (i > 0 && name.indexOf('=', i) > 0) {
        setValue(name.substring(i + 1));
        name = name.substring(0, i);
      }
      for (int k = 1; k < parts.length; k++)
        setValue(parts[k]);
    }

    /** "key=value|key=value", where a part without "=" is the second number of scaleXY. */
    private void setValue(String modifier) {
      String key = null;
      for (String part : modifier.split("\\|")) {
        int eq = part.indexOf('=');
        if (eq < 0) {
          if ("scaleXY".equals(key))
            scaleY = number(part);
          continue;
        }
        key = part.substring(0, eq);
        String value = part.substring(eq + 1);
        if (key.equals("scale"))
          scaleX = scaleY = number(value);
        else if (key.equals("scaleXY"))
          scaleX = scaleY = number(value);
        else if (key.equals("ALIGN"))
          align = value;
        else if (key.equals("offsetx"))
          offsetX = value;
        else if (key.equals("offsety"))
          offsetY = value;
        else
          Logger.warn(TAG, "unknown modifier " + part);
      }
    }

    private static float number(String s) {
      try {
        float f = Float.parseFloat(s.endsWith("f") ? s.substring(0, s.length() - 1) : s);
        return f > 0 ? f : 1f;
      } catch (NumberFormatException e) {
        Logger.warn(TAG, "bad number " + s);
        return 1f;
      }
    }

    static int offset(String value, int size) {
      if (value.length() == 0)
        return 0;
      boolean percent = value.endsWith("%");
      float f = number0(percent ? value.substring(0, value.length() - 1) : value);
      return Math.round(percent ? f * size / 100f : f);
    }

    private static float number0(String s) {
      try {
        return Float.parseFloat(s);
      } catch (NumberFormatException e) {
        Logger.warn(TAG, "bad offset " + s);
        return 0f;
      }
    }

    Drawable load() {
      Drawable d = getDrawable(null, ResourceLookup.getDrawableId(null, name));
      if (d == null)
        Logger.warn(TAG, "no drawable named " + name);
      return d;
    }
  }

  private static Drawable build(String spec) {
    ArrayList<Layer> layers = new ArrayList<>();
    for (String token : spec.split(";")) {
      token = token.trim();
      if (token.length() > 0 && !token.equals("$user_image") && !token.equals("@drawable"))
        layers.add(new Layer(token));
    }
    if (layers.isEmpty())
      return null;
    Layer base = layers.get(0);
    boolean plain = layers.size() == 1 && base.scaleX == 1f && base.scaleY == 1f && base.align.length() == 0
        && base.offsetX.length() == 0 && base.offsetY.length() == 0;
    if (plain)
      return base.load();

    Size box = getIconBox();
    int baseW = Math.max(1, Math.round(box.width / base.scaleX));
    int baseH = Math.max(1, Math.round(box.height / base.scaleY));
    // the base's own offsets widen the canvas, so the moved base stays whole
    int baseDx = Layer.offset(base.offsetX, baseW), baseDy = Layer.offset(base.offsetY, baseH);
    Bitmap bitmap = Bitmap.createBitmap(baseW + Math.abs(baseDx), baseH + Math.abs(baseDy), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    boolean drawn = false;
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.get(i);
      Drawable d = layer.load();
      if (d == null)
        continue;
      int w = i == 0 ? baseW : Math.round(baseW / layer.scaleX);
      int h = i == 0 ? baseH : Math.round(baseH / layer.scaleY);
      int x, y;
      if (i == 0) {
        x = Math.max(baseDx, 0);
        y = Math.max(baseDy, 0);
      } else {
        x = layer.align.contains("L") ? 0 : layer.align.contains("R") ? baseW - w : (baseW - w) / 2;
        y = layer.align.contains("T") ? 0 : layer.align.contains("B") ? baseH - h : (baseH - h) / 2;
        x += Math.max(baseDx, 0) + Layer.offset(layer.offsetX, w);
        y += Math.max(baseDy, 0) + Layer.offset(layer.offsetY, h);
      }
      d = d.mutate();
      d.setBounds(x, y, x + w, y + h);
      d.draw(canvas);
      drawn = true;
    }
    if (!drawn)
      return null;
    return new BitmapDrawable(getResources(), bitmap);
  }

  /**
   * The drawable drawn into a bitmap of its own size (the icon box when it has none); with cache the
   * bitmap is kept under name and returned again. Null for a null drawable.
   */
  public static Bitmap toBitmap(Drawable drawable, String name, boolean cache) {
    if (cache && name != null && bitmaps.containsKey(name))
      return bitmaps.get(name);
    if (drawable == null)
      return null;
    Bitmap bitmap;
    if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    } else {
      Size box = getIconBox();
      int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : box.width;
      int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : box.height;
      bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Drawable d = drawable.mutate();
      d.setBounds(0, 0, w, h);
      d.draw(canvas);
    }
    if (cache && name != null)
      bitmaps.put(name, bitmap);
    return bitmap;
  }

  public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
    if (bitmap == null || width <= 0 || height <= 0)
      return null;
    return Bitmap.createScaledBitmap(bitmap, width, height, true);
  }
}
