/*
 * Accumulates bytes in an internal buffer and posts them with offset and size metadata through a
 * new WSServerInterface. Callers append data with addData and then call sendDataToServer. That
 * call fills the t, f, o, l and ver keys, attaches the cancel object and response listener, and
 * returns the interface. reset empties the buffer and sets every key back to "0", so the same
 * instance can carry the next chunk.
 */
package com.quavevex.commands;

import android.content.Context;

import com.zenrivio.network.ServerResponseListener;
import com.quavevex.core.CancelObj;
import com.quavevex.core.WSServerInterface;
import com.quavevex.utils.PhoneUtils;

import org.apache.http.util.ByteArrayBuffer;

/**
 * A command that posts buffered data to the server through WSServerInterface.
 *
 */
public class DatapostCommand extends WSBaseCommand
{
 	static private final String TAG = "DatapostCommand";

	public enum Keys {t,f,o,l,ver};
	
	/**
	 * Starts with a capacity of 2000 bytes; ByteArrayBuffer grows as more data is appended.
	 */
	ByteArrayBuffer mByteArrayBuffer = new ByteArrayBuffer(2000);
	
	protected DatapostCommand(String strID,
							Context context)
	{
		super(strID, context);
	}

	public WSServerInterface sendDataToServer(boolean bIsSendingBinaryFile, long nFileOffsetToSend
												, long lTotalFileSize,CancelObj cancelObj
												, ServerResponseListener serverResponseListener, long nFileLength)
	{
		addKeyValue(Keys.t.toString(), bIsSendingBinaryFile? "1" : "0");
		addKeyValue(Keys.f.toString(), lTotalFileSize + "");
		addKeyValue(Keys.o.toString(), nFileOffsetToSend + "");
		// A length of -1 means "use the buffered byte count". For example, 500 buffered bytes with
		// -1 gives l="500"; any other value is sent as given.
		addKeyValue(Keys.l.toString(), (nFileLength == -1 ? mByteArrayBuffer.length() : nFileLength) + "");
		addKeyValue(Keys.ver.toString(), PhoneUtils.getApplicationVersion(mContext));
		
		
		WSServerInterface sendToServer = new WSServerInterface(mContext,
													false,
													cancelObj);
		sendToServer.addCommand(this);
		sendToServer.setServerResponseListener(serverResponseListener);
		sendToServer.sendCommandsToServer(true,
					 false,
					 false,
					 false);
		
		// Returns the interface so the caller keeps a handle on the send it started.
		return  sendToServer;		
	}
	
	@Override
	public void populateKeysWithDefaultValues()
	{
		addKeyValue(Keys.t.toString(), "0");
		addKeyValue(Keys.f.toString(), "0");
		addKeyValue(Keys.o.toString(), "0");
		addKeyValue(Keys.l.toString(), "0");	
		addKeyValue(Keys.ver.toString(), "0");
	}

	@Override
	protected void internalCommandExecution()
	{
	}

	@Override
	protected String smsCommandAck()
	{
		return null;
	}

	public void addData(byte[] byteArr) 
	{
		// Appends the whole array each time.
		mByteArrayBuffer.append(byteArr,0, byteArr.length);
	}
	
	public void reset()
	{
		mByteArrayBuffer.clear();
		
		populateKeysWithDefaultValues();
	}

	public ByteArrayBuffer getBytesArrayBuffer()
	{
		// Returns the live buffer, not a copy, so the caller's changes affect what gets sent.
		return mByteArrayBuffer;
	}
}
