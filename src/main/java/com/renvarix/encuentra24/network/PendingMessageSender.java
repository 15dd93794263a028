/*
 * Drains the application-wide queue of pending chat messages one at a time. It sends the head
 * message and calls itself again from the response callback, so each send starts only after the
 * previous one has been answered. A missing or expired stored token first goes through
 * syncProfile, which fetches a JWT, saves it and restarts the drain. A message leaves the queue on
 * success or when the response status is "error". Other failures keep it at the head and retry
 * after Encuentra24Application.retryDelay, but only while ForegroundTracker reports the app in the
 * foreground.
 */
package com.renvarix.encuentra24.network;

import android.content.Context;

import com.zenmeren.commons.errors.ServiceError;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.ForegroundTracker;
import com.renvarix.encuentra24.firebase.AuthManager;
import com.renvarix.encuentra24.model.ChatPendingMessage;
import com.renvarix.encuentra24.chat.api.ChatResponse;
import com.renvarix.encuentra24.chat.api.ChatResponseParser;
import com.renvarix.encuentra24.chat.api.PostChatMessageRequest;
import com.renvarix.encuentra24.chat.api.PutChatMessageRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.api.jwt.JwtParser;
import com.renvarix.encuentra24.api.jwt.JwtRequest;
import com.renvarix.encuentra24.api.jwt.JwtResult;

public class PendingMessageSender {

    /**
     * Returns as soon as the asynchronous call is started, so the queue is drained across
     * callbacks rather than within this frame. With a valid token and an empty queue it does
     * nothing.
     */
    public static void sendPendingMessages(final Context context){
        final AuthManager authManager = new AuthManager(context);
        // The token is checked before any request is built, so no message goes out with a stale
        // token. The refresh path calls back into this method once a new token is saved.
        if( authManager.isTokenExpired() || authManager.getStoredToken() == null) {
            syncProfile(authManager, context);
        } else {
            if ((Encuentra24Application.pendingMessages.size() > 0)) {

                // Only the head is read here. It is removed solely in the callbacks, so a message
                // stays queued until the server has answered for it.
                ChatPendingMessage mMessage = Encuentra24Application.pendingMessages.getFirst();
                // A room id selects the PutChatMessageRequest path for an existing room. Without
                // one, the message is posted against its ad id instead.
                if (mMessage.getRoomId() != null) {
                    PutChatMessageRequest request = new PutChatMessageRequest(mMessage.getRoomId(), mMessage.getMsgType(), mMessage.getMessage(), authManager.getStoredToken());

                    new CachedCallService<>(new ChatResponseParser()).executeAsync(request, new CallListener() {
                        @Override
                        public void onCallObtained(String method, ServiceResponse result) {
                            if (result.isSuccess()) {
                                Encuentra24Application.pendingMessages.remove(mMessage);
                                PendingMessageSender.sendPendingMessages(context);
                            } else {
                                // retry after a delay unless the server rejected the message
                                if (!"error".equals( ((ChatResponse) result).getStatus() )) {
                                    try {
                                        // The sleep blocks the callback's thread for retryDelay
                                        // before the same head message is tried again.
                                        Thread.sleep(Encuentra24Application.retryDelay);
                                    } catch (InterruptedException e) {
                                        // Restores the interrupt flag so code further up the stack
                                        // can still see it. The foreground check below still runs.
                                        Thread.currentThread().interrupt();
                                    }

                                    // In the background the drain stops with the message still
                                    // queued, until something calls sendPendingMessages again.
                                    if( ForegroundTracker.isInForeground())
                                        PendingMessageSender.sendPendingMessages(context);
                                } else {
                                    // A refused message is dropped so it cannot hold up the rest
                                    // of the queue indefinitely.
                                    Encuentra24Application.pendingMessages.remove(mMessage);
                                    PendingMessageSender.sendPendingMessages(context);
                                }
                            }
                        }

                        // Errors here neither remove nor retry, so the drain ends with the message
                        // still at the head.
                        @Override
                        public void onError(ServiceError error) {

                        }

                    });

                } else {

                    // Same success, retry and drop rules as the room path; only the request type
                    // and the ad id key differ.
                    PostChatMessageRequest req = new PostChatMessageRequest(mMessage.getAdId(), mMessage.getMsgType(), mMessage.getMessage(), authManager.getStoredToken());

                    new CachedCallService<>(new ChatResponseParser()).executeAsync(req, new CallListener() {
                        @Override
                        public void onCallObtained(String method, ServiceResponse result) {
                            if (result.isSuccess()) {
                                Encuentra24Application.pendingMessages.remove(mMessage);
                                PendingMessageSender.sendPendingMessages(context);
                            } else {
                                // retry after a delay unless the server rejected the message
                                if (!"error".equals( ((ChatResponse) result).getStatus() )) {
                                    try {
                                        Thread.sleep(Encuentra24Application.retryDelay);
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                    }

                                    if( ForegroundTracker.isInForeground())
                                        PendingMessageSender.sendPendingMessages(context);
                                } else {
                                    Encuentra24Application.pendingMessages.remove(mMessage);
                                    PendingMessageSender.sendPendingMessages(context);
                                }
                            }
                        }

                        @Override
                        public void onError(ServiceError error) {

                        }

                    });
                }
            }
        }
    }

    /**
     * Requests a new JWT, stores it through authManager on success, and restarts the drain. A
     * failed refresh is not retried, so queued messages wait for the next call.
     */
    private static void syncProfile(final AuthManager authManager, final Context context) {

        final JwtRequest request = new JwtRequest();

        new CachedCallService<>(new JwtParser()).executeAsync(request, new CallListener() {
            @Override
            public void onCallObtained(String method, ServiceResponse result) {
                if (result.isSuccess()) {
                    authManager.saveToken(((JwtResult)result).getToken());
                    sendPendingMessages( context);
                }
            }

            @Override
            public void onError(ServiceError error) {}
        });
    }
}
