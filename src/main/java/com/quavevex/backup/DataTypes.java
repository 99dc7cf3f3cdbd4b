/*
 * Lists the kinds of data that can be backed up, each with a numeric type code, a label string
 * resource, the content URI to query and the columns whose values form its change hash.
 * getBackupType turns a stored code back into a constant. getHashString builds the hash text for
 * the current cursor row, and for CONTACTS it also pulls in the person's phones, organizations and
 * contact methods through getHashComponent.
 */
package com.quavevex.backup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.MediaStore;

import com.quavevex.R;

public enum DataTypes{
	SMS(0, R.string.ws_sms, Uri.parse("content://sms"), new String[]{  "_id", "date"}),
	CONTACTS(1, R.string.ws_contacts, Contacts.People.CONTENT_URI, new String[]{Contacts.People._ID, Contacts.People.NAME, Contacts.People.NOTES}),
	
	/**
	 * CONTACTS2 uses code 8, has an empty URI and no hash columns, and shares the contacts label.
	 */
	CONTACTS2(8, R.string.ws_contacts, Uri.parse(""), new String[]{ }),
	
	APPTS(2, R.string.ws_appts, null, new String[]{ }),
	CALL_LOGS(3, R.string.ws_call_logs, CallLog.Calls.CONTENT_URI, new String[]{                                                                   
																		CallLog.Calls._ID,                                                                    
																		CallLog.Calls.DATE  }),
	PHOTOS(4, R.string.ws_photos, MediaStore.Images.Media.INTERNAL_CONTENT_URI, new String[]{
		MediaStore.Images.Media._ID,                                                                   
		MediaStore.Images.ImageColumns.DATE_ADDED,                                                     
		MediaStore.Images.ImageColumns.DATE_MODIFIED}),
	PHOTOS_MC(5, R.string.ws_photos, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
		MediaStore.Images.Media._ID,                                                                   
		MediaStore.Images.ImageColumns.DATE_ADDED,                                                     
		MediaStore.Images.ImageColumns.DATE_MODIFIED}),
	VIDEOS(6, R.string.ws_videos, MediaStore.Video.Media.INTERNAL_CONTENT_URI, new String[] {  																		
																				MediaStore.Video.VideoColumns._ID,                                                                  
																				MediaStore.Video.VideoColumns.DATE_ADDED,                                                           
																				MediaStore.Video.VideoColumns.DATE_MODIFIED }),
	VIDEOS_MC(7, R.string.ws_videos, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {                                                                           
		MediaStore.Video.VideoColumns._ID,                                                                  
		MediaStore.Video.VideoColumns.DATE_ADDED,                                                           
		MediaStore.Video.VideoColumns.DATE_MODIFIED });
	
	/**
	 * The numeric code is the value passed to the indexer and read by getBackupType. It differs
	 * from ordinal() for CONTACTS2, which is declared third but has code 8.
	 */
	public int mnType;
	public Uri mUri;
	public String[] mstrColsForHash;
	private int mnLabelId;
	
	DataTypes(int nType, int nLabelId, Uri uris, String[] strColsForHash)
	{
		mnType = nType;
		mUri = uris;
		mstrColsForHash = strColsForHash;
		mnLabelId = nLabelId;
	}

	/**
	 * Codes are mapped by value, not by ordinal, and any value outside 0 to 7 gives null.
	 */
	public static DataTypes getBackupType(int nType)
	{
		switch(nType)
		{
			case 0:
				return DataTypes.SMS;
			case 1:
				return DataTypes.CONTACTS;
			case 2:
				return DataTypes.APPTS;
			case 3:
				return DataTypes.CALL_LOGS;
			case 4:
				return DataTypes.PHOTOS;
			case 5:
				return DataTypes.PHOTOS_MC;
			case 6:
				return DataTypes.VIDEOS;
			case 7:
				return DataTypes.VIDEOS_MC;
		}
		return null;
	}

	public int getType() {
		return mnType;
	}

	/**
	 * The hash is the string value of every column of the row, joined with no separator, so it
	 * changes whenever any column changes. The cursor must already be positioned on a row.
	 */
	public String getHashString(Context context, Cursor c) {
		int nCount = c.getColumnCount();
		StringBuilder sbHash = new StringBuilder(30);
		for(int i=0;i<nCount;i++)
		{
			sbHash.append(c.getString(i));
		}
		
		if(this == DataTypes.CONTACTS)
		{
			sbHash.append(getCustomContactsHashString(context, c));
		}
		
		return sbHash.toString();
	}
	
	/**
	 * Column 0 of the cursor must hold the person's id, which the CONTACTS hash column list puts
	 * first. The three parts are appended in the order phones, organizations, contact methods.
	 */
	protected String getCustomContactsHashString(Context context, Cursor c)
	{
		int nRowId = c.getInt(0);
		StringBuilder sb = new StringBuilder(50);		
		sb.append(getHashComponent(context, Contacts.Phones.CONTENT_URI, Contacts.Phones.PERSON_ID+ "=" + nRowId, new String[] {  Contacts.Phones._ID, Contacts.Phones.NUMBER,Contacts.Phones.TYPE, Contacts.Phones.ISPRIMARY }));		
		sb.append(getHashComponent(context, Contacts.Organizations.CONTENT_URI,  Contacts.Organizations.PERSON_ID + "=" + nRowId, new String[] {  Contacts.Organizations._ID, Contacts.Organizations.COMPANY,Contacts.Organizations.TITLE, Contacts.Organizations.ISPRIMARY }));		
		sb.append(getHashComponent(context, Contacts.ContactMethods.CONTENT_URI, Contacts.ContactMethods.PERSON_ID+ "=" + nRowId, 
				 																	new String[] {  Contacts.ContactMethods._ID, Contacts.ContactMethods.TYPE,Contacts.ContactMethods.DATA }));
		return sb.toString();
	}

	public String getHashComponent(Context context, Uri uri, String strWhere, String[] strArrProjections) {
		Cursor c = context.getContentResolver().query(uri, strArrProjections, strWhere, null, null);
		StringBuilder sb = new StringBuilder(30);
		// Every row of the result is appended in order and null columns are skipped, so a row of
		// "5", null, "2" adds "52". A query with no rows gives an empty string.
		int nColCount = c.getColumnCount();
		if(c.moveToFirst())
		{
			while(!c.isAfterLast())
			{
				for(int i=0;i<nColCount;i++)
				{
					if(!c.isNull(i))
						sb.append(c.getString(i));
				}
				c.moveToNext();
			}
		}
		c.close();
		return sb.toString();
	}

	/**
	 * PHOTOS and PHOTOS_MC share a label, as do VIDEOS and VIDEOS_MC, so the text alone does not
	 * tell them apart.
	 */
	public String toString(Context context) {		
		return context.getString(mnLabelId);
	}
}
