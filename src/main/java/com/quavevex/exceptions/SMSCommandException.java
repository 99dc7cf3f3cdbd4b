package com.quavevex.exceptions;

/**
 *  This class is to indicates the SMS syntax error. 
 */
public class SMSCommandException extends Exception {

	private static final long serialVersionUID = -3670791675497835541L;
	
	/**
	 * SMS Command is received while not activated
	 */
	public static final int TYPE_NOT_ACTIVATED = 0;
	
	/**
	 * SMS Command has format issue
	 */
	public static final int TYPE_FORMAT_ERROR = 1;
	
	/**
	 * Wrong pin is entered 
	 */
	public static final int TYPE_WRONG_PIN = 2;
	
	/**
	 * SMS PIN is not accepted for the unlock command
	 */
	public static final int TYPE_UNLOCK_SMS_PIN_NOT_ACCPETED = 3;
	
	/**
	 * Command is not a WS command
	 */
	public static final int NOT_WS_CMD = 4;
	
	/**
	 * Requested command is not available in this configuration
	 */
	public static final int FEATURE_UNAVAILBLE = 5;
	
	/**
	 * Requested command will not display any information 
	 */
	public static final int FEATURE_NOT_DISPLAYED = 6;
	
	/**
	 * Error exception type
	 */
	private int m_ExceptionType = TYPE_NOT_ACTIVATED;

	/**
	 * Constructor 
	 * @param type exception or error type
	 */
	public SMSCommandException (int type){
		m_ExceptionType = type;
	}
	
	/**
	 * get exception type
	 * @return the value of exception type
	 */
	public int getExceptionType(){
		return m_ExceptionType;
	}
}
