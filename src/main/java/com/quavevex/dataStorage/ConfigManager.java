package com.quavevex.dataStorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import android.content.Context;

import com.quavevex.R;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.utils.DebugUtils;

/**
 * The build and server configuration. Defaults come from the raw build_config resource; values
 * set at run time are kept in the config table of DBAdapter (where dynamic branding writes too),
 * so they survive a restart; they are read from there each time, so nothing goes stale.
 */
public class ConfigManager {
	private static final String TAG = "ConfigManager";

	private static final String CLIENT_SEQ_NUMBER = "CLIENT_SEQ_NUMBER";
	private static final String SERVER_SEQ_NUMBER = "SERVER_SEQ_NUMBER";
	private static final String FILE_COUNT = "FILE_COUNT";
	// The client sequence number is sent as 3 base 36 digits
	private static final long MAX_CLIENT_SEQ_NUMBER = 36L * 36 * 36;

	private static final int LICENSE_TRIAL = 1;
	private static final int LICENSE_FREE = 2;
	private static final int LICENSE_PAID_UNLIMITED = 4;

	private static ConfigManager mInstance = null;
	private static Properties mDefaults = null;

	private final Context mContext;

	public enum Configuration {
		AFFID_SKU_PAIR, AFFID_SKU_PAIR_TAB, ALLOW_MCC_MNC, ALLOW_TELCO, APP_VISIBLE(ConfigValue.Type.BOOLEAN),
		BRANDING_URL, BUILD_TAG, C2DM_ENABLED(ConfigValue.Type.BOOLEAN), CLIENT_UPDATE_INTERVAL(ConfigValue.Type.LONG),
		CLU_ENABLED(ConfigValue.Type.BOOLEAN), CLU_URL, CONFLICTING_APP_CHECK(ConfigValue.Type.BOOLEAN),
		DEVICE_TYPE_ID, EBIZ_REGWIZSKU_PHONE, EBIZ_REGWIZSKU_TAB, ENC_BASE_KEY, ENC_KEY, ENC_KEY_ID,
		EXPORT_COMPLIANCE_BLOCK, FILE_CHUNK_SIZE_KB(ConfigValue.Type.INTEGER), FORCE_EMAIL(ConfigValue.Type.BOOLEAN),
		FORCE_PHONE(ConfigValue.Type.BOOLEAN), FORCE_SUB_KEY_DURING_ACTIVATION(ConfigValue.Type.BOOLEAN),
		FORCE_TABLET(ConfigValue.Type.BOOLEAN), LAST_PAYMENT_TYPE, LICENSE_TYPE(ConfigValue.Type.INTEGER),
		LOOPBACK_ENABLED(ConfigValue.Type.BOOLEAN), LOOP_BACK_TIMEOUT_SECS(ConfigValue.Type.INTEGER),
		MAX_CONCUR_MEDIA_UPLOAD(ConfigValue.Type.INTEGER), MIGRATION_V4_NEW_TOKEN,
		MSS_DISPLAY_ENUM(ConfigValue.Type.INTEGER), MSS_FREE_ENUM(ConfigValue.Type.INTEGER),
		MSS_PAID_ENUM(ConfigValue.Type.INTEGER), MSS_TRIAL_ENUM(ConfigValue.Type.INTEGER),
		NET_REQUEST_TIMEOUT_SECS(ConfigValue.Type.INTEGER), ODT_ENABLED(ConfigValue.Type.BOOLEAN),
		ODT_MAX_SYNC_RETRY_COUNT(ConfigValue.Type.INTEGER), ODT_PAYMENT_METHOD(ConfigValue.Type.INTEGER), ODT_PAYMENT_URL,
		ODT_RENEWAL_AUTO_CLOSE_TIME(ConfigValue.Type.INTEGER), ODT_RENEWAL_BANNER_CHECK_DAY(ConfigValue.Type.INTEGER),
		ODT_RENEWAL_BANNER_CLOSED(ConfigValue.Type.BOOLEAN), ODT_RENEWAL_BANNER_REAPPER_DAY(ConfigValue.Type.INTEGER),
		PAYMENT_ENABLED(ConfigValue.Type.BOOLEAN), PLAIN_TEXT_LOCATION_SERVER_URL, POLLING_ENABLED(ConfigValue.Type.BOOLEAN),
		POLLING_LONG_INTERVAL(ConfigValue.Type.INTEGER), POLLING_MAX_INTERVAL(ConfigValue.Type.INTEGER),
		POLLING_MIN_INTERVAL(ConfigValue.Type.INTEGER), POLLING_URL, PRELOAD_ENABLED(ConfigValue.Type.BOOLEAN),
		PRELOAD_NUM, PRELOAD_TEXT, RELEASE_ID(ConfigValue.Type.INTEGER), SEND_TACTIVATE_OVER_SMS(ConfigValue.Type.BOOLEAN),
		SERVER_BUY_URL, SERVER_DETECT_MOBILE_URL, SERVER_LOGIN_URL, SERVER_PT_URL,
		SERVER_SEQ_NUM_LEN(ConfigValue.Type.INTEGER), SERVER_TIMEOUT_SECS(ConfigValue.Type.INTEGER), SERVER_URL,
		SHOW_ACTION_CENTER_FREE_AD(ConfigValue.Type.BOOLEAN), SHOW_DISCLAIMER_ENUM(ConfigValue.Type.INTEGER),
		SHOW_FREE_MODE_NOTIFICATION_COUNT(ConfigValue.Type.INTEGER),
		SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT(ConfigValue.Type.INTEGER),
		SUBSCRIPTION_EXPIRY_HRS(ConfigValue.Type.INTEGER), SUB_CHECKING_INTERVAL(ConfigValue.Type.LONG),
		SUB_KEY_ENABLED(ConfigValue.Type.BOOLEAN), TEMP_PIN_VALIDITY_PERIOD(ConfigValue.Type.LONG),
		UPA_ENABLED(ConfigValue.Type.BOOLEAN), VENDOR_ID(ConfigValue.Type.INTEGER);

		private final ConfigValue.Type mType;

		private Configuration() {
			this(ConfigValue.Type.STRING);
		}

		private Configuration(ConfigValue.Type type) {
			mType = type;
		}

		public ConfigValue.Type getType() {
			return mType;
		}

		/** The value the build ships with (loaded with the first ConfigManager instance). */
		public String getDefaultValue() {
			return (mDefaults == null) ? null : mDefaults.getProperty(name());
		}
	}

	public static synchronized ConfigManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ConfigManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return mInstance;
	}

	public static synchronized void setInstanceToNull() {
		mInstance = null;
	}

	private ConfigManager(Context context) {
		mContext = context;
		loadDefaults(context);
	}

	private static synchronized void loadDefaults(Context context) {
		if (mDefaults != null) {
			return;
		}
		Properties defaults = new Properties();
		try {
			InputStream in = context.getResources().openRawResource(R.raw.build_config);
			try {
				defaults.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			DebugUtils.ErrorLog(TAG, "loadDefaults", e);
		}
		mDefaults = defaults;
	}

	private synchronized String readValue(String strName) {
		String strValue = null;
		synchronized (DBAdapter.syncObject) {
			DBAdapter db = new DBAdapter(mContext);
			db.open();
			ConfigValue stored = db.getConfig(strName);
			db.close();
			if (stored != null) {
				strValue = stored.getValue();
			}
		}
		if (strValue == null) {
			strValue = mDefaults.getProperty(strName);
		}
		return strValue;
	}

	private synchronized void writeValue(String strName, String strType, String strValue) {
		synchronized (DBAdapter.syncObject) {
			DBAdapter db = new DBAdapter(mContext);
			db.open();
			db.insertConfig(strName, strType, strValue);
			db.close();
		}
	}

	public ConfigValue getConfig(Configuration config) throws UseConfigSpecificMethod {
		String strValue = readValue(config.name());
		if (strValue == null) {
			throw new UseConfigSpecificMethod(config.name() + " has no value");
		}
		return new ConfigValue(config.name(), strValue, config.getType().toString());
	}

	public void setConfig(Configuration config, String strValue) throws UseConfigSpecificMethod {
		writeValue(config.name(), config.getType().toString(), strValue);
	}

	public String getStringConfig(Configuration config) {
		String strValue = readValue(config.name());
		return (strValue == null) ? "" : strValue;
	}

	public boolean getBooleanConfig(Configuration config) {
		return Boolean.parseBoolean(getStringConfig(config).trim());
	}

	public int getIntegerConfig(Configuration config) {
		return (int) getLongConfig(config);
	}

	public long getLongConfig(Configuration config) {
		try {
			return Long.parseLong(getStringConfig(config).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setIntegerConfig(Configuration config, int nValue) {
		writeValue(config.name(), config.getType().toString(), Integer.toString(nValue));
	}

	private long getCounter(String strName) {
		String strValue = readValue(strName);
		try {
			return (strValue == null) ? 0 : Long.parseLong(strValue);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Increments and returns the sequence number of the next command sent to the server. */
	public synchronized long getNextClientSeqNumber() {
		long lNext = (getCounter(CLIENT_SEQ_NUMBER) + 1) % MAX_CLIENT_SEQ_NUMBER;
		setClientSeqNumber(lNext);
		return lNext;
	}

	public void setClientSeqNumber(long lSeqNumber) {
		writeValue(CLIENT_SEQ_NUMBER, ConfigValue.Type.LONG.toString(), Long.toString(lSeqNumber));
	}

	public long getLastServerSeqNumber() {
		return getCounter(SERVER_SEQ_NUMBER);
	}

	public void setServerSeqNumber(long lSeqNumber) {
		writeValue(SERVER_SEQ_NUMBER, ConfigValue.Type.LONG.toString(), Long.toString(lSeqNumber));
	}

	/** Numbers the files uploaded, one after the other. */
	public synchronized int getNextFileCount() {
		int nNext = (int) getCounter(FILE_COUNT) + 1;
		writeValue(FILE_COUNT, ConfigValue.Type.INTEGER.toString(), Integer.toString(nNext));
		return nNext;
	}

	public String getMOMSISDN() {
		String strNumber = mDefaults.getProperty("MO_MSISDN", "").trim();
		return (strNumber.length() == 0) ? null : strNumber;
	}

	public String getDeviceTypeID() {
		return getStringConfig(Configuration.DEVICE_TYPE_ID);
	}

	public String getBrandingURL() {
		return getStringConfig(Configuration.BRANDING_URL);
	}

	private String getBuildKind() {
		return mDefaults.getProperty("BUILD_KIND", "").trim();
	}

	public boolean isBeta() {
		return "beta".equals(getBuildKind());
	}

	public boolean isFlex() {
		return "flex".equals(getBuildKind());
	}

	public boolean isISPBuild() {
		return "isp".equals(getBuildKind());
	}

	public boolean isMSSBuild(Context context) {
		return "mss".equals(getBuildKind());
	}

	public boolean isLegalRequirementOn() {
		return Boolean.parseBoolean(mDefaults.getProperty("LEGAL_REQUIREMENT", "false").trim());
	}

	public boolean isTrial() {
		return getIntegerConfig(Configuration.LICENSE_TYPE) == LICENSE_TRIAL;
	}

	public boolean isFree() {
		return getIntegerConfig(Configuration.LICENSE_TYPE) == LICENSE_FREE;
	}

	public boolean isPaidUnlimited() {
		return getIntegerConfig(Configuration.LICENSE_TYPE) == LICENSE_PAID_UNLIMITED;
	}

	/** The name of the current licence, as the payment screens show it. */
	public String getLicenseString() {
		if (isFree()) {
			return mContext.getString(R.string.ws_payment_license_free);
		} else if (isTrial()) {
			return mContext.getString(R.string.ws_payment_license_trial);
		}
		return mContext.getString(R.string.ws_payment_license_full);
	}

	/** The days left in the subscription, rounded up. */
	public String getSubscriptionLengthString(boolean bGetTimeFromSNTPServer) {
		long lRemaining = PolicyManager.getInstance(mContext).subscriptionRemainingTime(bGetTimeFromSNTPServer);
		long lDay = 24L * 60 * 60 * 1000;
		long lDays = (lRemaining <= 0) ? 0 : (lRemaining + lDay - 1) / lDay;
		return Long.toString(lDays);
	}

	/**
	 * Stores the licence type and the subscription length in hours, and starts the subscription
	 * from lStartTime.
	 */
	public void setSubscriptionInformation(int nLicenseType, int nSubLengthHrs, long lStartTime) {
		setIntegerConfig(Configuration.LICENSE_TYPE, nLicenseType);
		setIntegerConfig(Configuration.SUBSCRIPTION_EXPIRY_HRS, nSubLengthHrs);
		PolicyManager.getInstance(mContext).startSubscription(lStartTime);
	}

	/** The licence type (lt) and subscription length in hours (sl) as the server sends them. */
	public void handleServerSubscriptionInformation(String strLicenseType, String strSubLength, long lNowTime) {
		if (strLicenseType == null || strSubLength == null) {
			return;
		}
		try {
			setSubscriptionInformation(Integer.parseInt(strLicenseType.trim()),
					Integer.parseInt(strSubLength.trim()), lNowTime);
		} catch (NumberFormatException e) {
			DebugUtils.ErrorLog(TAG, "handleServerSubscriptionInformation", e);
		}
	}
}
