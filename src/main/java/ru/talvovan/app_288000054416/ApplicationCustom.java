/*
 * Tracks application-wide state for the rest of the app. onCreate stores the application context
 * in a static field, installs a crash handler, registers this object for activity lifecycle
 * callbacks and then runs the startup initializers in a fixed order. The started and stopped
 * callbacks keep a static count of started activities, which isInForeground reads. They also log
 * foreground and background transitions while ignoring stops caused by configuration changes.
 */
package ru.talvovan.app_288000054416;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.elements.ChannelElementFactory;

import data.AppDataCleaner;
import settings.AppSettings;

import app.badge.SessionManager;

import app.badge.AppConfig;
import app.badge.ClipboardManager;
import badge.CrashHandler;
import app.badge.Logger;
import badge.StartupInitializer;

import ru.talvovan.app_288000054416.utils.Alarmer;
import ru.talvovan.app_288000054416.utils.CameraUtils;

public class ApplicationCustom extends androidx.multidex.MultiDexApplication implements Application.ActivityLifecycleCallbacks
{
  public static Context appContext = null;

  public static Context getAppContext()
  {
    return appContext;
  }

  public static Resources.Theme getAppTheme()
  {
    // Until onCreate has stored the context there is no theme to return, so callers get null.
    if (appContext == null)
      return null;
    else
      return appContext.getTheme();
  }

  /**
   * Static so isInForeground can read it without an instance; raised in onActivityStarted and
   * lowered in onActivityStopped.
   */
  private static int startedActivityCount = 0;
  /**
   * Holds the value from the last stopped activity. On a rotation the old activity stops with this
   * true, so both the count dropping from 1 to 0 and the recreated activity raising it from 0 to 1
   * skip the background and foreground handling.
   */
  private boolean changingConfigurations = false;
  private boolean pendingForegroundResume = false;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    androidx.multidex.MultiDex.install(this);
  }

  public static boolean isInForeground() {
    return startedActivityCount > 0;
  }

  public static Context getContextOrDefault(Context context) {
    // The fallback is itself null while onCreate has not yet run.
    return context != null ? context : getAppContext();
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set first so getAppContext and getAppTheme return a value to everything initialized below.
    appContext = getApplicationContext();
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
    Logger.event("app start");
    Logger.debug("ACOnCr", "app started");

    Logger.debug("ACOnCr", AppDataCleaner.describe());
    Logger.debug("ACOnCr", ChannelElementFactory.getVersionInfo());
    registerActivityLifecycleCallbacks(this);

      CameraUtils.initialize();

      SessionManager.init();
      AppSettings.init(appContext);
      AppSettings.migrate(appContext);
      AppSettings.track(appContext, "app_start");
      AppConfig.load();

      StartupInitializer.initialize(appContext);
      Alarmer.schedule();
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    startedActivityCount++;
    if (startedActivityCount == 1 && !changingConfigurations) {
      Logger.info("APPCUST", String.format("app -> to foreground isActive=%s", SessionManager.isSessionActive()));
      // A pending resume is cleared before the attempt, so it is tried once per foreground
      // transition. An exception from resumeConnection is caught, so the start callback still
      // completes.
      if (pendingForegroundResume) {
        pendingForegroundResume = false;
        try
        {
          SessionManager.resumeConnection();
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // A null activity leaves the count unchanged.
    if (activity != null) {
      changingConfigurations = activity.isChangingConfigurations();
      startedActivityCount--;
      if (startedActivityCount == 0 && !changingConfigurations) {
        Logger.info("APPCUST", String.format("app -> to background isActive=%s", SessionManager.isSessionActive()));
        ClipboardManager.onBackground("app->bg");
      }
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
