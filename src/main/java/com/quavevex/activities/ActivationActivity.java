/*
 * Runs the device activation flow on screen. ActivationManager owns a numeric state machine and
 * calls back into this activity through newState, stateTimedOut, nextTick and showToast. Each
 * callback hops to the UI thread, reacts to the new state with errors, progress dialogs or
 * finishing, and then lets initState build that state's screen and wire its widgets. Button
 * listeners and clickable spans check the input, add key/value pairs to the manager's pending
 * commands and then either move the manager to another state or start a server request. Account
 * flags and typed entries are saved to the instance bundle and written to PolicyManager on pause,
 * so a rebuilt screen can pick up where it stopped.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.mss.ui.MMSBaseActivity;
import com.quavevex.R;
import com.quavevex.commands.CheckAccountCommand;
import com.quavevex.commands.CheckActivationCodeCommand;
import com.quavevex.commands.GetLicensesCommand;
import com.quavevex.commands.MActivateCommand;
import com.quavevex.commands.ResetPINCommand;
import com.quavevex.core.CheckSubscriptionThread;
import com.quavevex.core.TimeoutThread;
import com.quavevex.core.QuaveVexReceiver;
import com.quavevex.core.services.SchedulerService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.encryption.EncryptionManager;
import com.quavevex.managers.BrandManager;
import com.quavevex.network.SMSManager;
import com.quavevex.utils.BrowserUtils;
import com.quavevex.utils.Constants.DialogID;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.MyAccountUtils;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.SDK5Utils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.Map;

/**
 * Implements the manager's state callbacks, the countdown tick callback used while the number is
 * being verified, and the EULA agreement callback that shows the disclaimer.
 */
public class ActivationActivity extends MMSBaseActivity implements StateListener,
	TimeoutThread.TickCallback, Eula.OnEulaAgreedTo
{

	private final static String TAG = "ActivationActivity";
	
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog. The progress ids (4 to 8) are
	 * also stored in mCurrentProgressDialog, so that a later state change can remove whichever
	 * progress dialog is showing.
	 */
	public final static int DIALOG_TELCO_PRELOAD = 1;
	public final static int DIALOG_DC_OLD_DEVICE = 2;
	public final static int DIALOG_FLEX_NOT_PROV = 3;
	public final static int DIALOG_PROGRESS_LOOP_BACK_CHECK = 4;
	public final static int DIALOG_PROGRESS_REGISTRATION = 5;
	public final static int DIALOG_PROGRESS_CHECKING_ACCOUNT = 6;
	public final static int DIALOG_PROGRESS_CHECKING_ACCOUNT_WITH_EMAIL = 7;
	public final static int DIALOG_PROGRESS_GETTING_LICENSES = 8;
	
	
	final Activity mActivity = this;
	/**
	 * Starts at 1 so that onResume sees a change whenever the manager reports any other state, and
	 * so builds the screen on a fresh instance.
	 */
	int mActState = 1;
	/**
	 * Static, so it outlives a recreated activity; 0 means no progress dialog is tracked. It is
	 * set only inside onCreateDialog and cleared wherever the dialog is removed.
	 */
	private static int mCurrentProgressDialog = 0;
	/**
	 * Screen state set by each init method when it builds a screen. The error branches in newState
	 * pass it to setNewState so the user is sent back to the screen where the failure happened; it
	 * is also saved in the bundle.
	 */
	private static int mCurrentDisplayedScreenState = 0;
	String mstrEmail = null;
	Spinner spinner;
    ActivationManager mActivationManager;
    ConfigManager mConfigManager;
    PolicyManager mPolManager;
    ProgressDialog mProgDialog;
    public static boolean isTablet = false;
    TextView countryCodeView;
	
	private String mCountryCode = null;
	private String mMcc;
	private String userNumber = null;
	private String deviceName = null;
	private String mActCode = null;
	private String showErrorDialogMsg;
	private Dialog showErrorDialog = null;
	private AlertDialog  actCodeDialog = null;
		
	/**
	 * Static account flags. onResume reloads them from PolicyManager, check-account and
	 * activation-code results overwrite them, and together they pick the layouts, visible fields
	 * and the action type sent with the activation.
	 */
	private static boolean hasMcAfeeAccount = false;
	private static boolean hasWaveSecureAccount = false;
	private static boolean hasAnotherMcAfeeAccount = false;
	private static boolean isDummyMcAfeeAccount = false;
	private static boolean mIsUnknownTablet = false;
	
	/**
	 * Provisioning id of the chosen license; "" means none. A selected id of "-1" is stored as "",
	 * and the value is sent under the ipid key when it is non-empty or the build is Flex.
	 */
	private static String mISBProvisioningId = "";
	/**
	 * Inflated PIN screen, kept so the register link on the account screen can clear its email
	 * field and help text.
	 */
	private View mViewWSEntry = null;
	
	//Phone email
	private static String phoneEmail;
	
	/**
	 * Adapter of the license list; SelectLicenseButtonListener reads its selected position.
	 */
	private SelectedLicenseAdapter mSelectedLicenseAdapter;
	
	/**
	 * Saves User input so that the application remembers it on resume.
	 */
	private String mcafeeEmail = null;
	/**
	 * Kept across screens so that going back and forth refills the password and PIN fields; wsPIN1
	 * is also passed to the welcome or sub-key screen after success.
	 */
	private String mcafeePassword = null;
	private String wsPIN1 = null;
	private String wsPIN2 = null;
	
	/**
	 * -1 means the user has not picked a country yet, so initSpinner derives the position from the
	 * country code and MCC; otherwise the user's last pick is restored.
	 */
	int mSpinnerSelection = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		String appName = getString(R.string.ws_app_name);
        
		setTitle(StringUtils.populateResourceString(getString(R.string.ws_screen_title_activation), new String[] { appName }));
		
		// The manager is fetched from the application context, and this activity registers itself
		// as its listener, so every instance created later takes over the callbacks.
		mActivationManager = ActivationManager.getInstance(getApplicationContext());
	    mActivationManager.setActivationListener(this, this);
	    
	    mConfigManager = ConfigManager.getInstance(getApplicationContext());
	    
	    mPolManager = PolicyManager.getInstance(getApplicationContext());
		// Public and static, so other code reads the same tablet flag that this flow uses.
		isTablet = PolicyManager.getInstance(getApplicationContext()).isTablet();
	    
	    // Shows the EULA first; agreeing leads to onEulaAgreedTo, which shows the configured
	    // disclaimer.
	    Eula.show(this);
	}
	
	
	/**
	 * Save the current state of the screen, to be restored in case
	 * user leaves the activation UI, and returns back to it.
	 * 
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Flags and entries go into the bundle so onRestoreInstanceState can put them back after
		// the process is killed.
		outState.putBoolean("savehasMcAfeeAccount", hasMcAfeeAccount);
		outState.putBoolean("savehasWaveSecureAccount", hasWaveSecureAccount);
		outState.putBoolean("saveisDummyMcAfeeAccount", isDummyMcAfeeAccount);
		outState.putBoolean("savehasAnotherMcAfeeAccount", hasAnotherMcAfeeAccount);
		outState.putString("saveMcc", mMcc);
		outState.putString("savemstrEmail", mstrEmail);
		outState.putString("saveMcAfeeEmail", mcafeeEmail);
		outState.putString("savemcafeePassword", mcafeePassword);
		outState.putString("savewsPIN1", wsPIN1);
		outState.putString("savewsPIN2", wsPIN2);
		
		//Member var - similar to above params
		outState.putString("phoneEmail", phoneEmail);
				
		outState.putInt("saveCurrentDisplayedScreenState", mCurrentDisplayedScreenState);
		
		
		// Enter phone number state
		if (mActState == 2)
		{
			// On the phone-number screen the typed number lives only in the EditText, so it is
			// copied into userNumber before being saved.
			View baseView = findViewById(R.id.ActivationEditTextNumber1);
			if (baseView != null)
				userNumber = ((TextView) baseView.findViewById(R.id.ActivationEditTextNumber1)).getText().toString();
		}
		outState.putString("userNumber", userNumber); 
		
		// Only a pending non-server error dialog is saved, so that it can be shown again after
		// restore; displayMessage stores the DialogID name here, and the OK button clears it.
		if(showErrorDialogMsg != null && showErrorDialogMsg != "")
			outState.putString("errorDialogMessage", showErrorDialogMsg); 
	}
	    

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	//--- Retrieve the info from the bundle ---//
    	hasMcAfeeAccount = savedInstanceState.getBoolean("savehasMcAfeeAccount", false);
    	// Missing keys fall back to false, so a bundle without these entries leaves the flags
    	// cleared.
    	hasWaveSecureAccount = savedInstanceState.getBoolean("savehasWaveSecureAccount", false);
    	isDummyMcAfeeAccount = savedInstanceState.getBoolean("saveisDummyMcAfeeAccount", false);
    	hasAnotherMcAfeeAccount = savedInstanceState.getBoolean("savehasAnotherMcAfeeAccount", false);
    	//If the key is not present, it returns null which is valid for the variable
    	mMcc = savedInstanceState.getString("saveMcc");
    	mstrEmail = savedInstanceState.getString("savemstrEmail");
    	mcafeeEmail = savedInstanceState.getString("saveMcAfeeEmail");
    	mcafeePassword = savedInstanceState.getString("savemcafeePassword");
    	wsPIN1 = savedInstanceState.getString("savewsPIN1");
    	wsPIN2 = savedInstanceState.getString("savewsPIN2");
    	
    	//member vars - similar to above params
    	phoneEmail = savedInstanceState.getString("phoneEmail");
    	userNumber = savedInstanceState.getString("userNumber");
    	       
        // Defaults to 0 when absent, which matches no state handled by the error branches.
        mCurrentDisplayedScreenState = savedInstanceState.getInt("saveCurrentDisplayedScreenState", 0);
        
        showErrorDialogMsg = savedInstanceState.getString("errorDialogMessage");
        // While the loop-back check runs, its progress dialog is on screen, so the saved error is
        // not shown again here; onResume shows it again for state 3 instead.
        if(showErrorDialogMsg != null && showErrorDialogMsg != "" && mActivationManager.getCurrentState() != ActivationManager.ACTIVATIONPROGRESS_LOOP_BACK_CHECK)
        {
        	// The saved text is the DialogID name stored by displayMessage, so valueOf turns it
        	// back into the same constant.
        	DialogID dialog = DialogID.valueOf(showErrorDialogMsg);
        	if(dialog != null)
        	{
        		displayMessage(mActivity, dialog, false);
        	}
        	
        }
    }
    
	@Override
	protected void onUserLeaveHint() {
		DebugUtils.DebugLog(TAG, "onUserLeaveHint");
		
		super.onUserLeaveHint();
		
		// Leaving the app, for example by pressing Home, closes the flow. The buddy-list button
		// sets stopforceFinish just before it starts its own activity, so that navigation does not
		// close it.
		if (!stopforceFinish) {
			DebugUtils.DebugLog(TAG, "close activation activity");

			finish();
		}
    }
	
	/**
	 * Set only by the buddy-list button and cleared on every resume.
	 */
	private boolean stopforceFinish = false;
	
	@Override
	protected void onResume() 
	{
		super.onResume();
        
		// Display the start screen
    	int oldState = mActState;
    	// The manager may have moved on while the screen was hidden, so its state replaces the
    	// local one; oldState is kept to detect a change.
    	mActState = mActivationManager.getCurrentState();
    	DebugUtils.DebugLog(TAG, "Resume - state : " + mActState + ". Old state : " + oldState);
    	
    	DebugUtils.DebugLog(TAG, "Is tablet? " + isTablet);
    	
    	
    	stopforceFinish = false;   // reset this flag onresume.
    	
    	
    	DebugUtils.DebugLog(TAG, "725102: mActState = " + mActState);
    	// State 4 is the account check, whose progress dialog is not restored. The screen falls
    	// back to the entry screen for the device: activation code (10) on ISP tablets, email (17)
    	// on other tablets, and phone number (2) on phones. Only the local state changes here, not
    	// the manager's.
    	if(mActState == 4)
    	{
    		if (mPolManager.isTablet())
			{
    			if(mConfigManager.isISPBuild())
    			{
    				mCurrentDisplayedScreenState = 10;
    				mActState = 10;
    			}
    			else
    			{
    				mCurrentDisplayedScreenState = 17;
    				mActState = 17;
    			}
			}
    		else
    		{
    			mCurrentDisplayedScreenState = 2;
				mActState = 2;
    		}
			
	    	DebugUtils.DebugLog(TAG, "mActState = " + mActState);
	    	DebugUtils.DebugLog(TAG, "Current displayed screen state: " + mCurrentDisplayedScreenState);
    	}
    	else if(mActState == 3)
	    {
    		// In the loop-back state a pending error dialog is shown again, because
    		// onRestoreInstanceState skipped it.
    		if(showErrorDialogMsg != null && showErrorDialogMsg != "")
            {
            	DialogID dialog = DialogID.valueOf(showErrorDialogMsg);
            	if(dialog != null)
            	{
            		displayMessage(mActivity, dialog, false);
            	}
            }
	    }
    	else if(mActState == 18)
    	{
    		DebugUtils.DebugLog(TAG, "Current displayed screen state: " + mCurrentDisplayedScreenState);
    		// License lists held in memory are lost if the process dies, so they are fetched
    		// again. If that still yields null, the flow returns to the account-credentials screen
    		// (5).
    		if(mActivationManager.mLicenses == null)		// retrieve licenses if they are not available in memory
    		{
    			DebugUtils.DebugLog(TAG, "mLicenses = null");
    			if(mActivationManager.retrieveLicenses() == null)	// could not get the latest set of licenses; Enter account credentials again
    			{
    				DebugUtils.DebugLog(TAG, "mLicenses is still null after retrieving; So need to enter McAfee credentials again.");
    				mCurrentDisplayedScreenState = 5;
    	    		mActState = 5;
    			}
    		}
    	}
    	
    	// Screens are rebuilt only when the state changed and the device is not already activated
    	// (8). A plain resume of the same instance in the same state therefore keeps what the user
    	// typed; a new instance starts at 1, so it rebuilds for any other state.
    	if ((mActState != oldState) && (mActState != 8))
    	{
    		DebugUtils.DebugLog(TAG, "Device not activated yet.");
    		//Activation is only allowed when a SIM card is in the phone
        	if ((!PhoneUtils.isSIMReady(this) && !isTablet))
            {
        		// Phones without a ready SIM cannot activate; tablets skip this check. Pressing OK
        		// closes the activity.
        		DisplayUtils.displayMessage(this, DialogID.ERROR_INVALID_SIM_STATE, 
    						new DialogInterface.OnClickListener()
    						{
    							@Override
    							public void onClick(DialogInterface dialog, int which) 
    							{
    								finish();
    							}
    						});
    		}

    		else if (!PhoneUtils.validRegion(mActivity.getApplicationContext()))
        	{
        		// An unsupported region also ends the flow when the message is confirmed.
        		DisplayUtils.displayMessage(this, DialogID.TELCO_NOT_SUPPORTED, 
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								finish();
							}
						});
        	}
        	else
        	{
          		// If the SIM differs from the one seen before, the phone is sent back to number
          		// entry (2) so the number is entered again.
          		if (!isTablet)
	    		{
	    			// Check to see if the current SIM belongs to a different region then what the user had entered before      		
	    			PhoneUtils.SimState simState = PhoneUtils.getCurrentIMSIStateOnBoot(this, false);
	        		if (simState == PhoneUtils.SimState.UNSAFE_DIF || simState == PhoneUtils.SimState.SAFE_DIF || simState == PhoneUtils.SimState.UNSAFE_DIF)
	    			{
	    					mCurrentDisplayedScreenState = 2;
	    					mActState = 2;
	    			}
	    		}
          		
        		//Retrieve the activation parameters from the policy manager
        		hasMcAfeeAccount = mPolManager.hasMcAfeeAccount();
        		// These values were written by saveActivationProcessParameters in onPause, so a
        		// resumed instance continues with the same account answers.
        		hasWaveSecureAccount = mPolManager.hasWaveSecureAccount();
        		isDummyMcAfeeAccount = mPolManager.isDummyMcAfeeAccount();
        		hasAnotherMcAfeeAccount = mPolManager.hasAnotherMcAfeeAccount();
    			
        		// The country code can be empty; the init methods then derive it from the MCC.
        		mCountryCode = mPolManager.getActivationCountryCode();
        		mMcc = mPolManager.getActivationMCC();
        		mstrEmail = mPolManager.getMcAfeeAccountEmail();
        		
        		mcafeeEmail = mstrEmail;
        		phoneEmail = mPolManager.getPhoneEmail();
        		
        		// State 0 is treated as state 1 before the screen is built.
        		if(mActState == 0)
            	{
            		mActState = 1;
            	}
        		newState(mActState);
        	}
    	}
    }
  
    @Override
	protected void onPause() 
    {
    	super.onPause();
    	
    	// Persists the flow's answers whenever the screen loses focus, so the next onResume can
    	// reload them.
    	saveActivationProcessParameters();
        
    }

    /**
     * Writes the account flags, the MCC (as both the activation MCC and the general MCC), the
     * account email and the phone email to PolicyManager. It is called from onPause and before
     * returning to the credentials screen after a failed login.
     */
    private void saveActivationProcessParameters()
    {
    	
        mPolManager.setHasMcAfeeAccount(hasMcAfeeAccount);
        mPolManager.setHaWaveSecureAccount(hasWaveSecureAccount);
        mPolManager.setIsDummyMcAfeeAccount(isDummyMcAfeeAccount);
        mPolManager.setHasAnotherMcAfeeAccount(hasAnotherMcAfeeAccount);
        //If Activation screen is removed, or killed in background
    	//and data is used for any activity other than activation, 
    	//this MCC might be used. 
    	mPolManager.setActivationMCC(mMcc);
    	mPolManager.setMCC(mMcc);
        mPolManager.setMcAfeeAccountEmail(mcafeeEmail);
        
        mPolManager.setPhoneEmail(phoneEmail);
        
    }
    
    @Override
	protected void onDestroy() 
    {
        super.onDestroy();

        //Dismiss any dialog which might be showing
   		if(mCurrentProgressDialog != 0)
   		{
   			// Removing the tracked progress dialog prevents a window leak; the static id is reset
   			// so the next instance does not try to remove it again.
   			removeDialog(mCurrentProgressDialog);
   			mCurrentProgressDialog = 0;
   		}
   		
   		//Guard against UI leaks in the Activation Flow
		if (mActivationManager.getCurrentState() == 8) 
		{
			// Once the device is activated the manager singleton is dropped, so any later use
			// builds a fresh one.
			ActivationManager.setInstanceToNull();
		}
	    
	    // Open error and activation-code dialogs are dismissed as well, because they belong to
	    // this window.
	    if(showErrorDialog != null)
	    {
	    	showErrorDialog.dismiss();
	    }
	    
	    if(actCodeDialog != null)
	    {
	    	actCodeDialog.dismiss();
	    }
    }
        
    /**
     * The manager can call this from other threads, so all work runs on the UI thread. It has two
     * stages: the switch reacts to the state, and initState then wires the screen.
     */
    @Override
    public void newState(final int actState)
	{	
    	runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			mActState = actState;
			
    	    	DebugUtils.DebugLog(TAG, "New state = " + actState);
    	    	// Any progress dialog from the previous state is removed first; states that need
    	    	// one show it again, and removeDialog makes onCreateDialog build it afresh.
    	    	if(mCurrentProgressDialog != 0)
    			{
    				removeDialog(mCurrentProgressDialog);
    				mCurrentProgressDialog = 0;
    			}
        		
    	    	// Nothing is done for an activity that is already finishing, which avoids touching
    	    	// a window that is going away.
    	    	if (mActivity != null && !mActivity.isFinishing())
    	    	{
    	    		// Init the previous state before advancing to the next one
    	    		switch(actState)
    	    		{
    	    			// Only the layout is loaded here; initState(2) then fills and wires it.
    	    			case 2: // enter phone number
    	    				// Load the view
    	    				setContentView(R.layout.activation_enter_phone);
    	    				
    	    				//Set the banner for Brand Manager
    	    				BrandManager.setDrawable(mActivity, R.id.actBanner, new int[]{R.id.Banner}, new int[]{2});
    	    				break;
    	    				
    	    			case 3: // loop back check
    	    				showDialog(DIALOG_PROGRESS_LOOP_BACK_CHECK);    
    	    				break;
    	    				
    	    			case 7: // registration
    	    				showDialog(DIALOG_PROGRESS_REGISTRATION); 
    	    				break;
    						
    	    			// Success path. With forced sub-key entry, sub-keys enabled and a trial
    	    			// build, the sub-key screen opens; otherwise the welcome screen opens.
    	    			// Both receive the PIN, and the activity finishes.
    	    			case 8: // activated
    	    				Toast.makeText(mActivity, R.string.ws_activation_success, Toast.LENGTH_LONG).show();
    	    				if(mConfigManager.getBooleanConfig(ConfigManager.Configuration.FORCE_SUB_KEY_DURING_ACTIVATION) && 
    	    						mConfigManager.getBooleanConfig(ConfigManager.Configuration.SUB_KEY_ENABLED)
    	    						&& mConfigManager.isTrial())
    			    	    	{
    	    						mPolManager.setForceSubKey(true);
    	    						startActivity(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY.getIntentObj()
    	    								.putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA.toString(), wsPIN1)
    			    	    	    	.putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(), true));
    	    						finish();
    	    				}
    			    	    else 
    	    				{
    	    					// Show the Welcome screen
    	    					// Get the singleton instance of the PolicyManager
    	    					PolicyManager polManager = PolicyManager.getInstance(getApplicationContext());
    	    					polManager.setShowingWelcomeScreen(true);
    	    					startActivity(QuaveVexIntents.SHOW_WELCOME.getIntentObj().putExtra(QuaveVexIntents.SHOW_WELCOME_PIN_EXTRA.toString(), wsPIN1));
    	    					finish();
    	    				}
    						
    	    				// finish() does not stop this method, so the activated flag, scheduled
    	    				// tasks and services are still set up after the next screen has been
    	    				// started.
    	    				mPolManager.setActivated(true);
    	    				SchedulerService.setupScheduledTasks(getApplicationContext());
    	    				setupServiceAfterActivation(getApplicationContext());
    	    				
    	    				break;
    						
    	    			// Activation error. The message is shown, and then the flow returns to the
    	    			// screen where the error happened. On phones this happens only for the
    	    			// four errors listed; any other error returns without changing state, and
    	    			// the dialog's OK button resets the manager. The return skips initState.
    	    			case 9: // activation error
    	    				// Display error message
    	    				removeDialog(DIALOG_PROGRESS_REGISTRATION);
    	    				handleActivationError();
    						
    	    				if(!isTablet)
    	    				{
    	    					switch(mActivationManager.getActivationError())
        						{
        							case ACTIVATION_ERROR_3_INCORRECT_PIN:
        							case ACTIVATION_ERROR_E_DEVICE_FRIENDLY_NAME_EXISTS:
    	    						case ACTIVATION_ERROR_K_ACCOUNT_LOCKED_OUT:
    	    						case ACTIVATION_ERROR_4_DUPLICATE_IMEI:
    	    							break;
        						default:
        							return;			
        						}
    	    				}
    	    				// Sends the manager back to the screen that was showing when the error
    	    				// occurred.
    	    				mActivationManager.setNewState(mCurrentDisplayedScreenState);
    						return;
    						
    	    			case 10: // enter activation code
    	    				// Load view
    	    				setContentView(R.layout.activation_enter_actcode);
    	    				break;
    	    				
    	    			// Timeout of state 15 is reported like a registration timeout (7), and the
    	    			// flow goes back to the previous screen.
    	    			case 15: // activation timeout
    	    				removeDialog(DIALOG_PROGRESS_REGISTRATION);
    	    				stateTimedOut(7);
    	    				mActivationManager.setNewState(mCurrentDisplayedScreenState);
    	    				return;
    					
    	    			case 17: // enter email
    	    				// Load view
    	    				setContentView(R.layout.activation_enter_email);
    	    				break;
    	    				
    	    			// displayLicenses returns the count: 0 is treated as a license error, and
    	    			// 1 with an existing account on a device the server already knows sends
    	    			// the activation at once. In other cases initState(18) wires the list or
    	    			// moves on.
    	    			case 18: // licenses
    	    				int noOfLicenses;
    	    				noOfLicenses = displayLicenses();
    	    				if(noOfLicenses == 0)
    	    				{
    	    					handleGetLicensesError();
            					mActivationManager.setNewState(mCurrentDisplayedScreenState);
            					return;
    	    				}
    	    				
    	    				else if(noOfLicenses == 1 && hasMcAfeeAccount && mActivationManager.doesDeviceAlreadyExist())
    	    				{
    	    					addOtherKeysAndSendActivationToServer();
    	    				}
    						
    	    				break;

    	    			// Error states 19 and 20 show their message and send the manager back to
    	    			// the last screen; they break rather than return, and initState has no
    	    			// case for them.
    	    			case 19: // check account error
    	    				removeDialog(DIALOG_PROGRESS_REGISTRATION);
    	    				handleCheckAccountError();
    	    				mActivationManager.setNewState(mCurrentDisplayedScreenState);
    	    				break;
    		    				
    	    			case 20: // check activation code error
    	    				removeDialog(DIALOG_PROGRESS_REGISTRATION);
    	    				handleCheckActivationCodeError();
    	    				mActivationManager.setNewState(mCurrentDisplayedScreenState);
    	    				break;
    					
    	    			case 21: // get licenses error
    	    				removeDialog(DIALOG_PROGRESS_REGISTRATION);
    	    				handleGetLicensesError();
    	    				mActivationManager.setNewState(mCurrentDisplayedScreenState);
    	    				return;
    	    				
    	    			// State 22 follows the email check made from the credentials screen.
    	    			case 22: // enter another McAfee account
    	    				checkAndDisplayIfAnotherMcAfeeAccountExists();
    	    				break;
    	    				
    	    			default:
    	    				break;
    	    		} // switch(actState)
    	    		// Init the new state
    	    		initState(actState);
    	    	}
    		} // run()
    	}); // runOnUiThread()
    }	
    

	/**
	 * Second stage of a state change: it builds and wires the screen. States 2, 5, 6 and 18 first
	 * remove any progress dialog still on screen, because these states show input screens.
	 */
	private void initState(int nActState)
	{		
		switch(nActState)
		{
		case 2:
			if(mCurrentProgressDialog != 0)
			{
				removeDialog(mCurrentProgressDialog);
				mCurrentProgressDialog = 0;
			}
			initEnterPhoneNoState();
			break;
			
		// State 4 only shows the checking-account progress; the result arrives as a later state
		// change.
		case 4:
			showDialog(DIALOG_PROGRESS_CHECKING_ACCOUNT);
			break;

		case 5:
			// Start the MCAfee Account state - get the AE and PW fields
			if(mCurrentProgressDialog != 0)
			{
				removeDialog(mCurrentProgressDialog);
				mCurrentProgressDialog = 0;
			}
			// The registration progress is removed as well, because a failed login can lead back
			// here from registration.
			removeDialog(DIALOG_PROGRESS_REGISTRATION);
			// After an authentication failure with a non-empty, non-"0" error code, the pending
			// activation keys are reset and the password is asked for again. In this case the
			// flags are not reloaded from the check-account command.
			if((mActivationManager.getActivationErrorCode() != "") && (mActivationManager.getActivationErrorCode() != "0") && (mActivationManager.getActivationError() == DialogID.ACTIVATION_ERROR_J_AUTHENTICATION_FAILED))
			{
				// Reset the mActivate commands reason code to registration
				mActivationManager.resetMActivateAckKeys();
				
				enterMcafeeAccountCredentials(false, isDummyMcAfeeAccount);
			}
			else
			{
				// Otherwise the account flags come fresh from the check-account result, and
				// enterMcAfeeCredentials chooses the screen.
				initCheckAccountParameters();
				enterMcAfeeCredentials();
			}
			break;

		case 6:
			if(mCurrentProgressDialog != 0)
			{
				removeDialog(mCurrentProgressDialog);
				mCurrentProgressDialog = 0;
			}
			// The PIN screen is built with a new-account form when no WS account exists.
			enterWSAccountCredentials(!hasWaveSecureAccount);
			break;
			
		case 7:
			showDialog(DIALOG_PROGRESS_REGISTRATION);
			break;
			
		case 10:
			initEnterActCodeState();
			break;
			
		// State 11 only shows the dynamic branding layout.
		case 11:
			initDynamicBranding();
			break;
			
		case 17:
			initEnterEmailState();
			break;
			
		case 18:
			if(mCurrentProgressDialog != 0)
			{
				removeDialog(mCurrentProgressDialog);
				mCurrentProgressDialog = 0;
			}
			// Wires the license list built by displayLicenses during newState, or skips to the PIN
			// screen.
			initGetLicensesState();
			break;
			
		default:
			break;
		}
	}	
	
	/**
	 * Builds the activation-code screen. The code is taken first from the field, then from the
	 * "ac" query parameter returned by BrowserUtils, and then from the code saved in
	 * PolicyManager.
	 */
	private void initEnterActCodeState()
	{
		// Set the class that contains the state currently in context
		mCurrentDisplayedScreenState = 10;
		
		if(mActCode == null ||mActCode.length() == 0)
			{
			Map<String, String> getParams = BrowserUtils.getQueryParams(getApplicationContext());
			if (getParams != null)
				mActCode = getParams.get("ac");
			if (mActCode == null || mActCode.length() == 0)
				mActCode = mPolManager.getActivationCode();
			}
		
		//populate the activation code
		EditText actView = (EditText) findViewById(R.id.ActivationEditActCode);
		// The code is prefilled so the user only has to confirm it.
		actView.setText(mActCode);
		
		ActCodeOkButtonListener listener = new ActCodeOkButtonListener();
		View verifyButton = findViewById(R.id.ActivationButtonVerifyActCode);
		verifyButton.setOnClickListener(listener);
		
		final TextView actCodeHelp = (TextView) findViewById(R.id.ActivationCodeHelpText);
		// On Flex builds the whole help text is one link that opens the Flex not-provisioned
		// dialog; on other builds it is hidden.
		if(mConfigManager.isFlex())
		{
			actCodeHelp.setMovementMethod(LinkMovementMethod.getInstance());
			
			String helpString = getString(R.string.ws_activation_act_code_help_text);
        	actCodeHelp.setText(helpString, TextView.BufferType.SPANNABLE);
        	Spannable spans = (Spannable) actCodeHelp.getText();
        	
        	ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View arg0) {
                	showDialog(DIALOG_FLEX_NOT_PROV);
                }
                
                @Override
                public void updateDrawState(TextPaint ds) {// override updateDrawState
                    ds.setColor(Color.WHITE);
                    ds.setUnderlineText(true); // set to false to remove underline
                }
        	};
        	// The span covers the whole help text, from 0 to its length, so any tap on it counts.
        	spans.setSpan(clickSpan, 0, helpString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{
			actCodeHelp.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the email-entry screen, with a country picker, for tablets that are not ISP builds.
	 */
	private void initEnterEmailState()
	{
		// Set the class that contains the state currently in context
		mCurrentDisplayedScreenState = 17;
		
	   	 // Tablets may have no SIM MCC, so an empty value falls back to "310" before the country
	   	 // code is derived.
	   	 mMcc = PhoneUtils.getMCC(this);
		 
	   	 if(mMcc == null || mMcc.length() == 0)
			{
			 mMcc = "310";
			}
		 

	   	 
	   	 // The Country code will be empty in case the last entered number is different then the one being currently being entered
	   	 if((mCountryCode == null) || (mCountryCode.length() == 0))
	   	 {
	   		DebugUtils.DebugLog(TAG, "MCC = " +mMcc );
	   		// Only an empty country code is derived from the MCC, so a code the user already
	   		// picked is kept. An MCC lookup result of "1" gives "+1".
	   		mCountryCode = "+" + PhoneUtils.getCountryCodeFromMCC(mMcc);
	   	 }
	   	 
	   	 DebugUtils.DebugLog(TAG, "Setting number as " + mCountryCode);
	   	 
	   	View countryListView = findViewById(R.id.ActivationCountryListView);
	   	TextView textView = (TextView) countryListView.findViewById(R.id.ActivationLabelEnterNumber);
	   	
	   	textView.setText(getString(R.string.ws_activation_select_country_and_enter_email));
		
		// Show the country list
        spinner = (Spinner) countryListView.findViewById(R.id.spinner_country_list);
				
		// set spinner; vendor 6 does not show the spinner
        if(mConfigManager.getIntegerConfig(ConfigManager.Configuration.VENDOR_ID) != 6)
        {
        	// The spinner also sets mCountryCode and mMcc when an item is selected.
        	initSpinner(spinner, mMcc);
        }
        else
        {
        	spinner.setVisibility(View.GONE);
        }
        
        //populate the mstrEmail entered
    	EditText emailView = (EditText) findViewById(R.id.ActivationEditEmail);
    	// A non-empty email from earlier in the flow is put back in the field.
    	if(mstrEmail != null && mstrEmail.compareTo("")!= 0)
    		emailView.setText(mstrEmail);
        
		EmailOkButtonListener listener = new EmailOkButtonListener();
		View nextButton = findViewById(R.id.ActivationButtonNext);
		nextButton.setOnClickListener(listener);
		
		// Cleared here so that the unknown-tablet license path is used only after the register
		// link on the credentials screen sets the flag again.
		mIsUnknownTablet = false;
	}
	
	/**
	 * Runs only when licenses exist and the server does not already know the device. With more
	 * than one license, the Next button waits for a choice; with one, the flow goes straight to
	 * the PIN screen (6).
	 */
	private void initGetLicensesState()
	{
		ArrayList<License> licenses = mActivationManager.retrieveLicenses();
		
		if(licenses != null && !mActivationManager.doesDeviceAlreadyExist())
		{
			if (licenses.size() > 1) 
			{
				// Listen for "Next" button click
				SelectLicenseButtonListener listener = new SelectLicenseButtonListener();
				View nextButton = findViewById(R.id.ActivationButtonNext);
				nextButton.setOnClickListener(listener);
			}
			else
			{
				DebugUtils.DebugLog(TAG, "Check WaveSecure credentials...");
				mActivationManager.setNewState(6);
			}
		}
	}
	
	
	private void initEnterPhoneNoState()
	{
		// Set the class that contains the state currently in context
		mCurrentDisplayedScreenState = 2;
		
		// Kept in a field so the country picker listener can update the shown prefix.
		countryCodeView = (TextView) findViewById(R.id.CountryCodeText);
		final EnterPhoneVerifyButtonListener listener = new EnterPhoneVerifyButtonListener();
		final View verifyButton = findViewById(R.id.ActivationButtonVerifyNumber);
		verifyButton.setOnClickListener(listener);
	
		// Unlike the email screen, the MCC here comes straight from the phone with no fallback.
		mMcc = PhoneUtils.getMCC(this);
		
		// The Country code will be empty in case the last entered number is different then the one being currently being entered
		if((mCountryCode == null) || (mCountryCode.length() == 0))
		{
			DebugUtils.DebugLog(TAG, "MCC = " +mMcc );
			// An empty country code is derived from the MCC; a code already set, for example by
			// the picker, stays.
			mCountryCode = "+" + PhoneUtils.getCountryCodeFromMCC(mMcc);
		}
	
		DebugUtils.DebugLog(TAG, "Setting number as " + mCountryCode);
	
		View countryListView = findViewById(R.id.ActivationCountryListView);
		TextView textView = (TextView) countryListView.findViewById(R.id.ActivationLabelEnterNumber);
			textView.setText(getString(R.string.ws_activation_select_country_and_enter_phone));
		
		// Show the country list
		spinner = (Spinner) countryListView.findViewById(R.id.spinner_country_list);
		
		// set spinner; vendor 6 does not show the spinner
		if(mConfigManager.getIntegerConfig(ConfigManager.Configuration.VENDOR_ID) != 6)
		{
			initSpinner(spinner, mMcc);
		}
		else
		{
			spinner.setVisibility(View.GONE);
		}
		// The number typed earlier, or restored from the bundle, is put back.
		EditText enterNumView = (EditText)findViewById(R.id.ActivationEditTextNumber1) ;
		
		enterNumView.setText(userNumber);
		
		// Pressing Done, or any key-down event from the keyboard, triggers the same check as the
		// Verify button. Returning true consumes the event.
		enterNumView.setOnEditorActionListener(new TextView.OnEditorActionListener (){
            //IME option action done called this event
                       @Override
                       public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                               if (event != null && event.getAction() == KeyEvent.ACTION_DOWN ||
                            		  actionId == EditorInfo.IME_ACTION_DONE )
                              {
         						listener.onClick(verifyButton);	
                               }
                            return true;
                       }
       });
	   	
	   	DebugUtils.DebugLog(TAG, "mCountryCode = " + mCountryCode);
	   	
	   	// The country prefix is shown only on phones.
	   	if(true != isTablet)
	   	countryCodeView.setText(mCountryCode);
	}	
	
	/**
	 * Fills the country picker from the ws_countryList array and selects either the user's last
	 * pick or the entry matching the current country code and MCC. Passing false to setSelection
	 * skips the animation.
	 */
	private void initSpinner(Spinner spinner, String mcc)
	{
		try
		{
	        // get the list of countries
			CharSequence [] strings = getResources().getTextArray(R.array.ws_countryList);
	            
	        // Create an adapter for that list
	        CountriesAdapter adapter = new CountriesAdapter(this, android.R.layout.simple_spinner_item , strings);
	            
	        // Attach the adapter to the spinner
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    // The selection listener is set before setSelection, so the initial selection also
		    // updates the country code, MCC and mSpinnerSelection.
		    spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new EnterPhoneSelectCountryCode());
			
			//Show at the same position as the previous one
			
			if(mSpinnerSelection == -1)
			{
				spinner.setSelection(adapter.getPositionFromCountryCode(mCountryCode, mcc), false);
			}
			else // User had changed the selection
			{
				spinner.setSelection(mSpinnerSelection, false);
			}
		}
		catch(Exception e)
		{
			// Any failure, such as a missing resource or view, is logged and leaves the spinner
			// empty instead of closing the screen.
			DebugUtils.ErrorLog(TAG, "initSpinner", e);
		}
	}
	
	
	/**
	 * Starts the license request. The list is not available yet when this returns; it is shown
	 * once the manager reports the result.
	 */
	private void initLicensesList()
	{
		// Get the list of licenses
		mActivationManager.getLicenses();
		//Displays the list of licenses once results are received from server
	}
	
	/**
	 * Returns how many licenses exist, showing the list only when there are several. If the server
	 * already knows the device, it takes the reactivation provisioning id and reports 1, so
	 * newState can send the activation directly. For example, three licenses with a known device
	 * return 1, and no list is shown.
	 */
	private int displayLicenses()
	{
		int noOfLicenses = 0;
		ArrayList<License> licenses = mActivationManager.retrieveLicenses();
		
		// A null list counts as 0 licenses, which newState treats as a license error.
		if(licenses == null)
			DebugUtils.DebugLog(TAG, "Licenses is null.");
		
		else
		{
			DebugUtils.DebugLog(TAG, "Licenses size = " + licenses.size());
			
			if (licenses.size() > 1) 
			{
				if(mActivationManager.doesDeviceAlreadyExist())
				{
					DebugUtils.DebugLog(TAG, "Device already exists");
					mISBProvisioningId = mActivationManager.getReactivationIPID();
					return 1;
				}
				DebugUtils.DebugLog(TAG, "Displaying licenses list.");
				setContentView(R.layout.activation_select_licenses);
				ListView lv = (ListView) findViewById(R.id.ActivationLicenseList);
				lv.setClickable(true);
				lv.setFocusable(true);
				lv.setFocusableInTouchMode(true);
				lv.setSelection(0);
				
				// Attach the License detail adapter to the list 
				mSelectedLicenseAdapter = new SelectedLicenseAdapter(this, 0, mActivationManager.retrieveLicenseNames());
				// The adapter shows license names and highlights the tapped row; the choice is
				// read when Next is pressed.
				lv.setAdapter(mSelectedLicenseAdapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView arg0, View view, int position, long id)
	        		{
						// Mark the selected element and deselect the previously selected one
						mSelectedLicenseAdapter.setSelectedPosition(position);
					}
				});
			}
			else // Only 1 license available
			{
				// A single license is used directly, but only when the device already has an
				// account.
				if(hasMcAfeeAccount)
					mISBProvisioningId = String.valueOf(licenses.get(0).getProvisioningId());
			}
			noOfLicenses = licenses.size();
		}		
		return noOfLicenses;
	}

	public ActivationManager getActivationManager()
	{
		return mActivationManager;
	}
	
	/**
	 * Shows an error dialog. Non-server errors are remembered by name so they survive a restore.
	 * For server errors, OK resets the manager; on phones, a failed login also saves the answers
	 * and moves to state 5, and onResume is run again so the screen is rebuilt from the manager's
	 * state.
	 */
	private void displayMessage(Context context, DialogID dialog, final boolean isServerError)
	{
		if(!isServerError)
			showErrorDialogMsg = dialog.toString();
		showErrorDialog = DisplayUtils.displayMessage(context, dialog, 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Only one error dialog is tracked, so confirming it clears the stored
						// name, and it is not shown again after restore.
						showErrorDialogMsg = null;   // we want to manage 1 dialog , so, have to set this msg to null.
						if(isServerError)
						{
							mActivationManager.reset();
							if(!isTablet)
    	    				{
								
        						switch(mActivationManager.getActivationError())
    	    					{
        							case ACTIVATION_ERROR_J_AUTHENTICATION_FAILED:
        								saveActivationProcessParameters();
        								mActivationManager.setNewState(5);
        								break;
        								
        							default:
        								break;
        						}
        						
    	    				}
							// The manager's state was just changed, so the resume logic is run
							// again: it sees a new state and rebuilds the screen.
							onResume();
						}
					}
				});
		
	}
	

	/**
	 * Copies the account-check result into the flags. The another-account flag is reset, because
	 * that result has no such answer; the phone email also comes from this result.
	 */
	private void initCheckAccountParameters()
	{
		final CheckAccountCommand checkAccountCommand = mActivationManager.getCheckAccountCommand();
		hasMcAfeeAccount = checkAccountCommand.hasMcAfeeAccount();
		hasWaveSecureAccount = checkAccountCommand.hasWSAccount();
		isDummyMcAfeeAccount = checkAccountCommand.hasMcAfeeAccountWithDummyPassword();
		hasAnotherMcAfeeAccount = false;
		phoneEmail = checkAccountCommand.getEmail();	
	}	
	
	
    // Enables the user to enter the McAfee account users details
	private void enterMcAfeeCredentials()
	{
		// Phones and tablets follow different rules when deciding between the credentials screen
		// and the PIN screen.
		if (!isTablet)
		{
			// On phone ISP builds, a check-account error of 2 sends the user back to phone-number
			// entry with the not-provisioned message.
			if (mConfigManager.isISPBuild())
			{
				final CheckAccountCommand checkAccountCommand = mActivationManager.getCheckAccountCommand();
				
				// Reject the phone if it is not provisioned
				if (checkAccountCommand.getError() == 2)
				{
					//Send the user to the enter phone screen
					//Show the dialog that says the phone is not provisioned
					mActivationManager.setNewState(2);
					displayMessage(mActivity, DialogID.ACTIVATION_ERROR_1_NOT_PROV_1, false);
					return;
				}
				
				if (isDummyMcAfeeAccount)
				{
				}
			}	

			// Ask for the AE and PW
			if(hasMcAfeeAccount)
			{
				// An existing account asks for its password, unless it uses a dummy password.
				enterMcafeeAccountCredentials(false, isDummyMcAfeeAccount);
			}
		   	else if (mConfigManager.isISPBuild())
			{
				//Reject if the phone is not provisioned
				mActivationManager.setNewState(2);
				// ISP phones without an account are refused in the same way as unprovisioned ones.
				displayMessage(mActivity, DialogID.ACTIVATION_ERROR_1_NOT_PROV_1, false);
			}
			// Because neither a WS nor MFE account exists
			// ask for the email of the person and create accounts for them
			else
			{
				// With no account of either kind, only the email used to create one is asked for.
				enterMcafeeAccountCredentials(true, false);
			}
		}
		else
		{
			// Tablets send the MCC with the activation even when they skip the credentials screen.
			mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.mcc.toString(), mMcc);
			if (mConfigManager.isISPBuild())
			{
				// ISP tablets go straight to the PIN screen.
				enterWSAccountCredentials(!hasWaveSecureAccount);
			}
			else if (hasMcAfeeAccount)
			{
				enterMcafeeAccountCredentials(false, isDummyMcAfeeAccount);
			}
			else
			{
				// Tablets without an account send the typed email under the ae key and move on to
				// the PIN screen.
				mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.ae.toString(), mstrEmail);
				DebugUtils.DebugLog(TAG, "Enter WaveSecure credentials...; WaveSecureAccount exists? : " + hasWaveSecureAccount);
				mActivationManager.setNewState(6);
			}
		}
	}
	
	
	// Asks the user to enter the McAfee account details
	// in case there is an exisiting MFE account with OWN or DIF email, please enter the credentials
	// whereas in case of creation or MFE account with NE email, in case it is an existing mAdmin account, 
	// then the user must enter the MFE credentials otherwise just ask for which email must be used to create the MFE account.
	private void enterMcafeeAccountCredentials(final boolean newAccountFlag, final boolean hasDummyPassword)
	{
		//Set the current screen to the McAfee account screen
		 mCurrentDisplayedScreenState = 5;

		// Builds the account-credentials screen. On phones it may instead move straight to the PIN
		// screen when no credentials are needed. It is re-entered with the flag flipped when the
		// register link is tapped.
		final View view;
		// Display the mcafee account creation screen with felds for mail and password
		if(!isTablet && ( ((hasMcAfeeAccount && hasWaveSecureAccount) ||
				(!hasMcAfeeAccount && hasWaveSecureAccount && !hasAnotherMcAfeeAccount) ||
				(hasMcAfeeAccount && !hasWaveSecureAccount && !isDummyMcAfeeAccount))))
		{	

			// Phones skip this screen when both accounts exist, when only a WS account exists and
			// no other account was named, or when a non-dummy account exists without WS.
			DebugUtils.DebugLog(TAG, "Check WaveSecure credentials...");
			
			mActivationManager.setNewState(6);
		}
		else
		{
			if(isTablet)
			{
				view = 
										((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).
										inflate(R.layout.activation_mcafee_account_tablet, null);
			}
			else
			{
				view = 
										((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).
										inflate(R.layout.activation_mcafee_account, null);
			}
			
			// The layout is replaced each time, so every widget below is new and must be filled
			// again from the fields.
			setContentView(view);
			
			//Populate the email
			EditText emailEditText = (EditText) view.findViewById(R.id.EnterEmailEditText);
			
			// An email shorter than 2 characters counts as missing and is replaced with the
			// device's setup email address.
			if(mstrEmail == null || mstrEmail.length() < 2)
			{
				mstrEmail = SDK5Utils.getSetupEmailAddress(getApplicationContext());
			}
			
			// If this is a new McAfee Account, then populate the mstrEmail address of the user
			if(emailEditText.getText().toString().compareTo("") == 0)
			{
				// The email is filled only when the field is empty.
				emailEditText.setText(mstrEmail);
			}
			
			TextView forgotMFEPasswordHelp = (TextView) findViewById(R.id.ForgotMFEPassword);
			forgotMFEPasswordHelp.setMovementMethod(LinkMovementMethod.getInstance());
			
			String forgotMFEPasswordString = getString(R.string.ws_activation_forgot_password);
			forgotMFEPasswordHelp.setText(forgotMFEPasswordString, TextView.BufferType.SPANNABLE);
			
			TextView actCodeHelp = (TextView) findViewById(R.id.AlreadyHasAccount);
			actCodeHelp.setMovementMethod(LinkMovementMethod.getInstance());
			
			String helpString = getString(R.string.ws_activation_new_user_register);
			actCodeHelp.setText(helpString, TextView.BufferType.SPANNABLE);
			// The register link is hidden on tablets, and on phones for dummy accounts or when no
			// account of any kind exists.
			if(isTablet)
			{
				actCodeHelp.setVisibility(View.GONE);
			}
			else if(hasMcAfeeAccount || hasAnotherMcAfeeAccount || hasWaveSecureAccount)
			{
				if(isDummyMcAfeeAccount)
					actCodeHelp.setVisibility(View.GONE);
				else
					actCodeHelp.setVisibility(View.VISIBLE);
			}
			else
			{
				actCodeHelp.setVisibility(View.GONE);
			}
			
			
			//Populate the password
			EditText passEdit = (EditText) view.findViewById(R.id.EnterPasswordEditText);
			
			// The password is restored from the field saved when leaving the screen.
			passEdit.setText(mcafeePassword);
			
			//Account credentials
			TextView textAccountCredentials = (TextView) findViewById(R.id.LabelAccountCredentials);
			
			// Ask for the users email mstrEmail and password
			if(newAccountFlag == false)
			{
				// For an existing account the email is fixed and the password field gets focus. A
				// dummy-password account hides the password and makes the email editable again.
				emailEditText.setEnabled(false);
				passEdit.requestFocus();
				textAccountCredentials.setVisibility(View.VISIBLE);
				if(hasDummyPassword == true)
				{
					TextView passText = (TextView) view.findViewById(R.id.EnterPasswordText);
					passText.setVisibility(View.GONE);
					passEdit.setVisibility(View.GONE);
					
				}
				
				// The email-in-use notice is shown on phones when the user chose to use another
				// account.
				if((!isTablet) && (hasAnotherMcAfeeAccount == true))
				{
					textAccountCredentials.setText(getString(R.string.ws_activation_email_in_use));
				}
				
				if(isDummyMcAfeeAccount)
				{
					textAccountCredentials.setVisibility(View.GONE);
					forgotMFEPasswordHelp.setVisibility(View.GONE);
					emailEditText.setEnabled(true);
				}
				else
				{
					forgotMFEPasswordHelp.setVisibility(View.VISIBLE);
				}
			}
			else // Field to enter the users email 
			{
				// For a new account only the email is asked for on phones; tablets keep the
				// password and show the tablet notice.
				emailEditText.requestFocus();
				emailEditText.setEnabled(true);
				if(!isTablet)
				{
					textAccountCredentials.setVisibility(View.GONE);
					TextView passText = (TextView) view.findViewById(R.id.EnterPasswordText);
					passText.setVisibility(View.GONE);
					passEdit.setVisibility(View.GONE);
				}
				else
				{
					textAccountCredentials.setText(getString(R.string.ws_activation_mcafee_account_tablet));
				}
				
				// The forgot-password link is hidden when a new account is being created, except
				// on tablets that already have some account and did not name another one.
				if(!isTablet || (isTablet && hasAnotherMcAfeeAccount) ||(isTablet && !hasMcAfeeAccount && !hasWaveSecureAccount))
					
				{
					forgotMFEPasswordHelp.setVisibility(View.GONE);
				}
			}
			// On tablets that are not ISP builds, the email stays locked whenever an account was
			// already found.
			if(isTablet && !mConfigManager.isISPBuild())	// For tablet, flow is same as phone; Once an MFE account has 
			{												// been identified, the username should be grayed forever.
				EditText emailEdit = (EditText) findViewById(R.id.EnterEmailEditText);
				if(hasMcAfeeAccount)
				{
					emailEdit.setEnabled(false);
				}
				else
				{
					emailEdit.setEnabled(true);
				}
			}
			
			Spannable spanPass = (Spannable) forgotMFEPasswordHelp.getText(); // WaveSecure Account
	    	// The forgot-password link sends a reset request for the email held in mcafeeEmail,
	    	// not for the text in the field, and then shows a notice.
	    	ClickableSpan clickPasswordSpan = new ClickableSpan() {
	            @Override
	            public void onClick(View arg0) {
	            	mActivationManager.addKeyValueToResetPassword(ResetPINCommand.Keys.ae.toString(), mcafeeEmail);
	            	mActivationManager.resetWSPIN();
	            	displayMessage(mActivity, DialogID.FORGOT_MFE_PASSWORD, false);
	            }
	            
	            @Override
	            public void updateDrawState(TextPaint ds) {// override updateDrawState
	                ds.setColor(Color.WHITE);
	                ds.setUnderlineText(true); // set to false to remove underline
	            }
	    	};
	    	// The span covers the whole text; the TextView's length equals that of the string set
	    	// above.
	    	spanPass.setSpan(clickPasswordSpan, 0, forgotMFEPasswordHelp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	
	    	Spannable spans = (Spannable) actCodeHelp.getText(); // MFE Account
	    	// The register link switches between new-account and existing-account mode. On phones,
	    	// switching from new mode marks the another-account flag; on tablets it marks an
	    	// unknown tablet and goes to the PIN screen. Leaving new mode clears both flags.
	    	ClickableSpan clickSpan = new ClickableSpan() {
	            @Override
	            public void onClick(View arg0) {
		            	if(newAccountFlag == true)
		            	{
		            		if(isTablet)	// for tablet, username should still be grayed out after the 1st 
		            		{				// account has been detected.
		            			mIsUnknownTablet = true;
		            			hasAnotherMcAfeeAccount = false;
		            			DebugUtils.DebugLog(TAG, "Check WaveSecure credentials...");
		            			mActivationManager.setNewState(6);
		            		}
		            		else
		            			hasAnotherMcAfeeAccount = true;
		            	}
		            	else
		            	{
		            		hasAnotherMcAfeeAccount = false;
		            		mIsUnknownTablet = false;		// This flag will denote if the tablet has no 
		            										// account associated with it
		            	}
	            		
		            	// The screen is rebuilt in the other mode, except on tablets leaving new
		            	// mode, which already moved to state 6.
		            	if(!isTablet || (isTablet && !newAccountFlag))
		            	{
		            		enterMcafeeAccountCredentials((newAccountFlag==false), hasDummyPassword);
		            		// When a phone switches into new-account mode, an email already on the
		            		// PIN screen is cleared, along with mcafeeEmail, and the help text is
		            		// set back, so the old address is not sent.
		            		if (!isTablet && !newAccountFlag && mViewWSEntry != null)
		                	{
		            			((EditText)mViewWSEntry.findViewById(R.id.EnterEmailEditText)).setText("");
		            			mcafeeEmail = "";
		            			((TextView)mViewWSEntry.findViewById(R.id.AutoAccountText)).setText(R.string.ws_activation_auto_mfe_account);
		                	}
		            	}
	            }
	            
	            @Override
	            public void updateDrawState(TextPaint ds) {// override updateDrawState
	                ds.setColor(Color.WHITE);
	                ds.setUnderlineText(true); // set to false to remove underline
	            }
	    	};
	    	spans.setSpan(clickSpan, 0, helpString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			
			LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.buttonsLayout);
			Button nextButton = (Button) buttonLayout.findViewById(R.id.ButtonNext);

			// Next validates the entries and sends the flow onward according to the same flags.
			nextButton.setOnClickListener(new McAfeeAccountOnClickListener(view, newAccountFlag));
			Button backButton = (Button) buttonLayout.findViewById(R.id.ButtonBack);
			// Back is offered only on tablets with an account. On non-ISP tablets it keeps the
			// password and returns to email entry (17); otherwise it is hidden.
			if(isTablet && (hasMcAfeeAccount))
			{
				backButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						if(isTablet && !mConfigManager.isISPBuild())
						{
							EditText passEdit = (EditText) view.findViewById(R.id.EnterPasswordEditText);
							mcafeePassword = passEdit.getText().toString();
							// Go back to the enter email state
							mActivationManager.setNewState(17);
						}
					}
				});
			}
			else
				backButton.setVisibility(View.GONE);
	}
}
		
		
	/**
	 * Called for state 22, after the email check. If an account exists for the email, the user is
	 * asked to confirm it; otherwise a new WS account is set up on the PIN screen.
	 */
	private void checkAndDisplayIfAnotherMcAfeeAccountExists()
	{
		//First check if MFE account exists
		final CheckAccountCommand checkAccountCommand = mActivationManager.getCheckAccountCommand();
		// The check result is written into the another-account flag, not the device's own account
		// flag.
		hasAnotherMcAfeeAccount = checkAccountCommand.hasMcAfeeAccount();
		isDummyMcAfeeAccount = checkAccountCommand.hasMcAfeeAccountWithDummyPassword();
		
		if(hasAnotherMcAfeeAccount)
		{
			if (mConfigManager.isISPBuild() && isDummyMcAfeeAccount)
			{
			}
			//Display the password field to enter as well
			enterMcafeeAccountCredentials(false, isDummyMcAfeeAccount);
		}
		else
		{
			enterWSAccountCredentials(true);
		}
		
	}
	
	
	// Ask user to enter the WS Password and WS Account details
	// In case there is no exisiting WS account, the user will be forced to enter credentials of their own
	private void enterWSAccountCredentials(boolean newAccountFlag)
	{
		// On ISP tablets the activation-code check must have succeeded, and its result supplies
		// the WS and dummy-account flags. An invalid code shows a message and the current screen
		// stays.
		if (isTablet && mConfigManager.isISPBuild())
		{
			//Validate the actcode
			CheckActivationCodeCommand checkActCodeCommand = mActivationManager.getCheckActivationCodeCommand();
			if(!checkActCodeCommand.isValidActivationCode())
			{
				displayMessage(mActivity, DialogID.ACTIVATION_CODE_INVALID, false);
				return;
			}
	 			
			// The actcode belongs to the device owner
			hasWaveSecureAccount = checkActCodeCommand.hasWSAccount();
			isDummyMcAfeeAccount = checkActCodeCommand.isDummyMFEAccount();
			if(!hasWaveSecureAccount && isDummyMcAfeeAccount)
			{
			}
		}
		
		// Set the class that contains the state currently in context
		mCurrentDisplayedScreenState = 6;
		
		//Show the register with PIN view
		if(isTablet)
		{
			// Builds the PIN screen in the tablet or phone layout; the view is kept in
			// mViewWSEntry for the listeners.
			mViewWSEntry = 
				((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.activation_ws_account_tablet, null);
		}
		else
		{
			mViewWSEntry = 
				((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.activation_ws_account, null);
		}
		
		setContentView(mViewWSEntry);
			
		// Show the country list
		View countryListView = mViewWSEntry.findViewById(R.id.ActivationCountryListView);
		TextView textView = (TextView) countryListView.findViewById(R.id.ActivationLabelEnterNumber);
		textView.setText(getString(R.string.ws_activation_select_country));
		
		spinner = (Spinner) countryListView.findViewById(R.id.spinner_country_list);
		
		TextView deviceNameTextView = (TextView) mViewWSEntry.findViewById(R.id.ActivationEnterDeviceName);
		EditText deviceNameEditText = (EditText) mViewWSEntry.findViewById(R.id.ActivationEditTextDeviceName);
		TextView emailTextView = (TextView) mViewWSEntry.findViewById(R.id.EnterEmailText);
		EditText emailEditText = (EditText) mViewWSEntry.findViewById(R.id.EnterEmailEditText);
		
		TextView textViewBuddy;
    	
		TextView autoAccountHelp = (TextView) findViewById(R.id.AutoAccountText);
		// The automatic-account help is hidden when any account exists, and on ISP tablets or ISP
		// phones with a dummy account. Otherwise it names the email the new account will use, if
		// one is known.
		if(hasMcAfeeAccount || hasAnotherMcAfeeAccount || ((!isTablet) && isDummyMcAfeeAccount && mConfigManager.isISPBuild()) || 
				(isTablet && mConfigManager.isISPBuild()))
		{
			autoAccountHelp.setVisibility(View.GONE);
		}
		else
		{
			if(mcafeeEmail!= null && mcafeeEmail.length() != 0)
			{
				String strAccountHelp = StringUtils.populateResourceString(getString(R.string.ws_activation_auto_mfe_account_with_email),
	        			new String[] { mcafeeEmail });
				autoAccountHelp.setText(strAccountHelp);
			}
		}
	
		// Phones never show the country picker or device name. The email field appears only when a
		// WS account exists without an account of the other kind; its value starts from
		// mcafeeEmail when mstrEmail is empty.
		if(!isTablet)
		{
			textView.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
			deviceNameTextView.setVisibility(View.GONE);
			deviceNameEditText.setVisibility(View.GONE);
			
			
			// If a MFE account already exists, then we do not need to ask for any email
			if(hasMcAfeeAccount)
			{
				emailTextView.setVisibility(View.GONE);
				emailEditText.setVisibility(View.GONE);
			}
			else
			{
				if(!hasWaveSecureAccount)
				{
					emailTextView.setVisibility(View.GONE);
					emailEditText.setVisibility(View.GONE);	
				}
				else // if WaveSecure account exists, and no MFE account 
				{	 // set the mstrEmail 
					if(mstrEmail == null || mstrEmail == "")
						mstrEmail = mcafeeEmail;
		        	
					emailEditText.setText(mstrEmail);
				}
		    }
		}
		else
		{
			textView.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
			
			// Tablets with a WS account hide the device name. ISP builds hide the email too;
			// others show it locked.
			if(hasWaveSecureAccount)
			{
				deviceNameTextView.setVisibility(View.GONE);
				deviceNameEditText.setVisibility(View.GONE);
				
				if(mConfigManager.isISPBuild())
				{
					emailTextView.setVisibility(View.GONE);
					emailEditText.setVisibility(View.GONE);
				}
				else
				{
					emailEditText.setText(mstrEmail);
		        	emailEditText.setEnabled(false);
				}
			}
			else if (mConfigManager.isISPBuild())
			{
				// ISP tablets without a WS account must type the email that the activation code
				// was issued for.
				emailEditText.setText("");
			}
			else
			{
				emailTextView.setVisibility(View.GONE);
				emailEditText.setVisibility(View.GONE);
			}
	        
			DebugUtils.DebugLog(TAG, "Tablet - MCC = " + mMcc);
			// The Country code will be empty in case the last entered number is different then the one being currently being entered
		   	if((mCountryCode == null) || (mCountryCode.length() == 0))
		   	{
		   		DebugUtils.DebugLog(TAG, "MCC = " +mMcc );
		   		mCountryCode = "+" + PhoneUtils.getCountryCodeFromMCC(mMcc);
		   	}
		   	DebugUtils.DebugLog(TAG, "Setting number as " + mCountryCode);
			// Tablets show the picker again so the MCC can be chosen; the device name defaults to
			// the model name when none was typed.
			initSpinner(spinner, mMcc);
			if(deviceName != null && deviceName.length() >0)
		    {
		    	deviceNameEditText.setText(deviceName);
		    }
			else
			{
				deviceNameEditText.setText(Build.MODEL);
			}
		}
		
		
		EditText newPIN1EditText = (EditText) mViewWSEntry.findViewById(R.id.EnterPasswordEditText);
		EditText newPIN2EditText = (EditText) mViewWSEntry.findViewById(R.id.ConfirmPasswordEditText);
		// Saved PINs are put back after the back button or a rebuilt screen.
		newPIN1EditText.setText(wsPIN1);
		newPIN2EditText.setText(wsPIN2);
		TextView forgotPINHelp = (TextView) findViewById(R.id.ForgotWSPIN);
		
		forgotPINHelp.setMovementMethod(LinkMovementMethod.getInstance());
		
		String forgotPINString = getString(R.string.ws_forgot_pin);
		forgotPINHelp.setText(forgotPINString, TextView.BufferType.SPANNABLE);
		
		TextView pin1TextView = (TextView) mViewWSEntry.findViewById(R.id.EnterPasswordText);
		TextView newPIN2TextView = (TextView) mViewWSEntry.findViewById(R.id.ConfirmPasswordText);
		// An existing WS account needs only its PIN and offers the forgot link; a new account
		// needs the PIN twice.
		if(hasWaveSecureAccount)
		{
			pin1TextView.setText(getString(R.string.ws_enter_pin));
			
			newPIN2TextView.setVisibility(View.GONE);
			newPIN2EditText.setVisibility(View.GONE);
			forgotPINHelp.setVisibility(View.VISIBLE);
		}
		else
		{
			pin1TextView.setText(getString(R.string.ws_activation_enter_pin_1));
			newPIN2TextView.setVisibility(View.VISIBLE);
			newPIN2EditText.setVisibility(View.VISIBLE);
			forgotPINHelp.setVisibility(View.GONE);
		}
		
		Spannable spans = (Spannable) forgotPINHelp.getText();
    	// The forgot-PIN link starts a PIN reset through the manager and shows a notice.
    	ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View arg0) {
            	mActivationManager.resetWSPIN();
            	displayMessage(mActivity, DialogID.FORGOT_WS_PIN, false);
            }
            
            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(true); // set to false to remove underline
            }
    	};
    	spans.setSpan(clickSpan, 0, forgotPINString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	
    	Button editBuddyButton = (Button) mViewWSEntry.findViewById(R.id.AddBuddyButton);
    	DebugUtils.DebugLog(TAG, "editBuddyButton = " + editBuddyButton);
    	TextView textViewForBuddy = (TextView) mViewWSEntry.findViewById(R.id.ActivationLabelEnterBuddy);
    	textViewBuddy = textViewForBuddy;
    	DebugUtils.DebugLog(TAG, "textViewBuddy = " + textViewBuddy);
		// With the legal requirement on, the buddy row is hidden. Phones open the buddy-list
		// editor, and tablets reuse the label for the WS PIN hint.
		if (mConfigManager.isLegalRequirementOn())
		{
			textViewBuddy.setVisibility(View.GONE);
			editBuddyButton.setVisibility(View.GONE);
		}
		else if(!isTablet)
		{			
			editBuddyButton.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View arg0) {
					DebugUtils.DebugLog(TAG, "Buddy button is clicked");
					
					// Stops onUserLeaveHint from closing this flow while the buddy editor is in
					// front.
					stopforceFinish = true;
					startActivity(new Intent("com.quavevex.edit_buddy_list").putExtra("com.quavevex.edit_buddy_notify", false));
				}
			});
		}
		else
		{
			editBuddyButton.setVisibility(View.GONE);
			if(hasWaveSecureAccount)
    		{
				textViewBuddy.setText(getString(R.string.ws_activation_ws_account_pin));
    		}
			else
			{
				textViewBuddy.setVisibility(View.GONE);
			}
		}

		
		LinearLayout buttonLayout = (LinearLayout) mViewWSEntry.findViewById(R.id.buttonsLayout);
		Button activateButton = (Button) buttonLayout.findViewById(R.id.ButtonRegister);
		activateButton.setText(R.string.ws_activate);
		// Activate validates the entries and sends the activation request.
		activateButton.setOnClickListener(new  View.OnClickListener ()
		{
			@Override
			public void onClick(View v) 
			{
				sendActivationToServer(mViewWSEntry);
			}
		});
		Button backButton = (Button) buttonLayout.findViewById(R.id.ButtonBack);
		// Back is hidden when a WS account exists, or on phones with a non-dummy account.
		// Otherwise it keeps the typed PINs and goes back: ISP tablets to the activation code,
		// other tablets to email, and phones to the credentials screen in the mode that fits the
		// flags.
		if( (hasMcAfeeAccount && hasWaveSecureAccount) || (!hasMcAfeeAccount && hasWaveSecureAccount) ||
			((!isTablet) && hasMcAfeeAccount && !hasWaveSecureAccount && !isDummyMcAfeeAccount))
			backButton.setVisibility(View.GONE);
		else
		{
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					EditText newPIN1EditText = (EditText) mViewWSEntry.findViewById(R.id.EnterPasswordEditText);
					EditText newPIN2EditText = (EditText) mViewWSEntry.findViewById(R.id.ConfirmPasswordEditText);
					wsPIN1 = newPIN1EditText.getText().toString();
					wsPIN2 = newPIN2EditText.getText().toString();
					
					if(isTablet)
					{
						if(mConfigManager.isISPBuild())
						{
							// Go to State Enter Actcode
							mActivationManager.setNewState(10);
						}
						else
						{
							mActivationManager.setNewState(17);
						}
					}
					else if(hasMcAfeeAccount || hasAnotherMcAfeeAccount)
						enterMcafeeAccountCredentials(false, isDummyMcAfeeAccount);
					else
						enterMcafeeAccountCredentials(true, isDummyMcAfeeAccount);
				}
			});
		}
		
		
	}
	

	
	/**
	 * Checks the PIN-screen entries and builds the activation keys. Checks run in order and the
	 * first failure shows its message, so the request is sent only when all pass. Tablets without
	 * a WS account also check the email (ISP) and the device name.
	 */
	private void sendActivationToServer(View view)
	{
		//------Get the email address and the password from the screen and send it to the server so its set on the web account----//
		if(isTablet && (hasWaveSecureAccount == false))
		{
			if(mConfigManager.isISPBuild())		// For tablet, email needs to be provided in the WS screen
			{
				EditText emailEditText = (EditText) view.findViewById(R.id.EnterEmailEditText);
				mcafeeEmail = emailEditText.getText().toString();
				// For a dummy account the typed email must be present and valid.
				if((isDummyMcAfeeAccount && (mcafeeEmail == null || mcafeeEmail.length() == 0)) ||
						(isDummyMcAfeeAccount && !StringUtils.isValidEmailString(mcafeeEmail)))
				{
					displayMessage(mActivity,DialogID.INVALID_EMAIL, false);
					return;
				}
				
				// For a non-dummy ISP account, the SHA-1 of the typed email must match the stored
				// hash, ignoring case, unless no hash is stored.
				String strInputEmailHash = EncryptionManager.SHA1(mcafeeEmail);
				if(!isDummyMcAfeeAccount && //check for user account (inputted email)
						mPolManager.getISPUserEmailHash().length() != 0 && 
						!mPolManager.getISPUserEmailHash().equalsIgnoreCase(strInputEmailHash))
				{
					displayMessage(mActivity,DialogID.ACTIVATION_ERROR_G_ACTCODE_WRONG_EMAIL, false);
					return;
				}
			}
			
			
			EditText deviceNameEditText = (EditText) view.findViewById(R.id.ActivationEditTextDeviceName);
			// The device name is trimmed first, so a name of only spaces counts as empty.
			deviceName = deviceNameEditText.getText().toString().trim();
			if(deviceName == null || deviceName.length() == 0)
			{
				displayMessage(mActivity,DialogID.EMPTY_DEVICE_NAME, false);
				return;
			}
			else if(MyAccountUtils.verifyDataFormat(deviceName) != MyAccountUtils.PASSWORD_CHECK.FORMAT_OK)
			{
				displayMessage(mActivity,DialogID.INVALID_DATA_ENTERED, false);
				return;
			}
			
			mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.dfn.toString(), deviceName);
		}
		
    	EditText newPIN1EditText = (EditText) view.findViewById(R.id.EnterPasswordEditText);
		EditText newPIN2EditText = (EditText) view.findViewById(R.id.ConfirmPasswordEditText);
		wsPIN1 = newPIN1EditText.getText().toString();
		wsPIN2 = newPIN2EditText.getText().toString();
		
		// The two PINs must match only when a new WS account is created, since an existing account
		// shows one field.
		if(hasWaveSecureAccount == false && wsPIN1.compareTo(wsPIN2) != 0)
		{
			displayMessage(mActivity,DialogID.PIN_CHANGE_MISMATCH, false);
		}
		// Added check for valid PIN
		else if(PINUtils.verifyPINFormat(wsPIN1) != PINUtils.PIN_CHECK.FORMAT_OK) 
		{
			// The PIN format is checked in every case.
			displayMessage(mActivity, DialogID.PIN_FORMAT_ERROR, false);
		}
		
		//MCC - check for null
		//On Tablets, country, mcc is picked from a spinner
		else if(isTablet && (hasWaveSecureAccount == false) && !mConfigManager.isISPBuild() && ((mMcc == null) || (mMcc.length() == 0)))
		{
			// On non-ISP tablets creating a WS account, the MCC from the country picker must be
			// set.
			displayMessage(mActivity, DialogID.INVALID_COUNTRY_CODE, false);
		}
		else
		{
			
			// Every device sends the MCC except ISP tablets.
			if((!isTablet) || (isTablet && (mConfigManager.isISPBuild() != true)))
			{
				mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.mcc.toString(), mMcc);
			}
			
			// The first PIN goes under key p; depending on the branch below, it may also be sent
			// under pw.
			mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.p.toString(), wsPIN1);
			
			

			//If the phone does not have a MFE account but has a WaveSecure account,
			//ask for the MFE users email the user wishes to use
			if(!isTablet)
			{
				// Phones with a WS account but no account of the other kind must give a valid
				// email. It goes under e for ISP dummy accounts and under ae otherwise.
				if(hasMcAfeeAccount == false && hasWaveSecureAccount == true)
				{
					EditText emailEditText = (EditText) view.findViewById(R.id.EnterEmailEditText);
					mcafeeEmail = emailEditText.getText().toString();
					if(!StringUtils.isValidEmailString(mcafeeEmail))
					{
						displayMessage(mActivity,DialogID.INVALID_EMAIL, false);
						return;
					}
					else if (MyAccountUtils.verifyDataFormat(mcafeeEmail) != MyAccountUtils.PASSWORD_CHECK.FORMAT_OK)
					{
						displayMessage(mActivity,DialogID.INVALID_DATA_ENTERED, false);
						return;
					}
					
					if(mConfigManager.isISPBuild() && isDummyMcAfeeAccount)
					{
						mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.e.toString(), mcafeeEmail);
					}
					else
					{
						mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.ae.toString(), mcafeeEmail);
					}
					// When the user states that he has another MFE account
					// We'll expect that he may remember the email used but not the password
					if(hasAnotherMcAfeeAccount != true)
					{
						// The PIN also becomes the new account's password, unless the user named
						// another account, whose password was already entered.
						mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.pw.toString(), wsPIN1);
					}	
				}
			}
		   	else
		   	{
		   		// ISP tablets send the typed email under ae when there is no WS account, and
		   		// always send the PIN under pw.
		   		if(mConfigManager.isISPBuild())
				{
					//If there is no ws account
					if(true != hasWaveSecureAccount)
					{
						
						EditText emailEditText = (EditText) view.findViewById(R.id.EnterEmailEditText);
						mcafeeEmail = emailEditText.getText().toString();
						mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.ae.toString(), mcafeeEmail);
					}
					mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.pw.toString(), wsPIN1);
				}
		   		else
		   		{
					// Tablets that are not ISP builds send the PIN as a password only when the
					// device has no account of its own.
					if(true != hasMcAfeeAccount)
					{
						mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.pw.toString(), wsPIN1);
					}
		   		}
		   	}
			
			// Shared keys and the action type are added last, and then the request is sent.
			addOtherKeysAndSendActivationToServer();
		}
	}
	
	/**
	 * Adds the keys every activation needs and sends it. It is reached from the PIN screen, from
	 * the single-license case in newState, from confirming the old-device dialog, and from the
	 * credentials screen on phones that named another account.
	 */
	void addOtherKeysAndSendActivationToServer()
	{
		// The affiliate/SKU pair comes from the tablet or the phone setting.
		if(isTablet)
		{	mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.asp.toString(), mConfigManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_TAB));
		}
		else
		{
			mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.asp.toString(), mConfigManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR));
			
			// Phones add the phone email when one is known: under e for ISP dummy accounts,
			// otherwise under ae.
			if(phoneEmail != null && phoneEmail != "")
			{
				if(mConfigManager.isISPBuild() && isDummyMcAfeeAccount)
				{
					mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.e.toString(), phoneEmail);
				}
				else
				{
					mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.ae.toString(), phoneEmail);
				}
			}
		}		
		
		// Device type is "2" on tablets and "1" on phones.
		mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.dt.toString(), isTablet ? "2" : "1");
		
		String actionType;
		//-----------------------Parameter based on action type----------------------------
		if(!isTablet)
		{
			// Phones with an account send "0", except a dummy account without WS, which sends "5".
			// Without an account, naming another one gives "1" and otherwise "3".
			if(hasMcAfeeAccount)
	    	{
				if(isDummyMcAfeeAccount)
				{
					if(hasWaveSecureAccount)
						actionType = "0";
			    	else
			    		actionType = "5";
				}
				else
					actionType = "0";
	    	}
			else
			{
				if(hasAnotherMcAfeeAccount)
		    	{
					actionType = "1";
		    	}
				else 
				{
					actionType = "3";
				}
			}
		}
		else
		{
			// ISP tablets always send "0".
			if(mConfigManager.isISPBuild())
			{
				actionType = "0";
			}
			else
			{
				// Tablets with an account send "0" if the device is already known; otherwise "1"
				// when no license id is set ("" or "-1") and "4" when one is. Example: id "12345"
				// on a new device gives "4".
				if(hasMcAfeeAccount)
				{
					if(mActivationManager.doesDeviceAlreadyExist())
	    			{
	    				actionType = "0";
	    			}
	    			else if(mISBProvisioningId.compareTo("") == 0 || mISBProvisioningId.compareTo("-1") == 0)
	    			{	
	    				actionType = "1";
	    			}
	    			else
	    			{
	    				actionType = "4"; // reactivation with licenses
	    			}
				}	
				else if(true == hasWaveSecureAccount)
				{
					// Tablets with only a WS account send "3".
					actionType = "3";
				}
				else
				{	// no mfe + no ws + no other account: new mfe account
					// Tablets with no account send "3", unless another account was named; then the
					// license id decides between "1" and "4" as above.
					if(hasAnotherMcAfeeAccount != true)
		    		{
		    			actionType = "3";
		    		}
		    		else if(mISBProvisioningId.compareTo("") == 0 || mISBProvisioningId.compareTo("-1") == 0)
		    		{	
		    			actionType = "1";
		    		}
		    		else
		    		{
		    			actionType = "4"; // reactivation with licenses
		    		}
				}
				
				}
		}
		
		DebugUtils.DebugLog(TAG, "Action type = " + actionType);
		mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.at.toString(), actionType);
		
		// if there is a WS account, set the ws param key = 1
		if(true == hasWaveSecureAccount)
		{
			// The ws key is "1" with a WS account and "0" when there is neither a WS account nor a
			// dummy account; a dummy account without WS sends no ws key.
			mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.ws.toString(), "1");
		}
		if(!isDummyMcAfeeAccount && !hasWaveSecureAccount)
		{
			mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.ws.toString(), "0");
		}
		
		// if there is any license selected, then pass this info to server	
		if(mConfigManager.isFlex() || mISBProvisioningId != "")
		{	DebugUtils.DebugLog(TAG, "Flex = " + mConfigManager.isFlex() + "mISBProvisioningId = " + mISBProvisioningId);
			// Flex builds always send the license id, even when it is empty.
			mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.ipid.toString(), mISBProvisioningId);
		}
		
		DebugUtils.DebugLog(TAG, "Sending activation to server ...");
		mActivationManager.sendActivationToServer();
	}
	
	
	/**
	 * Shows the dynamic branding layout for state 11.
	 */
	private void  initDynamicBranding()
	{
		DebugUtils.DebugLog(TAG, "Init Dynamic Branding ...");
		setContentView(R.layout.activation_dynamic_branding);
	}
	
	
	
	/**
	 * Shows the account-check error without the server-error reset, so OK only closes the dialog.
	 */
	public void handleCheckAccountError()
	{
		DialogID error = mActivationManager.getCheckAccountError();
		displayMessage(mActivity, error, false);
	}
	
	/**
	 * Shows the activation-code check error in the same way.
	 */
	public void handleCheckActivationCodeError()
	{
		DialogID error = mActivationManager.getCheckActivationCodeError();
			displayMessage(mActivity, error, false);
	}
	
	
	/**
	 * Shows the license error in the same way; it is also used when a license list is empty.
	 */
	public void handleGetLicensesError()
	{
		DialogID error = mActivationManager.getGetLicensesError();
		displayMessage(mActivity, error, false);
	}
	
	
	/**
	 * Maps the manager's activation error to a message or a special dialog. Branches that show
	 * their own dialog return early; all others fall through to a server-error message whose OK
	 * resets the manager.
	 */
	public void handleActivationError()
	{
		DialogID error = mActivationManager.getActivationError();
		
		// overwrite error message
		switch(error)
		{
		// Not-provisioned errors show the Flex dialog on Flex phones, the invalid-code message on
		// ISP phones, or the preload offer when preload is enabled; otherwise the generic message
		// is shown.
		case ACTIVATION_ERROR_1_NOT_PROV_1:
		case ACTIVATION_ERROR_7_NOT_PROV_2:			// Show flex,phone preload messages
			if(mConfigManager.isFlex() && (!mPolManager.isTablet()))
			{
				showDialog(ActivationActivity.DIALOG_FLEX_NOT_PROV);
				return;
			}
			if((!mPolManager.isTablet()) && mConfigManager.isISPBuild())
			{
				error = DialogID.ACTIVATION_CODE_INVALID;
				break;
			}
			if(mConfigManager.getBooleanConfig(ConfigManager.Configuration.PRELOAD_ENABLED))
			{
				showDialog(DIALOG_TELCO_PRELOAD);
				return;
			}
			break;
	
		case ACTIVATION_ERROR_D_ANOTHER_DEVICE_EXISTS:
			//Show a dialog box saying, your other(device name) must be reactivaed
			showDialog(DIALOG_DC_OLD_DEVICE);
			return;
		
		// On phones a duplicate email means that address already has an account, so the flow asks
		// for its password with that email. Tablets show nothing here.
		case ACTIVATION_ERROR_A_DUPLICATE_EMAIL:
			if(!mPolManager.isTablet())
			{
				hasAnotherMcAfeeAccount = true;
				if(mcafeeEmail != null && mcafeeEmail.length() >= 2)
				{
					// Set the mstrEmail value to the mcafee mstrEmail address
					mstrEmail = mcafeeEmail;
				}
				
				enterMcafeeAccountCredentials(false, isDummyMcAfeeAccount);
			}
			return;
			
		// Tablets get their own wording for duplicate service and duplicate IMEI.
		case ACTIVATION_ERROR_C_DUPLICATE_SERVICE:
			if(mPolManager.isTablet())
			{
				error = DialogID.TABLET_ACTIVATION_ERROR_C_DUPLICATE_SERVICE;
			}
			break;
			
		case ACTIVATION_ERROR_E_DEVICE_FRIENDLY_NAME_EXISTS:
			error = DialogID.DUPLICATE_DEVICE_FRIENDLY_NAME;
			break;
			
		case ACTIVATION_ERROR_4_DUPLICATE_IMEI:
			if(mPolManager.isTablet())
			{
				error = DialogID.TABLET_ACTIVATION_ERROR_4_DUPLICATE_IMEI;
			}
			break;
		
		
		default:
			break;	
		}
		
		// Marked as a server error, so confirming it resets the manager and rebuilds the screen.
		displayMessage(mActivity, error, true);
	}
	
	/**
	 * Builds the Flex dialog with two options. OK reads the radio button at that moment: the first
	 * opens a web page, the second starts the market flow.
	 */
	public static Dialog getFlexDialog(final Activity activity, final ActivationManager activationManager)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.activated_state_flex_error_msg, null);
		String title = activity.getString(R.string.ws_activation_flex_text1);
		title = StringUtils.populateResourceString(title, new String[] { activity.getString( R.string.ws_maa_name) });
		
		TextView textView = (TextView) view.findViewById(R.id.ws_activation_flex_text);
		textView.setTextSize(18);
		textView.setText(title);

		RadioButton rb1 = (RadioButton) view.findViewById(R.id.option1);
		String rb1Text = activity.getString(R.string.ws_activation_flex_radio_1);
		rb1Text = StringUtils.populateResourceString(rb1Text, new String[] { activity.getString( R.string.ws_maa_name) });
		
		
		rb1.setText(rb1Text);
		
		RadioButton rb2 = (RadioButton) view.findViewById(R.id.option2);
		String rb2Text = activity.getString(R.string.ws_activation_flex_radio_2);
		rb2Text = StringUtils.populateResourceString(rb2Text, new String[] { activity.getString( R.string.ws_app_name) });
		String rb2Text2 = activity.getString(R.string.ws_activation_flex_radio_2_2);
		rb2Text2 = StringUtils.populateResourceString(rb2Text2, new String[] { activity.getString( R.string.ws_maa_name) });
		
		
		rb2.setText(rb2Text + rb2Text2);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
		builder.setView(view);
		builder.setNeutralButton(R.string.ws_ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(
											DialogInterface dialog,
											int which)
									{
										{
											// The button is looked up again from the dialog view,
											// so its current checked state is read.
											RadioButton rb1 = (RadioButton) view.findViewById(R.id.option1);
											// If Option 1 is chosen by the user
											if(rb1.isChecked())
											{
												DebugUtils.DebugLog(TAG, "Option 1 is selected");
												PhoneUtils.openURL(activity, "http://www.allaccess.example/about");
											}
											
											else // Option 2 is chosen by the user
											{
												DebugUtils.DebugLog(TAG, "Option 2 is selected");
												launchMarketAppForMAA(activity);
											}
										}
									}
								});
		
		
		return builder.create();
	}
	
	/**
	 * Opens the store page and then starts the delete-app screen, passing this app's process name
	 * under APP_NAME_PROPERTY.
	 */
	private static void launchMarketAppForMAA(Activity activity)
	{
		DebugUtils.DebugLog(TAG, "Opening the market");
		
		PhoneUtils.openURL(activity, "market://details?id=com.quavevex.suite");

		// Call the MAA uninstall screen
		Intent intent = QuaveVexIntents.SHOW_DELETE_APP_ACITIVITY.getIntentObj();
		intent.putExtra("APP_NAME_PROPERTY", activity.getApplicationInfo().processName);
		activity.startActivity(intent);
}
		
	/**
	 * Starts the services needed once the device is active: the manager's other components,
	 * auto-backup and a repeating subscription check.
	 */
	public void setupServiceAfterActivation(Context context)
	{
		mActivationManager.startOtherComponentsAfterActivation();
		QuaveVexReceiver.setupAutoBackup(context);

		// Schedule the repeating subscription check
		CheckSubscriptionThread.scheduleRepeatingCheck(context, true);
	}
	
	/**
	 * Timeout callback from the manager. It runs on the UI thread, removes the progress dialog and
	 * shows the message for the state that timed out; other states only lose the dialog.
	 */
	@Override
	public void stateTimedOut(final int nActState)
	{	
		DebugUtils.DebugLog(TAG, "State time out");
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(mCurrentProgressDialog != 0)
				{
					removeDialog(mCurrentProgressDialog);
					mCurrentProgressDialog = 0;
				}
		
			
				switch(nActState)
				{
					// This is basically the MSISDN timeout entry
					case 3:
						// The loop-back timeout is shown as a number-verification error. Its name
						// is stored so the message is shown again after restore or resume.
						displayMessage(mActivity, DialogID.ACTIVATION_MSISDN_VERIFICATION_ERROR, false);
						showErrorDialogMsg = DialogID.ACTIVATION_MSISDN_VERIFICATION_ERROR.toString();
													
						break;
					
					// The registration timeout message depends on whether the request was sent
					// over SMS.
					case 7:
						//In case of try activation over SMS, we're sending an sms message
										
						if(mConfigManager.getBooleanConfig
								(ConfigManager.Configuration.SEND_TACTIVATE_OVER_SMS))
							displayMessage(mActivity, DialogID.ACTIVATION_SMS_ERROR_TIMEOUT, false);
						else
							displayMessage(mActivity, DialogID.ACTIVATION_ERROR_TIMEOUT, false);
										
						break;
					
					default:
					break;
				}
			}
		});
	}
	
	/**
	 * Countdown tick callback; it updates the progress text only while a progress dialog is
	 * showing and the flow is in the loop-back state (3).
	 */
	@Override
	public void nextTick(final int nSecLeft)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((mCurrentProgressDialog != 0) && (mProgDialog != null))
				{
					if(mActState == 3)
						setDialogMsg(getText(R.string.ws_activation_prog_verification_body).toString(), nSecLeft);
				}
			}
		});
	}

	/**
	 * Adds the remaining time in m:ss form under the message. 125 seconds gives "2:05" and 60
	 * gives "1:00", because seconds of 9 or less get a leading zero.
	 */
	private void setDialogMsg(String message, int nSecLeft)
	{
		// 5 is only the buffer's starting capacity; longer times still fit.
		StringBuffer sb = new StringBuffer(5);
	
		sb.append(nSecLeft / 60).append(':');
		if(nSecLeft % 60 <= 9)
			sb.append(0);

		
		sb.append(nSecLeft % 60);
		
		
		mProgDialog.setMessage(message + "\n" + StringUtils.populateResourceString(getString(R.string.ws_time_left), new String[] { sb.toString() }));
	}
	
	//Show the disclaimer screen
	@Override
	public void onEulaAgreedTo() 
	{
		// Shows the disclaimer chosen by configuration; any other value shows none. Value 2 uses
		// the DialogID ordinal as a dialog id, so the base class must build that dialog in
		// onCreateDialog.
		switch(mConfigManager.getIntegerConfig(ConfigManager.Configuration.SHOW_DISCLAIMER_ENUM))
		{
		case 0:
			DisplayUtils.displayMessage(ActivationActivity.this, DialogID.DISCLAIMER_0, null);
			break;
		
		case 1:
			DisplayUtils.displayMessage(ActivationActivity.this, DialogID.DISCLAIMER_SE, null);
			break;
			
		case 2:
			this.showDialog(DialogID.DISCLAIMER_MAA.ordinal());
			break;

		default:
			break;
		}
	}
	
	/*-------------------------------------------------------------------------
     * DIALOG RELATED METHODS
     *-----------------------------------------------------------------------*/
    @Override
	public Dialog onCreateDialog(int id)
	{
    	// The base class is asked first, and its dialog is used when it returns one; only ids it
    	// does not handle are built here. The platform keeps each created dialog until
    	// removeDialog, which is why progress dialogs are removed rather than dismissed.
    	super.onCreateDialog(id);
    	Dialog dialog2;
    	dialog2 = super.onCreateDialog(id);
    	if(dialog2 == null)
    	{
	    	Dialog dialog;
	    	String strMsg;
	    	String strAppName = getString(R.string.ws_app_name);
	    	
	    	switch (id)
			{
				// The preload offer sends the configured text to the configured number by SMS and
				// marks preload on the manager; choosing No closes the activity.
				case DIALOG_TELCO_PRELOAD:
					strMsg = getString (R.string.ws_preload_qn);
					strMsg = StringUtils.populateResourceString(strMsg, new String[] { strAppName });
					dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.ws_app_name)
						.setMessage(strMsg)
						.setPositiveButton
						(R.string.ws_yes, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										SMSManager.sendSMS
										(mConfigManager.getStringConfig(ConfigManager.Configuration.PRELOAD_TEXT), 
												mConfigManager.getStringConfig(ConfigManager.Configuration.PRELOAD_NUM),
												getApplicationContext(), 
												false);
									
										mActivationManager.setPreload();
									}
								})
								.setNegativeButton(R.string.ws_no, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(
											DialogInterface dialog,
											int which)
									{
										finish();
									}
								}).create();
					break;
				// Offers to deactivate the old device. ISP tablets see the activation-code-in-use
				// wording instead.
				case DIALOG_DC_OLD_DEVICE:
					strMsg = getString(R.string.ws_activation_qn_dc_other_device);
					if(isTablet && mConfigManager.isISPBuild())
					{
						strMsg = getString(R.string.ws_activation_error_act_code_in_use);
					}
					dialog = new AlertDialog.Builder(this)
									.setTitle(R.string.ws_app_name)
									.setMessage(strMsg)
									.setPositiveButton
										(R.string.ws_yes, new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														//De-activate old account
														mActivationManager.dcOldAccount();
														
														// Reset the Activation Ack keys, as new account will be created now.
														{
															// Confirming drops the old device and resets the
															// pending activation keys. On the license screen
															// (18) the flow continues to the PIN screen;
															// otherwise the activation is sent again.
															mActivationManager.resetMActivateAckKeys();
															
															if(mActivationManager.getCurrentState() == 18)
															{
																// Need to activate the new account now.
																DebugUtils.DebugLog(TAG, "Check WaveSecure credentials...");
																mActivationManager.setNewState(6);
															}
															else
															{
																addOtherKeysAndSendActivationToServer();
															}
														}
													}
												})
											.setNegativeButton
												(R.string.ws_no, new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick(DialogInterface dialog, int which)
															{
																// Declining on the license screen only clears the
																// chosen license; elsewhere the manager is reset.
																// The screen is then rebuilt from the manager's
																// current state.
																if(mActivationManager.getCurrentState() == 18)
																{
																	mISBProvisioningId = "";
																}
																else
																{
																	// Reset the activation manager to the initial state, so the user can enter the entire profile set again
																	mActivationManager.reset();
																}
																newState(mActivationManager.getCurrentState());											}
														}).create();
					break;
				case DIALOG_FLEX_NOT_PROV:
					dialog = getFlexDialog(this, mActivationManager);
					break;
					
				// Each progress id records itself as the current one and shows at once through
				// ProgressDialog.show. mProgDialog is reused by nextTick to update the message.
				case ActivationActivity.DIALOG_PROGRESS_LOOP_BACK_CHECK:
					mCurrentProgressDialog = ActivationActivity.DIALOG_PROGRESS_LOOP_BACK_CHECK;
					mProgDialog = ProgressDialog.show(mActivity, 
										  getText(R.string.ws_activation_prog_verification_title), 
										  getText(R.string.ws_activation_prog_verification_body));
					dialog = mProgDialog;
					break;
					
				case ActivationActivity.DIALOG_PROGRESS_REGISTRATION:
					mCurrentProgressDialog = ActivationActivity.DIALOG_PROGRESS_REGISTRATION;
					mProgDialog = ProgressDialog.show(mActivity, 
										  getText(R.string.ws_activation_prog_registration_title), 
										  getText(R.string.ws_activation_prog_registration_body));
					dialog = mProgDialog;
					break;
					
				case ActivationActivity.DIALOG_PROGRESS_CHECKING_ACCOUNT:
					mCurrentProgressDialog = ActivationActivity.DIALOG_PROGRESS_CHECKING_ACCOUNT;
					mProgDialog = ProgressDialog.show(mActivity, 
										  getText(R.string.ws_activation_prog_checking_account_title), 
										  getText(R.string.ws_activation_prog_checking_account_body));
					dialog = mProgDialog;
					break;
					
				case ActivationActivity.DIALOG_PROGRESS_CHECKING_ACCOUNT_WITH_EMAIL:
					mCurrentProgressDialog = ActivationActivity.DIALOG_PROGRESS_CHECKING_ACCOUNT_WITH_EMAIL;
					mProgDialog = ProgressDialog.show(mActivity, 
										  getText(R.string.ws_activation_prog_checking_account_title), 
										  getText(R.string.ws_activation_prog_checking_email_account_body));
					dialog = mProgDialog;
					break;
					
				case ActivationActivity.DIALOG_PROGRESS_GETTING_LICENSES:
					mCurrentProgressDialog = ActivationActivity.DIALOG_PROGRESS_GETTING_LICENSES;
					mProgDialog = ProgressDialog.show(mActivity, 
										  getText(R.string.ws_activation_prog_getting_licenses_title), 
										  getText(R.string.ws_activation_prog_getting_licenses_body));
					dialog = mProgDialog;
					break;
					
				default:
					dialog = null;
			} // End switch
		    return dialog;
    	}
    	return dialog2;
	} // End onCreateDialog

    /**
     * Toasts asked for by the manager run on the UI thread, because the call may come from a
     * worker thread.
     */
    @Override
	public void showToast(final String text,final int duration){
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DebugUtils.DebugLog(TAG, "showing text " + text);
				Toast.makeText(mActivity, text, duration).show();
			}
		});
		
	}
    
	/**
	 * Country picker listener: a selection sets the "+"-prefixed country code, the MCC and the
	 * remembered position, and updates the prefix on the phone screen when it exists.
	 */
	class EnterPhoneSelectCountryCode implements AdapterView.OnItemSelectedListener
	{
		
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id)
		{
			CountriesAdapter countriesAdapter = (CountriesAdapter) adapterView.getAdapter();
			mCountryCode = "+" + countriesAdapter.getCountryCode(pos);
			mSpinnerSelection = pos;
			
			DebugUtils.DebugLog(TAG, "Pos =  " + pos);
			DebugUtils.DebugLog(TAG, countriesAdapter.getItem(pos) + " " + mCountryCode);
			
			if(countryCodeView!=null)
				countryCodeView.setText(mCountryCode);
			
			mMcc = countriesAdapter.getMCC(pos);
			
		 }

		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) 
		{
		}

    }

	/**
	 * Next button of the credentials screen. It holds the inflated view and whether the screen was
	 * in new-account mode, validates the email and password, adds them to the activation, and
	 * chooses the next step from the flags.
	 */
	private class McAfeeAccountOnClickListener implements View.OnClickListener 
	{
		private View accountView;
		private boolean newAccountFlag;
		
		public McAfeeAccountOnClickListener(View view, boolean newAccountFlag)
		{
			accountView = view;
			this.newAccountFlag = newAccountFlag;
		}
		
		@Override
		public void onClick(View v) 
		{
			EditText emailEdit = (EditText) accountView.findViewById(R.id.EnterEmailEditText);
			
			// Both email fields take the typed value, so every screen after this uses the same
			// address.
			mcafeeEmail = mstrEmail = emailEdit.getText().toString();
			
			if (!StringUtils.isValidEmailString(mcafeeEmail))
			{
				displayMessage(mActivity, DialogID.INVALID_EMAIL, false);
				return;
			}
			else if (MyAccountUtils.verifyDataFormat(mcafeeEmail) != MyAccountUtils.PASSWORD_CHECK.FORMAT_OK)
			{
				displayMessage(mActivity,DialogID.INVALID_DATA_ENTERED, false);
				return;
			}
			
			// The email goes under e for ISP dummy accounts and under ae otherwise, and it is also
			// saved in PolicyManager.
			if(mConfigManager.isISPBuild() && isDummyMcAfeeAccount)
			{
				mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.e.toString(), mcafeeEmail);
			}
			else
			{
			mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.ae.toString(), mcafeeEmail);
			}
			mPolManager.setMcAfeeAccountEmail(mcafeeEmail);
			
			// ISP phones go straight to the PIN screen without checking the password here.
			if(!isTablet && mConfigManager.isISPBuild())
			{
				DebugUtils.DebugLog(TAG, "Check WaveSecure credentials...");
				mActivationManager.setNewState(6);
			}
			else if (!isTablet && hasMcAfeeAccount == false && hasWaveSecureAccount == false && hasAnotherMcAfeeAccount == false)
			{
				// Show the progressbar and verify the email before proceeding
				phoneEmail = mcafeeEmail;
				
				// Phones with no account of any kind first check the typed email with the server,
				// showing progress. The answer comes back as a later state change, and this email
				// is kept as the phone email.
				showDialog(DIALOG_PROGRESS_CHECKING_ACCOUNT_WITH_EMAIL);
				mActivationManager.checkAccountType(false, mcafeeEmail);
			}
			else
			{
				EditText passEdit = (EditText) accountView.findViewById(R.id.EnterPasswordEditText);
				// Phones creating a new account, or using a dummy account, have no password to
				// check, so the field is hidden instead of read.
				if ((isTablet == false) && (newAccountFlag || isDummyMcAfeeAccount == true)) 
				{
					accountView.findViewById(R.id.EnterPasswordText).setVisibility(View.GONE);
					passEdit.setVisibility(View.GONE);
				}
				else
				{
					mcafeePassword = passEdit.getText().toString();
					
					// The password must pass both the password-format and data-format checks
					// before it is added under pw.
					if (MyAccountUtils.verifyPasswordFormat(mcafeePassword) != MyAccountUtils.PASSWORD_CHECK.FORMAT_OK)
					{
						displayMessage(mActivity, DialogID.INVALID_PASSWORD, false);
						return;
					}
					else if (MyAccountUtils.verifyDataFormat(mcafeePassword) != MyAccountUtils.PASSWORD_CHECK.FORMAT_OK)
					{
						displayMessage(mActivity,DialogID.INVALID_DATA_ENTERED, false);
						return;
					}
					
					mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.pw.toString(), mcafeePassword);
				}
				// Unknown tablets, and other non-ISP tablets, fetch licenses for the typed account
				// with email, password and MCC; the result later arrives as a license state.
				if(isTablet && mIsUnknownTablet)
				{
					DebugUtils.DebugLog(TAG, "Get Licenses for unknown device...");
					showDialog(DIALOG_PROGRESS_GETTING_LICENSES); 
					
					mActivationManager.addKeyValueToGetLicenses(GetLicensesCommand.Keys.ae.toString(), mcafeeEmail);
					mActivationManager.addKeyValueToGetLicenses(GetLicensesCommand.Keys.pw.toString(), mcafeePassword);
					mActivationManager.addKeyValueToGetLicenses(GetLicensesCommand.Keys.mcc.toString(), mMcc);
					initLicensesList();
				}
				else if(isTablet && !mConfigManager.isISPBuild())
				{
					DebugUtils.DebugLog(TAG, "Get license for known device for reactivation or existing MFE account for LoginAttachSubscription...");
					showDialog(DIALOG_PROGRESS_GETTING_LICENSES); 
					
					mActivationManager.addKeyValueToGetLicenses(GetLicensesCommand.Keys.ae.toString(), mcafeeEmail);
					mActivationManager.addKeyValueToGetLicenses(GetLicensesCommand.Keys.pw.toString(), mcafeePassword);
					mActivationManager.addKeyValueToGetLicenses(GetLicensesCommand.Keys.mcc.toString(), mMcc);
					// A tablet with no account of its own is now fetching licenses for another
					// account.
					if (!hasMcAfeeAccount)
						hasAnotherMcAfeeAccount = true;		// licenses are fetched for another MFE account
					
					initLicensesList();
				}
				// Same flow as phone, expect dont fill another MFE account
				else if(!isTablet && !mConfigManager.isISPBuild() && !hasMcAfeeAccount &&
						hasWaveSecureAccount && hasAnotherMcAfeeAccount)
				{
					// Phones that named another account while having only a WS account send the
					// activation right away, because the PIN was already entered.
					DebugUtils.DebugLog(TAG, "Phone case for no MFE, has WS, another MFE: Sending activation to server");
					addOtherKeysAndSendActivationToServer();
				}
				else
				{
					DebugUtils.DebugLog(TAG, "Check WaveSecure credentials...");
					mActivationManager.setNewState(6);
				}
				
				
			}
		}
		
	}
		
	/**
	 * Next button of the license list. It ignores presses before a row is chosen, stores the
	 * chosen license id, and either offers to deactivate the device using the license or moves to
	 * the PIN screen.
	 */
	class SelectLicenseButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			int position = mSelectedLicenseAdapter.getSelectedPosition();
			// User pressed the Next button before selecting any of the licenses
			if(position == -1)
			{
				return;
			}
			else
			{
				ArrayList<License> licenses = mActivationManager.retrieveLicenses();
				
				License license = licenses.get(position);
				mISBProvisioningId = String.valueOf(license.getProvisioningId());
				
				// An id of "-1" is treated as no license, so no ipid is sent for it, except on
				// Flex builds.
				if(mISBProvisioningId.compareTo("-1") == 0)
				{
					mISBProvisioningId = "";
				}
				
				// A license already used by a device needs the old device to be deactivated
				if(license.getHardwareId().toString().compareTo("") != 0)
				{
					// A non-empty hardware id means the license is in use; that device's id is
					// sent under dfn, and the user is asked to deactivate it.
					mActivationManager.addKeyValueToMActivat(MActivateCommand.Keys.dfn.toString(), license.getDeviceId());
					showDialog(DIALOG_DC_OLD_DEVICE);
				}
				else
				{
					DebugUtils.DebugLog(TAG, "Create WaveSecure device name and PIN as license has been selected...");
					mActivationManager.setNewState(6);
				}
			}
		}
	}

	
	/**
	 * Next button of the email screen. It validates the email, saves the country code and MCC, and
	 * starts the account check.
	 */
	class EmailOkButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
        	EditText emailView = (EditText) findViewById(R.id.ActivationEditEmail);
        	// Both email fields take the typed value, so later screens use it.
        	mstrEmail = mcafeeEmail = emailView.getText().toString();
        	
        	
        	if(!StringUtils.isValidEmailString(mstrEmail))
			{
				displayMessage(mActivity, DialogID.INVALID_EMAIL, false);
			}
        	else if(MyAccountUtils.verifyDataFormat(mstrEmail) != MyAccountUtils.PASSWORD_CHECK.FORMAT_OK)
        	{
				displayMessage(mActivity,DialogID.INVALID_DATA_ENTERED, false);
        	}
			else
			{
	    		PolicyManager polMgr = PolicyManager.getInstance(getApplicationContext());
		        
				polMgr.setActivationCountryCode(mCountryCode);
		    	
				//Set the MCC that user entered
		    	mPolManager.setActivationMCC(mMcc);
		    	
		    	//check the type of the account
		    	CheckAccountCommand checkAccountCommand = mActivationManager.getCheckAccountCommand();
		    	// The email and MCC are set on the check-account command before the request.
		    	checkAccountCommand.addKeyValue(CheckAccountCommand.Keys.email.toString(), mstrEmail);
		    	checkAccountCommand.addKeyValue(CheckAccountCommand.Keys.mcc.toString(), mMcc);
				// Moving to state 4 first shows the checking-account progress while the request
				// runs.
				mActivationManager.setNewState(4);
		    	mActivationManager.checkAccountType(false, mstrEmail);
			}
		} 
	}
	

	/**
	 * Verify button of the phone-number screen. It rejects numbers that start with zero and
	 * invalid full numbers, then saves the country and MCC and starts the loop-back check.
	 */
	class EnterPhoneVerifyButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			try
			{
				View baseView = findViewById(R.id.ActivationEditTextNumber1);
			
				userNumber = ((TextView) baseView.findViewById(R.id.ActivationEditTextNumber1)).getText().toString();
				
				if(PhoneUtils.isStartsWithZero(userNumber))
				{
					// The error name is stored directly so the zero-prefix message is shown again
					// after restore.
					showErrorDialogMsg = DialogID.MSISND_ZERO_PREFIX.toString();
					displayMessage(v.getContext(), DialogID.MSISND_ZERO_PREFIX, false);
					DebugUtils.DebugLog(TAG,"ERROR ZERO PREFIX");
				}
				else
				{
					// The number is appended to the chosen country code: "+1" and "5551234" give
					// "+15551234".
					String fullNumber = mCountryCode + userNumber; 
					DebugUtils.DebugLog(TAG, "fullNumber = " + fullNumber);

					if(!PhoneUtils.isValidNumber(fullNumber))
					{
						displayMessage(mActivity, DialogID.MSISDN_ERROR, false);
					}
					
					else
					{
						PolicyManager polMgr = PolicyManager.getInstance(getApplicationContext());
						polMgr.setActivationCountryCode(mCountryCode);
				    	//Set the MCC that user entered
						mPolManager.setActivationMCC(mMcc);
						mActivationManager.startLoopBack(fullNumber);
					}
				}
			} 
			catch(Exception ex) 
			{
				// Any failure while reading the screen is only logged, so the screen stays as it
				// is.
				DebugUtils.ErrorLog(TAG,"exception ", ex);
			}
			
		}
		
		
	}
	
	/**
	 * OK button of the activation-code screen. A code must be exactly 6 characters; for example, a
	 * 5-character code shows the length error and nothing is sent.
	 */
	class ActCodeOkButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
        	EditText actView = (EditText) findViewById(R.id.ActivationEditActCode);
        	
        	mActCode = actView.getText().toString();
			
			if(mActCode.length() != 6)
			{
				displayMessage(mActivity, DialogID.ACTIVATION_CODE_INVALID_LENGTH, false);
			}
			else
			{
				//Save the activation code
				mActivationManager.setActivationCode(mActCode);				
				
		    	//check the activation code
				mActivationManager.addKeyValueToCheckCode(CheckActivationCodeCommand.Keys.ac.toString(), mActCode);
						
				// State 16 is set before the check starts; the result comes back through a later
				// state change.
				mActivationManager.setNewState(16);
				mActivationManager.checkActivationCode();
			}
		} 
	}
	
/**
 * List adapter for license names that remembers one selected row and highlights it.
 */
public class SelectedLicenseAdapter extends ArrayAdapter
{
		
		/**
		 * -1 means no row is selected, which the Next button treats as a press without a choice.
		 */
		private int selectedPos = -1;
		
		public SelectedLicenseAdapter(Context context, int textViewResourceId, ArrayList<String> objects) 
		{
			super(context, textViewResourceId, objects);
			
		}
		
		/**
		 * Sets the currently selected region in the list
		 * @param pos : Index of the list item that is currently selected
		 */
		public void setSelectedPosition(int pos)
		{
			selectedPos = pos;
			// Redraws the list so the old row loses the highlight and the new one gains it.
			notifyDataSetChanged();
		}
		
		
		/**
		 * Returns the index of the currently selected item.
		 */
		public int getSelectedPosition()
		{
			return selectedPos;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			// Rows are recycled, so both colour branches must run every time; otherwise a reused
			// row would keep an old highlight.
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activation_license_row_item, null);
			}
			TextView label = (TextView) v.findViewById(R.id.txtLicense);

			
			if(selectedPos == position)
			{
				label.setTextColor(Color.BLACK);
				label.setBackgroundColor(Color.YELLOW);
			}
			else
			{
				label.setTextColor(Color.WHITE);
				label.setBackgroundColor(Color.BLACK);
			}
			
			
			// The row text is the item's toString value, here the license name.
			label.setText( this.getItem(position).toString() );

			
			
			return v;
		}
	}
	

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
