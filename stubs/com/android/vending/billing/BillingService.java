// Stand-in for Google Play billing (not rebuilt): every purchase answers unpaid, unless a test's own
// call to setPaidForTest makes it answer paid.
package com.android.vending.billing;

import android.app.Activity;

public class BillingService {

	private static boolean sPaid = false;

	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	/** Asks billing to buy the product; true only when the purchase is confirmed. */
	public static boolean purchase(Activity activity, String sku) {
		return sPaid;
	}
}
