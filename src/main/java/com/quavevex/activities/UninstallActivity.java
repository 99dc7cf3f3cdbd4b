package com.quavevex.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.quavevex.R;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.DeviceManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;

/**
 * Confirmation screen before uninstalling. The Settings and package installer processes are killed
 * on creation, on cancel and when the user leaves.
 */
public class UninstallActivity extends Activity implements View.OnClickListener {
	private final String TAG = "UninstallActivity";

	PolicyManager mPolManager;
	private final int btnleftPedding = 10;
	private final int btnrightPedding = 10;
	private boolean goBackonCancel = false;

	public static final int API_LEVEL = 8;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uninstall);
		context = this;

		// When true, Back and cancel return to the caller instead of the home screen.
		goBackonCancel = getIntent().getBooleanExtra("GO_BACK_ON_CANCEL",
				false);

		mPolManager = PolicyManager.getInstance(context);

		// With device admin on but the app not activated, or in free mode, admin is removed and
		// the screen closes without asking. Free mode with GO_BACK_ON_CANCEL also starts the
		// uninstall.
		if (DeviceManager.getInstance(getApplicationContext())
				.isWSAdminEnabled() == true) {
			boolean isFree = ConfigManager.getInstance(context).isFree();
			if (!mPolManager.isActivated() || isFree) {
				// disable device adim and go back unistall
				DebugUtils
						.DebugLog(TAG,
								"onCreate device adming set and we are not active or in free mode");
				DeviceManager.getInstance(getApplicationContext())
						.disbaleDeviecAdmin();
				if (isFree && goBackonCancel) {
					PhoneUtils.uninstallThisApp(this);
				}
				finish();
				return;
			}
		}

		Button ok_btn = (Button) findViewById(R.id.uninstallOKBtn);
		Button cancel_btn = (Button) findViewById(R.id.uninstallCancelBtn);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		display.getHeight();

		// set widths for btns
		int btnWidht = (width / 2);
		// first button
		ok_btn.setWidth(btnWidht - btnleftPedding);
		// second button
		cancel_btn.setWidth(btnWidht - btnrightPedding);

		// set button oclick listeners
		ok_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		killSettinsApp();
	}

	public void OnStop() {
		DebugUtils.DebugLog("UninstallActivity", "****On Stop****");
		super.onStop();
		killSettinsApp();
		ShowHome();
		finish();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the screen closes it, unless uninstall was already confirmed.
		if (PhoneUtils.isUnInstallAPPSet() == false) {
			killSettinsApp();
			ShowHome();
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		boolean result = false;
		switch (KeyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is swallowed unless GO_BACK_ON_CANCEL was set.
			if (goBackonCancel) {
				return super.onKeyDown(KeyCode, event);
			}
			result = true;
			break;
		default:
			result = super.onKeyDown(KeyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.uninstallOKBtn:
			// With admin on, confirming only removes device admin and goes home. The uninstall
			// starts only when admin is off.
			if (DeviceManager.getInstance(getApplicationContext())
					.isWSAdminEnabled()) {
				PhoneUtils.setUNInstallApp(true);
				DeviceManager.getInstance(getApplicationContext())
						.disbaleDeviecAdmin();
				ShowHome();
				finish();
			} else {
				PhoneUtils.setUNInstallApp(true);
				PhoneUtils.uninstallThisApp(context);
				finish();
			}
			break;
		case R.id.uninstallCancelBtn:
			// Finsh the application
			PhoneUtils.setUNInstallApp(false);
			killSettinsApp();
			ShowHome();
			finish();
			break;
		}
	}

	public void OnPause() {
		DebugUtils.DebugLog("UninstallActivity", "OnPause");
		super.onResume();
		PhoneUtils.setUNInstallApp(false);
		killSettinsApp();
		ShowHome();
		finish();
	}

	public void OnResume() {
		DebugUtils.DebugLog("UninstallActivity", "onResume");
		super.onResume();
		PhoneUtils.setUNInstallApp(false);
		killSettinsApp();
		ShowHome();
		finish();

	}

	public void OnDestroy() {
		DebugUtils.DebugLog("UninstallActivity", "onDestroy");
		super.onDestroy();
		PhoneUtils.setUNInstallApp(false);
		killSettinsApp();
		ShowHome();
	}

	private void ShowHome() {
		// Home is launched only when not returning to the caller.
		if (goBackonCancel == false) {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
	}

	private void killSettinsApp() {
		// Kill the settings and package installer processes
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		// restartPackage below API 8, killBackgroundProcesses from 8 on.
		if (Build.VERSION.SDK_INT < API_LEVEL) {
			am.restartPackage("com.android.settings");
			am.restartPackage("com.android.packageinstaller");
		} else {
			am.killBackgroundProcesses("com.android.settings");
			am.killBackgroundProcesses("com.android.packageinstaller");
		}
	}

}
