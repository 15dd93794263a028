/*
 * A wrapper over a Google Status that exposes only its integer status code.
 */
package org.norvevik.g.common.api;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public class Status extends XObject {
    public Status(XBox xBox) {
        super(xBox);
    }

    public final int getStatusCode() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.common.api.Status) this.getGInstance()).getStatusCode()");
        // The code is read from the Google status on every call; nothing is cached.
        return ((com.google.android.gms.common.api.Status) getGInstance()).getStatusCode();
    }
}
