/*
 * Robolectric tests that drive IAPController against the in-process billing helper. Each test
 * starts a controller on a built Activity with a table mapping each SKU to whether it is
 * consumable. Every listener callback is recorded as one string in mHeard, so a single
 * assertEquals checks which callbacks arrived and in what order. The start helper idles the main
 * looper so that posted setup and any auto-restore run before it returns. The buy helper answers
 * the buy screen that the controller launched.
 */
package com.branonor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.googleplaybillingv3.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IAPControllerTest {
	/**
	 * Entries read "purchase sku success", "restore sku" or "consume sku success", in arrival
	 * order.
	 */
	private final List<String> mHeard = new ArrayList<String>();
	private final IAPResponseListener mListener = new IAPResponseListener() {
		public void onPurchaseResponse(String sku, boolean success) {
			mHeard.add("purchase " + sku + " " + success);
		}

		public void onRestoreResponse(String sku) {
			mHeard.add("restore " + sku);
		}

		public void onConsumeResponse(String sku, boolean success) {
			mHeard.add("consume " + sku + " " + success);
		}
	};
	private Activity mActivity;

	@Before
	public void setUp() {
		// Purchases stay unpaid unless a test turns paying on, so each test decides whether
		// RESULT_OK buys anything.
		IabHelper.setPaid(false);
		IAPController.setDebugMode(false);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The listener is set before idle(), because setup and auto-restore only run when the looper
	 * is idled; set later, their callbacks would go unheard.
	 */
	private IAPController start(boolean _autoRestore, Hashtable<String, Boolean> _table) {
		IAPController.setAutoRestoreMode(_autoRestore);
		IAPController controller = new IAPController(mActivity, "key");
		controller.OnCreate(_table);
		controller.setIapResponseListener(mListener);
		idle();
		return controller;
	}

	private static Hashtable<String, Boolean> table(String _sku, boolean _consumable, String _sku2, boolean _consumable2) {
		Hashtable<String, Boolean> table = new Hashtable<String, Boolean>();
		table.put(_sku, _consumable);
		table.put(_sku2, _consumable2);
		return table;
	}

	/** Buys _sku and answers the buy screen with RESULT_OK, as the host would. */
	private boolean buy(IAPController _controller, String _sku) {
		_controller.requestPurchase(_sku);
		// Pops the buy intent that requestPurchase started, so a purchase that launched nothing
		// would give null here and fail the test.
		IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
		boolean handled = _controller.handleActivityResult(request.requestCode, Activity.RESULT_OK, request.intent);
		idle();
		return handled;
	}

	@Test
	public void purchaseIsRefusedUnpaidConsumedWhenConsumableAndKeptOtherwise() {
		// Trace: the first gem buy is unpaid and is heard as "purchase null false". The paid gem
		// is consumable, so only "consume gem true" is expected. The shield is kept, and restore
		// then finds only the shield owned.
		IAPController controller = start(false, table("gem", true, "shield", false));
		buy(controller, "gem");
		IabHelper.setPaid(true);
		buy(controller, "gem");
		buy(controller, "shield");
		controller.requestRestore();
		idle();
		assertEquals(Arrays.asList("purchase null false", "consume gem true", "purchase shield true", "restore shield"), mHeard);
	}

	@Test
	public void restoreHearsOwnedListedSkusAndAutoRestoreOnlyWhenOn() {
		IabHelper.setPaid(true);
		Hashtable<String, Boolean> table = table("coin", false, "armor", false);
		IAPController controller = start(false, table);
		buy(controller, "coin");
		buy(controller, "armor");
		// Once both are owned, coin becomes consumable and map is listed but never bought. A new
		// controller with auto-restore off hears nothing. With it on, it restores armor, consumes
		// coin and skips map.
		table.put("coin", true);
		table.put("map", false);
		mHeard.clear();
		start(false, table);
		assertTrue(mHeard.isEmpty());
		start(true, table);
		assertEquals(Arrays.asList("restore armor", "consume coin true"), mHeard);
		mHeard.clear();
		// The first controller's restore now hears only armor, since coin was consumed.
		controller.requestRestore();
		idle();
		assertEquals(Arrays.asList("restore armor"), mHeard);
	}

	@Test
	public void sampleHandsOnlyThePurchaseResultToBilling() {
		SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();
		activity.findViewById(R.id.purchase_button).performClick();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// A request code one off must be refused. receiveResult then routes the real code through
		// SampleActivity, whose unpaid purchase is logged with a null SKU.
		assertFalse(activity.inappControler.handleActivityResult(request.requestCode + 1, Activity.RESULT_OK, null));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(SampleActivityTest.logged(SampleActivity.TAG, "onPurchaseResponse Called: Purchasing: null Result: false"));

		IabHelper.setPaid(true);
		activity.findViewById(R.id.purchase_button).performClick();
		// The null intent is enough here, because the helper ignores the result data.
		assertTrue(activity.inappControler.handleActivityResult(IAPController.RC_REQUEST, Activity.RESULT_OK, null));
		idle();
		assertTrue(SampleActivityTest.logged(SampleActivity.TAG, "onConsumeResponse Called: Consuming: android.test.purchased Result: true"));
	}

	@Test
	public void nothingIsHeardAfterOnDestroy() {
		IabHelper.setPaid(true);
		IAPController controller = start(false, table("crown", false, "cape", true));
		buy(controller, "crown");
		mHeard.clear();
		controller.requestPurchase("crown");
		controller.requestRestore();
		// The second onDestroy must be harmless. Work posted before it, and the pending purchase,
		// must never reach the listener.
		controller.onDestroy();
		controller.onDestroy();
		idle();
		assertFalse(controller.handleActivityResult(IAPController.RC_REQUEST, Activity.RESULT_OK, null));
		assertTrue(mHeard.isEmpty());
	}

	@Test
	public void purchaseWithoutListenerLogsWarning() {
		IAPController controller = start(false, table("ring", false, "cape", true));
		// With no listener, the purchase result is still claimed as handled and only a warning is
		// logged.
		controller.setIapResponseListener(null);
		assertTrue(buy(controller, "ring"));
		assertTrue(SampleActivityTest.logged(IAPController.TAG, "onIabPurchaseFinished Called: Implement IAPResponseListener to handle this CallBack"));
	}
}
