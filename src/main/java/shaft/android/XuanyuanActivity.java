/*
 * A game activity that supplies the game's MIDlet and turns script requests for login, alerts and
 * payment into Android UI work. Each public method may be called off the UI thread: it posts the
 * SDK or dialog call with runOnUiThread. SDK results go back through SegmentManager before any VM
 * sees them, so requests cross threads twice. One shared pay listener collects the results of both
 * payment methods.
 */
package shaft.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.torsaria.base.TorsariaConnect;
import com.torsaria.login.LoginResultListener;
import com.torsaria.pay.PayResultListener;
import com.tordetix.android.GameActivity;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.io.SegmentManager;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VM;

import shaft._MIDlet;

/**
 * The game's start activity. Script syscalls reach it from the game thread; it hands login and
 * payment on to the login SDK (TorsariaConnect) on the UI thread.
 * Login result to the script: loginOther's VM gets callback "LoginResult" with
 * {comeFrom (0 success, 1 failure, 2 cancel), user, userId, sessionId, isStart (1/0)}, the
 * strings as temp-object handles. Payment results go to the debug log and to every open VM as
 * callback "PayResult" {orderId, resultCode (PayConnect.PAID 0 / UNPAID -1), resultString}.
 * The SDK answers on the UI thread; both callbacks are handed to the game thread, where the
 * scripts run.
 */
public class XuanyuanActivity extends GameActivity {
	/** Set only where the UnionPay channel is built in; this build has none. */
	public static boolean YINLIAN_PAY;

	protected GameMIDlet createMIDlet() {
		return new _MIDlet();
	}

	/**
	 * The SDK is initialised once, before the game's first login or pay (both reach it later,
	 * through this thread): the app id is the manifest's APP_ID; the channel (the SDK's appKey) the
	 * SDK reads from the manifest's APP_PID itself, so none is passed.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first, and the SDK is set up only after it.
		super.onCreate(savedInstanceState);
		TorsariaConnect.getInstance(GameMIDlet.inst.getAppProperty("APP_ID"), null, this);
	}

	protected void onDestroy() {
		// isFinishing is false when Android destroys the activity only to recreate it, so the SDK
		// is closed only when the activity really ends.
		if (isFinishing())
			TorsariaConnect.getInstance(this).close();
		super.onDestroy();
	}

	public void loginOther(final VM vm, final boolean isStart) {
		// The activity is kept in a final local because inside the Runnable and the listener, this
		// would mean the anonymous object.
		final XuanyuanActivity a = this;
		runOnUiThread(new Runnable() {
			public void run() {
				TorsariaConnect.getInstance(a).login(a, new LoginResultListener() {
					public void getResult(final int comeFrom, final String user, final String userId, final String sessionId) {
						// The listener runs on the UI thread; posting moves the VM callback onto
						// the thread the scripts run on.
						SegmentManager.post(new Runnable() {
							public void run() {
								// isStart is the value captured when loginOther was called, not
								// something the SDK reports back.
								vm.callback("LoginResult", new int[] { comeFrom, VM.makeTempObject(user),
										VM.makeTempObject(userId), VM.makeTempObject(sessionId), isStart ? 1 : 0 });
							}
						});
					}
				});
			}
		});
	}

	public void showComAlert(final String title, final String msg) {
		final XuanyuanActivity a = this;
		runOnUiThread(new Runnable() {
			public void run() {
				// With a null listener, the OK button just dismisses the dialog.
				new AlertDialog.Builder(a).setTitle(title).setMessage(msg)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/**
	 * One listener serves both pay and chargeOther, so every payment result reaches the VMs the
	 * same way, whichever call started it.
	 */
	private PayResultListener payListener = new PayResultListener() {
		public void onPayFinish(Context context, final String orderId, final int resultCode, final String resultString) {
			// The result is logged at once, on the SDK's thread, before the hand-off.
			GameMIDlet.addLog("pay " + orderId + ": " + resultCode + " " + resultString);
			SegmentManager.post(new Runnable() {
				public void run() {
					// Every open GTL's VM receives the callback, not only the one that asked for
					// the payment. makeTempObject is called again for each VM.
					Object[] gtls = GTLManager.openedGTLs.values();
					for (int i = 0; i < gtls.length; i++)
						((GTL) gtls[i]).gtvm.callback("PayResult", new int[] { VM.makeTempObject(orderId), resultCode,
								VM.makeTempObject(resultString) });
				}
			});
		}
	};

	/** UnionPay order (asked for only when YINLIAN_PAY is set). */
	public void pay(final String order) {
		final XuanyuanActivity a = this;
		runOnUiThread(new Runnable() {
			public void run() {
				// The order string fills all three string arguments and the amount is 0; unlike
				// chargeOther, no price is passed.
				TorsariaConnect.getInstance(a).pay(a, order, order, 0, order, "", "", payListener);
			}
		});
	}

	/** Channel recharge: info names the product and order, amount is its price. */
	public void chargeOther(final String info, final int amount) {
		final XuanyuanActivity a = this;
		runOnUiThread(new Runnable() {
			public void run() {
				TorsariaConnect.getInstance(a).pay(a, info, info, amount, info, "", "", payListener);
			}
		});
	}
}
