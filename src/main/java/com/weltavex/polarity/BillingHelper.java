/*
 * Turns a billing response code into text: codes 0 to 8 index the table in order, and any other
 * value, negative ones included, gives "Unknown response" followed by the number.
 */
package com.weltavex.polarity;

/**
 * In-app billing glue: the text of a billing response code.
 */
public class BillingHelper {
	private static final String[] RESPONSES = {"OK", "User canceled", "Service unavailable", "Billing unavailable",
			"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};

	public static String describeResponse(int response) {
		return response >= 0 && response < RESPONSES.length ? RESPONSES[response] : "Unknown response " + response;
	}
}
