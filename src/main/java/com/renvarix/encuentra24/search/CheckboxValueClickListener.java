/*
 * Click listener for one checkbox option that binds a possible value, its checkbox, the lists of
 * selected values and labels, a text view and an image button to a search field view. It forwards
 * every click, with the clicked view, to the static SearchFieldView.toggleCheckboxValue.
 */
package com.renvarix.encuentra24.search;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.renvarix.encuentra24.model.PossibleValues;

import java.util.List;

public final class CheckboxValueClickListener implements View.OnClickListener {
	public final SearchFieldView searchFieldView;
	public final PossibleValues possibleValues;
	public final AppCompatCheckBox checkBox;
	/**
	 * The same list objects are passed on every click, so whatever they hold is shared across
	 * clicks and with any other holder of these lists.
	 */
	public final List selectedValues;
	public final List selectedLabels;
	public final TextView textView;
	public final ImageButton button;

	public CheckboxValueClickListener(SearchFieldView searchFieldView, PossibleValues possibleValues, AppCompatCheckBox checkBox, List selectedValues, List selectedLabels, TextView textView, ImageButton button) {
		this.searchFieldView = searchFieldView;
		this.possibleValues = possibleValues;
		this.checkBox = checkBox;
		this.selectedValues = selectedValues;
		this.selectedLabels = selectedLabels;
		this.textView = textView;
		this.button = button;
	}

	@Override
	public final void onClick(View view) {
		SearchFieldView.toggleCheckboxValue(searchFieldView, possibleValues, checkBox, selectedValues, selectedLabels, textView, button, view);
	}
}
