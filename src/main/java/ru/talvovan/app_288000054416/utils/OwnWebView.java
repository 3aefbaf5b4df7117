package ru.talvovan.app_288000054416.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.badge.Logger;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * The app's WebView: a caller's hook sees every link first, links the checker does not count as
 * the app's own (by default anything but web pages: tel:, mailto:, market: ...) open in the system,
 * the rest load here.
 */
public class OwnWebView extends WebView {
  /** Which links stay in the view. */
  public interface UrlCheckerInterface {
    default boolean isOurUrl(String url) {
      String lower = url.toLowerCase();
      return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("about:")
          || lower.startsWith("data:");
    }
  }

  /** Sees a link before the view does; true = handled. */
  public interface UrlProcessedListener {
    boolean process(String url);
  }

  /** Hears when a page starts, ends or fails to load. */
  public interface PageListener {
    void onPageStarted(String url);

    void onPageFinished(String url);

    void onPageError(String url, String description);
  }

  /** The screen that opens the links that leave the view. */
  public BaseActivity parentActivity;
  private UrlCheckerInterface urlChecker;
  private UrlProcessedListener urlProcessedListener;
  private boolean needToAutoAddToken;
  private PageListener pageListener;

  public OwnWebView(Context context) {
    super(context);
  }

  public OwnWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public OwnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /** Turns on scripts, storage and zoom and routes the links through the hooks. */
  public void initialize() {
    WebSettings settings = getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(request.getUrl().toString());
      }

      @Override
      public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        if (pageListener != null)
          pageListener.onPageStarted(url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (pageListener != null)
          pageListener.onPageFinished(url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (pageListener != null)
          pageListener.onPageError(failingUrl, description);
      }
    });
  }

  /** Whether the app's own pages want the session token added (the session code adds it). */
  public void setNeedToAutoAddToken(boolean need) {
    needToAutoAddToken = need;
  }

  public void setPageListener(PageListener listener) {
    pageListener = listener;
  }

  /** Loads the URL; the app's own pages get the session token when asked to. */
  @Override
  public void loadUrl(String url) {
    super.loadUrl(needToAutoAddToken ? app.badge.ApiUrls.resolveUrl(url) : url);
  }

  public void setOurUrlCheckerInterface(UrlCheckerInterface checker) {
    urlChecker = checker;
  }

  public void setUrlProcessedInterface(UrlProcessedListener listener) {
    urlProcessedListener = listener;
  }

  /** True when the link was taken by the hook or sent out of the view. */
  private boolean handleUrl(String url) {
    if (url == null)
      return false;
    if (urlProcessedListener != null && urlProcessedListener.process(url))
      return true;
    if (urlChecker == null || urlChecker.isOurUrl(url))
      return false;
    Context context = parentActivity != null ? parentActivity : getContext();
    try {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      Logger.warn("OwnWebView", "no app for " + url);
    }
    return true;
  }
}
