/*
 * Holds a registration check answer: the boolean result, the email and mobile read from the reply,
 * and a text field that setText and setRawText both write.
 */
package com.renvarix.encuentra24.api.registercheck;

import com.renvarix.encuentra24.net.client.ServiceResponse;

public class RegisterCheckResult extends ServiceResponse {
    private boolean result;
    private String email;
    private String text;
    private String mobile;

    public RegisterCheckResult() {

    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * The server's text is HTML, so it is kept as sent (setRawText).
     */
    public boolean isTextPlain() {
        return false;
    }

    /**
     * Stores the text unchanged in the same field as setText; the parser picks between the two
     * through isTextPlain.
     */
    public void setRawText(String text) {
        this.text = text;
    }
}
