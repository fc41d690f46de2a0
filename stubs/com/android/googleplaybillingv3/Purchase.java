// Stand-in for Google Play in-app billing v3 (see README): one owned item.
package com.android.googleplaybillingv3;

public class Purchase {
	/**
	 * Only the SKU, unlike the library's token and signature.
	 */
	private String mSku;

	Purchase(String _sku) {
		mSku = _sku;
	}

	public String getSku() {
		return mSku;
	}
}
