/*
 * Launches the PendingIntent passed in the "PURCHASE_INTENT" extra through startIntentSender and
 * then closes at once. A missing extra or a failed send ends only in a log entry and finish.
 */
package com.zenrivio.purchase.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.quavevex.utils.DebugUtils;

public class BillingActivity extends Activity {
    private static final String TAG = "BillingActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PendingIntent pendingIntent = getIntent().getParcelableExtra("PURCHASE_INTENT");
        if (pendingIntent != null) {
            startBuyPageActivity(pendingIntent);
        }
        // Called on every path, so the activity never stays on screen.
        finish();
    }
    
    private void startBuyPageActivity(PendingIntent pendingIntent) {
        try {
            startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            DebugUtils.ErrorLog(TAG, "startIntentSender", e);
        }
    }
}
