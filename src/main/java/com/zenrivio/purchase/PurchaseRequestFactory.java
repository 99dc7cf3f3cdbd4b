package com.zenrivio.purchase;

import com.zenrivio.purchase.google.BillingPurchaseRequest;

/**
 * Builds the request for the app's purchase channel, the store's in-app billing.
 */
public class PurchaseRequestFactory {
    public static PurchaseRequest createRequest(String productId) {
        return new BillingPurchaseRequest(productId);
    }
}
