package org.norvevik.f.messaging;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XmsLog;

/**
 * The Firebase messaging service, handing each message on wrapped. Subclasses override
 * onMessageReceived(RemoteMessage) and onNewToken(String).
 */
public class ExtensionMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage message) {
        XmsLog.log("XMSRouter", "onMessageReceived(new RemoteMessage(new XBox(message)))");
        onMessageReceived(new RemoteMessage(new XBox(message)));
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
