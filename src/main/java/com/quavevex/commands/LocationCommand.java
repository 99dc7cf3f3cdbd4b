package com.quavevex.commands;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.quavevex.R;
import com.quavevex.core.WSServerInterface;
import com.quavevex.core.services.CommandService;
import com.quavevex.network.SMSManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.QuaveVexIntents;
import com.quavevex.utils.StringUtils;

/**
 * Locate command. It answers with the phone's newest known position: a server command gets an
 * ack carrying lat, lon and acc, a plain-text request an SMS to its sender. When no position is
 * known yet, a server command is stored and a location update is asked for; the update comes to
 * CommandService as GET_LOCATION, which runs the stored command again.
 */
public class LocationCommand extends WSBaseCommand {
	private static final String TAG = "LocationCommand";

	/**
	 * lat and lon in degrees, acc in metres.
	 */
	public enum Keys {
		lat, lon, acc
	}

	protected LocationCommand(String strCmdID, Context context) {
		super(strCmdID, context);
	}

	@Override
	protected void internalCommandExecution() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location location = getLastKnownLocation(lm);
		DebugUtils.DebugLog(TAG, "Location = " + location);

		if (location != null) {
			addKeyValue(Keys.lat.toString(), Double.toString(location.getLatitude()));
			addKeyValue(Keys.lon.toString(), Double.toString(location.getLongitude()));
			addKeyValue(Keys.acc.toString(), Integer.toString((int) location.getAccuracy()));
		}

		switch (mDirection) {
		case INCOMING_FROM_SERVER:
			if (location == null && waitForLocation(lm))
				break;
			// Answered: nothing stays stored or awaited.
			mPolicyManager.resetLocationCommand();
			lm.removeUpdates(getLocationPendingIntent());

			setupAck(location != null);
			mDirection = Direction.OUTGOING_SERVER_ACK;
			WSServerInterface sendAck = new WSServerInterface(mContext, true);
			sendAck.setServerResponseListener(this);
			sendAck.addCommand(this);
			sendAck.sendCommandsToServer();
			break;

		case INCOMING_PLAIN_TEXT:
			SMSManager.sendSMS(smsCommandAck(), mstrSenderAddress, mContext, false);
			break;

		default:
			break;
		}
	}

	/**
	 * The newest last known location of the enabled providers, or null.
	 */
	private Location getLastKnownLocation(LocationManager lm) {
		Location best = null;
		for (String strProvider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(strProvider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}

	/**
	 * Stores this command and asks the best enabled provider for a position. Returns false when
	 * no provider is enabled.
	 */
	private boolean waitForLocation(LocationManager lm) {
		String strProvider = lm.getBestProvider(new Criteria(), true);
		if (strProvider == null)
			return false;
		mPolicyManager.setStoredLocationCommand(toString());
		lm.requestLocationUpdates(strProvider, 0, 0, getLocationPendingIntent());
		return true;
	}

	private PendingIntent getLocationPendingIntent() {
		return PendingIntent.getService(mContext, 0,
				QuaveVexIntents.GET_LOCATION.getIntentObj().setClass(mContext, CommandService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The ack to the server also carries the position keys, written as stored.
	 */
	@Override
	protected String getACKString(boolean bIsOverSMS) {
		StringBuilder strAck = new StringBuilder(super.getACKString(bIsOverSMS));
		if (!isPlainTextRequest()) {
			for (Keys key : Keys.values()) {
				String strVal = mKeyValues.get(key.toString());
				if (strVal != null)
					strAck.append(" ").append(keyValPrefix).append(key.toString()).append(" ").append(strVal);
			}
		}
		return strAck.toString();
	}

	/**
	 * The SMS text: the position ({0} latitude, {1} longitude, {2} accuracy in metres), or the
	 * error text when none is known.
	 */
	@Override
	protected String smsCommandAck() {
		String strLat = getValue(Keys.lat.toString());
		if (strLat == null)
			return mContext.getString(R.string.ws_location_error_ack);
		return StringUtils.populateResourceString(mContext.getString(R.string.ws_location_sms_body),
				new String[] { strLat, getValue(Keys.lon.toString()), getValue(Keys.acc.toString()) });
	}

	@Override
	public void populateKeysWithDefaultValues() {
		// No keys to set
	}
}
