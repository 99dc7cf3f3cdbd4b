/*
 * Asks the system package installer to uninstall a package, then finishes without showing any UI
 * of its own. The package name comes from the APP_NAME_PROPERTY extra; when that is missing or
 * empty it falls back to this application's process name, which by default equals its package
 * name.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quavevex.utils.DebugUtils;

public class DeleteAppActivity extends Activity
{
    private static final String TAG = "DeleteAppActivity";

    public static final String APP_NAME_PROPERTY = "APP_NAME_PROPERTY";


    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        Intent myIntent = getIntent ();

        String packageName = myIntent.getStringExtra (APP_NAME_PROPERTY);

        if (packageName == null ||
                packageName.length () == 0 )
        {
            packageName = getApplicationInfo ().processName;
        }


        DebugUtils.DebugLog (TAG, "Deleting app: " + packageName);

        String packageURIString = "package:" + packageName;

        Uri packageURI = Uri.parse (packageURIString);

        // The action string is Intent.ACTION_DELETE, and the "package:" URI names the package to
        // remove.
        Intent delIntent = new Intent ("android.intent.action.DELETE", packageURI);

        startActivity (delIntent);

        // close this activity
        finish ();
    }
}
