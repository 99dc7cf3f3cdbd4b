package com.quavevex;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.NameValues;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.dataStorage.WSFeatureConfig;

/** Configuration and storage. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		ConfigManager.setInstanceToNull();
		PolicyManager.setInstanceToNull();
	}

	@Test
	public void newInstallIsUnpaid() {
		ConfigManager config = ConfigManager.getInstance(mContext);
		assertFalse(config.isPaidUnlimited());
		assertEquals(0, config.getIntegerConfig(Configuration.LICENSE_TYPE));
		assertFalse(WSFeatureConfig.EBackup_Sms.isEnabled(mContext));
		assertFalse(MSSComponentConfig.EVSM.isEnabled(mContext));
	}

	@Test
	public void freeLicenceDisablesPaidFeaturesButShowsThem() {
		ConfigManager config = ConfigManager.getInstance(mContext);
		config.setIntegerConfig(Configuration.LICENSE_TYPE, 2);
		assertTrue(config.isFree());
		assertFalse(WSFeatureConfig.EBackup_Sms.isEnabled(mContext));
		assertTrue(WSFeatureConfig.EBackup_Sms.isDisplayed(mContext));
		assertTrue(WSFeatureConfig.ETrack_Location.isEnabled(mContext));
		assertFalse(MSSComponentConfig.EVSM.isEnabled(mContext));
		assertTrue(MSSComponentConfig.EWS.isEnabled(mContext));

		config.setIntegerConfig(Configuration.LICENSE_TYPE, 1);
		assertTrue(config.isTrial());
		assertTrue(WSFeatureConfig.EBackup_Sms.isEnabled(mContext));
		assertTrue(MSSComponentConfig.EVSM.isEnabled(mContext));
	}

	@Test
	public void buddyNumbersStoredAndReadBack() {
		PolicyManager policy = PolicyManager.getInstance(mContext);
		policy.addBuddyNumber("Ann", "+15551234", false);
		policy.addBuddyNumber("Bob", "+15556789", true);
		PolicyManager.setInstanceToNull();
		Vector<NameValues> buddies = PolicyManager.getInstance(mContext).getBuddyNumbers();
		assertEquals(2, buddies.size());
		assertEquals("Ann", buddies.get(0).getValue(0));
		assertEquals("+15551234", buddies.get(0).getValue(1));
		assertEquals("+15556789", buddies.get(1).getValue(1));
	}
}
