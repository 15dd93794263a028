/*
 * Holds the result of a device login call: the status string the server returned and, only when
 * that status is "true", the user id, on top of the shared ServiceResponse state.
 */
package com.renvarix.encuentra24.net.api.devicelogin;

import com.renvarix.encuentra24.net.client.ServiceResponse;

public class LoginResponse extends ServiceResponse {
    private String status;
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
