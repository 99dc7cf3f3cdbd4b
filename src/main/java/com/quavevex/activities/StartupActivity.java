/*
 * Startup screen that asks an activation state manager for the device's activation state and shows
 * a screen or message for that state. onCreate sets the title and gets the manager, passing this
 * activity as its StateListener. onResume shows a waiting screen for states 1 or 6 and asks the
 * server for the state; any other state finishes the activity. Results come back through newState,
 * which moves to the UI thread before initUIBasedOnState swaps the layout.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quavevex.R;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

public class StartupActivity extends Activity implements StateListener
{
	ActivationStateManager mActivationStateManager;
	final Activity mActivity = this;
	ProgressDialog mProgDiaglog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String appName = getString(R.string.ws_app_name);
		// The title resource is a template that StringUtils.populateResourceString fills with the
		// app name.
		setTitle(StringUtils.populateResourceString(getString(R.string.ws_screen_title_activation), new String[] { appName } ));
		mActivationStateManager = ActivationStateManager.getInstance(getApplicationContext(), this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Only states 1 and 6 need a server lookup, so the activity never stays open for any other
		// stored state.
		if (1 == mActivationStateManager.getState() || 6 == mActivationStateManager.getState())
		{
			// The state 1 layout is shown before the lookup starts, so there is a screen while the
			// server answers.
			initUIBasedOnState(1);
			mActivationStateManager.findStateFromServer();
		}
		else
		{
			// No need to look for State....
			finish();
		}
	}

	/**
	 * Each call replaces the content view for the new state, and states outside 1 to 4 leave the
	 * screen unchanged.
	 */
	private void initUIBasedOnState(int actState)
	{
		// The null check covers the case where no progress dialog was ever created.
		if (null != mProgDiaglog)
		{
			if (mProgDiaglog.isShowing())
			{
				mProgDiaglog.dismiss();
			}
		}

		switch (actState)
		{
		case 1:
			setContentView(R.layout.startup_unknown_view);
			String msg4 = getString(R.string.ws_protected_by_ws);
			msg4 = StringUtils.populateResourceString(msg4, new String[] { getString(R.string.ws_app_name) } );
			TextView txtViewProtByWS = (TextView) findViewById(R.id.StartupText);
			txtViewProtByWS.setText(msg4);
			break;
		case 2:
			setContentView(R.layout.startup_not_act_view);
			String msg6 = getString(R.string.ws_startup_network_not_registered);
			msg6 = StringUtils.populateResourceString(msg6, new String[] { getString(R.string.ws_app_name) } );
			TextView txtViewNotAct = (TextView) findViewById(R.id.StartupText);
			StringUtils.applyStylesToString(txtViewNotAct, msg6);
			Button registerNow = (Button)findViewById(R.id.ButtonRegisterNow);
			registerNow.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					// The manager's memory is released here because this activity finishes right
					// after starting the splash screen.
					mActivationStateManager.freeMemoryUsed();
					startActivity(QuaveVexIntents.SHOW_SPLASH.getIntentObj());
					finish();
				}});
			Button registerLater = (Button)findViewById(R.id.ButtonRegisterLater);
			registerLater.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					String msg = getString(R.string.ws_register_later_msg);
					msg = StringUtils.populateResourceString(msg, new String[] { getString(R.string.ws_app_name) } );
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					finish();
				}});
			break;
		case 3:
			// No need to set contentView as we will be finishing activity immediately
			String msg1 = getString(R.string.ws_startup_activated_diff_sim);
			msg1 = StringUtils.populateResourceString(msg1, new String[] { getString(R.string.ws_app_name) } );
			Toast.makeText(getApplicationContext(), msg1, Toast.LENGTH_LONG).show();
			// States 3 and 4 release the manager's memory before finishing, as case 2 does when
			// registering now.
			mActivationStateManager.freeMemoryUsed();
			finish();
			break;
		case 4:
			String msg2 = getString(R.string.ws_startup_activated_same_sim);
			msg2 = StringUtils.populateResourceString(msg2, new String[] { getString(R.string.ws_app_name) } );
			Toast.makeText(getApplicationContext(), msg2, Toast.LENGTH_LONG).show();
			mActivationStateManager.freeMemoryUsed();
			finish();
			break;
		default:
			break;
		}
	}

	// Updates the UI on the UI thread for the new activation state
	public void newState(int actState)
	{
		// setContentView and Toast must run on the UI thread, and this callback may arrive from
		// another thread.
		runOnUiThread(new Runnable() {
			public void run() {
				initUIBasedOnState(actState);
			}
		});
	}
	/**
	 * Toast and timeout callbacks from the manager are ignored by this activity.
	 */
	public void showToast(String text, int duration) { }
	public void stateTimedOut(int actState) { }
}
