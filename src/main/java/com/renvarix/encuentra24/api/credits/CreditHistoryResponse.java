/*
 * Holds one page of credit history: the payment list that addItem fills during parsing, the paid,
 * bought and credits totals, and the last page number.
 */
package com.renvarix.encuentra24.api.credits;

import com.renvarix.encuentra24.model.CreditPayment;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class CreditHistoryResponse extends ServiceResponse {

    /**
     * Created once and final, so getItems and getPayments both hand out this same live list, not a
     * copy.
     */
    private final List<CreditPayment> items = new ArrayList<>();

    private double paid;
    private double bought;
    private double credits;
    private int maxPage;

    public CreditHistoryResponse() {
        super();
    }

    public List<CreditPayment> getItems(){
        return items;
    }

    public void addItem(CreditPayment payment) {
        if (items != null) {
            items.add(payment);
        }
    }

    public double getPaid() {
        return paid;
    }

    public void setPaid(double paid) {
        this.paid = paid;
    }

    public double getBought() {
        return bought;
    }

    public void setBought(double bought) {
        this.bought = bought;
    }

    public double getCredits() {
        return credits;
    }

    public void setCredits(double credits) {
        this.credits = credits;
    }

    public int getMaxPage() {
        return maxPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    /**
     * Alias of getMaxPage; both read the same field.
     */
    public int getTotalPages() {
        return maxPage;
    }

    public List<CreditPayment> getPayments() {
        return items;
    }

    /**
     * getTotalBought and getTotalPaid return the same values as getBought and getPaid.
     */
    public double getTotalBought() {
        return bought;
    }

    public double getTotalPaid() {
        return paid;
    }
}
