/*
 * Shows categories as a list or grid and turns a tap into a Filter sent to a FilterListener.
 * setCategories replaces the data and turns entry animations back on, while setFilter marks as
 * selected each category whose slug matches a "withcat" search filter. In non-compact mode a tap
 * locks further taps, dims previously highlighted icons and fades the tapped one in, and
 * CategoryAnimationListener clears clickLocked when that fade ends. Compact mode neither locks nor
 * highlights. The built filter holds the parent category (non-compact only), the tapped category
 * and, for job categories, the language-dependent jobs category.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.Filter;
import com.renvarix.encuentra24.model.SearchFilter;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>
{
    private final Context context;
    /**
     * Compact mode skips icon dimming, highlighting and tap locking, and reports selections
     * through onFilterSelectedWithHeader.
     */
    private final boolean compactMode;
    private final FilterListener  filterListener;
    // Lista de categorías.
    private List<Category>        categories;
    // Último item en ser animado.
    private int                   lastPosition = -1;
    // Filtro actual aplicado.
    private Filter                filter;
    // Si se animan los items.
    private boolean               animateEntries;
    /**
     * Icons currently shown at full opacity; a new tap dims all of them before highlighting the
     * tapped one.
     */
    private final List<ImageView> selectedIcons;
    // Si se está seleccionando un item.
    boolean                       clickLocked;
    // Si la lista se muestra en formato grid.
    private boolean               gridMode;

    /**
     * Constructor.
     */
    public CategoryAdapter(Context context, FilterListener filterListener, boolean compactMode){
        this.context = context;
        this.compactMode = compactMode;
        filter = new Filter();
        selectedIcons = new ArrayList<>();
        this.filterListener = filterListener;
    }

    /**
     * Rellena la lista de categorías.
     */
    public void setCategories(List<Category> categories, boolean gridMode){
        // Resetting lastPosition to -1 makes every first-shown item slide in from the right.
        this.categories = categories;
        lastPosition = -1;
        animateEntries = true;
        this.gridMode = gridMode;
        notifyDataSetChanged();
    }

    /**
     * Aplica el filtro.
     *
     * @param filter Filtro aplicado
     * @param fromSelf Si se animan los items.
     */
    public void setFilter(Filter filter, boolean fromSelf){
        this.filter = filter;
        // Selection flags are recomputed before the rebind so bindCategory sees them.
        updateSelection();

        animateEntries = fromSelf;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount(){
        // No categories set yet counts as an empty list.
        return categories != null ? categories.size() : 0;
    }

    @NonNull
    @Override
    public CategoryAdapter.CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createCategoryHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        bindCategory(holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull CategoryViewHolder holder) {
        fadeOutItem(holder);
    }

    /**
     * Crea el ViewHolder para cada categoría.
     *
     * @param parent Parent View.
     * @param viewType Tipo de vista a crear.
     *
     * @return Nuevo ViewHolder para la categoría.
     */
    @NonNull
    public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater. from(parent.getContext()). inflate(R.layout.item_category_new_header, parent, false);
        // In grid mode each item gets half of the parent's measured width minus 80dp; e.g. a 1080
        // px parent where 80dp is 240 px gives 420 px items.
        if(gridMode) {
            RecyclerView.LayoutParams lp =
                    new RecyclerView.LayoutParams((parent.getMeasuredWidth() - DimenUtils. dpToPx(80)) / 2, RecyclerView.LayoutParams. WRAP_CONTENT);
            view.setLayoutParams(lp);
        }
        return new CategoryViewHolder(view);
    }

    /**
     * Rellena el ViewHolder con el texto y la imagen de la categoría.
     *
     * @param holder ViewHolder a actualizar.
     * @param position Posición de la categoría actual en la lista.
     */
    public void bindCategory(CategoryViewHolder holder, final int position) {

        final Category category = categories. get(position);
        holder.titleView. setText(category.getName());
        holder.icon. setImageResource(category.getHeaderImageResource());

        // The "new" badge shows only for the category whose icon is "icon-shoperia".
        if (category.getIcon(). equals("icon-shoperia")) {
            holder.newBadge. setText(ResourceUtils.getString(R.string.TR_NUEVO));
            holder.newBadge.setVisibility(View.VISIBLE);
        }
        else holder.newBadge. setVisibility(View.GONE);


        // Unselected icons are dimmed to 0.65 alpha and selected ones fade to full alpha over 350
        // ms; because holders are reused, an icon bound to an unselected category is also dropped
        // from selectedIcons.
        if (!compactMode) {
            holder.titleView. setTextColor(ContextCompat.getColor(context, R.color.white));

            if(!category.isSelected()) {
                holder.icon. setAlpha(0.65F);
                selectedIcons.remove(holder.icon);
            } else{
                holder.icon. animate().alpha(1). setDuration(350);
                selectedIcons.add(holder.icon);
            }
        }

        holder.itemView.setClickable(true);
        // The listener captures this holder and category, replacing the one from any earlier bind.
        holder.itemView. setOnClickListener((view) -> onCategoryClicked(holder, category, view));

        // Maneja las animaciones.
        if(animateEntries) animateItem(holder.itemView, position);
    }

    /**
     * Maneja la animación de un item.
     */
    private void animateItem(View CategoryView, int position){
        // Se hace la animación con base en la posición.
        if (position > lastPosition){
            // Moving to a higher position slides the item in from the right and a lower one from
            // the left; binding the same position again only clears any running animation.
            CategoryView.startAnimation(AnimationUtils. loadAnimation(context, R.anim.ads_slide_from_right_fade_in_7));
            lastPosition = position;
        }
        else if (position < lastPosition) {
            CategoryView.startAnimation(AnimationUtils. loadAnimation(context, R.anim.ads_slide_from_left_fade_in_7));
            lastPosition = position;
        } else CategoryView. clearAnimation();
    }

    /**
     * Cuando se selecciona un item.
     *
     * @param holder ViewHolder del item seleccionado.
     * @param category Categoría seleccionada.
     * @param view View del item seleccionado.
     */
    private void onCategoryClicked(CategoryViewHolder holder, final Category category, final View view) {
        // Se ignora si la selección está bloqueada.
        if (compactMode || !clickLocked) {
            //Creacion de los nuevos objetos SearchFilter.
            final ArrayList<SearchFilter> listFilter = new ArrayList<>();
            // Non-compact taps lock further taps until the highlight ends and add the parent
            // category as the first search filter.
            if (!compactMode) {
                clickLocked = true;
                for(ImageView iconCategory : selectedIcons) {
                    iconCategory.setAlpha(0.65F);
                }
                selectedIcons.clear();
                // CategoryAnimationListener clears clickLocked when this 350 ms fade ends,
                // unlocking taps.
                holder.icon. animate().alpha(1). setDuration(350).setListener(new CategoryAnimationListener(this));
                selectedIcons.add(holder.icon);
                // The parent is looked up by the tapped category's parent slug.
                final Category parentCategory = Encuentra24Application.getInstance().getCategory(category.getParent());
                final SearchFilter parentFilter = new SearchFilter();
                parentFilter.setField("withcat");
                parentFilter.setSlug(parentCategory.getSlug());
                parentFilter.setParentSlug(parentCategory.getParent());
                parentFilter.setName(parentCategory.getName());
                listFilter.add(parentFilter);
            }
            // The tapped category is always added as a "withcat" filter, after the parent when one
            // was added.
            final SearchFilter searchFilter = new SearchFilter();
            searchFilter.setField("withcat");
            searchFilter.setSlug(category.getSlug());
            searchFilter.setParentSlug(category.getParent());
            searchFilter.setName(category.getName());
            listFilter.add(searchFilter);
            // Se setea el filtro seleccionado.
            final Filter selectedFilter = new Filter();
            selectedFilter.setCategorySlug(category.getSlug());
            selectedFilter.setHasMap(category.isHasMap());
            selectedFilter.setSearchFiltersList(listFilter);
            // Filtro para empleos
            if (category.isJobs()) {
                // "en" selects the English jobs slug and any other language the Spanish one; the
                // jobs category is appended to the list and its slug and map flag replace the
                // tapped category's.
                final String jobsSlug = AppPreferences.getInstance().getLanguage(). equals("en") ? "jobs-work-employ-job-offers" : "empleos-ofertas-de-trabajos";
                final Category jobsCategory = Encuentra24Application.getInstance().getCategory(jobsSlug);
                final SearchFilter parentFilter = new SearchFilter();
                parentFilter.setField("withcat");
                parentFilter.setSlug(jobsCategory.getSlug());
                parentFilter.setParentSlug(jobsCategory.getParent());
                parentFilter.setName(jobsCategory.getName());
                listFilter.add(parentFilter);
                selectedFilter.setCategorySlug(jobsCategory.getSlug());
                selectedFilter.setHasMap(jobsCategory.isHasMap());
                selectedFilter.setSearchFiltersList(listFilter);

            }
            // Compact mode reports with isSub true; otherwise onFilterSelected receives the
            // filter.
            if(compactMode) filterListener.onFilterSelectedWithHeader(selectedFilter, true);
            else filterListener.onFilterSelected(selectedFilter);
        }
    }

    /**
     * Setea la categoría seleccionada.
     */
    private void updateSelection(){
        // Each category is reset to unselected, then marked selected if any "withcat" search
        // filter has its slug; with no filter list or no categories nothing changes.
        ArrayList<SearchFilter> listFilter = filter.getSearchFiltersList();
        if(listFilter != null && categories != null) {
            for (Category category : categories) {
                category.setSelected(false);
                for (SearchFilter filterTemp : listFilter) {
                    if (filterTemp.getField(). equals("withcat") && (category.getSlug(). equals(filterTemp.getSlug()))) {
                        category.setSelected(true);
                    }
                }
            }
        }
    }

    public void fadeOutItem(CategoryViewHolder holder){
        Animation animation;
        animation = AnimationUtils. loadAnimation(context, android. R. anim. fade_out);
        holder.itemView. startAnimation(animation);
        // Starts the framework fade-out on the item view, then runs the base adapter's detach
        // handling.
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Callback del filtro.
     */
    public interface FilterListener
    {
        void onFilterSelected(Filter filter);

        void onFilterSelectedWithHeader(Filter filter, boolean isSub);
    }

    /**
     * Renderiza cada categoría.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView icon;
        private final TextView titleView;
        private final TextView newBadge;

        CategoryViewHolder(View itemView) {
            super(itemView);
            icon = itemView. findViewById(R.id.iv_category);
            titleView = itemView. findViewById(R.id.tv_item_category_title);
            newBadge = itemView. findViewById(R.id.tv_new_category);
        }
    }
}
