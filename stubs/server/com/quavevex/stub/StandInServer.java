/*
 * Stand-in for the app's own server, the server that commands phones (lock, unlock, wipe, locate,
 * backup, restore) and also answers as the licence server. That server is outside this project
 * and is not rebuilt. This is a plain JDK HTTP server on a loopback port that lets the app's code
 * run: it reads the settings of src/main/res/raw/build_config (BUILD_TAG, ENC_KEY_ID, ENC_KEY,
 * ENC_BASE_KEY, MSS_*_ENUM), decrypts each request the way core/WSServerInterface builds it
 * (BUILD_TAG + key id + AES(3 base-36 client seq digits + commands joined by '|')), answers each
 * command with the keys the app's command classes read, and writes replies as the app parses
 * them: "<body>" + BUILD_TAG + 3 base-36 server seq digits + commands, one a line + "</body>".
 * As the licence server it refuses every licence: activation succeeds, but every licence it reports
 * is the free one (type 2, no hours left), and subscription keys and purchases are all refused.
 * It names a payment method when asked (gp), by default the store's in-app billing.
 * Commands for the phone wait in a queue (queueCommand) and go out in the next reply that the app
 * executes. Every command received is kept, as the app wrote it, in received().
 */
package com.quavevex.stub;

import com.quavevex.encryption.AESEncryption;
import com.quavevex.utils.Constants;
import com.quavevex.utils.NumberUtils;
import com.zenrivio.commands.Commands;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	/** The only licence this server reports: free (lt 2) with no hours left (sl, three digits). */
	private static final String FREE = " -lt 2 -sl 000";
	/** Replies to these requests are only read, not executed, so queued commands wait. */
	private static final List<String> NOT_EXECUTED = Arrays.asList("mactivate", "mtactivate", "tactivate",
			"checkaccount", "checkcode", "getlicenses", "resetpassword", "sq", "restorecount",
			"restoredatasent", "datapost", "dc", "tup", "bs", "gp", "clu");
	private static final Pattern RECORD = Pattern.compile("<(\\w+)>\\s*<Id>(\\d+)</Id>.*?</\\1>", Pattern.DOTALL);

	private final Map<String, String> mConfig = new HashMap<String, String>();
	/** The key ids and keys handed out at activation. */
	private final List<String[]> mKeys = new ArrayList<String[]>();
	private final List<String> mReceived = new ArrayList<String>();
	private final Queue<String> mQueue = new ConcurrentLinkedQueue<String>();
	private final Map<String, Account> mAccounts = new HashMap<String, Account>();
	private final Map<String, Device> mDevices = new HashMap<String, Device>();
	private final Map<String, List<String>> mRestores = new HashMap<String, List<String>>();
	private final SecureRandom mRandom = new SecureRandom();
	/** The payment method gp names (Constants.PAYMENT_*); naming one is no purchase. */
	private int mPaymentMethod = Constants.PAYMENT_GCO;
	private int mServerSeq = 0;
	private int mRecordCount = 0;
	private HttpServer mServer;

	private static class Account {
		String pin, email, number, password;
		List<Device> devices = new ArrayList<Device>();
	}

	private static class Device {
		String id, name, imsi, buddies;
		boolean locked;
		Account account;
		/** Backed up records as sent, by "Tag:Id". */
		LinkedHashMap<String, String> records = new LinkedHashMap<String, String>();
	}

	/** One command of a request: its id and its keys, values with '~' turned back into '-'. */
	private static class Cmd {
		String id;
		Map<String, String> keys = new LinkedHashMap<String, String>();
	}

	private StandInServer() throws Exception {
		for (String line : Files.readAllLines(new File("src/main/res/raw/build_config").toPath(), StandardCharsets.UTF_8)) {
			int n = line.indexOf('=');
			if (!line.startsWith("#") && n > 0)
				mConfig.put(line.substring(0, n).trim(), line.substring(n + 1).trim());
		}
	}

	public static StandInServer start(int port) throws Exception {
		StandInServer s = new StandInServer();
		s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.mServer.createContext("/", s::handle);
		s.mServer.start();
		return s;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Adds a command for the phone, e.g. "lk -m Call me -a 1" ('~' stands for '-' in values). */
	public void queueCommand(String strCommand) {
		mQueue.add(strCommand);
	}

	/** Sets the payment method that the next gp replies name. */
	public synchronized void setPaymentMethod(int nMethod) {
		mPaymentMethod = nMethod;
	}

	/** The commands received so far, each as the app wrote it. */
	public synchronized List<String> received() {
		return new ArrayList<String>(mReceived);
	}

	/** The backed up records stored so far, of every device, each as the app sent it. */
	public synchronized List<String> records() {
		List<String> all = new ArrayList<String>();
		for (Device d : mDevices.values())
			all.addAll(d.records.values());
		return all;
	}

	private synchronized void handle(HttpExchange ex) {
		try {
			String reply = null;
			String query = ex.getRequestURI().getRawQuery();
			String path = ex.getRequestURI().getPath();
			if (query != null && query.startsWith("c=") && (path.equals("/ws") || path.equals("/pt")))
				reply = answer(URLDecoder.decode(query.substring(2), "UTF-8"), path.equals("/pt"), ex);
			byte[] out = ("<html><body>" + (reply == null ? "" : reply) + "</body></html>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	/** Returns the reply body, or null when the request cannot be read. */
	private String answer(String strParam, boolean bPlain, HttpExchange ex) throws Exception {
		String tag = mConfig.get("BUILD_TAG");
		if (!strParam.toLowerCase().startsWith(tag.toLowerCase()))
			return null;
		String rest = strParam.substring(tag.length());
		String clientSeq = "000";
		String strCmds = null;
		List<String[]> keys = new ArrayList<String[]>(mKeys);
		keys.add(new String[] { mConfig.get("ENC_KEY_ID"), mConfig.get("ENC_KEY") });
		keys.add(new String[] { mConfig.get("ENC_KEY_ID"), mConfig.get("ENC_BASE_KEY") });
		for (String[] k : keys) {
			String id = k[0];
			if (!rest.startsWith(id))
				continue;
			String s = rest.substring(id.length());
			if (bPlain) {
				if (s.matches("(?s)[a-z].*")) {
					strCmds = s;
					break;
				}
				continue;
			}
			try {
				s = AESEncryption.CBCBase64DecodeAndDecrypt(s, k[1]);
			} catch (Exception e) {
				continue;
			}
			if (s.matches("(?s)[0-9A-Z]{3}[a-z].*")) {
				clientSeq = s.substring(0, 3);
				strCmds = s.substring(3);
				break;
			}
		}
		if (strCmds == null)
			return null;

		List<Cmd> cmds = new ArrayList<Cmd>();
		for (String one : strCmds.split("\\|(?=(" + commandIds() + ")( |$))")) {
			mReceived.add(one);
			cmds.add(parse(one));
		}
		Device device = null;
		for (Cmd c : cmds)
			if (device == null && c.keys.get("i") != null)
				device = device(c.keys.get("i"));

		List<String> lines = new ArrayList<String>();
		boolean bDeliver = true;
		for (Cmd c : cmds) {
			bDeliver &= !NOT_EXECUTED.contains(c.id);
			if (c.id.equals("datapost"))
				return datapost(c, device, ex);
			if (c.id.equals("restoredatasent")) {
				List<String> records = mRestores.remove(c.keys.get("t"));
				return records == null ? "" : String.join("", records);
			}
			String line = reply(c, device, clientSeq);
			if (line != null)
				lines.add(line);
		}
		if (bDeliver)
			for (String q = mQueue.poll(); q != null; q = mQueue.poll())
				lines.add(q);
		if (lines.isEmpty())
			return "";
		mServerSeq = nextSeq();
		return tag + NumberUtils.GetBaseNumberStringfromLong(mServerSeq, 3) + String.join("\n", lines);
	}

	/** The next server sequence number, 1 to ZZZ in base 36; the app drops replies not above its last. */
	private int nextSeq() {
		return mServerSeq % (36 * 36 * 36 - 1) + 1;
	}

	private static String commandIds() {
		StringBuilder sb = new StringBuilder();
		for (Commands c : Commands.values())
			sb.append(sb.length() == 0 ? "" : "|").append(c.toString().toLowerCase(Locale.US));
		return sb.toString();
	}

	/** Splits "id -key value -key value" as CommandParser does. */
	private static Cmd parse(String one) {
		Cmd c = new Cmd();
		String[] parts = one.split("-");
		c.id = parts[0].trim().toLowerCase(Locale.US);
		for (int i = 1; i < parts.length; i++) {
			int n = parts[i].indexOf(' ');
			String key = (n == -1 ? parts[i] : parts[i].substring(0, n)).trim();
			c.keys.put(key, n == -1 ? "" : parts[i].substring(n).trim().replace('~', '-'));
		}
		return c;
	}

	/** " -key value", with '-' in the value written as '~' as the app reads it. */
	private static String kv(String key, Object value) {
		return value == null ? "" : " -" + key + " " + value.toString().replace('-', '~');
	}

	private Device device(String id) {
		Device d = mDevices.get(id);
		if (d == null) {
			d = new Device();
			d.id = id;
			mDevices.put(id, d);
		}
		return d;
	}

	private String reply(Cmd c, Device d, String clientSeq) throws Exception {
		Map<String, String> k = c.keys;
		if (k.containsKey("y")) {
			// An ack of a command this server sent: note the lock state it reports.
			if (d != null && "1".equals(k.get("y")) && (c.id.equals("lk") || c.id.equals("ulk")))
				d.locked = c.id.equals("lk");
			return null;
		}
		switch (c.id) {
		case "mactivate":
		case "mtactivate":
			return activate(c, d, clientSeq);
		case "checkaccount": {
			Account a = account(k.get("pn"), k.get("email"));
			return c.id + kv("err", 0) + kv("mfe", a != null && a.email != null ? 1 : 0) + kv("mfed", 0) + kv("ws", a != null ? 1 : 0);
		}
		case "checkcode":
			// This server hands out no activation codes, so every code is unknown.
			return c.id + kv("err", 3) + kv("ws", 0) + kv("mfed", 0);
		case "getlicenses":
			return licences(c);
		case "sq":
			return stateQuery(c, d);
		case "tup":
			// As the licence server it refuses every subscription key and purchase.
			return c.id + kv("err", 1);
		case "bs":
			return c.id + kv("er", 1);
		case "gp": {
			// the web and ebiz methods open a page at the payment address of build_config
			boolean bPage = mPaymentMethod == Constants.PAYMENT_WEB || mPaymentMethod == Constants.PAYMENT_EBIZ;
			return c.id + kv("err", 0) + kv("pm", mPaymentMethod) + (bPage ? kv("url", mConfig.get("ODT_PAYMENT_URL")) : "");
		}
		case "clu":
			return c.id + kv("sz", 0) + kv("sv", k.get("ver"));
		case "restorecount":
			return restoreCount(c, d);
		case "dc":
			if (d != null) {
				mDevices.remove(d.id);
				if (d.account != null)
					d.account.devices.remove(d);
			}
			return null;
		case "lk":
		case "ulk":
			if (d != null)
				d.locked = c.id.equals("lk");
			return null;
		case "uu":
			if (d != null && k.get("b") != null)
				d.buddies = k.get("b");
			if (d != null && d.account != null) {
				if (k.get("e") != null) {
					d.account.email = k.get("e");
					mAccounts.put(k.get("e").toLowerCase(Locale.US), d.account);
				}
				if (k.get("p") != null)
					d.account.pin = k.get("p");
			}
			return null;
		case "authsim":
			if (d != null && k.get("s") != null)
				d.imsi = k.get("s");
			return null;
		default:
			return null;
		}
	}

	private Account account(String number, String email) {
		Account a = number == null ? null : mAccounts.get(number);
		return a != null || email == null ? a : mAccounts.get(email.toLowerCase(Locale.US));
	}

	private String activate(Cmd c, Device d, String clientSeq) throws Exception {
		Map<String, String> k = c.keys;
		String pin = k.get("p");
		String email = k.get("ae") != null ? k.get("ae") : k.get("e");
		Account a = account(k.get("pn"), email);
		if (c.id.equals("mactivate") && (pin == null || pin.length() == 0))
			return c.id + kv("su", 0) + kv("fr", 2);
		if (a != null && a.pin != null && pin != null && !a.pin.equals(pin))
			return c.id + kv("su", 0) + kv("fr", 3);
		if (d == null)
			return c.id + kv("su", 0) + kv("fr", 9);
		if (a == null) {
			a = new Account();
			a.number = k.get("pn");
			a.email = email;
			a.password = k.get("pw");
			if (a.number != null)
				mAccounts.put(a.number, a);
			if (email != null)
				mAccounts.put(email.toLowerCase(Locale.US), a);
		}
		if (pin != null)
			a.pin = pin;
		if (!a.devices.contains(d))
			a.devices.add(d);
		d.account = a;
		d.name = k.get("dfn") != null ? k.get("dfn") : d.id;
		if (k.get("s") != null)
			d.imsi = k.get("s");

		StringBuilder key = new StringBuilder(32);
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		for (int i = 0; i < 32; i++)
			key.append(chars.charAt(mRandom.nextInt(chars.length())));
		String keyId = NumberUtils.GetBaseNumberStringfromLong(mKeys.size() + 1, 4);
		mKeys.add(new String[] { keyId, key.toString() });

		// The app cuts these values by fixed widths: ki 4, sk 32, ss 3, cs 3, ph 40, lt 1, sl 3;
		// ucs runs to the next space, hence the space at the end.
		return c.id + kv("su", 1) + kv("fr", 0) + kv("ki", keyId) + kv("sk", key)
				+ kv("ss", NumberUtils.GetBaseNumberStringfromLong(nextSeq(), 3)) + kv("cs", clientSeq)
				+ kv("ph", sha1(pin != null ? pin : k.get("mp"))) + FREE + kv("ucs", ucs()) + " ";
	}

	private String ucs() {
		return mConfig.get("MSS_FREE_ENUM") + "," + mConfig.get("MSS_TRIAL_ENUM") + ","
				+ mConfig.get("MSS_PAID_ENUM") + "," + mConfig.get("MSS_DISPLAY_ENUM");
	}

	private static String sha1(String s) throws Exception {
		StringBuilder sb = new StringBuilder(40);
		for (byte b : MessageDigest.getInstance("SHA-1").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** The account's own devices, each on the free licence. */
	private String licences(Cmd c) {
		Account a = account(null, c.keys.get("ae"));
		if (a != null && a.password != null && !a.password.equals(c.keys.get("pw")))
			return c.id + kv("fr", 1);
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; a != null && i < a.devices.size(); i++) {
			Device d = a.devices.get(i);
			sb.append(i == 0 ? "" : ",").append(licence(d.id, d.name, i + 1));
		}
		return c.id + kv("fr", 0) + kv("llist", sb.append("]"));
	}

	private static String licence(String hardwareId, String name, long provisioningId) {
		return "{\"HardwareId\":\"" + hardwareId + "\",\"DeviceId\":\"" + name
				+ "\",\"Expiry\":\"\",\"LicenseType\":2,\"ProvisioningId\":" + provisioningId + "}";
	}

	private String stateQuery(Cmd c, Device d) {
		if (d == null || d.account == null)
			return c.id + kv("err", 1);
		Account a = d.account;
		String imsi = c.keys.get("s");
		return c.id + kv("pn", a.number) + kv("e", a.email) + kv("p", a.pin) + kv("b", d.buddies)
				+ kv("il", d.locked ? 1 : 0) + (imsi == null ? "" : kv("d", imsi.equals(d.imsi) ? 0 : 1))
				+ FREE + kv("ucs", ucs());
	}

	/** Stores each record of the posted data and confirms it as "n,Id,1,0", one a line. */
	private String datapost(Cmd c, Device d, HttpExchange ex) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String boundary = type == null || type.indexOf("boundary=") == -1 ? null : type.substring(type.indexOf("boundary=") + 9);
		int start = body.indexOf("\r\n\r\n");
		int end = boundary == null ? -1 : body.lastIndexOf("\r\n--" + boundary);
		if (d == null || start == -1 || end < start)
			return "";
		// A chunk of a file: only its arrival is confirmed.
		if ("1".equals(c.keys.get("t")))
			return (++mRecordCount) + "," + c.keys.get("f") + ",1,0\n";
		String data = body.substring(start + 4, end);
		StringBuilder sb = new StringBuilder();
		Matcher m = RECORD.matcher(new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		while (m.find()) {
			d.records.put(m.group(1) + ":" + m.group(2), m.group() + "\n");
			sb.append(++mRecordCount).append(',').append(m.group(2)).append(",1,0\n");
		}
		return sb.toString();
	}

	/** Counts the stored records asked for and keeps them under a transfer id for restoredatasent. */
	private String restoreCount(Cmd c, Device d) {
		boolean bContacts = "1".equals(c.keys.get("c"));
		boolean bSMS = "1".equals(c.keys.get("m"));
		List<String> records = new ArrayList<String>();
		int nContacts = 0, nSMS = 0, nSize = 0;
		if (d != null) {
			for (Map.Entry<String, String> r : d.records.entrySet()) {
				boolean bContact = r.getKey().startsWith("Contact:");
				boolean bMsg = r.getKey().startsWith("SMS:");
				if ((bContact && bContacts) || (bMsg && bSMS)) {
					records.add(r.getValue());
					nSize += r.getValue().length();
					nContacts += bContact ? 1 : 0;
					nSMS += bMsg ? 1 : 0;
				}
			}
		}
		String tid = Integer.toString(++mRecordCount);
		mRestores.put(tid, records);
		return "restore" + kv("t", tid) + kv("sz", String.format(Locale.US, "%.2f", nSize / 1024f)) + kv("cc", nContacts)
				+ kv("mc", nSMS) + kv("ac", 0) + kv("c", bContacts ? 1 : 0) + kv("m", bSMS ? 1 : 0);
	}
}
