/*
 * Lists every ReportReason as a value and label pair and returns the one the user taps. onCreate
 * wires the list and shows a progress dialog, and each onResume reloads the pairs and dismisses
 * it. A tap copies the pair into the launching intent as KEY and VALUE, sets result code 1 and
 * finishes.
 */
package com.renvarix.encuentra24.ads.report;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.ads.report.adapter.ReasonAdapter;
import com.renvarix.encuentra24.activities.BaseActionBarActivity;
import com.renvarix.encuentra24.model.Tuple;

import java.util.ArrayList;
import java.util.List;

public class ReasonsActivity extends BaseActionBarActivity {

	private ReasonAdapter adapter;
	private ListView  listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reasons);

		super.setBackActionBar();


		this.setupListView();

		this.showLoading();
	}

	private void setupListView() {
		listView = (ListView) this.findViewById(R.id.listview_select_reason);

		listView.setOnItemClickListener((parent, view, position, id) -> onReasonSelected(parent, view, position, id));
	}

	/**
	 * Taps are ignored until refreshData has created the adapter. If no tuple exists at the
	 * position, the activity still finishes but sets no result.
	 */
	private void onReasonSelected(AdapterView parent, View view, int position, long id){
		if(adapter != null) {

			Tuple item = adapter.getTupleAt(position);

			if(item != null) {
				getIntent().putExtra("KEY", (String) item.getX());
				getIntent().putExtra("VALUE", (String) item.getY());
				setResult(1, getIntent());
			}
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		this.refreshData();
	}

	private void refreshData () {
		System.out.println("Refresh data");
		// From the second resume on, the adapter already attached to the list is reused and only
		// its items are replaced.
		adapter = (ReasonAdapter) listView.getAdapter();

		if(adapter == null) {
			adapter = new ReasonAdapter(this);
			listView.setAdapter(adapter);
		}

		List<Tuple<String, String>> nodes = new ArrayList<>();
		for(ReportReason region: ReportReason.values()) {
			nodes.add(new Tuple<>(region.getValue(), region.getLabel()));
		}


		adapter.setNewItems(nodes);
		adapter.refresh();
		adapter.notifyDataSetChanged();


		this.hideLoading();
	}

	private void showLoading() {
		this.showProgressDialog(null, ResourceUtils.getString(R.string.TR_CARGANDO));
	}

	private void hideLoading() {
		this.dismissProgressDialog();

	}
}
