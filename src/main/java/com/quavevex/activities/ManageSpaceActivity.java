/*
 * Gates and runs the app's clear-data screen. Without an accepted EULA it finishes and kills its
 * own process, and on a locked device it only finishes; otherwise it shows a prompt whose text and
 * PIN field depend on whether the policy manager reports activation. When activated, the OK button
 * or the keyboard action checks the PIN before reset() runs; when not, OK goes straight to
 * reset(). reset() shows a progress dialog and does the teardown on a worker thread, which hands
 * back to the UI thread through resetDone(). The name of any message dialog is kept in displayMsg
 * so it survives instance-state saving and is shown again in onResume.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.quavevex.R;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.DeviceManager;
import com.quavevex.msslib.WSComponentManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.PINUtils.PIN_CHECK;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;

import java.io.File;

public class ManageSpaceActivity extends Activity {

	private static final String TAG = "ManageSpaceActivity";

	private PolicyManager mPolicyManager;

	/**
	 * Bundle key under which displayMsg is saved and restored.
	 */
	private static final String BUNDLE_DISPLAY_MSG = "BUNDLE_DISPLAY_MSG";
	/**
	 * Name of the Constants.DialogID currently shown, or null when there is none; the dismiss
	 * listener clears it only while the activity is not finishing.
	 */
	private String displayMsg = null;
	private Dialog showMsgDialog = null;
	private final Activity mActivity = this;
	/**
	 * Shown by reset() and dismissed by resetDone() or onDestroy, whichever runs first.
	 */
	ProgressDialog mProgDiaglog;
	/**
	 * Set in onDestroy so a worker that finishes after the screen is gone skips the result dialog.
	 */
	private boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The process is killed here, so none of the clear-data UI is built.
		if (!Eula.isEulaAccepted(this)) {
			finish();
			Process.killProcess(Process.myPid());
		} else if (PolicyManager.getInstance(this).isDeviceLocked()) {
			DebugUtils.DebugLog(TAG,
					"***Device is locked user trying to clean the data***");
			finish();
		} else {
			setContentView(R.layout.clear_data);

			mPolicyManager = PolicyManager.getInstance(getApplicationContext());
			String msg = null;
			if (mPolicyManager.isActivated()) {
				msg = getString(R.string.ws_enter_pin_clear_data);
			} else {
				msg = getString(R.string.ws_clear_data);
			}
			msg = StringUtils.populateResourceString(msg, new String[] { getString(R.string.ws_app_name) });

			TextView txtView = (TextView) findViewById(R.id.LabelClearData);
			txtView.setText(msg);

			Button okButton = (Button) findViewById(R.id.ButtonOk);
			final EditText pinEditText = (EditText) findViewById(R.id.EditTextPIN);
			if (mPolicyManager.isActivated()) {
				pinEditText
						.setOnEditorActionListener(new OnEditorActionListener() {

							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								// This parses as (event non-null and ACTION_DOWN) or
								// IME_ACTION_DONE, so a key-down or the Done action triggers the
								// check; returning true consumes every editor action, including
								// those that do not.
								if (event != null
										&& event.getAction() == KeyEvent.ACTION_DOWN ||
										actionId == EditorInfo.IME_ACTION_DONE) {
									checkPIN(pinEditText.getText().toString());
								}
								return true;
							}

						});
			} else {
				pinEditText.setVisibility(View.GONE);
			}

			okButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Activation is read again at click time, not taken from the value seen in
					// onCreate.
					if (mPolicyManager.isActivated()) {
						ManageSpaceActivity.this.checkPIN(pinEditText.getText().toString());
					} else {
						ManageSpaceActivity.this.reset();
					}
				}
			});

			Button cancelButton = (Button) findViewById(R.id.ButtonCancel);
			cancelButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private void reset() {
		mProgDiaglog = ProgressDialog.show(mActivity, "", 
				StringUtils.populateResourceString(
				getString(R.string.ws_clearing_data),
				new String[] { getString(R.string.ws_app_name) }));

		// Teardown runs off the UI thread in this order: disconnect, disable device admin if
		// enabled, cancel all notifications, reset the EULA, then delete data-directory entries.
		Thread thread = new Thread() {
			@Override
			public void run() {
				WSComponentManager
						.disconnectDevice(ManageSpaceActivity.this
								.getApplicationContext());
				if (DeviceManager.getInstance(
						ManageSpaceActivity.this.getApplicationContext())
						.isWSAdminEnabled()) {
					DeviceManager.getInstance(
							ManageSpaceActivity.this.getApplicationContext())
							.disbaleDeviecAdmin();
				}
				NotificationManager notManager = (NotificationManager) ManageSpaceActivity.this
						.getApplicationContext().getSystemService(
								Context.NOTIFICATION_SERVICE);
				notManager.cancelAll();

				Eula.reset(ManageSpaceActivity.this.getApplicationContext());

				try {
					DebugUtils.DebugLog(TAG, "*****Start cleanup file*****");
					PackageManager pm = ManageSpaceActivity.this
							.getApplicationContext().getPackageManager();
					ApplicationInfo appInfo = pm.getApplicationInfo(
							ManageSpaceActivity.this.getApplicationContext()
									.getPackageName(), 0);
					// Delete everything in the data directory except the lib and files entries
					File dataDir = new File(appInfo.dataDir);
					File[] fileList = dataDir.listFiles();
					// Names are matched by substring, so "shared_prefs" or "databases" are deleted
					// while "lib", "files" and any other name containing either word are kept.
					for (File eachFile : fileList) {
						if (!eachFile.getName().contains("lib")
								&& !eachFile.getName().contains("files")) {
							PhoneUtils.deleteDirectoryRecursively(eachFile);
						}
					}
				} catch (Exception e) {
					DebugUtils.ErrorLog(TAG, "exception ", e);
				}
				ManageSpaceActivity.this.resetDone();
			}
		};
		thread.start();
	}

	private void resetDone() {
		// resetDone is called from the worker thread, so UI work is posted. If the activity is
		// already finishing or destroyed, no result dialog is shown.
		runOnUiThread(new Runnable() {

			public void run() {
				if (mProgDiaglog != null && mProgDiaglog.isShowing()) {
					mProgDiaglog.dismiss();
				}
				if (mActivity != null && !mActivity.isFinishing() && !mDestroyed) {
					// bFinish is true, so the result dialog's button or its dismissal ends the
					// process.
					ManageSpaceActivity.this.displayMessage(mActivity, Constants.DialogID.CLEARED_DATA, true);
				}
			}
		});
	}

	/**
	 * A correct PIN starts reset(); every other PIN_CHECK result is mapped to a dialog and shown
	 * with bFinish false, leaving the screen open for another try.
	 */
	public void checkPIN(String pin) {
		PIN_CHECK pinCheck = PINUtils.verifyPIN(pin);
		if (pinCheck == PIN_CHECK.CORRECT_PIN) {
			reset();
		} else {
			displayMessage(mActivity, PINUtils.convertPIN_CHECKToDialogID(pinCheck), false);
		}
	}

	//Save the dialog, if any
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (displayMsg != null) {
			outState.putString(BUNDLE_DISPLAY_MSG, displayMsg);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Null when nothing was saved, in which case onResume shows no dialog.
		displayMsg = savedInstanceState.getString(BUNDLE_DISPLAY_MSG);

	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugUtils.DebugLog(TAG, "onResume");
		// Skipped while a dialog is already showing, so a resume does not stack a second one.
		if (showMsgDialog == null || !showMsgDialog.isShowing()) {
			if (displayMsg != null) {
				Constants.DialogID dialog = Constants.DialogID.valueOf(displayMsg);
				if (dialog != null) {
					// A restored CLEARED_DATA dialog gets bFinish true again, so it still ends the
					// process.
					displayMessage(this, dialog, dialog.equals(Constants.DialogID.CLEARED_DATA));
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		DebugUtils.DebugLog(TAG, "onDestroy");
		mDestroyed = true;

		if (mProgDiaglog != null && mProgDiaglog.isShowing()) {
			mProgDiaglog.dismiss();
			mProgDiaglog = null;
		}

		if (showMsgDialog != null) {
			showMsgDialog.dismiss();
		}

		super.onDestroy();
	}

	/**
	 * Remembers the dialog's name for state saving. A button click finishes and ends the
	 * process only when bFinish is set; otherwise it closes the dialog.
	 */
	private void displayMessage(final Context context, final Constants.DialogID dialog, final boolean bFinish) {
		this.displayMsg = dialog.toString();
		showMsgDialog = DisplayUtils.displayMessage(context, dialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (bFinish) {
					ManageSpaceActivity.this.finish();
					Process.killProcess(Process.myPid());
				} else {
					dialog.dismiss();
				}
			}
		});

		// Dismissal by any means, not only the button, ends the process when bFinish is set.
		showMsgDialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (!ManageSpaceActivity.this.isFinishing()) {
					displayMsg = null;
					if (bFinish) {
						ManageSpaceActivity.this.finish();
						Process.killProcess(Process.myPid());
					}
				}
			}
		});
	}
}
