/*
 * Runs a paged tutorial that shows two feature panels per page, then hands the user on to the main
 * menu, the action center or an email form. onCreate filters the fixed welcomeText table down to
 * the features the configuration displays. It then recomputes the item and page counts, binds both
 * panels' views and reads the starting page and PIN from the launching intent. Each Next or Back
 * click changes mnState and calls initScreen, which redraws both panels for that page. On the last
 * page Next may first show a beta or trial dialog whose buttons lead to finishWelcome; the pending
 * dialog's ID is kept in displayMsg so it survives an instance-state save and restore.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.mss.ui.MMSBaseActivity;
import com.quavevex.R;
import com.quavevex.commands.CommandWrapper;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.FeatureConfig;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.managers.BrandManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.ODTUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Welcome Activity.
 *
 */
public class WelcomeActivity extends MMSBaseActivity implements View.OnClickListener
{
	private static final String TAG = "WelcomeActivity";
	/**
	 * Intent extra key for the 1-based page to open on; onClick writes the same key as a literal
	 * string.
	 */
	public static final String WELCOME_STATE_STRING = "WelcomeStateString";
	private ConfigManager 			mConfigManager;
	/**
	 * PIN from the launching intent, passed as the fourth placeholder value to every panel string.
	 */
	String mstrPIN;
	/**
	 * Key under which the pending dialog's ID name is saved and restored.
	 */
	private final String BUNDLE_DISPLAY_MSG = "BUNDLE_DISPLAY_MSG";
	
	/**
	 * Current tutorial page, starting at 1 (a state of 0 from the intent is treated as 1)
	 */
	private int mnState = 1;

	/*
	 * If you add another screen to this you have to update:
	 * MAX_ITEMS,
	 * welcomeText,
	 * featureConfigs
	 */
	private int MAX_ITEMS = 10;
	
	/**
	 * This is the array where the default strings are hardcoded
	 * If you add another screen to this you have to update:
	 * MAX_ITEMS,
	 * welcomeText,
	 * featureConfigs
	 */
	private int welcomeText[][] = 
	{
		{					
			R.string.ws_welcome_login_1,
			R.string.ws_welcome_login_2,
			R.string.ws_blank,
			R.drawable.ws_login
		},
		{
			R.string.ws_welcome_location_text_1,
			R.string.ws_welcome_location_text_2,
			R.string.ws_blank,
			R.drawable.ws_location,
		},
		{
			R.string.ws_welcome_lock_text_1,
			R.string.ws_welcome_lock_text_2,
			R.string.ws_blank,
			R.drawable.ws_welcome_lock,
		},
		{
			R.string.ws_welcome_backup_restore_text_1,
			R.string.ws_welcome_backup_restore_text_2,
			R.string.ws_blank,
			R.drawable.ws_backup_tut
		},
		{		
			R.string.ws_welcome_wipe_text_1,
			R.string.ws_welcome_wipe_text_2,
			R.string.ws_blank,
			R.drawable.ws_wipe_tut
		},
		{					 					
			R.string.ws_welcome_vsm_1,
			R.string.ws_welcome_vsm_2,
			R.string.ws_blank,
			R.drawable.ws_welcome_vsm 
		},
		
		{					 					
			R.string.ws_menu_csf, 
			R.string.ws_menu_csf_sub,
			R.string.ws_blank,
			R.drawable.ws_welcome_csf 			
		},         			
		{					 					
			R.string.ws_menu_appalert, 
			R.string.ws_menu_appalert_sub,
			R.string.ws_blank,
			R.drawable.ws_welcome_aa 			
		},
		{					 					
			R.string.ws_menu_site_advisor, 
			R.string.ws_menu_site_advisor_sub,
			R.string.ws_blank,
			R.drawable.ws_welcome_sa 			
		},
		{ 					
			R.string.ws_welcome_mob_site_1, 
			R.string.ws_welcome_mob_site_2, 
			R.string.ws_blank, 
			R.drawable.ws_welcome_mobile_web											
		}
	};
	
	/**
	 * Entries of welcomeText whose feature is displayed, filled in onCreate
	 */
	private int textToDisplay[][] = new int[MAX_ITEMS][]; 
	
	/**
	 * Feature deciding whether the matching entry of welcomeText is shown.
	 * If you add another screen to this you have to update:
	 * MAX_ITEMS,
	 * welcomeText,
	 * featureConfigs
	 */
	private FeatureConfig featureConfigs[] = 
	{
			MSSComponentConfig.EEnabled,								
			MSSComponentConfig.EWS,
			MSSComponentConfig.EWS,
			MSSComponentConfig.EWS, 
			MSSComponentConfig.EWS,
			MSSComponentConfig.EVSM,
			MSSComponentConfig.ECSF,
			MSSComponentConfig.EAppAlert,
			MSSComponentConfig.ESiteAdvisor,
			MSSComponentConfig.EWS, 
	};
	
	/**
	 * Page count, rounded up because each page shows two items: 10 items give 5 pages, 7 give 4.
	 * It is recomputed in onCreate after filtering.
	 */
	private int MAX_SCREENS = MAX_ITEMS/2 + MAX_ITEMS % 2;
	
	//Views in the screen to populate
	private TextView[] 			mTutTextView1      		= new TextView[2];
	/**
	 * Index 0 is the upper panel (TutorialMidLayout) and index 1 the lower one
	 * (TutorialMid2Layout).
	 */
	private TextView[] 			mTutTextView2      		= new TextView[2];
	private ImageView[] 		mTutImageIcon      		= new ImageView[2];
	private TextView 			mTutPageText       		= null;
	/**
	 * Lets the anonymous listeners pass the activity as the dialog context, since this inside them
	 * means the listener.
	 */
	private Activity thisActivity = this;
	
	/**
	 * Name of the Constants.DialogID currently shown, or null; it is saved in onSaveInstanceState
	 * and cleared when the dialog's button is pressed.
	 */
	String displayMsg  = null;
	Dialog showMsgDialog  = null;
	
	
	//OnCreate Methods
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Context ctx = getApplicationContext();
		int currntIndex = 0;
		
		// The login entry is kept when either the EWS or the EVSM feature is displayed, so
		// featureConfigs[0] is not consulted and the loop starts at 1.
		if(MSSComponentConfig.EWS.isDisplayed(ctx) || MSSComponentConfig.EVSM.isDisplayed(ctx))
		{
			textToDisplay[currntIndex] = welcomeText[0];
			currntIndex++;
		}
		
		// Kept entries are packed to the front in table order; slots from currntIndex on stay
		// null.
		for(int i=1; i < MAX_ITEMS; i++)
		{
			if(featureConfigs[i].isDisplayed(ctx))
			{
				textToDisplay[currntIndex] = welcomeText[i];
				currntIndex++;
			}
		}
		// From here MAX_ITEMS is the number of kept entries, which initScreen uses to decide
		// whether the lower panel has content; 7 kept entries give 4 pages, the last with one
		// panel.
		MAX_ITEMS = currntIndex;
		MAX_SCREENS = MAX_ITEMS/2 + MAX_ITEMS % 2;
		
		String strAppName = getString(R.string.ws_app_name);		
		setTitle(StringUtils.populateResourceString(getString(R.string.ws_screen_title_welcome), new String[] {strAppName}));
		
		mConfigManager = ConfigManager.getInstance(getApplicationContext());
							
		setContentView(R.layout.welcome);
		
		BrandManager.setDrawable(this, new int[]{R.id.Banner}, new int[]{1});
		
		//Register event listeners
		Button b = (Button) findViewById(R.id.ButtonBack);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.ButtonNext);
		b.setOnClickListener(this);		
		
		//Initialize views
		View v = findViewById(R.id.TutorialMidLayout);
		mTutTextView1[0] = (TextView) v.findViewById(R.id.TutorialText1);
		mTutTextView2[0] = (TextView) v.findViewById(R.id.TutorialText2);		
		mTutImageIcon[0] = (ImageView) v.findViewById(R.id.TutorialIcon);							
		v = findViewById(R.id.TutorialMid2Layout);
		mTutTextView1[1] = (TextView) v.findViewById(R.id.TutorialText1);
		mTutTextView2[1] = (TextView) v.findViewById(R.id.TutorialText2);		
		mTutImageIcon[1] = (ImageView) v.findViewById(R.id.TutorialIcon);							
	
		mTutPageText = (TextView) findViewById(R.id.TutorialPageText);

		mstrPIN = getIntent().getStringExtra(QuaveVexIntents.SHOW_WELCOME_PIN_EXTRA.toString());

		Bundle e = getIntent().getExtras();
		if(e != null)
		{
			// getInt yields 0 when the key is absent, so a missing page is treated as page 1.
			mnState = e.getInt(WELCOME_STATE_STRING);
			if(mnState == 0) {
				mnState = 1;
			}
		}

		initScreen();
		
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		DebugUtils.DebugLog(TAG, "onUserLeaveHint");
		super.onUserLeaveHint();
		// Finishes the tutorial when the user leaves it, for example via Home, so it does not stay
		// in the task.
		finish();
	}

	private void initScreen() 
	{
		// Back is re-enabled on each redraw and disabled again below only on page 1, which keeps
		// mnState from dropping under 1.
		Button previousButton = (Button) findViewById(R.id.ButtonBack);
		previousButton.setClickable(true);
		previousButton.setEnabled(true);					
		
		String strApp = getString(R.string.ws_app_name);
		
		String strLoginURL = "";
		
		String strUsername = PolicyManager.getInstance(getApplicationContext()).getActivationPhoneNumber();
				
		//Remove plus sign if it exists
        if (strUsername.length() > 0 && strUsername.charAt(0) == '+') {
        	// The activation number without a leading plus is the third placeholder value.
        	strUsername = strUsername.substring(1);
        }
                
		// Page n shows the 1-based items 2n-1 and 2n; page 3 shows items 5 and 6, read from
		// textToDisplay[4] and textToDisplay[5].
		int screen1 = 2 * mnState - 1;
		int screen2 = 2 * mnState;		

		try 
		{
			// If this config must be read another way, the exception is ignored and the URL
			// placeholder stays an empty string.
			strLoginURL = mConfigManager.getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
		} 
		catch (UseConfigSpecificMethod e1) { }
		
		switch(mnState)
		{
		case 1: 						
			//Configure Previous button
			previousButton.setClickable(false);
			previousButton.setEnabled(false);						
			break;
		}		
		
		try
		{
			mTutTextView1[0].setText(StringUtils.populateResourceString( getString(textToDisplay[screen1-1][0]), new String[] {strApp, strLoginURL, strUsername, mstrPIN}));			
			String text1String = StringUtils.populateResourceString( getString(textToDisplay[screen1-1][1]), new String[] {strApp, strLoginURL, strUsername, mstrPIN});
			
			// On tablets the upper panel's body loses the text after its last newline.
			if(PolicyManager.getInstance(getApplicationContext()).isTablet())
			{
				int posLastLine = text1String.lastIndexOf("\n");
				if(posLastLine != -1)
					text1String = text1String.substring(0, posLastLine);
			}
			
			// An activation number shorter than seven characters drops a further last line; on a
			// tablet both cuts can apply, removing two lines.
			if (strUsername == "" || strUsername.length()< 7)
			{
				int posLastLine = text1String.lastIndexOf("\n");
				if(posLastLine != -1)
					text1String = text1String.substring(0, posLastLine);						
			}
			
			StringUtils.applyStylesToString(mTutTextView2[0],text1String);
			// Column 3 of each entry is the drawable; columns 0 and 1 are the title and body
			// strings.
			mTutImageIcon[0].setImageResource(textToDisplay[screen1-1][3]);
			
			// The lower panel is hidden when the page has only one item, as on the last page of an
			// odd count.
			if(screen2 <= MAX_ITEMS)			
			{				
				mTutTextView1[1].setVisibility(View.VISIBLE);
				mTutTextView2[1].setVisibility(View.VISIBLE);
				mTutImageIcon[1].setVisibility(View.VISIBLE);
											
				mTutTextView1[1].setText(StringUtils.populateResourceString( getString(textToDisplay[screen2-1][0]), new String[] {strApp, strLoginURL, strUsername, mstrPIN}));									
				String strTextToUpdate = StringUtils.populateResourceString( getString(textToDisplay[screen2-1][1]), new String[] {strApp, strLoginURL, strUsername, mstrPIN});																								
				StringUtils.applyStylesToString(mTutTextView2[1],strTextToUpdate);
				mTutImageIcon[1].setImageResource(textToDisplay[screen2-1][3]);									
			}			
			else			
			{
				mTutTextView1[1].setVisibility(View.GONE);
				mTutTextView2[1].setVisibility(View.GONE);
				mTutImageIcon[1].setVisibility(View.GONE);								
			}
										
	         // Page indicator such as "3 / 5", using the filtered page count.
	         mTutPageText.setText(mnState + " / " + MAX_SCREENS);
		}
		catch(Exception ex)
		{
			// Any exception while filling the panels is only logged, so the Next button label
			// below is still set.
			DebugUtils.ErrorLog(TAG,"Exception", ex);	
		}
		
		//Set the action of the next button based on what screen we are on. 
		Button b;
		// On the last page Next reads as finish; onClick then leaves the tutorial instead of
		// advancing.
		if(mnState == MAX_SCREENS)
		{
			b = (Button) findViewById(R.id.ButtonNext);
			b.setText(R.string.ws_finish);
		}
		else
		{
			b = (Button) findViewById(R.id.ButtonNext);
			b.setText(R.string.ws_next);
		}							
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a pending dialog is saved, so onRestoreInstanceState can show it again.
		if (displayMsg != null)
		{
			outState.putString(BUNDLE_DISPLAY_MSG, displayMsg);			
		}		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		displayMsg = savedInstanceState.getString(BUNDLE_DISPLAY_MSG);
		if(null != displayMsg)
		{
			// Turns the saved name back into the enum constant and reopens the same dialog, which
			// records displayMsg again.
			Constants.DialogID messageID = Constants.DialogID.valueOf(displayMsg);
			if(null != messageID)
			{
				displayMessage(thisActivity,messageID);				
			}
		}			
	}	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Dismisses a dialog still attached to this activity while it is destroyed.
		if(showMsgDialog != null)
		{
			showMsgDialog.dismiss();
		}
	}
	
	
	//OnClick listener
	@Override
	public void onClick(View v) 
	{
		// We have two buttons, next and previous. We use the same page and just update the text
		switch(v.getId())
		{		
			case R.id.ButtonNext:				
				if(mnState < MAX_SCREENS)
				{
					mnState++;
					// Writes the new page into the activity's intent, the place onCreate reads its
					// starting page from.
					getIntent().putExtra("WelcomeStateString", mnState);
					initScreen();										
				}								
				else
				{
					// With payment enabled, a beta build shows the beta prompt first. A trial, or
					// a free build whose subscription was a trial at expiry, shows the trial info.
					// Otherwise, and whenever payment is disabled, the tutorial ends at once.
					if(mConfigManager.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED))
					{
						if(mConfigManager.isBeta())
						{
							DebugUtils.DebugLog(TAG, "is beta - showing beta dialog");
							displayMessage(this,Constants.DialogID.BETA_WELCOME_PROMPT);							
						}
						else if(mConfigManager.isTrial() || 
							(mConfigManager.isFree() && PolicyManager.getInstance(this).wasSubscriptionTrialAtExpiry()))
						{
							DebugUtils.DebugLog(TAG, "is trial - showing trial dialog");
							displayMessage(this,Constants.DialogID.PAYMENT_TRIAL_INFO);							
						}
						else
						{ 
							finishWelcome(false);	
						}
					}
					else
					{
						finishWelcome(false);	
					}
				}				
				break;
			case R.id.ButtonBack:
				// Back is disabled on page 1 by initScreen, so this stays at 1 or above.
				mnState--;
				getIntent().putExtra("WelcomeStateString", mnState);
				initScreen();
				break;
		}
	}

	/**
	 * With FORCE_EMAIL set, the tutorial layout is replaced by an email form and leaving waits for
	 * a valid address. Otherwise the welcome flag is cleared and the next screen opens at once.
	 * isGotoPurchase is forwarded as the MAINMENU_GOTO_PURCHASE or ACENTER_GOTO_PURCHASE extra.
	 */
	public void finishWelcome(final boolean isGotoPurchase) 
	{
		// Check to see if we should force the user to put in email
		if(mConfigManager.getBooleanConfig(ConfigManager.Configuration.FORCE_EMAIL))
		{
			setContentView(R.layout.force_email_view);
			TextView label = (TextView) findViewById(R.id.LabelEnterEmail);
			String s = getString(R.string.ws_enter_email_after_act);
			s = StringUtils.populateResourceString(s, new String[] {getString(R.string.ws_app_name)});
			label.setText(s);				
			
			final EditText editText = (EditText) findViewById(R.id.EditTextEmail);
			
			Button button = (Button) findViewById(R.id.ButtonSubmit);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String email = editText.getText().toString();
					// An invalid address shows the INVALID_EMAIL dialog and leaves the form open
					// for another try.
					if(StringUtils.isValidEmailString(email) == false)
					{
						displayMessage(thisActivity,Constants.DialogID.INVALID_EMAIL);				
					}
					else
					{
						// Stores the email and clears the welcome flag before sending the email
						// and opening the main menu.
						PolicyManager policyMgr = PolicyManager.getInstance(getApplicationContext());					
						policyMgr.setUserEmail(email);
						policyMgr.setShowingWelcomeScreen(false);

						CommandWrapper.sendEmailToServer(getApplicationContext());
							
						startActivity(new Intent(QuaveVexIntents.SHOW_MAIN_MENU.toString())
								.setClass(getApplicationContext(), MainMenuActivity.class)
								.putExtra("MAINMENU_GOTO_PURCHASE", isGotoPurchase));
	            		finish();
					}
				}	
			});				
			
		}
		else
		{
			PolicyManager policyMgr = PolicyManager.getInstance(getApplicationContext());
			policyMgr.setShowingWelcomeScreen(false);			
		
			// Free builds with both payment and the free ad enabled go to the action center; all
			// others go to the main menu.
			if(mConfigManager.getBooleanConfig(ConfigManager.Configuration.SHOW_ACTION_CENTER_FREE_AD) 
					&& mConfigManager.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)
					&& mConfigManager.isFree())
			{
				startActivity(new Intent(QuaveVexIntents.SHOW_ACTION_CENTER.toString())
					.setClass(getApplicationContext(), ActionCenterActivity.class)
					.putExtra("ACENTER_GOTO_PURCHASE", isGotoPurchase));
				finish();
			}
			else
			{
				startActivity(new Intent(QuaveVexIntents.SHOW_MAIN_MENU.toString())
					.setClass(getApplicationContext(), MainMenuActivity.class)
					.putExtra("MAINMENU_GOTO_PURCHASE", isGotoPurchase));
				finish();
			}
		}
	}
	
	private void displayMessage(Context ctx, Constants.DialogID messageID)
	{		
		// Recorded before showing, so an instance-state save while the dialog is up can restore
		// it.
		displayMsg = messageID.toString();
		
		// Trial info with ODT enabled becomes a two-button choice, whose second label reads
		// continue free instead of continue trial for free builds.
		if (displayMsg.equals(Constants.DialogID.PAYMENT_TRIAL_INFO.toString())
				&& ODTUtils.isODTEnabled(ctx))
		{
			int buyID = R.string.ws_payment_buy_now;
			int trialID = R.string.ws_btn_continue_trial;

			if(ConfigManager.getInstance(ctx).isFree())
			{
				trialID = R.string.ws_btn_continue_free;
			}			
	
			showMsgDialog =  DisplayUtils.displayOption(ctx, messageID, buyID, trialID, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// The buy button, the positive one, ends with isGotoPurchase true; the other
					// button ends with false.
					finishWelcome(DialogInterface.BUTTON_POSITIVE == which);
					displayMsg = null;		
				}
			});
		}
		else
		{
			// Single-button dialog used for the beta prompt, for the trial info without ODT and
			// for the invalid-email notice.
			showMsgDialog = DisplayUtils.displayMessage(ctx, messageID, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The trial and beta dialogs lead onward. The invalid-email dialog just
					// closes, leaving the user where they were.
					if(displayMsg.equals(Constants.DialogID.PAYMENT_TRIAL_INFO.toString())
							|| displayMsg.equals(Constants.DialogID.BETA_WELCOME_PROMPT.toString()))
					{
						finishWelcome(false);
					}
					displayMsg = null;
				}
			});	
		}
	}		
}
