/*
 * Shows ad photos in a RecyclerView, with its own layout for the first photo, and supports two
 * ways of editing. In selection mode every row wiggles, shows a delete button and reports taps to
 * the listener. Deleting a photo removes its string from photos, hands that string to the listener
 * and shifts the stored picks. When selectable, a long press starts picking up to two photos,
 * which swapSelected can exchange in place and clearSelection releases. Entrance animations run
 * only for positions past lastAnimatedPosition.
 */
package com.renvarix.encuentra24.ads.add.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;

import java.util.ArrayList;
import java.util.Collections;

public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final ArrayList<String> photos;
    private final boolean selectable;
    /**
     * When true, rows show the delete button and wiggle, and a tap reports the position.
     * setSelectionMode changes it and rebinds all rows.
     */
    private boolean selectionMode;
    private final PhotoListener listener;
    /**
     * Adapter positions of picked photos, at most two. Picking a third replaces the second.
     */
    private final ArrayList<Integer> selectedPositions;

    /**
     * Highest position that has played the entrance animation. Rows at or below it are bound
     * without it.
     */
    private int lastAnimatedPosition = -1; // Última posición animada

    public PhotoAdapter(Context context, ArrayList<String> photos, PhotoListener listener, boolean selectable) {
        this.context = context;
        this.photos = photos;
        this.listener = listener;
        this.selectable = selectable;
        this.selectedPositions = new ArrayList<>();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Returns the field itself, so changes the caller makes are seen by the adapter.
     */
    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    @Override
    public int getItemCount() {
        return photos != null ? photos.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ad_add_photo_first, null);
            return new PhotoViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ad_add_photo, null);
            return new PhotoViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        PhotoViewHolder vh = (PhotoViewHolder) holder;

        vh.deleteButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        // With nothing picked, selection mode puts the diagonal gradient on every row. Once
        // something is picked, only picked rows get the green overlay.
        if(selectedPositions.isEmpty()) {
            if (selectionMode) {
                vh.gradientView.setBackground(ContextCompat.getDrawable(context, R.drawable.gradient_diag));
                vh.gradientView.setVisibility(View.VISIBLE);
            } else {
                vh.gradientView.setVisibility(View.GONE);
            }
        } else if(selectedPositions.contains(position)) {
            vh.gradientView.setBackgroundColor(ContextCompat.getColor(context, R.color.green_selected));
            vh.gradientView.setVisibility(View.VISIBLE);
        } else {
            vh.gradientView.setVisibility(View.GONE);
        }

        if (selectionMode) {
            startWiggleAnimation(vh.layout);
            vh.layout.setClickable(true);
            vh.layout.setOnClickListener(view -> onPhotoClicked(holder, view));
            vh.deleteButton.setOnClickListener(view -> removePhoto(holder, view));
        } else {
            vh.layout.setClickable(false);
        }

        if (selectable) {
            // This listener is set after the selection-mode one, so when selectable it replaces it
            // and taps go through onPhotoTapped.
            vh.layout.setOnClickListener(view -> onPhotoTapped(vh, holder, view));
            vh.layout.setOnLongClickListener(view -> onPhotoLongPressed(vh, view));
        }

        vh.loadPhoto(context, this.photos.get(position));
        startEntranceAnimation(holder.itemView, position);
    }

    private void onPhotoClicked(RecyclerView.ViewHolder holder, View view) {
        listener.onItemClick(holder.getAdapterPosition());
    }

    private void removePhoto(RecyclerView.ViewHolder holder, View view) {
        int position = holder.getAdapterPosition();

        // Positions outside the list, such as NO_POSITION (-1), are ignored.
        if (position >= 0 && position < photos.size()) {
            listener.addRemoteImage(photos.get(position));
            photos.remove(position);
            if (selectedPositions.remove(Integer.valueOf(position))) {
                listener.invalidateOptionsMenu();
            }
            // Picks after the removed row move up by one. For example, picks [1, 4] with row 2
            // removed become [1, 3].
            for (int i = 0; i < selectedPositions.size(); i++) {
                if (selectedPositions.get(i) > position) {
                    selectedPositions.set(i, selectedPositions.get(i) - 1);
                }
            }
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, getItemCount() - position);
            // Marks every remaining row as animated, so rebinding after the removal does not
            // replay the entrance animation.
            lastAnimatedPosition = getItemCount() - 1;
        }
    }

    private void onPhotoTapped(PhotoViewHolder vh, RecyclerView.ViewHolder holder, View view) {
        // While something is picked, taps add or drop picks. Otherwise, in selection mode a tap
        // opens the photo through the listener, and outside it nothing happens.
        if(selectedPositions.size() > 0) {
            toggleSelection(vh.getAdapterPosition());
        } else if(selectionMode) {
            listener.onItemClick(holder.getAdapterPosition());
        }
    }

    private boolean onPhotoLongPressed(PhotoViewHolder vh, View view) {
        toggleSelection(vh.getAdapterPosition());
        return true;
    }

    private void toggleSelection(int position) {

        if(selectedPositions.contains(position)) {
            selectedPositions.remove(Integer.valueOf(position));
        } else {
            // With two already picked, the new position replaces the second, and the old second
            // row is rebound to lose its overlay. For example, picks [0, 2] and a long press on 5
            // give [0, 5].
            if(selectedPositions.size() == 2) {
                int oldPosition = selectedPositions.get(1);
                selectedPositions.set(1, position);
                notifyItemChanged(oldPosition);
            } else {
                selectedPositions.add(position);
            }
        }

        // The menu is refreshed only when the count ends at 0 or 1.
        if(selectedPositions.size() == 1 || selectedPositions.size() == 0) {
            listener.invalidateOptionsMenu();
        }

        notifyItemChanged(position);
    }

    public boolean swapSelected() {
        if(selectedPositions.size() == 2) {
            // Swaps the two photo strings. The picks stay on the same positions, which now show
            // each other's photo.
            Collections.swap(photos, selectedPositions.get(0), selectedPositions.get(1));
            notifyItemChanged(selectedPositions.get(0));
            notifyItemChanged(selectedPositions.get(1));
            return true;
        }
        return false;
    }

    public void clearSelection() {
        // Expects two picks: each remove(0) takes the current first one and rebinds that row.
        notifyItemChanged(selectedPositions.remove(0));
        notifyItemChanged(selectedPositions.remove(0));
        listener.invalidateOptionsMenu();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        PhotoViewHolder vh = (PhotoViewHolder) holder;
        // While selection mode is on, each row attached again to the window restarts its wiggle.
        if (selectionMode) {
            startWiggleAnimation(vh.layout);
        }
    }

    /**
     * Inicia una animación de entrada al hacer scroll o al mostrar el item por primera vez.
     */
    private void startEntranceAnimation(View view, int position) {
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.ads_slide_up_fade_in);  // Cargar animación de transición (ads_slide_up_fade_in)
            view.startAnimation(animation);
            lastAnimatedPosition = position;
        } else {
            view.clearAnimation();
        }
    }

    /**
     * Inicia una animación de oscilación-wiggle al estar en modo selección
     */
    private void startWiggleAnimation(View view) {
        // Rotates between -1 and 1 degrees around the view's centre, reversing every 75 ms without
        // end. The pivot uses the view's size at call time, which is 0 before layout.
        RotateAnimation wiggle = new RotateAnimation(-1, 1, view.getWidth() / 2, view.getHeight() / 2);
        wiggle.setFillAfter(true);
        wiggle.setRepeatCount(RotateAnimation.INFINITE);
        wiggle.setRepeatMode(RotateAnimation.REVERSE);
        wiggle.setInterpolator(new LinearInterpolator());
        wiggle.setDuration(75);

        view.startAnimation(wiggle);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 uses the first-photo layout.
        return position == 0 ? 0 : 1;
    }

    public interface PhotoListener {
        void onItemClick(int position);

        void addRemoteImage(String image);

        void invalidateOptionsMenu();
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private final PercentFrameLayout layout;
        private final ImageView photoView;
        private final View gradientView;
        private final ImageButton deleteButton;

        PhotoViewHolder(View view) {
            super(view);

            layout = view.findViewById(R.id.ad_add_photo_layout);
            photoView = view.findViewById(R.id.ad_add_photo_item);
            gradientView = view.findViewById(R.id.ad_add_photo_item_gradient);
            deleteButton = view.findViewById(R.id.ad_add_photo_delete);
        }

        void loadPhoto(Context context, String photo) {

            // Strings starting with http load as a URL with a fixed User-Agent header. Any other
            // non-null string goes to Glide as it is, and null leaves the view untouched.
            if (photo != null && !photo.isEmpty() && photo.startsWith("http")) {
                GlideUrl url = new GlideUrl(photo,
                        new LazyHeaders.Builder()
                                .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                                .build());

                ChatGlide.getForContext(context)
                        .load(url)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(photoView);

            } else if (photo != null) {
                ChatGlide.getForContext(context)
                        .load(photo)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(photoView);
            }

        }
    }
}
