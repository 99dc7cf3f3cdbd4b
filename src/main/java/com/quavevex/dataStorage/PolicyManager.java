/*
 * Keeps the app's persistent state in one process-wide instance: flags, hashed PINs, counters,
 * subscription times, stored commands, SMS retries, and the SIM, buddy and location records.
 * Scalar values live in the private PREFS_APP preferences file and go through setStringPolicy and
 * getStringPolicy. That pair AES-encrypts and Base64-encodes each non-empty value with the key
 * from generateKey, and stores booleans and longs as their text forms. Table data goes through a
 * DBAdapter that each method opens and closes while holding DBAdapter.syncObject. getInstance must
 * run first: it derives the key, builds the adapter and calls init, which converts older plaintext
 * settings once and fills in missing defaults. Subscription checks read time from an SNTP server
 * when automatic network time is off, and schedule repeating alarms that start CommandService.
 */
package com.quavevex.dataStorage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.quavevex.commands.LocationData;
import com.quavevex.commands.UserUpdateCommand;
import com.quavevex.core.services.CommandService;
import com.quavevex.core.SntpClient;
import com.quavevex.encryption.EncryptionManager;
import com.quavevex.R;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.UninstallerUtils;
import com.quavevex.utils.VSMUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Final class with a private constructor, so callers reach it only through getInstance or
 * getInstanceOnly. Most typed accessors reduce to the private string get/set pair, so the
 * encryption rule is applied in one place. The plain-IMEI helpers, areSettingsCorrupted and the
 * auto-backup readers access preferences directly.
 */
public final class PolicyManager {

    // PreferenceNames
    /**
     * The preference name for the application
     */
    public static final String PREFS_APP    = "QuaveVexAppConfig";
    /**
     * Each constant below is a key in the PREFS_APP file, and existing installs find their values
     * by these exact strings. Changing a string leaves the old value unreachable and makes init
     * write a fresh default under the new name.
     */
    private static final String LOCK_ON_RESTART = "LockOnRestart";
    private static final String LOCAL_LOCK = "LocalLock";
    private static final String IMEI = "Imei";
    /**
     * Written only without encryption. init treats its absence, while IMEI is present, as the sign
     * that stored settings still need the one-time encryptAll pass.
     */
    private static final String PT_IMEI = "PTImei";
    private static final String SERVER_SEQ_NUM = "ServerSequenceNumber";
    private static final String CLIENT_SEQ_NUM = "ClientSequenceNumber";
    private static final String VERSION_CODE = "VersionCode";
    /**
     * Holds all queued SMS as one string; addSMSForResending and getStoredSMS define its
     * "address::body::tries" entries joined by "||".
     */
    private static final String STORED_SMS = "StoredSms";
    /**
     * Positions inside each NameValues array built by getBuddyNumbers: the name at 0, the number
     * at 1, and the notified text at 2.
     */
    public static final int NAMEVALUE_INDEX_NAME = 0;
    public static final int NAMEVALUE_INDEX_NUMBER = 1;
    public static final int NAMEVALUE_INDEX_NOTIFIED = 2;
    private static final String TAG = "PolicyManager";
    /**
     * PIN keys hold SHA1 hashes written by the setters below, never the PIN text itself; "" means
     * no PIN has been set.
     */
    private static final String USER_PIN = "UserPIN";
    private static final String MASTER_PIN = "MasterPIN";
    private static final String TEMP_PIN = "TempPIN";
    private static final String TEMP_PIN_VALID_TILL = "TempPINValidTill";
    private static final String ALARM_ON_LOCK = "AlarmOnLock";
    private static final String LOCATION_ON_LOCK = "LocationOnLock";
    private static final String AUTO_LOCK_ON_SIM_CHANGE = "LockOnSIMChange";
    private static final String USER_EMAIL = "UserEmail";
    /**
     * Stores the enum constant's name; getUserEmailError parses it back and falls back to None.
     */
    private static final String USER_EMAIL_ERR = "UserEmailError"; // The error with which our user update was processed
    private static final String ACTIVATED = "Activated";
    private static final String AUTO_BACKUP_LAST_TIME = "AutoBackupLastTime";
    private static final String LOCATION_CMD_STORED = "StoredLocationCmd";
    private static final String OWNER_NAME ="OwnerName"; 
    private static final String DEFAULT_LOCK_MSG ="DefaultLockMessage";
    private static final String SET_SCREEN_UNLOCK_PASSWORD = "SetScreenUnlockPassword";  
    private static final String AIRPLANE_LOCK ="AirplaneLock";

    private static final String CURRENT_SIM ="CurrentSIM";
    private static final String LOCK_CMD_STORED ="StoredLockCmd";
    private static final String LOCATION_COUNTER ="LocationCounter";
    private static final String ACTIVATION_STATE ="ActivationState";
    private static final String ACTIVATION_NUMBER = "ActicationNumber";
    private static final String ACTIVATION_COUNTRY_CODE = "ActivationCountry";
    /**
     * Holds -1 until getNewOwnerDisconnectTimeLeft first runs, and then the time passed to that
     * first call.
     */
    private static final String NEW_OWNER_COUNTDOWN_START =  "NewOwnerCountdown";
    private static final String STOLEN_PHONE =  "StolenPhone";
    private static final String ASYNC_KEY_EXCHANGE_DONE = "AsyncKeyExchangeDone";
    /**
     * 0 here means no subscription has started; isSubscriptionStarted and isSubscriptionExpired
     * both rely on that value.
     */
    private static final String SUBSCRIPTION_EXPIRY_TIME = "SubscriptionExpiryTime";
    private static final String SUBSCRIPTION_START_TIME = "SubscriptionStartTime";
    private static final String SUBSCRIPTION_TRIAL_AT_EXPIRY = "SubscriptionTrialAtExpiry";
    private static final String SHOW_WARNING_FREE= "ShowWarningFree";
    private static final String SHOW_WARNING_INACTIVITY_LOCK = "ShowWarningInactivityLock";    
    private static final String SHOW_WARNING_GPS= "ShowWarningGps";
    private static final String SHOW_WARNING_TRIAL= "ShowWarningTrial";
    private static final String SHOW_WHATS_NEW = "ShowWhatsNew";
    private static final String SHOW_UPA_PROMPT = "ShowUPAPrompt";
    private static final String SHOW_WARNING_UPA = "ShowWarningUpa";
    private static final String SHOW_WARNING_AUTOBACKUP = "ShowWarningAutobackup";
    private static final String SHOW_WARNING_DEVICE_ADMIN = "ShowWarningDeviceAdmin";
    private static final String SHOW_WARNING_REGISTER_C2DM = "ShowWarningRegisterC2DM";
    private static final String SHOW_WARNING_UPDATED_APP = "ShowWarningUpdatedApp";

    private static final String WELCOME_SCREEN_STATE = "WelcomeScreenState";

    /**
     * Once-only markers: each is set when its reminder fires, so the reminder methods return true
     * a single time until resetReminders clears them at the next startSubscription.
     */
    private static final String PAYMENT_NOTIFICATION_EXPIRY1 = "PaymentNotificationExpiry1";
    private static final String PAYMENT_NOTIFICATION_EXPIRY2 = "PaymentNotificationExpiry2";
    private static final String PAYMENT_NOTIFICATION_TRIAL = "PaymentNotificationTrial";
    private static final String FORCE_SUB_KEY = "EnteredValidSubKeyOnce"; 
    private static final String SMS_LAST_BACKUP_DATE = "LastSMSBackupDate";
    private static final String CONTACT_LAST_BACKUP_DATE = "LastContactBackupDate";
    private static final String CALL_LOG_LAST_BACKUP_DATE = "LastCallLogBackupDate";
    private static final String CLU_UPDATE_URL = "CLUUpdatedURL";
    private static final String IS_TABLET = "IsTablet";
    private static final String IS_EMAIL_USERNAME = "IsEmailUsername";
	private static final String C2DM_TOKEN = "C2dmToken";
    private static final String NORMAL_IMSI_USED = "NormalIMSIUsed";

    /**
     * Polling state is only stored and returned here; the code that interprets these values is
     * elsewhere.
     */
    private static final String POLLING_PENDING = "PollingPending";
    private static final String POLLING_FAIL_COUNTER ="PollingFailCounter";
    private static final String POLLING_NEXT_POLLING ="PollingNextPolling";

	private static final String CLU_NEXT_CHECK_TIME = "CLUNextCheckTime";
    private static final String CLU_IS_UPDATED_FLAG = "CLUUpdatedFlag";

    private static final String ACCOUNT_CREDENTIAL_FLAGS = "AccountCredentialFlags";
    private static final String ISP_USER_EMAIL_HASH = "ISPUserEmailHash";
    private static final String ACTIVATION_CODE = "ActivationCode";
    private static final String PREVIOUS_ACTIVATION_STATE = "PreviousActivationState";
    private static final String SIM_PRESENT = "SIMPresent";
    private static final String MCC = "MCC";
    private static final String ACTIVATION_MCC = "ActivationMCC";
    private static final String UNSAFE_SIM_INSERTED_TIME = "UnsafeSimInsertedTime";
    private static final String LATEST_CONTACT_ID = "LatestContactID";
    private static final String ACENTER_NOTIFICATION_SHOW_TIME = "ACenterNotificationShowTime";
    private static final String C2DM_EMAIL = "C2dmEmail";
    private static final String MIGRATION_REQUIRED = "MigrationRequired";
    private static final String HAS_ACCOUNT = "HasAccount";
    private static final String HAS_SERVICE_ACCOUNT = "HasServiceAccount";
    private static final String IS_DUMMY_ACCOUNT = "IsDummyAccount";
    private static final String HAS_ANOTHER_ACCOUNT = "HasAnotherAccount";
    private static final String ACCOUNT_EMAIL = "AccountEmail";
    private static final String PHONE_EMAIL = "PhoneEmail";

    // private variables
    private static PolicyManager mInstance = null;
    /**
     * Each database method opens this adapter, uses it and closes it again, all inside a block
     * synchronized on DBAdapter.syncObject.
     */
    DBAdapter db = null;

    // strEncKey is the encryption key derived from the device IMEI
    private String strEncKey = null;
    
    // Application context
    Context mContext = null;

    // Variables to store time values for SNTP
    private long mOldSystemTime = 0;
    /**
     * In-memory only, like mOldSystemTime, so both are lost when the singleton is rebuilt and the
     * next non-network-time call queries an SNTP server again.
     */
    private long mLastSNTPTime = 0;
    /**
     * Fifteen minutes, 1000 * 60 * 15 = 900,000 ms: within this window after a successful SNTP
     * request, the cached result is returned instead of a new query.
     */
    private long mAllowDiff = 1000 * 60 * 15;

    /**
     * A Private Constructor to make it singleton private
     */
    private PolicyManager()
    {
    }

    /**
     * Get the Instance of the Policy Manager
     * @param context Android context
     * @return instance of the Policy Manager
     */
    public static synchronized PolicyManager getInstance(Context context)
    {
        // The method is synchronized, so two threads cannot both find null and build two
        // instances. setInstanceToNull and getInstanceOnly do not take this lock.
        if(mInstance == null)
        {
            // The order matters: generateKey must run before init, because init's setters encrypt
            // with strEncKey and would otherwise write plaintext values.
            mInstance = new PolicyManager();
            // Keeps the application context, whose lifetime matches the process, rather than the
            // caller's context; the DBAdapter below still receives the caller's context.
            mInstance.mContext = context.getApplicationContext();
            mInstance.generateKey();
            mInstance.db = new DBAdapter(context);
            mInstance.init();
        }
        else
        {
            // An empty key is retried on every later call. init reruns only once a key is
            // obtained, so its encryptAll pass and PT_IMEI write happen with encryption active.
            if(mInstance.strEncKey == null 
                    || mInstance.strEncKey.length() == 0)
            {
                mInstance.generateKey();
                if(mInstance.strEncKey != null 
                        && mInstance.strEncKey.length() > 0) 
                {
                    mInstance.init();
                }
            }
            // Reached only if mContext was cleared; here the caller's context is stored as given,
            // not its application context.
            if(mInstance.mContext == null)
            {
                mInstance.mContext = context;
            }
        }

        return mInstance;
    }

    /**
     * This functions sets the instance to null
     */
    public static void setInstanceToNull()
    {
        // Drops only the reference; stored data stays. The next getInstance regenerates the key,
        // reruns init and starts with an empty SNTP cache.
        mInstance = null;
    }

    /**
     * Get the instance only
     * @param context 
     * @return instance of policy manager
     */
    public static PolicyManager getInstanceOnly(Context context)
    {
        // Never creates the instance, so this returns null if getInstance has not run since
        // process start or since setInstanceToNull.
        if(mInstance != null &&  mInstance.mContext == null)
        {
            mInstance.mContext = context;
        }
        return mInstance;
    }

    /**
     * Get the key for the encryption
     * @return the encryption key
     */
    public String getKey()
    {
        // May be null or empty if key generation failed. In that state the policy methods read and
        // write values unencrypted.
        return strEncKey;
    }

    /**
     * Generate the encryption key
     */
    public void generateKey()
    {
        // Passes the seed string, the context and this instance to PhoneUtils. The returned string
        // becomes the AES key for the encrypted preferences and the buddy fields.
        strEncKey = PhoneUtils.getKeyUsingIMEI("KEY_SEED_PLACEHOLDER", mContext, this);
    }

    /**
     * Initialize the default values for the application
     */
    private void init()
    {
        // Only presence is tested on this handle. The setters reopen the same named file and
        // commit, so each contains() check below sees the earlier writes.
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);

        // Read up front, but written to PT_IMEI only in the second branch below.
        String strIMEI = PhoneUtils.getDeviceId(mContext);

        //see if we need to perform one-time or upgrade specific operation. skip this for non-encrypted builds
        if((!settings.contains(PT_IMEI)) && settings.contains(IMEI) && (strEncKey != null && strEncKey.length() > 0))
        {
            // Preferences from a setup without encryption hold IMEI but not PT_IMEI. encryptAll
            // first rewrites every stored value and the database through the encrypting setters,
            // and only then are any defaults added.
            encryptAll();
        }

        //see if we need to set a new value for IMEI
        if(strEncKey != null && strEncKey.length() > 0 && !settings.contains(PT_IMEI))
        {
            // Writing PT_IMEI marks the store as converted, so the encryptAll branch above cannot
            // run again for this data.
            setIMEI(strIMEI);
        }

        //set the rest of the preferences to default. it will create the settings file and set default values in it
        if(!settings.contains(AUTO_LOCK_ON_SIM_CHANGE))
        {
            // Each missing key gets its default written once. Existing values are kept even if
            // they would fail to decrypt, because only presence is tested.
            setBooleanPolicy(AUTO_LOCK_ON_SIM_CHANGE, true);
        }

        if(!settings.contains(ALARM_ON_LOCK))
        {
            setBooleanPolicy(ALARM_ON_LOCK, false);
        }

        if(!settings.contains(LOCATION_ON_LOCK))
        {
            setBooleanPolicy(LOCATION_ON_LOCK, true);
        }

        if(!settings.contains(AIRPLANE_LOCK))
        {
            setBooleanPolicy(AIRPLANE_LOCK, false);
        }

        if(!settings.contains(ACTIVATED))
        {
            setBooleanPolicy(ACTIVATED, false);
        }

        if(!settings.contains(LOCK_ON_RESTART))
        {
            setBooleanPolicy(LOCK_ON_RESTART, false);
        }

        if(!settings.contains(LOCAL_LOCK))
        {
            setBooleanPolicy(LOCAL_LOCK, false);
        }

        if(!settings.contains(USER_PIN))
        {
            setStringPolicy(USER_PIN, "");
        }

        if(!settings.contains(TEMP_PIN))
        {
            setStringPolicy(TEMP_PIN, "");
        }

        if(!settings.contains(MASTER_PIN))
        {
            setStringPolicy(MASTER_PIN, "");
        }

        if(!settings.contains(USER_EMAIL))
        {
            setStringPolicy(USER_EMAIL, "");    
        }

        if(!settings.contains(CURRENT_SIM))
        {
            setStringPolicy(CURRENT_SIM, "");   
        }

        if(!settings.contains(USER_EMAIL_ERR))
        {
            setStringPolicy(USER_EMAIL_ERR, UserUpdateCommand.UserUpdateError.None.toString());    
        }

        if(!settings.contains(OWNER_NAME))
        {
            setStringPolicy(OWNER_NAME, "");    
        }

        if(!settings.contains(TEMP_PIN_VALID_TILL))
        {
            setLongPolicy(TEMP_PIN_VALID_TILL, 0);  
        }

        if(!settings.contains(CLIENT_SEQ_NUM))
        {
            setLongPolicy(CLIENT_SEQ_NUM, 0);   
        }

        if(!settings.contains(SERVER_SEQ_NUM))
        {
            setLongPolicy(SERVER_SEQ_NUM, 0);   
        }

        if(!settings.contains(ACTIVATION_NUMBER))
        {
            setStringPolicy(ACTIVATION_NUMBER, ""); 
        }

        if(!settings.contains(ACTIVATION_COUNTRY_CODE))
        {
            setStringPolicy(ACTIVATION_COUNTRY_CODE, "");   
        }

        if(!settings.contains(DEFAULT_LOCK_MSG))
        {
            // The default lock message comes from string resources, so it is in whatever locale is
            // active when the key is first created.
            setStringPolicy(DEFAULT_LOCK_MSG, mContext.getResources().getString(R.string.ws_def_lock_msg));    
        }

        if(!settings.contains(LOCATION_CMD_STORED))
        {
            setStringPolicy(LOCATION_CMD_STORED, ""); 
        }

        if(!settings.contains(LOCK_CMD_STORED))
        {
            setStringPolicy(LOCK_CMD_STORED, ""); 
        }

        if(!settings.contains(VERSION_CODE))
        {
            setStringPolicy(VERSION_CODE, "");  
        }

        if(!settings.contains(IMEI))
        {
            // Stored under IMEI through the encrypting setter, unlike PT_IMEI, which keeps the
            // plain value.
            setStringPolicy(IMEI, PhoneUtils.getDeviceId(mContext));    
        }

        if(!settings.contains(LOCATION_COUNTER))
        {
            setLongPolicy(LOCATION_COUNTER, 0); 
        }

        if(!settings.contains(ACTIVATION_STATE))
        {
            // New installs start in activation state 1; getActivationState moves an activated
            // client to 4.
            setLongPolicy(ACTIVATION_STATE, 1); 
        }

        if(!settings.contains(NEW_OWNER_COUNTDOWN_START))
        {
            setLongPolicy(NEW_OWNER_COUNTDOWN_START, -1);   
        }

        if(!settings.contains(STOLEN_PHONE))
        {
            setBooleanPolicy(STOLEN_PHONE, false);  
        }

        if(!settings.contains(SUBSCRIPTION_EXPIRY_TIME))
        {
            setLongPolicy(SUBSCRIPTION_EXPIRY_TIME, 0); 
        }

        if(!settings.contains(ASYNC_KEY_EXCHANGE_DONE))
        {
            setBooleanPolicy(ASYNC_KEY_EXCHANGE_DONE, false);   
        }

        if(!settings.contains(STORED_SMS))
        {
            setStringPolicy(STORED_SMS, "");    
        }

        if(!settings.contains(SHOW_WHATS_NEW))
        {
            setBooleanPolicy(SHOW_WHATS_NEW, false);    
        }

        if(!settings.contains(SHOW_UPA_PROMPT))
        {
            setBooleanPolicy(SHOW_UPA_PROMPT, true);    
        }

        if(!settings.contains(AUTO_BACKUP_LAST_TIME))
        {
            setLongPolicy(AUTO_BACKUP_LAST_TIME, 0);    
        }

        if(!settings.contains(WELCOME_SCREEN_STATE))
        {
            // 1 means the welcome screen is showing, because isShowingWelcomeScreen tests for any
            // non-zero value.
            setLongPolicy(WELCOME_SCREEN_STATE, 1);    
        }

        if(!settings.contains(SHOW_WARNING_GPS))
        {
            setBooleanPolicy(SHOW_WARNING_GPS, true);    
        }

        if(!settings.contains(SHOW_WARNING_INACTIVITY_LOCK))
        {
            setBooleanPolicy(SHOW_WARNING_INACTIVITY_LOCK, true);    
        }
        
        if(!settings.contains(SHOW_WARNING_TRIAL))
        {
            setBooleanPolicy(SHOW_WARNING_TRIAL, true);    
        }

        if(!settings.contains(SHOW_WARNING_FREE))
        {
            setBooleanPolicy(SHOW_WARNING_FREE, true);    
        }
        if(!settings.contains(SHOW_WARNING_UPA))
        {
            setBooleanPolicy(SHOW_WARNING_UPA, true);    
        }

        if(!settings.contains(SHOW_WARNING_AUTOBACKUP))
        {
            setBooleanPolicy(SHOW_WARNING_AUTOBACKUP, true);    
        }

        if(!settings.contains(SHOW_WARNING_DEVICE_ADMIN))
        {
            setBooleanPolicy(SHOW_WARNING_DEVICE_ADMIN, true);    
        }

        if(!settings.contains(SHOW_WARNING_REGISTER_C2DM))
        {
            setBooleanPolicy(SHOW_WARNING_REGISTER_C2DM, true);    
        }

        if(!settings.contains(SHOW_WARNING_UPDATED_APP))
        {
            setBooleanPolicy(SHOW_WARNING_UPDATED_APP, true);    
        }

        if(!settings.contains(CLU_IS_UPDATED_FLAG))
        {
            // Default true, matching the default that isAppUpdated uses when the key is missing.
            setBooleanPolicy(CLU_IS_UPDATED_FLAG, true);    
        }

        if(!settings.contains(CLU_UPDATE_URL))
        {
            setStringPolicy(CLU_UPDATE_URL, "");    
        }

        if(!settings.contains(SET_SCREEN_UNLOCK_PASSWORD))
        {
            setBooleanPolicy(SET_SCREEN_UNLOCK_PASSWORD, false);    
        }

        if(!settings.contains(FORCE_SUB_KEY))
        {
            setBooleanPolicy(FORCE_SUB_KEY, false); 
        }        


        if(!settings.contains(SMS_LAST_BACKUP_DATE))
        {
            setLongPolicy(SMS_LAST_BACKUP_DATE, 0); 
        }

        if(!settings.contains(CONTACT_LAST_BACKUP_DATE))
        {
            setLongPolicy(CONTACT_LAST_BACKUP_DATE, 0); 
        }

        if(!settings.contains(CALL_LOG_LAST_BACKUP_DATE))
        {
            setLongPolicy(CALL_LOG_LAST_BACKUP_DATE, 0);    
        }

        if(!settings.contains(IS_TABLET))
        {
            setBooleanPolicy(IS_TABLET, false); 
        }

        if(!settings.contains(IS_EMAIL_USERNAME))
        {
            setBooleanPolicy(IS_EMAIL_USERNAME, false); 
        }

        if(!settings.contains(C2DM_TOKEN))
        {
            setStringPolicy(C2DM_TOKEN, ""); 
        }

        if(!settings.contains(POLLING_PENDING))
        {
            setBooleanPolicy(POLLING_PENDING, false); 
        }

        if(!settings.contains(POLLING_FAIL_COUNTER))
        {
            setLongPolicy(POLLING_FAIL_COUNTER, 0); 
        }

        if(!settings.contains(POLLING_NEXT_POLLING))
        {
            setLongPolicy(POLLING_NEXT_POLLING, 0); 
        }
    }

    /**
     * Resets the policies for the application
     */
    public void resetPolicies()
    {
        // Writes init's defaults unconditionally. The C2DM-register and updated-app warnings, the
        // CLU flag and URL, tablet, email-username and C2DM token keys, which init seeds, are left
        // as they are.
        setBooleanPolicy(AUTO_LOCK_ON_SIM_CHANGE, true);
        setBooleanPolicy(ALARM_ON_LOCK, false);
        setBooleanPolicy(LOCATION_ON_LOCK, true);
        setBooleanPolicy(AIRPLANE_LOCK, false);
        setBooleanPolicy(ACTIVATED, false);
        setBooleanPolicy(LOCK_ON_RESTART, false);
        setBooleanPolicy(LOCAL_LOCK, false);
        setStringPolicy(USER_PIN, "");
        setStringPolicy(TEMP_PIN, "");
        setStringPolicy(MASTER_PIN, "");
        setStringPolicy(USER_EMAIL, "");    
        setStringPolicy(CURRENT_SIM, "");
        setStringPolicy(USER_EMAIL_ERR, UserUpdateCommand.UserUpdateError.None.toString());    
        setStringPolicy(OWNER_NAME, ""); 
        setLongPolicy(TEMP_PIN_VALID_TILL, 0);
        setLongPolicy(CLIENT_SEQ_NUM, 0);
        setLongPolicy(SERVER_SEQ_NUM, 0);
        setStringPolicy(ACTIVATION_NUMBER, "");
        setStringPolicy(ACTIVATION_COUNTRY_CODE, "");

        setStringPolicy(DEFAULT_LOCK_MSG, mContext.getResources().getString(R.string.ws_def_lock_msg));  
        setStringPolicy(LOCATION_CMD_STORED, "");
        setStringPolicy(LOCK_CMD_STORED, ""); 
        setStringPolicy(VERSION_CODE, "");
        // The device id is read again, so a reset picks up the current value rather than the one
        // from first install.
        setStringPolicy(IMEI, PhoneUtils.getDeviceId(mContext));  
        setLongPolicy(LOCATION_COUNTER, 0);
        setLongPolicy(ACTIVATION_STATE, 1);
        setLongPolicy(NEW_OWNER_COUNTDOWN_START, -1);
        setBooleanPolicy(STOLEN_PHONE, false); 
        setLongPolicy(SUBSCRIPTION_EXPIRY_TIME, 0);

        setBooleanPolicy(ASYNC_KEY_EXCHANGE_DONE, false); 
        setStringPolicy(STORED_SMS, "");
        setBooleanPolicy(SHOW_WHATS_NEW, false); 
        setBooleanPolicy(SHOW_UPA_PROMPT, true); 
        setLongPolicy(AUTO_BACKUP_LAST_TIME, 0); 
        setLongPolicy(WELCOME_SCREEN_STATE, 1);

        setBooleanPolicy(SHOW_WARNING_GPS, true);
        setBooleanPolicy(SHOW_WARNING_INACTIVITY_LOCK, true);
        setBooleanPolicy(SHOW_WARNING_TRIAL, true);
        setBooleanPolicy(SHOW_WARNING_FREE, true);
        setBooleanPolicy(SHOW_WARNING_UPA, true);
        setBooleanPolicy(SHOW_WARNING_AUTOBACKUP, true);
        setBooleanPolicy(SHOW_WARNING_DEVICE_ADMIN, true);

        setBooleanPolicy(SET_SCREEN_UNLOCK_PASSWORD, false); 
        setBooleanPolicy(FORCE_SUB_KEY, false); 

        setLongPolicy(SMS_LAST_BACKUP_DATE, 0);  
        setLongPolicy(CONTACT_LAST_BACKUP_DATE, 0);  
        setLongPolicy(CALL_LOG_LAST_BACKUP_DATE, 0);  

        setBooleanPolicy(POLLING_PENDING, false); 
        setLongPolicy(POLLING_FAIL_COUNTER, 0);
        setLongPolicy(POLLING_NEXT_POLLING, 0);
        //Reset auto backup preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The auto-backup options are resource-keyed entries in the default SharedPreferences, so
        // they are reset through a separate editor; commit writes them synchronously before the
        // database is cleared.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        
        editor.putBoolean(mContext.getString(R.string.ws_pref_auto_backup_enabled_key), false);
        editor.putBoolean(mContext.getString(R.string.ws_pref_auto_backup_call_logs_key), true);
        editor.putBoolean(mContext.getString(R.string.ws_pref_auto_backup_sms_key), true);
        editor.putBoolean(mContext.getString(R.string.ws_pref_auto_backup_contacts_key), true);
        editor.putBoolean(mContext.getString(R.string.ws_pref_auto_backup_notification_key),true);
        editor.putString(mContext.getString(R.string.ws_pref_auto_backup_time_key), "00:00");    
        editor.commit();
        // The database tables are cleared under the shared lock, so other callers that lock
        // DBAdapter.syncObject wait until the reset is done.
        synchronized (DBAdapter.syncObject)
        {
            db.open();
            db.resetDatabases();
            db.close();
        }
    }

    /**
     * Returns whether subscription expired
     * @return true if subscription expired else false
     */
    public boolean isSubscriptionExpired()
    {
        // Combines the license type, the stored expiry and the current time. The current time may
        // come from SNTP, so this can block on the network.
        boolean bRet = false;

        ConfigManager configMngr = ConfigManager.getInstance(mContext);
        // License types 2 and 4 never expire here, whatever expiry time is stored.
        long lClientLicenseType = configMngr.getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE);

        // For license types 4 and 2, no need to check anything
        if(lClientLicenseType == 4 || lClientLicenseType == 2)
            return false;

        // Can wait up to the 20-second SNTP timeout when automatic network time is off.
        long lCurTime = getCurrentTimeFromServer();
        long lSubExpiry = getLongPolicy(SUBSCRIPTION_EXPIRY_TIME, 0);
        DebugUtils.DebugLog(TAG, "Current time is "+lCurTime 
                + " and the subscription expires on "+lSubExpiry);

        // An expiry of 0 means no subscription has started, so the result is false. Otherwise the
        // test is >=: with expiry 1,000,000 and current time 1,000,000 the subscription counts as
        // expired.
        if(lSubExpiry == 0)
            bRet = false;
        else
            bRet = (lCurTime >= lSubExpiry);

        return bRet;
    }

    /**
     * Returns whether the subscription is started
     * @return true if subscription is started else false
     */
    public boolean isSubscriptionStarted()
    {
        long lSubExpiry = getLongPolicy(SUBSCRIPTION_EXPIRY_TIME, 0);

        // True as soon as startSubscription or endSubSubscriptionIn has stored any non-zero
        // expiry.
        return (lSubExpiry != 0) ;
    }

    /**
     * Sets the end of subscription after lEndIn
     * @param lCurTime the time in reference from which to end the subscription
     * @param lEndIn The milliseconds from lCurTime after which to end the subscription
     */
    public void endSubSubscriptionIn(long lCurTime, long lEndIn)
    {
        // The new expiry is absolute, lCurTime plus lEndIn. For example, 5,000,000 plus 60,000
        // stores 5,060,000. The start time and reminder flags are not touched.
        setLongPolicy(SUBSCRIPTION_EXPIRY_TIME, lCurTime+lEndIn);
        {
            // Check the config files if it needs to be started
            ConfigManager configMngr = ConfigManager.getInstance(mContext);

            // Free and paid-unlimited configurations get no periodic check, and this method sets
            // no alarm for them.
            if(!configMngr.isFree() && !configMngr.isPaidUnlimited())
            {
                // If its not free, then start a timer
                {
                    Intent intent = QuaveVexIntents.CHECK_SUBSCRIPTION.getIntentObj().setClass(mContext, CommandService.class);
                    // Request code 0 with the same CHECK_SUBSCRIPTION intent as startSubscription
                    // yields the same PendingIntent, so each method's alarm replaces the other's
                    // instead of adding a second one.
                    PendingIntent pendingIntent = PendingIntent.getService(mContext, 0,intent , PendingIntent.FLAG_UPDATE_CURRENT);
                    // The first check fires 5 seconds from now on the elapsed-realtime clock,
                    // which ignores wall-clock changes and does not wake the device. After that it
                    // repeats every SUB_CHECKING_INTERVAL ms, with inexact timing.
                    AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                    // Set the alarm here.
                    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+ 5 * 1000, 
                            configMngr.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL), pendingIntent);
                }
            }
        }
    }

    /**
     * Starts subscription from the current time provided
     * @param lCurTime The current time from which to start the subscription
     */
    public void startSubscription(long lCurTime)
    {

        // Subscription period in milliseconds from the configured hours
        long lMilies = (1000L * 60 * 60 * ConfigManager.getInstance(mContext).getIntegerConfig(
                ConfigManager.Configuration.SUBSCRIPTION_EXPIRY_HRS));
        // Remove 10 seconds from this
        lMilies = lMilies - (10 * 1000);

        // 1000L forces long arithmetic. 720 configured hours give 2,592,000,000 ms, past the int
        // limit, and minus 10,000 that is 2,591,990,000. A zero-hour config gives -10,000, which
        // is clamped to 0 so expiry equals the start time.
        if(lMilies < 0)
            lMilies = 0;

        // Expiry and start are stored together; subscriptionUsedTime measures from the start and
        // subscriptionRemainingTime counts toward the expiry.
        setLongPolicy(SUBSCRIPTION_EXPIRY_TIME, lCurTime + lMilies);
        setLongPolicy(SUBSCRIPTION_START_TIME, lCurTime);
        // Clearing the reminder flags lets the new period show its 3-day, 1-day and trial
        // reminders again.
        resetReminders();
        // Write the subscription file
        ConfigManager configMngr = ConfigManager.getInstance(mContext);
        // The subscription file gets the same license type and expiry that were just stored in
        // preferences.
        VSMUtils.createSubscriptionFile(mContext, 
                configMngr.getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE), lCurTime + lMilies);

        // For a free config the stored trial flag keeps its earlier value;
        // wasSubscriptionTrialAtExpiry returns true if it was never written.
        if(!configMngr.isFree())
        {
            if(configMngr.isTrial())
            {
                setSubscriptionTrialAtExpiry(true);
            }
            else
            {
                setSubscriptionTrialAtExpiry(false);
            }
        }

        // Check the config files if it needs to be started
        if(!configMngr.isFree() && !configMngr.isPaidUnlimited())
        {
            // If its not free, then start a timer
            {
                Intent intent = QuaveVexIntents.CHECK_SUBSCRIPTION.getIntentObj().setClass(mContext, CommandService.class);
                PendingIntent pendingIntent = PendingIntent.getService(mContext, 0,intent , PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                // Set the alarm here.
                long lInterval =configMngr.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL);
                // Unlike endSubSubscriptionIn, the first check here comes a full interval after
                // now instead of after 5 seconds.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 
                        SystemClock.elapsedRealtime() + lInterval , lInterval, pendingIntent);
            }
        }
    }

    /**
     * Get the remaining time of the subscription
     * @param bGetTimeFromSNTPServer Whether to get time from network server or use system time
     * @return the remaining time of the subscription
     */
    public long subscriptionRemainingTime(boolean bGetTimeFromSNTPServer)
    {
        // Uses System.currentTimeMillis unless the caller asks for SNTP time. The result is
        // negative once expiry has passed. With no subscription the expiry reads as 0, so the
        // result is minus the current time.
        long lCurTime = System.currentTimeMillis();
        if(bGetTimeFromSNTPServer)
            lCurTime = getCurrentTimeFromServer();

        long lSubExpiry = getLongPolicy(SUBSCRIPTION_EXPIRY_TIME, 0);

        return lSubExpiry - lCurTime;
    }  

    /**
     * Get the used time of the subscription
     * @param bGetTimeFromSNTPServer Whether to get time from network server or use system time
     * @return the used time of the subscription
     */
    public long subscriptionUsedTime(boolean bGetTimeFromSNTPServer)
    {
        long lCurTime = System.currentTimeMillis();
        if(bGetTimeFromSNTPServer)
            lCurTime = getCurrentTimeFromServer();
        // Returns 0 when no start time was stored, so getSubscriptionDaysUsed reports 0 days
        // before any subscription.
        long lSubStart = getLongPolicy(SUBSCRIPTION_START_TIME, 0);
        if(lSubStart == 0)
            return 0;
        else		
            return lCurTime - lSubStart;
    }  

    /**
     * Get the start time of the subscription
     * @return the start time of the subscription
     */
    public long getSubscriptionStartTime()
    {
        return getLongPolicy(SUBSCRIPTION_START_TIME, 0);
    }

    /**
     * Returns the system clock when automatic network time is on. Otherwise it returns a cached or
     * freshly requested SNTP time, and falls back to the system clock when the request fails.
     */
    public long getCurrentTimeFromServer()
    {
        // assume system clock is right
        long lCurrentTime = System.currentTimeMillis();

        // but if the network provided time is not used, we ask an SNTP server
        boolean bNetworkTimeUsed = false;
        {
            try {
                // Check whether automatic network time is enabled
                if (Settings.System.getInt(mContext.getContentResolver(), 
                        Settings.System.AUTO_TIME) == 1) {
                    // An AUTO_TIME setting of 1 means the system clock is already network-synced
                    // and is trusted as is.
                    bNetworkTimeUsed = true;
                } else {
                    bNetworkTimeUsed = false;
                }
            } catch (Settings.SettingNotFoundException e) {
                // If the setting cannot be read, bNetworkTimeUsed stays false, so the SNTP path
                // below is taken.
                e.printStackTrace();
            }

            // We only use the last saved SNTP time if the system clock
            // is equal or less than the accepted value prescribed
            if(bNetworkTimeUsed == false)
            {
                // This window uses the system clock. A call within 900,000 ms after the last
                // successful request returns mLastSNTPTime unchanged instead of querying again. A
                // system clock moved back before that request also lands here.
                if(lCurrentTime < mOldSystemTime + mAllowDiff)
                {
                    lCurrentTime = mLastSNTPTime;
                }
                else
                {
                    // If requestTime fails, no cache field changes and lCurrentTime keeps the
                    // system time it was initialised with.
                    SntpClient client = new SntpClient();
                    // Create a random number to see which server to call
                    Random rnd = new Random(System.currentTimeMillis());

                    // rnd.nextInt(3) gives 0, 1 or 2 as the host prefix, so requests are spread
                    // over three pool hosts.
                    String SNTPServer = "" + rnd.nextInt(3) + ".pool.ntp.org";

                    // Wait for 20 secs only
                    if (client.requestTime(mContext, SNTPServer, 20000)) {

                        // Records the system time of this success, which starts the 15-minute
                        // reuse window above.
                        mOldSystemTime = lCurrentTime;
                        // Moves the NTP reading forward by the elapsed-realtime ticks since its
                        // reference point. For example, NTP 1,000,000 with reference 50,000 and
                        // elapsed realtime 53,000 gives 1,003,000.
                        lCurrentTime = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
                        // Record the last time, as we use this if we have a problem getting
                        // the SNTP value next time
                        mLastSNTPTime = lCurrentTime;
                    }
                }
            }
        }
        return lCurrentTime;
    }

    /**
     * Gets the number of days subscription used based on the client time
     * @return The number of days subscription used based on the client time
     */
    public int getSubscriptionDaysUsed()
    {
        // Counts whole days, truncating. 36 hours of use is 129,600,000 ms, and divided by
        // 86,400,000 that is 1 day; under 24 hours gives 0.
        int nClientSubDays = 0;
        long lClientSubMiliSec = subscriptionUsedTime(true);
        if(lClientSubMiliSec > 0) 
            nClientSubDays = (int)(lClientSubMiliSec/(1000 * 60 * 60 * 24));
        return nClientSubDays;
    }

    /**
     * Gets the number of days subscription left based on the client time
     * @return The number of days subscription left based on the client time
     */
    public int getSubscriptionDaysLeft()
    {
        int nClientSubDays = 0;
        long lClientSubMiliSec = subscriptionRemainingTime(true);
        if(lClientSubMiliSec > 0) 
            nClientSubDays = (int)(lClientSubMiliSec/(1000 * 60 * 60 * 24)) + 1;
        return nClientSubDays;

    }

    /**
     * Clears all three once-only reminder markers; startSubscription calls it so a new period can
     * remind again.
     */
    public void resetReminders()
    {
        setBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY1, false);
        setBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY2, false);
        setBooleanPolicy(PAYMENT_NOTIFICATION_TRIAL, false);
    }

    /**
     * Returns whether we need to show the subscription expiry reminder
     * @return true if we need to show the subscription expiry reminder else false
     */
    public boolean showSubscriptionExpiryReminder()
    {
        boolean bRet = false;

        // Free and paid-unlimited configurations never get expiry reminders.
        ConfigManager configMngr = ConfigManager.getInstance(mContext);

        // If free or unlimited, no need to check anything
        if(configMngr.isFree() || configMngr.isPaidUnlimited())
            return false;

        // Uses SNTP-based time through getSubscriptionDaysLeft, so this call may block on the
        // network.
        int remainingDays = getSubscriptionDaysLeft();
        DebugUtils.DebugLog(TAG,"Sub days left = "+remainingDays);
        // If remaining days are 1 and we have not notified, then show
        if(remainingDays == 1 && !getBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY1, false))
        {
            // The flag is set in the same call that returns true, so a caller that receives true
            // is the only one that will get it for this period.
            bRet = true;
            setBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY1, true);
        }
        // Else if the remaining days are 3 and we have not notified, show
        else if(remainingDays == 3 && !getBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY2, false))
        {
            bRet = true;
            setBooleanPolicy(PAYMENT_NOTIFICATION_EXPIRY2, true);
        }

        return bRet;
    }

    /**
     * Returns whether we need to show the trial expiry reminder
     * @return true if we need to show the trial expiry reminder else false
     */
    public boolean showTrialReminder()
    {
        boolean bRet = false;
        ConfigManager configMngr = ConfigManager.getInstance(mContext);
        // If this is not trial, then don't show
        if(!configMngr.isTrial())
            return false;

        // If we have already notified, then its false
        if(getBooleanPolicy(PAYMENT_NOTIFICATION_TRIAL, false))
            return false;

        // Despite the variable name, this holds days used. With truncation, the value is 1 only
        // between 24 and 48 hours after the start.
        int remainingDays = getSubscriptionDaysUsed();
        DebugUtils.DebugLog(TAG,"Trial days used = "+remainingDays);
        // Show only when one day of the trial has been used
        if(remainingDays == 1)
        {
            bRet = true;
            setBooleanPolicy(PAYMENT_NOTIFICATION_TRIAL, true);
        }

        return bRet;
    }

    /**
     * Sets whether the current instance of subscription is trial
     * @param bVal true if the current instance of subscription is trial else false
     */
    public void setSubscriptionTrialAtExpiry(boolean bVal)
    {
        // startSubscription records whether the subscription just started was a trial, for later
        // checks.
        setBooleanPolicy(SUBSCRIPTION_TRIAL_AT_EXPIRY, bVal);
    }

    /**
     * Returns true if the current instance of subscription was trial 
     * @return true if the current instance of subscription was trial else false
     */
    public boolean wasSubscriptionTrialAtExpiry()
    {
        // Defaults to true when the key was never written.
        return getBooleanPolicy(SUBSCRIPTION_TRIAL_AT_EXPIRY, true);
    }

    /**
     * Returns true if whats new activity needs to be shown
     * @return true if whats new activity needs to be shown
     */
    public boolean showWhatsNew()
    {
        return getBooleanPolicy(SHOW_WHATS_NEW, false);
    }

    /**
     * Sets whether we need to show whats new activity
     * @param bPolicy true if we need to show whats new activity else false
     */
    public void setShowWhatsNew(boolean bPolicy)
    {
        setBooleanPolicy(SHOW_WHATS_NEW, bPolicy);
    }

    /**
     * Returns true if Asynchronous encryption key exchanged done
     * @return true if Asynchronous encryption key exchanged done
     */
    public boolean isAsyncKeyExchanged()
    {
        return getBooleanPolicy(ASYNC_KEY_EXCHANGE_DONE, false);
    }

    /**
     * Sets the state of async key exchange to done
     */
    public void asyncKeyExchangeDone()
    {
        setBooleanPolicy(ASYNC_KEY_EXCHANGE_DONE, true);
    }

    /**
     * Sets the phone stolen policy state
     * @param bStolen true if the phone is stolen else false
     */
    public void setPhoneStolen(boolean bStolen)
    {
        setBooleanPolicy(STOLEN_PHONE, bStolen);
    }

    /**
     * Returns whether the new owner is confirmed as stolen phone
     * @return true if the new owner is confirmed else false
     */
    public boolean isPhoneStolen()
    {
        return getBooleanPolicy(STOLEN_PHONE, false);
    }

    /**
     * Returns the time left after which the device will be self disconnected
     * @param lTime The current time
     * @return the time left in milliseconds, never below 0
     */
    public long getNewOwnerDisconnectTimeLeft(long lTime)
    {
        // A negative stored value means the countdown has not begun. The first call stores lTime
        // and counts from it, so that call returns the full two weeks.
        long lCountdownStart = getLongPolicy(NEW_OWNER_COUNTDOWN_START, -1);
        if(lCountdownStart < 0)
        {
            setLongPolicy(NEW_OWNER_COUNTDOWN_START, lTime);
            lCountdownStart = lTime;
        }
        // Two weeks
        long lMax = 1000* 60 * 60 * 24 * 14;
        // 1000*60*60*24*14 = 1,209,600,000 ms, which still fits in int. Three days after the
        // start, 1,209,600,000 - 259,200,000 = 950,400,000 ms remain; past two weeks the result is
        // clamped to 0.
        long lTimeLeft = lMax - (lTime - lCountdownStart);
        if(lTimeLeft < 0)
            lTimeLeft = 0;

        return lTimeLeft;
    }

    public int getActivationState()
    {
        // Activated clients must be in state 3 or 4. Any other stored state is replaced by 4 and
        // persisted as a side effect of this getter.
        int nPol = (int)getLongPolicy(ACTIVATION_STATE, 1);
        // An activated client must be in state 3 or 4
        if(isActivated() && (nPol != 3 
                && nPol != 4))
        {
            nPol = 4;
            setActivationState(nPol);
        }
        return nPol;
    }

    public void setActivationState(int nState)
    {
        setLongPolicy(ACTIVATION_STATE, nState);
    }

    public long getNextLocationCounter()
    {
        // Pre-increment: the first call returns 1, and each call persists the new value before
        // returning it.
        long lNew = getLongPolicy(LOCATION_COUNTER, 0) + 1 ;
        setLongPolicy(LOCATION_COUNTER, lNew);
        return lNew;
    }

    public void setIMEI(String strIMEI)
    {
        DebugUtils.DebugLog(TAG, "Setting IMEI "+strIMEI);
        // Stored without encryption under PT_IMEI, so getStoredIMEI can read it even when no key
        // is available.
        setStringPolicyWithoutEncrypt(PT_IMEI, strIMEI);
    }

    public String getStoredIMEI()
    {
        return getStringPolicyWithoutDecrypt(PT_IMEI, "");
    }

    public String getVersionCode()
    {
        return getStringPolicy(VERSION_CODE, "");
    }
    public void setVersionCode(String strVersionCode)
    {
        setStringPolicy(VERSION_CODE, strVersionCode);
    }

    /**
     * The stored location command is kept encrypted and comes back as "" once resetLocationCommand
     * has run.
     */
    public String getStoredLocationCommand()
    {
        String strRet = getStringPolicy(LOCATION_CMD_STORED, "");
        DebugUtils.DebugLog(TAG, "getStoredLocationCommand "+strRet);
        return strRet;
    }
    public void setStoredLocationCommand(String strCommand)
    {
        DebugUtils.DebugLog(TAG, "setStoredLocationCommand "+strCommand);
        setStringPolicy(LOCATION_CMD_STORED, strCommand);
    }

    public String getStoredLockCommand()
    {
        String strRet =  getStringPolicy(LOCK_CMD_STORED, "");
        DebugUtils.DebugLog(TAG, "LOCK_CMD_STORED "+strRet);
        return strRet;
    }
    public void setStoredLockCommand(String strCommand)
    {
        DebugUtils.DebugLog(TAG, "LOCK_CMD_STORED "+strCommand);
        setStringPolicy(LOCK_CMD_STORED, strCommand);
    }
    public void resetLocationCommand()
    {
        setStringPolicy(LOCATION_CMD_STORED, "");
    }

    public void setCurrentSIM(String strIMSI)
    {
        setStringPolicy(CURRENT_SIM, strIMSI);
    }
    public String getCurrentSIM()
    {
        return getStringPolicy(CURRENT_SIM, "");
    }

    public long getClientSeqNumber()
    {
        // Post-increment: the first call returns 0 and stores 1, so each call hands out the next
        // number.
        long lSeqNum = getLongPolicy(CLIENT_SEQ_NUM, 0);
        setLongPolicy(CLIENT_SEQ_NUM, lSeqNum+1);
        return lSeqNum;
    }

    public String getActivationPhoneNumber()
    {
        return getStringPolicy(ACTIVATION_NUMBER, "");
    }

    public void setActivationNumber(String number)
    {
        setStringPolicy(ACTIVATION_NUMBER, number);
    }

    public String getActivationCountryCode()
    {
        return getStringPolicy(ACTIVATION_COUNTRY_CODE, "");
    }

    public void setActivationCountryCode(String number)
    {
        setStringPolicy(ACTIVATION_COUNTRY_CODE, number);
    }

    public void setUserEmail(String strEmail)
    {
        setStringPolicy(USER_EMAIL, strEmail);
        // A new email also clears any earlier update error back to None.
        setUserEmailError(UserUpdateCommand.UserUpdateError.None);
    }

    public String getUserEmail()
    {
        return getStringPolicy(USER_EMAIL, "");
    }

    public void setUserEmailError(UserUpdateCommand.UserUpdateError error)
    {
        setStringPolicy(USER_EMAIL_ERR, error.toString());
    }

    public UserUpdateCommand.UserUpdateError getUserEmailError()
    {
        UserUpdateCommand.UserUpdateError err;
        try
        {
            // An empty, unknown or undecryptable stored name makes valueOf throw, and the catch
            // then returns None.
            err = UserUpdateCommand.UserUpdateError.valueOf(getStringPolicy(USER_EMAIL_ERR, ""));
        }
        catch(Exception e)
        {
            err = UserUpdateCommand.UserUpdateError.None;
        }
        return err;
    }

    public void setUserName(String name)
    {
        setStringPolicy(OWNER_NAME, name);
    }

    public String getUserName()
    {
        return getStringPolicy(OWNER_NAME, "");
    }

    public boolean isActivated()
    {
        return getBooleanPolicy(ACTIVATED, false);
    }

    public void setActivated(boolean isActivated)
    {
        setBooleanPolicy(ACTIVATED, isActivated);
    }

    public String getUserPIN()
    {
        return getStringPolicy(USER_PIN, "");
    }

    public void setUserPIN(String userPIN)
    {
        // Only the SHA1 hash is stored and sent, so getUserPIN returns the hash and callers must
        // hash input before comparing. The UPA message carries the "pin:" prefix.
        setStringPolicy(USER_PIN, EncryptionManager.SHA1(userPIN));
        UninstallerUtils.sendDatatToUPA(mContext, "pin:", EncryptionManager.SHA1(userPIN));
    }


    public void setMasterPIN(String strMasterPIN)
    {
        setStringPolicy(MASTER_PIN, EncryptionManager.SHA1(strMasterPIN));
        // Same scheme as the user PIN, but the hash is sent with the "spin:" prefix.
        UninstallerUtils.sendDatatToUPA(mContext, "spin:", EncryptionManager.SHA1(strMasterPIN));
    }

    public String getMasterPIN()
    {
        return getStringPolicy(MASTER_PIN, "");
    }

    public String getTempPIN()
    {
        return getStringPolicy(TEMP_PIN, "");
    }

    public long getTempPINValidTill()
    {
        return getLongPolicy(TEMP_PIN_VALID_TILL, 0);
    }

    public void setTempPIN(String tempPIN, long validTill)
    {
        // Only the temp PIN is hashed; the validity time is stored as given. Unlike the other PIN
        // setters, nothing is sent here.
        setStringPolicy(TEMP_PIN,EncryptionManager.SHA1( tempPIN));
        setLongPolicy(TEMP_PIN_VALID_TILL, validTill);
    }

    /**
     * Reading a missing key gives false, while init and resetPolicies store true.
     */
    public boolean getAutoLockOnSIMChangePolicy() {
        return getBooleanPolicy(AUTO_LOCK_ON_SIM_CHANGE, false);
    }

    public boolean getLocationOnLockPolicy() {
        return getBooleanPolicy(LOCATION_ON_LOCK, false);
    }

    public void setLocationOnLockPolicy(boolean policy) {
        setBooleanPolicy(LOCATION_ON_LOCK, policy);
    }

    public boolean getAirplaneLockPolicy() {
        return getBooleanPolicy(AIRPLANE_LOCK, false);
    }

    public void setAirplaneLockPolicy(boolean policy) {
        setBooleanPolicy(AIRPLANE_LOCK, policy);
    }

    public boolean isDeviceLocked()
    {
        return getBooleanPolicy(LOCK_ON_RESTART, false);
    }

    public boolean isLocalLock()
    {
        return getBooleanPolicy(LOCAL_LOCK, false);
    }

    /**
     * Both flags are written every time, so a caller cannot change one without restating the
     * other.
     */
    public void setDeviceLocked(boolean lockOnRestart, boolean localLock)
    {
        setBooleanPolicy(LOCK_ON_RESTART, lockOnRestart);
        setBooleanPolicy(LOCAL_LOCK, localLock);
    }

    public boolean getAlarmOnLockPolicy() {
        return getBooleanPolicy(ALARM_ON_LOCK, false);
    }

    public String getLockMessage()
    {
        // The resource message is only the fallback for a missing or undecryptable key; init
        // normally stores it at first run.
        String msg = getStringPolicy(DEFAULT_LOCK_MSG, mContext.getResources().getString(R.string.ws_def_lock_msg));  
        return msg;
    }
    public void setLockMesage(String msg)
    {
        setStringPolicy(DEFAULT_LOCK_MSG, msg);
    }

    public void setAutoLockOnSIMChangePolicy(boolean policy) {
        setBooleanPolicy(AUTO_LOCK_ON_SIM_CHANGE, policy);
    }

    public void setAlarmOnLockPolicy(boolean policy) {
        setBooleanPolicy(ALARM_ON_LOCK, policy);
    }

    /**
     * Booleans are stored as the text "true" or "false", so they are encrypted like any other
     * string.
     */
    private void setBooleanPolicy(String key, boolean policy)
    {
        setStringPolicy(key, (policy?"true":"false"));
    }

    /**
     * The single write path for encrypted values: encrypt when possible, then commit
     * synchronously.
     */
    private void setStringPolicy(String key, String policy)
    {
        // We get our instance only so that we can save it as a shared preference
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String encPol = policy;
        // Empty and null values skip encryption, so "" is stored as "" and reads back as ""
        // without a decrypt attempt.
        if(strEncKey != null && strEncKey.length() > 0 && policy != null && policy.length() > 0)
        {
            try
            {
                encPol = com.quavevex.encryption.AESEncryption.CBCEncryptAndBase64Encode(policy, strEncKey);
            }
            catch (Exception e) {
                // On an encryption error the value is still written, in plaintext. Once a key
                // exists, getStringPolicy will then fail to decrypt it and return the caller's
                // default.
                DebugUtils.ErrorLog(TAG, "Error in encrypting "+key, e);
            }
        }
        editor.putString(key, encPol);				
        // commit, not apply, so the value is on disk before the next getSharedPreferences read in
        // this class.
        editor.commit();
    }

    private void setLongPolicy(String key, long policy)
    {
        setStringPolicy(key, String.valueOf(policy));
    }

    private boolean getBooleanPolicy(String key, boolean defVal)
    {
        // The match ignores case. Anything other than "true", including a failed decrypt of a
        // "true" default, reads as false.
        return getStringPolicy(key, (defVal?"true":"false")).equalsIgnoreCase("true");
    }
   
    
    /**
     * Turns a stored encrypted string back into text, returning defVal when decryption throws.
     */
    private String getStringPolicy(String key, String defVal)
    {
        SharedPreferences settings_app = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        // When the key is absent, defVal itself comes back here. With encryption active, that
        // plain default then goes through the decrypt attempt, and the catch returns defVal if it
        // throws.
        String encPol = settings_app.getString(key, defVal);
        String strVal = null;
        if(strEncKey != null && strEncKey.length() > 0
                && encPol != null && encPol.length() > 0)
        {
            // We have an encryptionKey and an encrypted value
            try
            {
                strVal = com.quavevex.encryption.AESEncryption.CBCBase64DecodeAndDecrypt(encPol, strEncKey);
            }
            // If we have an error, fall back to the default value
            catch(Exception e) 
            {
                DebugUtils.ErrorLog(TAG, "Error in decrypting "+key+" with value "+ encPol, e);
                // On failure the method returns the caller's default, not the stored text, so a
                // corrupted value reads as the default.
                strVal = defVal;
            }
        }
        else
            strVal = encPol;					

        return strVal;
    }

    private long getLongPolicy(String key, long defVal)
    {
        // The default is passed in as text, so a missing key still yields defVal after parsing.
        String strLVal = getStringPolicy(key, String.valueOf(defVal));
        long lVal = 0;
        try
        {
            lVal = Long.valueOf(strLVal);
        }
        catch(Exception e)
        {
            // Text that does not parse as a long, such as an undecryptable value, falls back to
            // defVal.
            lVal = defVal;
            DebugUtils.ErrorLog(TAG, "error in parsing long pref value "+key, e);
        }
        return lVal;
    }

    /**
     * One-time conversion from plaintext storage, called only from init. Database rows are
     * encrypted first, then every preference is rewritten through the encrypting setters.
     */
    private void encryptAll()
    {
        //both db and shared preferences are encrypted here
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            db.encryptAll();
            db.close();
        }

        SharedPreferences settings_app = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);

        String strVal = null;
        Map<String, ?> allSettings = settings_app.getAll();
        Set<String> keys = allSettings.keySet();
        for(String key : keys)
        {
            try
            {
                // Types are tried in order, string, then boolean, then long; a ClassCastException
                // moves on to the next one. Booleans and longs are rewritten as encrypted text, so
                // later reads must go through the string getters.
                strVal = settings_app.getString(key, "");
                setStringPolicy(key, strVal);
                continue;
            }
            catch(ClassCastException e)
            {
            }
            try
            {
                boolean bVal = settings_app.getBoolean(key, false);
                setBooleanPolicy(key, bVal);

                continue;
            }
            catch(ClassCastException e)
            {
            }
            try
            {
                long lVal = settings_app.getLong(key, 0);
                setLongPolicy(key, lVal);
                continue;
            }
            catch(ClassCastException e)
            {
                // Keys stored as int or float fail all three reads and keep their original value;
                // only this log records them.
                DebugUtils.ErrorLog(TAG, "Error in encrypting key "+key, e);
            }
        }
    }

    /**
     * Bypasses encryption. It is used for PT_IMEI, which must stay readable without the key.
     */
    private void setStringPolicyWithoutEncrypt(String key, String defVal)
    {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(key, defVal);				
        editor.commit();
    }

    /**
     * Returns the raw stored text; used for PT_IMEI.
     */
    private String getStringPolicyWithoutDecrypt(String key, String defVal)
    {
        SharedPreferences settings_app = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        return  settings_app.getString(key, defVal);
    }

    /**
     * Reads each buddy row as columns 0 to 3: id, encrypted number, encrypted name and the
     * notified text. Empty fields are left unencrypted.
     */
    public Vector<NameValues> getBuddyNumbers() 
    {
        synchronized (DBAdapter.syncObject) 
        {
            db.open();

            Cursor dbCursor = db.getAllBuddyNumbers();		     

            Vector<NameValues> ret = new Vector<NameValues>();
            // A null cursor gives an empty list, and the adapter is closed before returning.
            if(dbCursor == null)
            {
                db.close();
                return ret;
            }

            if(dbCursor.moveToFirst())
            {
                while(!dbCursor.isAfterLast())
                {
                    String id = dbCursor.getString(0);
                    String strEncNum = dbCursor.getString(1);
                    String strEncName = dbCursor.getString(2);
                    String num = strEncNum;
                    String name = strEncName;
                    if(strEncKey != null && strEncKey.length() > 0)
                    {
                        try
                        {
                            if(strEncNum != null && strEncNum.length() > 0)
                                num = com.quavevex.encryption.AESEncryption.CBCBase64DecodeAndDecrypt(strEncNum, strEncKey);

                            if(strEncName != null && strEncName.length() > 0)
                                name = com.quavevex.encryption.AESEncryption.CBCBase64DecodeAndDecrypt(strEncName, strEncKey);
                        }
                        catch(Exception e) {
                            // If decryption throws partway, a number decrypted before the failure
                            // is kept while the name stays encrypted, and the row is still added.
                            DebugUtils.ErrorLog(TAG, "Error in decrypting buddies "+strEncNum+ " and "+ strEncName, e);
                        }
                    }
                    
                    String notified = dbCursor.getString(3);
                    // The array order follows the NAMEVALUE_INDEX constants: name, number,
                    // notified.
                    ret.add(new NameValues(id, new String[] { name, num, notified }));
                    dbCursor.moveToNext();
                }
            }
            dbCursor.close();
            db.close();
            return ret;
        }
        
    }

    /**
     * Joins display names with commas, and optionally with "and" or "or" before the last one.
     * Three buddies A, B and C with bUseAndOr true and bUseOr false give "A, B and C", and two
     * give "A and B".
     */
    public String getBuddyNamesAsString(boolean bUseAndOr, boolean bUseOr)
    {
        Vector<NameValues> buddyNumbers = getBuddyNumbers();
        StringBuilder sb = new StringBuilder();
        int size = buddyNumbers.size();
        for (int i = 0; i < size; ++i) 
        {
            NameValues nameVal = buddyNumbers.elementAt(i);
            String name = nameVal.getValue(NAMEVALUE_INDEX_NAME);
            String number = nameVal.getValue(NAMEVALUE_INDEX_NUMBER);

            
            if (i != 0)
            {
                if(i == size - 1 && bUseAndOr)
                    sb.append(bUseOr?" or ":" and ");
                else
                    sb.append(", ");
            }
            // Names that are empty or "anonymous" in any case fall back to the masked number.
            if(name.length() != 0 && name.toLowerCase().compareTo("anonymous")!= 0)
            {
                sb.append(name);
            }
            else
            {// append number with the last two digits replaced by XX
                // The last two digits are replaced: "5551234" becomes "55512XX".
                sb.append(number.substring(0, number.length() - 2)).append("XX");
            }                
        }
        return sb.toString();    
    }

    /**
     * Builds "name:number" entries separated by commas, or just the number for empty or
     * "anonymous" names. addBuddyNumbers parses this same format back.
     */
    public String getBuddyInfoForUU()
    {
        Vector<NameValues> buddyNumbers = getBuddyNumbers();
        StringBuilder sb = new StringBuilder();
        int size = buddyNumbers.size();
        for (int i = 0; i < size; ++i)
        {
            NameValues nameVal = buddyNumbers.elementAt(i);
            String name = nameVal.getValue(NAMEVALUE_INDEX_NAME);
            String number = nameVal.getValue(NAMEVALUE_INDEX_NUMBER);
            // Commas and colons in names become %2C and %3A, so the separators in the output stay
            // unambiguous; addBuddyNumbers reverses this.
            name = name.replace(",", "%2C").replace(":", "%3A");
            if(name.length() != 0 && name.toLowerCase().compareTo("anonymous")!= 0)
            {
                sb.append(name + ":" + number);
            }
            else
                sb.append(number);

            // There is no separator after the last entry, so a single buddy yields "Ann:123" with
            // no trailing comma.
            if(i != (size -1))
                sb.append(',');
        }
        return sb.toString();

    }

    /**
     * Same joining rules as getBuddyNamesAsString, but only raw numbers are used, without masking.
     */
    public String getBuddyNumersAsString(boolean bUseAndOr, boolean bUseOr)
    {
        Vector<NameValues> buddyNumbers = getBuddyNumbers();
        StringBuilder sb = new StringBuilder();
        int size = buddyNumbers.size();
        for (int i = 0; i < size; ++i) 
        {
            NameValues nameVal = buddyNumbers.elementAt(i);            
            String number = nameVal.getValue(NAMEVALUE_INDEX_NUMBER);
            if (i != 0)
            {
                if(i == size - 1 && bUseAndOr)
                    sb.append(bUseOr?" or ":" and ");
                else
                    sb.append(", ");
            }            
            sb.append(number);
        }
        return sb.toString();
    }

    /**
     * Parses the getBuddyInfoForUU format. "Ann:123,456" adds (Ann, 123) and (Buddy1, 456); the
     * counter for unnamed entries starts at 1 on each call.
     */
    public void addBuddyNumbers(String strVal)
    {
        StringTokenizer st = new StringTokenizer(strVal, ",");
        int nCount = 0;
        while(st.hasMoreTokens())
        {
            String strBuddy = st.nextToken();
            String strName = null;
            String strNum = null;
            // The split uses the last colon, so a name holding a raw colon keeps it and only the
            // text after the last colon becomes the number.
            int nColonIndex = strBuddy.lastIndexOf(':');
            if(nColonIndex == -1)
            {
                strName = "Buddy"+(++nCount);
                strNum = strBuddy;
            }
            else
            {
                strName = strBuddy.substring(0, nColonIndex).replace("%2C", ",").replace("%3A", ":");
                strNum = strBuddy.substring(nColonIndex + 1);
            }
            // Each entry is added as already notified. Each addBuddyNumber call also sends the
            // full list again.
            addBuddyNumber(strName, strNum, true); 
        }
    }
    
    public long addBuddyNumber(String name, String num, boolean notified)
    {
        long id;

        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            // The returned id is the adapter's insert result for this row.
            id = db.insertBuddyNum(num, name, notified);
            db.close();
        }

        Bundle bundle = new Bundle();
        bundle.putString("BL", getBuddyNumersAsString(false, false));
        // Every buddy change in this class sends the whole current list under "BL", with the
        // numbers joined by ", ", prefixed "bl:". The list is re-read from the database after the
        // change is committed.
        UninstallerUtils.sendDatatToUPA(mContext, "bl:", bundle);

        return id;
    }

    public void deleteBuddyNumber(long rowId) 
    {
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            db.deleteBuddyNum(rowId);
            db.close();
        }

        Bundle bundle = new Bundle();
        bundle.putString("BL", getBuddyNumersAsString(false, false));
        UninstallerUtils.sendDatatToUPA(mContext, "bl:", bundle);
    }

    public void replaceBuddyNumber(long rowId, String name, String num, boolean notified)
    {
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            db.updateBuddyNum(rowId, num, name, notified);
            db.close();
        }
        Bundle bundle = new Bundle();
        bundle.putString("BL", getBuddyNumersAsString(false, false));
        UninstallerUtils.sendDatatToUPA(mContext, "bl:", bundle);
    }

    public void updateBuddyNotified(long rowId, boolean notified)
    {
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            db.updateBuddyNotified(rowId, notified);
            db.close();
        }
        Bundle bundle = new Bundle();
        bundle.putString("BL", getBuddyNumersAsString(false, false));
        UninstallerUtils.sendDatatToUPA(mContext, "bl:", bundle);
    }

    public boolean isSafeSimIMSI(String strIMSI)
    {
        // Now check from the db
        boolean ret = false;
        // IMSIs shorter than 2 characters are never safe and never reach the database.
        if(strIMSI.length() < 2)
            return false;

        synchronized (DBAdapter.syncObject) 
        {
            db.open();

            ret = db.isSafeSimIMSI(strIMSI);
            if(ret == false)
            {
                // If it exceeds the boot count, make it a safe sim
                int nBootCount = db.getSimBootCount(strIMSI);
                // An unsafe SIM with a boot count above 3, that is from its fourth counted boot,
                // is promoted to safe and persisted as a side effect of this check.
                if(nBootCount > 3)
                {
                    DebugUtils.DebugLog(TAG, "boot count = "+nBootCount+" Setting SIM - "+strIMSI+ " as safe sim") ;
                    db.updateSimIMSI(strIMSI, nBootCount, true);
                    ret = true;
                }
            }
            db.close();

        }

        return ret;
    }

    /**
     * Marks the SIM safe and keeps its current boot count; IMSIs shorter than 2 characters are
     * ignored.
     */
    public void addSafeSIM(String strIMSI)
    {
        if(strIMSI.length() < 2)
            return;
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            int nBootCnt = db.getSimBootCount(strIMSI);
            DebugUtils.DebugLog(TAG, "boot count = "+nBootCnt+" Adding SIM - "+strIMSI+ " as safe sim") ;
            db.updateSimIMSI(strIMSI, nBootCnt, true);
            db.close();

        }
    }

    /**
     * Each database call below runs between open and close inside the shared lock.
     */
    public void addCommand(String command) 
    {
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            db.insertCommand(command);
            db.close();
        }
    }

    /**
     * Performs the same database delete as deleteCommand.
     */
    public void deleteCommandURL(String command) 
    {
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            db.deleteCommand(command);
            db.close();
        }
    }

    public void deleteAllCommand() 
    {
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            db.deleteAllCommand();
            db.close();
        }
    }

    public Vector<String> getCommandQueue() 
    {
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            Vector<String> ret = new Vector<String>();

            Cursor dbCursor = db.getAllCommands();		     

            // A null cursor gives an empty queue.
            if(dbCursor == null)
            {
                DebugUtils.DebugLog(TAG, "dbCursor = "+dbCursor);
                db.close();
            }
            else
            {

                if(dbCursor.moveToFirst())
                {
                    while(!dbCursor.isAfterLast())
                    {
                        // Column 1 holds the command text; column 0 is not read.
                        String command = dbCursor.getString(1);
                        ret.add(command);
                        dbCursor.moveToNext();
                    }
                }
                dbCursor.close();
                db.close();
            }
            return ret;
        }
    }

    public void deleteCommand(String command) 
    {
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            db.deleteCommand(command);
            db.close();
        }
    }

    public boolean isCommandQueueEmpty() {
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            boolean ret = false;

            Cursor dbCursor = db.getAllCommands();		     

            if(dbCursor == null)
            {
                db.close();
                ret = true;
            }
            else
            {

                // The queue is empty when the cursor has no first row; a null cursor also counts
                // as empty.
                ret = !dbCursor.moveToFirst();

                dbCursor.close();
                db.close();
            }
            return ret;
        }
    }

    /**
     * Updates the C2DM Token
     * @param strToken the last C2DM Token issues
     */
    public void updateC2DMToken(String strToken)
    {
        // Tokens are stored encrypted like other policies; clearToken stores "", which
        // isC2DMRegistered and isC2DMTokenSet both treat as unset.
        setStringPolicy(C2DM_TOKEN, strToken);
    }

    /**
     * Gets the C2DM Token
     * @return The registered C2DM token or "" if not found
     */
    public String getC2DMToken()
    {
        return getStringPolicy(C2DM_TOKEN, "");
    }

    /**
     * 
     * @return true if C2DM is registered else false
     */
	public boolean isC2DMRegistered() {
		String strToken = getC2DMToken();
		// Both this and isC2DMTokenSet return true exactly when the stored token is non-null and
		// non-empty.
		if(strToken == null || strToken.length() < 1)
		{ 
			return false;
		}
		return true;
	}
	
    /**
     * 
     * @return true if token set else false
     */
	public boolean isC2DMTokenSet() {
		String token = getC2DMToken();
		if(token == null || token.length() == 0){
			return false;
		}
		return true;
    }

    /**
     * Clears the C2DM Token
     */
    public void clearToken(){
    	updateC2DMToken("");
    }

    /**
     * Increments the count of a particular SIM Card boot
     * @param strIMSI the IMSI whose count to be incremented
     */
    public void incrementBootCountForSim(String strIMSI)
    {
        DebugUtils.DebugLog(TAG, "incrementBootCountForSim for "+strIMSI);
        if(strIMSI.length() < 2)
            return;

        DebugUtils.DebugLog(TAG, "Adding IMSI - "+strIMSI);
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            int nBootCount = db.getSimBootCount(strIMSI);
            // The boot count goes up by one and the SIM's current safe flag is written back
            // unchanged.
            db.updateSimIMSI(strIMSI, ++nBootCount, db.isSafeSimIMSI(strIMSI));
            db.close();

        }
    }

    /**
     * Decrements the count of a particular SIM Card boot
     * @param strIMSI the IMSI whose count to be decremented
     */
    public void decrementBootCountForSim(String strIMSI)
    {
        DebugUtils.DebugLog(TAG, "incrementBootCountForSim for "+strIMSI);
        if(strIMSI.length() < 2)
            return;

        DebugUtils.DebugLog(TAG, "Adding IMSI - "+strIMSI);
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            int nBootCount = db.getSimBootCount(strIMSI);
            // The count is floored at 0, so decrementing an unknown or zero-count SIM stores 0.
            if(nBootCount != 0)
                nBootCount--;
            db.updateSimIMSI(strIMSI, nBootCount, db.isSafeSimIMSI(strIMSI));
            db.close();

        }
    }

    public void removeAllLocationData()
    {
        DebugUtils.DebugLog(TAG, "Remove all location data");
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            db.removeAllLocationData();
            db.close();
        }
    }

    /**
     * The arguments are passed to DBAdapter in mcc, mnc, lac, cid order. getLocationData reads
     * columns back as cid, lac, mcc, mnc, lat, lon.
     */
    public void addLocationData(String strCid, String strLac, String strMcc, String strMnc, String strLat, String strLon)
    {
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            db.addLocationData(strMcc, strMnc, strLac, strCid, strLat, strLon);
            db.close();
        }
    }
    
    public Vector<LocationData> getLocationData()
    {    
        // The initial capacity is only a sizing hint; the vector grows to hold every row.
        Vector<LocationData> locationDataVector = new Vector<LocationData>(5);
        String strCid = null;
        String strLac = null;
        String strMcc = null;
        String strMnc = null;
        String strLat = null;
        String strLon = null;
        synchronized (DBAdapter.syncObject) 
        {
            db.open();
            
            Cursor c = db.getLocationData();
            
            // A null cursor gives an empty vector, and the adapter is closed before returning.
            if(c == null)
            {
                db.close();
                return locationDataVector;
            }
            
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    strCid = c.getString(0);
                    strLac = c.getString(1);
                    strMcc = c.getString(2);
                    strMnc = c.getString(3);
                    strLat = c.getString(4);
                    strLon = c.getString(5);
                    locationDataVector.add(new LocationData(strCid, strLac, strMcc, strMnc, strLat, strLon));
                    c.moveToNext();
                }
            }
            c.close();
            db.close();
        }
        return locationDataVector;
    }    

    public void addSMSForResending(String address, String body, int nTries)
    {
        String strStoredSMS = getStringPolicy(STORED_SMS, "");
        // Entries are joined by "||" and each entry is "address::body::tries"; for example
        // "123::hi::2||456::yo::1".
        if(strStoredSMS.length() > 0)
            strStoredSMS+= "||";

        strStoredSMS+= address+"::"+body+"::"+nTries;
        DebugUtils.DebugLog(TAG, "Storing stored SMS = "+strStoredSMS);
        setStringPolicy(STORED_SMS, strStoredSMS);
    }

    public Vector<Intent> getStoredSMS()
    {
        Vector<Intent> storedSMSIntents = new Vector<Intent>(5);

        String strStoredSMS = getStringPolicy(STORED_SMS, "");
        DebugUtils.DebugLog(TAG, "Resending stored SMS = "+strStoredSMS);
        try {
     
			// An empty store splits to one empty entry, which fails the three-part test below, so
			// no intents are returned and only a log line is written.
			String[] strSMS = strStoredSMS.split("\\|\\|");

			if (strSMS.length > 0) {
				for (int i = 0; i < strSMS.length; i++) {
					Intent smsIntent = QuaveVexIntents.SEND_SMS.getIntentObj();

					String[] strBodyAddress = strSMS[i].split("::");
					// Only entries that split into exactly three parts become intents, so a body
					// containing "::" is logged and skipped.
					if (strBodyAddress.length == 3) {
						smsIntent.putExtra("com.quavevex.sms.address",
								strBodyAddress[0]);
						smsIntent.putExtra("com.quavevex.sms.body",
								strBodyAddress[1]);
						smsIntent.putExtra("com.quavevex.sms.delete",
								false);
						// A tries field that is not an integer throws here; the catch then returns
						// the intents built before that entry.
						smsIntent.putExtra("com.quavevex.sms.retries",
								Integer.parseInt(strBodyAddress[2]));
						storedSMSIntents.add(smsIntent);
					} else {
						DebugUtils.DebugLog(TAG,
								"Incomplete SMS information found");
					}

				}

			}
		} catch (Exception e) {
			DebugUtils.ErrorLog(TAG,
					"Exception in finding out the stored SMS", e);
		}
        return storedSMSIntents;
    }

    public void resetStoredSMS()
    {
        // Clears the whole queue; nothing removes individual entries.
        setStringPolicy(STORED_SMS, "");    
    }

    /**
     * Returns whether we need to show UPA prompt
     * @return true if we need to show UPA prompt
     */
    public boolean showUPAPrompt()
    {
        return getBooleanPolicy(SHOW_UPA_PROMPT, true);
    }

    /**
     * Sets whether we need to show UPA prompt
     * @param bPolicy true if we need to show UPA prompt
     */
    public void setShowUPAPrompt(boolean bPolicy)
    {
        setBooleanPolicy(SHOW_UPA_PROMPT, bPolicy);
    }

    /**
     * Returns whether we need to perform auto backup
     * @return true if we need to perform auto backup else false
     * DOES NOT USE THE SYSTEM SETTING BUT RATHER USES QUAVEVEX PREFERENCE
     */
    public boolean isAutoBackupEnabled()
    {
        // Auto-backup settings are read from the default SharedPreferences under resource keys,
        // unencrypted, unlike the policies above.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        return sharedPreferences.getBoolean(mContext.getString(R.string.ws_pref_auto_backup_enabled_key), false);
    }

    /**
     * Returns whether we need to perform auto backup of SMS
     * @return true if we need to perform auto backup of SMS else false
     * DOES NOT USE THE SYSTEM SETTING BUT RATHER USES QUAVEVEX PREFERENCE
     */
    public boolean isAutoBackupSMSEnabled()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        return sharedPreferences.getBoolean(mContext.getString(R.string.ws_pref_auto_backup_sms_key), false);
    }

    /**
     * Returns whether we need to perform auto backup call logs
     * @return true if we need to perform auto backup of call logs
     * DOES NOT USE THE SYSTEM SETTING BUT RATHER USES QUAVEVEX PREFERENCE
     */
    public boolean isAutoBackupCallLogsEnabled()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        return sharedPreferences.getBoolean(mContext.getString(R.string.ws_pref_auto_backup_call_logs_key), false);
    }
    /**
     * Returns whether we need to perform auto backup of contacts
     * @return true if we need to perform auto backup of contacts
     * DOES NOT USE THE SYSTEM SETTING BUT RATHER USES QUAVEVEX PREFERENCE
     */
    public boolean isAutoBackupContactsEnabled()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        return sharedPreferences.getBoolean(mContext.getString(R.string.ws_pref_auto_backup_contacts_key), false);
    }

    /**
     * Returns whether we need show notification for auto backup
     * @return true if we need show notification for auto backup successful or not
     * DOES NOT USE THE SYSTEM SETTING BUT RATHER USES QUAVEVEX PREFERENCE
     */
    public boolean isAutoBackupNotificationEnabled()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Notification defaults to true when unset, while the other auto-backup options default to
        // false.
        return sharedPreferences.getBoolean(mContext.getString(R.string.ws_pref_auto_backup_notification_key), true);
    }

    /**
     * Returns the time at which the auto backup needs to be performed
     * @return the time at which the auto backup needs to be performed
     * DOES NOT USE THE SYSTEM SETTING BUT RATHER USES QUAVEVEX PREFERENCE
     */
    public String getAutoBackupTime()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        return sharedPreferences.getString(mContext.getString(R.string.ws_pref_auto_backup_time_key), "00:00");

    }

    /**
     * Sets the last time auto backup was run
     * @param lVal The last time auto backup was run
     */
    public void setLastAutoBackupTime(long lVal)
    {
        // The Calendar is used only for the log text; the raw milliseconds are what gets stored.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lVal);
        DebugUtils.DebugLog(TAG, "Setting last auto backup time as "+calendar.getTime().toString());
        setLongPolicy(AUTO_BACKUP_LAST_TIME, lVal);

    }

    public void setWelcomeScreenState(int value)
    {
        setLongPolicy(WELCOME_SCREEN_STATE, value);
    }

    public int getWelcomScreenState()
    {
        return (int)getLongPolicy(WELCOME_SCREEN_STATE, 1);
    }

    /**
     * Gets the last time auto backup was run
     * @return The last time auto backup was run
     */
    public long getLastAutoBackupTime()
    {
        return getLongPolicy(AUTO_BACKUP_LAST_TIME, 0);
    }
    /**
     * Warning indices: 0 GPS, 1 inactivity lock, 2 trial, 3 free, 4 UPA, 5 autobackup, 6 device
     * admin, 7 register C2DM, 8 updated app. Any other index writes nothing.
     */
    public void setShowWarning(int warning,boolean val){
    	switch(warning){
    	case 0:
    		setBooleanPolicy(SHOW_WARNING_GPS, val);
    		break;
    	case 1:
    		setBooleanPolicy(SHOW_WARNING_INACTIVITY_LOCK, val);
    		break;
    	case 2:
    		setBooleanPolicy(SHOW_WARNING_TRIAL, val);
    		break;
    	case 3:
    		setBooleanPolicy(SHOW_WARNING_FREE, val);
    		break;
    	case 4:
    		setBooleanPolicy(SHOW_WARNING_UPA, val);
    		break;
    	case 5:
    		setBooleanPolicy(SHOW_WARNING_AUTOBACKUP, val);
    		break;
    	case 6:
    		setBooleanPolicy(SHOW_WARNING_DEVICE_ADMIN, val);
    		break;
    	case 7:
    		setBooleanPolicy(SHOW_WARNING_REGISTER_C2DM, val);
    		break; 
    	case 8:
    		setBooleanPolicy(SHOW_WARNING_UPDATED_APP, val);
    		break;  
    	
    	}
    }
    /**
     * An index outside 0 to 8 returns true, as if the warning were shown.
     */
    public boolean getShowWarning(int warning){
    	boolean ret = true;
    	switch(warning){
    	case 0:
    		ret = getBooleanPolicy(SHOW_WARNING_GPS, true);
    		break;
    	case 1:
    		ret = getBooleanPolicy(SHOW_WARNING_INACTIVITY_LOCK, true);
    		break;
    	case 2:
    		ret = getBooleanPolicy(SHOW_WARNING_TRIAL, true);
    		break; 
    	case 3:
    		ret = getBooleanPolicy(SHOW_WARNING_FREE, true);
    		break;
    	case 4:
    		ret = getBooleanPolicy(SHOW_WARNING_UPA, true);
    		break;
    	case 5:
    		ret = getBooleanPolicy(SHOW_WARNING_AUTOBACKUP, true);
    		break;    		 
    	case 6:
    		ret = getBooleanPolicy(SHOW_WARNING_DEVICE_ADMIN, true);
    		break;  
    	case 7:
    		ret = getBooleanPolicy(SHOW_WARNING_REGISTER_C2DM, true);
    		break;
    	case 8:
    		ret = getBooleanPolicy(SHOW_WARNING_UPDATED_APP, true);
    		break;  
    	
    	}
    	return ret;
    }
    /**
     * Checks indices 0 to 6 and 8; after the first hidden one, the later lookups are skipped.
     */
    public boolean isAnyWarningHidden(){
    	boolean ret = false;
    	if(!getShowWarning(0))
    		ret = true;
    	if(!ret && !getShowWarning(1))
    		ret = true;
    	if(!ret && !getShowWarning(2))
    		ret = true;
    	if(!ret && !getShowWarning(3))
    		ret = true;
    	
    	if(!ret && !getShowWarning(4))
    		ret = true;
    	if(!ret && !getShowWarning(5))
    		ret = true;
    	if(!ret && !getShowWarning(6))
    		ret = true;
    	if(!ret && !getShowWarning(8))
    		ret = true; 
    	
    	return ret;
    }
    /**
     * Sets back to true all warnings except the register C2DM one, index 7.
     */
    public void resetAllShowWarnings()
    {
        setBooleanPolicy(SHOW_WARNING_GPS, true);
        setBooleanPolicy(SHOW_WARNING_INACTIVITY_LOCK, true);
        setBooleanPolicy(SHOW_WARNING_TRIAL, true);
        setBooleanPolicy(SHOW_WARNING_FREE, true);
        setBooleanPolicy(SHOW_WARNING_UPA, true);
        setBooleanPolicy(SHOW_WARNING_AUTOBACKUP, true);
        setBooleanPolicy(SHOW_WARNING_DEVICE_ADMIN, true);
        setBooleanPolicy(SHOW_WARNING_UPDATED_APP, true); 
    	
    }
    /**
     * Whether the settings are corrupted
     * @return true if the setting is corrupted else false
     */
    public boolean areSettingsCorrupted()
    {
        // Uses the auto-lock flag as a probe: a readable store decrypts it to "true" or "false". A
        // missing key reads as the plain text "true".
        SharedPreferences settings_app = mContext.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        String encPol = settings_app.getString(AUTO_LOCK_ON_SIM_CHANGE, "true");
        String strVal = null;
        if(strEncKey != null && strEncKey.length() > 0
                && encPol != null && encPol.length() > 0)
        {
            // We have an encryptionKey and an encrypted value
            try
            {
                strVal = com.quavevex.encryption.AESEncryption.CBCBase64DecodeAndDecrypt(encPol, strEncKey);
            }
            // If we have an error, keep the stored value
            catch(Exception e) 
            {
                DebugUtils.ErrorLog(TAG, "Corrupted Settings "+encPol, e);
                // On a decrypt error the encrypted text is kept, so it fails the true/false test
                // below and the settings are reported as corrupted.
                strVal = encPol;
            }
        }
        else
            strVal = encPol;	

        if(!strVal.equalsIgnoreCase("true") && !strVal.equalsIgnoreCase("false"))
        {
            return true;
        }
        return false;
    }

    public void screwUpTheSettings()
    {
        // Overwrites the plain stored IMEI with a fixed marker, unencrypted. init checks only that
        // PT_IMEI is present, so this does not make encryptAll run again.
        setStringPolicyWithoutEncrypt(PT_IMEI, "WRONGVALUE");
    }

    /**
     * Returns whether we need set the password also
     * @return true if we need set the password also
     */
    public boolean getSetScreenUnlockPassword()
    {
        return getBooleanPolicy(SET_SCREEN_UNLOCK_PASSWORD, false);
    }

    /**
     * Sets whether we need set the password also
     * @param isSet true if we need set the password also
     */
    public void setScreenUnlockPassword(boolean isSet)
    {
        setBooleanPolicy(SET_SCREEN_UNLOCK_PASSWORD, isSet);
    }   

    public void setForceSubKey(boolean bValue)
    {
        setBooleanPolicy(FORCE_SUB_KEY, bValue);
    }

    public boolean getForceSubKey()
    {
        return getBooleanPolicy(FORCE_SUB_KEY, false);
    }

    public void setSMSLastBackupDate(long time)
    {
        setLongPolicy(SMS_LAST_BACKUP_DATE, time);

    }

    public long getSMSLastBackupDate()
    {
        return getLongPolicy(SMS_LAST_BACKUP_DATE, 0);

    }

    public void setContactLastBackupDate(long time)
    {
        setLongPolicy(CONTACT_LAST_BACKUP_DATE, time);

    }

    public long getContactLastBackupDate()
    {
        return getLongPolicy(CONTACT_LAST_BACKUP_DATE, 0);

    }

    public void setCallLogLastBackupDate(long time)
    {
        setLongPolicy(CALL_LOG_LAST_BACKUP_DATE, time);

    }

    public long getCallLogLastBackupDate()
    {
        return getLongPolicy(CALL_LOG_LAST_BACKUP_DATE, 0);

    }

    public boolean isEmailUsername()
    {
        return getBooleanPolicy(IS_EMAIL_USERNAME, false);
    }

    public void setEmailUsername()
    {
        setBooleanPolicy(IS_EMAIL_USERNAME, true);
    }

    public boolean isTablet()
    {
        return getBooleanPolicy(IS_TABLET, false);
    }

    public void setTablet()
    {
        setBooleanPolicy(IS_TABLET, true);
    }

    public void setPhone()
    {
        setBooleanPolicy(IS_TABLET, false);
    }

    public void setPollingPending(boolean value)
    {
        setBooleanPolicy(POLLING_PENDING, value);
    }

    public boolean isPollingPending()
    {
        return getBooleanPolicy(POLLING_PENDING, false);		
    }

    public void setPollingFailCounter(long value)
    {
        setLongPolicy(POLLING_FAIL_COUNTER, value);		
    }

    public long getPollingFailCounter()
    {
        return getLongPolicy(POLLING_FAIL_COUNTER, 0);
    }

    public void setPollingNextTime(long value)
    {
        setLongPolicy(POLLING_NEXT_POLLING, value);		
    }

    public long getPollingNextTime()
    {
        return getLongPolicy(POLLING_NEXT_POLLING, 0);
    }
    
    public void setNextCluCheckTime(long value)
    {
        setLongPolicy(CLU_NEXT_CHECK_TIME, value);     
    }
    
    public long getNextCluCheckTime()
    {
        return getLongPolicy(CLU_NEXT_CHECK_TIME, 0);
    }
    
    public void setUpdatedAppState(boolean value)
    {
        setBooleanPolicy(CLU_IS_UPDATED_FLAG, value);     
    }
    
    public boolean isAppUpdated()
    {
        return getBooleanPolicy(CLU_IS_UPDATED_FLAG,true);
    }
    
    public void setCLU_URL(String url)
    {
        setStringPolicy(CLU_UPDATE_URL, url);
    }
    
    public String getCLU_Url()
    {
       return getStringPolicy(CLU_UPDATE_URL,"");
    }

    public void setNormalIMSIUsed()
    {
        setBooleanPolicy(NORMAL_IMSI_USED, true);
    }

    public boolean isNormalIMSIUsed()
    {
        return getBooleanPolicy(NORMAL_IMSI_USED, false);
    }

    /**
     * Gets the account flags the server reported in the last account or activation code check
     * @return the flags, 0 if none was stored
     */
    public int getAccountCredentialFlags()
    {
        // Stored as a long and cast back to int; a missing key gives 0.
        return (int)getLongPolicy(ACCOUNT_CREDENTIAL_FLAGS, 0);
    }

    public void setAccountCredentialFlags(int nFlags)
    {
        setLongPolicy(ACCOUNT_CREDENTIAL_FLAGS, nFlags);
    }

    /**
     * Gets the hash of the user email the server returned for the activation code
     * @return the hash, "" if none was stored
     */
    public String getISPUserEmailHash()
    {
        return getStringPolicy(ISP_USER_EMAIL_HASH, "");
    }

    public void setISPUserEmailHash(String strHash)
    {
        setStringPolicy(ISP_USER_EMAIL_HASH, strHash);
    }

    public String getActivationCode()
    {
        return getStringPolicy(ACTIVATION_CODE, "");
    }

    public void setActivationCode(String strCode)
    {
        setStringPolicy(ACTIVATION_CODE, strCode);
    }

    public int getPreviousActivationState()
    {
        // Defaults to 0, unlike getActivationState, whose default is 1.
        return (int)getLongPolicy(PREVIOUS_ACTIVATION_STATE, 0);
    }

    public void setPreviousActivationState(int nState)
    {
        setLongPolicy(PREVIOUS_ACTIVATION_STATE, nState);
    }

    /**
     * Records whether a SIM is present, so that the next boot knows it
     * @param bPresent true if a SIM is present
     */
    public void simPresent(boolean bPresent)
    {
        // Recorded as a boolean for wasSIMPresentOnLastBoot to read after the next boot.
        setBooleanPolicy(SIM_PRESENT, bPresent);
    }

    public boolean wasSIMPresentOnLastBoot()
    {
        return getBooleanPolicy(SIM_PRESENT, false);
    }

    public void setMCC(String strMCC)
    {
        setStringPolicy(MCC, strMCC);
    }

    public String getActivationMCC()
    {
        return getStringPolicy(ACTIVATION_MCC, "");
    }

    public void setActivationMCC(String strMCC)
    {
        setStringPolicy(ACTIVATION_MCC, strMCC);
    }

    /**
     * Gets the time the first unsafe SIM was inserted
     * @return the time, 0 if no unsafe SIM insert is recorded
     */
    public long getUnsafeSimInsertedTime()
    {
        // 0 means no unsafe-SIM insert is recorded.
        return getLongPolicy(UNSAFE_SIM_INSERTED_TIME, 0);
    }

    public void setUnsafeSimInsertedTime(long lTime)
    {
        setLongPolicy(UNSAFE_SIM_INSERTED_TIME, lTime);
    }

    /**
     * Stores the latest contact id at the unsafe SIM insert, -1 to reset it
     */
    public void setLatestContantID(int nId)
    {
        setLongPolicy(LATEST_CONTACT_ID, nId);
    }

    public boolean isShowingWelcomeScreen()
    {
        // Any non-zero welcome state counts as showing, and the default of 1 means showing.
        return getWelcomScreenState() != 0;
    }

    public void setShowingWelcomeScreen(boolean bShowing)
    {
        // Maps the flag to the stored state: true stores 1 and false stores 0.
        setWelcomeScreenState(bShowing ? 1 : 0);
    }

    /**
     * Returns whether the action center reminder notification is to be shown
     * DOES NOT USE THE SYSTEM SETTING BUT RATHER USES QUAVEVEX PREFERENCE
     */
    public boolean isACenterNotificationEnable()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Read from the default SharedPreferences under a resource key and defaults to true, like
        // the backup notification option.
        return sharedPreferences.getBoolean(mContext.getString(R.string.ws_pref_action_center_notification_key), true);
    }

    public void setACenterNotificationShowTime(long lTime)
    {
        setLongPolicy(ACENTER_NOTIFICATION_SHOW_TIME, lTime);
    }

    /**
     * Updates the email of the account the C2DM token was registered with
     */
    public void updateC2DMEmail(String strEmail)
    {
        setStringPolicy(C2DM_EMAIL, strEmail);
    }

    /**
     * @return the email of the account the C2DM token was registered with, "" if not known
     */
    public String getC2DMEmail()
    {
        return getStringPolicy(C2DM_EMAIL, "");
    }

    public boolean getMigrationRequirement()
    {
        return getBooleanPolicy(MIGRATION_REQUIRED, false);
    }

    public void setMigrationRequiredment(boolean bRequired)
    {
        setBooleanPolicy(MIGRATION_REQUIRED, bRequired);
    }

    /**
     * Each account flag below is an independent boolean stored like any other policy; none is
     * derived from another.
     */
    public boolean hasMcAfeeAccount()
    {
        return getBooleanPolicy(HAS_ACCOUNT, false);
    }

    public void setHasMcAfeeAccount(boolean bVal)
    {
        setBooleanPolicy(HAS_ACCOUNT, bVal);
    }

    public boolean hasWaveSecureAccount()
    {
        return getBooleanPolicy(HAS_SERVICE_ACCOUNT, false);
    }

    public void setHaWaveSecureAccount(boolean bVal)
    {
        setBooleanPolicy(HAS_SERVICE_ACCOUNT, bVal);
    }

    public boolean isDummyMcAfeeAccount()
    {
        return getBooleanPolicy(IS_DUMMY_ACCOUNT, false);
    }

    public void setIsDummyMcAfeeAccount(boolean bVal)
    {
        setBooleanPolicy(IS_DUMMY_ACCOUNT, bVal);
    }

    public boolean hasAnotherMcAfeeAccount()
    {
        return getBooleanPolicy(HAS_ANOTHER_ACCOUNT, false);
    }

    public void setHasAnotherMcAfeeAccount(boolean bVal)
    {
        setBooleanPolicy(HAS_ANOTHER_ACCOUNT, bVal);
    }

    public String getMcAfeeAccountEmail()
    {
        // Returns "" until an account email has been stored.
        return getStringPolicy(ACCOUNT_EMAIL, "");
    }

    public void setMcAfeeAccountEmail(String strEmail)
    {
        setStringPolicy(ACCOUNT_EMAIL, strEmail);
    }

    public String getPhoneEmail()
    {
        return getStringPolicy(PHONE_EMAIL, "");
    }

    public void setPhoneEmail(String strEmail)
    {
        setStringPolicy(PHONE_EMAIL, strEmail);
    }
}
