package com.zenrivio.purchase.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the store's billing broadcasts (RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED) to
 * BillingIOHandler.
 */
public class BillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BillingIOHandler.getInstance(context).handleBroadcast(intent);
    }
}
