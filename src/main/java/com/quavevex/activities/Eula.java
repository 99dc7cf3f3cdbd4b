/*
 * Stores whether the end-user agreement was accepted as one boolean in the private "eula"
 * preferences file, and shows the agreement dialog when it was not. show returns true at once if
 * the agreement was already accepted. Otherwise it shows a scrollable dialog with the localized
 * agreement URL filled in and clickable, and returns false. Accepting stores true and then calls
 * back an activity that implements OnEulaAgreedTo. Refusing or cancelling finishes the activity.
 * reset and forceAccept write the flag directly.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavevex.R;
import com.quavevex.utils.StringUtils;

public class Eula {
	
	public static final String PREFERENCES_EULA = "eula";

	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	
	
	/**
	 * Implemented by an activity that must carry on once the user accepts; show calls it only
	 * after the flag is stored.
	 */
	interface OnEulaAgreedTo{
		void onEulaAgreedTo();
	}
	
	public static void reset(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(Eula.PREFERENCES_EULA, Activity.MODE_PRIVATE);
		preferences.edit().putBoolean(Eula.PREFERENCE_EULA_ACCEPTED, false).commit();
	}
	
	public static void forceAccept(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(Eula.PREFERENCES_EULA, Activity.MODE_PRIVATE);
		preferences.edit().putBoolean(Eula.PREFERENCE_EULA_ACCEPTED, true).commit();
	}
	
	/**
	 * A false return means the dialog is now showing, and the user's answer arrives through the
	 * button and cancel handlers, not through this value.
	 */
	static boolean show(final Activity activity) {
		boolean eulaAccepted = false;
		
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.ws_eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ws_eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accept(preferences);
					if(activity instanceof OnEulaAgreedTo)
					{
						((OnEulaAgreedTo)activity).onEulaAgreedTo();
					}
				}
			});
			builder.setNegativeButton(R.string.ws_eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					refuse(activity);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					refuse(activity);
				}
			});

			// Set the WS localized Eula URL
			String eula = activity.getString(R.string.ws_eula);
			// Fills the agreement URL string into the placeholder of the localized agreement text.
			eula = StringUtils.populateResourceString(eula, new String[]
			{
				activity.getString(R.string.ws_eula_url)
			});
			
			SpannableString s = new SpannableString(eula);
			// Linkify turns web URLs in the text into clickable spans, and the LinkMovementMethod
			// set below makes taps on them open the link.
			Linkify.addLinks(s,Linkify.WEB_URLS);

			//message is a TextView
			TextView message = new TextView(activity);
			message.setTextSize(18);
			message.setPadding(20, 10, 20, 0);
			message.setText(s);
			message.setMovementMethod(LinkMovementMethod.getInstance());

			//put the text view in a scroll view so that
			//if the text is too long for the screen, the view is scrollable
			ScrollView sv = new ScrollView(activity);
			sv.addView(message);
					
			builder.setView(sv);
						
			builder.create().show();
		} else {
			eulaAccepted = true;
		}
		return eulaAccepted;
	}

	/**
	 * commit writes synchronously, so the flag is stored before the OnEulaAgreedTo callback runs.
	 */
	private static void accept(SharedPreferences preferences) {
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
	}

	private static void refuse(Activity activity) {
		activity.finish();
	}
	
	public static boolean isEulaAccepted(Context context)
	{
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
	}
}
