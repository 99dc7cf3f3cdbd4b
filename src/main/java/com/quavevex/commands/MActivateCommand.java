/*
 * Drives device activation with the server. populateKeysWithDefaultValues fills the outgoing
 * request with version, locale, device type, vendor, release, operator name and SKU.
 * parseServerResponse splits the server's reply into keys by fixed field widths, in one of two
 * layouts. internalCommandExecution then copies those values into PolicyManager and ConfigManager,
 * so it must run after the reply is parsed. The remaining accessors let callers check success,
 * read the server PIN and error code, or map the error to a dialog. removeAckKeys clears the reply
 * keys from the command.
 */
package com.quavevex.commands;

import android.content.Context;

import com.zenrivio.commands.Commands;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.exceptions.OverflowException;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.NumberUtils;
import com.quavevex.utils.PhoneUtils;

import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MActivateCommand extends WSBaseCommand
{
	private static final String TAG = "MActivateCommand";
	
	/**
	 * Constant names double as the key strings in the key table and in the server's text replies.
	 */
	public enum Keys
	{
		p,
		ver,
		f,
		s,
		m,
		vid,
		rid,
		mp,
		pn,
		bld,
		mc,
		asp,
		dt,
		dc,
		mcc,
		dfn,
		lo,
		tel,
		ac,
		ae,
		pw,
		at,
		ws,
		rws,		
		ipid,
		mig,
		email,
		e,
		su,
		fr,
		ki,
		ss,
		cs,
		sk,
		ph,
		lt,
		sl,
		ucs,
		surl,		
		ack_pn,
		sd,
		on
	};
	
	protected MActivateCommand(String strCommand, Context context)
	{
		super(strCommand, context);	
	}

	@Override
	protected void internalCommandExecution()
	{		
		PolicyManager policyManager = PolicyManager.getInstance(mContext);	//Stores activation information for the application
		ConfigManager configManager = ConfigManager.getInstance(mContext);	//Stores device configuration
		
		
		/**
		 * All Config parameters will be managed by ConfigManager,
		 * User created activation parameters, like PIN and numbers, etc., will be stored in
		 * Policy manager.
		 * 
		 */
		
		policyManager.setMasterPIN(getValue(Keys.mp.toString()));
		
		String pin = getValue(Keys.p.toString());
		if ( pin != null)
			policyManager.setUserPIN(pin);

		String strNum = getValue(Keys.pn.toString());
		
		//If passed null, the database value will not be set
		if (strNum != null)
		{
			// The number is trimmed and prefixed with '+' if it lacks one, so "441234" becomes
			// "+441234". An empty value after trimming makes charAt(0) throw.
			strNum = strNum.trim();
			
			//Make sure the number starts with '+'
			if (strNum.charAt(0) != '+')
				strNum = "+" + strNum;
			
			DebugUtils.DebugLog(TAG, "Return num - " + strNum + " len - " + strNum.length());
			
			policyManager.setActivationNumber(strNum);
		}

		String strEmail = getValue(Keys.ae.toString());
		
		//If passed null, the database value will not be set
		if (strEmail != null)
		{
			policyManager.setUserEmail(strEmail);

			// On a tablet the email address replaces the activation number.
			if (policyManager.isTablet())
			{
				policyManager.setActivationNumber(strEmail);
				policyManager.setEmailUsername();
			}
		}
		
		try
		{
			// If setConfig throws UseConfigSpecificMethod here, the sequence numbers below are
			// skipped as well.
			configManager.setConfig(ConfigManager.Configuration.ENC_KEY_ID, getValue(Keys.ki.toString()));
			configManager.setConfig(ConfigManager.Configuration.ENC_KEY, getValue(Keys.sk.toString()));
			
			DebugUtils.DebugLog(TAG, "Enc key set");
			
			//Add try's to avoid issues where the sequence numbers are not returned
			//Just means the value will not have changed.
			try 
			{
				// If the cs value overflows, the ss value is not set either, because both calls
				// share one try.
				configManager.setClientSeqNumber(NumberUtils.GetIntFromBaseNumberString( getValue(Keys.cs.toString()) ));
				configManager.setServerSeqNumber(NumberUtils.GetIntFromBaseNumberString( getValue(Keys.ss.toString()) ));
			} 
			catch (OverflowException e)
			{
				DebugUtils.ErrorLog(TAG, "Setting seq number ", e);
			}
		} 
		catch (UseConfigSpecificMethod e)
		{
			DebugUtils.ErrorLog(TAG, "", e);
		}
				
		//On a tablet, use the PIN returned by the activation process.
		//Do not replace an existing PIN, for example, if a user manually set the PIN when typing in an email address
		if (policyManager.isTablet()  &&  pin == null)
		{
			pin = getValue(Keys.ph.toString());
			
			if (pin != null)
				policyManager.setUserPIN(pin);
		}
		
		String enums = getValue(Keys.ucs.toString());
		
		if (enums != null) {
			// ucs holds four comma-separated integers in this order: free, trial, paid, display.
			// For example, "1,2,3,4" stores 1, 2, 3 and 4. If a value is missing or is not a
			// number, the ones before it stay set and the rest are skipped.
			StringTokenizer st = new StringTokenizer(enums, ",");
			try {
				configManager.setIntegerConfig(ConfigManager.Configuration.MSS_FREE_ENUM, Integer.parseInt(st.nextToken()));
				configManager.setIntegerConfig(ConfigManager.Configuration.MSS_TRIAL_ENUM, Integer.parseInt(st.nextToken()));
				configManager.setIntegerConfig(ConfigManager.Configuration.MSS_PAID_ENUM, Integer.parseInt(st.nextToken()));
				configManager.setIntegerConfig(ConfigManager.Configuration.MSS_DISPLAY_ENUM, Integer.parseInt(st.nextToken()));
			} catch (NumberFormatException e) {
				DebugUtils.ErrorLog(TAG, "Error in parsing mss enums", e);
			}
			catch (NoSuchElementException e) {
				DebugUtils.ErrorLog(TAG, "Error in parsing mss enums", e);
			}
		}
		
		//Process subscription status and license type information
		if (configManager.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
			long nowTime = mPolicyManager.getCurrentTimeFromServer();
			String lt = getValue(Keys.lt.toString());
			String sl = getValue(Keys.sl.toString());
			
			configManager.handleServerSubscriptionInformation(lt, sl, nowTime);
		}
	}

	@Override
	public String smsCommandAck()
	{
		// Activation sends no SMS acknowledgement text.
		return "";
	}

	@Override
	public void populateKeysWithDefaultValues()
	{
		try 
		{
			ConfigManager configManager = ConfigManager.getInstance(mContext);
			
			addKeyValue(Keys.ver.toString().toLowerCase(), PhoneUtils.getApplicationVersion(mContext));
			
			// The locale is sent as language-country, for example "en-US", or as just "en" when
			// the country is empty.
			String localeLanguage = Locale.getDefault().getLanguage();
	        String localecountry = Locale.getDefault().getCountry();
	        String locale = localeLanguage;
	        if(localecountry.length() >0){
	        	locale+= "-"+localecountry;
	        }
			addKeyValue(Keys.lo.toString().toLowerCase(), locale);
			addKeyValue(Keys.m.toString().toLowerCase(), 
					ConfigManager.getInstance(mContext).getConfig(ConfigManager.Configuration.DEVICE_TYPE_ID).getValue());			
			addKeyValue(Keys.vid.toString().toLowerCase(), configManager.getConfig(ConfigManager.Configuration.VENDOR_ID).getValue());
			addKeyValue(Keys.rid.toString().toLowerCase(), configManager.getConfig(ConfigManager.Configuration.RELEASE_ID).getValue());
			
			/*
			 * The operator name may be empty or very short, so only send it
			 * when it meets a minimum length.
			 */
			
			String strOperName = PhoneUtils.getOperatorName(mContext);
			if (strOperName.length() > 2)
				addKeyValue(Keys.on.toString().toLowerCase(), strOperName);
			
			// The tablet and phone SKUs come from separate config entries.
			String strSKU = "";
			if (PolicyManager.getInstance(mContext).isTablet()) {
				strSKU = configManager.getStringConfig(ConfigManager.Configuration.EBIZ_REGWIZSKU_TAB);
			}
			else {
				strSKU = configManager.getStringConfig(ConfigManager.Configuration.EBIZ_REGWIZSKU_PHONE);
			}			
			addKeyValue(Keys.rws.toString(), strSKU);
		} 
		catch (UseConfigSpecificMethod e)
		{
			DebugUtils.ErrorLog(TAG, "populateKeysWithDefaultValues()", e);
		}
	}

	public void parseServerResponse(String strReply) 
	{		
		// A reply shorter than three characters is recorded as failure su=0 with code fr=9, which
		// getDialogToShowOnFailure maps to the malformed-request dialog.
		if (strReply.length() < 3)
		{
			addKeyValue(Keys.su.toString(), "0");
			addKeyValue(Keys.fr.toString(), "9");			
		} 
		else if (mstrCommand.compareToIgnoreCase(Commands.TACTIVATE.toString()) == 0)
		{
			// A five-character reply means failure, and its third character is the error code. For
			// "0014x", substring(0,3) gives "001" and then "1" is stored as fr.
			if (strReply.length() == 5)
			{
				addKeyValue(Keys.su.toString(), "0");
				String f = strReply.substring(0, 3);
				addKeyValue(Keys.fr.toString(), f.substring(2));
			} 
			else
			{
				// After the first character is dropped, fields follow each other with no
				// separators. The widths match the keys in order, so su is 1 character, ki is 4,
				// sk is 32 and ph is 40.
				Keys[] ackKeysArray = { Keys.su, Keys.fr, Keys.ki, Keys.ss, Keys.cs, Keys.sk, Keys.ph, Keys.ack_pn, Keys.lt, Keys.sd };
				int[] nAckKeysLenArray = { 1, 1, 4, 3, 3, 32, 40, 15, 1, 3 };

				String s = strReply.substring(1);

				int size = ackKeysArray.length;
				int nLen;
				for (int i = 0; i < size; ++i)
				{
					// When su=0 and fr=c after the first two fields, the whole remainder is stored
					// as surl and parsing stops.
					if (i == 2
							&& "0".equals(getValue(Keys.su.toString()))
							&& "c".equalsIgnoreCase(getValue(Keys.fr.toString())))
					{
						addKeyValue(Keys.surl.toString(), s);
						return;
					}

					nLen = nAckKeysLenArray[i];
					// If the remainder is too short for any field but the last, parsing stops and
					// a success value already stored in su is turned into su=0, fr=9. The last
					// field, sd, just takes whatever is left.
					if (s.length() < nLen) {
						if (i < size - 1) {
							if (getValue(Keys.su.toString()).equals("1")) {
								addKeyValue(Keys.su.toString(), "0");
								addKeyValue(Keys.fr.toString(), "9");
							}
							return;
						} else
							nLen = s.length();
					}
					DebugUtils.DebugLog(TAG, "Key - " + ackKeysArray[i].toString() + " : Len - " + nLen);

					addKeyValue(ackKeysArray[i].toString(), s.substring(0, nLen));
					s = s.substring(nLen);
				}
			}
		} 
		else
		{
			// Other commands get a text reply of the form "<command> -su v -fr v ...". It has a
			// different field order from the compact layout: sk comes before ss and cs, and sl and
			// ucs come last.
			Keys[] ackKeysArray = { Keys.su, Keys.fr, Keys.ki, Keys.sk, Keys.ss, Keys.cs, Keys.ph, Keys.lt, Keys.sl, Keys.ucs };
			int[] nAckKeysLenArray = { 1, 1, 4, 32, 3, 3, 40, 1, 3, 7 };

			int cmdLength = 9;

			// mtactivate is one character longer

			if (strReply.regionMatches(true, 0, "mtactivate", 0, 10)) {
				cmdLength++;
			}
			// The skip covers the command name, a space, '-', "su" and a space. A nine-character
			// name gives 9+1+1+2+1 = 14, so s starts at the su value.
			int nSkip = cmdLength + 1 + 1 + Keys.su.toString().length() + 1;
			if (strReply.length() < nSkip)
			{
				addKeyValue(Keys.su.toString(), "0");
				addKeyValue(Keys.fr.toString(), "9");
				return;
			}
			String s = strReply.substring(nSkip);
			int size = ackKeysArray.length;
			for (int i = 0; i < size; ++i)
			{
				try
				{
					if (i == 2
							&& "0".equals(getValue(Keys.su.toString()))
							&& "c".equalsIgnoreCase(getValue(Keys.fr.toString())))	// err 'c'
					{
						// The "-surl" marker and its following space are skipped, 6 characters,
						// and the value runs to the next " -". If either marker is missing, the
						// resulting exception is caught below and the loop goes on.
						s = s.substring(s.indexOf("-surl", 0) + 6);
						s = s.substring(0, s.indexOf(" -"));
						addKeyValue(Keys.surl.toString(), s);
						return;
					}
					int nLen = nAckKeysLenArray[i];
					if (s.length() < nLen)
					{
						if (i < size - 1)
						{
							if (getValue(Keys.su.toString()).equals("1")) {
								addKeyValue(Keys.su.toString(), "0");
								addKeyValue(Keys.fr.toString(), "9");
							}
							return;
						} else
							nLen = s.length();
					}

					// UCS may be longer than its default length, so read it
					// up to the next space.

					if (ackKeysArray[i].toString().compareToIgnoreCase("ucs") == 0)
					{
						int nSpace = s.indexOf(" ");

						if (nSpace > nLen) {
							nLen = nSpace;
						}
					}

					DebugUtils.DebugLog(TAG, "Key - " + ackKeysArray[i].toString() + " : Len - " + nLen);

					addKeyValue(ackKeysArray[i].toString(), s.substring(0, nLen));
					if (i < size - 1)
					{
						// The value, " -", the next key name and a space are skipped. After su
						// "1", that is 1+1+1+2+1 = 6 characters, across "1 -fr ".
						s = s.substring(
								nLen
										+ 1
										+ 1
										+ ackKeysArray[i + 1].toString().length()
										+ 1);
					}
				} catch (Exception ex)
				{
					DebugUtils.ErrorLog(TAG, "exception ", ex);
				}
			}
		}
	}

	public void removeAckKeys()
	{
		Keys[] ackKeysArray = { Keys.su, Keys.fr, Keys.ki, Keys.ss, Keys.cs, Keys.sk, Keys.ph, Keys.lt, Keys.sl, Keys.ucs, Keys.surl };
		for (Keys key : ackKeysArray) {
			// This clears the reply values, so a later parse or isActivationSuccess call does not
			// see those keys from an earlier reply.
			removeKey(key.toString());
		}
	}
	
	public boolean isActivationSuccess()
	{
		String strVal = getValue(Keys.su.toString());		
		// A missing su counts as failure. Only the exact value "1" counts as success.
		return (strVal == null) ? false : strVal.equals("1");
	}
	
	/**
	 * Returns the PIN returned by the server on activation
	 */
	public String getWSPIN()
	{
		String strVal = getValue(Keys.ph.toString());
		return strVal;		
	}
	
	public Constants.DialogID getDialogToShowOnFailure()
	{
		String strVal = getValue(Keys.fr.toString());		
		// Digit codes must match exactly, and letter codes match in either case. A null code or
		// any unlisted value, such as "8" or "F", gives the unknown-error dialog.
		return (strVal == null) ? Constants.DialogID.ACTIVATION_ERROR_UNKNOWN :
									(strVal.equals("1")) ? Constants.DialogID.ACTIVATION_ERROR_1_NOT_PROV_1 :
									(strVal.equals("2")) ? Constants.DialogID.ACTIVATION_ERROR_2_PIN_MISSING :
									(strVal.equals("3")) ? Constants.DialogID.ACTIVATION_ERROR_3_INCORRECT_PIN :
									(strVal.equals("4")) ? Constants.DialogID.ACTIVATION_ERROR_4_DUPLICATE_IMEI :
									(strVal.equals("5")) ? Constants.DialogID.ACTIVATION_ERROR_5_TRIAL_EXP :
									(strVal.equals("7")) ? Constants.DialogID.ACTIVATION_ERROR_7_NOT_PROV_2 :
									(strVal.equals("6")) ? Constants.DialogID.ACTIVATION_ERROR_6_SUB_EXP :	
									(strVal.equals("9")) ? Constants.DialogID.ACTIVATION_ERROR_9_MALFORMED_REQUEST :
									(strVal.equalsIgnoreCase("A")) ? Constants.DialogID.ACTIVATION_ERROR_A_DUPLICATE_EMAIL : 
									(strVal.equalsIgnoreCase("B")) ? Constants.DialogID.ACTIVATION_ERROR_B_ISB_NO_RESP : 
									(strVal.equalsIgnoreCase("C")) ? Constants.DialogID.ACTIVATION_ERROR_C_DUPLICATE_SERVICE : 
									(strVal.equalsIgnoreCase("D")) ? Constants.DialogID.ACTIVATION_ERROR_D_ANOTHER_DEVICE_EXISTS : 
									(strVal.equalsIgnoreCase("E")) ? Constants.DialogID.ACTIVATION_ERROR_E_DEVICE_FRIENDLY_NAME_EXISTS : 
									(strVal.equalsIgnoreCase("G")) ? Constants.DialogID.ACTIVATION_ERROR_G_ACTCODE_WRONG_EMAIL : 
									(strVal.equalsIgnoreCase("J")) ? Constants.DialogID.ACTIVATION_ERROR_J_AUTHENTICATION_FAILED : 
									(strVal.equalsIgnoreCase("K")) ? Constants.DialogID.ACTIVATION_ERROR_K_ACCOUNT_LOCKED_OUT : 
									(strVal.equalsIgnoreCase("L")) ? Constants.DialogID.ACTIVATION_ERROR_L_DUPLICATE_IMEI : 
																		Constants.DialogID.ACTIVATION_ERROR_UNKNOWN;
	}

	public String getActivationErrorCode() {
		String strVal = getValue(Keys.fr.toString());
		// An absent code is returned as an empty string rather than null.
		if (strVal == null)
			return "";

		return strVal;
	}
}
