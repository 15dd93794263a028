/*
 * Keeps a live list of the signed-in user's chat rooms, backed by Firebase Realtime Database. A
 * child listener on the user's roomIds node attaches one shared value listener to each room's
 * room-ad node. Each value update from that listener is slotted into chatRoomAdList by its
 * ordering, and the whole list is then pushed to the adapter. Clicking an item flagged as selected
 * starts an action mode, and its delete item asks the hosting activity, through ChatListCallback,
 * to confirm. deleteChats sends one request per selected room and counts the answers so it knows
 * when to dismiss the host's progress dialog. searchText shows a filtered copy and leaves
 * chatRoomAdList as it is.
 */
package com.renvarix.encuentra24.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.adapters.ChatRoomAdsAdapter;
import com.renvarix.encuentra24.model.ChatAdMetaData;
import com.renvarix.encuentra24.model.ChatMessage;
import com.renvarix.encuentra24.model.ChatMetaUser;
import com.renvarix.encuentra24.model.ChatRoomAd;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.chat.api.ChatResponseParser;
import com.renvarix.encuentra24.chat.api.DeleteChatMessageRequest;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.SpacesMyAdsItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatListFragment extends Fragment implements ActionMode.Callback,
        CallListener, ChatRoomAdsAdapter.ItemClickListener {

    private final String TAG = "ChatListFragment";

    private RecyclerView recyclerView;
    private TextView tvNoChats;
    private ChatRoomAdsAdapter userChatsAdapter;

    private ActionMode actionMode;

    private User user;

    /**
     * Rooms in display order. The room-ad value listener adds and reorders entries, and
     * onChildRemoved drops them. onChildRemoved removes an entry by passing a new ChatRoomAd that
     * carries only the room id, so lookups here go through ChatRoomAd.equals.
     */
    private final ArrayList<ChatRoomAd> chatRoomAdList = new ArrayList<>();

    private ChatListCallback callback;

    /**
     * Contract that the host activity must implement; onAttach casts the context to it.
     */
    public interface ChatListCallback {

        void dismissProgressDialog();

        void confirmDeletion();

        void onFragmentAttached();

        void onFragmentDetached();

    }

    /**
     * Maps each room-ad reference to the listener attached to it, so onChildRemoved can detach a
     * single room and onDestroy can detach all of them. Every value put here is the same
     * newRoomAdValueEventListener instance.
     */
    private final Map<DatabaseReference, ValueEventListener> mRefs = new HashMap<>();

    /**
     * The user's room-ids reference that has the child listener attached, so it can be detached
     * in onDestroyView.
     */
    private DatabaseReference userRoomIdsRef;

    public static ChatListFragment newInstance() {
        return new ChatListFragment();
    }

    public ChatListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chats_list, container, false);
        recyclerView = v.findViewById(R.id.chats_list_rv);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        tvNoChats = v.findViewById(R.id.tv_no_chats);
        tvNoChats.setText(ResourceUtils.getString(R.string.TR_AUN_NO_TIENE_CHAT));

        // If no user is logged in, getUserChats attaches nothing and the list stays empty.
        user = LoginUtils.getInstance().getCurrentUser();

        int spacesInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.addItemDecoration(new SpacesMyAdsItemDecoration(spacesInPixels));

        userChatsAdapter = new ChatRoomAdsAdapter(getActivity(), this);
        recyclerView.setAdapter(userChatsAdapter);

        getUserChats();

        return v;
    }

    @Override
    public void onDestroyView() {
        // Detaching here stops new room subscriptions once the view is gone. The per-room value
        // listeners stay registered in mRefs until onDestroy.
        if (userRoomIdsRef != null) {
            userRoomIdsRef.removeEventListener(childEventListener);
            userRoomIdsRef = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {

            // If the host does not implement ChatListCallback, the cast throws, and the catch
            // below rethrows with a clearer message.
            this.callback = (ChatListCallback) context;
            if (this.callback != null) {
                this.callback.onFragmentAttached();
            }

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement callback");
        }
    }

    @Override
    public void onDetach() {
        callback.onFragmentDetached();
        super.onDetach();
    }

    /**
     * Watches chat/v1_user/{userId}/roomIds. The one-shot read only decides whether to show the
     * empty text when the node does not exist. The child listener then reports each existing room
     * id, and any later one, through onChildAdded.
     */
    private void getUserChats(){

        if (user != null) {
            DatabaseReference myRef = FirebaseDatabase.getInstance()
                    .getReference()
                    .child("chat")
                    .child("v1_user")
                    .child(String.valueOf(user.getId()))
                    .child("roomIds");

            myRef.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // This branch only ever makes the empty text visible; onChildAdded hides it
                    // again.
                    if (dataSnapshot.getValue() == null) {

                        tvNoChats.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }

            });

            myRef.addChildEventListener(childEventListener);
            // Kept so that onDestroyView can remove the child listener.
            userRoomIdsRef = myRef;

        }

    }

    /**
     * Shared by all rooms. Each snapshot is one chat/v1_room-ad/{roomId} node. An empty list gets
     * the room appended, and a room with no last message moves to the front. Otherwise the room is
     * inserted before the first entry it compares greater than. For example, with [A, B, C] and an
     * update of C that compares greater than B but not A: at i=1, C is not equal to B, its old
     * index 2 is not below 1, so C is removed and added at 1, giving [A, C, B].
     */
    private final ValueEventListener newRoomAdValueEventListener = new ValueEventListener() {

        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

            if (dataSnapshot.getValue() != null){

                ChatRoomAd chatRoomAd = dataSnapshot.getValue(ChatRoomAd.class);
                if (chatRoomAd != null){
                    // The room id is not part of the stored value, so it is taken from the
                    // snapshot key. Equality, selection and deletion all depend on it.
                    chatRoomAd.setRoomId(dataSnapshot.getKey());

                    if (!chatRoomAdList.isEmpty()){

                        ChatMessage lastMessage = chatRoomAd.getLastmessage();

                        boolean added = false;

                        if (lastMessage != null) {

                            // Insert before the first room it sorts ahead of, replacing it if it is the same room
                            for (int i=0; i<chatRoomAdList.size(); i++){
                                int res = chatRoomAd.compareTo(chatRoomAdList.get(i));
                                if (res > 0){

                                    // The same room already sits at this position, so it is
                                    // replaced in place.
                                    if (chatRoomAd.equals(chatRoomAdList.get(i))){

                                        chatRoomAdList.set(i, chatRoomAd);

                                    } else {

                                        // A copy of the same room elsewhere is dropped before
                                        // inserting, so a room moved by an update appears once.
                                        int oldIndex = chatRoomAdList.indexOf(chatRoomAd);
                                        chatRoomAdList.remove(chatRoomAd);
                                        // Removing an old copy that sat before i shifts every
                                        // later entry left by one, so the insertion point becomes
                                        // i - 1.
                                        chatRoomAdList.add(oldIndex >= 0 && oldIndex < i ? i - 1 : i, chatRoomAd);
                                    }

                                    added = true;
                                    break;
                                }

                            }

                        } else {
                            // A room without a last message drops any older copy and goes to the
                            // top.
                            chatRoomAdList.remove(chatRoomAd);
                            chatRoomAdList.add(0, chatRoomAd);
                            added = true;
                        }

                        // The room compared greater than nothing, so any copy of it is removed and
                        // it goes to the end.
                        if (!added){
                            chatRoomAdList.remove(chatRoomAd);
                            chatRoomAdList.add(chatRoomAd);
                        }

                    } else {
                        chatRoomAdList.add(chatRoomAd);
                    }

                    userChatsAdapter.setAds(chatRoomAdList, true);
                }

            }

        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.w(TAG, "onCancelled: ", databaseError.toException());
        }
    };

    /**
     * onChildAdded subscribes to a room's room-ad node, and onChildRemoved unsubscribes it and
     * drops the room from the list. Changed and moved events are only logged.
     */
    private final ChildEventListener childEventListener = new ChildEventListener() {

        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
            Log.d(TAG, "onChildAdded:" + dataSnapshot.getKey());

            String roomID = dataSnapshot.getKey();

            DatabaseReference roomAdRef = FirebaseDatabase.getInstance()
                    .getReference()
                    .child("chat")
                    .child("v1_room-ad")
                    .child(roomID);

            roomAdRef.addValueEventListener(newRoomAdValueEventListener);
            mRefs.put(roomAdRef, newRoomAdValueEventListener);

            // Hidden as soon as any room id arrives, before that room's data has loaded.
            tvNoChats.setVisibility(View.GONE);

        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
            Log.d(TAG, "onChildChanged:" + dataSnapshot.getKey());
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            Log.d(TAG, "onChildRemoved:" + dataSnapshot.getKey());

            DatabaseReference roomAdRef = FirebaseDatabase.getInstance()
                    .getReference()
                    .child("chat")
                    .child("v1_room-ad")
                    .child(dataSnapshot.getKey());

            // The listener is looked up with a newly built reference to the same path as the one
            // stored in onChildAdded.
            ValueEventListener adValueEventListener = mRefs.remove(roomAdRef);
            roomAdRef.removeEventListener(adValueEventListener);

            // A probe object carrying only the room id, used to find and remove the matching entry
            // through equals.
            ChatRoomAd chatRoomAd = new ChatRoomAd();
            chatRoomAd.setRoomId(dataSnapshot.getKey());

            chatRoomAdList.remove(chatRoomAd);

            userChatsAdapter.setAds(chatRoomAdList, false);

            // When the last room is removed, the empty-state text comes back.
            if (chatRoomAdList.isEmpty()){

                tvNoChats.setVisibility(View.VISIBLE);

            }

        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {
            Log.d(TAG, "onChildMoved:" + dataSnapshot.getKey());
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.w(TAG, "onCancelled: ", databaseError.toException());
        }

    };

    /**
     * Hides the rooms that match the text nowhere, comparing case-insensitively. It checks the
     * other participant's name first, then the ad title, then the last message. The adapter gets a
     * copy of chatRoomAdList minus those rooms, so a later call always starts from the full list.
     * Rooms with no meta users never enter filteres and therefore always stay visible. With an
     * empty text, any non-null name, title or message contains it, so those rooms are kept.
     */
    public void searchText(String text){

        List<ChatRoomAd> filteres = new ArrayList<>();
        ArrayList<ChatRoomAd> all = new ArrayList<>(chatRoomAdList);

        for (ChatRoomAd chatRoomAd : chatRoomAdList) {

            boolean filtered = false;

            HashMap<String, ChatMetaUser> metaUsers = chatRoomAd.getMetaUser();
            if (metaUsers != null) {

                // Only the first participant other than the current user is matched by name
                for (Map.Entry<String, ChatMetaUser> entry : metaUsers.entrySet()) {

                    String key = entry.getKey();
                    // Meta users are keyed by user id strings. When the current user is null, no
                    // name is checked at all.
                    if (this.user != null && !String.valueOf(this.user.getId()).equals(key)) {

                        if (entry.getValue().getName().toLowerCase().contains(text.toLowerCase())) {
                            filtered = true;
                        }

                        break;

                    }

                }

                if (!filtered) {

                    ChatAdMetaData adMetaData = chatRoomAd.getMetaData();
                    if (adMetaData != null && adMetaData.getTitle().toLowerCase().contains(text.toLowerCase())) {
                        filtered = true;
                    }

                }

                if (!filtered) {

                    ChatMessage chatMessage = chatRoomAd.getLastmessage();
                    if (chatMessage != null && chatMessage.getMessage() != null &&
                            chatMessage.getMessage().toLowerCase().contains(text.toLowerCase())) {
                        filtered = true;
                    }
                }

                if (!filtered) {

                    filteres.add(chatRoomAd);
                }
            }
        }
        // removeAll matches by equals against the copy, leaving chatRoomAdList unchanged.
        all.removeAll(filteres);
        userChatsAdapter.setAds(all, false);
    }

    @Override
    public void onDestroy() {
        // Detaches every per-room listener recorded in mRefs. Finishing the action mode then
        // triggers onDestroyActionMode, which clears the adapter selection.
        super.onDestroy();

        for(Map.Entry<DatabaseReference, ValueEventListener> entry : mRefs.entrySet()) {
            DatabaseReference adRef = entry.getKey();
            ValueEventListener adValueEventListener = entry.getValue();
            adRef.removeEventListener(adValueEventListener);
        }

        destroyActionMode();

    }

    @Override
    public void onItemClicked(int position, ChatRoomAd chatRoomAd, boolean selected) {

        if (selected && actionMode == null) {

            // startActionMode calls onCreateActionMode on this fragment, which builds the delete
            // menu.
            actionMode = (getActivity()).startActionMode(this);

            userChatsAdapter.toggleSelection(position, chatRoomAd.getRoomId());

            actionMode.setTitle(userChatsAdapter.getSelectedCount() + " " + ResourceUtils.getString(R.string.TR_SELECCIONADO));

        } else if (actionMode != null) {

            userChatsAdapter.toggleSelection(position, chatRoomAd.getRoomId());

            if (userChatsAdapter.getSelectedCount() > 0) {

                actionMode.setTitle(userChatsAdapter.getSelectedCount() + " " + ResourceUtils.getString(R.string.TR_SELECCIONADO));

            } else {

                // Finishing leads to onDestroyActionMode, which nulls actionMode and clears the
                // selection.
                actionMode.finish();
            }

        } else {

            LaunchUtils.launchChatActivity(getActivity(), chatRoomAd, null, null);

            AnalyticsTracker.getInstance().trackEvent("USER", "USER_CHAT_ROOM",
                    chatRoomAd.getRoomId());

        }

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        mode.getMenuInflater().inflate(R.menu.menu_cab, menu);
        menu.findItem(R.id.menu_action_delete_chat).setTitle(ResourceUtils.getString(R.string.TR_ELIMINAR));

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        if( item.getItemId() == R.id.menu_action_delete_chat ) {

            // The confirm button defers to the host's confirmDeletion; the cancel button ends the
            // action mode and so clears the selection.
            DialogUtils.showCustomDialog(getActivity(),
                    ResourceUtils.getString(R.string.TR_ELIMINAR_CHATS),
                    ResourceUtils.getString(R.string.TR_ACCION_NO_DESHACER),
                    R.drawable.ic_phone_call_warning,
                    true,
                    ResourceUtils.getString(R.string.TR_ELIMINAR),
                    (dialog, which) -> callback.confirmDeletion(),
                    ResourceUtils.getString(R.string.TR_CANCELAR),
                    (dialog, which) -> actionMode.finish());

        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        userChatsAdapter.clearSelection();
    }

    private void destroyActionMode() {

        if (actionMode != null){

            actionMode.finish();

        }
    }

    /**
     * These count the answers to delete requests against the number sent. They are changed only
     * inside runnables posted to mHandler.
     */
    private int deleted = 0;
    private int totalToDelete;

    /**
     * totalToDelete and the room ids are read before the action mode is finished, because
     * finishing clears the adapter selection they come from.
     */
    public void deleteChats(String userId) {

        totalToDelete = userChatsAdapter.getSelectedCount();
        final List<String> roomIds = userChatsAdapter.getSelectedRoomIds();

        for (String roomId : roomIds) {

            launchDeleteChatRequest(roomId, userId);
        }

        if (actionMode != null){
            actionMode.finish();
        }

    }

    public void stopRecyclerScroll() {

        if (recyclerView != null) {

            recyclerView.stopScroll();
        }

    }

    private void launchDeleteChatRequest(String roomId, String userId) {

        DeleteChatMessageRequest deleteChatRequest = new DeleteChatMessageRequest(userId, roomId);
        // This fragment is the listener, so each answer returns through onCallObtained or onError.
        new CachedCallService<>(new ChatResponseParser()).executeAsync(deleteChatRequest, this);

    }

    /**
     * Created with the looper of the thread that builds the fragment. Posting to it keeps the
     * counter updates and the dialog calls on that thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCallObtained(String serviceKey, ServiceResponse response) {

        // Only delete answers are handled; any other service key is ignored.
        if ("DELETE_CHAT_MESSAGE".equals(serviceKey)) {

            mHandler.post(() -> {
                deleted++;

                // The progress dialog is dismissed once every delete request has answered
                if (deleted == totalToDelete){

                    // Example: with three rooms selected, the first two answers only raise deleted
                    // to 1 and 2. The third makes it equal to 3, resets both counters to 0 and
                    // dismisses the dialog.
                    deleted = 0;
                    totalToDelete = 0;
                    callback.dismissProgressDialog();
                }

                // A failed delete shows its own error dialog even when it is the answer that
                // closed the progress dialog.
                if (!response.isSuccess()) {

                    DialogUtils.showErrorDialog(getActivity(), null, response.getMessage());
                }
            });

        }

    }

    @Override
    public void onError(ServiceError serviceError) {
        mHandler.post(() -> {
            deleted++;

            if (deleted == totalToDelete){

                deleted = 0;
                totalToDelete = 0;
                callback.dismissProgressDialog();
            }

            // The counting above still happens when the fragment is detached; only the error
            // dialog is skipped.
            if (getActivity() == null) {
                return;
            }

            if ( (serviceError != null) && (!StringUtils.isEmpty(serviceError.getMessage())) ) {
                DialogUtils.showErrorDialog(getActivity(),
                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                        serviceError.getMessage());
            } else {
                DialogUtils.showErrorDialog(getActivity(),
                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                        ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
            }
        });
    }
}
