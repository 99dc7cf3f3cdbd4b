/*
 * Lets the user change the PIN by entering the old PIN and the new PIN twice. Submit checks the
 * old PIN, which may be the regular or a temporary one, then requires both new entries to match
 * and pass the format check. It then sends a user update command with the new PIN, shows a toast
 * and finishes with result 3; Cancel finishes with result 4. When started with the temp-PIN
 * action, the old PIN field is filled from the intent and locked. Field contents and the name of
 * any open error dialog survive recreation through the saved state bundle, and a static weak
 * reference lets other code finish the current instance.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrivio.commands.Commands;
import com.zenrivio.mss.ui.MMSBaseActivity;
import com.quavevex.R;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.UserUpdateCommand;
import com.quavevex.commands.WSBaseCommand;
import com.quavevex.core.CancelObj;
import com.quavevex.core.WSServerInterface;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.StringUtils;

import java.lang.ref.WeakReference;

public class ChangePINActivity extends MMSBaseActivity implements View.OnClickListener
{
	private static final String TAG = "ChangePINActivity"; 
	/**
	 * Set in onResume and cleared in onDestroy; being weak, the static holder does not keep a
	 * destroyed activity alive.
	 */
	private static WeakReference<Activity> sActivityRef = new WeakReference<Activity>(null);
	/**
	 * Passed to WSServerInterface when the PIN update is sent.
	 */
	CancelObj mCancelObj = new CancelObj();
	private static final String BUNDLE_DISPLAY_MSG = "BUNDLE_DISPLAY_MSG";
	/**
	 * Enum name of the error dialog on screen, or null when none is shown; saved and restored so
	 * the dialog is shown again after recreation.
	 */
	private String displayMsg = null;
	private Dialog showMsgDialog = null;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        String appName = getString(R.string.ws_app_name);
		this.setTitle(StringUtils.populateResourceString(getString(R.string.ws_screen_title_change_pin), new String[]{appName}));
        setContentView(R.layout.change_pin_view);
        
        View submitView = findViewById(R.id.ChangePINButtonSubmit);
        submitView.setOnClickListener(this);
        View cancelView = findViewById(R.id.ChangePINButtonCancel);
        cancelView.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				// Result code 4 tells the caller the change was cancelled.
				setResult(4);
				finish();
			}
		});        
        // Launched from the temp-PIN flow: the temporary PIN from the intent extra fills the
        // old-PIN field, which is then disabled so it cannot be edited.
        if(getIntent().getAction().compareTo("com.quavevex.change_pin_from_temp_pin") == 0)
        {
            // Each PIN row is a container holding an EditText with the shared id EditTextPIN, so
            // the field is found inside its own container.
            EditText	EditTextPIN = (EditText)findViewById(R.id.ChangePINEditTextOldPIN).
            										findViewById(R.id.EditTextPIN);
            EditTextPIN.setText(getIntent().getStringExtra("com.quavevex.temp_pin"));
            EditTextPIN.setEnabled(false);
        }
    }

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		View pinView = 	findViewById(R.id.ChangePINEditTextOldPIN);
		EditText	oldPINEditText = (EditText)pinView.findViewById(R.id.EditTextPIN);
		View newPINView1 = findViewById(R.id.ChangePINEditTextNewPIN1);
		EditText	newPIN1EditText = (EditText)newPINView1.findViewById(R.id.EditTextPIN);
		View newPINView2 = findViewById(R.id.ChangePINEditTextNewPIN2);
		EditText	newPIN2EditText = (EditText)newPINView2.findViewById(R.id.EditTextPIN);
		

		// Saves the text of all three fields under fixed keys that onRestoreInstanceState reads
		// back.
		outState.putString("saveOldPIN",oldPINEditText.getText().toString());
		outState.putString("saveNewPIN1",newPIN1EditText.getText().toString());
		outState.putString("saveNewPIN2",newPIN2EditText.getText().toString());
		
		if(displayMsg != null) {
			outState.putString(BUNDLE_DISPLAY_MSG, displayMsg);
		}
	}
	
	@Override	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		View pinView = 	findViewById(R.id.ChangePINEditTextOldPIN);
		EditText	oldPINEditText = (EditText)pinView.findViewById(R.id.EditTextPIN);
		View newPINView1 = findViewById(R.id.ChangePINEditTextNewPIN1);
		EditText	newPIN1EditText = (EditText)newPINView1.findViewById(R.id.EditTextPIN);
		View newPINView2 = findViewById(R.id.ChangePINEditTextNewPIN2);
		EditText	newPIN2EditText = (EditText)newPINView2.findViewById(R.id.EditTextPIN);
		oldPINEditText.setText(savedInstanceState.getString("saveOldPIN"));
		newPIN1EditText.setText(savedInstanceState.getString("saveNewPIN1"));
		newPIN2EditText.setText(savedInstanceState.getString("saveNewPIN2"));
		
		// Turns the saved name back into its enum constant and shows that dialog again.
		displayMsg = savedInstanceState.getString(BUNDLE_DISPLAY_MSG);
		if(displayMsg != null) {
			Constants.DialogID dialog = Constants.DialogID.valueOf(displayMsg);
			if(dialog != null) {
				displayMessage(this, dialog);
			}
		}
	}
	
	public void onClick(View v)
	{
		View pinView = 	findViewById(R.id.ChangePINEditTextOldPIN);
		EditText	oldPINEditText = (EditText)pinView.findViewById(R.id.EditTextPIN);
		PINUtils.PIN_CHECK pinCheck = PINUtils.verifyPIN(oldPINEditText.getText().toString());
		// Both a correct regular PIN and a correct temporary PIN are accepted; any other check
		// result is mapped to a matching error dialog.
		if(pinCheck != PINUtils.PIN_CHECK.CORRECT_PIN && pinCheck != PINUtils.PIN_CHECK.TEMP_PIN_CORRECT)
		{			
			displayMessage(this, PINUtils.convertPIN_CHECKToDialogID(pinCheck));
		}
		else
		{
			View newPINView1 = findViewById(R.id.ChangePINEditTextNewPIN1);
			EditText	newPIN1EditText = (EditText)newPINView1.findViewById(R.id.EditTextPIN);
			View newPINView2 = findViewById(R.id.ChangePINEditTextNewPIN2);
			EditText	newPIN2EditText = (EditText)newPINView2.findViewById(R.id.EditTextPIN);
			String newPIN1 = newPIN1EditText.getText().toString();
			String newPIN2 = newPIN2EditText.getText().toString();
			
			// The two new entries must be exactly equal before the format check is run.
			if(newPIN1.compareTo(newPIN2) != 0)
			{
				displayMessage(this, Constants.DialogID.PIN_CHANGE_MISMATCH);
			}
			else if(PINUtils.verifyPINFormat(newPIN1) != PINUtils.PIN_CHECK.FORMAT_OK)
			{
				displayMessage(this, Constants.DialogID.PIN_FORMAT_ERROR);
			}
			else
			{
				// Builds a UU command with the new PIN under key p, executes it and sends it to
				// the server, then reports result 3 and finishes without checking a server reply
				// here.
				WSServerInterface sendPINTToServer = new WSServerInterface(this, true, mCancelObj);
				WSBaseCommand userUpdate = CommandFactory.createWSCommand(this, Commands.UU);
				userUpdate.addKeyValue(UserUpdateCommand.Keys.p.toString(), newPIN1);
				userUpdate.executeCommand();
				sendPINTToServer.addCommand(userUpdate);
				sendPINTToServer.sendCommandsToServer(false, true, false);
				setResult(3);
				Toast.makeText(getApplicationContext(), getString(R.string.ws_change_pin_success), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		
	}
	
	/**
	 * Records the dialog's enum name so it can be saved; pressing the dialog's button resets it to
	 * null.
	 */
	private void displayMessage(Context context, Constants.DialogID dialog) {
		displayMsg = dialog.toString();
		showMsgDialog = DisplayUtils.displayMessage(context, dialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				displayMsg = null;
			}
		});
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		DebugUtils.DebugLog(TAG, "onResume: Setting weak reference");
		sActivityRef = new WeakReference<Activity>(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any open error dialog so it is not left attached to the destroyed activity's
		// window.
		if (showMsgDialog!=null) {
			showMsgDialog.dismiss();
		}
		sActivityRef = new WeakReference<Activity>(null);
	}
	
	/**
	 * Finishes the instance held by the weak reference, if it still exists and is not already
	 * finishing.
	 */
	public static void finishExistingActivity() {
		if (sActivityRef.get() != null && !sActivityRef.get().isFinishing()) {
			DebugUtils.DebugLog(TAG, "finishExistingActivity: Existing activity exists and is going to be finished");
			sActivityRef.get().finish();
		}
	}
}
