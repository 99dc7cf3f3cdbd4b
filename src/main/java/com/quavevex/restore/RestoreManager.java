package com.quavevex.restore;

import android.content.Context;

import com.zenrivio.network.ServerResponseListener;
import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.backup.DataTypes;
import com.quavevex.utils.PhoneUtils;

import java.util.Hashtable;

/**
 * Process-wide single instance holding one restore object per data type (SMS and contacts).
 * Work on a type is serialized by locking that type's object.
 */
public class RestoreManager
{
	private static RestoreManager mInstance = null;
	Hashtable<DataTypes, BaseRestore> restoreObjHash = new Hashtable<DataTypes, BaseRestore>(2);

	private RestoreManager(Context context, ProgessDisplayer displayer)
	{
		Context appContext = context.getApplicationContext();
		restoreObjHash.put(DataTypes.SMS, new SmsRestore(appContext, displayer));
		// newer SDKs use the Contacts2 restore implementation
		if(PhoneUtils.getSDKVersion(appContext) > 4)
			restoreObjHash.put(DataTypes.CONTACTS, new Contacts2Restore(appContext, displayer));
		else
			restoreObjHash.put(DataTypes.CONTACTS, new ContactsRestore(appContext, displayer));
	}

	/**
	 * Only the first call uses context. A non-null displayer replaces the current one.
	 */
	public static synchronized RestoreManager getInstance(Context context,
			ProgessDisplayer displayer)
	{
		if(mInstance == null)
			mInstance = new RestoreManager(context, displayer);
		else if(displayer != null)
		{
			for(BaseRestore restore : mInstance.restoreObjHash.values())
				restore.setProgressDisplayer(displayer);
		}
		return mInstance;
	}

	public static void setInstanceToNull()
	{
		mInstance = null;
	}

	/**
	 * Resets every type that is not in the middle of a restore.
	 */
	public void resetIfPossible()
	{
		for(BaseRestore restore : restoreObjHash.values())
			resetIfPossible(restore);
	}

	public void resetIfPossible(DataTypes typeOfData)
	{
		resetIfPossible(restoreObjHash.get(typeOfData));
	}

	private void resetIfPossible(BaseRestore restore)
	{
		if(restore.canReset())
			restore.reset();
	}

	/**
	 * On a new thread, gets the count from the server and then restores the data into the
	 * account, null for the phone's own store.
	 */
	public void getDataAndRestore(final DataTypes typeOfData, final String strAccountName,
			final String strAccountType)
	{
		Thread thread = new Thread() {
			public void run()
			{
				BaseRestore restore = restoreObjHash.get(typeOfData);
				synchronized(restore)
				{
					if(restore.getRestoreStatsFromServer())
						restore.restoreData(strAccountName, strAccountType);
				}
			}
		};
		thread.start();
	}

	/**
	 * A restore asked for by the server: it runs as from the menu, into the phone's own store.
	 * The requesting command acks by itself and is not called back.
	 */
	public void startRemoteRestore(DataTypes typeOfData, ServerResponseListener requester)
	{
		getDataAndRestore(typeOfData, null, null);
	}

	public void cancel(DataTypes typeOfData)
	{
		restoreObjHash.get(typeOfData).cancel();
	}

	public String getRestoreStatus(DataTypes typeOfData)
	{
		return restoreObjHash.get(typeOfData).getRestoreStatus();
	}

	public boolean showProgressBar(DataTypes typeOfData)
	{
		return restoreObjHash.get(typeOfData).showProgressBar();
	}
}
