package app.badge;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import ru.talvovan.app_288000054416.BaseActivity;

/** Movement methods for texts with clickable links: the plain one, or one that reports clicks and long presses. */
public class LinkMovement {
  /** Told of a tap (or a long press) on a text. */
  public interface Listener {
    void onLinkClick(ClickInfo click, boolean longClick);
  }

  /** Where a text was touched: the down point, the up point (raw), the view and its text. */
  public static class ClickInfo {
    public float downX;
    public float downY;
    public float x;
    public float y;
    public TextView widget;
    public Spannable text;
  }

  public static MovementMethod getInstance(Context context) {
    return LinkMovementMethod.getInstance();
  }

  /** A movement method that hands every tap of the text to the listener, long when held past the long-press time. */
  public static MovementMethod create(BaseActivity activity, final Listener listener) {
    return new LinkMovementMethod() {
      private float downX;
      private float downY;
      private long downTime;

      @Override
      public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          downX = event.getX();
          downY = event.getY();
          downTime = event.getEventTime();
          return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
          ClickInfo click = new ClickInfo();
          click.downX = downX;
          click.downY = downY;
          click.x = event.getX();
          click.y = event.getY();
          click.widget = widget;
          click.text = buffer;
          listener.onLinkClick(click, event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout());
          return true;
        }
        return super.onTouchEvent(widget, buffer, event);
      }
    };
  }
}
