package com.quavevex.utils;

import android.content.Intent;

import java.util.Hashtable;

/**
 * Each constant carries the string it stands for, and that string is the key for lookup by
 * getIntent.
 */
public enum QuaveVexIntents {

	HANDLE_NEW_REQ("com.quavevex.handle_new_req"), 
	HANDLE_NEW_REQ_EXTRA_NUM("com.quavevex.handle_new_req_num"),

	SEND_CMDS_TO_SERVER("com.quavevex.send_cmds_to_server"), 
	SEND_FILES_EXTRA("com.quavevex.send_files"), 
	SERVER_RESP_EXTRA("com.quavevex.server_resp"), 
	NETWORK_ERROR("com.quavevex.network_error"),
	EMPTY("com.quavevex.empty"), 
	
	ACTIVATION_SMS_RECEIVED("com.quavevex.activation_sms_received"),
	ACTIVATION_SMS_NUM_EXTRA("com.quavevex.activation_sms_num_extra"), 

	SHOW_WELCOME("com.quavevex.show_welcome"), 
	SHOW_WELCOME_PIN_EXTRA	("com.quavevex.show_welcome_pin_extra"),
	SHOW_MAIN_MENU("com.quavevex.show_main_menu"), 
	SHOW_MAIN_MENU_ASK_PIN("com.quavevex.show_main_menu_ask_pin"),
	SHOW_MANAGE_DATA_MENU("com.quavevex.show_manage_data_menu"),
	SHOW_BACKUP_MENU("com.quavevex.show_backup_menu"), 
	SHOW_UPLOAD_MEDIA_MENU("com.quavevex.show_upload_media_menu"),
	SHOW_RESTORE_MENU("com.quavevex.show_restore_menu"), 
	SHOW_MENU_SAVE_INSTANCE("com.quavevex.show_menu_save_instance"),
	SHOW_STARTUP_ACTIVITY	("com.quavevex.show_startup_activity"), 
	SHOW_SPLASH	("com.quavevex.show_splash"), 
	SHOW_ACTIVATION_STATE_ACTIVITY	("com.quavevex.show_activation_state_activity"),

	SHOW_PAYMENT_ACTIVITY("com.quavevex.show_payment_activity"),
	SHOW_PAYMENT_ACTIVITY_TYPE_EXTRA("com.quavevex.show_payment_activity_type_extra"),
	SHOW_LIMITED_FEATURES("com.quavevex.show_limited_features"), 
	SHOW_ACTION_CENTER("com.quavevex.show_action_center"), 
	SHOW_ENTER_SUBKEY_ACTIVITY("com.quavevex.show_enter_subkey_activity"), 
	SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA("com.quavevex.show_enter_subkey_activity_pin_extra"),
	SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA("com.quavevex.show_enter_subkey_activity_from_act_extra"),
	SHOW_DELETE_APP_ACITIVITY("com.quavevex.show_delete_app_activity"), 
	SHOW_FEATURES_LIST_ACTIVITY("com.quavevex.features_list_activity"), 
	SHOW_PURCHASE_ACTIVITY("com.quavevex.purchase_activity"), 
	SHOW_WEBCHECKOUT_ACTIVITY("com.quavevex.web_check_activity"), 
	SHOW_EBIZ_PAYMENT("com.quavevex.activities.ebizpayment"), 

	ACTION_CENTER_FROM_MENU_EXTRA("com.quavevex.action_center_from_menu_extra"),
	
	SHOW_POP_UP_MENU("com.quavevex.show_pop_up_menu"), 

	EDIT_BUDDY_LIST("com.quavevex.edit_buddy_list"),
	CHANGE_PIN_FROM_TEMP_PIN("com.quavevex.change_pin_from_temp_pin"),
	EXTRA_TEMP_PIN("com.quavevex.temp_pin"), 
	PICK_CONTACT("com.quavevex.pick_contact"),
	CHANGE_PIN("com.quavevex.change_pin"),
	WIPE_DATA("com.quavevex.wipedata"),
	LOCK_SERVICE("com.quavevex.lockservice"),
	SHOW_LOCK_AGAIN("com.quavevex.lockservice_showlockagain"),
	BOOT_COMPLETED("com.quavevex.boot_completed"),
	AIRPLANE_MODE_CHANGE("com.quavevex.airplane_mode_change"),
	ACTION_AIRPLANE_MODE_CHANGED("android.intent.action.AIRPLANE_MODE"),
	CONNECTIVITY_CHANGE("android.net.conn.CONNECTIVITY_CHANGE"),
	REG_FOR_CONNECTIVITY_CHANGE("com.quavevex.reg_for_connectivity_change"),

	GET_LOCATION("com.quavevex.get_location"),
	EDIT_PREF("com.quavevex.edit_preferences"),
	EDIT_PREF_AUTOBACKUP("com.quavevex.edit_preferences_autobackup"),
	SEND_SMS("com.quavevex.send_sms"),
	RESEND_SMS("com.quavevex.resend_sms"), 
	RESEND_STORED_SMS("com.quavevex.resend_stored_sms"),
	ACTIVATE_PHONE("com.quavevex.activate_phone"),
	DEL_SMS("com.quavevex.lockservice_delsms"),
	SHOW_HELP("com.quavevex.wshelp"),
	LOCK("com.quavevex.lk_command"),
	UNLOCK("com.quavevex.unlk_command"),
	/**
	 * Strings beginning with android. are platform names and must match them exactly.
	 */
	SYS_SMS_RECEIVED("android.provider.Telephony.SMS_RECEIVED"),
	SYS_BOOT_COMPLETED("android.intent.action.BOOT_COMPLETED"),
	SYS_QUICK_BOOT_COMPLETE("android.intent.action.QUICKBOOT_POWERON"),
	
	CHANGED_SETTINGS_VER_1("com.quavevex.change_settings_ver_1"), 
	
	PACKAGE_REMOVED("android.intent.action.PACKAGE_REMOVED"),
	PACKAGE_ADDED("android.intent.action.PACKAGE_ADDED"),
	PACKAGE_REPLACED("android.intent.action.PACKAGE_REPLACED"),
	PACKAGE_DATA_CLEARED("android.intent.action.PACKAGE_DATA_CLEARED"),
	PACKAGE_EXTRA_REPLACING("android.intent.extra.REPLACING"), 
	
	ACTION_POWER_CONNECTED("android.intent.action.ACTION_POWER_CONNECTED"),
	ACTION_BATTERY_CHANGED("android.intent.action.BATTERY_CHANGED"),
	ACTION_BATTERY_DISCONNECTED("android.intent.action.ACTION_POWER_DISCONNECTED"),
	
	
	CHECK_SUBSCRIPTION("com.quavevex.check_subscription"), 
	START_HEART_BEAT("com.quavevex.heart_beat"), 
	
	CLIENT_UPDATE_TASK("com.quavevex.repeated_task_clu"), 
	SUBSCRIPTION_CHECKING_TASK("com.quavevex.repeated_task_sub"), 
	AUTO_BACKUP_TASK("com.quavevex.repeated_task_autobackup"),
	MIGRATION_TASK("com.quavevex.repeated_task_migration"),
	SHOW_VSM_MENU("com.quavevex.show_vsm_menu"),
	SHOW_VSM_SETTINGS("com.quavevex.show_vsm_settings"),
	VSM_REQUEST("com.zenrivio.intent.action.VSM_CALL"),
	UNINTALL_ACTIVITY("com.quavevex.uninstall_activity"),
	MONITORING_SERVICE("com.quavevex.MonitoringService"),
	WIPE_ACTIVITY("com.quavevex.Wipepayment");
	  

	private final String intentString;

	QuaveVexIntents(String intentString) {
		this.intentString = intentString;
	}

	/**
	 * Returns the stored string, not the constant name, so the lookup table is keyed on these
	 * strings.
	 */
	public String toString() {
		return intentString;
	}

	/**
	 * Overloads equals rather than overriding equals(Object), and compares ignoring case. An
	 * intent with no action throws NullPointerException here.
	 */
	public boolean equals(Intent intent) {
		return intent.getAction().equalsIgnoreCase(intentString);
	}

	/**
	 * The initial capacity of 20 only sizes the table; it grows to hold every constant. If two
	 * constants shared a string, the later one would replace the earlier in lookups.
	 */
	private static Hashtable<String, QuaveVexIntents> wsaIntentHash = new Hashtable<String, QuaveVexIntents>(20);
	static {
		// Enum constants are built before this block runs, so values() is complete here.
		for (QuaveVexIntents intent: QuaveVexIntents.values())
			wsaIntentHash.put(intent.toString(), intent);
	}
	
	/**
	 * Exact, case-sensitive match, unlike equals(Intent). Returns null for an unknown string, and
	 * a null argument throws NullPointerException.
	 */
	public static QuaveVexIntents getIntent(String intentAction){
		return wsaIntentHash.get(intentAction);
	}
	
	/**
	 * Builds a new Intent on every call, with only the action set.
	 */
	public Intent getIntentObj(){
		return new Intent(intentString);		
	}
}
