/*
 * Registers three notification channels with the system (chat, other notifications and system
 * notifications), each at high importance with lights, vibration, a shared light colour and
 * launcher badges. createChannels is the only entry point; the three private builders differ only
 * in channel id and user-visible name, and each fetches the NotificationManager from the
 * application context and skips registration when that service is null.
 */
package com.renvarix.encuentra24.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.renvarix.encuentra24.Encuentra24Application;

public class NotificationChannels {

    /**
     * Channels exist only from Android O (API 26); on older devices this does nothing, because
     * NotificationChannel cannot be constructed there.
     */
    public static void createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChatChannel();
            createSystemChannel();
            createSystemActionChannel();
        }
    }

    /**
     * The first constructor argument is the id the system keys the channel by. Re-registering an
     * existing id keeps the importance, lights and vibration the user or an earlier call already
     * set, so edits to these settings reach only fresh installs.
     */
    private static void createChatChannel() {
        NotificationChannel chatChannel = new NotificationChannel("e24_chat_notification", "Chat de Encuentra24", NotificationManager.IMPORTANCE_HIGH);
        chatChannel.enableLights(true);
        chatChannel.enableVibration(true);
        chatChannel.setLightColor(0xFFE40378);
        chatChannel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager) Encuentra24Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(chatChannel);
        }
    }

    private static void createSystemChannel() {
        NotificationChannel systemChannel = new NotificationChannel("e24_system_notification", "Otras notificaciones", NotificationManager.IMPORTANCE_HIGH);
        systemChannel.enableLights(true);
        systemChannel.enableVibration(true);
        systemChannel.setLightColor(0xFFE40378);
        systemChannel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager) Encuentra24Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(systemChannel);
        }
    }

    private static void createSystemActionChannel() {
        NotificationChannel systemActionChannel = new NotificationChannel("e24_system_notification_action", "Notificaciones del sistema", NotificationManager.IMPORTANCE_HIGH);
        systemActionChannel.enableLights(true);
        systemActionChannel.enableVibration(true);
        systemActionChannel.setLightColor(0xFFE40378);
        systemActionChannel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager) Encuentra24Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(systemActionChannel);
        }
    }
}
