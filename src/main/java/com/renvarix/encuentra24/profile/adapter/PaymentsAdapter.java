/*
 * Lists payments in a RecyclerView, one numbered row per payment, with alternating backgrounds and
 * a slide-in animation the first time each row appears. The adapter owns its list: addPayments
 * appends and notifies only the new range, and clearPayments empties it and resets the animation
 * marker so a reloaded list animates again.
 */
package com.renvarix.encuentra24.profile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Payment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.PaymentViewHolder> {
    private final List<Payment> payments = new ArrayList<>();
    /**
     * Formats dates as day/month/two-digit year in the default locale; one instance is shared by
     * every bind.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
    private int lastAnimatedPosition = -1;

    public void addPayments(List<Payment> payments) {
        int previousSize = this.payments.size();
        this.payments.addAll(payments);
        // There is no header here, so the first new row's position equals the old size: with 10
        // existing rows, adding 5 inserts positions 10 to 14.
        notifyItemRangeInserted(previousSize, payments.size());
    }

    public void clearPayments() {
        // Resetting to -1 lets the first rows of the next list animate again.
        lastAnimatedPosition = -1;
        payments.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public PaymentsAdapter.PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment, parent, false);
        return new PaymentsAdapter.PaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PaymentsAdapter.PaymentViewHolder holder, int position) {
        Payment payment = payments.get(position);

        // Even positions get grey and odd positions white. The colour is set on every bind because
        // recycled views keep their last colour.
        if (position % 2 != 0) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.background_grey));
        }

        // Rows are numbered from 1, so position 0 shows "1".
        holder.numberText.setText(String.valueOf(position + 1));

        // payment.getDate() can throw ParseException; a failing date shows the literal text
        // "Exception" instead of stopping the bind.
        try {
            holder.dateText.setText(dateFormat.format(payment.getDate()));
        } catch (ParseException pe) {
            holder.dateText.setText("Exception");
            pe.printStackTrace();
        }

        holder.detailText.setText(payment.getDescription());
        // Locale.ROOT keeps a dot as the decimal separator with two places, so 12.5 displays as "$
        // 12.50".
        holder.amountText.setText(new StringBuilder("$ ").append(String.format(Locale.ROOT, "%.2f", payment.getAmount())));

        animateEntrance(holder.itemView, position);
    }

    @Override
    public void onViewDetachedFromWindow(PaymentsAdapter.PaymentViewHolder holder) {
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Animates a row only the first time its position passes lastAnimatedPosition, so scrolling
     * back does not replay the slide-in.
     */
    private void animateEntrance(View view, int position) {
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.ads_slide_up_fade_in);
            view.startAnimation(animation);
            lastAnimatedPosition = position;
        } else {
            view.clearAnimation();
        }
    }

    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        private final TextView numberText;
        private final TextView dateText;
        private final TextView detailText;
        private final TextView amountText;

        PaymentViewHolder(View view) {
            super(view);

            numberText = view.findViewById(R.id.tv_item_payment_no);
            dateText = view.findViewById(R.id.tv_item_payment_date);
            detailText = view.findViewById(R.id.tv_item_payment_detail);
            amountText = view.findViewById(R.id.tv_item_payment_amount);
        }
    }
}
