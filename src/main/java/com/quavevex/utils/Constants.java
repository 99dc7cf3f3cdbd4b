package com.quavevex.utils;

/**
 * App-wide constants. The static final primitives and strings are compile-time constants inlined
 * into callers, so changing one requires recompiling every class that uses it.
 */
public class Constants {
	
	//IS MSS
	public static final boolean IS_MSS = false;
	
    public static final String MSS_PACKAGE_NAME = "com.quavevex.suite";
    
	// notifications
	public static final int CLU_NOTIFICATION = 15; // Notification for CLU.
	public static final int VSM_NOTIFICATION = 16; // Notification for VSM.
	public static final int ACTION_CENTER_NOTIFICATION = 17; // Notification for Action Center.
	public static final int CONFLICT_APP_WARNING_NOTIFICATION = 18; // Notification for conflict apps.
	public static final int RESTORE_NOTIFICATION = 19; // Notification for restore
	public static final int BACKUP_NOTIFICATION = 7; // Notification for backup
	public static final int SPLASH_ACTIVITY_NOTIFICATION = 8;
	public static final int AUTO_BACKUP_NOTIFICATION = 11; // Notification for Auto Backup
	public static final int UPA_INSTALLED = 12;
	public static final int CORRUPT_SETTINGS = 13;
	public static final int PAYMENT_NOTIFICATION = 14;
	public static final int WIPE_NOTIFICATION = 100;
	

	// RequestCode for PreferencesEditActivity
	public static final int RC_CHANGE_PIN_FROM_TEMP_PIN = 1;
	/**
	 * Request and result codes compared by PreferencesEditActivity callers. They must stay
	 * distinct from one another.
	 */
	public static final int RC_CHANGE_PIN = 2;
	public static final int RC_RESULT_OK = 3;
	public static final int RC_RESULT_CANCEL= 4;
	
	public static final String GO_BACK_ON_CANCEL = "GO_BACK_ON_CANCEL";
	
	public static final String BACKUP_NOTIFICATION_FLAG = "BACKUP_NOTIFICATION_FLAG";
	public static final String RESTORE_NOTIFICATION_FLAG = "RESTORE_NOTIFICATION_FLAG";
	public static final String WIPE_NOTIFICATION_FLAG = "WIPE_NOTIFICATION_FLAG";
	
	// DEBUG flag
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_LOG_FILE = true;
	public static final String DEBUG_LOG_FILENAME = "WaveSecure.log";
	
	//use Android ID as DEVICE_ID
	public static final boolean USE_ANDROID_ID_AS_DEVICE_ID = false;
	
	// Application-wide Intent action
	public static final String INTENT_EDIT_PREF  = "com.quavevex.edit_preferences";
	public static final String INTENT_LOCK_DEVICE = "com.quavevex.lockdevice";
	public static final String INTENT_WIPE_DATA = "com.quavevex.wipedata";
	public static final String INTENT_PICK_CONTACT = "com.quavevex.pick_contact";
	public static final String INTENT_CHANGE_PIN = "com.quavevex.change_pin";
	public static final String INTENT_SHOW_HELP = "com.quavevex.wshelp";
	public static final String INTENT_SEND_LOCATION = "com.quavevex.send_location";
	public static final String INTENT_LOCK_SERVICE = "com.quavevex.lockservice";
	public static final String INTENT_CHANGE_PIN_FROM_TEMP_PIN = "com.quavevex.change_pin_from_temp_pin";
	public static final String INTENT_EDIT_BUDDY_LIST = "com.quavevex.edit_buddy_list";
	public static final String INTENT_ACTIVATE_PHONE = "com.quavevex.activate_phone";
	
	public static final String INTENT_BOOT_COMPLETED = "com.quavevex.boot_completed";
	
    // Application-wide extra
    public static final String INTENT_EXTRA_TEMP_PIN  = "com.quavevex.temp_pin";
    public static final String INTENT_EXTRA_CONTACT_NAME = "com.quavevex.contact_name";
	public static final String INTENT_EXTRA_CONTACT_NUM = "com.quavevex.contact_number";
	public static final String INTENT_EXTRA_NOTIFY_BUDDY = "com.quavevex.edit_buddy_notify";
	
	public static final String INTENT_UPDATED_SUBSCRIPTION = "com.quavevex.updated_subscription";
		
	// SMS-related intent actions and extras
	public static final String INTENT_SEND_SMS = "com.quavevex.send_sms";
    
    public static final String INTENT_SHOW_MAIN_MENU="com.quavevex.show_main_menu";
    public static final String INTENT_RESEND_SMS = "com.quavevex.resend_sms";
    public static final String INTENT_DEL_SMS = "com.quavevex.lockservice_delsms"; 
	public static final String INTENT_EXTRA_SMS_ADDR = "com.quavevex.sms.address";
    public static final String INTENT_EXTRA_SMS_BODY = "com.quavevex.sms.body";
	public static final String INTENT_EXTRA_SMS_RETRIES = "com.quavevex.sms.retries";
    public static final String INTENT_EXTRA_SMS_DELETE = "com.quavevex.sms.delete";
    public static final String INTENT_EXTRA_MARK_SMS = "com.quavevex.sms.maskSMS";
    public static final String INTENT_STRING_MARK_SMS_INDEX= "com.quavevex.sms.maskSMSIndex";
    public static final String INTENT_SHOW_LOCK_AGAIN = "com.quavevex.lockservice_showlockagain";

    //Toast message IDs
    public static enum ToastID {    	
        ACTIVATION_SUCCESS,
        PHONE_NUM_VERIFIED,
        EMAIL_INVALID,
        EMAIL_DUPLIDATE,
        ACENTER_TRIAL,
        ACENTER_FREE,
        ACENTER_REGISTER_C2DM,
        ACENTER_INSTALL_UPA,
        ACENTER_DEVICE_ADMIN,
        ACENTER_INSTALL_VSM,
        ACENTER_GPS,
        ACENTER_AUTO_BACKUP,
        ACENTER_NEW_UPDATE,
        ACENTER_NO_LOCK,
        USER_BEING_TRACKED,
    }	
	
    //Dialog IDs
    public static enum DialogID {		
    		PIN_CORRECT,
	        PIN_FORMAT_OK,
	        PIN_FORMAT_ERROR,
	        PIN_INCORRECT,
	        PIN_OLD_INCORRECT,
	        PIN_CHANGE_MISMATCH,
	        PIN_TEMP_EXPIRED,
	        PIN_TEMP_SENT,
	        PIN_TEMP_INVALID_SIM,
	        PIN_SMS_NOT_ACCEPTED,
	        PIN_SMS_DESCRIPTION,
	        MSISND_ZERO_PREFIX,
	        MSISDN_ERROR,
	        MSISDN_MISMATCH,
    		ERROR_INVALID_SIM_STATE,
    		ERROR_EXPORT_COMPLIANT_BLOCK,
    		ACTIVATION_MSISDN_VERIFICATION_ERROR,
    		ACTIVATION_ERROR_1_NOT_PROV_1,
    		ACTIVATION_ERROR_2_PIN_MISSING,
    		ACTIVATION_ERROR_3_INCORRECT_PIN,
    		ACTIVATION_ERROR_4_DUPLICATE_IMEI,
    		ACTIVATION_ERROR_5_TRIAL_EXP,
    		ACTIVATION_ERROR_6_SUB_EXP,
    		ACTIVATION_ERROR_7_NOT_PROV_2,
    		ACTIVATION_ERROR_9_MALFORMED_REQUEST,
    		ACTIVATION_ERROR_A_DUPLICATE_EMAIL,
    		ACTIVATION_ERROR_B_ISB_NO_RESP,
    		ACTIVATION_ERROR_C_DUPLICATE_SERVICE,
    		ACTIVATION_ERROR_D_ANOTHER_DEVICE_EXISTS,
    		ACTIVATION_ERROR_E_DEVICE_FRIENDLY_NAME_EXISTS,
    		ACTIVATION_ERROR_G_ACTCODE_WRONG_EMAIL,
    		ACTIVATION_ERROR_J_AUTHENTICATION_FAILED,
    		ACTIVATION_ERROR_K_ACCOUNT_LOCKED_OUT,
    		ACTIVATION_ERROR_L_DUPLICATE_IMEI,
    		ACTIVATION_ERROR_UNKNOWN,
    		ANDROID_VERSION_NOT_SUPPORTED,
    		TABLET_ACTIVATION_ERROR_4_DUPLICATE_IMEI,
    		TABLET_ACTIVATION_ERROR_C_DUPLICATE_SERVICE,
    		TABLET_ACTIVATION_ERROR_GET_LICENSE_FAILED_AUTHENTICATION,
    		TABLET_ACTIVATION_ERROR_GET_LICENSE_INVALID_ASP,
    		ACTIVATION_ERROR_TIMEOUT,
    		ACTIVATION_SMS_ERROR_TIMEOUT,
    		ACTIVATION_CODE_INVALID_LENGTH,
    		ACTIVATION_CODE_INVALID,
    		ERROR_NO_INTERNET,
    		ACTIVATION_SUCCESS,
    		BUDDY_NUM_NO_CC_ERROR,
    		NO_BUDDY_NUM,
    		BUDDY_MAX_ERROR,
    		BUDDY_MIN_ERROR,
    		BUDDY_CONTACT_NUMBER_EMPTY,
    		NOT_MOBILE_NUM,
    		SIM_IMSI_ADDED,
    		OK,
    		ABOUT_US,
    		OWNER_NAME_EMPTY,
    		FORGOT_WS_PIN,
    		FORGOT_MFE_PASSWORD,
    		PAYMENT_TRIAL_INFO,
    		PAYMENT_FEATURE_UNAVAILABLE,
    		PAYMENT_CHECK_ERROR,
    		PAYMENT_UPDATE_SUCCESS,
    		PAYMENT_CURRENT_LICENSE,
    		SUB_KEY_ERROR_USED,
    		SUB_KEY_ERROR_INVALID,
    		SUB_KEY_ERROR_LOWER_ORDER,
    		SUB_KEY_ERROR_LENGTH,
    		SUB_KEY_ERROR_EBIZEXISTS,
    		C2DM_SUCCESS,
    		C2DM_SERVICE_NOT_AVAILABLE_ERROR,
    		C2DM_ACCOUNT_MISSING_ERROR,
    		C2DM_AUTHENTICATION_FAILED_ERROR,
    		C2DM_TOO_MANY_REGISTRATIONS_ERROR,
    		C2DM_INVALID_SENDER_ERROR,
    		C2DM_PHONE_REGISTRATION_ERROR,
    		C2DM_TIMEOUT_ERROR,
    		DISCLAIMER_0,
	        DISCLAIMER_SE,
	        DISCLAIMER_MAA,
	        INVALID_EMAIL,
	        INVALID_PASSWORD,
	        PASSWORD_MISMATCH,
	        INVALID_DATA_ENTERED,
	        EMPTY_DEVICE_NAME,
	        DUPLICATE_DEVICE_FRIENDLY_NAME,
	        INVALID_COUNTRY_CODE,
	        TELCO_NOT_SUPPORTED,
	        BETA_WELCOME_PROMPT,
	        CLEARED_DATA,
	        /**
	         * This semicolon ends the constant list and is required before the enum's method.
	         */
	        ;
    	
    	/**
    	 * Enum hashCode is the identity hash, not the ordinal. The number differs between process
    	 * runs and is not guaranteed unique, so it must not be stored or sent elsewhere.
    	 */
    	public int getID() {
    		return this.hashCode();
    	}
	}
    
    // Payment Constants
    public static final int PAYMENT_UNKNOWN = 0;
    public static final int PAYMENT_EBIZ = 1;
    public static final int PAYMENT_LICENSE_KEYS = 2;
    public static final int PAYMENT_GCO = 3;
    public static final int PAYMENT_WEB = 4;
    
    /**
     * Durations in milliseconds as int. ONE_WEEK is 604,800,000 and fits, but 4 * ONE_WEEK is
     * 2,419,200,000, which exceeds Integer.MAX_VALUE and wraps negative unless computed as long.
     */
    public static final int ONE_SECOND = 1000;
    public static final int ONE_MINUTE = 60 * ONE_SECOND;
    public static final int ONE_HOUR  = 60 * ONE_MINUTE;
    public static final int ONE_DAY   = 24 * ONE_HOUR;
    public static final int ONE_WEEK  =  7 * ONE_DAY;
    
}
