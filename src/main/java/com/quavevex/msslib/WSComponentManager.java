/*
 * Connects the app to four components, VSM, CSF, SA and AA, whose manager classes are found by
 * class name at runtime. Each operation loads a manager through getMethod, invokes one of its
 * static Context factories to get an event receiver, command interface or UI launcher, and calls
 * one method on the result. Every component call sits in its own try block, so an absent or
 * failing component is logged and skipped. Broadcasts and server-command hand-offs run on a newly
 * started thread; the rest run on the caller's thread.
 */
package com.quavevex.msslib;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.CommandInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.lib.ComponentEventReceiver;
import com.zenrivio.lib.ComponentInfo;
import com.zenrivio.lib.ComponentUILauncher;
import com.zenrivio.mss.ui.ActivityTracker;
import com.zenrivio.network.ServerInterface;
import com.quavevex.commands.WSCommandExecutor;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;

import java.lang.reflect.Method;
import java.util.List;

public class WSComponentManager 
{
	private static final String TAG = "WSComponentManager";
	
	/**
	 * These manager classes are named as strings and loaded by reflection. A component whose class
	 * cannot be loaded makes the lookup throw, and every caller catches that.
	 */
	private static final String VSM_MANAGER_CLASS = "com.zenrivio.vsm.VSMComponentManager";
	private static final String CSF_MANAGER_CLASS = "com.zenrivio.csf.CSFComponentManager";
	private static final String SA_MANAGER_CLASS = "com.zenrivio.android.mmssuite.SAComponentManager";
	private static final String AA_MANAGER_CLASS = "com.zenrivio.mobile.privacy.mms.AppAlertComponentManager";
	
	/**
	 * These are the public static factory methods each manager must expose, each taking a single
	 * Context; getMethod looks them up by this name and that parameter type.
	 */
	private static final String METHOD_GET_INSTALLED_PACKAGE_NAME 	= "getInstalledComponent";
	private static final String METHOD_GET_COMMAND_INTERFACE 		= "getCommandInterface";
	private static final String METHOD_GET_COMPONENT_EVENT_RECEIVER 	= "getComponentEventReceiver";
	private static final String METHOD_GET_COMPONENT_UI_LAUNCHER		= "getComponentUILauncher";
	
	/**
	 * Each of these is created on first request and reused. The context given at creation is kept,
	 * and contexts passed to later calls are ignored.
	 */
	private static ComponentInfoImpl componentInfoImpl = null;
	private static ServerInterface serverInterfaceImpl = null;
	private static WSCommandExecutor wsCommandExecutor = null;
	
	/**
	 * Returns the shared ComponentInfoImpl, building it on the first call. setComponentImpl fills
	 * the same field, so whichever of the two runs first decides the context.
	 */
	public static ComponentInfo getComponentInfo(Context context) {
		if (componentInfoImpl == null) {
			componentInfoImpl = new ComponentInfoImpl(context);
		}
		return componentInfoImpl;
	}
	
	/**
	 * Returns the shared NetworkInterfaceImpl, built on the first call with that call's context.
	 */
	public static ServerInterface getServerInterface(Context context){
		if(serverInterfaceImpl == null){
			serverInterfaceImpl = new NetworkInterfaceImpl(context);
		}
		return serverInterfaceImpl;
	}

	/**
	 * Tells each component to disconnect, in the order VSM, SA, CSF, AA, then calls
	 * PhoneUtils.resetWaveSecure. All of this runs on the calling thread, unlike userActivated.
	 * Each component has its own try block, so a missing one does not stop the rest.
	 */
	public static void disconnectDevice(Context context)
	{
		try{
			  Method getComponentMethod = getMethod(VSM_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
			  // invoke gets null as its receiver because the factory is static; if the method were
			  // an instance method, the call would throw and end up in the catch.
			  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
			  componentEventReceiver.disconnectDevice();
		}catch (Exception e) {
			DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
		}
		try{
			  Method getComponentMethod = getMethod(SA_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
			  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
			  componentEventReceiver.disconnectDevice();
		}catch (Exception e) {
			DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
		}
		
		try{
			  Method getComponentMethod = getMethod(CSF_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
			  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
			  componentEventReceiver.disconnectDevice();
		}catch (Exception e) {
			DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
		}
		
		try{
			  Method getComponentMethod = getMethod(AA_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
			  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
			  componentEventReceiver.disconnectDevice();
		}catch (Exception e) {
			DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
		}
		
		// This runs even when every component call above failed, because each failure is caught.
		PhoneUtils.resetWaveSecure(context);
	}
	
	/**
	 * Commands for the app itself all go to one WSCommandExecutor, made on first use and reused on
	 * the calling thread.
	 */
	public static void onWSServerCommand (Context context,BaseCommand baseCommand){
		if(wsCommandExecutor == null){
			wsCommandExecutor = new WSCommandExecutor();
		}
		wsCommandExecutor.onServerCommand(context, baseCommand);
	}
	public static void launchVSMScreen(Context context) {
		// Launch the VSM screens here
		try{
			// ActivityTracker is told that a non-tracked activity is starting before the
			// component's screen opens. Only launchVSMScreen also records component 1 as the last
			// component.
			ActivityTracker.startingNonTrackedActivity();
			ActivityTracker.setLastComponent(1);

			  Method getComponentMethod = getMethod(VSM_MANAGER_CLASS,METHOD_GET_COMPONENT_UI_LAUNCHER);
			  ComponentUILauncher componentUILauncher = (ComponentUILauncher) getComponentMethod.invoke(null,context);
			  componentUILauncher.displayMainMenu(context);
			 
		}catch (Exception e) {
			DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
		}
	}
	
	/**
	 * Opens VSM's settings rather than its main menu, and leaves the last component unchanged.
	 */
	public static void launchVSMSettings(Context context) {
		// Launch the VSM settings screen here
		try {
			ActivityTracker.startingNonTrackedActivity();
			
			  Method getComponentMethod = getMethod(VSM_MANAGER_CLASS,METHOD_GET_COMPONENT_UI_LAUNCHER);
			  ComponentUILauncher componentUILauncher = (ComponentUILauncher) getComponentMethod.invoke(null,context);
			  componentUILauncher.displaySettings(context);
			 
		} catch (Exception e) {
			// Failures are printed with their stack trace rather than logged through DebugUtils.
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the instance the same way getComponentInfo does but returns nothing; it has no
	 * effect once an instance exists.
	 */
	public static void setComponentImpl(Context context) {
		if (componentInfoImpl == null) {
			componentInfoImpl = new ComponentInfoImpl(context);
		}
	}

	/**
	 * Broadcasts activation to VSM, CSF, SA and AA, in that order, on a new thread. The caller
	 * returns at once, possibly before any component has been told. A failure is only logged and
	 * does not skip the later components.
	 */
	public static void userActivated(final Context context)
	{
		new Thread(){
			public void run(){
				//Call to userActivated method of VSM
				try{
					  Method getComponentMethod = getMethod(VSM_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
					  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
					  componentEventReceiver.userActivated();
					  
				}catch (Exception e) {
					DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
				}
				
				//Call to userActivated method of CSF
				try{	
					  Method getComponentMethod = getMethod(CSF_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
					  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
					  componentEventReceiver.userActivated();
					  					
				}catch (Exception e) {
					DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
				}
				
				//Call to userActivated method of SA
				try{	
					  Method getComponentMethod = getMethod(SA_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
					  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
					  componentEventReceiver.userActivated();
					
				}catch (Exception e) {
					DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
				}
				
				//Call to userActivated method of AA
				try{	
					  Method getComponentMethod = getMethod(AA_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
					  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
					  componentEventReceiver.userActivated();
					
				}catch (Exception e) {
					DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
				}
			}
		}.start();
	}
	
	/**
	 * Reads the stored license type on the caller's thread. Then, on a new thread, it tells VSM,
	 * CSF, SA and AA, in that order, the normalised type and the given duration.
	 */
	public static void update_SubscriptionChange(final Context context, long duration) {
		
		int eventCode = ConfigManager.getInstance(context).getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE);
		int subscriptionType = 0;
		
		// Only license types 0 to 4 are passed on, anything else is reported as 0
		switch (eventCode) {
		
		case 0:
			subscriptionType = 0;
			break;
		case 1:
			subscriptionType = 1;
			break;
		case 2:
			subscriptionType = 2;
			break;
		case 3:
			subscriptionType = 3;
			break;
		case 4:
			subscriptionType = 4;
			break;
		default:
			break;
		}
		// Copied into a final local so the anonymous thread below can read it.
		final int mssType = subscriptionType;
		
		new Thread(){
			public void run(){
				DebugUtils.DebugLog(TAG,"Informing other components about subscription change: " + mssType);

				//Call to subscriptionChanged method of VSM
				try{	
					  Method getComponentMethod = getMethod(VSM_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
					  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
					  // duration is passed unchanged to every component, while mssType is the
					  // normalised license type, for example 0 for a stored 7.
					  componentEventReceiver.subscriptionChanged(mssType, duration);					
				}catch (Exception e) {
					DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
				}
				
				//Call to subscriptionChanged method of CSF
				try{	
					  Method getComponentMethod = getMethod(CSF_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
					  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
					  componentEventReceiver.subscriptionChanged(mssType, duration);
				}catch (Exception e) {
					DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
				}
				
				//Call to subscriptionChanged method of SA			
				try{	
					  Method getComponentMethod = getMethod(SA_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
					  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
					  componentEventReceiver.subscriptionChanged(mssType, duration);
					
				}catch (Exception e) {
					DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
				}
				
				//Call to subscriptionChanged method of AA			
				try{	
					  Method getComponentMethod = getMethod(AA_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
					  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
					  componentEventReceiver.subscriptionChanged(mssType, duration);
					
				}catch (Exception e) {
					DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
				}
			}
		}.start();
	}
	
	/**
	 * Asks the VSM manager for its installed packages. Returns null when VSM cannot be reached or
	 * the call fails, so callers must check for null. The cast is unchecked, so a list holding
	 * other element types fails only when its items are read.
	 */
	public static List<PackageInfo> getVSMPackageNameList(Context context){
		List<PackageInfo> packageList = null;
		
		try{
			Method getComponentMethod = getMethod(VSM_MANAGER_CLASS, METHOD_GET_INSTALLED_PACKAGE_NAME);
			packageList =  (List<PackageInfo>) getComponentMethod.invoke(null,context);
		} catch (Exception e) {
			DebugUtils.ErrorLog(TAG,"",e);
		} 
		return packageList;
	}

	/**
	 * Builds a command through VSM's command interface. Returns null on any failure, including VSM
	 * not being present.
	 */
	public static BaseCommand getVSMCommand(Context context,Commands command){
		BaseCommand baseCommand = null;
		try{	
				Method getComponentMethod = getMethod(VSM_MANAGER_CLASS, METHOD_GET_COMMAND_INTERFACE);
				CommandInterface commandInterface = (CommandInterface) getComponentMethod.invoke(null,context);
				baseCommand =  commandInterface.createCommand(context, command);
		}catch (Exception e) {
			DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
		}

		return baseCommand;
	}
	
	/**
	 * Hands the server command to VSM on a new thread and returns at once; the caller learns
	 * nothing of success or failure.
	 */
	public static void onVSMServerCommand(final Context context,final BaseCommand baseCommand){
		
		new Thread(){
			public void run(){
				// Hand the server command over to VSM
				try{	
						Method getComponentMethod = getMethod(VSM_MANAGER_CLASS, METHOD_GET_COMMAND_INTERFACE);
						CommandInterface commandInterface = (CommandInterface) getComponentMethod.invoke(null,context);
						commandInterface.onServerCommand(context, baseCommand);
					
				}catch (Exception e) {
					DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
				}
			}
		}.start();
		
		
	}
	
	/**
	 * Unlike launchVSMScreen, this does not set the last component in ActivityTracker.
	 */
	public static void launchCSFScreen(Context context) {
		// Launch the CSF screens here
		try{
			ActivityTracker.startingNonTrackedActivity();
			  Method getComponentMethod = getMethod(CSF_MANAGER_CLASS,METHOD_GET_COMPONENT_UI_LAUNCHER);
			  ComponentUILauncher componentUILauncher = (ComponentUILauncher) getComponentMethod.invoke(null,context);
			  componentUILauncher.displayMainMenu(context);
			  
		}catch (Exception e) {
			DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
		}
	}
	
	public static void launchCSFSettings(Context context) {
		// Launch the CSF settings screen here
		
		try {
			ActivityTracker.startingNonTrackedActivity();
			  Method getComponentMethod = getMethod(CSF_MANAGER_CLASS,METHOD_GET_COMPONENT_UI_LAUNCHER);
			  ComponentUILauncher componentUILauncher = (ComponentUILauncher) getComponentMethod.invoke(null,context);
			  componentUILauncher.displaySettings(context);
			  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as getVSMCommand but for CSF; returns null when CSF cannot be reached.
	 */
	public static BaseCommand getCSFCommand(Context context,Commands command){
		BaseCommand baseCommand = null;
		try{	
				Method getComponentMethod = getMethod(CSF_MANAGER_CLASS, METHOD_GET_COMMAND_INTERFACE);
				CommandInterface commandInterface = (CommandInterface) getComponentMethod.invoke(null,context);
				baseCommand =  commandInterface.createCommand(context, command);
		}catch (Exception e) {
			DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
		}
		
		return baseCommand;
	}
	
	/**
	 * Same as onVSMServerCommand, but for CSF.
	 */
	public static void onCSFServerCommand(final Context context,final BaseCommand baseCommand){
		
		new Thread(){
			public void run(){
				// Hand the server command over to CSF
				try{	
						Method getComponentMethod = getMethod(CSF_MANAGER_CLASS, METHOD_GET_COMMAND_INTERFACE);
						CommandInterface commandInterface = (CommandInterface) getComponentMethod.invoke(null,context);
						commandInterface.onServerCommand(context, baseCommand);
					
				}catch (Exception e) {
					DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
				}
			}
		}.start();
	}
	
	/**
	 * The SA main menu is opened through the same tracker-then-reflection sequence as the other
	 * launchers.
	 */
	public static void launchSAScreen(Context context) {
		// Launch the SA screen
		DebugUtils.DebugLog(TAG,"Launching SA UI");
		try{
			ActivityTracker.startingNonTrackedActivity();
			  Method getComponentMethod = getMethod(SA_MANAGER_CLASS,METHOD_GET_COMPONENT_UI_LAUNCHER);
			  ComponentUILauncher componentUILauncher = (ComponentUILauncher) getComponentMethod.invoke(null,context);
			  componentUILauncher.displayMainMenu(context);
			  
		}catch (Exception e) {
			DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
		}
	}
	
	/**
	 * enableSA and disableSA only log and pass a state code to changeSAEnablingState.
	 */
	public static void enableSA(Context context) {
		DebugUtils.DebugLog(TAG,"Enabling SA");
		changeSAEnablingState(context, SA_ENABLING);
	}
	
	public static void disableSA(Context context) {
		DebugUtils.DebugLog(TAG,"Disabling SA");
		changeSAEnablingState(context, SA_DISABLING);
	}
	
	/**
	 * These are state codes for changeSAEnablingState. Only SA_DISABLING disables; any other
	 * value, for example 1 or 0, enables SA.
	 */
	public static final int SA_ENABLING				=	1;
	public static final int SA_DISABLING				=	2;
	
	/**
	 * Runs on a new thread, so enableSA and disableSA return before SA sees the change. Two quick
	 * calls each start their own thread, and the order in which they reach SA is not fixed.
	 */
	public static void changeSAEnablingState (final Context context,final int state){
		new Thread(){
			
			public void run(){
				try{
					  Method getComponentMethod = getMethod(SA_MANAGER_CLASS,METHOD_GET_COMPONENT_EVENT_RECEIVER);
					  ComponentEventReceiver componentEventReceiver = (ComponentEventReceiver) getComponentMethod.invoke(null,context);
					  if(state == SA_DISABLING){
							componentEventReceiver.componentDisabled();
						}else {
							componentEventReceiver.componentEnabled();
						}
				}catch (Exception e) {
					DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
				}
			}
		}.start();
	}
	
	/**
	 * Same steps as launchCSFScreen, for AA.
	 */
	public static void launchAAScreen(Context context) {
		// Launch the AA screen
		
		try{
			ActivityTracker.startingNonTrackedActivity();
			  Method getComponentMethod = getMethod(AA_MANAGER_CLASS,METHOD_GET_COMPONENT_UI_LAUNCHER);
			  ComponentUILauncher componentUILauncher = (ComponentUILauncher) getComponentMethod.invoke(null,context);
			  componentUILauncher.displayMainMenu(context);
			  
		}catch (Exception e) {
			DebugUtils.DebugLog(TAG,"Exception - " + e.toString());
		}
	}
	
	/**
	 * Same steps as launchCSFSettings, for AA.
	 */
	public static void launchAASettings(Context context) {
		// Launch the AA settings screen here
		
		try {

			ActivityTracker.startingNonTrackedActivity();
			  Method getComponentMethod = getMethod(AA_MANAGER_CLASS,METHOD_GET_COMPONENT_UI_LAUNCHER);
			  ComponentUILauncher componentUILauncher = (ComponentUILauncher) getComponentMethod.invoke(null,context);
			  componentUILauncher.displaySettings(context);
			  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	// Looks up the static methodName(Context) of the given component manager class
	private static Method getMethod(String className, String methodName)
	throws ClassNotFoundException, SecurityException,
	NoSuchMethodException {

		Method getComponentMethod = null;
		// When the component's class is not in the app, Class.forName throws
		// ClassNotFoundException, which the caller's catch handles.
		Class<?> componentManager = Class.forName(className);
		if (componentManager != null) {
			// getMethod finds only public methods whose single parameter is exactly Context;
			// otherwise it throws NoSuchMethodException.
			getComponentMethod = componentManager.getMethod(methodName, Context.class);
		} else {
			DebugUtils.DebugLog(TAG, "Something goes wrong !!!!!!!!!!!!!!!!!!!!!!!");
		}
		return getComponentMethod;
	}
}
