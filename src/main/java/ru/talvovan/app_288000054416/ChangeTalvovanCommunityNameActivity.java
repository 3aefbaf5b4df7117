/*
 * Lets the user pick a new unique name for a community and submit it to the server. onCreate reads
 * the community id and current name from the launching intent, fills the edit field and styles the
 * change button. The button or the keyboard's Done action calls changeCommunityName, which builds
 * a request URL from a link template and runs ChangeNameTask. The task sends the request off the
 * UI thread, parses the JSON reply, then recolors the button with a localized server error or
 * shows a toast. A successful name is kept in newName, and returnResult passes it back to the
 * caller when it differs from the starting name.
 */
package ru.talvovan.app_288000054416;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.about.ScreenUtils;

import app.session.UserSession;
import app.badge.ApiUrls;

import app.badge.ActivityTask;
import app.badge.BackgroundUtils;
import app.badge.BundleUtils;
import app.badge.ConnectionUtils;
import app.badge.JsonUtils;
import app.badge.Logger;
import app.badge.NetworkStats;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

import app.text.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CBCNA";

    private EditText nameEditText;
    private Button changeButton;
    /**
     * Name the screen was opened with; returnResult compares newName against it so an unchanged
     * name is not reported back.
     */
    private String initialName = null;
    private int communityId = -1;
    /**
     * Set only by ChangeNameTask.onPostExecute after the server confirms a name, and read by
     * returnResult.
     */
    public String newName = null;
    /**
     * Text scale from ScreenUtils, applied to every scaled text view on this screen.
     */
    private float density = 0;

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("Изменить уникальное имя");
        enableBackNavigation();
    }

    /**
     * Both this and onBackPressed call returnResult first, so the caller gets the result whichever
     * way the screen closes.
     */
    @Override
    public void finishWithResult() {
        returnResult();
        finish();
    }

    @Override
    public String getDebugInfo() {
        return String.format("ChangeTalvovanCommunityNameActivity>communityId=%d;initialCommunityName=%s",
                communityId,
                StringUtils.orDefault(initialName, "(null)"));
    }

    /**
     * Maps a raw server error to a user-facing message by lowercasing it and checking known
     * phrases in order, so the first phrase found wins; for example "Error: The unique name is too
     * long (max 32)" becomes the too-long message. Null, empty or unrecognised text yields the
     * generic unknown-error message, and unrecognised text is also logged.
     */
    public static String localizeError(String serverError) {
        if ((serverError == null) || (serverError.length() == 0))
            return "Неизвестная ошибка";

        String lowered = serverError.toLowerCase();

        if (lowered.contains("the unique name is too short"))
            return "Уникальное имя слишком короткое";
        if (lowered.contains("the unique name is too long"))
            return "Уникальное имя слишком длинное";
        if (lowered.contains("invalid unique name"))
            return "Недопустимые символы в уникальном имени";
        if (lowered.contains("the unique name is not available"))
            return "Уникальное имя недоступно";
        if (lowered.contains("the unique name is already in use"))
            return "Уникальное имя уже занято";

        Logger.warn(TAG, String.format("getErrorFromServerText > %s", lowered));

        return "Неизвестная ошибка";
    }

    /**
     * Sends the rename request in the background and reports the outcome to the owning activity;
     * it holds the activity directly and checks it is still usable before touching its views.
     */
    public static class ChangeNameTask extends ActivityTask {
        private ChangeTalvovanCommunityNameActivity activity;
        private String url;
        private String payload;
        private String requestInfo;
        /**
         * errorMessage holds any failure text, serverError only the error text the server itself
         * returned, and uniqueName the confirmed new name; onPostExecute decides the outcome from
         * which of these are non-empty.
         */
        private String errorMessage = "";
        private String serverError = "";
        private String uniqueName = "";

        public ChangeNameTask(ChangeTalvovanCommunityNameActivity activity,
                              String url,
                              String payload,
                              String requestInfo) {
            super();
            this.activity = activity;
            this.url = url;
            this.payload = payload;
            this.requestInfo = requestInfo;
        }

        @Override
        public boolean isActivityAlive() {
            return BaseActivity.isActivityReady(activity);
        }

        /**
         * Clears the error fields so a reused instance starts with no stale failure; uniqueName is
         * not reset here.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = "";
            serverError = "";
        }

        /**
         * Turns the reply JSON into a map with status, unique_name and error, each defaulting to
         * an empty string when absent. If the text is not valid JSON the failure is logged and the
         * returned map can lack these keys, which is why the caller null-checks status.
         */
        public static HashMap<String, String> parseResponse2(String text) {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                JSONObject obj = new JSONObject(text);
                params.put("status", JsonUtils.getString(obj, "status", ""));
                params.put("unique_name", JsonUtils.getString(obj, "unique_name", ""));
                params.put("error", JsonUtils.getString(obj, "error", ""));
            } catch (Exception e) {
                Logger.logException(e);
                Logger.error(TAG, "error parseResponse()=" + text, e);
            }
            return params;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Network accounting is started only for a non-empty payload; changeCommunityName
            // passes a descriptive label here.
            boolean needToCheckNetworkBytes = ((payload != null) && (payload.length() > 0));
            if (needToCheckNetworkBytes)
                NetworkStats.startOperation(payload);

            try {
                HttpURLConnection conn = (HttpURLConnection) (new URL(url).openConnection());
                ConnectionUtils.configure(conn);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);

                // Reading the response code is what sends the request; only HTTP 200 goes on to
                // parse a body.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String respStr = StringUtils.readStream(conn.getInputStream());
                    if (respStr.length() != 0) {
                        HashMap<String, String> map = parseResponse2(respStr);
                        String status = map.get("status");
                        // A missing or empty status means the body was not the expected JSON,
                        // including the case where parsing failed and the map is empty.
                        if ((status != null) && (status.length() > 0)) {
                            // Only the exact string "true" counts as success; anything else is
                            // treated as a server-side refusal carrying an error text.
                            if (status.equals("true")) {
                                uniqueName = map.get("unique_name");
                                if (uniqueName.length() == 0) {
                                    errorMessage = "Не задано уникальное имя";
                                    Logger.warn(TAG, String.format("error changing name %s no unique_name url=%s text=%s", requestInfo, url, respStr));
                                }
                            } else {
                                errorMessage = map.get("error");
                                if (errorMessage.length() == 0) {
                                    errorMessage = "Не задан текст ошибки";
                                    Logger.warn(TAG, String.format("error changing name %s no error url=%s text=%s", requestInfo, url, respStr));
                                } else {
                                    // Copying the text into serverError routes it to the
                                    // button-styling path in onPostExecute instead of a toast.
                                    serverError = errorMessage;
                                    Logger.warn(TAG, String.format("error changing name %s error=%s url=%s", requestInfo, serverError, url));
                                }
                            }
                        } else {
                            errorMessage = "Неизвестный формат ответа";
                            Logger.warn(TAG, String.format("error changing name %s unknown format url=%s text=%s", requestInfo, url, respStr));
                        }
                    } else {
                        errorMessage = "Не удалось получить ответ";
                        Logger.warn(TAG, String.format("error changing name %s - response is empty, url=%s", requestInfo, url));
                        Logger.logErrorResponse(conn);
                    }
                } else {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.warn(TAG, String.format("error changing name %s code=%d url=%s",
                            requestInfo, responseCode, url));
                    Logger.logErrorResponse(conn);
                }
            } catch (IOException e) {
                // IOException covers both URL opening and stream reading failures; the message is
                // combined with UserSession.formatError.
                errorMessage = "Ошибка отправки" + UserSession.formatError(" - не удалось сделать запрос на сервер");
                Logger.logException(e);
                Logger.error(TAG, String.format("exception changing name %s url=%s", requestInfo, StringUtils.orDefault(url, "null")), e);
            } finally {
                // Runs on every path, including after an IOException, so the network operation is
                // closed.
                NetworkStats.finishOperation();
            }

            return null;
        }

        /**
         * Chooses one outcome: a server error recolors the button with the localized text and
         * shows no toast; another error is shown as a toast; a confirmed name is stored in the
         * activity, the button is reset to its default green label and a success toast is shown.
         * Nothing happens if the activity is no longer ready.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isActivityAlive())
                return;

            Context ctx = null;
            String str = null;

            if (serverError.length() > 0) {
                activity.styleChangeButton("#933E00", localizeError(serverError));
            } else {
                if (errorMessage.length() > 0) {
                    ctx = activity;
                    str = errorMessage;
                } else {
                    if (uniqueName.length() > 0) {
                        activity.newName = uniqueName;
                        activity.styleChangeButton("#00B300", "Изменить уникальное имя");
                        ctx = activity;
                        str = "Имя сообщества успешно изменено!";
                    }
                }
            }

            if (ctx != null) {
                Toast toast = Toast.makeText(ctx, str, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.talvovanChangeCommunityNameBtnChange:
                changeCommunityName();
                break;
        }
    }

    /**
     * Builds the rename URL or returns null after a toast. The typed name is trimmed and
     * URL-encoded as UTF-8, so "  my club " becomes "my+club"; an empty name or an encoding
     * failure leaves encodedName null and shows the enter-a-valid-name toast. With communityId 42
     * the id placeholder becomes "42".
     */
    public String buildChangeUrl() {
        String commUrl = CreateTalvovanCommunityActivity.getLinkForType(1);
        if ((commUrl == null) || (commUrl.length() == 0)) {
            Toast.makeText(this, "Нет ссылки для изменения имени", Toast.LENGTH_LONG).show();
            return null;
        }

        String encodedName = null;

        String name = null;
        if (nameEditText != null) {
            Editable editable = nameEditText.getEditableText();
            if (editable != null) {
                name = editable.toString().trim();
                if (name.length() != 0) {
                    try {
                        encodedName = URLEncoder.encode(name, "utf-8");
                    } catch (Exception e) {
                    }
                }
            }
        }

        String url = null;

        if (encodedName == null) {
            Toast.makeText(this, "Введите корректное имя", Toast.LENGTH_LONG).show();
        } else {
            // the link template holds placeholders for the community id and the new name
            url = ApiUrls.prepareUrl(commUrl);
            url = url.replace("__COMMUNITY_ID__", String.valueOf(communityId));
            url = url.replace("__NAME__", encodedName);
        }

        return url;
    }

    /**
     * A null URL means buildChangeUrl already showed a toast, so nothing is sent.
     */
    public void changeCommunityName() {
        String url = buildChangeUrl();
        if (url == null)
            return;

        // The third argument is used only as the label for network accounting, and the fourth only
        // in log messages.
        ChangeNameTask task = new ChangeNameTask(this,
                url,
                "Изменение имени сообщества",
                "community=" + String.valueOf(communityId));

        task.execute();
    }

    /**
     * Applies a background color and label to the change button; bkColor must be a form
     * Color.parseColor accepts, such as "#00B300". Any null argument or a missing button leaves
     * the button unchanged.
     */
    public void styleChangeButton(String bkColor, String text) {
        if (changeButton == null)
            return;
        if (bkColor == null) return;
        if (text == null) return;

        changeButton.setAllCaps(false);

        // The rounded drawable is applied first so the button's background has a constant state to
        // copy from.
        final Drawable backgroundDrawableOrig = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (backgroundDrawableOrig != null) {
            BackgroundUtils.setBackground(changeButton, backgroundDrawableOrig);
            // Copying and mutating gives this button its own drawable, so recoloring it does not
            // change other views that load the same resource.
            Drawable backgroundDrawable = changeButton.getBackground().getConstantState().newDrawable().mutate();
            // The cast requires the resource to be a GradientDrawable shape.
            GradientDrawable gdBck = (GradientDrawable) backgroundDrawable;
            gdBck.setColor(Color.parseColor(bkColor));
            BackgroundUtils.setBackground(changeButton, backgroundDrawable);
        }

        changeButton.setGravity(Gravity.CENTER);
        changeButton.setText(text);
        changeButton.setTextColor(Color.parseColor("#FFFFFF"));
        changeButton.setIncludeFontPadding(false);
    }

    public void applyTextStyle(TextView textView) {
        if (textView == null)
            return;

        ViewUtils.applyScaledTextSize(textView, this, this.density);
        textView.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Always reports RESULT_OK; the new_community_name extra is added to the same Intent only when
     * a confirmed name exists and differs from initialName.
     */
    public void returnResult() {
        Intent res = new Intent();
        setResult(RESULT_OK, res);

        if (newName != null) {
            if (!newName.equals(initialName)) {
                BundleUtils.putString(res, "new_community_name", newName);
            }
        }
    }

    @Override
    public void onBackPressed() {
        returnResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_change_talvovan_community_name);
        this.density = ScreenUtils.getTextScale();

        // Fields are reset before reading extras so that missing extras leave the -1 and null
        // markers that the check below tests.
        initialName = null;
        communityId = -1;
        newName = null;

        Intent i = getIntent();
        if (i != null) {
            communityId = BundleUtils.getIntExtra(i, "community_id", -1);
            initialName = BundleUtils.getStringExtra(i, "community_initial_name", "");
        }

        // A negative id or a null name means the screen was opened without usable parameters, so
        // it is closed.
        if ((communityId < 0) || (initialName == null)) {
            Logger.warn(TAG, "ChangeTalvovanCommunityNameActivity !!! no valid params on start - closing activity");
            finish();
        }

        TextView txt = (TextView) findViewById(R.id.talvovanChangeCommunityNameRulesText);
        applyTextStyle(txt);
        txt.setText("Вы можете выбрать уникальное имя для простого и запоминающегося доступа к вашей странице. Не менее 8 латинских букв, цифр и дефиса \"-\"");

        txt = (TextView) findViewById(R.id.talvovanChangeCommunityNameEditCaptionText);
        applyTextStyle(txt);
        txt.setText("Адрес страницы:");

        txt = (TextView) findViewById(R.id.talvovanChangeCommunityNameUrlStartText);
        applyTextStyle(txt);
        txt.setTextColor(Color.parseColor("#9D9D9D"));
        txt.setText("https://pages.example/");

        nameEditText = (EditText) findViewById(R.id.talvovanChangeCommunityNameEditText);
        ViewUtils.applyScaledTextSize(nameEditText, this, this.density);
        BackgroundUtils.setBackground(nameEditText, null);
        // The starting text is set before the TextWatcher is attached, so it does not trigger the
        // watcher.
        nameEditText.setText(initialName);
        // Places the cursor after the existing name so typing appends to it.
        nameEditText.setSelection(initialName.length());
        // The keyboard's Done action submits the same way as the change button.
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    changeCommunityName();
                    return true;
                }
                return false;
            }
        });
        nameEditText.requestFocus();
        nameEditText.setFocusable(true);
        nameEditText.setClickable(true);
        nameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard(ChangeTalvovanCommunityNameActivity.this, nameEditText);
            }
        });
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit restores the default green label, clearing an error style left by a
                // previous server reply.
                styleChangeButton("#00B300", "Изменить уникальное имя");
            }
        });

        // The button's click is handled by this activity's onClick, which dispatches on the view
        // id to changeCommunityName.
        changeButton = findViewById(R.id.talvovanChangeCommunityNameBtnChange);
        changeButton.setOnClickListener(this);
        ViewUtils.applyScaledTextSize(changeButton, this, this.density);
        styleChangeButton("#00B300", "Изменить уникальное имя");
    }
}
