package com.quavevex.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quavevex.R;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.msslib.WSComponentManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for finding installed apps that conflict with this one, warning about them, and reading
 * this app's version.
 */
public class ApplicationUtils {
	private final static String TAG = "ApplicationUtils";

	/**
	 * Exact package names. A match needs string equality, so a listed name does not cover packages
	 * that only share its prefix.
	 */
	final static String [] competitorProduct = new String[] {
		"com.lookout",
		"com.symantec.mobilesecurity",
		"com.nqmobile.antivirus20",
		"org.antivirus",
		"com.trendmicro.tmmssuite",
		"com.virusFree",
		"com.webroot.security",
		"com.kms",
		"com.lookout.cleaner.droiddream",
		"com.lookout.labs.planb",
		"com.trendmicro.tmmsessential",
		"com.antivirus.trial",
		"com.webroot.security.full",
		"com.asurion.android.mobilerecovery",
		"com.asurion.android.mobilerecovery.att",
		"com.smrtguard",
	};
	
	/**
	 * Set only when containsBadApp finds a match. They stay empty until then, and a later call
	 * that finds nothing leaves the previous values in place.
	 */
	public static String conflictPackageName = "";
	public static String conflictAppName = "";
	
	/**
	 * 
	 * static method to check if installed applications contain a competitor product
	 * or another of our own components
	 * @param context
	 * @return true if a conflicting application is installed
	 */
	static Set<String> competitorSet = null;
	static Set<String> mcafeeSet = null;
	/**
	 * The competitor list is checked first and returns on a hit, so the conflict fields then name
	 * the competitor.
	 */
	public static boolean hasConflictingApp(Context context) {		
		
		if(competitorSet == null) {
			competitorSet = new HashSet<String>();
			for(String appName : competitorProduct){
				competitorSet.add(appName);
			}
		}
		
		if(containsBadApp(context, competitorSet)){
			return true;
		}
		
		// The isDisplayed checks run only when this set is first built, so later config changes do
		// not add or remove these two names.
		if(mcafeeSet == null){
			mcafeeSet = new HashSet<String>();
			if(MSSComponentConfig.EWS.isDisplayed(context)){
				mcafeeSet.add("com.quavevex");
			}
			
			if(MSSComponentConfig.ESiteAdvisor.isDisplayed(context)){
				mcafeeSet.add("com.zenrivio.android.siteadvisor.service");
			}
		}
		
		// Package names are added on every call and never removed, so this set only grows for the
		// life of the process.
		if(MSSComponentConfig.EVSM.isDisplayed(context)){
			List<PackageInfo> list = WSComponentManager.getVSMPackageNameList(context);
			if(list !=  null){
				for(PackageInfo pInfo : list){
					mcafeeSet.add(pInfo.packageName);
				}
			}
		}
		return containsBadApp(context, mcafeeSet);
	}
	
	/**
	 * Compares ApplicationInfo.processName, not packageName. These match unless an app sets its
	 * own process name. Our own process is skipped so the app never reports itself. Returns on the
	 * first match in PackageManager order.
	 */
	public static boolean containsBadApp(Context context, Set<String> setApp){
		
		String ourPkgName = context.getApplicationInfo().processName;
		
		final PackageManager pm = context.getPackageManager();
		//get a list of installed apps.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if(!setApp.contains(packageInfo.processName) || packageInfo.processName.equals(ourPkgName)) {
				continue;
			}
			
			//set associate info
			conflictPackageName =  packageInfo.processName;
			
			// If the label lookup fails, conflictAppName keeps whatever value it held before.
			try {
				conflictAppName = pm.getApplicationLabel(pm.getApplicationInfo(conflictPackageName, PackageManager.GET_META_DATA)).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			DebugUtils.DebugLog(TAG, "package name = " + conflictPackageName);
			DebugUtils.DebugLog(TAG, "app name = " + conflictAppName);

			return true;
		}
		return false;
	}
	
	/**
	 * Matches on processName, so an app whose process name differs from its package name is not
	 * found by package name.
	 */
	public static boolean isAppExist(Context context, String appPackageName){
	    final PackageManager pm = context.getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.processName.equals(appPackageName)) {
                return true;
            }
        }
        return false;
	}
	
	/**
	 * Only exact names from competitorProduct trigger a warning. Each one gets both a toast, with
	 * 8000 passed as its duration, and an uninstall notification.
	 */
	public static void checkBlackListAppInstall(Intent intent, Context context){
		//get the package name of the newly installed app
		String strPkgUri = intent.getDataString();
		final String strPkgName = getPkgName(strPkgUri);
		
		DebugUtils.DebugLog(TAG, "package added = " + strPkgName);	
		for(String pkgName : competitorProduct) {
			if(pkgName.equals(strPkgName)) {
				String message = getBlackListAppWarningMessasge(context, strPkgName);
				DisplayUtils.displayToast(context, message, 8000);
				showBlackListWarning(context, strPkgName, getAppNameFromPackageName(context, strPkgName));
			}
		}
	}
    
    /**
     * Strips the scheme from a package URI: "package:com.example" gives "com.example". Other
     * strings are returned unchanged. A null argument throws.
     */
    public static String getPkgName(String strPkgUri) {
		String strPkgName;
		if(strPkgUri.startsWith("package:")){
			strPkgName = strPkgUri.substring("package:".length());
		} else {
			strPkgName = strPkgUri;
		}
		return strPkgName;
	}
    
    /**
     * Tapping the notification opens the system uninstall screen for packageName. Every warning
     * uses the same notification id, so a newer warning replaces the one shown.
     */
    public static void showBlackListWarning(Context context, String packageName, String appName) {
		String message = context.getString(R.string.ws_acenter_warning_apps_conflict);
		message = StringUtils.populateResourceString(message, 
				new String[] { context.getString(R.string.ws_app_name), appName, appName });
		
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, Constants.CONFLICT_APP_WARNING_NOTIFICATION, uninstallIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		DisplayUtils.displayNotification(context, message, Constants.CONFLICT_APP_WARNING_NOTIFICATION, contentIntent);
	}
	
	/**
	 * Always uses the ws_acenter_warning_norton template, whichever listed package matched.
	 */
	public static String getBlackListAppWarningMessasge(Context context, String packageName) {
		String appName = getAppNameFromPackageName(context, packageName);
		
		String message = context.getString(R.string.ws_acenter_warning_norton);
		message = StringUtils.populateResourceString(message, 
				new String[] { context.getString(R.string.ws_app_name), appName, appName });
		return message;
	}
	
	/**
	 * Use Package Manager to get an application's displayed name.
	 * @param packageName
	 * @return the application label, or an empty string if the package is not found
	 */
	public static String getAppNameFromPackageName(Context context, String packageName){
		final PackageManager pm = context.getPackageManager();
		String appName = "";
		try {
			appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 
					PackageManager.GET_META_DATA)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}
	
	 /**
     * Get the version name of this application
     * @param context
     * @return the version name, or "?" if the package is not found
     */
    public static String getVersionNumber(Context context){
    	// "?" is returned only when the lookup throws. pi.versionName itself can be null if the
    	// manifest declares none.
    	String version = "?";
    	String packageName = context.getPackageName();

    	try {
    		PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
    		version = pi.versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		DebugUtils.ErrorLog(TAG, "Package name not found", e);
    	}         
    	return version;
    }
}
