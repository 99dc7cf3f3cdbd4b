/*
 * Drives purchases against the market billing service and ties each broadcast purchase back to the
 * PurchaseRequest that started it. execute sends a purchase whose developer payload joins the
 * device id, the formatted ASP config value and the request id; a refused purchase finishes the
 * request, while an accepted one moves it to Authorized. onPurchaseChanged reads the request id
 * back out of the payload, runs a BillingSynchronizeOpreation, then either retries or settles the
 * result and confirms the notification. Only a confirmed notification makes the request Finished,
 * and order states that were already synchronized are simply confirmed again.
 */
package com.zenrivio.purchase.google;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zenrivio.purchase.PurchaseRequest;
import com.zenrivio.purchase.PurchaseRequest.State;
import com.zenrivio.purchase.google.BillingConsts.ResponseCode;
import com.zenrivio.purchase.google.BillingRequests.ResponseObserver;
import com.zenrivio.purchase.google.BillingSecurity.VerifiedPurchase;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DeviceIdUtils;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

public class BillingControl {
    private static final String TAG = "BillingControl";

    /**
     * Created lazily by getInstance from the application context of the first caller.
     */
    private static BillingControl sInstance = null;
    
    private final Context mContext;
    /**
     * Read once from configuration; zero or less means failed synchronizations are never given up
     * (see the retry check below).
     */
    private final int mMaxRetryCount;
    
    /**
     * Requests from execute, or from a first notification, until they reach a confirmed Finished
     * state, keyed by request id.
     */
    private final Hashtable<String, BillingPurchaseRequest> mRunningRequests = new Hashtable<String, BillingPurchaseRequest>();
    /**
     * Keys are orderId + "." + purchaseState, so a purchase that is later refunded or canceled is
     * synchronized again under its new state.
     */
    private final HashSet<String> mSynchronizedPurchases = new HashSet<String>();
    /**
     * Holds each synchronization operation until its result has been handled.
     */
    private final LinkedList<BillingSynchronizeOpreation> mSynchronizeOpreations = new LinkedList<BillingSynchronizeOpreation>();

    private BillingControl(Context context) {
        mContext = context.getApplicationContext();
        mMaxRetryCount = ConfigManager.getInstance(context).getIntegerConfig(ConfigManager.Configuration.ODT_MAX_SYNC_RETRY_COUNT);
    }
    
    public static BillingControl getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new BillingControl(context);
        }
        return sInstance;
    }
    
    public void execute(final BillingPurchaseRequest request) {
        mRunningRequests.put(request.getRequestId(), request);
        
        new BillingRequests.RequestPhrchase(request.getProductId(), 
                generatePayloadByRequestId(request.getRequestId()), 
                new ResponseObserver() {
            @Override
            public void onRequestResponded(ResponseCode response) {
                // Any code other than RESULT_OK ends the request here with the mapped result.
                // RESULT_OK only means the purchase flow started; the outcome arrives later
                // through onPurchaseChanged.
                if (ResponseCode.RESULT_OK != response) {
                    request.setResult(billingResponseToPurchaseErrorCode(response));
                    request.setState(State.Finished);
                    mRunningRequests.remove(request.getRequestId());
                } else {
                    request.setState(State.Authorized);
                }
            }
        }).submit(mContext);
    }
    
    public void onPurchaseChanged(final VerifiedPurchase purchaseInfo) {
        DebugUtils.DebugLog(TAG, "onPurchaseChanged(" + purchaseInfo.developerPayload + ", " + purchaseInfo.notificationId
                + ", " + purchaseInfo.orderId + ", " + purchaseInfo.purchaseState + ")");
        
        String requestId = getRequestIdFromPayload(purchaseInfo.developerPayload);
        DebugUtils.DebugLog(TAG, "onPurchaseChanged, requestId = " + requestId);
                
        BillingPurchaseRequest request = null;
        // A payload from another device or config, or an order state already synchronized, gets
        // its notification confirmed with no request, so no state changes.
        if (TextUtils.isEmpty(requestId) 
                || mSynchronizedPurchases.contains(purchaseInfo.orderId + "." + purchaseInfo.purchaseState)) {
            confirmPurchaseNotification(purchaseInfo.notificationId, null);
        } else {
            request = mRunningRequests.get(requestId);
            // No live request exists, for example after the process restarted, so one is rebuilt
            // around the id from the payload.
            if (null == request) {
                request = new BillingPurchaseRequest(purchaseInfo.productId, requestId);
                mRunningRequests.put(requestId, request);
            }
            synchronizePurchaseInformation(request, purchaseInfo);
        }
    }
    
    private void synchronizePurchaseInformation(final BillingPurchaseRequest request, final VerifiedPurchase purchaseInfo) {
        // A request that is already synchronizing ignores further notifications until its
        // operation answers.
        if (State.Synchronizing != request.getState()) {
            request.setState(State.Synchronizing);
            final BillingSynchronizeOpreation operation = new BillingSynchronizeOpreation(mContext, purchaseInfo, 
                    new BillingSynchronizeOpreation.Observer() {
                // Bound to the thread that runs synchronizePurchaseInformation, so the result is
                // handled there rather than on the operation's callback thread.
                private Handler mHandler = new Handler();

                @Override
                public void onResponded(final BillingSynchronizeOpreation op, final boolean succeeded) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // increateErrorCount runs only on failure with a positive limit. With
                            // a limit of 2, failures 1 to 3 give count minus one of 0, 1 and 2, so
                            // the request returns to Authorized and can be synchronized by a later
                            // notification. The fourth failure gives 3 and falls to the else
                            // branch, which settles with PURCHASE_RESULT_ERROR_SYNCHRONIZATION.
                            if (!succeeded 
                                    && (mMaxRetryCount <= 0 || mMaxRetryCount >= (request.increateErrorCount() - 1))) {
                                request.setResult(PurchaseRequest.PURCHASE_RESULT_ERROR_UNKNOWN);
                                request.setState(State.Authorized);
                            } else {
                                request.setType(billingStateToPurchaseType(purchaseInfo.purchaseState));
                                request.setState(State.Synchronized);
                                request.setResult(succeeded 
                                        ? PurchaseRequest.PURCHASE_RESULT_OK 
                                                : PurchaseRequest.PURCHASE_RESULT_ERROR_SYNCHRONIZATION);
                                // Recorded before confirming, so a repeat notification for this
                                // order state is only confirmed.
                                mSynchronizedPurchases.add(purchaseInfo.orderId + "." + purchaseInfo.purchaseState);                               
                                confirmPurchaseNotification(purchaseInfo.notificationId, request);
                            }
                            // Dropped on every outcome, success or failure.
                            mSynchronizeOpreations.remove(op);
                        }
                    });
                }
            });
            // Kept in the list while it runs; the observer removes it when it answers.
            mSynchronizeOpreations.add(operation);
            operation.execute();
        }
    }
    
    private void confirmPurchaseNotification(String notificationId, final BillingPurchaseRequest request) {
        new BillingRequests.ConfirmNotifications(new String[] { notificationId }, 
                new ResponseObserver() {
            @Override
            public void onRequestResponded(ResponseCode response) {
                // Only a successful confirmation that carries a request finishes it. If
                // confirmation fails, the request stays Synchronized in the running table.
                if (ResponseCode.RESULT_OK == response && null != request) {
                    request.setState(State.Finished);
                    mRunningRequests.remove(request.getRequestId());
                }
            }
        }).submit(mContext);
    }
    
    private String generatePayloadByRequestId(String requestId) {
        // For device "d1", formatted config "a_b" and request id "123-0", this gives
        // "d1.a_b.123-0".
        return DeviceIdUtils.getDeviceId(mContext) + "." + getFormatedASP() + "." + requestId;
    }
    
    private String getRequestIdFromPayload(String payload) {
        String ret = null;
        try {
            // The payload must split into exactly three dot-separated parts whose first two match
            // this device and config. A null payload throws and yields null, and so does any dot
            // inside the device id or config value.
            String[] sec = payload.split("\\.");
            if (sec.length == 3 
                    && DeviceIdUtils.getDeviceId(mContext).equals(sec[0])
                    && getFormatedASP().equals(sec[1])) {
                ret = sec[2];
            }
        } catch (Exception e) {
        }
        return ret;
    }
    
    private String getFormatedASP() {
        // Commas and hyphens become underscores; dots are left as they are.
        return getASP().replace(',', '_').replace('-', '_');
    }
    
    private String getASP() {
        // Tablets read a separate config key.
        Configuration configuration = PolicyManager.getInstance(mContext).isTablet() 
                                      ? Configuration.AFFID_SKU_PAIR_TAB 
                                      : Configuration.AFFID_SKU_PAIR;
        return ConfigManager.getInstance(mContext).getStringConfig(configuration);
    }
    
    private int billingResponseToPurchaseErrorCode(ResponseCode response) {
        int ret = 0;
        switch (response) {
        case RESULT_OK:
            ret = PurchaseRequest.PURCHASE_RESULT_OK;
            break;
        case RESULT_USER_CANCELED:
            ret = PurchaseRequest.PURCHASE_RESULT_ERROR_CANCELED;
            break;
        case RESULT_SERVICE_UNAVAILABLE:
            // A service-unavailable code maps to the network error.
            ret = PurchaseRequest.PURCHASE_RESULT_ERROR_NETWORK;
            break;
        case RESULT_BILLING_UNAVAILABLE:
            ret = PurchaseRequest.PURCHASE_RESULT_ERROR_UNAVAILABLE;
            break;
        case RESULT_ITEM_UNAVAILABLE:
            ret = PurchaseRequest.PURCHASE_RESULT_ITEM_UNAVAILABLE;
            break;
        // Any other code, including RESULT_ERROR, becomes PURCHASE_RESULT_ERROR_UNKNOWN.
        default:
            ret = PurchaseRequest.PURCHASE_RESULT_ERROR_UNKNOWN;
            break;
        }
        return ret;
    }
    
    private PurchaseRequest.Type billingStateToPurchaseType(BillingConsts.PurchaseState state) {
        PurchaseRequest.Type ret;
        switch (state) {
        case CANCELED:
            ret = PurchaseRequest.Type.Canceled;
            break;
        case REFUNDED:
            ret = PurchaseRequest.Type.Refunded;
            break;
        // Anything other than canceled or refunded counts as a purchase.
        default:
            ret = PurchaseRequest.Type.Purchased;
        }
        return ret;
    }
}
