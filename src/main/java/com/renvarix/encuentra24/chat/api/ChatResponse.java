package com.renvarix.encuentra24.chat.api;

import com.renvarix.encuentra24.net.client.ServiceResponse;

public class ChatResponse extends ServiceResponse {

    /**
     * The "status" of the answer; null when the body was not a JSON object.
     */
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
