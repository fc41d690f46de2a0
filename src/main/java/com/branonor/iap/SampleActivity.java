package com.branonor.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Hashtable;

public class SampleActivity extends Activity {
	IAPController inappControler;
	Hashtable<String, Boolean> listSku;
	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	public static final String TAG = "SampleActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set the Debug and AutoRestore features
		IAPController.setDebugMode(true);
		// With auto restore on, owned purchases are restored or consumed as soon as setup
		// succeeds.
		IAPController.setAutoRestoreMode(true);

		// Init the SKU list to check for Consumables
		listSku = new Hashtable<String, Boolean>();
		// true marks the SKU as consumable, so a purchase is followed by a consume and then
		// onConsumeResponse.
		listSku.put("android.test.purchased", true); // Consumable

		// Mandatory. Create the Google Play Controller
		inappControler = new IAPController(this, base64EncodedPublicKey);
		// Must be called before the listener is set and before any request, since it creates the
		// helper.
		inappControler.OnCreate(listSku);
		// Set right after OnCreate so the listener is in place before the asynchronous setup
		// triggers a restore.
		inappControler.setIapResponseListener(new IAPResponseListener() {
			@Override
			public void onRestoreResponse(String sku) {
				// Fired when the billing restores an item that was purchased
				Log.e(TAG, "onRestoreResponse Called: Restoring: " + sku);
			}

			@Override
			public void onPurchaseResponse(String sku, boolean isSuccess) {
				// Fired when the billing purchase's an item
				Log.e(TAG, "onPurchaseResponse Called: Purchasing: " + sku + " Result: " + isSuccess);
			}

			@Override
			public void onConsumeResponse(String sku, boolean isSuccess) {
				// Fired when the billing consumes an item
				Log.e(TAG, "onConsumeResponse Called: Consuming: " + sku + " Result: " + isSuccess);
			}
		});

		findViewById(R.id.purchase_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Initialize the Purchase
				inappControler.requestPurchase("android.test.purchased");
			}
		});

		findViewById(R.id.restore_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restore the Purchases (Optional)
				inappControler.requestRestore();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (IAPController.debugMode) Log.d(TAG, "handleActivityResult Called");
		// Results that are not billing results fall through to the default handling.
		if (!inappControler.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Handle destroy
		inappControler.onDestroy();
		// The helper is disposed first, so no billing callback reaches this Activity once it is
		// destroyed.
		super.onDestroy();
	}
}
