/*
 * Shows the subscription and payment screen, whose text and buttons depend on a screen mode read
 * from the starting intent and on the license state from ConfigManager. init() does all the text
 * and visibility work and is rerun from onCreate, from onResume, when the
 * "com.quavevex.updated_subscription" broadcast arrives, and after a success dialog asks for it.
 * The update button gives a new SubscriptionManager this activity as its StateListener; newState
 * then moves to the UI thread to show a progress dialog, an error or a success dialog. The name of
 * any shown message dialog is kept in displayMsg and carried across instance-state saving.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.mss.ui.MMSBaseActivity;
import com.quavevex.R;
import com.quavevex.commands.CommandWrapper;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.managers.BrandManager;
import com.quavevex.managers.SubscriptionManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.ODTUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

public class PaymentActivity extends MMSBaseActivity implements
  com.quavevex.managers.StateListener {

  /**
   * Screen-mode values read from SHOW_PAYMENT_ACTIVITY_TYPE_EXTRA; any other value leaves the text
   * unchanged by the switch in init.
   */
  public static final int SPLASH_SCREEN = 1;

  private static final String TAG = "PaymentActivity";

  public static final int EXPIRE_SCREEN = 2;

  public static final int SUB_INFO_SCREEN = 3;

  public static final int FEATURE_UNAVAILABLE_SCREEN = 4;

  private static final String BUNDLE_DISPLAY_MSG = "BUNDLE_DISPLAY_MSG";
  /**
   * Name of the Constants.DialogID currently shown, or null; saved under BUNDLE_DISPLAY_MSG.
   */
  private String displayMsg = null;
  private Dialog showMsgDialog = null;
  Activity mActivity = this;

  Context mContext;

  private final IntentFilter FILTER_UPDATED_SUBSCRIPTION = new IntentFilter(
      "com.quavevex.updated_subscription");
  
  /**
   * Registered only between onResume and onPause, so broadcasts rerun init only while the screen
   * is in the foreground.
   */
  private BroadcastReceiver mSubscriptionChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      init();
    }
  };

  Button mBuyNowButton;

  Button mContinueUsingButton;

  Button mExpireNow;

  Button mFeaturesSupportedButton;

  PolicyManager mPolicyManager;

  ProgressDialog mProgDiaglog;

  SubscriptionManager mSubscriptionManager;

  Button mSubscriptionKey;

  TextView mTextView;

  Button mUpdateSubButton;

  /**
   * Taken from the intent in onCreate and set back to SUB_INFO_SCREEN by the success state in
   * newState.
   */
  int mnScreenMode = SUB_INFO_SCREEN;

  /**
   * Dialog IDs handled by onCreateDialog; any other id gives a null dialog.
   */
  final int DIALOG_BUY_NOW = 999;

  final int DIALOG_BUY_NOW_INTERIM = 998;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String appName = getString(R.string.ws_app_name);
    setTitle(StringUtils.populateResourceString(getString(R.string.ws_screen_title_payment), new String[] { appName }));

    DebugUtils.DebugLog(TAG, "onCreate");

    mContext = getApplicationContext();
    mPolicyManager = PolicyManager.getInstance(mContext);

    setContentView(R.layout.payment_layout);
    
    BrandManager.setDrawable(this, R.id.BannerPaymentScreen, new int[] { R.id.Banner }, new int[] { 2 });
    
    mTextView = (TextView) findViewById(R.id.PaymentTextView);

    mFeaturesSupportedButton = (Button) findViewById(R.id.PaymentFeaturesLimitedButton);
    mBuyNowButton = (Button) findViewById(R.id.PaymentBuyNowButton);
    mUpdateSubButton = (Button) findViewById(R.id.PaymentUpdateSubButton);
    mContinueUsingButton = (Button) findViewById(R.id.PaymentContinueButton);
    mSubscriptionKey = (Button) findViewById(R.id.PaymentSubKeyButton);
    mExpireNow = (Button) findViewById(R.id.ExpireNowButton);

    Intent startingIntent = getIntent();
    // A missing extra leaves the default SUB_INFO_SCREEN.
    mnScreenMode = startingIntent.getIntExtra(QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_TYPE_EXTRA.toString(),
        SUB_INFO_SCREEN);

    mFeaturesSupportedButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        PaymentActivity.this.startActivity(QuaveVexIntents.SHOW_LIMITED_FEATURES.getIntentObj());
      }

    });
    mBuyNowButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The button does nothing unless ODT is enabled.
        if (ODTUtils.isODTEnabled(PaymentActivity.this)) {
          ODTUtils.checkPaymentMode(PaymentActivity.this, null, true);
        }
      }
    });

    mUpdateSubButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // A new SubscriptionManager is made on every click, with this activity as listener so its
        // states reach newState.
        mSubscriptionManager = new SubscriptionManager(mContext,
            (com.quavevex.managers.StateListener) PaymentActivity.this.mActivity);
        mSubscriptionManager.getServerSubscriptionInformation();
      }
    });

    mContinueUsingButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        PaymentActivity.this.finish();
      }
    });

    mExpireNow.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        Toast.makeText(PaymentActivity.this, "Account will expire now", Toast.LENGTH_SHORT).show();
        PaymentActivity.this.mPolicyManager.endSubSubscriptionIn(
				PaymentActivity.this.mPolicyManager
						.getCurrentTimeFromServer(), 0);
      }
    });

    mSubscriptionKey.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        PaymentActivity.this.startActivity(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY.getIntentObj().putExtra(
            QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(), false));
      }

    });

    // Runs last because init reads every view field assigned above.
    init();
  }

  /**
   * Sets the text for the current mode, hides every button, then shows them again by license
   * state; because each visibility is reset first, repeated calls give the same result.
   */
  private void init() {

    Context context = getApplicationContext();
    ConfigManager mConfigManager = ConfigManager.getInstance(context);
    String strApp = context.getString(R.string.ws_app_name);

    // Only these two modes show the current license string; the expire and feature-unavailable
    // modes get their text in the switch below.
    if (mnScreenMode == SPLASH_SCREEN
        || mnScreenMode == SUB_INFO_SCREEN) {
      String strCurLicense = DisplayUtils.getPaymentString(context);
      mTextView.setText(strCurLicense);
    }

    String strExpired = context.getString(R.string.ws_payment_expiry);
    strExpired = StringUtils.populateResourceString(strExpired, 
    		new String[] { mConfigManager.getLicenseString(), strApp });

    String strContinueUsing = context.getString(R.string.ws_payment_continue_current_license);
    strContinueUsing = StringUtils.populateResourceString(strContinueUsing, 
    		new String[] { mConfigManager.getLicenseString() });

    mBuyNowButton.setText(context.getString(R.string.ws_payment_buy_now));
    mUpdateSubButton.setText(context.getString(R.string.ws_payment_update));

    mContinueUsingButton.setText(strContinueUsing);
    mFeaturesSupportedButton.setText(context.getString(R.string.ws_payment_features_supported));

    String strFeatureUnavailable = context.getString(R.string.ws_payment_feature_unavailable);
    strFeatureUnavailable = StringUtils.populateResourceString(strFeatureUnavailable, new String[] { 
    		strApp, 
    		mConfigManager.getLicenseString() });

    switch (mnScreenMode) {
    case EXPIRE_SCREEN: {
      // Each init run in this mode, including those from onResume and broadcasts, stores
      // subscription information stamped with the device clock.
      mConfigManager.setSubscriptionInformation(
    		  2, 999999, 
    		  System.currentTimeMillis());
      mTextView.setText(strExpired);
    }
      break;
    case FEATURE_UNAVAILABLE_SCREEN: // For limited features screen  
      mTextView.setText(strFeatureUnavailable);
      break;
    // Falls through to SUB_INFO_SCREEN; both modes already got their text above.
    case SPLASH_SCREEN:
    	
    case SUB_INFO_SCREEN:
      break;
    }

    // Example: a trial license that is not paid-unlimited in SPLASH_SCREEN mode ends with Buy now,
    // Update and Continue visible, plus Enter subkey when SUB_KEY_ENABLED is set; Expire now is
    // never made visible here.
    mBuyNowButton.setVisibility(Button.GONE);
    mContinueUsingButton.setVisibility(Button.GONE);
    mFeaturesSupportedButton.setVisibility(Button.GONE);
    mExpireNow.setVisibility(Button.GONE);
    mUpdateSubButton.setVisibility(Button.GONE);
    mSubscriptionKey.setVisibility(Button.GONE);
    if (mConfigManager.isFree()) {
      mFeaturesSupportedButton.setVisibility(Button.VISIBLE);
    }

    if (mConfigManager.isTrial() || mConfigManager.isFree()) {
      mBuyNowButton.setVisibility(Button.VISIBLE);
      // Enter subkey should be available only when subscription keys are enabled
      if (mConfigManager.getBooleanConfig(ConfigManager.Configuration.SUB_KEY_ENABLED)) {
        mSubscriptionKey.setVisibility(Button.VISIBLE);
      }

    }
    if (!mConfigManager.isPaidUnlimited()) {
      mUpdateSubButton.setVisibility(Button.VISIBLE);
    }

    if (mnScreenMode == SPLASH_SCREEN) {
      mContinueUsingButton.setVisibility(Button.VISIBLE);
    }
  }
  
  //Save the dialog, if any
  @Override
  protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  if (displayMsg != null){
		  outState.putString(BUNDLE_DISPLAY_MSG, displayMsg);
	  }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  displayMsg = savedInstanceState.getString(BUNDLE_DISPLAY_MSG);
	  
  }

  @Override
  protected void onResume() {
    super.onResume();
    DebugUtils.DebugLog(TAG, "onResume");
    // Paired with the unregister in onPause.
    registerReceiver(mSubscriptionChangeReceiver, FILTER_UPDATED_SUBSCRIPTION);
    // Rerun on every resume so the screen reflects license changes made while it was in the
    // background.
    init();
    
    if (showMsgDialog == null || !showMsgDialog.isShowing()) {
    	if (displayMsg != null){
    		Constants.DialogID dialog = Constants.DialogID.valueOf(displayMsg);
    		// A restored PAYMENT_UPDATE_SUCCESS dialog gets initFlag true again, so its button
    		// still reruns init.
    		if ( dialog != null ) displayMessage(this, dialog, dialog.equals(Constants.DialogID.PAYMENT_UPDATE_SUCCESS));
    	}
    }

  }

  @Override
  protected void onPause() {
    super.onPause();
    DebugUtils.DebugLog(TAG, "onPause");
    unregisterReceiver(mSubscriptionChangeReceiver);
  }

  @Override
  protected void onDestroy() {
    DebugUtils.DebugLog(TAG, "onDestroy");
    if (mProgDiaglog != null && mProgDiaglog.isShowing()) {
      mProgDiaglog.dismiss();
      mProgDiaglog = null;
    }
    
    if (showMsgDialog != null) {
    	showMsgDialog.dismiss();
  	}
    
    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
	  Dialog dialog = null;
	  String strPrompt = null;

	switch (id) {
    case DIALOG_BUY_NOW: {
      strPrompt = mContext.getString(R.string.ws_payment_buy_now_prompt);
      strPrompt = StringUtils.populateResourceString(strPrompt, new String[] { mContext.getString(R.string.ws_app_name) });
      dialog = new AlertDialog.Builder(mActivity).setTitle(mContext.getString(R.string.ws_app_name)).setMessage(
          strPrompt).setPositiveButton(mContext.getString(R.string.ws_yes),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              CommandWrapper.startBSCommandInBrowser(mContext, mActivity);
            }
          }).setNegativeButton(mContext.getString(R.string.ws_no),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          }).create();
      break;
    }
    case DIALOG_BUY_NOW_INTERIM:
    {
      // If the config lookup throws, strPrompt keeps the unfilled resource string from the first
      // assignment and the dialog still opens.
      try {
        strPrompt = mContext.getString(R.string.ws_payment_buy_now_interim);
        strPrompt = StringUtils.populateResourceString(strPrompt, new String[] { mContext.getString(R.string.ws_app_name), 
        		ConfigManager.getInstance(mContext).getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue() });
      } catch (UseConfigSpecificMethod e) {
        e.printStackTrace();
      }
      dialog = new AlertDialog.Builder(mActivity).setTitle(mContext.getString(R.string.ws_app_name)).setMessage(
          strPrompt).setPositiveButton(mContext.getString(R.string.ws_ok),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          }).create();
      break;
    }
    default: {
    	dialog = null;
    }
      
    }
    
    return dialog;
  }
  
  /**
   * Only the dialog button clears displayMsg, and init reruns only when initFlag is set; no
   * dismiss listener is attached here.
   */
  private void displayMessage(final Context context, final Constants.DialogID dialog, final boolean initFlag) {
	  
	  displayMsg = dialog.toString();
	  
	  showMsgDialog = DisplayUtils.displayMessage(context, dialog, new DialogInterface.OnClickListener() {
		  	
		  public void onClick(DialogInterface dialog, int which) {
			  PaymentActivity.this.displayMsg = null;
			  if (initFlag) PaymentActivity.this.init();
		  }
	  });		
  }

/**
 * Timeouts are ignored.
 */
@Override
public void stateTimedOut(int actState) {
	
}

@Override
public void newState(final int nState) {
	DebugUtils.DebugLog(TAG, "New clu state" + nState);
	    // newState may be called off the UI thread, so all dialog work is posted to it.
	    runOnUiThread(new Runnable() {
	      public void run() {
	        // Any progress dialog from an earlier state is dismissed first, so states never stack
	        // progress dialogs.
	        if (mProgDiaglog != null && mProgDiaglog.isShowing()) {
	          mProgDiaglog.dismiss();
	          mProgDiaglog = null;
	        }
	        // 11 shows a progress dialog, 12 shows PAYMENT_CHECK_ERROR, and 13 returns the mode to
	        // SUB_INFO_SCREEN before showing the success dialog with initFlag true; any other
	        // value only dismisses the progress dialog.
	        switch (nState) {
	          case 11:
	            mProgDiaglog = ProgressDialog.show(PaymentActivity.this
	            		, getString(R.string.ws_app_name)
	            		, getString(R.string.ws_payment_check_for_update));
	            break;
	          case 12:
	            PaymentActivity.this.displayMessage(mActivity, Constants.DialogID.PAYMENT_CHECK_ERROR, false);
	            break;
	          case 13: {
	            mnScreenMode = PaymentActivity.SUB_INFO_SCREEN;
	            displayMessage(mActivity, Constants.DialogID.PAYMENT_UPDATE_SUCCESS, true);
	            break;
	          }
	        }
	      }
	    });
	
}

}
