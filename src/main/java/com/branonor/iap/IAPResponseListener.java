package com.branonor.iap;

/**
 * Callbacks through which IAPController reports purchase, restore and consume results by SKU.
 */
public interface IAPResponseListener {
    void onPurchaseResponse(String sku, boolean success);

    void onRestoreResponse(String sku);

    void onConsumeResponse(String sku, boolean success);
}
