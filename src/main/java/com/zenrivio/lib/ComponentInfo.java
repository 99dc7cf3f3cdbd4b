/*
 * Reports the host app's activation and license state and which components are enabled or visible,
 * and can start user authentication on an activity.
 */
package com.zenrivio.lib;

import android.app.Activity;
import android.content.Context;

public interface ComponentInfo {
	public static final int PAYMENT_UNINITILIZED = 0;
	public static final int PAYMENT_TRIAL = 1;
	public static final int PAYMENT_FREE = 2;
	public static final int PAYMENT_FULLPERIODIC = 3;
	public static final int PAYMENT_FULLUNLIMITED = 4;
	
	/**
	 * Commands stores these ids per command, and isComponentEnabled and isComponentVisible take
	 * one as their argument.
	 */
	public static final int COMPONENT_WS = 0;
	public static final int COMPONENT_VSM = 1;
	public static final int COMPONENT_SA = 2;
	public static final int COMPONENT_AA = 3;
	public static final int COMPONENT_CSF = 4;
	
	public boolean isActivated();
	public int getLicenseType();
	public long getLicenseTimeRemaining();
	public boolean isComponentEnabled( int componentId );
	public boolean isComponentVisible( int componentId );
	public void authenticateUser( Activity pActivity );
	public boolean isPINActivityPresent();
	public Context getApplicationContext();
}
