/*
 * Manages the connection to the market billing service from a Handler bound to the looper of the
 * thread that first calls getInstance. Requests queue in mPendingRequests and the service is bound
 * on demand. A CheckBillingSupported call gates the first send, after which the queue drains in
 * order; requests that expect an answer wait in mWaitingRequests until a RESPONSE_CODE broadcast
 * carrying their id arrives. Notify broadcasts trigger a purchase-information request, and signed
 * purchase-state broadcasts are verified and passed to BillingControl. The service is unbound one
 * minute after the queue empties, and unbinding or a failed bind fails every queued request with
 * RESULT_BILLING_UNAVAILABLE.
 */
package com.zenrivio.purchase.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.zenrivio.purchase.google.BillingConsts.ResponseCode;
import com.zenrivio.purchase.google.BillingRequests.BaseRequest;
import com.zenrivio.purchase.google.BillingRequests.ResponseObserver;
import com.zenrivio.purchase.google.BillingSecurity.VerifiedPurchase;
import com.quavevex.utils.DebugUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

public class BillingIOHandler extends Handler {
    private static final String TAG = "BillingIOHandler";

    private static BillingIOHandler sInstance;
    
    private static final int SHUTDOWN_MESSAGE = 201;
    /**
     * 60,000 ms of idle time before the service is unbound.
     */
    private static final long SHUTDOWN_DELAY = 60 * 1000;
    
    private final Context mContext;
    private MarketServiceConnection mMarketConnection;
    /**
     * Requests not yet handed to the service, in send order; the head stays queued until it is
     * sent.
     */
    private final LinkedList<BillingRequests.BaseRequest> mPendingRequests = new LinkedList<BillingRequests.BaseRequest>();
    /**
     * Requests already sent and waiting for their RESPONSE_CODE broadcast, keyed by
     * getRequestId().
     */
    private final Hashtable<Long, BaseRequest> mWaitingRequests = new Hashtable<Long, BaseRequest>();
    

    private BillingIOHandler(Context context) {
        mContext = context.getApplicationContext();
    }
    
    public static BillingIOHandler getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new BillingIOHandler(context);
        }
        return sInstance;
    }

    public void handleRequest(BillingRequests.BaseRequest request) {
        // A new request cancels any scheduled unbind, so the connection stays up for it.
        removeMessages(SHUTDOWN_MESSAGE);
        mPendingRequests.add(request);
        
        if (null == mMarketConnection) {
            bindMarketService();
        }
        
        // Returns at once until the service is connected and checked; onMarketServiceConnected
        // drains the queue at that point.
        sendPendingRequests();
    }

    public void handleBroadcast(final Intent broadcast) {
        // Posted so that each broadcast is handled on this handler's thread; unknown actions are
        // ignored.
        post(new Runnable() {
            @Override
            public void run() {
                String action = broadcast.getAction();
                if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
                    handleResponseCode(broadcast);
                } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
                    handleNotify(broadcast);
                } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
                    handlePurchaseInformation(broadcast);
                }
            }
        });
    }
    
    public void handleMessage(Message msg) {
        if (SHUTDOWN_MESSAGE == msg.what) {
            unbindMarketService();
        }
    }
    
    private void handleResponseCode(Intent broadcast) {
        DebugUtils.DebugLog(TAG, "handleResponseCode(" + broadcast.getLongExtra("request_id", BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID)
                + ", " + broadcast.getIntExtra("response_code", BillingConsts.ResponseCode.RESULT_ERROR.ordinal()) + ")");
        
        long requestId = broadcast.getLongExtra("request_id", BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        // Unknown or missing ids are ignored. A match is removed first, so each response reaches
        // its request only once.
        BillingRequests.BaseRequest request = mWaitingRequests.get(requestId);
        if (null != request) {
            mWaitingRequests.remove(requestId);
            
            int responseCodeIndex = broadcast.getIntExtra("response_code", 
                    BillingConsts.ResponseCode.RESULT_ERROR.ordinal());
            ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex) ;
            request.handleResponse(mContext, responseCode);
        }
    }
    
    private void handleNotify(Intent broadcast) {
        DebugUtils.DebugLog(TAG, "handleNotify(" + broadcast.getStringExtra("notification_id") + ")");
        
        String notifyId = broadcast.getStringExtra("notification_id");
        (new BillingRequests.GetPurchaseInformation(new String[] {notifyId}, null)).submit(mContext);
    }
    
    private void handlePurchaseInformation(Intent broadcast) {
        DebugUtils.DebugLog(TAG, "handlePurchaseInformation(" + broadcast.getStringExtra("inapp_signed_data")
                + ", " + broadcast.getStringExtra("inapp_signature") + ")");
        
        String signedData = broadcast.getStringExtra("inapp_signed_data");
        String signature = broadcast.getStringExtra("inapp_signature");
        ArrayList<VerifiedPurchase> purchases = BillingSecurity.verifyPurchase(signedData, signature);
        // A null result from verifyPurchase drops the broadcast.
        if (null != purchases) {
            for (VerifiedPurchase info : purchases) {
                BillingControl.getInstance(mContext).onPurchaseChanged(info);
            }
        }
    }
    
    private void sendPendingRequests() {
        // Nothing is sent, and no unbind is scheduled, until the connection holds a service
        // binder.
        if (null == mMarketConnection || !mMarketConnection.isReady()) {
            return;
        }
        
        while (true) {
            BillingRequests.BaseRequest request = mPendingRequests.peek();
            if (null == request) {
                break;
            }
            
            // Stops at the first failed send and leaves that request at the head; the failure path
            // has already rebound or unbound.
            if (sendBillingRequest(request)) {
                mPendingRequests.remove();
            } else {
                break;
            }
        }
        
        // An empty queue schedules the unbind one minute later.
        if (mPendingRequests.isEmpty()) {
            sendMessageDelayed(obtainMessage(SHUTDOWN_MESSAGE), SHUTDOWN_DELAY);
        }
    }
    
    private void cancelPendingRequests(ResponseCode result) {
        // Each queued request is answered with the given code before the queue is cleared.
        for (BaseRequest request : mPendingRequests) {
            request.handleResponse(mContext, result);
        }
        mPendingRequests.clear();
    }
    
    private boolean sendBillingRequest(BaseRequest request) {
        try {
        	Bundle ret = mMarketConnection.mMarketService.sendBillingRequest(request.makeRequestBundle(mContext));
        	DebugUtils.DebugLog(TAG, "sendPendingRequest(" + request.getRequestMethod() + ")");
        	DebugUtils.DebugLog(TAG, "sendPendingRequest return (" + ret.getInt("RESPONSE_CODE") + 
        			", " + ret.getLong("REQUEST_ID", BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID) + ")");
            // handleReturn sees the synchronous bundle before the request is registered for its
            // asynchronous answer.
            request.handleReturn(mContext, ret);
            
            if (request.waitResponse()) {
            	mWaitingRequests.put(request.getRequestId(), request);
            }
            
            return true;
        } catch (RemoteException re) {
            // The connection is no longer usable, bind the service again.
            mMarketConnection = null;
            bindMarketService();
            DebugUtils.ErrorLog(TAG, "sendBillingRequest", re);
        } catch (Exception e) {
        	// Any other failure unbinds, which fails every queued request, this one included, with
        	// RESULT_BILLING_UNAVAILABLE.
        	unbindMarketService();
            DebugUtils.ErrorLog(TAG, "sendBillingRequest", e);
        }
        return false;
    }
    
    private void bindMarketService() {
        // Does nothing while a connection object exists, even one still waiting for
        // onServiceConnected.
        if (null == mMarketConnection) {
            DebugUtils.DebugLog(TAG, "bindMarketService");
            mMarketConnection = new MarketServiceConnection();
            boolean bindResult = false;
            try {
                Intent bindIntent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
                bindIntent.setPackage("com.android.vending");
                bindResult = mContext.bindService(bindIntent,
                    mMarketConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                DebugUtils.ErrorLog(TAG, "bindMarketService", e);
            }
            
            // A bind that is refused or throws fails all queued requests at once.
            if (!bindResult) {
                mMarketConnection = null;
                cancelPendingRequests(ResponseCode.RESULT_BILLING_UNAVAILABLE);
            }
        }
    }
    
    private void unbindMarketService() {
        if (null != mMarketConnection) {
            DebugUtils.DebugLog(TAG, "unbindMarketService");
            try {
                mContext.unbindService(mMarketConnection);
            } catch (IllegalArgumentException e) {
                // This might happen if the service was disconnected
            }
            mMarketConnection = null;
        }
        // Runs even when nothing was bound, so queued requests are always failed here.
        cancelPendingRequests(ResponseCode.RESULT_BILLING_UNAVAILABLE);
    }
    
    private void onMarketServiceConnected(MarketServiceConnection conn) {
        mMarketConnection = conn;
        
        // Sent directly, ahead of the queue. Only RESULT_OK lets queued requests go out; any other
        // answer unbinds and fails them.
        sendBillingRequest(new BillingRequests.CheckBillingSupported(new ResponseObserver() {
            public void onRequestResponded(ResponseCode response) {
                if (ResponseCode.RESULT_OK == response) {
                    sendPendingRequests();
                } else {
                    unbindMarketService();
                }
            }
        }));
    }
    
    private void onMarketServiceDisconnected(MarketServiceConnection conn) {
        // Ignores callbacks from a connection that has already been replaced.
        if (conn == mMarketConnection) {
            mMarketConnection = null;
            
            if (!mPendingRequests.isEmpty()) {
                // Bind the service again,
                // to recover from a possible service crash.
                bindMarketService();
            }
        }
    }

    private class MarketServiceConnection implements ServiceConnection {
        public IMarketBillingService mMarketService = null;

        /**
         * True from onServiceConnected until onServiceDisconnected.
         */
        public boolean isReady() {
            return null != mMarketService;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mMarketService = IMarketBillingService.Stub.asInterface(service);
            onMarketServiceConnected(this);
        }

        public void onServiceDisconnected(ComponentName name) {
            mMarketService = null;
            onMarketServiceDisconnected(this);
        }        
    }
}
