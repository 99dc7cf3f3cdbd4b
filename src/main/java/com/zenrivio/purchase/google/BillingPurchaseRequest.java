/*
 * A PurchaseRequest that runs through BillingControl and counts failed synchronizations for its
 * retry limit.
 */
package com.zenrivio.purchase.google;

import android.content.Context;

import com.zenrivio.purchase.PurchaseRequest;

public class BillingPurchaseRequest extends PurchaseRequest {
    private int mErrorCount = 0;
    
    public BillingPurchaseRequest(String productId) {
        super(productId);
    }
            
    public BillingPurchaseRequest(String productId, String requestId) {
        super(productId, requestId);
    }
    
    public int increateErrorCount() {
        // Pre-increment, so the first call returns 1.
        return ++mErrorCount;
    }
    
    @Override
    public void submit(Context context) {
        BillingControl.getInstance(context).execute(this);
    }
}
