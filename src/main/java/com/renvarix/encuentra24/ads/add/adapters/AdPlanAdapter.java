/*
 * Lists publishing plans in a RecyclerView and tracks one selected plan, which defaults to the
 * first plan after setPlans. A plan can be selected by tapping its row, by a clean tap on its HTML
 * description WebView, or from code through selectPlanByName. getSelectedPlan hands the result to
 * callers. selectedView holds the indicator currently shown, so a new tap-driven selection hides
 * it directly instead of rebinding the list. Every tap-driven selection also tells the listener to
 * enable the next button.
 */
package com.renvarix.encuentra24.ads.add.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.AdPlan;

import java.util.ArrayList;

/**
 * Adapter de planes de publicación.
 *
 */

public class AdPlanAdapter extends RecyclerView.Adapter {
    
	private final AdPlanAdapterListener listener;
    /**
     * Indicator view of the holder showing the selected plan. It is null once that holder has been
     * rebound to another plan.
     */
    private View selectedView = null;
    private ArrayList<AdPlan> plans;
	private AdPlan selectedPlan;


    public interface AdPlanAdapterListener {

        void enableNextButton();

    }

    /**
     * Inicializar Adapter
     */
    public AdPlanAdapter(AdPlanAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Inicializar &amp; Renovar lista de planes
     */
	public void setPlans(ArrayList<AdPlan> newPlans) {

		// After the first call the same list object is kept and refilled. A null or empty input
		// leaves the list empty and keeps the previous selectedPlan.
		if (plans == null) {
			this.plans = new ArrayList<>();
		} else {
			plans.clear();
		}

		if (newPlans != null) {
			plans.addAll(newPlans);
			if (!plans.isEmpty()) {
				selectedPlan = plans.get(0);
			}
		}
	}

	/**
	 * Selección de plan por nombre
	 */
	public void selectPlanByName(String planName) {

		if (plans != null && !plans.isEmpty() && !StringUtils.isEmpty(planName)) {
			for (AdPlan plan : plans) {
				// Every plan is scanned, so with duplicate names the last match wins. No match, or
				// an empty name, keeps the current selection.
				if (planName.equals(plan.getPlan())) {
					selectedPlan = plan;
				}
			}
		}

	}


	/**
	 * Cualquier acción que requiera el plan seleccionado podrá
	 * obtener el objeto con esta llamada.
	 * @return {@link AdPlan}
	 */
	public AdPlan getSelectedPlan() {
		return selectedPlan;
	}


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((PlanViewHolder) viewHolder, position);
    }

    public PlanViewHolder createHolder(ViewGroup parent, int viewType) {
		return new PlanViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_ad_add_plan, parent, false));
	}

    public void  bindHolder(PlanViewHolder holder, int position) {

    	// Obtener plan, bindear ui y asignar on click
        final AdPlan plan = plans.get(position);
        holder.bind(plan);
        // Compared by reference, so the selected plan must be one of the objects held in plans.
        if (plan == selectedPlan) {
            holder.selectedIndicator.setVisibility(View.VISIBLE);
            selectedView = holder.selectedIndicator;
        } else {
            holder.selectedIndicator.setVisibility(View.GONE);
            // This holder showed the selected plan before being recycled, so its indicator is no
            // longer the one a new selection must hide.
            if (selectedView == holder.selectedIndicator) {
                selectedView = null;
            }
        }
        holder.itemView.setOnClickListener(view -> onPlanClicked(holder, plan, view));

		// Selecciona el plan al soltar el toque sobre el WebView
		holder.descriptionWebView.setOnTouchListener(new View.OnTouchListener() {
			private static final int WEB_VIEW_STATE_INIT = 0;
			private static final int WEB_VIEW_STATE_DOWN = 1;
			private static final int WEB_VIEW_STATE_DRAG = 2;
			private static final int WEB_VIEW_STATE_OTHER = 3;

			// Tracks one gesture: only DOWN followed directly by UP counts as a tap. Any MOVE
			// turns it into a drag, and a repeated DOWN or any other action marks it OTHER until
			// UP or CANCEL resets it. Each bind creates a new listener with fresh state.
			private int webViewState = WEB_VIEW_STATE_INIT;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (webViewState == WEB_VIEW_STATE_INIT) {
							webViewState = WEB_VIEW_STATE_DOWN;
						} else {
							webViewState = WEB_VIEW_STATE_OTHER;
						}
						break;

					case MotionEvent.ACTION_UP:
						if (webViewState == WEB_VIEW_STATE_DOWN) {
							selectPlan(holder, plan);
						}
						webViewState = WEB_VIEW_STATE_INIT;
						break;

					case MotionEvent.ACTION_CANCEL:
						webViewState = WEB_VIEW_STATE_INIT;
						break;

					case MotionEvent.ACTION_MOVE:
						if (webViewState == WEB_VIEW_STATE_DOWN || webViewState == WEB_VIEW_STATE_DRAG) {
							webViewState = WEB_VIEW_STATE_DRAG;
						} else {
							webViewState = WEB_VIEW_STATE_OTHER;
						}
						break;

					default:
						webViewState = WEB_VIEW_STATE_OTHER;
						break;
				}
				// Returning false passes the event on to the WebView, so scrolling inside it still
				// works.
				return false;
			}
		});
	}

    private void onPlanClicked(PlanViewHolder holder, AdPlan plan, View view) {
        selectPlan(holder, plan);
    }

    private void selectPlan(PlanViewHolder holder, final AdPlan plan) {
        final View selectedIndicator = holder.selectedIndicator;

        // Deseleccionar anterior
        if (selectedView != null) {
            selectedView.setVisibility(View.GONE);
        }

        selectedView = selectedIndicator;
        selectedPlan = plan;

        holder.selectedIndicator.setVisibility(View.VISIBLE);

        // Activar acción de botón "siguiente"
        listener.enableNextButton();
    }

    @Override
    public int getItemCount() {
        if(plans != null) {
            return plans.size();
        }
        return 0;
    }

    /**
     * ViewHolder RecyclerView
     */
    public static class PlanViewHolder extends RecyclerView.ViewHolder {
        private final WebView descriptionWebView;
        private final View selectedIndicator;
        private final TextView expDaysView;
        private final TextView priceView;

        PlanViewHolder(View view) {
            super(view);

            descriptionWebView = view.findViewById(R.id.ad_add_plan_item_description);
            selectedIndicator = view.findViewById(R.id.ad_plan_selected);

            // Runs once per holder: UTF-8 as the default text encoding, a transparent background
            // so the row shows through, and software layering.
            descriptionWebView.getSettings().setDefaultTextEncodingName("utf-8");
            descriptionWebView.setBackgroundColor(Color.TRANSPARENT);
            descriptionWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);

            expDaysView = view.findViewById(R.id.ad_add_plan_item_exp_days);
            priceView = view.findViewById(R.id.ad_add_plan_item_price);
        }

        void bind(AdPlan plan) {

            if (plan != null) {
                // Loads the HTML description with an empty base URL as UTF-8. A null plan leaves
                // the previous content in place.
                descriptionWebView.loadDataWithBaseURL("", plan.getDescription(), "text/html; charset=utf-8", null, null);
                expDaysView.setText(plan.getExpDaysFormatted());
                priceView.setText(plan.getFeeWithCurrencyShort());
            }
        }
    }
}
