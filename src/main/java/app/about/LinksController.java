package app.about;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.badge.ApiUrls;
import app.badge.JsonUtils;
import app.badge.Logger;
import app.badge.ViewUtils;
import app.storage.DataSync;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.WebAppUrlActivity;

/**
 * The links page of the brand's home page tab: the brand image on top and the home page's links
 * (GET /api/startpage, kept by the home page admin screen); a tap opens the link in the web app screen.
 */
public class LinksController {
  /** The number of links shown. */
  public int itemCount;
  private BaseActivity activity;
  private LinearLayout inner;
  private LinearLayout captions;
  private ImageView brandImage;
  /** In place of the collapsed list: the row that expands it again. */
  private TextView expandRow;
  private int generation;

  public void setupViews(BaseActivity activity, LinearLayout layout, ScrollView scroll, LinearLayout inner,
      LinearLayout captions) {
    this.activity = activity;
    this.inner = inner;
    this.captions = captions;
    brandImage = new ImageView(activity);
    brandImage.setAdjustViewBounds(true);
    brandImage.setVisibility(View.GONE);
    inner.addView(brandImage, 0);
    expandRow = new TextView(activity);
    expandRow.setTextColor(Color.parseColor("#4653C8"));
    int p = ViewUtils.dpToPx(10, activity);
    expandRow.setPadding(p, p, p, p);
    expandRow.setVisibility(View.GONE);
    expandRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showLinks(true);
      }
    });
    inner.addView(expandRow, 1);
  }

  /** Empties the page and loads the links again. */
  public void clear() {
    itemCount = 0;
    if (captions == null)
      return;
    captions.removeAllViews();
    final int current = ++generation;
    new Thread(new Runnable() {
      @Override
      public void run() {
        JSONArray links = null;
        try {
          links = JsonUtils.getArray(DataSync.request(ApiUrls.prepareUrl("/api/startpage"), null), "links", new JSONArray());
        } catch (Exception e) {
          Logger.warn("LinksController", "links not loaded: " + e);
        }
        final JSONArray result = links;
        BaseActivity.runOnUi(activity, new Runnable() {
          @Override
          public void run() {
            if (current == generation && result != null)
              showItems(result);
          }
        });
      }
    }).start();
  }

  private void showItems(JSONArray links) {
    captions.removeAllViews();
    for (int i = 0; i < links.length(); i++) {
      final JSONObject link = links.optJSONObject(i);
      if (link == null || link.optString("url").length() == 0)
        continue;
      TextView row = new TextView(activity);
      row.setText(link.optString("title", link.optString("url")));
      row.setTextColor(Color.parseColor("#4653C8"));
      int p = ViewUtils.dpToPx(10, activity);
      row.setPadding(p, p, p, p);
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(activity, WebAppUrlActivity.class);
          intent.putExtra("web_app_title_param", link.optString("title"));
          intent.putExtra("web_app_start_url_param", link.optString("url"));
          BaseActivity.startActivitySafe(activity, intent, "startpage:link");
        }
      });
      captions.addView(row);
    }
    itemCount = captions.getChildCount();
    showLinks(captions.getVisibility() == View.VISIBLE);
  }

  /** The brand's image on top of the page; null hides it. */
  public void setBrandImage(Bitmap bitmap) {
    if (brandImage == null)
      return;
    brandImage.setImageBitmap(bitmap);
    brandImage.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
  }

  /** Expands the list of links, or collapses it to one row that expands it again. */
  public void showLinks(boolean visible) {
    if (captions == null)
      return;
    captions.setVisibility(visible ? View.VISIBLE : View.GONE);
    expandRow.setText(activity.getString(R.string.startpage_links_collapsed, itemCount));
    expandRow.setVisibility(visible || itemCount == 0 ? View.GONE : View.VISIBLE);
  }
}
