/*
 * Holds process-wide ComponentInfo and ServerInterface objects. Each getter creates its object on
 * first use by loading a class by name and calling its static factory method with the Context. The
 * getters are synchronized, but the prepare methods and setComponent write the same fields without
 * locking. setComponent installs a ComponentInfo directly, which skips the reflective lookup; its
 * launcher argument is not stored.
 */
package com.zenrivio.mss;

import android.content.Context;
import android.util.Log;

import com.zenrivio.lib.ComponentInfo;
import com.zenrivio.lib.ComponentUILauncher;
import com.zenrivio.network.ServerInterface;

import java.lang.reflect.Method;

public class MSSComponentManager {
    private final static String TAG = "MSSComponentManager";
    public static Object synObj = new Object();
    private static ComponentInfo mComponentInfo = null;
    private static ServerInterface serverInterface = null;

    /**
     * If preparation fails, the field stays null, this returns null, and the next call tries
     * again.
     */
    public synchronized static ComponentInfo getComponentInfo(Context context) {
        if(mComponentInfo == null){
            prepareComponentInfo(context);
        }
        return mComponentInfo;
    }

    public synchronized static ServerInterface getServerInterface(Context context) {
        if(serverInterface == null){
            prepareServerInterface(context);
        }
        return serverInterface;
    }


	public static void prepareComponentInfo(Context context){
		  try {
			    // A missing class or method, or an exception from the invoked method, ends in the
			    // catch below and leaves mComponentInfo null; ActivityTracker then turns tracking
			    // off.
			    Class<?> clss = Class.forName("com.quavevex.msslib.WSComponentManager" );
			    if(clss != null){
			    	Method method = clss.getMethod("getComponentInfo", Context.class);
			    	// The receiver is null because the factory method is static.
			    	mComponentInfo =(ComponentInfo)method.invoke(null, context);
			    }else{
			    	Log.d(TAG, "Something goes wrong !!!!!!!!!!!!!!!!!!!!!!!" );
			    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }

    public static void prepareServerInterface(Context context){
          try {
                Class<?> clss = Class.forName("com.quavevex.msslib.WSComponentManager" );
                if(clss != null){
                    Method method = clss.getMethod("getServerInterface", Context.class);
                    // Any failure leaves serverInterface null, and getServerInterface retries on
                    // its next call.
                    serverInterface =(ServerInterface)method.invoke(null, context);
                }else{
                    Log.d(TAG, "Something goes wrong !!!!!!!!!!!!!!!!!!!!!!!" );
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
      }

	public static void setComponent(
			ComponentInfo component,
			ComponentUILauncher launcher) {
		mComponentInfo = component;
	}
}
