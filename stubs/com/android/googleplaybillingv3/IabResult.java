// Stand-in for Google Play in-app billing v3 (see README): the outcome of a billing call.
package com.android.googleplaybillingv3;

public class IabResult {
	/**
	 * Only success; the library adds a response code and message.
	 */
	private boolean mSuccess;

	IabResult(boolean _success) {
		mSuccess = _success;
	}

	public boolean isSuccess() {
		return mSuccess;
	}
}
