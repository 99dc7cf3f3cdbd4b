/*
 * Restores contacts from vCard text into the phone's contacts provider. prepareForRestore picks
 * the target account and its visible group before contacts arrive; persist then adds each contact
 * through one reused Contact2 parser, indexes it by its raw contact version and advances the
 * restored count and the second half of the progress bar.
 */
package com.quavevex.restore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.backup.Contact2;
import com.quavevex.utils.DebugUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class Contacts2Restore extends ContactsRestore 
{
	private static final String TAG = "Contacts2Restore";
	private Contact2 mContact2Parser = null;
	/**
	 * Stays -1 when no visible group for the account is found.
	 */
	private int mnGroupId = -1;
	
    public Contacts2Restore(Context context, ProgessDisplayer displayer) {
		super(context, displayer);
	}

    @Override
    protected void prepareForRestore() {
        // With no account given, contacts go to the phone account.
        if(mstrAccountName == null) 
        {
            mstrAccountName = Contact2.PHONE_ACCOUNT_NAME;
            mstrAccountType = Contact2.PHONE_ACCOUNT_TYPE;
        }
        
        if(mstrAccountName != null)
        {
	        // Look up the id of the visible group for the account
	        Cursor c = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
	                new String[]{ContactsContract.Groups._ID},
	                ContactsContract.Groups.GROUP_VISIBLE + "=? AND " + ContactsContract.Groups.ACCOUNT_NAME + "=?",
	                new String[]{"1", mstrAccountName}, null);
	
	        if(c != null) 
	        {
	            if(c.moveToFirst()) 
	            {
	                try 
	                {
	                	// Only the first matching group is used.
	                	mnGroupId = c.getInt(0);
	                }
	                catch(Exception e) 
	                {
	                	DebugUtils.ErrorLog(TAG, "Error in trying to find the group id for " + mstrAccountName, e);
	                }
	            }
	
	            c.close();
	        }
        }
    }
    
    /**
	 * Add a contact to the Android DB
	 */
	@Override
	void persist(final String strVCard) throws ParsingCancelledException 
	{
		// Checked before each contact, so a cancel stops the caller before this contact is added.
		if (mRestoreState == RestoreState.CANCELLING) {
			throw new ParsingCancelledException();
		}
		 
		BufferedReader vcardReader = new BufferedReader(new StringReader(strVCard));
		try 
		{
			// Made once from the first vCard and reused through parseVCard for the rest.
			if(mContact2Parser == null) 
			{
				mContact2Parser = new Contact2(vcardReader);
			}
			else 
			{
				mContact2Parser.parseVCard(vcardReader);
			}
		
			try 
			{
				Uri contactUri = mContact2Parser.addContact(mContext, 0L, mstrAccountType, mstrAccountName, mnGroupId);
				DebugUtils.DebugLog(TAG, "Added contact to Uri + " + contactUri.toString());
				
		        Cursor c = mContext.getContentResolver().query(contactUri,
		                new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION}, null, null, null);
		        
		        if(c != null) 
		        {
		            if(c.moveToFirst()) 
		            {
		                int nId = c.getInt(0);
		                int nVer = c.getInt(1);
		                // The hash is the version, as Contacts2Backup computes it, so the restored
		                // contact is not sent back.
		                mIndexer.addDataHash(nId, mRestoreType.mnType, ""+nVer);
		            }
		            
		            c.close();
		        }
			}
			catch(Exception ex) 
			{
				DebugUtils.ErrorLog(TAG, "Error in restoring contact", ex);
				// This decrement cancels the increment below, so mnCountRestored counts only
				// contacts actually added.
				mnCountRestored--;
			}
		} catch(IOException ioe) {
			DebugUtils.ErrorLog(TAG, "Error in parsing contact", ioe);
			mnCountRestored--;
		}
		
		mnCountRestored++;
		DebugUtils.DebugLog(TAG, "Restored " + mnCountRestored + " contacts");
		updateUI();
		// Second half of the progress band: with 10 contacts, the third gives (10 + 3) * 2.5 + 50
		// = 82%.
		updateProgress(mnCountToRestore + mnCountRestored, mnCountToRestore*2, 50, 100);
	}
}
