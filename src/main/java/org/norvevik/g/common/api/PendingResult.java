/*
 * Wraps a Google PendingResult of Status, so callers can receive the final status through this
 * package's ResultCallback.
 */
package org.norvevik.g.common.api;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps a Google pending status, as sign-out gives.
 */
public class PendingResult extends XObject {
    public PendingResult(XBox xBox) {
        super(xBox);
    }

    /**
     * The Google callback is a lambda that boxes each delivered status in a new Status. The
     * unchecked cast assumes the pending result carries a Status, as the one from signOut does.
     */
    public final void setResultCallback(ResultCallback<Status> param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.common.api.PendingResult) this.getGInstance()).setResultCallback(param0)");
        ((com.google.android.gms.common.api.PendingResult<com.google.android.gms.common.api.Status>) getGInstance())
                .setResultCallback(status -> param0.onResult(new Status(new XBox(status))));
    }
}
