/*
 * Applies a user update of email, PIN and a browser-launch flag. When the update came from the
 * server, it reports email errors to the user and answers with an ack sent back through
 * WSServerInterface. UserUpdateError turns the numeric err value into a case, and only the two
 * email cases show a toast and are recorded in PolicyManager.
 */
package com.quavevex.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.network.NetworkManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.PhoneUtils;

public class UserUpdateCommand extends WSBaseCommand {
	private static final String TAG = "UserUpdateCommand";

	public enum Keys {
		e, p, b, mc, lb,
		
		mp, ver,
		
		err,
		pkt64
	}
	
	public enum UserUpdateError
	{
		None(0),
		DuplicateEmail(1),
		InvalidEmail(2),
		InvalidPin(3);
		
		int nErr = 0;
		UserUpdateError(int nError)
		{
			nErr = nError;
		}
		
		/**
		 * Unknown codes map to None, e.g. 7 yields None, so they trigger no error handling.
		 */
		public static UserUpdateError getError(int nError)
		{
			UserUpdateError u = None;
			switch (nError)
			{
				case 0:
					u = None;
					break;

				case 1:
					u = DuplicateEmail;
					break;

				case 2:
					u = InvalidEmail;
					break;
					
				case 3:
					u = InvalidPin;
					break;

				default:
					u = None;
			}
			
			return u;
		}
	}
	
	protected UserUpdateCommand(String strCmdID, Context context) {
		super(strCmdID, context);
	}

	@Override
	protected void internalCommandExecution() 
	{
		// Save the value of e & p.
		String strEmail = getValue(Keys.e.toString());
		// A missing e or p leaves the stored email or PIN unchanged.
		if (strEmail != null)
		{
			mPolicyManager.setUserEmail(strEmail);
		}

		String strPIN = getValue(Keys.p.toString());
		if (strPIN != null)
		{
			mPolicyManager.setUserPIN(strPIN);
		}
		
		String strLB = getValue(Keys.lb.toString());
		// An lb of "1" opens SERVER_DETECT_MOBILE_URL with the phone identifier appended, '-'
		// swapped for '~' before URL encoding, e.g. "ab-12" becomes "ab~12". Any failure is only
		// logged, so the rest of the update still runs.
		if (strLB != null && strLB.equals("1"))
		{
			try
			{
				ConfigManager configManager = ConfigManager.getInstance(mContext);
				String strURL = configManager.getConfig(Configuration.SERVER_DETECT_MOBILE_URL).getValue();
				
				String strPhoneIdentifier = PhoneUtils.getPhoneIdentifier();
				strPhoneIdentifier = strPhoneIdentifier.replace('-', '~');
				
				strURL += NetworkManager.URLEncode(strPhoneIdentifier);
				
				//-open the browser.
				DebugUtils.DebugLog(TAG, "Hitting URL in the browser - " + strURL);
				Intent bsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
				// FLAG_ACTIVITY_NEW_TASK lets the view start even when mContext is not an
				// Activity.
				bsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(bsIntent);
			}
			catch(Exception e)
			{
				DebugUtils.ErrorLog(TAG, "Error in creating the BS command",  e);
			}
		}
		
		
		try
		{
			if (mDirection == Direction.INCOMING_FROM_SERVER)
			{
				String strErr = getValue(Keys.err.toString());
				// A missing or non-numeric err makes parseInt throw, which the outer catch logs,
				// so no toast appears. InvalidPin and None are ignored here.
				UserUpdateError error = UserUpdateError.getError(Integer.parseInt(strErr));
				if (error == UserUpdateError.DuplicateEmail)
				{
					//Show the error.
					DisplayUtils.displayToast(mContext, Constants.ToastID.EMAIL_DUPLIDATE, Toast.LENGTH_LONG);
					
					//Save the error.
					mPolicyManager.setUserEmailError(error);
				}
				else if (error == UserUpdateError.InvalidEmail)
				{
					DisplayUtils.displayToast(mContext, Constants.ToastID.EMAIL_INVALID, Toast.LENGTH_LONG);
					
					//Save the error.
					mPolicyManager.setUserEmailError(error);
				}
			}
		}
		catch (Exception ex)
		{
			DebugUtils.ErrorLog(TAG, "executeCommand", ex);
		}
		
		//Original ack send
		switch (mDirection)
		{
			case INCOMING_FROM_SERVER:
			{
				// Now that the local processing is done, send a success ack.
				setupAck(true);

				// We have a 2-way message now, use the server to send us the
				// message.
				mDirection = Direction.OUTGOING_SERVER_ACK;

				// The ack is prepared and the direction switched before the command is queued on a
				// new WSServerInterface, with this command as its response listener.
				WSServerInterface sendAck = new WSServerInterface(mContext,
						true);
				sendAck.setServerResponseListener(this);

				sendAck.addCommand(this);

				sendAck.sendCommandsToServer();
			}
		}
	}
	

	@Override
	protected String smsCommandAck()
	{
		return "";
	}

	@Override
	public void populateKeysWithDefaultValues() 
	{
		// err defaults to "0", which getError maps to None.
		addKeyValue(Keys.err.toString(), "0");
		addKeyValue(Keys.ver.toString(), PhoneUtils.getApplicationVersion(mContext));
	}

}
