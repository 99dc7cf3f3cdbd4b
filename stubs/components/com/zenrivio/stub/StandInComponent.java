/*
 * Stand-in for the suite's components (virus scan, call and SMS filter, safe browsing, app
 * alert): separate products that are not part of this project and are not rebuilt. Each
 * component's manager hands out one of these. Its screens show the component's name and the state
 * the app reports for it; events and server commands are only logged, and it builds no command.
 */
package com.zenrivio.stub;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.CommandInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.lib.ComponentEventReceiver;
import com.zenrivio.lib.ComponentUILauncher;

public class StandInComponent
		implements ComponentUILauncher, ComponentEventReceiver, CommandInterface {
	private static final String TAG = "StandInComponent";

	private final String mName;
	private final int mComponentId;

	/** componentId is one of ComponentInfo's COMPONENT_* ids. */
	public StandInComponent(String name, int componentId) {
		mName = name;
		mComponentId = componentId;
	}

	public void displayMainMenu(Context context) {
		show(context, mName);
	}

	public void displaySettings(Context context) {
		show(context, mName + " settings");
	}

	// The app hands over an activity or its application context, so the screen gets a new task.
	private void show(Context context, String title) {
		context.startActivity(new Intent(context, StandInComponentActivity.class)
				.putExtra(StandInComponentActivity.EXTRA_TITLE, title)
				.putExtra(StandInComponentActivity.EXTRA_COMPONENT_ID, mComponentId)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public int userActivated() {
		log("user activated");
		return 0;
	}

	public void messageReceived(String src, String message) {
		log("message from " + src);
	}

	public void subscriptionChanged(int licenseType, long duration) {
		log("licence type now " + licenseType + ", " + duration + " ms left");
	}

	public void componentEnabled() {
		log("enabled");
	}

	public void componentDisabled() {
		log("disabled");
	}

	public void disconnectDevice() {
		log("device disconnected");
	}

	public BaseCommand createCommand(Context context, Commands command) {
		log("no command " + command);
		return null;
	}

	public void onServerCommand(Context context, BaseCommand command) {
		log("server command " + command);
	}

	private void log(String event) {
		Log.d(TAG, mName + ": " + event);
	}
}
