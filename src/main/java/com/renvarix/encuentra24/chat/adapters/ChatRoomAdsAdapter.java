/*
 * Shows a list of chat rooms in a RecyclerView, one row per ChatRoomAd, and keeps a set of
 * selected rooms by room id. Each bind fills a row from the room's user map, its ad metadata and
 * its last message. The current user, read once in the constructor, decides which name appears and
 * whether the unread marker shows. Clicks and long clicks go to the ItemClickListener with the
 * row's position at click time. toggleSelection and clearSelection change the selection set, then
 * ask for rows to be redrawn so the selection marker matches it.
 */
package com.renvarix.encuentra24.chat.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.ChatAdMetaData;
import com.renvarix.encuentra24.model.ChatMessage;
import com.renvarix.encuentra24.model.ChatMetaUser;
import com.renvarix.encuentra24.model.ChatRoomAd;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatRoomAdsAdapter extends RecyclerView.Adapter<ChatRoomAdsAdapter.ChatRoomViewHolder> {

    /**
     * Set while a row is bound and read by the "left the chat" text of that same bind. If a room
     * has no user other than the current one, it is empty.
     */
    private String otherUserName;

    /**
     * Used by loadAdImage to get the Glide request manager for each row's image.
     */
    private final Context context;
    /**
     * Read once at construction, so a later login change doesn't reach this adapter. When it is
     * null, rows show no user name and the unread marker stays hidden.
     */
    private final User currentUser;
    /**
     * The adapter owns this list: setAds copies the caller's items into it rather than keeping the
     * caller's list.
     */
    private final ArrayList<ChatRoomAd> ads;
    private final ItemClickListener listener;

    /**
     * Holds room ids, not positions, so a selection stays with its room when rows move. Each id
     * appears at most once because toggleSelection removes an id that is already present instead
     * of adding it again.
     */
    private final ArrayList<String> selectedRoomIds;

    public ChatRoomAdsAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.currentUser = LoginUtils.getInstance().getCurrentUser();
        this.ads = new ArrayList<>();
        this.listener = listener;
        this.selectedRoomIds = new ArrayList<>();
    }

    /**
     * Refills the list with two notifications: a full refresh for the clear, then an insert of
     * ads.size() rows starting at 0. The selection set is left as it is, so ids of rooms missing
     * from the new list still count in getSelectedCount.
     */
    public void setAds(ArrayList<ChatRoomAd> ads, boolean replaceAll) {
        this.ads.clear();
        notifyDataSetChanged();
        this.ads.addAll(ads);
        notifyItemRangeInserted(0, ads.size());
    }

    /**
     * Marca o desmarca el item como seleccionado y notifica el cambio de ese item
     */
    public void toggleSelection(int position, String roomId) {
        // A second call with the same roomId removes it. Only the row at position is redrawn, so
        // position has to be the row that shows roomId for its marker to change.
        if(selectedRoomIds.contains(roomId)) {
            selectedRoomIds.remove(roomId);
        } else {
            selectedRoomIds.add(roomId);
        }
        notifyItemChanged(position);
    }

    /**
     * Reset all selected items
     */
    public void clearSelection() {
        // Redraws every row, because any of them may be showing the selection marker.
        selectedRoomIds.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedRoomIds.size();
    }

    /**
     * Returns the adapter's own list, not a copy. A caller that changes it changes the selection
     * without any row being redrawn.
     */
    public List<String> getSelectedRoomIds() {
        return selectedRoomIds;
    }

    @Override
    public int getItemCount() {
        return ads.size();
    }

    @Override
    public ChatRoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not used, so every row is inflated from item_chat_list.
        return this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ChatRoomViewHolder holder, int position) {
        this.bindRoomViewHolder(holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(ChatRoomViewHolder holder) {
        this.detachViewHolder(holder);
    }

    public ChatRoomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_list, parent, false);
        ChatRoomViewHolder viewHolder = new ChatRoomViewHolder(itemView);

        return viewHolder;
    }

    public void bindRoomViewHolder(ChatRoomViewHolder holder, int position) {

        ChatRoomAd ad = ads.get(position);

        // SET OTHER USER NAME
        HashMap<String, ChatMetaUser> metaUser = ad.getMetaUser();
        // Both are reset before the search, so a recycled row drops the previous room's name, and
        // otherUserName stays empty when no other user is found.
        holder.userNameText.setText("");
        otherUserName = "";
        if(metaUser!=null) {
            // Takes the first key that differs from the current user's id written as a string. For
            // example, with id 42 and keys "42" and "77", the row shows the name stored under
            // "77". When several other users are present, HashMap iteration order decides which
            // name is shown.
            for (Map.Entry<String, ChatMetaUser> entry : metaUser.entrySet()) {
                String someId = entry.getKey();
                if (currentUser != null && !String.valueOf(currentUser.getId()).equals(someId)) {
                    ChatMetaUser someUser = entry.getValue();
                    holder.userNameText.setText(someUser.getName());
                    otherUserName = someUser.getName();
                    break;
                }
            }
        }

        // IMAGE , TITLE & PRICE
        ChatAdMetaData adMetaData = ad.getMetaData();
        // Without metadata, each view is reset in the else branch, so a recycled row doesn't keep
        // another ad's image, title or price.
        if(adMetaData!=null){
            loadAdImage(holder.adPhoto, adMetaData.getImage(), R.drawable.ic_chat_placeholder);
            holder.adTitleText.setText(adMetaData.getTitle());
            // The price is hidden when it is null or when its text is exactly "0". A text such as
            // "$0" is still shown.
            if(adMetaData.getFormattedPriceWithCurrency() != null
                    && !adMetaData.getFormattedPriceWithCurrency().toString().equals("0") ){
                holder.priceText.setText(adMetaData.getFormattedPriceWithCurrency());
                holder.priceText.setVisibility(View.VISIBLE);
            } else {
                holder.priceText.setVisibility(View.GONE);
            }
        } else {
            loadAdImage(holder.adPhoto, null, R.drawable.ic_chat_placeholder);
            holder.adTitleText.setText("");
            holder.priceText.setVisibility(View.GONE);
        }

        // LAST MESSAGE
        ChatMessage lastmessage = ad.getLastmessage();
        // Has to run after the name search above, because the text for a user leaving the chat
        // reads otherUserName.
        bindLastMessage(lastmessage, holder);

        // AD READED?
        if(currentUser!=null && !lastmessage.getReadBy().contains(currentUser.getId())) {
            // Shown only when someone is logged in and their id is not in the last message's
            // readBy list.
            holder.newMessageIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.newMessageIndicator.setVisibility(View.GONE);
        }

        // ITEM WAS SELECTED?
        if (selectedRoomIds.contains(ad.getRoomId())) {
            // The marker follows selectedRoomIds by room id, so a rebind after toggleSelection or
            // clearSelection brings it up to date.
            holder.selectedIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIndicator.setVisibility(View.GONE);
        }

        // NOTIFY AD CLICKED
        holder.itemView.setOnClickListener((view)-> notifyAdClicked(holder, ad, view));

        // NOTIFY AD LONG CLICKED
        holder.itemView.setOnLongClickListener((view)->notifyAdLongClicked(holder, ad, view));
    }

    /**
     * Reads getAdapterPosition when the click happens, not the position from bind time, so the
     * listener gets the row's current place after inserts or moves. It can be
     * RecyclerView.NO_POSITION while the row is being removed.
     */
    private void notifyAdClicked(ChatRoomViewHolder holder, ChatRoomAd ad, View view) {
        if(listener !=null) {
            listener.onItemClicked(holder.getAdapterPosition(), ad, false);
        }
    }

    /**
     * Returning true consumes the long press, so Android does not also fire a plain click for it.
     */
    private boolean notifyAdLongClicked(ChatRoomViewHolder holder, ChatRoomAd ad, View view) {
        if(listener !=null) {
            listener.onItemClicked(holder.getAdapterPosition(), ad, true);
        }
        return true;
    }

    private void bindLastMessage(ChatMessage lastmessage, ChatRoomViewHolder holder) {
        // Every branch puts formatTimestamp first, then a dash. A msgType that matches no case
        // leaves the row's text unchanged.
        switch (lastmessage.getMsgType()) {
            // text
            case 1:
                holder.lastMessageText.setText(String.format("%s - %s",formatTimestamp(lastmessage.getTimestamp()), lastmessage.getMessage()));
                break;
            // image
            case 2:
                holder.lastMessageText.setText(String.format("%s - \uD83D\uDCF7 %s",
                        formatTimestamp(lastmessage.getTimestamp()),
                        ResourceUtils.getString(R.string.TR_IMAGEN)));
                break;
            // video
            case 5:
                holder.lastMessageText.setText(String.format("%s - \uD83D\uDCF9 %s",
                        formatTimestamp(lastmessage.getTimestamp()),
                        ResourceUtils.getString(R.string.TR_VIDEO)));
                break;
            // the other user left the chat
            case 4:

                // otherUserName is the format argument of the resource string; it is empty when
                // the room lists no other user.
                holder.lastMessageText.setText(String.format("%s - %s",
                        formatTimestamp(lastmessage.getTimestamp()),
                        String.format(ResourceUtils.getString(R.string.TR_HA_ABANDONADO_CHAT),otherUserName)));
                break;
            // location
            case 3:

                // GENERATE PRETTY ADDRESS FROM LOCATION
                String message = lastmessage.getMessage();
                // Location content is split on "|". With exactly four fields, the fourth is shown:
                // "a|b|c|Main St" shows "Main St". "a|b|c|" splits into only three fields, because
                // split drops trailing empty strings, so it falls to the generic location label
                // below.
                String[] s = message.split("\\|");
                if(s.length==4){
                    String address = s[3];
                    if(address!=null) {
                        holder.lastMessageText.setText(String.format("%s - \uD83D\uDCCD %s",
                                formatTimestamp(lastmessage.getTimestamp()),
                                address));
                        // This break skips the fallback label; any other field count reaches the
                        // generic label instead.
                        break;
                    }
                }

                holder.lastMessageText.setText(String.format("%s - %s",
                        formatTimestamp(lastmessage.getTimestamp()),
                        ResourceUtils.getString(R.string.TR_UBICACION)));
                break;
        }
    }

    private void loadAdImage(ImageView imageView, String adPhoto, int placeholderResId) {
        // A null or empty path, or that fixed temp path, goes to the placeholder branch.
        if(adPhoto!=null && !adPhoto.isEmpty() && !adPhoto.equals("/images/temp/img1.jpg")) {
            // Only the first "small" in the path becomes "normal", so ".../small/x.jpg" turns into
            // ".../normal/x.jpg".
            String suffixPhoto = adPhoto.replaceFirst("small", "normal");
            GlideUrl glideUrl = new GlideUrl(suffixPhoto, new LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());

            // placeholderResId is shown while the image loads and again if the load fails.
            ChatGlide.getForContext(context)
                    .load(glideUrl)
                    .placeholder(placeholderResId)
                    .error(placeholderResId)
                    .into(imageView);

        } else {
            // Clearing cancels any pending load for this view first, so an earlier, slower request
            // from a recycled row can't replace the placeholder set next.
            ChatGlide.getForContext(context).clear(imageView);
            imageView.setImageResource(R.drawable.ic_chat_placeholder);
        }
    }

    /**
     * @param timestamp message timestamp from epoch
     * @return the time if the message is sent today or date
     */
    private String formatTimestamp(long timestamp) {
        // The timestamp is in seconds and is multiplied by 1000 to get milliseconds, so 60 becomes
        // 60,000.
        Calendar notificationCalendar = Calendar.getInstance(Locale.getDefault());
        notificationCalendar.setTimeInMillis(timestamp * 1000);
        // Messages from today show hour and minute; messages from other days use the date format
        // from StaticResources.
        if (DateUtils.isToday(notificationCalendar.getTimeInMillis()))
            return DateFormat.format("kk:mm", notificationCalendar).toString();
        return StaticResources.getInstance().getDateFormatted(notificationCalendar);
    }

    /**
     * Stops any animation still running on the row when it leaves the window, then does the
     * default handling.
     */
    public void detachViewHolder(ChatRoomViewHolder holder) {
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    public interface ItemClickListener {
        void onItemClicked(int position, ChatRoomAd ad, boolean longSelected);
    }

    /**
     * Finds each child view once when a row is inflated, so binding doesn't search the view tree
     * again.
     */
    static class ChatRoomViewHolder extends RecyclerView.ViewHolder {

        final ImageView adPhoto;
        final ImageView selectedIndicator;
        final TextView userNameText;
        final TextView adTitleText;
        final TextView lastMessageText;
        final TextView priceText;
        final View newMessageIndicator;

        ChatRoomViewHolder(View itemView) {
            super(itemView);
            this.adPhoto = (ImageView) itemView.findViewById(R.id.iv_ad_photo);
            this.selectedIndicator = itemView.findViewById(R.id.iv_chat_selected);
            this.userNameText = (TextView) itemView.findViewById(R.id.tv_user_name);
            this.adTitleText = (TextView) itemView.findViewById(R.id.tv_ad_title);
            this.lastMessageText = (TextView) itemView.findViewById(R.id.tv_last_message);
            this.priceText = (TextView) itemView.findViewById(R.id.tv_price);
            this.newMessageIndicator = itemView.findViewById(R.id.new_message);
        }
    }
}
