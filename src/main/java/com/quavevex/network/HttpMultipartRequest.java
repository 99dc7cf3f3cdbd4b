/*
 * Sends a multipart/form-data POST over a URLConnection and hands back the response in one of
 * three forms. sendAndGetDataInputStream is the shared core: it opens the connection, writes the
 * prepared body from mPostBytes, and returns the response stream. send drains that stream into a
 * byte array, and sendAndSaveResponseInFile drains it into an app-private file. Both return null
 * when the core returns null.
 */
package com.quavevex.network;

import android.content.Context;

import com.quavevex.core.CancelObj;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.utils.DebugUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class HttpMultipartRequest {

	private static final String TAG = "HttpMultipartRequest";
	
	byte[] mPostBytes = null;
	
	String mstrUrl = null;
	
	String mstrBoundary;
	
	int mnLenToSend = 0;
	
	Context mContext;
	
	int mnTimeOutSecs = 60;
	
	CancelObj mCancelObj;

	public HttpMultipartRequest(Context ctx, String strUrl, int nTimeOutSecs,
								String strFileField, String strFileName, String strFileType,
								ByteArrayBuffer fileMsgForAppend,
								CancelObj cancelObj) throws Exception{
	
	}
		
	String getBoundaryString(){
		return "";
	}
	
	/**
	 * Returns null for a malformed URL or a cancellation seen before writing; otherwise the caller
	 * owns the returned stream and must close it.
	 */
	public DataInputStream sendAndGetDataInputStream() throws Exception{
		ByteArrayOutputStream bos = null;
		
		try{
			URL url;
			
			try{
				url = new URL(mstrUrl);
			} catch(MalformedURLException e){
				DebugUtils.ErrorLog(TAG, "", e);
				return null;
			}
			
			URLConnection conn = url.openConnection();
			
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Both timeouts take milliseconds, so 60 seconds becomes 60000.
			conn.setReadTimeout(mnTimeOutSecs * 1000);
			conn.setConnectTimeout(mnTimeOutSecs * 1000);

			DebugUtils.DebugLog(TAG, "Sending file");
			
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;" +
					"boundary=" + mstrBoundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			try{
				// Cancellation is checked only after the output stream is opened, so a connection
				// may already exist; the finally still closes the stream.
				if(mCancelObj.isCancel()){
					return null;
				}
				
				// Only the first mnLenToSend bytes are sent, and the response is requested only
				// after the body stream is closed.
				dos.write(mPostBytes, 0, mnLenToSend);
				dos.flush();
			} finally{
				dos.close();
			}
			
			DebugUtils.DebugLog(TAG, "File sent");
			
			DataInputStream retIs = new DataInputStream(conn.getInputStream());
			
			DebugUtils.DebugLog(TAG, "Response received");
			
			return retIs;
		} 
		finally{
			if(bos != null){
				try{
					bos.close();
				} catch(Exception e){
					DebugUtils.ErrorLog(TAG, "", e);
				}
			}
		}
	}
	
	public String sendAndSaveResponseInFile() throws Exception{
		DataInputStream dis = sendAndGetDataInputStream();
		if(dis == null){
			return null;
		}
		FileOutputStream fos = null;
		
		try{
			int nFileCount = ConfigManager.getInstance(mContext).getNextFileCount();
			// Each call takes the next count from ConfigManager, so a count of 7 gives the name
			// "Temp7".
			String strFileName = "Temp" + nFileCount;
			// Mode 0 is Context.MODE_PRIVATE, which overwrites any existing file with that name.
			fos = mContext.openFileOutput(strFileName, 0);
			
			int ch;
			
			DebugUtils.DebugLog(TAG, "Getting response");
			
			while( (ch = dis.read())!= -1 ){
				fos.write(ch);
			}
			
			return strFileName;
		} finally{
			try{
				dis.close();
			} finally{
				if(fos != null){
					fos.flush();
					fos.close();
				}
			}
		}
	}
	
	
	// Sends the POST request and waits for the response
	public byte[] send() throws Exception{
		DataInputStream retIs = sendAndGetDataInputStream();
		if(retIs == null){
			return null;
		}
		ByteArrayOutputStream bos = null;
		
		try{
			bos = new ByteArrayOutputStream();
			
			int ch;
			
			DebugUtils.DebugLog(TAG, "Getting response");
			
			while( (ch = retIs.read())!= -1 ){
				bos.write(ch);
			}
			
			byte[] byteArry = bos.toByteArray();
			
			DebugUtils.DebugLog(TAG, "Response received");
			
			return byteArry;
		} finally{
			// Close errors are logged, not thrown, so a fully read response is still returned.
			try{
				if(bos != null){
					bos.close();
				}
				
				if(retIs != null){
					retIs.close();
				}
			} catch(Exception e){
				DebugUtils.ErrorLog(TAG, "", e);
			}
		}
	}
}
