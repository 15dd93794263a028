/*
 * Shows countries in a RecyclerView, each row with a name and an image loaded with a cross-fade,
 * and reports row taps to an OnCountryClickListener. The list shown is a separate visibleCountries
 * copy: setCountries only swaps the source list, and the rows change only after
 * refreshVisibleCountries copies that source into the visible list. Neither method notifies the
 * RecyclerView itself.
 */
package com.renvarix.encuentra24.activities.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {
    private final OnCountryClickListener listener;

    /**
     * This is the source list; it is held by reference, so it reflects later changes the caller
     * makes to it.
     */
    private List<Country> allCountries;

    /**
     * Backs getItemCount and binding; it changes only through refreshVisibleCountries.
     */
    private final List<Country> visibleCountries = new ArrayList<>();

    public CountryAdapter(OnCountryClickListener listener) {
        this.allCountries = new ArrayList<>();
        this.listener = listener;
    }

    public void setCountries(List<Country> countries) {
        allCountries = countries;
    }

    @Override
    public int getItemCount() {
        return visibleCountries.size();
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country, parent, false);

        return new CountryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        Country selectedCountry = visibleCountries.get(position);

        holder.nameView.setText(selectedCountry.getName());

        // A solid color placeholder fills the image until the background resource loads.
        ChatGlide.getForContext(holder.flagView.getContext())
                 .load(selectedCountry.getBackgroundResource())
                 .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                 .placeholder(R.color.text_base_57)
                 .into(holder.flagView);

        // The click lambda captures the Country bound to this row, so a tap reports that country
        // even if the list has since changed.
        holder.itemView.setOnClickListener(v -> onCountryClicked(selectedCountry, v));
    }

    private void onCountryClicked(Country selectedCountry, View v) {
        listener.onCountryClick(selectedCountry);
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView flagView;
        private final TextView nameView;

        CountryViewHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.tv_country_name);
            this.flagView = (ImageView) view.findViewById(R.id.country_item_image);
        }
    }

    public void refreshVisibleCountries() {
        visibleCountries.clear();
        // Replaces the visible rows with the current source list; call it after setCountries for
        // new data to appear.
        visibleCountries.addAll(allCountries);
    }

    public interface OnCountryClickListener {
        void onCountryClick(Country country);
    }
}
