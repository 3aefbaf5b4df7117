package app.badge;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The search-result header over a screen: its field shows the searched text, and each search/enter
 * action in it steps to the next match, in a cycle, and hands it to the callback.
 */
public class SearchHeader {
  /** One search hit: the position of the found item in the searched list. */
  public static class SearchMatch {
    public final int position;

    public SearchMatch(int position) {
      this.position = position;
    }
  }

  public interface SearchCallback {
    void onMatchSelected(SearchMatch match, int index, int count);
  }

  public static void bind(EditText field, String text, final ArrayList<SearchMatch> matches, final SearchCallback callback) {
    if (field == null)
      return;
    field.setText(text == null ? "" : text);
    field.setSelection(field.getText().length());
    if (matches == null || matches.isEmpty() || callback == null) {
      field.setOnEditorActionListener(null);
      return;
    }
    field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      private int current = -1;

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
          return true;
        current = (current + 1) % matches.size();
        callback.onMatchSelected(matches.get(current), current, matches.size());
        return true;
      }
    });
  }
}
