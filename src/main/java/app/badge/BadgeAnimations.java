package app.badge;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * The registry of animated targets. A target (a view, or the MenuItemHolder of a count badge) runs
 * at most one animation per code: 111 bell (the caller swings it with BaseActivity.startAlarmAnimation),
 * 222 typing (a sideways shake), 333 blink, 444 preloader and 555 sending (a spin).
 */
public class BadgeAnimations {
  private static final String TAG = "BadgeAnimations";

  private static class Entry {
    final String key;
    final Animator animator;

    Entry(String key, Animator animator) {
      this.key = key;
      this.animator = animator;
    }
  }

  private static final WeakHashMap<Object, HashMap<Integer, Entry>> running = new WeakHashMap<>();

  /**
   * Starts (on) or stops the animation code of target. Returns 1 when it starts now (the caller
   * sets the image), 0 when it was already running (on) or has just been stopped (the caller resets
   * the view), and -1 when there is nothing to show or stop (no target, a finishing owner, or not
   * running).
   */
  public static int updateTarget(int code, Object target, boolean on, String key, Object owner) {
    if (target == null)
      return -1;
    HashMap<Integer, Entry> codes = running.get(target);
    Entry entry = codes == null ? null : codes.get(code);
    if (!on) {
      if (entry == null)
        return -1;
      codes.remove(code);
      stop(code, target, entry);
      return 0;
    }
    if (owner instanceof Activity && ((Activity) owner).isFinishing())
      return -1;
    if (entry != null)
      return 0;
    if (codes == null) {
      codes = new HashMap<>();
      running.put(target, codes);
    }
    codes.put(code, new Entry(key, start(code, target)));
    Logger.debug(TAG, "start " + code + " " + key);
    return 1;
  }

  /** The view itself, or the badge layout (public field "layout") of a holder such as MenuItemHolder. */
  private static View viewOf(Object target) {
    if (target instanceof View)
      return (View) target;
    try {
      Object layout = target.getClass().getField("layout").get(target);
      return layout instanceof View ? (View) layout : null;
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  private static Animator start(int code, Object target) {
    View view = viewOf(target);
    if (view == null)
      return null;
    ObjectAnimator animator;
    switch (code) {
      case 222:
        animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, ViewUtils.dpToPx(3f, view.getContext()));
        animator.setDuration(300);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        break;
      case 333:
        animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.3f);
        animator.setDuration(500);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        break;
      case 444:
      case 555:
        animator = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        break;
      default:
        return null;
    }
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.start();
    return animator;
  }

  private static void stop(int code, Object target, Entry entry) {
    Logger.debug(TAG, "stop " + code + " " + entry.key);
    if (entry.animator != null)
      entry.animator.cancel();
    View view = viewOf(target);
    if (view == null)
      return;
    view.clearAnimation();
    view.animate().cancel();
    if (code == 333)
      view.setAlpha(1f);
    else if (code == 444 || code == 555)
      view.setRotation(0f);
  }
}
