/*
 * Accumulates AdPayment objects in parse order and drops nulls. getPayments hands out the backing
 * list itself, so changes a caller makes show up here.
 */
package com.renvarix.encuentra24.api.adpayment;

import com.renvarix.encuentra24.model.AdPayment;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class AdPaymentResponse extends ServiceResponse {

    private final ArrayList<AdPayment> payments = new ArrayList<>();

    public void addPayment(AdPayment payment) {
        if(payment != null) {
            payments.add(payment);
        }
    }

    public ArrayList<AdPayment> getPayments() {
        return payments;
    }

}
