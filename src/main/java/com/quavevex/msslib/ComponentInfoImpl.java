package com.quavevex.msslib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrivio.lib.ComponentInfo;
import com.quavevex.R;
import com.quavevex.activities.MainMenuPINActivity;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.utils.DebugUtils;

/**
 * Answers license, activation and component state queries for the shared library, using
 * PolicyManager and ConfigManager.
 */
public class ComponentInfoImpl implements ComponentInfo {

	private static final String TAG = "ComponentInfoImpl";
	
	Context mContext = null;
	static PolicyManager policyManager = null;
	static ConfigManager configManager = null;
	
	public ComponentInfoImpl(Context context) {
		mContext = context;
		
		// The two managers are static, so they are fetched only while either is still null; later
		// instances reuse them whatever context they were given.
		if (policyManager == null || configManager == null)
		{
			policyManager = PolicyManager.getInstance(mContext);
			configManager = ConfigManager.getInstance(context);
		}
	}
	
	public long getLicenseTimeRemaining() {
		return policyManager.subscriptionRemainingTime(false);
	}
	
	public int getLicenseType() {
		int licenseType = 0;
		// Only license types 1 to 4 are passed on, anything else is reported as 0
		switch (configManager.getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE)) {
		case 1:
			licenseType = 1;
			break;
		case 2:
			licenseType = 2;
			break;
		case 3:
			licenseType = 3;
			break;
		case 4:
			licenseType = 4;
			break;
		default:
			break;
		}
		return licenseType;
	}
	
	public boolean isActivated() {
		return policyManager.isActivated();
	}
	
	/**
	 * Overridden method to check if a component is enabled
	 */
	public boolean isComponentEnabled(int componentID) {
		//if user is not activated then nothing is enabled
		if (!PolicyManager.getInstance(mContext).isActivated())
		{
			return false;
		}
		// Component IDs map as 1 VSM, 2 SiteAdvisor, 3 AppAlert and 4 CSF. Any other ID is
		// reported as disabled without being logged.
		MSSComponentConfig config = null;
		// Switch on the component id to determine if it is enabled or not
		switch(componentID)
		{
			case 1: {
				config = MSSComponentConfig.EVSM;
			} break;
			case 4: {
				config = MSSComponentConfig.ECSF;
			} break;
			case 2: {
				config = MSSComponentConfig.ESiteAdvisor;
			} break;
			case 3: {
				config = MSSComponentConfig.EAppAlert;
			} break;
			default: {
				return false;
			}
		}
		DebugUtils.DebugLog(TAG,"" + config + " enabled = " + config.isEnabled(mContext));
		boolean ret = config.isEnabled(mContext);
		// SiteAdvisor also needs the user's on/off preference. It defaults to false, so
		// SiteAdvisor stays disabled until that key has been stored as true.
		if (config.equals(MSSComponentConfig.ESiteAdvisor)) {
			// check it is enabled in prefs
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			ret &= sharedPreferences.getBoolean(mContext.getString(R.string.ws_pref_sa_on_off_key), false);
		}
		
		return ret;
	}

	/**
	 * Unlike isComponentEnabled, visibility does not depend on activation. The ID mapping is the
	 * same, and unknown IDs are not visible.
	 */
	public boolean isComponentVisible(int componentID) {
		MSSComponentConfig config = null;
		// Switch on the component id to determine if it is visible or not
		switch(componentID)
		{
			case 1: {
				config = MSSComponentConfig.EVSM;
			} break;
			case 4: {
				config = MSSComponentConfig.ECSF;
			} break;
			case 2: {
				config = MSSComponentConfig.ESiteAdvisor;
			} break;
			case 3: {
				config = MSSComponentConfig.EAppAlert;
			} break;
			default: {
				return false;
			}
		}
		DebugUtils.DebugLog(TAG,"" + config + " is displayed = " + config.isDisplayed(mContext));
		boolean ret = config.isDisplayed(mContext);
		
		return ret;
	}

	public Context getApplicationContext() {
		return mContext;
	}

	/**
	 * Authentication is handed to the PIN screen, which is started from the given activity. The
	 * PIN screen itself is tracked too, and asking from it would start PIN screens without end.
	 */
	public void authenticateUser(Activity activity) {
		if (!(activity instanceof MainMenuPINActivity)) {
			MainMenuPINActivity.launchActivity(activity);
		}
	}
	public boolean isPINActivityPresent()
	{
		return MainMenuPINActivity.isActivityPresent();
	}
}
