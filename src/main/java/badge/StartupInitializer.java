/*
 * Registers, once the app starts, the one notification channel the app uses, so later
 * notifications can name its id; on older systems it does nothing.
 */
package badge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Start-up step: creates the notification channel that reminders and messages are posted to. */
public class StartupInitializer {
  /**
   * Notifications posted on API 26 and later must carry this id to reach the channel.
   */
  public static final String CHANNEL_ID = "talvovan";

  public static void initialize(Context context) {
    // Notification channels only exist from API 26, so older systems need no set-up.
    if (Build.VERSION.SDK_INT < 26)
      return;
    NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null)
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Talvovan",
          NotificationManager.IMPORTANCE_DEFAULT));
  }
}
