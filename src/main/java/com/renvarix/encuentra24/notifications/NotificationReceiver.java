/*
 * Handles taps on notification actions for an ad: opening its detail, opening it for editing, or
 * retrying a photo upload. Every received intent first cancels the notification with id 999, then
 * the action string selects the path, and a missing ad extra makes it do nothing more. Screens
 * open directly when the application reports itself initialized, and otherwise through
 * SplashActivity with the original action attached.
 */
package com.renvarix.encuentra24.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.ads.UploadPhotosIntentService;
import com.renvarix.encuentra24.ads.detail.AdDetailListActivity;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.profile.myads.AdEditMainActivity;

import java.util.ArrayList;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();

        NotificationManagerCompat notificationManagerCompat =
                NotificationManagerCompat.from(context);
        // Runs before the action check, so the notification is removed even for an unknown action
        // or a missing ad.
        notificationManagerCompat.cancel(999);


        if ("com.renvarix.encuentra24.ACTION_NOTIFICATION_VIEW_AD".equals(action)) {
            Ad ad = intent.getParcelableExtra("ad");
            if (ad != null) {
                launchAdDetail(context, ad);
            }
        } else if ("com.renvarix.encuentra24.ACTION_NOTIFICATION_EDIT_AD".equals(action)) {
            Ad ad = intent.getParcelableExtra("ad");
            if (ad != null) {
                launchAdEdit(context, ad);
            }
        } else if ("com.renvarix.encuentra24.ACTION_NOTIFICATION_RESEND_AD_PHOTOS".equals(action)) {
            Ad ad = intent.getParcelableExtra("ad");
            ArrayList<String> photosList = intent.getStringArrayListExtra("photosList");
            // Both the ad and the photo path list must be present; the retry goes to the upload
            // service and opens no screen.
            if (ad != null && photosList != null) {
                UploadPhotosIntentService.startUploadPhotos(context, ad, photosList, true);
            }
        }
    }

    private static void launchAdDetail(final Context context, final Ad ad) {
        Intent i;
        if (Encuentra24Application.getInstance().isInitialized()) {
            i = new Intent(context, AdDetailListActivity.class);
        } else {
            i = new Intent(context, SplashActivity.class);
            i.setAction("com.renvarix.encuentra24.ACTION_NOTIFICATION_VIEW_AD");
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The outgoing extra key is AD, unlike the lowercase ad read from the incoming intent.
        i.putExtra("AD", ad);
        i.putExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", true);
        context.startActivity(i);
    }

    private void launchAdEdit(Context context, final Ad ad) {
        Intent i;
        if (Encuentra24Application.getInstance().isInitialized()) {
            i = new Intent(context, AdEditMainActivity.class);
        } else {
            i = new Intent(context, SplashActivity.class);
            i.setAction("com.renvarix.encuentra24.ACTION_NOTIFICATION_EDIT_AD");
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("AD", ad);
        context.startActivity(i);
    }
}
