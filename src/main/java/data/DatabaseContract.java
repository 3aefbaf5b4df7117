package data;

import android.net.Uri;

/** The content Uris of the local database's tables that are shared through NotificationsProvider. */
public class DatabaseContract {
  public static final String AUTHORITY = "ru.talvovan.app_288000054416.data";

  /** The notifications table: 0 _id, 1 text, then important (0/1), date (epoch s), read (0/1). */
  public static class NotificationsTable {
    public static final String IMPORTANT = "important";
    public static final String READ = "read";

    private static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + Schema.NOTIFICATIONS);

    public static Uri getUri() {
      return URI;
    }
  }
}
