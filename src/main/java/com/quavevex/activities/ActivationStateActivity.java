package com.quavevex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavevex.core.SntpClient;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.R;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.Date;
import java.util.Random;

/**
 * Activity that shows UI based on different states.
 */
public class ActivationStateActivity extends Activity implements StateListener
{
    private static final String TAG = "ActivationStateActivity";

    ActivationStateManager mActivationStateManager;
    PolicyManager mPolicyManager;
    ConfigManager mConfigManager;

    ProgressDialog mProgDiaglog;

    private final int DIFF_SIM_INFO = 0;
    private final int DIFF_SIM_ENTER_PIN = 1;
    private final int DIFF_SIM_DONT_KNOW_PIN = 2;
    private final int DIFF_SIM_NEW_OWNER = 3;

    final Activity mActivity = this;

    int mActState = ActivationStateManager.ACTIVATIONSTATE_UNKNOWN;
    int mDiffSIMState = DIFF_SIM_INFO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String strApp = getString(R.string.ws_app_name);
        String strTitle = getString(R.string.ws_screen_title_activation);
        strTitle = StringUtils.populateResourceString(strTitle,
                new String[] {strApp});
        this.setTitle(strTitle);
        mActivationStateManager = ActivationStateManager.getInstance(getApplicationContext(), this);
        mPolicyManager = PolicyManager.getInstance(getApplicationContext());
        mConfigManager = ConfigManager.getInstance(getApplicationContext());
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        //see what state the device is in
        int nState = mActivationStateManager.getState();
        // When the release id config is 3 and no state is known yet, treat the phone as not
        // activated and persist that, so no server lookup is needed.
        if (mConfigManager.getIntegerConfig(ConfigManager.Configuration.RELEASE_ID) == 3 &&
        		nState == ActivationStateManager.ACTIVATIONSTATE_UNKNOWN)
        {
            nState = ActivationStateManager.ACTIVATIONSTATE_NOT_ACTIVATED;
            mPolicyManager.setActivationState(nState);
        }
        
        //if coming out of error screen, get activation state from the DB
        if (nState == ActivationStateManager.ACTIVATIONSTATE_NETWORK_ERROR)
        {
            // The network error screen is not kept on resume: the state stored in PolicyManager
            // replaces it. Passing false stores it without a listener callback, because the UI is
            // built directly below.
            nState = mPolicyManager.getActivationState();
            //set forced state so that main service will not change the state
            mActivationStateManager.setForcedState(nState, false);
        }
        
        // Forcing with notification goes through newState, which posts
        // initUIBasedOnState(NOT_ACTIVATED) to the UI thread and so opens the activation screen.
        if (nState == ActivationStateManager.ACTIVATIONSTATE_UNKNOWN)
        {
            //we should never get to this state
            mActivationStateManager.setForcedState(ActivationStateManager.ACTIVATIONSTATE_NOT_ACTIVATED);
        }
        else
        {
            initUIBasedOnState(nState);
        }
        DebugUtils.DebugLog(TAG, "Resuming to state " + nState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mProgDiaglog != null && mProgDiaglog.isShowing())
        {
            mProgDiaglog.dismiss();
        }
    }
    
    /**
     * Records the state for onKeyDown and dismisses any progress dialog first, so a state change
     * never leaves an old dialog over the new screen.
     */
    private void initUIBasedOnState(final int actState)
    {
        mActState = actState;
        if (mProgDiaglog != null && mProgDiaglog.isShowing())
        {
            mProgDiaglog.dismiss();
        }
        switch (actState)
        {
            case ActivationStateManager.ACTIVATIONSTATE_UNKNOWN:
                setContentView(R.layout.splash_view);
                break;
            case ActivationStateManager.ACTIVATIONSTATE_ACTIVATED_SAME_SIM:
                //for same sim state we accept the EULA and start the activation process
            	Eula.forceAccept(getApplicationContext());
            // The same-SIM case has no break and falls through to here: after the EULA is forced
            // it is sent to activation like a not-activated phone.
            case ActivationStateManager.ACTIVATIONSTATE_NOT_ACTIVATED:
            {
                Intent activation = QuaveVexIntents.ACTIVATE_PHONE.getIntentObj();
                startActivity(activation);
                finish();
                break;
            }
            case ActivationStateManager.ACTIVATIONSTATE_ACTIVATED_DIFF_SIM:
            {
                initDiffSIMInfo();
                break;
            }
            case ActivationStateManager.ACTIVATIONSTATE_ACTIVATED_STOLEN_PHONE:
            {
                initDiffSIMStolenPhone();
                break;
            }
            case ActivationStateManager.ACTIVATIONSTATE_NETWORK_ERROR:
            {
                setContentView(R.layout.activated_state_network_error);
                
                String msg = getString(R.string.ws_activated_state_network_error);
                msg = StringUtils.populateResourceString(msg, new String[] {getString(R.string.ws_app_name)});
                //set up the label net error
                TextView txtViewError = (TextView) findViewById(R.id.LabelNetworkError);
                StringUtils.applyStylesToString(txtViewError, msg);
                
                //close button
                Button closeButton = (Button) findViewById(R.id.ButtonClose);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }
                });
                break;
            }
            case ActivationStateManager.ACTIVATIONSTATE_CONTACTING_SERVER:
                setContentView(R.layout.splash_view);
                mProgDiaglog = ProgressDialog.show(mActivity, getString(R.string.ws_app_name), getString(R.string.ws_connecting_to_server));
                break;
            // Only a progress dialog is shown; the current layout stays underneath.
            case ActivationStateManager.ACTIVATIONSTATE_CONTACTING_SERVER_CHECK_STOLEN:
                mProgDiaglog = ProgressDialog.show(mActivity, getString(R.string.ws_app_name), getString(R.string.ws_connecting_to_server));
                break;
            // Shows an error dialog over whatever layout is already set.
            case ActivationStateManager.ACTIVATIONSTATE_NETWORK_ERROR_RE_REG:
            {
                DisplayUtils.displayMessage(mActivity, Constants.DialogID.ERROR_NO_INTERNET, null);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * First diff-SIM screen. Back from here finishes the activity, while back from the enter-PIN
     * or don't-know-PIN screens returns here.
     */
    private void initDiffSIMInfo()
    {
        mDiffSIMState = DIFF_SIM_INFO;
        setContentView(R.layout.activated_state_diff_sim);
        
        //set up the buttons
        Button enterPIN = (Button) findViewById(R.id.ButtonEnterPIN);
        Button dontKnowPIN = (Button) findViewById(R.id.ButtonDontKnowPIN);
        
        //if user clicks on enter pin
        enterPIN.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                initDiffSIMEnterPIN();
            }
        });
        
        //if user clicks don't know pin
        dontKnowPIN.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                initDiffSIMDontKnowSIM();
            }
        });
    }
    
    protected void initDiffSIMDontKnowSIM()
    {
        mDiffSIMState = DIFF_SIM_DONT_KNOW_PIN;
        setContentView(R.layout.activated_state_dont_know_pin);
        
        Button newOwner = (Button) findViewById(R.id.ButtonActStateNewOwner);
        
        TextView txtView = (TextView) findViewById(R.id.LabelOrigOwnerInformed);
        String strText = getString(R.string.ws_activated_diff_sim_dont_know_pin);
        strText = StringUtils.populateResourceString(strText, new String[] {mPolicyManager.getActivationPhoneNumber()});
        txtView.setText(strText);
        
        newOwner.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                findTimeAndInitDiffSIMNewOwner();
            }
        });
    }
    
    /**
     * The new-owner wait is measured against SNTP network time rather than the device clock. The
     * request runs on a background thread, and both outcomes are posted back to the UI thread.
     */
    protected void findTimeAndInitDiffSIMNewOwner()
    {
        mProgDiaglog = ProgressDialog.show(mActivity, getString(R.string.ws_app_name), getString(R.string.ws_getting_time_from_server));
        new Thread()
        {
            public void run()
            {
                SntpClient   client = new SntpClient();

                //choose a random server
                Random rnd = new Random(System.currentTimeMillis());
                // nextInt(3) is 0 to 2, so the host is one of 0.pool.ntp.org, 1.pool.ntp.org or
                // 2.pool.ntp.org.
                String strServer = rnd.nextInt(3) + ".pool.ntp.org";
                if (client.requestTime(mActivity.getApplicationContext(), strServer, 30000))
                {
                    // Network time at the reference point, plus the time elapsed since then. This
                    // only holds if the reference uses the elapsedRealtime clock. Example: NTP
                    // 1,000,000, reference 5,000, elapsed now 7,500 gives 1,002,500.
                    final long nowTime = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // onPause may already have dismissed the dialog while the request was
                            // running.
                            if (mProgDiaglog != null && mProgDiaglog.isShowing())
                            {
                                mProgDiaglog.dismiss();
                            }
                            initDiffSIMNewOwner(nowTime);
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (mProgDiaglog != null && mProgDiaglog.isShowing())
                            {
                                mProgDiaglog.dismiss();
                            }
                            DisplayUtils.displayMessage(mActivity, Constants.DialogID.ERROR_NO_INTERNET, null);
                        }
                    });
                }
            }
        }.start();
    }
    
    protected void initDiffSIMNewOwner(long lTime)
    {
        mDiffSIMState = DIFF_SIM_NEW_OWNER;
        
        DebugUtils.DebugLog(TAG, "Current time is " + new Date(lTime).toString());
        
        setContentView(R.layout.activated_state_i_am_owner);
        
        Button register = (Button) findViewById(R.id.ButtonActStateRegister);

        // A time left of exactly 0 enables registration. Any other value keeps the button disabled
        // and shows the remaining time. The click listener is attached either way.
        long lTimeLeft = mPolicyManager.getNewOwnerDisconnectTimeLeft(lTime);
        TextView txtView = (TextView) findViewById(R.id.LabelNewOwnerRegister);
        if (lTimeLeft == 0)
        {
            txtView.setText(getString(R.string.ws_activated_diff_sim_new_owner_reg_allow));
            register.setEnabled(true);
        }
        else
        {
            String strText = getString(R.string.ws_activated_diff_sim_new_owner_reg_info);
            String strTime = getString(R.string.ws_time);
            strTime = convertTimeToDaysHrsMinSecs(strTime, lTimeLeft);
            strText = StringUtils.populateResourceString(strText, new String[] {strTime});
            txtView.setText(strText);
            register.setEnabled(false);
        }
        
        register.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mActivationStateManager.verifyInactivityAndDisconnect();
            }
        }); 
    }
    
    protected void initDiffSIMStolenPhone()
    {
        setContentView(R.layout.activated_state_new_owner_cannot_reg);
        
        TextView txtView = (TextView) findViewById(R.id.LabelNewOwnerRegister);
        String strText = getString(R.string.ws_activated_diff_sim_new_owner_cannot_reg);
        strText = StringUtils.populateResourceString(strText, new String[] {mPolicyManager.getActivationPhoneNumber()});
        txtView.setText(strText);
    }
    
    /**
     * lTime is in milliseconds, and leftover milliseconds are dropped. Example: 90,061,000 ms is
     * 90,061 s, which gives 1 day, 1 hr, 1 min, 1 sec. The template is filled in the order days,
     * hours, minutes, seconds.
     */
    private String convertTimeToDaysHrsMinSecs(String strTime, long lTime)
    {
        long lSecs = lTime / 1000;
        //figure out the time needed
        long lDays = lSecs / (24 * 60 * 60);
        lSecs = lSecs - (lDays * 24 * 60 * 60);
        long lHrs = lSecs / (60 * 60);
        lSecs = lSecs - (lHrs * 60 * 60);
        long lMin = lSecs / 60;
        lSecs = lSecs - (lMin * 60);

        return StringUtils.populateResourceString(strTime, 
                new String[] {String.valueOf(lDays),
                String.valueOf(lHrs), String.valueOf(lMin), String.valueOf(lSecs)});
    }
    
    protected void initDiffSIMEnterPIN()
    {
        mDiffSIMState = DIFF_SIM_ENTER_PIN;
        setContentView(R.layout.activated_state_enter_pin);
        
        //set up the pin
        EditText pinEditText = (EditText) findViewById(R.id.EditTextPIN);
        
        //set up the submit and cancel button
        Button submitButton = (Button) findViewById(R.id.ButtonSubmit);
        Button submitCancel = (Button) findViewById(R.id.ButtonCancel);
        
        //if user enters PIN and clicks on enter on keyboard
        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            // Only a key-down event with a non-null event checks the PIN. The listener always
            // returns true, so the action is consumed even when checkPIN is not called.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //if the enter key on the hardware keyboard was pressed
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    checkPIN();
                }
                return true;
            }
        });
        
        //if user enters PIN and clicks on submit button
        submitButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                DebugUtils.DebugLog(TAG, "Submit calling checkPIN");
                checkPIN();
            }
        });
        
        //if user clicks on cancel
        submitCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                initDiffSIMInfo();
            }
        });
    }
    
    /**
     * A correct PIN whitelists the current IMSI and stores the same-SIM state without a callback,
     * since this activity finishes and opens the main menu itself. Any other result shows the
     * dialog mapped from the check result.
     */
    public void checkPIN()
    {
        DebugUtils.DebugLog(TAG, "checkPIN called");
        TextView editTextPIN = (TextView) findViewById(R.id.EditTextPIN);
        String pin = editTextPIN.getText().toString();
        
        //verify pin that user enters
        PINUtils.PIN_CHECK pinCheck = PINUtils.verifyPIN(pin);
        
        //if pin is correct
        if (pinCheck == PINUtils.PIN_CHECK.CORRECT_PIN)
        {
            String strIMSI = PhoneUtils.getCurrentIMSI(getApplicationContext());
            mPolicyManager.addSafeSIM(strIMSI);
            mActivationStateManager.setForcedState(ActivationStateManager.ACTIVATIONSTATE_ACTIVATED_SAME_SIM, false);
            startActivity(new Intent(QuaveVexIntents.SHOW_MAIN_MENU.toString()).setClass(
                    getApplicationContext(), MainMenuActivity.class));
            finish();
        }
        else
        {
            //the pin was incorrect
            DisplayUtils.displayMessage(mActivity, PINUtils.convertPIN_CHECKToDialogID(pinCheck), null);
        }
    }
    
    /**
     * Back is handled only in the diff-SIM state, and each sub-screen steps one screen back. The
     * new-owner screen returns to the don't-know-PIN screen. Everything else returns false as
     * unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bHandled = false;
        //if the back key is pressed and we are in activated state
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mActState == ActivationStateManager.ACTIVATIONSTATE_ACTIVATED_DIFF_SIM)
        {
            switch (mDiffSIMState)
            {
                case DIFF_SIM_INFO:
                    finish();
                    break;
                case DIFF_SIM_ENTER_PIN:
                    initDiffSIMInfo();
                    break;
                case DIFF_SIM_DONT_KNOW_PIN:
                    initDiffSIMInfo();
                    break;
                case DIFF_SIM_NEW_OWNER:
                    initDiffSIMDontKnowSIM();
                    break;
            }
            bHandled = true;
        }
        return bHandled;
    }

    /**
     * Called from server response and timeout threads, so the UI work is posted to the UI thread.
     */
    @Override
    public void newState(final int actState)
    {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                initUIBasedOnState(actState);    
            }
        });
    }

    /**
     * Intentionally does nothing.
     */
    @Override
    public void stateTimedOut(int actState) {
    }

	/**
	 * May be called off the UI thread, so the toast is posted to it.
	 */
	@Override
	public void showToast(final String text, final int duration) 
	{
		runOnUiThread(new Runnable() {
			public void run() {
				DebugUtils.DebugLog(TAG, "showing text " + text);
                Toast.makeText(mActivity, text, duration).show();
			}
		});
		
	}
}
