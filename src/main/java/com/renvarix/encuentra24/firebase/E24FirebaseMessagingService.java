/*
 * Handles push token changes and incoming push messages. When a country id is stored, a new token
 * is sent to the backend by registerToken, together with the previous token when it differs, and
 * this service receives the reply. Each received message is handled on an async task and routed by
 * its type field. Chat messages are saved through ChatProvider and summarised into one
 * notification with id 1, and system messages become a notification with big text or a picture
 * plus an action button. Any other type becomes a plain notification. Images are fetched with
 * blocking Glide calls, so those waits happen on the async task rather than the receiving thread.
 */
package com.renvarix.encuentra24.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.net.api.devicelogin.LoginResponse;
import com.renvarix.encuentra24.net.api.devicelogin.LoginResponseParser;
import com.renvarix.encuentra24.net.api.devicelogin.SubscribeDeviceRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.contentprovider.ChatProvider;
import com.renvarix.encuentra24.model.ChatRoomAd;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import java9.util.concurrent.CompletableFuture;

import org.norvevik.f.messaging.ExtensionMessagingService;
import org.norvevik.f.messaging.RemoteMessage;
import org.norvevik.g.utils.GlobalEnvSetting;

public class E24FirebaseMessagingService extends ExtensionMessagingService implements CallListener {

    /**
     * Static, and written only by onNewToken when GlobalEnvSetting.isHms() is true. In a fresh process it can still
     * be null when refreshToken uses it.
     */
    private static String cachedToken;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if(GlobalEnvSetting.isHms()){
            cachedToken = token;
        }

        // Registration waits until a country id is stored; until then the token is kept only in
        // cachedToken, and only under HMS.
        if(AppPreferences.getInstance().getCountryId() != null) {
            registerToken(token);
        }
    }

    public void registerToken(String newToken){
        String oldToken = AppPreferences.getInstance().getFcmToken();
        // No old token is sent when it equals the new one: stored "A" and new "A" gives old =
        // null, while stored "A" and new "B" sends "A" as the old token. The stored value is
        // replaced before the request starts, so the next call compares against the new token.
        if(oldToken != null && oldToken.equals(newToken)){
            oldToken = null;
        }

        AppPreferences.getInstance().setFcmToken(newToken);

        CachedCallService<LoginResponse> service =
                new CachedCallService<>(new LoginResponseParser());
        service.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
        // The subscribe request carries the new token, the old token or null, and the device
        // ANDROID_ID; the reply arrives at onCallObtained or onError on this object.
        service.executeAsync(new SubscribeDeviceRequest(newToken, oldToken, Settings.Secure.getString(Encuentra24Application.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID)), this);
    }

    public void refreshToken(Context context){
        String newToken = org.norvevik.instanceid.InstanceId.getInstance3(context).getToken2();
        // The token fetched above is registered only when isHms() is false. Under HMS only the
        // value last delivered to onNewToken in this process is registered, and nothing happens
        // while it is null.
        if(GlobalEnvSetting.isHms()){
            if(cachedToken != null) {
                registerToken(cachedToken);
            }
        } else {
            registerToken(newToken);
        }
    }

    @Override
    public void onCallObtained(String key, ServiceResponse serviceResponse) {
        LoginResponse loginResponse = (LoginResponse) serviceResponse;
        loginResponse.getStatus();
        loginResponse.getUserId();
    }

    @Override
    public void onError(ServiceError serviceError) {
        // do nothing
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Message handling runs as an async task so that the blocking Glide get() calls in the
        // notification builders do not run on the thread that delivered the message.
        CompletableFuture.runAsync(() -> handleRemoteMessage(remoteMessage));
    }

    private void handleRemoteMessage(RemoteMessage remoteMessage){
        String title, body, notiId, type;
        Map<String, String> data = remoteMessage.getData();
        title = data.get("title");
        body = data.get("body");
        notiId = data.get("notification_id");
        type = data.get("type");

        // Messages without a body are dropped. With type "adchat" a notification is shown only for
        // a logged-in user whose current chat room differs from room_id. Type "system" goes to
        // showActionNotification, and any other or missing type goes to showSystemNotification.
        if(body != null) {

            if(type != null && type.equals("adchat")){

                // si no esta logeado un usuario no se muestran las notificaciones de chat
                if(LoginUtils.getInstance().isLoged()){

                    String roomId = data.get("room_id");
                    // si estamos con la app abierta y estamos entrando o estamos en el chat del anuncio no mostramos ninguna notificación
                    // porque ya es obvio que por ese lado nos van a leer
                    if(!Encuentra24Application.currentChatRoomId.equals(roomId) ) {
                        String userImage = data.get("user_image");
                        String msgTypeStr = data.get("msg_type");
                        // msg_type must arrive as numeric text; showChatNotification compares it
                        // with the photo and location types.
                        int msg_type = Integer.valueOf(msgTypeStr.toString());

                        showChatNotification(type, title, body, userImage, msg_type, roomId);
                    }

                }


            } else if(type != null && type.equals("system")) {

                showActionNotification(data);

            } else {

                showSystemNotification(body, title, notiId);
            }
        }
    }

    /**
     * Stores the message first, then rebuilds one summary notification from every row in the
     * table, so the text covers all stored chat messages and not only this one.
     */
    private void showChatNotification(String type,String title, String body, String userImage, int msg_type, String room_id){
        String largeImageUrl = null;
        String body2 = body;
        ContentValues values = new ContentValues();
        // A photo message carries an image URL in body; it is kept for the big picture and a label
        // is shown instead. A location message is split on '|', and only with exactly four parts is
        // the fourth shown, e.g. "a|b|c|Plaza" gives "📍 Plaza".
        if(msg_type == StaticResources.Firebase.MSG_TYPE_PHOTO){
            largeImageUrl = body;
            body2 = "📷 " + ResourceUtils.getString(R.string.TR_IMAGEN);
        }else if(msg_type == StaticResources.Firebase.MSG_TYPE_LOCATION){
            String[] splits = body2.split("\\|");
            if(splits.length == 4){
                body2 = "📍 " + splits[3];
            }
        }

        values.put("type", type);
        values.put("title", title);
        values.put("body", body2);
        values.put("user_image", userImage);
        values.put("msg_type", msg_type);
        values.put("room_id", room_id);

        // Inserting before the query puts the new message in the cursor, so count is at least 1,
        // and the new row, with the highest _id, comes last in _id order.
        getContentResolver().insert(ChatProvider.CONTENT_URI, values);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String countString;
        Cursor notificationCursor = getContentResolver().query(ChatProvider.CONTENT_URI,
                null,
                null,
                null,
                "_id");
        assert notificationCursor != null;


        int count = notificationCursor.getCount();
        // With more than one row the content text becomes the plural count string instead of the
        // message body; for example, three stored rows give the plural string formatted with 3.
        if(count > 1){
            countString = String.format(ResourceUtils.getString(R.string.TR_NOTIF_NUEVO_MENSAJE_PLURAL), count);
            body2 = countString;
        } else {
            countString = String.format(ResourceUtils.getString(R.string.TR_NOTIF_NUEVO_MENSAJE), count);
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        Set<String> messagesByRoom = new HashSet<>();

        messagesByRoom.add(room_id);
        boolean  differentRoom= false;

        // Starting from this message's room, each row's room is compared with the previous one;
        // any change sets differentRoom and adds that room to the set. For rows in rooms X, X, Y
        // with this message in Y: X differs from Y, X equals X, and Y differs from X, so
        // differentRoom is true and the set holds X and Y, size 2.
        String lastRoom = room_id;
        while(notificationCursor.moveToNext()) {
            String currentRoom = notificationCursor.getString(notificationCursor.getColumnIndex("room_id"));
            if(!currentRoom.equals(lastRoom)){
                differentRoom = true;
                messagesByRoom.add(currentRoom);
            }
            lastRoom = currentRoom;
        }

        // The first loop leaves the cursor past its end, so it is moved back to the first row
        // before one inbox line is added per row.
        if(notificationCursor.moveToFirst()){
            do{
                String currentTitle = notificationCursor.getString(notificationCursor.getColumnIndex("title"));
                String currentBody = notificationCursor.getString(notificationCursor.getColumnIndex("body"));
                if(differentRoom) {
                    String line = currentTitle + ": " + currentBody;
                    Spannable text2 = new SpannableString(line);
                    // The bold span ends just after the colon: for "Seller: hi", indexOf gives 6,
                    // so characters 0 to 7, "Seller:", are bold.
                    text2.setSpan(new StyleSpan(Typeface.BOLD), 0, line.indexOf(": ") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    inboxStyle.addLine(text2);
                } else {
                    inboxStyle.addLine(currentBody);
                }
            } while(notificationCursor.moveToNext());
        }

        notificationCursor.close();

        // With several rooms the summary reports the message count and the room count, for example
        // 3 messages in 2 chats; with one room it uses the sender title and the count string.
        if(differentRoom) {
            inboxStyle.setBigContentTitle("Encuentra24");

            inboxStyle.setSummaryText(String.format(ResourceUtils.getString(R.string.TR_NOTIF_MENSAJES_EN_CHATS), count, messagesByRoom.size()));
        } else {
            inboxStyle.setBigContentTitle(title);
            inboxStyle.setSummaryText(countString);
        }



        // Every chat notification uses this channel and id 1 below, so each new message replaces
        // the previous summary instead of adding another notification.
        NotificationCompat.Builder mNotification = new NotificationCompat.Builder(this, "e24_chat_notification")
                .setAutoCancel(true)
                .setLights(-1834120, 800, 2000)
                .setSmallIcon(R.drawable.ic_stat_ic_dartboard_white)
                .setColor(androidx.core.content.ContextCompat.getColor(this, R.color.primary))
                .setStyle(inboxStyle)
                .setGroupSummary(true);

        mNotification.setSound(Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        mNotification.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mNotification.setPriority(NotificationCompat.PRIORITY_HIGH);

        // Messages from several rooms open SplashActivity with various set to true and no room
        // data, and the notification is posted immediately.
        if(differentRoom){
            mNotification.setContentTitle("Encuentra24");
            mNotification.setContentText(String.format(ResourceUtils.getString(R.string.TR_NOTIF_MENSAJES_EN_CHATS), count, messagesByRoom.size()));

            Intent resultIntent = Intent.makeRestartActivityTask(new ComponentName(this, SplashActivity.class));
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            resultIntent.putExtra("isNotification", true);
            resultIntent.putExtra("type", type);
            resultIntent.putExtra("various", true);
            // The restart intents built in this class share the same component and action and use
            // the notification id as request code. With FLAG_UPDATE_CURRENT the latest extras
            // replace the earlier ones for the same id.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    1,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mNotification.setContentIntent(pendingIntent);
            Notification noti = mNotification.build();
            if (mNotificationManager != null)
                mNotificationManager.notify(1, noti);


        } else {

            // In the single-room case the sender image is loaded as a 64 dp bitmap, circle-cropped
            // on API 21 and above. If loading throws, the stack trace is printed and setLargeIcon
            // receives null.
            if (!userImage.isEmpty()) {
                RequestOptions glideOptions = null;
                if (Build.VERSION.SDK_INT >= 21)
                    glideOptions = new RequestOptions().transform(new CircleCrop()).error(R.drawable.ic_stat_ic_dartboard_white);
                else
                    glideOptions = new RequestOptions().error(R.drawable.ic_stat_ic_dartboard_white);

                Bitmap imgBmp = null;
                try {
                    imgBmp = (Bitmap) com.bumptech.glide.Glide.with(this)
                            .asBitmap()
                            .apply(glideOptions)
                            .load(userImage)
                            .submit(DimenUtils.dpToPx(E24FirebaseMessagingService.this, 64), DimenUtils.dpToPx(E24FirebaseMessagingService.this, 64))
                            .get();


                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }

                mNotification.setLargeIcon(imgBmp);
            }

            mNotification.setContentTitle(title);
            mNotification.setContentText(body2);

            // The photo is shown large only when this is the only stored row and it is a photo;
            // largeImageUrl is set only for photos. With more rows, or if loading throws, the
            // inbox style stays.
            if(count == 1 && msg_type == StaticResources.Firebase.MSG_TYPE_PHOTO){
                try {
                    RequestOptions opts = new RequestOptions().error(R.drawable.ic_stat_ic_dartboard_white);
                    Bitmap bitmap = (Bitmap) com.bumptech.glide.Glide.with(this)
                            .asBitmap()
                            .apply(opts)
                            .load(largeImageUrl)
                            .submit(DimenUtils.dpToPx(E24FirebaseMessagingService.this, 500), DimenUtils.dpToPx(E24FirebaseMessagingService.this, 300))
                            .get();
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap);
                    mNotification.setStyle(bigPictureStyle);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            // The single-room notification is posted only after the room's ad is read from the
            // realtime database. If the room has no value, the value maps to null, or the read is
            // cancelled, no notification is shown even though the row was stored.
            FirebaseDatabase.getInstance().getReference()
                    .child("chat")
                    .child("v1_room-ad")
                    .child(room_id)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                            if(dataSnapshot.getValue() != null) {
                                ChatRoomAd chatRoomAd = dataSnapshot.getValue(ChatRoomAd.class);
                                if(chatRoomAd != null) {
                                    // The snapshot key is the room id; it is copied into the model
                                    // so that SplashActivity receives it inside the chatRoomAd
                                    // extra.
                                    chatRoomAd.setRoomId(dataSnapshot.getKey());
                                    Intent resultIntent = Intent.makeRestartActivityTask(new ComponentName(E24FirebaseMessagingService.this, SplashActivity.class));
                                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    resultIntent.putExtra("isNotification", true);
                                    resultIntent.putExtra("type", type);
                                    resultIntent.putExtra("various", false);
                                    resultIntent.putExtra("chatRoomAd", chatRoomAd);

                                    PendingIntent pendingIntent = PendingIntent.getActivity(
                                            E24FirebaseMessagingService.this,
                                            1,
                                            resultIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    mNotification.setContentIntent(pendingIntent);
                                    Notification noti = mNotification.build();
                                    if (mNotificationManager != null)
                                        mNotificationManager.notify(1, noti);
                                }

                            }
                        }

                        @Override
                        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                            // nothing to do
                        }
                    });
        }
    }

    private void showSystemNotification(String body, String title, String notiId){
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // notification_id, when present, must be numeric text. It serves as both the notification
        // id and the PendingIntent request code, so messages with different ids stay separate and
        // one with the same id replaces the earlier notification. Without it, 0 is used.
        int id = notiId != null ? Integer.valueOf(notiId) : 0;
        NotificationCompat.Builder mNotification = new NotificationCompat.Builder(this, "e24_system_notification")
                .setAutoCancel(true)
                .setLights(-1834120, 800, 2000)
                .setSmallIcon(R.drawable.ic_stat_ic_dartboard_white)
                .setColor(androidx.core.content.ContextCompat.getColor(this, R.color.primary));

        mNotification.setSound(Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        mNotification.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mNotification.setPriority(NotificationCompat.PRIORITY_HIGH);

        mNotification.setContentTitle((title != null) ? title : "Encuentra24");
        mNotification.setContentText(body);

        Intent intent = new Intent(this, SplashActivity.class);
        // SINGLE_TOP opens SplashActivity with the title and body as extras, without the task
        // restart used by the chat and action notifications.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("isNotification", true);
        intent.putExtra("notiTitle", title);
        intent.putExtra("notiBody", body);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mNotification.setContentIntent(pendingIntent);

        mNotificationManager.notify(id, mNotification.build());
    }

    private void showActionNotification(Map<String, String> data){
        String title, body, notiId, clickAction, type, image;
        title = data.get("title");
        body = data.get("body");
        notiId = data.get("notification_id");
        clickAction = data.get("click_action");
        type = data.get("type");
        image = data.get("image");

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int id = notiId != null ? Integer.valueOf(notiId) : 0;
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);
        bigTextStyle.setBigContentTitle((title != null) ? title : "Encuentra24");
        NotificationCompat.Builder mNotification = new NotificationCompat.Builder(this, "e24_system_notification_action")
                .setAutoCancel(true)
                .setLights(-1834120, 800, 2000)
                .setSmallIcon(R.drawable.ic_stat_ic_dartboard_white)
                .setStyle(bigTextStyle)
                .setColor(androidx.core.content.ContextCompat.getColor(this, R.color.primary));


        mNotification.setSound(Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        mNotification.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mNotification.setPriority(NotificationCompat.PRIORITY_HIGH);

        mNotification.setContentTitle((title != null) ? title : "Encuentra24");
        mNotification.setContentText(body);

        // The big text style set above stays unless the image loads, because an exception from
        // get() skips the setStyle call that would replace it.
        if(image != null && !image.isEmpty()){
            try {
                // The image URL is requested with a fixed desktop-browser User-Agent header and
                // decoded at 500 by 300 dp.
                GlideUrl glideUrl = new GlideUrl(image, new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());
                RequestOptions opts = new RequestOptions().error(R.drawable.ic_stat_ic_dartboard_white);
                Bitmap bitmap = (Bitmap) com.bumptech.glide.Glide.with(this)
                        .asBitmap()
                        .apply(opts)
                        .load(glideUrl)
                        .submit(DimenUtils.dpToPx(E24FirebaseMessagingService.this, 500), DimenUtils.dpToPx(E24FirebaseMessagingService.this, 300))
                        .get();
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap);
                mNotification.setStyle(bigPictureStyle);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        Intent originalIntent = Intent.makeRestartActivityTask(new ComponentName(this, SplashActivity.class));
        originalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        originalIntent.putExtra("isNotification", true);
        originalIntent.putExtra("type", type);
        originalIntent.putExtra("notiTitle", title);
        originalIntent.putExtra("notiBody", body);
        if(clickAction != null) {
            originalIntent.putExtra("click_action", clickAction);
        }

        // One PendingIntent, keyed by the notification id, serves both a tap on the notification
        // and the action button labelled with TR_VER_MAS.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                id,
                originalIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mNotification.setContentIntent(pendingIntent);
        mNotification.addAction(new NotificationCompat.Action(0, ResourceUtils.getString(R.string.TR_VER_MAS), pendingIntent));

        Notification noti = mNotification.build();
        mNotificationManager.notify(id, noti);

        // The title, body and click action are recorded in AppPreferences only after the
        // notification has been posted.
        AppPreferences.getInstance().addNotificationAction(title, body, clickAction);
    }

}
