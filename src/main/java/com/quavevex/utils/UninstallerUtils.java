/*
 * Connects the app to a separate companion package, UNINSTALL_PROTECTION_PACKAGE. It checks
 * whether that package is installed, compares its version code with VERSION_CODE, opens a market
 * search for it, and pushes PINs and lists to it as broadcasts scoped to that package. The methods
 * that send, install or check upgrades do nothing unless the UPA_ENABLED config flag is on.
 * Sending also needs getUPACommunicationProtocol to return 0. Each broadcast carries its payload
 * in the data URI as a prefix followed by a value, or as extras with the fixed "list" suffix.
 */
package com.quavevex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;

/**
 * Utilities for Uninstall Listener.
 * 
 */
public class UninstallerUtils {
    public static final String UNINSTALL_PROTECTION_PACKAGE = "com.quavevex.uninstall_listener";
    public static final String UNINSTALLER_APK = "uninstalllistener.apk";

    /**
     * Data URI prefixes that come before the value; for example, a user PIN of 1234 is sent with
     * data "pin:1234".
     */
    public static final String MASTER_PIN = "spin:";
    public static final String USER_PIN = "pin:";
    public static final String BUDDY_LIST = "bl:";
    public static final String BUDDY_LIST_EXTRA = "BL";
    /**
     * Compared with the installed version code by isUninstallerAppUpgradeAvailable; an installed
     * code below 1 reports an upgrade.
     */
    public static final int VERSION_CODE = 1; // expected version code of the Uninstall Protection app

    private static final String TAG = "UninstallerUtils";

    /**
     * Checks the provided package name for the predefined protection package name.
     * 
     * @param strPackageName the package name to check
     * @return True if the provided package name contains the predefined protection package name; otherwise, false.
     */
    public static boolean isUninstallerPackage(String strPackageName) {
        // This is a substring test, not an equality test, so any name containing the protection
        // package name also matches; a null argument throws NullPointerException.
        if (strPackageName.indexOf(UNINSTALL_PROTECTION_PACKAGE) != -1) {
            return true;
        }

        return false;
    }

    public static void setupUninstallListenerApp(Context context) {
        if (!ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.UPA_ENABLED)) {
            return;
        }

        // Only protocol 0 is handled: -1 and any other value send nothing.
        int nProtCode = getUPACommunicationProtocol(context);
        if (nProtCode != -1) {
            if (nProtCode == 0) {
                PolicyManager policyManager = PolicyManager.getInstance(context);

                // Three separate broadcasts are sent: user PIN, master PIN and buddy list, each
                // built from a fresh intent so that data and extras do not carry over.
                Intent pinIntent = QuaveVexIntents.getIntent(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString())
                                                   .getIntentObj();
                pinIntent.setData(Uri.parse(USER_PIN + policyManager.getUserPIN()));
                pinIntent.setPackage(UNINSTALL_PROTECTION_PACKAGE);
                context.sendBroadcast(pinIntent);

                Intent spinIntent = QuaveVexIntents.getIntent(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString())
                .getIntentObj();
                spinIntent.setData(Uri.parse(MASTER_PIN + policyManager.getMasterPIN()));
                spinIntent.setPackage(UNINSTALL_PROTECTION_PACKAGE);
                context.sendBroadcast(spinIntent);

                Intent buddyIntent = QuaveVexIntents.getIntent(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString())
                                                     .getIntentObj();
                buddyIntent.setData(Uri.parse(BUDDY_LIST + "list"));
                // The data URI holds only the fixed "bl:list" marker, so the actual buddy numbers
                // travel in the "BL" extra.
                buddyIntent.putExtra(BUDDY_LIST_EXTRA, policyManager.getBuddyNumersAsString(false, false));
                buddyIntent.setPackage(UNINSTALL_PROTECTION_PACKAGE);
                context.sendBroadcast(buddyIntent);
            }
        }
    }

    /**
     * Opens the market search for the Uninstall Protection app.
     * 
     * @param context The context used to start the market activity.
     */
    public static void installUninstallerListener(Context context) {
        if (!ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.UPA_ENABLED)) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an Activity,
        // and Android rejects starting an activity from a non-Activity context without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://search?q=pname:com.quavevex.uninstall_listener"));
        context.startActivity(intent);
    }

    /**
     * @param context the application context
     * @return true if an Uninstall Protection app is installed; otherwise, false.
     */
    public static boolean isUninstallerAppInstalled(Context context) {
        return PhoneUtils.isAppInstalled(context.getApplicationContext(), UNINSTALL_PROTECTION_PACKAGE);
    }

    /**
     * @return true if the phone can install a Uninstall Protection app; otherwise false;
     */
    public static boolean canInstallUninstallerApp() {
        return true;
    }

    /**
     * @param context the application context
     * @return true if an software update is available; otherwise, false.
     */
    public static boolean isUninstallerAppUpgradeAvailable(Context context) {
        boolean bFlag = false;

        if (!ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.UPA_ENABLED)) {
            return bFlag;
        }

        // For example, an installed code of 0 gives 1 > 0 and reports an upgrade, while a code of
        // 1 or higher returns false.
        int nVCode = PhoneUtils.getInstalledAppVersionCode(context, UNINSTALL_PROTECTION_PACKAGE);
        if (VERSION_CODE > nVCode) {
            bFlag = true;
        }

        return bFlag;
    }

    /**
     * Removes the uninstall protection app apk resource from storage.
     */
    public static void removeUninstallerApk(Context context) {
        // Deletes from the app's private files area; the boolean result is ignored, so a file that
        // is already absent is not treated as an error.
        context.deleteFile(UNINSTALLER_APK);
    }

    public static void sendDatatToUPA(Context context, String strScheme, String strData) {
        if (!ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.UPA_ENABLED)) {
            return;
        }
        int nProtCode = getUPACommunicationProtocol(context);
        if (nProtCode != -1) {
            if (nProtCode == 0) {
                Intent i = QuaveVexIntents.getIntent(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString())
                                   .getIntentObj();
                // The scheme and the data are joined directly, so the scheme must already end with
                // its separator; for example, USER_PIN with "1234" gives "pin:1234".
                i.setData(Uri.parse(strScheme + strData));
                i.setPackage(UNINSTALL_PROTECTION_PACKAGE);
                context.sendBroadcast(i);
            }

        }

    }

    public static void sendDatatToUPA(Context context, String strScheme, Bundle extras) {
        if (!ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.UPA_ENABLED)) {
            return;
        }
        int nProtCode = getUPACommunicationProtocol(context);
        if (nProtCode != -1) {
            if (nProtCode == 0) {
                Intent i = QuaveVexIntents.getIntent(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString())
                .getIntentObj();
                // Like the buddy-list broadcast, the URI holds only the scheme plus "list", and
                // the whole payload is in the extras bundle.
                i.setData(Uri.parse(strScheme + "list"));
                i.putExtras(extras);
                i.setPackage(UNINSTALL_PROTECTION_PACKAGE);
                context.sendBroadcast(i);
            }

        }
    }

    private static int getUPACommunicationProtocol(Context context) {
        int value = -1;
        // The version name is split on "." and, when it has exactly three parts, the middle part
        // is the protocol; for example, "1.0.5" gives 0 and "2.3.1" gives 3.
        String[] splits = StringUtils.split(
                PhoneUtils.getInstalledAppVersionName(context, UninstallerUtils.UNINSTALL_PROTECTION_PACKAGE), ".");
        if (splits.length == 3) {
            try {
                return Integer.parseInt(splits[1]);
            } catch (Exception ex) {
                // A non-numeric middle part is logged and falls through to the install check below
                // instead of returning.
                com.quavevex.utils.DebugUtils.ErrorLog(TAG, "Error in parsing UPA version name", ex);
            }
        }

        // Fallback when the version name does not have three parts or cannot be parsed: 0 if the
        // package is installed, otherwise -1.
        if (isUninstallerAppInstalled(context))
            value = 0;

        return value;
    }
}
