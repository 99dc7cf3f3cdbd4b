/*
 * Stand-in for the manager of the virus scan (VSM) component, a separate product that is not part
 * of this project. WSComponentManager reaches these methods by reflection on the class name.
 */
package com.zenrivio.vsm;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import com.zenrivio.commands.CommandInterface;
import com.zenrivio.lib.ComponentEventReceiver;
import com.zenrivio.lib.ComponentInfo;
import com.zenrivio.lib.ComponentUILauncher;
import com.zenrivio.stub.StandInComponent;

public class VSMComponentManager {
	private static final StandInComponent COMPONENT =
			new StandInComponent("Virus scan", ComponentInfo.COMPONENT_VSM);

	public static ComponentUILauncher getComponentUILauncher(Context context) {
		return COMPONENT;
	}

	public static ComponentEventReceiver getComponentEventReceiver(Context context) {
		return COMPONENT;
	}

	public static CommandInterface getCommandInterface(Context context) {
		return COMPONENT;
	}

	/** No package of the component is installed beside the app. */
	public static List<PackageInfo> getInstalledComponent(Context context) {
		return new ArrayList<PackageInfo>();
	}
}
