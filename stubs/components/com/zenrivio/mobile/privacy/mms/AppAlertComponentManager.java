/*
 * Stand-in for the manager of the app alert (AA) component, a separate product that is not part of
 * this project. WSComponentManager reaches these methods by reflection on the class name.
 */
package com.zenrivio.mobile.privacy.mms;

import android.content.Context;

import com.zenrivio.lib.ComponentEventReceiver;
import com.zenrivio.lib.ComponentInfo;
import com.zenrivio.lib.ComponentUILauncher;
import com.zenrivio.stub.StandInComponent;

public class AppAlertComponentManager {
	private static final StandInComponent COMPONENT =
			new StandInComponent("App alert", ComponentInfo.COMPONENT_AA);

	public static ComponentUILauncher getComponentUILauncher(Context context) {
		return COMPONENT;
	}

	public static ComponentEventReceiver getComponentEventReceiver(Context context) {
		return COMPONENT;
	}
}
