/*
 * Holds a Firebase RemoteMessage inside an XBox and forwards getData to it, logging the forwarded
 * call under the XMSRouter tag first.
 */
package org.norvevik.f.messaging;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

import java.util.Map;

/**
 * Wraps a Firebase RemoteMessage.
 */
public class RemoteMessage extends XObject {
    public RemoteMessage(XBox xBox) {
        super(xBox);
    }

    public final Map<String, String> getData() {
        XmsLog.log("XMSRouter", "((com.google.firebase.messaging.RemoteMessage) this.getGInstance()).getData()");
        return ((com.google.firebase.messaging.RemoteMessage) getGInstance()).getData();
    }
}
