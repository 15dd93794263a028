/*
 * Wraps Firebase Analytics. getInstance builds a new wrapper around the Firebase instance for the
 * Context on each call, and logEvent forwards an event name and Bundle. Param supplies standard
 * parameter keys as plain strings.
 */
package org.norvevik.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public final class Analytics extends XObject {
    public Analytics(XBox xBox) {
        super(xBox);
    }

    public static Analytics getInstance(Context context) {
        XmsLog.log("XMSRouter", "com.google.firebase.analytics.FirebaseAnalytics.getInstance(param0)");
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        // A null Firebase instance yields null instead of a wrapper.
        Analytics ret = instance == null ? null : new Analytics(new XBox(instance));
        return ret;
    }

    public final void logEvent(String param0, Bundle param1) {
        XmsLog.log("XMSRouter",
                "((com.google.firebase.analytics.FirebaseAnalytics) this.getGInstance()).logEvent(param0, param1)");
        ((FirebaseAnalytics)getGInstance()).logEvent(param0, param1);
    }

    public static class Param extends XObject {
        protected Param(){
            super(null);
        }

        public static String getItemCategory() {
            XmsLog.log("XMSRouter", "com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_CATEGORY");
            // These keys are returned as literals, not read from the Firebase class, and are meant
            // as Bundle keys before logEvent. For example, call
            // bundle.putString(Param.getItemName(), name) and then logEvent(event, bundle).
            return "item_category";
        }
        public static String getItemName() {
            XmsLog.log("XMSRouter", "com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_NAME");
            return "item_name";
        }
        public static String getValue() {
            XmsLog.log("XMSRouter", "com.google.firebase.analytics.FirebaseAnalytics.Param.VALUE");
            return "value";
        }
    }
}
