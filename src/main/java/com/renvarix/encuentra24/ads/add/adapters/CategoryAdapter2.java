/*
 * Shows a category tree with the expandable RecyclerView library. Opening a non-leaf category
 * inserts it as a new parent row right below the row it came from, so deeper levels stack downward
 * as extra rows. The categories list is the same list given to the superclass and is edited in
 * place. checkedPositions marks rows that are open, and expandedPositions marks rows inserted as
 * levels; onParentClicked, onChildClicked and expandNode keep all three in step using notify
 * calls. Leaf taps go to the listener. Some expansions are posted with delays, and afterwards the
 * listener is asked to scroll the opened row into view.
 */
package com.renvarix.encuentra24.ads.add.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.bignerdranch.expandablerecyclerview.model.Parent;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.utils.GenericUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter de categorías.
 */

public class CategoryAdapter2 extends ExpandableRecyclerAdapter {

    private final LayoutInflater inflater;
    private final CategoryListener listener;

    /**
     * Shared with the superclass, so inserting or removing here changes the rows the library
     * shows. Each edit is followed by a notify call.
     */
    private final List<Node<Category>> categories;
    /**
     * Positions of parent rows marked open. Positions shift when rows are inserted or removed, so
     * this set is updated alongside those edits.
     */
    private final Set<Integer> checkedPositions;
    /**
     * Positions of rows inserted as deeper levels, in the order they were added, so the last entry
     * is the deepest level.
     */
    private final List<Integer> expandedPositions;


    public interface CategoryListener {

        void onCategoryChosen(Node<Category> categoryNode);

        void onPositionRequested(int position);
    }

    public CategoryAdapter2(Context context, List<Node<Category>> groups, CategoryListener listener) {
        super(groups);
        this.categories = groups;
        checkedPositions = new HashSet<>();
        expandedPositions = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public boolean isParentViewType(int viewType) {
        // Types 0 and 1 are parents and types 2 and 3 are children. These numbers must match the
        // switch cases in createParentHolder and createChildHolder.
        return (viewType == 0 || viewType == 1);
    }

    @Override
    public int getParentViewType(int groupPosition) {
        // Inserted level rows use the intermediate parent layout (type 1), and top groups use type
        // 0.
        if (expandedPositions.contains(groupPosition)) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {

        if (categories.size() > 0) {
            Node<Category> childNode = categories.get(groupPosition).getChildAt(childPosition);
            // Leaf children get type 2 and non-leaf children get type 3, which selects the child
            // layout.
            if (childNode.isLeaf()) {
                return 2;
            } else {
                return 3;
            }
        } else {
            return 0;
        }

    }

    @Override
    public ParentViewHolder onCreateParentViewHolder(ViewGroup parent, int viewType) {
        return createParentHolder(parent, viewType);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return createChildHolder(parent, viewType);
    }

    public CategoryViewHolder createParentHolder(ViewGroup parent, int viewType) {

        View view = null;
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.item_ad_add_category_parent, parent, false);
                break;
            case 1:
                view = inflater.inflate(R.layout.item_ad_add_category_parent_intermediate, parent, false);
                break;
        }

        return new CategoryViewHolder(view, viewType);
    }

    public CategoryChildViewHolder createChildHolder(ViewGroup parent, int viewType) {

        View view = null;
        switch (viewType) {
            case 2:
                view = inflater.inflate(R.layout.item_ad_add_category_child, parent, false);
                break;
            case 3:
                view = inflater.inflate(R.layout.item_ad_add_category_child_itermediate, parent, false);
                break;
        }

        return new CategoryChildViewHolder(view, viewType);
    }

    public int indexOfNode(Node<Category> node) {

        for (int i = 0; i < categories.size(); i++) {
            if (node.equals(categories.get(i))) {
                return i;
            }
        }

        // A node that is not found falls back to position 0.
        return 0;
    }

    /**
     * Opens the levels down to node (a group of the list or a descendant of one), as the user's
     * clicks would, and returns node's position in the list.
     */
    public int expandNode(Node<Category> node) {
        List<Node<Category>> path = new ArrayList<>();
        Node<Category> current = node;
        // Climbs from node to the first ancestor already in the list, collecting the levels below
        // it top-down. For example, for C under B under list group A, path becomes [B, C].
        while (current != null && !categories.contains(current)) {
            path.add(0, current);
            current = current.getParent();
        }
        if (current == null) {
            // None of node's ancestors is a row in the list, so nothing is opened.
            return 0;
        }
        int position = indexOfNode(current);
        if (!checkedPositions.contains(position)) {
            expandParent(position);
            checkedPositions.add(position);
        }
        for (Node<Category> level : path) {
            // Each level is inserted right after the current row and opened, the same steps
            // onChildClicked takes. With A at 2, B lands at 3 and C at 4, and 4 is returned.
            collapseParent(position);
            categories.add(position + 1, level);
            checkedPositions.add(position + 1);
            expandedPositions.add(position + 1);
            notifyParentInserted(position + 1);
            notifyParentRangeChanged(position, categories.size() - position);
            expandParent(position + 1);
            position++;
        }
        return position;
    }


    @Override
    public void onBindParentViewHolder(ParentViewHolder holder, int parentPosition, Parent parent) {
        bindParent((CategoryViewHolder) holder, parentPosition, (Node<Category>) parent);
    }

    public void  bindParent(CategoryViewHolder holder, int position, Node<Category> node) {

        final Category category = node.getData();

        holder.title.setText(GenericUtils.fromHtml(category.getName()));

        // Si el Node NO está expandido podemos mostrar opcionalmente los hijos y su icono si lo necesita
        if (!expandedPositions.contains(position)) {

			// Draw category icon
			if(category.getImageResource() != 0) {
				// A zero resource id makes the icon INVISIBLE, which still keeps its space in the
				// layout.
				holder.icon.setImageResource(category.getImageResource());
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
			}

			// Draw childs names
            holder.subtitle.setText(GenericUtils.fromHtml(node.getChildsNames()));
        }

        // Determina el estado previo (expandido o colapsado)
        if (checkedPositions.contains(position)) {
            holder.setExpanded(true);
        } else {
            holder.setExpanded(false);
        }

        // Establecer separadores
        int expandedSize = expandedPositions.size();
        // Only the deepest inserted level hides its separator; every row has one when no level is
        // inserted.
        if(expandedSize > 0) {
            if (position == expandedPositions.get(expandedSize - 1)) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        // The lambda captures the position at bind time.
        holder.itemView.setOnClickListener(view -> onParentClicked(position, holder, view));
    }

    private void onParentClicked(int parentPosition, final CategoryViewHolder holder, View view) {
        // CASO A. Ya estaba seleccionado pero aún no tenía subniveles expandidos
        // Solución: Removemos los subniveles y plegamos horizontalmente
        if (checkedPositions.contains(parentPosition) && !expandedPositions.contains(parentPosition)) {

            // Remueve cada posición expandida
            for(int i=expandedPositions.size()-1; i>=0; i--) {
                // Walks from the last inserted level backwards, so each removal leaves the
                // positions still to be removed unchanged.
                Integer position = expandedPositions.get(i);

                collapseParent(position);
                categories.remove((int) position);

                notifyParentRemoved(position);
                notifyParentRangeChanged(position, categories.size() - position);

            }

            expandedPositions.clear();
            // Closes every group and clears all open marks, leaving only top groups, all closed.
            uncheckAll();

            // CASO B. Ya estaba seleccionado y ya tenía subniveles expandidos
            // Solución: Removemos todos los subniveles superiores al alcanzado por el usuario
            // y scrolleamos hacia el elemento seleccionado por el usuario
        } else if (checkedPositions.contains(parentPosition) && expandedPositions.contains(parentPosition)) {

            List<Integer> subListPositions = new ArrayList<>();
            subListPositions.addAll(expandedPositions);

            // Colapsa los niveles mayores al escogido por el usuario
            for(int i = subListPositions.size() - 1; i>=subListPositions.indexOf(parentPosition); i--) {
                int collapsablePosition = subListPositions.get(i);

                collapseItem(collapsablePosition);

                expandedPositions.remove((Integer) collapsablePosition);
                checkedPositions.remove((Integer) collapsablePosition);

                categories.remove(collapsablePosition);

                notifyParentRemoved(collapsablePosition);
                notifyParentRangeChanged(collapsablePosition, categories.size() - collapsablePosition);
            }

            // Reopens the row just above the tapped level, the row it was inserted from, so its
            // child list shows again.
            expandParent(parentPosition - 1);
            notifyParentChanged(parentPosition - 1);

            // CASO C. Había expandido otra categoría al dar tap sobre otro padre distino
            // Solución: Removemos cantidades y checks y volvemos a expandir luego de esperar que se colapse totalmente
        } else if (expandedPositions.size() > 0) {

            int relativePosition = 0;
            int expandedSize = expandedPositions.size();

            for(int i = expandedSize - 1; i>=0; i--) {
                int collapsablePosition = expandedPositions.get(i);

                // Counts removed levels above the tapped row, since each removal shifts it up by
                // one. For example, levels at 3 and 4 with a tap on 6 give 2, so row 4 is opened
                // afterwards.
                if(collapsablePosition < parentPosition) {
                    relativePosition += 1;
                }
                collapseParent(collapsablePosition);
                categories.remove(collapsablePosition);
                notifyParentRemoved(collapsablePosition);
                notifyParentRangeChanged(collapsablePosition, categories.size() - collapsablePosition);
            }

            expandedPositions.clear();
            uncheckAll();

            final int finalRelativePosition = relativePosition;

            final Handler handler = new Handler();
            // Waits 300 ms after the removals and collapse before opening the tapped group at its
            // shifted position.
            handler.postDelayed(() -> expandParentDelayed(holder, parentPosition, finalRelativePosition), 300);

        } else if (!holder.isExpanded()) {
            uncheckAll();

            final Handler handler = new Handler();
            handler.postDelayed(() -> expandParentAt(holder, parentPosition), 300);
        } else {
            // In any other case everything is simply closed.
            uncheckAll();
        }
    }

    private void expandParentDelayed(CategoryViewHolder holder, int position, int relativePosition) {
        expandParent(holder, position - relativePosition);
    }

    private void expandParentAt(CategoryViewHolder holder, int position) {
        expandParent(holder, position);
    }

    private void expandParent(CategoryViewHolder holder, Integer parentPosition) {
        expandParent(parentPosition);
        holder.setExpanded(true);
        // Marking the row open means the next tap on it takes case A or case B.
        checkedPositions.add(parentPosition);

        // Permitirá colocar el padre seleccionado en el primer item visible del RV
        final Handler handler = new Handler();
        // After 200 ms the listener is asked to bring this row to the top of the list.
        handler.postDelayed(() -> requestPosition(parentPosition), 200);
    }

    private void requestPosition(Integer parentPosition) {
        listener.onPositionRequested(parentPosition);
    }

    private void uncheckAll() {
        collapseAllParents();

        List<Integer> subListCheckedPositions = new ArrayList<>();
        // Works on a copy because the loop removes from the set. Each removed mark rebinds rows
        // from that position to the end.
        subListCheckedPositions.addAll(checkedPositions);

        for(int position : subListCheckedPositions) {
            checkedPositions.remove(position);
            notifyParentRangeChanged(position, categories.size() - position);
        }
    }

    private void collapseItem(int position) {
        collapseParent(position);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int parentPosition, int childPosition, Object child) {
        CategoryChildViewHolder h = (CategoryChildViewHolder) holder;
        bindChild(h, parentPosition, childPosition, (Node<Category>) child);
    }

    public void  bindChild(CategoryChildViewHolder holder, int parentPosition, int childPosition, Node<Category> node) {
        final Category category = node.getData();
        holder.titleView.setText(GenericUtils.fromHtml(category.getName()));
        holder.itemView.setOnClickListener(view -> onChildClicked(category, node, parentPosition, view));
    }

    private void onChildClicked(Category category, Node node, int parentPosition, View view) {
        // Categoría hoja y, por lo tanto, seleccionable:
        if (category.isLeaf()) {
            listener.onCategoryChosen(node);
            // Categoría padre que debe expandirse horizontalmente:
        } else {
            // Closes the current row and inserts the tapped non-leaf node as a new parent right
            // below it. The new row is marked open and as an inserted level, and rows from the
            // current one to the end are rebound before it expands to show its children.
            collapseItem(parentPosition);
            categories.add(parentPosition + 1, node);
            checkedPositions.add(parentPosition + 1);
            expandedPositions.add(parentPosition + 1);
            notifyParentInserted(parentPosition + 1);
            notifyParentRangeChanged(parentPosition, categories.size() - parentPosition);

            expandParent(parentPosition + 1);
        }
    }

}
