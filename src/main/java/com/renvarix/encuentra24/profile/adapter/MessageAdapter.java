/*
 * Lists messages in a RecyclerView. Each row has an ad thumbnail, the sender, a phone or subject
 * line, a dated preview and an unread badge. Admin and user messages differ in tint, preview text
 * and second line. Tapping a row refreshes it and opens the message detail screen through
 * LaunchUtils. Thumbnails load through Glide with a fixed User-Agent header, and a row slides in
 * only the first time its position is bound past selectedPosition.
 */
package com.renvarix.encuentra24.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.Message;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {

    private final List<Message> messages;
    /**
     * Highest position that has run the entry animation; -1 means none yet.
     */
    private int selectedPosition = -1;

    private final Context context;
    private final SimpleDateFormat dateFormat;

    public MessageAdapter(Context context) {
        this.context = context;
        this.messages = new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    }

    /**
     * With startFromScratch true, only the appended range is announced: 20 existing plus 10 new
     * announces positions 20 to 29, and those rows animate in. With false, selectedPosition is
     * first moved to the last index and the whole list is refreshed, so no row animates.
     */
    public void addMessages(List<Message> messages, boolean startFromScratch) {
        int rangeStart = this.messages.size();
        this.messages.addAll(messages);
        if (startFromScratch) {
            notifyItemRangeInserted(rangeStart, messages.size());
        } else {
            selectedPosition = this.messages.size() - 1;
            notifyDataSetChanged();
        }
    }

    public void clearMessages() {
        selectedPosition = -1;
        this.messages.clear();
        notifyDataSetChanged();
    }

    public ArrayList<Message> getMessages() {
        // Returns a copy, so callers cannot change the adapter's own list.
        return new ArrayList<>(messages);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MessageViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachViewHolder((MessageViewHolder) holder);
    }

    public MessageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(itemView);
    }

    public void bindViewHolder(MessageViewHolder holder, int position) {
        Message msg = messages.get(position);
        // Admin messages get the primary color and preview their body; others get grey and preview
        // their subject. Sent time is in seconds and is scaled to milliseconds for Date, e.g. 1000
        // becomes 1000000 ms.
        if (msg.isAdmin()) {
            holder.adImage.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.primary));
            holder.lastMessageText.setText(dateFormat.format(new Date(msg.getSent() * 1000L)) + " - " + msg.getMessage());
            loadAdImage(holder.adImage, msg.getAdImage(), R.color.primary);
        } else {
            holder.adImage.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.grey_9b));
            holder.lastMessageText.setText(dateFormat.format(new Date(msg.getSent() * 1000L)) + " - " + msg.getSubject());
            loadAdImage(holder.adImage, msg.getAdImage(), R.color.grey_9b);
        }
        holder.userText.setText(msg.getNameFrom());
        // The second line shows a non-admin sender's phone unless it is the literal "null", or the
        // subject for admin messages; otherwise it is hidden with GONE.
        if (!msg.isAdmin() && !msg.getPhoneFrom().equals("null")) {
            holder.phoneText.setText(msg.getPhoneFrom());
            holder.phoneText.setVisibility(View.VISIBLE);
        } else if (msg.isAdmin()) {
            holder.phoneText.setText(msg.getSubject());
            holder.phoneText.setVisibility(View.VISIBLE);
        } else {
            holder.phoneText.setVisibility(View.GONE);
        }
        if (msg.isRead()) {
            holder.newMessageBadge.setVisibility(View.GONE);
        } else {
            holder.newMessageBadge.setVisibility(View.VISIBLE);
        }
        // The listener captures the holder and reads its adapter position at click time, since the
        // bound position may have shifted by then.
        holder.itemView.setOnClickListener(v -> onMessageClicked(holder, msg, v));

        animateItem(holder.itemView, position);
    }

    private void onMessageClicked(MessageViewHolder holder, Message msg, View v) {
        int position = holder.getAdapterPosition();
        // NO_POSITION means the row is no longer in the adapter, so only the detail screen opens.
        if (position != RecyclerView.NO_POSITION) {
            messages.set(position, msg);
            notifyItemChanged(position);
        }
        LaunchUtils.launchMessageDetailActivity(context, msg);
    }

    private void loadAdImage(ImageView imageView, String adImage, int placeholderId) {
        // An empty path or that fixed temp image path shows the chat placeholder drawable instead
        // of a download. Otherwise the first "small" in the path is swapped for "normal" before
        // loading. adImage must be non-null.
        if (adImage.isEmpty() || adImage.equals("/images/temp/img1.jpg")) {
            imageView.setImageResource(R.drawable.ic_chat_placeholder);
        } else {
            adImage = adImage.replaceFirst("small", "normal");
            LazyHeaders headers = new LazyHeaders.Builder()
                    .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                    .build();
            // The placeholder color id is used both while loading and on failure.
            GlideUrl glideUrl = new GlideUrl(adImage, headers);

            ChatGlide.getForContext(context)
                    .load(glideUrl)
                    .placeholder(placeholderId)
                    .error(placeholderId)
                    .into(imageView);
        }
    }

    public void detachViewHolder(MessageViewHolder holder) {
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    private void animateItem(View itemView, int position) {
        // A row animates only when its position is past the highest one animated so far, so rows
        // slide in once while scrolling down and not when scrolling back.
        if (position > selectedPosition) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.ads_slide_up_fade_in);
            itemView.startAnimation(anim);
            selectedPosition = position;
        } else {
            itemView.clearAnimation();
        }
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final ImageView adImage;
        final TextView phoneText;
        final TextView userText;
        final TextView lastMessageText;
        final View newMessageBadge;

        MessageViewHolder(View itemView) {
            super(itemView);
            adImage = itemView.findViewById(R.id.iv_ad_photo);
            phoneText = itemView.findViewById(R.id.tv_phone);
            userText = itemView.findViewById(R.id.tv_user);
            lastMessageText = itemView.findViewById(R.id.tv_last_message);
            newMessageBadge = itemView.findViewById(R.id.new_message);
        }
    }
}
