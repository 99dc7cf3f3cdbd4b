package com.quavevex.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.quavevex.R;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.Indexer;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.BrandManager;
import com.quavevex.msslib.WSComponentManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Shows the splash for at least m_dwSplashTime ms while loading singletons off the UI thread, then
 * routes to activation, sub key or PIN entry.
 */
public class SplashActivity extends Activity{
	private static final String TAG = "SplashActivity";

	// Duration of wait
	long m_dwSplashTime = 3000;
	boolean m_bPaused = false;
	boolean m_bSplashActive = true;

	final Activity thisActivity = this;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getWindow().addFlags( 4096 );  	
		getWindow().setFormat( PixelFormat.RGBA_8888 );
		setContentView(R.layout.splash_view);

		String appName = getString(R.string.ws_app_name);
		this.setTitle(appName);

		// Resize the logo label
		View bannerView = findViewById(R.id.Banner);
		if(bannerView != null){
			ImageView banner = (ImageView)bannerView;
			Display display = getWindowManager().getDefaultDisplay();

			int height = display.getHeight();
			// Usable height leaves 50 dp free; for example 800 px at density 1.5 gives 725.
			height = (int)(height - 50 * getResources().getDisplayMetrics().density);

			int bannerHeight = banner.getDrawable().getIntrinsicHeight();
			// Centres the banner at 27% of that height; for example 725 × 0.27 − 100 × 0.5 = 145
			// px.
			int topPadding = (int)(height * 0.27 - bannerHeight * 0.5);

			banner.setPadding(0, topPadding, 0, 0);
		}
		
		if(!BrandManager.isBrandingFilesExists(getApplicationContext()))
			BrandManager.saveBrandingImages(getApplicationContext());
		
		ImageView imgView = (ImageView)findViewById(R.id.ImageSplashBottomLeft);
		imgView.setImageDrawable(BrandManager.getDrawable(getApplicationContext(), 3));

		BrandManager.setDrawable(this, new int[] {R.id.Banner}, new int[] {1});

		// Remove the notification (if any) if the user comes to this page by clicking the small
		// icon on the screen
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(8);

		// Dump the version string onto the log file
		DebugUtils.DebugLog(TAG, "Version being used - " + PhoneUtils.getApplicationVersion(getApplicationContext()));

		/*** Start thread to wait for a few seconds ***/
		Thread splashTimer = new Thread() {
			public void run() {
				boolean isGoToNextScreen = true;
				PolicyManager policyManager = null;
				ConfigManager configManager = null;
				
				try {
					boolean isInitDone = false;
					// Start timing
					long lWaitTillMS = System.currentTimeMillis() + m_dwSplashTime;

					// Wait for the interval of time
					while ((m_bSplashActive) && (System.currentTimeMillis() < lWaitTillMS)) {
						if(!isInitDone) {
							// Doing the short loading of all instances here.
							policyManager = PolicyManager.getInstance(getApplicationContext());
							configManager = ConfigManager.getInstance(getApplicationContext());
							
							// The first time called, this initializes an instance of the indexer.
							// This operation might take some time, so, running it here, any way.
							Indexer.getInstance(getApplicationContext());
							PhoneUtils.isTablet(SplashActivity.this);
							isInitDone = true;
						}
						// Wait for some time 
						sleep(100);
					}
					
					// The export check runs only when a SIM is ready. Without one, this step is
					// skipped.
					if(PhoneUtils.isSIMReady(getApplicationContext())) {
						if(!PhoneUtils.isExportCompliantCountry(getApplicationContext())) {
							// Ensure Export compliance, before the user proceeds any further.
							isGoToNextScreen = false;
							
							runOnUiThread(new Runnable() {
					            public void run() {
					            	DisplayUtils.displayMessage(SplashActivity.this,
					            			Constants.DialogID.ERROR_EXPORT_COMPLIANT_BLOCK, new DialogInterface.OnClickListener(){

												public void onClick(
														DialogInterface dialog,
														int which) {
													Intent browserIntent = 
														new Intent("android.intent.action.VIEW", 
								            				Uri.parse("http://www.vendor.example/mobile/error.aspx?reason=exportcontrol"));
						
								            		startActivity(browserIntent);
								            		finish();
												}});
					            }
							});
							
							// The finally block still runs. isGoToNextScreen is false, so the
							// activity stays open for the dialog.
							return;
						}
					}
					
					if(!checkAndroidVersionSupported(ConfigManager.getInstance(thisActivity))) {
						isGoToNextScreen = false;
						
						runOnUiThread(new Runnable() {
				            public void run() {
				            	DisplayUtils.displayMessage(thisActivity,
				            			Constants.DialogID.ANDROID_VERSION_NOT_SUPPORTED, new DialogInterface.OnClickListener(){

											public void onClick(
													DialogInterface dialog,
													int which) {
								            		finish();
											}});
				            }
						});
						
						return;
					}
					
					// Call or go to the pin/main screen after the splash screen
					showAfterSplashScreen(policyManager, configManager);
				} catch (Exception e) {
					DebugUtils.ErrorLog(TAG, "Exception", e);
				} finally {
					
					// Set the service component
					WSComponentManager.setComponentImpl(getApplicationContext());
					
					// Call the Main menu ask pin screen
					if(isGoToNextScreen) {
						// isGoToNextScreen is used to stop the finish() of the SplashActivity screen
						// when showing a error message, etc.
						finish();
					}
				}
			}
		};

		// Call the thread
		splashTimer.start();
	}

	/**
	 * Only MSS builds require SDK 7 or later; every other build passes.
	 */
	private boolean checkAndroidVersionSupported(ConfigManager configManager) {
		boolean isAndroidVersionSupported = true;
		
		if(configManager.isMSSBuild(this)) {
			int nSDKVersion = PhoneUtils.getSDKVersion(getApplicationContext());
			if(nSDKVersion < 7) {
				isAndroidVersionSupported = false;
			}
		}
		
		return isAndroidVersionSupported;
	}

	/**
	 * An unactivated phone goes to activation. Here the splash is finished by the thread's finally
	 * block instead.
	 */
	protected void showAfterSplashScreen(PolicyManager policyManager, ConfigManager configManager) {
		// Check the first time
		if(policyManager.isActivated()) {
			if(configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_SUB_KEY_DURING_ACTIVATION) &&
					configManager.getBooleanConfig(ConfigManager.Configuration.SUB_KEY_ENABLED) && policyManager.getForceSubKey()) {
				startActivity(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY.getIntentObj()
						.putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA.toString(), "")
						.putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(), true));
				
				finish();
			} else {
				startActivity(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj().setClass(getApplicationContext(), MainMenuPINActivity.class));
				
				finish();
			}
		} else {
			startActivity(QuaveVexIntents.ACTIVATE_PHONE.getIntentObj());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Set the flag
		m_bPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		//Thaw the skip flag
		m_bPaused = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, Back included, is consumed and only ends the splash wait.
		super.onKeyDown(keyCode, event);

		m_bSplashActive = false;

		return true;
	}
}
