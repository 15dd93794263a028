/*
 * Holds one page of payments and the paging State parsed by PaymentHistoryParser.
 */
package com.renvarix.encuentra24.api.payments;

import com.renvarix.encuentra24.model.Payment;
import com.renvarix.encuentra24.model.State;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class PaymentHistoryResponse extends ServiceResponse {

	/**
	 * Created once and final, so getPayments returns the same live list that addPayment fills, in
	 * parsing order.
	 */
	private final List<Payment> payments = new ArrayList<>();

	private State state;

	public PaymentHistoryResponse() {
		super();
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public List<Payment> getPayments() {
		return payments;
	}

	public void addPayment(Payment payment) {
		if (this.payments != null) {
			this.payments.add(payment);
		}
	}
}
