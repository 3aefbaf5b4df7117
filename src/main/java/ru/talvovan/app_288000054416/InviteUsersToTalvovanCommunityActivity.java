/*
 * Lets the user build a list of e-mail addresses or site ids, posts them with the community id to
 * a server endpoint, and shows a result for each user. Typed entries go through addUser into
 * userList, which the adapter renders together with inviteResults. The send button builds form
 * params from that list and runs InviteUsersTask, whose onPostExecute hands a parsed map back to
 * onInviteResult. Both collections are shared with the adapter, so they are changed on the UI
 * thread and followed by notifyDataSetChanged. The list view height is re-clamped through
 * scheduleListResize whenever the list, the configuration or the window focus changes.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.badge.DisplayUtils;

import app.adapters.InviteUsersAdapter;

import app.session.UserSession;

import app.text.StringUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.badge.ActivityTask;
import app.badge.BackgroundUtils;
import app.badge.BundleUtils;
import app.badge.ConnectionUtils;
import app.badge.JsonUtils;
import app.badge.ListStyler;
import app.badge.Logger;
import app.badge.MultipartWriter;
import app.badge.NetworkStats;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

import org.json.JSONObject;

public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {

    private Button closeButton;
    private LinearLayout totalLayout;
    private ListView userListView;
    private Button sendButton;
    /**
     * Ids or e-mails to invite, in the order they were added. addUser keeps it free of duplicates
     * and blank entries, and the same instance is handed to the adapter.
     */
    private ArrayList<String> userList;
    private EditText userInfoInput;
    private ImageView addButton;
    private ArrayList<LinearLayout> rowViews;
    /**
     * Invite outcome for each user, "true" or "false", keyed by the user string. The adapter reads
     * it too, so it is replaced only on the UI thread.
     */
    private HashMap<String, String> inviteResults;
    private TextView captionView;
    /**
     * Target community taken from the intent extra "community_id_param". It stays -1 when the
     * intent or the extra is missing, and is then sent as "-1".
     */
    private int communityId;
    private float maxCaptionWidth;
    private float screenWidth;
    private LinearLayout buttonsLayout;
    private LinearLayout enterLayout;
    private InviteUsersAdapter userAdapter;

    public InviteUsersToTalvovanCommunityActivity() {
        maxCaptionWidth = 0.0F;
        screenWidth = 0.0F;
        // -1 marks the cached maximum list height as not yet computed, so the first
        // getListMaxHeight call measures it.
        listMaxHeight = -1;
        communityId = -1;
        userList = new ArrayList<>();
        inviteResults = new HashMap<>();
        rowViews = new ArrayList<>();
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("Пригласить в сообщество");
        refreshActionBar();
    }

    /**
     * Adds the trimmed entry and returns true so the caller can clear the input. Returns false for
     * null or blank text, for an entry already present after trimming (so " a@b " duplicates
     * "a@b"), or before onCreate has created the adapter.
     */
    public boolean addUser(String userId) {
        if (userId == null || userId.trim().length() == 0) {
            return false;
        }

        final String trimmed = userId.trim();
        if (userList.contains(trimmed)) {
            return false;
        }

        if (userAdapter == null) {
            return false;
        }

        // The duplicate check runs on the calling thread, but the list change is queued to the UI
        // thread because the adapter reads userList while drawing.
        runOnUi(this, new Runnable() {

            @Override
            public void run() {
                userList.add(trimmed);
                if (userAdapter != null) {
                    userAdapter.notifyDataSetChanged();
                }
            }
        });

        // A new row can change the list's measured height, so the list is clamped again after the
        // add.
        scheduleListResize();
        return true;
    }

    public void onInviteResult(HashMap<String, String> resultMap) {
        // A transport error from the task only shows a toast and returns, leaving the earlier
        // results on screen.
        String postError = resultMap.get("own_post_error_key");
        if (postError != null) {
            Toast.makeText(this, postError, Toast.LENGTH_LONG).show();
            return;
        }

        String totalError = resultMap.get("error");
        // A server-wide "error" entry marks every listed user as "false".
        boolean hasError = totalError != null;
        if (hasError) {
            Logger.warn("IUTBCA", "inviting users to community total error = " + totalError);
        }

        final HashMap<String, String> results = new HashMap<>();
        // Users missing from the map count as failures: with userList [a, b] and a map {a=true},
        // results become {a=true, b=false}. Map entries for users not in userList are dropped.
        for (int i = 0; i < userList.size(); i++) {
            String user = userList.get(i);
            String status = "false";
            if (!hasError) {
                String value = resultMap.get(user);
                if (value != null && value.equals("true")) {
                    status = "true";
                }
            }

            results.put(user, status);
        }

        // The new map is built first and swapped in on the UI thread, so the adapter never reads a
        // half-filled result map.
        runOnUi(this, new Runnable() {

            @Override
            public void run() {
                inviteResults.clear();
                inviteResults.putAll(results);
                if (userAdapter != null) {
                    userAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Cached upper bound for the list height in pixels. A negative value means stale, and
     * onConfigurationChanged resets it to -1.
     */
    private int listMaxHeight;

    /**
     * Computed once and then cached. It starts from the display height and subtracts a 40dp margin
     * in landscape (width greater than height) or 60dp otherwise. It then subtracts the on-screen
     * top of totalLayout when that is visible, and the natural heights of the entry row, the
     * button row and the caption. On small screens the result can be very small or negative.
     */
    public int getListMaxHeight() {
        if (listMaxHeight < 0) {
            Point size = DisplayUtils.getDisplaySize(this);
            listMaxHeight = size.y;
            listMaxHeight -= ViewUtils.dpToPx(size.x > size.y ? 40 : 60, this);
            if (totalLayout != null) {
                Rect rect = new Rect();
                if (totalLayout.getGlobalVisibleRect(rect)) {
                    listMaxHeight -= rect.top;
                }
            }

            if (enterLayout != null) {
                // makeMeasureSpec(0, 0) is an UNSPECIFIED spec, so each view reports the height it
                // wants instead of one limited by its parent.
                enterLayout.measure(
                        View.MeasureSpec.makeMeasureSpec(0, 0),
                        View.MeasureSpec.makeMeasureSpec(0, 0));
                enterLayout.getMeasuredHeight();
                listMaxHeight -= enterLayout.getMeasuredHeight();
            }

            if (buttonsLayout != null) {
                buttonsLayout.measure(
                        View.MeasureSpec.makeMeasureSpec(0, 0),
                        View.MeasureSpec.makeMeasureSpec(0, 0));
                buttonsLayout.getMeasuredHeight();
                listMaxHeight -= buttonsLayout.getMeasuredHeight();
            }

            if (captionView != null) {
                captionView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, 0),
                        View.MeasureSpec.makeMeasureSpec(0, 0));
                captionView.getMeasuredHeight();
                listMaxHeight -= captionView.getMeasuredHeight();
            }
        }

        return listMaxHeight;
    }

    public HashMap<String, String> buildInviteParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("to", String.valueOf(communityId));
        params.put("from", String.valueOf(UserSession.getCurrentUserId()));
        StringBuilder usersBuilder = new StringBuilder();
        for (int i = 0; i < userList.size(); i++) {
            if (i > 0) {
                usersBuilder.append(",");
            }

            usersBuilder.append(userList.get(i));
        }

        if (usersBuilder.length() > 0) {
            params.put("users", usersBuilder.toString());
        }

        return params;
    }

    /**
     * Gives the button the rounded drawable tinted with the given color, centered white text and
     * 10dp side padding, and sends its clicks to onClick. Does nothing when either argument is
     * null.
     */
    public void styleButton(Button button, String color) {
        if (button == null || color == null) {
            return;
        }

        button.setAllCaps(false);
        Drawable background = ResourceUtils.getDrawable(this,
                R.drawable.create_talvovan_community_btn_more_rounded);
        if (background != null) {
            BackgroundUtils.setBackground(button, background);
            // The drawable is copied through its constant state and mutated before tinting, so the
            // color change does not spread to other views that share the same resource drawable.
            Drawable mutable = button.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable gradient = (GradientDrawable) mutable;
            gradient.setColor(Color.parseColor(color));
            BackgroundUtils.setBackground(button, mutable);
        }

        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(
                new android.widget.LinearLayout.LayoutParams(-2, -2));
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setIncludeFontPadding(false);
        int pad = ViewUtils.dpToPx(10.0F, this);
        button.setPadding(pad, 0, pad, 0);
        button.setOnClickListener(this);
    }

    /**
     * Sets the list height to its measured content height, clamped between 100dp and
     * getListMaxHeight. The upper bound is applied last, so it wins when the two bounds cross.
     * With min 300px and max 1500px, a measured 200px becomes 300px and 2000px becomes 1500px.
     */
    public void resizeUserList() {
        if (userListView == null) {
            return;
        }

        int min = ViewUtils.dpToPx(100.0F, this);
        int measured = getMeasuredListHeight(userListView);
        int max = getListMaxHeight();
        if (measured < min) {
            measured = min;
        }

        if (measured >= max) {
            measured = max;
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) userListView.getLayoutParams();
        params.height = measured;
        userListView.setLayoutParams(params);
        userListView.requestLayout();
    }

    /**
     * The resize is moved to the UI thread and then posted to the list view's queue. It therefore
     * runs after pending layout work, when the measured height reflects the current adapter
     * contents.
     */
    public void scheduleListResize() {
        runOnUi(this, new Runnable() {

            @Override
            public void run() {
                if (userListView == null) {
                    return;
                }

                userListView.post(new Runnable() {

                    @Override
                    public void run() {
                        resizeUserList();
                    }
                });
            }
        });
    }

    // === Реализация OnClickListener ===

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // The send path needs a non-empty link from CreateTalvovanCommunityActivity for type 2 and
        // at least one user before it starts the task.
        if (id == R.id.talvovanInviteUsersBtnSend) {
            String link = CreateTalvovanCommunityActivity.getLinkForType(2);
            if (link == null) {
                link = "";
            }

            if (link.length() == 0) {
                Toast.makeText(this, "Нет ссылки для приглашения", Toast.LENGTH_LONG).show();
                return;
            }

            String fullLink = app.badge.ApiUrls.prepareUrl(link);
            HashMap<String, String> params = buildInviteParams();
            // "to" and "from" are always present, so this check fails only when the user list is
            // empty.
            if (params.size() < 3) {
                Toast.makeText(this, "Не хватает параметров", Toast.LENGTH_LONG).show();
                return;
            }

            // Clearing the values view empties the whole map, so no row shows an outdated result
            // while the new request is running.
            inviteResults.values().clear();
            runOnUi(this, new Runnable() {

                @Override
                public void run() {
                    if (userAdapter != null) {
                        userAdapter.notifyDataSetChanged();
                    }
                }
            });

            // The fourth argument is used only as a label in log messages.
            new InviteUsersTask(
                    this,
                    fullLink,
                    "Отправка приглашений",
                    "sending invitations to " + String.valueOf(communityId),
                    params).execute();
        } else if (id == R.id.talvovanInviteUsersBtnClose) {
            finish();
        } else if (id == R.id.talvovanInviteUsersBtnAdd) {
            if (userInfoInput == null) {
                return;
            }

            // The input is cleared only when the entry was actually added, so rejected text stays
            // in the field for editing.
            if (addUser(userInfoInput.getText().toString())) {
                userInfoInput.setText("");
            }
        }
    }

    // === /OnClickListener ===

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The cached bound depends on orientation and screen size, so it is invalidated before the
        // resize.
        listMaxHeight = -1;
        scheduleListResize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_users_to_talvovan_community);
        Intent intent = getIntent();
        if (intent != null) {
            communityId = BundleUtils.getIntExtra(intent,
                    "community_id_param", -1);
        }

        screenWidth = DisplayUtils.getScreenWidth();
        maxCaptionWidth = 0.75F * screenWidth;
        ViewUtils.prepareView(
                sendButton = (Button) findViewById(R.id.talvovanInviteUsersBtnSend));
        ViewUtils.prepareView(
                closeButton = (Button) findViewById(R.id.talvovanInviteUsersBtnClose));
        ViewUtils.prepareView(
                addButton = (ImageView) findViewById(R.id.talvovanInviteUsersBtnAdd));
        // The add control is an ImageView that styleButton does not handle, so its click listener
        // is set here; styleButton sets the listeners of the send and close buttons.
        addButton.setOnClickListener(this);
        ViewUtils.prepareView(
                userInfoInput = (EditText) findViewById(R.id.talvovanInviteUsersUserInfo));
        totalLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersTotatLayout);
        buttonsLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersButtonsLayout);
        enterLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersEnterLayout);
        captionView = (TextView) findViewById(R.id.talvovanInviteUsersCaptionText);
        ViewUtils.setFontSize(captionView, this, screenWidth);
        captionView.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на talvovan.ru в список:");
        captionView.setTextColor(Color.parseColor("#000000"));
        styleButton(sendButton, "#00B300");
        styleButton(closeButton, "#BFBFBF");
        // The adapter gets userList and inviteResults by reference. The listener serves the remove
        // control on each row, whose view tag holds the user string.
        userAdapter = new InviteUsersAdapter(this,
                userList,
                inviteResults,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view == null) {
                            return;
                        }

                        final String user = (String) view.getTag();
                        if (user == null) {
                            return;
                        }

                        runOnUi(InviteUsersToTalvovanCommunityActivity.this,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The result entry is removed only when the user was
                                        // really in the list.
                                        if (userList.remove(user)) {
                                            inviteResults.remove(user);
                                            if (userAdapter != null) {
                                                userAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                    }
                });
        userListView = (ListView) findViewById(R.id.talvovanInviteUsersListView);
        userListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        userListView.setScrollbarFadingEnabled(false);
        userListView.setDivider(null);
        ListStyler.apply(userListView, this, true);
        userListView.setAdapter(userAdapter);
        scheduleListResize();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window gains focus, the list is clamped again to the current bound.
        if (hasFocus) {
            scheduleListResize();
        }
    }

    // === Реализация BaseActivity ===

    @Override
    public String getDebugInfo() {
        return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d",
                Integer.valueOf(communityId));
    }
    // === /Реализация BaseActivity ===


    // === Вложенные классы ===

    public static class InviteUsersTask
            extends ActivityTask {

        /**
         * Used only after isActivityAlive confirms the activity is still ready.
         */
        private InviteUsersToTalvovanCommunityActivity activity;
        private String errorMessage;
        private String progressTitle;
        private String url;
        // для логов
        private String communityLabel;
        private HashMap<String, String> params;
        private String statusMessage;
        /**
         * Parsed server map. It stays empty on any failure, so onPostExecute then delivers only
         * the error key.
         */
        private HashMap<String, String> result;

        public InviteUsersTask(InviteUsersToTalvovanCommunityActivity parent,
                               String u, String pTitle, String cLabel, HashMap<String, String> p) {
            errorMessage = "";
            statusMessage = "";
            progressTitle = "";
            communityLabel = "";
            params = new HashMap<>();
            result = new HashMap<>();
            activity = parent;
            url = u;
            progressTitle = pTitle;
            communityLabel = cLabel;
            params = p;
        }

        // ответ в json: либо общая ошибка, либо результат по каждому пользователю

        public static HashMap<String, String> parseResponse4(String response) {
            HashMap<String, String> map = new HashMap<>();
            String tLabel = "parseResponse()";
            try {
                JSONObject json = new JSONObject(response);
                String error = JsonUtils.getString(json, "error", "");
                if (error.length() > 0) {
                    map.put("error", error);
                } else if (json.has("users")) {
                    JSONObject users = JsonUtils.getObject(json, "users", null);
                    if (users != null) {
                        Iterator<String> it4keys = users.keys();
                        while (it4keys.hasNext()) {
                            String userKey = it4keys.next();
                            if (userKey != null) {
                                // Users whose value is not a JSON object are skipped, so
                                // onInviteResult later marks them "false".
                                JSONObject user = JsonUtils.getObject(users, userKey, null);
                                if (user != null) {
                                    String resultValue = JsonUtils.getString(user, "result", "");
                                    String status = "false";
                                    if (resultValue.toLowerCase().equals("true")) {
                                        status = "true";
                                    }
                                    map.put(userKey, status.toLowerCase());
                                }
                            }
                        }
                    }

                } else {
                    Logger.warn("IUTBCA", "error format " + tLabel + "=" + response);
                }
            } catch (Exception e) {
                Logger.logException(e);
                Logger.error("IUTBCA", "error except " + tLabel + "=" + response, e);
            }
            return map;
        }

        @Override
        public boolean isActivityAlive() {
            return BaseActivity.isActivityReady(activity);
        }

        // === Методы ActivityTask ===

        @Override
        protected Void doInBackground(Void[] aVoid) {

            if (progressTitle != null && progressTitle.length() > 0) {
                NetworkStats.startOperation(progressTitle);
            }

            // Sends params as a multipart/form-data POST. On HTTP 200 with a non-empty body, the
            // parsed map becomes result. An empty body, another status code or any exception
            // leaves result empty and sets errorMessage instead.
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(url).openConnection();
                ConnectionUtils.configure(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                // The current time in the boundary makes it differ from one request to the next.
                String boundary = String.format("----bimv%siutbca%d", "1.11.77.2", Long.valueOf(System.currentTimeMillis()));
                connection.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                DataOutputStream outputStream = new DataOutputStream(
                        connection.getOutputStream());
                boolean hasParts = false;
                MultipartWriter.writeStart(outputStream, boundary);
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with a null key or value are left out. The writer receives false for
                    // the first written field and true for every later one.
                    if (key != null && value != null) {
                        String encoded = StringUtils.encodeFormValue(value);
                        MultipartWriter.writeField(
                                outputStream,
                                boundary, key, encoded, hasParts);
                        hasParts = true;
                    }
                }

                MultipartWriter.writeEnd(outputStream, boundary);
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    InputStream inputStream = connection.getInputStream();
                    String response = StringUtils.readStream(inputStream);
                    if (response.length() != 0) {

                        result = parseResponse4(response);
                        return null;
                    } else {
                        errorMessage = "Не удалось получить ответ";
                        Logger.warn("IUTBCA", String.format(
                                "error changing name %s - response is empty, url=%s",
                                communityLabel, url));
                        Logger.closeConnection(connection);
                    }
                } else {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.warn("IUTBCA", String.format(
                            "error inviting users to community %s code=%d url=%s",
                            communityLabel, responseCode, url));
                    Logger.closeConnection(connection);
                }
            } catch (Exception e) {
                Logger.logException(e);
                Logger.error("IUTBCA", String.format(
                        "exception inviting users to community %s url=%s",
                        communityLabel, StringUtils.orDefault(url, "null")), e);
                errorMessage = "Ошибка отправки"
                        + UserSession.formatError(" - не удалось сделать запрос на сервер");
            } finally {
                // finishOperation runs on every path, including exceptions.
                NetworkStats.finishOperation();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the UI thread, and the result is dropped if the activity is gone. Otherwise
            // a non-empty errorMessage is added under "own_post_error_key", which makes
            // onInviteResult show only a toast.
            if (isActivityAlive()) {
                if (errorMessage.length() > 0) {
                    result.put("own_post_error_key", errorMessage);
                }

                activity.onInviteResult(result);
            }
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            statusMessage = "";
        }

        // === /Методы ActivityTask ===
    }

}
