package com.quavevex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.mss.ui.ActivityTracker;
import com.zenrivio.mss.ui.MMSListActivity;
import com.quavevex.R;
import com.quavevex.c2dm.C2DMManager;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.FeatureConfig;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.managers.BrandManager;
import com.quavevex.managers.DeviceManager;
import com.quavevex.network.NetworkManager;
import com.quavevex.utils.ApplicationUtils;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.ODTUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.UninstallerUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class serves as a notification centre for the application. It
 * displays any potentially annoying things that require some attention from the
 * user. For example, if the GPS setting has not been turned on, this will get
 * displayed in a notification in the Action Center.
 * 
 */
public class ActionCenterActivity extends MMSListActivity implements
		android.view.View.OnClickListener, StateListener {

	/**
	 * Boolean extra that makes a fresh launch open the payment flow straight away from onCreate.
	 */
	public static final String ACENTER_GOTO_PURCHASE = "ACENTER_GOTO_PURCHASE";

	public static final String ACENTER_NOTIFICATION_TIME = "ACENTER_NOTIFICATION_TIME";

	/* Warning identifiers */
	public static final int WARNING_GPS = 0;

	public static final int WARNING_INACTIVITY_LOCK = 1;

	public static final int WARNING_TRIAL = 2;

	public static final int WARNING_FREE = 3;

	public static final int WARNING_UPA = 4;

	public static final int WARNING_AUTOBACKUP = 5;

	public static final int WARNING_DEVICE_ADMIN = 6;

	public static final int WARNING_REGISTER_C2DM = 7;

	public static final int WARNING_NEW_UPDATE = 8;

	/**
	 * Highest warning id, so every per-warning array below must have exactly 10 entries in
	 * WARNING_* order.
	 */
	public static final int WARNING_CONFLICT_APP = 9;

	private static final String TAG = "ActionCenterActivity";

	// Constant representing the subtexts presented based on the trial day
	private static final int[] WARNING_TRIAL_SUB_TEXTS = {
			R.string.ws_acenter_warning_trial_days_sub,
			R.string.ws_acenter_warning_trial_1day_sub,
			R.string.ws_acenter_warning_trial_today_sub,
			R.string.ws_acenter_warning_trial_expired_sub };

	/**
	 * Feature configuration that decides whether each warning is enabled.
	 */
	private static FeatureConfig[] mWarningConfig = {
			WSFeatureConfig.ETrack_Location, MSSComponentConfig.EEnabled,
			MSSComponentConfig.EEnabled,
			MSSComponentConfig.EEnabled, MSSComponentConfig.EEnabled,
			WSFeatureConfig.EMainMenu_BackupData, MSSComponentConfig.EEnabled,
			MSSComponentConfig.EEnabled, MSSComponentConfig.EEnabled, MSSComponentConfig.EWS};

	// Currently displayed dialog
	Dialog mDialogShown;

	// Progerss Dialog being shown
	ProgressDialog mProgDiaglog;

	// Reference to the configuration manager
	ConfigManager mConfigManager;

	// Reference to Policy Manager
	PolicyManager mPolicyManager;

	// Reference to the Application context
	Context mContext;

	// Button that moves the user to the next activity
	Button mContinueButton;

	Button mWarningDisplayButton;

	// Button that launches another Android product
	Button mLaunchOtherAppButton;

	/**
	 * Used as the row click listener and as the dialog owner inside anonymous classes, where
	 * "this" would mean the inner object.
	 */
	final Activity thisActivity = this;

	// Adapter being used to display the notifications
	IconicAdapter mAdapter;

	// set when a conflicting app is installed
	static String conflictPackageName = "";
	/**
	 * Static and overwritten by every getWarningsList call, so the adapter and the uninstall
	 * action read whatever the last scan found.
	 */
	static String conflictAppName = "";

	// Container that holds the ListMenuItems that are going to be displayed in
	// the Notifications Screen
	ListMenuItemContainer listMenuItems;

	/**
	 * Replaces the footer button's id so onClick can switch on it together with row ids. Rows use
	 * the warning ids 0 to 9, so this must stay outside that range.
	 */
	private final int CONTINUE_ID = 100;

	/**
	 * Receiver for this action is registered in onResume and unregistered in onPause, so updates
	 * only arrive while the screen is in front.
	 */
	private final IntentFilter FILTER_UPDATED_SUBSCRIPTION = new IntentFilter(
			"com.quavevex.updated_subscription");

	// handles the logic for registering for C2DM messages
	C2DMManager mC2DMManager = null;

	// Resources to display the text and the images for different notifications
	int[] mWarningButtonText = { R.string.ws_enable, R.string.ws_enable,
			R.string.ws_more_info, R.string.ws_more_info, R.string.ws_install,
			R.string.ws_enable, R.string.ws_enable, R.string.ws_enable,
			R.string.ws_update, R.string.ws_install };

	/**
	 * These arrays, together with mWarningConfig, are indexed by WARNING_* id. Adding a warning
	 * means adding an entry to each one at the same position. Entry 1 here is replaced on SDK
	 * below 8 by getWarningsList.
	 */
	public int[] mWarningSubText = { R.string.ws_acenter_warning_gps_sub,
			R.string.ws_acenter_warning_inactivity_lock_sub_2_2,
			R.string.ws_acenter_warning_trial_sub,
			R.string.ws_acenter_warning_free_sub,
			R.string.ws_acenter_warning_upa_sub,
			R.string.ws_acenter_warning_autobackup_sub,
			R.string.ws_acenter_warning_device_admin_sub,
			R.string.ws_acenter_warning_register_c2dm_sub,
			R.string.ws_acenter_warning_update_app_sub,
			R.string.ws_acenter_warning_norton};

	int[] mWarningMainText = { R.string.ws_acenter_warning_gps_main,
			R.string.ws_acenter_warning_inactivity_lock_main,
			R.string.ws_acenter_warning_trial_main,
			R.string.ws_acenter_warning_free_main,
			R.string.ws_acenter_warning_upa_main,
			R.string.ws_acenter_warning_autobackup_main,
			R.string.ws_acenter_warning_device_admin_main,
			R.string.ws_acenter_warning_register_c2dm_main,
			R.string.ws_acenter_warning_update_app_main,
			R.string.ws_acenter_warning_apps_conflict };

	int[] mWarningIcon = { R.drawable.ws_gps, R.drawable.ws_inactivity_lock,
			R.drawable.ws_trial_free, R.drawable.ws_trial_free,
			R.drawable.ws_install_upa, R.drawable.ws_autobackup,
			R.drawable.ws_admin, R.drawable.ws_icon, R.drawable.ws_icon, R.drawable.ws_icon };

	/**
	 * Holds warning ids in display order, not menu ids. It stays empty until the first onResume,
	 * so the adapter starts with no rows.
	 */
	int[] menuIds = new int[0];

	// Needs to be Initialized in oncreate
	View warningView;

	// Needs to be Initialized in oncreate
	String mAppName = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Intializing the Config Manager
		mConfigManager = ConfigManager.getInstance(getApplicationContext());
		mPolicyManager = PolicyManager.getInstance(getApplicationContext());

		mContext = getApplicationContext();

		mAppName = getString(R.string.ws_app_name);
		setTitle(StringUtils.populateResourceString(
				getString(R.string.ws_screen_title_action_center),
				new String[] { mAppName }));


		// Setting up the banner in the header
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View banner = mInflater.inflate(R.layout.banner, null);
		banner.setPadding(0, 10, 0, 15);
		// Passing false makes the banner unselectable. All headers and the footer are added before
		// setListAdapter, which older ListView versions require.
		getListView().addHeaderView(banner, "", false);
		BrandManager.setDrawable(this, new int[] { R.id.Banner },
				new int[] { 2 });

		// Setting up the warning sign in the header
		warningView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.action_center_header, null);
		getListView().addHeaderView(warningView);

		LinearLayout linearLayout = (LinearLayout) warningView
				.findViewById(R.id.WarningLayout);
		ImageView warningImage = (ImageView) linearLayout
				.findViewById(R.id.WarningImage);
		TextView warningText = (TextView) linearLayout
				.findViewById(R.id.WarningText);

		warningText.setText(getResources().getString(
				R.string.ws_acenter_header_text));
		warningText.setTextColor(Color.RED);
		warningImage.setImageDrawable(getResources().getDrawable(
				R.drawable.ws_warning_icon));
		// End of the Setting up the warning sign in the header

		// Setting up the footer
		View footer = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.action_center_footer, null);
		footer.setPadding(0, 5, 0, 5);
		getListView().addFooterView(footer);
		getListView().setBackgroundColor(Color.BLACK);

		// Adding onclick for the continue button.....
		mContinueButton = (Button) footer.findViewById(R.id.ACContinue);
		mContinueButton.setId(CONTINUE_ID);
		mContinueButton.setOnClickListener(this);

		// Every addNewMenuItem call appends an item here.
		listMenuItems = new ListMenuItemContainer(mConfigManager);
		// Setting up the ListAdapter
		mAdapter = new IconicAdapter(this);
		setListAdapter(mAdapter);

		Intent intent = getIntent();
		DebugUtils.DebugLog(TAG, "Intent received - " + intent.getAction());

		// Skipped when the activity is being recreated, so the payment screen is not opened a
		// second time after a configuration change.
		if (savedInstanceState == null
				&& getIntent().getBooleanExtra(ACENTER_GOTO_PURCHASE, false)) {
			// When Action Center is launched with this intent, launch payment
			// Screen.
			ODTUtils.checkPaymentMode(this, null, false);
		}
	}

	/**
	 * Initialize the menu
	 */
	void initMenu() {

		// Passing this activity with true makes getWarningsList also add list menu items, which
		// dereferences this instance.
		menuIds = getWarningsList(this, true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerReceiver(mSubscriptionChangeReceiver,
				FILTER_UPDATED_SUBSCRIPTION);

		relistWarnings();

		// Fetched again on every resume because onPause may drop the singleton while it is idle.
		mC2DMManager = C2DMManager.getInstance(getApplicationContext());
		mC2DMManager.setActivationListener(this);
		initC2DMUI();
	}

	/**
	 * Rebuilds the list of warnings and refreshes the adapter.
	 */
	private void relistWarnings() {
		initMenu();
		mAdapter.notifyDataSetChanged();

		int length = menuIds.length;
		// With no warnings, the red header switches to a tick and a count of "0".
		if (length == 0) {
			((ImageView) warningView.findViewById(R.id.WarningImage))
					.setImageResource(R.drawable.ws_tick);
			String noWarningText = getString(R.string.ws_acenter_notification);
			noWarningText = StringUtils.populateResourceString(noWarningText,
					new String[] { "0" });

			TextView noWarning = (TextView) warningView
					.findViewById(R.id.WarningText);
			noWarning.setText(noWarningText);
			noWarning.setTextColor(Color.WHITE);
		} else {
			((ImageView) warningView.findViewById(R.id.WarningImage))
					.setImageResource(R.drawable.ws_warning_icon);
			TextView warningText = (TextView) warningView
					.findViewById(R.id.WarningText);
			warningText.setText(getString(R.string.ws_acenter_header_text));
			warningText.setTextColor(Color.RED);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mSubscriptionChangeReceiver);
		// Open dialogs are dismissed on pause so they do not outlive the window they belong to.
		if (mProgDiaglog != null)
			if (mProgDiaglog.isShowing()) {
				mProgDiaglog.dismiss();
			}
		if (mDialogShown != null)
			if (mDialogShown.isShowing()) {
				mDialogShown.dismiss();
			}
		// Drop the C2DM manager instance when it is idle
		if(mC2DMManager.getCurrentState() == 0){
			C2DMManager.setInstanceToNull();
		}
	}

	/**
	 * Construct the list of warnings to be displayed in the action center, based on
	 * application state. The list contains a unique entry for each warning that must
	 * be displayed to the user.
	 * 
	 * @param activity   Used to obtain a context and to check permissions
	 * @param addWarningToList   Whether to also add the warnings as menu items of the activity
	 * @return list of warnings to be displayed in the action center
	 */
	public static int[] getWarningsList(final Activity activity, boolean addWarningToList) {
		// One slot per warning id. The displayed order follows the order of the checks below, not
		// the id order.
		Vector<Integer> warningsVector = new Vector<Integer>(10);
		int menuID = 0;
		boolean writeSecureSettings = false;
		ActionCenterActivity acenterActivity = null;

		Context context = activity.getApplicationContext();

		// When addWarningToList is true the activity must be an ActionCenterActivity, because
		// acenterActivity is dereferenced without a null check.
		if (activity instanceof ActionCenterActivity)
			acenterActivity = (ActionCenterActivity) activity;
		ConfigManager mConfigManager				= ConfigManager.getInstance(context);
		PolicyManager mPolicyManager = PolicyManager.getInstance(context);

		// When the app holds this permission, the UPA and GPS warnings are never added.
		if (PackageManager.PERMISSION_GRANTED == activity.checkPermission(
				"android.permission.WRITE_SECURE_SETTINGS", Process.myPid(),
				Process.myUid()))
			writeSecureSettings = true;

		// Trial and free warnings exclude each other. A free subscription that was a trial at
		// expiry still gets the trial warning.
		if (mConfigManager
				.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
			// If on trial, or the trial subscription has expired
			if (mConfigManager.isTrial()
					|| (mConfigManager.isFree() && mPolicyManager
							.wasSubscriptionTrialAtExpiry())) {
				addToWarningVectorIfFeatureVisible(context, warningsVector, WARNING_TRIAL);
				if (addWarningToList){
				    // menuID is incremented even when addNewMenuItem drops the item because its
				    // feature is disabled.
				    acenterActivity.addNewMenuItem(++menuID, WARNING_TRIAL);
				}
			} else {
				// If on the free subscription
				if (mConfigManager.isFree()) {
					addToWarningVectorIfFeatureVisible(context, warningsVector, WARNING_FREE);
					if (addWarningToList){
						acenterActivity.addNewMenuItem(++menuID, WARNING_FREE);
					}
				}
			}
		}

		// Show warnings in the Action Center if there are any conflicting apps
		// installed on the device. 
		conflictAppName = "";
		// Cleared first so that a conflict found by an earlier scan is not shown once the app is
		// gone.
		conflictPackageName = "";
		if (mConfigManager
				.getBooleanConfig(ConfigManager.Configuration.CONFLICTING_APP_CHECK)) {
			if (ApplicationUtils.hasConflictingApp(context)) {
				conflictPackageName = ApplicationUtils.conflictPackageName;
				conflictAppName = ApplicationUtils.conflictAppName;
				addToWarningVectorIfFeatureVisible(context, warningsVector, WARNING_CONFLICT_APP);
	
				if (addWarningToList){
					acenterActivity.addNewMenuItem(++menuID, WARNING_CONFLICT_APP);
	
				}
			}
		}

		// Show WARNINGS in the Action Center, if UPA is enabled
		if ((PhoneUtils.getSDKVersion(context) < 8)
				&& (mConfigManager
						.getBooleanConfig(ConfigManager.Configuration.UPA_ENABLED))) {
			if ((false == writeSecureSettings)
					&& (!UninstallerUtils
							.isUninstallerAppInstalled(context))) {
				addToWarningVectorIfFeatureVisible(context, warningsVector, WARNING_UPA);

				if (addWarningToList)
					acenterActivity.addNewMenuItem(++menuID, WARNING_UPA);
			}
		}

		// Add the C2DM Warning if the device is not registered with C2DM
		if (C2DMManager.isC2DMAllowed(context)) {
			if (!mPolicyManager.isC2DMRegistered()) {
				addToWarningVectorIfFeatureVisible(context, warningsVector, WARNING_REGISTER_C2DM);

				if (addWarningToList)
					acenterActivity
							.addNewMenuItem(++menuID, WARNING_REGISTER_C2DM);

			}
		}
		// Add the Device Admin Warning if the device is on 2.2 and if the device admin
		// is not active
		if (PhoneUtils.getSDKVersion(context) >= 8) {
			DeviceManager deviceManager = DeviceManager.getInstance(context);
			if (!deviceManager.isWSAdminEnabled()) {
				addToWarningVectorIfFeatureVisible(context, warningsVector, WARNING_DEVICE_ADMIN);

				if (addWarningToList)
					acenterActivity.addNewMenuItem(++menuID,
							WARNING_DEVICE_ADMIN);
			}
		}

		// Show WARNING in the Action Center, if the GPS service is not turned
		// ON
		if (!writeSecureSettings) {
			if (PhoneUtils.isGPSAvailable(context)) {
				String mstrLocationProviders = Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

				// A missing setting counts as an empty provider list, so the GPS warning is shown.
				if (null == mstrLocationProviders) {
					mstrLocationProviders = "";

				}

				// contains() is case sensitive, so each accepted spelling is tested separately.
				if (!mstrLocationProviders.contains("gps")
						&& !mstrLocationProviders.contains("GPS")
						&& !mstrLocationProviders.contains("Gps")) {
					addToWarningVectorIfFeatureVisible(context, warningsVector, WARNING_GPS);

					if (addWarningToList)
						acenterActivity.addNewMenuItem(++menuID, WARNING_GPS);
				}
			}
		}

		// Show WARNING in the Action Center, if the auto-backup is not
		// turned on.
		if (!mPolicyManager.isAutoBackupEnabled()) {
			// The warning is shown only when both the backup menu entry and the warning's own
			// config are enabled.
			if (WSFeatureConfig.EMainMenu_BackupData.isDisplayed(context)) {
				addToWarningVectorIfFeatureVisible(context, warningsVector, WARNING_AUTOBACKUP);

				if (addWarningToList)
					acenterActivity.addNewMenuItem(++menuID,
							WARNING_AUTOBACKUP);
			}
		}

		// Show warning in the Action Center if an application update is
		// available
		if (mConfigManager
				.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED))
			if (!mPolicyManager.isAppUpdated()) {
				addToWarningVectorIfFeatureVisible(context, warningsVector, WARNING_NEW_UPDATE);

				if (addWarningToList)
					acenterActivity.addNewMenuItem(++menuID,
							WARNING_NEW_UPDATE);
			}

		if (PhoneUtils.getSDKVersion(context) < 8) {
			try {
				// A missing setting reads as 0 and is treated as no lock pattern.
				int value = Settings.System.getInt(
						context.getContentResolver(),
						Settings.System.LOCK_PATTERN_ENABLED, 0);

				if (value == 0) {
					addToWarningVectorIfFeatureVisible(context, warningsVector, WARNING_INACTIVITY_LOCK);

					if (addWarningToList)
					{
						// Swaps in the pre-2.2 wording for this warning in this instance. Both the
						// menu item and getWarningSubText then use it.
						acenterActivity.mWarningSubText[1] = R.string.ws_acenter_warning_inactivity_lock_sub_2_1_and_less;
						acenterActivity.addNewMenuItem(++menuID,
								WARNING_INACTIVITY_LOCK);
					}
				}
			} catch (Exception e) {
				DebugUtils
						.ErrorLog(TAG,
								"Excepting in trying to get LOCK_PATTERN_ENABLED",
								e);
			}
		} else {

			/*
			 * Check if the inactivity lock is enabled
			 */
			DeviceManager deviceManager = DeviceManager
					.getInstance(context);
			try {
				// The minimum length is raised only around isPasswordSet and restored afterwards.
				if (deviceManager.isWSAdminEnabled()) {
					// Set the minimum password length if required
					deviceManager.setMinimumPasswordLengthIfRequired();

					if (!deviceManager.isPasswordSet()) {
						addToWarningVectorIfFeatureVisible(context, warningsVector, WARNING_INACTIVITY_LOCK);

						if (addWarningToList)
							acenterActivity.addNewMenuItem(++menuID,
									WARNING_INACTIVITY_LOCK);

					}

					// Reset the minimum length to what it was there before
					deviceManager.resetMinimumPasswordLength();
				}

			} catch (Exception e) {
				DebugUtils.ErrorLog(TAG,
						"Exception with device manager catched", e);
			}

		}

		// Copies the vector into a plain array in insertion order. An empty vector gives a
		// zero-length array.
		int finalList[] = new int[warningsVector.size()];
		Iterator<Integer> it = warningsVector.iterator();
		int i = 0;

		while (it.hasNext()) {
			finalList[i] = it.next();
			i++;
		}

		return finalList;
	}

	/**
	 * If a warning is enabled in the current build, add it to the list of warnings.
	 * @param context  Used to obtain a context 
	 * @param warningsVector   List of warnings to be displayed in the action center
	 * @param warning   The new warning to add to the list
	 */
	private static void addToWarningVectorIfFeatureVisible(Context context, Vector<Integer> warningsVector,
			int warning) {
			// This is the same config test that addNewMenuItem applies, so the returned ids and
			// the menu items are filtered alike.
			if (mWarningConfig[warning].isEnabled(context)){
			warningsVector.add(new Integer(warning));
			}
	}
	

	/**
	 * Add a new warning to the list of warnings.
	 * @param menuID   Identifier of the new menu item
	 * @param warningID   Parameter to identify the warning
	 */
	private void addNewMenuItem(int menuID, int warningID) {

		// check if the current warning is enabled or not
		if (mWarningConfig[warningID].isEnabled(getApplicationContext())) {
			// add a new ListMenuItem to the container
			listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
					menuID, mWarningIcon[warningID],
					mWarningMainText[warningID], mWarningSubText[warningID]));
		}
	}


	/**
	 * Gets the warning icon for the action center
	 */
	public int getWarningIcon(int position) {
		// position is a WARNING_* id, not a row index. The same holds for the other getWarning*
		// methods.
		int workingResource = mWarningIcon[position];

		switch (position) {
		case WARNING_FREE:
			if (mConfigManager
					.getBooleanConfig(ConfigManager.Configuration.SHOW_ACTION_CENTER_FREE_AD)) {
				workingResource = R.drawable.ws_icon;
			}
			break;
		}
		return workingResource;
	}

	/**
	 * Gets the warning button text for the action center
	 */
	public CharSequence getWarningButtonText(int position) {

		String workingResource = getString(mWarningButtonText[position]);

		switch (position) {
		case WARNING_FREE:
			if (mConfigManager
					.getBooleanConfig(ConfigManager.Configuration.SHOW_ACTION_CENTER_FREE_AD)) {
				workingResource = getString(R.string.ws_get_it);
			}
			break;
		}
		return workingResource;
	}

	/**
	 * Gets the warning sub text for the action center
	 */
	public CharSequence getWarningSubText(int position) {
		String workingResource = getString(mWarningSubText[position]);

		switch (position) {
		case WARNING_TRIAL:
			// Receives isFree(), and that value is what populateExpiryString gets.
			boolean isTrial = ConfigManager.getInstance(this).isFree();

			long remainingTime = PolicyManager.getInstance(this)
					.subscriptionRemainingTime(false);
			// Rounds up to whole days at 86400000 ms per day. For example, 1 ms gives 1, 86400000
			// gives 1, 86400001 gives 2, and a negative remaining time gives 0.
			long daysLeft = 0;
			if (remainingTime >= 0) {
				// Round the remaining time up to whole days
				daysLeft = (remainingTime + 86400000L - 1) / 86400000L;
			}
			workingResource = StringUtils.populateExpiryString(this,
					WARNING_TRIAL_SUB_TEXTS, isTrial, daysLeft);
			break;
		case WARNING_FREE:
			if (mConfigManager
					.getBooleanConfig(ConfigManager.Configuration.SHOW_ACTION_CENTER_FREE_AD)) {
				workingResource = getString(R.string.ws_acenter_warning_free_ad_sub);
			} else {
				workingResource = StringUtils.populateResourceString(
						workingResource, new String[] { mAppName });
			}
			break;
		case WARNING_NEW_UPDATE:
		case WARNING_DEVICE_ADMIN:
		case WARNING_UPA:
			workingResource = StringUtils.populateResourceString(
					workingResource, new String[] { mAppName });
			break;
		case WARNING_REGISTER_C2DM:
			workingResource = StringUtils.populateResourceString(
					workingResource, new String[] { mAppName });

			break;
		case WARNING_CONFLICT_APP:
			// The template receives three arguments: this app's name, then the conflicting app's
			// name twice.
			workingResource = getString(R.string.ws_acenter_warning_norton);
			workingResource = StringUtils.populateResourceString(
					workingResource, new String[] { getString(R.string.ws_app_name), conflictAppName, conflictAppName});
			break;
		}

		return workingResource;
	}

	/**
	 * Gets the warning main text for the action center
	 */
	public CharSequence getWarningMainText(int position) {
		String workingResource = getString(mWarningMainText[position]);

		return workingResource;

	}

	@Override
	public void onListItemClick(ListView parent, View view, int position,
			long id) {
		DebugUtils.DebugLog(TAG, "View id = " + view.getId());

		view.getId();

	}

	@Override
	public void onClick(View v) {

		DebugUtils.DebugLog(TAG, "Clicked on Id " + v.getId());

		switch (v.getId()) {
		case CONTINUE_ID:
			// When no other tracked activity is left, the main menu is started so that finishing
			// does not leave the user with nothing.
			if (!ActivityTracker.areThereMoreActivities(thisActivity)) {
				startActivity(new Intent(
						QuaveVexIntents.SHOW_MAIN_MENU.toString())
						.setClass(getApplicationContext(),
								MainMenuActivity.class));
			}

			finish();
			break;

		// Every case below is a warning id, which reaches here because getView sets each row's id
		// to its warning id.
		case WARNING_GPS:

			DisplayUtils.displayToast(mContext, Constants.ToastID.ACENTER_GPS);
			startActivity(new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS));

			break;

		case WARNING_INACTIVITY_LOCK:

			DisplayUtils.displayToast(mContext,
					Constants.ToastID.ACENTER_NO_LOCK,
					Toast.LENGTH_LONG);
			startActivity(new Intent(
					Settings.ACTION_SECURITY_SETTINGS));
			break;

		case WARNING_TRIAL:

			if (ODTUtils.isODTEnabled(this))
				ODTUtils.checkPaymentMode(this, null, false);
			else {
				startActivity(QuaveVexIntents.SHOW_PAYMENT_ACTIVITY
						.getIntentObj());
			}
			break;
		case WARNING_FREE:
			if (mConfigManager
					.getBooleanConfig(ConfigManager.Configuration.SHOW_ACTION_CENTER_FREE_AD)) {
				String strURL = getString(R.string.ws_acenter_warning_free_ad_url);

				DebugUtils.DebugLog(TAG,
						"Hitting URL in the browser - " + strURL);

				// The new-task flag lets the browser start as its own task.
				Intent adIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(strURL)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(adIntent);
			} else if (ODTUtils.isODTEnabled(this))
				ODTUtils.checkPaymentMode(this, null, false);
			break;
		case WARNING_UPA:

			UninstallerUtils
					.installUninstallerListener(getApplicationContext());
			break;
		case WARNING_AUTOBACKUP:

			DisplayUtils
					.displayToast(
							mContext,
							Constants.ToastID.ACENTER_AUTO_BACKUP,
							Toast.LENGTH_LONG);
			startActivity(QuaveVexIntents.EDIT_PREF_AUTOBACKUP.getIntentObj()
					.setClass(getApplicationContext(),
							EditPrefernces.class));
			break;
		case WARNING_DEVICE_ADMIN:
			DisplayUtils.displayToast(mContext,
					Constants.ToastID.ACENTER_DEVICE_ADMIN, Toast.LENGTH_LONG);
			ActivityTracker.startingNonTrackedActivity();
			DeviceManager.getInstance(getApplicationContext()).enableWSAdmin(
					thisActivity);

			break;
		case WARNING_REGISTER_C2DM:
			// check the network state before trying to register
			if (NetworkManager.isConnected(mContext)) {
				mC2DMManager.registerC2DM();

				// the control returns with state listener notifying of state
				// changes
			} else {

				DisplayUtils.displayMessage(mContext, getText(R.string.ws_app_name).toString(),
						getText(R.string.ws_purchase_error_network).toString(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

			}

			break;
		case WARNING_NEW_UPDATE:
			// Hitting the update available URL
			ActivityTracker.startingNonTrackedActivity();
			PhoneUtils.openURL(this.getApplicationContext(),
					mPolicyManager.getCLU_Url());

			break;
		case WARNING_CONFLICT_APP:

	         // Opens the system uninstall prompt for the package stored by the last scan.
	         Uri packageURI = Uri.parse("package:" + conflictPackageName);
	         Intent deleteApp = new Intent(Intent.ACTION_DELETE, packageURI);
	                    startActivity(deleteApp);
			break;
		}
	}

	/**
	 * Renders the UI for C2DM based on the current state
	 */
	public void initC2DMUI() {
		// Posted to the UI thread so that the state callbacks can call it from any thread. Earlier
		// dialogs are dismissed first so at most one is shown.
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (mProgDiaglog != null)
					if (mProgDiaglog.isShowing()) {
						mProgDiaglog.dismiss();
					}
				if (mDialogShown != null)
					if (mDialogShown.isShowing()) {
						mDialogShown.dismiss();
					}

				int nC2DMState = mC2DMManager.getCurrentState();
				DebugUtils.DebugLog(TAG,
						"Showing C2DM UI in Action Center based on State "
								+ nC2DMState);
				// placing the dialog in the switch statement, to render some
				// messages in accordance to the errors
				switch (nC2DMState) {
				// The case numbers are C2DMManager states. Any other state shows nothing here.
				case 1:
					// Registration in progress
					mProgDiaglog = ProgressDialog.show(thisActivity,
							getText(R.string.ws_app_name),
							getText(R.string.ws_c2md_registring_in_progress));
					break;
				case 2:
					// A message has to be shown to the user

					DebugUtils.DebugLog(TAG, "Showing C2DM message!");
					mDialogShown = DisplayUtils
							.displayMessage(
									thisActivity,
									mC2DMManager.getDialogToShow(),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											/**
											 * Reset the C2DM Manager to the default state
											 */
											mC2DMManager.reset();
											relistWarnings();
										}
									});

					break;

				}

			}
		});

	}

	/**
	 * Renders the UI for registering the device with C2DM
	 */
	@Override
	public void newState(int state) {
		initC2DMUI();
	}

	/**
	 * Toast messages are not shown by this activity.
	 * @param text   The text that is displayed in the toast message
	 * @param duration   The amount of time that the toast message is shown on screen
	 */
	@Override
	public void showToast(String text, int duration) {	}

	/**
	 * Renders the UI for the device being registered with C2DM
	 */
	@Override
	public void stateTimedOut(int state) {
		initC2DMUI();
	}

	/**
	 * This inner class defines the data that is associated with each item in
	 * the action center list
	 */
	 private class IconicAdapter extends ArrayAdapter<Object> 	{
		 /**
		  * Row backgrounds alternate by position. Even rows get 0x30FFFFFF (white at alpha 0x30),
		  * and odd rows get opaque black.
		  */
		 private int []colors={0x30FFFFFF,0xFF000000};
		IconicAdapter(Activity context) {

			super(context, R.layout.action_centre_row, R.id.label);
		}

		@Override
		public int getCount() {
			return (menuIds.length);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Rows are recycled, so the holder is built once per inflated view and every field is
			// set again below.
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.action_centre_row,
						null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.mainText = (TextView) convertView
						.findViewById(R.id.label);
				holder.subText = (TextView) convertView
						.findViewById(R.id.subLabel);

				LinearLayout linearLayout = (LinearLayout) convertView
						.findViewById(R.id.LinearLayout);

				linearLayout.setBackgroundColor(linearLayout.getResources().getColor(R.color.white));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// menuIds maps the row position to a warning id. For example, if menuIds is {2, 6},
			// row 1 shows the device admin warning.
			holder.image.setImageResource(getWarningIcon(menuIds[position]));
			holder.mainText.setText(getWarningMainText(menuIds[position]));
			holder.subText.setText(getWarningSubText(menuIds[position]));
			
			// The conflict row uses the conflicting app's own icon. If that package cannot be
			// found, the default icon stays.
			if (mWarningMainText[menuIds[position]] == R.string.ws_acenter_warning_apps_conflict) {
				PackageManager pk = getPackageManager();
				try {
					holder.image.setImageDrawable(pk.getApplicationIcon(conflictPackageName));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			// onClick switches on this id, so it must equal the warning id.
			convertView.setId(menuIds[position]);
			int colorPos = position % colors.length;
			convertView.setBackgroundColor(colors[colorPos]);

			// Rows handle their own clicks through the activity's onClick rather than through
			// onListItemClick.
			convertView.setOnClickListener((View.OnClickListener) ActionCenterActivity.this.thisActivity);
			return (convertView);
		}

		class ViewHolder {
			ImageView image;

			TextView mainText;
			
			TextView subText;
			

		}
	}

	 private BroadcastReceiver mSubscriptionChangeReceiver = new
	 BroadcastReceiver() {
	
	 @Override
	 public void onReceive(Context context, Intent intent) {
		 // A subscription change can add or remove the trial and free warnings, so the list is
		 // rebuilt.
		 relistWarnings();
	 }
	 };
}
