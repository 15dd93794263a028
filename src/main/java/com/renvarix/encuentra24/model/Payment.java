/*
 * Holds one payment record parsed from JSON. The date is stored as text and parsed only when it is
 * asked for.
 */
package com.renvarix.encuentra24.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Payment {
	private final String linkId;
	private final String date;
	private final double amount;
	private final String description;
	private final String type;
    private final String txId;

	public Payment(JSONObject rec) {
		linkId = rec.optString("link_id");
		date = rec.optString("cdate");
		// optDouble returns NaN when "amount" is missing or not numeric.
		amount = rec.optDouble("amount");
		description = rec.optString("descr");
		type = rec.optString("type");
        txId = rec.optString("tx_id");
	}
	
	/**
	 * Builds a new formatter on each call, using the default locale and time zone. A missing
	 * "cdate" is stored as "", and parsing it throws ParseException.
	 */
	public Date getDate() throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
	}

	public double getAmount() {
		return amount;
	}

	public String getDescription() {
		return description;
	}
}
