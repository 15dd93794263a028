/*
 * Shows a vertical list of categories for drilling down from the root key "0", and tracks the
 * chosen path as a list of "withcat" SearchFilter entries, one per level entered. Clicking a
 * category appends its filter and notifies the host. A category with a known child list replaces
 * the shown list with those children, while a leaf, or a category without a child list, reports
 * the whole filter path through onCategoryWithFilters. setParentCategory walks one level back and
 * removes the last filter. The host context must implement CategoryCallback, which onAttach
 * checks.
 */
package com.renvarix.encuentra24.ads.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.ads.list.adapter.CategoryAdapter2;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.SearchFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectCategoryFragment extends Fragment implements CategoryAdapter2.CategoryClickListener {

    public interface CategoryCallback {
        void onCategorySelected(Category categoryCurrent);

        void onCategoryWithFilters(Category categoryCurrent, ArrayList<SearchFilter> searchFilterList, boolean isFinalCategory);
    }

    /**
     * Set in onAttach. Before attachment it is null, and setCurrentCategory then skips the
     * notification.
     */
    private CategoryCallback callback;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;
    private CategoryAdapter2 mAdapter;

    private Category currentCategory;

    /**
     * The filter path, with the last entry for the deepest level. setAdapter creates it when
     * absent, and onItemClicked only runs from that adapter, so the list exists by then.
     */
    private ArrayList<SearchFilter> searchFilterList;

    public static SelectCategoryFragment newInstance() {
        return new SelectCategoryFragment();
    }

    public SelectCategoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_select_category, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_category);
        mRecyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        setAdapter();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.callback = (CategoryCallback) context;
            // A category set before attachment is reported to the host once it attaches.
            if (callback != null && currentCategory != null)
                callback.onCategorySelected(currentCategory);
        } catch (ClassCastException ce) {
            // Rethrows with the context name so that a host lacking the interface fails with a
            // readable message.
            throw new ClassCastException(context.toString() + " must implement callback");
        }
    }

    public void setAdapter() {
        // With no category map or no root entry, no adapter is set and the list stays empty.
        if (Encuentra24Application.getInstance().getCategoryMap() == null)
            return;
        List<Category> list = Encuentra24Application.getInstance().getCategoryMap().get("0");
        if (list == null)
            return;
        // Sorts in place by ascending sort value, so the list held in the application's map is
        // reordered as well.
        Collections.sort(list, (category, category2) -> category.getSort() - category2.getSort());

        mAdapter = new CategoryAdapter2(getActivity(), list, this);

        if (searchFilterList == null)
            searchFilterList = new ArrayList<>();

        mRecyclerView.setAdapter(mAdapter);
    }

    public void stopRecyclerScroll() {
        if (mRecyclerView != null)
            mRecyclerView.stopScroll();
    }

    /**
     * Only empties the filter path; the adapter contents and the current category are kept.
     */
    public void clearAdapter() {
        if (this.searchFilterList != null)
            searchFilterList.clear();
    }

    public Category getCurrentCategory() {
        return currentCategory;
    }

    public void setCurrentCategory(Category currentCategory) {
        this.currentCategory = currentCategory;

        // Notify the activity
        if (callback != null) {
            callback.onCategorySelected(currentCategory);
        }
    }

    public void setCurrentSearchFilter(ArrayList<SearchFilter> searchList) {
        // Copies the given list, so later changes here do not alter the caller's list.
        this.searchFilterList = new ArrayList<>(searchList);
    }

    /**
     * Moves the list one level up and returns the parent slug, or null when there is no current
     * category or no list to show. If the parent has no child list, the root list is shown, and
     * the flag passed to updateCategories is true unless the parent is "0". It then scrolls to the
     * top, makes the parent current, and drops the last filter, so a path [A, B] becomes [A].
     */
    public String setParentCategory() {
        if (currentCategory == null)
            return null;
        String parentCategory = currentCategory.getParent();

        List<Category> list = Encuentra24Application.getInstance().getCategories(parentCategory);
        if (list == null) {
            list = Encuentra24Application.getInstance().getCategoryMap().get("0");
        }
        if (list == null)
            return null;
        Collections.sort(list, (category, category2) -> category.getSort() - category2.getSort());

        mAdapter.updateCategories(list, !"0".equals(parentCategory), parentCategory);
        layoutManager.scrollToPositionWithOffset(0, 0);
        setCurrentCategory(Encuentra24Application.getInstance().getCategory(parentCategory));
        if (searchFilterList != null && searchFilterList.size() > 0) {
            searchFilterList.remove(searchFilterList.size() - 1);
        }

        return parentCategory;
    }


    @Override
    public void onItemClicked(Category category) {
        SearchFilter filter = new SearchFilter();
        filter.setField("withcat");
        filter.setSlug(category.getSlug());
        filter.setParentSlug(category.getParent());
        filter.setName(category.getName());
        // The filter is added before the list changes, so the path already includes this level
        // when the host is notified.
        searchFilterList.add(filter);

        setCurrentCategory(category);
        if (!category.isLeaf()) {
            List<Category> list = Encuentra24Application.getInstance().getCategories(category.getSlug());
            // A non-leaf category with no child list is treated like a leaf and ends the
            // selection.
            if(list == null){
                callback.onCategoryWithFilters(category,searchFilterList,true);
            }            
            if (list != null) {
                Collections.sort(list, (cat, cat2) -> cat.getSort() - cat2.getSort());
                mAdapter.updateCategories(list, true, category.getSlug());
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
        } else {
            callback.onCategoryWithFilters(category, searchFilterList, true);
        }
    }
}
