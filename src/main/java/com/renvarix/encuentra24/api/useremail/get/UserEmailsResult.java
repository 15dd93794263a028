/*
 * Holds the parsed UserEmail list and the server's maximum email count; getLimit returns what
 * setMaxCount stored.
 */
package com.renvarix.encuentra24.api.useremail.get;

import com.renvarix.encuentra24.model.UserEmail;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class UserEmailsResult extends ServiceResponse {

    private final List<UserEmail> emails;
    /**
     * Stays 0 until setMaxCount is called, as when parsing fails before maxcount is read.
     */
    private int maxCount;

    public UserEmailsResult() {
        emails = new ArrayList<>();
    }

    public List<UserEmail> getEmails() {
        return emails;
    }

    public int getLimit() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }


    public void addEmail(UserEmail email) {
        emails.add(email);
    }
}
