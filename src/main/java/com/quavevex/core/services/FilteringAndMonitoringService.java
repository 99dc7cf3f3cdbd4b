package com.quavevex.core.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.quavevex.R;
import com.quavevex.activities.UninstallActivity;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.DeviceManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FilteringAndMonitoringService extends Service {

	private static final String TAG = "FilteringAndMonitoringService";
	private static  final String packageInstallerIdentifier = "com.android.packageinstaller/.UninstallerActivity";
	private static  final String deleteIntentString = "act=android.intent.action.DELETE";
	private static final String marketUninstaller = "Not removing package {0}: has active device admin";
	private static final String SAMSUNG_MINITASKBAR_SERVICE_LOG_ENTRY = "com.sec.minimode.taskcloser.MiniTaskcloserService";
	private static final String SAMSUNG_TABLET_MINIMODE_LAUNCHER_CATEGORY = "com.samsung.category.MINI_MODE_LAUNCHER";    
	private static final String SAMSUNG_TABLET_MINIMODE_LAUNCHER_SERVICE = "com.samsung.action.MINI_MODE_SERVICE";
	private Context mContext;
	private Date m_threadStartTimestamp;
	
	public FilteringAndMonitoringService() {    
	}

	/*
	 * checks the admin enabled or not. If enabled start the logcat monitoring thread. 
	 */
	@Override
	public void onCreate() {
		
		// Without an active device admin the service stops itself, so the thread never starts and
		// mContext stays null.
		if (DeviceManager.getInstance(this.getApplicationContext()).isWSAdminEnabled() == false) {
			DebugUtils.DebugLog(TAG, "Device Admin not enabled");
			this.stopSelf();
		} else {
			mContext = this;
			// Taken before the thread starts so that later lines can be compared with it. logcat
			// first prints its buffered history, and that backlog must not trigger anything.
			m_threadStartTimestamp = new Date();
			logcatThread.setName("ws_logcat_filtering_monitoring");
			logcatThread.start();
			DebugUtils.DebugLog(TAG, "OnCreate logcat stated");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/*
	 * Thread to read the logcat messages and act accordingly.
	 */
	Thread logcatThread = new Thread() {
		
		@Override
		public void run() {
			
			String marketUninstalllog;
			PowerManager pm;
			ArrayList<String> commandLine;
			try {
				// The {0} in marketUninstaller is filled with this app's package name. Each log
				// line is then checked for the whole resulting sentence.
				marketUninstalllog =  StringUtils.populateResourceString(marketUninstaller,new String[] { getApplicationContext().getPackageName() });
		        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
				commandLine = new ArrayList<String>();
		        commandLine.add("logcat");
		        commandLine.add("-v");
		        commandLine.add("time");
		        commandLine.add("-b");
		        commandLine.add("main");
		        // The system buffer is read only above Eclair, and the events buffer only on
		        // Honeycomb.
		        if (PhoneUtils.isGreaterThanEclair(mContext)) {
		        	commandLine.add("-b");
		        	commandLine.add("system");
		        }
		        if (PhoneUtils.isHoneycomb(mContext)) {
		        	commandLine.add("-b");
		        	commandLine.add("events");
		        }
		        
		        commandLine.add("PackageManager:V");
		        commandLine.add("ActivityManager:V");
		        commandLine.add("SearchDialog:V");
		        commandLine.add("AppSecurityPermissions:V");
		        commandLine.add("MiniModeService:D");
		        
		        if (PhoneUtils.isHoneycomb(mContext)) {
		        	commandLine.add("menu_item_selected:V");
		        	commandLine.add("webviewglue:V");
		        	commandLine.add("am_resume_activity:V");
		        }
		        
		        // "*:S" silences every tag not listed above, so only these tags reach the loop
		        // below.
		        commandLine.add("*:S");
		        
		        // Do this as one step to avoid clatter.
				Process process = Runtime.getRuntime().exec((String[]) commandLine.toArray(new String[0]));
				
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				
				String line;
				
				// readLine blocks until logcat writes a line. The loop ends when the stream closes
				// or the screen is off.
				while ((line = bufferedReader.readLine()) != null ) {
					if (pm.isScreenOn()) {
						
						String[] lineParts = line.split(" ");
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
						Date lineDate;
						
						try {
							// With "-v time" a line starts with "MM-dd HH:mm:ss.SSS" and carries
							// no year. The current year is prepended so the first two
							// space-separated parts parse with df.
							lineDate = df.parse(Calendar.getInstance().get(Calendar.YEAR) + "-" + lineParts[0] + " " + lineParts[1]);
							if (m_threadStartTimestamp.before(lineDate)){
								// The package installer was asked to delete something. It is only
								// treated as an attempt on this app if the line names our package
								// and the admin is still active at that moment.
								if(line.contains(deleteIntentString) && line.contains("cmp="+packageInstallerIdentifier)){
									DebugUtils.DebugLog(TAG, "Uninstall activity called check pkg name");
									if(line.contains(getApplicationContext().getPackageName())){
										if(DeviceManager.getInstance(getApplicationContext()).isWSAdminEnabled()){
											DebugUtils.DebugLog(TAG, "show ws uninstall screen");
											showUninstallActivity();
										}
									}else{
										DebugUtils.DebugLog(TAG, "pkg name miss match pkgname "+getApplicationContext().getPackageName());
									}
								}else if(line.contains(marketUninstalllog)){
									DebugUtils.DebugLog(TAG, "show ws uninstall screen as invoked from Market or adb command");
									showUninstallActivity();
				        		} else if (line.contains(SAMSUNG_MINITASKBAR_SERVICE_LOG_ENTRY)) {
				        			haltSamsungTaskKiller();
				        		}
								DebugUtils.DebugLog(TAG, "marketUninstalllog****"+marketUninstalllog+"line "+line);
							}
						}
						catch (ParseException e) {
							DebugUtils.ErrorLog(TAG, "Error parsing line for date - throwing it away.", e);
						} catch (java.text.ParseException e) {
							e.printStackTrace();
						}
						
					} else {
						DebugUtils.DebugLog(TAG, "Screen is off stop the monitoring service");
						// Stops the monitoring service and leaves the loop, so no lines are read
						// while the screen is off.
						mContext.stopService(QuaveVexIntents.MONITORING_SERVICE.getIntentObj());
						break;
					}
				}
				DebugUtils.DebugLog(TAG, "while look terminates");
			} catch (IOException e) {
				DebugUtils.ErrorLog(TAG, "IOException reading input - log collection failed.", e);
			} catch (Exception ex) {
				Log.e(TAG, "exception ", ex);
			}
		}
	};
	
	/*
	 * Calls the Unintall activity.
	 */
	private void showUninstallActivity(){
		// NEW_TASK is required to start an activity from a service context. SINGLE_TOP reuses an
		// instance already on top instead of stacking one per matching log line.
		startActivity(QuaveVexIntents.UNINTALL_ACTIVITY.getIntentObj().setClass(
							getApplicationContext(), UninstallActivity.class).setFlags(
							Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Shows a full-screen toast while the Samsung task killer is being halted.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	try {
	    		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    		View view = li.inflate(R.layout.intermediate_lock_screen, null);
	    		view.cancelLongPress();
	    		
	            Toast mToast = new Toast(getApplicationContext());
	            // FILL stretches the lock layout over the whole screen for the long toast
	            // duration.
	            mToast.setGravity(Gravity.FILL, 0, 0);
	            mToast.setDuration(Toast.LENGTH_LONG);
	            mToast.setView(view);
	            mToast.show();
        	} catch (Exception ex) {
        		Log.e(TAG, "Error while attempting to show toast on samsung task killer block", ex);
        	}
        }
	};
	
	/*
	 * While the device is locked, covers the screen and starts the Samsung mini mode service again.
	 */
	private void haltSamsungTaskKiller() {
		PolicyManager pmanager = PolicyManager.getInstance(getApplicationContext());
		// Only acts while the device is locked. The covering toast and the restart of the mini
		// mode service keep the lock in place.
		if (pmanager != null && pmanager.isDeviceLocked()) {
	    	try {
	    		handler.sendMessage(new Message());
		    	Intent i = new Intent();

			    i.addCategory(SAMSUNG_TABLET_MINIMODE_LAUNCHER_CATEGORY);
			    i.setAction(SAMSUNG_TABLET_MINIMODE_LAUNCHER_SERVICE);
			    startService(i);
	    	} catch (Exception ex) {
	    		Log.e(TAG, "Error while attempting to stop task killer", ex);
	    	}
		}
	}
}
