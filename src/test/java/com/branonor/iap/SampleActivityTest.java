/*
 * Checks SampleActivity start-up against an item that was bought earlier and never consumed. A
 * controller on a plain Activity buys android.test.purchased, which stays in the helper's owned
 * set. SampleActivity then starts with paying off, and after the looper runs, the test expects
 * both buttons shown and a logged consume of that item.
 */
package com.branonor.iap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.googleplaybillingv3.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Hashtable;

/** The start: Robolectric is the host that starts SampleActivity. */
@RunWith(RobolectricTestRunner.class)
public class SampleActivityTest {
	/**
	 * Looks for an exact match among the messages Robolectric captured for the tag.
	 */
	static boolean logged(String _tag, String _msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(_tag)) {
			if (item.msg.equals(_msg)) return true;
		}
		return false;
	}

	@Test
	public void startShowsButtonsAndConsumesItemOwnedBeforeStart() {
		// bought earlier, not consumed
		Activity earlier = Robolectric.buildActivity(Activity.class).setup().get();
		Hashtable<String, Boolean> table = new Hashtable<String, Boolean>();
		table.put("android.test.purchased", false);
		IAPController controller = new IAPController(earlier, "key");
		IAPController.setAutoRestoreMode(false);
		controller.OnCreate(table);
		IabHelper.setPaid(true);
		controller.requestPurchase("android.test.purchased");
		// The purchase is recorded inside this call, so no idling is needed before paying is
		// switched off.
		controller.handleActivityResult(IAPController.RC_REQUEST, Activity.RESULT_OK, null);
		IabHelper.setPaid(false);

		SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.purchase_button).isShown());
		assertTrue(activity.findViewById(R.id.restore_button).isShown());
		// Runs the posted setup and the inventory query that should find and consume the earlier
		// item.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged(SampleActivity.TAG, "onConsumeResponse Called: Consuming: android.test.purchased Result: true"));
	}
}
