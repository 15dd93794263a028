/*
 * Builds the DELETE request that removes a chat room from one user's chats, sending the user id
 * and room id as named parameters.
 */
package com.renvarix.encuentra24.chat.api;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class DeleteChatMessageRequest extends ApiRequest {
    /**
     * DELETE of a chat room from the given user's chats.
     */
    public DeleteChatMessageRequest(String userId, String roomId) {
        this.setServiceName("DELETE_CHAT_MESSAGE");
        this.setMethod("DELETE");
        this.addParam("userid", userId);
        this.addParam("roomid", roomId);
        this.setUrl("https://www.classifieds.example/api.php/v1/chat/message");
    }
}
