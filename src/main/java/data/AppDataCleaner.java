package data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import ru.talvovan.app_288000054416.ApplicationCustom;

/** The app's local database. */
public class AppDataCleaner extends SQLiteOpenHelper {
  public static final String NAME = "talvovan.db";
  public static final int VERSION = 1;

  private AppDataCleaner(Context context) {
    super(context, NAME, null, VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /** One line for the start-up log: the database, its version and its size on disk. */
  public static String describe() {
    Context context = ApplicationCustom.getAppContext();
    File file = context == null ? null : context.getDatabasePath(NAME);
    return "db " + NAME + " v" + VERSION + (file != null && file.exists() ? ", " + file.length() + " bytes" : ", not created");
  }
}
