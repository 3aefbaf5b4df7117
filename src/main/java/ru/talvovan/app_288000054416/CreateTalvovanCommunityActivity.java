/*
 * Runs a three-screen wizard for creating a community: pick a type, fill in a form, then see a
 * done screen with follow-up actions. switchStep decides which of the three ScrollViews is
 * visible. The form values are gathered by buildRequestParams and handed, together with any chosen
 * logo, to CreateCommunityTask, which posts them as multipart form data off the UI thread and
 * parses the JSON reply with parseResponse3. On success the task writes the new id and name into
 * this activity's public fields and calls switchStep(2). A logo comes from the camera or gallery
 * through onActivityResult, which keeps logoUri and logoPath and shows a preview. A rename goes
 * through a separate activity whose result redraws the done screen.
 */
package ru.talvovan.app_288000054416;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.about.ScreenUtils;

import app.badge.ActivityTask;
import app.badge.ApiUrls;
import ui.AttachmentPicker;
import app.badge.BackgroundUtils;
import app.badge.BundleUtils;
import app.badge.ConnectionUtils;
import app.badge.DisplayUtils;
import app.badge.JsonUtils;
import app.badge.LinkMovement;
import app.badge.Logger;
import app.badge.MultipartWriter;
import app.badge.NetworkStats;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

import elements.ElementCodec;
import settings.AppSettings;
import core.SystemUtils;
import app.session.UserSession;
import forums.ForumSubscription;
import app.text.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054416.utils.CameraUtils;

public class CreateTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag for every log call in this file, including those made by the nested task.
     */
    static private final String  LOG_NAME                           = "CBCA";
    /**
     * The camera code is also passed to CameraUtils.createImageFile and
     * AttachmentPicker.collectImages, so the value must stay the same in all three places.
     */
    static public  final int     REQUEST_GET_IMAGE_FROM_FILE        = 50,
                                 REQUEST_GET_IMAGE_FROM_CAMERA      = 5556,
                                 REQUEST_CHANGE_COMMUNITY_NAME      = 51;

    /**
     * Type indexes 0 and 1 match what typeIndexForId returns for the two type texts, so switchStep
     * can compare a tapped type against these values.
     */
    static public final int      OPERATION_TYPE_INORG_COMMUNITY     = 0,
                                 OPERATION_TYPE_COMMUNITY           = 1;


    /**
     * Maps an operation type to its endpoint URL; 2 gives the new-community URL. Any other value
     * returns null, and the Ok handler treats a null or empty link as missing and shows a toast
     * instead of sending.
     */
    static public String getLinkForType(int type) {
 	   switch (type) {
 	   case OPERATION_TYPE_INORG_COMMUNITY : 
 		   return ApiUrls.getInOrgCommunityUrl();
 	   case OPERATION_TYPE_COMMUNITY : 
 		   return ApiUrls.getInCommunityUrl();
 	   case 2 : 
 		   return ApiUrls.getNewCommunityUrl();
 	   }
 	   return null;
    }



    /**
     * Turns raw server error text into a user message by case-insensitive substring matching. For
     * example "Invalid User id" lowercases to "invalid user id", which contains "invalid user" and
     * so gets the wrong-user message. Null, empty or unmatched text gets the generic unknown-error
     * message, and unmatched text is also logged.
     */
    static public String invalidateErrorText(String errorText) {
        if ( errorText == null || errorText.length() == 0)
            return "Неизвестная ошибка";

        String lcError = errorText.toLowerCase();
        if (lcError.contains("invalid user"))
            return "Неверно задан пользователь";
        if (lcError.contains("empty title"))
            return "Не задано название";
        if (lcError.contains("failed to create community or organization"))
            return "Не удалось создать сообщество";

        Logger.warn(LOG_NAME, String.format("invalidateErrorText > %s", lcError));
        return "Неизвестная ошибка";
    }


    /**
     * Spinner adapter that shows each ElementCodec by name with a fixed text size and a white
     * background. Both the collapsed view and the drop-down rows inflate
     * android.R.layout.simple_spinner_item and reuse convertView when one is given.
     */
    static public class CommunityAdapter extends ArrayAdapter<ElementCodec> {

        private Context        context;
        private float          textSize;

        public CommunityAdapter(Context context, int resTextViewID, ArrayList<ElementCodec> items, float textSize) {
            super(context, resTextViewID, items);
            this.textSize = textSize;
            this.context  = context;
        }

        /**
         * Drop-down rows allow several lines without ellipsis and get 5dp vertical padding, with
         * the left padding set to zero. A null item returns convertView as it came in, which may
         * be null.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View mainView = convertView;
            ElementCodec item = getItem(position);
            if (item == null)
                return mainView;

            if (mainView == null)
                mainView = BaseActivity.getInflater(context).inflate(android.R.layout.simple_spinner_item, parent, false);

            TextView textView = (TextView) mainView;
            mainView.setBackgroundColor(Color.WHITE);
            textView.setEllipsize(null);
            textView.setSingleLine(false);
            textView.setText(item.getName());
            int padding = ViewUtils.dpToPx(5, getContext());
            ViewUtils.applyFont(textView, getContext());
            textView.setPadding(0, padding, textView.getPaddingRight(), padding);
            ViewUtils.setTextSize(textView, textSize);
            return mainView;
        }

        /**
         * Collapsed spinner view: it sets the name, font and size but leaves single-line mode at
         * the layout default, so only the ellipsis is switched off here.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mainView = convertView;
            ElementCodec item = getItem(position);
            if (item == null)
                return mainView;

            if (mainView == null)
                mainView = BaseActivity.getInflater(context).inflate(android.R.layout.simple_spinner_item, parent, false);

            TextView textView = (TextView) mainView;
            textView.setText(item.getName());
            mainView.setBackgroundColor(Color.WHITE);
            textView.setEllipsize(null); //не обрезать текст
            ViewUtils.applyFont(textView, getContext());
            ViewUtils.setTextSize(textView, textSize);
            return mainView;
        }

        /**
         * Every row, including a null item, reports itself as selectable.
         */
        @Override
        public boolean isEnabled(int i) {
            return true;
        }
    }



    /**
     * Background job that sends the create request. onPreExecute clears the result fields,
     * doInBackground fills errorMessage, communityId and minitel, and onPostExecute reads them on
     * the UI thread. An empty errorMessage after the run is the only success signal.
     */
    public static class CreateCommunityTask extends ActivityTask {

        private CreateTalvovanCommunityActivity activity;
        private HashMap<String, String>     params;
        private String                      url, logoFileName,
                                            operationName;
        private Uri                         logoUri;
        private String                      logoFormatName;
        /**
         * An empty string means no error; each failure path in doInBackground sets a user-facing
         * message here.
         */
        private String                      errorMessage    = "";
        /**
         * -1 until a reply yields a parsed id.
         */
        private int                         communityId     = -1;
        /**
         * Name value taken from the reply's "minitel" key; the activity stores it as
         * currentCommunityName and uses it in the done-screen link.
         */
        private String                      minitel         = null;

        public CreateCommunityTask(   CreateTalvovanCommunityActivity activity,
                                      String url,
                                      Uri logoUri,
                                      String logoFormatName,
                                      HashMap<String, String> params,
                                      String logoFileName,
                                      String operationName) {
            super();
            this.activity       = activity;
            this.url            = url;
            this.logoUri        = logoUri;
            this.logoFormatName = logoFormatName;
            this.params         = params;
            this.logoFileName   = logoFileName;
            this.operationName  = operationName;
        }

        private CreateTalvovanCommunityActivity getMyActivity() { return activity; }

        /**
         * Results are only applied while the owning activity is still ready, as checked by
         * BaseActivity.
         */
        @Override
        public boolean isActivityAlive() {
            return BaseActivity.isActivityReady(activity);
        }

        /**
         * Clears the results before doInBackground runs so no previous value can be taken for a
         * new outcome.
         */
        @Override
        protected void onPreExecute() {
            errorMessage    = "";
            communityId     = -1;
            minitel         = null;
        }


        /**
         * Steps, in order: open a POST connection, check the params, write the text fields,
         * optionally write the logo, close the multipart body, check the status code, then parse
         * the JSON reply. The method always returns null; the outcome lives only in errorMessage,
         * communityId and minitel.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            // The Ok handler passes a display label in the logoFileName slot, so the network
            // statistics entry is named by that label; finishOperation in the finally block closes
            // it.
            if (logoFileName != null && logoFileName.length() > 0)
                NetworkStats.startOperation(logoFileName);

            DataOutputStream out = null;
            boolean logoAdded = false;
            try {

                URL urlObj = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                // ConnectionUtils applies the app's shared connection settings before the
                // POST-specific ones below.
                ConnectionUtils.configure(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                String boundary = String.format("----bimv%scbca%d",
                                                "1.11.77.2",
                                                System.currentTimeMillis());


                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The output stream is opened before params are checked; on a null or empty map
                // the task returns with a message and writes no body.
                out = new DataOutputStream(connection.getOutputStream());

                if (params == null || params.size() <= 0) {
                    errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                }

                MultipartWriter.writeStart(out, boundary);
                // isFirst tells MultipartWriter whether a separator must come before the part
                // being written; it turns false after the first field, and the logo part is
                // written with the same flag.
                boolean isFirst = true;
                int count = 0;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey(), value = entry.getValue();
                    // Entries with a null key or value are skipped and not counted. Values are
                    // form-encoded first, and HashMap iteration gives no fixed field order.
                    if (key != null && value != null) {

                        value = StringUtils.encodeFormValue(value);
                        MultipartWriter.writeField(out, boundary, key, value, !isFirst);
                        isFirst = false;
                        count++;
                    }
                }

                // If every entry was skipped, nothing useful was written and sending is cancelled
                // with a message.
                if (count == 0) {
                    errorMessage = "Пустые значения в информационных полях - отмена отправки";
                    return null;
                }

                //если есть логотип - грузить
                String extension = "png";
                try {
                    // The Ok handler passes the picked file path as logoFormatName, so the format
                    // test below looks for "png" anywhere in that path.
                    if ( logoUri != null && logoFormatName != null) {
                        ContentResolver cr = getMyActivity().getContentResolver();
                        if (cr != null) {

                            // The image is read back through the content resolver from the saved
                            // URI. A path such as ".../Logo.PNG" lowercases to contain "png" and
                            // gives PNG with "avatar.png"; ".../pic.jpeg" gives JPEG with
                            // "avatar.jpg".
                            InputStream strem = cr.openInputStream(logoUri);
                            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                            if (logoFormatName.toLowerCase().contains("png")) {
                                format = Bitmap.CompressFormat.PNG;
                                extension = "png";
                            } else
                                extension = "jpg";


                            // The image is scaled with a limit of 1600 and re-encoded in the
                            // chosen format. A null result skips the photo part and leaves
                            // logoAdded false; logoFormatName is passed as the part's content type
                            // argument.
                            InputStream adjustedStream = DisplayUtils.scaleImage(strem, 1600, format);
                            if (adjustedStream != null) {
                                MultipartWriter.writeFile(out, boundary,
                                                   String.format("Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"", String.format("avatar.%s", extension)),
                                                   logoFormatName,
                                                   adjustedStream,
                                                   !isFirst);
                                logoAdded = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                    Logger.warn(LOG_NAME, "!!! error when adding logo to post request -> " + e.getMessage());
                }

                // The closing boundary must be written before getResponseCode, which completes the
                // request and waits for the server's reply.
                MultipartWriter.writeEnd(out, boundary);
                int serverResponseCode = connection.getResponseCode();

                // Only HTTP 200 counts as success; the error body is logged for other codes.
                if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.warn(LOG_NAME, String.format("error code=%d url=%s", serverResponseCode, url));
                    Logger.logErrorResponse(connection);
                    return null;
                }

                //читаем ответ
                String serverResponseMessage = StringUtils.readStream(connection.getInputStream());
                if (serverResponseMessage == null || serverResponseMessage.length() == 0) {
                    errorMessage = "Не удалось получить ответ";
                    Logger.warn(LOG_NAME, String.format("error %s, empty response, url=%s", operationName, url));
                    Logger.logErrorResponse(connection);
                    return null;
                }

                // parseResponse3 fills "error", "id", "minitel" and "photo_id", using empty
                // strings when the company object is missing.
                HashMap<String, String> responseMap = parseResponse3(serverResponseMessage);


                String errorInResponse = responseMap.get("error");
                // A non-empty server error wins over any other reply content and is mapped to a
                // user message.
                if (errorInResponse != null && errorInResponse.length() > 0) {    //ошибка
                    errorMessage = invalidateErrorText(errorInResponse);
                    Logger.warn(LOG_NAME, String.format("error %s, url=%s, error in response=%s, response=%s", operationName, url, errorInResponse, serverResponseMessage));
                    return null;
                }

                //Обработка ответа
                String communityIdStr = responseMap.get("id"),
                       photoIdStr     = responseMap.get("photo_id");
                minitel              = responseMap.get("minitel");


                // A missing or non-numeric id becomes -1, which fails the format check below.
                communityId      = StringUtils.parseIntOrDefault(communityIdStr, -1);

                // A photo that was sent but has no positive photo_id in the reply is only logged;
                // the creation still counts as a success.
                if (logoAdded && StringUtils.parseIntOrDefault(photoIdStr, -1) <= 0)
                    Logger.warn(LOG_NAME, String.format("error %s, photo for id=%d < 0, not loaded, url=%s", operationName, communityId, url));


                // Success needs an id of 0 or more and a non-empty name; otherwise the reply
                // format is reported as unknown.
                if (communityId < 0 || minitel.length() <= 0 ) {
                    errorMessage = "Неизвестный формат ответа";
                    Logger.warn(LOG_NAME, String.format("error %s, url=%s, wrong response format=%s", operationName, url, serverResponseMessage));
                }
            } catch (IOException e) {
                Logger.logException(e);
                Logger.error(LOG_NAME, String.format("exception sending %s url=%s", operationName, url), e);
                errorMessage = "Ошибка отправки" + UserSession.formatError(" - не удалось сделать запрос на сервер");
            } finally {
                NetworkStats.finishOperation();
            }
            return null;
        }

        /**
         * Runs on the UI thread. If the activity is gone the results are dropped. On success the
         * id and name are stored first, because switchStep(2) refuses to show the done screen
         * without them; otherwise the error is shown as a toast.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isActivityAlive())
                return;
            if (errorMessage.length() == 0) {
                getMyActivity().currentCommunityName = minitel;
                getMyActivity().currentCommunityId   = communityId;
                getMyActivity().switchStep(2, -1);
            } else
                Toast.makeText(getMyActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One pane per step: type choice, form, and done. After each switchStep call exactly one of
     * the three is visible.
     */
    private ScrollView               chooseTypeScrollView, scrollView, doneScrollView;
    private TextView                 parentTextView,
                                     innerOrgTitleTextView,
                                     nameTextView,
                                     descriptionTextView,
                                     phoneTextView,
                                     emailTextView,
                                     siteTextView,
                                     logoTextView,

                                     participantsTextView,
                                     participantsEmptyTextView,


                                     //done
                                     doneUrlText,
                                     doneChangeNameCaption,
                                     doneInviteCaption;
    private Button                   doneNameChangeButton,
                                     doneInviteButton,
                                     doneEndButton;
    private TextView                 inOrgTypeText,
                                     communityTypeText,
                                     newTypeText;

    private LinearLayout             inOrgTypeLayout,
                                     communityTypeLayout,
                                     newTypeLayout,
                                     parentLayout,
                                     innerOrgLayout,
                                     phoneLayout,
                                     emailLayout,
                                     siteLayout;

    private Spinner                  parentSpinner;
    private CommunityAdapter         parentAdapter;

    private EditText                 nameEditText,
                                     descriptionEditText,
                                     phoneEditText,
                                     emailEditText,
                                     siteEditText;

    private TextView                 logoLoadText,
                                     okText,
                                     cancelText,
                                     logoPreviewDeleteText;
    private CheckBox                 closedCheckBox;
    private RadioButton              freeRadioButton,
                                     confirmationRadioButton;
    private RadioGroup               participantsRadioGroup;

    private LinearLayout             logoPreviewLayout;

    private ImageView                logoPreviewImage;
    /**
     * Public so CreateCommunityTask can write the result; null, empty or -1 means nothing has been
     * created yet. The rename and invite actions read these values.
     */
    public String                    currentCommunityName = "";
    public int                       currentCommunityId = -1;

    /**
     * Negative means not yet computed; getSpinnerTextSize fills it lazily.
     */
    private float                    spinnerTextSize = -1;

    /**
     * Backing list for parentAdapter. It is cleared and refilled in place so the adapter keeps the
     * same list instance.
     */
    private ArrayList<ElementCodec>  communities         = new ArrayList<>();

    /**
     * Form labels that share one width from resizeLabels and the form text size set in onCreate.
     */
    private ArrayList<TextView>      labelViews          = new ArrayList<>();

    /**
     * Set once in onCreate from the screen's base text size; textSize is a factor of 1.0 of
     * baseSize.
     */
    private float                    textSize = 0, baseSize = 0;
    /**
     * The logo path and URI are set together in onActivityResult and cleared together by resetForm
     * and the delete action; null means no logo is chosen.
     */
    private String                   logoPath = null;
    private Uri                      logoUri  = null;




    public CreateTalvovanCommunityActivity() {
        super();
    }


    /**
     * Debug string with the current id and name; a null name prints as "(null)".
     */
    @Override
    public String getDebugInfo() {
        return String.format("CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s",
                             currentCommunityId, StringUtils.orDefault(currentCommunityName, "(null)"));
    }

    /**
     * Keeps the base action bar setup and then puts in this screen's fixed title.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("Создать новый канал");
        refreshActionBar();
    }

    /**
     * Skips null maps, keys and values, so a field whose readText returned null adds no entry; an
     * empty string is still added.
     */
    public void putIfNotNull(HashMap<String, String> map, String key, String value) {
        if (map == null)
            return;
        if (key == null || value == null)
            return;
        map.put(key, value);
    }




    /**
     * The in-organization type text gives 0 and the in-community text gives 1. Any other id,
     * including the new-type text, gives -1, so that choice opens the form without loading
     * parents.
     */
    public int typeIndexForId(int id) {
        switch (id) {
            case R.id.talvovanCreateCommnunityInOrgTypeText: return 0;
            case R.id.talvovanCreateCommnunityInCommunityTypeText: return 1;
        }
        return -1;
    }

    /**
     * Stores the name and rewrites the done-screen link and the rename caption from it as HTML. A
     * null or empty name changes nothing. Called when the done screen opens and again after a
     * successful rename.
     */
    public void showCreatedCommunity(String communityName) {
        if (communityName == null || communityName.length() == 0)
            return;
        currentCommunityName = communityName;
        if (doneUrlText != null) {
            String urlString = String.format("Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>",
                                    String.format("https://%s/%s", "community.example", communityName),
                                    String.format("%s/%s", "community.example", currentCommunityName));
            doneUrlText.setText(Html.fromHtml(urlString));
            // The custom movement method makes the link inside the HTML respond to taps.
            doneUrlText.setMovementMethod(LinkMovement.getInstance(this));
            doneUrlText.setLinkTextColor(Color.parseColor("#002880"));
            doneUrlText.setLinksClickable(true);  //гиперссылка

        }

        if (doneChangeNameCaption != null) {
            String doneText = String.format("Вы можете вместо <b>%s</b> выбрать другое уникальное имя:", currentCommunityName);
            doneChangeNameCaption.setText(Html.fromHtml(doneText));
        }
    }

    /**
     * Returns the trimmed text, or null when the view or its editable is missing or reading
     * throws.
     */
    public String readText(EditText textedit) {
        if (textedit == null)
            return null;
        try {
            Editable editable = textedit.getEditableText();
            if (editable == null)
                return null;
            return StringUtils.trim(editable.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Puts the form back to its defaults: the parent row hidden, all fields empty, open
     * participation with free access, and no logo.
     */
    public void resetForm() {
        if (parentLayout != null)
            parentLayout.setVisibility(View.GONE);
        if (nameEditText != null)
            nameEditText.setText("");
        if (descriptionEditText != null)
            descriptionEditText.setText("");
        if (phoneEditText != null)
            phoneEditText.setText("");
        if (emailEditText != null)
            emailEditText.setText("");
        if (siteEditText!= null)
            siteEditText.setText("");
        if (closedCheckBox != null)
            closedCheckBox.setChecked(false);
        if (freeRadioButton != null)
            freeRadioButton.setChecked(true);

        if (logoPreviewLayout != null) {
            logoPreviewLayout.setVisibility(View.GONE);
            if (logoPreviewImage != null)
                logoPreviewImage.setImageDrawable(null);
        }
        if (logoLoadText != null)
            logoLoadText.setVisibility(View.VISIBLE);
        logoPath = null;
        logoUri  = null;
    }


    /**
     * Each radio button is switched one by one, because the group's own enabled flag does not
     * reach its children.
     */
    public void setRadioGroupEnabled(boolean enabled) {
        if (participantsRadioGroup == null)
            return;
        for (int childi = 0; childi < participantsRadioGroup.getChildCount(); childi++)
            participantsRadioGroup.getChildAt(childi).setEnabled(enabled);
    }


    /**
     * One handler for every clickable view; the view id selects the action.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        String link;
        switch (viewId) {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
            case R.id.talvovanCreateCommnunityNewTypeText:
                // All three type texts open the form; the type index decides which parent list is
                // loaded.
                switchStep(1, typeIndexForId(viewId));
            break;
            case R.id.talvovanCreateCommunityLogoLoadText:
                //меню выбора источника логотипа
                PopupMenu popup = new PopupMenu(this, view, Gravity.TOP);
                // Looks up PopupMenu's private "mPopup" field by reflection and calls
                // setForceShowIcon(true) on it so the menu shows item icons. Any failure is logged
                // and the menu is shown without icons.
                try {
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                ViewUtils.styleMenu(popup.getMenu(), this);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item == null)
                            return true;

                        switch (item.getItemId()) {
                            case R.id.action_camera_attach:
                                openCamera();
                                break;
                            case R.id.action_gallery_attach:
                                // Gallery access on JELLY_BEAN or later first needs
                                // READ_EXTERNAL_STORAGE; request code 20 is answered in
                                // onRequestPermissionsResult, which opens the gallery once
                                // granted.
                                if (SystemUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                    if (ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        Logger.debug("OUMF", "need get permissions");
                                        ActivityCompat.requestPermissions(CreateTalvovanCommunityActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
                                    } else
                                        openGallery();
                                }
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            break;

            // Removes the chosen logo with the same steps as the logo part of resetForm.
            case R.id.talvovanCreateCommunityLogoPreviewDeleteText:
                if (logoPreviewLayout != null) {
                    logoPreviewLayout.setVisibility(View.GONE);
                    if (logoPreviewImage != null)
                        logoPreviewImage.setImageDrawable(null);
                }
                if (logoLoadText != null)
                    logoLoadText.setVisibility(View.VISIBLE);
                logoPath = null;
                logoUri  = null;
            break;

            //создание
            case R.id.talvovanCreateCommunityOkText:
                // Every community type uses the endpoint for OPERATION_TYPE_INORG_COMMUNITY; an
                // empty link stops the send with a toast.
                link = getLinkForType(OPERATION_TYPE_INORG_COMMUNITY);
                if (link == null || link.length() == 0) {
                    Toast.makeText(this, "Нет ссылки для создания сообщества", Toast.LENGTH_LONG).show();
                    break;
                }

                link = ApiUrls.prepareUrl(link);
                HashMap<String, String> requestParams = buildRequestParams();

                // The argument order maps logoPath to the task's format-name slot, the label to
                // its statistics name, and the English text to its operation name used in logs.
                CreateCommunityTask task = new CreateCommunityTask(this,
                                                                   link,
                                                                   logoUri,
                                                                   logoPath,
                                                                   requestParams,
                                                                   "Создание сообщества",
                                                                   "create community");
                task.execute();
                break;
            case R.id.talvovanCreateCommunityCancelText:
                finish();
            break;

            // Hands the current name and id to the rename screen; the new name comes back in
            // onActivityResult under REQUEST_CHANGE_COMMUNITY_NAME.
            case R.id.bizonbizonCreateCommunityDoneBtnNameChange:
                Intent intent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                BundleUtils.putString(intent, "community_initial_name", currentCommunityName);
                BundleUtils.putInt(intent, "community_id", currentCommunityId);
                BaseActivity.startActivityForResultSafely(this, intent, REQUEST_CHANGE_COMMUNITY_NAME, "cbca:bizonbizonCreateCommunityDoneBtnNameChange"); //в ответ придет новый урл
            break;
            // Opens the new community only for an id above 0, then always closes this screen.
            case R.id.bizonbizonCreateCommunityDoneBtnEnd:
                if (currentCommunityId > 0) {
                    Intent communityIntent = BaseActivity.createCommunityIntent(this, currentCommunityId, 4, false, "");
                    if (communityIntent != null)
                        BaseActivity.startActivitySafe(this, communityIntent, "cbca:created>" + currentCommunityId);
                }
                finish();
            break;
            case R.id.bizonbizonCreateCommunityDoneBtnInvite:
                Intent inviteIntent = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                BundleUtils.putInt(inviteIntent, "community_id_param", currentCommunityId);
                BaseActivity.startActivitySafe(this, inviteIntent, "cbca:btn_invite");
            break;
        }
    }

    /**
     * False when the checkbox is missing.
     */
    public boolean isClosedParticipants() {
        return closedCheckBox != null ? closedCheckBox.isChecked() : false;
    }

    /**
     * False when the radio button is missing.
     */
    public boolean isFreeAccess() {
        return freeRadioButton != null ? freeRadioButton.isChecked() : false;
    }

    /**
     * Returns the widest label, capped at limit. With limit 300 and widths 120 and 340 it returns
     * 300 at the second label. If every label measures 0, or there are none, it returns limit.
     */
    public int computeLabelWidth(int limit) {
        int max = 0, size;
        for (int labeli = 0; labeli < labelViews.size(); labeli++) {
            size = measureWidth(labelViews.get(labeli));
            if (size > max)
                max = size;
            if (max >= limit)
                return limit;
        }
        return max > 0 ? max : limit;
    }

    public void setViewWidth(TextView textView, int width) {
        if (textView == null)
            return;
        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        if (lp != null) {
            lp.width = width;
            textView.setLayoutParams(lp);
        }
    }

    /**
     * The base width is the screen's x size. At 1080 px, 1080*9/24 = 405; with a 10dp margin of 30
     * px at density 3 the cap is 405-60 = 345, and every label gets the resulting common width.
     */
    public void resizeLabels() {
        int halfScreenWidth = getScreenSize().x,
                minLabelWidth = halfScreenWidth * 9 / 24,
                labelMargin   = ViewUtils.dpToPx(10, this);
        int resultLabelWidth = computeLabelWidth(minLabelWidth - 2 * labelMargin);
        for (int labeli = 0; labeli < labelViews.size(); labeli++)
            setViewWidth(labelViews.get(labeli), resultLabelWidth);
    }

    /**
     * true takes type-1 items from the profile's channel list; false takes subscription keys whose
     * type is neither 1 nor 2. Duplicates are dropped through contains, which relies on
     * ElementCodec.equals.
     */
    public void loadParentCommunities(boolean userOrganizations) {

        ArrayList<ElementCodec> list = new ArrayList<>();
        if (userOrganizations) {
            if (UserSession.getInstance() != null && UserSession.getInstance().profile != null) {
                for (ElementCodec el : UserSession.getInstance().profile.getChannelList().getItems())
                    if (el!= null && el.getType() == 1 && !list.contains(el))
                        list.add(el);
            }
        }
        else {
            if (ForumSubscription.subscriptions != null) {
                // The keys are copied into a new set before they are iterated.
                HashSet<ElementCodec> subs = new HashSet<>(ForumSubscription.subscriptions.keySet());
                for (ElementCodec el : subs)
                    if (el != null && el.getType() != 1 && el.getType() != 2 && !list.contains(el))
                        list.add(el);
            }
        }

        // The adapter is created on first use with the shared communities list; later calls refill
        // that list and notify the adapter.
        if (parentAdapter == null) {
            communities.clear();
            communities.addAll(list);
            parentAdapter = new CommunityAdapter(this, android.R.layout.simple_spinner_item, communities, getSpinnerTextSize());
            parentSpinner.setAdapter(parentAdapter);
        } else {
            communities.clear();
            communities.addAll(list);
            parentAdapter.notifyDataSetChanged();
        }
        // The parent row is shown and the first entry selected only when the list has items; an
        // empty list leaves the row hidden by resetForm.
        if (communities != null && communities.size() > 0) {
            if (parentLayout != null)
                parentLayout.setVisibility(View.VISIBLE);
            if (parentSpinner != null)
                parentSpinner.setSelection(0);
        }
    }

    /**
     * Organization modes always use the session's organization id. Otherwise the id comes from the
     * selected spinner item, and only while the parent row is visible; in every other case it is
     * -1.
     */
    public int getParentId() {
        if (AppSettings.isInnerOrganization() || AppSettings.isOrganization())
            return UserSession.getOrganizationId();

        if (parentLayout == null || parentLayout.getVisibility() != View.VISIBLE)
            return -1;

        if (parentSpinner == null || parentSpinner.getSelectedItem() == null)
            return -1;
        ElementCodec parent =(ElementCodec) parentSpinner.getSelectedItem();
        return parent != null ? parent.getId() : -1;
    }

    /**
     * The name is sent as both title and full_name. Phone, email and site are sent only outside
     * organization modes, and is_company is always "0". A closed community sends
     * closed_community=1 with no free_access; an open one sends 0 plus free_access as 1 or 0.
     */
    public HashMap<String, String> buildRequestParams(){
        HashMap<String, String> requestParams = new HashMap<>();
        putIfNotNull(requestParams, "title", readText(nameEditText));
        putIfNotNull(requestParams, "full_name", readText(nameEditText));
        putIfNotNull(requestParams, "description", readText(descriptionEditText));
        if (!AppSettings.isInnerOrganization() && !AppSettings.isOrganization()) { //телефон, почта, сайт
            putIfNotNull(requestParams, "phones", readText(phoneEditText));
            putIfNotNull(requestParams, "emails", readText(emailEditText));
            putIfNotNull(requestParams, "website", readText(siteEditText));
        }

        putIfNotNull(requestParams, "is_company", "0");

        int parenti = getParentId();
        if (parenti >= 0)
            putIfNotNull(requestParams, "parent_id", String.valueOf(parenti));

        if (isClosedParticipants())
            putIfNotNull(requestParams, "closed_community", "1");
        else {
            putIfNotNull(requestParams, "closed_community", "0");
            putIfNotNull(requestParams, "free_access", isFreeAccess()?"1":"0");
        }
        return requestParams;
    }

    /**
     * Creates the output file through CameraUtils with the camera request code, turns it into a
     * URI, and starts the capture intent with that URI as EXTRA_OUTPUT. The result is handled in
     * onActivityResult.
     */
    private void openCamera() {
        Logger.debug(LOG_NAME, "before openCamera");

        //файл для фото
        File imageFile = CameraUtils.createImageFile(REQUEST_GET_IMAGE_FROM_CAMERA);
        if (imageFile == null) {
            Logger.error(LOG_NAME, "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }
        Uri cameraOutUri = CameraUtils.getUriForFile(imageFile);

        if (cameraOutUri != null) {
            //интент для камеры
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            boolean hasCamAdress = true;
            // Below Android R the capture intent is checked for a handling activity first; from R
            // on it is started without that check.
            if (!SystemUtils.isSdkAtLeast(Build.VERSION_CODES.R))
                hasCamAdress = captureIntent.resolveActivity(getPackageManager()) != null;

            try {
                if (hasCamAdress) {
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutUri); //выходной файл, куда будет сделана фотография
                    startActivityForResultSafely(this, captureIntent, REQUEST_GET_IMAGE_FROM_CAMERA, "cbca:openCamera");
                } else {
                    Logger.error(LOG_NAME, "! openCamera failed !");
                    Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) { }
        } else {
            Logger.error(LOG_NAME, "! openCamera failed - no uri for file!");
            Toast.makeText(this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers a chooser built on ACTION_GET_CONTENT for images, with an ACTION_PICK intent on the
     * external images store added as an extra initial choice; the result comes back as
     * REQUEST_GET_IMAGE_FROM_FILE.
     */
    private void openGallery() {
        Logger.debug(LOG_NAME, "before openGallery");
        Intent getIntent  = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        //альтернативный вариант интента для галереи
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent chooserIntent = Intent.createChooser(getIntent, "Выбрать изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });
        startActivityForResultSafely(this, chooserIntent, REQUEST_GET_IMAGE_FROM_FILE, "cbca:openGallery");
    }

    /**
     * Computed once as 0.85 of the base text size; for example a base size of 16 gives 13.6.
     */
    public float getSpinnerTextSize() {
        if (spinnerTextSize < 0)
            spinnerTextSize = ScreenUtils.getBaseTextSize() * 0.85f;
        return spinnerTextSize;
    }

    /**
     * The color must be set after applyTextSize, because that call resets the text color to black.
     */
    public void styleTextView(TextView textView, float szie, String color) {
        applyTextSize(textView, szie);
        textView.setTextColor(Color.parseColor(color));
    }

    /**
     * Also sets the text to black, so any caller that wants another color has to set it
     * afterwards.
     */
    public void applyTextSize(TextView textView, float textSize) {
        if (textView == null)
            return;
        ViewUtils.setTextSize(textView, this, textSize);
        textView.setTextColor(Color.parseColor("#000000"));

    }

    /**
     * Styles the done screen: captions get the base size, and the three buttons get white text
     * with fixed labels. The end button also gets a green rounded background.
     */
    public void applyTextStyles()  {
        if (doneUrlText != null)
            applyTextSize(doneUrlText, baseSize);
        if (doneChangeNameCaption != null)
            applyTextSize(doneChangeNameCaption, baseSize);
        if (doneInviteCaption != null) {
            applyTextSize(doneInviteCaption, baseSize);
            doneInviteCaption.setText("Пригласите в сообщество и канал первых участников:");
        }

        if (doneNameChangeButton != null) {
            ViewUtils.setTextSize(doneNameChangeButton, this, baseSize);
            doneNameChangeButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneNameChangeButton.setText("Выбрать");
            doneNameChangeButton.setAllCaps(false);
        }

        if (doneInviteButton != null) {
            ViewUtils.setTextSize(doneInviteButton, this, baseSize);
            doneInviteButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneInviteButton.setText("Пригласить");
            doneInviteButton.setAllCaps(false);
        }

        if (doneEndButton != null) {
            ViewUtils.setTextSize(doneEndButton, this, baseSize);
            styleButton(doneEndButton, "#00B300", false, false);
            doneEndButton.setText("Завершить создание сообщества");
        }
    }


    /**
     * Copies the layout's background through its constant state and mutates the copy, so the
     * recolor does not reach other views that share the drawable. It then applies the primary
     * color and 11.5dp vertical padding. Any exception, such as a missing background or one that
     * is not a GradientDrawable, leaves the layout unchanged.
     */
    public void styleTypeLayout(LinearLayout layout) {
        if (layout == null)
            return;
        try {
            Drawable layoutDbl = layout.getBackground().getConstantState().newDrawable().mutate();
            int greenColor = ResourceUtils.getColor(this, R.color.colorPrimary);
            ((GradientDrawable) layoutDbl).setColor(greenColor);
            BackgroundUtils.setBackground(layout, layoutDbl);

            int paddings = ViewUtils.dpToPx(11.5f, this);
            layout.setPadding(layout.getPaddingLeft(), paddings, layout.getPaddingRight(), paddings);

        } catch (Exception e) { }
    }

    /**
     * few picks the less rounded drawable and sets -30 px vertical padding. The drawable is
     * applied first, then replaced by a mutated copy recolored to hexColor, so the shared resource
     * stays unchanged. setLayoutParams gives the button wrap-content size with weight 1.
     */
    public void styleButton(Button button, String hexColor, boolean setLayoutParams, boolean few) {
        if (button == null || hexColor == null)
            return;

        ViewUtils.applyFont(button, this);
        ViewUtils.setTextSize(button, textSize);
        Drawable drawable;
        button.setAllCaps(false);

        drawable = ResourceUtils.getDrawable(this, few ? R.drawable.create_talvovan_community_btn_rounded : R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawable != null) {
            BackgroundUtils.setBackground(button, drawable);
            Drawable drawer = button.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) drawer).setColor(Color.parseColor(hexColor));
            BackgroundUtils.setBackground(button, drawer);
        }
        if (few) {
            int buttonPadding = -30;
            button.setPadding(0, buttonPadding, 0, buttonPadding);
        }
        button.setGravity(Gravity.CENTER);
        if (setLayoutParams) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1f;
            button.setLayoutParams(params);
        }
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setIncludeFontPadding(false);
    }

    /**
     * Same recoloring as styleButton, always with the more rounded drawable, 10dp vertical padding
     * and weight 1 in a LinearLayout; applyTextSize runs first, so the white color set last is
     * what remains.
     */
    public void styleActionButton(TextView button, String hexColor) {
        if (button == null || hexColor == null)
            return;
        applyTextSize(button, textSize);

        Drawable drawable;
        drawable = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawable != null) {
            BackgroundUtils.setBackground(button, drawable);
            Drawable drawer = button.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) drawer).setColor(Color.parseColor(hexColor));
            BackgroundUtils.setBackground(button, drawer);
        }
        button.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1f;
        int buttonPadding = ViewUtils.dpToPx(10, this);
        button.setPadding(0, buttonPadding, 0, buttonPadding);
        button.setLayoutParams(params);
        button.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Shows or hides the phone, email and site rows together.
     */
    public void setParticipantsVisibility(boolean visible) {
        if (phoneLayout != null)
            phoneLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (emailLayout != null)
            emailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (siteLayout != null)
            siteLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Step 1 shows the form, step 2 the done screen, and any other value the type choice. Steps 1
     * and the default fall through to hide the done pane; step 2 returns early so its pane stays
     * visible.
     */
    public void switchStep(int step, int toStepSubtype) {
        switch (step) {
            case 1:
                resetForm();
                // In inner-organization mode the parent row is hidden, the organization note shown
                // and contact rows hidden; otherwise the parent list is loaded to match the tapped
                // type.
                if (AppSettings.isInnerOrganization()) {
                    if (parentLayout != null)
                        parentLayout.setVisibility(View.GONE);

                    if (innerOrgLayout != null)
                        innerOrgLayout.setVisibility(View.VISIBLE);
                    setParticipantsVisibility(false);
                } else {
                    if (innerOrgLayout != null)
                        innerOrgLayout.setVisibility(View.GONE);
                    setParticipantsVisibility(true);

                    if (toStepSubtype == typeIndexForId(R.id.talvovanCreateCommnunityInOrgTypeText))
                        loadParentCommunities(true);
                    else if (toStepSubtype == typeIndexForId(R.id.talvovanCreateCommnunityInCommunityTypeText))
                        loadParentCommunities(false);
                }
                // Entering the form forgets any earlier result, so the done screen needs a fresh
                // creation.
                currentCommunityId   = -1;
                currentCommunityName = null;

                chooseTypeScrollView.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                break;

            case 2:
                //готово
                if (currentCommunityId < 0 || currentCommunityName == null || currentCommunityName.length() <= 0)
                    return;

                chooseTypeScrollView.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                showCreatedCommunity(currentCommunityName);
                doneScrollView.setVisibility(View.VISIBLE);
                return;

            default:
                //шаг 0
                currentCommunityId   = -1;
                currentCommunityName = null;
                chooseTypeScrollView.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
        }
        doneScrollView.setVisibility(View.GONE);
    }

    /**
     * Measures the view unconstrained and returns its measured width; a null view gives 0.
     */
    public int measureWidth(TextView textView) {
        if (textView == null)
            return 0;
        textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return textView.getMeasuredWidth();
    }

    /**
     * Label widths depend on the screen width, so they are recomputed when the configuration
     * changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeLabels();
    }


    //сообщества, организации, пользователи
    public static HashMap<String, String> parseResponse3(String serverResponseMessage) {
        HashMap<String, String> map = new HashMap<>();
        try {
            //JSON-ответ
            JSONObject dataObject = new JSONObject(serverResponseMessage);

            //ошибки
            JSONObject dataJSONItem;
            String errorInResponse = "";
            Object errorObject     = JsonUtils.opt(dataObject, "error", null);
            if (errorObject == null)    //может быть в error или в errors
                errorObject = JsonUtils.opt(dataObject, "errors", null);

            if (errorObject != null) {
                if (errorObject instanceof String)
                    errorInResponse = StringUtils.orDefault((String) errorObject, "");
                else if (errorObject instanceof JSONArray) {
                    if (((JSONArray) errorObject).length() > 0)
                        errorInResponse = ((JSONArray) errorObject).toString();
                } else if (errorObject instanceof JSONObject)
                    errorInResponse = ((JSONObject) errorObject).toString();
            }

            map.put("error", errorInResponse);
            dataJSONItem = JsonUtils.getObject(dataObject, "company", null);
            if (dataJSONItem != null) {
                map.put("id", JsonUtils.getString(dataJSONItem, "id", ""));
                map.put("minitel", JsonUtils.getString(dataJSONItem, "minitel", ""));
                map.put("photo_id", JsonUtils.getString(dataJSONItem, "photo_id", ""));
            } else {
                map.put("id", "");
                map.put("minitel", "");
                map.put("photo_id", "");
            }
        } catch (Exception e) {
            Logger.error(LOG_NAME, "error parseResponse()=" + serverResponseMessage, e);
        }
        return map;
    }



    /**
     * Finds and styles every view, wires click listeners, hides all three panes, sizes the labels
     * and styles the done screen, then opens the first step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_talvovan_community);

        // All sizes in this screen derive from this base size.
        baseSize = ScreenUtils.getBaseTextSize();
        textSize = 1.0f * baseSize;

        chooseTypeScrollView = (ScrollView) findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);
        scrollView = (ScrollView) findViewById(R.id.talvovanCreateCommunityScrollView);
        scrollView.setScrollbarFadingEnabled(false);

        doneScrollView = (ScrollView) findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        doneScrollView.setScrollbarFadingEnabled(false);

        ViewUtils.prepareView(doneUrlText = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneUrlText));
        ViewUtils.prepareView(doneChangeNameCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption));
        ViewUtils.prepareView(doneInviteCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption));
        ViewUtils.prepareView(doneNameChangeButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange));
        ViewUtils.prepareView(doneInviteButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite));
        ViewUtils.prepareView(doneEndButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd));

        doneNameChangeButton.setOnClickListener(this);
        doneInviteButton.setOnClickListener(this);
        doneEndButton.setOnClickListener(this);

        // All panes start hidden; the switchStep call at the end of onCreate shows the right one.
        chooseTypeScrollView.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        doneScrollView.setVisibility(View.GONE);

        //выбор типа сообщества
        inOrgTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInOrgType);
        communityTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        newTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityNewType);
        styleTypeLayout(inOrgTypeLayout);
        styleTypeLayout(communityTypeLayout);
        styleTypeLayout(newTypeLayout);

        ViewUtils.prepareView(inOrgTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInOrgTypeText));
        ViewUtils.prepareView(communityTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText));
        ViewUtils.prepareView(newTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityNewTypeText));
        inOrgTypeText.setOnClickListener(this);
        communityTypeText.setOnClickListener(this);
        newTypeText.setOnClickListener(this);

        //родительский канал
        parentLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityParentLayout);
        parentLayout.setVisibility(View.GONE);

        //инфо по внутреннему каналу
        innerOrgLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        innerOrgLayout.setVisibility(View.GONE);

        //телефон, почта и сайт
        phoneLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        emailLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityEmailLayout);
        siteLayout  = (LinearLayout) findViewById(R.id.talvovanCreateCommunitSitelLayout);

        parentSpinner = (Spinner) findViewById(R.id.talvovanCreateCommunityParentSpinner);

        ViewUtils.prepareView(parentTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParentTextView));
        ViewUtils.prepareView(innerOrgTitleTextView = (TextView) findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView));
        ViewUtils.prepareView(nameTextView = (TextView) findViewById(R.id.talvovanCreateCommunityNameTextView));
        ViewUtils.prepareView(descriptionTextView = (TextView) findViewById(R.id.talvovanCreateCommunityDescriptionTextView));
        ViewUtils.prepareView(phoneTextView = (TextView) findViewById(R.id.talvovanCreateCommunityPhoneTextView));
        ViewUtils.prepareView(emailTextView = (TextView) findViewById(R.id.talvovanCreateCommunityEmailTextView));
        ViewUtils.prepareView(siteTextView = (TextView) findViewById(R.id.talvovanCreateCommunitSiteTextView));
                      logoTextView        = (TextView) findViewById(R.id.talvovanCreateCommunityLogoTextView);


        participantsTextView      = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        participantsEmptyTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);


        // Labels get the form text size, the three type choices white text at the base size, and
        // the parent and name labels green; their colors are set after applyTextSize, which sets
        // black.
        innerOrgTitleTextView.setText(StringUtils.getString(this, R.string.create_community_inner_org_description));

        labelViews.add(parentTextView);
        labelViews.add(nameTextView);
        labelViews.add(descriptionTextView);
        labelViews.add(phoneTextView);
        labelViews.add(emailTextView);
        labelViews.add(siteTextView);
        labelViews.add(logoTextView);
        labelViews.add(participantsTextView);
        labelViews.add(participantsEmptyTextView);
        for (int labeli = 0; labeli < labelViews.size(); labeli++)
            applyTextSize(labelViews.get(labeli), textSize);
        applyTextSize(innerOrgTitleTextView, textSize);

        styleTextView(inOrgTypeText, baseSize, "#FFFFFF");
        styleTextView(communityTypeText, baseSize, "#FFFFFF");
        styleTextView(newTypeText, baseSize, "#FFFFFF");

        parentTextView.setTextColor(Color.parseColor("#20A648"));
        nameTextView.setTextColor(Color.parseColor("#20A648"));


        nameEditText        = (EditText) findViewById(R.id.talvovanCreateCommunityNameEditText);
        descriptionEditText = (EditText) findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        phoneEditText       = (EditText) findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        emailEditText       = (EditText) findViewById(R.id.talvovanCreateCommunityEmailEditText);
        siteEditText        = (EditText) findViewById(R.id.talvovanCreateCommunitSiteEditText);

        ViewUtils.setTextSize(nameEditText, this, textSize);
        ViewUtils.setTextSize(descriptionEditText, this, textSize);
        ViewUtils.setTextSize(phoneEditText, this, textSize);
        ViewUtils.setTextSize(emailEditText, this, textSize);
        ViewUtils.setTextSize(siteEditText, this, textSize);


        logoLoadText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        logoLoadText.setOnClickListener(this);
        applyTextSize(logoLoadText, textSize);
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));


        okText = (TextView) findViewById(R.id.talvovanCreateCommunityOkText);
        cancelText = (TextView) findViewById(R.id.talvovanCreateCommunityCancelText);
        styleActionButton(okText, "#00B300");
        styleActionButton(cancelText, "#BFBFBF");

        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        logoPreviewLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        logoPreviewImage  = (ImageView) findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        logoPreviewDeleteText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        logoPreviewLayout.setVisibility(View.GONE);
        logoPreviewDeleteText.setOnClickListener(this);
        applyTextSize(logoPreviewDeleteText, textSize);

        //закрытый - открытый
        closedCheckBox = (CheckBox) findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // The captions for the closed checkbox and the free option change in organization modes.
        closedCheckBox.setText(StringUtils.getString(this, (AppSettings.isInnerOrganization() || AppSettings.isOrganization()) ? R.string.create_community_inner_org_participants_caption : R.string.create_community_participants_caption));

        freeRadioButton = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        freeRadioButton.setText(StringUtils.getString(this, (AppSettings.isInnerOrganization() || AppSettings.isOrganization()) ? R.string.create_community_inner_org_participants_free_caption : R.string.create_community_participants_free_caption));

        confirmationRadioButton = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);

        participantsRadioGroup = (RadioGroup) findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);
        closedCheckBox.setChecked(false);
        participantsRadioGroup.setEnabled(true);

        ViewUtils.applyFont(closedCheckBox, this);
        ViewUtils.setTextSize(closedCheckBox, textSize);

        ViewUtils.applyFont(freeRadioButton, this);
        ViewUtils.setTextSize(freeRadioButton, textSize);

        ViewUtils.applyFont(confirmationRadioButton, this);
        ViewUtils.setTextSize(confirmationRadioButton, textSize);

        // Checking "closed" disables the radio buttons and forces the confirmation option;
        // unchecking enables them again and keeps the current choice.
        closedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRadioGroupEnabled(!isChecked);
                if (isChecked && confirmationRadioButton != null)
                    confirmationRadioButton.setChecked(true);
            }
        });

        resizeLabels();
        applyTextStyles();

        // Inner-organization mode has no type choice and goes straight to the form.
        if (AppSettings.isInnerOrganization())
            switchStep(1, OPERATION_TYPE_INORG_COMMUNITY);
        else
            switchStep(0, -1);
    }


    /**
     * A gallery result gives 1, a camera result 2, and a cancelled or unrelated result -1.
     */
    public int requestCodeToType(int requestCode, int resultCode) {
        if (resultCode != RESULT_OK)
            return -1;

        if (requestCode == REQUEST_GET_IMAGE_FROM_FILE)
            return 1;
        else if (requestCode == REQUEST_GET_IMAGE_FROM_CAMERA)
            return 2;
        return -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 20 the permission is checked again instead of reading grantResults;
        // other codes go to the base class.
        if (requestCode == 20 && SystemUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                openGallery();
            else
                Toast.makeText(this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A rename result only redraws the done screen, and only when it carries a non-empty name.
        if (requestCode == REQUEST_CHANGE_COMMUNITY_NAME) {
            if (data != null && resultCode == RESULT_OK) {
                String newURL = BundleUtils.getStringExtra(data, "new_community_name", "");
                if (newURL.length() > 0)
                    showCreatedCommunity(newURL);
            }
            return;
        }

        int attachmentsOperation = requestCodeToType(requestCode, resultCode);
        // 0 or less means nothing was picked or the result belongs to another request.
        if (attachmentsOperation <= 0)
            return;  //файл не выбран

        HashMap<Object, String> resultMap    = new HashMap<>();
        // The flag tells collectImages whether the result came from the camera.
        int                     pickResult   = AttachmentPicker.collectImages(this, resultMap, data, attachmentsOperation == 2, REQUEST_GET_IMAGE_FROM_CAMERA);
        if (pickResult < 0) {
            Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
            return;
        }

        // The first key of the result map is taken as the image URI and its value as the file
        // path; both must be non-null to continue.
        Uri     loadingUri          = (Uri) resultMap.keySet().iterator().next();
        String  loadingFilePath     = resultMap.get(loadingUri);

        if (loadingUri == null || loadingFilePath == null)
            return;

        try {
            // The preview is decoded and, when its longer side exceeds the longer display side,
            // scaled down with the aspect ratio kept. For a 4000x3000 image on a 1080x2340 display
            // the limit is 2340, so the landscape branch gives 2340 by 3000*2340/4000 = 1755, with
            // integer division.
            Bitmap bitmap3          = BitmapFactory.decodeStream(getContentResolver().openInputStream(loadingUri));
            int scaleLimit = Math.max(DisplayUtils.getActivityDisplaySize(this).y, DisplayUtils.getActivityDisplaySize(this).x);

            if (Math.max(bitmap3.getHeight(), bitmap3.getWidth()) > scaleLimit) {   //сам масштабирую, чтобы не зависеть от внутренней логики
                int requiredWidth  = 0,
                    requiredHeight = 0,
                    isAlbum        = bitmap3.getWidth() > bitmap3.getHeight() ? 1 : -1;

                if (isAlbum > 0) {
                    requiredWidth  = scaleLimit;
                    requiredHeight = bitmap3.getHeight() * scaleLimit / bitmap3.getWidth();
                }
                else {
                    requiredHeight = scaleLimit;
                    requiredWidth  = bitmap3.getWidth() * scaleLimit / bitmap3.getHeight();
                }

                 bitmap3 = Bitmap.createScaledBitmap(bitmap3, requiredWidth, requiredHeight, true);
            }


            // Only a decoded bitmap updates logoPath and logoUri. The preview is for display only;
            // the upload re-reads logoUri and scales it separately in the task.
            if (bitmap3 != null) {
                BitmapDrawable drawable3 = new BitmapDrawable(getResources(), bitmap3);
                logoPath = loadingFilePath;
                logoUri  = loadingUri;

                if (logoLoadText != null)
                    logoLoadText.setVisibility(View.GONE);

                if (logoPreviewLayout != null) {
                    if (logoPreviewImage != null)
                        logoPreviewImage.setImageDrawable(drawable3);
                    logoPreviewLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Back from the form returns to the type choice, except in inner-organization mode, which has
     * no such screen; otherwise normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (scrollView.getVisibility() == View.VISIBLE && !AppSettings.isInnerOrganization()) {
            //вернуться на первый шаг
            switchStep(0, -1);
        } else
            super.onBackPressed();
    }

}
