/*
 * Drives push messages into the app's Firebase messaging service under Robolectric, then checks
 * the notifications that result and the screens they open. push builds a messaging intent from
 * key/value pairs and starts the service. notification waits for a posted notification by its id.
 * storedChatMessages counts the rows in the chat content provider. The chat test depends on call
 * order: one push arrives while that room's chat is on top, and more arrive after it is closed, so
 * the stored count and the grouped notification change between steps.
 */
package com.renvarix.encuentra24;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.renvarix.encuentra24.chat.ChatActivity;
import com.renvarix.encuentra24.contentprovider.ChatProvider;
import com.renvarix.encuentra24.firebase.E24FirebaseMessagingService;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Push notifications (chat, system with an action, plain): shown, grouped, opened. */
public class PushTest extends AppTestCase {

    /** FCM hands a data message to the app's messaging service. */
    private void push(String... pairs) {
        // The action is the one Firebase uses for incoming messages, and setClass sends it
        // straight to the service; the extras become the message's data fields.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setClass(RuntimeEnvironment.getApplication(), E24FirebaseMessagingService.class);
        // Pairs alternate key then value, so ("type", "adchat") puts type=adchat; an odd count
        // throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            message.putExtra(pairs[i], pairs[i + 1]);
        }
        RuntimeEnvironment.getApplication().startService(message);
        // settle lets the service's queued work run before the caller looks for notifications.
        host.settle();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the shadowed manager holds this id, then reads it again, because waitFor
        // returns no value.
        host.waitFor("notification " + id, () -> Shadows.shadowOf(manager).getNotification(id) != null);
        return Shadows.shadowOf(manager).getNotification(id);
    }

    private int storedChatMessages() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(ChatProvider.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void chatPushesOpenTheirChatAndAreGrouped() throws Exception {
        startLoggedIn("ana@example.com");
        push("type", "adchat", "title", "Lucía Gómez", "body", "¿Lo dejas en 450?", "room_id", "1009_503",
                "user_image", "", "msg_type", "1");
        Notification single = notification(1);
        assertEquals("Lucía Gómez", single.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("¿Lo dejas en 450?", String.valueOf(single.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // send fires the PendingIntent as a tap on the notification would, and Robolectric then
        // starts the target activity.
        single.contentIntent.send();
        host.waitFor("the chat", () -> host.top() instanceof ChatActivity);
        // The chat header shows the title of the ad that the room belongs to.
        assertEquals("iPhone 13 de 128 GB", ((TextView) host.top().findViewById(R.id.tv_chat_ad_title)).getText().toString());
        // The test expects that opening the chat from the notification leaves the provider empty.
        assertEquals(0, storedChatMessages());

        push("type", "adchat", "title", "Lucía Gómez", "body", "¿Sigues ahí?", "room_id", "1009_503",
                "user_image", "", "msg_type", "1");
        // A push for the room whose chat is on top is not stored either.
        assertEquals(0, storedChatMessages());

        host.top().finish();
        host.settle();
        push("type", "adchat", "title", "Carlos Mora", "body", "-79.5|8.98|15|Calle 50", "room_id", "1003_501",
                "user_image", "", "msg_type", "3");
        push("type", "adchat", "title", "Lucía Gómez", "body", "¿Hola?", "room_id", "1009_503",
                "user_image", "", "msg_type", "1");
        // Once pushes from two rooms are waiting, id 1 is replaced by a group notification with a
        // fixed title, so the test waits for that title.
        host.waitFor("the grouped notification", () -> "Encuentra24".equals(notification(1).extras.getString(Notification.EXTRA_TITLE)));
        // Both pushes that arrived with no chat open are stored.
        assertEquals(2, storedChatMessages());
        notification(1).contentIntent.send();
        host.waitFor("the chat list", () -> AppHost.visibleTexts(host.top()).contains("Carlos Mora"));
    }

    @Test
    public void systemAndPlainPushesOpenTheirScreens() throws Exception {
        startLoggedIn("ana@example.com");
        push("type", "system", "title", "Tus favoritos", "body", "Bajaron de precio", "notification_id", "7",
                "click_action", "https://www.classifieds.example/panama-es/user/favorites");
        Notification action = notification(7);
        assertEquals("Ver mas", String.valueOf(action.actions[0].title));
        // The click action is kept in preferences until its button is used, after which the list
        // is empty again.
        assertEquals(1, AppPreferences.getInstance().getNotificationActions().size());
        action.actions[0].actionIntent.send();
        host.waitFor("the favorites", () -> AppHost.visibleTexts(host.top()).contains("Hyundai Tucson"));
        assertTrue(AppPreferences.getInstance().getNotificationActions().isEmpty());

        // With no type key this is a plain push, shown under its own notification_id; opening id 9
        // shows that push's title and body in a window, not those of id 10.
        push("title", "Novedades", "body", "Ya puedes pagar con créditos", "notification_id", "9");
        push("title", "Ofertas", "body", "Nuevos autos en venta", "notification_id", "10");
        notification(9).contentIntent.send();
        host.waitFor("the message", () -> host.windowTexts().contains("Ya puedes pagar con créditos"));
        assertTrue(host.windowTexts().contains("Novedades"));
    }
}
