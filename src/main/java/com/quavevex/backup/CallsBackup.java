package com.quavevex.backup;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.utils.PhoneUtils;

/**
 * Backs up the call log. Server row ids are the call log's own _id values.
 */
public final class CallsBackup extends BaseBackup
{
	/**
	 * The constants must stay in index order: toStringArray builds the projection in declaration
	 * order, and mnColIndex reads from that projection.
	 */
	public enum Columns
	{
		_id(0, "_id"),

		date(1, "date"),

		/**
		 * The enum name differs from the provider column, which is "number".
		 */
		address(2, "number"),

		duration(3, "duration"),

		type(4, "type");

		int		mnColIndex;
		String	strColumn;

		private Columns(int nColIndex, String column)
		{
			this.mnColIndex = nColIndex;
			this.strColumn = column;
		}

		static String[] toStringArray()
		{
			String[] strArray = new String[values().length];
			int i = 0;
			for(Columns col : values())
			{
				strArray[i++] = col.toString();
			}

			return strArray;
		}

		@Override
		public String toString()
		{
			return strColumn;
		}
	}

	public CallsBackup(Context context, ProgessDisplayer displayer)
	{
		super(context, displayer);
		mBackupType = DataTypes.CALL_LOGS;
	}

	@Override
	public String createMetaData(int nRowId)
	{
		Cursor c = mContentResolver.query(mBackupType.mUri,
				Columns.toStringArray(), Columns._id.toString() + "=" + nRowId,
				null, null);

		// Stays null when the row no longer exists, and backupData skips that row.
		String strRet = null;
		if(c != null)
		{
			if(c.moveToFirst())
			{
				// kk is the 24-hour hour field numbered 1 to 24.
				String strTime = (String)DateFormat.format("MM/dd/yyyy kk:mm:ss",
						c.getLong(Columns.date.mnColIndex));
				String strNumber = c.getString(Columns.address.mnColIndex);
				String strName = "";
				int nType = converToSpecs(c.getInt(Columns.type.mnColIndex));
				// the number may be missing, then no name is looked up
				if(strNumber != null)
					strName = getPersonName(strNumber);
				int nDuration = c.getInt(Columns.duration.mnColIndex);

				strRet = populateMetaData(nRowId, strTime, strNumber, strName,
						nDuration, nType);
			}
			c.close();
		}
		return strRet;
	}

	private int converToSpecs(int nAndroidCallType)
	{
		// Types 1, 2 and 3 pass through unchanged. Any other type is reported as 1.
		int nResult = 1;
		switch(nAndroidCallType)
		{
			case 1:
				nResult = 1; // incoming
				break;
			case 3:
				nResult = 3; // missed
				break;
			case 2:
				nResult = 2; // outgoing
				break;
		}

		return nResult;
	}

	private String getPersonName(String strNumber)
	{
		Cursor c = null;
		// Below SDK 5 the lookup uses Contact, otherwise Contact2.
		if(PhoneUtils.getSDKVersion(mContext) < 5)
			c = Contact.getPersonNameCursor(mContentResolver, strNumber);
		else
			c = Contact2.getPersonNameCursor(mContentResolver, strNumber);

		String strName = "";

		if(c != null)
		{
			if((c.moveToFirst()) && (!c.isNull(0)))
				strName = c.getString(0);
			c.close();
		}
		return strName;
	}

	private String populateMetaData(int nRowId, String strTime,
			String strNumber, String strName, int nDuration, int nType)
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("<Call>\n");
		sb.append("<Id>").append(nRowId).append("</Id>\n");
		sb.append("<Time>").append(strTime).append("</Time>\n");
		// A null number is written as the text "null". Values are HTML-escaped so they cannot
		// break the XML.
		sb.append("<Number>").append(strNumber == null ? null : TextUtils.htmlEncode(strNumber)).append("</Number>\n");
		sb.append("<Name>").append(strName == null ? null : TextUtils.htmlEncode(strName)).append("</Name>\n");
		sb.append("<Duration>").append(nDuration).append("</Duration>\n");
		sb.append("<Folder>").append(nType).append("</Folder>\n");
		sb.append("</Call>\n");

		return sb.toString();
	}

	@Override
	int convertToInternalRowId(int nRowId)
	{
		return nRowId;
	}
}
