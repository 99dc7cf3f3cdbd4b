/*
 * Stand-in for the manager of the call and SMS filter (CSF) component, a separate product that is
 * not part of this project. WSComponentManager reaches these methods by reflection on the class
 * name.
 */
package com.zenrivio.csf;

import android.content.Context;

import com.zenrivio.commands.CommandInterface;
import com.zenrivio.lib.ComponentEventReceiver;
import com.zenrivio.lib.ComponentInfo;
import com.zenrivio.lib.ComponentUILauncher;
import com.zenrivio.stub.StandInComponent;

public class CSFComponentManager {
	private static final StandInComponent COMPONENT =
			new StandInComponent("Call and SMS filter", ComponentInfo.COMPONENT_CSF);

	public static ComponentUILauncher getComponentUILauncher(Context context) {
		return COMPONENT;
	}

	public static ComponentEventReceiver getComponentEventReceiver(Context context) {
		return COMPONENT;
	}

	public static CommandInterface getCommandInterface(Context context) {
		return COMPONENT;
	}
}
