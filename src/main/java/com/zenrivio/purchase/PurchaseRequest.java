/*
 * Holds the id, product, state, type and numeric result of one purchase; subclasses supply submit
 * to start it. A new request gets an id built from a random per-process prefix and a running
 * counter, while the two-argument constructor reuses an id found elsewhere. Only setState reports
 * to PurchaseManager, so observers see whatever result and type were set before that call.
 */
package com.zenrivio.purchase;

import android.content.Context;

import java.util.Random;

public abstract class PurchaseRequest {

	/**
	 * Result codes returned by getResult; the value stays PURCHASE_RESULT_OK until a failure sets
	 * another.
	 */
	public final static int PURCHASE_RESULT_OK = 0;
	public final static int PURCHASE_RESULT_ERROR_CANCELED = 1;
	public final static int PURCHASE_RESULT_ERROR_UNAVAILABLE = 2;
    public final static int PURCHASE_RESULT_ERROR_SYNCHRONIZATION = 3;
    public final static int PURCHASE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static int PURCHASE_RESULT_ERROR_NETWORK = 5;
    public final static int PURCHASE_RESULT_ERROR_UNKNOWN = 6;

    public enum Type {
        Purchased,
        Canceled,
        Refunded
    }
    
    public enum State {
        Requesting,
        Authorized,
        Synchronizing,
        Synchronized,
        Finished
    }
	
    /**
     * Drawn once per process so that ids from different runs rarely collide; it may be negative.
     */
    private static final Integer REQUEST_ID_PREFIX = new Random().nextInt();
    private static Long sNextReqeustId = new Long(0);
    
    private String mRequestId;
    private String mProductId;
    private State mState = State.Requesting;
    private Type mType = Type.Purchased;
    private int mResult = PURCHASE_RESULT_OK;
    
    public PurchaseRequest(String productId) {
        synchronized (sNextReqeustId) {
            // With prefix 123 and counter 0 the id is "123-0", and the counter moves to 1.
            mRequestId = REQUEST_ID_PREFIX.toString() + "-" + sNextReqeustId.toString();
            sNextReqeustId++;
        }
        mProductId = productId;
    }
    
    /**
     * Leaves the shared counter untouched.
     */
    public PurchaseRequest(String productId, String requestId) {
        mRequestId = requestId;
        mProductId = productId;
    }
    
    public String getRequestId() {
        return mRequestId;
    }
    
    public String getProductId() {
        return mProductId;
    }
    
    /**
     * Get the result of this purchase. There has a PURCHASE_RESULT_OK, when this purchase done and success.
     */
    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    /**
     * Get the purchase type of this purchase.
     */
    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        this.mType = type;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        this.mState = state;
        PurchaseManager.getInstance().onRequestUpdated(this);
    }

    public abstract void submit(Context context);
}
