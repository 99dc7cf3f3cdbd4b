package com.quavevex;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import android.content.Context;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.exceptions.OverflowException;
import com.quavevex.utils.DateUtils;
import com.quavevex.utils.NumberUtils;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.PINUtils.PIN_CHECK;
import com.quavevex.utils.StringUtils;

/** PIN rules, expiry texts, number bases and dates. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		ConfigManager.setInstanceToNull();
		PolicyManager.setInstanceToNull();
	}

	@Test
	public void pinChecks() {
		PolicyManager policy = PolicyManager.getInstance(mContext);
		policy.setUserPIN("4321");
		assertEquals(PIN_CHECK.CORRECT_PIN, PINUtils.verifyPIN("4321"));
		assertEquals(PIN_CHECK.INCORRECT_PIN, PINUtils.verifyPIN("4322"));

		policy.setTempPIN("777777", System.currentTimeMillis() + 60000);
		assertEquals(PIN_CHECK.TEMP_PIN_CORRECT, PINUtils.verifyPIN("777777"));
		policy.setTempPIN("777777", System.currentTimeMillis() - 1);
		assertEquals(PIN_CHECK.TEMP_PIN_EXPIRED, PINUtils.verifyPIN("777777"));
	}

	@Test
	public void pinFormat() {
		assertEquals(PIN_CHECK.FORMAT_OK, PINUtils.verifyPINFormat("12345678"));
		assertEquals(PIN_CHECK.FORMAT_ERROR, PINUtils.verifyPINFormat("123456789"));
		assertEquals(PIN_CHECK.FORMAT_ERROR, PINUtils.verifyPINFormat("12a4"));
	}

	@Test
	public void expiryTexts() {
		int[] ids = { R.string.ws_renewal_trial_days, R.string.ws_renewal_trial_1day,
				R.string.ws_renewal_trial_today, R.string.ws_renewal_trial_expired };
		assertEquals(mContext.getString(R.string.ws_renewal_trial_expired),
				StringUtils.populateExpiryString(mContext, ids, true, 5));
		assertEquals(mContext.getString(R.string.ws_renewal_trial_today),
				StringUtils.populateExpiryString(mContext, ids, false, 0));
		assertEquals(mContext.getString(R.string.ws_renewal_trial_1day),
				StringUtils.populateExpiryString(mContext, ids, false, 1));
		String days = StringUtils.populateExpiryString(mContext, ids, false, 12);
		assertTrue(days, days.contains("12"));
		assertFalse(days, days.contains("{"));
	}

	@Test
	public void baseNumbersBothWays() throws Exception {
		assertEquals("00Z", NumberUtils.GetBaseNumberStringfromLong(35, 3));
		assertEquals("010", NumberUtils.GetBaseNumberStringfromLong(36, 3));
		assertEquals(36 * 36 * 36 - 1, NumberUtils.GetIntFromBaseNumberString("ZZZ"));
		assertEquals(1295, NumberUtils.GetIntFromBaseNumberString(NumberUtils.GetBaseNumberStringfromLong(1295, 3)));
		try {
			NumberUtils.GetBaseNumberStringfromLong(36 * 36 * 36, 3);
			fail("a number wider than its digits must overflow");
		} catch (OverflowException e) {
		}
	}

	@Test
	public void isoDateIsInUtc() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// 15:54:23 UTC is 11:54:23 in New York.
			assertEquals("20110717T155423Z", DateUtils.parseDate(1310918063000L, DateUtils.DateFormat.DATE_FORMAT_ISO));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
