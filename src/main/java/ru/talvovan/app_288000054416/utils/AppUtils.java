package ru.talvovan.app_288000054416.utils;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.badge.EventBus;
import app.badge.Logger;
import app.session.UserSession;
import app.storage.DataSync;
import core.IdFactory;
import elements.ElementCodec;
import marks.MarksStore;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;

/**
 * The user's blacklist and complaints about users. The blacklist is the mark store (3, 111): user id ->
 * "1", kept on the server like the other stores; blacklistIds follows it, and each change of it posts
 * message 153.
 */
public class AppUtils {
  private static final int BLACKLIST_STORE = 111;

  public static ArrayList<Integer> blacklistIds = new ArrayList<Integer>();

  static {
    reload();
    EventBus.subscribe(66, new Runnable() {
      @Override
      public void run() {
        reload();
      }
    });
  }

  private static MarksStore.Marks store() {
    return MarksStore.getMarks(IdFactory.create(3, BLACKLIST_STORE));
  }

  /** Takes the ids from the store; posts 153 when they changed. */
  private static void reload() {
    ArrayList<Integer> ids = new ArrayList<Integer>();
    for (String key : store().keys())
      try {
        ids.add(Integer.parseInt(key));
      } catch (NumberFormatException e) {
        Logger.warn("AppUtils", "bad blacklist key " + key);
      }
    java.util.Collections.sort(ids);
    if (!ids.equals(blacklistIds)) {
      blacklistIds = ids;
      EventBus.post(153, 0, 0, null);
    }
  }

  /** 1 when user uid is blacklisted, else 0. */
  public static int checkBlacklist(int uid) {
    return store().getValue(String.valueOf(uid), "").length() > 0 ? 1 : 0;
  }

  public static void setBlacklisted(int uid, boolean blocked) {
    if (uid <= 0 || uid == UserSession.getCurrentUserId()) {
      Logger.warn("AppUtils", "cannot blacklist " + uid);
      return;
    }
    store().putString(String.valueOf(uid), blocked ? "1" : "");
  }

  public static void clearBlacklist() {
    MarksStore.Marks marks = store();
    marks.beginEdit();
    for (String key : marks.keys())
      marks.putString(key, "");
    marks.endEdit();
  }

  /** The blacklist needs a session (it lives on the server). */
  public static boolean isBlacklistEnabled() {
    return UserSession.isAuthorized();
  }

  public static int getBlacklistMarksType() {
    return BLACKLIST_STORE;
  }

  /** Sends a complaint (kind what) about the user; with confirm the user is asked first. */
  public static void complainAboutUser(final BaseActivity activity, final ElementCodec user, boolean confirm, Object unused,
      final String what) {
    if (user == null)
      return;
    Runnable send = new Runnable() {
      @Override
      public void run() {
        try {
          DataSync.queue(new JSONObject().put("op", "complain").put("user", user.getId()).put("what", what));
          DataSync.requestSync();
          Toast.makeText(activity, "Жалоба отправлена", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
          Logger.logException(e);
        }
      }
    };
    if (!confirm) {
      send.run();
      return;
    }
    final Runnable onYes = send;
    DialogActivity.showDialog(activity, new ConfirmDialog("Жалоба", "Пожаловаться на пользователя " + user.getName() + "?", 2, -3),
        new ConfirmDialog.ConfirmDialogListener() {
          @Override
          public void onResult(ConfirmDialog dlg, int result) {
            if (result == 2)
              onYes.run();
          }
        }, false);
  }
}
