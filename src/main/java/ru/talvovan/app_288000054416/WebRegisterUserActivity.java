/*
 * Supplies the URL handler for a web registration screen. The handler parses the response as JSON
 * and checks for a non-negative error_code, an empty error_text, a data object and a non-empty
 * email, then stores the credentials, sets RESULT_OK and finishes. Any failed check or parse error
 * returns false and leaves the activity open.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;

import app.about.AppUrlController;

import app.text.StringUtils;

import app.badge.JsonUtils;
import app.badge.Logger;

import org.json.JSONObject;

public class WebRegisterUserActivity extends WebAppUrlActivity {
    @Override
    public AppUrlController.ResponseListener createAuthUrlHandler(){
        return new AppUrlController.ResponseListener(){
            @Override
            public boolean handleUrl(String response) {
                try{
                    // {error_code, error_text, data{email, pwd} }
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing error_code defaults to -1 and so fails this check, as does any
                    // negative code.
                    int errorCode = JsonUtils.getInt(jsonObject, "error_code", -1);
                    if(errorCode < 0){
                        Logger.warn("WRUA",String.format("no error_code webReg.response = \"%s\"",StringUtils.orDefault(response,"(null)")));
                        return false;
                    }
                    String errorText = JsonUtils.getString(jsonObject, "error_text","");
                    // Any non-empty error_text rejects the response, even when error_code and data
                    // are valid.
                    if(errorText.length() > 0){
                        Logger.warn("WRUA",String.format("no error_text webReg.response = \"%s\"",StringUtils.orDefault(response,"(null)")));
                        return false;
                    }
                    JSONObject dataObj = JsonUtils.getObject(jsonObject, "data",null);
                    if(dataObj == null){
                        Logger.warn("WRUA",String.format("no data webReg.response = \"%s\"",StringUtils.orDefault(response,"(null)")));
                        return false;
                    }
                    String email = JsonUtils.getString(dataObj, "email","");
                    String password = JsonUtils.getString(dataObj, "pwd","");
                    if(email.length() == 0){
                        Logger.warn("WRUA",String.format("no email webReg.response = \"%s\"",StringUtils.orDefault(response,"(null)")));
                        return false;
                    }
                    // An empty pwd still counts as success: the normalized email is stored with an
                    // empty password, e.g. data with email set and pwd "" gives RESULT_OK and
                    // closes the screen.
                    if(password.length() == 0){
                        BaseActivity.logEvent("webReg.storeEmailAndExit");
                        email = StringUtils.normalize(email);
                        BaseActivity.storeCredentials(true, email, "", 0, "", "");
                        Logger.info("WRUA",String.format("webReg.email_store registration completed! email=%s pwd_length=0",email));
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                        return true;
                    }
                    BaseActivity.logEvent("webReg.storeLoginPasswordAndExit");
                    email = StringUtils.normalize(email);
                    password = StringUtils.normalize(password);
                    // Both values are normalized before storing; the log shows only the password's
                    // length, never its text.
                    BaseActivity.storeCredentials(true, email, password, 0, "", "");
                    Logger.info("WRUA",String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d",email,password.length()));
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;

                }catch(Exception e){
                    // Malformed JSON and other exceptions are logged twice and fall through to
                    // return false, so the screen stays open.
                    Logger.logException(e);
                    Logger.error("WRUA",String.format("!!! except webReg.register_user = \"%s\"",StringUtils.orDefault(response,"(null)")), e);
                }
                return false;
            }
        };
    }

    @Override
    public boolean isCloseable(){
        return true;
    }

    @Override
    public String getDebugInfo() {
        return String.format("WebRegisterUserActivity>%s",super.getDebugInfo());
    }
}
