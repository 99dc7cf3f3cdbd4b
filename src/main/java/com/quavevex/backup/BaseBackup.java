package com.quavevex.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.activities.MainMenuActivity;
import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.DatapostCommand;
import com.quavevex.core.CancelObj;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.Indexer;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.R;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Backup state machine for one data type. It finds rows whose hash is not yet in the Indexer,
 * posts them to the server in chunks, and records each row the server confirms.
 */
public abstract class BaseBackup implements ServerResponseListener
{
	public static enum BackupState
	{
		IDLE, GETTING_STATS, GOT_STATS, SENDING_DATA, FINISHED, CANCELLED, CANCELLING, NETWORK_ERROR
	}

	private static final String	TAG					= "BaseBackup";
	DataTypes					mBackupType;
	BackupState					mBackupState		= BackupState.IDLE;

	/**
	 * Held weakly so a finished screen can be collected while a backup runs; every use must handle
	 * get() returning null.
	 */
	WeakReference<ProgessDisplayer>	mDisplayer		= new WeakReference<ProgessDisplayer>(null);

	// hash table containing rows Ids and data hash that are to be backed up
	Hashtable<Integer, String>	mRowIdsHash;

	/**
	 * Rows the server confirmed during this object's lifetime; reset() replaces it.
	 */
	Hashtable<Integer, String>	mRowIdsHashBackedUp;

	// variable indicating if we got stats or not, if done set to true
	boolean						bStatsCreated;

	// cancel object that would be sent to implementers to cancel current
	// server call
	CancelObj					mCancelObj;

	Context						mContext;
	Indexer						mIndexer;

	int							mnTotalFound;

	int							mnItemsBackedUpSuccessfully;

	ContentResolver				mContentResolver;

	WSServerInterface			mServerInterface;

	int							mnChunksSizeKB;

	int							mnBytesCount;
	volatile boolean			mbServerResponded	= false;

	protected BaseBackup(Context context, ProgessDisplayer displayer)
	{
		// The application context is kept because this object can outlive the activity that
		// created it.
		mContext = context.getApplicationContext();
		mIndexer = Indexer.getInstance(context.getApplicationContext());
		reset();
		mContentResolver = mContext.getContentResolver();
		setProgressDisplayer(displayer);
	}

	/**
	 * Whether or not object can be reset.
	 * 
	 * @return boolean indicating if object can be reset or not.
	 */
	public boolean canReset()
	{
		// Only states with no stats pass or upload in progress can be reset.
		return ((mBackupState == BackupState.IDLE)
				|| (mBackupState == BackupState.CANCELLED)
				|| (mBackupState == BackupState.FINISHED)
				|| (mBackupState == BackupState.NETWORK_ERROR));
	}

	/**
	 * Resets the backup state and counters so the object can be used again.
	 */
	public void reset()
	{
		mBackupState = BackupState.IDLE;
		mRowIdsHash = new Hashtable<Integer, String>(20);
		mRowIdsHashBackedUp = new Hashtable<Integer, String>(20);
		bStatsCreated = false;
		mnBytesCount = 0;
		try
		{
			// A missing or non-numeric FILE_CHUNK_SIZE_KB setting leaves the chunk size at 0.
			mnChunksSizeKB = Integer
					.parseInt(ConfigManager
							.getInstance(mContext)
							.getConfig(
									ConfigManager.Configuration.FILE_CHUNK_SIZE_KB)
							.getValue());
		}
		catch(Exception e)
		{
			mnChunksSizeKB = 0;
		}

		mnItemsBackedUpSuccessfully = 0;
		mnTotalFound = 0;
		mCancelObj = new CancelObj();
		mServerInterface = null;
	}

	/**
	 * 
	 * @param displayer
	 *            : Sets the ProgressDisplayer, called to update there UI
	 *            whenever stats change.
	 */
	protected void setProgressDisplayer(ProgessDisplayer displayer)
	{
		mDisplayer = new WeakReference<ProgessDisplayer>(displayer);
	}

	/**
	 * Updates UI to current progress information
	 */
	public void updateUI()
	{
		ProgessDisplayer displayer = mDisplayer.get();
		if(displayer != null)
			displayer.updateUI(mBackupType);
	}

	/**
	 * 
	 * @param nProgress
	 *            : Currently processed item number for the progress bar
	 * @param nMax
	 *            : Total Item number for the progress bar
	 * @param nMinPercent
	 *            : the min % from which progress is being calculated
	 * @param nMaxPercent
	 *            : the max % till which progress is being calculated
	 */
	public void updateProgress(int nProgress, int nMax, int nMinPercent,
			int nMaxPercent)
	{
		ProgessDisplayer displayer = mDisplayer.get();

		if(displayer != null)
		{
			// Maps nProgress out of nMax into the range nMinPercent..nMaxPercent. For example, 5
			// of 10 in 50..100 gives 5 * 5 + 50 = 75.
			float nFactor = (float)(nMaxPercent - nMinPercent) / nMax;
			int nRealProg = (int)(nProgress * nFactor + nMinPercent);
			displayer.updateProgess(mBackupType, nRealProg, 100);
		}
	}

	/**
	 * Iterates over all rows of the backup type in the phone's content
	 * provider, computes their hash values and compares them with the index
	 * saved on disk. Rows that are not backed up yet are stored with their
	 * hash in mRowIdsHash.
	 */
	public void getRequiredToUploadCount()
	{
		// Stats fill 0..50% of the bar and sending fills 50..100%.
		mBackupState = BackupState.GETTING_STATS;
		bStatsCreated = false;
		updateUI();

		// Get a cursor for the type
		Cursor c = mContentResolver.query(mBackupType.mUri,
				mBackupType.mstrColsForHash, null, null, null);
		mRowIdsHash.clear();

		// Clears any earlier cancel so that only a cancel issued during this scan stops it.
		mCancelObj.resume();
		if(c != null)
		{
			updateProgress(0, c.getCount(), 0, 50);

			if(c.moveToFirst())
			{
				while(!c.isAfterLast() && !mCancelObj.isCancel())
				{
					updateProgress(c.getPosition(), c.getCount(), 0, 50);

					String strHash = mBackupType.getHashString(mContext, c);
					// The first projected column is taken as the row id.
					int nRowId = c.getInt(0);
					if(!mIndexer.isDataBackedUp(nRowId, mBackupType.mnType,
							strHash))
						mRowIdsHash.put(new Integer(nRowId), strHash);

					c.moveToNext();
				}
			}

			c.close();
			// Only rows whose current hash is unknown to the Indexer count as pending. New and
			// changed rows both qualify.
			mnTotalFound = mRowIdsHash.size();
		}

		// cancel() sets CANCELLING from another thread. The scan ends as CANCELLED with
		// bStatsCreated false.
		if(mBackupState == BackupState.CANCELLING)
			mBackupState = BackupState.CANCELLED;
		else
		{
			mBackupState = BackupState.GOT_STATS;
			bStatsCreated = true;
		}

		updateUI();
	}

	/**
	 * Starts uploading new contacts/sms on the server
	 * 
	 * @param bShowAlert
	 *            : whether the completion notification may be shown
	 * */
	public synchronized void backupData(boolean bShowAlert)
	{
		mbServerResponded = false;
		if(!bStatsCreated || mBackupState == BackupState.FINISHED)
			getRequiredToUploadCount();
		else if(mRowIdsHash.size() == 0)
		{
			mBackupState = BackupState.FINISHED;
			setNewBackupDate(mBackupType);
			updateUI();
		}
		else
		{
			mBackupState = BackupState.SENDING_DATA;
			updateUI();

			// work on a copy, server responses remove entries from
			// mRowIdsHash
			Hashtable<Integer, String> hashBackup = (Hashtable<Integer, String>)mRowIdsHash
					.clone();

			int nSize = hashBackup.size();
			// for counting
			int nBytesSent = 0;
			// Integer is immutable, so waitForServerResponse increments its own copy and leaves
			// this counter untouched.
			Integer nCountObj = new Integer(0);
			mnItemsBackedUpSuccessfully = 0;

			mCancelObj.resume();

			try
			{
				// The bar runs to nSize * 2. Each item takes one step, and the wait for a reply
				// may fake up to about the same again.
				updateProgress(0, nSize * 2, 50, 100);

				DatapostCommand postCmd = (DatapostCommand)CommandFactory
						.createWSCommand(mContext, Commands.DATAPOST);

				Integer intRow;
				String strData;
				Enumeration<Integer> enumKeys = hashBackup.keys();
				while(enumKeys.hasMoreElements() && !mCancelObj.isCancel())
				{
					intRow = enumKeys.nextElement();
					nCountObj++;

					updateProgress(nCountObj, nSize * 2, 50, 100);
					strData = createMetaData(intRow);

					if(strData != null)
					{

						byte[] data = strData.getBytes();
						// Flushes the buffered items before adding one that would overflow the
						// chunk, so each post stays within mnChunksSizeKB. A single item larger
						// than the chunk is still sent alone.
						if((data.length + nBytesSent) > (mnChunksSizeKB * 1024))
						{
							mbServerResponded = false;
							int nFileCount = ConfigManager.getInstance(mContext)
									.getNextFileCount();
							mServerInterface = postCmd.sendDataToServer(false,
									0L, nFileCount, mCancelObj, this, -1);
							if(!waitForServerResponse(nCountObj,
									(nCountObj * 2), (nSize * 2)))
							{
								// Stops on a network error or a cancel. The finally block still
								// turns CANCELLING into CANCELLED and updates the UI.
								return;
							}

							postCmd.reset();
							nBytesSent = 0;
						}

						nBytesSent += data.length;
						postCmd.addData(data);
					}
				}

				if(mCancelObj.isCancel())
					return;

				// Sends whatever is left in the buffer after the loop.
				mbServerResponded = false;
				int nFileCount = ConfigManager.getInstance(mContext)
						.getNextFileCount();

				mServerInterface = postCmd.sendDataToServer(false, 0L,
						nFileCount, mCancelObj, this, -1);

				if(waitForServerResponse(nCountObj, (nCountObj * 2),
						(nSize * 2)))
				{
					mBackupState = BackupState.FINISHED;
					setNewBackupDate(mBackupType);

					// The notification is shown only when asked for and while a progress displayer
					// is still alive.
					if(bShowAlert && mDisplayer.get() != null)
						showNotification();
				}
			}
			finally
			{
				if(mBackupState == BackupState.CANCELLING)
					mBackupState = BackupState.CANCELLED;
				updateUI();
			}
		}
	}

	private void showNotification()
	{
		if(mnTotalFound != 0)
		{
			final NotificationManager mgr = (NotificationManager)mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			String strText = mContext.getString(R.string.ws_backup_finished);

			// The resource string is filled twice. The first pass inserts the count and the type,
			// and the second inserts the app name.
			strText = StringUtils.populateResourceString(strText, new String[]
			{ Integer.toString(mnItemsBackedUpSuccessfully),
					mBackupType.toString(mContext) });

			String strAppName = mContext.getString(R.string.ws_app_name);
			strText = StringUtils.populateResourceString(strText,
					new String[]
					{ strAppName });

			Notification backupCompleted = new Notification(R.drawable.ws_icon,
					strText, System.currentTimeMillis());

			backupCompleted
					.setLatestEventInfo(
							mContext,
							strAppName,
							strText,
							PendingIntent
									.getActivity(
											mContext,
											0,
											QuaveVexIntents.SHOW_MAIN_MENU
													.getIntentObj()
													.setClass(mContext,
															MainMenuActivity.class),
											PendingIntent.FLAG_UPDATE_CURRENT));

			backupCompleted.defaults = (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			// Uses the type number as the notification id, so each backup type replaces its own
			// earlier notification.
			mgr.notify(mBackupType.mnType, backupCompleted);
		}
	}

	/**
	 * Polls every 500 ms until ServerResponded sets mbServerResponded. A cancel alone does not end
	 * the loop. Returns false on a network error or a cancel.
	 */
	protected boolean waitForServerResponse(Integer nCurProgresObj,
			int nProgressLimit, int nMaxProgress)
	{
		// Wait till the server responds or we cancel
		while(!mbServerResponded)
		{
			// sleep for a while but make sure progress doesn't reach 100% if we
			// don't get a response
			if((nCurProgresObj <= (nProgressLimit - nProgressLimit * .1))
					&& (mBackupState != BackupState.CANCELLING))
			{
				updateProgress(nCurProgresObj, nMaxProgress, 50, 100);
				nCurProgresObj++;
			}
			try
			{
				Thread.sleep(500);
			}
			catch(Exception e)
			{
			}
		}

		// move the progress bar to 100%
		updateProgress(nProgressLimit, nMaxProgress, 50, 100);

		return (!((mBackupState == BackupState.NETWORK_ERROR) || (mBackupState == BackupState.CANCELLING)));
	}

	/**
	 * Runs when a post completes. Each reply line is expected as four comma-separated fields: an
	 * ignored first field, the row id, a success flag (1 means stored) and a numeric code.
	 */
	@Override
	public void ServerResponded(BaseCommand[] cmd, String strReply,
			NetworkError networkErr)
	{
		// Late replies after a cancel only release the waiting thread. Nothing is indexed.
		if((mBackupState == BackupState.CANCELLED)
				|| (mBackupState == BackupState.CANCELLING))
		{
			mbServerResponded = true;
			return;
		}

		if(networkErr != NetworkError.NO_ERROR)
		{
			mBackupState = BackupState.NETWORK_ERROR;
			mbServerResponded = true;
			return;
		}

		int nId;
		int nSuccess;

		StringTokenizer stNewLine;
		stNewLine = new StringTokenizer(strReply, "\r\n");
		while(stNewLine.hasMoreTokens())
		{
			String strNewLine = stNewLine.nextToken();
			try
			{
				StringTokenizer stPerLine = new StringTokenizer(strNewLine, ",");
				// Lines with any other number of fields are skipped. A line that fails to parse is
				// logged and does not stop the remaining lines.
				if(stPerLine.countTokens() == 4)
				{
					stPerLine.nextToken();

					nId = Integer.parseInt(stPerLine.nextToken());
					nSuccess = Integer.parseInt(stPerLine.nextToken());
					// error code, only validated
					Integer.parseInt(stPerLine.nextToken());

					// if successful remove Id from containers and display
					// success msg
					if(nSuccess == 1)
					{
						mnItemsBackedUpSuccessfully++;
						// we have a new Id now, the one that we have in hash is
						// not here , what we get is passd through this function
						// and we get the appropriate value
						int nInternalId = convertToInternalRowId(nId);
						String strHash = mRowIdsHash.get(new Integer(
								nInternalId));

						// in case of contacts two contacts from phone, may map
						// to a single contact in
						// phone
						if(strHash.startsWith("parse:"))
						{
							try
							{
								String strHashes = strHash.substring(6);
								String[] arrNatureHashArray = strHashes
										.split("\\|\\|");
								if(arrNatureHashArray.length > 0)
								{
									for(int i = 0; i < arrNatureHashArray.length; i++)
									{
										String[] arrNatureHash = arrNatureHashArray[i]
												.split("::");
										if(arrNatureHash.length == 2)
											mIndexer.addDataHash(Integer
													.parseInt(arrNatureHash[0]),
													mBackupType.mnType,
													arrNatureHash[1]);
										else
											DebugUtils
													.DebugLog(TAG,
															"Incomplete HASH information found");
									}
								}
							}
							catch(Exception e)
							{
								DebugUtils
										.ErrorLog(TAG,
												"Error in parsing hash for contacts 2",
												e);
							}
						}
						else
							mIndexer.addDataHash(nInternalId, mBackupType.mnType,
									strHash);

						mRowIdsHashBackedUp.put(new Integer(nInternalId),
								strHash);

						// Confirmed rows leave the pending table, so the NETWORK_ERROR status
						// reports only the rows still unsent.
						mRowIdsHash.remove(new Integer(nInternalId));
					}
				}
			}
			catch(Exception e)
			{
				DebugUtils.ErrorLog(TAG,
						"Exception in parsing server data " + strNewLine, e);
			}
		}

		mbServerResponded = true;
	}

	private void printRowIdsHash()
	{
		Enumeration<Integer> enumKeys = mRowIdsHash.keys();
		while(enumKeys.hasMoreElements())
		{
			Integer integer = enumKeys.nextElement();
		}
	}

	/**
	 * Cancels any current action for ex. Sending data to server
	 */
	public void cancel()
	{
		// The state is set before the server call is cancelled, so that ServerResponded ignores
		// any reply that still arrives.
		mBackupState = BackupState.CANCELLING;
		mCancelObj.cancel();

		if(mServerInterface != null)
			mServerInterface.cancel();

		updateUI();
	}

	/**
	 * Processing is running. Display progress bar
	 * */
	public boolean showProgressBar()
	{
		return (mBackupState == BackupState.GETTING_STATS)
				|| (mBackupState == BackupState.GOT_STATS)
				|| (mBackupState == BackupState.SENDING_DATA)
				|| (mBackupState == BackupState.CANCELLING);
	}

	/**
	 * This method is called to get the status of the backup
	 * 
	 * @return String : containing backup status in string form
	 */
	public String getBackupStatus()
	{
		String strStatus = "";
		String lastDate;
		switch(mBackupState)
		{
			case IDLE:
			{
				lastDate = getLastBackupDate(mBackupType);
				// An empty date means no backup has been recorded for this type.
				strStatus = (!lastDate.equals("")) ? StringUtils
						.populateResourceString(
								mContext.getString(R.string.ws_backup_lastdate),
								new String[]
								{ mBackupType.toString(mContext), lastDate })
						: StringUtils.populateResourceString(
								mContext.getString(R.string.ws_backup_no_backup),
								new String[]
								{ mBackupType.toString(mContext) });
				break;
			}
			case GETTING_STATS:
			{
				strStatus = StringUtils.populateResourceString(mContext
						.getString(R.string.ws_backup_getting_stats),
						new String[]
						{ mBackupType.toString(mContext) });
				break;
			}
			case GOT_STATS:
			{
				strStatus = StringUtils.populateResourceString(mContext
						.getString(R.string.ws_backup_got_stats), new String[]
				{ Integer.toString(mRowIdsHash.size()),
						mBackupType.toString(mContext) });
				break;
			}
			case SENDING_DATA:
			{
				strStatus = StringUtils.populateResourceString(mContext
						.getString(R.string.ws_backup_sending_data), new String[]
				{ Integer.toString(mnTotalFound), mBackupType.toString(mContext) });
				break;
			}
			case FINISHED:
			{

				if(mnTotalFound == 0)
					strStatus = StringUtils.populateResourceString(mContext
							.getString(R.string.ws_backup_nothing_to_backup),
							new String[]
							{ mBackupType.toString(mContext) });
				else
					strStatus = StringUtils.populateResourceString(mContext
							.getString(R.string.ws_backup_finished), new String[]
					{ Integer.toString(mnItemsBackedUpSuccessfully),
							mBackupType.toString(mContext) });
				break;
			}
			case CANCELLED:
			{

				if(!bStatsCreated)
				{
					strStatus = mContext
							.getString(R.string.ws_backup_cancelled_without_stats);
				}
				else
				{
					strStatus = StringUtils.populateResourceString(
							mContext.getString(R.string.ws_backup_cancelled_with_stats),
							new String[]
							{
									Integer.toString(mnItemsBackedUpSuccessfully),
									Integer.toString(mnTotalFound),
									mBackupType.toString(mContext) });
				}
				break;
			}
			case CANCELLING:
			{
				strStatus = mContext.getString(R.string.ws_backup_cancelling);
				break;
			}
			case NETWORK_ERROR:
			{
				// This is the last case, so no break is needed.
				strStatus = StringUtils.populateResourceString(mContext
						.getString(R.string.ws_backup_network_error), new String[]
				{ mBackupType.toString(mContext),
						Integer.toString(mRowIdsHash.size()) });
			}
		}
		return strStatus;
	}

	/**
	 * Helper function that gets last backup date of a type from policy manager
	 * 
	 * @return string containing last backup date.
	 */
	private String getLastBackupDate(DataTypes dataType)
	{
		long lDate = 0;
		String dateString = "";
		switch(dataType)
		{
			case SMS:
				lDate = PolicyManager.getInstance(mContext)
						.getSMSLastBackupDate();
				break;
			case CALL_LOGS:
				lDate = PolicyManager.getInstance(mContext)
						.getCallLogLastBackupDate();
				break;
			case CONTACTS:
				lDate = PolicyManager.getInstance(mContext)
						.getContactLastBackupDate();
				break;
		}

		// 0 means never backed up. It is also the result for any type other than SMS, call logs or
		// contacts.
		if(lDate == 0)
			dateString = "";
		else
		{
			Date date = new Date(lDate);
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			dateString = df.format(date);

			DebugUtils.DebugLog(TAG, "Date String = " + dateString);

		}
		return dateString;
	}

	/**
	 * Private method that sets (current data and time) as last backup date
	 * 
	 * @param dataType
	 *            Type of data
	 */
	private void setNewBackupDate(DataTypes dataType)
	{
		long now = (new Date()).getTime();

		switch(dataType)
		{
			case SMS:
				PolicyManager.getInstance(mContext).setSMSLastBackupDate(now);
				break;
			case CALL_LOGS:
				PolicyManager.getInstance(mContext)
						.setCallLogLastBackupDate(now);
				break;
			case CONTACTS:
				PolicyManager.getInstance(mContext)
						.setContactLastBackupDate(now);
				break;
		}
	}

	public void deleteHashIndex()
	{
		mIndexer.deleteDataIndex(mBackupType.mnType);
	}

	/**
	 * Returns if the process is being cancelled, can be used to isolate a cancel
	 * call from the user and internal process.
	 * */
	public boolean isCancelling()
	{
		return mBackupState == BackupState.CANCELLING;
	}

	public boolean isCancelled()
	{
		return mBackupState == BackupState.CANCELLED;
	}

	/**
	 * Returns BackupState of backupable object.
	 */
	public BackupState getBackupState()
	{
		return mBackupState;
	}

	abstract int convertToInternalRowId(int nRowId);

	/**
	 * Method override by child to load a particular objects from the database
	 * with the given Id and returns it in XML format
	 * 
	 * @param nRowId
	 *            : id of the object to load from database
	 * @return string contain complete data attribute for an object in valid XML
	 *         format
	 */
	public abstract String createMetaData(int nRowId);

}
