/*
 * Static helpers that read telephony, package, display and battery state from the Android system
 * and combine it with stored policy and config values. SIM identity flows from getCurrentIMSI into
 * getCurrentIMSIStateOnBoot, isSIMReady and the IMSI fallback of getMCC. getDeviceId and
 * getKeyUsingIMEI both look for a stored IMEI before reading the phone, which can fall back to a
 * Wifi MAC-based id. Number formatting relies on static MCC maps: the prefix maps are filled when
 * the class loads, while the country-code map is filled on the first call of either country-code
 * getter. The buddy helpers all read one buddy list from PolicyManager, where field 1 holds the
 * number and field 2 the notified flag.
 */
package com.quavevex.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import com.quavevex.activities.ActivationManager;
import com.quavevex.activities.ActivationStateManager;
import com.quavevex.backup.BackupManager;
import com.quavevex.backup.FileUploadManager;
import com.quavevex.core.services.FilteringAndMonitoringService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.Indexer;
import com.quavevex.dataStorage.NameValues;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.managers.DeviceManager;
import com.quavevex.network.NetworkManager;
import com.quavevex.network.SMSManager;
import com.quavevex.R;
import com.quavevex.restore.RestoreManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PhoneUtils
{
    /**
     * Result of getCurrentIMSIStateOnBoot. SAFE or UNSAFE tells whether PolicyManager lists the
     * IMSI as a safe SIM, and SAME or DIF tells whether it equals the last recorded SIM. NO_SIM,
     * OFFLINE and UNKNOWN mean no comparison was made.
     */
    public enum SimState{ SAFE_SAME, SAFE_DIF, UNSAFE_SAME, UNSAFE_DIF, NO_SIM, OFFLINE,
                            UNKNOWN }
    
    private final static String TAG = "PhoneUtils";
    /**
     * Maps an MCC to a calling code without "+". It stays empty until getCountryCode or
     * getCountryCodeFromMCC first fills it.
     */
    private static HashMap<String, String> mmcToCCMap = new HashMap<String, String>();
    /**
     * Keys are either an MCC alone or an MCC followed by its MNC with leading zeros stripped;
     * getInternationalPrefix tries the longer key first.
     */
    private static HashMap<String, String> mmcmncInternationalPrefix = new HashMap<String, String>();
    /**
     * Every value here is empty. getLocalPrefix treats an absent key, not an empty value, as the
     * signal to build "+country".
     */
    private static HashMap<String, String> mmcmncLocalPrefix = new HashMap<String, String>();
    /**
     * Guards the lazy fill of mmcToCCMap. It is set before the fill, so the map is filled only
     * once.
     */
    private static boolean mccToCCMappingDone = false;

    // Set once the user has confirmed the uninstall of this app.
    private static boolean mbUnInstallApp = false;
    /**
     * Holds the single screen-on receiver so that it is registered only on the first call; this
     * class never unregisters it.
     */
    private static BroadcastReceiver mScreenOnReceiver = null;

    // VENDOR_ID and RELEASE_ID config values of the Sony Ericsson build (own branding images).
    private static final int SONY_ERICSSON_VENDOR_ID = 2;
    private static final int SONY_ERICSSON_RELEASE_ID = 1;

    // MCC to emergency numbers, ';' separated; others get DEFAULT_SOS_NUMBERS.
    private static final String DEFAULT_SOS_NUMBERS = "112;911";
    /**
     * Keyed by three-character MCC strings and read only by InitMCCToSOSNumber.
     */
    private static HashMap<String, String> mccToSOSMap = new HashMap<String, String>();
    static
    {
        mccToSOSMap.put("302", "911");
        mccToSOSMap.put("310", "911");
        mccToSOSMap.put("311", "911");
        mccToSOSMap.put("234", "999;112");
        mccToSOSMap.put("404", "100;112");
        mccToSOSMap.put("405", "100;112");
        mccToSOSMap.put("440", "110;119");
        mccToSOSMap.put("460", "110;119;120");
        mccToSOSMap.put("505", "000;112");
    }
    
    static
    {
        // Fills both prefix maps when the class loads, so the prefix getters never see them empty,
        // unlike mmcToCCMap.
        initNumberPrefixHashes();
    }
    
    /**
     * Scans every installed application and compares package names case-insensitively, so
     * "Com.Example.App" matches "com.example.app". Returns false when nothing matches; a null
     * appPkgName throws.
     */
    public static boolean isAppInstalled(Context context, String appPkgName)
    {
        boolean installed = false;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> listApps = pm.getInstalledApplications(0);
        for (int i = 0; i < listApps.size(); i++) 
        {
            ApplicationInfo appInfo = listApps.get (i);
            if(appInfo.packageName.toLowerCase().equals(appPkgName.toLowerCase()))
            {
                installed = true;
                break;
            }
        }

        return installed;    
    }
    
	/**
	 * Returns the versionCode of the first installed package whose name matches
	 * case-insensitively, or 0 when none matches.
	 */
	public static int getInstalledAppVersionCode(Context context, String appPkgName)
	{
		int versionCode = 0;
		
		PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> listApps = pm.getInstalledApplications(0);
        List<PackageInfo> listPkg = pm.getInstalledPackages(0);
        for (int i = 0; i < listApps.size(); i++) 
        {
            PackageInfo pkgInfo = listPkg.get(i);
            if(pkgInfo.packageName.toLowerCase().equals(appPkgName.toLowerCase()))
            {
            	versionCode = pkgInfo.versionCode;
                break;
            }
        }
        
		return versionCode;		
	}
	
	
	/**
	 * Same lookup as getInstalledAppVersionCode, but returns versionName, or "" when no package
	 * matches.
	 */
	public static String getInstalledAppVersionName(Context context, String appPkgName)
	{
		String versionName = "";
		
		PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> listApps = pm.getInstalledApplications(0);
        List<PackageInfo> listPkg = pm.getInstalledPackages(0);
        for (int i = 0; i < listApps.size(); i++) 
        {
            PackageInfo pkgInfo = listPkg.get(i);
            if(pkgInfo.packageName.toLowerCase().equals(appPkgName.toLowerCase()))
            {
            	versionName = pkgInfo.versionName;
                break;
            }
        }
        
		return versionName;		
	}
	
    
    /**
     * Method for determining the state of the current sim, e.g. at boot up.
     */
    public static SimState getCurrentIMSIStateOnBoot(Context context, boolean bIsBoot)
    {
        boolean airPlane = true;

        // Airplane mode is read here but only acted on after the hardware check. A device without
        // telephony hardware therefore reports NO_SIM even in airplane mode.
        int airplaneStatus = Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
        airPlane = (airplaneStatus != 0);

        if (!PhoneUtils.hasTelephonyHardware(context)) {
            DebugUtils.DebugLog(TAG, "No telephony hardware detected");
            return SimState.NO_SIM;
        }
        boolean isSafeSIM = false;
        PolicyManager policyMgr = PolicyManager.getInstance(context);
        
        // OFFLINE returns before any SIM is read, so the stored current SIM and the boot count
        // stay untouched while in airplane mode.
        if (airPlane)  // check for airplane mode
        {  
        	return SimState.OFFLINE; 
        }
        
        // If there is no sim card on the device as of boot returning no SIM card on the
        // device. The device may have a SIM slot and not presently have a SIM card in it.
        if (PhoneUtils.getSIMState(context) == TelephonyManager.SIM_STATE_ABSENT)
        {
        	// Wait 30 seconds and check the SIM state again before reporting no SIM.
        	try
        	{
        		// Blocks the calling thread for 30 seconds, so this must not run on the UI thread.
        		// An interrupt ends the wait early, and the state is then re-read at once.
        		Thread.sleep(30000);
        	}
        	catch(InterruptedException e)
        	{}
        	 
        	if (PhoneUtils.getSIMState(context) == TelephonyManager.SIM_STATE_ABSENT)
        	{
        		return SimState.NO_SIM;
        	}
        }
        
        // isSIMReady reads the IMSI again. A short IMSI that cannot be extended yields "" and an
        // absent SIM yields "0", and both give UNKNOWN here.
        if(!PhoneUtils.isSIMReady(context))
        {
        	return SimState.UNKNOWN;
        }
        
        // Reads the IMSI anew for the comparison and storage below; an empty or one-character
        // result gives UNKNOWN.
        String currentIMSI = PhoneUtils.getCurrentIMSI(context);
        if(!((currentIMSI != null) && (currentIMSI.length() >= 2)))
        {
        	return SimState.UNKNOWN;
        }
        
        if (policyMgr.isActivated())
        {
        	if (bIsBoot)
            {
                // Boot counts are kept per IMSI, and only for an activated policy on a real boot.
                policyMgr.incrementBootCountForSim(currentIMSI);
            }

            // The previous SIM must be read before setCurrentSIM overwrites it; swapping these
            // lines would make every result SAME. Example: stored "A", current "B" listed as safe
            // gives SAFE_DIF, and "B" becomes the stored SIM.
            String currentSIM = policyMgr.getCurrentSIM();
            policyMgr.setCurrentSIM(currentIMSI);  
            DebugUtils.DebugLog(TAG, "last sim = " + currentSIM + " current sim = " + currentIMSI);
            isSafeSIM = policyMgr.isSafeSimIMSI(currentIMSI);
            boolean isSameAsLast = currentSIM.equals(currentIMSI);

            return (isSafeSIM ? (isSameAsLast ? SimState.SAFE_SAME : SimState.SAFE_DIF)
                            : (isSameAsLast ? SimState.UNSAFE_SAME: SimState.UNSAFE_DIF));
        }
        else
        {
        	// Without activation the SIM is still recorded, so the first check after activation
        	// compares against it. SAFE_SAME is reported meanwhile.
        	policyMgr.setCurrentSIM(currentIMSI);
        	return SimState.SAFE_SAME;
        }
    }
    
    /**
     * This is the main function to get IMSI
     * 
     * If telMgr.getSubscriberId() returns a short string (length 6-12)
     * and no normal IMSI has been seen before, a part of the SIM Serial #
     * is appended to it.
     * 
     */
    public static String getCurrentIMSI(Context context)
    {
        String imsi = null;
        try {
        	TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        	int nSimState = telMgr.getSimState();
        	// An absent SIM returns "0", which is one character long. isSIMReady then reports
        	// false, and getMCC cannot take an MCC from it.
        	if(nSimState == TelephonyManager.SIM_STATE_ABSENT)
        	{
        		return "0";
        	}
        	imsi = telMgr.getSubscriberId();

        	DebugUtils.DebugLog(TAG, "IMSI - " + imsi);

        	if (imsi != null)
        	{
        		PolicyManager policyMgr = PolicyManager.getInstance(context);

        		// Lengths 6 to 12 count as short. Any other non-null length, including 5 or fewer,
        		// is recorded as a normal IMSI, and after that every short IMSI yields "".
        		if ((imsi.length() > 5) && (imsi.length() < 13))
        		{
        			if (!policyMgr.isNormalIMSIUsed())
        			{
        				String strSNum = getSIMSerialNumberPart(context);
        				if(strSNum != null)
        				{
        					// Example: a 10-character IMSI plus the 7-character part of a
        					// 20-character serial makes 17 characters, which are cut to the first
        					// 15.
        					imsi += strSNum;
        					// length should not exceed 15
        					if(imsi.length() > 15)
        						imsi = imsi.substring(0, 15);
        					DebugUtils.DebugLog(TAG, "Short IMSI found. " +
				     "IMSI with SIM Serial Number - " + imsi);
        				}
        				else
        				{
        					DebugUtils.DebugLog(TAG, "Serial number cannot be obtained. " +
				"Return IMSI as null");
        					imsi = null;
        				}
        			}
        			else
        			{
        				DebugUtils.DebugLog(TAG, "Short IMSI found but WS has " +
				"seen a normal IMSI earlier!. Return IMSI as null");
        				imsi = null;
        			}
        		}
        		else
        		{
        			PolicyManager.getInstance(context).setNormalIMSIUsed();
        		}
        	}
        	// Every path returns a non-null string ("0", "" or the IMSI), so callers test the
        	// length, not null.
        	if (imsi == null)
        	{
        		return "";
        	}
        	return imsi;
        } 
        catch(Exception e) 
        {
            DebugUtils.ErrorLog(TAG, "Exception in trying to get current IMSI", e);
            // If the failure came after imsi was read, for example inside PolicyManager, the raw
            // or already extended IMSI is returned; otherwise "".
            return imsi != null? imsi : "";
        }
    }

    /**
     * Function to get the part of the 20 digit SIM Serial #
     * taken from the 13th digit to the second last digit
     * @param context Activity context object
     * @return 7 digit part of serial #
     */
    private static String getSIMSerialNumberPart(Context context)
    {
    	String strNum = "";

    	//Get the serial Number
    	String strSerial = getSIMSerial(context);
    	DebugUtils.DebugLog("WSUtils", "Serial number found - " + strSerial);

    	//if null return null
    	if(strSerial == null)
    	{
    		return null;
    	}
    	//A serial number contains 20 digits.

    	if(strSerial.length() < 19)
    		return null;
    	
    	// Takes from index 12 up to but not including the last character. A 20-character serial
    	// gives 7 characters; a 19-character one gives 6.
    	strNum = strSerial.substring(12, strSerial.length() - 1);
    	DebugUtils.DebugLog("WSUtils", "SIM Serial number part - " + strNum);

    	return strNum;
    }

    /**
     * Function to return the SIM serial number
     * @param context Application context
     * @return SIM Serial #
     */
    private static String getSIMSerial(Context context)
    {
    	//Get the APIs access
    	TelephonyManager telMgr = (TelephonyManager)context.
    								getSystemService(Context.TELEPHONY_SERVICE);

    	//Get the serial nmber
    	String strSerial = telMgr.getSimSerialNumber();
    	// An empty serial is turned into null, so getSIMSerialNumberPart has a single "missing"
    	// case to test.
    	if(strSerial != null)
    	{
	    	if (strSerial.length() == 0)
	    	{
	    		strSerial = null;
	    	}
    	}
    	DebugUtils.DebugLog("WSUtils", "SIM Serial - " + strSerial);
    	return strSerial;
    }

    /**
    *  Function to get SIM State
    *  @return - SIM state as reported by the TelephonyManager
    */
   private static int getSIMState(Context context)
   {
       // Get the APIs access
       TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

       return telMgr.getSimState();
   }

    public static boolean isSIMReady(Context context)
    {
        String currentIMSI = PhoneUtils.getCurrentIMSI(context);
        // Requires more than two characters, so "" (a rejected short IMSI) and "0" (no SIM) both
        // count as not ready.
        return (currentIMSI != null) && (currentIMSI.length() > 2);
    }

    /**
     * This function returns the deviceId stored in the WS values. If no id is 
     * stored there, the id is read from the phone.
     * @return deviceId of the phone
     */
    public static String getDeviceId(Context context)
    {
    	String strDeviceId = null;
    	// A stored IMEI of at least two characters wins, so the id stays fixed once stored.
    	// Otherwise the id is read from the phone on each call.
    	String strIMEI = PolicyManager.getInstance(context).getStoredIMEI();
    	if(strIMEI != null && strIMEI.length()>=2)
    		strDeviceId = strIMEI; 
    	else
    		strDeviceId = getDeviceIdFromPhone(context);
    	
    	return strDeviceId;
    }
    
    /**
     * This function builds a device id from the Wifi MAC address,
     * keeping only its hexadecimal characters.
     * @return device id based on the MAC address
     */
    private static String getMacIdAsDeviceId(Context context)
    {
    	String strId = getWifiMacAddr(context);
    	
		DebugUtils.DebugLog(TAG, "Got MAC address - " + strId);
		
		if(null != strId)
		{
			// keep only hexadecimal characters
			StringBuffer sb = new StringBuffer(10);
			for (int i=0; i<strId.length(); i++)
			{
				char c = strId.charAt(i);
				// Keeps digits and a-f/A-F unchanged and drops separators: "00:1A:2b:3C:4d:5E"
				// becomes "001A2b3C4d5E". Case is not normalised, and a null MAC stays null.
				if(Character.isDigit(c) || (c>='A') && (c<='F') || ((c>='a') && (c<='f')))
				{
					sb.append(c);
				}
			}		
			strId = sb.toString();
		}
		
		DebugUtils.DebugLog(TAG, "No telephony hardware. Using device Id - " + strId);
	
		return strId;    	
    }

	/**
     * This function reads the device id from phone.
     * This function must be called only if any IMEI
     * code is not already stored in WS storage
     * @return IMEI code of phone
     */
    private static String getDeviceIdFromPhone(Context context)
    {
    	String strIMEI = "";
    	boolean bTryRealIMEI = true;
    	// On SDK 8 or later, a device without telephony hardware skips the telephony id and uses
    	// the MAC-based id directly. On older SDKs telephony is always tried.
    	if(getSDKVersion(context) >= 8)
    	{
    		if(!hasTelephonyHardware(context))
    		{
    			bTryRealIMEI = false;
    			
    			DebugUtils.DebugLog(TAG, "SDK >= 8 No telephony hardware");
    			
    			strIMEI = PhoneUtils.getMacIdAsDeviceId(context);
    		}
    		else
    		{
    			DebugUtils.DebugLog(TAG, "SDK >= 8 Telephony hardware present");
    		}
    	}
    	
    	if(bTryRealIMEI)
    	{
    		try
    		{
    			TelephonyManager telMgr = 
    					(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    			strIMEI = telMgr.getDeviceId();
    		}
    		catch(Exception e)
    		{
    			DebugUtils.ErrorLog(TAG, "Exception in finding IMEI", e);
    			// A failing call is treated like a null id, so the fallbacks below still apply.
    			strIMEI = null;
    		}
    	}
    	
    	// A null id on a device whose model is "sdk" gets a fixed fifteen-digit value. Otherwise,
    	// if telephony was tried, the MAC-based id is used. When the MAC path already ran and gave
    	// null, the result stays null on other models.
    	if(strIMEI == null && PhoneUtils.getPhoneIdentifier().equalsIgnoreCase("sdk"))
    	{
    		strIMEI = "000000000000000";
    	}
    	else if(strIMEI == null && bTryRealIMEI)
    	{
    		strIMEI = PhoneUtils.getMacIdAsDeviceId(context);
    	}

    	return strIMEI;
    }
    
    private static String getWifiMacAddr(Context context)
    {
    	String strId = null;
		try
		{
			WifiManager wifiMan = 
				(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
			// Any failure, such as a missing Wifi service or connection info, is logged and gives
			// null, which getMacIdAsDeviceId passes on.
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
		
			strId = wifiInf.getMacAddress();
		}
		catch(Exception e)
		{
			DebugUtils.ErrorLog(TAG, "Exception in finding IMEI", e);
		}
		
		return strId;
    }
 
    
    /**
     * Function to send SMS messages to all the buddies.
     * @param context Application context
     * @param smsBody SMS body to be sent
     */
    public static void sendMessageToAllBuddies(Context context, String smsBody)
    {
    	//Get the instance of policy manager
    	PolicyManager polManager = PolicyManager.getInstance(context);
    	//Get the active buddies
    	Vector<NameValues> buddyNum = 
    								polManager.getBuddyNumbers();
    	// Sends to every listed buddy, notified or not, using field 1 as the number. The notified
    	// flag is neither read nor changed.
    	int size = buddyNum.size();
    	//Send the SMS message
        for (int i = 0; i < size; ++i)
        {
        	SMSManager.sendSMS(smsBody, buddyNum.elementAt(i).getValue(1), context, false);
        }
    }
    
    public static void sendNotificationToNewBuddies(Context context)
    {
    	PolicyManager polManager = PolicyManager.getInstance(context);
    	Vector<NameValues>buddyNum = polManager.getBuddyNumbers();
    	// The message is built once and reused for each buddy.
    	String smsBody = getAddBuddyMessage(context);
    	int size = buddyNum.size();
        for (int i = 0; i < size; ++i)
        {
        	// Field 2 equal to "0" marks a buddy not yet told. Each such buddy gets the add-buddy
        	// text and is then marked notified by its key parsed as a long. A key that is not a
        	// number throws after that buddy's SMS was sent, and later buddies are not processed.
        	if(buddyNum.elementAt(i).getValue(2).compareTo("0")==0) //Notify=0
        	{
        		SMSManager.sendSMS(smsBody, buddyNum.elementAt(i).getValue(1), context, false);
		        String key = (buddyNum.elementAt(i).getKey());
		        polManager.updateBuddyNotified(Long.parseLong(key), true);
        	}
        }
    }
    
    public static boolean isAnyBuddyNotNotified(Context context)
    {
        PolicyManager polManager = PolicyManager.getInstance(context);
        Vector<NameValues>buddyNum = polManager.getBuddyNumbers();
    	int size = buddyNum.size();
    	
        for (int i = 0; i < size; ++i)
        {
        	// Stops at the first buddy whose field 2 is "0"; an empty list gives false.
        	if(buddyNum.elementAt(i).getValue(2).compareTo("0")==0) //Notify=0
        	{
        		return true;
        	}
        }
        return false;
    }
    
    /**
     * This should be called when the user selects "Do not inform my buddies" button
     * This method marks all the unnotified buddies as notified.
     * @param context
     */
    public static void dontInformBuddies(Context context)
    {
    	PolicyManager polManager = PolicyManager.getInstance(context);
    	Vector<NameValues>buddyNum = polManager.getBuddyNumbers();
    	int size = buddyNum.size();
        for (int i = 0; i < size; ++i)
        {
        	// Selects the same buddies that sendNotificationToNewBuddies would message, but marks
        	// them notified without sending anything.
        	if(buddyNum.elementAt(i).getValue(2).compareTo("0")==0) //Notify=0
        	{
		        String key = (buddyNum.elementAt(i).getKey());
		        polManager.updateBuddyNotified(Long.parseLong(key), true);
        	}
        }    	
    }
    
    public static int getNewBuddiesCount(Context context)
    {
    	int nCount = 0;
    	PolicyManager polManager = PolicyManager.getInstance(context);
    	Vector<NameValues>buddyNum = polManager.getBuddyNumbers();
    	int size = buddyNum.size();
        for (int i = 0; i < size; ++i)
        {
        	// Counts the buddies that sendNotificationToNewBuddies would message. The count is
        	// zero exactly when isAnyBuddyNotNotified returns false.
        	if(buddyNum.elementAt(i).getValue(2).compareTo("0")==0) //Notify=0
        	{
        		nCount++;
        	}
        }  
        return nCount;
    }
    
    public static String getApplicationVersion(Context context)
    {
        // "?" marks a failed lookup of this app's own package; otherwise versionName is returned
        // as the package reports it.
        String strVersion = "?";
        
        try
        {
            PackageInfo pinfo = 
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            strVersion = pinfo.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            DebugUtils.ErrorLog(TAG, "Package name not found", e);
        }
        
        return strVersion;
    }
    
    public static String getApplicationVersionCode(Context context)
    {
    	String versionCode = "?";
    	
    	try
    	{
    		PackageInfo pInfo = 
    				context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		// versionCode is returned as a decimal string. Since "?" means failure, callers must
    		// check before parsing it.
    		versionCode = String.valueOf(pInfo.versionCode);
    	}
    	catch(PackageManager.NameNotFoundException e)
    	{
    		DebugUtils.ErrorLog(TAG, "Package name not found", e);
    	}
    	
    	return versionCode;
    }
    
    public static String getAddBuddyMessage(Context context)
    {
    	String strMessage = context.getResources().getString(R.string.ws_buddy_add_sms_msg);
    	String strApp = context.getResources().getString(R.string.ws_app_name);
    	String strSiteURL = "www.example-service.example";
    	// The hard-coded address is used only when the config lookup throws
    	// UseConfigSpecificMethod. The template gets the app name and the address, in that order,
    	// through StringUtils.populateResourceString.
    	try
    	{
			strSiteURL = ConfigManager.getInstance(context).
					getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
		} 
    	catch(UseConfigSpecificMethod e){}
    	
    	strMessage = StringUtils.populateResourceString(strMessage, new String[]{strApp, strSiteURL});
    	return strMessage;
    }
    
    public static String getPhoneIdentifier()
    {
    	// Returns the device model; getDeviceIdFromPhone compares it with "sdk" to recognise the
    	// emulator.
    	return Build.MODEL;
    }
    
    /**
     * This function returns a hex string where each character is formed by
     * adding a character of the base key to a character of the Phone IMEI
     * and taking the result modulo 16.
     * @param strBaseKey - This is the given base key.
     * @param context - Application context
     * @return key derived from strBaseKey and IMEI, or null if no IMEI is available
     */
    public static String getKeyUsingIMEI(String strBaseKey, Context context, PolicyManager polMgr)
    {
        // Any non-empty stored IMEI is used, whereas getDeviceId needs at least two characters.
        // The phone is read only when nothing is stored.
        String strIMEI = polMgr.getStoredIMEI();
        DebugUtils.DebugLog(TAG, "getKeyUsingIMEI :: IMEI returned from pref");

        if(strIMEI == null || strIMEI.length() == 0)
        {
            strIMEI = PhoneUtils.getDeviceIdFromPhone(context);
            DebugUtils.DebugLog(TAG, "getKeyUsingIMEI :: IMEI returned from phone");
        }
        
        String strFinalKey = null;
        
        if(strIMEI != null && strIMEI.length() != 0)
        {
	        // The result has one character per base-key character, and IMEI characters are reused
	        // in a cycle through nCount % nSIZE. Example: base 'A' (65) plus IMEI '3' (51) is 116,
	        // and 116 % 16 = 4, which is appended as a hex digit.
	        int nSIZE = strIMEI.length();
	        StringBuffer buff = new StringBuffer(strBaseKey.length());
	        int nCount = 0;
	        for(char c : strBaseKey.toCharArray())
	        {
	        	int tmp = (int)c;        	
	        	tmp += strIMEI.charAt(nCount++ % nSIZE);
	        	buff.append(StringUtils.convertIntegerToHex((int)(tmp % 16)));
	        }
	        
	        strFinalKey = buff.toString();
        }
        
        // Null when no IMEI could be found in storage or on the phone, so callers must handle a
        // missing key.
        return strFinalKey;
    }
     
    public static boolean validRegion(Context context)
    {
    	boolean bCountryAllowed = false;
    	String strMCC = PhoneUtils.getMCC(context);
    	String strMNC = PhoneUtils.getMNC(context);
    	// MCC and MNC are joined and searched as a substring of the configured list: MCC "123"
    	// with MNC "45" is allowed if "12345" occurs anywhere in it. "ALL", in any case, allows
    	// every region, and a config failure denies.
    	strMCC += strMNC;
    	try
    	{
			String strFeatureAllowed = ConfigManager.getInstance(context).
						getConfig(ConfigManager.Configuration.ALLOW_MCC_MNC).getValue();
			DebugUtils.DebugLog(TAG, "checking " + strMCC + " against " + strFeatureAllowed);
    		if(!strFeatureAllowed.equalsIgnoreCase("ALL"))
    		{
    			int index = strFeatureAllowed.indexOf(strMCC);
    			if(index != -1)
    			{
    				bCountryAllowed = true;
    			}
    		}
    		else
    			bCountryAllowed = true;
		}
    	catch(UseConfigSpecificMethod e)
    	{
    		DebugUtils.ErrorLog(TAG, "validRegion::" + "Exception", e);
    		bCountryAllowed = false;
    	}
    	return bCountryAllowed;
    }
    
	public static int getSDKVersion(Context context)
	{
		int nSDKVer = 3;
		try
		{
			// Build.VERSION.SDK is a string. If it does not parse, 3 is returned, which fails
			// every SDK 8 check in this class.
			nSDKVer = Integer.parseInt(Build.VERSION.SDK);
		}
		catch(Exception e)
		{
			DebugUtils.ErrorLog(TAG, "Error in parsing  " + Build.VERSION.SDK, e);
		}
		
		return nSDKVer;
	}
	
	
	public static void deleteAllFromURI(Context context, Uri delUri, String idString)
	{
		Cursor resCursor = null;
		try
		{
			// The bulk delete with no selection is tried first; rows are removed one by one only
			// if it throws.
			context.getContentResolver().delete(delUri, null, null);
		}
		catch(Exception e1){
			
			// Bulk delete failed, delete the rows one by one
			resCursor = context.getContentResolver().query(delUri, new String[]{idString}, null, null, null);

	        if (resCursor != null)
	        {
	        	Uri deleteURI;
	        	Uri tempDelUri = delUri;

	        	DebugUtils.DebugLog(TAG, "Read " + Integer.toString(resCursor.getCount()) + 
	        			" count with " + Integer.toString(resCursor.getColumnCount()) +
	        			" columns)");

	        	resCursor.moveToFirst();

	        	String colName[] = resCursor.getColumnNames();
	        	DebugUtils.DebugLog(TAG, colName.length + " column names returned");

	        	while (!resCursor.isAfterLast())
	        	{
	        		// A row whose delete fails is skipped silently and the loop moves on, so some
	        		// rows can remain.
	        		try
	        		{
		        		String strId = resCursor.getString(0);
		        		deleteURI = Uri.withAppendedPath(tempDelUri, strId);
		        		DebugUtils.DebugLog(TAG, "Deleting - " + deleteURI.toString() );
		        		int rowsDel = context.getContentResolver().delete(deleteURI, null, null);
		        		DebugUtils.DebugLog(TAG, "Rows deleted = " + rowsDel );
	        		}
	        		catch(Exception e)
	        		{
	        		}
	        	    // Try the next row
	        		resCursor.moveToNext();
	        	}
	        	
	        	if (resCursor != null)
	        	{
	        		// The cursor exists only in this fallback; the bulk path opens none.
	        		resCursor.close();
	        	}
	        }			
		}
	}
	
	private static void initNumberPrefixHashes(){
		mmcmncInternationalPrefix.put("310","011"); // usa
		mmcmncInternationalPrefix.put("311","011"); // usa
		mmcmncInternationalPrefix.put("316","011"); // usa
		mmcmncInternationalPrefix.put("890","011");
		mmcmncInternationalPrefix.put("200","011");
		mmcmncInternationalPrefix.put("302","011"); // canada
		
		// Four-character keys are an MCC followed by an MNC with leading zeros removed, matching
		// the key getInternationalPrefix builds.
		mmcmncInternationalPrefix.put("4503","001");
		mmcmncInternationalPrefix.put("4504","00700");
		mmcmncInternationalPrefix.put("4505","001");
		mmcmncInternationalPrefix.put("4506","00700");
		mmcmncInternationalPrefix.put("4508","002");
		
		// These MCCs map to "", so getLocalPrefix returns an empty prefix for them.
		mmcmncLocalPrefix.put("310","");
		mmcmncLocalPrefix.put("311","");
		mmcmncLocalPrefix.put("316","");
		mmcmncLocalPrefix.put("890","");
		mmcmncLocalPrefix.put("200","");
		mmcmncLocalPrefix.put("302","");
	}
	
	public static String getLocalPrefix(Context context, String country){
		String mcc = getMCC(context);
		if(mcc == null) mcc="";
		
		// A leading '+' is stripped before "+" is put back, so "+99" and "99" both give "+99" for
		// an MCC not in the map. An empty country throws StringIndexOutOfBoundsException.
		if(country.charAt(0) == '+'){
			country = country.substring(1);
		}
		if(mmcmncLocalPrefix.get(mcc) == null){
			return ("+" + country);
		}
		return mmcmncLocalPrefix.get(mcc);		
	}
	public static String getInternationalPrefix(Context context)
	{
		String prefix = "+";
		
		String mcc = getMCC(context);
		String mnc = getMNC(context);	
			
		if(mcc == null) mcc="";
		if(mnc == null) mnc="";
		
		// discard leading zeros from mnc
		while(mnc.length() > 1 && mnc.charAt(0) == '0')
			mnc = mnc.substring(1);
		
		// try mcc + mnc
		prefix = mmcmncInternationalPrefix.get(mcc + mnc);
		if(prefix == null)
		{
			// try mcc
			prefix = mmcmncInternationalPrefix.get(mcc);
			if(prefix == null)
			{
				prefix="+"; // default
			}
		}
		
		return prefix;
	}
	
    /**
     * This function returns a number in international format +[ccode][number].
     * The number passed to the function is returned as such if it is empty, if it
     * has + as first character or if the country code passed to the function is
     * shorter than 2 characters
     * @param strNum  given number which may or may not be in international prefix
     * @param ccode country code of the destination country i.e +[ccode][number]
     * @return  Number in the string format
     */
	public static String getInternationalFormat(String strNum , String ccode){

		if( strNum == null ||strNum.length() == 0 )
			return strNum;
		// do not change number if number is international or ccode is incorrect
		if(strNum.charAt(0) == '+' || ccode.length() < 2)
			return strNum; 

		String formattedNumber = null;

		// Example with ccode "+99": "99012345" already starts with "99" and becomes "+99012345".
		// Because the character after the code is '0', it then becomes "+9912345".
		if(strNum.startsWith(ccode.substring(1))){ // number already starts with ccode without + sign
			formattedNumber = "+"+strNum;
			if(formattedNumber.length()>ccode.length() && formattedNumber.charAt(ccode.length()) == '0'){// drop a zero following the country code
				formattedNumber = ccode + formattedNumber.substring(ccode.length()+1);
			}
			DebugUtils.DebugLog(TAG, "Formatted number = " + formattedNumber);
		}
		else {
			// Example with ccode "+99": "0123456" loses its leading zero and becomes "+99123456",
			// the same result as for "123456".
			String number = strNum;
			if(strNum.charAt(0)=='0') // check to avoid double zero on addition
				number = strNum.substring(1);
			formattedNumber = ccode +  number;			
		}
		return formattedNumber;
	}
	
    private static void initMCCToCCMapping()
    {
        // Keys must be three-character MCC strings as getMCC returns them, and several MCCs may
        // map to one calling code.
        mmcToCCMap.put("289", "995");
        mmcToCCMap.put("412", "93");
        mmcToCCMap.put("276", "355");
        mmcToCCMap.put("603", "213");
        mmcToCCMap.put("544", "1684");
        mmcToCCMap.put("213", "376");
        mmcToCCMap.put("631", "244");
        mmcToCCMap.put("365", "1264");
        mmcToCCMap.put("344", "1268");
        mmcToCCMap.put("722", "54");
        mmcToCCMap.put("283", "374");
        mmcToCCMap.put("363", "297");
        mmcToCCMap.put("505", "61");
        mmcToCCMap.put("232", "43");
        mmcToCCMap.put("400", "994");
        mmcToCCMap.put("364", "1242");
        mmcToCCMap.put("426", "973");
        mmcToCCMap.put("470", "880");
        mmcToCCMap.put("342", "1246");
        mmcToCCMap.put("257", "375");
        mmcToCCMap.put("206", "32");
        mmcToCCMap.put("702", "501");
        mmcToCCMap.put("616", "229");
        mmcToCCMap.put("350", "1441");
        mmcToCCMap.put("402", "975");
        mmcToCCMap.put("736", "591");
        mmcToCCMap.put("218", "387");
        mmcToCCMap.put("652", "267");
        mmcToCCMap.put("724", "55");
        mmcToCCMap.put("348", "1284");
        mmcToCCMap.put("528", "673");
        mmcToCCMap.put("284", "359");
        mmcToCCMap.put("613", "226");
        mmcToCCMap.put("642", "257");
        mmcToCCMap.put("456", "855");
        mmcToCCMap.put("624", "237");
        mmcToCCMap.put("302", "1");
        mmcToCCMap.put("625", "238");
        mmcToCCMap.put("346", "1345");
        mmcToCCMap.put("623", "236");
        mmcToCCMap.put("622", "235");
        mmcToCCMap.put("730", "56");
        mmcToCCMap.put("460", "86");
        mmcToCCMap.put("732", "57");
        mmcToCCMap.put("654", "269");
        mmcToCCMap.put("629", "242");
        mmcToCCMap.put("548", "682");
        mmcToCCMap.put("712", "506");
        mmcToCCMap.put("612", "225");
        mmcToCCMap.put("219", "385");
        mmcToCCMap.put("368", "53");
        mmcToCCMap.put("280", "357");
        mmcToCCMap.put("230", "420");
        mmcToCCMap.put("630", "243");
        mmcToCCMap.put("238", "45");
        mmcToCCMap.put("638", "253");
        mmcToCCMap.put("366", "1767");
        mmcToCCMap.put("370", "1809");
        mmcToCCMap.put("514", "670");
        mmcToCCMap.put("740", "593");
        mmcToCCMap.put("602", "20");
        mmcToCCMap.put("706", "503");
        mmcToCCMap.put("627", "240");
        mmcToCCMap.put("657", "291");
        mmcToCCMap.put("248", "372");
        mmcToCCMap.put("636", "251");
        mmcToCCMap.put("288", "298");
        mmcToCCMap.put("542", "679");
        mmcToCCMap.put("244", "358");
        mmcToCCMap.put("208", "33");
        mmcToCCMap.put("742", "594");
        mmcToCCMap.put("547", "689");
        mmcToCCMap.put("628", "241");
        mmcToCCMap.put("607", "220");
        mmcToCCMap.put("282", "995");
        mmcToCCMap.put("262", "49");
        mmcToCCMap.put("620", "233");
        mmcToCCMap.put("266", "350");
        mmcToCCMap.put("202", "30");
        mmcToCCMap.put("290", "299");
        mmcToCCMap.put("352", "1473");
        mmcToCCMap.put("340", "590");
        mmcToCCMap.put("535", "1671");
        mmcToCCMap.put("704", "502");
        mmcToCCMap.put("611", "594");
        mmcToCCMap.put("632", "245");
        mmcToCCMap.put("738", "592");
        mmcToCCMap.put("372", "509");
        mmcToCCMap.put("708", "504");
        mmcToCCMap.put("454", "852");
        mmcToCCMap.put("216", "36");
        mmcToCCMap.put("274", "354");
        mmcToCCMap.put("404", "91");
        mmcToCCMap.put("405", "91");
        mmcToCCMap.put("510", "62");
        mmcToCCMap.put("432", "98");
        mmcToCCMap.put("418", "964");
        mmcToCCMap.put("272", "353");
        mmcToCCMap.put("425", "972");
        mmcToCCMap.put("222", "39");
        mmcToCCMap.put("338", "1876");
        mmcToCCMap.put("441", "81");
        mmcToCCMap.put("440", "81");
        mmcToCCMap.put("416", "962");
        mmcToCCMap.put("401", "7");
        mmcToCCMap.put("639", "254");
        mmcToCCMap.put("545", "686");
        mmcToCCMap.put("467", "850");
        mmcToCCMap.put("450", "82");
        mmcToCCMap.put("419", "965");
        mmcToCCMap.put("437", "996");
        mmcToCCMap.put("457", "856");
        mmcToCCMap.put("247", "371");
        mmcToCCMap.put("415", "961");
        mmcToCCMap.put("651", "266");
        mmcToCCMap.put("618", "231");
        mmcToCCMap.put("606", "218");
        mmcToCCMap.put("295", "423");
        mmcToCCMap.put("246", "370");
        mmcToCCMap.put("270", "352");
        mmcToCCMap.put("455", "853");
        mmcToCCMap.put("294", "389");
        mmcToCCMap.put("646", "261");
        mmcToCCMap.put("650", "265");
        mmcToCCMap.put("502", "60");
        mmcToCCMap.put("472", "960");
        mmcToCCMap.put("610", "223");
        mmcToCCMap.put("278", "356");
        mmcToCCMap.put("551", "692");
        mmcToCCMap.put("534", "1670");
        mmcToCCMap.put("609", "222");
        mmcToCCMap.put("617", "230");
        mmcToCCMap.put("334", "52");
        mmcToCCMap.put("550", "691");
        mmcToCCMap.put("259", "373");
        mmcToCCMap.put("212", "377");
        mmcToCCMap.put("428", "976");
        mmcToCCMap.put("297", "382");
        mmcToCCMap.put("354", "1664");
        mmcToCCMap.put("604", "212");
        mmcToCCMap.put("643", "258");
        mmcToCCMap.put("414", "95");
        mmcToCCMap.put("649", "264");
        mmcToCCMap.put("536", "674");
        mmcToCCMap.put("429", "977");
        mmcToCCMap.put("204", "31");
        mmcToCCMap.put("362", "599");
        mmcToCCMap.put("546", "687");
        mmcToCCMap.put("530", "64");
        mmcToCCMap.put("710", "505");
        mmcToCCMap.put("614", "227");
        mmcToCCMap.put("621", "234");
        mmcToCCMap.put("242", "47");
        mmcToCCMap.put("422", "968");
        mmcToCCMap.put("410", "92");
        mmcToCCMap.put("552", "680");
        mmcToCCMap.put("423", "970");
        mmcToCCMap.put("714", "507");
        mmcToCCMap.put("537", "675");
        mmcToCCMap.put("744", "595");
        mmcToCCMap.put("716", "51");
        mmcToCCMap.put("515", "63");
        mmcToCCMap.put("260", "48");
        mmcToCCMap.put("268", "351");
        mmcToCCMap.put("330", "1787");
        mmcToCCMap.put("427", "974");
        mmcToCCMap.put("647", "262");
        mmcToCCMap.put("226", "40");
        mmcToCCMap.put("250", "7");
        mmcToCCMap.put("635", "250");
        mmcToCCMap.put("356", "1869");
        mmcToCCMap.put("358", "1758");
        mmcToCCMap.put("308", "508");
        mmcToCCMap.put("360", "1784");
        mmcToCCMap.put("549", "685");
        mmcToCCMap.put("292", "378");
        mmcToCCMap.put("626", "239");
        mmcToCCMap.put("420", "966");
        mmcToCCMap.put("608", "221");
        mmcToCCMap.put("220", "381");
        mmcToCCMap.put("633", "248");
        mmcToCCMap.put("619", "232");
        mmcToCCMap.put("525", "65");
        mmcToCCMap.put("231", "421");
        mmcToCCMap.put("293", "386");
        mmcToCCMap.put("540", "677");
        mmcToCCMap.put("637", "252");
        mmcToCCMap.put("655", "27");
        mmcToCCMap.put("214", "34");
        mmcToCCMap.put("413", "94");
        mmcToCCMap.put("634", "249");
        mmcToCCMap.put("746", "597");
        mmcToCCMap.put("653", "268");
        mmcToCCMap.put("240", "46");
        mmcToCCMap.put("228", "41");
        mmcToCCMap.put("417", "963");
        mmcToCCMap.put("466", "886");
        mmcToCCMap.put("436", "992");
        mmcToCCMap.put("640", "255");
        mmcToCCMap.put("520", "66");
        mmcToCCMap.put("615", "228");
        mmcToCCMap.put("539", "676");
        mmcToCCMap.put("374", "1868");
        mmcToCCMap.put("605", "216");
        mmcToCCMap.put("286", "90");
        mmcToCCMap.put("438", "993");
        mmcToCCMap.put("376", "1649");
        mmcToCCMap.put("641", "256");
        mmcToCCMap.put("255", "380");
        mmcToCCMap.put("424", "971");
        mmcToCCMap.put("430", "971");
        mmcToCCMap.put("431", "971");
        mmcToCCMap.put("235", "44");
        mmcToCCMap.put("234", "44");
        mmcToCCMap.put("310", "1");
        mmcToCCMap.put("311", "1");
        mmcToCCMap.put("312", "1");
        mmcToCCMap.put("313", "1");
        mmcToCCMap.put("314", "1");
        mmcToCCMap.put("315", "1");
        mmcToCCMap.put("316", "1");
        mmcToCCMap.put("332", "1340");
        mmcToCCMap.put("748", "598");
        mmcToCCMap.put("434", "998");
        mmcToCCMap.put("541", "678");
        mmcToCCMap.put("225", "39");
        mmcToCCMap.put("734", "58");
        mmcToCCMap.put("452", "84");
        mmcToCCMap.put("543", "681");
        mmcToCCMap.put("421", "967");
        mmcToCCMap.put("645", "260");
        mmcToCCMap.put("648", "263");
        
    
    }
	

	
    private static void initMCCToCountryName()
    {
    }
    
    public static String getMCC(Context context)
    {
        String strMCC = "";
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();

            // The network operator string is MCC followed by MNC. Only strings longer than three
            // characters are split, so a bare three-character value is ignored.
            if (networkOperator != null && networkOperator.length() > 3)
            {
                strMCC = networkOperator.substring(0, 3);
            }
            
            // A missing MCC or "000" from the network falls back to the first three IMSI
            // characters. An absent SIM ("0") or a rejected short IMSI ("") leaves the result "",
            // and so does any exception.
            if (strMCC.equals("") || strMCC.equals("000"))
            {
            	// probably a CDMA phone, get from SIM
            	DebugUtils.DebugLog(TAG, "CDMA phone and MCC returned was blank");
            	String strIMSI = PhoneUtils.getCurrentIMSI(context);
            	DebugUtils.DebugLog(TAG, "Trying to get MCC from IMSI");
            	if(strIMSI != null && strIMSI.length() > 3)
            	{
            		strMCC = strIMSI.substring(0, 3);
            	}
            	DebugUtils.DebugLog(TAG, "MCC from IMSI = " + strMCC);
            }
        }
        catch(Exception e)
        {
            DebugUtils.ErrorLog(TAG, "Exception thrown getMCC", e);
        }

        return strMCC;
    }

    public static String getCID(Context context)
    {
    	int cellID = -1;
        try 
        {
            TelephonyManager tm = (TelephonyManager) context.
                    getSystemService(Context.TELEPHONY_SERVICE);
            // The cast assumes a GSM cell location. A CDMA location throws ClassCastException and
            // a null location throws NullPointerException; both are caught, and the result is "".
            GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
            cellID = location.getCid();
        }
        catch(RuntimeException re)
        {
            DebugUtils.ErrorLog(TAG, "RuntimeException thrown getCID", re);
        }
        catch(Exception e)
        {
            DebugUtils.ErrorLog(TAG, "Exception thrown getCID", e);
        }
        // -1 means unknown and becomes ""; any other id is returned as its decimal string.
        return "" + (cellID == -1 ? "" : cellID);
    }

    public static String getLAC(Context context)
    {
    	int lac = -1;
    	
        try 
        {
            TelephonyManager tm = (TelephonyManager) context.
                    getSystemService(Context.TELEPHONY_SERVICE);
            GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
            // Same cast and failure handling as getCID, for the location area code; an unknown or
            // failed read gives "".
            lac = location.getLac();
        }
        catch(RuntimeException re)
        {
            DebugUtils.ErrorLog(TAG, "RuntimeException thrown getLAC", re);
        }
        catch(Exception e)
        {
            DebugUtils.ErrorLog(TAG, "Exception thrown getLAC", e);
        }
        return "" + (lac == -1 ? "" : lac);
    }
    
    public static String getMNC(Context context)
    {
        String strMNC = "";
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();

            // Everything after the first three characters is kept, so the MNC keeps its leading
            // zeros and may have two or three digits. There is no IMSI fallback: a missing or
            // three-character operator string gives "".
            if (networkOperator != null && networkOperator.length() > 3)
            {
                strMNC = networkOperator.substring(3);
            }
        }
        catch(Exception e)
        {
            DebugUtils.ErrorLog(TAG, "Exception thrown getMNC ", e);
        }
        return strMNC;
    }

    /**
     * Name of the SIM's operator, "" without a SIM.
     */
    public static String getOperatorName(Context context)
    {
        String strName = null;
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
            strName = telephonyManager.getSimOperatorName();
        }
        catch(Exception e)
        {
            DebugUtils.ErrorLog(TAG, "Exception thrown getOperatorName ", e);
        }
        // An exception or a null name both give "".
        return (strName != null) ? strName : "";
    }
    
    public static String getCountryCode(Context context)
    {
		// Both country-code getters share this flag, so whichever runs first fills the map.
		if(!mccToCCMappingDone)
		{
			mccToCCMappingDone = true;
			initMCCToCCMapping();
			initMCCToCountryName();
		}
		
		String strMcc = getMCC(context);
		String countryCode = mmcToCCMap.get(strMcc);
		// An unknown or empty MCC falls back to a fixed default code. Unlike
		// getCountryCodeFromMCC, the result always carries a leading "+".
		if(countryCode == null)
			countryCode = "65"; //default code

		return "+" + countryCode;
    }

    public static String getCountryCodeFromMCC(String strMcc)
    {
		if(!mccToCCMappingDone)
		{
			mccToCCMappingDone = true;
			initMCCToCCMapping();
			initMCCToCountryName();
		}
		
		String countryCode = mmcToCCMap.get(strMcc);
		// Returns the code without "+", and "" for an unknown MCC, so callers can detect a miss,
		// which getCountryCode never reports.
		if(countryCode == null || countryCode.equals(""))
		{
			DebugUtils.DebugLog(TAG, "Invalid MCC " + strMcc);
			countryCode = "";
		}
		return countryCode;
    }
	
	/**
	 * Returns back if a number starts with 0 or not.
	 * @param strNumber String used to check for 0
	 * @return True or false
	 */
	public static boolean isStartsWithZero(String strNumber)
	{
		// null or empty input gives false rather than throwing.
		if(strNumber != null && strNumber.length() > 0)
		{
			if(strNumber.charAt(0) == '0')
				return true;
		}
		return false;
	}
    
	/*
	 * Use this method for determining the validity of a phone number as this method is more
	 * comprehensive than just checking for digits
	 */
	public static boolean isValidNumber(String strNumber)
	{
		boolean isValidNumber = false;

		// Length 9 to 16 includes the '+', so 8 to 15 digits are allowed, and a number without a
		// leading '+' is never valid. Example: "+123456789" has length 10 and parses, so it is
		// valid, while "123456789" is rejected. A null argument throws.
		if (strNumber.length() >= 9 && strNumber.length() <= 16)
		{
			if (strNumber.charAt(0) == '+')
			{
				try
				{
					Long.parseLong(strNumber.substring(1, strNumber.length()));
					isValidNumber = true;
				}
				catch (Exception e)
				{
					isValidNumber = false;
				}
			}
		}

		return isValidNumber;
	}
	
	public static boolean isNumberStartsWithZero(String strNumber,
			String strCountryCode)
	{
		if(strNumber == null || strCountryCode == null)
			return false;
		
		if(strNumber.length() <= strCountryCode.length())
			return false;
		
		// Checks index 0 and the index just past a code of strCountryCode's length: with "+99",
		// "+990123" has '0' at index 3 and gives true. Numbers no longer than the code give false.
		if(strNumber.charAt(0) == '0' || strNumber.charAt(strCountryCode.length()) == '0')
			return true;
		
		return false;
	}
	
	public static void deleteDirectoryRecursively(File dirName)
	{
		if(dirName != null)
		{
			// Empties the directory but keeps dirName itself. Subdirectories are emptied before
			// deletion because File.delete fails on a non-empty directory, and failed deletes are
			// ignored. listFiles gives null for a non-directory or an I/O error, and then nothing
			// happens.
			File [] files = dirName.listFiles();
			if(files != null)
			{
				for(File cFile : files)
				{
					if(cFile != null)
					{
						if (cFile.isDirectory())
						{
							deleteDirectoryRecursively(cFile);
							cFile.delete();
						}
						else
						{
							cFile.delete();
						}
					}
				}
			}
		}
	}
	
	public static void resetWaveSecure(Context context)
	{
		// Storage is cleared first (cache, database, three preference files, with commit writing
		// synchronously), then the singletons are dropped, so nothing obtained afterwards sees the
		// old storage.
		trimCache(context);
		context.deleteDatabase("QuaveVex");
		SharedPreferences preferences = context.getSharedPreferences("QuaveVexAppConfig", 0);
		preferences.edit().clear().commit();
		
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		
		context.getSharedPreferences("eula", 0).edit().clear().commit();
		
		PolicyManager.setInstanceToNull();
		ConfigManager.setInstanceToNull();
		Indexer.setInstanceToNull();
		// DeviceManager is reset only on SDK 8 or later.
		if(getSDKVersion(context) >= 8)
			DeviceManager.setInstanceToNull();
		ActivationManager.setInstanceToNull();
		ActivationStateManager.setInstanceToNull();
		
		BackupManager.setInstanceToNull();
		FileUploadManager.setInstanceToNull();
		RestoreManager.setInstanceToNull();
				
		// Only these two managers are obtained again right away; the others stay null until
		// something requests them.
		PolicyManager.getInstance(context);
		ConfigManager.getInstance(context);
	}
	
	public static void trimCache(Context context)
	{
		try
		{
			File dir = context.getCacheDir();
			DebugUtils.DebugLog(TAG, "Deleting dir " + dir);
			// Deletes everything inside the cache directory but keeps the directory itself; any
			// exception is logged and ignored.
			if (dir != null && dir.isDirectory())
			{
				deleteDirectoryRecursively(dir);
			}
		}
		catch (Exception e)
		{
			DebugUtils.ErrorLog(TAG, "trimCache error", e);
		}
	}
	
	public static boolean isSDCardMounted()
	{
	    String state = Environment.getExternalStorageState();

	    // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        // We can read and write the media
	        return true;
	    }
	    
	    return false;
	}
	
    /**
     * For adding the check for export compliance. The MCC is checked
     * against the blocked list in the configs; a value of ALL allows every country.
     * @param context Application context
     * @return true if allowed
     */
    public static boolean isExportCompliantCountry(Context context)
    {
    	boolean bCountryAllowed = false;
    	String strMCC = PhoneUtils.getMCC(context);
    	try
    	{
			String strFeatureBlocked = ConfigManager.getInstance(context).
					getConfig(ConfigManager.Configuration.EXPORT_COMPLIANCE_BLOCK).getValue();
			DebugUtils.DebugLog(TAG, "checking " + strMCC + " against " + strFeatureBlocked);
    		// Uses the MCC alone, not the MNC as validRegion does, in a substring test: MCC "123"
    		// is blocked if "123" occurs anywhere in the list. A config failure denies.
    		if(!strFeatureBlocked.equalsIgnoreCase("ALL"))
    		{
    			int index = strFeatureBlocked.indexOf(strMCC);
    			if(index == -1)
    				bCountryAllowed = true;
    		}
    		else
    			bCountryAllowed = true;
		}
    	catch(UseConfigSpecificMethod e)
    	{
    		DebugUtils.ErrorLog(TAG, "isExportComplaintCountry::" + "Exception", e);
    		bCountryAllowed = false;
    	}
    	
    	return bCountryAllowed;
    }
    
    public static boolean hasTelephonyHardware(Context context)
    {
    	// Below SDK 8 the check is skipped and the hardware is assumed present; SDK8Utils is
    	// called only on SDK 8 or later.
    	return (getSDKVersion(context) >= 8) ? 
    			SDK8Utils.hasTelephonyHardware(context) : true;	
    }
    
    public static boolean isGPSAvailable(Context context)
    {
    	// Same version split as hasTelephonyHardware: GPS is assumed available below SDK 8.
    	return (getSDKVersion(context) >= 8) ? 
    			SDK8Utils.hasGPSChipset(context) : true;	
    }

    public static boolean isTablet(Activity activityContext)
    {
    	boolean bIsTablet = false;
		// Provision to force a device as phone.
		if(ConfigManager.getInstance(activityContext.getApplicationContext())
				.getBooleanConfig(ConfigManager.Configuration.FORCE_PHONE))
		{
			bIsTablet = false;
			PolicyManager.getInstance(activityContext.getApplicationContext()).setPhone();
			return bIsTablet;
		}
		// Similar provision to force a device as tablet.
		if(ConfigManager.getInstance(activityContext.getApplicationContext())
				.getBooleanConfig(ConfigManager.Configuration.FORCE_TABLET))
		{
			// FORCE_TABLET only presets the flag. The hardware and screen checks below are then
			// skipped, and setTablet follows.
			bIsTablet = true;
		}
		
		// On SDK 3 or lower no check runs here, so without the force flags the device counts as a
		// phone.
		if(getSDKVersion(activityContext) > 3)
		{
			//Lets check if telephony hardware is available.
			if(!bIsTablet &&
					!PhoneUtils.hasTelephonyHardware(activityContext.getApplicationContext()))
			{
				bIsTablet = true;
			}
			
			
			if(!bIsTablet)
			{
				DisplayMetrics dm = new DisplayMetrics();
				activityContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
				// One density value is used for both axes to turn pixels into inches. Example: 800
				// by 1280 pixels at 160 dpi is 5 by 8 inches, a diagonal of about 9.4.
				double x = SDK4Utils.getMetricDensityDPI(dm);
				double y = SDK4Utils.getMetricDensityDPI(dm);
				double width = dm.widthPixels / x;
				double height = dm.heightPixels / y;
				int nLayoutSize = SDK4Utils.getScreenLayoutSize(activityContext);
				double screenInches = Math.sqrt(width * width + height * height);
				
				DebugUtils.DebugLog(TAG, "Screen diagnol = " + screenInches);
				
				DebugUtils.DebugLog(TAG, "Using metric:");
				
				DebugUtils.DebugLog(TAG, 
				"widthPixels: " + dm.widthPixels + 
				" heightPixels:" + dm.heightPixels);
						
				DebugUtils.DebugLog(TAG, "x_dpi:" + x + " y_dpi" + y);
				DebugUtils.DebugLog(TAG, "size:" + nLayoutSize);
				
				// large screen layout or bigger
				if(nLayoutSize >= 3)
				{
					if (screenInches > 4.5)
					{
						bIsTablet = true;
					}				
				}				
			}
		}
		// A phone result reached here is returned without calling setPhone.
		if (bIsTablet)
		{
			PolicyManager.getInstance(activityContext.getApplicationContext()).setTablet();
		}

		return bIsTablet;
    }
    
    public static Intent getOpenURLIntent(Context context, String strURL)
    {
		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK lets openURL start the browser from a non-Activity context such
		// as the application context.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.setData(Uri.parse(strURL));
    	return myIntent;
    }
    
    /**
     * Function to open a web browser on the device
     * @param context Application context
     * @param strURL URL string
     */
    public static void openURL(Context context, String strURL)
    {
    	context.startActivity(getOpenURLIntent(context, strURL));        	
    }
    
    public static int getBatteryLevel(final Context context)
    {
		final BatteryInfo bi = new BatteryInfo();
		// -1 stays the result if no broadcast arrives within the wait.
		bi.mBatteryLevel = -1;
		synchronized(bi)
		{
		 IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		 // The battery broadcast is sticky, so the new receiver gets the last value. The receiver
		 // runs on the main thread, so the value can only arrive during the wait when this method
		 // runs on another thread; on the main thread the wait times out and -1 is returned.
		 context.registerReceiver(new BroadcastReceiver()
		 {
			 // Keeps the receiver from unregistering itself twice if a second broadcast is
			 // delivered before the removal takes effect.
			 public boolean unregistered = false;
	
			 @Override
			 public void onReceive(Context context, Intent intent)
			 {
				  synchronized(bi)
				 {
					 bi.mBatteryLevel = intent.getIntExtra("level", -1);
					 DebugUtils.DebugLog(TAG, "Battery level = " + bi.mBatteryLevel);
					 synchronized(this)
					 {
						 if(!unregistered)
						 {
							 context.unregisterReceiver(this);
							 unregistered = true;
						 }
					 }
					 // Wakes the waiting caller. The receiver can hold bi's lock only while the
					 // caller has released it inside wait.
					 bi.notify();
				 }
			 }
		 }, intentFilter);
		 
		 		 
		 try
		 {
			 // Waits at most 2000 ms. An interrupt ends the wait early, and whatever level is set
			 // by then is returned.
			 bi.wait(2000);
		 }
		 catch(InterruptedException e)
		 {
			 DebugUtils.DebugLog(TAG, "InterruptedException on getBatteryLevel. 2sec timed out");
		 }
	 }
	 return bi.mBatteryLevel;
    }

    /**
     * A plain static flag that is not persisted, so it is false again after the process restarts.
     */
    public static boolean isUnInstallAPPSet()
    {
    	return mbUnInstallApp;
    }

    public static void setUNInstallApp(boolean bUnInstall)
    {
    	mbUnInstallApp = bUnInstall;
    }

    /**
     * Opens the system uninstall prompt for this app's own package.
     */
    public static void uninstallThisApp(Context context)
    {
    	// ACTION_DELETE with a "package:" URI for this app; NEW_TASK is set because context may
    	// not be an Activity.
    	Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + context.getPackageName()));
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(intent);
    }

    public static NetworkInfo.State getNetworkState(Context context)
    {
    	return NetworkManager.getNetworkState(context);
    }

    public static String InitMCCToSOSNumber(String strMcc)
    {
    	// Reads the map filled in the static block; an unknown or null MCC gives the default list.
    	String strNumbers = mccToSOSMap.get(strMcc);
    	return (strNumbers != null) ? strNumbers : DEFAULT_SOS_NUMBERS;
    }

    // Eclair is SDK 5 to 7.
    public static boolean isGreaterThanEclair(Context context)
    {
    	return getSDKVersion(context) > 7;
    }

    // Honeycomb is SDK 11 to 13.
    public static boolean isHoneycomb(Context context)
    {
    	int nSDKVer = getSDKVersion(context);
    	return nSDKVer >= 11 && nSDKVer <= 13;
    }

    public static boolean isSonyEricssonBuild(int nVendorId, int nReleaseId)
    {
    	// True only when both ids match the two constants declared above.
    	return nVendorId == SONY_ERICSSON_VENDOR_ID && nReleaseId == SONY_ERICSSON_RELEASE_ID;
    }

    /**
     * The monitoring service stops itself when the screen goes off, so it is started again on
     * every screen-on (a broadcast only a registered receiver gets); bStartNow also starts it now.
     */
    public static synchronized void registerScreenOnAndStartMonitoringService(Context context, boolean bStartNow)
    {
    	// The application context is captured so the receiver outlives the caller's Activity. The
    	// method is synchronized so two concurrent first calls cannot register two receivers.
    	final Context appContext = context.getApplicationContext();
    	if (mScreenOnReceiver == null)
    	{
    		mScreenOnReceiver = new BroadcastReceiver()
    		{
    			@Override
    			public void onReceive(Context ctx, Intent intent)
    			{
    				startMonitoringService(appContext);
    			}
    		};
    		appContext.registerReceiver(mScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    	}
    	// With bStartNow false, only the receiver is ensured, and the service starts at the next
    	// screen-on.
    	if (bStartNow)
    	{
    		startMonitoringService(appContext);
    	}
    }

    private static void startMonitoringService(Context context)
    {
    	// The class is set explicitly on the monitoring intent so startService targets
    	// FilteringAndMonitoringService.
    	context.startService(QuaveVexIntents.MONITORING_SERVICE.getIntentObj().setClass(context, FilteringAndMonitoringService.class));
    }
}
