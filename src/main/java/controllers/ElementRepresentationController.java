/*
 * Lists the plain files of the downloads folder as WebDavItem rows, newest first, and lets the
 * user open one file or delete them all. bindViews must run first: it keeps the layouts, builds
 * the adapter over the shared items list and calls reload. reload rebuilds items from the folder
 * on every start, resume, confirmed delete-all or matching message 157. Before binding, reload
 * only refills items, because totalLayout and the adapter are still null.
 */
package controllers;

import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.adapters.WebDavItem;
import app.adapters.WebDavItemAdapter;
import app.badge.Logger;
import app.badge.PermissionUtils;
import app.badge.ViewUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

/**
 * The downloaded public files (the downloads folder of PermissionUtils), newest first: a tap opens a
 * file, "Удалить все файлы" empties the folder after a confirmation; an empty folder says so.
 */
public class ElementRepresentationController {
  private final BaseActivity activity;
  private final ArrayList<WebDavItem> items = new ArrayList<>();
  private WebDavItemAdapter adapter;
  private LinearLayout totalLayout;
  private LinearLayout deleteAllLayout;
  private LinearLayout noItemsLayout;
  private TextView noItemsText;

  public ElementRepresentationController(BaseActivity activity) {
    this.activity = activity;
  }

  public void bindViews(LinearLayout totalLayout, LinearLayout listLayout, LinearLayout deleteAllLayout, TextView deleteAllCaption,
      ListView listView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsText) {
    this.totalLayout = totalLayout;
    this.deleteAllLayout = deleteAllLayout;
    this.noItemsLayout = noItemsLayout;
    this.noItemsText = noItemsText;
    deleteAllCaption.setText("Удалить все файлы");
    ViewUtils.applyFont(deleteAllCaption, activity);
    deleteAllCaption.setTextColor(Color.WHITE);
    // One listener serves both the row layout and its caption, so a tap anywhere on the row asks
    // for the confirmation.
    View.OnClickListener deleteAll = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDeleteAll();
      }
    };
    deleteAllLayout.setOnClickListener(deleteAll);
    deleteAllCaption.setOnClickListener(deleteAll);
    ViewUtils.applyFont(noItemsText, activity);
    int pad = ViewUtils.dpToPx(16f, activity);
    noItemsCaptionLayout.setPadding(pad, pad, pad, pad);
    // A row tap opens the file at the item's href, which reload sets to the file's absolute path.
    adapter = new WebDavItemAdapter(activity, items, new WebDavItemAdapter.ItemActionListener() {
      @Override
      public void onItemClick(WebDavItem item) {
        PermissionUtils.openFile(activity, new File(item.href));
      }
    }, null, true);
    listView.setAdapter(adapter);
    listView.setDivider(null);
    reload();
  }

  void reload() {
    items.clear();
    File[] files = PermissionUtils.getDownloadsDir().listFiles();
    // listFiles returns null when the folder can't be listed; that case becomes an empty list, so
    // the screen shows its empty caption instead of failing.
    ArrayList<File> list = new ArrayList<>(files == null ? Collections.<File>emptyList() : Arrays.asList(files));
    // Comparing b to a sorts by modification time, descending: files changed at 300 and at 100
    // come out with 300 first.
    Collections.sort(list, new Comparator<File>() {
      @Override
      public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
      }
    });
    // Subfolders are skipped; only plain files get a row, carrying their size and modification
    // time.
    for (File f : list)
      if (f.isFile())
        items.add(new WebDavItem(f.getAbsolutePath(), f.getName(), false, false, null, f.length(), f.lastModified(), 0));
    if (adapter != null)
      adapter.notifyDataSetChanged();
    boolean empty = items.isEmpty();
    // Before bindViews the layouts are null, so only the item list is refreshed.
    if (totalLayout == null)
      return;
    deleteAllLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
    noItemsLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
    noItemsText.setText("Загруженных файлов нет");
  }

  void confirmDeleteAll() {
    DialogActivity.showDialog(activity, new ConfirmDialog("Загруженные файлы", "Удалить все загруженные файлы?", 2, -3),
        new ConfirmDialog.ConfirmDialogListener() {
          @Override
          public void onResult(ConfirmDialog dialog, int button) {
            // Only result 2, the confirm value given to ConfirmDialog, deletes anything; any other
            // result leaves the folder as it is.
            if (button != 2)
              return;
            int failed = 0;
            // Deletes the files the list shows, not a fresh listing of the folder; each file that
            // fails to delete is counted, and the toast then says not all were removed.
            for (WebDavItem item : items)
              if (!new File(item.href).delete())
                failed++;
            if (failed > 0)
              Logger.warn("ERC", failed + " downloaded files not deleted");
            Toast.makeText(activity, failed == 0 ? "Файлы удалены" : "Не все файлы удалены", Toast.LENGTH_SHORT).show();
            reload();
          }
        }, false);
  }

  /** A finished download (message 157, action 0 or 5) shows up in the list; the message stays for others. */
  public boolean handleMessage(Message msg) {
    if (msg.what == 157 && msg.obj instanceof PermissionUtils.ItemResult) {
      int action = ((PermissionUtils.ItemResult) msg.obj).actionType;
      if (action == 0 || action == 5)
        reload();
    }
    // Always returns false, so the host still passes the message on to its other handlers.
    return false;
  }

  public void onResume() {
    reload();
  }

  public void onStart() {
    reload();
  }
}
