/*
 * Reads display metrics from the window manager and the resource configuration. It also decodes
 * images into bitmaps or byte streams whose longer side is capped at a given pixel length. Methods
 * with no context argument take the application context from ApplicationCustom and return a fixed
 * fallback when it is null. Size queries come in two kinds: getDisplaySize gives the area usable
 * by the app, getRealDisplaySize gives the full panel, and getSystemBarInsets compares the two.
 * Several methods catch exceptions and return a fallback value instead of throwing.
 */
package app.badge;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import ru.talvovan.app_288000054416.ApplicationCustom;

public class DisplayUtils
{
    /**
     * Size of the area available to the app, excluding system decorations such as a navigation
     * bar. There is no null handling, so context must be non-null.
     */
    public static Point getDisplaySize(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point pt = new Point();
        display.getSize(pt);

        return pt;
    }

    /**
     * Never returns null: a null activity or a failed lookup leaves the point at (0, 0).
     */
    public static Point getActivityDisplaySize(Activity activity)
    {
        Point size=new Point(0, 0);
        if (activity!=null)
        {
            try
            {
                activity.getWindowManager().getDefaultDisplay().getSize(size);
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
            }
        }

        return size;
    }

    /**
     * Uses the full panel size, not the usable area. A missing context or any failure gives the
     * same fallback text.
     */
    public static String describeDisplaySize()
    {
        Context context= ApplicationCustom.getAppContext();
        if (context==null) return "display size not available";
        
        try
        {
            Point screenSize= DisplayUtils.getRealDisplaySize(context);
            return String.format("display size x=%d y=%d", screenSize.x, screenSize.y);
        }
        catch (Exception ex)
        {
            Logger.logException(ex);

            return "display size not available";
        }
    }

    /**
     * Returns {side bar width, bottom bar height, usable width}. If the usable width is narrower
     * than the panel, the bar is taken to sit at the side; otherwise it is at the bottom. For
     * example, panel 1080x2340 with usable 1080x2214 gives {0, 126, 1080}, and panel 2340x1080
     * with usable 2214x1080 gives {126, 0, 2214}.
     */
    public static int[] getSystemBarInsets(Context context)
    {
        int[] insets = new int[3];

        Point pt=getDisplaySize(context);
        Point fullPt=getRealDisplaySize(context);
        insets[2] = pt.x;

        if (pt.x < fullPt.x)
        {
            insets[0] = fullPt.x - pt.x;
            insets[1] = 0;
        }
        else
        {
            insets[0] = 0;
            insets[1] = fullPt.y - pt.y;
        }
        return insets;
    }

    /**
     * Full panel size, including the system bars.
     */
    public static Point getRealDisplaySize(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point pt = new Point();
        display.getRealSize(pt);

        return pt;
    }

    /**
     * Fits the image into a dim x dim box, keeping the aspect ratio with integer division; for
     * example, 4000x3000 with dim 1000 becomes 1000x750. A dim of 0 or less, or an image already
     * within dim, keeps its size. A stream BitmapFactory cannot decode leaves bm null, which
     * throws here and yields null.
     */
    public static Bitmap decodeScaledBitmap(InputStream instr, int dim, Bitmap.CompressFormat format)
    {
        if (instr==null) return null;

        try
        {
            Bitmap bm = BitmapFactory.decodeStream(new BufferedInputStream(instr));

            int height = bm.getHeight();
            int width = bm.getWidth();

            if (Math.max(height, width) > dim && dim>0)
            {
                if (width > height)
                {
                    height = height * dim / width;
                    width = dim;
                }
                else
                {
                    width = width * dim / height;
                    height = dim;
                }
            }

            return Bitmap.createScaledBitmap(bm, width, height, true);
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
            return null;
        }
    }

    /**
     * Same scaling as decodeScaledBitmap, then re-encodes at quality 100 into an in-memory stream.
     * On failure it returns the input stream itself rather than null.
     */
    public static InputStream scaleImageToStream(InputStream instr, int dim, Bitmap.CompressFormat format)
    {
        if (instr==null) return null;

        try
        {
            Bitmap bm = BitmapFactory.decodeStream(new BufferedInputStream(instr));

            int height = bm.getHeight();
            int width = bm.getWidth();

            if (Math.max(height, width) > dim && dim>0)
            {
                if (width > height)
                {
                    height = height * dim / width;
                    width = dim;
                }
                else
                {
                    width = width * dim / height;
                    height = dim;
                }
            }

            bm = Bitmap.createScaledBitmap(bm, width, height, true);

            ByteArrayOutputStream buf = new ByteArrayOutputStream();

            bm.compress(format, 100, buf);

            return new ByteArrayInputStream(buf.toByteArray());
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
            return instr;
        }
    }

    /**
     * Like scaleImageToStream, but null when the image cannot be read or scaled.
     */
    public static InputStream scaleImage(InputStream instr, int dim, Bitmap.CompressFormat format)
    {
        // A null bitmap from the decode step passes through bitmapToStream and comes back as null.
        return bitmapToStream(decodeScaledBitmap(instr, dim, format), format);
    }

    /**
     * The usable width of the display in px, 0 when no context is available.
     */
    public static float getScreenWidth()
    {
        Context context=ApplicationCustom.getAppContext();
        return context==null ? 0 : getDisplaySize(context).x;
    }

    public static String getScreenSizeName()
    {
        try
        {
            Context context=ApplicationCustom.getAppContext();
            if (context==null) return "undefined screen";

            int screenLayout=context.getResources().getConfiguration().screenLayout;

            // Only the size bits of screenLayout are compared. An undefined or unlisted size class
            // falls out of the switch to the fallback text.
            switch ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK))
            {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small screen";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal screen";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large screen";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "extra large screen";
            }

        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }

        return "undefined screen";
    }

    /**
     * Returns -1 for small or unknown, 0 for normal, 1 for large and 2 for extra large.
     */
    public static int getScreenSizeCategory()
    {
        try
        {
            Context context=ApplicationCustom.getAppContext();
            if (context==null) return -1;

            int screenLayout=context.getResources().getConfiguration().screenLayout;

            switch ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK))
            {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return -1;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return 0;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return 1;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return 2;
            }
            
            // size class undefined: estimate it from the real display size in dp
            Point size=getRealDisplaySize(context);
            float dx=ViewUtils.pxToDp(size.x, context);
            float dy=ViewUtils.pxToDp(size.y, context);
            
            float maxsize=Math.max(dx, dy);
            float minsize=Math.min(dx, dy);
            
            // Both sides must reach a tier's thresholds. For example, 411x891 dp fails tier 1
            // because 411 < 480 but meets tier 0; anything below 470 by 320 falls through to -1.
            if (maxsize>=960 && minsize>=720) return 2;
            if (maxsize>=640 && minsize>=480) return 1;
            if (maxsize>=470 && minsize>=320) return 0;

        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }

        return -1;
    }

    /**
     * Compresses at quality 100. A null bitmap or any failure returns null, without logging.
     */
    public static InputStream bitmapToStream(Bitmap bitmap, Bitmap.CompressFormat format)
    {
        if (bitmap==null) return null;
        
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            bitmap.compress(format, 100, buf);
            return new ByteArrayInputStream(buf.toByteArray());
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
