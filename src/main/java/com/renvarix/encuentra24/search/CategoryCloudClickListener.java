/*
 * Click listener that keeps, from construction, a search field view, an inflater, two view
 * containers, a list of child nodes, a node, a text view and a text. On each click it passes all
 * of them, plus the clicked view, to the static SearchFieldView.selectCategoryCloudItem, and it
 * holds no logic or changing state of its own.
 */
package com.renvarix.encuentra24.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvarix.encuentra24.model.Node;

import java.util.List;

public final class CategoryCloudClickListener implements View.OnClickListener {
	public final SearchFieldView searchFieldView;
	public final LayoutInflater inflater;
	public final ViewGroup container;
	public final ViewGroup parentContainer;
	public final List childNodes;
	public final Node node;
	public final TextView textView;
	public final String text;

	public CategoryCloudClickListener(SearchFieldView searchFieldView, LayoutInflater inflater, ViewGroup container, ViewGroup parentContainer, List childNodes, Node node, TextView textView, String text) {
		this.searchFieldView = searchFieldView;
		this.inflater = inflater;
		this.container = container;
		this.parentContainer = parentContainer;
		this.childNodes = childNodes;
		this.node = node;
		this.textView = textView;
		this.text = text;
	}

	@Override
	public final void onClick(View view) {
		SearchFieldView.selectCategoryCloudItem(searchFieldView, inflater, container, parentContainer, childNodes, node, textView, text, view);
	}
}
