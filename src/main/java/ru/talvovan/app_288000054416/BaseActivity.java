package ru.talvovan.app_288000054416;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.badge.BadgeAnimations;
import app.badge.DisplayUtils;
import app.badge.Logger;
import app.contacts.BaseFragment;
import app.session.UserSession;

/**
 * The base of every screen: its message handler (the app's messages reach the visible screen's
 * handleMessage), the action bar title, and the helpers that screens share for dialogs, the
 * keyboard and starting other screens.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {
  private static BaseActivity visibleActivity;

  private Handler handler;
  private String actionBarTitle;
  private final ArrayList<BaseFragment> visibleFragments = new ArrayList<BaseFragment>();

  /** The screen in the foreground, or null. */
  public static BaseActivity getVisibleActivity() {
    return visibleActivity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler(Looper.getMainLooper(), this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    invalidateActionBar();
  }

  @Override
  protected void onResume() {
    super.onResume();
    visibleActivity = this;
  }

  @Override
  protected void onPause() {
    if (visibleActivity == this)
      visibleActivity = null;
    super.onPause();
  }

  public Handler getHandler() {
    return handler;
  }

  /** Handles an app message: hands it on to the visible fragments; true when one of them took it. */
  @Override
  public boolean handleMessage(Message msg) {
    boolean taken = false;
    for (BaseFragment fragment : new ArrayList<BaseFragment>(visibleFragments))
      if (fragment.isAdded() && fragment.handleMessage(msg))
        taken = true;
    return taken;
  }

  /** Fragments report here when they show or hide, so that the app's messages reach them. */
  public void setFragmentVisible(BaseFragment fragment, boolean visible) {
    visibleFragments.remove(fragment);
    if (visible)
      visibleFragments.add(fragment);
  }

  /** Builds the action bar; screens set their title here and then call refreshActionBar. */
  public void invalidateActionBar() {
    Logger.debug("BA", "invalidateActionBarForActivity " + getDebugInfo());
  }

  /** Shows the current title in the action bar. */
  public void refreshActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && actionBarTitle != null)
      actionBar.setTitle(actionBarTitle);
  }

  public void setActionBarTitle(String title) {
    actionBarTitle = title;
  }

  /** The size of the screen area this activity shows in. */
  public Point getScreenSize() {
    return DisplayUtils.getActivityDisplaySize(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveState(outState);
  }

  /** Screens put what they need to start again into the bundle. */
  public void saveState(Bundle outState) {
  }

  /** A short description of the screen for the log. */
  public String getDebugInfo() {
    return getClass().getSimpleName();
  }

  public static LayoutInflater getInflater(Context context) {
    return LayoutInflater.from(context);
  }

  /** Dismisses a dialog if it is showing; null-safe. */
  public static void dismissDialog(Dialog dialog) {
    try {
      if (dialog != null && dialog.isShowing())
        dialog.dismiss();
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  public static void dismissPopup(PopupWindow popup) {
    try {
      if (popup != null && popup.isShowing())
        popup.dismiss();
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  public static void hideKeyboard(Activity activity, View view) {
    if (activity == null)
      return;
    if (view == null)
      view = activity.getCurrentFocus();
    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null && view != null)
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static void showKeyboard(Activity activity, View view) {
    if (activity == null || view == null)
      return;
    view.requestFocus();
    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null)
      imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  /** True when the activity exists and is neither finishing nor destroyed. */
  public static boolean isActivityReady(Activity activity) {
    return activity != null && !activity.isFinishing() && !activity.isDestroyed();
  }

  /** Starts a screen; the tag names the caller in the log. */
  public static void startActivitySafe(Activity activity, Intent intent, String tag) {
    Logger.debug("BA", "start " + tag);
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Logger.error("BA", "no activity for " + tag, e);
    }
  }

  /** Runs on the UI thread, if the fragment is still attached then. */
  public static void runInFragment(final Fragment fragment, final Runnable runnable) {
    Activity activity = fragment == null ? null : fragment.getActivity();
    if (!isActivityReady(activity))
      return;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (fragment.isAdded())
          runnable.run();
      }
    });
  }

  /** Runs on the UI thread, if the activity is still alive then. */
  public static void runOnUi(final Activity activity, final Runnable runnable) {
    if (!isActivityReady(activity))
      return;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isActivityReady(activity))
          runnable.run();
      }
    });
  }

  /** Keeps the user's credentials and opens the session with them. */
  public static void storeCredentials(boolean remember, String email, String password, int userId, String token, String name) {
    UserSession.storeCredentials(remember, email, password, userId, token, name);
  }

  public static void logEvent(String event) {
    Logger.event(event);
  }

  /** Swings an alarm bell icon back and forth until its animation is cleared (BadgeAnimations stops it). */
  public static void startAlarmAnimation(View icon) {
    if (icon == null || (icon.getAnimation() != null && !icon.getAnimation().hasEnded()))
      return;
    RotateAnimation swing = new RotateAnimation(-20f, 20f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    swing.setDuration(400);
    swing.setRepeatMode(Animation.REVERSE);
    swing.setRepeatCount(Animation.INFINITE);
    icon.startAnimation(swing);
  }

  /** Spins a preloader image (animation 444). */
  public static void startPreloader(ImageView image) {
    BadgeAnimations.updateTarget(444, image, true, "preloader", null);
  }

  public static void stopSpinner(ImageView image) {
    BadgeAnimations.updateTarget(444, image, false, "spinner", null);
  }

  /** Records an animation that was started under code, so that stopAnimations ends it. */
  public static void trackAnimation(int code, View target, boolean on, HashMap<Integer, HashSet<Object>> registry) {
    if (registry == null || target == null)
      return;
    HashSet<Object> targets = registry.get(code);
    if (on) {
      if (targets == null)
        registry.put(code, targets = new HashSet<Object>());
      targets.add(target);
    } else if (targets != null)
      targets.remove(target);
  }

  /** Stops every animation recorded in the registry; null-safe. */
  public static void stopAnimations(HashMap<Integer, HashSet<Object>> registry, String reason) {
    if (registry == null)
      return;
    for (Map.Entry<Integer, HashSet<Object>> entry : registry.entrySet())
      for (Object target : entry.getValue())
        BadgeAnimations.updateTarget(entry.getKey(), target, false, reason, null);
    registry.clear();
  }
}
