/*
 * Holds one media file's ID, path, name, hash, formatted time and on-disk size, which FileBackup
 * reads to build its metadata and chunk its upload. It also tracks the file's backup state for
 * status text, and builds a small thumbnail for photo types. The thumbnail is read from the media
 * store on demand and then cached.
 */
package com.quavevex.backup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.quavevex.R;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.StringUtils;

import java.io.File;

public class FileInfo{
	private static final String TAG = "FileInfo";
	/**
	 * Largest side, in pixels, of the cached thumbnail; a float so the aspect-ratio math stays in
	 * floating point.
	 */
	private static float THUMBNAIL_MAX_DIMENSION = 80;
	
	enum State{
		IDLE,
		WAITING_FOR_RESOURCE,
		GOT_RESOURCE,
		SUCCESS,
		FILE_NOT_FOUND,
	}
	
	public FileInfo(int nId, DataTypes dataType, String strName, String strPath, String strHash, long lTime){
		this.mstrPath = strPath;

		// The real ID is the ID without its first digit.
		mnId = nId;
		// For example, 21234 becomes "1234" and then 1234. A one-digit ID leaves an empty string,
		// which makes parseInt throw, so IDs need at least two digits.
		mnRealId = Integer.parseInt(new String("" + nId).substring(1));
		mstrHash = strHash;
		mstrName = strName;
		this.mDataType = dataType;
		// "kk" is the 24-hour field.
		this.mstrTime = (String) DateFormat.format("MM/dd/yyyy kk:mm:ss",lTime);
		// Runs after mstrPath is set, since init reads the file at that path.
		init();
		DebugUtils.DebugLog(TAG, "Creating a new FileInfo Object");
		DebugUtils.DebugLog(TAG, "Path = " + mstrPath);
		DebugUtils.DebugLog(TAG, "Name = " + mstrName);				
	}
	
	public int mnId;
	public String mstrPath;
	public DataTypes mDataType;
	public String mstrName;
	public String mstrTime;
	public int mnRealId;
	public String mstrHash;
	/**
	 * Set from File.length(), which gives 0 for a missing file; FileBackup sends exactly this many
	 * bytes and derives its chunk count from it.
	 */
	public long mlFileSize;
	
	Bitmap mBitmapThumbnail = null;

	private State mState = State.IDLE;
	
	public void init(){
		File file = new File(mstrPath);
		mlFileSize = file.length();
	}
	
	/**
	 * Only PHOTOS and PHOTOS_MC have a thumbnail table; any other type gives null, so getThumbnail
	 * returns null for it.
	 */
	private Uri getThumbnailURI(){
		Uri retVal = null; 
		switch(mDataType){
        case PHOTOS:
        	retVal = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
        	break;
        case PHOTOS_MC:
        	retVal = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        	break;
		}
		return retVal;
	}
	
	public Bitmap getThumbnail(Context context){
		// A decoded thumbnail is cached, but a null result is retried on every call.
		if( mBitmapThumbnail == null )
		{	

			Uri thumbURI  = getThumbnailURI();
			if(thumbURI == null)
				return null;
			
			Cursor thumbnailCursor = null;
			try{
				// Matches IMAGE_ID against mnRealId, so the real ID must be the media store's
				// image ID.
				thumbnailCursor = context.getContentResolver().query(thumbURI, new String[] { MediaStore.Images.Thumbnails.DATA },
					MediaStore.Images.Thumbnails.IMAGE_ID + "=" + mnRealId,
						null, 
						null);
				
				if (thumbnailCursor != null) {
					if (thumbnailCursor.moveToFirst()) {
						String strThumbPath = thumbnailCursor.getString(0);
					
						// Scale the thumbnail to at most THUMBNAIL_MAX_DIMENSION on each side,
						// keeping its aspect ratio.
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// Decodes at a tenth of the width and height, which keeps memory low
						// before the final scaling.
						opts.inSampleSize = 10;
						
						mBitmapThumbnail = BitmapFactory.decodeFile(strThumbPath,opts);
						if( mBitmapThumbnail != null )
						{
							float nH = mBitmapThumbnail.getHeight();
							float nW = mBitmapThumbnail.getWidth();
							
							float fAspRatio = nH / nW;
							int nReqH;
							int nReqW;
							// For example, a decoded 120 wide by 90 high image has ratio 0.75, so
							// it becomes 80 by 60; a 20 by 40 one has ratio 2, so it becomes 40 by
							// 80.
							if(fAspRatio > 1){
								nReqH = (int) THUMBNAIL_MAX_DIMENSION;
								nReqW = (int) (THUMBNAIL_MAX_DIMENSION * 1/fAspRatio);
							}else {
								nReqW = (int)THUMBNAIL_MAX_DIMENSION;
								nReqH = (int) (THUMBNAIL_MAX_DIMENSION * fAspRatio);
							}
						
							// A very thin image can round a side down to 0, which
							// createScaledBitmap does not accept, so no thumbnail is kept.
							if( nReqH < 1 || nReqW < 1)
							{
								mBitmapThumbnail = null;
							}
							else
							{
								mBitmapThumbnail = Bitmap.createScaledBitmap(mBitmapThumbnail, nReqW, nReqH, true);
							}
						}
					
					}
					thumbnailCursor.close();
				}
			} catch(Exception e){
				if(thumbnailCursor != null)
					thumbnailCursor.close();
				DebugUtils.ErrorLog(TAG, "Error in thumbnail creation", e);
			}
		}
		return mBitmapThumbnail;
	}

	public String getName() {		
		return mstrName;
	}
	
	public void goIdle(){
		mState = State.IDLE;
	}
	
	public void setBackupSuccess(){
		mState = State.SUCCESS;
	}
	
	public void setWaitingForResource(boolean _bIsWaiting){
		if(_bIsWaiting)
			mState = State.WAITING_FOR_RESOURCE;
		else
			mState = State.GOT_RESOURCE;
	}
	
	/**
	 * GOT_RESOURCE and FILE_NOT_FOUND fall through to the default text. The size is in whole KB,
	 * so 200000 bytes shows as 195.
	 */
	public String getBackupStatus(Context context){
		String strRet = "";
		switch(mState){
		case SUCCESS:
			strRet = StringUtils.populateResourceString(context.getString(R.string.ws_fileinfo_success), new String[]{mDataType.toString(context)});
			break;
		case WAITING_FOR_RESOURCE:
			strRet = context.getString(R.string.ws_fileinfo_waiting_for_resource);
			break;
		case IDLE:		
		default:
			strRet = StringUtils.populateResourceString(context.getString(R.string.ws_uploadmedia_file_info), 
														new String[]{ mDataType.toString(context),
																		String.valueOf(mlFileSize/1024)});
			break;
		}		
		return strRet;
	}

	public boolean isAlreadyBackedUp() {
		return mState == State.SUCCESS;		
	}

	public boolean isWaiting(){
		return mState == State.WAITING_FOR_RESOURCE;
	}
	
	public boolean isIdle(){
		return mState == State.IDLE;
	}
	
	public void setFileNotFound(){
		mState = State.FILE_NOT_FOUND;
	}

	public boolean isFileFound() {
		return mState != State.FILE_NOT_FOUND;
	}
	
	public boolean isVideo(){
		return mDataType == DataTypes.VIDEOS || mDataType == DataTypes.VIDEOS_MC;
	}

}
