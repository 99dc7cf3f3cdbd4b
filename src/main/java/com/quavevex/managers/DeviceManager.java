package com.quavevex.managers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.quavevex.R;
import com.quavevex.core.WSDeviceReceiver;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;

public class DeviceManager {

    private static final String TAG = "DeviceManager";

    private static DeviceManager mInstance = null;

    Context mContext;

    DevicePolicyManager mDPM;
    ActivityManager mAM;
    ComponentName mDeviceAdmin;

    /**
     * Return Singular instance of current object
     * 
     * @param context: Caller context
     * @return an object of current DeviceManager class
     */
    public static DeviceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DeviceManager(context.getApplicationContext());
            mInstance.mContext = context.getApplicationContext();
        } else if (mInstance.mContext == null) {
            mInstance.mContext = context;
        }

        return mInstance;
    }
    
    /**
     * Set the current instance to null
     */
    public static void setInstanceToNull()
    {
     mInstance = null;
    }
    

    /**
     * Normal constructor
     * 
     * @param context
     *            : Caller context
     */
    private DeviceManager(Context context) {
        if (PhoneUtils.getSDKVersion(context) > 7) {
            mDPM = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            mAM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            mDeviceAdmin = new ComponentName(context, WSDeviceReceiver.class);
        }
    }

    /**
     * Using android method to disable WSDeviceReceiver of receiving Intent for
     * protected actions's being called
     */
    public void disbaleDeviecAdmin() {
        mDPM.removeActiveAdmin(mDeviceAdmin);
    }

    /**
     * Enable WS admin to protected action, such as set password
     * 
     * @param activity
     *            : Caller activity
     */
    public void enableWSAdmin(Activity activity) {
        String appName = mContext.getString(R.string.ws_app_name);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, StringUtils
                .populateResourceString(mContext.getString(R.string.ws_device_admin_reason),
                        new String[] {
                            appName
                        }));
        activity.startActivity(intent);
    }

    /**
     * Check to see if WS admin has being enabled or not
     * 
     * @return true: If WS admin has being enabled false: If WS admin has not
     *         being enabled
     */
    public boolean isWSAdminEnabled() {
        if (PhoneUtils.getSDKVersion(mContext) > 7) {
            return mDPM.isAdminActive(mDeviceAdmin);
        } else return false;
    }

    /**
     * Lock device now
     */
    public void lockNow() {
        try {
            mDPM.lockNow();
        } catch (SecurityException e) {
            DebugUtils.ErrorLog(TAG, "WSAdmin needs to be enabled first", e);
        }
    }

    /**
     * Set new password to device
     * 
     * @param password
     */
    public void setPassword(String password) {
        try {
            mDPM.resetPassword(password, 0);
        } catch (SecurityException e) {
            DebugUtils.ErrorLog(TAG, "WSAdmin needs to be enabled first", e);
        }
    }

    /**
     * Check to see if current password is appropriate or not
     * 
     * @return true : Good password false: Bad password
     */
    public boolean isPasswordSet() {
        return mDPM.isActivePasswordSufficient();
    }

    /**
     * Set password minimum length to 1 if no minimum length is set
     */
    public void setMinimumPasswordLengthIfRequired() {
        if (mDPM.getPasswordMinimumLength(mDeviceAdmin) == 0) {
            mDPM.setPasswordMinimumLength(mDeviceAdmin, 1);
        }
    }

    /**
     * Display debugging information
     */
    public void displaySetPasswordQualities() {
        DebugUtils.DebugLog(TAG, "getPasswordMinimumLength "
                + mDPM.getPasswordMinimumLength(mDeviceAdmin));
        DebugUtils.DebugLog(TAG, "getPasswordQuality "
                + mDPM.getPasswordQuality(mDeviceAdmin));
        DebugUtils.DebugLog(TAG, "getMaximumFailedPasswordsForWipe "
                + mDPM.getMaximumFailedPasswordsForWipe(mDeviceAdmin));
    }

    /**
     * Reset minimum password length to zero
     */
    public void resetMinimumPasswordLength() {
        mDPM.setPasswordMinimumLength(mDeviceAdmin, 0);
    }

}
