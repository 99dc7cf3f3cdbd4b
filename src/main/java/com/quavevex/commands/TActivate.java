/*
 * Handles the activation exchange with the server. populateKeysWithDefaultValues fills the
 * outgoing request keys, including a freshly generated master PIN. parseServerResponse splits the
 * reply into ack_* keys. internalCommandExecution then saves the PINs, activation number, email,
 * encryption key, sequence numbers and subscription details into PolicyManager and ConfigManager.
 * isActivationSuccess and getDialogToShowOnFailure read the same key store, so they give
 * meaningful results only after parseServerResponse has run.
 */
package com.quavevex.commands;

import android.content.Context;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.exceptions.OverflowException;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.NumberUtils;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.PhoneUtils;

public class TActivate extends WSBaseCommand 
{
	private static final String TAG = "TActivate";
	
	public enum Keys {
		p, ver, f, s, m, vid, rid, mp, pn, bld, mc, e, asp, dt, dc,
				
		ack_s, ack_fr, ack_ki, ack_ss, ack_cs, ack_sk, ack_ph, ack_pn, ack_lt, ack_sd, ack_errr_a0c_url
	}

	protected TActivate(String strCmdID, Context context) 
	{
		super(strCmdID, context);
	}

	@Override
	protected void internalCommandExecution() 
	{
		PolicyManager policyManager = PolicyManager.getInstance(mContext);
		ConfigManager configManager = ConfigManager.getInstance(mContext);
		
		//Save master pin
		policyManager.setMasterPIN(getValue(Keys.mp.toString()));
		// mp and p are read back from the command's own key store, where
		// populateKeysWithDefaultValues places a generated master PIN and an empty user PIN by
		// default.
		policyManager.setUserPIN(getValue(Keys.p.toString()));
		
		//Save the phone number sent by command.
		String strNum = getValue(Keys.ack_pn.toString());
		if (strNum != null && strNum.trim().length() > 0)
		{
			//Ensure format is correct.
			strNum = strNum.trim();
			// A saved number always gets a leading plus, e.g. " 4412345 " is trimmed and saved as
			// "+4412345"; a blank or missing number leaves the activation number untouched.
			if (strNum.charAt(0) != '+')
			{
				//starts with +, needed for international stuff
				strNum = "+" + strNum;
			}
			
			DebugUtils.DebugLog(TAG, "Return num - " + strNum + " len - " + strNum.length());
			policyManager.setActivationNumber(strNum);
		}

		String strEmail = getValue(Keys.e.toString());
		if (strEmail != null)
		{
			policyManager.setUserEmail(strEmail);
			// On a tablet the email replaces any activation number saved from ack_pn just above,
			// because this step runs second.
			if (policyManager.isTablet())
			{
				//save the email as the activation number and user name
				policyManager.setActivationNumber(strEmail);
				policyManager.setEmailUsername();
			}
		}
		
		//Save encryption keys
		try
		{
			// If setConfig throws UseConfigSpecificMethod, the remaining key and both sequence
			// numbers are skipped. An OverflowException is caught separately, so the keys stay
			// saved and only the sequence setting stops at the failing value.
			configManager.setConfig(Configuration.ENC_KEY_ID, getValue(Keys.ack_ki.toString()));
			configManager.setConfig(Configuration.ENC_KEY, getValue(Keys.ack_sk.toString()));
			
			DebugUtils.DebugLog(TAG, "Enc key saved");

			try
			{
				configManager.setClientSeqNumber(NumberUtils.GetIntFromBaseNumberString(getValue(Keys.ack_cs.toString())));
				configManager.setServerSeqNumber(NumberUtils.GetIntFromBaseNumberString(getValue(Keys.ack_ss.toString())));
			}
			catch (OverflowException ex)
			{
				DebugUtils.ErrorLog(TAG, "Setting seq number ", ex);
			}
		}
		catch(UseConfigSpecificMethod ex)
		{
			DebugUtils.ErrorLog(TAG, "",  ex);
		}
		
		// Subscription data from ack_lt and ack_sd is applied only when payments are enabled, and
		// it is timed with getCurrentTimeFromServer.
		if (configManager.getBooleanConfig(Configuration.PAYMENT_ENABLED))
		{
			long nowTime = mPolicyManager.getCurrentTimeFromServer();
			
			String strLicenseType = getValue(Keys.ack_lt.toString());
			String strSubLength = getValue(Keys.ack_sd.toString());
			
			configManager.handleServerSubscriptionInformation(strLicenseType, strSubLength, nowTime);
		}
	}
	
	@Override
	public String smsCommandAck()
	{
		//Should not call.
		return "";
	}

	@Override
	public void populateKeysWithDefaultValues() 
	{
		try
		{
			ConfigManager configManager = ConfigManager.getInstance(mContext);
			
			// The user PIN starts empty and f is fixed at "1". A UseConfigSpecificMethod from any
			// config read skips every key added after it.
			addKeyValue(Keys.p.toString().toLowerCase(),  "");
			addKeyValue(Keys.ver.toString().toLowerCase(),  PhoneUtils.getApplicationVersion(mContext));
			addKeyValue(Keys.f.toString().toLowerCase(),  "1");
			addKeyValue(Keys.m.toString().toLowerCase(),  ConfigManager.getInstance(mContext).getConfig(Configuration.DEVICE_TYPE_ID).getValue());
			// A new master PIN is generated each time defaults are populated;
			// internalCommandExecution later stores whatever mp holds.
			addKeyValue(Keys.mp.toString().toLowerCase(),  PINUtils.generateMasterPIN());
			addKeyValue(Keys.vid.toString().toLowerCase(),  configManager.getConfig(Configuration.VENDOR_ID).getValue());
			addKeyValue(Keys.rid.toString().toLowerCase(),  configManager.getConfig(Configuration.RELEASE_ID).getValue());
		}
		catch(UseConfigSpecificMethod ex)
		{
			DebugUtils.ErrorLog(TAG, "populateKeysWithDefaultValues()", ex);
		}
	}
	
	/**
	 * Fields are cut from the reply after its first character, using the widths in
	 * nAckKeysLenArray, 103 characters in all. Because the reply has at least three characters,
	 * ack_s and ack_fr are always filled first, and the later checks rely on that.
	 */
	public void parseServerResponse(String strReply)
	{
		//Reply is a sequence of fixed-width fields after the first character.
		if (strReply.length() >= 3)
		{
			Keys[] ackKeysArray = {
					Keys.ack_s,
					Keys.ack_fr,
					Keys.ack_ki,
					Keys.ack_ss,
					Keys.ack_cs,
					Keys.ack_sk,
					Keys.ack_ph,
					Keys.ack_pn,
					Keys.ack_lt,
					Keys.ack_sd
			};
			
			int[] nAckKeysLenArray = {
					1,
					1,
					4,
					3,
					3,
					32,
					40, //Key
					15, //phone num
					1, //Sub type
					3, //Sub days
			};

			String s = strReply.substring(1);
			int size = ackKeysArray.length;
			for (int i = 0; i < size; i++)
			{
				//Check for cancelled.
				if (i == 2)
				{
					// Once status and reason are known, a status of "0" or a reason of "c" stores
					// all the rest of the reply in ack_errr_a0c_url and stops parsing.
					if ("0".equals(getValue(Keys.ack_s.toString())) || "c".equalsIgnoreCase(getValue(Keys.ack_fr.toString())))
					{
						addKeyValue(Keys.ack_errr_a0c_url.toString(), s);
						return;
					}
				}
				
				int nLen = nAckKeysLenArray[i];
				// A short field before the last one turns a reported success into reason "9". For
				// example, a key field with only 20 of its 32 characters ends parsing with ack_s
				// "0". Only ack_sd may be cut short: 102 characters after the first still parse
				// and give a two-character ack_sd.
				if (s.length() < nLen)
				{
					//If not last key then this is bad.
					if (i < size - 1)
					{
						if (getValue(Keys.ack_s.toString()).equals("1"))
						{					
							//Failed case.
							addKeyValue(Keys.ack_s.toString(), "0");
							addKeyValue(Keys.ack_fr.toString(), "9");
						}
						return;
					}

					//Last key - might be slightly shorter.
					nLen = s.length();
				}
				
				addKeyValue(ackKeysArray[i].toString(), s.substring(0, nLen));
				s = s.substring(nLen);
			}
		}
		else
		{
			//Failed case.
			addKeyValue(Keys.ack_s.toString(), "0");
			addKeyValue(Keys.ack_fr.toString(), "9");
		}
	}
	
	public boolean isActivationSuccess()
	{
		String strVal = this.getValue(Keys.ack_s.toString());
		// Only a status of exactly "1" counts as success; a missing status counts as failure.
		return (strVal == null) ? false : strVal.equals("1");
	}
	
	public Constants.DialogID getDialogToShowOnFailure()
	{
		Constants.DialogID dialogID;
		
		// Digits must match exactly, while letters A to D match in either case. A reason of "8" or
		// any other unlisted value gives the unknown dialog.
		String strVal = this.getValue(Keys.ack_fr.toString());
		if (strVal == null)
		{
			//Shouldn't happen.
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_UNKNOWN;
		}
		else if (strVal.equals("1"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_1_NOT_PROV_1;
		}
		else if (strVal.equals("2"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_2_PIN_MISSING;
		}
		else if (strVal.equals("3"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_3_INCORRECT_PIN;
		}
		else if (strVal.equals("4"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_4_DUPLICATE_IMEI;
		}
		else if (strVal.equals("5"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_5_TRIAL_EXP;
		}
		else if (strVal.equals("7"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_7_NOT_PROV_2;
		}
		else if (strVal.equals("6"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_6_SUB_EXP;
		}
		else if (strVal.equals("9"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_9_MALFORMED_REQUEST;
		}
		else if (strVal.equalsIgnoreCase("A"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_A_DUPLICATE_EMAIL;
		}
		else if (strVal.equalsIgnoreCase("B"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_B_ISB_NO_RESP;
		}
		else if (strVal.equalsIgnoreCase("C"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_C_DUPLICATE_SERVICE;
		}
		else if (strVal.equalsIgnoreCase("D"))
		{
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_D_ANOTHER_DEVICE_EXISTS;
		}
		else
		{
			//Unkown
    		dialogID = Constants.DialogID.ACTIVATION_ERROR_UNKNOWN;
		}

		return dialogID;
	}
}
