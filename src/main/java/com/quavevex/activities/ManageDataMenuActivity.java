/*
 * Shows a list of data management entries under a branded banner header. Entries are registered in
 * a ListMenuItemContainer, which yields the ids to display into menuIds. The adapter renders one
 * row per id and stamps that id onto the row view, and clicks read the id back to open the
 * matching screen for an enabled entry or the features list for a disabled one.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.managers.BrandManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

public class ManageDataMenuActivity extends MMSListActivity {
    
    private static final String TAG = "ManageDataMenuActivity";
    
	/**
	 * These menu ids double as row view ids, so the click switches compare them against v.getId().
	 */
	private final int MENU_BACKUP = 0;
	private final int MENU_RESTORE = 1;
	private final int MENU_WIPE = 2;

	
	final ListActivity thisActivity = this;

	int[] menuIds;
	ListMenuItemContainer listMenuItems;
	ConfigManager mConfigManager;
	PolicyManager mPolicyManager;
	
	Context mContext;
	
	/**
	 * Caches a row's child views on the row through setTag, so recycled rows skip findViewById.
	 */
	public class ViewHolder 
	{
		TextView mainText;
		TextView subText;
		ImageView image;
		ProgressBar progBar;
		Button button;
		
		public ViewHolder()
		{
			
		}
		public ImageView getImage()
		{
			return image;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getApplicationContext();
        
        String appName = getString(R.string.ws_app_name);
        
        // add banner information
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.banner, null);
        view.setPadding(0, 10, 0, 15);
        // The header takes list position 0, so click positions are one ahead of adapter positions;
        // onListItemClick therefore uses the row's view id, not its position.
        getListView().addHeaderView(view, "", false);
        BrandManager.setDrawable(this, new int[] { R.id.Banner }, new int[] { 2 });
                
        mConfigManager = ConfigManager.getInstance(mContext);
        mPolicyManager = PolicyManager.getInstance(mContext);
        
        listMenuItems = new ListMenuItemContainer(mConfigManager);
        
        // Only backup and restore entries are registered here; getDisplayedListMenuItems later
        // decides which of them are shown.
        listMenuItems.addMenuItem(new ListMenuItem(mContext, WSFeatureConfig.EMainMenu_BackupData, MENU_BACKUP, R.drawable.ws_backup, R.drawable.ws_backup_paid, R.string.ws_menu_backup, R.string.ws_menu_backup_sub));

    	listMenuItems.addMenuItem(new ListMenuItem(mContext, WSFeatureConfig.EMainMenu_Restore, MENU_RESTORE, R.drawable.ws_restore, R.drawable.ws_restore_paid, R.string.ws_menu_restore, R.string.ws_menu_restore_sub));

    	setTitle(StringUtils.populateResourceString(getString(R.string.ws_screen_title_manage_data), new String[] { appName }));
    	 	
		// Computed once in onCreate, so the displayed set does not change on resume.
		menuIds = listMenuItems.getDisplayedListMenuItems(mContext);

		setListAdapter(new IconicAdapter(this));
		   	
    }

	/**
	 * An empty body that does not call super, so nothing, including view state, is written to the
	 * saved bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	}	
	
	@Override
	protected void onResume()
	{
		super.onResume();
        DebugUtils.DebugLog(TAG, "onResume called");
	}
	    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
        DebugUtils.DebugLog(TAG, "View id = " + v.getId());
        // The view id is the menu id set in getView, so this looks up the same ListMenuItem that
        // drew the row.
        boolean bEnabled = listMenuItems.getListMenuItem(v.getId()).isEnabled(mContext);
        if (!bEnabled)
        {
            // Disabled items lead to the features list for the matching feature
            FeaturesListActivity.FeatureItems feature = FeaturesListActivity.FeatureItems.EBackup;
            switch (v.getId())
            {
                case MENU_BACKUP:
                {
                    feature = FeaturesListActivity.FeatureItems.EBackup;
                }
                break;
                case MENU_RESTORE:
                {
                    feature = FeaturesListActivity.FeatureItems.ERestore;
                }
                break;
                case MENU_WIPE:
                {
                    feature = FeaturesListActivity.FeatureItems.EWipe;
                }
                break;
            }
            // The chosen feature is passed by its enum name under EXTRA_FEATURE.
            startActivity(QuaveVexIntents.SHOW_FEATURES_LIST_ACTIVITY.getIntentObj().putExtra(FeaturesListActivity.EXTRA_FEATURE, feature.toString()).setClass(this, FeaturesListActivity.class));
        }
        else
		{
		    switch(v.getId())
		    {
		        case MENU_BACKUP:
		        {
                    startActivity(QuaveVexIntents.SHOW_BACKUP_MENU.getIntentObj().setClass(mContext, BackupMenuActivity.class));	    	        	     
		        	break;
		        }
		        case MENU_RESTORE:
		        {
                    startActivity(QuaveVexIntents.SHOW_RESTORE_MENU.getIntentObj().setClass(mContext, RestoreMenuActivity.class));	    	        	     	        	
		        	break;
		        } 
		        case MENU_WIPE:
		        {
		            startActivity(QuaveVexIntents.WIPE_ACTIVITY.getIntentObj().setClass(this, WipeActivity.class));
		            break;
		        }
		        default:
		            break;
		    }
		}
    }

	 private class IconicAdapter extends ArrayAdapter<Object> 
	 {
		IconicAdapter(Activity context) 
		{
			super(context, R.layout.main_menu_list_row, R.id.label);
		}

		@Override
		public int getCount()
		{
		    // The adapter holds no items of its own; its size comes from menuIds, and getView
		    // builds each row from it.
		    return menuIds.length;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			{		
			
				ViewHolder holder;
				if (convertView == null)
				{
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.main_menu_list_row, null);
	                holder = new ViewHolder();
	                holder.image = (ImageView)convertView.findViewById(R.id.icon);
	                holder.mainText = (TextView)convertView.findViewById(R.id.label);
	                holder.subText = (TextView) convertView.findViewById(R.id.subLabel);
	                holder.progBar = (ProgressBar) convertView.findViewById(R.id.MenuProgressBar);
	                holder.button = (Button) convertView.findViewById(R.id.CancelButton);
	                
					// The progress bar and cancel button are hidden once at inflation, and nothing
					// here shows them, so recycled rows stay hidden too.
					holder.progBar.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
	                convertView.setTag(holder);	                					
				}
				else
				{
	                holder = (ViewHolder) convertView.getTag();
				}
				
				ListMenuItem item = listMenuItems.getListMenuItem(menuIds[position]);

				// The enabled state is checked on every bind, so the icon follows the current
				// feature state whenever a row is redrawn.
				holder.image.setImageResource(item.isEnabled(getApplicationContext()) ? item.mEnabledIconId : item.mDisabledIconId);
				holder.mainText.setText(item.mnLabelId);
				holder.subText.setText(item.mnSubLabelId);
				
				// Stamping the menu id on the row is what lets onListItemClick find the item.
				convertView.setId(menuIds[position]);
				return (convertView);
			}
		}
    }
}
