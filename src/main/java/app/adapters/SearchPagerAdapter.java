package app.adapters;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.badge.BundleUtils;
import app.contacts.SearchFragment;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * The pages of the global search, one SearchFragment each (0 users and elements, 1 messages,
 * 2 channels, 3 marks), started with their RecordInfo: the search text, the checkbox text, the
 * default element ("type:id") and the page's tag.
 */
public class SearchPagerAdapter extends FragmentStateAdapter {
  private static final int[] TITLES = { R.string.action_global_search_elements, R.string.action_global_search_messages,
      R.string.action_global_search_forums, R.string.action_global_search_marks };

  public static class RecordInfo {
    final String searchText;
    final String checkboxText;
    final String defaultElement;
    final String tag;

    public RecordInfo(String searchText, String checkboxText, String defaultElement, String tag) {
      this.searchText = searchText;
      this.checkboxText = checkboxText;
      this.defaultElement = defaultElement;
      this.tag = tag;
    }
  }

  private final FragmentManager fragmentManager;
  private final BaseActivity activity;
  private final ArrayList<RecordInfo> records;
  private final SparseArray<Fragment> pages = new SparseArray<Fragment>();

  public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity,
      ArrayList<String> tags, ArrayList<RecordInfo> records) {
    super(fragmentManager, lifecycle);
    this.fragmentManager = fragmentManager;
    this.activity = activity;
    this.records = records;
  }

  /** The page at the position: the pager's own, else one made with its record's arguments for the pager to take. */
  public Fragment getItem(int position) {
    Fragment page = findFragment(position);
    if (page == null) {
      RecordInfo record = records.get(position);
      Bundle args = new Bundle();
      BundleUtils.putInt(args, "search_fragment_type", position);
      BundleUtils.putString(args, "search_fragment_search_string", record.searchText);
      BundleUtils.putString(args, "search_fragment_checkbox_string", record.checkboxText);
      BundleUtils.putString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", record.defaultElement);
      page = new SearchFragment();
      page.setArguments(args);
      pages.put(position, page);
    }
    return page;
  }

  /** The page at the position if it was made already, else null. */
  public Fragment findFragment(int position) {
    Fragment page = fragmentManager.findFragmentByTag("f" + getItemId(position));
    return page != null ? page : pages.get(position);
  }

  /** The tab's view: the page's title. */
  public View getTabView(int position) {
    TextView view = (TextView)BaseActivity.getInflater(activity).inflate(R.layout.search_tab_title, null);
    view.setText(StringUtils.getString(activity, TITLES[position]));
    return view;
  }

  @NonNull
  @Override
  public Fragment createFragment(int position) {
    Fragment page = getItem(position);
    // the pager keeps the page from here on; a page it drops is made anew
    pages.remove(position);
    return page;
  }

  @Override
  public int getItemCount() {
    return records.size();
  }
}
