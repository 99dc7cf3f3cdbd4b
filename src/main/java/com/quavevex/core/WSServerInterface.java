package com.quavevex.core;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.commands.CommandParser;
import com.quavevex.core.services.CommandService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.encryption.AESEncryption;
import com.quavevex.exceptions.SMSCommandException;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.msslib.WSComponentManager;
import com.quavevex.network.NetworkManager;
import com.quavevex.network.SMSManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.NumberUtils;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.ArrayList;

/**
 * This class handles communication with the WS server, over the
 * network as well as over SMS.
 */
public class WSServerInterface {

    SendCommandToServerThread mConnectionThread;
    
	/**
	 * This is the intent which needs to be invoked to pass the server response.
	 * If this is set to null, nothing will be done.
	 */
	Intent mActivityIntent;

	/**
	 * This is the listener which will be notified whenever there is any
	 * response from the server.
	 */
	ServerResponseListener mServerResponseListener;

	/**
	 * List of all the commands to be sent to the server.
	 */
	ArrayList<BaseCommand> mCommandArray;
	
	String mstrSMSAddressToSend;
	/**
	 * Indicates whether this server interface can be used for SMS
	 * or not.
	 */
	boolean mCanSendOverSMS = false;
	
	/**
	 * Denotes whether command requests present in the server response
	 * are executed. See function handleServerResponse().
	 */
	private boolean mbExecuteCommandsInResponse = true;
	private boolean mbParseServerResponse = true;
	public boolean mbEncryptCommands = true;

	public boolean mbSaveResponseInFile;
	
	private boolean mbSendingFile;
	
	/**
	 * CancelObj is a object which allows to cancel the processing 
	 * of server response.
	 */
	private CancelObj mCancelObj;
	
	/**
	 * Returns cancel object using which
	 * you can cancel the process of server response.
	 * @return the cancel object
	 */
	public CancelObj getCancelObj() {
	    return mCancelObj;
	}
	
	Context mContext;
	
	ConfigManager mConfigManager;
	
	/**
	 * Start and End tags of the WS server reply.
	 */
	public static final String SERVER_REPLY_START_TAG = "<body>";
	public static final String SERVER_REPLY_END_TAG = "</body>";
	
	private static final String TAG = "WSServerInterface";
	
	public WSServerInterface(Context cxt, boolean canSendOverSMS, CancelObj cancelObj) {
		this(cxt, canSendOverSMS, cancelObj, "");
		mCancelObj = cancelObj;
		mstrSMSAddressToSend = mConfigManager.getMOMSISDN();
	}
	public WSServerInterface(Context cxt, boolean canSendOverSMS, String strSMSAddressToSend) {
		this(cxt, canSendOverSMS, new CancelObj(), strSMSAddressToSend);
	}

	public WSServerInterface(Context cxt, boolean canSendOverSMS, CancelObj cancelObj, String strSMSAddressToSend) {
        mServerResponseListener = null;
        mActivityIntent = null;
        mCommandArray = new ArrayList<BaseCommand>(5);
		mContext = cxt;
		mCanSendOverSMS = canSendOverSMS;
		mstrSMSAddressToSend = strSMSAddressToSend;
		mConfigManager = ConfigManager.getInstance(mContext);
		
		mCancelObj = cancelObj;
	}

	public WSServerInterface(Context cxt, boolean canSendOverSMS) {
		this(cxt, canSendOverSMS, new CancelObj());
	}
	
	public void setServerResponseListener(ServerResponseListener listener) {
		mServerResponseListener = listener;
	}
	
	public void setActivityIntent(Intent activityIntent) {
		mActivityIntent = activityIntent;
	}
	
	/**
	 * This function should be called by Network Functionality classes in
	 * case of Android. This is used to properly format the response 
	 * coming from the server and also to invoke the activity 
	 * effectively. param strReply - stands for the server reply
	 *, error - network error. 
	 */
	public void handleServerResponse(String strReply, NetworkError error) {
	    DebugUtils.DebugLog(TAG, "Reply from the server - " + strReply + " : Error - " + error);
	    
	    if ( mCancelObj.isCancel() ) {
	    	    // No more response processing required.
	    	    informListener(null, strReply, error);
	    	    return;
	    }
	    
            if (mbSaveResponseInFile) {
                // Do nothing i.e do not parse the file.
                // Leave the handling to the function called
                // ServerResponded.
                informListener(null, strReply, error);
                return;
            }
		// <body> is put before the actual server response.
		int nIndex1 = strReply.indexOf(SERVER_REPLY_START_TAG);
		
		// </body> comes at the end of the server response.
		int nIndex2 = strReply.indexOf(SERVER_REPLY_END_TAG);
		DebugUtils.DebugLog(TAG, "nIndex1 = " + nIndex1 + " nIndex2 = " + nIndex2);
		if ( nIndex1 == -1 || nIndex2 == -1 ) {
			// Either of the tags are wrong, so we don't know how to handle the reply.
			// Let the client handle the reply.
			informListener(null, strReply, error);
			return;
		}

		// 6 is for the length of "<body>"
		String strBody = strReply.substring(nIndex1 + SERVER_REPLY_START_TAG.length(), nIndex2);
		    
		if ( strBody.length() < 2 ) {
			// Nothing to process in the body.
			informListener(null, "", error);
			return;
		}

		// Try parsing the commands in the response.
		BaseCommand cmd[] = null;
                
                if (mbParseServerResponse) {

                    try {
                            cmd = CommandParser.parseCommands(mContext, strBody, "", false);
                    }
                    catch(SMSCommandException e){
                            DebugUtils.ErrorLog(TAG, "handleServerResponse()", e);
                    }
                    DebugUtils.DebugLog(TAG, "Cmd = " + cmd);

                    if ( CommandParser.containsBuildTag(mContext, strBody) ) {
                        try {
                            int pos = Integer.parseInt(mConfigManager.getConfig(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN).getValue());
                            strBody = strBody.substring(pos + mConfigManager.getConfig(ConfigManager.Configuration.BUILD_TAG).getValue().length());
                        } catch ( UseConfigSpecificMethod e ) {
                            DebugUtils.ErrorLog(TAG, "", e);
                        }
                        catch ( Exception e ) {
                            DebugUtils.ErrorLog(TAG, " ", e);
                        }
                    }

                    if ( cmd != null && mbExecuteCommandsInResponse ) {
                        executeCommand(cmd);
                    }
                }

                if ( mActivityIntent != null ) {
                    // The intent which initiated the server request is specified.
                    mActivityIntent.putExtra(QuaveVexIntents.NETWORK_ERROR.toString(), error.toString());                
                    mContext.startActivity(mActivityIntent.putExtra(QuaveVexIntents.SERVER_RESP_EXTRA.toString(), strBody));
                }
		informListener(cmd, strBody, error);
	}
	
	private void executeCommand(BaseCommand[] cmds) {
		for ( BaseCommand cmd : cmds ) {
			if ( cmd != null ) {				
				int nComp = cmd.getComponentID();
				switch ( nComp ) {
				case 0:
					WSComponentManager.onWSServerCommand(mContext, cmd);
					break;
					
				case 1:
					WSComponentManager.onVSMServerCommand(mContext, cmd);
					break;
				}
			}
		}
	}
	
	private void informListener(BaseCommand[] cmds, String strReply, NetworkError error) {
	    if ( mServerResponseListener != null ) {
                DebugUtils.DebugLog(TAG, "Informing listener, cmd = " + cmds);
	        mServerResponseListener.ServerResponded(cmds, strReply, error);
	    }
	}
	
	/**
	 * Add a command to the internal storage. This command will be sent to the server,
	 * when sendCommandsToServer is called.
	 * @param cmd - command to be added.
	 */
	public void addCommand(BaseCommand cmd) {
	    mCommandArray.add(cmd);
	}
	
        public void sendCommandsToServer(boolean bSendingFile, boolean bExecuteCommandsInResponse, boolean bSaveResponseInFile) 
        {
            sendCommandsToServer(bSendingFile, bExecuteCommandsInResponse, bSaveResponseInFile, true);
        }
        
	public void sendCommandsToServer(boolean bSendingFile, boolean bExecuteCommandsInResponse, boolean bSaveResponseInFile, boolean bParseServerResponse) {
		// Whether a file is being sent over the network.
                mbSendingFile = bSendingFile;
                
                mCancelObj.resume();
                
		mbExecuteCommandsInResponse = bExecuteCommandsInResponse;
		mbSaveResponseInFile = bSaveResponseInFile;
		mbParseServerResponse = bParseServerResponse;
        
        CommandService.registerServerInterfaceObject(this);
                
                Intent intent = new Intent(QuaveVexIntents.SEND_CMDS_TO_SERVER.toString());
                intent.setClass(mContext, CommandService.class);
                mContext.startService(intent);
        
	}
	
        public void sendCommandsToServer() {
            sendCommandsToServer(false, true, false);
        }
	
	public boolean isFileBeingSent() {
		return mbSendingFile;
	}
	
	/**
	 * Send the specified command to WS Server over SMS, if an SMS address is set.
	 * @param strSMSCmd - this is the command which needs to be sent to WS Server
	 * over SMS.
	 */
	public void sendCommandToServerOverSMS(String strSMSCmd) {
		if (mstrSMSAddressToSend != null) {
			SMSManager.sendSMS(strSMSCmd, mstrSMSAddressToSend, mContext, false);
		}
	}
	public static String formatCmdsForServer( Context cxt, String strURLCommands, boolean bEncrypt) throws Exception
	{
		DebugUtils.DebugLog(TAG, "Encrypting - " + PINUtils.maskInformation(strURLCommands));
		
		ConfigManager configManager = ConfigManager.getInstance(cxt);
		if (bEncrypt) {	
			strURLCommands = NumberUtils.GetBaseNumberStringfromLong(configManager.getNextClientSeqNumber(),
					3) + strURLCommands;
		}

		DebugUtils.DebugLog(TAG, "Before encryption - " + PINUtils.maskInformation(strURLCommands));
	
		// Now encrypt the data.
		if (bEncrypt) {
			strURLCommands = AESEncryption.CBCEncryptAndBase64Encode(strURLCommands, configManager.getConfig(
				ConfigManager.Configuration.ENC_KEY).getValue());
		}
		
		StringBuilder strbldComCdmURLRet = new StringBuilder(50);
		strbldComCdmURLRet.append(configManager.getConfig(ConfigManager.Configuration.BUILD_TAG).getValue());
		strbldComCdmURLRet.append(configManager.getConfig(ConfigManager.Configuration.ENC_KEY_ID).getValue());
		strbldComCdmURLRet.append(strURLCommands);
	
		DebugUtils.DebugLog(TAG, "Full URL = " + strURLCommands);
		
		return strbldComCdmURLRet.toString();	
	}
	
	
	public static String getCommandURL(Context cxt, String strURLCommands, boolean bEncrypt) throws Exception {
		StringBuffer strBufComCdmURLRet = new StringBuffer(100);
		
		ConfigManager configManager = ConfigManager.getInstance(cxt);
		if (bEncrypt) {	
		strBufComCdmURLRet.append(configManager.getConfig(ConfigManager.Configuration.SERVER_URL).getValue());
		}
		else {
		    strBufComCdmURLRet.append(configManager.getConfig(ConfigManager.Configuration.SERVER_PT_URL).getValue());
		}
		strBufComCdmURLRet.append(NetworkManager.URLEncode(formatCmdsForServer( cxt, strURLCommands, bEncrypt)));
		
		return strBufComCdmURLRet.toString();
	}

        public void setConnectionThread(SendCommandToServerThread connThread) {
            mConnectionThread = connThread;
        }

	public void cancel() {
		if ( mCancelObj != null ) {
			mCancelObj.cancel();
		}
		
		if ( mConnectionThread != null ) {
		    mConnectionThread.cancel();
		}
	}
	
	public void sendCommandToServerOverSMS(Context cxt, BaseCommand ackCmd) throws Exception {
		// A command response may be split into several SMS messages.
		String[] strAckCmdsOverSMS = ackCmd.toStringOverSMS();
		
		for ( int i = 0; i < strAckCmdsOverSMS.length; ++i ) {
			String strTmp = strAckCmdsOverSMS[i];
			// Format the string for the server.
			strTmp = formatCmdsForServer( cxt, strTmp, true );
		    
			sendCommandToServerOverSMS(strTmp);
		}
	}
}
