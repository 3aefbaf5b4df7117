/*
 * Controls a screen listing the services the user can add, with a search field and adding on tap.
 * load fetches either the available list (empty query) or search results on a new thread. It then
 * fills the matching list on the UI thread, dropping answers for queries that are no longer
 * current. showLists shows one list, or the empty panel, based on the current query. Tapping an
 * item queues an add request, and handleMessage matches the reply to the pending action, then
 * toasts the result or finishes the activity. bindViews must run before anything else, because it
 * creates the adapters and starts the first load.
 */
package app.about;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.adapters.ApplicationItem;
import app.adapters.ApplicationListAdapter;
import app.badge.ApiUrls;
import app.badge.JsonUtils;
import app.badge.Logger;
import app.core.ServerResponse;
import app.storage.DataSync;
import core.PendingAction;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * The "add service" screen: the services the user can still add (GET /api/services/available), a
 * search over them (?q=), and adding one (op "add_service"); the change feed then brings it to the
 * services tab.
 */
public class AddApplicationsRepresentationController {
  /**
   * Passed with every add request to DataSync.queue.
   */
  static final int HANDLER_ID = 4701;
  private final BaseActivity activity;
  /**
   * Filled only on the UI thread inside load's callback. The available services go here, and
   * search results go into found.
   */
  private final ArrayList<ApplicationItem> available = new ArrayList<ApplicationItem>();
  private final ArrayList<ApplicationItem> found = new ArrayList<ApplicationItem>();
  /**
   * Both adapters receive these same two maps.
   */
  private final HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();
  private final HashMap<ElementCodec, String> imageKeys = new HashMap<ElementCodec, String>();
  private ApplicationListAdapter availableAdapter;
  private ApplicationListAdapter foundAdapter;
  private ListView availableList;
  private ListView searchList;
  private LinearLayout nothingLayout;
  private TextView caption;
  private EditText searchInput;
  private ImageView clearImage;
  private LinearLayout preloader;
  private ImageView preloaderImage;
  /**
   * The current trimmed query. Empty means the available list is shown; load's callback compares
   * against it to drop stale answers.
   */
  private String query = "";
  /**
   * Non-null while an add is in flight. It blocks further adds and is cleared by handleMessage.
   */
  private PendingAction pendingAdd;

  public AddApplicationsRepresentationController(BaseActivity activity) {
    this.activity = activity;
  }

  public void bindViews(ListView avail, ListView search, LinearLayout nothing, TextView nothingCaption, EditText input,
      ImageView clear, LinearLayout btnSearch, ImageView imgSearch, LinearLayout captionLayout, LinearLayout preloaderLayout,
      ImageView preloaderImg) {
    availableList = avail;
    searchList = search;
    nothingLayout = nothing;
    caption = nothingCaption;
    searchInput = input;
    clearImage = clear;
    preloader = preloaderLayout;
    preloaderImage = preloaderImg;
    View.OnClickListener onItem = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Views whose tag is not an ApplicationItem are ignored. The same listener is given to
        // both adapters in both slots.
        if (view.getTag() instanceof ApplicationItem)
          add((ApplicationItem) view.getTag());
      }
    };
    availableAdapter = new ApplicationListAdapter(activity, available, onItem, onItem, imageCache, imageKeys);
    foundAdapter = new ApplicationListAdapter(activity, found, onItem, onItem, imageCache, imageKeys);
    availableList.setAdapter(availableAdapter);
    searchList.setAdapter(foundAdapter);
    View.OnClickListener onSearch = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        search(searchInput.getText().toString());
      }
    };
    btnSearch.setOnClickListener(onSearch);
    imgSearch.setOnClickListener(onSearch);
    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other editor actions return false, so the system handles them as usual.
        if (actionId != EditorInfo.IME_ACTION_SEARCH)
          return false;
        search(v.getText().toString());
        return true;
      }
    });
    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Emptying the field, by typing or with the clear button, goes back to the available list
        // through search("") without a request.
        clearImage.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        if (s.length() == 0)
          search("");
      }
    });
    // Starts hidden; the watcher shows it once there is text.
    clearImage.setVisibility(View.GONE);
    clearImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        searchInput.setText("");
      }
    });
    // The first fetch, of the available services.
    load("");
  }

  private void search(String text) {
    // Trimmed, so input that is only spaces counts as empty and makes no request.
    query = text.trim();
    BaseActivity.hideKeyboard(activity, searchInput);
    // An empty query shows the available list already loaded and does not fetch it again.
    if (query.length() == 0)
      showLists();
    else
      load(query);
  }

  /** Fetches the available services (q empty) or the search results on a background thread. */
  private void load(final String q) {
    // Shown here and hidden in the UI callback, on both success and failure.
    setPreloaderVisible(true);
    new Thread(new Runnable() {
      @Override
      public void run() {
        JSONArray items = null;
        try {
          // For example, q "mail box" requests "/api/services/available?q=mail%20box", because
          // Uri.encode turns the space into %20.
          JSONObject answer = DataSync.request(
              ApiUrls.prepareUrl("/api/services/available" + (q.length() > 0 ? "?q=" + android.net.Uri.encode(q) : "")), null);
          // An empty array is passed as the default for "items".
          items = JsonUtils.getArray(answer, "items", new JSONArray());
        } catch (Exception e) {
          // Any failure leaves items null, which the UI callback turns into a toast.
          Logger.warn("AddApplication", "services not loaded: " + e);
        }
        final JSONArray result = items;
        BaseActivity.runOnUi(activity, new Runnable() {
          @Override
          public void run() {
            setPreloaderVisible(false);
            // On failure both lists keep their previous contents.
            if (result == null) {
              Toast.makeText(activity, "Не удалось загрузить сервисы", Toast.LENGTH_LONG).show();
              return;
            }
            // Drops stale search answers. For example, after searching "a" and then "ab", the late
            // answer for "a" is thrown away. The available list (empty q) is always stored.
            if (q.length() > 0 && !q.equals(query))
              return;
            ArrayList<ApplicationItem> target = q.length() > 0 ? found : available;
            target.clear();
            for (int i = 0; i < result.length(); i++)
              target.add(new ApplicationItem(result.optJSONObject(i)));
            // When q is empty this runs even during a search. showLists picks by the current
            // query, so the search results stay on screen while the available list is updated
            // behind them.
            if (q.length() == 0 || q.equals(query))
              showLists();
          }
        });
      }
    }).start();
  }

  private void showLists() {
    // For example, query "x" with no results shows only the empty panel with the "nothing found"
    // caption. An empty query shows the available list, or that panel when there are none.
    boolean searching = query.length() > 0;
    ArrayList<ApplicationItem> shown = searching ? found : available;
    // Both adapters are notified, since either list may have changed.
    availableAdapter.notifyDataSetChanged();
    foundAdapter.notifyDataSetChanged();
    availableList.setVisibility(!searching && !shown.isEmpty() ? View.VISIBLE : View.GONE);
    searchList.setVisibility(searching && !shown.isEmpty() ? View.VISIBLE : View.GONE);
    caption.setText(searching ? "Ничего не найдено" : "Нет доступных сервисов");
    nothingLayout.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
  }

  private void add(ApplicationItem item) {
    // Further taps are ignored until the pending add gets its reply.
    if (pendingAdd != null)
      return;
    try {
      setPreloaderVisible(true);
      pendingAdd = DataSync.queue(new JSONObject().put("op", "add_service").put("id", item.getUserId())
          .put("type", item.getType()), HANDLER_ID);
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  public void setPreloaderVisible(boolean visible) {
    // A no-op before bindViews, when the preloader is still null.
    if (preloader == null)
      return;
    preloader.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (visible)
      BaseActivity.startPreloader(preloaderImage);
    else
      BaseActivity.stopSpinner(preloaderImage);
  }

  /** The answer to adding a service (message 15): done closes the screen, an error is shown. */
  public boolean handleMessage(Message msg) {
    // Returns false for any other message, or when this screen has no add pending, so the caller
    // can hand it to others.
    if (msg.what != 15 || !(msg.obj instanceof ServerResponse) || pendingAdd == null || !msg.obj.equals(pendingAdd))
      return false;
    ServerResponse response = (ServerResponse) msg.obj;
    // Cleared first so that after an error the user can try again.
    pendingAdd = null;
    setPreloaderVisible(false);
    // A non-zero code is shown as the error text, and the screen stays open.
    if (response.code != 0) {
      Toast.makeText(activity, "Сервис не добавлен: " + response.getErrorText(), Toast.LENGTH_LONG).show();
      return true;
    }
    Toast.makeText(activity, "Сервис добавлен", Toast.LENGTH_SHORT).show();
    // Requests a sync, then closes the screen.
    DataSync.requestSync();
    activity.finish();
    return true;
  }
}
