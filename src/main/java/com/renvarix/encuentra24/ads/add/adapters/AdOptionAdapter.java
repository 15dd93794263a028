/*
 * Shows a list of ad options in a RecyclerView and keeps at most one option selected, by id. Each
 * row shows an icon, a short description, a price and a long description. A row tap runs
 * onOptionClicked, which toggles selectedId, rebinds every row so only the matching row shows its
 * indicator, and reports the new id to the listener. When an item has a sample image, its long
 * description is split into two clickable spans: the text part acts like a row tap, and the
 * appended sample label opens the sample screen. One option id gets the full-width layout and all
 * others get the half layout.
 */
package com.renvarix.encuentra24.ads.add.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.AdOptionItem;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.util.ArrayList;

/**
 * Adapter de opciones avanzadas.
 */

public class AdOptionAdapter extends RecyclerView.Adapter {
    private final OptionListener listener;
    private final ArrayList<AdOptionItem> options;

    private final Context context;

    /**
     * Id of the selected option. It starts null and becomes an empty string when the selected row
     * is tapped again, so in both cases no row matches.
     */
    private String selectedId;

    /**
     * Interface para escuchar cuándo el usuario toca un item o lo deselecciona
     */
    public interface OptionListener {
        void onOptionSelected(String id);
    }

    public AdOptionAdapter(ArrayList<AdOptionItem> adOptions, boolean autoRefresh, Context context, OptionListener listener) {
        this.context = context;
        this.listener = listener;
        this.options = adOptions;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
    }

	@Override
	public int getItemViewType(int position) {
		AdOptionItem item = options.get(position);
		// Only the item whose id equals this literal gets view type 0, the full layout. Every
		// other item gets type 1, which createHolder turns into the half layout.
		if ("FEATPLAT-1".equals(item.getId())) {
			return 0;
		} else {
			return  1;
		}
	}

	public OptionViewHolder createHolder(ViewGroup parent, int viewType) {
		if (viewType == 0) {
			return new OptionViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_ad_add_option, parent, false));
		} else {
			return new OptionViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_ad_add_option_half, parent, false));
		}
	}

	@Override
    public int getItemCount() {
        return options != null ? options.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindHolder((OptionViewHolder) viewHolder, position);
    }

	public void  bindHolder(OptionViewHolder holder, int position) {

		final AdOptionItem item = options.get(position);

		// The lambda captures this bind's item, so a recycled holder always reports the option it
		// currently shows.
		holder.itemView.setOnClickListener(view -> onOptionClicked(item, view));

		// Show selected indicator
		if (item.getId().equals(selectedId)) {
			holder.selectedIndicator.setVisibility(View.VISIBLE);
		} else {
			holder.selectedIndicator.setVisibility(View.GONE);
		}

		holder.icon.setImageResource(item.getOptionImage());

		// Removes that prefix wherever it occurs in the description. Descriptions without it are
		// shown unchanged.
		String description = item.getDescription().replace("Resaltador Prioridad ", "");
		holder.descriptionView.setText(description);

		holder.priceView.setText(item.getFeeWithCurrencyShort());

		// Setup clickables en caso de poseer imagen
		if (item.getImage() != null && !item.getImage().isEmpty()) {
			// Concatenar descripción de item y VER EJEMPLO
			String descriptionClickable = GenericUtils.fromHtml(item.getLongDescription()).toString().trim() + " ";
			// This length includes the trailing space. For example, a long description "Top"
			// becomes "Top " with size 4, so the first span covers 0 to 3 and the sample label
			// starts at 4.
			int descriptionClickableSize = descriptionClickable.length();
			descriptionClickable += ResourceUtils.getString(R.string.TR_VER_EJEMPLO);
			int descriptionSize = descriptionClickable.length();

			SpannableString spannedDescription = new SpannableString(descriptionClickable);
			ClickableSpan descriptionClick = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					// Forwards to the row's click listener, so tapping the description text
					// toggles selection the same way a row tap does.
					holder.itemView.callOnClick();
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
					ds.setColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
				}
			};

			ClickableSpan sampleClick = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					// Casts the context to Activity, so this span needs the adapter to have been
					// built with an Activity context.
					LaunchUtils.launchAdOptionSampleActivity((Activity) context, item);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
				}
			};

			spannedDescription.setSpan(descriptionClick, 0, descriptionClickableSize - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannedDescription.setSpan(sampleClick, descriptionClickableSize, descriptionSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.longDescriptionView.setText(spannedDescription);
			// LinkMovementMethod is what lets the ClickableSpans receive taps.
			holder.longDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			// Without a sample image the HTML is flattened to plain text and no part of it is
			// clickable.
			holder.longDescriptionView.setText(Html.fromHtml(item.getLongDescription()).toString().trim());
		}

	}

    private void onOptionClicked(final AdOptionItem item, View view) {
        // Uncheck if it was already checked
        if (item.getId().equals(selectedId)) {
            selectedId = "";
        } else {
            selectedId = item.getId();
        }

        // Rebinds every row so the previous indicator hides and the new one shows. The listener
        // then gets the new id, or an empty string after a deselect.
        notifyDataSetChanged();
        listener.onOptionSelected(selectedId);

    }

    /**
     * ViewHolder RecyclerView
     */
    public class OptionViewHolder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final View selectedIndicator;
        private final TextView descriptionView;
        private final TextView priceView;
        private final TextView longDescriptionView;

        OptionViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.iv_option_item);
            selectedIndicator = view.findViewById(R.id.ad_option_selected);
            descriptionView = view.findViewById(R.id.ad_add_option_item_description);
            priceView = view.findViewById(R.id.ad_add_option_item_price);
            longDescriptionView = view.findViewById(R.id.ad_add_option_item_long_description);
        }
    }

}
