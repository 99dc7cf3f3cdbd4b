/*
 * Shows one alert with the payment URL from configuration and closes the activity when that alert
 * goes away. The dialog is created through the managed-dialog calls, and its dismiss listener ends
 * the activity unless the activity is already being destroyed.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.quavevex.R;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.StringUtils;

public class WebCheckoutActivity extends Activity
{
	private static String TAG = "FeaturesListActivity";
    /**
     * Swallows the SEARCH key while the dialog is shown.
     */
    private static final DialogInterface.OnKeyListener DISABLE_SEARCH_KEY =  new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Other keys return false, so Back still cancels the cancelable dialog, which
            // dismisses it and finishes the activity.
            return (KeyEvent.KEYCODE_SEARCH == keyCode);
        }
    };

       private boolean mIsActivityDestroyed = false;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// After a recreation the platform restores managed dialogs itself, so showing it again
		// would open a second one.
		if(savedInstanceState == null)
		{
			showDialog(1);
		}
	}

    @Override
    protected void onDestroy() {
        // The flag is set before super.onDestroy, which dismisses managed dialogs; that dismissal
        // then sees the flag and skips finish.
        mIsActivityDestroyed = true;
        super.onDestroy();
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
	    
		ConfigManager mConfigManager = ConfigManager.getInstance(this);
		String url = mConfigManager.getStringConfig(ConfigManager.Configuration.ODT_PAYMENT_URL);
		        
        if(!TextUtils.isEmpty(url))
        {
            if(!url.startsWith("http://")  && !url.startsWith("https://") && !url.startsWith("about:"))
            {
                url = "http://" + url;
            }
            DebugUtils.DebugLog(TAG, "ODT_PAYMENT_URL = '" + url + "'");
        }
        else
        {
            // An empty or missing URL becomes an empty string, so the message is still filled in
            // without the address.
            url = "";
            DebugUtils.DebugLog(TAG, "ODT_PAYMENT_URL = null");
        }

		String msg = StringUtils.populateResourceString(getString(R.string.ws_payment_buy_now_interim), new String[] {getString(R.string.ws_app_name), url});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.ws_app_name);
		builder.setMessage(msg);
		
		builder.setPositiveButton(R.string.ws_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
				
			}
		});

		
		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setOnKeyListener(DISABLE_SEARCH_KEY);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) 
            {
                // The dismissal caused by teardown, for example on rotation, must not finish the
                // activity; only a user dismissal closes it.
                if(!mIsActivityDestroyed )
                    finish();
            }
        });
		return dialog;

	}
}
