/*
 * Exercises chat and e-mail messages end to end through the test host and the chat database of the
 * Firebase library. Tests open chats from favorites or the messages list, send text and media, and
 * play the other side by posting through the app's own request class with a token signed for
 * another user id, or by writing presence directly. Results are checked on screen and by reading
 * the database once through a listener, with host.settle and waitFor keeping reads in step with
 * the app's asynchronous work. Offline sending stops and restarts the local API server and checks
 * the application's pending queue and the user's presence.
 */
package com.renvarix.encuentra24;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.ads.detail.AdDetailListActivity;
import com.renvarix.encuentra24.chat.ChatActivity;
import com.renvarix.encuentra24.chat.api.PutChatMessageRequest;
import com.renvarix.encuentra24.chat.api.ChatResponseParser;
import com.renvarix.encuentra24.model.ChatMessage;
import com.renvarix.encuentra24.model.ChatPresence;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.profile.MessageDetailActivity;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import localserver.Jwt;
import localserver.LocalApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The messages: chat with a seller, media in a chat, the chat list, the inbox e-mails. */
public class MessagesTest extends AppTestCase {

    /** Ana's favorites hold Carlos' (502) car: the chat button of its row. */
    private void chatFromFavorites(String title) {
        host.tapText("Favoritos");
        tapChatOf(title);
    }

    /** The chat button of the list row that shows this title. */
    private void tapChatOf(String title) {
        // Climbs parents from the title until an ancestor holds the chat button; if none has one,
        // the climb ends on a null parent and the test fails.
        View row = host.viewWithText(title);
        while (row.findViewById(R.id.layout_chat_email) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.layout_chat_email).performClick();
        host.settle();
    }

    private void send(String text) {
        ((EditText) host.top().findViewById(R.id.et_chat_message)).setText(text);
        host.top().findViewById(R.id.ib_chat_send).performClick();
    }

    private void waitForText(String text) {
        host.waitFor("\"" + text + "\" on screen", () -> AppHost.visibleTexts(host.top()).contains(text));
    }

    /** The other user's app posts into the room, as the seller answering. */
    private void answerAs(String userId, String roomId, String text) {
        // Uses the same request class the app uses, signed for the given user id so the server
        // takes that user as the sender; no callback is passed.
        new CachedCallService<>(new ChatResponseParser()).executeAsync(
                new PutChatMessageRequest(roomId, 1, text, Jwt.sign(userId)), null);
    }

    @Test
    public void chatWithTheSellerOfAnAd() {
        startLoggedIn("ana@example.com");
        chatFromFavorites("Hyundai Tucson");
        assertTrue(host.top() instanceof ChatActivity);

        send("¿Sigue disponible?");
        waitForText("¿Sigue disponible?");
        // The room id is read from the application's static field once the first message is on
        // screen.
        String roomId = Encuentra24Application.currentChatRoomId;

        answerAs("502", roomId, "Sí, todavía");
        waitForText("Sí, todavía");
        // Writes the seller's presence as online straight into the database, which the chat's
        // subtitle then reflects.
        FirebaseDatabase.getInstance().getReference("chat/v1_user/502/presence")
                .setValue(new ChatPresence(1, System.currentTimeMillis()));
        // A null subtitle counts as empty until the presence arrives.
        host.waitFor("the seller online", () -> "En línea".contentEquals(
                ((ChatActivity) host.top()).getSupportActionBar().getSubtitle() == null ? ""
                        : ((ChatActivity) host.top()).getSupportActionBar().getSubtitle()));
        assertEquals("Carlos Mora", String.valueOf(((ChatActivity) host.top()).getSupportActionBar().getTitle()));
    }

    @Test
    public void messagesWrittenOfflineGoOutWhenTheAppComesBack() throws Exception {
        startLoggedIn("ana@example.com");
        chatFromFavorites("Hyundai Tucson");
        // Stopping the local server makes the next send fail, so the message is queued instead.
        LocalApiServer.stop();

        send("¿Aceptas cambio?");
        host.settle();
        // The failed message waits in the application's pending list and is not shown as sent.
        assertEquals(1, Encuentra24Application.pendingMessages.size());
        assertFalse(AppHost.visibleTexts(host.top()).contains("¿Aceptas cambio?"));

        // Restarts on the same port, parsed after the last colon of baseUrl, so the app's base URL
        // still reaches it.
        LocalApiServer.start(Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf(':') + 1)));
        host.leaveApp();
        // Leaving the app marks the user as away; returning marks the user online again and sends
        // the pending message.
        assertEquals(0, presenceOf("501"));
        host.returnToApp();
        waitForText("¿Aceptas cambio?");
        assertTrue(Encuentra24Application.pendingMessages.isEmpty());
        assertEquals(1, presenceOf("501"));
    }

    /** The user's presence as the other users' apps read it: 1 online, 0 away. */
    private int presenceOf(String userId) {
        return read("chat/v1_user/" + userId + "/presence").getValue(ChatPresence.class).getIsOnline();
    }

    /** What the chat database holds at this path, read once as the other users' apps read it. */
    private DataSnapshot read(String path) {
        // A one-element array carries the snapshot out of the anonymous listener; a cancelled read
        // leaves it null, so the wait below fails.
        DataSnapshot[] read = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        host.waitFor(path, () -> read[0] != null);
        return read[0];
    }

    @Test
    public void chatListSearchAndDelete() {
        startLoggedIn("ana@example.com");
        host.tapText("Mensajes");
        waitForText("Lucía Gómez");
        waitForText("Carlos Mora");

        EditText search = host.top().findViewById(R.id.et_main_search);
        // The search keeps only the chat that matches the term, hiding the other one.
        search.setText("iphone");
        host.settle();
        assertTrue(AppHost.visibleTexts(host.top()).contains("Lucía Gómez"));
        assertFalse(AppHost.visibleTexts(host.top()).contains("Carlos Mora"));
        search.setText("");
        host.settle();

        View row = host.viewWithText("Carlos Mora");
        // Climbs to the first long-clickable ancestor, which is the row that opens the delete
        // menu.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        // The first tap picks the menu item and the second confirms in the dialog.
        host.tapText("Eliminar");
        host.tapText("Eliminar");
        host.waitFor("the chat gone", () -> !AppHost.visibleTexts(host.top()).contains("Carlos Mora"));
        assertTrue(AppHost.visibleTexts(host.top()).contains("Lucía Gómez"));
    }

    @Test
    public void aChatReadFromTheListStaysOnceInTheList() {
        startLoggedIn("lucia@example.com");
        host.tapText("Mensajes");
        host.tapText("Ana Pérez");
        waitForText("Sí, seis meses más");
        host.top().onBackPressed();
        host.settle();
        // Reading a chat and coming back must not add a second row for the same contact.
        assertEquals(1, Collections.frequency(AppHost.visibleTexts(host.top()), "Ana Pérez"));
    }

    @Test
    public void aRoomWithoutItsAdTakesMessages() {
        startLoggedIn("lucia@example.com");
        // Removes the ad metadata of each of user 503's rooms, so the chat opens with no ad data.
        for (DataSnapshot room : read("chat/v1_user/503/roomIds").getChildren()) {
            FirebaseDatabase.getInstance().getReference("chat/v1_room-ad/" + room.getKey() + "/meta-data").removeValue();
        }
        host.tapText("Mensajes");
        host.tapText("Ana Pérez");
        send("¿Sigue en venta?");
        waitForText("¿Sigue en venta?");
    }

    /** The camera app: writes a small JPEG where the app asked for the picture. */
    private static Intent camera(Intent request) {
        // Writes a blank 64 by 48 RGB JPEG to the EXTRA_OUTPUT URI the app supplied; an empty
        // result intent is enough because the picture is already at that URI.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Intent();
    }

    private void attach(String option) {
        host.top().findViewById(R.id.ib_chat_attach).performClick();
        host.tapText(option);
    }

    private void waitForBubble(int viewId) {
        RecyclerView messages = host.top().findViewById(R.id.rv_chat_messages);
        host.waitFor("a bubble with " + viewId, () -> {
            for (int i = 0; i < messages.getChildCount(); i++) {
                if (messages.getChildAt(i).findViewById(viewId) != null) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void photoVideoAndLocationInAChat() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[4096]);
        // Registers canned answers for the camera and the picker, so those outside apps are never
        // really launched.
        host.answer(MediaStore.ACTION_IMAGE_CAPTURE, MessagesTest::camera);
        host.answer(Intent.ACTION_PICK, request -> new Intent().setData(Uri.fromFile(video)));
        startLoggedIn("ana@example.com");
        host.tapText("Mensajes");
        host.tapText("Lucía Gómez");
        assertTrue(host.top() instanceof ChatActivity);

        attach("Tomar foto");
        // The photo preview has its own send button, which sends the taken picture.
        host.top().findViewById(R.id.fab_send_photo).performClick();
        host.settle();
        waitForBubble(R.id.iv_photo);

        attach("Video");
        waitForBubble(R.id.tv_duration);

        attach("Enviar ubicacion");
        // A touch on the map picks the point that is sent as the location.
        host.touch(host.top().findViewById(R.id.ad_add_select_map));
        host.top().findViewById(R.id.fab_location_ok).performClick();
        host.settle();
        waitForBubble(R.id.map_lite);
        assertTrue(AppHost.visibleTexts(host.top()).contains("Ubicación"));
        assertEquals("one pick, one message", 1, messagesIn(Encuentra24Application.currentChatRoomId, 3));
    }

    @Test
    public void videosSentInTwoChatsOneAfterTheOtherGoEachToItsChat() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // long videos: named pipes, whose transcoding lasts until the test writes them
        File[] videos = {new File(Files.createTempDirectory("first").toFile(), "clip.mp4"),
                new File(Files.createTempDirectory("second").toFile(), "clip.mp4")};
        for (File video : videos) {
            // Waits for mkfifo to finish so each pipe exists before the picker hands it out.
            new ProcessBuilder("mkfifo", video.getPath()).start().waitFor();
        }
        int[] picks = {0};
        // Each pick returns the next pipe, so the first chat gets the first video and the second
        // chat the second.
        host.answer(Intent.ACTION_PICK, request -> new Intent().setData(Uri.fromFile(videos[picks[0]++])));
        startLoggedIn("ana@example.com");
        host.tapText("Mensajes");
        host.tapText("Lucía Gómez");
        attach("Video");
        // Each room id is read right after its attach, while that chat is the current one.
        String first = Encuentra24Application.currentChatRoomId;
        host.top().onBackPressed();
        host.settle();
        host.tapText("Carlos Mora");
        attach("Video");
        String second = Encuentra24Application.currentChatRoomId;
        // a pipe opens once its reader opens it: the second once the service takes up the second
        // video, the first one uploading
        for (File video : videos) {
            Files.write(video.toPath(), new byte[4096]);
        }
        // Two type-5 messages across both rooms show both videos were sent; the next check shows
        // the first went to the first room.
        host.waitFor("both videos sent", () -> messagesIn(first, 5) + messagesIn(second, 5) == 2);
        assertEquals(1, messagesIn(first, 5));
    }

    /** The messages of this type in the room in the chat database, once the app has settled. */
    private int messagesIn(String roomId, int type) {
        // Settles first so writes still pending in the app reach the database before it is read.
        host.settle();
        int count = 0;
        for (DataSnapshot message : read("chat/v1_room-messages/" + roomId).getChildren()) {
            count += message.getValue(ChatMessage.class).getMsgType() == type ? 1 : 0;
        }
        return count;
    }

    /** The unread badge of the inbox row from this sender. */
    private View unreadBadge(String sender) {
        View row = host.viewWithText(sender);
        while (row.findViewById(R.id.new_message) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.new_message);
    }

    @Test
    public void inboxEmailReadRepliedAndItsAdViewed() {
        startLoggedIn("ana@example.com");
        host.tapText("Mensajes");
        host.tapText("Email");
        assertEquals(View.VISIBLE, unreadBadge("Pedro").getVisibility());

        host.tapText("Pedro");
        assertTrue(host.top() instanceof MessageDetailActivity);
        assertTrue(AppHost.visibleTexts(host.top()).contains("Toyota Corolla 2018"));
        host.tapText("Responder");
        // Reply starts a chooser, so the mail intent is read from its EXTRA_INTENT.
        Intent mail = host.outsideIntents().get(host.outsideIntents().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("pedro@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        host.top().findViewById(R.id.chatAdLayout).performClick();
        host.waitFor("the ad", () -> host.top() instanceof AdDetailListActivity);
        assertTrue(AppHost.visibleTexts(host.top()).toString(), AppHost.visibleTexts(host.top()).contains("Toyota Corolla"));

        // The two finishes close the ad and then the message detail, returning to the main screen.
        host.top().finish();
        host.settle();
        host.top().finish();
        host.settle();
        host.tapText("Mensajes");
        host.tapText("Email");
        assertEquals(View.GONE, unreadBadge("Pedro").getVisibility());
    }

    @Test
    public void chatAskedBeforeLoggingInOpensAfterTheLogin() {
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.tapText("Costa Rica");
        host.tapText("Categorias");
        host.tapText("Autos");
        host.tapText("Autos usados");
        // an ad placed by the server at its region
        tapChatOf("Hyundai Tucson");
        // Asking for a chat while logged out shows this toast and leads to the login.
        assertEquals("Inicia sesion chat", ShadowToast.getTextOfLatestToast());

        logInWithTheForm("lucia@example.com");
        host.waitFor("the chat", () -> host.top() instanceof ChatActivity);
        // After the login the chat opens for the ad that was asked for before.
        assertEquals("Hyundai Tucson", ((TextView) host.top().findViewById(R.id.tv_chat_ad_title)).getText().toString());
    }

    @Test
    public void aChatIsMarkedUnreadUntilItsMessagesAreSeen() {
        startLoggedIn("ana@example.com");
        host.tapText("Mensajes");
        waitForText("Carlos Mora");
        assertEquals(View.VISIBLE, unreadBadge("Carlos Mora").getVisibility());
        assertEquals(View.GONE, unreadBadge("Lucía Gómez").getVisibility());

        host.tapText("Carlos Mora");
        waitForText("Podemos hablarlo");
        host.top().finish();
        host.settle();
        // Polls because the unread badge clears only after the chat is closed and the list
        // updates.
        host.waitFor("the chat read", () -> unreadBadge("Carlos Mora").getVisibility() == View.GONE);
    }
}
