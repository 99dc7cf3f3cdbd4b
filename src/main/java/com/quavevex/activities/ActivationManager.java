/*
 * Runs device account activation as a singleton state machine. Each step fills one of five
 * reusable server commands, sends it through a new WSServerInterface and starts a TimeoutThread.
 * The thread's id (0 MActivate, 1 loopback or branding, 2 check account, 3 check code, 4 licenses)
 * tells timeoutThreadExit which step expired. Replies reach ServerResponded, which dispatches on
 * the type of the first command to a parser that cancels the timer and picks the next state.
 * setNewState handles most transitions: it records the previous and new state in PolicyManager and
 * notifies the StateListener, so getCurrentState can resume an interrupted flow. Phones verify a
 * number by SMS loopback before the account check; tablets use email or an activation code.
 */
package com.quavevex.activities;

import android.content.Context;
import android.widget.Toast;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.C2DMRegister;
import com.quavevex.R;
import com.quavevex.c2dm.C2DMManager;
import com.quavevex.commands.CheckAccountCommand;
import com.quavevex.commands.CheckActivationCodeCommand;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.CommandWrapper;
import com.quavevex.commands.GetLicensesCommand;
import com.quavevex.commands.MActivateCommand;
import com.quavevex.commands.ResetPINCommand;
import com.quavevex.commands.UserUpdateCommand;
import com.quavevex.commands.WSBaseCommand;
import com.quavevex.core.HeartBeatScheduler;
import com.quavevex.core.TimeoutThread;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.DynamicBrandingManager;
import com.quavevex.msslib.WSComponentManager;
import com.quavevex.network.SMSManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DeviceIdUtils;
import com.quavevex.utils.ODTUtils;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.SDK5Utils;
import com.quavevex.utils.StringUtils;

import java.util.ArrayList;

/**
 * This class manages the activation screens. It collects data entered by the
 * users, and send the data to server for activation.
 *
 */
public class ActivationManager implements
        ServerResponseListener, TimeoutThread.TimeoutThreadCallback {
	
    private static final String TAG = "ActivationManager";

    // WS server interface instance to send state info to the server.
    WSServerInterface sendMActivate;

    /**
     * Held as a field so timeoutThreadExit case 2 can cancel the request in flight;
     * checkAccountType replaces it on every call.
     */
    WSServerInterface sendCheckAccount;

    /**
     * Cancelled by timeout case 3 and replaced on each checkActivationCode call.
     */
    WSServerInterface sendCheckActivationCode;

    /**
     * Cancelled by timeout case 4 and replaced on each getLicenses call.
     */
    WSServerInterface sendGetLicenses;

    /**
     * resetWSPIN sends through this without a response listener or a timer, so no reply or timeout
     * for a PIN reset reaches this manager.
     */
    WSServerInterface sendResetPIN;

    // Internal state can start from MActivateCommand to CheckActivationCode,
    // all the way to Activated.
    int mActProg = 1;

    // Activation state.

    public static final int ACTIVATIONPROGRESS_UNKNOWN = 1;

    /**
     * These values go to PolicyManager through setNewState and come back through getCurrentState.
     * A renumbered constant would misread a state stored earlier. The numbers are not contiguous;
     * 22 follows 21 but belongs with state 4.
     */
    public static final int ACTIVATIONPROGRESS_ENTER_PHONE_NO = 2;

    /**
     * Set just before the verification SMS goes out. On resume getCurrentState maps it back to
     * ENTER_PHONE_NO, because the loopback timer does not survive.
     */
    public static final int ACTIVATIONPROGRESS_LOOP_BACK_CHECK = 3;

    /**
     * On resume getCurrentState sends the phone-number account check again instead of changing
     * screen.
     */
    public static final int ACTIVATIONPROGRESS_CHECKING_ACCOUNT = 4;
    
    /**
     * Reached after a successful check on a phone when mbCheckAccountForPhone was false. On resume
     * it sends the check again using the device's setup email address.
     */
    public static final int ACTIVATIONPROGRESS_CHECKING_ACCOUNT_WITH_EMAIL = 22;

    /**
     * Resuming from SENDING_ACTIVATION lands here; a successful check account or dynamic branding
     * reply also leads here.
     */
    public static final int ACTIVATIONPROGRESS_ENTER_MCAFEE_CREDENTIAL = 5;

    public static final int ACTIVATIONPROGRESS_ENTER_WS_CREDENTIAL = 6;

    /**
     * ParseMActivateResponse acts only in this state, and ServerResponded accepts a reply with no
     * commands only here. sendActivationToServer must therefore set it before sending.
     */
    public static final int ACTIVATIONPROGRESS_SENDING_ACTIVATION = 7;

    /**
     * getCurrentState returns this whenever PolicyManager reports the device activated, whatever
     * mActProg holds.
     */
    public static final int ACTIVATIONPROGRESS_ACTIVATED = 8;
    
    /**
     * On resume this and NETWORK_ERROR are remapped, using the last MActivate error and the state
     * saved before the error.
     */
    public static final int ACTIVATIONPROGRESS_ACTIVATION_ERROR = 9;

    /**
     * Start screen for ISP tablet builds, and the fallback when the activation code check times
     * out.
     */
    public static final int ACTIVATIONPROGRESS_ENTER_ACT_CODE = 10;
    
    /**
     * startGettingDynamicBranding skips setNewState when already here, so a retry does not notify
     * the listener twice.
     */
    public static final int ACTIVATIONPROGRESS_GETTING_BRANDING = 11;
    
    /**
     * Sent straight to the listener by dynamicBrandingResponded, so it is never stored as mActProg
     * or in PolicyManager.
     */
    public static final int ACTIVATIONPROGRESS_GETTING_BRANDING_ERROR = 12; 
    
    public static final int ACTIVATIONPROGRESS_NETWORK_ERROR = 15; 
    
    /**
     * On resume getCurrentState calls checkActivationCode again.
     */
    public static final int ACTIVATIONPROGRESS_CHECKING_ACTIVATION_CODE = 16; 
    
    /**
     * Start screen for tablets on non-ISP builds.
     */
    public static final int ACTIVATIONPROGRESS_ENTER_EMAIL = 17;
    
    /**
     * Set both by a successful licenses reply and by the licenses timeout (id 4). On resume
     * getLicenses runs again.
     */
    public static final int ACTIVATIONPROGRESS_GET_LICENSES = 18;
    
    /**
     * Set when the check account reply parses without a network error but isCommandSuccess is
     * false.
     */
    public static final int ACTIVATIONPROGRESS_CHECK_ACCOUNT_ERROR = 19;
    
    public static final int ACTIVATIONPROGRESS_CHECK_ACTIVATION_CODE_ERROR = 20;
    
    public static final int ACTIVATIONPROGRESS_GET_LICENSES_ERROR = 21;

    // Timeout thread to handle server timeouts.
    TimeoutThread mTimeoutThread;

    // Needed command to do the activation process.
    MActivateCommand mMActivateCommand;

    /**
     * The command objects are built once in the constructor and reused. Callers add keys through
     * the addKeyValueTo methods before the matching send.
     */
    ResetPINCommand resetPINCommand = null;

    GetLicensesCommand getLicensesCommand = null;

    CheckActivationCodeCommand checkActivationCodeCommand = null;

    CheckAccountCommand checkAccountCommand = null;

    /**
     * Licenses from the last GetLicenses reply, or filled lazily by retrieveLicenses.
     */
    ArrayList<License> mLicenses = null;

    /**
     * Besides state updates, this object is cast to TimeoutThread.TickCallback when most timers
     * start. A non-null listener must implement that interface too, or the cast throws.
     */
    StateListener mListener = null;
    
    String mActivationCode = null;

    // Reference to config manager.
    ConfigManager mConfigManager;

    /**
     * Built with this manager as its callback owner; startGettingDynamicBranding supplies its
     * identity and runs it.
     */
    DynamicBrandingManager mDynamicBrandingManager;

    PolicyManager mPolManager;

    // Valid context of the activity.
    Context mContext;

    /**
     * Cleared only by setInstanceToNull; the next getInstance then builds fresh commands with
     * mActProg back at 1 (UNKNOWN).
     */
    private static ActivationManager mInstance = null;

    /**
     * Set by dcOldAccount and never cleared here. While true, every MActivate carries dc=1.
     */
    private boolean mDCOldAccount = false;

    // Instance of activation manager.
    public static synchronized ActivationManager getInstance(Context ctx) {
        // Lazy creation under the class lock. The ctx passed on later calls is ignored because the
        // instance already holds its own context.
        if (mInstance == null) {
            mInstance = new ActivationManager(ctx);
        }
        return mInstance;
    }

    /**
     * A later getInstance starts over with new command objects. State saved in PolicyManager
     * stays, so getCurrentState can still resume from it.
     */
    public static void setInstanceToNull() {
        mInstance = null;
    }

    // Private constructor
    private ActivationManager(Context ctx) {

        // The application context lets the long-lived singleton avoid keeping an activity alive.
        mContext = ctx.getApplicationContext();

        mConfigManager = ConfigManager.getInstance(mContext);

        mPolManager = PolicyManager.getInstance(mContext);

        mDynamicBrandingManager = new DynamicBrandingManager(this, mContext);

        // Compose the loop back message to send to the user.
        mLoopbackText = ctx.getString(R.string.ws_activation_ph_verification_no_l10n);
        // Puts the app name into the resource template. The result is reused by every
        // startLoopBack and resendLoopBackMessage.
        mLoopbackText = StringUtils.populateResourceString(mLoopbackText,
                new String[]{ctx.getString(R.string.ws_app_name)});

        // Init the MActivateCommand
        mMActivateCommand = (MActivateCommand)CommandFactory.createWSCommand(mContext, 
                (mPolManager.isTablet()) ? Commands.MTACTIVATE : Commands.MACTIVATE);

        // The check account, check code, licenses and reset PIN commands are created here once and
        // reused for every send.
        checkAccountCommand = (CheckAccountCommand)CommandFactory
                .createWSCommand(mContext, Commands.CHECKACCOUNT);

        checkActivationCodeCommand = (CheckActivationCodeCommand)CommandFactory.
                createWSCommand(mContext, Commands.CHECKCODE);

        getLicensesCommand = (GetLicensesCommand)CommandFactory.
                createWSCommand(mContext, Commands.GETLICENSES);

        resetPINCommand = (ResetPINCommand)CommandFactory.
                createWSCommand(mContext, Commands.RESETPASSWORD);
    }

    /**
     * Replaces the command object, so every key added so far is dropped. true selects TACTIVATE;
     * false repeats the constructor's tablet-or-phone choice.
     */
    void resetMActivate(boolean bSetupTActivateCommand) {
        if(bSetupTActivateCommand) {
            mMActivateCommand = (MActivateCommand)CommandFactory
            .createWSCommand(mContext, Commands.TACTIVATE);
        } else {
            mMActivateCommand = (MActivateCommand)CommandFactory
            .createWSCommand(mContext, mPolManager.isTablet() ? 
                    Commands.MTACTIVATE : Commands.MACTIVATE);
        }
    }
    
    /**
     * Called before each MActivate send and on error recovery, so acknowledgement data from an
     * earlier reply is not sent again.
     */
    void resetMActivateAckKeys() {
        mMActivateCommand.removeAckKeys();
    }
    
    /**
     * Keys set here stay on mMActivateCommand until resetMActivate replaces it or removeKey drops
     * them.
     */
    void addKeyValueToMActivat(String key, String value) {
        mMActivateCommand.addKeyValue(key, value);
    }
    
    void addKeyValueToCheckCode(String key, String value) {
        checkActivationCodeCommand.addKeyValue(key, value);
    }
    
    void addKeyValueToGetLicenses(String key, String value) {
        getLicensesCommand.addKeyValue(key, value);
    }
    
    void addKeyValueToResetPassword(String key, String value) {
        resetPINCommand.addKeyValue(key, value);
    }

    /**
     * This method add a callback listener.
     * 
     * @param listener The listener instance that will be called.
     * @param tickListener The tick callback handed to a running timeout thread.
     */
    public void setActivationListener(StateListener listener, TimeoutThread.TickCallback tickListener) {
        // The tick callback reaches only a timer already running. Timers started later get
        // mListener cast to TickCallback instead, so the listener should implement both.
        mListener = listener;
        if(mTimeoutThread != null) {
            mTimeoutThread.setTickCallBack(tickListener);
        }
        
    }

    // ///////////////////////
    // Account activation related methods
    // ///////////////////////

    public int getCurrentState() {
        // Picks the screen to show. If PolicyManager says activated, that wins. Otherwise the
        // stored state is loaded only while mActProg is still UNKNOWN (fresh instance or after
        // reset), so later calls return the cached value. In-flight states are mapped to a screen
        // or re-sent. For example, stored 9 with previous 7 and error INCORRECT_PIN on a non-ISP
        // build calls setNewState(6), which notifies the listener and stores 6. It then resets
        // mActProg and returns UNKNOWN, so the next call reloads 6.
        int nPrevProg;
        if (mPolManager.isActivated()) {
            mActProg = ACTIVATIONPROGRESS_ACTIVATED;
        }
        else if (mActProg == ACTIVATIONPROGRESS_UNKNOWN) {
            // PolicyManager holds the last value given to setNewState, which may be UNKNOWN if
            // nothing was stored.
            mActProg = mPolManager.getActivationState();
            if (mActProg == ACTIVATIONPROGRESS_UNKNOWN) {
                // With no stored state: an ISP tablet asks for an activation code, any other
                // tablet for an email, and a phone for a number.
                if (mPolManager.isTablet()) {
                    if (mConfigManager.isISPBuild()) {
                        mActProg = ACTIVATIONPROGRESS_ENTER_ACT_CODE;
                    } else {
                        // go to Enter Email state
                        mActProg = ACTIVATIONPROGRESS_ENTER_EMAIL;
                    }
                } else {
                    mActProg = ACTIVATIONPROGRESS_ENTER_PHONE_NO;
                }
            } else {
                // Waiting states cannot resume: loopback and sending have no live timer or reply,
                // so they fall back to a page. Server-check states send their request again and
                // keep mActProg unchanged.
                if (mActProg == ACTIVATIONPROGRESS_LOOP_BACK_CHECK) {
                    mActProg = ACTIVATIONPROGRESS_ENTER_PHONE_NO;
                } else if (mActProg == ACTIVATIONPROGRESS_SENDING_ACTIVATION) {
                    mActProg = ACTIVATIONPROGRESS_ENTER_MCAFEE_CREDENTIAL;
                } else if (mActProg == ACTIVATIONPROGRESS_CHECKING_ACCOUNT) {
                    checkAccountType(true, "");
                } else if (mActProg == ACTIVATIONPROGRESS_CHECKING_ACCOUNT_WITH_EMAIL) {
                    checkAccountType(false, SDK5Utils.getSetupEmailAddress(mContext));
                } else if (mActProg == ACTIVATIONPROGRESS_CHECKING_ACTIVATION_CODE) {
                    checkActivationCode();
                } else if (mActProg == ACTIVATIONPROGRESS_GET_LICENSES) {
                    getLicenses();
                }

                // This is the state stored just before the error, because setNewState saves the
                // old mActProg before switching.
                nPrevProg = mPolManager.getPreviousActivationState();
                switch (mActProg) {
                    case ACTIVATIONPROGRESS_ACTIVATION_ERROR:
                    case ACTIVATIONPROGRESS_NETWORK_ERROR:
                        Constants.DialogID error = getActivationError();
                        // On ISP builds, provisioning errors 1, 7 and D restart at the first page:
                        // an activation code on a tablet, a phone number otherwise.
                        if (mConfigManager.isISPBuild()
                                && (error == Constants.DialogID.ACTIVATION_ERROR_1_NOT_PROV_1
                                        || error == Constants.DialogID.ACTIVATION_ERROR_7_NOT_PROV_2
                                        || error == Constants.DialogID.ACTIVATION_ERROR_D_ANOTHER_DEVICE_EXISTS)) {
                            // if network error or activation error - Provision
                            // 1/2/D, then goto page 1
                            mActProg = mPolManager.isTablet() ? ACTIVATIONPROGRESS_ENTER_ACT_CODE
                                    : ACTIVATIONPROGRESS_ENTER_PHONE_NO;
                        } else {
                            // If the error came from the MActivate send, the screen depends on the
                            // error: 5 for a duplicate email, 6 for a wrong PIN, otherwise the
                            // account check runs again.
                            if (nPrevProg == ACTIVATIONPROGRESS_SENDING_ACTIVATION) {
                                // if network error or activation error, then
                                // stay in page 3 or 4
                                resetMActivateAckKeys();
                                if(error == Constants.DialogID.ACTIVATION_ERROR_A_DUPLICATE_EMAIL) {
                                    setNewState(ACTIVATIONPROGRESS_ENTER_MCAFEE_CREDENTIAL);
                                    // remain in page 5
                                } else if(error == Constants.DialogID.ACTIVATION_ERROR_3_INCORRECT_PIN) {
                                    setNewState(ACTIVATIONPROGRESS_ENTER_WS_CREDENTIAL);
                                   // remain in page 6
            			} else {
                                    setNewState(ACTIVATIONPROGRESS_CHECKING_ACCOUNT);
                                }
                                // After setNewState has stored the new page, mActProg goes back to
                                // UNKNOWN so the next call reloads that page from PolicyManager.
                                mActProg = ACTIVATIONPROGRESS_UNKNOWN;
                            } else {
                                // Errors outside the activation send return to the screen that was
                                // showing before the error.
                                mActProg = nPrevProg;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return mActProg;
    }

    // check if we're loading from preload, once set, will send a special flag to Core.
    boolean mIsPreload = false;

    /**
     * Once set, every later MActivate built here carries bld=pl; nothing here clears it.
     */
    public void setPreload() {
        mIsPreload = true;
    }

    /**
     * Order matters. State 7 is set first so ServerResponded and ParseMActivateResponse accept the
     * reply. Ack keys are cleared before setupMActivateCommand adds fresh values, and the timer
     * starts after the send is queued.
     */
    public void sendActivationToServer() {
        // Change state
        setNewState(ACTIVATIONPROGRESS_SENDING_ACTIVATION);

        // Send the command to the server
        sendMActivate = new WSServerInterface(mContext, false);

        resetMActivateAckKeys();

        // Setup mMActivateCommand
        setupMActivateCommand();
        sendMActivate.addCommand(mMActivateCommand);
        // maskInformation keeps PIN material out of the log.
        DebugUtils.DebugLog(TAG, "mMActivateCommand = " + PINUtils.maskInformation(mMActivateCommand.toString()));

        // On phones with stored buddy info, a UU command rides in the same request.
        // ServerResponded dispatches on cmd[0], which here is the MActivate command.
        if (!mPolManager.isTablet() && (mPolManager.getBuddyInfoForUU() != null)
                && !mPolManager.getBuddyInfoForUU().equals("")) {
            // We need to send the buddy info here, so server knows how
            // to send the first SMS
            WSBaseCommand uuCmd = CommandFactory
                    .createWSCommand(mContext, Commands.UU);
            uuCmd.addKeyValue(UserUpdateCommand.Keys.b.toString(), mPolManager
                    .getBuddyInfoForUU());
            sendMActivate.addCommand(uuCmd);
        }

        sendMActivate.setServerResponseListener(this);
        sendMActivate.sendCommandsToServer(false, false, false);

        // Start the MActivate timeout timer (id 0).
        mTimeoutThread = new TimeoutThread(mConfigManager.getIntegerConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 1000, 0, this,
                (TimeoutThread.TickCallback) mListener);
        // The timeout is SERVER_TIMEOUT_SECS times 1000, so 30 becomes 30000. When it fires, id 0
        // cancels the send and moves to state 6.
        mTimeoutThread.start();
    }

    /**
     * Safe to call before any timer exists; cancelling an old timer stops its timeoutThreadExit
     * from firing.
     */
    public void cancelTimeOutThread(){
        if(mTimeoutThread != null) {
            mTimeoutThread.cancelThread();
        }
    }

    /**
     * Each call writes a newly generated master PIN under key mp. Unlike the other keys, its name
     * (and s's) is lower-cased before use.
     */
    public void setupMActivateCommand() {
        mMActivateCommand.addKeyValue(MActivateCommand.Keys.mp.toString().toLowerCase(), PINUtils
                .generateMasterPIN());

        if (!mPolManager.isTablet()) {
            mMActivateCommand.addKeyValue(MActivateCommand.Keys.s.toString().toLowerCase(), PhoneUtils
                    .getCurrentIMSI(mContext));
        }

        if (mIsPreload) {
            mMActivateCommand.addKeyValue(MActivateCommand.Keys.bld.toString(), "pl");
        }

        if (mDCOldAccount) {
            // Create a new account even if we have an existing Old account
            mMActivateCommand.addKeyValue(MActivateCommand.Keys.dc.toString(), "1");
        }
        // When TACTIVATE goes over SMS, the phone number, mc and tablet keys are left out and rid
        // and vid are removed. handleActivation then sends the identity data by separate UU
        // commands.
        if (!mConfigManager.getBooleanConfig(ConfigManager.Configuration.SEND_TACTIVATE_OVER_SMS)) {
            if (!mPolManager.isTablet()) {
                mMActivateCommand.addKeyValue(MActivateCommand.Keys.pn.toString(),
                        mPolManager.getActivationPhoneNumber());
            }
            mMActivateCommand.addKeyValue(MActivateCommand.Keys.mc.toString(), PhoneUtils.getPhoneIdentifier());
            if (mPolManager.isTablet()) {
                mMActivateCommand.addKeyValue(MActivateCommand.Keys.tel.toString(),
                        (PhoneUtils.hasTelephonyHardware(mContext) ? "1" : "0"));
                // ISP tablets include the activation code stored by setActivationCode.
                if (mConfigManager.isISPBuild()) {
                    mMActivateCommand.addKeyValue(MActivateCommand.Keys.ac.toString(), mPolManager
                            .getActivationCode());
                }
            }
        } else {
            mMActivateCommand.removeKey(MActivateCommand.Keys.rid.toString());
            mMActivateCommand.removeKey(MActivateCommand.Keys.vid.toString());
        }
    }

    /**
     * Reflects the last reply parsed into mMActivateCommand; a fresh command object has no reply
     * to report.
     */
    public Constants.DialogID getActivationError() {
        return mMActivateCommand.getDialogToShowOnFailure();
    }

    public String getActivationErrorCode() {
        return mMActivateCommand.getActivationErrorCode();
    }
    
    public Constants.DialogID getCheckAccountError() {
    	return checkAccountCommand.getDialogToShowOnFailure();
    }
    
    public Constants.DialogID getCheckActivationCodeError() {
    	return checkActivationCodeCommand.getDialogToShowOnFailure();
    }
    
    public Constants.DialogID getGetLicensesError() {
    	return getLicensesCommand.getDialogToShowOnFailure();
    }

    // ///////////////////////
    // Server response parser related methods
    // ///////////////////////

    /**
     * Handle if server has responded a command.
     */
    @Override
    public void ServerResponded(BaseCommand cmd[], String strReply, NetworkError error) {
        // When cmd is null or empty, the array reference itself is logged instead of a masked
        // command.
        DebugUtils.DebugLog(TAG, "CMD = " + (cmd == null || cmd.length < 1 ? cmd : PINUtils.maskInformation(cmd[0].toString())));
        DebugUtils.DebugLog(TAG, "state = " + mActProg);
        DebugUtils.DebugLog(TAG, "Server reply = " + strReply);

        // Check if we have invalid commands.

        if (mActProg != ACTIVATIONPROGRESS_SENDING_ACTIVATION && (cmd == null || cmd.length < 1)) {
            DebugUtils.DebugLog(TAG, "ServerResponded cmd = " + cmd);
            // All failures here are reported as a network error.
            if (error == NetworkError.NO_ERROR) {
                DebugUtils.DebugLog(TAG, "ServerResponded: NO_ERROR.");
                mTimeoutThread.cancelThread();
                this.setNewState(ACTIVATIONPROGRESS_NETWORK_ERROR);
            } else {
                mTimeoutThread.cancelThread();
                this.setNewState(ACTIVATIONPROGRESS_NETWORK_ERROR);
            }
        } else if((cmd  == null) || cmd.length < 1 || (cmd[0] instanceof MActivateCommand)) {
            if(cmd == null || cmd.length < 1) {
                ParseMActivateResponse(null, strReply, error);
            } else {
                ParseMActivateResponse((MActivateCommand)cmd[0], strReply, error);
            }
        } else if(cmd[0] instanceof CheckAccountCommand) {
            parseCheckAccountCommand((CheckAccountCommand)cmd[0], strReply, error);
        } else if(cmd[0] instanceof CheckActivationCodeCommand) {
        	parseCheckActivationCodeCommand((CheckActivationCodeCommand)cmd[0], strReply, error);
        } else if(cmd[0] instanceof GetLicensesCommand) {
        	parseGetLicensesCommand((GetLicensesCommand)cmd[0], strReply, error);
        }
    }
    
    /**
     * Copies the reply's keys into the stored command and saves credentials before checking
     * success. On a phone, a number check moves to 5 and an email check to 22; tablets always move
     * to 5.
     */
    public void parseCheckAccountCommand(CheckAccountCommand cmd, String strReply, NetworkError error) {
    	mTimeoutThread.cancelThread();
        if (error == NetworkError.NO_ERROR) {
            DebugUtils.DebugLog(TAG, "Parsing CheckAccountCommand cmd = " + cmd);
            checkAccountCommand.populateKeysFromCommand(cmd);
            checkAccountCommand.saveAccountCredentials();
            if (checkAccountCommand.isCommandSuccess()) {
                if (!mPolManager.isTablet()) {
            		if (mbCheckAccountForPhone) {
            			this.setNewState(ACTIVATIONPROGRESS_ENTER_MCAFEE_CREDENTIAL);
            		} else {
        				this.setNewState(ACTIVATIONPROGRESS_CHECKING_ACCOUNT_WITH_EMAIL);
            		}
            	} else {
            		this.setNewState(ACTIVATIONPROGRESS_ENTER_MCAFEE_CREDENTIAL);
            	}
            } else {
            	this.setNewState(ACTIVATIONPROGRESS_CHECK_ACCOUNT_ERROR);
            }
        } else {
        	// failed acknowledge: network error
            this.setNewState(ACTIVATIONPROGRESS_NETWORK_ERROR);
        }
    }
    
    /**
     * Any reply without a network error moves to 6; the reply's content is not checked for
     * success.
     */
    public void parseCheckActivationCodeCommand(CheckActivationCodeCommand cmd, String strReply, NetworkError error) {
    	mTimeoutThread.cancelThread();
        if (error == NetworkError.NO_ERROR) {
	        DebugUtils.DebugLog(TAG, "CheckActivationCodeCommand cmd = " + cmd);
	        checkActivationCodeCommand.populateKeysFromCommand(cmd);
	        checkActivationCodeCommand.saveAccountCredentials();
	        // no return value - set as a success always
	        this.setNewState(ACTIVATIONPROGRESS_ENTER_WS_CREDENTIAL);
        } else {
        	// failed acknowledge: network error
        	this.setNewState(ACTIVATIONPROGRESS_NETWORK_ERROR);
        }
    }
    
    /**
     * Caches the licenses from this reply, replacing any earlier list, before moving to 18.
     */
    public void parseGetLicensesCommand(GetLicensesCommand cmd, String strReply, NetworkError error) {
    	mTimeoutThread.cancelThread();
        if (error == NetworkError.NO_ERROR) {
        	DebugUtils.DebugLog(TAG, "GetLicensesCommand cmd = " + PINUtils.maskInformation(cmd.toString()));
	        getLicensesCommand.populateKeysFromCommand(cmd);
	        mLicenses = getLicensesCommand.retrieveLicenses();
	        // no return value - set as a success always
	        this.setNewState(ACTIVATIONPROGRESS_GET_LICENSES);
        } else {
        	// failed acknowledge: network error
        	this.setNewState(ACTIVATIONPROGRESS_NETWORK_ERROR);
        }
    }
    
    /**
     * Returns the cached list if present; otherwise asks the stored command, which may not have a
     * reply yet.
     */
    public ArrayList<License> retrieveLicenses() {
    	if (mLicenses == null) {
    		mLicenses = getLicensesCommand.retrieveLicenses();
    	}
    	return mLicenses;
    }
    
    /**
     * Reads the command's field directly, so it reflects only the last reply copied in by
     * parseGetLicensesCommand.
     */
    public ArrayList<String> retrieveLicenseNames() {
    	return getLicensesCommand.licenseNames;
    }
    
    public boolean doesDeviceAlreadyExist() {
    	return getLicensesCommand.doesDeviceAlreadyExist();
    }
    
    public String getReactivationIPID() {
    	return getLicensesCommand.getReactivationIPID();
    }

    /**
     * The cmd argument is not read; strReply is parsed into the stored mMActivateCommand. Outside
     * state 7 the call only cancels the timer. On success the subscription starts (if payment is
     * enabled), then executeCommand and handleActivation run before state 8 is announced, so the
     * listener sees activated only after services have started.
     */
    public void ParseMActivateResponse(MActivateCommand cmd, String strReply, NetworkError error) {

        // Timeout thread no longer required.
        mTimeoutThread.cancelThread();
        DebugUtils.DebugLog(TAG, "Parsing MActivate command");

        if (mActProg == ACTIVATIONPROGRESS_SENDING_ACTIVATION) {
            // Check the reply and check if activation was ok, and set state
            // accordingly.
            if (error == NetworkError.NO_ERROR) {
                // parse the response
                mMActivateCommand.parseServerResponse(strReply);

                DebugUtils.DebugLog(TAG, PINUtils.maskInformation(mMActivateCommand.toString()));

                if (mMActivateCommand.isActivationSuccess()) {
                    if(mConfigManager.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)){
                        // if the payment is not enabled, then no subsctiptions
                        mPolManager.startSubscription(mPolManager.getCurrentTimeFromServer());
                    }
                    // Process the command
                    mMActivateCommand.executeCommand();

                    // Some cleanup after activation, starting of services.
                    handleActivation();

                    // Handle activation success with the listener.
                    this.setNewState(ACTIVATIONPROGRESS_ACTIVATED);

                } else {
                    // activation not successful
                    this.setNewState(ACTIVATIONPROGRESS_ACTIVATION_ERROR);
                }
            } else {
                // Activation unsuccessful!
                this.setNewState(ACTIVATIONPROGRESS_NETWORK_ERROR);
            }
        }
    }

    // Post-activation housekeeping: SIM bookkeeping, buddy/server updates and services.
    void handleActivation() {
        // An IMSI longer than two characters counts as a SIM present. It is recorded as both safe
        // and current SIM.
        String strIMSI = PhoneUtils.getCurrentIMSI(mContext);
        if (strIMSI != null && strIMSI.length() > 2) {
            mPolManager.addSafeSIM(PhoneUtils.getCurrentIMSI(mContext));
            mPolManager.setCurrentSIM(PhoneUtils.getCurrentIMSI(mContext));
            mPolManager.simPresent(true);
        } else {
            mPolManager.simPresent(false);
        }

        if (MSSComponentConfig.EWS.isEnabled(mContext)) {
            PhoneUtils.sendNotificationToNewBuddies(mContext);
        }

        // With TACTIVATE over SMS, MActivate carried no identity keys, so the buddy (phones only)
        // and mobile code updates are sent now.
        if (mConfigManager.getBooleanConfig(ConfigManager.Configuration.SEND_TACTIVATE_OVER_SMS)) {
            if (!mPolManager.isTablet()) {
                CommandWrapper.sendBuddyUUtoServer(mContext);
            }
            CommandWrapper.sendMobileCodeUUtoServer(mContext);
        }

        // Tablets with a SIM also send an auth SIM command, and the activation email is stored as
        // a buddy entry.
        if (mPolManager.isTablet()) {
            if (strIMSI != null && strIMSI.length() > 2) {
                CommandWrapper.sendAuthSIM(mContext, false, false, false, null);
            }
            String strEmail = mMActivateCommand.getValue(MActivateCommand.Keys.ae.toString());
            mPolManager.addBuddyNumber(strEmail, strEmail, true);
        }

        if (ODTUtils.isODTEnabled(mContext)) {
            ODTUtils.updateODTPaymentMethod(mContext);
        }

        startServicesAfterActivation();
    }


    /**
     * Returns the email under key ae, whether it was set by a caller or filled from a reply.
     */
    public String getEnteredEmail() {
        return mMActivateCommand.getValue(MActivateCommand.Keys.ae.toString());
    }


    // ///////////////////////////////////
    // Loop back verification related methods
    // ///////////////////////////////////
    String mLoopbackText = null;

    /**
     * Set by checkAccountType. It chooses both the success state in parseCheckAccountCommand and
     * the fallback page when timer 2 expires.
     */
    private boolean mbCheckAccountForPhone = true;

    /**
     * The pn value is what startLoopBack stored, or what setupMActivateCommand wrote from
     * PolicyManager.
     */
    public String getCurrentNumber() {
        return mMActivateCommand.getValue(MActivateCommand.Keys.pn.toString());
    }

    /**
     * The number goes into the command first, then state 3 is announced before the SMS is sent, as
     * the comment inside requires. The timer (id 1, LOOP_BACK_TIMEOUT_SECS) then sends the user
     * back to the phone number page if loopBackSMSReceived does not arrive.
     */
    public void startLoopBack(String strNumber) {
        // Save unverified phone number as part of mActivateCommand
        mMActivateCommand.addKeyValue(MActivateCommand.Keys.pn.toString(), strNumber);

        // The state should be sent to listener as soon as possible,
        // before the SMS is sent.
        setNewState(ACTIVATIONPROGRESS_LOOP_BACK_CHECK);

        // Send activation SMS message.
        SMSManager.sendSMS(mLoopbackText, strNumber, mContext, false);

        // Start loop back timeout thread (id 1); on timeout we go back to
        // the phone number page.
        mTimeoutThread = null;

        mTimeoutThread = new TimeoutThread(mConfigManager.getIntegerConfig(ConfigManager.Configuration.LOOP_BACK_TIMEOUT_SECS) * 1000,
                1, this, (TimeoutThread.TickCallback) mListener);
        mTimeoutThread.start();
    }

    /**
     * Uses timer id 1 with no tick callback, so a branding timeout leads to the phone number page
     * like a loopback timeout. The identity is the tablet's activation code or the phone number
     * without its first character, so "+4412345" becomes "4412345".
     */
    public void startGettingDynamicBranding() {
        // The state should be sent to listener as soon as possible.
        if(mActProg != ACTIVATIONPROGRESS_GETTING_BRANDING) {
        	setNewState(ACTIVATIONPROGRESS_GETTING_BRANDING);
        }

        // Start timeout thread (id 1).
        cancelTimeOutThread();
        mTimeoutThread = new TimeoutThread(mConfigManager.getIntegerConfig(ConfigManager.Configuration.LOOP_BACK_TIMEOUT_SECS) * 1000,
                1, this, null);
        mTimeoutThread.start();
        DebugUtils.DebugLog(TAG, "mDynamicBrandingManager = " + mDynamicBrandingManager);
        mDynamicBrandingManager.setUserCodeIdentity(mPolManager.isTablet() ?
                mPolManager.getActivationCode() : getCurrentNumber().substring(1));
        mDynamicBrandingManager.execute();
    }

    /**
     * Errors go straight to the listener without setNewState, so mActProg and the stored state
     * stay at 11 (GETTING_BRANDING). A parsed success moves to 5.
     */
    public void dynamicBrandingResponded(String reply, NetworkError networkError) {
        mTimeoutThread.cancelThread();
        if (networkError != NetworkError.NO_ERROR) {
            // Go to network error screen
            mListener.newState(ACTIVATIONPROGRESS_NETWORK_ERROR);
        } else {
            boolean isDBCheckingSuccessful = mDynamicBrandingManager.parseServerReply(reply);
            if (isDBCheckingSuccessful == false) {
                // Go to "Get branding error" screen
                mListener.newState(ACTIVATIONPROGRESS_GETTING_BRANDING_ERROR);
            } else {
                this.setNewState(ACTIVATIONPROGRESS_ENTER_MCAFEE_CREDENTIAL);
            }
        }
    }

    /**
     * Sends the same composed text again without starting or resetting the loopback timer.
     */
    public void resendLoopBackMessage(String strNumber) {
        SMSManager.sendSMS(mLoopbackText, strNumber, mContext, false);
    }

    public String getLoopbackMessage() {
        return mLoopbackText;
    }

    /**
     * The old state is saved as previous before the switch, which getCurrentState uses to recover
     * from errors. Listener exceptions are swallowed so the new state is still stored in
     * PolicyManager after the notification.
     */
    public void setNewState(int nState) {
    	//save previous state for login page to know when to return to activation controller
    	mPolManager.setPreviousActivationState(mActProg);
        mActProg = nState;
        try {
            if (mListener != null) {
                mListener.newState(mActProg);
            }
        } catch (Exception e) {
        }

        mPolManager.setActivationState(nState);
    }

    public int getState() {
        return mActProg;
    }

    /**
     * The number stored is the one saved in the command by startLoopBack. The SIM and MCC are
     * recorded as well, and the timer is cancelled before state 4 is announced. Then the phone
     * account check starts.
     */
    public void loopBackSMSReceived(String strActivationNumber) {
        DebugUtils.DebugLog(TAG, "Current state - " + mActProg);

        DebugUtils.DebugLog(TAG, "Number verified!");

        // Save the number to policy manager
        mPolManager.setActivationNumber(mMActivateCommand
                .getValue(MActivateCommand.Keys.pn.toString()));

        // Also, save the SIM-Card information at this point.
        mPolManager.setCurrentSIM(PhoneUtils.getCurrentIMSI(mContext));

        mPolManager.setMCC(PhoneUtils.getMCC(mContext));
        // Stop the timeout thread.
        mTimeoutThread.cancelThread();
        // Move to checking account state
        this.setNewState(ACTIVATIONPROGRESS_CHECKING_ACCOUNT);
        
        if (null != mListener) {
            mListener.showToast(mContext.getString(R.string.ws_activation_msisdn_verification_success), Toast.LENGTH_LONG);
        }
        
        checkAccountType(true, "");
    }
    
    /**
     * On phones every key is cleared and refilled with dt=1 plus the number or the email. On
     * tablets only ack keys are cleared, so earlier keys stay, and dt=2 goes with the email,
     * device id and tablet SKU pair. Both sequence numbers are reset to 0 before the new interface
     * is built, and timer 2 is started.
     */
    public void checkAccountType(boolean bForPhone, String strEmail) {
    	boolean isTablet = mPolManager.isTablet();
    	
    	mbCheckAccountForPhone = bForPhone;
    	
    	if (!isTablet) {
    		checkAccountCommand.removeAllKeys();
    	} else {
    		checkAccountCommand.removeAckKeys();
    	}
    	
    	if(!isTablet) {
    		checkAccountCommand.addKeyValue(CheckAccountCommand.Keys.dt.toString(), "1");
    		
            String strNumber = mPolManager.getActivationPhoneNumber();
    		if (bForPhone) {
    			checkAccountCommand.addKeyValue(CheckAccountCommand.Keys.pn.toString(), strNumber);
    		} else {
    			checkAccountCommand.addKeyValue(CheckAccountCommand.Keys.email.toString(), strEmail);
    		}
    		
    		checkAccountCommand.addKeyValue(CheckAccountCommand.Keys.mcc.toString(), PhoneUtils.getMCC(mContext));
            checkAccountCommand.addKeyValue(CheckAccountCommand.Keys.asp.toString(), 
                    mConfigManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR));
    	} else {
    		checkAccountCommand.addKeyValue(CheckAccountCommand.Keys.dt.toString(), "2");
    		
    		checkAccountCommand.addKeyValue(CheckAccountCommand.Keys.email.toString(), strEmail);
            checkAccountCommand.addKeyValue(CheckAccountCommand.Keys.imei.toString(), DeviceIdUtils.getDeviceId(mContext));
            checkAccountCommand.addKeyValue(CheckAccountCommand.Keys.asp.toString(), mConfigManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_TAB));
    	}
    	
		mConfigManager.setServerSeqNumber(0);
		mConfigManager.setClientSeqNumber(0);
    	sendCheckAccount = new WSServerInterface(mContext, false);
        sendCheckAccount.addCommand(checkAccountCommand);
        
        sendCheckAccount.setServerResponseListener(this);
        sendCheckAccount.sendCommandsToServer(false, false, false);
        
        // Start check account timeout thread (id 2).
        mTimeoutThread = new TimeoutThread(mConfigManager.getIntegerConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 1000,
                2, this, (TimeoutThread.TickCallback) mListener);
        mTimeoutThread.start();
    }
    
    /**
     * Keys set earlier with addKeyValueToCheckCode are kept; only ack keys are dropped. Sequence
     * numbers restart at 0 before sending, and timer 3 is started.
     */
    public void checkActivationCode() {
    	checkActivationCodeCommand.removeAckKeys();
    	
		mConfigManager.setServerSeqNumber(0);
		mConfigManager.setClientSeqNumber(0);
		sendCheckActivationCode = new WSServerInterface(mContext, false);
			sendCheckActivationCode.addCommand(checkActivationCodeCommand);
			
			sendCheckActivationCode.setServerResponseListener(this);
			sendCheckActivationCode.sendCommandsToServer(false, false, false);
			
        // Start check activation code timeout thread (id 3).
        mTimeoutThread = new TimeoutThread(mConfigManager.getIntegerConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 1000,
                3, this, (TimeoutThread.TickCallback) mListener);
        mTimeoutThread.start();
    }
    
    /**
     * Keys come from addKeyValueToResetPassword. Sequence numbers restart at 0, but no listener or
     * timer is attached.
     */
    public void resetWSPIN() {
		mConfigManager.setServerSeqNumber(0);
		mConfigManager.setClientSeqNumber(0);
		sendResetPIN = new WSServerInterface(mContext, false);
			sendResetPIN.addCommand(resetPINCommand);

			sendResetPIN.sendCommandsToServer(false, false, false);
    }
    
    /**
     * Keys come from addKeyValueToGetLicenses. Sequence numbers restart at 0 before the send, and
     * timer 4 is started.
     */
    public void getLicenses() {
    	getLicensesCommand.removeAckKeys();
    	
		mConfigManager.setServerSeqNumber(0);
		mConfigManager.setClientSeqNumber(0);
		sendGetLicenses = new WSServerInterface(mContext, false);
			sendGetLicenses.addCommand(getLicensesCommand);
			
			sendGetLicenses.setServerResponseListener(this);
			sendGetLicenses.sendCommandsToServer(false, false, false);
			
        // Start get licenses timeout thread (id 4).
        mTimeoutThread = new TimeoutThread(mConfigManager.getIntegerConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 1000,
                4, this, (TimeoutThread.TickCallback) mListener);
        mTimeoutThread.start();
    }

    // ///////////////////////
    // Timeout thread callback method
    // ///////////////////////
    
    @Override
    public void timeoutThreadExit(int id) {
        // Each case cancels its request first, then reports the state that timed out (mActProg
        // still holds it), and only then moves on. Loopback and branding timers have no request to
        // cancel.
        switch (id) {
            case 2:
            	// check account timeout
            	sendCheckAccount.cancel();
                mListener.stateTimedOut(mActProg);
                if(mbCheckAccountForPhone) {
    	            // go to enter phone number
    	            this.setNewState(ACTIVATIONPROGRESS_ENTER_PHONE_NO);
                } else {
    	            // go to mcafee credential page
    	            this.setNewState(ACTIVATIONPROGRESS_ENTER_MCAFEE_CREDENTIAL);
                }
            	break;
            case 1:
                // loop back timeout, go back to enter phone number
                mListener.stateTimedOut(mActProg);
                this.setNewState(ACTIVATIONPROGRESS_ENTER_PHONE_NO);
                break;

            case 0:
            	sendMActivate.cancel();
                mListener.stateTimedOut(mActProg);
                // Timeout for MActivate, go to username and password page.
                this.setNewState(ACTIVATIONPROGRESS_ENTER_WS_CREDENTIAL);
                break;
                
            case 3:
            	// check activation code timeout
            	sendCheckActivationCode.cancel();
                mListener.stateTimedOut(mActProg);

                this.setNewState(ACTIVATIONPROGRESS_ENTER_ACT_CODE);
                break;

            case 4:
            	// get licenses timeout
            	sendGetLicenses.cancel();
                mListener.stateTimedOut(mActProg);

                this.setNewState(ACTIVATIONPROGRESS_GET_LICENSES);
                break;

            default:
                break;
        }
    }

    // Reset activation to unknown state.
    public void reset() {
        // Only the in-memory state is cleared, so the next getCurrentState reloads the stored
        // state.
        mActProg = ACTIVATIONPROGRESS_UNKNOWN;
    }

    /**
     * Returns the same value as getState, without the resume logic of getCurrentState.
     */
    public int getActivationState() {
        return mActProg;
    }

    // Start services after activation.
    public void startServicesAfterActivation() {
        DebugUtils.DebugLog(TAG, "Starting services after activation");

        // Registers only when C2DM is allowed and not yet registered. Heartbeats are rescheduled
        // in every case.
        if (C2DMManager.isC2DMAllowed(mContext)) {
            // Register for c2dm messages.
            if (!mPolManager.isC2DMRegistered()) {
                C2DMRegister.register(mContext);
            }
        }

        // Resume heartbeat messages.
        HeartBeatScheduler.rescheduleHB(mContext);
    }

    /**
     * handleActivation does not call this, so callers must start the other components themselves.
     */
    public void startOtherComponentsAfterActivation() {
        WSComponentManager.userActivated(mContext);
    }

    public String getDupServiceErrorURL() {
        return mMActivateCommand.getValue(MActivateCommand.Keys.surl.toString());
    }
    
    /**
     * Remains set for the life of this instance and marks each later MActivate with dc=1.
     */
    public void dcOldAccount() {
        mDCOldAccount = true;
    }

	/**
	 * Stored only in PolicyManager. setupMActivateCommand on ISP tablets and
	 * startGettingDynamicBranding on tablets read it back from there.
	 */
	public void setActivationCode(String code) {
		mPolManager.setActivationCode(code);
		
	}
	
	/**
	 * These getters return the live objects, so keys a caller adds go out with the next send.
	 */
	public MActivateCommand getMActivateCommand() {
		return mMActivateCommand;
	}
	
	public CheckAccountCommand getCheckAccountCommand() {
		return checkAccountCommand;
	}
	
	public CheckActivationCodeCommand getCheckActivationCodeCommand() {
		return checkActivationCodeCommand;
	}
}
