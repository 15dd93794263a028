/*
 * Renders a live chat message list fed by a Firebase query, choosing one of nine row layouts for
 * each message from its type and from whether the signed-in user sent it. getItemViewType picks
 * the layout, onCreateViewHolder inflates the matching holder, and onBindViewHolder hands off to a
 * bind method. That method fills day headers, times, avatars, read ticks and the content:
 * linkified text, a photo, a map pin parsed from the message, a left-the-chat notice, or a video
 * thumbnail with its duration. Binding a row sent by someone else also adds the current user to
 * the message's readBy list and writes it to the database. Photo urls are gathered into a shared
 * list so that a tap opens a viewer at the right index.
 */
package com.renvarix.encuentra24.chat.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.resources.ResourceUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.chat.utils.VideoUrl;
import com.renvarix.encuentra24.model.ChatMessage;
import com.renvarix.encuentra24.model.ChatMetaUser;
import com.renvarix.encuentra24.model.MapLocation;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.utils.FileUtils;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;
import com.renvarix.encuentra24.utils.customtabs.CustomTabsOnClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.norvevik.g.maps.MapView;
import org.norvevik.g.maps.OnMapReadyCallback;

public class ChatMessagesAdapter extends FirebaseRecyclerAdapter<ChatMessage, RecyclerView.ViewHolder> {

    /**
     * Receives the adapter's onDataChanged callback, which fires after the Firebase snapshot list
     * has been updated.
     */
    public interface ChatAdapterListener {
        void onDataChanged();
    }

    /**
     * These values are only keys passed between getItemViewType, onCreateViewHolder and
     * onBindViewHolder, so each must stay distinct and each must have a case in both switches.
     */
    private static final int VIEW_TYPE_ME = 0;
    private static final int VIEW_TYPE_OTHER = 1;
    private static final int VIEW_TYPE_PHOTO_ME = 2;
    private static final int VIEW_TYPE_PHOTO_OTHER = 3;
    private static final int VIEW_TYPE_LOCATION_ME = 4;
    private static final int VIEW_TYPE_LOCATION_OTHER = 5;
    private static final int VIEW_TYPE_LEFT = 6;
    private static final int VIEW_TYPE_VIDEO_ME = 7;
    private static final int VIEW_TYPE_VIDEO_OTHER = 8;

    private static class MyMessageHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView timestamp;
        final TextView timestampHeader;
        final ImageView checkIcon;

        MyMessageHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tVmessage);
            timestamp = itemView.findViewById(R.id.tVtimestamp);
            timestampHeader = itemView.findViewById(R.id.tVtimestamp_header);
            checkIcon = itemView.findViewById(R.id.iVcheck);
        }
    }

    private static class OtherMessageHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView timestamp;
        final TextView timestampHeader;
        final CircleImageView userPhoto;

        OtherMessageHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tVmessage);
            timestamp = itemView.findViewById(R.id.tVtimestamp);
            timestampHeader = itemView.findViewById(R.id.tVtimestamp_header);
            userPhoto = itemView.findViewById(R.id.iv_user_photo);
        }
    }

    /**
     * Shared by the own-photo and other-photo layouts; the bind code touches checkIcon only for
     * the current user's messages, so an other-side layout need not contain it.
     */
    private static class PhotoMessageHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final CircleImageView userPhoto;
        final TextView timestamp;
        final TextView timestampHeader;
        final ImageView checkIcon;

        PhotoMessageHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.iv_photo);
            userPhoto = itemView.findViewById(R.id.iv_user_photo);
            timestamp = itemView.findViewById(R.id.tVtimestamp);
            timestampHeader = itemView.findViewById(R.id.tVtimestamp_header);
            checkIcon = itemView.findViewById(R.id.iVcheck);
        }
    }

    /**
     * Holds a lite map view whose map object arrives asynchronously, so the map and the location
     * can come in either order; whichever arrives second triggers updateMap.
     */
    private static class LocationMessageHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        final Context context;
        final TextView timestamp;
        final TextView timestampHeader;
        final TextView address;
        final CircleImageView userPhoto;
        final MapView mapView;
        final ImageView checkIcon;
        org.norvevik.g.maps.ExtensionMap googleMap;
        MapLocation location;

        LocationMessageHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            timestamp = itemView.findViewById(R.id.tVtimestamp);
            timestampHeader = itemView.findViewById(R.id.tVtimestamp_header);
            address = itemView.findViewById(R.id.tvAddress);
            userPhoto = itemView.findViewById(R.id.iv_user_photo);
            mapView = itemView.findViewById(R.id.map_lite);
            checkIcon = itemView.findViewById(R.id.iVcheck);

            // The MapView must get onCreate before getMapAsync; null is passed because a recycler
            // row has no saved instance state.
            mapView.onCreate(null);
            mapView.getMapAsync(this);
        }

        /**
         * If the map is not ready yet, the location is only stored, and onMapReady draws it later.
         */
        void setLocation(MapLocation location) {
            this.location = location;
            if (googleMap != null) {
                updateMap();
            }
        }

        @Override
        public void onMapReady(org.norvevik.g.maps.ExtensionMap googleMap) {
            // Keeping the map lets later setLocation calls on a recycled holder redraw straight
            // away.
            this.googleMap = googleMap;
            org.norvevik.g.maps.MapsInitializer.initialize(context);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            if (location != null) {
                updateMap();
            }
        }

        /**
         * Callers ensure that both googleMap and location are set; clear() removes the marker left
         * by a row this holder showed earlier.
         */
        void updateMap() {
            googleMap.clear();
            googleMap.addMarker(new org.norvevik.g.maps.model.MarkerOptions()
                    .position(location.center)
                    .icon(org.norvevik.g.maps.model.BitmapDescriptorFactory.fromResource(context, R.drawable.ic_marker_featured)));
            org.norvevik.g.maps.CameraUpdate cu = org.norvevik.g.maps.CameraUpdateFactory.newLatLngZoom(location.center, location.zoom);
            googleMap.moveCamera(cu);
            // The click listener ignores the clicked point and always opens the stored location.
            googleMap.setOnMapClickListener(this::openInMaps);
        }

        /**
         * Builds a web map query from the stored centre and zoom and opens it with ACTION_VIEW.
         */
        private void openInMaps(org.norvevik.g.maps.model.LatLng clicked) {
            String geoUri = "https://maps.google.com/maps?q={0},{1}&ll={0},{1}&z={2}";
            // The coordinates are turned into strings first, so MessageFormat uses them as plain
            // text and does not apply its locale number formatting, such as grouping separators.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MessageFormat.format(geoUri,
                    String.valueOf(location.center.getLatitude()).replace(",", "."),
                    String.valueOf(location.center.getLongitude()).replace(",", "."),
                    location.zoom))));
        }
    }

    private static class LeftChatHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView timestamp;
        final TextView timestampHeader;

        LeftChatHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tVmessage);
            timestamp = itemView.findViewById(R.id.tVtimestamp);
            timestampHeader = itemView.findViewById(R.id.tVtimestamp_header);
        }
    }

    /**
     * Same views as the photo holder, plus a text view that receives the duration computed in the
     * background by loadVideoDuration.
     */
    private static class VideoMessageHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final CircleImageView userPhoto;
        final TextView timestamp;
        final TextView timestampHeader;
        final ImageView checkIcon;
        final TextView durationText;

        VideoMessageHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.iv_photo);
            userPhoto = itemView.findViewById(R.id.iv_user_photo);
            timestamp = itemView.findViewById(R.id.tVtimestamp);
            timestampHeader = itemView.findViewById(R.id.tVtimestamp_header);
            checkIcon = itemView.findViewById(R.id.iVcheck);
            durationText = itemView.findViewById(R.id.tv_duration);
        }
    }

    /**
     * Formats times as dates only, in the default time zone, so two messages compare equal exactly
     * when they fall on the same local calendar day.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
    private final LayoutInflater inflater;
    private final Context context;
    private final User currentUser;
    private final String currentUserPhoto;
    private final String otherUserPhoto;
    /**
     * Photo urls in the order the image viewer pages through them; it is filled lazily by
     * collectImageUrl and never cleared by this adapter.
     */
    private final ArrayList<String> imageUrls;
    private final HashMap<String, ChatMetaUser> chatUsers;
    private final ChatAdapterListener listener;
    private final String roomId;
    /**
     * Stays 0 when chatUsers is null; read ticks turn double only when the readBy size equals this
     * count.
     */
    private int participantCount;

    public ChatMessagesAdapter(Context context, FirebaseRecyclerOptions<ChatMessage> options, ChatAdapterListener listener, String currentUserPhoto, String otherUserPhoto, HashMap<String, ChatMetaUser> chatUsers, String roomId) {
        super(options);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.currentUserPhoto = currentUserPhoto;
        this.otherUserPhoto = otherUserPhoto;
        // The signed-in user is read once, so every sender comparison uses the account that was
        // active when the adapter was built.
        this.currentUser = LoginUtils.getInstance().getCurrentUser();
        imageUrls = new ArrayList<>();
        this.chatUsers = chatUsers;
        if (chatUsers != null) {
            participantCount = chatUsers.size();
        }
        this.roomId = roomId;
        this.listener = listener;
    }

    @Override
    public void onDataChanged() {
        // Forwards to the listener with no null check, so a listener must be passed to the
        // constructor.
        listener.onDataChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Text, photo, location and video rows split by sender; a left-chat notice uses one layout
        // whoever sent it.
        ChatMessage item = getItem(position);
        if (item.getMsgType() == StaticResources.Firebase.MSG_TYPE_TEXT) {
            return item.getUserId() == currentUser.getId() ? VIEW_TYPE_ME : VIEW_TYPE_OTHER;
        }
        if (item.getMsgType() == StaticResources.Firebase.MSG_TYPE_PHOTO) {
            return item.getUserId() == currentUser.getId() ? VIEW_TYPE_PHOTO_ME : VIEW_TYPE_PHOTO_OTHER;
        }
        if (item.getMsgType() == StaticResources.Firebase.MSG_TYPE_LOCATION) {
            return item.getUserId() == currentUser.getId() ? VIEW_TYPE_LOCATION_ME : VIEW_TYPE_LOCATION_OTHER;
        }
        if (item.getMsgType() == StaticResources.Firebase.MSG_TYPE_LEFT) {
            return VIEW_TYPE_LEFT;
        }
        if(item.getMsgType() == StaticResources.Firebase.MSG_TYPE_VIDEO){
            return item.getUserId() == currentUser.getId() ? VIEW_TYPE_VIDEO_ME : VIEW_TYPE_VIDEO_OTHER;
        }
        // Any message type not handled above falls back to the text layouts, so every item maps to
        // one of the nine view types.
        return item.getUserId() == currentUser.getId() ? VIEW_TYPE_ME : VIEW_TYPE_OTHER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Photo, location and video types each share one holder class between their own and other
        // layouts; only the inflated layout differs.
        switch (viewType) {
            case VIEW_TYPE_PHOTO_OTHER:
                view = inflater.inflate(R.layout.item_chat_photo_other, parent, false);
                return new PhotoMessageHolder(view);
            case VIEW_TYPE_OTHER:
                view = inflater.inflate(R.layout.item_chat_other, parent, false);
                return new OtherMessageHolder(view);
            case VIEW_TYPE_PHOTO_ME:
                view = inflater.inflate(R.layout.item_chat_photo_me, parent, false);
                return new PhotoMessageHolder(view);
            case VIEW_TYPE_LOCATION_ME:
                view = inflater.inflate(R.layout.item_chat_location_me, parent, false);
                return new LocationMessageHolder(context, view);
            case VIEW_TYPE_ME:
                view = inflater.inflate(R.layout.item_chat_me, parent, false);
                return new MyMessageHolder(view);
            case VIEW_TYPE_LOCATION_OTHER:
                view = inflater.inflate(R.layout.item_chat_location_other, parent, false);
                return new LocationMessageHolder(context, view);
            case VIEW_TYPE_LEFT:
                view = inflater.inflate(R.layout.item_chat_left, parent, false);
                return new LeftChatHolder(view);
            case VIEW_TYPE_VIDEO_ME:
                view = inflater.inflate(R.layout.item_chat_video_me, parent, false);
                return new VideoMessageHolder(view);
            case VIEW_TYPE_VIDEO_OTHER:
                view = inflater.inflate(R.layout.item_chat_video_other, parent, false);
                return new VideoMessageHolder(view);
        }
        // Reached only for a viewType outside the nine constants, which getItemViewType never
        // returns.
        return null;
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position, ChatMessage model) {
        // The view type is worked out again from the position, and the holder is cast to the class
        // that onCreateViewHolder built for that same type.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_ME:
                bindMyMessage((MyMessageHolder) holder, model, position);
                break;
            case VIEW_TYPE_OTHER:
                bindOtherMessage((OtherMessageHolder) holder, model, position);
                break;
            case VIEW_TYPE_PHOTO_OTHER:
            case VIEW_TYPE_PHOTO_ME:
                bindPhotoMessage((PhotoMessageHolder) holder, model, position);
                break;
            case VIEW_TYPE_LOCATION_OTHER:
            case VIEW_TYPE_LOCATION_ME:
                bindLocationMessage((LocationMessageHolder) holder, model, position);
                break;
            case VIEW_TYPE_LEFT:
                bindLeftChat((LeftChatHolder) holder, model, position);
                break;
            case VIEW_TYPE_VIDEO_ME:
            case VIEW_TYPE_VIDEO_OTHER:
                bindVideoMessage((VideoMessageHolder) holder, model, position);
                break;
        }
    }

    private void bindMyMessage(MyMessageHolder holder, ChatMessage model, int position) {
        // A message with null text leaves the recycled row showing whatever it was last bound to.
        if (model.getMessage() != null) {
            // The day header appears only above the first message of each calendar day.
            if (!isSameDayAsPrevious(model, position)) {
                holder.timestampHeader.setVisibility(View.VISIBLE);
                holder.timestampHeader.setText(formatTime(model.getTimestamp(), true));
            } else {
                holder.timestampHeader.setVisibility(View.GONE);
            }
            holder.timestamp.setText(formatTime(model.getTimestamp(), false));
            // For example, with two participants, a readBy list holding two ids shows the double
            // tick and a list holding one shows the single tick.
            if (participantCount == model.getReadBy().size()) {
                holder.checkIcon.setImageResource(R.drawable.ic_double_check);
            } else {
                holder.checkIcon.setImageResource(R.drawable.ic_check);
            }
            // Turns urls in the text into clickable spans handled by CustomTabsOnClickListener;
            // the LinkMovementMethod set below is what lets a TextView send taps to those spans.
            SpannableString message = new SpannableString(model.getMessage());
            GenericUtils.linkifyUrl(message, new CustomTabsOnClickListener());
            holder.messageText.setText(message);
            holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void bindOtherMessage(OtherMessageHolder holder, ChatMessage model, int position) {
        if (model.getMessage() != null) {
            if (!isSameDayAsPrevious(model, position)) {
                holder.timestampHeader.setVisibility(View.VISIBLE);
                holder.timestampHeader.setText(formatTime(model.getTimestamp(), true));
            } else {
                holder.timestampHeader.setVisibility(View.GONE);
            }
            holder.timestamp.setText(formatTime(model.getTimestamp(), false));
            loadImage(otherUserPhoto, holder.userPhoto, R.drawable.ic_account_circle);
            // Binding a received message counts as reading it, so scrolling it into view writes
            // the read receipt.
            markAsRead(model, position);
            SpannableString message = new SpannableString(model.getMessage());
            GenericUtils.linkifyUrl(message, new CustomTabsOnClickListener());
            holder.messageText.setText(message);
            holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void bindPhotoMessage(PhotoMessageHolder holder, ChatMessage model, int position) {
        if (!isSameDayAsPrevious(model, position)) {
            holder.timestampHeader.setVisibility(View.VISIBLE);
            holder.timestampHeader.setText(formatTime(model.getTimestamp(), true));
        } else {
            holder.timestampHeader.setVisibility(View.GONE);
        }
        // The current user's avatar is shown only on the last message of a run of their own text,
        // photo or location messages.
        if (model.getUserId() == currentUser.getId()) {
            // Only the last message of a run of own messages shows the avatar
            if (position < getItemCount() - 1) {
                // For example, if position 4 is an own photo and position 5 is an own text, the
                // avatar at 4 is hidden; the last item in the list always shows it.
                int nextItem = getItemViewType(position + 1);
                if (nextItem == VIEW_TYPE_ME
                        || nextItem == VIEW_TYPE_PHOTO_ME
                        || nextItem == VIEW_TYPE_LOCATION_ME) {
                    holder.userPhoto.setVisibility(View.GONE);
                } else {
                    loadImage(currentUserPhoto, holder.userPhoto, R.drawable.ic_account_circle);
                    holder.userPhoto.setVisibility(View.VISIBLE);
                }
            } else {
                loadImage(currentUserPhoto, holder.userPhoto, R.drawable.ic_account_circle);
                holder.userPhoto.setVisibility(View.VISIBLE);
            }
        } else {
            // The other side's avatar is always loaded, and its visibility is never changed here.
            loadImage(otherUserPhoto, holder.userPhoto, R.drawable.ic_account_circle);
        }
        // For a photo message, the message text holds the image url.
        loadTransformedImage(model.getMessage(), holder.photo, R.drawable.nophotos);
        holder.timestamp.setText(formatTime(model.getTimestamp(), false));
        // The contains check stops the same url being added again each time the row is bound
        // again.
        if (!imageUrls.contains(model.getMessage())) {
            collectImageUrl(model.getMessage());
        }
        // The lambda captures this row's model, so the viewer opens at this photo's index in
        // imageUrls.
        holder.photo.setOnClickListener(view -> openImageViewer(model, view));
        // Received photos are marked as read; own photos show the read tick instead.
        if (model.getUserId() != currentUser.getId()) {
            markAsRead(model, position);
        } else if (participantCount == model.getReadBy().size()) {
            holder.checkIcon.setImageResource(R.drawable.ic_double_check);
        } else {
            holder.checkIcon.setImageResource(R.drawable.ic_check);
        }
    }

    private void openImageViewer(ChatMessage model, View view) {
        // The context must be an Activity, because the cast is unchecked.
        LaunchUtils.launchImageViewerChatActivity((Activity)context, imageUrls, imageUrls.indexOf(model.getMessage()));
    }

    private void bindLocationMessage(LocationMessageHolder holder, ChatMessage model, int position) {
        if (!isSameDayAsPrevious(model, position)) {
            holder.timestampHeader.setVisibility(View.VISIBLE);
            holder.timestampHeader.setText(formatTime(model.getTimestamp(), true));
        } else {
            holder.timestampHeader.setVisibility(View.GONE);
        }
        // Own location rows never show an avatar.
        if (model.getUserId() == currentUser.getId()) {
            holder.userPhoto.setVisibility(View.GONE);
        } else {
            loadImage(otherUserPhoto, holder.userPhoto, R.drawable.ic_account_circle);
        }
        holder.timestamp.setText(formatTime(model.getTimestamp(), false));
        // Message format: longitude|latitude|zoom[|address]
        String[] locationSplit = model.getMessage().split("\\|");
        // With fewer than three fields the map and address are left as they were; for example,
        // "-79.5|8.9|15|Main St" gives longitude -79.5, latitude 8.9, zoom 15 and address "Main
        // St".
        if (locationSplit.length >= 3) {
            String longitude = locationSplit[0];
            String latitude = locationSplit[1];
            String zoom = locationSplit[2];
            String address = null;
            // An address is taken only when there are exactly four fields, so five or more fields
            // fall back to the default label.
            if (locationSplit.length == 4) {
                address = locationSplit[3];
            }
            holder.address.setText(address == null ? "Ubicación" : address);
            if (longitude != null && latitude != null && zoom != null) {
                try {
                    // MapLocation takes latitude before longitude, the reverse of the message
                    // order; a number that fails to parse is logged and the map is left unchanged.
                    holder.setLocation(new MapLocation(Double.valueOf(latitude), Double.valueOf(longitude), Float.valueOf(zoom)));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        if (model.getUserId() != currentUser.getId()) {
            markAsRead(model, position);
        } else if (participantCount == model.getReadBy().size()) {
            holder.checkIcon.setImageResource(R.drawable.ic_double_check);
        } else {
            holder.checkIcon.setImageResource(R.drawable.ic_check);
        }
    }

    private void bindLeftChat(LeftChatHolder holder, ChatMessage model, int position) {
        if (!isSameDayAsPrevious(model, position)) {
            holder.timestampHeader.setVisibility(View.VISIBLE);
            holder.timestampHeader.setText(formatTime(model.getTimestamp(), true));
        } else {
            holder.timestampHeader.setVisibility(View.GONE);
        }
        // chatUsers is keyed by the user id as a string; without a match the notice text stays as
        // it was inflated or last bound.
        ChatMetaUser chatUser = chatUsers != null ? chatUsers.get(String.valueOf(model.getUserId())) : null;
        if (chatUser != null) {
            String name = chatUser.getName();
            // The localized template gets the departing user's name through String.format.
            holder.messageText.setText(String.format(ResourceUtils.getString(R.string.TR_HA_ABANDONADO_CHAT), name));
        }
        holder.timestamp.setText(formatTime(model.getTimestamp(), false));
    }

    private void bindVideoMessage(VideoMessageHolder holder, ChatMessage model, int position){

        // Strip anything in front of the video URL
        if(!model.getMessage().startsWith("http")){
            // For example, a message with text before its first "http" is cut to start there; the
            // model is changed in place, so the duration, thumbnail and click handler below all
            // see the trimmed url.
            int index = model.getMessage().indexOf("http");
            if (index >= 0) {
                model.setMessage(model.getMessage().substring(index));
            }
        }

        if (!isSameDayAsPrevious(model, position)) {
            holder.timestampHeader.setVisibility(View.VISIBLE);
            holder.timestampHeader.setText(formatTime(model.getTimestamp(), true));
        } else {
            holder.timestampHeader.setVisibility(View.GONE);
        }
        // Same avatar rule as for photos; the next-row check looks only at own text, photo and
        // location types.
        if (model.getUserId() == currentUser.getId()) {
            if (position < getItemCount() - 1) {
                int nextItem = getItemViewType(position + 1);
                if (nextItem == VIEW_TYPE_ME
                        || nextItem == VIEW_TYPE_PHOTO_ME
                        || nextItem == VIEW_TYPE_LOCATION_ME) {
                    holder.userPhoto.setVisibility(View.GONE);
                } else {
                    loadImage(currentUserPhoto, holder.userPhoto, R.drawable.ic_account_circle);
                    holder.userPhoto.setVisibility(View.VISIBLE);
                }
            } else {
                loadImage(currentUserPhoto, holder.userPhoto, R.drawable.ic_account_circle);
                holder.userPhoto.setVisibility(View.VISIBLE);
            }
        } else {
            loadImage(otherUserPhoto, holder.userPhoto, R.drawable.ic_account_circle);
        }
        // The duration is filled in later by a background task, so the text view first shows
        // whatever it already held.
        loadVideoDuration(model.getMessage(), holder.durationText);
        loadAvatar(model.getMessage(), holder.photo);
        holder.timestamp.setText(formatTime(model.getTimestamp(), false));
        // Taps start an external player for the url that was trimmed above.
        holder.photo.setOnClickListener(view -> onVideoClick(model, view));
        if (model.getUserId() != currentUser.getId()) {
            markAsRead(model, position);
        } else if (participantCount == model.getReadBy().size()) {
            holder.checkIcon.setImageResource(R.drawable.ic_double_check);
        } else {
            holder.checkIcon.setImageResource(R.drawable.ic_check);
        }
    }

    private void onVideoClick(ChatMessage model, View view){
        playVideo(model.getMessage());
    }

    /**
     * Compares against the item above in the list; the first row returns false, so it always gets
     * a header.
     */
    private boolean isSameDayAsPrevious(ChatMessage model, int position) {
        int secondDay = position - 1;
        if (secondDay >= 0) {
            ChatMessage secondItem = getItem(secondDay);
            // Timestamps are in seconds and are multiplied by 1000 into milliseconds before
            // formatting.
            String first = dayFormat.format(secondItem.getTimestamp() * 1000L);
            String second = dayFormat.format(model.getTimestamp() * 1000L);
            return first.equals(second);
        }
        return false;
    }

    /**
     * The first call scans every loaded item and collects each photo message in list order, which
     * includes the url being bound. Later calls append one url at a time, so the order of later
     * entries follows bind order.
     */
    private void collectImageUrl(String url) {
        if (imageUrls.isEmpty()) {
            for (int index = 0; index < getItemCount(); index++) {
                ChatMessage item = getItem(index);
                if (item.getMsgType() == StaticResources.Firebase.MSG_TYPE_PHOTO) {
                    imageUrls.add(item.getMessage());
                }
            }
        } else {
            imageUrls.add(url);
        }
    }

    private void loadImage(String url, ImageView view, int resource) {
        // Null, empty or that fixed placeholder path all show the local fallback drawable without
        // a network request.
        if (url == null || url.isEmpty() || url.equals("/images/temp/img1.jpg")) {
            view.setImageResource(resource);
        } else {
            // The request sends a fixed User-Agent header with the url; the fallback is used as
            // both placeholder and error image.
            GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());
            ChatGlide.getForContext(context)
                    .load(glideUrl)
                    .error(resource)
                    .placeholder(resource)
                    .into(view);
        }
    }

    /**
     * Loads a chat photo center-cropped with 3dp rounded corners and a cross-fade, and uses the
     * same fallback rules as loadImage.
     */
    private void loadTransformedImage(String url, ImageView view, int resource) {
        if (url == null || url.isEmpty() || url.equals("/images/temp/img1.jpg")) {
            view.setImageResource(resource);
        } else {
            // The crop is applied before rounding, so the corners are cut from the cropped bitmap.
            MultiTransformation<Bitmap> transformation =
                    new MultiTransformation<>(
                            new CenterCrop(),
                            new jp.wasabeef.glide.transformations.RoundedCornersTransformation(DimenUtils.dpToPx(context, 3), 0));
            ChatGlide.getForContext(context)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.bitmapTransform(transformation))
                    .error(resource)
                    .placeholder(resource)
                    .into(view);
        }
    }

    /**
     * Loads a thumbnail for the video by handing Glide a VideoUrl model; the automatic disk cache
     * stores the result.
     */
    private void loadAvatar(String filePath, ImageView avatar) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        ChatGlide.getForContext(context)
                .load(new VideoUrl(filePath))
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(options)
                .into(avatar);
    }

    /**
     * Turns a video location into a view intent: file urls become content uris, and content uris
     * become file paths.
     */
    private void playVideo(String uri){
        Uri action = Uri.parse(uri);
        if(uri.startsWith("file://")){
            action = FileUtils.getImageContentUri(context, uri);
        }
        if(uri.startsWith("content://")){
            action = Uri.parse(FileUtils.getPath(context, action));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW,action);
        // Setting data and type together fixes the MIME type as video/mp4, so the chooser offers
        // video players.
        intent.setDataAndType(action, "video/mp4");
        context.startActivity(intent);
    }

    /**
     * Reads the video's length off the main thread and writes it into the row's duration view in
     * onPostExecute, which runs on the UI thread.
     */
    private void loadVideoDuration(String uri, TextView durationText){
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String duration = null;
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    // A network url is read through the retriever, with an empty header map; any
                    // failure is logged and leaves duration null.
                    mediaMetadataRetriever.setDataSource(uri, new HashMap<>());
                    duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } catch (Exception e){
                    e.printStackTrace();
                } finally {
                    try {
                        // The retriever is always released, and an error while releasing is logged
                        // rather than thrown.
                        mediaMetadataRetriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The duration is in milliseconds; for example, 125000 gives 2 minutes and 125 -
                // 120 = 5 seconds, shown as "02:05".
                if(duration != null){
                    return String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(duration)),
                            TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(duration)) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(duration)))
                    );
                } else {
                    // With no duration the fallback shows a single minute digit, unlike the
                    // two-digit form above.
                    return "0:00";
                }
            }

            @Override
            protected void onPostExecute(String indicator) {
                setDuration(indicator);
            }

            protected void setDuration(String duration){
                durationText.setText(duration);
            }
        }.execute();
    }

    /**
     * Converts a seconds timestamp to a 24-hour clock time for the row, or to a day label for the
     * header.
     */
    private String formatTime(long unix, boolean isHeader) {
        Calendar now = Calendar.getInstance(Locale.getDefault());
        // For example, 1700000000 seconds becomes 1700000000000 milliseconds.
        long time = unix * 1000L;
        now.setTimeInMillis(time);
        if (!isHeader) {
            return DateFormat.format("kk:mm", now).toString();
        }
        // Adding one day and asking whether the result is today is how a message from yesterday is
        // detected; this is checked first, and other past days get a formatted date.
        boolean isYesterday = DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS);
        if (isYesterday) {
            return ResourceUtils.getString(R.string.TR_AYER);
        } else if (!DateUtils.isToday(time)) {
            return StaticResources.getInstance().getDateFormatted(now);
        } else {
            return ResourceUtils.getString(R.string.TR_HOY);
        }
    }

    /**
     * Records the current user as a reader of a received message in the local list, the message's
     * own readBy node and the room's lastmessage readBy node.
     */
    private void markAsRead(ChatMessage item, int position) {
        // The contains check makes a repeat bind a no-op, so each message is written at most once
        // per reader.
        if (!item.getReadBy().contains(currentUser.getId())) {
            item.getReadBy().add(currentUser.getId());
            // getRef(position) is the database reference of this snapshot, so the whole updated
            // list overwrites the message's readBy child.
            getRef(position).child("readBy").setValue(item.getReadBy());
            // The room's last-message node gets this message's readBy list, whichever message is
            // being bound.
            FirebaseDatabase.getInstance().getReference().child("chat")
                    .child("v1_room-ad")
                    .child(roomId)
                    .child("lastmessage")
                    .child("readBy")
                    .setValue(item.getReadBy());
        }
    }
}
