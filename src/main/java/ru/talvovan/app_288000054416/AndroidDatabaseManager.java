/*
 * Builds a read-only text dump of the app's SQLite database. It first reads the table names from
 * sqlite_master, leaving out the android_ and sqlite_ tables. For each table it then appends the
 * name, the full row count, a column header and at most MAX_ROWS rows. The text is shown in a
 * scrolling TextView, and invalidateActionBar sets the title.
 */
package ru.talvovan.app_288000054416;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import data.AppDataCleaner;

/** Debug screen: the tables of the app's database with their rows (the first 50 of each). */
public class AndroidDatabaseManager extends BaseActivity {
  private static final int MAX_ROWS = 50;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SQLiteDatabase db = AppDataCleaner.getDatabase();
    ArrayList<String> tables = new ArrayList<String>();
    Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android_%'"
        + " AND name NOT LIKE 'sqlite_%' ORDER BY name", null);
    while (t.moveToNext())
      tables.add(t.getString(0));
    t.close();
    StringBuilder sb = new StringBuilder();
    for (String table : tables) {
      // Quoting the name keeps tables whose names hold spaces or SQL keywords readable.
      Cursor c = db.rawQuery("SELECT * FROM \"" + table + "\" LIMIT " + MAX_ROWS, null);
      sb.append(table).append(" (").append(count(db, table)).append(" строк)\n");
      sb.append(android.text.TextUtils.join(" | ", c.getColumnNames())).append('\n');
      while (c.moveToNext()) {
        // Columns are joined with " | ", and blob cells show a marker because getString cannot
        // read a blob.
        for (int i = 0; i < c.getColumnCount(); i++)
          sb.append(i > 0 ? " | " : "").append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : c.getString(i));
        sb.append('\n');
      }
      c.close();
      sb.append('\n');
    }
    TextView text = new TextView(this);
    text.setId(R.id.databaseManagerText);
    text.setPadding(16, 16, 16, 16);
    text.setText(sb.toString());
    ScrollView scroll = new ScrollView(this);
    scroll.addView(text);
    setContentView(scroll);
  }

  /**
   * COUNT(*) gives the full size, so a table of 120 rows is headed 120 while only 50 are listed.
   */
  private static long count(SQLiteDatabase db, String table) {
    Cursor c = db.rawQuery("SELECT COUNT(*) FROM \"" + table + "\"", null);
    try {
      return c.moveToFirst() ? c.getLong(0) : 0;
    } finally {
      c.close();
    }
  }

  @Override
  public void invalidateActionBar() {
    super.invalidateActionBar();
    // The base method only logs, so the title is set here and then pushed to the bar.
    setActionBarTitle("База данных");
    refreshActionBar();
  }
}
