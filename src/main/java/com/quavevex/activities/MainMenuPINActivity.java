/*
 * Presents the PIN entry screen that stands in front of the app. The typed PIN is checked through
 * PINUtils, and the result decides the next step: the screen closes onto an existing activity, or
 * goes on to an email prompt, the welcome screen, the main menu or the action center, or shows an
 * error message whose id survives recreation through the saved-state bundle. The forgot-PIN button
 * chooses between a temporary PIN sent via buddy numbers and a server PIN reset, and the reset
 * reuses one command built during setup. A static weak reference is set in onResume and cleared in
 * onDestroy, so other code can test for or finish the live instance, and launchActivity uses it to
 * finish any running screen before starting a fresh one.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.commands.Commands;
import com.zenrivio.mss.ui.ActivityTracker;
import com.zenrivio.mss.ui.MMSBaseActivity;
import com.quavevex.R;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.CommandWrapper;
import com.quavevex.commands.ResetPINCommand;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.NameValues;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.BrandManager;
import com.quavevex.utils.ApplicationUtils;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class MainMenuPINActivity extends MMSBaseActivity {
    public static final String TAG = "MainMenuPINActivity";
    /**
     * Holds this activity so the anonymous listeners below can pass it as a Context or Activity
     * without qualifying this.
     */
    private Activity thisActivity = this;
    private final int DIALOG_ID_FORGOT_PIN_CONFIRM = 1;
    private final int DIALOG_ID_WHATS_NEW = 2;
    private final int DIALOG_ID_TABLET_FORGOT_PIN = 3;
    private final int DIALOG_ID_NETWORK_UNAVAILABLE = 4;
    private final String BUNDLE_ERROR_MSG = "BUNDLE_ERROR_MSG";
    /**
     * Name of the Constants.DialogID whose message is currently showing, or null; displayMessage
     * sets it, the dialog button clears it, and it is saved and restored under BUNDLE_ERROR_MSG.
     */
    private String errorMsg = null;
    /**
     * Intent extra read in proceedToMainMenu; when it is true and there are warnings, the action
     * center opens instead of the main menu and no reminder notification is posted.
     */
    public static final String ENTRY_ACENTER_FLAG = "ENTRY_ACENTER_FLAG";
	private WSServerInterface mSendResetPIN;
	/**
	 * Created once in init and handed to a new WSServerInterface on every resetWSPIN call, so init
	 * must have run before any reset.
	 */
	private ResetPINCommand mResetPINCommand = null;

	
    //This 'weak reference' to the currently running instance is used to prevent multiple instances of this activity from running.
    //Note that this will be per process, but since we aren't spawning off other processes that isn't an issue
    private static WeakReference<Activity> sActivityRef = new WeakReference<Activity>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Builds the PIN view and its listeners; startNextActivity may later replace this layout with
     * the email form, after which the PIN views found here are no longer on screen.
     */
    private void init() {
        setContentView(R.layout.main_menu_pin_view);

        BrandManager.setDrawable(this, R.id.BannerView, new int[] { R.id.Banner }, new int[] { 2 });

        TextView labelTextView = (TextView)findViewById(R.id.LabelEnterPIN);
        String strLabel = getString(R.string.ws_enter_pin_continue);
        strLabel = StringUtils.populateResourceString(strLabel, new String[] { getString(R.string.ws_app_name) });
        labelTextView.setText(strLabel);

        //Load branded image
        ImageView imgView =  (ImageView)findViewById(R.id.custom_branding_img);
        int vendorID = ConfigManager.getInstance(getApplicationContext()).getIntegerConfig(ConfigManager.Configuration.VENDOR_ID);
        int releaseID = ConfigManager.getInstance( getApplicationContext() ).getIntegerConfig(ConfigManager.Configuration.RELEASE_ID);
        // Chooses the branding drawable from the vendor and release ids read from configuration,
        // then applies BrandManager to the same view.
        imgView.setImageResource(DisplayUtils.getBrandingElements(vendorID, releaseID, 2));
        BrandManager.setDrawable(this, new int[] {R.id.custom_branding_img}, new int[]{4});
    	
        final EditText pinEditText = (EditText)findViewById(R.id.EditTextPIN);
        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on an Enter key-down event or the IME Done action; returning true
                // consumes every editor action, including ones that did not submit.
                if ( (event!=null && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPIN(pinEditText.getText().toString());
                }
                return true;
            }
        });

        // Register the event handler onClickListener for the Submit button
        Button submitButton = (Button)findViewById(R.id.ButtonSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkPIN(pinEditText.getText().toString());
            }
        });

        // Register the event handler onClickListener for the Forgot PIN button
        Button fogotPINButton = (Button)findViewById(R.id.ButtonForgotPIN);
        fogotPINButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tablets skip the network check and go straight to the tablet forgot-PIN path;
                // phones get the no-network message only when the state is exactly DISCONNECTED,
                // so states such as CONNECTING still reach the confirmation.
                if(PhoneUtils.isTablet(thisActivity))
                {
                    DisplayUtils.displayShowDialog(thisActivity,  DIALOG_ID_TABLET_FORGOT_PIN);
                }
                else
                {
                	NetworkInfo.State currNetworkState = PhoneUtils.getNetworkState(thisActivity);
                    if(NetworkInfo.State.DISCONNECTED.equals(currNetworkState))
                    	DisplayUtils.displayShowDialog(thisActivity,  DIALOG_ID_NETWORK_UNAVAILABLE);
                    else
                    	DisplayUtils.displayShowDialog(thisActivity,  DIALOG_ID_FORGOT_PIN_CONFIRM);
                }
            }
        });

        PolicyManager policyManager = PolicyManager.getInstance(getApplicationContext());

        //Check for new release
        if ( policyManager.showWhatsNew() ) {

        	// The What's New dialog is shown only when its text resource is longer than two
        	// characters, but the flag is cleared either way, so the check runs once until the
        	// flag is set again.
        	if ( getString(R.string.ws_whats_new).length() > 2 )
        		DisplayUtils.displayShowDialog(thisActivity,  DIALOG_ID_WHATS_NEW);
            //Set flag so we don't see this again!
            policyManager.setShowWhatsNew(false);
        }
        
        NotificationManager notManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = getIntent();
        // Only the first matching flag is honoured, and each one cancels the notification with the
        // fixed id paired to that flag.
        if (intent.getBooleanExtra("RESTORE_NOTIFICATION_FLAG", false)) {
        	notManager.cancel(19);
        }
        else if (intent.getBooleanExtra("BACKUP_NOTIFICATION_FLAG", false)) {
        	notManager.cancel(7);
        }
        else if (intent.getBooleanExtra("WIPE_NOTIFICATION_FLAG", false)) {
        	notManager.cancel(100);
        }
        
        // Builds the reset command up front so resetWSPIN, reached from the forgot-PIN dialogs,
        // can queue it without creating one each time.
        mResetPINCommand = (ResetPINCommand) CommandFactory.createWSCommand(getApplicationContext(), Commands.RESETPASSWORD);
        
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending message name is saved; when no message is showing, nothing is added and
        // restore reads null.
        if ( errorMsg != null )
            outState.putString(BUNDLE_ERROR_MSG, errorMsg);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        errorMsg = savedInstanceState.getString(BUNDLE_ERROR_MSG);
        if ( errorMsg != null ) {
            // valueOf maps the saved name back to its enum constant, so the message that was open
            // before recreation is shown again and errorMsg is set anew by displayMessage.
            Constants.DialogID d = Constants.DialogID.valueOf(errorMsg);
            if ( d != null )
                displayMessage(thisActivity, d);
        }
    }

    private void checkPIN(String pin)
    {
    	PINUtils.PIN_CHECK pinCheck = PINUtils.verifyPIN(pin);
        // A correct PIN either just finishes, uncovering the activities ActivityTracker reports,
        // or, when this is the only one, continues to startNextActivity.
        if(pinCheck == PINUtils.PIN_CHECK.CORRECT_PIN)
        {
            if(ActivityTracker.areThereMoreActivities(MainMenuPINActivity.this))
            {
                finish();
            }
            else
            {
                startNextActivity(pin);
            }

        }
        else if(pinCheck == PINUtils.PIN_CHECK.TEMP_PIN_CORRECT)
        {
            // When nothing else is running, the main menu is started first so it sits beneath the
            // change-PIN screen opened next; the temporary PIN is passed to that screen as an
            // extra.
            if(!ActivityTracker.areThereMoreActivities(MainMenuPINActivity.this))
            {
                proceedToMainMenu(getApplicationContext());
            }
            startActivity(new Intent("com.quavevex.change_pin_from_temp_pin").putExtra("com.quavevex.temp_pin", pin));
            finish();
        }
        else
        {
            // Any other result is mapped to a DialogID and shown through displayMessage, which
            // also records it for recreation.
            displayMessage(thisActivity, PINUtils.convertPIN_CHECKToDialogID(pinCheck));
        }
    }

    private void startNextActivity(final String pin)
    {
        final PolicyManager policyManager = PolicyManager.getInstance(getApplicationContext());
        final ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
        // The email form appears only when FORCE_EMAIL is on and the stored email is shorter than
        // two characters, for example an empty string; otherwise control goes straight to the else
        // branch.
        if(configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_EMAIL) && policyManager.getUserEmail().length()<2)
        {
            // Replaces the PIN layout inside this same activity instead of starting a new one, so
            // the PIN stays in scope for the welcome screen intent.
            setContentView(R.layout.force_email_view);
            TextView textView = (TextView)findViewById(R.id.LabelEnterEmail);
            String strLabel = getString(R.string.ws_enter_email_after_act);
            strLabel = StringUtils.populateResourceString(strLabel, new String[] { getString(R.string.ws_app_name) });
            textView.setText(strLabel);

            final EditText editText = (EditText)findViewById(R.id.EditTextEmail);
            Button okButton = (Button)findViewById(R.id.ButtonSubmit);

            // Register the event handler OnClickListener for the "OK" button
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String strEmail = editText.getText().toString();
                    // An invalid address keeps the form open and shows INVALID_EMAIL; a valid one
                    // is stored and sent to the server, and the flow then continues as in the
                    // branch without the form.
                    if ( StringUtils.isValidEmailString(strEmail) )
                    {
                        PolicyManager.getInstance(getApplicationContext()).setUserEmail(strEmail);
                        CommandWrapper.sendEmailToServer(getApplicationContext());
                        if ( policyManager.isShowingWelcomeScreen() )
                            startActivity(QuaveVexIntents.SHOW_WELCOME.getIntentObj().putExtra(QuaveVexIntents.SHOW_WELCOME_PIN_EXTRA.toString(), pin));
                        else
                            proceedToMainMenu(thisActivity);
                        finish();
                    }
                    else
                    {
                        displayMessage(thisActivity, Constants.DialogID.INVALID_EMAIL);
                    }
                }
            });
        }
        else
        {
            // The welcome screen receives the PIN as an extra; otherwise proceedToMainMenu chooses
            // between the main menu and the action center, and either way this screen finishes.
            if ( policyManager.isShowingWelcomeScreen() )
                startActivity(QuaveVexIntents.SHOW_WELCOME.getIntentObj().putExtra(QuaveVexIntents.SHOW_WELCOME_PIN_EXTRA.toString(), pin));
            else
                proceedToMainMenu(getApplicationContext());
            finish();
        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.mss.ui.MMSBaseActivity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
        // The user is leaving this activity, so we finish it
        super.onUserLeaveHint();
        DebugUtils.DebugLog(TAG, "onUserLeaveHint");
        // Leaving through Home finishes the PIN screen, so it is not left in the back stack.
        finish();

    }

    @Override
    public Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);
        // Ids that need no custom dialog show a message through displayMessage and fall through to
        // return null.
        switch(id)
        {
            case DIALOG_ID_WHATS_NEW:
            	// The version number is substituted into the What's New text each time this dialog
            	// is built.
            	String strTemp = getString(R.string.ws_whats_new);
            	strTemp = StringUtils.populateResourceString(strTemp, new String[]{ ApplicationUtils.getVersionNumber(getApplicationContext())});
                return new AlertDialog.Builder(this)
                .setMessage(strTemp)
                .setTitle(R.string.ws_whats_new_title)
                .setPositiveButton(R.string.ws_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();            

            case DIALOG_ID_FORGOT_PIN_CONFIRM:
                {
                    PolicyManager polManager = PolicyManager.getInstance(getApplicationContext());
                    Vector<NameValues> buddyNum = polManager.getBuddyNumbers();
                    // Buddy numbers decide the recovery route: with at least one, a temporary PIN
                    // can be generated and sent; with none, the server PIN reset runs instead.
                    if (buddyNum.size() > 0)
                    {
                        //if we are not running on a tablet, but dont have a sim, we will halt temp PIN generation
                        //Tablet devices are allowed to continue (regardless of if they have a SIM or not)
                        if(!PhoneUtils.isTablet(thisActivity) && !PhoneUtils.isSIMReady(this))
                        {
                            return new AlertDialog.Builder(this)
                            .setMessage(R.string.ws_error_invalid_sim_state)
                            .setNeutralButton(R.string.ws_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                        }
                        else
                        {
                            // Yes triggers temporary PIN generation, and No only closes the
                            // dialog.
                            return new AlertDialog.Builder(this)
                            .setMessage(R.string.ws_pin_temp_confirmation)
                            .setPositiveButton(R.string.ws_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    PINUtils.generateAndSendTempPIN(thisActivity, null);
                                }
                            })
                            .setNegativeButton(R.string.ws_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                        }
                    }
                    else
                    {
                    	// Takes the same path as the tablet case: reset the server PIN, show
                    	// FORGOT_WS_PIN, and return null.
                    	resetWSPIN();
                    	displayMessage(thisActivity, Constants.DialogID.FORGOT_WS_PIN);
                        break;
                    }
                }
            // Tablets always take the server reset route, whatever the buddy numbers.
            case DIALOG_ID_TABLET_FORGOT_PIN:
            	resetWSPIN(); 
                displayMessage(thisActivity, Constants.DialogID.FORGOT_WS_PIN);
                break;
            case DIALOG_ID_NETWORK_UNAVAILABLE:
              displayMessage(thisActivity, Constants.DialogID.ERROR_NO_INTERNET);
                break;
        }
        return null;
    }

    /**
     * The context argument is used for the notification and its strings, while the warning list
     * and entry flag always come from this activity.
     */
    private void proceedToMainMenu(Context context)
    {
        int[] warningsList = ActionCenterActivity.getWarningsList(this,false);
        int numWarnings = warningsList.length;
        PolicyManager policyManager = PolicyManager.getInstance(context);
        boolean entryACenterFlag = getIntent().getBooleanExtra(ENTRY_ACENTER_FLAG, false);
        DebugUtils.DebugLog(TAG, "entryACenterFlag = "+entryACenterFlag+" numWarnings = "+numWarnings);
        // Example: with reminders enabled, no entry flag and three warnings, a notification
        // showing 3 is posted and the main menu opens; with the entry flag and three warnings, no
        // notification is posted and the action center opens; with zero warnings, the main menu
        // opens.
        if ((policyManager.isACenterNotificationEnable() && !entryACenterFlag) && (numWarnings > 0))
        {
            String acenterReminder = context.getString(R.string.ws_acenter_notification);
            acenterReminder = StringUtils.populateResourceString(acenterReminder, new String[] { "" + numWarnings });

            Intent intent = new Intent(QuaveVexIntents.SHOW_ACTION_CENTER.toString()).setClass(getApplicationContext() , ActionCenterActivity.class);
            intent.putExtra("ACENTER_NOTIFICATION_TIME", System.currentTimeMillis());
            // The value 17 serves as both the PendingIntent request code and the notification id,
            // and FLAG_UPDATE_CURRENT refreshes the time extra on any matching PendingIntent
            // rather than creating a second one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 17, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            policyManager.setACenterNotificationShowTime(System.currentTimeMillis());
            DisplayUtils.displayNotification(context, acenterReminder, 17, pendingIntent);
        }
        if(entryACenterFlag && numWarnings>0){
            DebugUtils.DebugLog(TAG, "Showing action center");
            startActivity(new Intent(QuaveVexIntents.SHOW_ACTION_CENTER.toString()).setClass(getApplicationContext(), ActionCenterActivity.class));
        }else{
        	startActivity(new Intent(QuaveVexIntents.SHOW_MAIN_MENU.toString()).setClass(getApplicationContext(), MainMenuActivity.class));	
        }
    }

    private void displayMessage(Context context, Constants.DialogID dialogID) {
        // The enum name is stored rather than the object because onRestoreInstanceState converts
        // it back with valueOf.
        errorMsg = dialogID.toString();
        DisplayUtils.displayMessage(context, dialogID, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                errorMsg = null;
            }
        });
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // When other tracked activities exist, Back moves the whole task to the background so they
        // are not shown; default handling still runs afterwards.
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            if(ActivityTracker.areThereMoreActivities(thisActivity))
            {
                moveTaskToBack(true);
            }
        }
        return super.onKeyDown(keyCode, event); // let default handling happen
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugUtils.DebugLog(TAG,"onResume: Setting weak reference");
        // Set in onResume rather than onCreate, so the reference tracks the instance that last
        // came to the foreground.
        sActivityRef = new WeakReference<Activity>(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared on destroy so isActivityPresent and finishExistingActivity stop seeing this
        // instance.
        sActivityRef = new WeakReference<Activity>(null);
    }

    public static void finishExistingActivity() {
        // Skips an instance that is already finishing; ChangePINActivity's instance is finished in
        // either case.
        if (null != sActivityRef.get() && !sActivityRef.get().isFinishing()) {
            DebugUtils.DebugLog(TAG,"finishExistingActivity: Existing activity exists and is going to be finished");
            sActivityRef.get().finish();
        }

        ChangePINActivity.finishExistingActivity();
    }

    /**
     * Indicates if an activity is still present in memory.
     *
     * @return True if present in memory, false otherwise
     */
    public static boolean isActivityPresent() {
        DebugUtils.DebugLog(TAG,"isActivityPresent: return " +
                (null != sActivityRef.get() && !sActivityRef.get().isFinishing()));
        // True only while a referenced instance exists and is not finishing; being weak, the
        // reference does not keep a destroyed instance in memory.
        return (null != sActivityRef.get() && !sActivityRef.get().isFinishing());
    }


    public static void launchActivity(Activity activity) {
        finishExistingActivity();
        // Finishing any existing instance first leaves at most one PIN screen from this path, and
        // the new intent targets this class explicitly.
        activity.startActivity(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj().setClass(activity.getApplicationContext(), MainMenuPINActivity.class));
    }		
	
    public void resetWSPIN()
    {   	
    	// Both sequence counters are set to zero before the reset command is queued and sent.
    	ConfigManager.getInstance(getApplicationContext()).setServerSeqNumber(0);
    	ConfigManager.getInstance(getApplicationContext()).setClientSeqNumber(0);
    	
    	// A new server interface is built for each reset and given the single command created in
    	// init.
    	mSendResetPIN = new WSServerInterface(getApplicationContext(), false);
    	mSendResetPIN.addCommand(mResetPINCommand);
        mSendResetPIN.sendCommandsToServer(false, false, false);    	
    }    
}
