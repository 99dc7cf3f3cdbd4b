/*
 * Lets the user pick a phone entry from the contacts provider, narrowed by a name prefix as they
 * type, and hands the chosen name and a cleaned-up number back to the caller. onCreate loads every
 * phone row sorted by name into a SimpleCursorAdapter and wires the search box to the adapter's
 * filter. The filter's query provider re-runs the provider query with a prefix match. A row tap
 * reads the shown name and number, strips the number and finishes with RESULT_OK.
 */
package com.quavevex.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quavevex.R;
import com.quavevex.utils.DebugUtils;

public class PickContactActivity extends ListActivity {
	private final String TAG = "PickContactActivity";
	private final ListActivity thisActivtiy = this;
	public static final int RESULT_OK = 0;
	public static final int RESULT_NOT_MOBILE = 1;
	public static final int RESULT_CANCELLED = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_box_list);
		String strTitleL = getString(R.string.ws_contacts);
		// Upper-cases only the first character of the string resource, so "contacts" becomes the
		// title "Contacts".
		StringBuilder strTitle = new StringBuilder(strTitleL.subSequence(0, 1).toString().toUpperCase());
		strTitle.append(strTitleL.substring(1));
		setTitle(strTitle.toString());
		
		// managedQuery ties this cursor's lifecycle to the activity, and ordering by "name" keeps
		// the list alphabetical.
		Cursor contactsCursor = this.managedQuery(Contacts.Phones.CONTENT_URI, null, null, null, "name");
		
		final SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(getApplicationContext(),
																			R.layout.contact_row,
																			contactsCursor,
																			new String[]{"name", "number"},
																			new int[]{R.id.ContactRowName, R.id.ContactRowNum});
		// The filter is fetched once and reused; it calls the provider set below off the UI
		// thread, and the adapter swaps in the cursor that comes back.
		final Filter listFilter = simpleCursorAdapter.getFilter();
		FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
			
			@Override
			public Cursor runQuery(CharSequence constraint) {
				DebugUtils.DebugLog(TAG, "Filtering by " + constraint);
				// The typed text is passed as a bound argument with "%" appended, so "Jo" becomes
				// "Jo%" and matches names starting with Jo; an empty box gives "%" and lists
				// everything again.
				Cursor contactsCursor = thisActivtiy.getContentResolver().query(Contacts.Phones.CONTENT_URI, null, "name LIKE ?", new String[]{constraint + "%"}, "name");
				return contactsCursor;
			}
		};
		simpleCursorAdapter.setFilterQueryProvider(filterQueryProvider);
		
		final EditText searchEdit = (EditText) findViewById(R.id.SearchBox);
		
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-runs the filter with the full current text, not just the changed
				// characters.
				listFilter.filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		setListAdapter(simpleCursorAdapter);
		
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Name and number are read from the tapped row's views rather than from the cursor.
		TextView name = (TextView) v.findViewById(R.id.ContactRowName);
		TextView num = (TextView) v.findViewById(R.id.ContactRowNum);
		DebugUtils.DebugLog(TAG, "Selected: Name - " + name.getText().toString() + " Num - " + num.getText().toString());
		
		Intent retIntent = new Intent();
		
		retIntent.putExtra("com.quavevex.contact_name", name.getText().toString());
		retIntent.putExtra("com.quavevex.contact_number", sanitizeNumber(num.getText().toString()));
		setResult(RESULT_OK, retIntent);
		finish();
	}

	/**
	 * This method obtains a sanitized version of the number,
	 * keeping a leading '+' and the digits only.
	 */
	private String sanitizeNumber(String nonSanitizedNumber) {
		// Null or empty input returns "". For "+1 (555) 010-2000" the leading '+' is kept and the
		// digits appended, giving "+15550102000".
		String sanitizedNumber = "";
		if(nonSanitizedNumber != null && nonSanitizedNumber.length() != 0) {
			StringBuilder sbNum = new StringBuilder(15);
			if(nonSanitizedNumber.charAt(0) == '+')
				sbNum.append('+');
			
			for(int i = 0; i < nonSanitizedNumber.length(); i++)
			{
				char c = nonSanitizedNumber.charAt(i);
				if(Character.isDigit(c))
					sbNum.append(c);
			}
			
			sanitizedNumber = sbNum.toString();
		}
		return sanitizedNumber;
	}
}
