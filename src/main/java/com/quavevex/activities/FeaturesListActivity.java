/*
 * Shows a single purchase dialog and no content of its own. The dialog holds a heading and text
 * for one feature, chosen by the EXTRA_FEATURE extra, above a list of every feature whose
 * configuration says it is displayed. Buy now starts the purchase flow and finishes the activity
 * for payment methods 1 and 3, and No thanks finishes it. Any dismissal also finishes the
 * activity, unless the activity is already being destroyed. The dialog is opened with showDialog,
 * so the platform restores it after recreation and onCreate opens it only on a fresh start.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.quavevex.R;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.FeatureConfig;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.ODTUtils;

public class FeaturesListActivity extends Activity
{
	private static String TAG = "FeaturesListActivity";

	// Swallows the search key while the dialog is shown
	private static final DialogInterface.OnKeyListener DISABLE_SEARCH_KEY = new DialogInterface.OnKeyListener ()
	{
		@Override
		public boolean onKey (final DialogInterface dialog, final int keyCode, final KeyEvent event)
		{
			// Returning true marks the search key as consumed; every other key falls through to
			// the dialog's default handling.
			return KeyEvent.KEYCODE_SEARCH == keyCode;
		}
	};

	/**
	 * Holds the name of a FeatureItems constant; getShownFeature reads it.
	 */
	public static String EXTRA_FEATURE = "EXTRA_FEATURE";

	/**
	 * Lets the dismiss listener tell a dismissal caused by teardown from one made by the user.
	 */
	private boolean mIsActivityDestroyed = false;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		requestWindowFeature (Window.FEATURE_NO_TITLE);

		if (savedInstanceState == null)
		{
			// After recreation the platform restores dialogs opened through showDialog, so the
			// call is needed only when there is no saved state.
			showDialog (1);
		}
	}

	@Override
	protected void onDestroy ()
	{
		// Set before super.onDestroy, which dismisses managed dialogs, so that dismissal does not
		// call finish on an activity already being destroyed.
		mIsActivityDestroyed = true;

		super.onDestroy ();
	}

	/**
	 * showDialog calls this once for its id; the id is not checked because the activity has only
	 * this one dialog.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder (this);

		builder.setTitle (R.string.ws_app_name);

		builder.setPositiveButton (R.string.ws_payment_buy_now, new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				// Start purchase
				ODTUtils.startODT (FeaturesListActivity.this);

				// Read after the purchase flow has started; payment methods 1 and 3 finish the
				// activity right here.
				int val = ConfigManager.getInstance (FeaturesListActivity.this).getIntegerConfig (ConfigManager.Configuration.ODT_PAYMENT_METHOD);

				switch (val)
				{
				// Close the list for these payment methods
				case 1:
				case 3:
					finish ();
					break;
				}
			}
		});

		builder.setNegativeButton (R.string.ws_btn_no_thanks, new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				// Finish the list if we've clicked the no
				finish ();
			}
		});

		final LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);

		final View featuresView = inflater.inflate (R.layout.features_list, null);

		// The chosen feature sets the heading and text. Each view lookup is null-checked, so a
		// layout without that id simply leaves the part out.
		final FeatureItems shownFeature = getShownFeature ();

		final TextView titleView = (TextView) featuresView.findViewById (R.id.ws_title);
		if (titleView != null)
		{
			titleView.setText (shownFeature.getTitle (this));
		}

		final TextView textView = (TextView) featuresView.findViewById (R.id.ws_text);
		if (textView != null)
		{
			textView.setText (shownFeature.getText (this));
		}

		final ViewGroup listView = (ViewGroup) featuresView.findViewById (R.id.ws_list);
		if (listView != null)
		{
			// Rows follow enum declaration order, and any feature whose config reports it as not
			// displayed is skipped.
			for (final FeatureList feature : FeatureList.values ())
			{
				if (feature.isDisplayed (this))
				{
					listView.addView (feature.createFeatureView (this));
				}
			}
		}

		builder.setView (featuresView);

		final Dialog dialog = builder.create ();

		// A back press cancels the dialog, which dismisses it and so finishes the activity through
		// the listener below.
		dialog.setCancelable (true);
		dialog.setOnKeyListener (FeaturesListActivity.DISABLE_SEARCH_KEY);

		dialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
		{
			@Override
			public void onDismiss (DialogInterface dialog)
			{
				if (!mIsActivityDestroyed)
				{
					finish ();
				}
			}
		});

		return dialog;
	}

	/**
	 * Maps the extra to a constant by name. A missing extra makes valueOf throw on null, and an
	 * unknown name makes it throw too; either way the error is logged and EBackup is used.
	 */
	private FeatureItems getShownFeature ()
	{
		FeatureItems feature = FeatureItems.EBackup;

		try
		{
			feature = FeatureItems.valueOf (getIntent ().getStringExtra (EXTRA_FEATURE));
		}
		catch (Exception e)
		{
			DebugUtils.ErrorLog (TAG, "getShownFeature()", e);
		}

		return feature;
	}

	/**
	 * Features listed in the dialog, each tied to the config object that decides whether it
	 * appears and to the string resource for its row.
	 */
	public static enum FeatureList
	{
		EVSM (MSSComponentConfig.EVSM, R.string.ws_feature_vsm),
		EAA (MSSComponentConfig.EAppAlert, R.string.ws_menu_appalert),
		ECSF (MSSComponentConfig.ECSF, R.string.ws_menu_csf),
		EBackup (WSFeatureConfig.EMainMenu_BackupData, R.string.ws_feature_br),
		ELock (WSFeatureConfig.EMainMenu_SecurePhone, R.string.ws_feature_lw),
		ELocate (WSFeatureConfig.ETrack_Location, R.string.ws_feature_lt),
		ESA (MSSComponentConfig.ESiteAdvisor, R.string.ws_feature_sa),
		;

		private final FeatureConfig mConfig;
		private final int mNameId;

		private FeatureList (final FeatureConfig config,
		                     final int name)
		{
			mConfig = config;
			mNameId = name;
		}

		public boolean isDisplayed (Context context)
		{
			return mConfig.isDisplayed (context);
		}

		/**
		 * Inflates a new row with no parent, so the caller's addView attaches it; if the row
		 * layout lacks ws_title, the row is added without a name.
		 */
		public View createFeatureView (Context context)
		{
			final LayoutInflater inflater =
					(LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

			final View view = inflater.inflate (R.layout.features_list_item, null);

			final TextView title = (TextView) view.findViewById (R.id.ws_title);
			if (title != null)
			{
				title.setText (mNameId);
			}

			return view;
		}
	}

	/**
	 * Heading and text string resources for the feature the dialog promotes; the constant names
	 * are the values EXTRA_FEATURE is matched against.
	 */
	public static enum FeatureItems
	{
		EVSM (R.string.ws_feature_vsm_title, R.string.ws_feature_vsm_text),
		ECSF (R.string.ws_menu_csf, R.string.ws_menu_csf_sub),
		EAA (R.string.ws_menu_appalert, R.string.ws_menu_appalert_sub),
		EBackup (R.string.ws_feature_backup_title, R.string.ws_feature_backup_text),
		ERestore (R.string.ws_feature_restore_title, R.string.ws_feature_restore_text),
		EWipe (R.string.ws_feature_wipe_title, R.string.ws_feature_wipe_text),
		ELock (R.string.ws_feature_lock_title, R.string.ws_feature_lock_text),
		ESA (R.string.ws_feature_sa_title, R.string.ws_feature_sa_text),
		;

		private final int mNameId;
		private final int mDescriptionId;

		private FeatureItems (final int name,
		                      final int desc)
		{
			mNameId = name;
			mDescriptionId = desc;
		}

		public String getTitle (Context context)
		{
			return context.getString (mNameId);
		}

		public String getText (Context context)
		{
			return context.getString (mDescriptionId);
		}
	}
}
