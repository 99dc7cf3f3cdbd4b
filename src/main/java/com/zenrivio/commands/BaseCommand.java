/*
 * Builds a text command from a command id and a table of key/value options, and renders it either
 * as a full command line or as a short acknowledgement. addKeyValue stores each value with "-"
 * replaced by "~" and getValue reverses this, so a stored value cannot carry the "-" that precedes
 * each key in the rendered text. toString() picks the acknowledgement form only when the direction
 * is OUTGOING_SERVER_ACK, and toStringOverSMS wraps the same text in a one-element array.
 */
package com.zenrivio.commands;

import android.content.Context;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class BaseCommand {
	public static final String keyValPrefix = "-";
	public String mstrCommand;
	protected Direction mDirection = Direction.LOCAL;
	/**
	 * Hashtable throws on null keys or values, which is why addKeyValue drops any pair with a
	 * null.
	 */
	protected Hashtable< String, String > mKeyValues = new Hashtable< String, String > ( 10 );
	int componentID;

    protected Context mContext;

	// the constructor
	public BaseCommand ( String commandId, int componentId, Context context ) {
		mstrCommand = commandId;
		componentID = componentId;
        mContext = context;
	}

    public void setupAck(boolean isSuccess) {
        // y carries success as "1" or "0", and z is always "2"; getACKString prints only these
        // keys and the footer key i.
        addKeyValue(AckKeys.y.toString(), isSuccess ? "1" : "0");
        addKeyValue(AckKeys.z.toString(), "2");
    }

	public static enum AckKeys { y, z };
	public static enum FooterKeys { i};
	public static enum Direction { INCOMING_FROM_SERVER, INCOMING_PLAIN_TEXT, OUTGOING_SERVER_CMD, OUTGOING_SERVER_ACK, LOCAL, UNKNOWN };

	public void setDirection ( Direction dir ) {
		mDirection = dir;
	}

	// load the key value pair
	public void addKeyValue( String key, String value ) {
		if ( key != null && value != null ) {
			// For example, "a-b" is stored as "a~b". A value that already holds "~" comes back
			// from getValue with "-" in that place.
			String s = value.replace("-", "~");
			mKeyValues.put( key, s );
		}
	}

	public void addKeyValue( Object key, String value ) {
		if ( key != null )
			addKeyValue( key.toString(), value );
	}

	public void removeKey( String key ) {
		mKeyValues.remove( key );
	}

	public Enumeration< String > getAllKeys() {
		return mKeyValues.keys();
	}

	public String getValue( String key ) {
		// The key is lower-cased only here and not when stored, so a value added under "Pin" is
		// never found by getValue("Pin").
		String strVal = (String)mKeyValues.get(key.toLowerCase());
		if (strVal != null) {
			strVal = strVal.trim().replace("~", "-");
		}
		return strVal;
	}


    protected String getACKString(boolean isOverSMS) {
        StringBuilder commandString = new StringBuilder(20);
        commandString.append(mstrCommand);

        // Keys are printed in enum order y, z, then i, with values restored by getValue; a
        // successful ack for "ACK" renders as "ACK -y 1 -z 2".
        for (AckKeys key : AckKeys.values()) {
            String strVal = getValue(key.toString());
            if ( strVal != null )
                commandString.append(" -").append(key.toString()).append(" ").append(strVal);
        }

        for (FooterKeys key : FooterKeys.values()) {
            String strVal = getValue(key.toString());
            if (strVal != null)
                commandString.append(" -").append(key.toString()).append(" ").append(strVal);

        }

        return commandString.toString();
    }

	public String toString( boolean isOverSMS ) {
        StringBuilder commandString = new StringBuilder(20);
        commandString.append(mstrCommand);

		// Order follows Hashtable enumeration, which is unspecified. Values are printed raw, still
		// with "~", and only a key spelled exactly "pin" is skipped.
		Enumeration<String> keys = mKeyValues.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if ( !key.equals( "pin" ) )
				commandString.append(" -").append(key.toLowerCase()).append(" ").append(mKeyValues.get(key));
		}

		return commandString.toString();
	}

	@Override
	public String toString() {
		return ( mDirection == Direction.OUTGOING_SERVER_ACK ) ?
				getACKString( false /*is_over_sms*/ ):
				toString( false /*is_over_sms*/ );
	}

	public String[] toStringOverSMS() {
		return (mDirection == Direction.OUTGOING_SERVER_ACK) ?
		toStringAckOverSMS() : new String[] {toString(true)};
	}

	protected String[] toStringAckOverSMS() {
		return new String[] {getACKString(true /*is_over_sms*/)};
	}


	public int getComponentID()
	{
		return componentID;
	}
}
