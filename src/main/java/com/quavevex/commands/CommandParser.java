package com.quavevex.commands;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.encryption.AESEncryption;
import com.quavevex.exceptions.SMSCommandException;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DeviceIdUtils;
import com.quavevex.utils.NumberUtils;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.StringUtils;

import java.util.StringTokenizer;

public class CommandParser {
	private static final String TAG = "CommandParser";
	
	private final static String mstrCommandDelim = "|";
	
	
	  private enum SMSCommands 
	  {
	    	LOCK( Commands.LK, "pin|m"),
		    LOCATE(Commands.L, "pin"),        
	    	WIPE(Commands.WIPE, "pin"),
	    	UNLOCK(Commands.ULK,"pin");
	    	
		    
	    	public final String m_strTokens;
	    	public final Commands m_cmd;
	    	
	    	SMSCommands(Commands cmd, String strTokens)
	    	{
	    		m_strTokens = strTokens;
	    		m_cmd = cmd;
	    	}
	  }
	  
	private final static String mstrCommandDelimFromServer = "\n";
	
	//Keyword that starts a plain text SMS command.
	private static final String SMSActionVerify = "secure";
	
	public static BaseCommand[] parseCommands(Context context, String strCommands, String strSenderAddr, boolean bIsSMSCommand) throws SMSCommandException  {
		int n_serv_seq_num=0;
		try {
			BaseCommand[] cmds =null;
			if(containsBuildTag(context, strCommands)){
				ConfigManager configManager=ConfigManager.getInstance(context);
				PolicyManager policyManager = PolicyManager.getInstance(context);
				String strWithoutBuildTag =strCommands.substring(configManager.getConfig(ConfigManager.Configuration.BUILD_TAG).getValue().length());
				String strUnencryptedCmd = null;
				if(bIsSMSCommand){
					strUnencryptedCmd = strWithoutBuildTag;
					strWithoutBuildTag= AESEncryption.CBCBase64DecodeAndDecrypt((strWithoutBuildTag), configManager.getConfig(ConfigManager.Configuration.ENC_KEY).getValue());
					DebugUtils.DebugLog(TAG, "Decrypted string is " + strWithoutBuildTag);
				}
				int n_last_serv_seq_num = 0;
				try{
					n_last_serv_seq_num = (int)configManager.getLastServerSeqNumber();
					n_serv_seq_num= NumberUtils.GetIntFromBaseNumberString(strWithoutBuildTag.substring(0, 3));
					
					strWithoutBuildTag=strWithoutBuildTag.substring(Integer.parseInt(configManager.getConfig(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN).getValue()));
					cmds=parseCommandString(context, strWithoutBuildTag, strSenderAddr);
					if(bIsSMSCommand){
						policyManager.asyncKeyExchangeDone();
					}
				}catch (StringIndexOutOfBoundsException e) {
					DebugUtils.ErrorLog(TAG, "Exception thrown when parsing "+strWithoutBuildTag, e);	
					DebugUtils.DebugLog(TAG, "Checking whether DC command received or its something else");
					if(strWithoutBuildTag.equalsIgnoreCase("dc")){
						DebugUtils.DebugLog(TAG, "its dc");
						cmds=parseCommandString(context, strWithoutBuildTag, strSenderAddr);
						DebugUtils.DebugLog(TAG, "Checking command output "+cmds[0].mstrCommand);
						return cmds;
					}
				}
				catch (Exception e) {
					DebugUtils.ErrorLog(TAG, "Exception thrown when parsing "+strWithoutBuildTag, e);	
					if(!policyManager.isAsyncKeyExchanged() && strUnencryptedCmd != null){
						DebugUtils.DebugLog(TAG, "Using base key");
						strWithoutBuildTag = AESEncryption.CBCBase64DecodeAndDecrypt((strUnencryptedCmd), configManager.getConfig(ConfigManager.Configuration.ENC_BASE_KEY).getValue());
						n_last_serv_seq_num = (int)configManager.getLastServerSeqNumber();
						n_serv_seq_num= NumberUtils.GetIntFromBaseNumberString(strWithoutBuildTag.substring(0, 3));
						
						strWithoutBuildTag=strWithoutBuildTag.substring(Integer.parseInt(configManager.getConfig(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN).getValue()));
						cmds=parseCommandString(context, strWithoutBuildTag, strSenderAddr);
					}else{
						throw e;
					}
				}
				if(n_last_serv_seq_num !=0 && n_serv_seq_num <= n_last_serv_seq_num){
					DebugUtils.DebugLog(TAG, "Current server seq number "+n_serv_seq_num+": Last server seq number "+ n_last_serv_seq_num);
					cmds = new BaseCommand[1];
					cmds[0]=null;
				}
				else{
					configManager.setServerSeqNumber(n_serv_seq_num);
				}
			}else if(bIsSMSCommand){
				cmds = parseSMSPlainTextCommand(context, strSenderAddr, strCommands);
				
			}
			else
				cmds=parseCommandString(context, strCommands, strSenderAddr);
			return cmds;
		} catch (Exception e) {
			if(e instanceof SMSCommandException){
				throw (SMSCommandException)e;
			}
			DebugUtils.ErrorLog(TAG, "parseCommands()", e);
			throw new SMSCommandException(4);
		}

	}
	public static BaseCommand[] parseCommandString(Context context, String strCommand, String strSenderAddr) throws Exception {
			StringTokenizer st = new StringTokenizer(strCommand, mstrCommandDelimFromServer);
			BaseCommand[] allWSCommands = new BaseCommand[st.countTokens()];
			int k = 0;
			while (st.hasMoreElements()) {
				String cmd = st.nextToken();
				if(containsBuildTag(context, cmd)){
					try {
					ConfigManager configManager=ConfigManager.getInstance(context);
					
					cmd=cmd.substring(configManager.getConfig(ConfigManager.Configuration.BUILD_TAG).getValue().length());
					
					cmd=cmd.substring(Integer.parseInt(configManager.getConfig(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN).getValue()));									
					} catch (UseConfigSpecificMethod ex){
						DebugUtils.ErrorLog(TAG, "parseCommandString :: UseConfigSpecificMethod!", ex);
					}
				}				
				allWSCommands[k++] = parseOneCommandString(context, cmd,  strSenderAddr);
			}
			return allWSCommands;
	
	}
	
	public static BaseCommand parseOneCommandString(Context context, String strCommand, String strSenderAddr) throws Exception{
		DebugUtils.DebugLog(TAG, "parseOneCommandString " +strCommand);
		String strCmdID;
		//The command id is the text before the first space
		int index=strCommand.indexOf(" ");
		strCmdID = strCommand;
		if(index != -1){
			
		        strCmdID = strCommand.substring(0,index);
		   
		}
			
		BaseCommand basecmd = CommandFactory.createCommand(context,Commands.valueOf(strCmdID.toUpperCase().trim()));
		if(basecmd == null){//if no command object is created (when undefined command is sent)
		return null;
		}
		populateKeyValuesFromCommandString(context, basecmd, strCommand);
				
		switch(basecmd.getComponentID()){
		case 0:
			WSBaseCommand wsCommand = (WSBaseCommand)basecmd;
			wsCommand.setSenderAddr(strSenderAddr);			
			break;
		case 1: 
		case 2: 
		case 3: 
		case 4: 
			//component commands carry the device id
			basecmd.addKeyValue(BaseCommand.FooterKeys.i.toString(), DeviceIdUtils.getDeviceId(context));
			break;

		}		
		basecmd.setDirection(BaseCommand.Direction.INCOMING_FROM_SERVER);
		return basecmd;
		
	}	
	public static void populateKeyValuesFromCommandString(Context context,BaseCommand cmd, String strCommand)
	{
		StringTokenizer st1 = new StringTokenizer(strCommand, "-");
		st1.nextToken();
		while (st1.hasMoreElements())
		{
			String strKeyVal = st1.nextToken();
			int nIndex1 = strKeyVal.indexOf(" ");
			if (nIndex1 == -1)
				cmd.addKeyValue(strKeyVal.trim(), "");
			else
				cmd.addKeyValue(strKeyVal.substring(0, nIndex1).trim(),strKeyVal.substring(nIndex1).trim());
		}
		
	}
	
	
	public static String appendCommandToCommandString(String strCommandString, String strNewCommand)
	{
		if (strCommandString.length() != 0)
			strCommandString += mstrCommandDelim + strNewCommand;
		else
			strCommandString = strNewCommand;

		return strCommandString;
	}

	public static boolean containsBuildTag(Context context, String strContent) {

		boolean bRetValue = false;
		String strBuildTag;

		try {
			strBuildTag = ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.BUILD_TAG).getValue().toLowerCase();
			bRetValue = strContent.toLowerCase().startsWith(strBuildTag);
		} catch (UseConfigSpecificMethod ex){
			DebugUtils.ErrorLog(TAG, "", ex);
			bRetValue = false;
		}

		return bRetValue;
	}
	
	

	  /*
	   * Parses simple text command out of the SMS. For example, it is extract commands
	   * like Lock, Wipe, etc from the SMS Body. The plain text WS SMS Body format is:
	   * <action> <command> <pin> <data>
	   */
	  private static BaseCommand[] parseSMSPlainTextCommand(Context context,
	      String strSenderAddr,
	      String strSmsBody) throws SMSCommandException
	  {

	    String strWsCommand;
	    
	    // "secure", the command, pin and then associated data in order
	    
	    //get the first token to check if it's WS command
	    strWsCommand = StringUtils.getFirstToken(strSmsBody);
	    //Only one keyword is supported, i.e. "secure"
	    if (!strWsCommand.toLowerCase().equals(SMSActionVerify))
	      throw new SMSCommandException(4); 
	    //get the rest of message after removing the first token ("secure")
	    String s = strSmsBody.substring(strWsCommand.length() + 1);	    


	    //make sure mobile is activated
	    if (!PolicyManager.getInstance(context).isActivated())
	      throw new SMSCommandException(0);  

	    //make sure EWS is displayed
	    if (!MSSComponentConfig.EWS.isDisplayed(context))
	      throw new SMSCommandException(6);     
	    
	    //make sure plain text SMS commands are enabled...
	    if (!WSFeatureConfig.ESystem_PlainTextCommands.isEnabled(context))
	      throw new SMSCommandException(5);   

	    //now extract the command and then parse the rest of the command string based on the command token
	   String strCommand = StringUtils.getFirstToken(s);
	   s = s.substring( strCommand.length() + 1 );
	   
	   SMSCommands smsCmd;
	   
	   try {
	     smsCmd = SMSCommands.valueOf(strCommand.toUpperCase().trim());
	   }
	   catch (Exception e)
	   {
	     throw new SMSCommandException(1);
	   }
	   
	   //now populate keys in the command based on the sms command type
	   WSBaseCommand cmd = CommandFactory.createWSCommand(context, smsCmd.m_cmd);
	   
	   
	   cmd.setSenderAddr(strSenderAddr);
	   
	   //set the command direction...
       cmd.setDirection(BaseCommand.Direction.INCOMING_PLAIN_TEXT);

       //populate the keys
       cmd.populateKeyValuesFromPlainTextSMSCommand(s, smsCmd.m_strTokens);
       
	   //finding the correct pin
       String strPIN = cmd.getValue("pin");
       if (strPIN == null) 
         throw new SMSCommandException(2);
       
       //verify the pin ...
       PINUtils.PIN_CHECK check = PINUtils.verifyPIN(strPIN);
       
       //just making sure if it is correct pin
       if ((check == PINUtils.PIN_CHECK.CORRECT_SMS_PIN)) 
         {
         //if it is correct SMS PIN, make sure the command is not UNLOCK... since
         //SMS PIN can lock stuff only
         if (smsCmd == SMSCommands.UNLOCK)
           throw new SMSCommandException(3);
         }
       else if (!((check == PINUtils.PIN_CHECK.CORRECT_PIN) || (check == PINUtils.PIN_CHECK.TEMP_PIN_CORRECT )))
         {
         throw new SMSCommandException(2);
         }
   
	       BaseCommand[] cmds = new BaseCommand[1];
	       cmds[0]=cmd;
	       
	       return cmds;
	  }
	  
	  /*
	   * Determines whether the SMS is a WS command or not
	   */
	  
	  public static boolean isWSCommand(Context context, String strSmsBody)
	  {

	    String strWsCommand;
	    String strCommand;
	    boolean bCancelBroadcast = false;
	    
	    // "secure", the command, pin and then associated data in order
	    
	    //get the first token to check if it's WS command
	     
	     if(containsBuildTag(context, strSmsBody)){
	       bCancelBroadcast = true;
	       DebugUtils.DebugLog(TAG, "WS Command. Cancel Broadcast");
	    }

	    else{
	       strWsCommand = StringUtils.getFirstToken(strSmsBody);
    	    //Only one keyword is supported, i.e. "secure"
    	    if (strWsCommand.toLowerCase().equals(SMSActionVerify))
    	    {
    	          //get the rest of message after removing the first token ("secure")
    	          if(strSmsBody.length() <= strWsCommand.length())   return false;
    	          strCommand = StringUtils.getFirstToken(strSmsBody.substring(strWsCommand.length() + 1));    	        	   
    	          bCancelBroadcast = true;
                  
    	          try
    	          {
    	            SMSCommands.valueOf(strCommand.toUpperCase().trim());
    	            DebugUtils.DebugLog(TAG, "WS Command. Cancel Broadcast");
    	          }
    	          catch (Exception e)
    	          {
    	          }
    	      }
	    }

	    return bCancelBroadcast;
	  }
	  
	
}
