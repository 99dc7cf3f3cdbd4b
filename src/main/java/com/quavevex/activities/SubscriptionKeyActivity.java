package com.quavevex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.quavevex.R;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.TupCommand;
import com.quavevex.commands.WSBaseCommand;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.BrandManager;
import com.quavevex.managers.ExecuteAfterServerResponse;
import com.quavevex.managers.ServerCommandManager;
import com.quavevex.managers.StateListener;
import com.quavevex.utils.Constants.DialogID;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Screen for entering a subscription key. The key is sent to the server as a TUP command, and the
 * outcome is shown as dialogs driven by the command manager's state callbacks.
 */
public class SubscriptionKeyActivity extends WSBaseActivity implements StateListener, View.OnClickListener{

	private static final String TAG = "SubscriptionKeyActivity";

	/**
	 * Static, so a request in flight and its state outlive a recreated activity. onCreate reuses
	 * it and only rebinds the listener; it is cleared only in finishActivity.
	 */
	private static ServerCommandManager mServerCmdManager = null;
	
	/**
	 * Set by the response handler and shown when state 14 arrives. Cleared when the user dismisses
	 * that dialog or the screen finishes.
	 */
	private static DialogID errorDialog = null;
	
	ProgressDialog mProgDiaglog;

	private Dialog currentDialog = null;

	private Dialog invalidKeyDialog = null;
	
	boolean mFromActivation;
	String mstrPIN;
	
	final Activity mActivity = this;
	
	public static final int DIALOG_ENTER_SUB_KEY = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		String appName = getString(R.string.ws_app_name);
        setTitle(StringUtils.populateResourceString(getString(R.string.ws_screen_title_subscription_key), new String[]{appName}));
		
		Intent i = getIntent();
		mstrPIN = i.getStringExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA.toString());
		mFromActivation = i.getBooleanExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(), false);
		setContentView(R.layout.enter_sub_key);
        BrandManager.setDrawable(SubscriptionKeyActivity.this, R.id.BannerEnterSubKeyScreen, new int[] {R.id.Banner}, new int[] {2});
		initUI();
		
        if( mServerCmdManager == null )
        {
        	mServerCmdManager = new ServerCommandManager(getApplicationContext(), this, new HandleResponse(getApplicationContext()));
        }
        else
        {
        	mServerCmdManager.setStateListener(this);                 
        }
	}
	
	private void initUI() 
	{
        findViewById(R.id.ButtonOk).setOnClickListener(this);
        if(mFromActivation){
        	findViewById(R.id.ButtonCancel).setVisibility(View.GONE);
        }
        else{
        	findViewById(R.id.ButtonCancel).setOnClickListener(this);
        }
        
        EditText editTextSubKey = (EditText)findViewById(R.id.EditTextSubKey);
        editTextSubKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Only key events with ACTION_DOWN submit the key. Editor actions with no event
				// are consumed but do nothing.
				if (event != null) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						onClick(findViewById(R.id.ButtonOk));
					}
				}
				return true;
			}
		});
	}

	public void onClick(View v) 
	{
		switch( v.getId() )
		{
			case R.id.ButtonCancel:				
				if(mFromActivation){
					showWelcomeActivity();
				}
				else{
					finishActivity();
				}
			break;
			
			case R.id.ButtonOk:	
				EditText editTextSubKey = (EditText)findViewById(R.id.EditTextSubKey);
				String strSubkey = editTextSubKey.getText().toString();
				strSubkey = strSubkey.trim();
				// Keys shorter than 11 characters after trimming are rejected here, without a
				// server call.
				if(strSubkey.length() < 11){
					showDialog(DialogID.SUB_KEY_ERROR_LENGTH.ordinal());
				}
				else if (strSubkey.indexOf(" ")==-1 || StringUtils.isValidSubKeyString(strSubkey)) {
					WSBaseCommand cmdOut = CommandFactory.createWSCommand(getApplicationContext(), Commands.TUP);
					cmdOut.addKeyValue(TupCommand.KEYS_SUK, strSubkey);
					mServerCmdManager.sendCommandToServer(cmdOut, false); 
				}
				else {
					invalidKeyDialog = DisplayUtils.displayMessage(mActivity, DialogID.SUB_KEY_ERROR_INVALID, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							errorDialog = null;
						}
					});
				}
			break;
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Dialogs are dropped when paused. onResume replays the current state to show them again.
		if( (mProgDiaglog != null) && mProgDiaglog.isShowing() )
		{
			mProgDiaglog.dismiss();
			mProgDiaglog = null;
		}		
		if( currentDialog != null ) {
			currentDialog.dismiss();
			currentDialog = null;
		}
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		if( mServerCmdManager != null )
		{
			mServerCmdManager.setStateListener(this);
			// Redraws whatever spinner or dialog matches the manager's state, since onPause
			// dismissed them.
			newState(mServerCmdManager.getCurrentState());
		}
		
	}

	@Override
	protected void onStop() 
	{
		super.onStop();		
		if( mServerCmdManager != null )
		{
			// Detached so callbacks do not reach a stopped screen; onResume attaches again.
			mServerCmdManager.setStateListener(null);
		}				
	}	

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if( invalidKeyDialog != null ) {
			invalidKeyDialog.dismiss();
			invalidKeyDialog = null;
		}
	}

	static class HandleResponse implements ExecuteAfterServerResponse
	{
		private final Context mAppContext;

		HandleResponse(Context appContext)
		{
			mAppContext = appContext;
		}

		public boolean executeAfterServerResponds(Context context, String strServerResponse, BaseCommand[] cmdResult)
		{	
			// A missing result, a result that is not a TupCommand, or an unparsable error code all
			// end in the no-internet error below.
			if( cmdResult != null && cmdResult.length > 0 )
			{
				BaseCommand cmd = cmdResult[0];
				if( cmd instanceof TupCommand )
				{
					((TupCommand)cmd).executeCommand();
					try
					{
						// Codes 1 to 4 choose the dialog shown on state 14 and return false. Code
						// 0 clears the forced-key flag. Any other number returns true with no flag
						// change.
						int nErrorCode = Integer.parseInt(cmd.getValue(TupCommand.KEYS_ERR));
						switch( nErrorCode )
						{
							case 0:
								PolicyManager.getInstance(mAppContext).setForceSubKey(false);
							break;						
							case 1:
								errorDialog = DialogID.SUB_KEY_ERROR_INVALID;
								return false;								
							case 2:
								errorDialog = DialogID.SUB_KEY_ERROR_USED;
								return false;
							case 3:
								errorDialog = DialogID.SUB_KEY_ERROR_LOWER_ORDER;
								return false;																	
							case 4:
								errorDialog = DialogID.SUB_KEY_ERROR_EBIZEXISTS;
								return false;	
						}
						return true;						
					}
					catch( NumberFormatException e )
					{
						DebugUtils.ErrorLog(TAG,"Error in parsing server response for tup command", e);
					}
				}
			}
			errorDialog = DialogID.ERROR_NO_INTERNET;
			return false;
		}
	}

	@Override
	public void newState(final int state) 
	{ 		
		// Callbacks may come from another thread, so dialogs are handled on the UI thread. Any
		// spinner is dismissed before each new state.
		runOnUiThread(new Runnable() {			
			@Override
			public void run() 
			{
				if( mProgDiaglog != null && mProgDiaglog.isShowing() )
				{
					mProgDiaglog.dismiss();	
				}		
				// 11 shows the spinner, 12 the no-internet error, 13 success, and 14 the error
				// chosen by the response handler.
				switch(state)
				{
					case 12:
											
						currentDialog = DisplayUtils.displayMessage(SubscriptionKeyActivity.this, DialogID.ERROR_NO_INTERNET, null);
						
					break;
					case 14:
						
						// State 14 with no error recorded shows nothing.
						if(errorDialog != null){
							currentDialog = DisplayUtils.displayMessage(mActivity, errorDialog, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									errorDialog = null;
								}
							});
						}

					break;
					case 13:
						currentDialog = DisplayUtils.displayMessage(SubscriptionKeyActivity.this, DialogID.PAYMENT_UPDATE_SUCCESS, new DialogInterface.OnClickListener() {							
							public void onClick(DialogInterface dlg, int which) 
							{
								if(mFromActivation){
									showWelcomeActivity();
								}
								else{
									finishActivity();
								}								
							}
						});
					break;
					case 11:
						
						mProgDiaglog = ProgressDialog.show(SubscriptionKeyActivity.this, getText(R.string.ws_sub_key_title), getText(R.string.ws_sub_key_server_check));
						
					break;
				}
			}
		});
	}

	@Override
	public void stateTimedOut(int state) 
	{ 
				
	}
	
	public void showWelcomeActivity(){
		startActivity(QuaveVexIntents.SHOW_WELCOME.getIntentObj().putExtra(QuaveVexIntents.SHOW_WELCOME_PIN_EXTRA.toString(), mstrPIN));
		finishActivity();
	}
	
	private void finishActivity(){
		// Dropping the static manager makes the next launch build a fresh one.
		mServerCmdManager = null;
		errorDialog = null;
		currentDialog = null;
		finish();
	}
}
