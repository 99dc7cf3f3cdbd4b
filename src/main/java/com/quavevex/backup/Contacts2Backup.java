/*
 * Backs up contacts through the ContactsContract provider. createMetaData fetches one contact's
 * vCard by its lookup key and wraps it with the inherited populateMetaData.
 * getRequiredToUploadCount scans raw contacts and records in mRowIdsHash which contacts still need
 * uploading. The counting pass sets mnTotalFound, ends in the state GOT_STATS or CANCELLED, and
 * reports progress and state through updateUI.
 */
package com.quavevex.backup;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class Contacts2Backup extends ContactsBackup{

	private static final String TAG = "Contacts2Backup";

	protected Contacts2Backup(Context context, ProgessDisplayer updator) {
		super(context, updator);
	}


	@Override
	public String createMetaData(int nRowId) {
		String strRet = null;
		// Look up the contact's lookup key and read its vCard
		Cursor c = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.LOOKUP_KEY }, ContactsContract.Contacts._ID + "=" + nRowId, null, null);
		if (c != null)
		{
			if (c.moveToFirst())
			{
				// The lookup key from column 0 is appended to the vCard URI, so the provider
				// returns the vCard of that single contact.
				Uri myPerson = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, c.getString(0));
				try
				{
					AssetFileDescriptor afd = mContext.getContentResolver().
											  openAssetFileDescriptor(myPerson, "r");
					FileInputStream fis = afd.createInputStream();
					// Read to the end: the provider may hand a pipe, whose available() is not the
					// whole vCard.
					ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
					byte[] buffer = new byte[1024];
					int nRead;
					while((nRead = fis.read(buffer)) > 0)
						bos.write(buffer, 0, nRead);
					fis.close();
					String strVCard = StringUtils.byteArrayToString(bos.toByteArray());
					DebugUtils.DebugLog(TAG, strVCard);
					strRet = populateMetaData(nRowId, strVCard);
				}
				catch(Exception e)
				{
					// Any failure while opening or reading the vCard is logged and the method
					// returns null, the same result as a contact id with no row.
					DebugUtils.ErrorLog(TAG, "Error in getting vcard", e);
				}
			}
			c.close();
		}
		return strRet;
	}

	@Override
	public void getRequiredToUploadCount() {
		mBackupState = BackupState.GETTING_STATS;
		bStatsCreated = false;
		updateUI();
		Cursor c = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ ContactsContract.RawContacts._ID,ContactsContract.RawContacts.CONTACT_ID,ContactsContract.RawContacts.VERSION }, null, null, null);
		mRowIdsHash.clear();
		mCancelObj.resume();
		final int progressInitial = 0;
		final int progressTot = 50;
		if(c != null)
		{
			updateProgress (0, c.getCount(), progressInitial, progressTot);
			if(c.moveToFirst())
			{
				while(!c.isAfterLast()  && !mCancelObj.isCancel())
				{
					updateProgress (c.getPosition(), c.getCount(), progressInitial, progressTot);
					try
					{
						int nRawRowId = c.getInt(0);
						String strHash = c.getString(2);
						// Raw contacts of the same contact are joined under the contact id
						int nRowId = c.getInt(1);
						// A raw contact is skipped if it has no contact id, or if the indexer
						// already holds its version for this raw id and backup type.
						if(nRowId > 0 && !mIndexer.isDataBackedUp(nRawRowId, mBackupType.mnType, strHash))
						{
							// Each entry takes the form "parse:<rawId>::<version>". A later raw
							// contact of the same contact drops the six-character "parse:" prefix
							// from the existing entry and joins it after "||". For example, raw 5
							// version 3 and then raw 7 version 1, both under contact 2, give
							// "parse:7::1||5::3".
							strHash = "parse:"+nRawRowId+"::"+strHash;
							Integer nActualKey= Integer.valueOf(nRowId);
							if(mRowIdsHash.get(nActualKey) != null)
							{
								strHash = strHash +"||"+ (mRowIdsHash.get(nActualKey)).substring(6);
							}
							mRowIdsHash.put(nActualKey, strHash);
						}
					}
					catch(Exception e)
					{
						DebugUtils.ErrorLog(TAG, "Error in parsing contact id", e);
					}
					c.moveToNext();
				}
			}
			c.close();
			// The total counts distinct contacts, not raw contacts, because entries are keyed by
			// contact id.
			mnTotalFound = mRowIdsHash.size();
		}
		
		if(mBackupState == BackupState.CANCELLING)
		{
			mBackupState = BackupState.CANCELLED;
		}
		else
		{
			mBackupState = BackupState.GOT_STATS;
			bStatsCreated = true;
		}
		updateUI();
	}
}
