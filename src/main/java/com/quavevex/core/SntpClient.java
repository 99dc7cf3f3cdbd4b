package com.quavevex.core;

import android.content.Context;
import android.os.SystemClock;

import com.quavevex.utils.DebugUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP (RFC 4330) client: asks a time server for the network time.
 * After a successful requestTime, the current network time is
 * getNtpTime() + SystemClock.elapsedRealtime() - getNtpTimeReference().
 */
public class SntpClient {
	private static final String TAG = "SntpClient";

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_VERSION = 3;

	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;

	// Seconds from 1 January 1900 (NTP epoch) to 1 January 1970
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	// Network time computed from the last response
	private long mNtpTime;
	// elapsedRealtime of the moment mNtpTime refers to
	private long mNtpTimeReference;

	/**
	 * Sends an SNTP request to the host and waits for its answer.
	 * @param context Android context
	 * @param host the name or address of the time server
	 * @param timeout the time to wait for the answer, in milliseconds
	 * @return true if the time was obtained
	 */
	public boolean requestTime(Context context, String host, int timeout) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

			// Leap indicator 0, version, mode client
			buffer[0] = (byte) (NTP_MODE_CLIENT | (NTP_VERSION << 3));

			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			if (response.getLength() < NTP_PACKET_SIZE) {
				DebugUtils.DebugLog(TAG, "Short SNTP response from " + host);
				return false;
			}
			int mode = buffer[0] & 0x7;
			int stratum = buffer[1] & 0xff;
			if (mode != NTP_MODE_SERVER || stratum == 0) {
				DebugUtils.DebugLog(TAG, "Unusable SNTP response: mode " + mode + " stratum " + stratum);
				return false;
			}

			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

			long roundTripTime = responseTicks - requestTicks - (transmitTime - receiveTime);
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

			mNtpTime = responseTime + clockOffset;
			mNtpTimeReference = responseTicks;
			DebugUtils.DebugLog(TAG, "Round trip: " + roundTripTime + " ms, clock offset: " + clockOffset + " ms");
		} catch (Exception e) {
			DebugUtils.ErrorLog(TAG, "SNTP request to " + host + " failed", e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return true;
	}

	/**
	 * @return the network time in milliseconds since 1970 computed by the last requestTime
	 */
	public long getNtpTime() {
		return mNtpTime;
	}

	/**
	 * @return the SystemClock.elapsedRealtime() value that getNtpTime() corresponds to
	 */
	public long getNtpTimeReference() {
		return mNtpTimeReference;
	}

	private long read32(byte[] buffer, int offset) {
		return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
				| ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	/**
	 * Reads an NTP time stamp (seconds and fraction since 1900) as milliseconds since 1970.
	 */
	private long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
	}

	/**
	 * Writes milliseconds since 1970 as an NTP time stamp.
	 */
	private void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;

		buffer[offset++] = (byte) (seconds >> 24);
		buffer[offset++] = (byte) (seconds >> 16);
		buffer[offset++] = (byte) (seconds >> 8);
		buffer[offset++] = (byte) (seconds);

		long fraction = (milliseconds << 32) / 1000L;
		buffer[offset++] = (byte) (fraction >> 24);
		buffer[offset++] = (byte) (fraction >> 16);
		buffer[offset++] = (byte) (fraction >> 8);
		buffer[offset++] = (byte) (fraction);
	}
}
