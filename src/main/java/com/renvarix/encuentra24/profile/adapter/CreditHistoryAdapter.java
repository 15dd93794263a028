/*
 * Lists credit payments in a RecyclerView. Each row shows the date, an optional ad id and the
 * description, plus a bought amount and a credit amount. Payments are appended page by page with
 * addPayments or wiped with clearPayments. Rows alternate background colors, and each slides in
 * only the first time its position is bound while scrolling down, tracked by selectedPosition.
 */
package com.renvarix.encuentra24.profile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.CreditPayment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreditHistoryAdapter extends RecyclerView.Adapter {

    private final List<CreditPayment> payments;
    /**
     * Highest position that has run the entry animation; -1 means none yet.
     */
    private int selectedPosition = -1;

    private final SimpleDateFormat sdf;

    public CreditHistoryAdapter() {
        this.payments = new ArrayList<>();
        this.sdf = new SimpleDateFormat("dd/MM/yy");
    }

    public void addPayments(List<CreditPayment> payments) {
        // The inserted range starts at the old size: with 10 payments and 5 more, positions 10 to
        // 14 are announced.
        int rangeStart = this.payments.size();
        this.payments.addAll(payments);
        notifyItemRangeInserted(rangeStart, payments.size());
    }

    public void clearPayments() {
        // Reset so rows animate again once new payments arrive.
        selectedPosition = -1;
        this.payments.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((CreditViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachViewHolder((CreditViewHolder) holder);
    }

    public CreditViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_credit_history, parent, false);
        return new CreditViewHolder(itemView);
    }

    public void bindViewHolder(CreditViewHolder holder, int position) {
        CreditPayment payment = payments.get(position);

        // Even positions get the grey background and odd ones white, e.g. row 0 grey, row 1 white.
        if (position % 2 != 0) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.background_grey));
        }

        String paymentText = "";

        try {
            paymentText += sdf.format(payment.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // An ad id of "0" or of the literal text "null" counts as no ad and is left out of the
        // text.
        if (!payment.getAdId().equals("null") && !payment.getAdId().equals("0")) {
            paymentText += " - ID: " + payment.getAdId();
        }
        paymentText += " - " + payment.getDescription();

        holder.itemText.setText(paymentText);

        // Credits
        if (payment.getDebit() != 0) {
            String bought = "$ " + String.format(Locale.ROOT, "%.2f", payment.getDebit());
            holder.boughtText.setText(bought);
            holder.boughtText.setVisibility(View.VISIBLE);
        } else {
            holder.boughtText.setVisibility(View.INVISIBLE);
        }
        if (payment.getCredit() != 0) {
            String credit = "$ " + String.format(Locale.ROOT, "%.2f", payment.getCredit());
            holder.creditText.setText(credit);
            holder.creditText.setVisibility(View.VISIBLE);
        } else {
            holder.creditText.setVisibility(View.INVISIBLE);
        }

        animateItem(holder.itemView, position);
    }

    public void detachViewHolder(CreditViewHolder holder) {
        // Stops any running entry animation before the view leaves the window.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    private void animateItem(View itemView, int position) {
        // Only positions beyond the last animated one slide in. Binding 0, 1 and 2 animates each
        // and leaves selectedPosition at 2, so scrolling back to 1 just clears any animation.
        if (position > selectedPosition) {
            Animation anim = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.ads_slide_up_fade_in);
            itemView.startAnimation(anim);
            selectedPosition = position;
        } else {
            itemView.clearAnimation();
        }
    }

    static class CreditViewHolder extends RecyclerView.ViewHolder {
        final TextView itemText;
        final TextView boughtText;
        final TextView creditText;

        CreditViewHolder(View itemView) {
            super(itemView);
            itemText = itemView.findViewById(R.id.tv_ch_item);
            boughtText = itemView.findViewById(R.id.tv_ch_bought);
            creditText = itemView.findViewById(R.id.tv_ch_credit);
        }
    }
}
