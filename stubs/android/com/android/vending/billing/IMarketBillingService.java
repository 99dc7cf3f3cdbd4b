/*
 * Stand-in for the store's in-app billing service interface (the Market app's AIDL interface
 * com.android.vending.billing.IMarketBillingService, which BillingIOHandler binds to). The store
 * is outside this project and is not rebuilt. Stub answers every request with
 * RESULT_BILLING_UNAVAILABLE, so no purchase ever succeeds; a test that wants another answer
 * binds its own subclass that overrides sendBillingRequest.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    public static class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
        private static final int RESULT_BILLING_UNAVAILABLE = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only a service in this process is reachable; any other binder gives null.
         */
        public static IMarketBillingService asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IMarketBillingService) ? (IMarketBillingService) local : null;
        }

        public IBinder asBinder() {
            return this;
        }

        public Bundle sendBillingRequest(Bundle request) throws RemoteException {
            Bundle ret = new Bundle();
            ret.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return ret;
        }
    }
}
