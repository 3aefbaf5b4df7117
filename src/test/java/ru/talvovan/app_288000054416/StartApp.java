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
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start on this machine (README): Android's way under Robolectric, ApplicationCustom and
 * then the launcher activity of the manifest, following the screens it opens. Prints the texts of
 * the visible screen and writes its screenshot to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity visible = open(launch);
    for (Intent next; (next = shadowOf(visible).getNextStartedActivity()) != null; )
      visible = open(next);
    ShadowLooper.idleMainLooper();
    System.out.println("== " + visible.getClass().getSimpleName() + ": " + visible.getTitle());
    printTexts(visible.getWindow().getDecorView());
    View root = visible.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: target/screen.png");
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
