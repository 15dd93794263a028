/*
 * Click listener for a value shown in a cloud that stores a search field view, two text views, the
 * possible value and an image button. On each click it forwards them, with the clicked view, to
 * the static SearchFieldView.toggleCloudValue and keeps no state of its own.
 */
package com.renvarix.encuentra24.search;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvarix.encuentra24.model.PossibleValues;

public final class CloudValueClickListener implements View.OnClickListener {
	public final SearchFieldView searchFieldView;
	public final TextView textView;
	public final PossibleValues possibleValues;
	public final TextView otherTextView;
	public final ImageButton button;

	public CloudValueClickListener(SearchFieldView searchFieldView, TextView textView, PossibleValues possibleValues, TextView otherTextView, ImageButton button) {
		this.searchFieldView = searchFieldView;
		this.textView = textView;
		this.possibleValues = possibleValues;
		this.otherTextView = otherTextView;
		this.button = button;
	}

	@Override
	public final void onClick(View view) {
		SearchFieldView.toggleCloudValue(searchFieldView, textView, possibleValues, otherTextView, button, view);
	}
}
