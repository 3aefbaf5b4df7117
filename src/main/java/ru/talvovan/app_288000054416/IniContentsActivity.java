/*
 * Shows every shared-preferences file named in TechInfoController.SETTINGS_SECTIONS as scrolling,
 * selectable INI-style text: a [section] header, its entries, then a blank line.
 */
package ru.talvovan.app_288000054416;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import controllers.TechInfoController;

/** Debug screen: the app's stored settings, section by section, as "key = value" lines. */
public class IniContentsActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StringBuilder sb = new StringBuilder();
    for (String section : TechInfoController.SETTINGS_SECTIONS) {
      sb.append('[').append(section).append("]\n");
      // TreeMap sorts each section's keys alphabetically, so the listing is stable. A section with
      // no stored values still gets its header and blank line.
      for (Map.Entry<String, ?> e : new TreeMap<String, Object>(getSharedPreferences(section, MODE_PRIVATE).getAll()).entrySet())
        sb.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
      sb.append('\n');
    }
    TextView text = new TextView(this);
    text.setId(R.id.iniContentsText);
    text.setPadding(16, 16, 16, 16);
    text.setTextIsSelectable(true);
    text.setText(sb.toString());
    ScrollView scroll = new ScrollView(this);
    scroll.addView(text);
    setContentView(scroll);
  }

  @Override
  public void invalidateActionBar() {
    super.invalidateActionBar();
    setActionBarTitle("Настройки (INI)");
    refreshActionBar();
  }
}
