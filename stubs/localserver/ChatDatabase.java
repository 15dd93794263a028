/*
 * Part of the local stand-in for the app's backend (see LocalApiServer): what the backend writes
 * into the chat database (Firebase Realtime Database; in this process, its stand-in under
 * stubs/com/google/firebase/database) when a chat message is posted or a chat is left:
 *   chat/v1_room-messages/<roomId>/<push id>  {message, msgType, readBy:[senderId], timestamp (s), userId}
 *   chat/v1_room-ad/<roomId>                  {createdAt, createdUserId, lastmessage,
 *                                              meta-data{adid,image,title,descr,allowimg,answered,price,rent,currency},
 *                                              meta-user{<uid>:{image,name,hasleft}}}
 *   chat/v1_user/<uid>/roomIds/<roomId>       for both users; leaving removes the leaver's entry.
 * The database lives in the app's process, so it is written only where the server runs beside the
 * app (tests, the start command). Run alone, without Android's classes, the server keeps its rooms
 * to itself.
 */
package localserver;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static localserver.Store.num;
import static localserver.Store.str;

final class ChatDatabase {

    private static final boolean IN_APP = present("android.os.Looper");

    private ChatDatabase() {
    }

    private static boolean present(String className) {
        try {
            Class.forName(className, false, ChatDatabase.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** A message of the sender at the time (s) into the room (created with it when new); both users have the room again. */
    static void message(Store db, JsonObject room, String base, String senderId, int msgType, String text, boolean created, long time) {
        if (!IN_APP)
            return;
        String roomId = str(room, "roomid");
        DatabaseReference messages = FirebaseDatabase.getInstance().getReference("chat/v1_room-messages/" + roomId);
        Map<String, Object> message = new HashMap<>();
        message.put("message", text);
        message.put("msgType", msgType);
        List<Long> readBy = new ArrayList<>();
        readBy.add(Long.parseLong(senderId));
        message.put("readBy", readBy);
        message.put("timestamp", time);
        message.put("userId", Long.parseLong(senderId));

        JsonObject ad = db.ads.get(room.get("adid").getAsLong());
        Map<String, Object> update = new HashMap<>();
        String roomAd = "chat/v1_room-ad/" + roomId + "/";
        update.put("chat/v1_room-messages/" + roomId + "/" + messages.push().getKey(), message);
        update.put(roomAd + "lastmessage", message);
        if (created) {
            update.put(roomAd + "createdAt", time);
            update.put(roomAd + "createdUserId", Long.parseLong(senderId));
        }
        Map<String, Object> meta = new HashMap<>();
        meta.put("adid", ad.get("id").getAsLong());
        JsonElement images = ad.get("images");
        meta.put("image", images != null && images.getAsJsonArray().size() > 0 ? base + images.getAsJsonArray().get(0).getAsString() : "");
        meta.put("title", Store.title(ad));
        meta.put("descr", str(ad, "f_descr"));
        meta.put("allowimg", true);
        meta.put("answered", room.has("answered"));
        meta.put("price", ad.has("f_price") ? num(str(ad, "f_price")) : 0);
        meta.put("rent", ad.has("f_rent") ? num(str(ad, "f_rent")) : 0);
        meta.put("currency", str(ad, "f_currency"));
        update.put(roomAd + "meta-data", meta);
        for (JsonElement member : room.getAsJsonArray("members")) {
            JsonObject u = db.user(member.getAsLong());
            Map<String, Object> user = new HashMap<>();
            user.put("image", u.has("uf_photo") ? base + str(u, "uf_photo") : "");
            user.put("name", (str(u, "uf_fname") + " " + str(u, "uf_lname")).trim());
            user.put("hasleft", false);
            update.put(roomAd + "meta-user/" + member.getAsString(), user);
            update.put("chat/v1_user/" + member.getAsString() + "/roomIds/" + roomId, true);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
    }

    /** The user leaves the room: it goes from the user's rooms, and the other user reads that they left. */
    static void leave(JsonObject room, String userId) {
        if (!IN_APP)
            return;
        String roomId = str(room, "roomid");
        Map<String, Object> message = new HashMap<>();
        message.put("msgType", 4);
        List<Long> readBy = new ArrayList<>();
        readBy.add(Long.parseLong(userId));
        message.put("readBy", readBy);
        message.put("timestamp", Store.now());
        message.put("userId", Long.parseLong(userId));
        DatabaseReference messages = FirebaseDatabase.getInstance().getReference("chat/v1_room-messages/" + roomId);
        Map<String, Object> update = new HashMap<>();
        update.put("chat/v1_room-messages/" + roomId + "/" + messages.push().getKey(), message);
        update.put("chat/v1_room-ad/" + roomId + "/lastmessage", message);
        update.put("chat/v1_room-ad/" + roomId + "/meta-user/" + userId + "/hasleft", true);
        update.put("chat/v1_user/" + userId + "/roomIds/" + roomId, null);
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
    }
}
