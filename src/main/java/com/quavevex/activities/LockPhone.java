/*
 * Shows a full-screen lock activity while the policy store reports the device as locked. It
 * rebuilds its message, alarm flag and lock reason from the launching intent, or from the stored
 * lock command when the activity is re-created. Users move between an initial view with call
 * buttons and a PIN-entry view through the options menu and the back key. A correct or temporary
 * PIN clears any screen password this code set, finishes every stacked lock instance, and can send
 * the user to the home screen. Until that happens, onPause restarts a lock service with the
 * current intent so the screen comes back. The static syncObject serializes onNewIntent, onResume,
 * onPause and onStop, and the nested callManager singleton tracks call state, builds the dial list
 * and places calls.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.zenrivio.commands.Commands;
import com.quavevex.R;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.CommandParser;
import com.quavevex.commands.CommandWrapper;
import com.quavevex.commands.LockCommand;
import com.quavevex.commands.ResetPINCommand;
import com.quavevex.core.WSServerInterface;
import com.quavevex.core.services.LockService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.NameValues;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.BrandManager;
import com.quavevex.managers.DeviceManager;
import com.quavevex.utils.Constants.DialogID;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.ManageKeyguard;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.SDK4Utils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

public class LockPhone extends Activity {
	private static final String TAG = "LockPhone";
	private static final String BUNDLE_DISPLAY_MSG = "BUNDLE_DISPLAY_MSG";

	/* Lock message */
	String msg = "";
	/* true: trigger alarm; false: don't trigger alarm */
	boolean alarm = false;
	/**
	 * stores the reason for lock. Used to display next step in case the device
	 * is locked because of something wrong happening in core WaveSecure service.
	 * For instance, if the uninstall listener is removed.
	 */
	int nLockReason = 0;

	/**
	 * Screens the activity can be on. SetView lays out only LOCK_INITIAL_VIEW and ENTER_PIN_VIEW;
	 * FORGOT_PIN_VIEW only affects which menu items appear and how the back key behaves.
	 */
	public enum LockViews {
		LOCK_INITIAL_VIEW, ENTER_PIN_VIEW, FORGOT_PIN_VIEW
	};

	/* Menu items */
	private final int ENTER_PIN = 0;
	/**
	 * Menu item ids added in onPrepareOptionsMenu and matched again in onOptionsItemSelected;
	 * ENTER_PIN above is the other one.
	 */
	private final int FORGOT_PIN = 1;

	/**
	 * Ids passed to DisplayUtils.displayShowDialog and resolved in onCreateDialog.
	 */
	private final int DIALOG_ID_FORGOT_PIN_CONFIRM = 1;
	private final int DIALOG_ID_TABLET_FORGOT_PIN = 2;
	private final int DIALOG_ID_NETWORK_UNAVAILABLE = 3;

	/**
	 * Set by prepareForUnlock and checkPIN; once true, onPause stops restarting the lock service.
	 */
	public boolean correctPIN = false;
	/**
	 * Set in onResume and cleared in onPause, so it holds an instance only while that instance is
	 * resumed. It is weak, so the static field does not keep a destroyed activity alive.
	 */
	public static WeakReference<LockPhone> lockPhoneActivity = new WeakReference<LockPhone>(
			null);
	/**
	 * Set in onCreate for LOCK intents, refilled by checkPIN if it is empty, and cleared in
	 * onDestroy.
	 */
	public static WeakReference<LockPhone> lockPhoneActivityForUnlock = new WeakReference<LockPhone>(
			null);
	/**
	 * One entry is pushed for each instance created with a LOCK intent; closeLockScreen drains it
	 * so that no older instance stays on screen.
	 */
	private static Stack<WeakReference<LockPhone>> lockPhoneActivityStack = new Stack<WeakReference<LockPhone>>();
	/**
	 * Lock shared by all instances and used by the lifecycle callbacks that touch the static
	 * references and the lock service.
	 */
	public static Object syncObject = new Object();
	/**
	 * Set by callManager.dialCall and consumed by closeLockScreen, which then launches the home
	 * screen and resets it to false.
	 */
	private static boolean mShowhomeScreen = false;
	boolean mbUserBG = false;

	/**
	 * Gives anonymous listeners and the static callManager a handle to this activity.
	 */
	final Activity thisActivity = this;
	String mAppName;
	PolicyManager mPolicyManager = null;

	private MediaPlayer mMediaPlayer = null;
	private WSServerInterface mSendResetPIN;
	
	private String displayMsg = null;
	private Dialog showMsgDialog = null;

	/**
	 * The screen currently shown. It is used to rebuild the layout after a configuration change
	 * and to choose menu items.
	 */
	private LockViews curView = LockViews.LOCK_INITIAL_VIEW;

	// Used to hold the PIN entered by the user. Retained during orientation
	// change so user does not have to re-enter key presses
	String mEnteredPIN = "";
	/**
	 * Built once in onCreate and queued on each resetWSPIN call.
	 */
	private ResetPINCommand mResetPINCommand = null;
	
	/**
	 * Becomes true when prepareForUnlock removes a screen password this code had set;
	 * closeLockScreen reads it to decide on an immediate relock.
	 */
	boolean mbScreenUnlockPasswordSet = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAppName = getString(R.string.ws_app_name);
		setTitle(StringUtils.populateResourceString(getString(R.string.ws_screen_title_lock), new String[]{mAppName}));

		mPolicyManager = PolicyManager.getInstance(getApplicationContext());

		// If the policy no longer reports a lock, any password set here is undone and the activity
		// finishes without building a UI.
		if (!mPolicyManager.isDeviceLocked()) {
			DebugUtils
					.DebugLog(TAG, "Device is not supposed to be locked");
			prepareForUnlock();
			finish();
		} else {
			DebugUtils.DebugLog(TAG, "onCreate::Got intent - "
					+ getIntent().getAction());
			Intent intent = getIntent();
			// Only a LOCK intent gets the full-screen, show-when-locked window, the views and a
			// place on the stack. Other intents still go through the device-admin setup below.
			if (QuaveVexIntents.LOCK.equals(intent)) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

				// A non-null bundle means the activity was re-created. The stored lock command is
				// parsed again, and the intent extras are used when parsing fails or yields null.
				if (savedInstanceState != null) {
					// if the activity is destroyed & re-created, parse the lock
					// command again coz we lose the state of the variables
					String strLockCmd = mPolicyManager.getStoredLockCommand();
					LockCommand cmd = null;
					try {
						cmd = (LockCommand) CommandParser
								.parseOneCommandString(getApplicationContext(),
										strLockCmd, "");
					} catch (Exception e) {
						DebugUtils.ErrorLog(TAG,
								"Error in parsing location command", e);
					}

					if (cmd != null) {
						initCommandVariables(cmd);
					} else {
						initCommandVariables(intent);
					}

				} else {
					initCommandVariables(intent);
				}
				curView = LockViews.LOCK_INITIAL_VIEW;
				SetView(curView);

				lockPhoneActivityForUnlock = new WeakReference<LockPhone>(this);
				lockPhoneActivityStack
						.push(new WeakReference<LockPhone>(this));
			}

			ManageKeyguard.initialize(getApplicationContext());
			// On SDK 8 and later with admin rights, a minimum length is enforced. If no password
			// exists, a random one is set and recorded so prepareForUnlock can clear it. The
			// device is locked now only when the keyguard is not already restricting input.
			// Exceptions are logged and the lock screen stays.
			if (PhoneUtils.getSDKVersion(getApplicationContext()) >= 8) {
				try {
					DeviceManager deviceManager = DeviceManager
							.getInstance(getApplicationContext());
					if(deviceManager.isWSAdminEnabled()) {
						deviceManager.setMinimumPasswordLengthIfRequired();
						
						if(!deviceManager.isPasswordSet()) {
							deviceManager.setPassword(generateScreenUnlockPassword());
							mPolicyManager.setScreenUnlockPassword(true);
						}
						
						if (!ManageKeyguard.inKeyguardRestrictedInputMode()) {
							deviceManager.lockNow();
						}
					}
				} catch (Exception e) {
					DebugUtils.ErrorLog(TAG, "Exception with device manager", e);
				}
			}
			
			// The reset command is prepared here so resetWSPIN can send it later without parsing
			// anything.
			mResetPINCommand = (ResetPINCommand) CommandFactory
					.createWSCommand(getApplicationContext(),
							Commands.RESETPASSWORD);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-inflating the layout discards the PIN field text, so it is copied into mEnteredPIN
		// first; initEnterPINView puts it back.
		super.onConfigurationChanged(newConfig);

		// retaining state of enter pin screen
		View pinEditText = findViewById(R.id.EditTextPIN);
		if (pinEditText != null) {
			mEnteredPIN = ((EditText) pinEditText).getText().toString();
		}

		SetView(curView);
	}

	/**
	 * Only the name of the message dialog currently open is saved; onRestoreInstanceState uses it
	 * to show that dialog again.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (displayMsg != null) {
			outState.putString(BUNDLE_DISPLAY_MSG, displayMsg);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the dialog state
		displayMsg = savedInstanceState.getString(BUNDLE_DISPLAY_MSG);
		DialogID dialog;
		if (displayMsg != null) {
			// The saved enum name is turned back into its DialogID. SIM_IMSI_ADDED is reshown with
			// the close flag, so dismissing it still closes the lock screen, as in unlockDevice.
			dialog = DialogID.valueOf(displayMsg);
			if (dialog != null) {
				displayMessage(this, dialog, dialog
						.equals(DialogID.SIM_IMSI_ADDED));
			}
		}
	}

	protected void onNewIntent(Intent intent) {
		synchronized (syncObject) {
			super.onNewIntent(intent);
			// Work is done only when the message or alarm flag differs from the current one, so a
			// repeated identical lock command does not rebuild the view. The new intent is cloned
			// and kept so onPause hands the latest one to LockService.
			if (!msg.equals(intent.getStringExtra(LockCommand.Keys.m.toString()))
					|| (alarm != intent.getStringExtra(
							LockCommand.Keys.a.toString()).equals("1"))) {
				DebugUtils.DebugLog(TAG, "onNewIntent::Got intent - "
						+ intent.getAction());
				if (QuaveVexIntents.LOCK.equals(intent)) {
					initCommandVariables(intent);
					setIntent((Intent) intent.clone());
					SetView(curView);
				}
			}
		}
	}

	/**
	 * Reads extra m as the message and extra a as the alarm flag, which is true only for "1". The
	 * optional extra lr is the lock reason; a missing or non-numeric value leaves the previous
	 * nLockReason in place. A repeat command without the alarm flag stops a playing alarm.
	 */
	public void initCommandVariables(Intent intent) {
		msg = intent.getStringExtra(LockCommand.Keys.m.toString());

		alarm = (intent.getStringExtra(LockCommand.Keys.a.toString())
				.equals("1"));
		String strLockReason = intent.getStringExtra(LockCommand.Keys.lr
				.toString());
		DebugUtils.DebugLog(TAG, "strLockReason = " + strLockReason);
		if (strLockReason != null) {
			try {
				nLockReason = Integer.parseInt(strLockReason);
			} catch (Exception ex) {
				DebugUtils
						.ErrorLog(TAG,
								"Exception in trying to find the reason for lock",
								ex);
			}
		}

		if (alarm == false && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			// No alarm if lock command was received again without alarm flag in
			// it
			mMediaPlayer.stop();
		}

	}

	/**
	 * Same fields as the Intent variant, read from a re-parsed LockCommand. A command stored
	 * without lr makes parseInt throw, and nLockReason keeps its current value.
	 */
	public void initCommandVariables(LockCommand cmd) {
		msg = cmd.getValue(LockCommand.Keys.m.toString());

		alarm = (cmd.getValue(LockCommand.Keys.a.toString()).equals("1"));

		String strLockReason = cmd.getValue(LockCommand.Keys.lr.toString());
		try {
			nLockReason = Integer.parseInt(strLockReason);
		} catch (Exception ex) {
			// Nothing wrong here. It is just that the command was previously
			// parsed
			// and lr was not set
			DebugUtils.DebugLog(TAG, "Lock reason is null");
		}

		if (alarm == false && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			// No alarm if lock command was received again without alarm flag in
			// it
			mMediaPlayer.stop();
		}

	}

	@Override
	public void onResume() {
		// Stops the lock thread and the show-again service that onPause started, because this
		// screen is visible again.
		synchronized (syncObject) {
			
			super.onResume();
			// keep the system keyguard out of the way of the lock screen
			ManageKeyguard.disableKeyguard(this.getApplicationContext());

			mbUserBG = false;
			lockPhoneActivity = new WeakReference<LockPhone>(this);
			LockService.stopLockThread();
			stopService(new Intent(
					"com.quavevex.lockservice_showlockagain"));
			// A player halted by stop() must be prepared again before start(), so the alarm
			// resumes after a pause in which it was stopped.
			if (alarm && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
				try {
					mMediaPlayer.prepare();
				} catch (Exception ex) {
					DebugUtils.ErrorLog(TAG, "", ex);
				}

				mMediaPlayer.start();
			}

			DebugUtils.DebugLog(TAG, "onResume called");
		}
	}

	@Override
	public void onPause() {
		// Unless the PIN was accepted, the current intent is handed to LockService and the service
		// is started so the lock screen reappears after being left.
		synchronized (syncObject) {

			super.onPause();
			DebugUtils.DebugLog(TAG, "On Pause Called");
			lockPhoneActivity.clear();

			if (!correctPIN) {
				Intent intent = getIntent();
				LockService.setIntent(intent);
				startService(new Intent(
						"com.quavevex.lockservice_showlockagain")
						.setClass(this, LockService.class));
			}

		}
	}

	/**
	 * Each call replaces the whole content view, so the listeners, texts and button visibility
	 * below are set again every time.
	 */
	public void SetView(LockViews views) {
		switch (views) {
		case LOCK_INITIAL_VIEW:
			setContentView(R.layout.lock_intial_view);

			BrandManager.setDrawable(this, new int[]{R.id.Banner}, new int[]{1} );			

			TextView reasonMsg = (TextView) findViewById(R.id.no_network_msg);
			boolean bHideReason = true;
			String strMsg = "";

			// Reason codes 1, 6 and 7 each pick a message. Any other value leaves the text empty
			// and hides it with INVISIBLE, which keeps its layout space.
			switch (nLockReason) {
			case 1:
				strMsg = getString(R.string.ws_no_network_msg);
				strMsg = StringUtils.populateResourceString(strMsg, new String[]{getString(R.string.ws_support_contact_msg)});
				bHideReason = false;
				break;

			case 6:
				strMsg = StringUtils.populateResourceString(getString(R.string.ws_uninstall_listener_removed_lock_message), new String[]{mAppName});
				bHideReason = false;
				break;

			case 7:
				//Api level 8 and above specific code
				strMsg = StringUtils.populateResourceString(getString(R.string.ws_device_admin_removed_lock_message), new String[]{mAppName});
				bHideReason = false;
				break;
			default:
				//no op			
			}
			reasonMsg.setText(strMsg);
			if (bHideReason) {
				reasonMsg.setVisibility(View.INVISIBLE);
			}

			TextView lockMsg = (TextView) findViewById(R.id.lock_msg);
			lockMsg.setText(msg);

			// The player is created once and reused. Before starting, the music stream is set to
			// 85% of its maximum; for example, a maximum of 15 gives (int) 12.75 = 12. Playback
			// loops until stopped.
			if (alarm) {
				if (mMediaPlayer == null) {
					mMediaPlayer = MediaPlayer.create(this, R.raw.alarm);
				}

				if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
					DebugUtils.DebugLog(TAG, "Playing media");
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(
							AudioManager.STREAM_MUSIC,
							(int) (audioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.85),
							0);

					mMediaPlayer.setLooping(true);
					mMediaPlayer.start();
				}
			}
			Button hangup = (Button) findViewById(R.id.ws_hangup_emergency_call);
			hangup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DebugUtils
							.DebugLog(TAG, "******* end call button pressed ********");
					callManager.getInstance(thisActivity).endCall();
				}

			});

			Button showDialer = (Button) findViewById(R.id.ws_emergency_call);
			showDialer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With one entry, which is always the emergency dialer label added first, the
					// system emergency dialer opens directly. Otherwise a chooser lists every
					// entry: index 0 still opens the emergency dialer, and any other number is
					// dialed directly only when the SIM is ready.
					int size = callManager.getInstance(thisActivity).getCount();
					if (size == 1) {
						callManager.getInstance(thisActivity).dialCall(callManager.getInstance(thisActivity).getNumber(0),
								true);
					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								LockPhone.this);
						builder.setTitle(getString(R.string.ws_emergency_select));
						builder
								.setItems(
										callManager.getInstance(thisActivity).getEmergencyList()
												.toArray(new CharSequence[size]),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int item) {
												if (item == 0) {
													callManager.getInstance(thisActivity).dialCall(
															callManager.getInstance(thisActivity).getNumber(item),
															true);
												} else {
													if (PhoneUtils
															.isSIMReady(
																	thisActivity)) {
														String number = callManager.getInstance(thisActivity).getNumber(item);
														callManager.getInstance(thisActivity).dialCall(
																number, false);
													} else {
														DisplayUtils
																.displayMessage(
																		thisActivity,
																		DialogID.ERROR_INVALID_SIM_STATE,
																		null);
													}
												}
												dialog.dismiss();
											}

										})
										.setOnCancelListener(
												new DialogInterface.OnCancelListener() {

													public void onCancel(
															DialogInterface dialog) {
														dialog.dismiss();
													}

												}).setCancelable(true).create()
										.show();
					}
				}

			});

			// Without telephony hardware both buttons are hidden. Otherwise only one is shown,
			// depending on whether a call is in progress, and callManager's listener swaps them as
			// the call state changes.
			if (!PhoneUtils.hasTelephonyHardware(getApplicationContext())) {
				showDialer.setVisibility(View.INVISIBLE);
				hangup.setVisibility(View.INVISIBLE);
			} else {
				// initializing the callbuttons
				// If no call is in progress lets hide the hang up button.
				if (!callManager.getInstance(thisActivity).isCallInProgress()) {
					hangup.setVisibility(View.INVISIBLE);
				} else {
					showDialer.setVisibility(View.INVISIBLE);
				}
			}

			break;

		case ENTER_PIN_VIEW:
			setContentView(R.layout.lock_enter_pin_view);

			BrandManager.setDrawable(this, R.id.BannerWhiteView, new int[]{R.id.BannerWhite}, new int[]{1} );		
			initEnterPINView();

			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is reported as handled unless a case sets consumed to false. Volume down and
		// menu pass through, so the options menu still opens.
		boolean consumed = true;
		DebugUtils.DebugLog(TAG, "On Key down " + event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int maxVol = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			audioManager
					.setStreamVolume(AudioManager.STREAM_MUSIC,
							(int) (maxVol * 1.35), 0);
			consumed = false;
			break;

		case KeyEvent.KEYCODE_MENU:
			consumed = false;
			break;

		// Back returns from the PIN or forgot screens to the initial view. On the initial view the
		// key is consumed and does nothing, so back cannot leave the lock screen.
		case KeyEvent.KEYCODE_BACK:
			if ((curView == LockViews.ENTER_PIN_VIEW)
					|| (curView == LockViews.FORGOT_PIN_VIEW)) {
				curView = LockViews.LOCK_INITIAL_VIEW;
				SetView(curView);
			}
			break;

		}

		return (consumed);
	}

	@Override
	public void onStop() {
		synchronized (syncObject) {
			super.onStop();
			DebugUtils.DebugLog(TAG, "On Stop Called");

		}
	}

	@Override
	public void onDestroy() {
		// Stops the lock service, releases the alarm player and drops the unlock reference to this
		// instance.
		super.onDestroy();
		stopService(new Intent("com.quavevex.lockservice"));
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		lockPhoneActivityForUnlock.clear();
		DebugUtils.DebugLog(TAG, "Lock activity destroyed");
	}

	public void resetView() {
		curView = LockViews.LOCK_INITIAL_VIEW;
		SetView(curView);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();

		if (curView == LockViews.LOCK_INITIAL_VIEW) {
			menu
					.add(Menu.NONE, ENTER_PIN, Menu.NONE,
							R.string.ws_unlock).setIcon(
									R.drawable.ws_unlock);
			menu.add(Menu.NONE, FORGOT_PIN, Menu.NONE,
					R.string.ws_forgot_pin).setIcon(
							R.drawable.ws_forgot_pin);

		} else if (curView == LockViews.ENTER_PIN_VIEW) {
			menu.add(Menu.NONE, FORGOT_PIN, Menu.NONE,
					R.string.ws_forgot_pin).setIcon(
							R.drawable.ws_forgot_pin);

		} else if (curView == LockViews.FORGOT_PIN_VIEW) {
			menu
					.add(Menu.NONE, ENTER_PIN, Menu.NONE,
							R.string.ws_unlock).setIcon(
									R.drawable.ws_unlock);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case ENTER_PIN:
			curView = LockViews.ENTER_PIN_VIEW;
			mEnteredPIN = ""; // clear entered pin when the unlock is pressed
			SetView(curView);
			break;

		case FORGOT_PIN:
			// Tablets go straight to the PIN reset. Phones with no network get the network dialog;
			// otherwise they get the temporary-PIN confirmation.
			if (PhoneUtils.isTablet(thisActivity)) {
				DisplayUtils.displayShowDialog(thisActivity,
						DIALOG_ID_TABLET_FORGOT_PIN);
			} else {
				NetworkInfo.State currNetworkState = PhoneUtils
						.getNetworkState(thisActivity);
				if (NetworkInfo.State.DISCONNECTED.equals(currNetworkState)) {
					DisplayUtils.displayShowDialog(thisActivity,
							DIALOG_ID_NETWORK_UNAVAILABLE);
				} else {
					DisplayUtils.displayShowDialog(thisActivity,
							DIALOG_ID_FORGOT_PIN_CONFIRM);
				}
			}
			break;

		default:
			consumed = false;
			break;
		}

		return consumed;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Only the confirmation case returns a real dialog. The other ids perform their action,
		// show a message through displayMessage and return null.
		Dialog dialog = null;

		// Need not store this dialog, because we are re-showing this dialog
		// based on id
		super.onCreateDialog(id);
		switch (id) {
		case DIALOG_ID_FORGOT_PIN_CONFIRM:
			// Check if there are any buddy numbers
			PolicyManager polManager = PolicyManager
					.getInstance(getApplicationContext());
			Vector<NameValues> buddyNum = polManager.getBuddyNumbers();
			// With buddy numbers set, a phone whose SIM is not ready only gets an error.
			// Otherwise, after confirmation, a temporary PIN is generated and sent by PINUtils.
			if (buddyNum.size() > 0) {
				if (!PhoneUtils.isTablet(thisActivity)
						&& !PhoneUtils.isSIMReady(this)) {
					dialog = new AlertDialog.Builder(this)
							.setMessage(R.string.ws_error_invalid_sim_state)
							.setNeutralButton(R.string.ws_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();
				} else {
					dialog = new AlertDialog.Builder(this)
							.setMessage(R.string.ws_pin_temp_confirmation)
							.setPositiveButton(R.string.ws_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											PINUtils.generateAndSendTempPIN(
													thisActivity, null);
										}
									})
							.setNegativeButton(R.string.ws_no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();
				}
			} else {
				// Buddy numbers not set. Reset the PIN
				resetWSPIN();
				displayMessage(thisActivity, DialogID.FORGOT_WS_PIN, false);
			}

			break;
		case DIALOG_ID_TABLET_FORGOT_PIN:
			resetWSPIN();
			displayMessage(thisActivity, DialogID.FORGOT_WS_PIN, false);
			break;
		case DIALOG_ID_NETWORK_UNAVAILABLE:
			displayMessage(thisActivity, DialogID.ERROR_NO_INTERNET, false);
			break;
		default:
		}
		return dialog;
	}

	/**
	 * Builds eight decimal digits from SecureRandom, for example "40718253". Leading zeros are
	 * kept because the value is a string, which gives 10^8 possible values.
	 */
	private static String generateScreenUnlockPassword() {
		SecureRandom random = new SecureRandom();
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			password.append(random.nextInt(10));
		}
		return password.toString();
	}

	/**
	 * Stops the alarm and sets correctPIN so onPause will not relaunch the lock. If this code had
	 * set the screen password, it clears the password and the minimum length and records that in
	 * mbScreenUnlockPasswordSet.
	 */
	public void prepareForUnlock() {

		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		correctPIN = true;
		DebugUtils.DebugLog(TAG, "Unlocking phone");
		LockService.stopLockThread();
		if (PhoneUtils.getSDKVersion(getApplicationContext()) >= 8) {
			DeviceManager deviceManager = DeviceManager.getInstance(getApplicationContext());
			if(deviceManager.isWSAdminEnabled() &&
					mPolicyManager.getSetScreenUnlockPassword()) {
				deviceManager.resetMinimumPasswordLength();
				deviceManager.setPassword("");
				mPolicyManager.setScreenUnlockPassword(false);
				mbScreenUnlockPasswordSet = true;
			}
		}
	}

	/**
	 * Ends the lock service, then adds the current IMSI as a safe SIM if it is unknown. When a
	 * message is shown, closing waits until the user dismisses it.
	 */
	public void unlockDevice() {
		prepareForUnlock();

		stopService(new Intent("com.quavevex.lockservice"));

		// check for correct simIMSI, else add it as safeSIM
		String imsi = PhoneUtils.getCurrentIMSI(thisActivity);
		if (!mPolicyManager.isSafeSimIMSI(imsi)) {
			DebugUtils
					.DebugLog(TAG, "Not safe SIM - adding! " + imsi);
			mPolicyManager.addSafeSIM(imsi);
			// Tell the user the SIM was added as a safe SIM; the lock screen
			// closes once the message is dismissed
			if (imsi.length() > 2 && !PhoneUtils.isUnInstallAPPSet()) {
				runOnUiThread(new Runnable() {
					public void run() {
						displayMessage(thisActivity,
								DialogID.SIM_IMSI_ADDED, true);
					} // public void run() {
				});// runOnUiThread(new Runnable() {
			} // if (imsi.length() > 2) {
			else {
				closeLockScreen();
			}
		} // if (!mPolicyManager.isSafeSimIMSI(imsi)) {
		else {
			// Known safe SIM: close the lock screen right away
			closeLockScreen();
		} // else - if (!mPolicyManager.isSafeSimIMSI(imsi)) {
	}

	/**
	 * Pops every stacked reference. Other live instances are prepared and finished on their own UI
	 * thread, while this one is skipped and finished at the end, so the stack is always empty
	 * afterwards.
	 */
	private void closeLockScreen() {
		while (!lockPhoneActivityStack.empty()) {
			final LockPhone lockActivity = lockPhoneActivityStack.pop().get();
			if (lockActivity != null) {
				DebugUtils.DebugLog(TAG,
						"found lock activity running " + lockActivity.toString()
								+ " and current lock activity is " + this);
			}

			if ((lockActivity != this) && (lockActivity != null)) {
				lockActivity.runOnUiThread(new Runnable() {
					public void run() {
						lockActivity.prepareForUnlock();
						lockActivity.finish();
					}
				});
			}
		}

		ManageKeyguard.reenableKeyguard();
		// On Samsung devices where a password set here was just cleared, the screen is locked
		// again right away through device admin.
		if (PhoneUtils.getSDKVersion(getApplicationContext()) >= 8 
				&& mbScreenUnlockPasswordSet
						&& SDK4Utils.getManufacturer().toLowerCase().contains("samsung")) {
			DeviceManager deviceManager = DeviceManager.getInstance(getApplicationContext());
			if(deviceManager.isWSAdminEnabled()) {
				deviceManager.lockNow();	
			}			
		}
		// If uninstall is pending on SDK 8 or later and admin rights are already gone, the flag is
		// cleared before the app is uninstalled.
		if(PhoneUtils.isUnInstallAPPSet() && PhoneUtils.getSDKVersion(this)>7 && (DeviceManager.getInstance(this).isWSAdminEnabled()==false))
		{
			PhoneUtils.setUNInstallApp(false);			
			PhoneUtils.uninstallThisApp(this);
		}
		
		// After a call was dialed from the lock screen, the home screen is shown instead of
		// returning to whatever was underneath.
		if(mShowhomeScreen && PhoneUtils.hasTelephonyHardware(getApplicationContext()))
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			mShowhomeScreen = false;
		}
		
		finish();
	}

	private void initEnterPINView() {
		EditText pinEditText = (EditText) findViewById(R.id.EditTextPIN);

		Button submitButton = (Button) findViewById(R.id.ButtonSubmit);
		// Submit the PIN from the keyboard's enter/done action
		pinEditText
				.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					// Runs checkPIN on any key-down event or the IME done action, and always
					// reports the action as handled.
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						DebugUtils.DebugLog(TAG, "On Key down " + event
								+ " actionId = " + actionId);
						if (((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN))
								|| (actionId == EditorInfo.IME_ACTION_DONE)) {
							checkPIN();
						}

						return true;
					}
				});
		// Restores text carried over a configuration change; onOptionsItemSelected empties it when
		// Unlock is chosen.
		pinEditText.setText(mEnteredPIN);
		pinEditText.requestFocus();
		submitButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.ButtonSubmit) {
					DebugUtils.DebugLog(TAG, "Submit calling checkPIN");
					checkPIN();
				}
			}
		});
	}

	/**
	 * Compares the typed PIN through PINUtils.verifyPIN. Both accepted results tear down
	 * callManager, which stops its listener and resets the singleton, before unlocking. A
	 * temporary PIN also opens the change-PIN screen with the PIN as an extra and request code 1.
	 * Any other result shows the dialog mapped from it.
	 */
	public void checkPIN() {
		DebugUtils.DebugLog(TAG, "checkPIN called");

		TextView editTextPIN = (TextView) findViewById(R.id.EditTextPIN);
		String pin = editTextPIN.getText().toString();
		PINUtils.PIN_CHECK pinCheck = PINUtils.verifyPIN(pin);
		// Refills the static unlock reference with this instance if it was cleared.
		if (lockPhoneActivityForUnlock.get() == null) {
			lockPhoneActivityForUnlock = new WeakReference<LockPhone>(this);
		}

		if (pinCheck == PINUtils.PIN_CHECK.CORRECT_PIN) {
			correctPIN = true;
			if(PhoneUtils.hasTelephonyHardware(getApplicationContext())) {
				callManager.getInstance(thisActivity).cleanup();
			}
			CommandWrapper.unlockPhone(thisActivity);
		} else if (pinCheck == PINUtils.PIN_CHECK.TEMP_PIN_CORRECT) {
			correctPIN = true;
			if(PhoneUtils.hasTelephonyHardware(getApplicationContext())) {
				callManager.getInstance(thisActivity).cleanup();
			}
			
			CommandWrapper.unlockPhone(thisActivity);
			// force user to change temp PIN
			startActivityForResult(
					new Intent(
							"com.quavevex.change_pin_from_temp_pin") //$NON-NLS-1$
							.putExtra(
									"com.quavevex.temp_pin", pin), //$NON-NLS-1$
					1);
		} else {
			displayMessage(thisActivity, PINUtils
					.convertPIN_CHECKToDialogID(pinCheck), false);
		}
	}

	/**
	 * The dialog name is kept in displayMsg so it survives re-creation, and it is cleared when the
	 * user clicks. closeLockScreen runs on that click only when the flag is true.
	 */
	private void displayMessage(Context context, DialogID dialog,
			final boolean closeLockScreenFlag) {
		displayMsg = dialog.toString();
		showMsgDialog = DisplayUtils.displayMessage(context, dialog,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// User has dismissed the dialog, clear saved state
						displayMsg = null;

						if (closeLockScreenFlag == true) {
							closeLockScreen();
						}
					}
				});
	}

	/**
	 * Both sequence numbers are zeroed before a new server interface is built, and then the
	 * prepared reset command is queued and sent.
	 */
	public void resetWSPIN() {
		// reset the sequence numbers before talking to the WS Server
		ConfigManager.getInstance(getApplicationContext())
				.setServerSeqNumber(0L);
		ConfigManager.getInstance(getApplicationContext())
				.setClientSeqNumber(0L);

		mSendResetPIN = new WSServerInterface(getApplicationContext(), false);
		// ask the WS server to reset the PIN
		mSendResetPIN.addCommand(mResetPINCommand);
		mSendResetPIN.sendCommandsToServer(false, false, false);
	}

	/**
	 * Static singleton. Each getInstance replaces mContext with the latest context, which the
	 * listener casts to Activity to toggle the call buttons. cleanup nulls callMgr, so the next
	 * getInstance builds a fresh list and listener.
	 */
	public static class callManager {
		static TelephonyManager tm;
		static android.content.Context mContext = null;
		static boolean incoming_call = false;
		static ArrayList<CharSequence> numberList = null;
		static callManager callMgr = null;
		ITelephony Itelephone = null;
		boolean bCallInProgress = false;
		private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

			// After cleanup only the flags are reset. RINGING marks the call as incoming so that
			// OFFHOOK swaps the buttons only for calls started here, and IDLE restores the dial
			// button.
			public void onCallStateChanged(int state, String incomingNumber) {
				if (callMgr == null) {
					super.onCallStateChanged(state, incomingNumber);
					incoming_call = false;
					bCallInProgress = false;

				} else {
					switch (state) {
					case TelephonyManager.CALL_STATE_RINGING:
						DebugUtils
								.DebugLog(TAG, "CALL_STATE_Ringing: "
										+ "incomingNumber: " + incomingNumber);

						incoming_call = true;

						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						DebugUtils.DebugLog(TAG, "CALL_STATE_OFFHOOK: "
								+ "incomingNumber: " + incomingNumber
								+ "Is Incoming? : " + incoming_call);
						if (incoming_call == false) {
							View endCallButton = ((Activity) mContext)
									.findViewById(R.id.ws_hangup_emergency_call);
							if (endCallButton != null) {
								endCallButton.setVisibility(View.VISIBLE);
							}
							View CallButton = ((Activity) mContext)
									.findViewById(R.id.ws_emergency_call);
							if (CallButton != null) {
								CallButton.setVisibility(View.INVISIBLE);
							}

							bCallInProgress = true;
						}
						break;

					case TelephonyManager.CALL_STATE_IDLE:
						DebugUtils.DebugLog(TAG, "CALL_STATE_IDLE: "
								+ "incomingNumber: " + incomingNumber);

						View endCallButton = ((Activity) mContext)
								.findViewById(R.id.ws_hangup_emergency_call);
						if (endCallButton != null) {
							endCallButton.setVisibility(View.INVISIBLE);
						}
						View CallButton = ((Activity) mContext)
								.findViewById(R.id.ws_emergency_call);
						if (CallButton != null) {
							CallButton.setVisibility(View.VISIBLE);
						}
						incoming_call = false;
						bCallInProgress = false;
						break;

					default:
						break;
					}
					super.onCallStateChanged(state, incomingNumber);
				}
			}
		};

		/**
		 * Obtains ITelephony by calling the hidden getITelephony through reflection on the
		 * TelephonyManager's runtime class. If that fails, Itelephone stays null, and the
		 * direct-call branch of dialCall and turnOnOffRadio end in their catch blocks.
		 */
		callManager(Context context) {
			mContext = context;
			tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			startListener();
			InitilizedList();
			try {
				Class<?> telephonyInterfaceClass = Class.forName(tm.getClass()
						.getName());
				Method m = telephonyInterfaceClass
						.getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				Itelephone = (ITelephony) m.invoke(tm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		static callManager getInstance(Context context) {
			if (callMgr == null) {
				DebugUtils.DebugLog(TAG, "call manager constructor");
				callMgr = new callManager(context);
			}
			mContext = context;
			return callMgr;
		}

		public void cleanup() {
			DebugUtils.DebugLog(TAG, "call manager cleanup");
			stopListener();
			callMgr = null;
			numberList = null;
			incoming_call = false;
			mContext = null;
		}

		/**
		 * Entry 0 is the emergency dialer label. The MCC is the first three characters of the
		 * network operator when that is longer than three characters, so "310260" gives "310";
		 * otherwise it comes from PhoneUtils.getMCC. SOS numbers are split on ';', and only those
		 * the platform does not treat as emergency numbers are added. On phones, each buddy
		 * number's value at index 1 follows.
		 */
		private void InitilizedList() {
			numberList = new ArrayList<CharSequence>();
			numberList.add(mContext.getString(R.string.ws_lock_emergency_dial));
			String mcc = PhoneUtils.getMCC(mContext);
			String networkOperator = tm.getNetworkOperator();
			if (networkOperator != null && (networkOperator.length() > 3)) {
				mcc = networkOperator.substring(0, 3);
			}
			String emergencyCallArray[] = PhoneUtils.InitMCCToSOSNumber(mcc)
					.split(";");

			for (String number : emergencyCallArray) {
				if (!PhoneNumberUtils.isEmergencyNumber(number)) {
					numberList.add(number);
				}
			}

			if (!PhoneUtils.isTablet((Activity) mContext)) {
				Vector<NameValues> buddyVector = PolicyManager.getInstance(
						mContext).getBuddyNumbers();
				int size = buddyVector.size();
				for (int i = 0; i < size; i++) {
					NameValues temp = buddyVector.get(i);
					numberList.add(temp.getValue(1));
				}
			}
		}

		/**
		 * Returns 0 when the list was cleared by cleanup.
		 */
		public int getCount() {
			int retcount = 0;
			if (null != numberList) {
				retcount = numberList.size();
			}
			return retcount;
		}

		public String getNumber(int pos) {
			return numberList.get(pos).toString();
		}

		public ArrayList<CharSequence> getEmergencyList() {
			return numberList;
		}

		/**
		 * Emergency requests open the system emergency dialer in a new task with no history or
		 * recents entry, while other numbers are called through ITelephony. mShowhomeScreen is set
		 * even when dialing fails.
		 */
		public void dialCall(String number, boolean bEmergencyNumber) {
			DebugUtils.DebugLog(TAG, "Number= " + number
					+ "Is in ph Emergency List:" + bEmergencyNumber);
			try {
				if (bEmergencyNumber) {

					Intent intent = new Intent(
							"com.android.phone.EmergencyDialer.DIAL");
					intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NO_HISTORY);
					mContext.startActivity(intent);

				} else {
					Itelephone.call(mContext.getPackageName(), number);
				}

			} catch (Exception ex) {
				DebugUtils.ErrorLog(TAG, "Dial Call " + "number "
						+ number + " failed", ex);
			}
			mShowhomeScreen = true;
		}

		public boolean isCallInProgress() {
			return bCallInProgress;
		}

		/**
		 * Ends the call through TelecomManager; any exception is logged and reported as false.
		 */
		public boolean endCall() {
			boolean endCall;
			try {
				endCall = ((android.telecom.TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE)).endCall();
			} catch (Exception e) {
				DebugUtils.DebugLog(TAG, "End call failed");
				endCall = false;
			}
			return endCall;
		}

		/**
		 * Turns the radio off, then a background thread sleeps 4000 ms and turns it back on;
		 * errors on either side are only logged.
		 */
		public void turnOnOffRadio() {
			try {

				Itelephone.setRadio(false); // disable wireless
				new Thread() {
					public void run() {
						try {
							sleep(4000);
							Itelephone.setRadio(true); // enable
							// wireless
							DebugUtils.DebugLog(TAG,
									"Itelephone.toggleRadioOnOff() started after 3sec break");

						} catch (Exception ex) {
							DebugUtils.ErrorLog(TAG, "turnonoffradio ",
									ex);
						}
					}
				}.start();

			} catch (Exception ex) {

				DebugUtils.ErrorLog(TAG, "Itelephone.toggleRadioOnOff();",
						ex);
			}

		}

		/**
		 * Registers for call-state changes only; stopListener unregisters the same listener with
		 * LISTEN_NONE.
		 */
		public void startListener() {
			DebugUtils.DebugLog(TAG, "******* Start TAPI Listener ************");
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		public void stopListener() {
			DebugUtils.DebugLog(TAG, "******* Stop TAPI Listener ************");
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

}
