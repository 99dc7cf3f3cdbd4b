package com.quavevex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quavevex.core.CancelObj;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Runs HTTP requests using a timeout read from config and a CancelObj that is checked between
 * steps and on every byte read. The client and connection fields hold only the most recent
 * request, so cancel() reaches only that one.
 */
public class NetworkManager
{
	private static final String TAG = "NetworkManager";

	private HttpClient mHttpclient = null;
	
	//This is required to cancel the ongoing request
	private HttpRequestBase mHttpReq = null;
	
	//Added for whole file POST
	private HttpURLConnection mHttpConn = null;
	
	Context mContext;
	ConfigManager mConfigManager = null;
	CancelObj mCancelObj = null;
	
	/**
	 * Seconds. Every use multiplies by 1000 for milliseconds, so 30 becomes 30000. A value of 0
	 * gives Java and HttpClient timeouts of infinite.
	 */
	int mnTimeOut = 0; //Timeout for connecting/reading to/from network specified in secs
	
	/**
	 * The closing marker in sendHttpFileBase repeats this value literally, so the two must be
	 * changed together.
	 */
	final static String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
	
    /**
     * The one-argument encode uses the platform default charset.
     */
    public static String URLEncode(String strURL)
    {
    	return URLEncoder.encode(strURL);
    }
	
	/**
	*Method:   sendHttpFile
	*Purpose:  send http post and get string resposne in return
	*Input:    strURLCommands - complete http post URL
	*          fileBytes - file  to be sent
	*Output:   reads the server response and returns the response in the form of String
	*Notes:    uses whole file post with cancel capability
	*/
	public String sendHttpFile(String strURLCommands, ByteArrayBuffer fileBytes) throws Exception
	{
		String strResp = "";
    	InputStream is = sendHttpFileBase(fileBytes, strURLCommands);
    	if(is == null)
    		return strResp;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int ch = 0;
		try
		{
			// Reads one byte at a time so a cancel is noticed mid-stream. On cancel, whatever was
			// read so far is returned as the response.
			while((ch = is.read()) != -1 && !mCancelObj.isCancel())
				bo.write(ch);
			strResp = StringUtils.byteArrayToString(bo.toByteArray());
		}
		finally
		{
			is.close();
			bo.close();
			if(mHttpclient != null)
				mHttpclient.getConnectionManager().shutdown();
		}
		return strResp;
 
    }
	
	
	/**
	*Method:   sendHttpFileBase
	*Purpose:  send http post and get inputStream in return
	*Input:    strCompleteUrl - complete http post URL
	*Output:   input stream object returned
	*Notes:    it is cancellable and uses whole file POST
	*/
    private InputStream sendHttpFileBase(ByteArrayBuffer fileBytes, String strCompleteUrl) throws Exception
	{
		// Returns null if cancelled before or during setup, or if the URL is malformed.
		// sendHttpFile then returns an empty string.
		InputStream is = null;
		if(!mCancelObj.isCancel())
		{
			String boundaryMessage = getBoundaryMessage(BOUNDARY, "upload_field", "Data", "text/xml");
			// Equal to CRLF + "--" + BOUNDARY + "--" + CRLF. This closes the multipart body.
			String endBoundary = "\r\n------------V2ymHFg03ehbqgZCaKO6jy--\r\n";
		    
		    
			ByteArrayOutputStream ous = null;
			try{
				if(!mCancelObj.isCancel())
				{
					try
					{
						ous = new ByteArrayOutputStream();
						// getBytes() uses the platform default charset.
						ous.write( boundaryMessage.getBytes());
						ous.write(fileBytes.toByteArray());
					    ous.write(endBoundary.getBytes());
					}
					finally
					{
					}
					// The whole multipart body is built in memory before connecting, so memory
					// bounds the upload size.
					byte[] bytes = ous.toByteArray();
					URL url = null;
					try
					{
						url = new URL(strCompleteUrl);
					}
					catch(MalformedURLException e)
					{
						DebugUtils.ErrorLog(TAG, "", e);
						return is;
					}
					// Kept in a field so cancel() can disconnect it while the upload or read is
					// blocked.
					mHttpConn = (HttpURLConnection) url.openConnection();
					mHttpConn.setDoOutput(true);
					mHttpConn.setDoInput(true);
					mHttpConn.setReadTimeout(mnTimeOut*1000);
					mHttpConn.setConnectTimeout(mnTimeOut*1000);
					mHttpConn.setRequestProperty("Connection", "Keep-Alive");
					
					mHttpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
			
					DataOutputStream dos = new DataOutputStream(mHttpConn.getOutputStream());
					// If cancelled here, nothing is sent and null is returned.
					if(!mCancelObj.isCancel())
					{
						//write the complete byte sequence
						dos.write(bytes);
						dos.flush();
						dos.close();
						// HttpURLConnection throws IOException here for error statuses (400 and
						// above), so no null return signals them.
						DataInputStream responseStream = new DataInputStream(mHttpConn.getInputStream());
						is = responseStream;
					}
				}
				}
				finally
				{
					if(ous != null)
					{
						try
						{
							ous.close();
						}
						catch(Exception e)
						{	
							DebugUtils.ErrorLog(TAG, "", e);
						}
					}
				}
			}
		return is;
	}
	
	
	/**
	*Method:   getBoundaryMessage
	*Purpose:  Gets the header of the file to be sent on HTTP POST with
	*			additional information to be sent to the server
	*parms:    boundary - the boundary to identify the file on the server
	*		   fileParamName - field name for the header contrl message(not required)
	*		   fileName - name of the file to be sent
	*		   fileType - type of the file
	*Output:   returns the string to be sent on the wire before the file
	*/
	String getBoundaryMessage(String boundary, String fileParamName, String fileName, String fileType) {
			// With the arguments used above this yields "--" + BOUNDARY + CRLF, then
			// Content-Disposition: form-data; name="upload_field"; filename="Data", then
			// Content-Type: text/xml. The blank line (the second CRLF) ends the part headers, and
			// the file bytes follow directly.
			StringBuffer res = new StringBuffer("--").append(boundary).append("\r\n");
			
			res.append("Content-Disposition: form-data; name=\"").append(fileParamName)
			.append("\"; filename=\"").append(fileName).append("\"\r\n")
			.append("Content-Type: ").append(fileType).append("\r\n\r\n");
			return res.toString();
	}

	//end of file POST related section
	
	//this function posts over http the url and gets the response back in the local file whose
	//name is returned in the return value
	public String sendHttpPostAndSaveResponseInFile(String strURLCommands) throws Exception
	{
		// Returns "" when no response stream was obtained. Otherwise it returns a private file
		// name such as "Temp7" for counter 7. On cancel the partial file is kept and its name is
		// still returned.
		String strFileName = "";//name of output file
		InputStream is = sendHttpPostBase(strURLCommands);
		if(is == null)
			return strFileName;
		FileOutputStream fos = null;
		int ch = 0;
		try
		{
			int nFileCount = ConfigManager.getInstance(mContext).getNextFileCount();
			strFileName = "Temp" + nFileCount;
			fos = mContext.openFileOutput(strFileName, Context.MODE_PRIVATE);
			
			while((ch = is.read()) != -1 && !mCancelObj.isCancel())
				fos.write(ch);
		}
		finally
		{
			is.close();
			if(fos != null)
			{
				fos.flush();
				fos.close();
			}
			if(mHttpclient != null)
				mHttpclient.getConnectionManager().shutdown();
		}
 		return strFileName;
	}

	public String sendHttpGet(String strUrl) throws IOException
	{
		// Uses plain URLConnection, so cancel() cannot abort it. Only the per-byte flag check
		// stops it.
		URL url = new URL(strUrl);
		URLConnection urlConn = url.openConnection();
		InputStream is = null ;
		String strResp = "";
		urlConn.setConnectTimeout(mnTimeOut*1000);
		urlConn.setReadTimeout(mnTimeOut*1000);//set timeout
		StringBuffer sb = new StringBuffer(100);
		int ch = 0;
		try
		{
			is = urlConn.getInputStream();
			while((ch = is.read()) != -1 && !mCancelObj.isCancel())
				sb.append((char)ch);
			strResp = sb.toString();
		}
		finally
		{
			if(is != null)
				is.close();
 		}
		return strResp;

	}
	
	
	/**
	*Method:   sendHttpPost
	*Purpose:  send http post and get string resposne in return
	*Input:    strURLCommands - complete http post URL
	*Output:   reads the server response and returns the resposne in the form of String
	*/
	public String sendHttpPost(String strURLCommands) throws Exception
	{
		String strResp = "";
    	InputStream is = sendHttpPostBase(strURLCommands);
    	if(is == null)
    		return strResp;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int ch = 0;
		try
		{
			while((ch = is.read()) != -1 && !mCancelObj.isCancel())
				bo.write(ch);
			strResp = StringUtils.byteArrayToString(bo.toByteArray());
		}
		finally
		{
			is.close();
			bo.close();
			if(mHttpclient != null)
				mHttpclient.getConnectionManager().shutdown();
		}
		return strResp;
	}
	
	/**
	*Method:   sendHttpPostBase
	*Purpose:  send http post and get inputStream in return
	*Input:    strCompleteUrl - complete http post URL
	*Output:   input stream object returned
	*/
	public InputStream sendHttpPostBase(String strCompleteUrl) throws Exception
	{
		InputStream is = null;
		if(!mCancelObj.isCancel())
		{
			String completeUrl = strCompleteUrl;
			DebugUtils.DebugLog(TAG, "Complete url = " + completeUrl);
			// A new client per call. The fields are replaced so that cancel() and the callers'
			// shutdown() act on this request.
			mHttpclient = null;
			mHttpclient = new DefaultHttpClient();
			mHttpReq = new HttpGet(completeUrl);
			mHttpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(mnTimeOut*1000)); //set it to mnTimeout secs 
			HttpResponse response = mHttpclient.execute(mHttpReq);
			// A response that arrives after a cancel is dropped and null is returned.
			if(!mCancelObj.isCancel())
			{
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
				}
			}
		}
		return is;
	}
	
	//cancel the ongoing request
	public void cancel()
	{
		// abort() or disconnect() unblocks a pending execute or read, which then throws in the
		// thread running it.
		try
		{
			if(mHttpReq != null)
				mHttpReq.abort();
			if(mHttpConn != null)
				mHttpConn.disconnect();
		}
		catch(Exception ignore)
		{
			DebugUtils.ErrorLog(TAG, "", ignore);
		}
	}

	public NetworkManager(Context context, CancelObj cancelObj) {
		mContext = context;
		mConfigManager = ConfigManager.getInstance(mContext);
		mCancelObj = cancelObj;
		// A missing CancelObj is replaced so the many isCancel() calls never see null. Such an
		// instance is stopped only through cancel().
		if(mCancelObj == null)
		{
			mCancelObj = new CancelObj();
		}
		mnTimeOut = mConfigManager.getIntegerConfig(ConfigManager.Configuration.NET_REQUEST_TIMEOUT_SECS);
	}

	//now some of the static utility functions
	private static int MAX_WIFI_WAIT_TIME = 20000;//wait for 20secs for wifi for connection establishment
	
	/**
	 * Returns whether Wi-Fi was already on before this call, or true if there is no WifiManager.
	 * Blocks for 5s in checkScanning, plus up to about 20s more, so it must not run on the UI
	 * thread.
	 */
	public static boolean enableWifi(Context context)
	{
		boolean bWifiEnabled = true;
		WifiManager wfMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wfMan != null)
		{
			bWifiEnabled = wfMan.isWifiEnabled();
				
			if(checkScanning(context, wfMan))
			{
				long curTime = System.currentTimeMillis();
				// The connection is checked only after each 5s sleep, so the loop sleeps 5s at
				// least once and at most about four times.
				do
				{
					//sleep for 5 secs
					try
					{
						Thread.sleep(5000);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}while(!isConnected(context) && ((System.currentTimeMillis() - curTime) < MAX_WIFI_WAIT_TIME));
					
			}
		}
		return bWifiEnabled;
	}
	
	/**
	 * Always switches Wi-Fi on and waits 5s. Returns true only if a scanned SSID matches a saved
	 * network.
	 */
	private static boolean checkScanning(Context context, WifiManager wfMan) 
	{
		boolean isScanning = false;
		
		//wait for wifi to turn on in any case
		wfMan.setWifiEnabled(true);
		try
		{
			Thread.sleep(5000);//sleep for 5 secs
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		List<WifiConfiguration> wifiConfigList = wfMan.getConfiguredNetworks();
		List<ScanResult> scanResultsList = wfMan.getScanResults();
		// Either list may be null right after enabling. The result is then false.
		if((wifiConfigList!=null) && (scanResultsList!=null))
		{
			Iterator<ScanResult> scanResults = scanResultsList.iterator();
			
			while(scanResults.hasNext())
			{
				ScanResult curScanResult = scanResults.next();
				Log.d(TAG, "scanResult = " + curScanResult.SSID);
				// Saved configurations store SSIDs in double quotes, so MyNet is compared as
				// "MyNet" with its quotes.
				String scannedSSID = "\"" + curScanResult.SSID + "\"";
				Iterator<WifiConfiguration> configList = wifiConfigList.iterator();
				
				while(configList.hasNext())
				{
					WifiConfiguration curConfig = configList.next();
					if(scannedSSID.equals(curConfig.SSID))
					{
						DebugUtils.DebugLog(TAG, "SSID with preConfig found !!! Scanned = " + scannedSSID);
						//found an ssid which is scanned and asked to be connected
						isScanning = true;
						break;
					}
				}
				if(isScanning)
					break;//brek out of the outer loop also
			}
		}
		return isScanning;
	}

	/**
	 * A fixed 3s wait. The new Wi-Fi state is not checked.
	 */
	public static void disableWifi(Context context)
	{
		WifiManager wfMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wfMan != null)
		{
			DebugUtils.DebugLog(TAG, "Disabling wifi");
			wfMan.setWifiEnabled(false);
			//try just sleeping for 3 secs in the hope that wifi would have been disabled by then 
			try
			{
				Thread.sleep(3000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static boolean isConnected(Context context)
	{
		if(context == null)
		{
			DebugUtils.DebugLog(TAG, "Context is null");
		}
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);//get networking system conn mngr  
		// No active network counts as DISCONNECTED. Only CONNECTED returns true, not CONNECTING.
		NetworkInfo curNetInfo = conMan.getActiveNetworkInfo();
		
		State curState = null;
		
		if(curNetInfo == null)
		{
			curState = State.DISCONNECTED ;           //no network info, assume disconnected
		}
		else
			curState = curNetInfo.getState();//get network  
		
		if(curNetInfo != null)
		{
			DebugUtils.DebugLog(TAG, "Network state = " + curNetInfo.getState());
		}
		DebugUtils.DebugLog(TAG, "isConnected, return value = " + ((curState == null)? false : (curState == State.CONNECTED)));
		return curState != null && curState == State.CONNECTED;
	}

	/**
	 * Never returns null. No active network yields DISCONNECTED.
	 */
	public static State getNetworkState(Context context)
	{
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);//get networking system conn mngr  
		NetworkInfo curNetInfo = conMan.getActiveNetworkInfo();
		
		State curState = null;
		
		if(curNetInfo == null)
		{
			curState = State.DISCONNECTED ;           //no network info, assume disconnected
		}
		else
			curState = curNetInfo.getState();//get network  
		
		if(curNetInfo != null)
		{
			DebugUtils.DebugLog(TAG, "Network State - " + curState);
		}
		return curState;
	}

}
