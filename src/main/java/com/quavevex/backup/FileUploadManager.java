package com.quavevex.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.core.CancelObj;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.Indexer;
import com.quavevex.managers.StateListener;
import com.quavevex.R;
import com.quavevex.utils.DebugUtils;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Singleton that tracks media files not yet backed up. All three tables share the same composite
 * id: FileInfo holds each candidate file, FileBackup holds each running or interrupted upload, and
 * Future holds each task submitted to the pool.
 */
public class FileUploadManager {
    static private FileUploadManager mInstance = null;
    private static final String TAG = "FileUploadManager";
    
    // hash tables for quickly looking up the file attributes and file upload instances
    Hashtable<Integer, FileInfo> hashTableFileInfo = new Hashtable<Integer, FileInfo>(10);
    Hashtable<Integer, FileBackup> hashTableFileBackup = new Hashtable<Integer, FileBackup>(10);
    Hashtable<Integer, Future<?>> hashTableFutures = new Hashtable<Integer, Future<?>>(10);
    
    // context for doing content provider and other DB queries
    Context mContext;
    
    // handle to the UI displayer that needs to be updated
    WeakReference<ProgessDisplayer> mDisplayer = new WeakReference<ProgessDisplayer>(null);
    
    // controls how many uploads would be done in parallel
    int mnMaxUploads = 1;
    ExecutorService mExectorService;
    
    // index for storing the information about uploaded/skipped files
    Indexer mIndexer;
    ContentResolver mContentResolver;
    
    // if any file is cancelled, don't continue with the folder
    CancelObj mCancelObj = new CancelObj();
    
    /**
     * States reported to the StateListener: nothing searched yet, searching for new files, and
     * the list of new files ready.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_SEARCHING = 1;
    public static final int STATE_LIST_READY = 2;
    int mnState = STATE_IDLE;
    WeakReference<StateListener> mStateListener = new WeakReference<StateListener>(null);
    
    /**
     * Constructor
     * @param context context for querying the db 
     */
    private FileUploadManager(Context context) {
        mContext = context.getApplicationContext();
        mIndexer = Indexer.getInstance(mContext);
        mContentResolver = mContext.getContentResolver();
        mnMaxUploads = ConfigManager.getInstance(mContext).getIntegerConfig(
                ConfigManager.Configuration.MAX_CONCUR_MEDIA_UPLOAD);
        // The pool size comes from configuration, and a value below 1 makes newFixedThreadPool
        // throw IllegalArgumentException.
        mExectorService = Executors.newFixedThreadPool(mnMaxUploads);
    }

    /**
     * returns the instance of the current class
     * @param context context for making the query 
     * @param displayer display of the progress
     * @param listener told when the search for new files starts and ends
     * @return returns the singleton object
     */
    synchronized public static FileUploadManager getInstance(Context context, ProgessDisplayer displayer,
            StateListener listener) {
        // The context is used only when the instance is first created; the displayer and the
        // listener are replaced on every call.
        if(mInstance == null) {
            mInstance = new FileUploadManager(context);
        }
        mInstance.setProgressDisplayer(displayer);
        mInstance.mStateListener = new WeakReference<StateListener>(listener);
        return mInstance;
    }
    
    public int getCurrentState() {
        return mnState;
    }
    
    private void setState(int nState) {
        mnState = nState;
        StateListener listener = mStateListener.get();
        if(listener != null)
            listener.newState(nState);
    }
    
    /**
     * True while any upload is queued or running.
     */
    public boolean isBackingAnyMedia() {
        return hashTableFutures.size() > 0;
    }
    
    /**
     * The next getInstance call builds a new instance, with a new thread pool, from the context it
     * is given.
     */
    static public void setInstanceToNull() {
        if(mInstance != null)
            mInstance.mExectorService.shutdown();
        mInstance = null;
    }
    
    /** 
     * the list of items that need to be uploaded is queried newly everytime
     * so the displayer may change. Hence there's a function to set the dispaler
     * @param displayer the current dispalyer for updating UI
     */
    protected void setProgressDisplayer(ProgessDisplayer displayer) {
        // Held weakly so the manager does not keep a closed screen alive; callers must handle
        // get() returning null.
        mDisplayer =  new WeakReference<ProgessDisplayer>(displayer);
        
        // give this displayer to the previous file backup tasks that may still be in progress
        Enumeration<Integer> enumKeys = hashTableFileBackup.keys();
        while (enumKeys.hasMoreElements()){
            Integer key = enumKeys.nextElement();
            FileBackup tempFileBackup = hashTableFileBackup.get(key);
            tempFileBackup.setProgressDisplayer(displayer);
        }
    }
    
    /**
     * queries the files to be uploaded for display
     * @return the list of file ids to be uploaded 
     */
    public int[] initNewFilesList() {
        setState(STATE_SEARCHING);
        // remove all file backup and info objects that are no longer running the upload task
        Enumeration<Integer> enumKeys = hashTableFileBackup.keys();
        // Hashtable key enumerations are not fail-fast, so removing entries during this walk does
        // not throw.
        while (enumKeys.hasMoreElements()){
            Integer key = enumKeys.nextElement();
            FileBackup tempFileBackup = hashTableFileBackup.get(key);
            // Backups still sending or cancelling are kept so their progress stays reachable after
            // the list is rebuilt.
            if(tempFileBackup.isSending() == false && tempFileBackup.isCancelling() == false)
                hashTableFileBackup.remove(key);
        }
        
        enumKeys = hashTableFileInfo.keys();
        while (enumKeys.hasMoreElements()){
            Integer key = enumKeys.nextElement();
            FileInfo tempFileInfo = hashTableFileInfo.get(key);
            // Queued or running files are kept because a pool task already holds their FileInfo.
            if(tempFileInfo.isWaiting() == false && hashTableFutures.containsKey(key) == false)
                hashTableFileInfo.remove(key);
        }
        
        // query for various file types
        findNewFiles(DataTypes.PHOTOS);
        findNewFiles(DataTypes.PHOTOS_MC);
        findNewFiles(DataTypes.VIDEOS);
        findNewFiles(DataTypes.VIDEOS_MC);
        
        setState(STATE_LIST_READY);
        return getCurrentList();
    }

    /**
     * gets the current list of files to be uploaded 
     * @return the list of file ids to be uploaded 
     */
    public int[] getCurrentList() {
        // Ids come out in Hashtable order, not in query or insertion order.
        Enumeration<Integer> enumIds = hashTableFileInfo.keys();
        int[] nArrIds = new int[hashTableFileInfo.size()];
        int nCount = 0;
        while(enumIds.hasMoreElements()){
            nArrIds[nCount] = enumIds.nextElement();
            nCount++;
        }
        return nArrIds;
    }
    
    private void findNewFiles(DataTypes dataType) {
        Cursor c = mContentResolver.query( dataType.mUri, dataType.mstrColsForHash, null, null, null);
        // Reset before each type is scanned; a cancel during the loop stops the remaining rows of
        // this type, but rows already added stay listed.
        mCancelObj.resume();
        if(c != null) {
            if(c.moveToFirst()) {
                while(c.isAfterLast() == false && mCancelObj.isCancel() == false) {
                    String strHash = dataType.getHashString(mContext, c);
                    // Column 0 of mstrColsForHash is read as the row id.
                    int nRowId = c.getInt(0);
                    if(mIndexer.isDataBackedUp(nRowId, dataType.mnType, strHash) == false) {
                        addFileInfoObj(dataType, nRowId, strHash);
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }
    }
    
    private void addFileInfoObj(DataTypes dataType, int nId, String strHash) {
        // The composite id is the decimal concatenation of type and row id, e.g. type 2 and row
        // 345 give "2345", which becomes 2345. parseInt throws NumberFormatException if the text
        // exceeds Integer.MAX_VALUE.
        String strId = ""+dataType.mnType+nId;
        int nNewId = Integer.parseInt(strId);
        FileInfo fileInfo = hashTableFileInfo.get(new Integer(nNewId));
        if(fileInfo == null) {
            Cursor c = mContentResolver.query(dataType.mUri, new String[] {"_data",
                    "_display_name", "datetaken"}
                    ,"_id="+nId , null, null);
            if(c != null) {
                if(c.moveToFirst()) {
                    // Files whose path starts with /system are never listed.
                    if(c.getString(0).startsWith("/system") == false)
                        hashTableFileInfo.put(new Integer(nNewId), new FileInfo(nNewId, dataType, c.getString(1),
                            c.getString(0), strHash, c.getLong(2)));                
                }
                c.close();
            }
        }
    }
    
    /**
     * Returns null for an id that is not listed.
     */
    public Bitmap getIcon(int nId) {
        Bitmap icon = null;
        FileInfo fileInfo = hashTableFileInfo.get(new Integer(nId));
        if(fileInfo != null)
            icon = fileInfo.getThumbnail(mContext);
        return icon;
    }
    
    /**
     * An unknown id gets the "no media" label instead of an empty string.
     */
    public String getLabel(int nId) {
        String strLabel = "";
        FileInfo fileInfo = hashTableFileInfo.get(new Integer(nId));
        if(fileInfo != null)
            strLabel = fileInfo.getName();
        else
            strLabel = mContext.getString(R.string.ws_uploadmedia_no_media);
        
        return strLabel;
    }
    
    /**
     * display an updated progress for the file
     * @param fileInfo file whose progress to be displayed
     */
    public void updateUI(FileInfo fileInfo) {
        ProgessDisplayer displayer = mDisplayer.get();
        if(displayer != null)
            displayer.updateUI(fileInfo.mnId);        
    }
    
    /**
     * Videos are skipped here; only a direct backupFile call uploads them.
     */
    public void backupFileIfPhoto(int nId) {
        Integer nIdObj = new Integer(nId);
        FileInfo fileInfo = hashTableFileInfo.get(nIdObj);
        // do a video check here.
        if(fileInfo != null) {
            if(fileInfo.isVideo() == true) {
                DebugUtils.DebugLog(TAG, "Not backing up video file! + " + fileInfo.mstrName);
            }
            else
                backupFile(nId);
        }
    }
    
    /**
     * backup the current file to server
     * @param nId file to backup
     */
    public void backupFile(int nId) {
        DebugUtils.DebugLog(TAG, "Backing up file! + "+nId);
        Integer nIdObj = new Integer(nId);
        final FileInfo fileInfo = hashTableFileInfo.get(nIdObj);
        // make sure this task is not already going on
        if(fileInfo != null && fileInfo.isIdle() == true){
            // submit a new backup task to the thread pool
            fileInfo.setWaitingForResource(true);
            updateUI(fileInfo);
            
            final Integer nIdObject2 = nIdObj;
            // the lock keeps the task's remove from running before the put below
            synchronized (hashTableFutures) {
            Future<?> futureTask = mExectorService.submit(new Runnable() {
                @Override
                public void run() {
                    // set this flag to just say that I got the thread and my status is changing
                    fileInfo.setWaitingForResource(false);
                    
                    // A FileBackup left over from a cancelled or failed attempt is reused, so a
                    // resend continues on the same object.
                    FileBackup fileBackup = hashTableFileBackup.get(nIdObject2);
                    if(fileBackup == null) {
                        // create a new fileBackup object
                        fileBackup = new FileBackup(mContext, fileInfo, mDisplayer.get()); 
                        hashTableFileBackup.put(nIdObject2, fileBackup);
                    }
                    
                    // send/resend the photo to server
                    fileBackup.backupData();
                                   
                    // set the status of the file to be completed if all went fine
                    // idle so that user can start it again at a later point of time
                    if(fileBackup.isSuccess())
                        fileInfo.setBackupSuccess();
                    else if(fileBackup.isError())
                        fileInfo.goIdle();
                    else if(fileBackup.isFilePresent() == false)
                        fileInfo.setFileNotFound();
                    
                    // so that we won't create a new fileBackup again, this has to be checked
                    // only if the file was actually processed 
                    if(fileBackup.isCancelled() == false && fileBackup.isError() == false)
                        hashTableFileBackup.remove(nIdObject2);
                    
                    updateUI(fileInfo);
                    
                    // in any case remove this from the future task
                    hashTableFutures.remove(nIdObject2);
                } 
            });
            
            // add the future task
            hashTableFutures.put(nIdObj, futureTask);
            }
        }
    }
    
    /**
     * returns the status of backup of the current file
     * @param nId the id of the file
     * @return the progress of current file
     */
    public String getBackupStatus(int nId) {
        // Queued files report their FileInfo status; otherwise a live FileBackup reports transfer
        // status, then FileInfo is used; an unknown id gives "".
        FileInfo fileInfo = hashTableFileInfo.get(new Integer(nId));
        String strStatus = "";
        if(fileInfo != null && fileInfo.isWaiting() == true)
            strStatus = fileInfo.getBackupStatus(mContext);
        else {
            // if this is currently running, then show transfer status
            FileBackup fileBackup = hashTableFileBackup.get(new Integer(nId));
            if(fileBackup != null)
                strStatus = fileBackup.getBackupStatus();
            else if(fileInfo != null)
                strStatus = fileInfo.getBackupStatus(mContext);
        }
        return strStatus;
    }
    
    /**
     * Always true while queued; otherwise only a live FileBackup can turn the bar on.
     */
    public boolean showProgressBar(int nId) {
        FileInfo fileInfo = hashTableFileInfo.get(new Integer(nId));
        boolean bRet = false;
        if(fileInfo != null && fileInfo.isWaiting() == true)
            bRet = true;
        else {
            // if this is currently running, then show transfer status
            FileBackup fileBackup = hashTableFileBackup.get(new Integer(nId));
            if(fileBackup != null)
                bRet = fileBackup.showProgressBar();
        }
        return bRet;
    }
    
    public boolean shouldRefreshProgress(int nId) {
        boolean bRet = false;
        FileInfo fileInfo = hashTableFileInfo.get(new Integer(nId));
        if(fileInfo != null && fileInfo.isWaiting() == true)
            bRet = true;
        return bRet;
    }
    
    /**
     * The running upload is stopped through FileBackup.cancel(). cancel(false) never interrupts a
     * run that has already started, but it keeps a still-queued task from starting.
     */
    public void cancel(int nId) {
        Integer nIdObject1 = new Integer(nId);
        // try to cancel the running task if any
        FileBackup fileBackup = hashTableFileBackup.get(nIdObject1);
        if(fileBackup != null)
            fileBackup.cancel();
        
        // try to remove the running task
        FileInfo fileInfo = hashTableFileInfo.get(nIdObject1);
        
        Future<?> futureTask = hashTableFutures.get(nIdObject1);
        if( futureTask != null && futureTask.cancel(false) == true) {
            // user cancelled the data successfully, so go back to idle state
            hashTableFutures.remove(nIdObject1);
            if(fileInfo != null) {
                fileInfo.goIdle();
                updateUI(fileInfo);
            }
        }
    }
    
    /**
     * The index is cleared only when no task is queued or running; otherwise nothing is deleted
     * and false is returned.
     */
    public boolean deleteAllIndex() {
        boolean bSucess = (hashTableFutures.size() == 0);
        if(bSucess == true) {
            mIndexer.deleteDataIndex(DataTypes.PHOTOS.mnType);
            mIndexer.deleteDataIndex(DataTypes.PHOTOS_MC.mnType);
            mIndexer.deleteDataIndex(DataTypes.VIDEOS.mnType);
            mIndexer.deleteDataIndex(DataTypes.VIDEOS_MC.mnType);
        }
        return bSucess;
    }
    
    public boolean isVideo(int nId) {
        FileInfo fileInfo = hashTableFileInfo.get(new Integer(nId));
        boolean bRet = false;
        if(fileInfo != null)
            bRet = fileInfo.isVideo();
        return bRet;
    }
}
