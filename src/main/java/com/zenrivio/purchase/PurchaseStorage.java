package com.zenrivio.purchase;

import java.util.Hashtable;

/**
 * Finished purchase requests of this process, keyed by request id.
 */
public class PurchaseStorage {
    private final Hashtable<String, PurchaseRequest> mRequests = new Hashtable<String, PurchaseRequest>();

    public void add(PurchaseRequest request) {
        mRequests.put(request.getRequestId(), request);
    }

    /**
     * Returns null when no finished request has this id.
     */
    public PurchaseRequest find(String requestId) {
        return (null == requestId) ? null : mRequests.get(requestId);
    }
}
