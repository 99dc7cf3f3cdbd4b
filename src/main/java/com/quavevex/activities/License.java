/*
 * Holds one device's license record and turns two raw fields into display text. getExpiry converts
 * an expiry timestamp into a count of days left, and getLicenseType maps the numeric type to a
 * label. Both converting getters log their result through DebugUtils; the other members are plain
 * getters and setters.
 */
package com.quavevex.activities;

import com.quavevex.utils.DebugUtils;

/*
 * This class holds license data of a device
 */

public class License {

	private String HardwareId;
	private String DeviceId;
	private String Expiry;
	private int LicenseType;
	private long ProvisioningId;
	private static final String TAG = "License";

	public License(String hardwareId, String deviceId,
			String expiry, int licenseType, long provisionId) {
		super();
		this.HardwareId = hardwareId;
		this.DeviceId = deviceId;
		this.Expiry = expiry;
		this.LicenseType = licenseType;
		this.ProvisioningId = provisionId;
	}

	public String getHardwareId() {
		return HardwareId;
	}

	public void setHardwareId(String hardwareId) {
		this.HardwareId = hardwareId;
	}

	public String getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(String deviceId) {
		this.DeviceId = deviceId;
	}
	
	// Expiry Days
	public String getExpiry() {
		// Stripping a /Date(...)/ wrapper leaves the millisecond count; if nothing is left, the
		// empty string is returned unchanged.
		String sExpiryDays = Expiry.replace("/Date(", "").replace(")/", "");
		
		// Calculate Expiry Days
		if ( !sExpiryDays.equals("") ) {
			// Long.valueOf throws NumberFormatException if anything other than an integer remains
			// after stripping.
			long lExpiryDays = Long.valueOf(sExpiryDays);
			long lNow = System.currentTimeMillis(); 
			lExpiryDays -= lNow;
			// Add round off
			lExpiryDays += 86400000; // (24 * 60 * 60 * 1000)
			lExpiryDays /= 86400000; // (24 * 60 * 60 * 1000)
			sExpiryDays = String.valueOf(lExpiryDays);
		}
		DebugUtils.DebugLog(TAG, "Expiry Days: " + sExpiryDays);
		return sExpiryDays;
	}

	public void setExpiry(String expiry) {
		this.Expiry = expiry;
	}

	public String getLicenseType() {
		String licenseType = "";
		// Types 3 and 4 both read as Paid; any value outside 0 to 4 leaves the label empty.
		switch(LicenseType){
			case 0:
				licenseType = "Unitialized";
				break;
			case 1:
				licenseType = "Trial";
				break;
			case 2:
				licenseType = "Free";
				break;
			case 3:
			case 4:
				licenseType = "Paid";
				break;
		}
		DebugUtils.DebugLog(TAG, "License Type: " + LicenseType + ", " + licenseType);
		return licenseType;
	}

	public void setLicenseType(int licenseType) {
		this.LicenseType = licenseType;
	}

	public long getProvisioningId() {
		return ProvisioningId;
	}

	public void setProvisioningId(long provisionId) {
		this.ProvisioningId = provisionId;
	}

}
