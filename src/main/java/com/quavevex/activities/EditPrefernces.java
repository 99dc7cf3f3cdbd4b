/*
 * Builds the settings screen from one preference XML tree and decides, entry by entry, whether to
 * hide, disable or wire it, based on feature, component and device checks. User edits then become
 * policy, server and scheduling calls. onCreate loads the tree and runs init, which applies
 * component-level display rules first and per-entry rules second, so the later steps must cope
 * with entries that are already gone. onPreferenceChange and onPreferenceClick dispatch on the
 * preference key. Boolean and text settings go through ID-based helpers into PolicyManager, while
 * the auto backup master switch and its per-content checkboxes are kept consistent and
 * AutoBackupTask is rescheduled. A shown message's title and body live in fields so the dialog can
 * be rebuilt after the activity is recreated.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TimePickerPreference;
import android.view.View;
import android.widget.TimePicker;

import com.zenrivio.commands.Commands;
import com.zenrivio.mss.ui.MMSPreferenceActivity;
import com.quavevex.R;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.UserUpdateCommand;
import com.quavevex.commands.WSBaseCommand;
import com.quavevex.core.CancelObj;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.FeatureConfig;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.msslib.WSComponentManager;
import com.quavevex.taskScheduler.AutoBackupTask;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.UninstallerUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Registers itself as both the change and click listener for most entries, so every handled
 * preference is routed through the key comparisons in onPreferenceChange and onPreferenceClick.
 */
public class EditPrefernces extends MMSPreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private static final String TAG = "EditPrefernces";

	/**
	 * Selector IDs for getValueByPrefID, setValueByPrefID and getValuebyPrefID. AUTO_LOCK, ALARM,
	 * LOCATION and AIRPLACE_LOCK are served by the boolean helpers, while LOCK_MSG, NAME and EMAIL
	 * are served by the String helpers.
	 */
	private static final int AUTO_LOCK = 1;
	private static final int ALARM = 2;
	private static final int LOCK_MSG = 3;
	private static final int NAME = 4;
	private static final int EMAIL = 5;
	private static final int LOCATION = 6;
	private static final int AIRPLACE_LOCK = 7;

	/**
	 * Bundle keys for the message dialog that is open when the activity state is saved;
	 * onRestoreInstanceState reads them back to reopen it.
	 */
	private static final String BUNDLE_DISPLAY_TITLE = "BUNDLE_DISPLAY_TITLE";
	private static final String BUNDLE_DISPLAY_BODY = "BUNDLE_DISPLAY_BODY";

	/**
	 * Alias of the activity itself, handed to ConfigManager and WSComponentManager calls.
	 */
	final Activity thisActivity = this;

	/**
	 * Non-null only while a message dialog from displayMessage is up. If the body is null, the
	 * title holds a Constants.DialogID name rather than display text.
	 */
	private String displayMsgTitle = null;
	private String displayMsgBody = null;
	private Dialog showMsgDialog = null;

	View baseView = null;
	PolicyManager polManager = null;
	Context mContext;
	boolean bOnlyEmail = false;
	String mAppName;

	/**
	 * Passed to each WSServerInterface created when the email changes.
	 */
	CancelObj mCancelObj = new CancelObj();
	
	/**
	 * Set by initWaveSecurePreferences when a backup content type is supported on this device and
	 * feature set. The auto backup handlers in onPreferenceChange read these flags to decide which
	 * checkboxes count and which may be turned on.
	 */
	boolean mIsSupportBackupSms = false;
	boolean mIsSupportBackupCallLogs = false;
	boolean mIsSupportBackupContacts = false;
	/**
	 * Read before either init step runs, because initMSSComponentPreferences uses it to enable the
	 * lock screen entry and initWaveSecurePreferences uses it to skip the whole lock category.
	 */
	boolean mIsLockDeviceEnabled = false;

	/**
	 * PolicyManager and mContext must be assigned before init(), since both setup passes use them.
	 * The full tree is configured first and is only narrowed to the backup sub-screen afterwards,
	 * so listeners on backup entries are in place in either mode.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getApplicationContext();
		
		mAppName = getString(R.string.ws_app_name);
		
		setTitle(StringUtils.populateResourceString(getString(R.string.ws_screen_title_edit_pref), new String[] {mAppName}));
		
		addPreferencesFromResource(R.xml.preferences);

		polManager = PolicyManager.getInstance(this);

		init();

		// Check if this is invoked for auto backup settings.
		Intent intent = getIntent();
		// An EDIT_PREF_AUTOBACKUP action makes the backup sub-screen the root and gives it its own
		// title; any other action keeps the top-level screen.
		if (intent.getAction().equalsIgnoreCase(
				QuaveVexIntents.EDIT_PREF_AUTOBACKUP.toString())) {
			PreferenceManager prefMgr = getPreferenceManager();
			setPreferenceScreen((PreferenceScreen) prefMgr
					.findPreference(getResources().getString(
							R.string.ws_pref_screen_backup)));
			setTitle(StringUtils.populateResourceString(
					getString(R.string.ws_pref_auto_backup_settings_app_name),
					new String[] { mAppName }));
		}

	}

	/**
	 * Runs the component pass before the per-entry pass. Entries removed in the first pass are no
	 * longer found by findPreference in the second, which is why the second pass null-checks what
	 * it looks up.
	 */
	private void init() {
		// Get an instance of the preference manager
		PreferenceManager prefMgr = getPreferenceManager();
		
		//Check if PER is enabled?
		mIsLockDeviceEnabled = WSFeatureConfig.ELock_Device.isEnabled(mContext);
		
		//Initialize MSS Component Preferences.
		initMSSComponentPreferences(prefMgr);
		
		//Initialize WS2 preferences.
		initWaveSecurePreferences(prefMgr);
	}

	/**
	 * Leaving through Home or another app finishes this screen, so coming back starts over at
	 * onCreate with freshly read policy values.
	 */
	@Override
	protected void onUserLeaveHint() {
		DebugUtils.DebugLog(TAG, "onUserLeaveHint");
		super.onUserLeaveHint();
		finish();
	}

	/**
	 * Applies the device and policy rules to the individual entries. Tablets and the legal
	 * requirement flag drop the user name and the buddy list, and the email entry is always
	 * removed. A missing telephony radio removes the call log, SMS, SIM lock, alarm and Safe SIM
	 * entries. Feature flags disable entries they do not remove, and the lock category is
	 * configured only when the lock device feature is on.
	 */
	private void initWaveSecurePreferences(PreferenceManager prefMgr) {
		// User settings
		PreferenceCategory prefCategory = (PreferenceCategory) prefMgr
				.findPreference(getResources().getString(
						R.string.ws_pref_user_settings));

		boolean isTablet = polManager.isTablet();
		boolean hasTelephony = PhoneUtils
				.hasTelephonyHardware(mContext);
		boolean legalRequirementOn = ConfigManager.getInstance(
				thisActivity).isLegalRequirementOn();

		// Name
		Preference prefLMsg = prefMgr.findPreference(getResources().getString(
				R.string.ws_pref_edit_name_key));
		// On tablets or with the legal requirement on, the name entry is removed; otherwise it is
		// filled from PolicyManager and edits are saved through onPreferenceChange.
		if (isTablet || legalRequirementOn) {
			if (prefLMsg != null)
				prefCategory.removePreference(prefLMsg);
		} else if (prefLMsg != null) {
			((EditTextPreference) prefLMsg).setText(getValuebyPrefID(NAME));
			prefLMsg.setOnPreferenceChangeListener(this);
		}

		// Email
		Preference prefEmail = prefMgr.findPreference(getResources().getString(
				R.string.ws_pref_edit_email_key));
		if (prefEmail != null)
			prefCategory.removePreference(prefEmail);

		// Set a click handler on the change pin
		Preference prefChngPin = prefMgr.findPreference(getResources()
				.getString(R.string.ws_pref_change_pin_key));
		if (prefChngPin != null)
			prefChngPin.setOnPreferenceClickListener(this);

		// Set a click handler on the link to the general settings screen
		PreferenceCategory prefTopCategory = (PreferenceCategory) prefMgr
				.findPreference(getResources().getString(
						R.string.ws_pref_general_settings));
		// The three sub-screen links get click listeners only so onPreferenceClick can put the app
		// name into each opened sub-screen's title.
		Preference prefTButton = prefMgr.findPreference(getResources()
				.getString(R.string.ws_pref_screen_track));
		if (prefTButton != null)
			prefTButton.setOnPreferenceClickListener(this);

		// Set a click handler on the link to the auto backup settings screen
		prefTButton = prefMgr.findPreference(getResources().getString(
				R.string.ws_pref_screen_backup));
		if (prefTButton != null)
			prefTButton.setOnPreferenceClickListener(this);

		// Set a click handler on the link to the lock settings screen
		prefTButton = prefMgr.findPreference(getResources().getString(
				R.string.ws_pref_screen_lock));
		if (prefTButton != null)
			prefTButton.setOnPreferenceClickListener(this);

		// Initialize buddy list
		prefLMsg = null;
		prefLMsg = prefMgr.findPreference(getResources().getString(
				R.string.ws_pref_edit_buddy_key));
		// The buddy list entry lives in the general settings category, so it is removed from
		// prefTopCategory rather than from the user settings category.
		if ((isTablet || legalRequirementOn) && prefLMsg != null)
			prefTopCategory.removePreference(prefLMsg);
		else if (prefLMsg != null)
			prefLMsg.setOnPreferenceClickListener(this);

		// UPA
		prefLMsg = null;
		prefLMsg = prefMgr.findPreference(getResources().getString(
				R.string.ws_pref_upa_key));
		// The UPA entry is kept only below SDK 8. There it is removed when the UPA_ENABLED config
		// is off, shown disabled when the uninstaller is installed with no upgrade pending, and
		// shown enabled otherwise; on SDK 8 and above it is always removed.
		if (PhoneUtils.getSDKVersion(mContext) < 8 && prefLMsg != null){
			prefLMsg.setOnPreferenceClickListener(this);
			ConfigManager cfgManager = ConfigManager
					.getInstance(mContext);
			if (!cfgManager.getBooleanConfig(ConfigManager.Configuration.UPA_ENABLED)) {
				prefTopCategory.removePreference(prefLMsg);
			}
			else if(UninstallerUtils.isUninstallerAppInstalled(mContext) &&
					(UninstallerUtils.isUninstallerAppUpgradeAvailable(mContext) == false))
			{
				prefLMsg.setSummary(R.string.ws_pref_upa_summary_enabled);
				prefLMsg.setEnabled(false);
			}
			else
			{
				prefLMsg.setSummary(StringUtils.populateResourceString(getString(R.string.ws_pref_upa_summary), new String[] {mAppName}));
				prefLMsg.setEnabled(true);
			}
		} else if (prefLMsg != null) {
			prefTopCategory.removePreference(prefLMsg);
		}

		// Remove the general settings category when it has no entries left.
		if (prefMgr.findPreference(getResources().getString(
				R.string.ws_pref_sa_on_off_key)) == null
				&& prefMgr.findPreference(getResources().getString(
						R.string.ws_pref_edit_buddy_key)) == null
				&& prefMgr.findPreference(getResources().getString(
						R.string.ws_pref_upa_key)) == null) {
			// Any of the three keys may already be gone because of the EWS or SA rules in
			// initMSSComponentPreferences or the UPA rule above. Only when all three are missing
			// is the empty category dropped from the general settings screen.
			PreferenceScreen prefTScreen = (PreferenceScreen) prefMgr
					.findPreference(getResources().getString(
							R.string.ws_pref_screen_track));
			prefTScreen.removePreference(prefTopCategory);
		}

		// Notification preferences
		PreferenceCategory prefNCategory = (PreferenceCategory) prefMgr
				.findPreference(getResources().getString(
						R.string.ws_pref_notification_settings));
		prefMgr.findPreference(getString(R.string.ws_pref_notification_settings));

		// Auto backup settings.

		boolean boolBackupEnabled = false;
		// boolBackupEnabled becomes true as soon as one supported content type has a stored true
		// value, and a missing key reads as true. If it stays false, the master switch is forced
		// off further down.
		prefCategory = (PreferenceCategory) prefMgr.findPreference(getResources().getString(R.string.ws_pref_auto_backup_settings));
		
		// Call log
		Preference prefBackupCallLogs = prefMgr.findPreference(getResources().getString(R.string.ws_pref_auto_backup_call_logs_key));
		// Check for telephony support.
		if (!hasTelephony && prefBackupCallLogs != null) {
			((CheckBoxPreference) prefBackupCallLogs).setChecked(false);
			prefCategory.removePreference(prefBackupCallLogs);
		} else {
			// Disable call log backup if the feature is not enabled.
			if(!WSFeatureConfig.EBackup_CallLogs.isEnabled(mContext) && prefBackupCallLogs != null){
				prefBackupCallLogs.setEnabled(false);
			}else{
				mIsSupportBackupCallLogs = true;
				// Example: call logs are supported and stored false, SMS is supported with no
				// stored value (read as true), so boolBackupEnabled ends up true after the SMS
				// block.
				if (boolBackupEnabled || (prefBackupCallLogs!= null && prefBackupCallLogs.getSharedPreferences().getBoolean(prefBackupCallLogs.getKey(), true)) )
					boolBackupEnabled = true;
			}
			if(prefBackupCallLogs != null){
				prefBackupCallLogs.setOnPreferenceChangeListener(this);
			}
		}

		// SMS
		Preference prefBackupSMS = prefMgr.findPreference(getResources().getString(R.string.ws_pref_auto_backup_sms_key));
		// Check for telephony support.
		if (!hasTelephony && prefBackupSMS != null) {
			((CheckBoxPreference) prefBackupSMS).setChecked(false);
			prefCategory.removePreference(prefBackupSMS);
		} else {
			// Disable sms backup if the feature is not enabled.
			if (!WSFeatureConfig.EBackup_Sms.isEnabled(mContext) && prefBackupSMS != null){
				prefBackupSMS.setEnabled(false);
			} else {
				mIsSupportBackupSms = true;
				if(boolBackupEnabled || (prefBackupSMS!= null && prefBackupSMS.getSharedPreferences().getBoolean(prefBackupSMS.getKey(), true)) )
					boolBackupEnabled = true;
			}
			if(prefBackupSMS != null){
				prefBackupSMS.setOnPreferenceChangeListener(this);
			}
		}

		// Contacts
		Preference prefBackupContact = prefMgr.findPreference(getResources().getString(R.string.ws_pref_auto_backup_contacts_key));
		// Disable contact backup if the feature is not enabled.
		if(WSFeatureConfig.EBackup_Contacts.isEnabled(mContext)){
			mIsSupportBackupContacts = true;
			if(boolBackupEnabled || (prefBackupContact!= null && prefBackupContact.getSharedPreferences().getBoolean(prefBackupContact.getKey(), true)) )
				boolBackupEnabled = true;
		}else if(prefBackupContact != null) {
			prefBackupContact.setEnabled(false);
		}
		if(prefBackupContact != null){
			prefBackupContact.setOnPreferenceChangeListener(this);
		}

		// The same local variable is reused for the master auto backup switch.
		prefBackupContact = prefMgr.findPreference(getResources().getString(R.string.ws_pref_auto_backup_enabled_key));
		if(prefBackupContact != null)
		{
			prefBackupContact.setOnPreferenceChangeListener(this);
		}
		// With no supported content switched on, the master switch is unchecked and
		// changeAutoBackupSwitch(false) resets the last backup time to 0. For example, with no
		// telephony and contacts disabled by its feature flag, all three support flags are false,
		// so the switch is always forced off here.
		if(boolBackupEnabled == false && prefBackupContact != null)
		{
			((CheckBoxPreference) prefBackupContact).setChecked(false);
			changeAutoBackupSwitch(false);
		}

		// Backup time: a click opens the time picker, a change reschedules the backup.
		Preference prefBackupTime = prefMgr.findPreference(getString(R.string.ws_pref_auto_backup_time_key));
		if (prefBackupTime != null) {
			prefBackupTime.setOnPreferenceClickListener(this);
			prefBackupTime.setOnPreferenceChangeListener(this);
		}
		Preference prefGuide = prefMgr.findPreference(getString(R.string.ws_pref_uninstall_guide));
		if (prefGuide != null)
			prefGuide.setOnPreferenceClickListener(this);

		// Lock device pref
		PreferenceCategory prefLCategory = (PreferenceCategory) prefMgr.findPreference(getResources().getString(R.string.ws_pref_lock_settings));
		// With the lock device feature off, the whole lock category is disabled and none of its
		// children get listeners or values from PolicyManager.
		if(!mIsLockDeviceEnabled){
			prefLCategory.setEnabled(false);
		}else{
			// AUTO LOCK
			Preference prefLock = prefMgr.findPreference(getResources().getString(R.string.ws_pref_sim_lock_key));
			// The checkbox is loaded from the policy, not from its own stored value, so
			// PolicyManager is what the screen shows.
			if (prefLock != null) {
				prefLock.setOnPreferenceChangeListener(this);
				((CheckBoxPreference) prefLock).setChecked(getValueByPrefID(AUTO_LOCK));
				prefLock.setEnabled(mIsLockDeviceEnabled);
			}
			
			//AUTO SIM LOCK is disable if user enabled EWS-legal requirement.
			if(legalRequirementOn && prefLock != null)
				prefLock.setEnabled(false);
			//Remove Auto Lock on SIM change when telephony is not available
			if(!hasTelephony && prefLock != null)
				prefLCategory.removePreference(prefLock);
	
			// Alarm
			prefLock = prefMgr.findPreference(getResources().getString(R.string.ws_pref_alarm_key));
			if (prefLock != null) {
				prefLock.setOnPreferenceChangeListener(this);
	
				((CheckBoxPreference) prefLock).setChecked(getValueByPrefID(ALARM));
				prefLock.setEnabled(mIsLockDeviceEnabled);
	
				// Remove the preference if telephony support is not available
				if (!hasTelephony) {
					prefLCategory.removePreference(prefLock);
				}
			}
	
			// Location
			prefLock = prefMgr.findPreference(getResources().getString(R.string.ws_pref_auto_send_location_key));
			if (prefLock != null) {
				// Tablets lose this entry. With the legal requirement on, the policy is forced to
				// false and the entry disabled without a listener. Otherwise it stays enabled only
				// if both the track location and buddy notification features are on.
				if (isTablet) {
					prefLCategory.removePreference(prefLock);
				} else if (legalRequirementOn) {
					// Set this value to false and disable.
					setValueByPrefID(LOCATION, false);
					prefLock.setEnabled(false);
				} else {
					prefLock.setOnPreferenceChangeListener(this);
					((CheckBoxPreference) prefLock)
							.setChecked(getValueByPrefID(LOCATION));
	
					// Disable the preference if track location feature is not
					// enabled
					// or buddy notification feature is disabled.
					if (!(WSFeatureConfig.ETrack_Location.isEnabled(mContext) && 
							WSFeatureConfig.ETrack_BuddyNotification.isEnabled(mContext))) {
						prefLock.setEnabled(false);
					}
				}
			}
	
			// Airplace
			prefLock = prefMgr.findPreference(getResources().getString(
					R.string.ws_pref_airplane_lock_key));
			if (prefLock != null) {
				prefLock.setOnPreferenceChangeListener(this);
	
				((CheckBoxPreference) prefLock)
						.setChecked(getValueByPrefID(AIRPLACE_LOCK));
				prefLock.setEnabled(mIsLockDeviceEnabled);
			}
	
			// Lock Message
			Preference prefLMsg1 = prefMgr.findPreference(getResources()
					.getString(R.string.ws_pref_lock_msg_key));
			if (prefLMsg1 != null) {
				// On tablets or with the legal requirement on, only the summary text changes; the
				// message still loads from PolicyManager and stays editable.
				if (isTablet || legalRequirementOn)
					((EditTextPreference) prefLMsg1)
							.setSummary(R.string.ws_pref_tab_lock_msg_summary);
				((EditTextPreference) prefLMsg1)
						.setText(getValuebyPrefID(LOCK_MSG));
				prefLMsg1.setOnPreferenceChangeListener(this);
			}
	
			// Safe SIM: enabled only when the current SIM is not yet registered.
			Preference prefSafeSIM = (Preference) prefMgr
					.findPreference(getResources().getString(
							R.string.ws_pref_safe_sim_key));
			if (prefSafeSIM != null) {

				// A current IMSI shorter than two characters, or one already stored as a safe SIM,
				// leaves the entry disabled and without a click listener, so it can only be
				// pressed once per new SIM.
				String strImsi = PhoneUtils.getCurrentIMSI(this);
				if (strImsi.length() >= 2 && !polManager.isSafeSimIMSI(strImsi)) {
					prefSafeSIM.setEnabled(true);
					prefSafeSIM.setShouldDisableView(true);
					prefSafeSIM.setOnPreferenceClickListener(this);
				} else {
					prefSafeSIM.setEnabled(false);
					prefSafeSIM.setShouldDisableView(true);
				}
				
				// Remove the pref if telephony support is not
				// available.
				if (!hasTelephony)
					prefLCategory.removePreference(prefSafeSIM);
			}
		}

		// The uninstall preference is not offered; disable and remove it.
		Preference prefUninst = (Preference) prefMgr.findPreference(getResources().getString(R.string.ws_pref_uninstall_settings_title));
		if(prefUninst != null){
			prefUninst.setEnabled(false);
			// The uninstall entry is looked up and removed from the top screen found by its
			// literal key, not from a category.
			PreferenceScreen prefScreen = (PreferenceScreen) prefMgr.findPreference("pref_top_screen_key");
			prefScreen.removePreference(prefUninst);
		}	
	}

	/**
	 * Applies component configuration before the per-entry rules. EWS display and enable flags are
	 * read once and reused for every EWS-dependent entry. Each entry is removed from the given
	 * parent when its component is not displayed, and disabled when it is displayed but not
	 * enabled. The EWS calls pass no listeners, so those entries get their listeners later in
	 * initWaveSecurePreferences.
	 */
	private void initMSSComponentPreferences(PreferenceManager prefMgr) {
		PreferenceScreen prefScreen = (PreferenceScreen) prefMgr.findPreference("pref_top_screen_key");
		boolean isEWSDisplayed = MSSComponentConfig.EWS.isDisplayed(mContext);
		boolean isEWSEnabled = MSSComponentConfig.EWS.isEnabled(mContext);
		PreferenceCategory prefCategory = null;
		Preference pref = null;

		/*
		 * Update few preference has EWS dependency.
		 */
		// General->Buddy list
		prefCategory = (PreferenceCategory) prefMgr.findPreference(getString(R.string.ws_pref_general_settings));
		pref = prefMgr.findPreference(
				getString(R.string.ws_pref_edit_buddy_key));
		setupPreferenceBasedOnFeatureConfig(pref, prefCategory,
				isEWSDisplayed, isEWSEnabled, null, null);

		// Lock
		pref = prefMgr.findPreference(getString(R.string.ws_pref_screen_lock));
		setupPreferenceBasedOnFeatureConfig(pref, prefScreen,
				isEWSDisplayed, isEWSEnabled, null, null);
		// Runs after the setup call, so even an EWS-enabled lock screen link is disabled whenever
		// the lock device feature is off.
		pref.setEnabled(mIsLockDeviceEnabled);

		// Backup
		pref = prefMgr.findPreference(getString(R.string.ws_pref_screen_backup));
		setupPreferenceBasedOnFeatureConfig(pref, prefScreen,
				isEWSDisplayed, isEWSEnabled, null, null);

		// User Settings->Name
		prefCategory = (PreferenceCategory) prefMgr.findPreference(getString(R.string.ws_pref_user_settings));
		pref = prefMgr.findPreference(getString(R.string.ws_pref_edit_name_key));
		setupPreferenceBasedOnFeatureConfig(pref, prefCategory,
				isEWSDisplayed, isEWSEnabled, null, null);

		// Notification Settings
		prefCategory = (PreferenceCategory) prefMgr.findPreference(getString(R.string.ws_pref_notification_settings));
		pref = prefMgr.findPreference(getString(R.string.ws_pref_auto_backup_notification_key));
		setupPreferenceBasedOnFeatureConfig(pref, prefCategory,
				isEWSDisplayed, isEWSEnabled, null, null);
		pref = prefMgr.findPreference(getString(R.string.ws_pref_action_center_notification_key));
		setupPreferenceBasedOnFeatureConfig(pref, prefCategory,
				isEWSDisplayed, isEWSEnabled, null, null);
		
		// General Settings -> Notification Settings
		PreferenceScreen genSettingsMainScreen = (PreferenceScreen) prefMgr.findPreference(getString(R.string.ws_pref_screen_track));
		pref = prefMgr.findPreference(getString(R.string.ws_pref_notification_settings));
		setupPreferenceBasedOnFeatureConfig(pref, genSettingsMainScreen,
				isEWSDisplayed, isEWSEnabled, null, null);

		/*
		 * Setup prefs that depends on their respective feature config.
		 */
		// General->SiteAdvisor Notification.
		prefCategory = (PreferenceCategory) prefMgr.findPreference(getString(R.string.ws_pref_general_settings));
		pref = prefMgr.findPreference(getString(R.string.ws_pref_sa_on_off_key));
		// The SA entry takes this activity as a change listener only; the VSM, CSF and AppAlert
		// entries below take it as a click listener, which launches their settings through
		// WSComponentManager.
		setupPreferenceBasedOnFeatureConfig(pref, prefCategory,
				MSSComponentConfig.ESiteAdvisor, this, null);

		// VSM settings.
		pref = prefMgr.findPreference(getString(R.string.ws_pref_vsm_settings));
		setupPreferenceBasedOnFeatureConfig(pref, prefScreen,
				MSSComponentConfig.EVSM, null, this);

		// CSF settings.
		// Optimizer->Call Screen Filter
		pref = prefMgr.findPreference(getString(R.string.ws_pref_csf_settings));
		setupPreferenceBasedOnFeatureConfig(pref, prefScreen,
				MSSComponentConfig.ECSF, null, this);

		// AppAlert settings.
		// Protection->Apps Alert
		pref = prefMgr.findPreference(getString(R.string.ws_pref_appalert_settings));
		setupPreferenceBasedOnFeatureConfig(pref, prefScreen,
				MSSComponentConfig.EAppAlert, null, this);
	}
	
	/**
	 * Update preference based on feature config
	 * 
	 * @param prefTOCheck
	 * @param prefParent
	 * @param config
	 * @param changeListener
	 * @param clickListener
	 */
	private void setupPreferenceBasedOnFeatureConfig(
			Preference prefTOCheck, PreferenceGroup prefParent,
			FeatureConfig config, Preference.OnPreferenceChangeListener changeListener,
			Preference.OnPreferenceClickListener clickListener) {
		if (config.isDisplayed(mContext)) {
			if (config.isEnabled(mContext)) {
				if (changeListener != null) {
					prefTOCheck.setOnPreferenceChangeListener(changeListener);
				}
				if (clickListener != null) {
					prefTOCheck.setOnPreferenceClickListener(clickListener);
				}
			} else {
				// disable the view if feature is not enabled.
				prefTOCheck.setEnabled(false);
				prefTOCheck.setShouldDisableView(true);
			}
		} else {
			// remove the preference if feature is not displayed.
			if (prefTOCheck.getDependency() != null) {
				prefTOCheck.setDependency(null);
			}
			prefParent.removePreference(prefTOCheck);
		}
	}

	/**
	 * Update preference based on feature config
	 * 
	 * @param prefTOCheck
	 * @param prefParent
	 * @param isDisplayed
	 * @param isFeatureEnabled
	 * @param changeListener
	 * @param clickListener
	 */
	private void setupPreferenceBasedOnFeatureConfig(Preference prefTOCheck,
			PreferenceGroup prefParent, boolean isDisplayed,
			boolean isFeatureEnabled, Preference.OnPreferenceChangeListener changeListener,
			Preference.OnPreferenceClickListener clickListener) {
		if (isDisplayed) {
			if (isFeatureEnabled) {
				if (changeListener != null) {
					prefTOCheck.setOnPreferenceChangeListener(changeListener);
				}
				if (clickListener != null) {
					prefTOCheck.setOnPreferenceClickListener(clickListener);
				}
			} else {
				// disable the view if feature is not enabled.
				prefTOCheck.setEnabled(false);
				prefTOCheck.setShouldDisableView(true);
			}
		} else {
			// remove the preference if feature is not displayed.
			if (prefTOCheck.getDependency() != null) {
				prefTOCheck.setDependency(null);
			}
			prefParent.removePreference(prefTOCheck);
		}
	}
	
	/**
	 * Only a message still on screen has non-null fields, because the dialog's button clears both.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		/* save the message if dialog is currently displayed. */
		if (displayMsgTitle != null)
			outState.putString(BUNDLE_DISPLAY_TITLE, displayMsgTitle);
		if (displayMsgBody != null)
			outState.putString(BUNDLE_DISPLAY_BODY, displayMsgBody);
	}

	/**
	 * Relies on the rule kept by the displayMessage overloads: a null body means the title is a
	 * Constants.DialogID name, so valueOf can rebuild the enumerated dialog. Text titles with a
	 * body are shown again as they are.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		displayMsgTitle = savedInstanceState.getString(BUNDLE_DISPLAY_TITLE);
		displayMsgBody = savedInstanceState.getString(BUNDLE_DISPLAY_BODY);

		if (displayMsgTitle != null) {
			/* If dialog is currently displayed, display it back. */
			if (displayMsgBody != null) {
				displayMessage(this, displayMsgTitle, displayMsgBody);
			} else {
				DebugUtils.DebugLog(TAG, "displayMsgTitle = " + displayMsgTitle);
				/* enumerated message. */
				Constants.DialogID dialog = Constants.DialogID
						.valueOf(displayMsgTitle);
				displayMessage(this, dialog);
			}
		}
	}

	/**
	 * Dismisses the message dialog so it does not outlive the activity window.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (showMsgDialog != null)
			showMsgDialog.dismiss();
	}

	/**
	 * Returns false for any ID without a boolean policy, including LOCK_MSG, NAME and EMAIL.
	 */
	private boolean getValueByPrefID(int id) {
		switch (id) {
		case AUTO_LOCK:
			return polManager.getAutoLockOnSIMChangePolicy();
		case ALARM:
			return polManager.getAlarmOnLockPolicy();
		case LOCATION:
			return polManager.getLocationOnLockPolicy();
		case AIRPLACE_LOCK:
			return polManager.getAirplaneLockPolicy();
		}
		return false;
	}

	/**
	 * IDs not listed are ignored, so a wrong ID silently stores nothing.
	 */
	private void setValueByPrefID(int id, boolean val) {
		switch (id) {
		case AUTO_LOCK:
			polManager.setAutoLockOnSIMChangePolicy(val);
			break;
		case ALARM:
			polManager.setAlarmOnLockPolicy(val);
			break;
		case LOCATION:
			polManager.setLocationOnLockPolicy(val);
			break;
		case AIRPLACE_LOCK:
			polManager.setAirplaneLockPolicy(val);
			break;
		}
	}

	private void setValueByPrefID(int id, String val) {
		switch (id) {
		case LOCK_MSG:
			polManager.setLockMesage(val);
			break;
		case NAME:
			polManager.setUserName(val);
			break;
		case EMAIL:
			polManager.setUserEmail(val);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns an empty string for IDs outside the three text settings, so callers never get null
	 * from the default path.
	 */
	private String getValuebyPrefID(int id) {
		switch (id) {
		case LOCK_MSG:
			return polManager.getLockMessage();
		case NAME:
			return polManager.getUserName();
		case EMAIL:
			return polManager.getUserEmail();
		default:
			return "";
		}
	}

	/**
	 * Returning true lets the platform save the new value; returning false rejects it. Keys are
	 * compared against resource strings in order, and a key that matches no branch, or a null key,
	 * is rejected.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		DebugUtils.DebugLog(TAG, "preference = " + preference);
		String prefKey = preference.getKey();
		if (prefKey == null) {
			return false;
		} else {
			DebugUtils.DebugLog(TAG, "prefKey = " + prefKey);
		}

		if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_lock_msg_key)) == 0) {
			DebugUtils.DebugLog("Preferences", (String) newValue);
			// An empty or null lock message is rejected, so the stored message keeps its previous
			// value.
			if (newValue == null || ((String) newValue).length() < 1)
				return false;
			setValueByPrefID(LOCK_MSG, (String) newValue);
			return true;
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_edit_email_key)) == 0) {
			DebugUtils.DebugLog("Preferences", (String) newValue);
			// An invalid address shows a toast and is rejected. A valid one is always stored, but
			// only sent to the server when it differs from the previous value.
			if (!StringUtils.isValidEmailString((String) newValue)) {
				DisplayUtils
						.displayToast(mContext, Constants.ToastID.EMAIL_INVALID);
				return false;
			}

			String strOldEmail = getValuebyPrefID(EMAIL);
			setValueByPrefID(EMAIL, (String) newValue);

			if (!strOldEmail.equals((String) newValue)) {
				WSServerInterface sendBuddiesToServer = new WSServerInterface(this, true, mCancelObj);
				WSBaseCommand userUpdate = CommandFactory.createWSCommand(this,
						Commands.UU);
				userUpdate.addKeyValue(UserUpdateCommand.Keys.e.toString(),
						(String) newValue);
				sendBuddiesToServer.addCommand(userUpdate);
				sendBuddiesToServer.sendCommandsToServer(false, true, false);
			}

			return true;
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_edit_name_key)) == 0) {
			DebugUtils.DebugLog("Preferences", (String) newValue);
			setValueByPrefID(NAME, (String) newValue);
			return true;
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_alarm_key)) == 0) {
			DebugUtils.DebugLog("Preferences", "ALARM - " + (Boolean) newValue);
			setValueByPrefID(ALARM, (Boolean) newValue);
			return true;
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_auto_send_location_key)) == 0) {
			DebugUtils.DebugLog("Preferences", "LOC - " + (Boolean) newValue);
			setValueByPrefID(LOCATION, (Boolean) newValue);
			return true;
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_airplane_lock_key)) == 0) {
			DebugUtils.DebugLog("Preferences",
					"Airplane lock - " + (Boolean) newValue);
			setValueByPrefID(AIRPLACE_LOCK, (Boolean) newValue);
			return true;
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_sim_lock_key)) == 0) {
			DebugUtils.DebugLog("Preferences", "SIM LOCK -" + (Boolean) newValue);
			setValueByPrefID(AUTO_LOCK, (Boolean) newValue);

			// Turning the SIM lock off also unchecks the alarm checkbox and clears the alarm
			// policy, so the alarm never stays on by itself.
			if ((Boolean) newValue == false) {
				DebugUtils.DebugLog("Preferences",
						"SIM LOCK false - changing alarm to false as well");
				// When the lock is disabled, disable alarm as well
				PreferenceManager prefMgr = getPreferenceManager();
				Preference pref = (Preference) prefMgr
						.findPreference(getResources().getString(
								R.string.ws_pref_alarm_key));
				((CheckBoxPreference) pref).setChecked(false);
				setValueByPrefID(ALARM, false);
			}
			return true;
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_auto_backup_enabled_key)) == 0) {
			// Turning the switch on is rejected when no content type is supported, so the checkbox
			// stays off. If supported types exist but all read false, every supported checkbox is
			// checked first. For example, with call logs and SMS supported and both stored false,
			// enabledContents is 0 and both are checked before the switch schedules a backup.
			if ((Boolean) newValue) {
				//If app is not support for any backup? then don't set AutoBackup Flag.
				if(!mIsSupportBackupCallLogs && !mIsSupportBackupSms && !mIsSupportBackupContacts)
					return false;
				
				// Count the supported backup options that are turned on.
				SharedPreferences sp = preference.getSharedPreferences();
				int enabledContents = 0;
				enabledContents += mIsSupportBackupCallLogs && sp.getBoolean(getResources().getString(R.string.ws_pref_auto_backup_call_logs_key), true)? 1:0;
				enabledContents += mIsSupportBackupSms && sp.getBoolean(getResources().getString(R.string.ws_pref_auto_backup_sms_key), true)? 1:0;
				enabledContents += mIsSupportBackupContacts && sp.getBoolean(getResources().getString(R.string.ws_pref_auto_backup_contacts_key), true)? 1:0;
				if (enabledContents == 0){
					/*
					 * If no option is set enable read sms, call logs and
					 * contacts for backup.
					 */
					// If support for call logs exist then set the flag for
					// backup in the pref.
					if (mIsSupportBackupCallLogs) {
						CheckBoxPreference callLogsPref = (CheckBoxPreference) getPreferenceManager()
								.findPreference(getResources().getString(
										R.string.ws_pref_auto_backup_call_logs_key));
						callLogsPref.setChecked(true);
					}
					// If support for SMS exist then set the flag for backup in
					// the pref.
					if (mIsSupportBackupSms) {
						CheckBoxPreference smsPref = (CheckBoxPreference) getPreferenceManager()
								.findPreference(getResources().getString(
										R.string.ws_pref_auto_backup_sms_key));
						smsPref.setChecked(true);
					}
					// If support for contacts exist then set the flag for
					// backup in the pref.
					if (mIsSupportBackupContacts) {
						CheckBoxPreference contactsPref = (CheckBoxPreference) getPreferenceManager()
								.findPreference(
										getResources()
												.getString(
														R.string.ws_pref_auto_backup_contacts_key));
						contactsPref.setChecked(true);
					}
				}
			}
			changeAutoBackupSwitch((Boolean) newValue);
			return true;

		} else if(prefKey.compareTo(getResources().getString(
				R.string.ws_pref_auto_backup_call_logs_key)) == 0 ||
				prefKey.compareTo(getResources().getString(
						R.string.ws_pref_auto_backup_sms_key)) == 0 ||
				prefKey.compareTo(getResources().getString(
						R.string.ws_pref_auto_backup_contacts_key)) == 0){
			// If all are set to false, unset the auto backup option if it is
			// enabled.
			if((Boolean) newValue == false)
			{
				// Count the supported backup options that are still turned on.
				SharedPreferences sp = preference.getSharedPreferences();
				int enabledContents = 0;
				enabledContents += mIsSupportBackupCallLogs && sp.getBoolean(getResources().getString(R.string.ws_pref_auto_backup_call_logs_key), true)? 1:0;
				enabledContents += mIsSupportBackupSms && sp.getBoolean(getResources().getString(R.string.ws_pref_auto_backup_sms_key), true)? 1:0;
				enabledContents += mIsSupportBackupContacts && sp.getBoolean(getResources().getString(R.string.ws_pref_auto_backup_contacts_key), true)? 1:0;
				String mainKey = getResources().getString(R.string.ws_pref_auto_backup_enabled_key);
				if(enabledContents <= 1)
				{
					PreferenceManager prefMgr = getPreferenceManager();
					CheckBoxPreference backupEnabled = (CheckBoxPreference) prefMgr
							.findPreference(mainKey);
					backupEnabled.setChecked(false);
					changeAutoBackupSwitch(false);
				}
			}
			return true;
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_auto_backup_time_key)) == 0) {
			// Backup time is preference change function. It has to be set the
			// next timer
			// as per this.
			String strTime = getString(R.string.ws_pref_auto_backup_time_summary);
			// The summary is filled from PolicyManager's auto backup time.
			strTime = StringUtils.populateResourceString(strTime, new String[]{polManager.getAutoBackupTime()});
			preference.setSummary(strTime);

			/*
			 * If the time to backup is changed then update the time for
			 * backup.
			 */
			if (PhoneUtils.getSDKVersion(mContext) >= 4)
				polManager
						.setLastAutoBackupTime((System.currentTimeMillis() - 1000 * 60 * 60 * 48));
			else
				polManager.setLastAutoBackupTime((System.currentTimeMillis()));

			// And set the next timer schedule as per the value to ensure
			// backup time is changed.
			AutoBackupTask.scheduleNextAutoBackupTask(mContext);
			return true;
		}
		else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_sa_on_off_key)) == 0) {
			((CheckBoxPreference) preference).setChecked((Boolean) newValue);
			DebugUtils.DebugLog(TAG, "New value = " + newValue);
			if ((Boolean) newValue) {
				// We have to enable the site advisor notification.
				WSComponentManager.enableSA(thisActivity);
			} else {
				// We have to disable the site advisor notification.
				WSComponentManager.disableSA(thisActivity);
			}
		}
		return false;
	}

	/**
	 * Returning false lets the platform continue its own click handling. For PreferenceScreen
	 * entries the platform opens the sub-screen dialog before calling this listener, so
	 * getDialog() returns the dialog just shown and its title can be replaced.
	 */
	public boolean onPreferenceClick(Preference preference) {
		String prefKey = preference.getKey();
		DebugUtils.DebugLog(TAG, "Preferences clicked = " + prefKey);

		if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_edit_buddy_key)) == 0) {

			DebugUtils.DebugLog("Preferences", "Edit buddy clicked");
			Intent goEditBuddyActivity = new Intent(
					"com.quavevex.edit_buddy_list")
					.putExtra("com.quavevex.edit_buddy_notify", false);
			startActivity(goEditBuddyActivity);
			return true;
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_change_pin_key)) == 0) {
			Intent goToChangePinActivity = new Intent(
					"com.quavevex.change_pin");
			startActivity(goToChangePinActivity);
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_safe_sim_key)) == 0) {
			// Stores the current IMSI as a safe SIM, confirms it with an enumerated dialog, and
			// disables the entry so the same SIM is not added twice from this screen.
			polManager.addSafeSIM(PhoneUtils.getCurrentIMSI(this));
			displayMessage(this, Constants.DialogID.SIM_IMSI_ADDED);
			preference.setEnabled(false);
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_upa_key)) == 0) {
			UninstallerUtils.installUninstallerListener(mContext);
		} else if (prefKey.compareTo(getResources().getString(
				R.string.ws_pref_auto_backup_time_key)) == 0) {
			// Show the dialog to update the time.
			showDialog(0);
			return false;
		} else if (prefKey.compareTo(getString(R.string.ws_pref_vsm_settings)) == 0) {
			WSComponentManager.launchVSMSettings(this);
		} else if (prefKey.compareTo(getString(R.string.ws_pref_csf_settings)) == 0) {
			WSComponentManager.launchCSFSettings(this);
		} else if (prefKey.compareTo(getString(R.string.ws_pref_appalert_settings)) == 0) {
			WSComponentManager.launchAASettings(this);
		} else if(prefKey.compareTo(getResources().getString(R.string.ws_pref_uninstall_guide)) == 0) {
			createInstallationGuideDialog();
		} else if(prefKey.compareTo(getString(R.string.ws_pref_screen_track)) == 0) {
			// Show the app name in the title of the sub screen.
			PreferenceManager prefMgr = getPreferenceManager();
			PreferenceScreen prefScreen = (PreferenceScreen) prefMgr
					.findPreference(getResources().getString(
							R.string.ws_pref_screen_track));
			prefScreen.getDialog().setTitle(
					StringUtils.populateResourceString(
							getString(R.string.ws_pref_general_settings_app_name),
							new String[] { mAppName }));

		} else if(prefKey.compareTo(getString(R.string.ws_pref_screen_backup)) == 0) {
			PreferenceManager prefMgr = getPreferenceManager();
			PreferenceScreen prefScreen = (PreferenceScreen) prefMgr
					.findPreference(getResources().getString(
							R.string.ws_pref_screen_backup));
			prefScreen.getDialog().setTitle(
					StringUtils.populateResourceString(
							getString(R.string.ws_pref_auto_backup_settings_app_name),
							new String[] { mAppName }));
		} else if(prefKey.compareTo(getString(R.string.ws_pref_screen_lock)) == 0) {
			PreferenceManager prefMgr = getPreferenceManager();
			PreferenceScreen prefScreen = (PreferenceScreen) prefMgr
					.findPreference(getResources().getString(
							R.string.ws_pref_screen_lock));
			prefScreen.getDialog().setTitle(
					StringUtils.populateResourceString(
							getString(R.string.ws_pref_lock_settings_app_name),
							new String[] { mAppName }));
		}
		return false;
	}

	/**
	 * The message names the app. Yes opens the system security settings through the settings
	 * action string, and No only closes the dialog.
	 */
	private void createInstallationGuideDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getString(R.string.ws_uninstall_guide_text);
		message = StringUtils.populateResourceString(message, new String[]{getString(R.string.ws_app_name)});
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.ws_no), null);
		builder.setPositiveButton(R.string.ws_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DebugUtils.DebugLog(TAG,
								"Ok button is clicked");
						Intent intent = new Intent(
								"android.settings.SECURITY_SETTINGS");
						startActivity(intent);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Stores the time picked in the dialog into the auto backup time
	 * preference.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			PreferenceManager prefMgr = getPreferenceManager();
			TimePickerPreference timePref = (TimePickerPreference)prefMgr.findPreference(getResources().getString(R.string.ws_pref_auto_backup_time_key));
			timePref.setTime(hourOfDay, minute);
		}
	};
	static final int TIME_DIALOG_ID = 0;

	/**
	 * Seeds the picker from the time preference, uses a 24-hour view, and swaps in
	 * CustomTimePickerDialog so its title survives time changes. Unknown IDs get null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TIME_DIALOG_ID:
			// Creating and returning Time Picker Dialog
			PreferenceManager prefMgr = getPreferenceManager();
			TimePickerPreference timePref = (TimePickerPreference)prefMgr.findPreference(getResources().getString(R.string.ws_pref_auto_backup_time_key));
			CustomTimePickerDialog tpDialog = new CustomTimePickerDialog(this, mTimeSetListener, timePref.getHour(), timePref.getMinute(), true);
			tpDialog.setTitle(R.string.ws_pref_auto_backup_time_title);
			return tpDialog;
			default:
			break;
		}
		return null;
	}
	
	/**
	 * A managed dialog is reused after its first creation, so the displayed time is reloaded from
	 * the preference each time before it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		 super.onPrepareDialog(id, dialog);
		 switch (id) {
			 case TIME_DIALOG_ID:
			 // Display the current time
			 	PreferenceManager prefMgr = getPreferenceManager();
			 	TimePickerPreference timePref= (TimePickerPreference)prefMgr.findPreference(getResources().getString(R.string.ws_pref_auto_backup_time_key));
				TimePickerDialog timePickerDialog= (TimePickerDialog) dialog;
				timePickerDialog.updateTime(timePref.getHour(),timePref.getMinute());
				break;
			 default:
			 break;
		 }
	}
	 
	/**
	 * The enum name is stored as the title with a null body, which marks this as an enumerated
	 * dialog for onRestoreInstanceState. Pressing a button clears both fields so a later state
	 * save does not reopen it.
	 */
	private void displayMessage(Context context, Constants.DialogID dialog) {
		displayMsgTitle = dialog.toString();
		displayMsgBody = null;
		showMsgDialog = DisplayUtils.displayMessage(context, dialog,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						displayMsgBody = displayMsgTitle = null;
					}
				});
	}

	/**
	 * Title and body are kept as text so the same message can be rebuilt after recreation; a
	 * button press clears them.
	 */
	private void displayMessage(Context context, String title, String msg) {
		displayMsgTitle = title;
		displayMsgBody = msg;
		showMsgDialog = DisplayUtils.displayMessage(context, title, msg,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						displayMsgBody = displayMsgTitle = null;
					}
				});
	}
	
	/**
	 * Enabling shows the auto backup info message on SDK 4 and above, sets the last backup time
	 * (48 hours back on SDK 4 and above, now below that), then schedules the next task. Disabling
	 * only resets the last backup time to 0 and schedules nothing.
	 */
	private void changeAutoBackupSwitch(boolean enable){
		if(enable){
			if (PhoneUtils.getSDKVersion(mContext) >= 4) {
				DebugUtils.DebugLog(TAG,
						"Auto backup enabled");
				displayMessage(this, getString(R.string.ws_app_name), getString(R.string.ws_auto_backup_info));
				polManager
						.setLastAutoBackupTime((System.currentTimeMillis() - 1000 * 60 * 60 * 48));
			} else
				polManager
						.setLastAutoBackupTime((System.currentTimeMillis()));
			// If auto backup is enabled then set the next timer task.
			AutoBackupTask.scheduleNextAutoBackupTask(mContext);
		}else{
			// Reset the last backup time
			polManager.setLastAutoBackupTime(0);
		}
	}

	/**
	 * TimePickerDialog changes its title to the selected time whenever the time changes; this
	 * subclass remembers the title given by resource ID and puts it back after each change.
	 */
	class CustomTimePickerDialog extends TimePickerDialog{

		String strTitle = "";
		public CustomTimePickerDialog(Context context,
				OnTimeSetListener callBack, int hourOfDay, int minute,
				boolean is24HourView) {
			super(context, callBack, hourOfDay, minute, is24HourView);
		}
		
		/**
		 * Stores the resolved text so onTimeChanged can restore it. Only the int overload stores
		 * it, so titles set directly as text are not remembered.
		 */
		@Override
		 public void setTitle(int titleId) {
			 super.setTitle(titleId);
			 strTitle = getString(titleId);
		 }

		  @Override
		  public void onTimeChanged(TimePicker view, int hourOfDay, int minute)  {
			  super.onTimeChanged(view,hourOfDay,minute);
			  // Calls the CharSequence overload, not setTitle(int), so the saved text is not
			  // overwritten and the calls do not recurse.
			  setTitle(strTitle);
		  }
		
	}
}
