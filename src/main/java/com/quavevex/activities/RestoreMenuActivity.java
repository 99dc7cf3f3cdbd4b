/*
 * Shows a list of restore actions and runs the restores through a shared RestoreManager, which
 * reports back through updateProgess and updateUI. There is an SMS row only when the device has
 * telephony hardware, plus a contacts row. Menu ids double as indices into menuDataTypes, and both
 * the row view and its cancel button carry that id, which is how clicks are mapped back to a data
 * type. Tapping an enabled row shows a confirmation dialog. Confirming a contacts restore on SDK
 * versions above 4 first opens an account picker, whose result code selects the target account in
 * onActivityResult.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.mss.ui.MMSListActivity;
import com.quavevex.R;
import com.quavevex.backup.Contact2;
import com.quavevex.backup.DataTypes;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.NameValue;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.managers.BrandManager;
import com.quavevex.restore.RestoreManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.Hashtable;
import java.util.Vector;

public class RestoreMenuActivity extends MMSListActivity
	implements ProgessDisplayer{
	private static final String TAG = "RestoreMenuActivity";

	/**
	 * Builds rows from menuIds rather than from the ArrayAdapter's own backing list, so getCount
	 * and getView ignore that list entirely.
	 */
	private class IconicAdapter extends ArrayAdapter<Object> {

		Activity context;

		IconicAdapter(Activity context) {
		    super(context, R.layout.main_menu_list_row, R.id.label);
		    this.context = context;
		}

		public int getCount() {
			return menuIds.length;
		}
		public View getView(int position, View convertView, ViewGroup g) {
			ViewHolder holder;
			ListMenuItem item = listMenuItems.getListMenuItem(menuIds[position]);
			
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.main_menu_list_row, null);
				holder = new ViewHolder();
				holder.image = (ImageView)convertView.findViewById(R.id.icon);
				holder.mainText = (TextView)convertView.findViewById(R.id.label);
				holder.subText = (TextView)convertView.findViewById(R.id.subLabel);
				holder.progBar = (ProgressBar)convertView.findViewById(R.id.MenuProgressBar);
				holder.button = (Button)convertView.findViewById(R.id.CancelButton);
				
				// The listener is attached once per inflated row and reads the button's id at
				// click time; that id is rewritten on every bind, so a recycled row cancels the
				// data type it currently shows.
				holder.button.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						int nId = arg0.getId();
						
						mRestoreManager.cancel(menuDataTypes[nId]);
					}
				});
					
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.button.setId(menuIds[position]);
			// Registering the holder under its data type lets later progress callbacks reach this
			// row; a recycled view replaces the entry for its new data type.
			dataTypeViewHolder.put(menuDataTypes[item.mnMenuId], holder);
			
			// updateUI also serves callbacks from other threads, hence its runOnUiThread; here it
			// runs at once because getView is already on the UI thread.
			updateUI(menuDataTypes[item.mnMenuId]);
			
			// onListItemClick uses this id to find the row's menu item.
			convertView.setId(menuIds[position]);
			
			return(convertView);
		}
	}

	/**
	 * Caches one row's child views so findViewById runs only when the row is first inflated.
	 */
	private class ViewHolder {
		public TextView mainText;
		public TextView subText;
		public ImageView image;
		public ProgressBar progBar;
		public Button button;
	}

	ListMenuItemContainer listMenuItems;
	ConfigManager mConfigManager;
	PolicyManager mPolicyManager;
	/**
	 * Ids of the displayed menu items in display order; each id is also an index into
	 * menuDataTypes.
	 */
	int[] menuIds;
	ProgressDialog mProgDiaglog;
	RestoreManager mRestoreManager;

	private final int MENU_RESTORE_SMS = 0;
	private final int MENU_RESTORE_CONTACTS = 1;
	
	/**
	 * Ordered so that MENU_RESTORE_SMS (0) and MENU_RESTORE_CONTACTS (1) index their data types
	 * directly.
	 */
	private final DataTypes[] menuDataTypes = {(DataTypes.SMS), (DataTypes.CONTACTS)};
	
	final ListActivity thisActivity = this;
	
	/**
	 * Written in getView and read inside UI-thread runnables; a missing entry means the row for
	 * that type has not been bound yet.
	 */
	Hashtable<DataTypes, ViewHolder> dataTypeViewHolder = new Hashtable<DataTypes, ViewHolder>(2);
	private final String BUNDLE_CONTACT_ACC_NAMES = "BUNDLE_CONTACT_ACC_NAMES";
	private final String BUNDLE_CONTACT_ACC_TYPES = "BUNDLE_CONTACT_ACC_TYPES";
	private final String BUNDLE_CONTACT_ACC_IDS   = "BUNDLE_CONTACT_ACC_IDS";
	private final int    RESTORE_CONTACT_2_RESULT_CODE = 0;
	private final int    REFRESH = 0;
	
	/**
	 * Filled when the account picker is launched and read when its result arrives; kept in the
	 * instance state so they survive recreation of the activity in between.
	 */
	private String  mstrContactAcctNames[];
	private String  mstrContactAcctTypes[];
	private int     mnContactAcctIds[];
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	String appName = getString(R.string.ws_app_name);
    	String[] values = new String[] { appName };

    	setTitle(StringUtils.populateResourceString(getString(R.string.ws_screen_title_restore), values));

		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View mSplash = mInflater.inflate(R.layout.banner, null);
		mSplash.setPadding(0, 10, 0, 15);

		// The false flag makes the banner header non-selectable, so only menu rows reach
		// onListItemClick.
		getListView().addHeaderView(mSplash, "", false);

		BrandManager.setDrawable(this, new int[] {R.id.Banner}, new int[] {2});

		mConfigManager = ConfigManager.getInstance(getApplicationContext());
		mPolicyManager = PolicyManager.getInstance(getApplicationContext());

		// Add the Menu items.
		listMenuItems = new ListMenuItemContainer(mConfigManager);
		
		// Without telephony hardware no SMS row is added, leaving the contacts row as the only
		// entry.
		if (PhoneUtils.hasTelephonyHardware(getApplicationContext())) {
			listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
					WSFeatureConfig.ERestore_Sms, MENU_RESTORE_SMS,
					R.drawable.ws_sms, R.drawable.ws_sms_paid, R.string.ws_menu_restore_sms, 
					-1));
		}
		
		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
				WSFeatureConfig.ERestore_Contacts, MENU_RESTORE_CONTACTS,
				R.drawable.ws_contacts, R.drawable.ws_contacts_paid, R.string.ws_menu_restore_contacts, 
				-1));

		// The adapter's count and row order come from this array.
		menuIds = listMenuItems.getDisplayedListMenuItems(getApplicationContext());

		setListAdapter(new IconicAdapter(this));

		mRestoreManager = RestoreManager.getInstance(getApplicationContext(), this);
		
		mRestoreManager.resetIfPossible();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  
	  outState.putBoolean(QuaveVexIntents.SHOW_MENU_SAVE_INSTANCE.toString(), true);
	  // Saved so that the index lookup in onActivityResult still works if the activity is rebuilt
	  // while the account picker is showing.
	  outState.putStringArray(BUNDLE_CONTACT_ACC_NAMES, mstrContactAcctNames);
	  outState.putStringArray(BUNDLE_CONTACT_ACC_TYPES, mstrContactAcctTypes);
	  outState.putIntArray(BUNDLE_CONTACT_ACC_IDS, mnContactAcctIds);
	}
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);

      mstrContactAcctNames = savedInstanceState.getStringArray(BUNDLE_CONTACT_ACC_NAMES);
      mstrContactAcctTypes = savedInstanceState.getStringArray(BUNDLE_CONTACT_ACC_TYPES);
      mnContactAcctIds = savedInstanceState.getIntArray(BUNDLE_CONTACT_ACC_IDS);
	}    

	// Method to handle the click events on the various menu items
	@Override
	public void onListItemClick(ListView parent, View v, int menuItem, long id) {
		// Looks the item up by the row view's id, not the position argument, because the banner
		// header occupies position 0.
		if(listMenuItems.getListMenuItem(v.getId()).isEnabled(getApplicationContext())) {
			showDialog(v.getId());
		} else {
			// A disabled feature opens the features list with the restore feature passed as an
			// extra.
			startActivity(QuaveVexIntents.SHOW_FEATURES_LIST_ACTIVITY.getIntentObj().putExtra(FeaturesListActivity.EXTRA_FEATURE,
					FeaturesListActivity.FeatureItems.ERestore.toString()).setClass(RestoreMenuActivity.this, FeaturesListActivity.class));
		}
	}

	/**
	 * showDialog calls this only the first time for a given id, so each confirmation dialog, with
	 * its captured nId and dataType, is reused afterwards.
	 */
	public Dialog onCreateDialog(final int nId) {
		Dialog dialog = null;
		
		// On restore, ask for confirmation, to overwrite the existing data.
		final DataTypes dataType = menuDataTypes[nId];
		
		switch(nId) {
			// Show the confirmation pop-up dialog.
			case MENU_RESTORE_SMS:
			case MENU_RESTORE_CONTACTS:
			{
				String strMsg = thisActivity.getString(R.string.ws_restore_duplicate_prompt);
				
				strMsg = StringUtils.populateResourceString(strMsg, 
						new String[]{dataType.toString(getApplicationContext())});
				
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.ws_note)
					.setMessage(strMsg)
					.setPositiveButton(R.string.ws_ok,  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// A contacts restore on SDK versions above 4 needs a target account,
							// so it waits for the picker's result; SMS, and contacts on older
							// versions, restore straight away with no account.
							if ((nId == MENU_RESTORE_CONTACTS) && 
								(PhoneUtils.getSDKVersion(getApplicationContext()) > 4)){
								// Get a list of registered accounts on the phone. Show a list of
								// those accounts to the users. User will pick the one he wants
								// to put the restored contacts in.
								Intent intent = QuaveVexIntents.SHOW_POP_UP_MENU.getIntentObj();
								intent.putExtra("header", getString(R.string.ws_contact2_select_account_title));
								
								Vector<NameValue> vecAccounts = Contact2.getPhoneAccounts(getApplicationContext());
								mnContactAcctIds = new int[vecAccounts.size()];
								mstrContactAcctNames = new String[vecAccounts.size()];
								mstrContactAcctTypes = new String[vecAccounts.size()];
								String[] strContactAcctFriendlyTypes = new String[vecAccounts.size()];
								int nCount = 0;
								for(NameValue acctInfo : vecAccounts) {
									// Ids are position + 1, so no account gets 0, a result code
									// onActivityResult ignores; for example the third account gets
									// id 3.
									mnContactAcctIds[nCount] = nCount + 1;
									mstrContactAcctNames[nCount] = acctInfo.getValue();
									mstrContactAcctTypes[nCount] = acctInfo.getKey();
									// Known account types get a localized label; any other type is
									// shown as its raw type string.
									if(acctInfo.getKey().equalsIgnoreCase("com.google")) {
										strContactAcctFriendlyTypes[nCount] = getString(R.string.ws_contact2_google_account_type);
									} else if(acctInfo.getKey().equalsIgnoreCase("com.android.exchange")) {
										strContactAcctFriendlyTypes[nCount] = getString(R.string.ws_contact2_exchange_account_type);
									} else {
										strContactAcctFriendlyTypes[nCount] = acctInfo.getKey(); 
									}
									nCount++;
								}
								
								intent.putExtra("ids", mnContactAcctIds);
								intent.putExtra("main_text", mstrContactAcctNames);
								intent.putExtra("sub_text", strContactAcctFriendlyTypes);
								intent.setClass(getApplicationContext(),
										PopUpMenuActivity.class);
								startActivityForResult(intent, RESTORE_CONTACT_2_RESULT_CODE);
							} else {
								mRestoreManager.getDataAndRestore(dataType, null, null); 
							}
						}
					})
					.setNegativeButton(R.string.ws_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// User clicked Cancel, so do nothing.
						}
					})
					.create();
					
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The pop-up menu returns the selected account id as the result code.
		if (resultCode != RESULT_OK) {
			switch (requestCode) {
				case RESTORE_CONTACT_2_RESULT_CODE: {
					// RESULT_CANCELED is 0 and RESULT_OK is -1, so only positive ids reach the
					// lookup. The double lookup reduces to index resultCode - 1: result 2 reads
					// mnContactAcctIds[1] = 2, then uses index 1.
					if(resultCode != 0) {
						String strAccountName = mstrContactAcctNames[mnContactAcctIds[resultCode - 1] - 1];
						String strAccountType = mstrContactAcctTypes[mnContactAcctIds[resultCode - 1] - 1];
						
						// The localized phone account name is swapped for the name and type
						// constants Contact2 uses for the device's own account.
						if(strAccountName.equalsIgnoreCase(getApplicationContext().getString(R.string.ws_contact2_phone_account_name))) {
							strAccountName = Contact2.PHONE_ACCOUNT_NAME;
							strAccountType = Contact2.PHONE_ACCOUNT_TYPE;
						}
						
						DebugUtils.DebugLog(RestoreMenuActivity.class.getSimpleName(),
								"Contact Account selected for restore. Name - " + strAccountName);
						DebugUtils.DebugLog(RestoreMenuActivity.class.getSimpleName(),
								"Contact Account selected for restore. Type - " + strAccountType);
						mRestoreManager.getDataAndRestore(DataTypes.CONTACTS, strAccountName, strAccountType);
					}
				}
			}
		}
	}

	/**
	 * Inverse of menuDataTypes; any other data type falls back to 0, the SMS id.
	 */
	private int getMenuId(DataTypes dataType) {
		int nMenuId = 0;
		switch(dataType) {
			case CONTACTS:
				nMenuId = MENU_RESTORE_CONTACTS;
				break;
				
			case SMS:
				nMenuId = MENU_RESTORE_SMS;
				break;
		}
		
		return nMenuId;
	}

	/**
	 * May be called off the UI thread, so view changes are posted to it; updates for a type whose
	 * row is not bound are dropped.
	 */
	public void updateProgess(final DataTypes dataType, final int nProgress, final int nMax) {
		runOnUiThread(new Runnable() {
			public void run() {
				ViewHolder holder = dataTypeViewHolder.get(dataType);
				if(holder != null) {
					holder.progBar.setMax(nMax);
					holder.progBar.setProgress(nProgress);
					
					holder.subText.setText(mRestoreManager.getRestoreStatus(dataType));
				}
			}
		});
	}

	public void updateUI(final DataTypes dataType) {
		runOnUiThread(new Runnable() {
			public void run() {
				ViewHolder holder = dataTypeViewHolder.get(dataType);
				if(holder != null) {
					int nMenuId = getMenuId(dataType);
					ListMenuItem item = listMenuItems.getListMenuItem(nMenuId);
	
					holder.image.setImageResource(item.mnIcondId);
					holder.mainText.setText(item.mnLabelId);
					holder.subText.setText(mRestoreManager.getRestoreStatus(dataType));
					
					// The progress bar and the cancel button are shown or hidden together,
					// following what RestoreManager reports for the type.
					if(!mRestoreManager.showProgressBar(dataType)) {
						holder.progBar.setVisibility(View.GONE);
						holder.button.setVisibility(View.GONE);
					} else {
						holder.progBar.setVisibility(View.VISIBLE);
						holder.button.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	public void updateProgess(int nMenuId, int nProgress, int nMax) {
	}

	/**
	 * Maps a menu id to its data type, so the id must be 0 or 1.
	 */
	public void updateUI(int nMenuId) {
		updateUI(menuDataTypes[nMenuId]);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item id 0 is the refresh action handled in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.ws_refresh);

		return(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean handled = false;

		switch (item.getItemId()) {
			case 0:
				// For each displayed type, asks RestoreManager to reset its state where it can,
				// then redraws that row.
				for(int nId : menuIds) {
					mRestoreManager.resetIfPossible(menuDataTypes[nId]);
					updateUI(nId);
				}
				
				handled = true;
				break;
		}

		return handled;
	}

}
