/*
 * Callbacks for an ad's call, chat, WhatsApp and safe-shopping actions; the contact callbacks also
 * receive the Ad, a boolean flag and a tab string.
 */
package com.renvarix.encuentra24.ads.list.adapter;

import com.renvarix.encuentra24.model.Ad;

/**
 * Interfaz de la función callback.
 */
public interface AdActionListener {

    void onCallClicked(String adPhone, Ad ad, boolean fromPhoneTable, String tab);

    void onChatClicked(String message, Ad ad, boolean b, String tab);

    void onSafeShoppingClicked(String f_safe_buyer_seller);

    void onWhatsappClicked(String adWhatsapp, Ad ad, boolean fromWhatsappTable, String tab);
}
