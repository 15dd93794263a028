/*
 * Reads the reply to the OLX claim request. A bare email counts as success, and so does a phone
 * number when mobile login is enabled. Any other reply is read as a JSON object, where status
 * "error" fails the result and stores its errors.
 */
package com.renvarix.encuentra24.api.password;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import org.json.JSONObject;

public class OlxForgotPasswordParser extends ResponseParser{

    @Override
    public Object parse(String data) {
        return parseOlxForgotPassword(data);
    }

    public ServiceResponse parseOlxForgotPassword(String data) {
        ServiceResponse userResult = new ServiceResponse();
        if(data!=null) {
            try {
                if(data.startsWith("\"") && data.endsWith("\"")) {
                    data = data.substring(1, data.length() - 1);
                }
                // A plain email (or phone number, when mobile login is on) in the response means success
                if (StringUtils.isValidEmail(data)) {
                    userResult.setSuccess(true);
                } else if(AppPreferences.getInstance().isFeatureMobileLogin() && StringUtils.isValidPhone(data.replace(" ", ""))){
                    userResult.setSuccess(true);
                } else {
                    // If the reply is JSON with a status other than "error", success is left as
                    // the new ServiceResponse had it.
                    JSONObject res = new JSONObject(data);
                    String status = res.optString("status");
                    if ("error".equals(status)) {
                        userResult.setSuccess(false);
                        final Object errors = res.opt("errors");
                        userResult.setErrors(errors);
                    }
                }
            } catch (Exception e) {
                // Text that is neither an email, nor a phone number, nor a JSON object reaches
                // this point and fails.
                e.printStackTrace();
                userResult.setSuccess(false);
            }
        }
        return userResult;
    }
}
