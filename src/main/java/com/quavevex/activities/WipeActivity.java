package com.quavevex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.commands.Commands;
import com.zenrivio.mss.ui.MMSListActivity;
import com.quavevex.R;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.WipeCommand;
import com.quavevex.core.services.CommandService;
import com.quavevex.managers.BrandManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.ArrayList;

/**
 * 
 * Lets the user pick the kinds of data to wipe from the device and starts the wipe.
 * 
 */
public class WipeActivity extends MMSListActivity implements AdapterView.OnItemClickListener {
	final int ID_SELECT_ALL = 1;
    final int ID_WIPE = 2;
    final int APPOINTMENTS = 0;
    final int CONTACTS = 1;
    final int CALLLOGS = 2;
    final int MESSAGES = 3;
    final int MEMORYCARD = 4;
    final int PHOTOS = 5;
    final int VIDEOS = 6;
    static final String TAG = "WipeActivity";
    Context mContext = null;
    wipeItemAdapter mWipeItems = null;
    /**
     * Both fields are static so the static adapter can read them. onCreate replaces both, so each
     * new instance starts with nothing checked.
     */
    static ArrayList<WipeItemData> wipeItem = null;
    /**
     * Holds one flag per row of wipeItem, indexed by row position with the banner header not
     * counted.
     */
    static boolean []mIsChecked = null;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);   	
    	mContext = this;
    	// Row order matters: wipeData hands out the mIsChecked flags to the wipe keys by position,
    	// so rows stay in the order of WipeCommand.Keys: c, cl, m, mc, p, v ("a" takes no row).
    	wipeItem = new ArrayList<WipeActivity.WipeItemData>();
    	wipeItem.add(new WipeItemData(R.drawable.ws_contacts, R.string.ws_contacts));
       
   	if(PhoneUtils.hasTelephonyHardware(getApplicationContext())){  
    		//exclude call logs and message options for devices which does not support calls
    		wipeItem.add(new WipeItemData(R.drawable.ws_call_logs, R.string.ws_call_logs));
    		wipeItem.add(new WipeItemData(R.drawable.ws_sms, R.string.ws_sms));
    	}
    	wipeItem.add(new WipeItemData(R.drawable.ws_memory_card, R.string.ws_memory_card));
    	wipeItem.add(new WipeItemData(R.drawable.ws_wipe_photos, R.string.ws_photos));
    	wipeItem.add(new WipeItemData(R.drawable.ws_wipe_video, R.string.ws_videos));
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View banner = inflater.inflate(R.layout.banner,null);
        banner.setPadding(0, 10, 0, 15);
        // The header is added as not selectable, so only item rows can be toggled. It still shifts
        // list positions by one, which onItemClick undoes.
        this.getListView().addHeaderView(banner, "", false);
        BrandManager.setDrawable(this, new int[]{R.id.Banner}, new int[]{2});
        
        String title=getString(R.string.ws_app_name)+" :: "+getString(R.string.ws_wipe);
        setTitle(title);
        // Sized only after all rows are added, so there is exactly one flag per row.
        mIsChecked =new boolean[wipeItem.size()];
        for(int iter = 0 ; iter < mIsChecked.length; iter ++){
        	mIsChecked[iter]=false;
        }
    	mWipeItems = new wipeItemAdapter(this);
	    setListAdapter(mWipeItems);
	    getListView().setOnItemClickListener(this);
		}
    
    /**
     * Called when the menu items are first created 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
 		super.onCreateOptionsMenu(menu);
 		menu.add(Menu.NONE, ID_WIPE, Menu.NONE, getResources().getString(R.string.ws_wipe));
 		menu.add(Menu.NONE, ID_SELECT_ALL, Menu.NONE, getResources().getString(R.string.ws_select_all));
 		return true;
 	}

    /**
     * Called just before the menu is displayed to the user
     */
     @Override
	 public boolean onPrepareOptionsMenu(Menu menu){
    	// Hides Select all once every row is checked. It is re-added only when absent, so the menu
    	// never holds two items with the same ID.
    	if(allItemSelected( ))
    		menu.removeItem(ID_SELECT_ALL);
    	else if(menu.findItem(ID_SELECT_ALL) == null){
    			menu.add(Menu.NONE, ID_SELECT_ALL, Menu.NONE, getResources().getString(R.string.ws_select_all));
    		}
 	    return super.onPrepareOptionsMenu(menu);
	}
     
     /**
      * Returns true when every row is checked, and also when there are no rows.
      */
     private boolean allItemSelected( ){
    	 boolean ret = true;
    	 for(int iter = 0; iter < mWipeItems.getCount(); iter ++)
    	 {
    		 if(!mIsChecked[iter])
    		 {
    			 ret = false;
    			 break;
    		 }
    	 }
    	return ret;
     }
 	
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
	 		switch (item.getItemId()) {
				case ID_WIPE: {
					// Check if wipe is already in progress
					if(WipeCommand.bWipeInProgress){
						Toast.makeText(getApplicationContext(), R.string.ws_menu_wipe_data_already_running, Toast.LENGTH_SHORT).show();
						break;
					}	
					try{
					int count = 0;
					for(int iter = 0; iter < mWipeItems.getCount(); iter++) {
						DebugUtils.DebugLog(TAG, "mIsChecked[iter]" + mIsChecked[iter]);
						if(mIsChecked[iter]){
							count++;
						}
					}
					// With nothing checked no dialog is shown. This also guarantees that at least
					// one ", " exists for the lastIndexOf replace below, which would fail on -1.
					if(count == 0){
						break;
					}
					
					final StringBuffer strWipeDataList = new StringBuffer();
					strWipeDataList.append(" ");
					
					// The count is lowered first so it reaches 0 right after the next-to-last
					// item. For A, B, C the list becomes " A, B and C " before the suffix. For A
					// alone, count never hits 0 and it becomes " A ".
					--count;
					for(int iter = 0; iter < mWipeItems.getCount(); iter++) {
						if(mIsChecked[iter]){
								// Show the longer display text for the memory card entry
								String strWS = getString(wipeItem.get(iter).getText());
								if(strWS.compareToIgnoreCase(getString(R.string.ws_memory_card))==0){
									strWS = getString(R.string.ws_memory_card_display_msg);
								}
								strWipeDataList.append(strWS);
								strWipeDataList.append(", ");
								count--;
							    if(count == 0) {
							    	// Drops the trailing ", " so the "and" word joins the last two
							    	// items.
							    	strWipeDataList.replace(strWipeDataList.lastIndexOf(","), strWipeDataList.length(), " ");
							    	strWipeDataList.append(getString(R.string.ws_wipe_data_question_and));
							    	strWipeDataList.append(" ");
							   	}
							}
						}
					// Turns the final ", " after the last item into a space.
					strWipeDataList.replace(strWipeDataList.lastIndexOf(","), strWipeDataList.length(), " ");
					strWipeDataList.append(getString(R.string.ws_wipe_data_question_suffix));
					String strWipeDataDialogMsg = getString(R.string.ws_wipe_data_question_prefix) + " " + strWipeDataList.toString() ; 
					new AlertDialog.Builder(this)
		            .setTitle(R.string.ws_menu_wipe_data)          
		            .setMessage(strWipeDataDialogMsg)
		            .setPositiveButton(R.string.ws_ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton){
		                	// Queues the wipe, then clears every flag and redraws so all
		                	// checkmarks disappear.
		                	wipeData(mContext);
		            		for(int iter = 0; iter < mWipeItems.getCount(); iter ++)
		            		{
		            			mIsChecked[iter]=false;
		            		}
		            		mWipeItems.notifyDataSetInvalidated();
		                }
		                 })
		            .setNegativeButton(R.string.ws_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton){
		                	// User clicked Cancel. Do Nothing
		                }
		            })
		             .create().show();
					}catch(Exception e){
						DebugUtils.ErrorLog(TAG, "Exception ", e);
					}
					break;
				}
				case ID_SELECT_ALL: {
					for(int iter = 0 ; iter < mWipeItems.getCount(); iter ++){
						mIsChecked[iter]=true;
					}
					// Forces the visible rows to redraw with their checkmarks shown.
					mWipeItems.notifyDataSetInvalidated();
					break;
				}
				default:
					break;
	 		}
 		return super.onOptionsItemSelected(item);
 	}
 		
 	public void wipeData(Context context){
 		 DebugUtils.DebugLog(TAG, "wipeData ");
 		 
 		 WipeCommand aCmd = (WipeCommand) CommandFactory.createWSCommand(getApplicationContext(),  Commands.WIPE);
 		 int iter = 0;
 		 // Keys are walked in declared order. Only the keys that are not skipped consume a row
 		 // flag, through iter.
 		 for(WipeCommand.Keys keys : WipeCommand.Keys.values()) {
 			 // "a" is always sent as 0 and takes no row flag.
 			 if(keys.toString().equals("a")){
 				 aCmd.addKeyValue(keys.toString(), "0");
 			 }
 			 else if(!PhoneUtils.hasTelephonyHardware(getApplicationContext()) && (keys.toString().equals("cl") || keys.toString().equals("m"))){
 				 DebugUtils.DebugLog(TAG, "keys " + keys.toString());
 				 aCmd.addKeyValue(keys.toString(), "0"); //exclude call logs and message options for devices which does not support calls 
 			 }
 			 else{
 				 DebugUtils.DebugLog(TAG, "keys " + keys.toString());
 				 // Every other key takes the next row's flag, so these keys must match wipeItem in
 				 // both order and count.
 				 aCmd.addKeyValue(keys.toString(), mIsChecked[iter] ? "1" : "0");
 				 iter++;
 			 }
 		 }
 		 
 		// The command is queued before the service start request is sent.
 		CommandService.addCommandToExecute(aCmd); 
        context.startService(new Intent(QuaveVexIntents.HANDLE_NEW_REQ.toString()).putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
 	}
 	
 	
 	/**
 	 * The adapter is static and reads the outer static wipeItem and mIsChecked instead of holding
 	 * its own data.
 	 */
 	public static class wipeItemAdapter extends BaseAdapter {
 		private LayoutInflater mInflater;

		static class viewHolder {
			ImageView image;
			TextView text;
			ImageView checkBox;
		}
 		
 		public wipeItemAdapter(Context context){
 			mInflater = LayoutInflater.from(context);
 		}

		public int getCount() {
			return wipeItem.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
            viewHolder holder;
            DebugUtils.DebugLog(TAG, "getView Position " + position);
			// Rows are recycled. The holder is created once per inflated view and reused from its
			// tag.
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.wipe_list_item, null);
				
				holder = new viewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.wipeimage);
				holder.text = (TextView) convertView.findViewById(R.id.wipetxt);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.wipecheckbox);
				
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			
			holder.image.setImageResource(wipeItem.get(position).getImage());
			holder.text.setText(wipeItem.get(position).getText());
			// INVISIBLE keeps the checkmark's space, so row layout does not shift when it is
			// toggled.
			holder.checkBox.setVisibility(mIsChecked[position] ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
    }
 	
 	class WipeItemData {
 		int image;
 		int text;
 		
 		public WipeItemData(int Image, int Text){
 			image = Image;
 			text = Text;
 		}
 		
 		public int getImage(){
 			return image;
 		}
 		
 		public int getText(){
 			return text;
 		}
 	}

	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		DebugUtils.DebugLog(TAG, "position " + position);
		// A view without a wipe checkbox is ignored.
		ImageView checBox = (ImageView) v.findViewById(R.id.wipecheckbox);
		if(checBox != null){
			DebugUtils.DebugLog(TAG, "mIsChecked: " + checBox.getVisibility());
			// position is offset by one because of the banner header view
			switch(checBox.getVisibility()){
				case View.VISIBLE:
					checBox.setVisibility(View.INVISIBLE);
					mIsChecked[position -1] = false;
				break;
				
				case View.INVISIBLE: 
					checBox.setVisibility(View.VISIBLE);
					mIsChecked[position -1] = true;
				break;
			}
		}
	}
}
