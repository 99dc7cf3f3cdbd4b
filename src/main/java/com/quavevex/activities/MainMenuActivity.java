/*
 * Builds and runs the app's main menu screen: a list of feature rows, an options menu, a few
 * dialogs, and a renewal banner that can sit above the list. The list comes from a
 * ListMenuItemContainer built in onCreate and is drawn by IconicAdapterEx, which can put one
 * banner view in front of the feature rows. updateRenewalMessage picks that banner: the expiry
 * banner takes priority over the successful-renewal banner. It runs on each resume and each
 * subscription broadcast, and it needs the banners and adapter that onCreate creates. Tapping a
 * row either runs the feature or, if the feature is disabled, opens a features list that describes
 * it.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.mss.ui.ActivityTracker;
import com.zenrivio.mss.ui.MMSListActivity;
import com.quavevex.R;
import com.quavevex.backup.DataTypes;
import com.quavevex.commands.CommandWrapper;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.managers.BrandManager;
import com.quavevex.managers.DeviceManager;
import com.quavevex.msslib.WSComponentManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.ODTUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * First screen for Main Menu.
 */

@SuppressWarnings("deprecation")
public class MainMenuActivity extends MMSListActivity {

	/**
	 * Dialog ids passed to onCreateDialog, which returns null for any other id.
	 */
	final private int DIALOG_ID_WIPE_DATA_CONFIRM = 1;
	final private int DIALOG_ID_BUY_NOW = 999;
	final private int DIALOG_BUY_NOW_INTERIM = 998;

	private final static String TAG = "MainMenuActivity";
	private final static String BUNDLE_DISPLAY_MSG = "BUNDLE_DISPLAY_MSG";
	private final static String BUNDLE_EXPIRY_RENEWAL_BANNER_CLOSED = "BUNDLE_EXPIRY_RENEWAL_BANNER_CLOSED";
	private static final String BUNDLE_SUCCESSFUL_RENEWAL_BANNER_CLOSED = "BUNDLE_SUCCESSFUL_RENEWAL_BANNER_CLOSED";

	/**
	 * Option menu item ids; they are a separate set from the MENU_ list row ids below, so equal
	 * values such as HELP and MENU_LOCK_NOW do not clash.
	 */
	final private int ABOUT_US = 0;
	final private int FORGOT_PIN = 1;
	final private int HELP = 2;
	final private int EXIT = 3;
	final private int SETTINGS = 4;
	final private int BUY_NOW = 5;
	final private int SUB_INFO = 6;
	final private int ACION_CENTER = 7;
	final private int UNINSTALL = 8;

	/**
	 * List row ids; getView stores them as each row's view id, and onListItemClick switches on
	 * that id.
	 */
	final private int MENU_LOCK_NOW = 2;
	final private int MENU_BACKUP = 3;
	final private int MENU_BACKUP_MEDIA = 4;
	final private int MENU_RESTORE = 5;
	final private int MENU_WIPE = 6;
	final private int MENU_SCAN = 7;
	final private int MENU_SITE_ADVISOR = 8;
	final private int MENU_CSF = 9;
	final private int MENU_AA = 10;
	final private int MENU_MANAGE_DATA = 11;

	public static final String MAINMENU_GOTO_PURCHASE = "MAINMENU_GOTO_PURCHASE";

	/**
	 * Broadcast action that triggers a banner refresh through mSubscriptionChangeReceiver while
	 * the screen is resumed.
	 */
	private final IntentFilter FILTER_UPDATED_SUBSCRIPTION = new IntentFilter(
			"com.quavevex.updated_subscription");

	Context mContext;
	int[] menuIds;
	IconicAdapterEx mIconAdapter;
	/**
	 * Gives anonymous listeners a direct reference to the activity for building dialogs and
	 * starting commands.
	 */
	final Activity thisActivity = this;
	/**
	 * Name of the DialogID shown by displayMessage. It is kept until the user clicks the dialog,
	 * so onSaveInstanceState can store it and the same message can be shown again after the
	 * activity is recreated.
	 */
	private String displayMsg = null;
	private Dialog showMsgDialog = null;

	// A flag to indicate whether the successful renewal banner should be
	// displayed to user
	private static boolean sShowSuccessfulRenewalBanner = false;  

	/**
	 * Both banners are created by createRenewalBanner in onCreate; later lifecycle methods call
	 * them without null checks, so onCreate must run first.
	 */
	private RenewalExpiryBanner mExpiryRenewalBanner = null;
	private RnewalSuccessfulBanner mSuccessfulRenewalBanner = null;
	/**
	 * The auto-close task and its Handler; the handler is non-null only while a close is pending,
	 * which stops a second post.
	 */
	private Runnable mAutoCloseSuccessfulBannerRunnable = null;
	private Handler mAutoCloseSuccessfulBannerHandler = null;
	/**
	 * Delay in milliseconds, derived from a config value in createRenewalBanner.
	 */
	private int mAutoCloseSuccessfulBannerDelay;

	ConfigManager mConfigManager;
	PolicyManager mPolicyManager;
	ListMenuItemContainer listMenuItems;

	/**
	 * Registered in onResume and unregistered in onPause, so the banner refreshes only while the
	 * screen is in front.
	 */
	private BroadcastReceiver mSubscriptionChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateRenewalMessage();
		}
	};

	/**
	 * Call this function to make successful renewal banner appear on the main menu. 
	 */
	public static void showSuccessfulRenewalBanner() {
		// Takes effect on the next updateRenewalMessage, on resume or on a subscription broadcast.
		sShowSuccessfulRenewalBanner = true;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The header banner is added before setListAdapter because older Android versions only
		// accept header views before an adapter is set. Feature rows are added in display order;
		// getDisplayedListMenuItems then returns the ids of the rows to show, and the adapter
		// reads that array for its count.
		super.onCreate(savedInstanceState);

		mContext = this.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View bannerView = inflater.inflate(R.layout.banner, null);
		bannerView.setPadding(0, 10, 0, 15);
		(this.getListView()).addHeaderView(bannerView, "", false);
		BrandManager.setDrawable(this, new int[] { R.id.Banner },
				new int[] { 2 });

		mConfigManager = ConfigManager.getInstance(mContext);
		mPolicyManager = PolicyManager.getInstance(mContext);

		listMenuItems = new ListMenuItemContainer(mConfigManager);

		// Each row names the config key that decides whether it is enabled, its row id, and its
		// icons and labels for the enabled and disabled states.
		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
				MSSComponentConfig.EVSM, MENU_SCAN, R.drawable.ws_vsm_scan,
				R.drawable.ws_vsm_scan_paid, R.string.ws_menu_vsm_scan,
				R.string.ws_menu_vsm_scan_sub));

		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
				MSSComponentConfig.EAppAlert, MENU_AA, R.drawable.ws_aa,
				R.drawable.ws_aa_paid, R.string.ws_menu_appalert,
				R.string.ws_menu_appalert_sub));

		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
				MSSComponentConfig.ECSF, MENU_CSF, R.drawable.ws_csf,
				R.drawable.ws_csf_paid, R.string.ws_menu_csf,
				R.string.ws_menu_csf_sub));

		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
				WSFeatureConfig.EMainMenu_BackupData, MENU_MANAGE_DATA,
				R.drawable.ws_backup, R.drawable.ws_backup_paid,
				R.string.ws_menu_manage_data, R.string.ws_menu_manage_data_sub));

		// Lock and wipe rows share the same config key, so they are enabled or disabled together.
		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
				WSFeatureConfig.EMainMenu_SecurePhone, MENU_LOCK_NOW,
				R.drawable.ws_lock_now, R.drawable.ws_lock_paid,
				R.string.ws_menu_lock_now, R.string.ws_menu_lock_now_sub));

		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
				WSFeatureConfig.EMainMenu_SecurePhone, MENU_WIPE,
				R.drawable.ws_wipe_now, R.drawable.ws_wipe_paid,
				R.string.ws_menu_wipe_data, R.string.ws_menu_wipe_data_sub));

		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
				MSSComponentConfig.ESiteAdvisor, MENU_SITE_ADVISOR,
				R.drawable.ws_site_advisor, R.drawable.ws_site_advisor_paid,
				R.string.ws_menu_site_advisor, R.string.ws_menu_site_advisor_sub));
		
		menuIds = listMenuItems.getDisplayedListMenuItems(getApplicationContext());

		// Must run before the first updateRenewalMessage in onResume, which uses both banners and
		// the adapter.
		createRenewalBanner();
		// Starts with no banner; updateRenewalMessage sets one when a banner should show.
		mIconAdapter = new IconicAdapterEx(this, null);
		setListAdapter(mIconAdapter);
		// A listener is set here so clicks go to the public onListItemClick, which gets the
		// clicked row view and its id.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MainMenuActivity.this.onListItemClick((ListView) parent, view,
						position, id);

			}
		});

		// Reports a stored e-mail problem once per creation with a toast; any other result shows
		// nothing.
		switch (mPolicyManager.getUserEmailError()) {
		case DuplicateEmail:
			DisplayUtils.displayToast(thisActivity,
					Constants.ToastID.EMAIL_DUPLIDATE);
			break;
		case InvalidEmail:
			DisplayUtils.displayToast(thisActivity,
					Constants.ToastID.EMAIL_INVALID);
			break;
		default:
			break;
		}

		Intent intent = getIntent();
		DebugUtils.DebugLog(TAG, "Intent received - " + intent.getAction());

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels one notification per DataTypes value, using each type number as the notification
		// id.
		for (DataTypes dataTypes : DataTypes.values())
			mNotificationManager.cancel(dataTypes.getType());

		// Only on a fresh start, so recreating the screen after rotation does not start the
		// purchase flow again.
		if(savedInstanceState == null  && getIntent().getBooleanExtra(MAINMENU_GOTO_PURCHASE, false))
			ODTUtils.checkPaymentMode(this, null, false);
		try {
			// Marks the app as visible in config; onDestroy sets it back to false. A
			// UseConfigSpecificMethod exception is ignored in both places.
			ConfigManager.getInstance(this).setConfig(
					ConfigManager.Configuration.APP_VISIBLE, "true");
		} catch (UseConfigSpecificMethod e2) {
		}
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent reopens both banners, so a banner closed earlier in this activity shows
		// again if its own rules allow it.
		mExpiryRenewalBanner.setClosed(false);
		mSuccessfulRenewalBanner.setClosed(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the open message dialog's name, if any, and whether each banner is closed;
		// onRestoreInstanceState reads the same keys.
		if (displayMsg != null) {
			outState.putString(BUNDLE_DISPLAY_MSG, displayMsg);
		}
		outState.putBoolean(BUNDLE_EXPIRY_RENEWAL_BANNER_CLOSED, mExpiryRenewalBanner.getClosed());
		outState.putBoolean(BUNDLE_SUCCESSFUL_RENEWAL_BANNER_CLOSED, mSuccessfulRenewalBanner.getClosed());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		displayMsg = savedInstanceState.getString(BUNDLE_DISPLAY_MSG);
		if (displayMsg != null) {
			// The stored name is turned back into its DialogID, and the message dialog is shown
			// again.
			Constants.DialogID dialog = Constants.DialogID.valueOf(displayMsg);
			if (dialog != null) {
				displayMessage(this, dialog);
			}
		}
		// Closed flags are restored after the banners exist; the next onResume refresh then
		// respects them.
		mExpiryRenewalBanner.setClosed(savedInstanceState.getBoolean(BUNDLE_EXPIRY_RENEWAL_BANNER_CLOSED));
		mSuccessfulRenewalBanner.setClosed(savedInstanceState.getBoolean(BUNDLE_SUCCESSFUL_RENEWAL_BANNER_CLOSED));
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mSubscriptionChangeReceiver,
				FILTER_UPDATED_SUBSCRIPTION);
		updateRenewalMessage();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop activity tracking once an uninstall has been initiated.
		if (PhoneUtils.isUnInstallAPPSet()) {
			// Once an uninstall is set, leaving this screen is not counted as normal activity
			// tracking.
			ActivityTracker.startingNonTrackedActivity();
		}
		unregisterReceiver(mSubscriptionChangeReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any message dialog still showing so it does not outlive the activity.
		if (showMsgDialog != null) {
			showMsgDialog.dismiss();
		}
		try {
			ConfigManager.getInstance(this).setConfig(
					ConfigManager.Configuration.APP_VISIBLE, "false");
		} catch (UseConfigSpecificMethod e2) {
		}
        // Removes a pending auto-close post and clears the static flag, so a later instance does
        // not show the successful-renewal banner without a new request.
        if (mAutoCloseSuccessfulBannerHandler != null) {
            mAutoCloseSuccessfulBannerHandler.removeCallbacks(mAutoCloseSuccessfulBannerRunnable);
        }
        sShowSuccessfulRenewalBanner = false;
	}

	public void onListItemClick(ListView parent, View view, int position,
			long id) {
		DebugUtils.DebugLog(TAG, "View id clicked " + view.getId());
		// Only the banner row has id -1. Feature rows get their id from ArrayAdapter, which
		// returns the shifted position (0 and up). A banner tap opens the payment flow only while
		// the expiry banner is visible, not for the successful-renewal banner.
		if (IconicAdapterEx.EXTEND_ITEM_ID == id) {
            if (mExpiryRenewalBanner.isVisible()) {
                ODTUtils.checkPaymentMode(this, null, false);
            }
		} else {

			// The row's view id is the menu id set in getView. A disabled feature opens
			// FeaturesListActivity for the matching feature instead of running it.
			if (!listMenuItems.getListMenuItem(view.getId()).isEnabled(
					getApplicationContext())) {
				// Default for rows not listed below; for example MENU_MANAGE_DATA falls through to
				// EBackup.
				FeaturesListActivity.FeatureItems featureItem = FeaturesListActivity.FeatureItems.EBackup;
				switch (view.getId()) {
				case MENU_LOCK_NOW:
					featureItem = FeaturesListActivity.FeatureItems.ELock;
					break;
				case MENU_RESTORE:
					featureItem = FeaturesListActivity.FeatureItems.ERestore;
					break;
				case MENU_WIPE:
					featureItem = FeaturesListActivity.FeatureItems.EWipe;
					break;
				case MENU_SCAN:
					featureItem = FeaturesListActivity.FeatureItems.EVSM;
					break;
				case MENU_SITE_ADVISOR:
					featureItem = FeaturesListActivity.FeatureItems.ESA;
					break;
				case MENU_CSF:
					featureItem = FeaturesListActivity.FeatureItems.ECSF;
					break;
				case MENU_AA:
					featureItem = FeaturesListActivity.FeatureItems.EAA;
					break;

				}

				startActivity((QuaveVexIntents.SHOW_FEATURES_LIST_ACTIVITY
						.getIntentObj()).putExtra(
						FeaturesListActivity.EXTRA_FEATURE,
						featureItem.toString()).setClass(this,
						FeaturesListActivity.class));

			} else {
				// Enabled rows run their feature directly, either as a command, another activity,
				// or a component screen opened through WSComponentManager.
				switch (view.getId()) {

				case MENU_LOCK_NOW:
					// Tracking is suspended before locking, so the lock screen is not treated as
					// the user leaving this menu.
					ActivityTracker.startingNonTrackedActivity();
					CommandWrapper.lockPhone(getApplicationContext(), true);
					break;
				case MENU_BACKUP_MEDIA:
					startActivity((QuaveVexIntents.SHOW_UPLOAD_MEDIA_MENU
							.getIntentObj()).setClass(getApplicationContext(),
							UploadMediaMenuActivity.class));
					break;
				case MENU_WIPE:
					startActivity((QuaveVexIntents.WIPE_ACTIVITY
							.getIntentObj()).setClass(this, WipeActivity.class));
					break;
				case MENU_SCAN:
					WSComponentManager.launchVSMScreen(this);
					break;
				case MENU_SITE_ADVISOR:
					WSComponentManager
							.launchSAScreen(getApplicationContext());
					break;
				case MENU_CSF:
					WSComponentManager.launchCSFScreen(this);
					break;
				case MENU_AA:
					WSComponentManager.launchAAScreen(this);
					break;
				case MENU_MANAGE_DATA:
					startActivity((QuaveVexIntents.SHOW_MANAGE_DATA_MENU
							.getIntentObj()).setClass(getApplicationContext(),
							ManageDataMenuActivity.class));
					break;

				}
			}

		}
	}

	/**
	 * Builds a dialog for one of the three dialog ids; the result is null for any other id.
	 */
	public Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);

		Dialog dialog = null;
		switch (id) {

		case (DIALOG_ID_WIPE_DATA_CONFIRM):

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.ws_menu_wipe_data)
					.setMessage(R.string.ws_menu_wipe_data_question)
					.setPositiveButton(R.string.ws_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// OK shows a toast and then starts the wipe; Cancel only
									// closes the dialog.
									Toast
											.makeText(
													getApplicationContext(),
													R.string.ws_menu_wipe_data_toast_msg,
													Toast.LENGTH_SHORT).show();
									CommandWrapper
											.wipeData(getApplicationContext());
								}
							})
					.setNegativeButton(R.string.ws_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_ID_BUY_NOW:
			// Fills the prompt's placeholder with the app name before building the yes/no dialog;
			// Yes starts the purchase command in the browser.
			String strPrompt = thisActivity
					.getString(R.string.ws_payment_buy_now_prompt);
			strPrompt = StringUtils.populateResourceString(strPrompt,
					new String[] { thisActivity.getString(R.string.ws_app_name) });
			dialog = new AlertDialog.Builder(thisActivity).setTitle(
					getString(R.string.ws_app_name)).setMessage(strPrompt)
					.setPositiveButton(getString(R.string.ws_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									CommandWrapper.startBSCommandInBrowser(
											thisActivity
													.getApplicationContext(),
											thisActivity);
								}
							}).setNegativeButton(
							thisActivity.getString(R.string.ws_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_BUY_NOW_INTERIM:
			String strInterimPrompt = mContext
					.getString(R.string.ws_payment_buy_now_interim);
			// Fills the interim prompt with the app name and the server login URL from config. If
			// reading the config throws, the unfilled resource string is shown.
			try {
				strInterimPrompt = StringUtils
						.populateResourceString(
								strInterimPrompt,
								new String[] {
										mContext.getString(R.string.ws_app_name),
										ConfigManager
												.getInstance(
														getApplicationContext())
												.getConfig(
														ConfigManager.Configuration.SERVER_LOGIN_URL)
												.getValue() });
			} catch (UseConfigSpecificMethod e) {
				e.printStackTrace();
			}
			dialog = new AlertDialog.Builder(thisActivity).setTitle(
					mContext.getString(R.string.ws_app_name)).setMessage(
					strInterimPrompt).setPositiveButton(
					mContext.getString(R.string.ws_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Payment items go in group 1 and appear only when payment is enabled. Buy Now is added only
	 * for a free or trial product, while subscription info is shown for any product. Order values
	 * 1 to 7 fix the on-screen order.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, ABOUT_US, 1, R.string.ws_about_us).setIcon(
				R.drawable.ws_about);
		menu.add(0, HELP, 2, R.string.ws_help).setIcon(
				android.R.drawable.ic_menu_help);
		if (mConfigManager
				.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
			if (mConfigManager.isFree() || mConfigManager.isTrial()) {
				menu.add(1, BUY_NOW, 3, R.string.ws_buy_now_menu).setIcon(
						R.drawable.ws_buy_now);
			}
			menu.add(1, SUB_INFO, 4, R.string.ws_payment_sub_info).setIcon(
					android.R.drawable.ic_menu_info_details);
		}
		menu.add(0, SETTINGS, 5, R.string.ws_menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, ACION_CENTER, 6, R.string.ws_acenter_menu).setIcon(
				android.R.drawable.ic_menu_manage);
		menu.add(0, UNINSTALL, 7, R.string.ws_menu_uninstall).setIcon(
				R.drawable.ws_uninstall);
		return true;
	}

	/**
	 * Runs each time the menu opens. It adds or removes Buy Now as the free or trial state changes
	 * since the menu was created. Example: after a purchase isFree and isTrial are both false, so
	 * an existing Buy Now item is removed.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mConfigManager
				.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
			boolean isAdded = (menu.findItem(BUY_NOW) != null);
			boolean canBuyNow = (mConfigManager.isFree() || mConfigManager
					.isTrial());
			if (isAdded) {
				if (canBuyNow == false) {
					menu.removeItem(BUY_NOW);
				}
			} else {
				if (canBuyNow != false) {
					menu.add(1, BUY_NOW, 3, R.string.ws_buy_now_menu)
							.setIcon(R.drawable.ws_buy_now);
				}
			}
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean bResult = false;
		switch (item.getItemId()) {
		case ABOUT_US:
			// Records and shows the About message; the dialog is restored after recreation through
			// displayMsg.
			displayMessage(this, Constants.DialogID.ABOUT_US);

			bResult = true;
			break;

		case EXIT:
			finish();
			bResult = false;
			break;

		case HELP:
			startActivity(new Intent("com.quavevex.wshelp").addFlags(
					Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).setClass(this,
					HelpActivity.class));

			bResult = true;
			break;

		case SETTINGS:
			startActivity((QuaveVexIntents.EDIT_PREF.getIntentObj())
					.setClass(getApplicationContext(), EditPrefernces.class));
			bResult = false;
			break;

		case BUY_NOW: {
			/*
			 * Check if ODT feature is enabled. Only in that case it is
			 * appropriate to check for payment mode.
			 */
			if (ODTUtils.isODTEnabled(this))
				ODTUtils.checkPaymentMode(this, null, false);
			bResult = true;
			break;

		}

		case SUB_INFO: {

			// Opens the payment screen with type extra 3.
			startActivity((QuaveVexIntents.SHOW_PAYMENT_ACTIVITY
					.getIntentObj()).putExtra(
					QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_TYPE_EXTRA
							.toString(),
					3));
			bResult = true;
			break;
		}

		case ACION_CENTER: {
			startActivity(QuaveVexIntents.SHOW_ACTION_CENTER.getIntentObj()
					.setClass(getApplicationContext(),
							ActionCenterActivity.class).putExtra(
							QuaveVexIntents.ACTION_CENTER_FROM_MENU_EXTRA
									.toString(), true));
			bResult = true;
			break;
		}

		case UNINSTALL: {
			// API level 8 is the first with Android's device administration API. When the app is
			// an active device admin, UninstallActivity runs first; otherwise the app starts its
			// own uninstall directly.
			if ((PhoneUtils.getSDKVersion(mContext) >= 8)
					&& (DeviceManager.getInstance(mContext).isWSAdminEnabled())) {
				ActivityTracker.startingNonTrackedActivity();
				startActivity((QuaveVexIntents.UNINTALL_ACTIVITY
						.getIntentObj())
						.setClass(getApplicationContext(),
								UninstallActivity.class)
						.putExtra("GO_BACK_ON_CANCEL", true));
				bResult = true;
			} else {
				PhoneUtils.uninstallThisApp(mContext);
				bResult = true;
			}
			break;
		}
		default:
			break;
		}
		return bResult;
	}

    /*
     * Creates the expiry and successful renewal banners shown at the top of
     * the menu list, and the task that closes the successful renewal banner
     * after the configured delay.
     */
    private void createRenewalBanner() {
        // Closing the expiry banner is stored in config, which lets RenewalExpiryBanner.update
        // keep it hidden within the check-day window on later refreshes; the adapter then drops
        // the banner row.
        mExpiryRenewalBanner = new RenewalExpiryBanner(this, new CloseableBanner.OnCloseClickListener() {
            @Override
            public void onCloseClick() {
                try {
                    ConfigManager.getInstance(getApplicationContext()).setConfig(
                            ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED, String.valueOf(true));
                } catch (Exception e) {
                    DebugUtils.ErrorLog(TAG, "setConfig", e);
                }
                mIconAdapter.setExtendItemView(null);
                mIconAdapter.notifyDataSetChanged();
            }
        });

        // Closing the successful-renewal banner is kept in memory only, in the banner's closed
        // flag.
        mSuccessfulRenewalBanner = new RnewalSuccessfulBanner(this, new CloseableBanner.OnCloseClickListener() {
            @Override
            public void onCloseClick() {
                mIconAdapter.setExtendItemView(null);
                mIconAdapter.notifyDataSetChanged();
            }
        });

        // Clears the handler field first so a later refresh may post a new close, then clears the
        // static request and removes the banner row.
        mAutoCloseSuccessfulBannerRunnable = new Runnable() {
            public void run() {
                mAutoCloseSuccessfulBannerHandler = null;
                sShowSuccessfulRenewalBanner = false;
                mIconAdapter.setExtendItemView(null);
                mIconAdapter.notifyDataSetChanged();
            }
		};

        // The config value is multiplied by 1000 because postDelayed takes milliseconds; for
        // example 5 gives 5000.
        mAutoCloseSuccessfulBannerDelay = 1000 * ConfigManager.getInstance(this).getIntegerConfig(
                ConfigManager.Configuration.ODT_RENEWAL_AUTO_CLOSE_TIME);
    }

	/**
	 * Does nothing unless ODT is enabled, so the adapter keeps whatever banner it had. Both
	 * banners refresh their state, then the expiry banner wins if visible, and the static request
	 * for the successful banner is cleared. Otherwise the successful banner shows only when
	 * requested and not closed, and a single auto-close is scheduled. With neither shown, banner
	 * is null and the adapter drops the row.
	 */
	private void updateRenewalMessage() {
		if (ODTUtils.isODTEnabled(this)) {
			mExpiryRenewalBanner.update();
			mSuccessfulRenewalBanner.update();

            boolean showSuccessfulBanner = sShowSuccessfulRenewalBanner;
            View         banner = null;
            
            if (mExpiryRenewalBanner.isVisible()) {
                banner = mExpiryRenewalBanner.getBanner();

                // Don't show successful renewal banner
                sShowSuccessfulRenewalBanner = false;
            } else if (showSuccessfulBanner && mSuccessfulRenewalBanner.isVisible()) {
                banner = mSuccessfulRenewalBanner.getBanner();

                if (mAutoCloseSuccessfulBannerHandler == null) {
                    mAutoCloseSuccessfulBannerHandler = new Handler();
                    mAutoCloseSuccessfulBannerHandler.postDelayed(mAutoCloseSuccessfulBannerRunnable,
                            mAutoCloseSuccessfulBannerDelay);
                }
            }

            mIconAdapter.setExtendItemView(banner);
            mIconAdapter.notifyDataSetChanged();
        }
    }

	/**
	 * The stored name is cleared only through the dialog's click listener, so a dialog dismissed
	 * some other way keeps it until the next save.
	 */
	private void displayMessage(Context context, Constants.DialogID dialog) {

		displayMsg = dialog.toString();
		showMsgDialog = DisplayUtils.displayMessage(context, dialog,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						displayMsg = null;
					}
				});
	}

	/**
	 * Draws feature rows from menuIds, so the count is the number of displayed items.
	 */
	private class IconicAdapter extends ArrayAdapter<Object> {

		IconicAdapter(Activity context) {
			super(context, R.layout.main_menu_list_row, R.id.label);
		}

		public int getCount() {
			return menuIds.length;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Inflates a row and caches its child views in a ViewHolder only when no recycled view
			// is given; the progress bar and cancel button are hidden once at inflation.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) MainMenuActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.main_menu_list_row,
						null);

				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.mainText = (TextView) convertView
						.findViewById(R.id.label);
				holder.subText = (TextView) convertView
						.findViewById(R.id.subLabel);
				holder.progBar = (ProgressBar) convertView
						.findViewById(R.id.MenuProgressBar);
				holder.button = (Button) convertView
						.findViewById(R.id.CancelButton);
				holder.progBar.setVisibility(View.GONE);
				holder.button.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Chooses the icon from the item's current enabled state on each bind, so rows redraw
			// correctly after notifyDataSetChanged.
			ListMenuItem listItem = listMenuItems.getListMenuItem(menuIds[position]);
			holder.image.setImageResource(listItem.isEnabled(getApplicationContext())?
					listItem.mEnabledIconId : listItem.mDisabledIconId);
			holder.mainText.setText(listItem.mnLabelId);
			holder.subText.setText(listItem.mnSubLabelId);

			// The view id carries the menu id to onListItemClick.
			convertView.setId(menuIds[position]);
			return (convertView);
		}

		class ViewHolder {
			ImageView image;
			TextView mainText;
			TextView subText;
			ProgressBar progBar;
			Button button;
		}
	}

	/**
	 * Adds an optional banner at position 0 and shifts every other position down by one before
	 * calling the base adapter. Example: with 7 menu ids and a banner, getCount is 8 and position
	 * 3 draws menuIds[2]; with no banner, position 3 draws menuIds[3].
	 */
	private class IconicAdapterEx extends IconicAdapter {

    /**
     * Id returned for the banner row; onListItemClick matches it to tell the banner from a feature
     * row.
     */
    public static final long EXTEND_ITEM_ID = -1;
    /**
     * View type for the banner row; getViewTypeCount adds one type for it so the banner view is
     * kept apart from recycled feature rows.
     */
    public static final int EXTEND_ITEM_VIEW_TYPE = -3;

		private View mExtendItemView = null;

		IconicAdapterEx(Activity context, View extendItemView) {
			super(context);

			mExtendItemView = extendItemView;
		}

		/**
		 * Callers must call notifyDataSetChanged after this so the list sees the new count.
		 */
		public void setExtendItemView(View extendItemView) {
			mExtendItemView = extendItemView;
		}

		public int getCount() {
			int count = super.getCount();
			return ((mExtendItemView != null) ? 1 : 0) + count;
		}

		public Object getItem(int position) {
			return ((mExtendItemView != null) && (position == 0)) ? mExtendItemView
					: super
							.getItem(position - ((mExtendItemView != null) ? 1
									: 0));
		}

		public long getItemId(int position) {
			return ((mExtendItemView != null) && (position == 0)) ? EXTEND_ITEM_ID
					: super
							.getItemId(position - ((mExtendItemView != null) ? 1
									: 0));
		}

		public boolean hasStableIds() {
			return super.hasStableIds();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return ((mExtendItemView != null) && (position == 0)) ? mExtendItemView
					: super.getView(position
							- ((mExtendItemView != null) ? 1 : 0), convertView,
							parent);
		}

		public int getItemViewType(int position) {
			return ((mExtendItemView != null) && (position == 0)) ? EXTEND_ITEM_VIEW_TYPE
					: super
							.getItemViewType(position
									- ((mExtendItemView != null) ? 1 : 0));
		}

		public int getViewTypeCount() {
			return super.getViewTypeCount() + 1;
		}
	}

	/**
	 * Inflates the shared renewal banner layout and finds its title, text and close button. A
	 * close tap sets the closed flag and then calls the listener. Subclasses set colours and text
	 * and may override update and isVisible.
	 */
	private static class CloseableBanner implements View.OnClickListener {
		// Protected member variables
        protected boolean mClosed = false;
        protected final Context mContext;
        protected final OnCloseClickListener mListener;
		protected final View mBanner;
		protected final TextView mTitle;
		protected final TextView mText;
		protected final ImageView mCloseButton;

        public CloseableBanner(Context context, OnCloseClickListener listener) {
            mContext = context;
            mListener = listener;

			// Layout inflator
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Load main renewal view
			mBanner = inflater.inflate(R.layout.renewal_button, null);

			// Get banner child components
			mTitle = (TextView) mBanner.findViewById(R.id.ws_title);
			mText = (TextView) mBanner.findViewById(R.id.ws_text);
			mCloseButton = (ImageView) mBanner.findViewById(R.id.ws_close);

			// set click listener for close button
			mCloseButton.setOnClickListener(this);
		}

		public View getBanner() {
			return mBanner;
		}

        /**
         * The closed flag lives only in this object; the activity saves and restores it across
         * recreation.
         */
        public boolean getClosed() {
            return mClosed;
        }

        public void setClosed(boolean closed) {
            mClosed = closed;
        }

        @Override
        public void onClick(View v) {
            mClosed = true;
            mListener.onCloseClick();
		}

        public boolean isVisible() {
            return !mClosed;
        }

		// Empty by default; subclasses refresh their contents here
		public void update() {
		}

		public interface OnCloseClickListener {
			void onCloseClick();
		}
	}

	/**
	 * Fixed green banner with constant texts; update is not overridden, so it is visible until
	 * closed.
	 */
	private static class RnewalSuccessfulBanner extends CloseableBanner {
        public RnewalSuccessfulBanner(Context context, OnCloseClickListener listener) {
            super(context, listener);

			// Set renewal view with fixed attributes
            mBanner.setBackgroundColor(mContext.getResources().getColor(R.color.renewal_green));
			// Set texts that are not context specific
			mTitle.setText(R.string.ws_renewal_successful);
			mText.setText(R.string.ws_renewal_successful_text);
			mCloseButton.setImageResource(R.drawable.ws_gc);
		}
	}

	/**
	 * Red banner whose title, text and visibility are recomputed in update from the subscription
	 * state.
	 */
	private static class RenewalExpiryBanner extends CloseableBanner {
		/**
		 * Four message ids each for trial and subscription products; the chosen array is passed
		 * whole to StringUtils.populateExpiryString with the expired flag and day count.
		 */
		private static final int[] TRAIL_RENEWAL_MESSAGE = {
				R.string.ws_renewal_trial_days,
				R.string.ws_renewal_trial_1day,
				R.string.ws_renewal_trial_today,
				R.string.ws_renewal_trial_expired };

		private static final int[] SUBSCRIPTION_RENEWAL_MESSAGE = {
				R.string.ws_renewal_subscription_days,
				R.string.ws_renewal_subscription_1day,
				R.string.ws_renewal_subscription_today,
				R.string.ws_renewal_subscription_expired };

		// Private member variables
		private boolean mIsVisible = false;

        public RenewalExpiryBanner(Context context, OnCloseClickListener listener) {
            super(context, listener);

			// Set renewal view with fixed attributes
            mBanner.setBackgroundColor(mContext.getResources().getColor(R.color.renewal_red));
			mCloseButton.setImageResource(R.drawable.ws_rc);
		}

        /**
         * Reads the free state, remaining time and the two day bounds from config. It may reset
         * the stored closed flag, then sets the title, text and visibility.
         */
        @Override
		public void update() {
            PolicyManager policyManager = PolicyManager.getInstance(mContext);
            ConfigManager configManager = ConfigManager.getInstance(mContext);

			// Get subscription product status
            boolean isExpired = configManager.isFree();

			// Get remaining time in milliseconds
            long timeLeft = policyManager.subscriptionRemainingTime(false);
            long daysLeft = 0;

			// Calculate number of days left from remaining time. If it is
			// negative, then set number of days to 0
			if (timeLeft >= 0) {
				// Rounds remaining milliseconds up to whole days. Example: 1 ms gives 1 day,
				// exactly 86400000 gives 1, and 86400001 gives 2. A time of 0 gives 0, and a
				// negative time keeps 0.
				daysLeft = (86400000L + timeLeft - 1)
						/ 86400000L;
			}

			// Bounds
            int ckeckDay = configManager.getIntegerConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
			int reapperDay = configManager
                    .getIntegerConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_REAPPER_DAY);

            // Stored when the user closes this banner. Once more than ckeckDay days remain on a
            // non-free product, it is reset to false. The banner can then show again the next time
            // the window is entered, for example after a renewal.
            boolean closedBefore = configManager
                    .getBooleanConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED);
            if (closedBefore && !isExpired && daysLeft > ckeckDay) {
                try {
                    ConfigManager.getInstance(mContext).setConfig(
                            ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED, String.valueOf(false));
                } catch (Exception e) {
                    DebugUtils.ErrorLog(TAG, "setConfig", e);
                }
            }

            // Shown when free, or when days left are at most reapperDay even if closed before, or
            // at most ckeckDay if never closed. Example with ckeckDay 7 and reapperDay 2: 5 days
            // left after a close hides it, and 2 days left shows it. The check is repeated at the
            // end of update.
            mIsVisible = isExpired || (daysLeft <= reapperDay) || ((daysLeft <= ckeckDay) && (!closedBefore));

			// Get subscription expiry/renewal message
			// check if the product was trial (initially) or not
            boolean isProductTrial;
            // For a free (expired) product, asks whether it was a trial when it expired; otherwise
            // uses the current trial state.
            if (isExpired) {
                isProductTrial = policyManager.wasSubscriptionTrialAtExpiry();
            } else {
                isProductTrial = configManager.isTrial();
            }
			int[] renewalMessage = isProductTrial ? TRAIL_RENEWAL_MESSAGE
					: SUBSCRIPTION_RENEWAL_MESSAGE;

			// Set renewal message
            String renewalTitle = StringUtils.populateExpiryString(mContext, renewalMessage, isExpired, daysLeft);
			mTitle.setText(renewalTitle);

			// Set text
            mText.setText(isProductTrial ? R.string.ws_renewal_trial_text : R.string.ws_renewal_subscription_text);

            // Set visibility
            mIsVisible = isExpired || (daysLeft <= reapperDay) || ((daysLeft <= ckeckDay) && (!closedBefore));
		}

        /**
         * Needs both conditions: not closed in this session, and visible by the last update
         * result.
         */
        @Override
        public boolean isVisible() {
            return super.isVisible() && mIsVisible;
        }
    }
}
