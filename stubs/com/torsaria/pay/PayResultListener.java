package com.torsaria.pay;

/**
 * Stand-in for the billing service's result callback: the app that calls
 * TorsariaConnect.pay hands one in and hears here how the order ended.
 */
public interface PayResultListener {
	/** resultCode is PayConnect.PAID or PayConnect.UNPAID. */
	public void onPayFinish(android.content.Context context, String orderId, int resultCode, String resultString);
}
