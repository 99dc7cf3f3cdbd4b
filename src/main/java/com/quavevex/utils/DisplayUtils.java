/*
 * Builds and shows the app's user-facing messages: alert dialogs chosen by a Constants.DialogID,
 * toasts chosen by a Constants.ToastID, status-bar notifications, and a lookup of branding
 * drawables. Dialog and toast text comes from string resources. Placeholders are filled through
 * StringUtils.populateResourceString, and some values are read from the ConfigManager,
 * PolicyManager and ActivationManager singletons. displayOption and the id-based displayMessage
 * record the requested id in the shared static lastMsgID, block the search key, and return null
 * when showing fails; createDialog builds the same kind of dialog but leaves showing to the
 * caller. getToastMessage supplies the text for the ToastID overloads of displayToast, and the
 * three-argument displayNotification picks a PendingIntent and then hands off to the four-argument
 * overload.
 */
package com.quavevex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.quavevex.R;
import com.quavevex.activities.ActivationManager;
import com.quavevex.activities.SplashActivity;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.exceptions.UseConfigSpecificMethod;

/**
 * The deprecation warnings suppressed here come from the legacy Notification constructor,
 * Notification.setLatestEventInfo and Activity.showDialog used further down.
 */
@SuppressWarnings("deprecation")
public class DisplayUtils {
	/**
	 * Written at the start of displayOption and the id-based displayMessage, before any text is
	 * built, so it holds the requested id even when show() fails or DISCLAIMER_0 returns null.
	 * createDialog and the string-based overloads leave it unchanged. It is public mutable static
	 * state with no synchronisation.
	 */
	public static Constants.DialogID lastMsgID = Constants.DialogID.OK;
	public static Constants.DialogID lastOpID  = Constants.DialogID.OK;

	/**
	 * These are the selectors accepted by getBrandingElements; any other value makes that method
	 * return 0.
	 */
	public static final int BRANDING_SPLASH_BOT_LEFT  = 1;
	public static final int BRANDING_ENTERPIN_BOT_LEFT  = 2;

	private static final String TAG = "DisplayUtils";
	/**
	 * Shared by every dialog that displays itself here, so one listener instance serves them all.
	 */
	private static final DialogInterface.OnKeyListener DISABLE_SEARCH_KEY = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true consumes the event, so the dialog ignores only the search key. Every
			// other key returns false and keeps its normal handling, such as Back dismissing the
			// dialog.
			return KeyEvent.KEYCODE_SEARCH==keyCode;
		}
	};

	/**
	 * The messages for the payment dialogs which displays information about the
	 * trail period / subscription / days left.
	 */
	private static final int[] PAYMENT_TRIAL_MESSAGES =
	{
		R.string.ws_payment_trial_info_days,
		R.string.ws_payment_trial_info_1day,
		R.string.ws_payment_trial_info_today,
		R.string.ws_payment_trial_info_expired
	};

	/*****************************************************************************
	 * Method Name		: displayOption
	 * Description		: Displays the dialog with given message, options. Calls
	 *                    listener on success and null dialog on failure.
	 * Parameters		: Context context,
	 * 					  Constants.DialogID id,
	 * 					  int positive,
	 * 					  int negative,
	 * 					  DialogInterface.OnClickListener listener
	 *
	 * Return types 	: Returns the Dialog object, can be null.
	 ****************************************************************************/
	public static Dialog displayOption(Context context,Constants.DialogID id,
									   int positive,int negative,DialogInterface.OnClickListener listener)
	{
		// Text is built only for PAYMENT_TRIAL_INFO. Any other id gives an empty message under the
		// app-name title. Both buttons report to the same listener, which can tell them apart by
		// the which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
		Dialog dialog = null;
		DebugUtils.DebugLog(TAG,"Showing opiton dialog - "+id.toString());
		// Recorded before any lookup or show() call can fail, so the value reflects the request
		// rather than a shown dialog.
		lastMsgID = id;

		ConfigManager	configManager = ConfigManager.getInstance(context);
		PolicyManager policyManager = PolicyManager.getInstance(context);

		String strMsg     = "";
		String strApp     = context.getResources().getString(R.string.ws_app_name);
		String strTitle   = strApp;

		switch (id)
		{

			case PAYMENT_TRIAL_INFO:
			{
				// The isFree() result becomes the expired flag given to populateExpiryString, next
				// to the day count computed below.
				boolean isExpired = configManager.isFree();
				long subRemainingTime = policyManager.subscriptionRemainingTime(false);
				long numDaysLeft = 0;

				// A negative remaining time skips the rounding, so numDaysLeft stays 0.
				if(subRemainingTime>=0)
				{
					// Adding one day minus 1 ms before the integer division rounds up to whole
					// days. For example, 1 ms left gives 86,400,000 / 86,400,000 = 1 day, exactly
					// 86,400,000 ms gives 172,799,999 / 86,400,000 = 1, and 86,400,001 ms gives 2.
					// A remaining time of 0 gives 86,399,999 / 86,400,000 = 0. The constant
					// 86,400,000 fits in an int, and the addition happens in long.
					subRemainingTime += (24*60*60*1000)-1;
					numDaysLeft = subRemainingTime/(24*60*60*1000);
				}

				// The whole PAYMENT_TRIAL_MESSAGES array is passed along with the flag and day
				// count; choosing among its entries happens inside StringUtils.
				strMsg = StringUtils.populateExpiryString(context,PAYMENT_TRIAL_MESSAGES, isExpired,
														  numDaysLeft);
			}
			break;

		}

		DebugUtils.DebugLog(TAG,"strMsg = "+strMsg);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// The positive and negative labels are string resource ids supplied by the caller, not
		// literal text.
		dialog = builder.setMessage(strMsg)
				.setTitle(strTitle)
				.setPositiveButton(positive, listener)
				.setNegativeButton(negative, listener)
				.create();

		// disable search key in dialog
		dialog.setOnKeyListener(DISABLE_SEARCH_KEY);

		// show() throws when the context cannot host a window, for example an application Context
		// or a finishing Activity. The error is logged and null is returned, so callers must
		// null-check before dismissing or reusing the dialog.
		try
		{
			dialog.show();
		}catch(Exception e)
		{
			DebugUtils.ErrorLog(TAG, "exception raised ", e);
			dialog = null;
		}
		return dialog;
	}

	/*****************************************************************************
	 * Method Name	: displayMessage
	 * Description	: Displays the dialog with given message and OK button.
	 * 				  Calls Oklistener on success and null dialog on failure.
	 * Parameters	: Context context,
	 * 				  Constants.DialogID id,
	 * 				  DialogInterface.OnClickListener Oklistener
	 * Return type	: Returns the Dialog object, can be null.
	 ****************************************************************************/
	public static Dialog displayMessage(Context context,Constants.DialogID id,
												DialogInterface.OnClickListener Oklistener)
	{
		// Each case sets strMsg and may override strTitle, which defaults to the app name. An id
		// with no case here shows an empty message under that default title. The search-key
		// blocker and the guarded show() below apply to every id except DISCLAIMER_0.
		Dialog dialog = null;
		DebugUtils.DebugLog(TAG,"Showing dialog - "+id.toString());
		lastMsgID = id;
		ConfigManager	configManager = ConfigManager.getInstance(context);
		PolicyManager policyManager = PolicyManager.getInstance(context);

		String strMsg     = "";
		String strApp     = context.getResources().getString(R.string.ws_app_name);
		String strTitle   = strApp;
		String replacementStr[] = null;
		String replacementStr1[] = null;
		switch(id)
		{

			case PAYMENT_TRIAL_INFO:
			{
				// This repeats displayOption's round-up-to-whole-days computation, so both methods
				// report the same day count for the same remaining time.
				boolean isExpired = configManager.isFree();
				long subRemainingTime = policyManager.subscriptionRemainingTime(false);
				long numDaysLeft = 0;

				if(subRemainingTime>=0)
				{
					subRemainingTime += (24*60*60*1000)-1;
					numDaysLeft = subRemainingTime/(24*60*60*1000);
				}

				strMsg = StringUtils.populateExpiryString(context,PAYMENT_TRIAL_MESSAGES, isExpired,
														  numDaysLeft);
			}
			break;

			case DISCLAIMER_0:
				// Returns before any builder is created, so nothing is shown, although lastMsgID
				// has already been set to DISCLAIMER_0.
				return null;
			case DISCLAIMER_SE:
				strMsg    = context.getString(R.string.ws_disclaimer_se);
				strTitle  = context.getString(R.string.ws_disclaimer);
				break;
			case PAYMENT_CURRENT_LICENSE:
				// The whole message is the license sentence built by getPaymentString, including
				// the days-left suffix when the license type allows it.
				strMsg = getPaymentString(context);
				break;

			case PAYMENT_UPDATE_SUCCESS:
				strMsg = context.getString(R.string.ws_payment_update_success);
				// The success template receives the current-license sentence as its only
				// replacement value.
				String strCurLicense = getPaymentString(context);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strCurLicense});
				break;

			case PAYMENT_CHECK_ERROR:
				strMsg = context.getString(R.string.ws_payment_update_error);
				break;

			case SUB_KEY_ERROR_INVALID:
				strMsg    = context.getResources().getString(R.string.ws_sub_key_error_invalid);
				strTitle  = context.getResources().getString(R.string.ws_app_name);
				break;

			case SUB_KEY_ERROR_USED:
				strMsg    = context.getResources().getString(R.string.ws_sub_key_error_used);
				strTitle  = context.getResources().getString(R.string.ws_app_name);
				break;

			case SUB_KEY_ERROR_LOWER_ORDER:
				strMsg    = context.getResources().getString(R.string.ws_sub_key_error_lower_order);
				strTitle  = context.getResources().getString(R.string.ws_app_name);
				break;

			case SUB_KEY_ERROR_EBIZEXISTS:
				strMsg    = context.getResources().getString(R.string.ws_sub_key_error_ebizexists);
				strTitle  = context.getResources().getString(R.string.ws_app_name);
				//set the login page URL
				String strLoginURL    = "";
				// If getConfig throws UseConfigSpecificMethod, the login-URL placeholder receives
				// an empty string and the dialog is still shown.
				try
				{
					strLoginURL = (configManager
							.getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL)).getValue();
				}
				catch(UseConfigSpecificMethod e)
				{
					// Ignore exception. Use empty string
				}

				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strLoginURL});
				break;

			case SUB_KEY_ERROR_LENGTH:
				strMsg    = context.getResources().getString(R.string.ws_sub_key_error_too_long);
				strTitle  = context.getResources().getString(R.string.ws_app_name);
				break;

			case ERROR_NO_INTERNET:
				strMsg    = context.getResources().getString(R.string.ws_error_no_internet);
				strTitle  = context.getResources().getString(R.string.ws_app_name);
				break;

			case OWNER_NAME_EMPTY:
				strMsg    = context.getResources().getString(R.string.ws_owner_name_empty_msg);
				strTitle  = context.getResources().getString(R.string.ws_owner_name_empty_title);
				break;

			case NO_BUDDY_NUM:
				strMsg    = context.getResources().getString(R.string.ws_no_buddy_num_error_msg);
				strTitle  = context.getResources().getString(R.string.ws_no_buddy_num_error_title);
				break;

			case MSISND_ZERO_PREFIX:
				strMsg    = context.getResources().getString(R.string.ws_msisdn_zero_prefix_error_msg);
				strTitle  = context.getResources().getString(R.string.ws_msisdn_zero_prefix_error_title);
				break;

			case MSISDN_ERROR:
				strMsg    = context.getResources().getString(R.string.ws_msisdn_format_error_msg);
				strTitle  = context.getResources().getString(R.string.ws_msisdn_format_error_title);
				break;

			case MSISDN_MISMATCH:
				strMsg    = context.getResources().getString(R.string.ws_msisdn_mismatch);
				// This id is shown with an empty title, unlike the surrounding cases, which use a
				// title resource.
				strTitle  = "";
				break;

			case ACTIVATION_MSISDN_VERIFICATION_ERROR:
				strMsg    = context.getResources().getString(R.string.ws_activation_msisdn_verification_error_msg);
				strTitle  = context.getResources().getString(R.string.ws_activation_msisdn_verification_error_title);
				break;

			case PIN_SMS_DESCRIPTION:
				strMsg    = context.getResources().getString(R.string.ws_pin_sms_description_msg);
				// The app name is the single replacement value for the PIN SMS description
				// template.
				strMsg    = StringUtils.populateResourceString(strMsg, new String[]{strApp});
				strTitle  = context.getResources().getString(R.string.ws_pin_sms_description_title);
				break;

			case PIN_SMS_NOT_ACCEPTED:
				strMsg    = context.getResources().getString(R.string.ws_pin_sms_not_accepted_msg);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strApp});
				strTitle  = context.getResources().getString(R.string.ws_pin_sms_not_accepted_title);
				break;

			case PIN_FORMAT_ERROR:
				strMsg    = context.getResources().getString(R.string.ws_pin_format_error_msg);
				strTitle  = context.getResources().getString(R.string.ws_pin_format_error_title);
				break;

			case PIN_INCORRECT:
				strMsg    = context.getResources().getString(R.string.ws_pin_incorrect_msg);
				strTitle  = context.getResources().getString(R.string.ws_pin_incorrect_title);
				break;

			case PIN_OLD_INCORRECT:
				strMsg   = context.getResources().getString(R.string.ws_change_pin_old_pin_incorrect);
				strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
				break;

			case PIN_CHANGE_MISMATCH:
				strMsg   = context.getResources().getString(R.string.ws_change_pin_new_pins_match_error);
				strTitle = context.getResources().getString(R.string.ws_pin_format_error_title);
				break;

			case PIN_TEMP_EXPIRED:
				strMsg    = context.getResources().getString(R.string.ws_pin_temp_expired_msg);
				strTitle  = context.getResources().getString(R.string.ws_pin_temp_expired_title);
				break;

			case PIN_TEMP_SENT:
				// Dividing the validity period by 60,000 turns it into minutes, so for example
				// 900,000 becomes "15". The replacement order is buddy names first and minutes
				// second, and the template must expect them in that order.
				String validMin   = (configManager.getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD)/(60*1000))+"";
				String buddyNames = PolicyManager.getInstance(context).getBuddyNamesAsString(true,false);
				String strReplacements[] = {buddyNames,validMin};
				strMsg    = StringUtils.populateResourceString(context.getResources().getString(R.string.ws_pin_temp_sent_msg), strReplacements);
				strTitle  = context.getResources().getString(R.string.ws_pin_temp_sent_title);
				break;

			case PIN_TEMP_INVALID_SIM:
				strMsg = context.getResources().getString(R.string.ws_pin_temp_invalid_sim);
				strTitle = context.getResources().getString(R.string.ws_pin_temp_error);
				break;

			case SIM_IMSI_ADDED:
				strMsg    = context.getResources().getString(R.string.ws_sim_imsi_added_msg);
				strTitle  = context.getResources().getString(R.string.ws_sim_imsi_added_title);
				break;

			case ABOUT_US:
				strMsg    = context.getResources().getString(R.string.ws_about_us_msg);
				String strReplacementstrings[] = {strApp,
						ApplicationUtils.getVersionNumber(context),
						context.getResources().getString(R.string.ws_feedback_url)};
				strMsg    = StringUtils.populateResourceString(strMsg, strReplacementstrings);
				strTitle  = context.getResources().getString(R.string.ws_about_us_title);
				break;

			case ACTIVATION_ERROR_1_NOT_PROV_1:
				// do not break from here
			case ACTIVATION_ERROR_7_NOT_PROV_2:
				// Reached by both ACTIVATION_ERROR_1_NOT_PROV_1, through fall-through, and
				// ACTIVATION_ERROR_7_NOT_PROV_2, so both show the same text and title.
				strMsg    = context.getResources().getString(R.string.ws_activation_error_1_not_prov_1);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ACTIVATION_ERROR_2_PIN_MISSING:
				strMsg    = context.getResources().getString(R.string.ws_activation_error_2_pin_missing);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ACTIVATION_ERROR_3_INCORRECT_PIN:
				strMsg    = context.getResources().getString(R.string.ws_activation_error_3_incorrect_pin);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ACTIVATION_ERROR_4_DUPLICATE_IMEI:
				strMsg    = context.getResources().getString(R.string.ws_activation_error_4_duplicate_imei);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strApp});
				break;

			case ACTIVATION_ERROR_5_TRIAL_EXP:
				strMsg    = context.getResources().getString(R.string.ws_activation_error_5_trial_exp);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ACTIVATION_ERROR_6_SUB_EXP:
				strMsg    = context.getResources().getString(R.string.ws_activation_error_6_sub_exp);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strApp});
				break;

			case ACTIVATION_ERROR_TIMEOUT:
				strMsg    = context.getResources().getString(R.string.ws_activation_error_timeout);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ACTIVATION_SMS_ERROR_TIMEOUT:
				strMsg    = context.getResources().getString(R.string.ws_activation_sms_error_timeout);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ACTIVATION_ERROR_9_MALFORMED_REQUEST:
				strMsg = context.getResources().getString(R.string.ws_error_contact_support);
				// The contact-support template gets a single empty replacement, so its placeholder
				// is filled with nothing. ACTIVATION_ERROR_UNKNOWN and
				// ACTIVATION_ERROR_B_ISB_NO_RESP produce the same message below.
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{""});
				strTitle = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ACTIVATION_ERROR_A_DUPLICATE_EMAIL:
				strMsg = context.getResources().getString(R.string.ws_email_duplicate_error);
				strTitle = context.getResources().getString(R.string.ws_activation_error_title);
				// The email the user entered during activation is read from the ActivationManager
				// singleton and inserted into the duplicate-email template.
				String curEmail = ActivationManager.getInstance(context).getEnteredEmail();
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{curEmail});
				break;

			case ACTIVATION_ERROR_UNKNOWN:
				// Do not break from here
			case ACTIVATION_ERROR_B_ISB_NO_RESP:
				strMsg = context.getResources().getString(R.string.ws_error_contact_support);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{""});
				strTitle = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ACTIVATION_ERROR_C_DUPLICATE_SERVICE:
				strMsg = context.getResources().getString(R.string.ws_activation_error_phone_sub_exists);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				// Replacement order is the app name, then the duplicate-service URL taken from
				// ActivationManager; the tablet variant below uses the same order with its own
				// template.
				String mfe = ActivationManager.getInstance(context).getDupServiceErrorURL();
				replacementStr = new String[]{strApp,mfe};
				strMsg = StringUtils.populateResourceString(strMsg, replacementStr);
				break;

			case TABLET_ACTIVATION_ERROR_C_DUPLICATE_SERVICE:
				strMsg = context.getResources().getString(R.string.ws_tablet_activation_error_c_duplicate_service);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				String mfe1 = ActivationManager.getInstance(context).getDupServiceErrorURL();
				replacementStr1 = new String[]{strApp,mfe1};
				strMsg = StringUtils.populateResourceString(strMsg, replacementStr1);
				break;

			case  TABLET_ACTIVATION_ERROR_4_DUPLICATE_IMEI:
				strMsg    = context.getResources().getString(R.string.ws_tablet_activation_error_4_duplicate_imei);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strApp});
				break;

			case DUPLICATE_DEVICE_FRIENDLY_NAME:
			case ACTIVATION_ERROR_E_DEVICE_FRIENDLY_NAME_EXISTS:
				// Both DUPLICATE_DEVICE_FRIENDLY_NAME and
				// ACTIVATION_ERROR_E_DEVICE_FRIENDLY_NAME_EXISTS land here and share one message
				// and title.
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				strMsg  = context.getString(R.string.ws_activation_error_device_friendly_name_exists);
				break;

			case ACTIVATION_ERROR_G_ACTCODE_WRONG_EMAIL:
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				strMsg  = context.getString(R.string.ws_activation_error_act_code_wrong_email);
				break;

			case ACTIVATION_CODE_INVALID_LENGTH:
				strTitle  = context.getResources().getString(R.string.ws_activation_code);
				strMsg    = context.getString(R.string.ws_activation_error_act_code_wrong_format);
				break;

			case ACTIVATION_CODE_INVALID:
				strTitle  = context.getResources().getString(R.string.ws_activation_code);
				strMsg    = context.getString(R.string.ws_activation_error_act_code_invalid);
				break;

			case ERROR_INVALID_SIM_STATE:
				strMsg = context.getResources().getString(R.string.ws_error_invalid_sim_state);
				strTitle = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ERROR_EXPORT_COMPLIANT_BLOCK:
				strMsg = context.getResources().getString(R.string.ws_error_export_compliant_block);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strApp});
				strTitle = strApp; //Product name as title
				break;

			case TELCO_NOT_SUPPORTED:
				String allowedTelco = "";
				try
				{
					// As with the login URL above, a UseConfigSpecificMethod failure leaves the
					// allowed-telco text empty, and the message is still built with the app name
					// first and this value second.
					allowedTelco = configManager.getConfig(ConfigManager.Configuration.ALLOW_TELCO).getValue();
				}
				catch(UseConfigSpecificMethod e)
				{
					// Ignore exception. Use empty string
				}

				strMsg = context.getString(R.string.ws_telco_not_supported);
				String replacements[] = {strApp, allowedTelco};
				strMsg = StringUtils.populateResourceString(strMsg, replacements);
				strTitle = context.getString(R.string.ws_app_name);
				break;

			case INVALID_EMAIL:
				strMsg = context.getString(R.string.ws_enter_email_not_valid);
				strTitle = context.getString(R.string.ws_app_name);
				break;

			case INVALID_PASSWORD:
				strMsg = context.getString(R.string.ws_activation_password_error);
				strTitle = context.getString(R.string.ws_app_name);
				break;

			case PASSWORD_MISMATCH:
				strMsg = context.getString(R.string.ws_password_mismatch);
				strTitle = context.getString(R.string.ws_app_name);
				break;
			case INVALID_DATA_ENTERED:
				strMsg = context.getString(R.string.ws_activation_text_format_error);
				strTitle = context.getString(R.string.ws_app_name);
				break;
			case C2DM_SUCCESS:
				strMsg = context.getString(R.string.ws_c2dm_success);
				strTitle = context.getString(R.string.ws_app_name);
				break;
			case C2DM_SERVICE_NOT_AVAILABLE_ERROR:
				strMsg = context.getString(R.string.ws_c2dm_service_not_available_error);
				strTitle = context.getString(R.string.ws_app_name);
				break;
			case C2DM_ACCOUNT_MISSING_ERROR:
				strMsg = context.getString(R.string.ws_c2dm_account_missing_error);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strApp});
				strTitle = context.getString(R.string.ws_app_name);
				break;
			case C2DM_AUTHENTICATION_FAILED_ERROR:
				strMsg = context.getString(R.string.ws_c2dm_authentication_failed_error);
				strTitle = context.getString(R.string.ws_app_name);
				break;
			case C2DM_TOO_MANY_REGISTRATIONS_ERROR:
				strMsg = context.getString(R.string.ws_c2dm_too_many_registrations_error);
				strTitle = context.getString(R.string.ws_app_name);
				break;
			case C2DM_INVALID_SENDER_ERROR:
				strMsg = context.getString(R.string.ws_c2dm_invalid_sender_error);
				strTitle = context.getString(R.string.ws_app_name);
				break;
			case C2DM_PHONE_REGISTRATION_ERROR:
				strMsg = context.getString(R.string.ws_c2dm_phone_registration_error);
				strTitle = context.getString(R.string.ws_app_name);
				break;
			case C2DM_TIMEOUT_ERROR:
				strMsg = context.getString(R.string.ws_c2dm_timeout_error);
				strTitle = context.getString(R.string.ws_app_name);
				break;
			case BETA_WELCOME_PROMPT:
				strMsg = context.getString(R.string.ws_beta_welcome_prompt);
				strTitle = context.getString(R.string.ws_app_name);
				break;
			case INVALID_COUNTRY_CODE:
				// This case and EMPTY_DEVICE_NAME, ANDROID_VERSION_NOT_SUPPORTED and CLEARED_DATA
				// set only the message, so they keep the default app-name title.
				strMsg = context.getString(R.string.ws_activation_error_invalid_country_code);
				break;
			case EMPTY_DEVICE_NAME:
				strMsg = context.getString(R.string.ws_activation_error_empty_device_friendly_name);
				break;
			case ANDROID_VERSION_NOT_SUPPORTED:
				strMsg = context.getString(R.string.ws_android_version_not_supported);
				replacementStr = new String[]{context.getString(R.string.ws_app_name)};
				strMsg = StringUtils.populateResourceString(strMsg, replacementStr);
				break;

			case CLEARED_DATA:
				strMsg = context.getString(R.string.ws_cleared_data);
				replacementStr = new String[]{context.getString(R.string.ws_app_name)};
				strMsg = StringUtils.populateResourceString(strMsg, replacementStr);
				break;
			case BUDDY_NUM_NO_CC_ERROR:
				strMsg   = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_msg);
				strTitle = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_title);
				break;

			case BUDDY_CONTACT_NUMBER_EMPTY:
				strMsg   = context.getResources().getString(R.string.ws_buddy_num_contact_empty);
				strTitle = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_title);
				break;

			case ACTIVATION_ERROR_J_AUTHENTICATION_FAILED:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				strMsg   = context.getString(R.string.ws_activation_authentication_failed);
				break;

			case ACTIVATION_ERROR_K_ACCOUNT_LOCKED_OUT:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				strMsg   = context.getString(R.string.ws_activation_error_account_locked);
				break;

			case ACTIVATION_ERROR_L_DUPLICATE_IMEI:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				// This reuses the tablet duplicate-IMEI template, with the app name as its
				// replacement.
				strMsg   = context.getString(R.string.ws_tablet_activation_error_4_duplicate_imei);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strApp});
				break;

			case FORGOT_WS_PIN:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				strMsg   = context.getString(R.string.ws_activation_forgot_pin_msg);
				break;

			case FORGOT_MFE_PASSWORD:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				strMsg   = context.getString(R.string.ws_activation_forgot_password_msg);
				break;

			case TABLET_ACTIVATION_ERROR_GET_LICENSE_FAILED_AUTHENTICATION:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				strMsg   = context.getString(R.string.ws_activation_authentication_failed);
				break;
			case TABLET_ACTIVATION_ERROR_GET_LICENSE_INVALID_ASP:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				strMsg   = context.getString(R.string.ws_activation_invalid_asp);
				break;
			case BUDDY_MAX_ERROR:
				strMsg    = context.getResources().getString(R.string.ws_buddy_max_error_msg);
				strTitle  = context.getResources().getString(R.string.ws_buddy_max_error_title);
				break;
		}

		DebugUtils.DebugLog(TAG,"strMsg = "+strMsg);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// The dialog has one neutral OK button. A null Oklistener still lets the button dismiss
		// the dialog, because AlertDialog buttons dismiss after their listener runs.
		dialog = builder.setMessage(strMsg)
				.setTitle(strTitle)
				.setNeutralButton(R.string.ws_ok, Oklistener)
				.create();

		// disable search key in dialog
		dialog.setOnKeyListener(DISABLE_SEARCH_KEY);

		// This is the same guard as in displayOption: a failed show() is logged and turns the
		// return value into null.
		try
		{
			dialog.show();
		}catch(Exception e)
		{
			DebugUtils.ErrorLog(TAG, "exception raised ", e);
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Builds a dialog for a DialogID subset, including BUDDY_MIN_ERROR, NOT_MOBILE_NUM and
	 * DISCLAIMER_MAA, which only this method handles, and returns it unshown. It does not set
	 * lastMsgID, attach DISABLE_SEARCH_KEY or catch exceptions, and it never returns null.
	 * Unhandled ids give an empty message under the app-name title.
	 */
	public static Dialog createDialog(Context context,Constants.DialogID id,
											  DialogInterface.OnClickListener Oklistener)
	{
		String strMsg     = "";
		String strApp     = context.getResources().getString(R.string.ws_app_name);
		String strTitle   = strApp;
		String replacementStr[] = null;
		String replacementStr1[] = null;

		switch(id)
		{
			case SUB_KEY_ERROR_LENGTH:
				strMsg    = context.getResources().getString(R.string.ws_sub_key_error_too_long);
				strTitle  = context.getResources().getString(R.string.ws_app_name);
				break;

			case MSISND_ZERO_PREFIX:
				strMsg    = context.getResources().getString(R.string.ws_msisdn_zero_prefix_error_msg);
				strTitle  = context.getResources().getString(R.string.ws_msisdn_zero_prefix_error_title);
				break;

			case MSISDN_ERROR:
				strMsg    = context.getResources().getString(R.string.ws_msisdn_format_error_msg);
				strTitle  = context.getResources().getString(R.string.ws_msisdn_format_error_title);
				break;

			case PIN_FORMAT_ERROR:
				strMsg    = context.getResources().getString(R.string.ws_pin_format_error_msg);
				strTitle  = context.getResources().getString(R.string.ws_pin_format_error_title);
				break;

			case PIN_CHANGE_MISMATCH:
				strMsg   = context.getResources().getString(R.string.ws_change_pin_new_pins_match_error);
				// In this method the PIN mismatch dialog has an empty title, whereas
				// displayMessage gives the same id the PIN-format error title.
				strTitle = "";
				break;

			case ACTIVATION_ERROR_7_NOT_PROV_2:
				strMsg    = context.getResources().getString(R.string.ws_activation_error_1_not_prov_1);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ACTIVATION_ERROR_4_DUPLICATE_IMEI:
				strMsg    = context.getResources().getString(R.string.ws_activation_error_4_duplicate_imei);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strApp});
				break;

			case ACTIVATION_ERROR_9_MALFORMED_REQUEST:
				strMsg = context.getResources().getString(R.string.ws_error_contact_support);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{""});
				strTitle = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ACTIVATION_ERROR_UNKNOWN:
				// Do not break from here
			case ACTIVATION_ERROR_B_ISB_NO_RESP:
				strMsg = context.getResources().getString(R.string.ws_error_contact_support);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{""});
				strTitle = context.getResources().getString(R.string.ws_activation_error_title);
				break;

			case ACTIVATION_ERROR_C_DUPLICATE_SERVICE:
				strMsg = context.getResources().getString(R.string.ws_activation_error_phone_sub_exists);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				String mfe = ActivationManager.getInstance(context).getDupServiceErrorURL();
				replacementStr = new String[]{strApp,mfe};
				strMsg = StringUtils.populateResourceString(strMsg, replacementStr);
				break;

			case TABLET_ACTIVATION_ERROR_C_DUPLICATE_SERVICE:
				strMsg = context.getResources().getString(R.string.ws_tablet_activation_error_c_duplicate_service);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				String mfe1 = ActivationManager.getInstance(context).getDupServiceErrorURL();
				replacementStr1 = new String[]{strApp,mfe1};
				strMsg = StringUtils.populateResourceString(strMsg, replacementStr1);
				break;

			case  TABLET_ACTIVATION_ERROR_4_DUPLICATE_IMEI:
				strMsg    = context.getResources().getString(R.string.ws_tablet_activation_error_4_duplicate_imei);
				strTitle  = context.getResources().getString(R.string.ws_activation_error_title);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strApp});
				break;

			case ACTIVATION_CODE_INVALID:
				strTitle  = context.getResources().getString(R.string.ws_activation_code);
				strMsg    = context.getString(R.string.ws_activation_error_act_code_invalid);
				break;

			case INVALID_EMAIL:
				strMsg = context.getString(R.string.ws_enter_email_not_valid);
				strTitle = context.getString(R.string.ws_app_name);
				break;

			case INVALID_PASSWORD:
				strMsg = context.getString(R.string.ws_activation_password_error);
				strTitle = context.getString(R.string.ws_app_name);
				break;

			case PASSWORD_MISMATCH:
				strMsg = context.getString(R.string.ws_password_mismatch);
				strTitle = context.getString(R.string.ws_app_name);
				break;

			case INVALID_COUNTRY_CODE:
				strMsg = context.getString(R.string.ws_activation_error_invalid_country_code);
				break;
			case BUDDY_NUM_NO_CC_ERROR:
				strMsg   = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_msg);
				strTitle = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_title);
				break;
			case BUDDY_CONTACT_NUMBER_EMPTY:
				strMsg   = context.getResources().getString(R.string.ws_buddy_num_contact_empty);
				strTitle = context.getResources().getString(R.string.ws_buddy_num_no_cc_error_title);
				break;
			case ACTIVATION_ERROR_J_AUTHENTICATION_FAILED:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				strMsg   = context.getString(R.string.ws_activation_authentication_failed);
				break;

			case ACTIVATION_ERROR_K_ACCOUNT_LOCKED_OUT:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				strMsg   = context.getString(R.string.ws_activation_error_account_locked);
				break;

			case ACTIVATION_ERROR_L_DUPLICATE_IMEI:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				strMsg   = context.getString(R.string.ws_tablet_activation_error_4_duplicate_imei);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strApp});
				break;

			case TABLET_ACTIVATION_ERROR_GET_LICENSE_FAILED_AUTHENTICATION:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				strMsg   = context.getString(R.string.ws_activation_authentication_failed);
				break;
			case TABLET_ACTIVATION_ERROR_GET_LICENSE_INVALID_ASP:
				strTitle = context.getResources().getString(R.string.ws_app_name);
				strMsg   = context.getString(R.string.ws_activation_invalid_asp);
				break;
			case BUDDY_MAX_ERROR:
				strMsg    = context.getResources().getString(R.string.ws_buddy_max_error_msg);
				strTitle  = context.getResources().getString(R.string.ws_buddy_max_error_title);
				break;

			case BUDDY_MIN_ERROR:
				String strProductName = context.getResources().getString(R.string.ws_app_name);
				String srtBuddyMinMsg_ = context.getResources().getString(R.string.ws_buddy_min_error_msg);
				// The app name is the only replacement in the minimum-buddy template;
				// NOT_MOBILE_NUM below follows the same pattern with its own resources.
				strMsg  = StringUtils.populateResourceString(srtBuddyMinMsg_, new String[]{strProductName});
				strTitle = context.getResources().getString(R.string.ws_buddy_min_error_title);
				break;

			case NOT_MOBILE_NUM:
				String strNotMobileProductName = context.getResources().getString(R.string.ws_app_name);
				String strNotMobileMsg = context.getResources().getString(R.string.ws_buddy_num_not_mobile_msg);
				strMsg  = StringUtils.populateResourceString(strNotMobileMsg, new String[]{strNotMobileProductName});
				strTitle = context.getResources().getString(R.string.ws_buddy_num_not_mobile_title);
				break;

			case DISCLAIMER_MAA:
				strMsg  = context.getString(R.string.ws_activation_flex_text1);
				String strReplacements[] = { context.getString(R.string.ws_maa_name)};
				// The disclaimer text is filled with the ws_maa_name string rather than the app
				// name.
				strMsg  = StringUtils.populateResourceString(strMsg, strReplacements);
				strTitle = context.getString(R.string.ws_disclaimer);
				break;
		}

		// A new builder is used for each call, so each call returns a distinct, unshown dialog
		// that the caller must show and dismiss.
		return new AlertDialog.Builder(context)
				.setMessage(strMsg)
				.setTitle(strTitle)
				.setNeutralButton(R.string.ws_ok, Oklistener)
				.create();
	}

	/**
	 * Builds the license sentence used by the PAYMENT_CURRENT_LICENSE and PAYMENT_UPDATE_SUCCESS
	 * dialogs. It reads the license string, license type and subscription length from the
	 * ConfigManager singleton.
	 */
	public static String getPaymentString(Context context)
	{
		ConfigManager mConfigManager = ConfigManager.getInstance(context);
		String strApp = context.getString(R.string.ws_app_name);

		String strCurLicense = context.getString(R.string.ws_payment_current_license);
		// Replacement order is the app name first, then the license string from ConfigManager.
		String strReplacements[] = {strApp, mConfigManager.getLicenseString()};
		strCurLicense = StringUtils.populateResourceString(strCurLicense, strReplacements);

		int licenseType = mConfigManager.getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE);
		// License types 2 and 4 get no days-left text
		if(!((licenseType == 2)
				|| (licenseType == 4)) )
		{
			String daysLeft = context.getString(R.string.ws_payment_days_left);
			// The subscription-length text from ConfigManager is the only replacement in the
			// days-left template.
			String strRep[] = {mConfigManager.getSubscriptionLengthString(false)};
			daysLeft = StringUtils.populateResourceString(daysLeft, strRep);
			// The suffix is appended directly with no separator, so any spacing or punctuation
			// must be in the ws_payment_days_left resource itself.
			strCurLicense = strCurLicense + daysLeft;
		}

		return strCurLicense;
	}

	/**
	 * Shows a caller-built TextView as the whole dialog content, with no title or message and an
	 * OK button that only dismisses. The view must not already have a parent, since a view can be
	 * attached to only one parent.
	 */
	public static AlertDialog displayMessage(Context context, TextView textView)
	{
		AlertDialog retDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setView(textView);
		builder.setNeutralButton(R.string.ws_ok, null);
		retDialog = builder.create();
		retDialog.setOnKeyListener(DISABLE_SEARCH_KEY);
		// This show() is not wrapped in a try block, so a failure propagates to the caller instead
		// of producing a null return.
		retDialog.show();

		return retDialog;
	}

	/*****************************************************************************
	 * Method Name	: displayMessage
	 * Description	: Displays the dialog with given message and OK button. Calls
	 * 				  Oklistener on success and null dialog on failure.
	 * Parameters	: Context context,
	 * 				  String strTitle,
	 * 				  String strMsg,
	 * 				  DialogInterface.OnClickListener Oklistener
	 * Return type	: Returns the Dialog object, can be null.
	 ****************************************************************************/
	public static Dialog displayMessage(Context context, String strTitle, String strMsg,
			DialogInterface.OnClickListener Oklistener)
	{
		// Shows caller-supplied title and text directly, without a DialogID, so lastMsgID is left
		// unchanged; the search-key blocker and show() guard match the id-based overload.
		Dialog dialog = null;

		dialog = new AlertDialog.Builder(context)
				.setMessage(strMsg)
				.setTitle(strTitle)
				.setNeutralButton(R.string.ws_ok, Oklistener)
				.create();

		// disable search key in dialog
		dialog.setOnKeyListener(DISABLE_SEARCH_KEY);

		try
		{
			dialog.show();
		}catch(Exception e)
		{
			DebugUtils.ErrorLog(TAG, "exception raised ", e);
			dialog = null;
		}
		return dialog;
	}

	public static void displayToast(Context context, Constants.ToastID id)
	{
		// Shows the text once for the platform's long duration; an id that getToastMessage does
		// not handle yields an empty toast.
		String strMsg = getToastMessage(context, id);
		Toast toast = Toast.makeText(context,strMsg, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Shows the toast message for the given id for the given duration.
	 * @param context
	 * @param id
	 * @param duration
	 */
	public static void displayToast(Context context, Constants.ToastID id, final int duration)
	{
		// Resolves the id to text and delegates to the String overload, which re-shows the toast
		// until duration milliseconds have passed.
		String strMsg = getToastMessage(context, id);

		displayToast(context, strMsg, duration);
	}

	/**
	 * Shows a Android-long toast message for the given duration by showing
	 * the toast again until the duration has passed.
	 * @param context
	 * @param strMsg
	 * @param duration
	 */
	public static void displayToast(Context context, String strMsg, final int duration)
	{
		DebugUtils.DebugLog(TAG,"Showing a long toast, msg = "+strMsg);
		DebugUtils.DebugLog(TAG,"Showing a long toast, duration = "+duration);

		// The toast is final so the anonymous thread below can capture it. Every later show()
		// reuses this one instance rather than creating new toasts.
		final Toast toast = Toast.makeText(context, strMsg, Toast.LENGTH_LONG);

		// Emulate the android toast style Toast.LENGTH_LONG. But it should be
		// allowed to set the duration based on the given input
		toast.show();

		// Creating the timer of a specific length
		new Thread(){
			// The loop measures elapsed wall-clock time from its own start and re-shows the toast
			// every 1850 ms while less than duration ms has passed. For example, duration 5000
			// re-shows at roughly 0, 1850 and 3700 ms, then exits at about 5550 ms. A duration of
			// 0 or less skips the loop, leaving only the show() already made by the caller.
			public void run() {
				long now = System.currentTimeMillis();
				while(System.currentTimeMillis()-now<duration){
					toast.show();
					try {
						Thread.sleep(1850);
					} catch (InterruptedException e) {
						// An interrupt only prints the stack trace; the loop keeps running until
						// the duration has elapsed, so interrupting the thread does not stop it.
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	//Given an id, return the corresponding toast message
	public static String getToastMessage(Context context, Constants.ToastID id)
	{
		// Maps a ToastID to its text. Ids without a case, and the default branch, return an empty
		// string, which displayToast then shows as an empty toast.
		String strMsg = "";
		String strApp = context.getResources().getString(R.string.ws_app_name);

		PolicyManager policyManager = PolicyManager.getInstance(context);
		String strCurEmail;
		String strReplacements[] = null;

		switch(id)
		{
			case ACTIVATION_SUCCESS:
				strMsg     = context.getString(R.string.ws_activation_success);
				break;

			case PHONE_NUM_VERIFIED:
				strMsg = context.getString(R.string.ws_activation_msisdn_verification_success);
				break;

			case EMAIL_DUPLIDATE:
				// The duplicate-email toast uses the email stored in PolicyManager, unlike the
				// duplicate-email dialog, which uses the email entered in ActivationManager.
				strCurEmail = policyManager.getUserEmail();
				strMsg = context.getString(R.string.ws_email_duplicate_error);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{strCurEmail});
				break;

			case EMAIL_INVALID:
				strCurEmail = policyManager.getUserEmail();
				strMsg = context.getString(R.string.ws_email_invalid_error);
				// Replacement order for the invalid-email template is the app name, then the
				// stored email.
				strReplacements = new String[]{strApp, strCurEmail};
				strMsg = StringUtils.populateResourceString(strMsg, strReplacements);
				break;

			case ACENTER_INSTALL_UPA:
				strMsg = context.getString(R.string.ws_acenter_toast_install_upa);
				String wsString = context.getString(R.string.ws_app_name);
				String upaString_t = context.getString(R.string.ws_pref_upa_title);
				// Replacement order is the app name, then the UPA preference title.
				strReplacements = new String[]{wsString, upaString_t};
				strMsg = StringUtils.populateResourceString(strMsg, strReplacements);
				break;

			case ACENTER_DEVICE_ADMIN:
				strMsg = context.getString(R.string.ws_acenter_toast_device_admin);
				String wspApp = context.getString(R.string.ws_app_name);
				strReplacements = new String[]{wspApp};
				strMsg = StringUtils.populateResourceString(strMsg, strReplacements);
				break;

			case ACENTER_GPS:
				strMsg = context.getString(R.string.ws_acenter_toast_gps);
				break;

			case ACENTER_AUTO_BACKUP:
				strMsg = context.getString(R.string.ws_acenter_toast_auto_backup);
				String strTitle = context.getString(R.string.ws_pref_auto_backup_enabled_title);
				// The auto-backup preference title is the single replacement value here.
				strReplacements = new String[]{strTitle};
				strMsg = StringUtils.populateResourceString(strMsg, strReplacements);
				break;

			case ACENTER_NEW_UPDATE:
				strMsg = context.getString(R.string.ws_acenter_toast_new_update);
				break;

			case ACENTER_NO_LOCK:
				strMsg = context.getString(R.string.ws_acenter_toast_no_lock);
				break;

			case USER_BEING_TRACKED:
				strMsg = context.getString(R.string.ws_user_being_tracked_toast);
				String _strReplacements[] = new String[] {context.getString(R.string.ws_app_name)};
				strMsg = StringUtils.populateResourceString(strMsg, _strReplacements);
				break;

			default:
				break;
		}
		return strMsg;
	}

	/**
	 * Method Name		: displayNotification
	 * Description		: Display alert in the notification bar
	 * Parameters		: Context context, String strText, int nNotificationId
	 * Return type		: void
	 */

	public static void displayNotification(Context context, String strText, int nNotificationId)
	{
		// Chooses where tapping the notification leads, then delegates to the four-argument
		// overload.
		PendingIntent pendingIntent = null;

		// The ODT PendingIntent is requested only for notification id 14 while ODTUtils reports
		// ODT as enabled; every other id goes straight to the splash fallback.
		if (14 == nNotificationId && ODTUtils.isODTEnabled(context))
		{
			pendingIntent = ODTUtils.getODTPendingIntent(context);
		}

		// Used when no ODT intent was chosen or getODTPendingIntent returned null. Request code 0
		// and FLAG_UPDATE_CURRENT mean calls with an equal intent share one PendingIntent, whose
		// extras are replaced on each call.
		if(null == pendingIntent)
			pendingIntent = PendingIntent.getActivity(context, 0,
				 QuaveVexIntents.SHOW_SPLASH.getIntentObj().setClass(context, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		displayNotification(context, strText, nNotificationId, pendingIntent);
	}

	/**
	 * Method Name		: displayNotification
	 * Description		: Display alert in the notification bar
	 * Parameters		: Context context, String strText, int nNotificationId, PendingIntent pendingIntent
	 * Return type		: void
	 */
	public static void displayNotification(Context context, String strText, int nNotificationId, PendingIntent pendingIntent)
	{
		// Posts a notification with the app name as title and strText as both ticker and body;
		// tapping it fires pendingIntent.
		NotificationManager notManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The timestamp is taken when the notification is built, so repeated calls with the same
		// id move it to the current time.
		Notification showNotification = new Notification(R.drawable.ws_icon, strText,
				System.currentTimeMillis());
		showNotification.setLatestEventInfo(context, context.getString(R.string.ws_app_name),
				strText, pendingIntent);
		// Assigning rather than OR-ing sets vibration as the only default, so no default sound or
		// light is requested.
		showNotification.defaults = Notification.DEFAULT_VIBRATE;
		//cancel notification when selected
		showNotification.flags = Notification.FLAG_AUTO_CANCEL;

		// Posting with an id that is already showing replaces that notification instead of adding
		// a second one.
		notManager.notify(nNotificationId, showNotification);
	}

	/**
	 * Returns a drawable resource id for one of the BRANDING_ constants. Sony Ericsson builds, as
	 * decided by PhoneUtils for the vendor and release numbers, get their own images.
	 */
	public static int getBrandingElements(int vendorId,int releaseNo,int brandingElement)
	{
		if(PhoneUtils.isSonyEricssonBuild(vendorId,releaseNo) == true)
		{
			// A selector not matched here falls through to the generic switch below, which does
			// not match it either, so the result is 0.
			switch (brandingElement)
			{
				case BRANDING_SPLASH_BOT_LEFT:
					return R.drawable.ws_se_splash_bottom_left;
				case BRANDING_ENTERPIN_BOT_LEFT:
					return R.drawable.ws_se_enter_pin_bottom;
			}
		}

		switch(brandingElement)
		{
			case  BRANDING_SPLASH_BOT_LEFT:
				return R.drawable.ws_splash_bottom_left;
			case  BRANDING_ENTERPIN_BOT_LEFT:
				return R.drawable.ws_enter_pin_bottom;
		}
		// 0 is never a valid resource id, so callers can use it to mean that no branding image
		// applies.
		return 0;
	}
	/**
	 * Asks the activity to show a managed dialog; the Activity then creates it via onCreateDialog
	 * on first use.
	 */
	public static void displayShowDialog(Activity currentActivity, int dialogId)
	{
		try
		{
			// Any exception is logged and swallowed, so the caller gets no signal that the dialog
			// did not appear.
			currentActivity.showDialog(dialogId);
		} catch (Exception e)
		{
			DebugUtils.ErrorLog(TAG, "exception raised ", e);
		}
	}
}
