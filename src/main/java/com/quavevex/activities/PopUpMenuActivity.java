/*
 * Shows a title-less list menu built from parallel arrays passed as intent extras, with a grey
 * header row on top, and returns the tapped item's id as the result code. onCreate copies the
 * extras into fields that the inner adapter reads by position. getView stamps each row with its
 * menu id, and onListItemClick hands that view id to setResult. The item count comes from the id
 * array alone, so the main and sub text arrays need at least as many entries.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavevex.R;

public class PopUpMenuActivity extends ListActivity {

	public static final String IDS = "ids";
	public static final String MAINTEXT = "main_text";
	public static final String SUBTEXT = "sub_text";
	public static final String HEADER = "header";
	
	int[] menuIds;
	String[] mainText;
	String[] subText;
	
	private class ViewHolder
	{
		ImageView image;
		TextView mainText;
		TextView subText;
		ProgressBar progBar;
		Button button;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Requesting the no-title feature has to happen before the list view installs the content,
		// which getListView does below.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
		menuIds = intent.getIntArrayExtra(IDS);
		mainText = intent.getStringArrayExtra(MAINTEXT);
		subText = intent.getStringArrayExtra(SUBTEXT);
		
		TextView txtView = new TextView(this);
		txtView.setText(intent.getStringExtra(HEADER));
		txtView.setTextSize(20);
		txtView.setPadding(15, 10, 15, 10);
		txtView.setTextColor(0xFFFFFFFF);
		txtView.setBackgroundColor(Color.GRAY);
		
		// The header occupies list position 0, so clicks on it are filtered out in
		// onListItemClick.
		getListView().addHeaderView(txtView);
		
		setListAdapter(new IconicAdapter(this));
		
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		if (position < listView.getHeaderViewsCount()) return;
		// The view id is the menu id assigned to the row in getView, so the caller receives the
		// chosen item's id directly.
		setResult(view.getId());
		finish();
	}
	
	private class IconicAdapter extends ArrayAdapter<Object> 
	{
		Activity context;
		
		IconicAdapter(Activity context)
		{
			// No backing list is given to the superclass; getCount and getView below supply the
			// count and the content from the arrays.
			super(context, R.layout.main_menu_list_row, R.id.label);
			this.context = context;
		}
		
		@Override
		public int getCount()
		{
			return(menuIds.length);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row=convertView;
			ViewHolder holder;
			// A new row is inflated only when there is none to recycle; its ViewHolder is kept in
			// the tag so recycled rows skip the findViewById lookups.
			if(row==null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row=inflater.inflate(R.layout.main_menu_list_row, null);
                holder = new ViewHolder();
                holder.image = (ImageView)row.findViewById(R.id.icon);
				holder.mainText = (TextView)row.findViewById(R.id.label);
				holder.subText = (TextView)row.findViewById(R.id.subLabel);
				holder.progBar = (ProgressBar)row.findViewById(R.id.MenuProgressBar);
				holder.button = (Button)row.findViewById(R.id.CancelButton);
				// The shared row layout also holds an icon, progress bar and cancel button, which
				// this menu hides.
				holder.image.setVisibility(View.GONE);
				holder.progBar.setVisibility(View.GONE);
				holder.button.setVisibility(View.GONE);
				holder.button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
						}
					});
                row.setTag(holder);
			} else {
				holder = (ViewHolder)row.getTag();
			}
			
			holder.button.setId(menuIds[position]);
			
			holder.mainText.setText(mainText[position]);
			holder.mainText.setPadding(20, 5, 0, 3);
			
			// Sub text is shown only when present; without it the main label's bottom padding
			// grows from 3 to 5 to keep the row spacing.
			if(subText[position] != null && subText[position].length() != 0) {
				holder.subText.setVisibility(View.VISIBLE);
				holder.subText.setText(subText[position]);
				holder.subText.setPadding(40, 2, 0, 5);
			} else {
				holder.subText.setVisibility(View.GONE);
				
				holder.mainText.setPadding(20, 5, 0, 5);
			}
			
			// Recycled rows get their id rewritten here, so a click always reports the id for the
			// current position.
			row.setId(menuIds[position]);
			
			return(row);
		}
	}
}
