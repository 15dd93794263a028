/*
 * Turns the forgot-password reply into a ServiceResponse that marks failure and keeps the server's
 * errors when the status is "error".
 */
package com.renvarix.encuentra24.api.password;

import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import org.json.JSONObject;

public class ForgotPasswordParser extends ResponseParser{

    @Override
    public Object parse(String data) {
        return parseForgotPassword(data);
    }

    public ServiceResponse parseForgotPassword(String data) {
        ServiceResponse userResult = new ServiceResponse();
        // A null body returns the new response without touching success.
        if(data!=null) {
            try {
                // Success is set before parsing, so any JSON object whose status is not "error",
                // such as {"status":"ok"}, counts as success.
                userResult.setSuccess(true);
                JSONObject res = new JSONObject(data);
                String status = res.optString("status");
                if ("error".equals(status)) {
                    userResult.setSuccess(false);
                    final Object errors = res.opt("errors");
                    userResult.setErrors(errors);
                }
            } catch (Exception e) {
                // A body that is not a JSON object, plain text for example, ends here as a
                // failure.
                e.printStackTrace();
                userResult.setSuccess(false);
            }
        }
        return userResult;
    }
}
