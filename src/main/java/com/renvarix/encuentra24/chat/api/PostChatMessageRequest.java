package com.renvarix.encuentra24.chat.api;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class PostChatMessageRequest extends ApiRequest {
    /**
     * POST of the first message to an ad's seller, which opens the chat room. msgType: 1 text,
     * 2 image URL, 3 location, 5 video URL. jwt is the chat token of the sender.
     */
    public PostChatMessageRequest(long adId, int msgType, String message, String jwt) {
        this.setServiceName("POST_CHAT_MESSAGE");
        this.setMethod("POST");
        this.addParam("adid", String.valueOf(adId));
        this.addParam("msgtype", msgType);
        this.addParam("message", message);
        this.addParam("jwt", jwt);
        this.setUrl("https://www.classifieds.example/api.php/v1/chat/message");
    }
}
