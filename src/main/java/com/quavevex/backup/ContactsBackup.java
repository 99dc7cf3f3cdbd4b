package com.quavevex.backup;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quavevex.activities.ProgessDisplayer;

/**
 * Backs up contacts from the People provider as vCard text wrapped in a Contact record.
 */
public class ContactsBackup extends BaseBackup{
	
	Contact contactParser = null;

	public ContactsBackup(Context context, ProgessDisplayer updator) {
		super(context, updator);
		mBackupType = DataTypes.CONTACTS;		
	}

	@Override
	int convertToInternalRowId(int nRowId)
	{
		return nRowId;
	}
	
	@Override
	public String createMetaData(int nRowId) {
		String strRet = null;
		Cursor c = mContentResolver.query(mBackupType.mUri, null, "people._id="+nRowId, null, null);
		if (c != null)
		{
			if (c.moveToFirst())
			{
				// One parser is created on first use and then refilled for each contact.
				if (contactParser == null)
					contactParser = new Contact(c, mContentResolver);
				else
					contactParser.populate(c, mContentResolver);
				strRet = populateMetaData(nRowId, contactParser.getContent());
			}
			c.close();
		}
		// Null when no person has this id.
		return strRet;
	}

	/**
	 * The record is built the same way whichever subclass produced the vCard. The vCard is
	 * HTML-escaped, like the free text of the other backups, so it cannot break the XML.
	 */
	protected String populateMetaData(int nRowId, String strVCard) {
		StringBuilder sb = new StringBuilder(300);
		sb.append("<Contact>\n");
		sb.append("<Id>").append(nRowId).append("</Id>\n");
		sb.append("<Format>vcard</Format>\n");
		sb.append("<Text>").append(TextUtils.htmlEncode(strVCard)).append("</Text>\n");
		sb.append("</Contact>\n");
		return sb.toString();
	}
	
	
}
