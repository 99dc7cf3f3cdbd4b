/*
 * Shows a list of media items to upload, one row per id in menuIds, driven by callbacks from the
 * shared FileUploadManager. onCreate either replays the manager's current state after a recreation
 * or starts a background scan through findNewCount. State 1 from newState shows a searching
 * dialog, and state 2 pulls the new id list into menuIds. The adapter binds each row to its id
 * through a ViewHolder, kept in two maps, so progress and updateUI callbacks can find the row now
 * showing that id. Callbacks are posted to the UI thread, and both row clicks and cancel buttons
 * use the menu id stored as the view id.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.quavevex.R;
import com.quavevex.backup.DataTypes;
import com.quavevex.backup.FileUploadManager;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.BrandManager;
import com.quavevex.managers.StateListener;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.StringUtils;

import java.util.Hashtable;

public class UploadMediaMenuActivity extends MMSListActivity implements ProgessDisplayer, StateListener {

	private static final String TAG = "UploadMediaMenuActivity";
	final ListActivity	thisActivity 	= this;
	FileUploadManager mFileUploadManager;
	ConfigManager mConfigManager;
	PolicyManager mPolicyManager;
	/**
	 * Ids of the rows to show; the adapter's count and positions come straight from this array, so
	 * replacing it changes what the list shows.
	 */
	int[] menuIds = new int[]{};
	ProgressDialog mProgDiaglog;
	ListMenuItemContainer listMenuItems;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	String appName = getString(R.string.ws_app_name);
		setTitle(StringUtils.populateResourceString(getString(R.string.ws_screen_title_upload_media), new String[]{appName}));

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(R.layout.banner, null);
		headerView.setPadding(0, 10, 0, 15);
		getListView().addHeaderView(headerView, "", false);
		BrandManager.setDrawable(this, new int[] { R.id.Banner }, new int[] { 2 });

		mConfigManager = ConfigManager.getInstance(getApplicationContext());
		mPolicyManager = PolicyManager.getInstance(getApplicationContext());
		mFileUploadManager  = FileUploadManager.getInstance(this.getApplicationContext(), this, this);
		
		this.setListAdapter(new IconicAdapter(this));
		
		//Let's figure out what to display in our activity
		if(mFileUploadManager.getCurrentState() != 0 && savedInstanceState!= null) {
			int mState = mFileUploadManager.getCurrentState();
			this.newState(mState);
		}else{
			this.findNewCount();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mProgDiaglog != null && mProgDiaglog.isShowing())
			mProgDiaglog.dismiss();
		// The shared manager is cleared only when the activity is leaving for good and
		// isBackingAnyMedia reports nothing running; an upload in progress keeps the instance.
		if((this.isFinishing()) && !mFileUploadManager.isBackingAnyMedia()){
			FileUploadManager.setInstanceToNull();
		}
	}



	@Override
	/**
	 *  @see com.quavevex.managers.StateListener#stateTimedOut(int)
	 */
	public void stateTimedOut(int mActState) {
		
	}

	@Override
	public void newState(final int state) {
		// The UI is touched only on the main thread, while the manager may call this from another
		// thread such as the one started in findNewCount.
		runOnUiThread(new Runnable(){
			public void run(){
				// Any open dialog is dismissed first, so a repeated state 1 does not stack dialogs
				// and state 2 closes the searching dialog.
				if(mProgDiaglog != null && mProgDiaglog.isShowing())
					mProgDiaglog.dismiss();
				switch(state){
					case 1:
						mProgDiaglog = ProgressDialog.show(
								thisActivity, 
				        		getString(R.string.ws_searching_title), 
				        		getString(R.string.ws_searching_text)); 
						break;
					case 2:
						// menuIds is replaced before onContentChanged so getCount reports the new
						// length.
						menuIds = mFileUploadManager.getCurrentList();
						checkForEmptyList();
						thisActivity.onContentChanged();
						break;
						
				}
				
			}
		});
	}
	public void findNewCount() {
		DebugUtils.DebugLog(TAG, "Finding new count");
		// The scan runs off the UI thread; results are expected back through newState.
		Thread tmp = new Thread(){
			public void run(){
				mFileUploadManager.initNewFilesList();
			}
		};
		tmp.start();
	}
	
	private void checkForEmptyList(){
        //Add the empty list notification, fake id ;)
        if(menuIds.length == 0) {
        	DebugUtils.DebugLog(TAG, "empty list!");
        	
			//create a empty list
			menuIds = new int[1];
			menuIds[0] = 10000000;

        }
		
		
	}
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// The row's view id was set to its menu id in getView, so this starts the backup for that
		// item.
		mFileUploadManager.backupFile(v.getId());
	}
	@Override
	public void updateProgess(final int nMenuId, final int nProgress, final int nMax) {
		runOnUiThread(new Runnable(){
			public void run(){
				// A null lookup means no row is bound to this id right now, so the update is
				// dropped.
				ViewHolder temp = dataTypeViewHolder.get(new Integer(nMenuId));
				if(temp != null){
					temp.progBar.setMax(nMax);
					temp.progBar.setProgress(nProgress);
					temp.subText.setText(mFileUploadManager.getBackupStatus(nMenuId));
				}
			}
			
		});
		
	}
	
	public void updateUI(final int nMenuId) 
	{
		runOnUiThread(new Runnable(){
			public void run(){
				ViewHolder temp = dataTypeViewHolder.get(new Integer(nMenuId));
				if(temp != null){
					
					// The icon falls back to a video or no-media drawable when the manager has no
					// bitmap.
					Bitmap bm = mFileUploadManager.getIcon(nMenuId);
					if(bm != null){
						temp.image.setImageBitmap(bm);
					}
					else {
						if(!mFileUploadManager.isVideo(nMenuId))
							temp.image.setImageResource(R.drawable.ws_no_media_found);
						else 
							temp.image.setImageResource(R.drawable.ws_video);
					}
					temp.mainText.setText(mFileUploadManager.getLabel(nMenuId));
					temp.subText.setText(mFileUploadManager.getBackupStatus(nMenuId));
					
					// The progress bar and cancel button appear together, only while the manager
					// reports a progress bar for this id.
					if(!mFileUploadManager.showProgressBar(nMenuId)){
						temp.progBar.setVisibility(View.GONE);
						temp.button.setVisibility(View.GONE);
					}else{
						if(mFileUploadManager.shouldRefreshProgress(nMenuId))
							temp.progBar.setProgress(0);
						temp.progBar.setVisibility(View.VISIBLE);
						temp.button.setVisibility(View.VISIBLE);
					}
				}
			}
		});
        
    }
	/**
	 * The DataTypes callbacks do nothing; this screen tracks rows only by menu id.
	 */
	@Override
	public void updateProgess(DataTypes type, int nProgress, int nMax) {
		
	}

	@Override
	public void updateUI(DataTypes type) {
		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, RESET_INDEX, Menu.NONE, R.string.ws_refresh);
		menu.add(Menu.NONE, DELETE_INDEX, Menu.NONE, R.string.ws_delete_index_media);
		menu.add(Menu.NONE, UPLOAD_ALL, Menu.NONE, R.string.ws_uploadmedia_all_media);
		menu.add(Menu.NONE, CANCEL_ALL, Menu.NONE, R.string.ws_uploadmedia_cancel_all);
		return true;
	}
	
	/**
	 * Option item ids; onOptionsItemSelected switches on these values.
	 */
	private static final int RESET_INDEX = 0;
	private static final int DELETE_INDEX = 1;
	private static final int UPLOAD_ALL = 2;
	private static final int CANCEL_ALL = 3;
	
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		case RESET_INDEX:
			findNewCount();
			break;
		case DELETE_INDEX:
			if(mFileUploadManager.deleteAllIndex())
				findNewCount();
			else
				Toast.makeText(this, R.string.ws_delete_index_media_error, Toast.LENGTH_SHORT).show();
			break;
		case UPLOAD_ALL:
			for(int i=0; i < menuIds.length ;i++)
				mFileUploadManager.backupFileIfPhoto(menuIds[i]);
			break;
		case CANCEL_ALL:
			for(int i=0; i < menuIds.length ;i++)
				mFileUploadManager.cancel(menuIds[i]);
			
			//Cancel everything a second time after a short delay
			Thread tmp = new Thread() {
				public void run(){
					try {
						this.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					for(int i=0; i < menuIds.length ;i++)
						mFileUploadManager.cancel(menuIds[i]);
				}
			};
			tmp.start();
			break;
		default:
			// Unknown items return false so other handlers can still process them.
			return false;
		}
		return true;
	}
	
	/**
	 * Forward and reverse maps between menu id and bound row; each id maps to at most one holder,
	 * and each holder to at most one id.
	 */
	Hashtable<Integer, ViewHolder> dataTypeViewHolder 		= new Hashtable<Integer, ViewHolder>(15);
	Hashtable<ViewHolder, Integer> dataTypeViewHolderToInt  = new Hashtable<ViewHolder, Integer>(15);
	/**
	 * Count and rows come from menuIds rather than the ArrayAdapter's own item list, which stays
	 * empty.
	 */
	private class IconicAdapter extends ArrayAdapter<Object> {
		Activity context;
		
		IconicAdapter(Activity context) {
			super(context, R.layout.upload_media_menu_row, R.id.label);
			this.context = context;
		}
		
		public int getCount(){
			return menuIds.length;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.upload_media_menu_row, null);
				
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.mainText = (TextView) convertView.findViewById(R.id.label);
				holder.subText = (TextView) convertView.findViewById(R.id.subLabel);
				holder.progBar = (ProgressBar) convertView.findViewById(R.id.MenuProgressBar);
				holder.button = (Button) convertView.findViewById(R.id.CancelButton);
				
				// The listener is set once per inflated row; it reads the button's id at click
				// time, which getView resets to the current menu id on every bind.
				holder.button.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0)
					{
						int nId = arg0.getId();
						mFileUploadManager.cancel(nId);
					}
				});
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.button.setId(menuIds[position]);
			// A recycled holder drops its old binding in both maps, and any holder still mapped to
			// the new id loses its reverse entry. For example, holder H bound to id 5 and reused
			// for id 9, with G holding 9: remove 5→H and H→5, remove G→9, then add 9→H and H→9.
			if(dataTypeViewHolderToInt.containsKey(holder)){
				Integer nVal = dataTypeViewHolderToInt.get(holder);
				dataTypeViewHolder.remove(nVal); //remove it from the old location
				dataTypeViewHolderToInt.remove(holder); //remove it from the old location	
			}
			ViewHolder oldHolder = dataTypeViewHolder.get(new Integer(menuIds[position]));
			if(oldHolder != null)
				dataTypeViewHolderToInt.remove(oldHolder);
			dataTypeViewHolder.put(new Integer(menuIds[position]), holder);
			dataTypeViewHolderToInt.put(holder, new Integer(menuIds[position]));
			updateUI(menuIds[position]);
			
			// onListItemClick reads this id to know which item was tapped.
			convertView.setId(menuIds[position]);
			return(convertView);
		}
	}
	
	private class ViewHolder {
		ImageView image;
        TextView mainText;
        TextView subText;
        ProgressBar progBar;
        Button button;
	}
}
