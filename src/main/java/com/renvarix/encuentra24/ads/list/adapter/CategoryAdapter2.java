/*
 * Shows a list of categories with an icon, a name, an optional ad count and a "new" badge. When
 * the current category path is for cars or real estate, one extra footer row is added that links
 * to statistics. updateCategories swaps in the list and the path, and the path then decides the
 * row count in getItemCount and which row is the footer in getItemViewType; onCreateViewHolder and
 * onBindViewHolder switch on that type. Category taps go to the CategoryClickListener, while
 * footer taps open the stats screen directly through the stored Context. Rows fade in as new
 * positions appear and start a fade-out when they are detached.
 */
package com.renvarix.encuentra24.ads.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.util.List;

public class CategoryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface CategoryClickListener {
        void onItemClicked(Category current);
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final View separator;
        private final TextView newBadge;

        CategoryViewHolder(View v) {

            super(v);

            iconView = v.findViewById(R.id.img_item_category);
            titleView = v.findViewById(R.id.tv_item_category_title);
            subtitleView = v.findViewById(R.id.tv_item_category_subtitle);
            separator = v.findViewById(R.id.separator);
            newBadge = v.findViewById(R.id.tv_new_category);
        }
    }

    /**
     * Views of the statistics footer row, which has only a title and a subtitle.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView subtitleView;

        FooterViewHolder(View v) {

            super(v);

            titleView = v.findViewById(R.id.tv_tools_title);
            subtitleView = v.findViewById(R.id.tv_tools_subtitle);
        }
    }

    /**
     * Starts at -1 so that the first row, at position 0, also animates.
     */
    private int lastAnimatedPosition = -1;
    private final Context  context;
    private List<Category> categories;
    private final CategoryClickListener listener ;
    /**
     * Stays null until updateCategories runs; getItemCount checks for null before using it, and
     * both path checks below need it to be set.
     */
    private String categoryPath;
    private boolean showCount;

    public CategoryAdapter2(Context context, List<Category> items, CategoryClickListener listener) {

        this.context = context;
        this.listener = listener;
        this.categories = items;

    }

    /**
     * Resets the animation threshold so the new list animates from the top, and reloads the whole
     * list because both the size and the footer may change.
     */
    public void updateCategories(List<Category> newCategories, boolean showCount, String categoryPath) {

        categories = newCategories;
        this.showCount = showCount;
        this.lastAnimatedPosition = -1;
        this.categoryPath = categoryPath;
        notifyDataSetChanged();

    }

    /**
     * Matching is by substring, so any path that contains either fragment anywhere counts.
     */
    public boolean isRealEstateCategory(){
        return categoryPath.contains("bienes-raices") || categoryPath.contains("real-estate");
    }
    public boolean isCarCategory() {
        return categoryPath.contains("autos") || categoryPath.contains("cars-auto-trucks");
    }

    @Override
    public int getItemCount() {

        if (categories != null) {
            // The footer adds one row past the last category: 8 categories under a car path give 9
            // rows, at positions 0 to 8.
            if (categoryPath!= null && (isCarCategory() || isRealEstateCategory())) {
                return categories.size() + 1;
            } else {
                return categories.size();
            }
        }

        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        // The position test comes first, so the path checks run only for the row after the last
        // category, and that row exists only when categoryPath is set; if a path matched both
        // kinds, the car footer (type 1) would win.
        if ((position == categories.size()) && (isCarCategory()))
            return 1;

        if ((position == categories.size()) && (isRealEstateCategory()))
            return 2;

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Types 1 and 2 share the footer layout; only the bound text and the click target differ.
        if (viewType == 1 || viewType == 2) {
               return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_footer, parent, false));
        } else {
               return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CategoryViewHolder) {

            CategoryViewHolder catHolder = (CategoryViewHolder) holder;
            Category currentCat = categories.get(position);

            catHolder.titleView.setText(currentCat.getName());

            // Only one specific icon name shows the badge; every other icon hides it, which also
            // clears a badge left over on a recycled row.
            if (currentCat.getIcon().equals("icon-shoperia")) {
                catHolder.newBadge.setText(ResourceUtils.getString(R.string.TR_NUEVO));
                catHolder.newBadge.setVisibility(View.VISIBLE);
            } else {
                catHolder.newBadge.setVisibility(View.GONE);
            }

            // A null count hides the subtitle; otherwise the subtitle shows the count followed by
            // the localized ads label.
            if (currentCat.getCountAds() != null) {
                catHolder.subtitleView.setText(String.format("%s %s", currentCat.getCountAds(), ResourceUtils.getString(R.string.TR_ANUNCIOS)));
                catHolder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                catHolder.subtitleView.setVisibility(View.GONE);
            }

            catHolder.iconView.setImageResource(currentCat.getImageResource());

            // With counts shown, every row except the last item gets a separator. Because the
            // footer counts as an item, the last category still gets one when a footer follows:
            // with 5 categories plus a footer, position 4 is not 6 - 1, so its separator shows.
            catHolder.separator.setVisibility((showCount && position != getItemCount() - 1) ? View.VISIBLE : View.GONE  );
            catHolder.itemView.setClickable(true);
            catHolder.itemView.setOnClickListener((event) -> onCategoryClicked(currentCat, event));

        } else {


            // Any holder that is not a category row was created for view type 1 or 2, so this cast
            // matches what onCreateViewHolder built.
            final FooterViewHolder footerHolder = (FooterViewHolder)holder;

            if (getItemViewType(position) == 1) {

                footerHolder.titleView.setText(ResourceUtils.getString(R.string.TR_TITLE_STATS_AUTOS));
                footerHolder.subtitleView.setText(ResourceUtils.getString(R.string.TR_DESCR_STATS_AUTOS));
                footerHolder.itemView.setOnClickListener((event) -> onCarStatsClicked(event));


            } else if (getItemViewType(position) == 2) {

                footerHolder.titleView.setText(ResourceUtils.getString(R.string.TR_TITLE_STATS_BIENES_RAICES));
                footerHolder.subtitleView.setText(ResourceUtils.getString(R.string.TR_DESCR_STATS_BIENES_RAICES));
                footerHolder.itemView.setOnClickListener((event) -> onRealEstateStatsClicked(event));
            }
        }

        // Runs for footer rows and category rows alike, so the footer gets the same entry
        // animation.
        startEntryAnimation(holder.itemView, position);
    }

    private void onCategoryClicked(Category selectedCategory, View v) {
        listener.onItemClicked(selectedCategory);
    }

    private void onCarStatsClicked(View v) {

        LaunchUtils.launchStatsActivity(context, "car");
    }

    private void onRealEstateStatsClicked(View v) {

        LaunchUtils.launchStatsActivity(context, "realestate");
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // A fade-out is loaded and started on the row each time it leaves the window, before the
        // base handling runs.
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        holder.itemView.startAnimation(animation);
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Rows at or below the threshold have any running animation cleared, so a recycled view does
     * not keep playing an entry animation from its previous position.
     */
    private void startEntryAnimation(View view, int itemPosition) {
        if (itemPosition > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(context,R.anim.recycler_fade_slide_in);
            view.startAnimation(animation);
            lastAnimatedPosition = itemPosition;
        } else {
            view.clearAnimation();
        }
    }
}
