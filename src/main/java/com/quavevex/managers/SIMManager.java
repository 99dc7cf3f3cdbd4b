/*
 * Handles a change in SIM state. It polls until the state is known, records whether a SIM is
 * present, and reports the SIM to the server through sendAuthSIM. Depending on policy and on which
 * features are enabled, it may also lock the device, sound an alarm, text buddies or send the
 * location. Around that loop it runs the God check: if the SD card is mounted and the device is
 * activated, a signed, AES-encrypted command file on external storage is verified, matched to this
 * device's id, and its commands are executed in order. mDCHappening is shared by handleGod and
 * isGodCheckDone so the caller can wait while a disconnect command is being handled. After
 * polling, an ongoing reminder notification may be posted at boot on a device that is not
 * activated.
 */
package com.quavevex.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Environment;

import com.zenrivio.commands.BaseCommand;
import com.quavevex.R;
import com.quavevex.activities.SplashActivity;
import com.quavevex.commands.CommandParser;
import com.quavevex.commands.CommandWrapper;
import com.quavevex.commands.DisconnectCommand;
import com.quavevex.core.services.BaseWSService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.encryption.AESEncryption;
import com.quavevex.encryption.RSAUtil;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DeviceIdUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.SDK4Utils;
import com.quavevex.utils.SDK5Utils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SIMManager
{
    private static final String TAG = "SIMManager";
    
    /**
     * Set to true by handleGod when a parsed command is a DisconnectCommand and reset in its
     * finally block; isGodCheckDone polls it before returning.
     */
    private boolean mDCHappening = false;
    
    /**
     * Blocks its thread: each polling pass sleeps one second, plus two more seconds when bIsBoot
     * is false. bIsBoot picks the boot-time IMSI check and is the only case where SAFE_SAME
     * reports to the server. corruptedSettings only suppresses the not-activated notification.
     */
    public void simStateChanged(BaseWSService baseService, boolean bIsBoot, boolean corruptedSettings) 
    {
        DebugUtils.DebugLog(TAG, "Checking sim state changed");
        
        boolean mediaChecked = false;
        Context context = baseService.getBaseContext();
        if(!mediaChecked)
        {
            //Check for GOD
            mediaChecked = isGodCheckDone(context);
        }
        PolicyManager policyManager = PolicyManager.getInstance(context);
        ConfigManager configManager = ConfigManager.getInstance(context);
        
        boolean bAlreadyLocked = policyManager.isDeviceLocked();
        boolean bSoundAlarm = policyManager.getAlarmOnLockPolicy();
        // Sound alarm, auto lock and airplane lock all depend on the ELock_Device feature.
        // Location sending needs both the tracking feature and the buddy-notification feature.
        if (! WSFeatureConfig.ELock_Device.isEnabled(context))
    	{
    		bSoundAlarm = false;
    	}
        boolean bSendLocation = policyManager.getLocationOnLockPolicy();
        if (! WSFeatureConfig.ETrack_Location.isEnabled(context) || ! WSFeatureConfig.ETrack_BuddyNotification.isEnabled(context))
    	{
    		bSendLocation = false;
    	}
        boolean bLock = policyManager.getAutoLockOnSIMChangePolicy();
        if (! WSFeatureConfig.ELock_Device.isEnabled(context))
    	{
        	bLock = false;
    	}
        boolean bAirplaneLock = policyManager.getAirplaneLockPolicy();
        if (! WSFeatureConfig.ELock_Device.isEnabled(context))
    	{
        	bAirplaneLock = false;
    	}
        boolean bNotifyBuddies = WSFeatureConfig.ETrack_BuddyNotification.isEnabled(context);
        // A device that is already locked is not locked again and gets no alarm, but
        // bAlreadyLocked is still passed to sendAuthSIM so the report shows the locked state.
        if (bAlreadyLocked) 
        	{bLock = false; bSoundAlarm = false;}

        PhoneUtils.SimState simState;
        // Poll the SIM state until it is known
        do
        {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				DebugUtils.ErrorLog(TAG,"",e);
			}
	        // Read before simPresent is updated below, so it still holds the presence recorded
	        // before this pass; the NO_SIM tablet case relies on that.
	        boolean wasSIMPresentForLastBoot = policyManager.wasSIMPresentOnLastBoot();
	        simState = PhoneUtils.getCurrentIMSIStateOnBoot(context, bIsBoot);
	        if (!bIsBoot) {
	        	try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					DebugUtils.ErrorLog(TAG,"",e);
				}
	        }
	        DebugUtils.DebugLog(TAG, "handleBootComplete - sim state is" + simState.toString());
	        
	        // Outside export compliant countries with a SIM present, unlock and stop here
	        if (
	        		simState != PhoneUtils.SimState.NO_SIM 
	        		&& simState != PhoneUtils.SimState.OFFLINE
	        		&& simState != PhoneUtils.SimState.UNKNOWN
	        		&& !PhoneUtils.isExportCompliantCountry(context)
	        	) 
	        {
	        	// With a SIM present outside export-compliant countries, an existing lock is
	        	// removed. The method then returns before the final God check and the notification
	        	// step.
	        	if (policyManager.isDeviceLocked())
	        	{
	        		CommandWrapper.unlockPhone(context);
	        	}
	        	return;
	        }
	        
	        if(!mediaChecked)
	        {
	            //Check for GOD
	            mediaChecked = isGodCheckDone(context);
	        }
	
	        // UNKNOWN leaves the stored presence unchanged, so an indeterminate poll cannot
	        // overwrite the last known value.
	        if(simState == PhoneUtils.SimState.NO_SIM || simState == PhoneUtils.SimState.OFFLINE)
	            policyManager.simPresent(false);
	        else if(simState != PhoneUtils.SimState.UNKNOWN)
	        {
	            policyManager.simPresent(true);
	            
	        }
	
	        switch(simState){
	        
	        case UNSAFE_DIF:
	        	if(policyManager.isActivated())
	            {
	                // An unsafe, different SIM is reported over SMS only. The report says locked
	                // if the auto-lock policy will lock the device or it is already locked.
	                sendAuthSIM(context, true, bLock || bAlreadyLocked, baseService);
					
	                // save the unsafe sim insert time.
					long now = System.currentTimeMillis();
					// only remember first unsafe insert time
					if (PolicyManager.getInstance(context).getUnsafeSimInsertedTime() == 0)
					{
						int id = 0;
						// Contact lookup uses SDK5Utils above SDK version 4 and SDK4Utils
						// otherwise. The contact id and the time are stored together, and only
						// once, because the stored time stays nonzero after the first unsafe
						// insertion.
						if(PhoneUtils.getSDKVersion(context) > 4)
						{
							id = SDK5Utils.getLatestContactID(context);
						}
						else
						{
							id = SDK4Utils.getLatestContactID(context);
						}
						PolicyManager.getInstance(context).setLatestContantID(id);
						PolicyManager.getInstance(context).setUnsafeSimInsertedTime(now);
					}

					DebugUtils.DebugLog(TAG, "Unsafe sim inserted, now = " + now);
					
					DebugUtils.DebugLog(TAG, "Notify buddies = " + bNotifyBuddies);
					// Passes lock reason 4, unlike the 1 passed for NO_SIM and OFFLINE, and uses
					// the feature-filtered location and buddy flags.
					checkPolicyAndlockPhone(context, bSoundAlarm, bSendLocation, bLock, bAlreadyLocked, 4, bNotifyBuddies);
	            }
	            break;
	            
	        case UNSAFE_SAME:
	            if(policyManager.isActivated())
	            {
	                DebugUtils.DebugLog(TAG, "UNSAFE_SAME SIM");
	                sendAuthSIM(context, false, bAlreadyLocked, baseService);
	                
	                // this is a case where phone was locked and the unsafe sim was put back in
	                // decrement the boot count.
	                if(bAlreadyLocked) {
	                	// The boot count is tied to the current IMSI, which is read at this point.
	                	policyManager.decrementBootCountForSim(PhoneUtils.getCurrentIMSI(context));
	                }
	            }
	            break;
	            
	        case SAFE_DIF:
	            if(policyManager.isActivated())
	            {
	                sendAuthSIM(context, true, bAlreadyLocked, baseService);
	            }
	            DebugUtils.DebugLog(TAG, "SAFE_DIF SIM");
	            break;
	            
	        case SAFE_SAME:
	            // A safe SIM that has not changed is only reported during boot; a non-boot event
	            // in this state sends nothing.
	            if(policyManager.isActivated() && bIsBoot)
	            {                            
	                sendAuthSIM(context, false, bAlreadyLocked, baseService);
	            }
	            DebugUtils.DebugLog(TAG, "SAFE_SAME SIM");
	            break;
	
	        case NO_SIM:
	            //Process SIM_NOT_FOUND policy
	            if(!policyManager.isActivated())
	                break;
	            if(policyManager.isTablet())
	            {
	            	// for tablets, need to check if SIM was present on last boot
	            	sendAuthSIM(context, false, (bLock && wasSIMPresentForLastBoot) || bAlreadyLocked, true, baseService);
	            	
	            }
	            // Don't lock a tablet on no SIM unless a SIM was present on last boot
	            if ((!policyManager.isTablet() || wasSIMPresentForLastBoot) ) 
	            	checkPolicyAndlockPhone(context, bSoundAlarm, false, bLock, bAlreadyLocked, 1, false);
	            break;
	            
	        case OFFLINE:
	            if(!policyManager.isActivated())
	                break;
	            // OFF-LINE CASE
	            checkPolicyAndlockPhone(context, bSoundAlarm, false, bAirplaneLock, bAlreadyLocked, 1, false);
	            break;

            // In a do-while loop, continue jumps straight to the loop condition, which is true for
            // UNKNOWN, so the next pass sleeps and polls again.
            case UNKNOWN:
                // need to try again by doing a sleep
                continue;
	        }        
	        
        }while(simState == PhoneUtils.SimState.UNKNOWN);
        
        // Catches the case where the SD card was not mounted during the earlier checks.
        if(!mediaChecked)
        {
            //Check for GOD
            isGodCheckDone(context);
        }
        
        NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count works as a remaining-shows budget. For example, a stored 3 shows the
        // notification on three qualifying boots and drops it to 0, after which it stops.
        if (!policyManager.isActivated() && bIsBoot 
        		&& !corruptedSettings
        		&& configManager.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT) > 0)
        {
            String strText = context.getString(R.string.ws_protect_using_ws);
            strText = StringUtils.populateResourceString(strText, new String[]{context.getString(R.string.ws_app_name)});
            Notification showNotification = new Notification(R.drawable.ws_icon, strText, System.currentTimeMillis());
            showNotification.setLatestEventInfo(context, 
            		context.getString(R.string.ws_app_name), 
            		strText,
                    PendingIntent.getActivity(context, 0, QuaveVexIntents.SHOW_SPLASH.getIntentObj()
                            .setClass(context, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            showNotification.defaults = Notification.DEFAULT_VIBRATE;
            // Marks the notification as ongoing, so it stays in the shade instead of being cleared
            // with the others. Posting under the fixed id 8 replaces an earlier one rather than
            // stacking.
            showNotification.flags = Notification.FLAG_ONGOING_EVENT;
            notManager.notify(8, showNotification);
            configManager.setIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT,
            		configManager.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT) - 1);
        }
        baseService.operationEnded(TAG, "sim state changed");
    }
    
    
    /**
     * Does nothing when the configuration is free. Otherwise it texts buddies, locks the device
     * and sends the location, each behind its own guard, in that order, so buddies get the SMS
     * before the lock is applied.
     */
    private void checkPolicyAndlockPhone(Context context, boolean bSoundAlarm, boolean bSendLocation, 
			boolean bLock, boolean bWasAlreadyLocked, int nLockReason, boolean bNotifyBuddies)
	{
    	PolicyManager polManager = PolicyManager.getInstance(context);
    	ConfigManager configManager = ConfigManager.getInstance(context);

		if (!configManager.isFree()) {
			
			// The legal-requirement setting blocks both the buddy SMS here and the location send
			// below.
			if (bNotifyBuddies && !configManager.isLegalRequirementOn()) {
				String smsBody = context.getResources().getString(R.string.ws_unsafe_sim_sms_body);
				String strUserName = polManager.getUserName();
				// An empty user name falls back to the activation phone number in the SMS text.
				if (strUserName.length() == 0)
					strUserName = polManager.getActivationPhoneNumber();
				smsBody = StringUtils.populateResourceString(smsBody, new String[] { strUserName });
				PhoneUtils.sendMessageToAllBuddies(context.getApplicationContext(), smsBody);
				DebugUtils.DebugLog(TAG, "Sending notification to buddies");
			}
			DebugUtils.DebugLog(TAG, "Buddy notification done.");
			// bLock alone is not enough: an already locked device keeps its current lock and
			// message.
			if (bLock && !bWasAlreadyLocked) {
				String strMsg = polManager.getLockMessage();
				String strContacts = polManager.getBuddyNumersAsString(true, true);
				// The lock message is filled with the buddy numbers, or with the setup email
				// address when there are no buddies.
				if(strContacts.equals("")) // If no buddies found, use setup email address
				{
					strContacts = SDK5Utils.getSetupEmailAddress(context);
				}
				strMsg = StringUtils.populateResourceString(strMsg, new String[] { strContacts });
				CommandWrapper.lockPhone(context.getApplicationContext(), strMsg, bSoundAlarm, nLockReason);
	
			}

			if (bSendLocation && bNotifyBuddies && !configManager.isLegalRequirementOn()) 
			{
				CommandWrapper.sendLocationToBuddies(context.getApplicationContext());
			}
		}
	}
    
    /**
     * Returns true whenever the SD card is mounted, whether or not a command file was found or
     * passed its checks. While mDCHappening is true it waits in 500 ms steps.
     */
    private boolean isGodCheckDone(Context context) {
        //Check for God.
        boolean mediaChecked = false;
        if(PhoneUtils.isSDCardMounted())
        {
            handleGod(context);
            mediaChecked=true;
            if(mDCHappening) //wait for the disconnect to complete
            {
                while(mDCHappening)
                {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        DebugUtils.ErrorLog(TAG, "DC happening check interrupted", e);
                    }
                }
            }
        }
        return mediaChecked;
    }
    
    /**
     * This function handles the God command. It checks if a God file (GOD file named wavesecure) 
     * is present in the SD Card. If so, it verifies the authenticity of the command using the 
     * server's public key. Then it decrypts the file using the company's AES key. If all checks
     * pass, then the commands are executed in the order defined in the file.
     * @param context context to be used
     */
    private void handleGod(Context context)
    {
    	String LOG_TAG = "SDCardWatcher";
    	// An inactive device returns before touching external storage.
    	if (!PolicyManager.getInstance(context).isActivated()) 
		{
			DebugUtils.DebugLog(LOG_TAG, "WaveSecure is not activated. Abandoning quest for God");
			return;
		}
    	
        File root = Environment.getExternalStorageDirectory();
        
        // check if the SD card can be read. in some cases, 
        // SD card is mounted, but it is not readable. So 
        // don't even bother
        if (!root.canRead())
        {
            DebugUtils.DebugLog(LOG_TAG, "Cannot read SDCard");
        }
        else
        {
            DebugUtils.DebugLog(LOG_TAG, "There is hope, God might exist!");
            File godFile = new File(root, "wavesecure");
            if (godFile.exists())
            {
        		// read the file 
        		// get the god data 
        		// get the signature
        		// decrypt the data
        		// execute commands
            	DebugUtils.DebugLog(LOG_TAG, "God exists!");
            	FileInputStream fis = null;
            	InputStreamReader in = null;
            	BufferedReader br = null;
				String encryptedData = null;
            	try {
	    			fis = new FileInputStream(godFile);
	    			in = new InputStreamReader(fis, "UTF-8");
	    			br = new BufferedReader(in);
	    			String inp;
	    			StringBuffer buffer = new StringBuffer();
	    			// readLine drops line terminators, so the text is joined into one line and the
	    			// pattern has to match it as a whole.
	    			while ((inp = br.readLine()) != null) 
	    			{
	    				buffer.append(inp);
	    			}
	    			br.close();
	    			in.close();
	    			fis.close();
	    			
	    			// The greedy groups take everything between the tag pairs. Whitespace is
	    			// allowed between tags, and trailing whitespace inside a tag is absorbed by
	    			// the group.
	    			Pattern p = Pattern.compile("<WaveSecure>[\\s]*<EncryptedData>[\\s]*(.*)[\\s]*</EncryptedData>[\\s]*<Signature>[\\s]*(.*)[\\s]*</Signature>[\\s]*</WaveSecure>");
	    			Matcher m = p.matcher(buffer.toString());
	    			if (!m.matches())
	    			{
	    				DebugUtils.DebugLog(LOG_TAG, "File did not parse correctly");
	    				return;
	    			}
	    			DebugUtils.DebugLog(LOG_TAG, "File parsed correctly");
	    			if (m.groupCount() != 2)
	    			{
	    				DebugUtils.DebugLog(LOG_TAG, "Group count does not match");
	    				return;
	    			}
	    			encryptedData = m.group(1);
	    			String signature = m.group(2);
	    			DebugUtils.DebugLog(LOG_TAG, "Extracted encrypted data and signature");
	    			
	    			// The signature is checked over the still-encoded encrypted text, before any
	    			// decryption is attempted.
	    			if (!RSAUtil.verifySignature(encryptedData, signature))
	    			{
	    				DebugUtils.DebugLog(LOG_TAG, "Signature could not be verified");
	    				return;
	    			}
	    			DebugUtils.DebugLog(LOG_TAG, "Signature verified");
	    			// A verified file is deleted when the card is writable, so it runs only once.
	    			// If it cannot be deleted, it is processed again on every later check.
	    			if (root.canWrite())
	    			{
	    				DebugUtils.DebugLog(LOG_TAG, "God does not exist anymore");
	    				godFile.delete();
	    			}
	    			else
	    			{
	    				DebugUtils.DebugLog(LOG_TAG, "God is omnipresent. Presence could not be removed from SD Card");
	    			}
	    			// The decryption key is the configured default value of ENC_BASE_KEY, not a
	    			// stored override.
	    			String baseKey = ConfigManager.Configuration.ENC_BASE_KEY.getDefaultValue();
	    			String plainText = AESEncryption.CBCBase64DecodeAndDecrypt(encryptedData, baseKey);
	    			
	    			// The first line must hold the device id and the remaining lines hold
	    			// commands; a file with fewer than two lines runs nothing.
	    			String[] lines = plainText.split("\n");
	    			if (lines.length < 2)
	    			{
	    				DebugUtils.DebugLog(LOG_TAG, "Less than two lines");
	    				return;
	    			}
	    			String imei = lines[0].trim();
	    			String deviceimei = DeviceIdUtils.getDeviceId(context);
	    			// Only the file's value is trimmed, and the comparison is an exact string
	    			// match against DeviceIdUtils.getDeviceId.
	    			if (imei.compareTo(deviceimei)!=0)
	    			{
	    				DebugUtils.DebugLog(LOG_TAG, "IMEI does not match");
	    				return;
	    			}
	    			// Commands are parsed and executed one at a time in file order, so an earlier
	    			// command takes effect before a later one is parsed.
	    			for (int i = 1; i < lines.length; i++)
	    			{
	    				BaseCommand command = CommandParser.parseOneCommandString(context, lines[i].trim(), "");
	    				if(command instanceof DisconnectCommand)
	    				{
	    					// Set before execution and cleared once handling of the file
	    					// has finished.
	    					mDCHappening = true;
	    				}
	    				CommandWrapper.executeCommand(context, command);
	    			}
	    		}
	           	catch (Exception e) 
	    		{
	    			// Any exception ends processing of the file; commands that already ran are not
	    			// undone.
	    			DebugUtils.DebugLog(LOG_TAG, "Uh oh! " + e.getMessage());
	    		}
	    		finally
	    		{
	    			mDCHappening = false;
	    		}
            }
            else
            {
            	DebugUtils.DebugLog(LOG_TAG, "This product is an atheist.");
            }
        }
    }    

    /**
     * The common case, where a missing SIM is not being reported.
     */
    private void sendAuthSIM(Context context, boolean bSendOverSMSOnly, boolean bIsLocked, BaseWSService baseService)
    {
    	sendAuthSIM(context, bSendOverSMSOnly,bIsLocked, false, baseService);
    }
    
    private void sendAuthSIM(Context context, boolean bSendOverSMSOnly, boolean bIsLocked, boolean bNoSIMFound, BaseWSService baseService)
    {
        // The service is told an operation has started before the report is handed to
        // CommandWrapper along with the same service.
        baseService.operationStart(TAG, "send auth sim");
        CommandWrapper.sendAuthSIM(context, bSendOverSMSOnly, bIsLocked, bNoSIMFound,baseService);
        
    }
}
