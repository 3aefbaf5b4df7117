/*
 * Exposes the notifications table as a content provider: each call checks the Uri, works on the
 * shared AppDataCleaner database, and each write notifies observers of that Uri so that registered
 * cursors re-query.
 */
package data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Serves the notifications table of the local database under DatabaseContract.NotificationsTable.getUri(). */
public class NotificationsProvider extends ContentProvider {

  @Override
  public boolean onCreate() {
    // The database is not opened here; AppDataCleaner.get() opens it on the first call.
    return true;
  }

  private static void check(Uri uri) {
    // Only the exact table Uri passes, so a Uri with a row id appended throws.
    if (!DatabaseContract.NotificationsTable.getUri().equals(uri))
      throw new IllegalArgumentException("unknown uri " + uri);
  }

  private void notifyChange(Uri uri) {
    if (getContext() != null)
      getContext().getContentResolver().notifyChange(uri, null);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    check(uri);
    SQLiteDatabase db = AppDataCleaner.get().getReadableDatabase();
    Cursor cursor = db.query(Schema.NOTIFICATIONS, projection, selection, selectionArgs, null, null, sortOrder);
    // Registering the Uri lets a notifyChange from here or from AppDataCleaner.saveNotification
    // reach this cursor's observers.
    if (getContext() != null)
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    check(uri);
    return "vnd.android.cursor.dir/vnd." + DatabaseContract.AUTHORITY + "." + Schema.NOTIFICATIONS;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    check(uri);
    // SQLiteDatabase.insert returns -1 on failure, so the returned Uri then ends in -1.
    long id = AppDataCleaner.get().getWritableDatabase().insert(Schema.NOTIFICATIONS, null, values);
    notifyChange(uri);
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    check(uri);
    // A null selection deletes every row.
    int n = AppDataCleaner.get().getWritableDatabase().delete(Schema.NOTIFICATIONS, selection, selectionArgs);
    notifyChange(uri);
    return n;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    check(uri);
    int n = AppDataCleaner.get().getWritableDatabase().update(Schema.NOTIFICATIONS, values, selection, selectionArgs);
    notifyChange(uri);
    return n;
  }
}
