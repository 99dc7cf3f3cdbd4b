/*
 * Shows a list of backup actions below a banner header, and keeps each backup row's progress bar,
 * cancel button and status text in step with BackupManager. onCreate registers four menu items,
 * asks the container which menu ids to display, and passes this activity to BackupManager as its
 * progress displayer. The adapter binds rows by those ids and records in dataTypeViewHolder which
 * ViewHolder currently shows each data type. updateUI and updateProgess post to the UI thread and
 * look up that map, so an update for a type with no bound row is dropped. Options menu items reset
 * or delete the backup index of each displayed data type.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.ListActivity;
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
import android.widget.Toast;

import com.zenrivio.mss.ui.MMSListActivity;
import com.quavevex.backup.BackupManager;
import com.quavevex.backup.DataTypes;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.R;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.Hashtable;

/** 
 * User interface to show list of backup operation to 
 * the users 
 *
 */
public class BackupMenuActivity extends MMSListActivity implements ProgessDisplayer
{
	private static final String TAG = "BackupMenuActivity";

	final ListActivity thisActivity = this;

	/**
	 * These ids are used three ways: as ListMenuItem ids, as row view ids set in getView, and as
	 * cancel-button ids, which getMenuDataType maps back to a data type.
	 */
	final private int MENU_BACKUP_SMS        = 0;
	final private int MENU_BACKUP_CONTACTS   = 1;
	final private int MENU_BACKUP_CALL_LOGS  = 2;
	final private int MENU_AUTOBACKUP        = 3;
	
	/**
	 * Maps each data type to the holder of the row that currently displays it. getView removes a
	 * recycled holder before re-registering it, so updates for a type reach only its current row.
	 */
	Hashtable<DataTypes, ViewHolder> dataTypeViewHolder = new Hashtable<DataTypes, ViewHolder>(3);
	
	BackupManager mBackupManager;
	
	ConfigManager mConfigManager;
	PolicyManager mPolicyManager;
	
	ListMenuItemContainer listMenuItems;
	int[] menuIds;
		
	private final int RESET_INDEX = 0;
	private final int DELETE_INDEX = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String label = getString(R.string.ws_app_name);
		
		setTitle(StringUtils.populateResourceString(
				getString(R.string.ws_screen_title_backup), new String[] { label }));
		
		LayoutInflater inflater = (LayoutInflater)  getSystemService(LAYOUT_INFLATER_SERVICE);
		View view =  inflater.inflate(R.layout.banner, null);
		view.setPadding(0, 10, 0, 15);
		// The header takes list position 0, so positions are offset by one; onListItemClick avoids
		// this by reading the row's view id instead of its position.
		getListView().addHeaderView(view, "", false);
		
		mConfigManager = ConfigManager.getInstance(getApplicationContext());
		mPolicyManager = PolicyManager.getInstance(getApplicationContext());
		listMenuItems  = new ListMenuItemContainer(mConfigManager);
		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
                WSFeatureConfig.EBackup_Sms, MENU_BACKUP_SMS,
                R.drawable.ws_sms, R.drawable.ws_sms_paid, R.string.ws_menu_backup_sms,
                -1));
		
		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
                WSFeatureConfig.EBackup_Contacts, MENU_BACKUP_CONTACTS,
                R.drawable.ws_contacts, R.drawable.ws_contacts_paid, R.string.ws_menu_backup_contacts,
                -1));

		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
                WSFeatureConfig.EBackup_CallLogs, MENU_BACKUP_CALL_LOGS,
                R.drawable.ws_call_logs, R.drawable.ws_call_logs_paid, R.string.ws_menu_backup_call_logs,
                -1));
		
		listMenuItems.addMenuItem(new ListMenuItem(getApplicationContext(),
                MSSComponentConfig.EEnabled, MENU_AUTOBACKUP,
                R.drawable.ws_backup, R.drawable.ws_backup, R.string.ws_pref_auto_backup_settings,
                -1));
		
		// Only these ids become rows, in this order, so the list can show fewer than the four
		// items added above.
		menuIds = listMenuItems.getDisplayedListMenuItems(getApplicationContext());	
		mBackupManager = BackupManager.getInstance(getApplicationContext(), this);
		// The boolean result is ignored here, unlike the delete-index option, which acts only when
		// it returns true.
		mBackupManager.resetIfPossible();
		
		// Hookup with custom adapter
		setListAdapter(new IconicAdapter( this));
	}

	/**
	 * Skipping the superclass call means the view hierarchy state is not saved for restoring after
	 * the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// We do not need to call on superclass 
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		DebugUtils.DebugLog(TAG, "onResume called");
		// Rebinds every visible row through getView, which re-registers holders and refreshes the
		// auto-backup status text, for example after returning from the preferences screen.
		getListView().invalidateViews();
	}

	/**
	 * Links to launch the appropriate activity depending on the
	 * menu selected
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		// The row view id was set to its menu id in getView, so this switch needs no position
		// arithmetic.
		switch (v.getId())
		{
			case MENU_BACKUP_SMS:
			case MENU_BACKUP_CONTACTS:
			case MENU_BACKUP_CALL_LOGS:
          	  // A backup item that is not enabled opens the payment screen instead of starting a
          	  // backup.
          	  if (!(listMenuItems.getListMenuItem(v.getId()).isEnabled(getApplicationContext())))
          	  {
					// Bring up the payment activity
					startActivity(QuaveVexIntents.SHOW_PAYMENT_ACTIVITY
							.getIntentObj().putExtra(QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_TYPE_EXTRA
									.toString(), 4));
          	  }
          	  else
          	  {
          		mBackupManager.getCountAndBackupDataInUI(getMenuDataType(v.getId()));
          	  }
          	  break;
			case MENU_AUTOBACKUP:
				startActivity(QuaveVexIntents.EDIT_PREF_AUTOBACKUP
						.getIntentObj().setClass(getApplicationContext(), EditPrefernces.class));
				break;
		}
	}

	private class IconicAdapter extends ArrayAdapter<Object> 
	{
		Activity context;

		IconicAdapter( Activity context) 
		{
			super(context, R.layout.main_menu_list_row, R.id.label );
			this.context = context;
		}

		@Override
		public int getCount() {
			// Only the displayed menu ids are shown, not every item that was added.
			return menuIds.length;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Position indexes menuIds, not the four added items; if menuIds were {0, 2, 3},
			// position 1 would be the call-logs row.
			ListMenuItem item = listMenuItems.getListMenuItem(menuIds[position]);
			ViewHolder holder = null;
			if (row == null) 
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.main_menu_list_row, null);
				holder = new ViewHolder();
				holder.image      = (ImageView) row.findViewById(R.id.icon);
				holder.mainText   = (TextView)  row.findViewById(R.id.label);
				holder.subText    = (TextView)  row.findViewById(R.id.subLabel);
				holder.progBar    = (ProgressBar)row.findViewById(R.id.MenuProgressBar);
				holder.button     = (Button)    row.findViewById(R.id.CancelButton);
				// The listener is attached once per inflated row and reads the button id at click
				// time, because getView reassigns that id whenever the row is reused for another
				// backup item.
				holder.button.setOnClickListener(new View.OnClickListener(){

					public void onClick(View view) 
					{
						int nId = view.getId();
						// Call cancel
						mBackupManager.cancel(getMenuDataType(nId));
					}});
				
				row.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) row.getTag();
			}
			
			// Removes the first map entry whose value is this holder, so a recycled row stops
			// receiving progress for the type it used to show.
			dataTypeViewHolder.values().remove(holder);
			DataTypes type = getMenuDataType(item.mnMenuId);
			
			// TODO: This has to be done in a better way
			if(type == null)
			{
				// A reused row may have had its progress bar and cancel button visible, so a
				// non-backup row hides them explicitly.
				holder.progBar.setVisibility(ProgressBar.GONE);
				holder.button.setVisibility(Button.GONE);
				holder.image.setImageResource(item.mnIcondId);
				holder.mainText.setText(item.mnLabelId);
				if (item.mnMenuId == MENU_AUTOBACKUP) {
					if (mPolicyManager.isAutoBackupEnabled()) {
						holder.subText.setText(R.string.ws_auto_backup_enabled);
					} else {
						holder.subText.setText(R.string.ws_auto_backup_disabled);
					}
				} else {					
					holder.subText.setText("");
				}
			}
			else
			{
				// The cancel handler turns this id back into a data type with getMenuDataType.
				holder.button.setId(menuIds[position]);
				// The holder must be in the map before updateUI runs, because updateUI finds it by
				// data type and does nothing if it is absent.
				dataTypeViewHolder.put(type, holder);
				updateUI(type);
			}
			
			// onListItemClick dispatches on this id.
			row.setId(menuIds[position]);
			return (row);
		}
	}

	/**
	 * Caches a row's child views, so rebinding a recycled row needs no findViewById lookups.
	 */
	public class ViewHolder
	{
		public ImageView getImage() {
			return image;
		}

		ImageView   image;
		TextView    mainText;
		TextView    subText;
		ProgressBar progBar;
		Button      button;
	}

	/**
	 * Inverse of getMenuDataType for the three backup types; updateUI uses it to find the item's
	 * icon and label.
	 */
	private int getMenuId(DataTypes dataType)
	{
		int menuId = 0;
		switch(dataType) 
		{
		case CONTACTS:
			menuId = MENU_BACKUP_CONTACTS;
		break;
		case SMS:
			menuId = MENU_BACKUP_SMS;
		break;
		case CALL_LOGS:
			menuId = MENU_BACKUP_CALL_LOGS;
		break;
		}
		
		return menuId;
	}
	
	/**
	 * Returns null for MENU_AUTOBACKUP or any other id, and callers treat null as a row that has
	 * no backup progress.
	 */
	private DataTypes getMenuDataType(int nMenuId)
	{
		DataTypes type =  null;
		
		switch(nMenuId)
		{
			case MENU_BACKUP_CONTACTS:
				type = DataTypes.CONTACTS;
			break;
			case MENU_BACKUP_SMS:
				type = DataTypes.SMS;
			break;
			case MENU_BACKUP_CALL_LOGS:
				type = DataTypes.CALL_LOGS;
			break;
		}
		
		return type;
	}
	
	/**
	 * Update the UI with right progess
	 */
	public void updateProgess(final DataTypes dataType, final int nProgress, final int nMax) 
	{
		/*
		Called from an independent thread,
		So to update the UI any UI objects
		*/
		
		runOnUiThread(new Runnable(){

			public void run() 
			{
				// With no holder, for example when the row has scrolled off, the update is
				// dropped; the next getView call redraws the current state through updateUI.
				ViewHolder holder = dataTypeViewHolder.get(dataType);
				if(holder != null)
				{
					holder.progBar.setMax(nMax);
					holder.progBar.setProgress(nProgress);
					holder.subText.setText(mBackupManager.getBackupStatus(dataType));
				}
			}});
	}
	
	/**
	 * Update UI with right state and details
	 */
	public void updateUI(int nMenuId)
	{
		// Returns with no effect for ids that are not backup items, because updateUI exits on a
		// null data type.
		updateUI(getMenuDataType(nMenuId));
	}
		
	/**
	 * Update UI with right state and details
	 */
	public void updateUI(final DataTypes dataType)
	{
		/*
		Called from an independent thread,
		So to update the UI any UI objects
		*/
		
		if(dataType == null)
			return;
		
		// runOnUiThread runs the block at once on the UI thread and posts it from any other
		// thread, so this method can be called from either.
		runOnUiThread(new Runnable()
		{
			public void run() 
			{
				ViewHolder holder = dataTypeViewHolder.get(dataType);
				if(holder != null)
				{					
					int nMenuId = getMenuId(dataType);
					ListMenuItem item = listMenuItems.getListMenuItem(nMenuId);
					
					holder.image.setImageResource(item.mnIcondId);
					holder.mainText.setText(item.mnLabelId);
					
					holder.subText.setText(mBackupManager.getBackupStatus(dataType));
					
					// The progress bar and cancel button are shown or hidden together, and only
					// BackupManager decides which.
					if(!mBackupManager.showProgressBar(dataType))
					{
						holder.progBar.setVisibility(ProgressBar.GONE);
						holder.button.setVisibility(Button.GONE);
					}
					else
					{
						holder.progBar.setVisibility(ProgressBar.VISIBLE);
						holder.button.setVisibility(Button.VISIBLE);
					}
				}
			}});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu  menu)
    {
        super.onCreateOptionsMenu(menu);
        // These option ids, 0 and 1, are a separate namespace from the list row ids, even though
        // the values overlap.
        menu.add(Menu.NONE, RESET_INDEX, Menu.NONE, R.string.ws_refresh);
        menu.add(Menu.NONE, DELETE_INDEX, Menu.NONE, R.string.ws_delete_index);
        return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean bProcessed = false;
		
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
        case RESET_INDEX:
        	// Resets each displayed backup type separately and redraws its row; auto-backup yields
        	// a null type and is skipped.
        	for(int nMenuId: menuIds)
        	{
        		DataTypes dataType = getMenuDataType(nMenuId);
        		if(dataType != null)
        		{
        			mBackupManager.resetIfPossible(dataType);
        			updateUI(nMenuId);
        		}
        	}
        	bProcessed = true;
            break;
            
        case DELETE_INDEX:
        {
        	// Indexes are deleted only if the overall reset succeeds; otherwise nothing is deleted
        	// and the error toast is shown.
        	if(mBackupManager.resetIfPossible())
        	{
	        	for(int nMenuId: menuIds)
	        	{
	        		DataTypes dataType = getMenuDataType(nMenuId);
	        		if(dataType != null)
	        		{
	        			mBackupManager.deleteIndex(dataType);
	        			updateUI(nMenuId);
	        		}
	        	}
	        	
	        	Toast.makeText(getApplicationContext(), R.string.ws_delete_index_success, Toast.LENGTH_LONG).show();
        	}
        	else
	        {
	        	Toast.makeText(getApplicationContext(), R.string.ws_delete_index_error, Toast.LENGTH_LONG).show();
	        }
        	bProcessed = true;
        }
        }
        // True only for the two items handled here. Any other item returns false, even though the
        // superclass was called.
        return bProcessed;
    }

	public void updateProgess(int menuId, int progress, int max) {		
	}
}
