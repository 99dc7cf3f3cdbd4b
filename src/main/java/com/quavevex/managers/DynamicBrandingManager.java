package com.quavevex.managers;

import android.content.Context;

import com.zenrivio.network.NetworkError;
import com.quavevex.activities.ActivationManager;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.DBAdapter;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.network.NetworkManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DeviceIdUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to perform action needed for dynamic branding
 * At the end of function execute, dynamicBrandingResponded is called
 * at activation manager
 */
public class DynamicBrandingManager {
	private static final String TAG = "DynamicBrandingManager";
	private ActivationManager mActivationManager;
	private Context mContext;
	private String mUserCodeIdentity;
	DBAdapter db;
	
	private PolicyManager mPolicyManager;

	public DynamicBrandingManager(ActivationManager activationManager,
			Context context) {
		mActivationManager = activationManager;
		mContext = context;
		mPolicyManager = PolicyManager.getInstance(mContext);
	}

	public void execute() {
		String url = ConfigManager.getInstance(mContext).getBrandingURL();
        url = this.getCompleteBrandingURL(url);
		DebugUtils.DebugLog(TAG, "Full URL = " + url);
		
		DynamicBrandingThread dynamicBrandingThread = new DynamicBrandingThread(
				mContext, url);
		dynamicBrandingThread.start();
	}

	/**
	 * This method is to return complete branding url from the following
	 * elements: deviceId, platformCode, SKUID,
	 * and as the case maybe: activation code or phone number
	 * @return
	 */

    private String getCompleteBrandingURL(String baseURL) {
        String imei = DeviceIdUtils.getDeviceId(mContext);
        String platformCode = ConfigManager.getInstance(mContext).getDeviceTypeID();
        String sku = ConfigManager.getInstance(mContext).getStringConfig(
                ConfigManager.Configuration.AFFID_SKU_PAIR).split(",")[1];
        String suffix = "devicehardware_id=" + imei + "&" + "SKU=" + sku + "&"
                + "platform=" + platformCode + "&"
                + (PolicyManager.getInstance(mContext).isTablet()
                        ? "activation_code"
                        : "phone_number")
                + "="
                + mUserCodeIdentity;

        return baseURL + "?" + suffix;
    }

	/**
	 * parsing server reply to see if there is an error or not
	 * @param serverReply
	 * @return
	 */
	public boolean parseServerReply(String serverReply) {
		String[] lines = serverReply.split("\n");

		if (lines == null || lines.length == 0)
			return false;

		Map<String, String> configPools = new HashMap<String, String>();

		DebugUtils.DebugLog(TAG, "No of property = " + lines.length);

		// parse each line
		for (int i = 0; i < lines.length; i++) {
			// Find the first ":"
			int pos = 0;
			pos = lines[i].indexOf(":");
			if (pos < 0) {
				DebugUtils.DebugLog(TAG, "Wrong reply format !!!");
				return false;
			}

			String property = lines[i].substring(0, pos);
			String vlaue = lines[i].substring(pos + 1, lines[i].length());

			configPools.put(property.toLowerCase().trim(), vlaue.toLowerCase()
					.trim());
		}

		String errorCode = configPools.get("error");
		if (errorCode != null&& errorCode.equals("0")) { // error code is 0
			// Then updating Web site URLs to DB
			// Get all needed server URLs
			String affid_sku_pair = configPools.get("affid") + ","
							+ ConfigManager.getInstance(mContext).
									getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR).split(",")[1];
			
			//Getting new URLs
			String serviceURl = configPools.get("serviceurl");
			String LoginUrl = configPools.get("loginurl");
			String PTServiceUrl = configPools.get("ptserviceurl");
			String PTLocationServiceUrl = configPools.get("ptlocationserviceurl");
			String PollingUrl = configPools.get("pollingurl");
			String Token = configPools.get("token");
			String BrandingUrl = configPools.get("brandingurl");
			String configUrl = configPools.get("configurl");


			// insert to DB
			db = new DBAdapter(mContext);
			openDB();
			if (mPolicyManager.isTablet()) {
				if (affid_sku_pair != null)
					insertConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_TAB, 
								"STRING", affid_sku_pair);
			} else {
				if (affid_sku_pair != null)
					insertConfig(ConfigManager.Configuration.AFFID_SKU_PAIR, 
								"STRING", affid_sku_pair);
			}
			
			//Inserting new URLs
			if (serviceURl != null)
				insertConfig(ConfigManager.Configuration.SERVER_URL,
								"STRING", serviceURl);

			if (LoginUrl != null)
				insertConfig(ConfigManager.Configuration.SERVER_LOGIN_URL, "STRING", LoginUrl);

			if (PTServiceUrl != null)
				insertConfig(ConfigManager.Configuration.SERVER_PT_URL,"STRING", PTServiceUrl);

			if (PTLocationServiceUrl != null)
				insertConfig(ConfigManager.Configuration.PLAIN_TEXT_LOCATION_SERVER_URL,"STRING", PTLocationServiceUrl);

			if (PollingUrl != null)
				insertConfig(ConfigManager.Configuration.POLLING_URL,"STRING", PollingUrl);

			if (Token != null)
				insertConfig(ConfigManager.Configuration.BUILD_TAG,"STRING", Token);

			if (BrandingUrl != null)
				insertConfig(ConfigManager.Configuration.BRANDING_URL, "STRING", BrandingUrl);						
				

			//For debug
			DebugUtils.DebugLog(TAG, "affid_sku_pair = " + affid_sku_pair);
			DebugUtils.DebugLog(TAG, "serviceURl = " + serviceURl);
			DebugUtils.DebugLog(TAG, "LoginUrl = " + LoginUrl);
			DebugUtils.DebugLog(TAG, "PTServiceUrl = " + PTServiceUrl);
			DebugUtils.DebugLog(TAG, "PTLocationServiceUrl = " + PTLocationServiceUrl);
			DebugUtils.DebugLog(TAG, "PollingUrl = " + PollingUrl);
			DebugUtils.DebugLog(TAG, "Token = " + Token);
			DebugUtils.DebugLog(TAG, "BrandingUrl = " + BrandingUrl);
			
			closeDB();
			return true;
		} else
			return false;
	}
	
	private void insertConfig(ConfigManager.Configuration config, String type, String value) {
					db.insertConfig(config.toString(), type, value);
	}
	
	private void openDB() {
				synchronized (DBAdapter.syncObject) {
					db.open();
				}
	}
			
	private void closeDB() {
				synchronized (DBAdapter.syncObject) {
					db.close();
				}
	}
	
	private class DynamicBrandingThread extends Thread {
		private String serverURL;
		private Context mContext;

		public DynamicBrandingThread(Context context, String serverURL) {
			this.serverURL = serverURL;
			mContext = context;
		}

		@Override
		public void run() {
			NetworkManager netM = new NetworkManager(mContext, null);
			NetworkError netError = NetworkError.NO_ERROR;
			String serverReply = "";
			try {
				serverReply = netM.sendHttpGet(serverURL);
				DebugUtils.DebugLog(TAG, "Activation code returned "
						+ serverReply);
			} catch (Exception e) {
				netError = NetworkError.NOT_AVAILABLE;
			} finally {
				mActivationManager
						.dynamicBrandingResponded(serverReply, netError);
			}
		}
	}

	public void setUserCodeIdentity(String userCodeIdentity) {
		mUserCodeIdentity = userCodeIdentity;
	}
}
