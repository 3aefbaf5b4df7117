/*
 * Runs the add-channel screen: a list of the channels the server offers and a second list of
 * search results, with only one of them visible at a time. bind wires the views, creates one
 * adapter per list and starts the first fetch with an empty query. search and load then refill the
 * lists from a worker thread, and a tap on any row toggles that channel's subscription. The query
 * field records the newest search, so late answers for older searches can be dropped.
 */
package app.about;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.badge.ApiUrls;
import app.badge.Logger;
import app.badge.ShareDialogs;
import app.elements.ChannelElementFactory;
import app.storage.DataSync;
import elements.ElementCodec;
import forums.ForumSubscription;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * "Добавить канал": the channels the server offers (GET /api/channels/search), a search among them, and
 * subscribing to one (it then shows in the channels tab); the button above opens the new-channel page.
 */
public class ManageForumsController {
  /** The user asks to create a channel. */
  public interface AddChannelListener {
    void onAddChannel();
  }

  private final BaseActivity activity;
  private final AddChannelListener listener;
  /**
   * Channels from the empty-query fetch, shown while no search is active.
   */
  private final ArrayList<ElementCodec> available = new ArrayList<ElementCodec>();
  /**
   * Results of the latest search; load tells the two lists apart by identity, not by content.
   */
  private final ArrayList<ElementCodec> found = new ArrayList<ElementCodec>();
  private ListView availableList;
  private ListView searchList;
  private EditText searchText;
  private View nothingLayout;
  private TextView nothingCaption;
  private View preloader;
  private ArrayAdapter<ElementCodec> availableAdapter;
  private ArrayAdapter<ElementCodec> searchAdapter;
  /** The query of the latest search, empty when none is shown. */
  private String query = "";

  public ManageForumsController(BaseActivity activity, AddChannelListener listener) {
    this.activity = activity;
    this.listener = listener;
  }

  public void setLoading(boolean loading) {
    if (preloader != null)
      preloader.setVisibility(loading ? View.VISIBLE : View.GONE);
  }

  /** A change of the subscriptions (message 66, store 333) redraws the rows. */
  public boolean handleControllerMessage(Message msg) {
    // availableAdapter being set means bind has run, and bind also set searchAdapter, so both can
    // be refreshed.
    if (msg.what == 66 && msg.arg1 == ForumSubscription.STORE && availableAdapter != null) {
      availableAdapter.notifyDataSetChanged();
      searchAdapter.notifyDataSetChanged();
    }
    return false;
  }

  public void bind(LinearLayout addLayout, TextView addPlus, TextView addCaption, ListView availableList, ListView searchList,
      EditText searchText, ImageView clearImage, LinearLayout nothingLayout, TextView nothingCaption,
      LinearLayout nothingCaptionLayout, LinearLayout searchButton, ImageView searchIcon, LinearLayout preloaderLayout,
      ImageView preloaderImage) {
    this.availableList = availableList;
    this.searchList = searchList;
    this.searchText = searchText;
    this.nothingLayout = nothingLayout;
    this.nothingCaption = nothingCaption;
    this.preloader = preloaderLayout;
    addLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onAddChannel();
      }
    });
    availableAdapter = rows(available);
    searchAdapter = rows(found);
    availableList.setAdapter(availableAdapter);
    searchList.setAdapter(searchAdapter);
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        search();
      }
    });
    // Only the keyboard's search action starts a search; other editor actions return false and are
    // left to default handling.
    searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH)
          return false;
        search();
        return true;
      }
    });
    clearImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing the box returns to the offered channels without any request.
        ManageForumsController.this.searchText.setText("");
        showSearch(false);
      }
    });
    // The first fetch uses an empty query and fills available.
    load("", available);
  }

  /** The rows of a channel list: the name and the subscription; a tap subscribes or unsubscribes. */
  private ArrayAdapter<ElementCodec> rows(ArrayList<ElementCodec> list) {
    return new ArrayAdapter<ElementCodec>(activity, R.layout.manage_forums_item, list) {
      @Override
      public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
          view = BaseActivity.getInflater(activity).inflate(R.layout.manage_forums_item, parent, false);
        final ElementCodec channel = getItem(position);
        // subscribed is read once per draw; the tap asks for the opposite state and the callback
        // redraws, so the caption follows the new state.
        final boolean subscribed = ForumSubscription.isSubscribed(channel);
        ((TextView) view.findViewById(R.id.manageForumsItemName)).setText(channel.getName());
        ((TextView) view.findViewById(R.id.manageForumsItemState)).setText(subscribed ? "Вы подписаны" : "Подписаться");
        // The listener is set again on every draw because a recycled row view would otherwise keep
        // the channel of its previous position.
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ShareDialogs.toggleForumSubscription(channel, activity, new Runnable() {
              @Override
              public void run() {
                notifyDataSetChanged();
              }
            }, !subscribed, "Каналы", null, false);
          }
        });
        return view;
      }
    };
  }

  private void search() {
    String q = searchText.getText().toString().trim();
    // An empty query clears query and goes back to the offered list without a request.
    if (q.length() == 0) {
      query = q;
      showSearch(false);
      return;
    }
    // A single character is refused with a toast and no request: "a" shows the toast, while "ab"
    // is sent.
    if (q.length() < 2) {
      Toast.makeText(activity, "Введите не менее двух символов", Toast.LENGTH_LONG).show();
      return;
    }
    BaseActivity.hideKeyboard(activity, searchText);
    // query is set before the request starts, so load's answer can be compared against it.
    query = q;
    load(q, found);
  }

  private void showSearch(boolean searching) {
    searchList.setVisibility(searching ? View.VISIBLE : View.GONE);
    availableList.setVisibility(searching ? View.GONE : View.VISIBLE);
    ArrayList<ElementCodec> shown = searching ? found : available;
    // The empty panel follows whichever list is being shown, with a caption for each case.
    nothingLayout.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    nothingCaption.setText(searching ? "Каналы не найдены" : "Нет доступных каналов");
  }

  /** Fetches the channels matching q on a worker thread into target. */
  private void load(final String q, final ArrayList<ElementCodec> target) {
    // The query is URL-encoded before it goes into the address.
    final String url = ApiUrls.prepareUrl("/api/channels/search?q=" + android.net.Uri.encode(q));
    final boolean searching = target == found;
    setLoading(true);
    new Thread(new Runnable() {
      @Override
      public void run() {
        final ArrayList<ElementCodec> result = new ArrayList<ElementCodec>();
        try {
          JSONArray list = DataSync.request(url, null).optJSONArray("channels");
          for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            // Entries the factory cannot turn into an element (null) are skipped.
            ElementCodec el = ChannelElementFactory.create(c.getInt("id"), c.getInt("type"));
            if (el != null)
              result.add(el);
          }
        } catch (Exception e) {
          // On failure, whatever was read stays in result and still replaces the list below.
          Logger.warn("ManageForumsController", "channels not loaded: " + e);
        }
        BaseActivity.runOnUi(activity, new Runnable() {
          @Override
          public void run() {
            setLoading(false);
            // A search answer is dropped when a newer search has changed query in the meantime:
            // searching "ab" then "abc" discards a late "ab" answer. Answers for available are
            // never dropped.
            if (searching && !q.equals(query))
              return;
            // The list is refilled in place because the adapter holds this same list object.
            target.clear();
            target.addAll(result);
            (searching ? searchAdapter : availableAdapter).notifyDataSetChanged();
            showSearch(searching);
          }
        });
      }
    }).start();
  }
}
