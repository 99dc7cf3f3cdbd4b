package com.zenrivio.lib;

import android.content.Context;

/**
 * Opens a component's screens. Each component manager hands one out through its static
 * getComponentUILauncher(Context).
 */
public interface ComponentUILauncher {
	public void displayMainMenu(Context context);
	public void displaySettings(Context context);
}
