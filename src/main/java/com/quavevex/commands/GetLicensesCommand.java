/*
 * Handles the license-list exchange. populateKeysWithDefaultValues fills the outgoing asp, lo and
 * rws keys. Once the reply has set fr and llist, retrieveLicenses parses llist as a JSON array of
 * License objects and builds a display string for each one. It also records whether a license's
 * hardware ID matches this device's ID, and if so keeps that license's provisioning ID for
 * reactivation. isCommandSuccess and getDialogToShowOnFailure interpret the fr code, and
 * removeAckKeys removes the fr and llist keys.
 */
package com.quavevex.commands;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.quavevex.activities.License;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DeviceIdUtils;

import java.util.ArrayList;
import java.util.Locale;

public class GetLicensesCommand extends WSBaseCommand {
	
	private static final String TAG = "GetLicensesCommand";
	public enum Keys {asp, lo, ae, pw, mcc, rws, fr, llist};	
	/**
	 * Filled in the same order as licenses, with one display string per parsed entry.
	 */
	public ArrayList<String> licenseNames = new ArrayList<String>();
	private ArrayList<License> licenses = new ArrayList<License>();
	
	// re-activation
	public boolean bDeviceAlreadyExists = false;
	public String mReactivationIPID = "";

	public GetLicensesCommand(String strID, Context context) {
		super(strID, context);
	}

	@Override
	protected void internalCommandExecution() {
		
	}

	@Override
	protected String smsCommandAck() {
		return null;
	}
	
	@Override
	public void populateKeysWithDefaultValues() {
		
		addKeyValue(Keys.asp.toString(), ConfigManager.getInstance(mContext).getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_TAB));	
		String localeLanguage = Locale.getDefault().getLanguage();
		String localeCountry = Locale.getDefault().getCountry();
		
		String locale = localeLanguage;
		// The country is appended only when present. For example, "en" with "US" gives "en-US",
		// while "de" with no country stays "de".
		if(localeCountry.length() > 0)
		{
			locale += "-" + localeCountry;
		}

		addKeyValue(Keys.lo.toString().toLowerCase(), locale);
		addKeyValue(Keys.rws.toString(), ConfigManager.getInstance(mContext).getStringConfig(ConfigManager.Configuration.EBIZ_REGWIZSKU_TAB ));
	}
	
	public void removeAckKeys()
	{
		Keys[] ackKeysArray = { Keys.fr, Keys.llist };
		for(Keys key : ackKeysArray)
			removeKey(key.toString());
	}
	
	public ArrayList<License> retrieveLicenses()
	{
		// Every output is reset first, so a call never mixes in results from an earlier reply.
		licenseNames.clear();
		licenses.clear();
		
		bDeviceAlreadyExists = false;
		mReactivationIPID = "";
		
		if(Keys.fr == null)
		{
			DebugUtils.DebugLog(TAG, "Keys.fr = null");
			return null;
		}
		
		// Any exception while reading the reply or parsing llist, such as malformed JSON, is
		// logged and the method returns null.
		try
		{
			// the licenses are only read when the failure reason is "0"
			if(!getValue(Keys.fr.toString()).equalsIgnoreCase("0"))
				return null;
			
			// get the license list
			String jstring = getValue(Keys.llist.toString());
			
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
	        JsonArray array = parser.parse(jstring).getAsJsonArray();
	        
	        // An empty array skips the loop, and the method returns the now-empty list rather than
	        // null.
	        if(array.size() > 0)
			{
				// A failure on any entry returns null, but licenses and licenseNames keep the
				// entries added before it.
				try
				{
		            for (int i = 0; i < array.size(); i++)
		            {
		            	// Get the license object for current entry
		            	License license = gson.fromJson(array.get(i), License.class);
		            	licenses.add(license);
		            	
		            	// Append the current licence name to the return internal structure 
		            	String strLicense;
		            	// A trial with an empty hardware ID is shown as unused; for example, an
		            	// expiry of 30 gives "30 day trial - MMS - (unused)". Bound trials and
		            	// paid licenses show the device ID and the days left instead.
		            	if(license.getLicenseType().compareTo("Trial") == 0)
						{
		            		if(license.getHardwareId().toString().compareTo("") != 0)
		            			strLicense = license.getDeviceId() + " - MMS - (Trial - " + license.getExpiry() + " days left)";
		            		else
		            			strLicense = license.getExpiry() + " day trial - MMS - (unused)";
		            	}
		            	else
		            	{
		            		strLicense = license.getDeviceId() + " - MMS - (" + license.getExpiry() + " days left)";
						}
		            	licenseNames.add(strLicense);

						// If several licenses match this device, the provisioning ID of the last
						// match is the one kept.
						if(license.getHardwareId().toString().compareTo(DeviceIdUtils.getDeviceId(mContext)) == 0)
						{
							bDeviceAlreadyExists = true;
							mReactivationIPID = String.valueOf(license.getProvisioningId());
						}
		            }
				}
				catch (Exception e)
				{
					DebugUtils.DebugLog(TAG, "Get Licenses for device..." + e.getMessage());
					return null;
				}
	        }
	        
	        // Returns the internal list itself, which the next call will clear.
	        return licenses;
		} catch(Exception e) {
			
			DebugUtils.DebugLog(TAG, "getValue(Keys.fr.toString()) is null....." + e.getMessage());
			return null;
		}
	}
	
	public boolean doesDeviceAlreadyExist()
	{
		return bDeviceAlreadyExists;
	}
	
	public String getReactivationIPID()
	{
		return mReactivationIPID;
	}
	
	public boolean isCommandSuccess()
	{
		boolean bSuccessful = false;
		
		// A null fr counts as failure, and only the exact string "0" counts as success.
		String strVal = getValue(Keys.fr.toString());
		if(strVal == null) return bSuccessful;
		
		// the command succeeded when the failure reason is "0"
		bSuccessful = strVal.equals("0");
		
		return bSuccessful;
	}
		
	/**
	 * fr codes "1" to "5" each map to a specific dialog. A null fr or any other value, including
	 * "0", gives ACTIVATION_ERROR_UNKNOWN.
	 */
	public Constants.DialogID getDialogToShowOnFailure()
	{
		String strVal = getValue(Keys.fr.toString());
		if(strVal == null) return Constants.DialogID.ACTIVATION_ERROR_UNKNOWN;

	    if(strVal.equals("1")) {
	    	return Constants.DialogID.TABLET_ACTIVATION_ERROR_GET_LICENSE_FAILED_AUTHENTICATION;

	    } else if(strVal.equals("2")) {
	    	return Constants.DialogID.TABLET_ACTIVATION_ERROR_GET_LICENSE_INVALID_ASP;

	    } else if(strVal.equals("3")) {
	    	return Constants.DialogID.ACTIVATION_ERROR_B_ISB_NO_RESP;

	    } else if(strVal.equals("4")) {
	    	return Constants.DialogID.ACTIVATION_ERROR_7_NOT_PROV_2;

	    } else if(strVal.equals("5")) {
	    	return Constants.DialogID.ACTIVATION_ERROR_K_ACCOUNT_LOCKED_OUT;

	    } else {
	    	return Constants.DialogID.ACTIVATION_ERROR_UNKNOWN;
	    }
	}
}
