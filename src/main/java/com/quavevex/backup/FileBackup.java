package com.quavevex.backup;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.DatapostCommand;
import com.quavevex.core.CancelObj;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.Indexer;
import com.quavevex.R;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.StringTokenizer;

/**
 * This class is used to backup a file for media backup.
 */
public class FileBackup implements ServerResponseListener{
	private static final String TAG = "FileBackup";
	
	WeakReference<ProgessDisplayer> mDisplayer = new WeakReference<ProgessDisplayer>(null);
	Context mContext;
	// The type of the backup.
	DataTypes mBackupType;	
	// The indexer, used to record the hash of backed up files.
	Indexer mIndexer;
	
	int nFileId;
	int nRowId;
	int nServerError = 0;
	
	volatile BackupState mState = BackupState.IDLE;
	FileInfo mFileInfo;
	
	enum BackupState{
		IDLE,
		SENDING_DATA,
		FINISHED,
		CANCELLED,
		CANCELLING,
		SERVER_ERROR,
		NETWORK_ERROR,
		FILE_NOT_FOUND,
		CANNOT_READ_FILE,
	}
	
	int mnChunksSizeKB = 0;
	
	// Cancel object used to cancel network backup. 
	CancelObj mCancelObj = new CancelObj();
	/**
	 * The chunk size is read from configuration once, here. If reading or parsing fails, the error
	 * is only logged and the size stays 0.
	 */
	public FileBackup(Context context, FileInfo file, ProgessDisplayer displayer){
		this.mContext = context.getApplicationContext();
		this.mIndexer = Indexer.getInstance(context.getApplicationContext());
		this.mBackupType = file.mDataType;
		this.mFileInfo = file;
		
		setProgressDisplayer(displayer);
		String strChunkSize = "";
		try{
			strChunkSize = ConfigManager.getInstance(mContext).getConfig(ConfigManager.Configuration.FILE_CHUNK_SIZE_KB).getValue();
			mnChunksSizeKB = Integer.parseInt(strChunkSize);
			
		} catch(Exception e){
			DebugUtils.ErrorLog(TAG, "", e);
		}
	}
	
	/**
	 * Resumes the cancel object so that the next backupData run is not stopped at once by an
	 * earlier cancel.
	 */
	public void reset(){
		mState = BackupState.IDLE;
		mCancelObj.resume();
	}
	
	public void backupData(){	
		try{
			mState = BackupState.SENDING_DATA; 
			DebugUtils.DebugLog(TAG, "Resuming Cancel obj");
			mCancelObj.resume();			
			DebugUtils.DebugLog(TAG, "Updating UI");
			updateUI();

			// This id is sent with the meta data and with every chunk of this run. Each call to
			// backupData takes a new one.
			int nFileId = ConfigManager.getInstance(mContext).getNextFileCount();
			long nFileOffet = 0;
			
			int nCurrentProgress = 0;
			// For example, a 64 KB setting and a 200000-byte file give 65536-byte chunks and 4
			// chunks, the last one partial, so the progress maximum is (4 + 1) * 10 = 50.
			int nChunkSize = mnChunksSizeKB * 1024;
			
			long lTotalChunks = (mFileInfo.mlFileSize + nChunkSize - 1) / nChunkSize;
			int nTotalChunks = (int)lTotalChunks;

			File curFile = new File(mFileInfo.mstrPath);
			// Both checks return early, but the outer finally block still runs and reports the
			// state to the UI.
			if(curFile.exists() == false){
				mState = BackupState.FILE_NOT_FOUND;
				return;
			}
			
			if(curFile.canRead() == false){
				mState = BackupState.CANNOT_READ_FILE;
				return;
			}
			
			DebugUtils.DebugLog(TAG, "Starting backup");
			FileInputStream is = null;							
			DatapostCommand datapost = (DatapostCommand)CommandFactory.createWSCommand(mContext, Commands.DATAPOST);
			String strMeta = populateMetaData( nFileId, mFileInfo.mstrName, mFileInfo.mstrPath, 
					mFileInfo.mstrTime, mFileInfo.mlFileSize);
			
			datapost.addData(strMeta.getBytes());

			// The flag must be cleared before sending, because the callback sets it and
			// waitForServerResponse polls it.
			mbServerResponded = false;
			DebugUtils.DebugLog(TAG, "Sending meta data");
			
			// The meta data is sent at offset 0 with -1 as the size. The chunks below pass the
			// real file size.
			mServerInterface = datapost.sendDataToServer(false, nFileOffet, nFileId, mCancelObj, this, -1);			
			
			// The meta data and every chunk each take ten units of progress.
			if(waitForServerResponse(nCurrentProgress * 10, 
									(nCurrentProgress + 1) * 10, 
									(nTotalChunks + 1) * 10) == false)
				return;
			
			// Reset the data in the command.
			datapost.reset();
			
			try{
				DebugUtils.DebugLog(TAG, "Sending the actual file");
				
				is = new FileInputStream(curFile);
				long nBytesSent = 0;
				
				// The loop stops when the bytes sent equal the size recorded in FileInfo; a stream
				// that ends before that stops the backup with CANNOT_READ_FILE.
				long nFileSize = mFileInfo.mlFileSize;
				
				byte[] bytesToSend = new byte[nChunkSize];
				
				// we read only the number of bytes in the file
				while(nBytesSent != nFileSize){
					// The cancel check runs before each read, so a cancel takes effect at the next
					// chunk boundary.
					if(mCancelObj.isCancel())
						break;
					// Read in the file		
					int nBytesRead = is.read(bytesToSend, 0, (int) Math.min(nChunkSize, nFileSize - nBytesSent));
					if(nBytesRead < 0){
						mState = BackupState.CANNOT_READ_FILE;
						return;
					}
					nCurrentProgress++;					
					nBytesSent += nBytesRead;
					
					// We might have not read the entire chunk. In this case, make an array of 
					// nBytesRead and call send file.
					if(nBytesRead < nChunkSize){
						// A short read, usually the last chunk, is copied so that only the bytes
						// actually read are sent.
						byte[] tempBytesToSend = new byte[nBytesRead];
						System.arraycopy(bytesToSend, 0, tempBytesToSend, 0, nBytesRead);
						datapost.addData(tempBytesToSend);						
						
						mbServerResponded = false;
						// Send the file
						mServerInterface = datapost.sendDataToServer(true, nFileOffet, nFileId, mCancelObj, this, nFileSize);													
						
						// Stop the backup on error or cancel.
						if(waitForServerResponse(nCurrentProgress * 10, 
												(nCurrentProgress + 1) * 10, 
												(nTotalChunks + 1) * 10) == false)
							return;
						
						// Reset the data in the command.
						datapost.reset();					
					}
					else {
						datapost.addData(bytesToSend);
						
						mbServerResponded = false;
						// Send the file
						mServerInterface = datapost.sendDataToServer(true, nFileOffet, nFileId, mCancelObj, this, nFileSize);													
						
						// Stop the backup on error or cancel.
						if(waitForServerResponse(nCurrentProgress * 10, 
												(nCurrentProgress + 1) * 10, 
												(nTotalChunks + 1) * 10) == false)
							return;

						// Reset the data in the command.
						datapost.reset();
					}
					// The offset moves only after the server has acknowledged the chunk. The
					// second 65536-byte chunk goes at offset 65536.
					nFileOffet += nBytesRead; 
				}
				
				// Error and cancel replies have already returned. The hash is stored only here, so
				// an unfinished upload is not recorded as backed up.
				if(mCancelObj.isCancel() == false){
					
					// UPLOAD successful. 
					mIndexer.addDataHash(mFileInfo.mnRealId, mFileInfo.mDataType.mnType, mFileInfo.mstrHash);
					mState = BackupState.FINISHED;
				}
						
			} catch (FileNotFoundException e) {
				DebugUtils.ErrorLog(TAG, "", e);
			} catch (IOException e) {
				DebugUtils.ErrorLog(TAG, "", e);
				mState = BackupState.CANNOT_READ_FILE;
			} finally {
				try {
					if(is != null)
						is.close();
				} catch (IOException e) {
					DebugUtils.ErrorLog(TAG, "", e);
				}
			}
		}
		finally{
			// This also runs on every early return. The final UI update turns CANCELLING into
			// CANCELLED and resets the progress to 0 of 1.
			if(mState == BackupState.CANCELLING)
				mState = BackupState.CANCELLED;	
			DebugUtils.DebugLog(TAG, "Set state to " + mState );
			updateUI();
			updateProgress(0,1);
		}
	}
	
	/**
	 * The name and path are escaped for XML; the other values are inserted as given. CRC and
	 * Action are always sent empty.
	 */
	private String populateMetaData(int _nFileId, String _strName, String _strPath, String _strTime, long _lSize){
		StringBuilder sbuild = new StringBuilder(100);
		sbuild.append("<File>\n");
		sbuild.append("<Id>").append(_nFileId).append("</Id>\n");
		sbuild.append("<Name>").append(_strName == null ? null : TextUtils.htmlEncode(_strName)).append("</Name>\n");
		sbuild.append("<Path>").append(_strPath == null ? null : TextUtils.htmlEncode(_strPath)).append("</Path>\n");
		sbuild.append("<Time>").append(_strTime).append("</Time>\n");
		sbuild.append("<Size>").append(_lSize).append("</Size>\n");		
		sbuild.append("<CRC>").append("").append("</CRC>\n");
		sbuild.append("<Action>").append("").append("</Action>\n");
		sbuild.append("</File>\n");
		return sbuild.toString();
	}


	/**
	 * Waits for the server when the algorithm is done sending a chunk. It incrementally waits
	 * and updates the various UIs in the background.
	 * @param nCurProgress progress to start counting from
	 * @param nProgressLimit progress shown once the server has responded
	 * @param nMaxProgress maximum of the progress display
	 * @return false on a network or server error or when cancelling
	 */
	protected boolean waitForServerResponse(Integer nCurProgress, int nProgressLimit, int nMaxProgress){
		// This loop blocks until ServerResponded sets the flag, polling every 500 ms. While no
		// cancel is in progress, each pass adds one progress unit.
		while(mbServerResponded == false){			
			// Ten percent before the limit, we dont update again
			if(nCurProgress <= (nProgressLimit - nProgressLimit * 0.1)){
				if(mState != BackupState.CANCELLING){
					updateProgress(nCurProgress, nMaxProgress);
					nCurProgress= nCurProgress + 1;
				}
			}		
			try{
				Thread.sleep(500);
			}catch(Exception e){
				
			}
		}
		updateProgress(nProgressLimit, nMaxProgress);
		boolean bNetErr = false;
		boolean bCancelErr = false;
		
		// The caller stops the backup on a network error, a server error or a cancel.
		bNetErr = mState == BackupState.NETWORK_ERROR || mState == BackupState.SERVER_ERROR;
		bCancelErr = mState == BackupState.CANCELLING;
		return !bNetErr && !bCancelErr;		
	}

	/**
	 * Sets the displayer that shows the progress of this backup.
	 * @param displayer
	 */
	protected void setProgressDisplayer(ProgessDisplayer displayer){
		// A weak reference, so this backup does not keep the displayer alive. The updates are
		// skipped once it is gone.
		mDisplayer = new WeakReference<ProgessDisplayer>(displayer);
	}


	WSServerInterface mServerInterface = null;
	private volatile boolean mbServerResponded = false;
	@Override
	public void ServerResponded(BaseCommand[] cmd, String result,NetworkError opResult)
	{	
		DebugUtils.DebugLog(TAG, "Server responded. State is " + mState);
		// A reply that arrives during or after a cancel only releases the waiting loop and leaves
		// the state unchanged.
		if(mState == BackupState.CANCELLED || mState == BackupState.CANCELLING){
			mbServerResponded = true;
			return;
		}
				
		if(opResult != NetworkError.NO_ERROR){
			mState = BackupState.NETWORK_ERROR;
			mbServerResponded = true;
			return;
		}
			
		// Each reply line is parsed on its own. A bad line is logged and skipped, and the flag is
		// still set at the end.
		StringTokenizer tokens = new StringTokenizer(result, "\r\n");
		while(tokens.hasMoreTokens())
		{
			String strLine = tokens.nextToken();
			try
			{			
				StringTokenizer tokenizer = new StringTokenizer(strLine, ",");
				// Lines that do not have exactly four comma-separated values are ignored.
				if(tokenizer.countTokens() == 4)
				{
					// Only the third value, the success flag, is used.
					tokenizer.nextToken();
					// The other values are discarded, but a non-integer in any of them makes the
					// whole line be skipped.
					Integer.parseInt(tokenizer.nextToken());
					int nSuccess = Integer.parseInt(tokenizer.nextToken());
					Integer.parseInt(tokenizer.nextToken());
					if(nSuccess != 1)
						mState = BackupState.SERVER_ERROR;
				}
				
			}
			catch(Exception e){
				DebugUtils.ErrorLog(TAG, "Exception in parsing server data " + strLine, e);
			}
		}
		
		mbServerResponded = true;
	}
	
	public void updateUI(){
		ProgessDisplayer displayer = mDisplayer.get();
		if(displayer != null)
			displayer.updateUI(mFileInfo.mnId);
	}

	public void updateProgress(int nCurProgress, int nMax){
		ProgessDisplayer displayer = mDisplayer.get();
		if(displayer != null)
			displayer.updateProgess(mFileInfo.mnId, nCurProgress, nMax);
	}
	
	
	public String getBackupStatus(){
		String strRetVal = "";
		switch(mState){
		case IDLE:
			strRetVal = mContext.getString(R.string.ws_uploadmedia_idle);
			break;
		case CANCELLED:
			strRetVal = mFileInfo.getBackupStatus(mContext);
			strRetVal = StringUtils.populateResourceString(mContext.getString(R.string.ws_uploadmedia_cancelled), new String[]{strRetVal});			
			break;
		case CANCELLING:
			strRetVal = mContext.getString(R.string.ws_uploadmedia_cancelling);					
			break;
		case SENDING_DATA:
			String strDataType = mBackupType.toString(mContext).toLowerCase();
			strRetVal = StringUtils.populateResourceString(mContext.getString(R.string.ws_uploadmedia_sending_data),
															new String[]{strDataType});
			break;
		case FINISHED:
			strDataType = mBackupType.toString(mContext).toLowerCase();
			strRetVal = StringUtils.populateResourceString(mContext.getString(R.string.ws_uploadmedia_finished),
															new String[]{strDataType});
			break;
		case SERVER_ERROR:
			// A server error shows the same text as a network error.
			strRetVal = mContext.getString(R.string.ws_uploadmedia_network_error);
			break;
		case NETWORK_ERROR:
			strRetVal = mContext.getString(R.string.ws_uploadmedia_network_error);
			break;
		case FILE_NOT_FOUND:
			strRetVal = mContext.getString(R.string.ws_uploadmedia_file_not_found);
			break;
			
		case CANNOT_READ_FILE:
			strRetVal = mContext.getString(R.string.ws_uploadmedia_cannot_read_file);
			break;
			
		default:
			strRetVal = "";
			break;
		}
		return strRetVal;
	}
	
	public boolean showProgressBar(){
		return mState == BackupState.SENDING_DATA || mState == BackupState.CANCELLING;
	}
	
	/**
	 * The state is set before cancelling, so a reply that arrives meanwhile sees CANCELLING. The
	 * request in progress is also cancelled.
	 */
	public void cancel(){
		mState = BackupState.CANCELLING;
		updateUI();
		mCancelObj.cancel();
		if(mServerInterface != null)
			mServerInterface.cancel();
	}

	public boolean isFilePresent() {
		return mState != BackupState.FILE_NOT_FOUND;
	}
	
	public boolean isSuccess(){
		return mState == BackupState.FINISHED;
	}
	
	public boolean isCancelled(){
		return mState == BackupState.CANCELLED;
	}
	
	public boolean isSending(){
		return mState == BackupState.SENDING_DATA;
	}

	public boolean isError() {
		return mState == BackupState.NETWORK_ERROR || mState == BackupState.SERVER_ERROR;
	}

	public boolean isCancelling() {
		return mState == BackupState.CANCELLING;
	}
}
