/*
 * Shows a list of charts whose HTML is passed in through the launching intent. If that HTML is
 * non-empty it is loaded into an OwnWebView; otherwise the web view is hidden and a scrollable
 * text view shows a no-charts message. The HTML and a server date from the intent are written back
 * into the saved-state bundle under the same keys.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.about.ScreenUtils;

import app.badge.ApiUrls;
import app.badge.BundleUtils;
import app.badge.LinkMovement;
import app.badge.ViewUtils;

import ru.talvovan.app_288000054416.utils.OwnWebView;

public class ChartsListActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onClick(View v) {}
    private OwnWebView webView;
    private ScrollView errorScrollView;

    /**
     * Empty when the intent carries no charts, which selects the text message instead of the web
     * view.
     */
    private String chartsHtml = "";
    private int lastServerDate = 0;
    
    private TextView errorTextView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BaseActivity.getInflater(this).inflate(R.layout.activity_charts_list, null));
        
        Intent i = getIntent();
        chartsHtml = "";
        lastServerDate = 0;
        if (i != null) {
            chartsHtml = BundleUtils.getStringExtra(i, "CHARTS_LIST_HTML_TAG", "");
            lastServerDate = BundleUtils.getIntExtra(i, "CHARTS_LIST_LAST_SERVER_DATE_TAG", 0);
        }

        webView = (OwnWebView) findViewById(R.id.activityChartsListWebView);

        errorScrollView = (ScrollView) findViewById(R.id.activityChartsListErrorScrollView);
        errorTextView = (TextView) findViewById(R.id.activityChartsListErrorTextView);
        errorTextView.setMovementMethod(LinkMovement.getInstance(this));
        errorTextView.setLinkTextColor(Color.parseColor("#002880"));
        // One text scale from ScreenUtils is used for the message text.
        final float DENSITY = ScreenUtils.getTextScale();
        ViewUtils.applyFont(errorTextView, this);
        ViewUtils.setTextScale(errorTextView, DENSITY);


        // The web view is given its owning activity before initialize is called.
        webView.parentActivity = this;
        webView.initialize();
        webView.setScrollbarFadingEnabled(false);
        webView.setOurUrlCheckerInterface(new OwnWebView.UrlCheckerInterface() {});
        webView.setUrlProcessedInterface(new OwnWebView.UrlProcessedListener() {
            @Override
            public boolean process(String url) {
                return false;
            }
        });
        webView.setNeedToAutoAddToken(true);
        // Exactly one of the web view and the message area is visible.
        boolean hasCharts = chartsHtml.length() > 0;
        webView.setVisibility(hasCharts ? View.VISIBLE : View.GONE);
        errorScrollView.setVisibility(hasCharts ? View.GONE : View.VISIBLE);
        // The HTML is loaded with the API base URL plus a trailing slash as its base, so relative
        // links in it resolve against that host.
        if (hasCharts)
            webView.loadDataWithBaseURL(ApiUrls.getBaseUrl() + "/", chartsHtml, "text/html", "utf-8", null);
        else
            errorTextView.setText("Графиков пока нет");
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle(getString(R.string.menu_charts));
        refreshActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stores both values under the same keys onCreate reads from the intent; a null bundle is
     * ignored, and any exception while writing is swallowed.
     */
    @Override
    public void saveState(Bundle state) {
        if (state == null)
            return;
        try {
            BundleUtils.putString(state, "CHARTS_LIST_HTML_TAG", chartsHtml);
            BundleUtils.putInt(state, "CHARTS_LIST_LAST_SERVER_DATE_TAG", lastServerDate);
        } catch (Exception e) {
        }
    }

    @Override
    public String getDebugInfo() {
        return "ChartsListActivity";
    }
}
