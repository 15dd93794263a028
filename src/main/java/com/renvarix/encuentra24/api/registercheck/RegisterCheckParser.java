/*
 * Maps a registration check reply onto a RegisterCheckResult: an error status copies the errors,
 * and any other status reads the result flag, email, mobile and text. Success is set only when
 * email or mobile is present and non-null, so a reply with neither leaves success untouched. Any
 * exception, including a body that is not JSON, marks the result failed.
 */
package com.renvarix.encuentra24.api.registercheck;

import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class RegisterCheckParser extends ResponseParser {

    @Override
    public Object parseResponse(String response) {
        return parse(response);
    }

    public RegisterCheckResult parse(String output) {
        RegisterCheckResult result = new RegisterCheckResult();

        try {
            if (output != null) {
                JSONObject jsonObject = new JSONObject(output);

                // Comparing the literal "error" first avoids a null check, and a missing status
                // falls through to the success branch.
                if ("error".equals(jsonObject.optString("status"))) {
                    result.setSuccess(false);
                    result.setErrors(jsonObject.opt("errors"));
                } else {
                    // optBoolean gives false when the result key is missing.
                    result.setResult(jsonObject.optBoolean("result"));
                    if (!jsonObject.isNull("email")) {
                        result.setEmail(jsonObject.optString("email"));
                        result.setSuccess(true);
                    }
                    if (!jsonObject.isNull("mobile")) {
                        result.setMobile(jsonObject.optString("mobile"));
                        result.setSuccess(true);
                    }
                    if (jsonObject.has("text") && !jsonObject.isNull("text")) {
                        // Plain text has its line breaks and tabs stripped
                        if (result.isTextPlain()) {
                            result.setText(jsonObject.optString("text").replace("\n", "").replace("\r", "").replace("\t", ""));
                        } else {
                            // getString cannot throw here, because the key was just checked to be
                            // present and non-null.
                            result.setRawText(jsonObject.getString("text"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.setSuccess(false);
        }

        return result;
    }

}
