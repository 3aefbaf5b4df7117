/*
 * Wraps the platform's simple spinner item layouts so both the closed spinner and its drop-down
 * rows pass through styled, which applies the app's view styling to TextView rows.
 */
package app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.badge.ViewUtils;
import ru.talvovan.app_288000054416.BaseActivity;

/** Spinner adapter over a list of strings, in the app's font. */
public class SimpleListAdapter extends ArrayAdapter<String> {
  public SimpleListAdapter(BaseActivity activity, ArrayList<String> items) {
    super(activity, android.R.layout.simple_spinner_item, items);
    // Without this the drop-down rows would use the closed-state item layout.
    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return styled(super.getView(position, convertView, parent));
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return styled(super.getDropDownView(position, convertView, parent));
  }

  private View styled(View v) {
    // Views that are not TextViews are returned unchanged.
    if (v instanceof TextView)
      ViewUtils.prepareView(v, getContext());
    return v;
  }
}
