package com.torsaria.pay;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Vector;

/**
 * Stand-in for the billing service the login SDK hands payments to (no real
 * billing is rebuilt). Every order is answered UNPAID; only a test's own call
 * to setPaidForTest may make it answer PAID. It keeps the open pay view's order
 * and the orders it answered paid, which confirm and close settle.
 */
public class PayConnect {
	public static final int PAID = 0;
	public static final int UNPAID = -1;

	private static PayConnect instance;
	private static boolean paidForTest = false;

	private String appId = "";
	private String appKey = "";
	private String openOrder;
	private Vector paidOrders = new Vector();

	/** Used only by tests: make the stand-in answer paid. */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public static PayConnect getInstance(String appId, String appKey, Context context) {
		PayConnect pay = getInstance(context);
		pay.appId = appId == null ? "" : appId;
		pay.appKey = appKey == null ? "" : appKey;
		return pay;
	}

	public static PayConnect getInstance(Context context) {
		if (instance == null) {
			instance = new PayConnect();
		}
		return instance;
	}

	public void pay(Context context, String proid, String propName, float proPrice, String orderId, String callbackurl, String exdata, PayResultListener listener) {
		openOrder = orderId;
		boolean paid = paidForTest;
		if (paid) {
			paidOrders.addElement(orderId);
		}
		if (listener != null) {
			listener.onPayFinish(context, orderId, paid ? PAID : UNPAID, paid ? "paid" : "unpaid");
		}
	}

	public void closePayView(Context context) {
		openOrder = null;
	}

	/** Settles a paid order; an order that was never paid is left alone. */
	public void confirm(String confirm, int payType) {
		paidOrders.removeElement(confirm);
	}

	public void close() {
		openOrder = null;
		paidOrders.removeAllElements();
		instance = null;
	}

	public String getDeviceId(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				id = tm.getDeviceId();
			}
		} catch (Exception e) {
			id = null;
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}
}
