package ru.talvovan.app_288000054416;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.badge.SettingsStore;
import stubs.WebDavRoutes;

/**
 * The app's start on this machine (README): the backend and WebDAV stand-ins from stubs/ on free local
 * ports with the app's server and WebDAV settings pointed at them, then Android's way under Robolectric, ApplicationCustom
 * and the launcher activity of the manifest, following the screens it opens. With -Dstart.email the
 * credentials of that user are stored first, as after a registration. Prints the texts of the visible
 * screen and writes its screenshot to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.email=user@example.org]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    Backend.start();
    SettingsStore.putString("feature_flags", "webdav_root", WebDavRoutes.rootUrl(Backend.stub), true);
    String email = System.getProperty("start.email", "");
    if (email.length() > 0)
      Backend.logIn(email);
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity visible = open(launch);
    for (Intent next; (next = shadowOf(visible).getNextStartedActivity()) != null; )
      visible = open(next);
    Backend.idle(1500);
    System.out.println("== " + visible.getClass().getSimpleName() + ": " + visible.getTitle());
    printTexts(visible.getWindow().getDecorView());
    View root = visible.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: target/screen.png");
    Backend.stop();
  }

  @SuppressWarnings("unchecked")
  private static Activity open(Intent intent) throws Exception {
    Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (view instanceof TextView && ((TextView)view).getText().length() > 0)
      System.out.println(((TextView)view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
        printTexts(((ViewGroup)view).getChildAt(i));
  }
}
