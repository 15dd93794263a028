/*
 * Sends publish statistics in the background together with the device's advertising id. Each
 * launch method builds a new PublishRequest, prepares it for one kind of event and starts an
 * AdvertisingIdTask with it. The task looks up the id off the main thread, then on the main thread
 * sets it on the request and sends it through a CachedCallService whose result is ignored. When no
 * id is found, nothing is sent for that event.
 */
package com.renvarix.encuentra24.tracking;

import android.os.AsyncTask;

import com.zenmeren.commons.errors.ServiceError;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.network.stats.publish.PublishAdapter;
import com.renvarix.encuentra24.network.stats.publish.PublishRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import org.norvevik.g.ads.identifier.AdvertisingIdClient;
import org.norvevik.g.common.GooglePlayServicesNotAvailableException;
import org.norvevik.g.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.List;

public class BackgroundTaskLauncher {

    // Fetches the advertising id in background and then sends the request with it
    public static class AdvertisingIdTask extends AsyncTask {

        /**
         * Each task owns a request prepared by a launch method, and postAdvertisingId fills in its
         * advertising id before sending it.
         */
        private final PublishRequest publishRequest;

        public AdvertisingIdTask(final PublishRequest publishRequest) {
            this.publishRequest = publishRequest;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The launch methods pass an empty String array, so the cast holds and
            // fetchAdvertisingId gets no parameters; its result is the id string.
            return fetchAdvertisingId((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread with the string from doInBackground, which is never null on
            // the paths in fetchAdvertisingId.
            postAdvertisingId((String)o);
        }


        protected String fetchAdvertisingId(String... params) {
            String advertisingId = "";
            AdvertisingIdClient.Info adverinfo = null;
            try {
                adverinfo = AdvertisingIdClient.getAdvertisingIdInfo(Encuentra24Application.getContext());
                // When ad tracking is limited, the id is never read and the empty id is returned.
                if (adverinfo.isLimitAdTrackingEnabled()) return advertisingId;
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                // A lookup failure leaves adverinfo null, so the method returns the empty string
                // and the event is dropped later.
                e.printStackTrace();
            }
            if(adverinfo != null){
                advertisingId = adverinfo.getId();
            }
            return advertisingId;
        }

        protected void postAdvertisingId(String o) {

            // An empty id, from limited ad tracking or a failed lookup, means the request is not
            // sent at all.
            if(!o.isEmpty()) {
                publishRequest.setAdvertisingId(o);

                CachedCallService service = new CachedCallService<>(new PublishAdapter());

                // Both callbacks are empty, so success or failure of the upload has no effect on
                // the app.
                service.executeAsync(publishRequest, new CallListener() {
                    @Override
                    public void onCallObtained(String type, ServiceResponse entity) {

                    }

                    @Override
                    public void onError(ServiceError error) {

                    }
                });
            }

        }
    }


    public static void launchRefresh() {
        PublishRequest request = new PublishRequest();
        request.prepareRefresh();
        // Every launch method follows this pattern: a new request per call, so concurrent launches
        // share no state.
        new AdvertisingIdTask(request).execute(new String[0]);
    }

    public static void launchWithKey(String key) {
        PublishRequest request = new PublishRequest();
        request.prepareWithKey(key);
        new AdvertisingIdTask(request).execute(new String[0]);
    }

    public static void launchWithLabel(String key) {
        PublishRequest request = new PublishRequest();
        request.prepareWithLabel(key);
        new AdvertisingIdTask(request).execute(new String[0]);
    }

    /**
     * price, label, items and the VIP flag all go into the request through preparePayment before
     * the id lookup starts.
     */
    public static void launchPayment(double price, String label, List<PayItem> payItems, boolean isVip){
        PublishRequest request = new PublishRequest();
        request.preparePayment(price, label, payItems, isVip);
        new AdvertisingIdTask(request).execute(new String[0]);
    }

    public static void launchAdsUpload(List<Ad> ads) {
        PublishRequest request = new PublishRequest();
        request.prepareAdsUpload(ads);
        new AdvertisingIdTask(request).execute(new String[0]);
    }

    public static void launchPayItemsUpload(List<PayItem> ads) {
        PublishRequest request = new PublishRequest();
        request.preparePayItemsUpload(ads);
        new AdvertisingIdTask(request).execute(new String[0]);
    }

    public static void launchPublish() {
        PublishRequest request = new PublishRequest();
        request.preparePublish();
        new AdvertisingIdTask(request).execute(new String[0]);
    }

}
