/*
 * Gives private access to the app's shared preferences file named CTP_PREFS.
 */
package com.quavevex;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    public static SharedPreferences get(final Context context) {
        return context.getSharedPreferences("CTP_PREFS", Context.MODE_PRIVATE);
    }
}
