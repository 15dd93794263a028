package com.renvarix.encuentra24.chat.api;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class PutChatMessageRequest extends ApiRequest {
    /**
     * PUT of a message into an existing chat room; the message types are those of
     * PostChatMessageRequest. jwt identifies the sender.
     */
    public PutChatMessageRequest(String roomId, int msgType, String message, String jwt) {
        this.setServiceName("PUT_CHAT_MESSAGE");
        this.setMethod("PUT");
        this.addParam("roomid", roomId);
        this.addParam("msgtype", msgType);
        this.addParam("message", message);
        this.addParam("jwt", jwt);
        this.setUrl("https://www.classifieds.example/api.php/v1/chat/message");
    }
}
