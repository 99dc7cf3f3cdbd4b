package com.quavevex.restore;

import android.content.ContentValues;
import android.content.Context;

import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.backup.DataTypes;
import com.quavevex.commands.RestoreCountCommand;
import com.quavevex.utils.DebugUtils;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Restores SMS: each SMS record of the reply, as SMSBackup writes it, is inserted into
 * content://sms.
 */
public class SmsRestore extends BaseRestore
{
	private static final String TAG = "SmsRestore";

	public SmsRestore(Context context, ProgessDisplayer displayer)
	{
		super(context, displayer);
		mRestoreType = DataTypes.SMS;
	}

	@Override
	void setRestoreCommandKeys(RestoreCountCommand restoreCmd)
	{
		restoreCmd.addKeyValue(RestoreCountCommand.Keys.m.toString(), "1");
	}

	@Override
	void persistDataInDevice(String strData, String strAcctName, String strAcctType)
	{
		parseRestoreFile(strData, "SMS");
	}

	/**
	 * Inserts the message and indexes it with the hash the backup computes, so it is not sent
	 * back.
	 */
	@Override
	void persistRecord(Hashtable<String, String> record) throws ParsingCancelledException
	{
		if(mRestoreState == RestoreState.CANCELLING)
			throw new ParsingCancelledException();

		try
		{
			ContentValues values = new ContentValues();
			values.put("address", record.get("Number"));
			values.put("body", record.get("Text"));
			// The time as SMSBackup formats it, in the device's time zone
			values.put("date", new SimpleDateFormat("MM/dd/yyyy kk:mm:ss", Locale.US).parse(
					record.get("Time")).getTime());
			// Folders 1 inbox, 2 sent and 3 draft go back as those types, any other as inbox.
			int nFolder = Integer.parseInt(record.get("Folder"));
			values.put("type", (nFolder == 2 || nFolder == 3) ? nFolder : 1);
			values.put("read", 1);

			indexRestored(mContentResolver.insert(mRestoreType.mUri, values));
			mnCountRestored++;
		}
		catch(Exception e)
		{
			DebugUtils.ErrorLog(TAG, "Error in restoring SMS", e);
		}

		updateUI();
		updateProgress(mnCountToRestore + mnCountRestored, mnCountToRestore * 2, 50, 100);
	}
}
