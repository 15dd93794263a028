/*
 * Previews one image before it is sent, and hands its path back to the caller. The path comes from
 * the EXTRA_KEY_INTENT_CHAT_SEND_PHOTO extra and is loaded through ChatGlide. The button returns
 * RESULT_OK with the path, now prefixed with "file:", under that same key. With no extras the
 * activity finishes at once. If that key is missing, the screen stays empty and the button has no
 * click handler.
 */
package com.renvarix.encuentra24.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.BaseActionBarActivity;
import com.renvarix.encuentra24.chat.utils.ChatGlide;

public class ChatSendPhotoPreviewActivity extends BaseActionBarActivity {

    private String imagePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_send_photo_preview);

        getCustomActionBar().setDisplayHomeAsUpEnabled(true);

        readIntentExtras();

    }

    private void readIntentExtras() {

        Bundle extras = this.getIntent().getExtras();

        if (extras == null) {

            finish();

        } else {

            if (extras.containsKey("EXTRA_KEY_INTENT_CHAT_SEND_PHOTO")) {

                imagePath = extras.getString("EXTRA_KEY_INTENT_CHAT_SEND_PHOTO");

                showPhoto();

            }

        }

    }

    private void showPhoto() {

        ImageView ivSendPhoto = (ImageView) this.findViewById(R.id.iv_send_photo);

        // The prefix turns the raw path into a file URI string for the image load. sendPhoto
        // returns this prefixed form, not the raw path.
        imagePath = "file:" + imagePath;

        loadImage(imagePath, ivSendPhoto);

        FloatingActionButton fabSendPhoto = (FloatingActionButton) this.findViewById(R.id.fab_send_photo);

        fabSendPhoto.setOnClickListener(this::sendPhoto);

    }

    private void sendPhoto(View v) {

        Intent data = new Intent();
        data.putExtra("EXTRA_KEY_INTENT_CHAT_SEND_PHOTO", imagePath);
        setResult(RESULT_OK, data);

        finish();

    }

    private void loadImage(String imagePath, ImageView ivSendPhoto) {

        ChatGlide
                .getForContext(this)
                .load(imagePath)
                .transition(DrawableTransitionOptions.withCrossFade())
                .error(R.drawable.nophotos)
                .placeholder(R.drawable.nophotos)
                .into(ivSendPhoto);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating anything, so the action bar shows no menu items.
        return true;
    }
}
