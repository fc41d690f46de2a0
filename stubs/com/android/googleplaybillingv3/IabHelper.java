// Stand-in for Google Play in-app billing v3 (see README). Google Play's billing service and buy
// screen cannot run here: the account's owned SKUs live in this process, the buy screen is an
// Activity started for a result, and a purchase is unpaid unless a test calls setPaid(true).
package com.android.googleplaybillingv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	private static final String TAG = "IabHelper";
	private static final Set<String> sOwned = new HashSet<String>();
	private static boolean sPaid = false;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private String mPurchaseSku;
	private int mPurchaseRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** Called by tests only: the buy screen's RESULT_OK then pays for the item. */
	public static void setPaid(boolean _paid) {
		sPaid = _paid;
	}

	/**
	 * Both arguments are ignored here, whereas Google's helper keeps the context and public key.
	 */
	public IabHelper(Context _context, String _base64PublicKey) {
	}

	public void enableDebugLogging(boolean _enable) {
		mDebugLog = _enable;
	}

	public void startSetup(final OnIabSetupFinishedListener _listener) {
		logDebug("Starting in-app billing setup.");
		mHandler.post(new Runnable() {
			public void run() {
				if (_listener != null) _listener.onIabSetupFinished(new IabResult(true));
			}
		});
	}

	public void launchPurchaseFlow(Activity _act, String _sku, int _requestCode, OnIabPurchaseFinishedListener _listener) {
		logDebug("Launching buy intent for " + _sku + ". Request code: " + _requestCode);
		mPurchaseSku = _sku;
		mPurchaseRequestCode = _requestCode;
		mPurchaseListener = _listener;
		_act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", _sku), _requestCode);
	}

	/**
	 * The result intent is ignored here; in Google's helper, a null intent ends the purchase as
	 * failed.
	 */
	public boolean handleActivityResult(int _requestCode, int _resultCode, Intent _data) {
		if (mPurchaseListener == null || _requestCode != mPurchaseRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		boolean paid = sPaid && _resultCode == Activity.RESULT_OK;
		logDebug("Purchase of " + mPurchaseSku + (paid ? " paid." : " not paid."));
		if (paid) sOwned.add(mPurchaseSku);
		listener.onIabPurchaseFinished(new IabResult(paid), paid ? new Purchase(mPurchaseSku) : null);
		return true;
	}

	public void queryInventoryAsync(boolean _querySkuDetails, final QueryInventoryFinishedListener _listener) {
		logDebug("Querying owned items.");
		mHandler.post(new Runnable() {
			public void run() {
				_listener.onQueryInventoryFinished(new IabResult(true), new Inventory(sOwned));
			}
		});
	}

	public void consumeAsync(final Purchase _purchase, final OnConsumeFinishedListener _listener) {
		logDebug("Consuming " + _purchase.getSku());
		mHandler.post(new Runnable() {
			public void run() {
				_listener.onConsumeFinished(_purchase, new IabResult(sOwned.remove(_purchase.getSku())));
			}
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		mPurchaseListener = null;
		mHandler.removeCallbacksAndMessages(null);
	}

	private void logDebug(String _msg) {
		if (mDebugLog) Log.d(TAG, _msg);
	}
}
