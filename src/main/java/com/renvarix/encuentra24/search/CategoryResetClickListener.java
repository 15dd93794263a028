/*
 * Click listener for resetting a category choice. At construction it captures a search field view,
 * layout parameters, a title and a value text view, an image button, a flexbox layout, a child
 * view, two containers and a node. It forwards every click, with the clicked view, to the static
 * SearchFieldView.resetCategorySelection.
 */
package com.renvarix.encuentra24.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.renvarix.encuentra24.model.Node;

public final class CategoryResetClickListener implements View.OnClickListener {
	public final SearchFieldView searchFieldView;
	public final RelativeLayout.LayoutParams layoutParams;
	public final TextView titleView;
	public final TextView valueView;
	public final ImageButton button;
	public final FlexboxLayout layout;
	public final View childView;
	public final ViewGroup container;
	public final ViewGroup parentContainer;
	public final Node node;

	public CategoryResetClickListener(SearchFieldView searchFieldView, RelativeLayout.LayoutParams layoutParams, TextView titleView, TextView valueView, ImageButton button, FlexboxLayout layout, View childView, ViewGroup container, ViewGroup parentContainer, Node node) {
		this.searchFieldView = searchFieldView;
		this.layoutParams = layoutParams;
		this.titleView = titleView;
		this.valueView = valueView;
		this.button = button;
		this.layout = layout;
		this.childView = childView;
		this.container = container;
		this.parentContainer = parentContainer;
		this.node = node;
	}

	@Override
	public final void onClick(View view) {
		// All captured references are final and handed over unchanged, so each click acts on the
		// same view objects that existed when the listener was built.
		SearchFieldView.resetCategorySelection(searchFieldView, layoutParams, titleView, valueView, button, layout, childView, container, parentContainer, node, view);
	}
}
