package com.renvarix.encuentra24.ads.list.adapter;

import android.view.View;

import com.renvarix.encuentra24.model.Ad;

/**
 * Fixed-argument click handler: every click forwards the stored listener, phone, ad, flag and
 * source, plus the clicked view, to AdPlatinumPlusViewHolder.onChatClick.
 */
public final class AdPlatinumPlusChatClickListener implements View.OnClickListener {
    public final AdActionListener listener;
    public final String phone;
    public final Ad ad;
    public final boolean flag;
    public final String source;

    public AdPlatinumPlusChatClickListener(AdActionListener listener, String phone, Ad ad, boolean flag, String source) {
        this.listener = listener;
        this.phone = phone;
        this.ad = ad;
        this.flag = flag;
        this.source = source;
    }

    @Override
    public final void onClick(View view) {
        AdPlatinumPlusViewHolder.onChatClick(this.listener, this.phone, this.ad, this.flag, this.source, view);
    }
}
