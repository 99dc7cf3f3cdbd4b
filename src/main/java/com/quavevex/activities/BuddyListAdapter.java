/*
 * Manages a list of up to nine buddies, each a name and phone number, shown in a ListView and
 * stored through PolicyManager. Three parallel vectors of ids, names and numbers are kept in the
 * same order; they are loaded from PolicyManager at construction and written back on every add,
 * replace and remove. Each row is a TextView whose view id is the row's list id, so clicks are
 * routed by id. Action ids open the add dialog or a contact picker, the empty-list placeholder id
 * is ignored, and any other id opens an edit dialog. Dialog input and the name of any open error
 * dialog are kept in fields so the owning activity can save and restore them.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavevex.R;
import com.quavevex.dataStorage.NameValues;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.network.SMSManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.PhoneUtils;

import java.util.Locale;
import java.util.Vector;

public class BuddyListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	private static final String TAG = "BuddyListAdapter";
	
	/**
	 * Cap on buddy rows checked by both add methods; an add at this size returns false and stores
	 * nothing.
	 */
	int max = 9;
	/**
	 * Parallel with buddyNames and buddyNumber: index i in all three describes the same row, so
	 * every insert or removal must touch all three at the same index.
	 */
	Vector<Long> idList;
	Vector<String> buddyNames;
	Vector<String> buddyNumber;
	/**
	 * Passed to PolicyManager on each add and replace, and also decides whether an SMS is sent
	 * after a manual add or an edit.
	 */
	boolean mbNotifyBuddies = true;
	boolean mbChanged = false;
	/**
	 * True while the only row is the empty-list placeholder; the add dialog removes that row
	 * before adding the first real buddy.
	 */
	boolean mbIsEmpty = false;
	/**
	 * Ids for action rows; addListAddItem moves them to a higher free id if a buddy already uses
	 * the requested one.
	 */
	int addToListManuallyId = 100;
	int addToListFrmContactsId = 101;
	/**
	 * Id of the placeholder row shown when no buddies are stored; onListItemSelected ignores
	 * clicks on it.
	 */
	int emptyId = 1000;
	int mnNewCount = 0;
	PolicyManager policyManager;
	EditBuddyListActivity callingActivity; 
	/**
	 * Add-dialog input kept between dialog openings: a rejected entry leaves these set so the next
	 * dialog opens prefilled, and a successful add or Cancel resets them to empty.
	 */
	String defaultNumber = ""; 
	String defaultName = "";
	/**
	 * Set when the add dialog opens and cleared only by a successful add or Cancel, so it stays
	 * true after a rejected entry.
	 */
	private boolean isShowingDialog = false;
	private AlertDialog editBuddyDialog; 
	private Dialog errorMsgDialog = null;
	// Saves the name of the error dialog, if it is currently displayed.
	// If not, this value is set to null.
	private String errorMsg = null;
	private View addBuddyView;

	public BuddyListAdapter(Activity activity, boolean notifyNewBuddies)
	{
		mbNotifyBuddies = notifyNewBuddies;
		callingActivity = (EditBuddyListActivity) activity;
		
		policyManager = PolicyManager.getInstance(activity);
		
		idList = new Vector<Long>();
		buddyNames = new Vector<String>();
		buddyNumber = new Vector<String>();
		
		// Each NameValues key is parsed as the row id, so a non-numeric key throws
		// NumberFormatException; value 0 is the name and value 1 the number.
		Vector<NameValues> buddyVector = policyManager.getBuddyNumbers();
		int size = buddyVector.size();
		for(int i = 0; i < size; i++)
		{
			NameValues temp = buddyVector.get(i);
			idList.add(Long.parseLong(temp.getKey()));
			buddyNames.add(temp.getValue(0));
			buddyNumber.add(temp.getValue(1));
		}

		if(buddyVector.isEmpty())
		{
			 // The placeholder keeps its message text in the number slot with an empty name, so
			 // getItem shows the text alone.
			 addListAddItem(emptyId,activity.getApplicationContext().getString(R.string.ws_add_buddy_empty_list));
			 mbIsEmpty = true;
		}
		
	}

	public int getCount()
	{
		return idList.size();
	}

	/**
	 * Builds the row text: name Ann with number +4912 gives "Ann (+4912) " with a trailing space;
	 * an empty name gives the number alone.
	 */
	public Object getItem(int position)
	{
		String name = buddyNames.get(position);
		String number = buddyNumber.get(position);
		if(name.length() != 0)
			number = name + " (" + number + ") "; 
		return number;
	}

	public View getEditBuddyView() {
		return addBuddyView;
	}
	/**
	 * Get the row id associated with the specified position in the list.
	 * @param position Position of the item whose id we want within the adapter's data set.
	 * @return The id of the item at the specified position.
	 */
	public long getItemId(int position)
	{
		return (long)idList.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView retView;
		// Reuses the recycled view only when it is a TextView; the view id set below is how click
		// handling finds the row again.
		if(convertView != null && convertView instanceof TextView)
			retView = (TextView)convertView;
		else
			retView = new TextView(parent.getContext());		
	
		retView.setText((String)getItem(position));
		retView.setBackgroundColor(retView.getResources().getColor(R.color.black_transparent));
		retView.setTextSize(20);
		// The long id is narrowed to int; onListItemSelected turns it back into a Long to look it
		// up in idList.
		retView.setId(idList.get(position).intValue());
		retView.setPadding(5, 5, 5, 5);		

		if(parent != null) {
			parent.setBackgroundColor(parent.getResources().getColor(R.color.white));
		}
		return retView;
	}

	/**
	 * Appends a buddy whose id is the value returned by PolicyManager.addBuddyNumber, so the buddy
	 * is stored before its row exists.
	 */
	public boolean add(String name, String number)
	{
		boolean z;
		if(buddyNames.size() == max)
		{
			z= false;
		}
		else
		{
			buddyNames.add(name);
			buddyNumber.add(number);
			idList.add(new Long(policyManager.addBuddyNumber(name,number, mbNotifyBuddies)));			
			z = true;
		}
		return z;
	}
	
	/**
	 * Like the two-argument add, but inserts at pos and shifts later rows down in all three
	 * vectors.
	 */
	public boolean add(int pos, String name, String number)
	{
		boolean z;
		if(buddyNames.size() == max)
		{
			z= false;
		}
		else
		{
			// Replace line breaks in the name with spaces
			try
			{
				name = name.replace('\n', ' ');
				name = name.replace('\r', ' ');
			}catch(Exception e){
				DebugUtils.ErrorLog(TAG, "Exception in trying to replace lf and cf in "+ name, e);
			}
			buddyNames.insertElementAt(name, pos);
			buddyNumber.insertElementAt(number, pos);
			idList.insertElementAt(new Long(policyManager.addBuddyNumber(name,number, mbNotifyBuddies)), pos);
			z = true;
		}
		return z;
	}

	/**
	 * Adds a non-buddy row: empty name, the given text in the number slot, and the requested id or
	 * the next free one above it.
	 */
	public void addListAddItem(int id, String data)
	{
		buddyNames.add("");
		buddyNumber.add(data);
		int tempId;
		// Find the first id that is not already in use
		for(tempId = id; idList.contains(new Long(id)); id++)
			;
		// When the requested id was an action id, that field is moved to the id actually used so
		// click routing still matches the row.
		if(tempId == addToListManuallyId)
			addToListManuallyId = id;
		if(tempId == addToListFrmContactsId)
			addToListFrmContactsId = id;				
		idList.add(new Long(id));
	}

	public boolean isMaxBuddies(){
		// Compares the full row count, placeholder and action rows included, against nine.
		return (getCount() == 9) ? true : false;
	}
	/**
	 * Removes by row id, not by position; an id not in the list changes nothing and skips
	 * PolicyManager.
	 */
	public void remove(int id) {	
		int removeIndex = idList.indexOf(new Long (id));
		if(removeIndex != -1) {
			idList.remove(removeIndex);
			buddyNames.remove(removeIndex);
			buddyNumber.remove(removeIndex);
			policyManager.deleteBuddyNumber(id);
		}
	}
	
	/**
	 * Keeps the row's id and position and swaps only its name and number before passing the change
	 * to PolicyManager; unknown ids are ignored.
	 */
	public void replace(int id, String name, String number) {	
		int replaceIndex = idList.indexOf(new Long (id));
		if(replaceIndex != -1) {
			buddyNames.remove(replaceIndex);
			buddyNumber.remove(replaceIndex);
			buddyNames.insertElementAt(name, replaceIndex);;
			buddyNumber.insertElementAt(number, replaceIndex);
			policyManager.replaceBuddyNumber(id, name, number, mbNotifyBuddies);
		}
	}
	
	/**
	 * Opens the add dialog unless the list is full; the number field starts with the activation
	 * country code, or with the previous rejected input when there is one.
	 */
	public void addToListManually(final  Context context)
	{
		if(isMaxBuddies()) {
			displayMessage(context, Constants.DialogID.BUDDY_MAX_ERROR); 
		}else{
			isShowingDialog = true; 
			LayoutInflater factory = LayoutInflater.from(context);		
			addBuddyView = factory.inflate(R.layout.add_buddy_view, null);
			final EditText editTextBuddyNum = (EditText) addBuddyView.findViewById(R.id.EditTextMSISDN);
			final EditText editTextBuddyName = (EditText) addBuddyView.findViewById(R.id.EditTextBuddyName);
			
			editTextBuddyName.setText(defaultName); 

			final String countryCode = PolicyManager.getInstance(context).getActivationCountryCode();
			editBuddyDialog = new AlertDialog.Builder(context).create();
			if(defaultNumber.length()==0){
				editTextBuddyNum.setText(countryCode);
			}else{
				editTextBuddyNum.setText(defaultNumber);
			}
			
			editBuddyDialog.setView(addBuddyView);
			editBuddyDialog.setTitle(R.string.ws_enter_new_number_title);
			editBuddyDialog.setButton(DialogInterface.BUTTON_NEUTRAL, callingActivity.getString(R.string.ws_add), new  DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					defaultNumber = editTextBuddyNum.getText().toString(); 
					defaultName = editTextBuddyName.getText().toString();  
					// A number starting with zero shows a message and is stored in international
					// form but not added; the dialog closes on the click, so the next opening is
					// prefilled with the converted number.
					if(PhoneUtils.isNumberStartsWithZero(defaultNumber, countryCode)) {
						displayMessage(editBuddyDialog.getContext(), Constants.DialogID.MSISND_ZERO_PREFIX);
						defaultNumber = PhoneUtils.getInternationalFormat(defaultNumber, countryCode);
					} else{
						
						if( defaultNumber != null && defaultNumber.length() > 0 ) {
							// A number without a leading plus sign is put into international form
							// with the activation country code before validation.
							if(defaultNumber.charAt(0) != '+') {
								defaultNumber = PhoneUtils.getInternationalFormat(defaultNumber, policyManager.getActivationCountryCode());
							}
						}
						
						if(!PhoneUtils.isValidNumber(defaultNumber))
						{
							displayMessage(editBuddyDialog.getContext(), Constants.DialogID.MSISDN_ERROR);
						}
						else
						{
							// The placeholder is removed first so the new buddy becomes the only
							// row instead of following the empty-list message.
							if(mbIsEmpty)
							{
								remove(emptyId);
								mbIsEmpty = false;
							}
							// Inserting at idList.size() appends; when the list is full add
							// returns false and no SMS is sent, though the input is still cleared.
							boolean addRes = add(idList.size(), defaultName,defaultNumber);
							if(addRes && mbNotifyBuddies) {
								SMSManager.sendSMS( (PhoneUtils.getAddBuddyMessage(context)), defaultNumber, context, false);
							}
							defaultName = ""; 
							defaultNumber = ""; 
							dataSetChanged();
							editBuddyDialog.cancel();
							isShowingDialog = false;
						}
					}
				}
			}
			);
			editBuddyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, callingActivity.getString(R.string.ws_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					editBuddyDialog.cancel();
					defaultName = ""; 
					defaultNumber = ""; 
					isShowingDialog = false;
				}
			});
			editBuddyDialog.show();
		}
	}

	/**
	 * Starts the contact picker with request code 1; the calling activity receives the result.
	 */
	public void addToListFrmContacts(Context context)
	{
		if(isMaxBuddies()) {
			displayMessage(context, Constants.DialogID.BUDDY_MAX_ERROR); 
		}else {
			callingActivity.startActivityForResult(
					new Intent("com.quavevex.pick_contact"),
					1);
		}
	}
	/**
	 * Dispatches on the clicked row's view id, which getView set from idList.
	 */
	private void onListItemSelected(View v) {
		if(v.getId() == addToListManuallyId)
		{ 	
				addToListManually(v.getContext());
		}						
		else if(v.getId() == addToListFrmContactsId)
		{	
			addToListFrmContacts(v.getContext());
		}						
		else if(v.getId() != emptyId)
		{
			LayoutInflater factory = LayoutInflater.from(v.getContext());		
			View addBuddyView = factory.inflate(R.layout.add_buddy_view, null);
			final EditText editTextBuddyNum = (EditText) addBuddyView.findViewById(R.id.EditTextMSISDN);
			final EditText editTextBuddyName = (EditText) addBuddyView.findViewById(R.id.EditTextBuddyName);
			// Looks the row up by id rather than by click position, so the right vector index is
			// used even after inserts.
			final int pos = idList.indexOf(new Long(v.getId()));
			final String currentNum = buddyNumber.get(pos);
			final String currentName = buddyNames.get(pos);
			editTextBuddyName.setText(currentName);
			editTextBuddyNum.setText(currentNum);
			final AlertDialog editBuddyDialog = new AlertDialog.Builder(v.getContext()).create();
			editBuddyDialog.setView(addBuddyView);
			editBuddyDialog.setTitle(R.string.ws_enter_new_number_title);
			editBuddyDialog.setButton(DialogInterface.BUTTON_POSITIVE, callingActivity.getString(R.string.ws_ok), new  DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String name = editTextBuddyName.getText().toString();
					String number = editTextBuddyNum.getText().toString();								
					if(!PhoneUtils.isValidNumber(number))
					{
						displayMessage(v.getContext(), Constants.DialogID.MSISDN_ERROR); 	
					}
					else
					{
						// Only a changed name or number writes to PolicyManager and may send the
						// SMS; an unchanged OK just closes the dialog.
						if(currentNum.compareTo(number) != 0 || currentName.compareTo(name) != 0)
						{
							replace(v.getId(), name, number);
							if(mbNotifyBuddies)
								SMSManager.sendSMS((PhoneUtils.getAddBuddyMessage(v.getContext())), number, v.getContext(), false);
							dataSetChanged();							
						}
						editBuddyDialog.cancel();
					}
				}
			}
			);
			editBuddyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, callingActivity.getString(R.string.ws_delete), 
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton){
							// Delete removes the buddy from the list and from PolicyManager at
							// once, with no confirmation step.
							remove(v.getId());
							dataSetChanged();
							editBuddyDialog.cancel();
						}
					});									
			if(v.getId() != addToListManuallyId)
			{
				editBuddyDialog.setButton(DialogInterface.BUTTON_NEUTRAL, callingActivity.getString(R.string.ws_cancel), 
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton){								
								editBuddyDialog.cancel();
							}
						});									
			}								            				 
			editBuddyDialog.show();
	            
			// On phones, use smaller button text
			String locale = Locale.getDefault().getLanguage();
			// On phones, button2 and button3 always get 13sp text, and button1 does as well when
			// the default language code contains "ja", "de" or "nl".
			if(!PolicyManager.getInstance(v.getContext()).isTablet())
			{	  
				if(locale != null && ((locale.toLowerCase().contains(Locale.JAPANESE.toString().toLowerCase()))||((locale.toLowerCase().contains(Locale.GERMAN.toString().toLowerCase()))||(locale.toLowerCase().contains("nl")))))
					((Button)editBuddyDialog.findViewById(android.R.id.button1)).setTextSize(13);
				((Button)editBuddyDialog.findViewById(android.R.id.button2)).setTextSize(13);
				((Button)editBuddyDialog.findViewById(android.R.id.button3)).setTextSize(13);			
			}
		}												
	}
	
	/**
	 * Marks the list as changed for hasDataSetChanged, removes the placeholder once another row
	 * exists, and then redraws the list.
	 */
	public void dataSetChanged()
	{
		mbChanged = true;
		if (idList.size() > 1)
		{
			remove(emptyId);
		}
		super.notifyDataSetChanged();
	}
	public boolean hasDataSetChanged()
	{
		return mbChanged;
	}
	public int getNewBuddyCount()
	{
		return mnNewCount;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		onListItemSelected(view);
	}

	/**
	 * Re-initializes necessary variables for display of Add Buddy Dialog 
	 * upon application returning to a state where it was displayed.
	 *
	 */
	public void initAddToListManually(Context context, Bundle savedInstanceState) {
		// Restores the add-dialog input and reopens any error dialog whose enum name was saved
		// under these keys.
		this.defaultName = savedInstanceState.getString("BUNDLE_DEFAULT_NAME");
		this.defaultNumber = savedInstanceState.getString("BUNDLE_DEFAULT_NUMBER");
		errorMsg = savedInstanceState.getString("BUNDLE_BUDDY_LIST_ERROR");

		if (errorMsg != null) {
			Constants.DialogID dialog = Constants.DialogID.valueOf(errorMsg);
			if (dialog != null) {
				displayMessage(context, dialog);
			}
		}
		DebugUtils.DebugLog(TAG, "initAddToListManually, errorMsg = "+ errorMsg);
	}
	
	public boolean isShowingAddDialog() {
		return isShowingDialog;
	}
	
	public AlertDialog getAlertDialog() {
		return editBuddyDialog;
	}
	
	/**
	 * Records the dialog's enum name before showing it so it can be saved and shown again after
	 * recreation; pressing the dialog's button clears it.
	 */
	private void displayMessage(Context context, Constants.DialogID dialog) {
		errorMsg = dialog.toString();
		DebugUtils.DebugLog(TAG, "Showing error dialog, errorMsg = "+ errorMsg);
		errorMsgDialog = DisplayUtils.displayMessage(context, dialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				errorMsg = null;
			}
		});
	}

	public Dialog getDialog() {
		return errorMsgDialog;
	}
	
	public String getErrorMessage() {
		return errorMsg;
	}
}
