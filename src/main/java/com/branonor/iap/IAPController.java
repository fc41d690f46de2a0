/*
 * Wraps the Play billing helper for one activity: OnCreate builds the helper from the public key,
 * starts setup and creates the purchase, consume and inventory callbacks, which the other methods
 * hand to the helper. A table maps each SKU to whether it is consumable. Successful purchases and
 * owned inventory of consumable SKUs are consumed, and every result reaches a single
 * IAPResponseListener. OnCreate must run before requestPurchase, requestRestore or
 * handleActivityResult. The activity must forward its activity results so the purchase flow can
 * finish, and onDestroy disposes the helper and clears it.
 */
package com.branonor.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.googleplaybillingv3.IabHelper;
import com.android.googleplaybillingv3.IabResult;
import com.android.googleplaybillingv3.Inventory;
import com.android.googleplaybillingv3.Purchase;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class IAPController {
	private IabHelper mHelper;
	private Activity mContextActivity;
	String base64EncodedPublicKey;
	IAPResponseListener iapResponseListener;
	IabHelper.OnIabSetupFinishedListener mSetupFinishListener;
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishListener;
	IabHelper.OnConsumeFinishedListener mConsumeFinishListener;
	IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener;

	/**
	 * Maps each SKU to true for consumables and false for items kept once bought; it is set by
	 * OnCreate or setSkuTable and read by the purchase and inventory callbacks.
	 */
	Hashtable<String, Boolean> mSkuTable;

	public static final int RC_REQUEST = 10001;

	public static final String TAG = "IAPController";

	/**
	 * Static and shared by every controller; both flags are read in OnCreate, so set them before
	 * calling it.
	 */
	public static boolean debugMode = false;
	public static boolean autoRestore = false;

	public static final String IAP_TYPE = "IAPGooglePlay";

	public static void setDebugMode(boolean _mode) {
		debugMode = _mode;
	}

	public static void setAutoRestoreMode(boolean _mode) {
		autoRestore = _mode;
	}

	public IAPController(Activity _context, String _key) {
		this.mContextActivity = _context;
		this.base64EncodedPublicKey = _key;
	}

	public void OnCreate(Hashtable<String, Boolean> _table) {
		setSkuTable(_table);

		Log.w(TAG, "DebugMode: " + debugMode + " RestoreMode: " + autoRestore);

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(mContextActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(debugMode);

		// listener that's called when setup finishes; restores purchases on success
		// (only registered when auto restore is enabled)
		mSetupFinishListener = new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult _result) {
				if (_result.isSuccess()) {
					requestRestore();
				}
			}
		};
		// Without auto restore no setup callback is given, so inventory is only queried when
		// requestRestore is called.
		mHelper.startSetup(autoRestore ? mSetupFinishListener : null);

		// listener that's called when we finish a purchase
		mPurchaseFinishListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult _result, Purchase _purchase) {
				if (iapResponseListener != null) {
					if (!_result.isSuccess()) {
						if (debugMode) Log.d(TAG, "onIabPurchaseFinished Called: Failed");
						// A failed purchase is reported with a null SKU and false.
						iapResponseListener.onPurchaseResponse(null, _result.isSuccess());
					} else {
						if (debugMode) Log.d(TAG, "onIabPurchaseFinished Called: Result= " + _result.isSuccess());

						// A successful consumable purchase is consumed first and reported only
						// through onConsumeResponse. For example, a SKU mapped to false gets
						// onPurchaseResponse(sku, true) here instead.
						if (_result.isSuccess() && mSkuTable.get(_purchase.getSku())) {
							try {
								mHelper.consumeAsync(_purchase, mConsumeFinishListener);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							iapResponseListener.onPurchaseResponse(_purchase.getSku(), _result.isSuccess());
						}
					}
				} else {
					Log.w(TAG, "onIabPurchaseFinished Called: Implement IAPResponseListener to handle this CallBack");
				}
			}
		};

		// listener that's called when we finish consuming an item
		mConsumeFinishListener = new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase _purchase, IabResult _result) {
				if (iapResponseListener != null) {
					// A failed consume is only logged, so the listener hears nothing for that SKU.
					if (!_result.isSuccess()) {
						if (debugMode) Log.d(TAG, "onConsumeFinished Called: Failed");
					} else {
						iapResponseListener.onConsumeResponse(_purchase.getSku(), _result.isSuccess());
					}
				} else {
					Log.w(TAG, "onIabConsumeFinished Called: Implement IAPResponseListener to handle this CallBack");
				}
			}
		};

		// listener that's called when we finish querying the items
		mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult _result, Inventory _inventory) {
				if (!_result.isSuccess()) {
					if (debugMode) Log.d(TAG, "onQueryInventoryFinished Called: Failed");
				} else {
					if (iapResponseListener != null) {
						if (debugMode) Log.d(TAG, "onQueryInventoryFinished Called: Success");

						// consume owned consumables, report owned non-consumables as restored
						Iterator<Map.Entry<String, Boolean>> it = mSkuTable.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, Boolean> entry = it.next();

							if (_inventory.hasPurchase(entry.getKey())) {
								if (entry.getValue()) {
									try {
										mHelper.consumeAsync(_inventory.getPurchase(entry.getKey()), mConsumeFinishListener);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									iapResponseListener.onRestoreResponse(entry.getKey());
								}
							}
						}
					} else {
						Log.w(TAG, "onIABQueryInventoryFinished Called: Implement IAPResponseListener to handle this CallBack");
					}
				}
			}
		};
	}

	/**
	 * The result arrives later in the purchase callback; any exception thrown here, including one
	 * before OnCreate, is only printed.
	 */
	public void requestPurchase(String _sku) {
		if (debugMode) Log.d(TAG, "requestPurchase Called: Sku= " + _sku);
		try {
			mHelper.launchPurchaseFlow(mContextActivity, _sku, RC_REQUEST, mPurchaseFinishListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestRestore() {
		if (debugMode) Log.d(TAG, "requestRestore Called");

		try {
			mHelper.queryInventoryAsync(true, mQueryInventoryFinishedListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setIapResponseListener(IAPResponseListener _listener) {
		if (debugMode) Log.d(TAG, "setIapResponseListener Called");
		this.iapResponseListener = _listener;
	}

	/**
	 * Returns true when the helper handled the result. False, also returned after an exception,
	 * tells the activity to pass the result on to its own handling.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public void onResume() {
		if (debugMode) Log.i(TAG, "onResume: call");
	}

	public void onDestroy() {
		if (debugMode) Log.i(TAG, "onDestroy: call");
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing the reference keeps a second onDestroy from disposing again.
			mHelper = null;
		}
	}

	/**
	 * Keeps the caller's table by reference, so later changes to it are seen by the callbacks.
	 */
	public void setSkuTable(Hashtable<String, Boolean> _list) {
		mSkuTable = _list;
	}
}
