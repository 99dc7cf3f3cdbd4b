package com.quavevex.restore;

import android.content.Context;

import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.backup.Contact;
import com.quavevex.backup.DataTypes;
import com.quavevex.commands.RestoreCountCommand;
import com.quavevex.utils.DebugUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;

/**
 * Restores contacts: each Contact record of the reply carries a vCard in its Text, which is added
 * to the People provider (SDK below 5; Contacts2Restore writes through ContactsContract).
 */
public class ContactsRestore extends BaseRestore
{
	private static final String TAG = "ContactsRestore";
	private Contact mContactParser = null;

	// The account the contacts go to; null for the phone's own store
	String mstrAccountName;
	String mstrAccountType;

	public ContactsRestore(Context context, ProgessDisplayer displayer)
	{
		super(context, displayer);
		mRestoreType = DataTypes.CONTACTS;
	}

	@Override
	void setRestoreCommandKeys(RestoreCountCommand restoreCmd)
	{
		restoreCmd.addKeyValue(RestoreCountCommand.Keys.c.toString(), "1");
	}

	@Override
	void persistDataInDevice(String strData, String strAcctName, String strAcctType)
	{
		mstrAccountName = strAcctName;
		mstrAccountType = strAcctType;
		prepareForRestore();
		parseRestoreFile(strData, "Contact");
	}

	/**
	 * The People provider needs no account or group set up.
	 */
	protected void prepareForRestore()
	{
	}

	@Override
	void persistRecord(Hashtable<String, String> record) throws ParsingCancelledException
	{
		persist(record.get("Text"));
	}

	/**
	 * Adds a contact to the People provider and indexes it with the hash the backup computes, so
	 * it is not sent back.
	 */
	void persist(final String strVCard) throws ParsingCancelledException
	{
		if(mRestoreState == RestoreState.CANCELLING)
			throw new ParsingCancelledException();

		try
		{
			BufferedReader vcardReader = new BufferedReader(new StringReader(strVCard));
			if(mContactParser == null)
				mContactParser = new Contact(vcardReader);
			else
				mContactParser.parseVCard(vcardReader);

			indexRestored(mContactParser.addContact(mContentResolver));
			mnCountRestored++;
		}
		catch(Exception e)
		{
			DebugUtils.ErrorLog(TAG, "Error in restoring contact", e);
		}

		updateUI();
		updateProgress(mnCountToRestore + mnCountRestored, mnCountToRestore * 2, 50, 100);
	}
}
