package com.quavevex;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.quavevex.commands.CommandParser;
import com.quavevex.commands.LockCommand;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.encryption.AESEncryption;
import com.zenrivio.commands.BaseCommand;

/** Command parsing, encryption and acks. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		ConfigManager.setInstanceToNull();
		PolicyManager.setInstanceToNull();
	}

	@Test
	public void commandStringParsedAndWrittenBack() throws Exception {
		BaseCommand[] cmds = CommandParser.parseCommands(mContext, "lk -m Call me -a 1", "+15550001", false);
		assertEquals(1, cmds.length);
		assertTrue(cmds[0] instanceof LockCommand);
		assertEquals("Call me", cmds[0].getValue("m"));
		assertEquals("1", cmds[0].getValue("a"));
		// a key sent with no value is kept, empty, and the command still comes through
		assertEquals("", CommandParser.parseCommands(mContext, "lk -m Call me -a", "+15550001", false)[0].getValue("a"));
		String written = cmds[0].toString(false);
		assertTrue(written, written.startsWith("lk "));
		assertTrue(written, written.contains("-m Call me"));
	}

	@Test
	public void encryptedCommandRoundTripsAndOldSequenceIsDropped() throws Exception {
		ConfigManager config = ConfigManager.getInstance(mContext);
		String tag = config.getStringConfig(Configuration.BUILD_TAG);
		String key = config.getStringConfig(Configuration.ENC_KEY);
		String sms = tag + AESEncryption.CBCEncryptAndBase64Encode("00Flk -m Found", key);

		BaseCommand[] cmds = CommandParser.parseCommands(mContext, sms, "+15550001", true);
		assertTrue(cmds[0] instanceof LockCommand);
		assertEquals("Found", cmds[0].getValue("m"));
		assertEquals(15, config.getLastServerSeqNumber());

		// the same sequence number again is a replay: no command
		cmds = CommandParser.parseCommands(mContext, sms, "+15550001", true);
		assertNull(cmds[0]);
	}

	@Test
	public void ackCarriesResult() throws Exception {
		BaseCommand cmd = CommandParser.parseCommands(mContext, "lk -m x", "+15550001", false)[0];
		cmd.setupAck(true);
		cmd.setDirection(BaseCommand.Direction.OUTGOING_SERVER_ACK);
		assertTrue(cmd.toString(), cmd.toString().startsWith("lk -y 1 -z 2"));
		cmd.setupAck(false);
		assertTrue(cmd.toString(), cmd.toString().startsWith("lk -y 0 -z 2"));
	}
}
