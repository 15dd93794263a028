/*
 * Wraps the default Firebase Instance ID object. getInstance3 returns a new wrapper around it, and
 * getToken2 forwards to its getToken, returning the token string as Firebase gives it.
 */
package org.norvevik.instanceid;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public class InstanceId extends XObject {
    public InstanceId(XBox xBox) {
        super(xBox);
    }

    public static InstanceId getInstance3(Context context) {
        XmsLog.log("XMSRouter", "((com.google.firebase.iid.FirebaseInstanceId) this.getGInstance()).getInstance()");
        FirebaseInstanceId id = FirebaseInstanceId.getInstance();
        // A null Firebase instance yields null instead of a wrapper.
        InstanceId ret = id == null ? null : new InstanceId(new XBox(id));
        return ret;
    }

    public String getToken2() {
        XmsLog.log("XMSRouter", "((com.google.firebase.iid.FirebaseInstanceId) this.getGInstance()).getToken()");
        return ((FirebaseInstanceId)getGInstance()).getToken();
    }
}
