package com.renvarix.encuentra24.ads;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.editad.EditAdRequest;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.ad.AdParser;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.notifications.NotificationReceiver;
import com.renvarix.encuentra24.utils.Base64Utils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Uploads the photos of a published ad in the background (PUT /ad with the photos as data URIs).
 * Notification 999 shows the upload and then its end: view or edit the ad, or, after a failure,
 * send the photos again (NotificationReceiver handles the three actions).
 */
public class UploadPhotosIntentService extends IntentService {

    private static final int NOTIFICATION_ID = 999;
    private static final String CHANNEL_ID = "e24_system_notification";

    public UploadPhotosIntentService() {
        super("UploadPhotosIntentService");
    }

    /**
     * resend marks a new attempt started from the failure notification.
     */
    public static void startUploadPhotos(Context context, Ad ad, ArrayList<String> photoPaths, boolean resend) {
        Intent intent = new Intent(context, UploadPhotosIntentService.class);
        intent.putExtra("ad", ad);
        intent.putStringArrayListExtra("photosList", photoPaths);
        intent.putExtra("resend", resend);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Ad ad = intent.getParcelableExtra("ad");
        ArrayList<String> photos = intent.getStringArrayListExtra("photosList");
        if (ad == null || photos == null || photos.isEmpty()) {
            return;
        }
        if (intent.getBooleanExtra("resend", false)) {
            AnalyticsTracker.getInstance().trackEvent("PUBLISH", "PUBLISH_RESEND_PHOTOS", StringUtils.valueOf(ad.getId()));
        }
        notify(new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ic_dartboard_white)
                .setContentTitle(ResourceUtils.getString(R.string.TR_SUBIENDO_FOTOS))
                .setProgress(0, 0, true)
                .setOngoing(true));

        JSONArray images = new JSONArray();
        for (String photo : photos) {
            String image = Base64Utils.encodeTobase64(photo);
            if (image != null) {
                images.put(image);
            }
        }
        EditAdRequest request = new EditAdRequest(ad);
        request.addParam("images", images);

        final ServiceResponse[] answer = new ServiceResponse[1];
        final CountDownLatch done = new CountDownLatch(1);
        new CachedCallService<>(new AdParser()).executeAsync(request, new CallListener() {
            @Override
            public void onCallObtained(String tag, ServiceResponse response) {
                answer[0] = response;
                done.countDown();
            }

            @Override
            public void onError(ServiceError serviceError) {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (answer[0] != null && answer[0].isSuccess() && answer[0] instanceof AdResult) {
            Ad uploaded = ((AdResult) answer[0]).getAd();
            notify(new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_ic_dartboard_white)
                    .setContentTitle(ResourceUtils.getString(R.string.TR_FOTOS_SUBIDAS))
                    .setContentText(uploaded.getTitle())
                    .setAutoCancel(true)
                    .setContentIntent(receiverIntent("com.renvarix.encuentra24.ACTION_NOTIFICATION_VIEW_AD", uploaded, null))
                    .addAction(0, ResourceUtils.getString(R.string.TR_VER_ANUNCIO),
                            receiverIntent("com.renvarix.encuentra24.ACTION_NOTIFICATION_VIEW_AD", uploaded, null))
                    .addAction(0, ResourceUtils.getString(R.string.TR_EDITAR),
                            receiverIntent("com.renvarix.encuentra24.ACTION_NOTIFICATION_EDIT_AD", uploaded, null)));
        } else {
            PendingIntent resend = receiverIntent("com.renvarix.encuentra24.ACTION_NOTIFICATION_RESEND_AD_PHOTOS", ad, photos);
            notify(new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_ic_dartboard_white)
                    .setContentTitle(ResourceUtils.getString(R.string.TR_ERROR_SUBIENDO_FOTOS))
                    .setAutoCancel(true)
                    .setContentIntent(resend)
                    .addAction(0, ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO), resend));
        }
    }

    private void notify(NotificationCompat.Builder builder) {
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent receiverIntent(String action, Ad ad, ArrayList<String> photos) {
        Intent intent = new Intent(this, NotificationReceiver.class);
        intent.setAction(action);
        intent.putExtra("ad", ad);
        if (photos != null) {
            intent.putStringArrayListExtra("photosList", photos);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(this, action.hashCode(), intent, flags);
    }
}
