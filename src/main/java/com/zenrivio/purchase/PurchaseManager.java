/*
 * Tracks purchase requests in one process-wide instance and relays every state change to
 * registered observers. request() builds a request through PurchaseRequestFactory, records it as
 * running and submits it. Each PurchaseRequest.setState call comes back through onRequestUpdated,
 * which moves Finished requests from the running table to PurchaseStorage before it notifies
 * observers. getRequest looks in the running table first and falls back to the finished store.
 */
package com.zenrivio.purchase;

import android.content.Context;

import com.quavevex.utils.DebugUtils;

import java.util.Hashtable;
import java.util.LinkedList;

public class PurchaseManager {
    private static final String TAG = "PurchaseManager";
    
    public interface Observer {
        void onRequestStateChanged(PurchaseRequest request);
    }
    
    private static final PurchaseManager sInstance = new PurchaseManager();
    private LinkedList<Observer> mObservers = new LinkedList<Observer>();
    /**
     * Requests still in progress, keyed by request id; hasRunningRequest stays true while any
     * entry remains.
     */
    private final Hashtable<String, PurchaseRequest> mRunningRequests = new Hashtable<String, PurchaseRequest>();
    private final PurchaseStorage mFinishedRequests = new PurchaseStorage();

    protected PurchaseManager() {
    }

    public static PurchaseManager getInstance() {
        return sInstance;
    }

    public void addObserver(Observer observer) {
        mObservers.add(observer);
    }

    public void removeObserver(Observer observer) {
        mObservers.remove(observer);
    }

    public PurchaseRequest request(Context context, String productId) {
        PurchaseRequest request = PurchaseRequestFactory.createRequest(productId);
        // Registered before submit, because submit may already change the state and call back into
        // onRequestUpdated.
        mRunningRequests.put(request.getRequestId(), request);
        
        request.submit(context);
        DebugUtils.DebugLog(TAG, "submited request(" + request.getRequestId() + ", " + request.getProductId() + ")");
        return request;
    }
    
    public PurchaseRequest getRequest(String requestId) {
        PurchaseRequest request = mRunningRequests.get(requestId);
        if (null == request) {
            request = mFinishedRequests.find(requestId);
        }
        return request;
    }
    
    public boolean hasRunningRequest() {
        return !mRunningRequests.isEmpty();
    }

    public void onRequestUpdated(PurchaseRequest request) {
        DebugUtils.DebugLog(TAG, "onRequestUpdated(" + request.getRequestId() + ", " + request.getProductId() + ", " + request.getState() + ", " + request.getResult() + ")");
        
        if (!mRunningRequests.contains(request.getRequestId())) {
            mRunningRequests.put(request.getRequestId(), request);
        }
        
        // A Finished request leaves the running table here, so hasRunningRequest turns false once
        // the last one finishes.
        if (PurchaseRequest.State.Finished == request.getState()) {
            mRunningRequests.remove(request.getRequestId());
            mFinishedRequests.add(request);
        }
        
        // Observers run after the tables are updated, so a lookup made from inside a callback sees
        // the new state.
        for (Observer observer : mObservers) {
            observer.onRequestStateChanged(request);
        }
    }
}
