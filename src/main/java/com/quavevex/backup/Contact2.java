package com.quavevex.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.quavevex.R;
import com.quavevex.dataStorage.NameValue;
import com.quavevex.utils.PhoneUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A contact of the ContactsContract provider (SDK 5 and up). The vCard parsing comes from
 * Contact; writing, number lookups, accounts and deletion use ContactsContract.
 */
public class Contact2 extends Contact
{
	/**
	 * The phone's own store holds raw contacts with no account.
	 */
	public static final String	PHONE_ACCOUNT_NAME	= null;
	public static final String	PHONE_ACCOUNT_TYPE	= null;

	public Contact2(BufferedReader vcardReader) throws IOException
	{
		super(vcardReader);
	}

	/**
	 * Returns a cursor whose column 0 is the display name of the contact with this number, or
	 * null.
	 */
	public static Cursor getPersonNameCursor(ContentResolver cr, String strNumber)
	{
		if(strNumber.length() == 0)
			return null;
		return cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(strNumber)), new String[]
		{ ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
	}

	/**
	 * Lists the phone's own store, under its display name and type, then every account whose
	 * contacts sync adapter takes uploads. Keys are account types, values account names.
	 */
	public static Vector<NameValue> getPhoneAccounts(Context context)
	{
		Vector<NameValue> accounts = new Vector<NameValue>(3);
		accounts.add(new NameValue(context.getString(R.string.ws_contact2_phone_account_type),
				context.getString(R.string.ws_contact2_phone_account_name)));

		SyncAdapterType[] adapters = ContentResolver.getSyncAdapterTypes();
		for(Account account : AccountManager.get(context).getAccounts())
		{
			for(SyncAdapterType adapter : adapters)
			{
				if(ContactsContract.AUTHORITY.equals(adapter.authority)
						&& account.type.equals(adapter.accountType) && adapter.supportsUploading())
				{
					accounts.add(new NameValue(account.type, account.name));
					break;
				}
			}
		}
		return accounts;
	}

	/**
	 * Writes the parsed contact in one batch.
	 * 
	 * @param lRawContactId
	 *            raw contact to add the data to, 0 for a new raw contact in the given account
	 * @param nGroupId
	 *            group the contact joins, -1 for none
	 * @return the raw contact's uri
	 */
	public Uri addContact(Context context, long lRawContactId, String strAccountType,
			String strAccountName, int nGroupId) throws RemoteException,
			OperationApplicationException
	{
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(10);
		if(lRawContactId == 0)
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, strAccountType)
					.withValue(RawContacts.ACCOUNT_NAME, strAccountName).build());

		if(mstrName != null)
			ops.add(newData(lRawContactId, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, mstrName).build());
		for(Item phone : mPhones)
			ops.add(newData(lRawContactId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Phone.TYPE, phone.mnType)
					.withValue(CommonDataKinds.Phone.NUMBER, phone.mstrValue).build());
		for(Item email : mEmails)
			ops.add(newData(lRawContactId, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Email.TYPE, email.mnType)
					.withValue(CommonDataKinds.Email.DATA, email.mstrValue).build());
		for(Item address : mAddresses)
			ops.add(newData(lRawContactId, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.StructuredPostal.TYPE, address.mnType)
					.withValue(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
							address.mstrValue).build());
		if(mstrCompany != null || mstrTitle != null)
			ops.add(newData(lRawContactId, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Organization.TYPE,
							CommonDataKinds.Organization.TYPE_WORK)
					.withValue(CommonDataKinds.Organization.COMPANY, mstrCompany)
					.withValue(CommonDataKinds.Organization.TITLE, mstrTitle).build());
		if(mstrNotes != null)
			ops.add(newData(lRawContactId, CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Note.NOTE, mstrNotes).build());
		if(nGroupId != -1)
			ops.add(newData(lRawContactId, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.GroupMembership.GROUP_ROW_ID, nGroupId).build());

		ContentProviderResult[] results = context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
		return (lRawContactId == 0) ? results[0].uri : ContentUris.withAppendedId(
				RawContacts.CONTENT_URI, lRawContactId);
	}

	private static ContentProviderOperation.Builder newData(long lRawContactId,
			String strMimeType)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
				Data.CONTENT_URI).withValue(Data.MIMETYPE, strMimeType);
		// A new raw contact is the batch's first operation.
		return (lRawContactId == 0) ? builder.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				: builder.withValue(Data.RAW_CONTACT_ID, lRawContactId);
	}

	/**
	 * Deletes every raw contact on the phone.
	 */
	public static void deleteContacts(Context context)
	{
		PhoneUtils.deleteAllFromURI(context, RawContacts.CONTENT_URI, RawContacts._ID);
	}
}
