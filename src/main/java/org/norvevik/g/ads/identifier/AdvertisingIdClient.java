/*
 * Forwards advertising ID lookups to the Google Play services client and wraps the answer in Info,
 * whose getters cast the held object back and delegate to it. Each forwarded call is first logged
 * under the XMSRouter tag. Google's checked Play services exceptions are rethrown as this
 * package's same-named types, built from the original, while IOException passes through unchanged.
 */
package org.norvevik.g.ads.identifier;

import android.content.Context;

import org.norvevik.g.common.GooglePlayServicesNotAvailableException;
import org.norvevik.g.common.GooglePlayServicesRepairableException;
import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

import java.io.IOException;

public class AdvertisingIdClient {

    /**
     * Blocks while the Google client looks the ID up, so it must not run on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context param0)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        XmsLog.log("XMSRouter", "com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(param0)");
        try {
            com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info =
                    com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(param0);
            // A null answer stays null instead of being wrapped.
            return info == null ? null : new Info(new XBox(info));
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
            throw new GooglePlayServicesNotAvailableException(e);
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
            throw new GooglePlayServicesRepairableException(e);
        }
    }

    public static final class Info extends XObject {
        public Info(XBox xBox) {
            super(xBox);
        }

        public final String getId() {
            XmsLog.log("XMSRouter", "((com.google.android.gms.ads.identifier.AdvertisingIdClient.Info) this.getGInstance()).getId()");
            return ((com.google.android.gms.ads.identifier.AdvertisingIdClient.Info) getGInstance()).getId();
        }

        public final boolean isLimitAdTrackingEnabled() {
            XmsLog.log("XMSRouter", "((com.google.android.gms.ads.identifier.AdvertisingIdClient.Info) this.getGInstance()).isLimitAdTrackingEnabled()");
            // Reports the user's choice to limit ad tracking, read from the same wrapped Info as
            // getId.
            return ((com.google.android.gms.ads.identifier.AdvertisingIdClient.Info) getGInstance()).isLimitAdTrackingEnabled();
        }
    }
}
