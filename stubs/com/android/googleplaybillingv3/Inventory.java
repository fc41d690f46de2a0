// Stand-in for Google Play in-app billing v3 (see README): the SKUs the account owned when queried.
package com.android.googleplaybillingv3;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
	private Set<String> mOwned;

	Inventory(Set<String> _owned) {
		mOwned = new HashSet<String>(_owned);
	}

	public boolean hasPurchase(String _sku) {
		return mOwned.contains(_sku);
	}

	public Purchase getPurchase(String _sku) {
		// A new object each call; the library returns the stored purchase.
		return hasPurchase(_sku) ? new Purchase(_sku) : null;
	}
}
