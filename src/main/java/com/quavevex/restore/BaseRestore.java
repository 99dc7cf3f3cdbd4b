/*
 * Drives a two-phase restore of one data type from the server and reports its progress.
 * getRestoreStatsFromServer sends a RESTORECOUNT command and blocks in waitForServerResponse until
 * ServerResponded records the counts through setRestoreCmd. restoreData then requests the data by
 * the transaction id from those stats, waits again, and hands the saved reply to the subclass's
 * persistDataInDevice, which can read it with parseRestoreFile and the SAX callbacks here. The
 * waiting thread and the callback share mRestoreState, the reply name and the volatile
 * mbServerResponded flag, and cancel() can switch the state to CANCELLING at any time.
 */
package com.quavevex.restore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.R;
import com.quavevex.activities.MainMenuPINActivity;
import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.backup.DataTypes;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.RestoreCommand;
import com.quavevex.commands.RestoreCountCommand;
import com.quavevex.commands.RestoreDataSent;
import com.quavevex.core.CancelObj;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.Indexer;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseRestore extends DefaultHandler implements
		ServerResponseListener {

	private static final String TAG = "BaseRestore";
	/**
	 * Shared with every WSServerInterface created here so cancel() can stop network work; reset()
	 * resumes it so a later restore is not stopped at once.
	 */
	private CancelObj mCancelObj = new CancelObj();
	Context mContext;
	ContentResolver mContentResolver;
	Indexer mIndexer;

	WSServerInterface mServerInterface = null;

	RestoreCommand restoreCommand;
	String mstrTId;
	/**
	 * The sz value of the stats reply as parsed, shown with two decimals in the GOT_STATS status;
	 * getSizeMB returns it unchanged.
	 */
	float mfSizeInKB;
	/**
	 * Sum of the cc, mc and ac values of the stats reply; zero makes restoreData finish without
	 * requesting data.
	 */
	int mnCountToRestore;
	int mnCountRestored;
	boolean mbGotStats = false;
	/**
	 * Cleared before each request and set only in ServerResponded's finally; volatile so the
	 * polling loop in waitForServerResponse sees the callback's write.
	 */
	volatile boolean mbServerResponded;
	DataTypes mRestoreType;
	

	/**
	 * A weak reference lets the displayer be collected while a restore runs; every UI call checks
	 * for null and skips when it is gone.
	 */
	WeakReference<ProgessDisplayer> mDisplayer = new WeakReference<ProgessDisplayer>(null);

	RestoreState mRestoreState;

	/**
	 * Normal order is IDLE, GETTING_STATS, GOT_STATS, GETTING_DATA, FINISHED, with FINISHED
	 * reached straight after stats when nothing is to restore; NETWORK_ERROR ends either request,
	 * and the CANCELLING set by cancel() becomes CANCELLED in the request methods' finally blocks.
	 */
	public enum RestoreState {
		IDLE, GETTING_STATS, GOT_STATS, GETTING_DATA, FINISHED, NETWORK_ERROR, CANCELLING, CANCELLED
	}

	/**
	 * Reply of the last server response, treated as a private app file name that restoreData
	 * deletes in its finally.
	 */
	private String mstrRestoreFile = "";

	abstract void persistDataInDevice(final String strData,
			final String strAcctName, final String strAcctType);

	abstract void setRestoreCommandKeys(final RestoreCountCommand restoreCmd);

	/**
	 * Writes one record of the reply into the phone. The record maps each child element to its
	 * text, e.g. Id, Text, Time, Number, Name and Folder for an SMS.
	 */
	abstract void persistRecord(Hashtable<String, String> record) throws ParsingCancelledException;

	/**
	 * Indexes a restored row with the hash the backup computes, so it is not sent back.
	 */
	void indexRestored(Uri uri) {
		// The first hash column is read as the row id and the whole row goes to getHashString;
		// only the first row of the cursor is indexed.
		Cursor c = mContentResolver.query(uri, mRestoreType.mstrColsForHash, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				mIndexer.addDataHash(c.getInt(0), mRestoreType.mnType, mRestoreType.getHashString(mContext, c));
			c.close();
		}
	}

	// SAX state: the tag of the records, the record being read and the current element's text
	private String mstrRecordTag;
	private Hashtable<String, String> mRecord;
	private StringBuilder mSbText = new StringBuilder(100);

	public BaseRestore(Context context, ProgessDisplayer displayer) {
		// Keeps the application context rather than the caller's, so the restorer holds no screen
		// alive.
		mContext = context.getApplicationContext();
		mContentResolver = mContext.getContentResolver();
		mIndexer = Indexer.getInstance(mContext);

		reset();
		setProgressDisplayer(displayer);
	}

	public boolean canReset() {
		// The states in which no request is running; reset() does not check this itself, so
		// callers ask here first.
		return (mRestoreState == RestoreState.IDLE
				|| mRestoreState == RestoreState.CANCELLED
				|| mRestoreState == RestoreState.FINISHED || mRestoreState == RestoreState.NETWORK_ERROR);
	}

	public void reset() {
		// Back to IDLE with no stats and zero counts, so the next restoreData fetches stats first;
		// the type, displayer and last transaction id are kept.
		mRestoreState = RestoreState.IDLE;
		mbGotStats = false;
		restoreCommand = null;
		mbServerResponded = false;
		mnCountRestored = 0;
		mfSizeInKB = 0;
		mnCountToRestore = 0;
		mCancelObj.resume();
	}

	protected void setProgressDisplayer(ProgessDisplayer displayer) {
		mDisplayer = new WeakReference<ProgessDisplayer>(displayer);
	}

	public void updateUI() {
		ProgessDisplayer displayer = mDisplayer.get();
		if (displayer != null) {
			displayer.updateUI(mRestoreType);
		}
	}

	public void updateProgress(int nProgress, final int nMax,
			final int nMinPercent, final int nMaxPercent) {
		ProgessDisplayer displayer = mDisplayer.get();
		if (displayer != null) {
			// Maps nProgress of nMax onto the band nMinPercent to nMaxPercent, out of 100. E.g.
			// band 50 to 100 with nMax 20 gives factor 2.5, so progress 13 reports 13 * 2.5 + 50 =
			// 82 after truncation. Callers pass nMax 5 or twice a non-zero count.
			float nFactor = ((float) (nMaxPercent - nMinPercent)) / nMax;
			nProgress = (int) ((nProgress) * nFactor + nMinPercent);
			displayer.updateProgess(mRestoreType, nProgress, 100);
		}
	}

	/**
	 * First phase; true only when the reply yielded stats (GOT_STATS). In band 0 to 50 the wait
	 * advances steps 0 to 3 of 5 (up to 30%) and ends at step 4, which is 40%.
	 */
	public boolean getRestoreStatsFromServer() {
		boolean bSuccess = false;

		try {
			mRestoreState = RestoreState.GETTING_STATS;
			mbGotStats = false;

			updateUI();
			updateProgress(0, 5, 0, 50);

			restoreCommand = null;
			RestoreCountCommand restoreCountCommand = (RestoreCountCommand) CommandFactory
					.createWSCommand(mContext, Commands.RESTORECOUNT);
			setRestoreCommandKeys(restoreCountCommand);
			// Stored in the field so cancel() can stop this request.
			mServerInterface = new WSServerInterface(mContext, false, mCancelObj);
			mServerInterface.addCommand(restoreCountCommand);
			mServerInterface.setServerResponseListener(this);
			// Cleared before sending so a flag left from an earlier reply cannot end the wait at
			// once.
			mbServerResponded = false;
			mServerInterface.sendCommandsToServer(false, false, false);
			if (waitForServerResponse(0, 4, 5, 0, 50)) {
				bSuccess = mRestoreState == RestoreState.GOT_STATS; // got good result from server
			}
		} finally {
			// Turns a cancel made during the request into the final CANCELLED state, which
			// canReset accepts.
			if (mRestoreState == RestoreState.CANCELLING) {
				mRestoreState = RestoreState.CANCELLED;
			}
			updateUI();
		}

		return bSuccess;
	}

	/**
	 * Without stats a call only fetches them and returns; a later call with stats downloads and
	 * persists the data.
	 */
	public void restoreData(final String strAccountName, final String strAccountType) {
		try {
			// Cleared so the finally deletes only a name stored by a reply received during this
			// call.
			mstrRestoreFile = "";

			if (!mbGotStats) {
				getRestoreStatsFromServer();
				return;
			}

			// With nothing to restore the state goes straight to FINISHED, with no data request
			// and no notification.
			if (mnCountToRestore == 0) {
				mRestoreState = RestoreState.FINISHED;
				return;
			}

			// A restorer already finished does nothing more until reset.
			if (mRestoreState == RestoreState.FINISHED) {
				return;
			}

			mnCountRestored = 0;
			mRestoreState = RestoreState.GETTING_DATA;
			updateUI();
			// The data phase uses band 50 to 100 over twice the count: the wait covers the
			// download, persisting covers the rest. With 10 items the wait steps give 50 to 72%,
			// the reply 75%, and each stored item adds 2.5%.
			updateProgress(0, mnCountToRestore*2 , 50, 100);

			RestoreDataSent restoreDataSent = (RestoreDataSent) CommandFactory.createWSCommand(mContext,
					Commands.RESTOREDATASENT);
			// try to get the data
			mbServerResponded = false;
			// The returned interface is stored so cancel() can stop the download.
			mServerInterface = restoreDataSent.getDataFromServer(mstrTId, mCancelObj, this);
			// wait for the data and if successful save it to the device
			if (waitForServerResponse(0, mnCountToRestore, mnCountToRestore*2, 50, 100)) {
				// Persisting may switch the state to CANCELLING or NETWORK_ERROR, so FINISHED is
				// set only when it did not.
				persistDataInDevice(mstrRestoreFile, strAccountName, strAccountType);
				if (mRestoreState == RestoreState.GETTING_DATA) {
					mRestoreState = RestoreState.FINISHED;
				}
                // The notification is raised only while a displayer is still attached.
                if (mRestoreState == RestoreState.FINISHED && mDisplayer.get() != null)
                    showNotification();
			}
		} finally {
			if (mRestoreState == RestoreState.CANCELLING) {
				mRestoreState = RestoreState.CANCELLED;
			}
			// Runs on every exit, failure and cancel included, so the downloaded file does not
			// stay in app storage; delete errors are only logged.
			if(mstrRestoreFile!=null && mstrRestoreFile.length()>0)
			{
				try {
					mContext.deleteFile(mstrRestoreFile);
				} catch (Exception ex) {
					DebugUtils.ErrorLog("restoreData", "Error ", ex);
				}
			}
			updateUI();
		}
    }

    private void showNotification() {
        // Fills the finished text first with the restored count and type name, then fills the app
        // name into that result. The fixed id 19 makes each later notification replace the
        // previous one, and FLAG_UPDATE_CURRENT with request code 0 refreshes the extras of an
        // existing pending intent.
        if(mnCountToRestore != 0) {
            NotificationManager notManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            String strText = StringUtils.populateResourceString(mContext.getString(R.string.ws_restore_finished),
                    new String[]{Integer.toString(mnCountRestored), mRestoreType.toString(mContext)});
            strText = StringUtils.populateResourceString(strText,
                    new String[]{mContext.getString(R.string.ws_app_name)});
            Notification restoreCompleted = new Notification(R.drawable.ws_icon, strText, System.currentTimeMillis());
            DebugUtils.DebugLog("showNotification BaseRestore", strText + " time" + System.currentTimeMillis());
            //PendingIntent object
            Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj().setClass(mContext,
                    MainMenuPINActivity.class);
            intent.putExtra("RESTORE_NOTIFICATION_FLAG",true);

            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            //Define the notification's message and PendingIntent:
            restoreCompleted.setLatestEventInfo(mContext, mContext.getString(R.string.ws_app_name), strText, contentIntent);
            restoreCompleted.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

            //Pass the notification to the NotificationManager:
            final int cnNotID = 19;
            notManager.notify(cnNotID, restoreCompleted); //issue the notification
        }
    }

	protected boolean waitForServerResponse(Integer nCurProgresObj, final int nProgressLimit,
			final int nMaxProgress, final int nMinPercLimit, final int nMaxPercLimit) {
		// Blocks the calling thread, polling every 500 ms with no timeout until ServerResponded
		// sets the flag. Each poll advances progress one step, but steps stop past 90% of
		// nProgressLimit, so the bar never reaches the limit before the reply; e.g. limit 4 allows
		// steps 0 to 3. It then reports nProgressLimit and returns false on NETWORK_ERROR or
		// CANCELLING.
		int mRestoreProgressLimit = nProgressLimit;
		int mnReponseDelay;

		mnReponseDelay = 500;

		// keep waiting until the server answers; only advance the progress up to 90% of the limit
		while (!mbServerResponded) {
			// During a cancel no steps advance, but the loop still waits for the flag.
			if ((nCurProgresObj) <= (mRestoreProgressLimit - 0.1
					* mRestoreProgressLimit) && mRestoreState != RestoreState.CANCELLING) {
				updateProgress(nCurProgresObj, nMaxProgress, nMinPercLimit, nMaxPercLimit);
				nCurProgresObj = nCurProgresObj + 1;
			}

			try {
				// Interruptions are swallowed and polling goes on.
				Thread.sleep(mnReponseDelay);
			} catch (Exception e) {
			}
		}

		updateProgress(nProgressLimit, nMaxProgress, nMinPercLimit, nMaxPercLimit);

		boolean bNetworkError = mRestoreState == RestoreState.NETWORK_ERROR;
		boolean bCancelling = mRestoreState == RestoreState.CANCELLING;
		boolean bSuccess = !bNetworkError && !bCancelling;

		return bSuccess;
	}


	@Override
	public void ServerResponded(BaseCommand[] cmds, String strReply,
			NetworkError error) {
		// Every reply, stats included, is stored here, and restoreData's finally deletes a file by
		// this name.
		mstrRestoreFile = strReply;

		try {
			// A reply arriving after cancel() is ignored apart from the flag set below, so the
			// waiter returns false.
			if (mRestoreState == RestoreState.CANCELLING) {
				return;
			}

			if (error == NetworkError.NO_ERROR) {
				// Only the stats request expects a RestoreCommand; the first one in cmds is used,
				// and none counts as a network error.
				if (mRestoreState == RestoreState.GETTING_STATS) {
					if(cmds != null) {
						for (BaseCommand cmd : cmds) {
							if (cmd != null && cmd instanceof RestoreCommand) {
								restoreCommand = (RestoreCommand) cmd;
								break;
							}
						}
					}

					if (restoreCommand != null) {
						setRestoreCmd(restoreCommand);
					} else {
						mRestoreState = RestoreState.NETWORK_ERROR;
					}
				} else {
					// assume we are getting restore data
					mstrRestoreFile = strReply;
				}
			} else {
				mRestoreState = RestoreState.NETWORK_ERROR;
			}
		} finally {
			// Set in finally so the waiter wakes even when handling throws, e.g. on a non-numeric
			// count in setRestoreCmd.
			mbServerResponded = true;
		}
	}

	public void setRestoreCmd(RestoreCommand cmd) {
		// Reads sz as the size, cc + mc + ac as the count (4, 2 and 1 give 7) and t as the
		// transaction id for the data request. A non-numeric value throws before mbGotStats and
		// GOT_STATS are set.
		restoreCommand = cmd;
		mfSizeInKB = Float.parseFloat(restoreCommand
				.getValue(RestoreCommand.Keys.sz.toString()));
		mnCountToRestore = Integer.parseInt(restoreCommand
				.getValue(RestoreCommand.Keys.cc.toString()))
				+ Integer.parseInt(restoreCommand.getValue(RestoreCommand.Keys.mc
						.toString()))
				+ Integer.parseInt(restoreCommand.getValue(RestoreCommand.Keys.ac
						.toString()));
		mstrTId = restoreCommand.getValue(RestoreCommand.Keys.t.toString());

		mbGotStats = true;
		mRestoreState = RestoreState.GOT_STATS;
	}

    public float getSizeMB()
    {
    	return mfSizeInKB;
    }

	public int getCount()
	{
		return mnCountToRestore;
	}

    public int getRestoredCount()
    {
    	return mnCountRestored;
    }
    
    public void cancel()
    {
    	// Another thread may be waiting; the shared CancelObj and the running interface are
    	// stopped, and the waiting method turns CANCELLING into CANCELLED.
    	mRestoreState = RestoreState.CANCELLING;

    	mCancelObj.cancel();
    	if (mServerInterface != null) {
    		mServerInterface.cancel();
    	}

    	updateUI();
    }

	public String getRestoreStatus() {
		// FINISHED text depends on whether anything was to restore, CANCELLED text on whether
		// stats had arrived, and GOT_STATS shows the size with two decimals.
		String strStatus = "";
		switch (mRestoreState) {
		case IDLE:
			strStatus = mContext.getString(R.string.ws_restore_idle);
			break;
		case GETTING_STATS:
			strStatus = mContext.getString(R.string.ws_restore_getting_stats);
			break;
		case GOT_STATS:
			strStatus = StringUtils.populateResourceString(mContext.getString(R.string.ws_restore_got_stats), 
					                                new String[] { 
					                                    Integer.toString(mnCountToRestore), 
					                                    mRestoreType.toString(mContext), 
					                                    String.format("%1.2f", mfSizeInKB) });
			break;
		case GETTING_DATA:
			strStatus = StringUtils.populateResourceString(mContext.getString(R.string.ws_restore_getting_data), 
					                                new String[] {
					                                    mRestoreType.toString(mContext),
					                                    Integer.toString(mnCountRestored),
					                                    Integer.toString(mnCountToRestore)
					                                 });
			break;
		case FINISHED:
			if(mnCountToRestore == 0)
			{
				strStatus = StringUtils.populateResourceString(mContext.getString(R.string.ws_restore_nothing_to_restore), 
                        new String[] { mRestoreType.toString(mContext) });
			}
			else
			{strStatus = StringUtils.populateResourceString(mContext.getString(R.string.ws_restore_finished), 
					                                new String[] { 
							                                Integer.toString(mnCountRestored), 
							                                mRestoreType.toString(mContext) 
							                              });
			}
			break;
		case CANCELLING:
			strStatus = mContext.getString(R.string.ws_restore_cancelling);
			break;
		case CANCELLED:
			if (!mbGotStats) {
				strStatus = StringUtils.populateResourceString(mContext.getString(R.string.ws_restore_cancelled_without_stats), 
                        new String[] { mRestoreType.toString(mContext) });
			} else {
				strStatus = StringUtils.populateResourceString(mContext.getString(R.string.ws_restore_cancelled_with_stats), 
                        new String[] { 
                                Integer.toString(mnCountRestored), 
                                Integer.toString(mnCountToRestore),
                                mRestoreType.toString(mContext)
                              });
			}
			break;
		case NETWORK_ERROR:
			strStatus = mContext.getString(R.string.ws_restore_network_error);
			break;
		default:
			strStatus = "";
			break;
		}

		return strStatus;
	}

    public boolean isCancelled() {
    	return mRestoreState == RestoreState.CANCELLED;
    }

    public boolean isCancelling() {
    	return mRestoreState == RestoreState.CANCELLING;
    }

    public boolean showProgressBar() {
    	return (mRestoreState == RestoreState.GETTING_STATS) || (mRestoreState == RestoreState.GETTING_DATA);
    }

    public boolean hasGottenStats() {
    	return mbGotStats;
    }

    public RestoreState getRestoreState() {
    	return mRestoreState;
    }
    

	/**
	 * Parses the saved reply: the records as the backups send them, e.g.
	 * <SMS><Id>3</Id><Text>Hi</Text>...</SMS>, back to back, inside the reply's body tags when it
	 * has them. Each record goes to persistRecord; a cancel stops the parsing.
	 */
	void parseRestoreFile(String strFileName, String strRecordTag) {
		// Record tag and current record are set per call, so the handler can be reused for another
		// file.
		mstrRecordTag = strRecordTag;
		mRecord = null;
		try {
			InputStream is = mContext.openFileInput(strFileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
			byte[] buffer = new byte[4096];
			int nRead;
			// The whole file is read into memory before parsing.
			while ((nRead = is.read(buffer)) > 0) {
				bos.write(buffer, 0, nRead);
			}
			is.close();
			String strReply = StringUtils.byteArrayToString(bos.toByteArray());

			// Trims to the text between the first start tag and the last end tag only when both
			// appear in that order; otherwise the whole reply is parsed.
			int nStart = strReply.indexOf(WSServerInterface.SERVER_REPLY_START_TAG);
			int nEnd = strReply.lastIndexOf(WSServerInterface.SERVER_REPLY_END_TAG);
			if (nStart != -1 && nEnd > nStart) {
				strReply = strReply.substring(nStart + WSServerInterface.SERVER_REPLY_START_TAG.length(), nEnd);
			}
			// One root element around the records makes the reply a document.
			SAXParserFactory.newInstance().newSAXParser().parse(
					new InputSource(new StringReader("<Restore>" + strReply + "</Restore>")), this);
		} catch (ParsingCancelledException e) {
			// A cancel from persistRecord ends parsing quietly and leaves the state CANCELLING.
			DebugUtils.DebugLog(TAG, "Restore cancelled while parsing");
		} catch (Exception e) {
			DebugUtils.ErrorLog(TAG, "Error in parsing restore data", e);
			// Other errors, such as malformed XML, become NETWORK_ERROR so restoreData does not
			// mark the restore FINISHED; a pending cancel keeps priority.
			if (mRestoreState != RestoreState.CANCELLING) {
				mRestoreState = RestoreState.NETWORK_ERROR;
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Tags match case-insensitively; a new record start drops any unfinished record.
		if (qName.equalsIgnoreCase(mstrRecordTag)) {
			mRecord = new Hashtable<String, String>(8);
		}
		// Cleared on every start tag, so a child's text is only what follows its own start tag,
		// e.g. <Id>3</Id> gives "3".
		mSbText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mSbText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws ParsingCancelledException {
		// Ends outside a record, such as the Restore root, are ignored.
		if (mRecord == null) {
			return;
		}
		if (qName.equalsIgnoreCase(mstrRecordTag)) {
			// Detached before persistRecord so a throw leaves no half record;
			// <SMS><Id>3</Id><Text>Hi</Text></SMS> hands over {Id=3, Text=Hi}.
			Hashtable<String, String> record = mRecord;
			mRecord = null;
			persistRecord(record);
		} else {
			// A repeated child name keeps only its last text.
			mRecord.put(qName, mSbText.toString());
		}
	}
}
