/*
 * Runs the server in-process against a local GreenMail SMTP server and talks to it over sockets
 * the way a client would. start launches both once per JVM, shared with LearningSiteTest, and
 * waits until the port accepts connections. request builds a plaintext frame, and send encrypts it
 * with UtilCipher, writes it, half-closes, reads everything back, decrypts it and checks the reply
 * header before returning the string. The server's log lines and mails appear asynchronously, so
 * assertLog and assertMail poll through assertSoon instead of checking once.
 */
package base;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import config.Config;
import db.Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import util.UtilByte;
import util.UtilCipher;

public class ServerTest {
	/**
	 * Non-null once start has run; the mail server and the server thread then live for the rest of
	 * the JVM.
	 */
	private static GreenMail mail;

	// the SMTP server on localhost:25 first, for the mail sent at start
	@BeforeAll
	public static synchronized void start() throws Exception {
		// LearningSiteTest also calls start, so a second call returns here instead of binding port
		// 25 and launching the server again.
		if (mail != null)
			return;
		mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		mail.start();
		Thread thread = new Thread(() -> Server.main(new String[0]));
		// Daemon, so this thread doesn't keep the test JVM alive once the tests end.
		thread.setDaemon(true);
		thread.start();
		// Connecting throws until the server listens, and assertSoon retries until it doesn't.
		assertSoon(() -> new Socket("localhost", Config.port).close());
	}

	interface Check {
		void run() throws Exception;
	}

	/**
	 * Catches Throwable so that failed assertions, which are Errors, count as "not yet" just like
	 * exceptions do.
	 */
	private static boolean waitFor(Check check) {
		try {
			check.run();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	static void assertSoon(Check check) throws Exception {
		// Up to 50 tries 100 ms apart, about five seconds; the final run outside waitFor lets a
		// still-failing check throw its real error.
		for (int i = 0; i < 50 && !waitFor(check); i++)
			Thread.sleep(100);
		check.run();
	}

	static void assertMail(String subject_start) throws Exception {
		assertSoon(() -> {
			boolean is_found = false;
			// Any received mail whose subject starts with the prefix passes, including mail sent
			// during earlier tests.
			for (MimeMessage msg : mail.getReceivedMessages())
				is_found |= msg.getSubject().startsWith(subject_start);
			assertTrue(is_found, "no mail " + subject_start);
		});
	}

	static void assertLog(String line) throws Exception {
		assertSoon(() -> assertTrue(Files.readString(new File(Config.log_file)
				.toPath()).contains(line), "no log line " + line));
	}

	/**
	 * Builds the plaintext frame: the id's low byte, then for each string a big-endian four-byte
	 * UTF-8 length and its bytes; request(0x05, "alice") gives 05 00 00 00 05 followed by the five
	 * letters.
	 */
	static byte[] request(int id, String... strs) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(id);
		for (String str : strs) {
			byte[] data_str = str.getBytes(StandardCharsets.UTF_8);
			data.writeBytes(ByteBuffer.allocate(4).putInt(data_str.length).array());
			data.writeBytes(data_str);
		}
		return data.toByteArray();
	}

	static String send(byte[] data_plain) throws Exception {
		return send(data_plain, data_plain.length);
	}

	// sends the request encrypted, its first len_first bytes alone, and returns
	// the answer's string, null for no answer
	static String send(byte[] data_plain, int len_first) throws Exception {
		// Cloned because encrypt works in place, and the plaintext id is still needed for the
		// check below.
		byte[] data = data_plain.clone();
		UtilCipher.encrypt(data);
		try (Socket socket = new Socket("localhost", Config.port)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(data, 0, len_first);
			if (len_first < data.length) {
				// The pause makes it likely the server reads the first part on its own, so
				// requests split across reads get exercised.
				Thread.sleep(100);
				socket.getOutputStream().write(data, len_first, data.length - len_first);
			}
			// Half-closing ends the request but keeps the socket open for reading; readAllBytes
			// returns once the server closes its side.
			socket.shutdownOutput();
			data = socket.getInputStream().readAllBytes();
		}
		// An empty answer means the server closed without replying.
		if (data.length == 0)
			return null;
		UtilCipher.decrypt(data);
		// A reply echoes the request's id byte, and its length field must equal everything after
		// the five header bytes.
		assertEquals(data_plain[0], data[0]);
		assertEquals(data.length - 5, UtilByte.byteArrayToInt(data, 1));
		return new String(data, 5, data.length - 5, StandardCharsets.UTF_8);
	}

	@Test
	public void startLogsAndMails() throws Exception {
		assertLog("spark server starting on port " + Config.port + "\n");
		assertMail("spark server started");
	}

	@Test
	public void policyRequestGetsPolicyForPort() throws Exception {
		try (Socket socket = new Socket("localhost", Config.port)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write("<policy-file-request/>\0".getBytes());
			InputStream in = socket.getInputStream();
			StringBuffer policy = new StringBuffer();
			// Stops at the NUL that ends the policy (read gives 0) or at end of stream (-1).
			for (int c = in.read(); c > 0; c = in.read())
				policy.append((char) c);
			assertTrue(policy.toString().endsWith("<allow-access-from domain=\"*\" to-ports=\""
					+ Config.port + "\" /></cross-domain-policy>"), policy.toString());
		}
	}

	@Test
	public void testRequest() throws Exception {
		assertEquals("wohoo3", send(request(0x01)));
	}

	@Test
	public void appInfoListsAppsAndMails() throws Exception {
		Database db = new Database();
		try {
			db.callWrite("insert into apps values(?,?,1.5,2,10,20,?),(?,?,1,1,0,0,?)",
					"test_maze", "maze.swf", "#ffffff", "test_draw", "draw.swf", "#000000");
			// contains rather than equals, since the apps table may hold other rows; the second
			// and third numbers come back as doubles, hence 2.0 and 1.0.
			assertTrue(send(request(0x02)).contains("test_maze:maze.swf:1.5:2.0:10:20:#ffffff,"
					+ "test_draw:draw.swf:1.0:1.0:0:0:#000000"));
			assertMail("user got app info: ");
		} finally {
			db.callWrite("delete from apps where name like ?", "test\\_%");
			db.shutdown();
		}
	}

	@Test
	public void clientInfoIsLogged() throws Exception {
		assertEquals("info", send(request(0x07, "Linux 6.1", "LNX 32,0,0,465")));
		// Here only 8 bytes go first (id, four length bytes and "Lin"), so the first string
		// arrives split across two writes.
		assertEquals("info", send(request(0x07, "Linux 6.1", "LNX 32,0,0,465"), 8));
		assertLog("        os: Linux 6.1\n        flash version: LNX 32,0,0,465\n");
	}

	@Test
	public void emails() throws Exception {
		assertEquals("this was from the java server!", send(request(0x05, "alice")));
	}

	@Test
	public void unknownIdGetsNoAnswer() throws Exception {
		assertNull(send(request(0x09, "x")));
		// This follow-up shows the server still answers after a request it ignored.
		assertEquals("wohoo3", send(request(0x01)));
	}

	@Test
	public void failedRequestIsLoggedAndMailed() throws Exception {
		// Id 0x07 with just two of the four length bytes it needs, so handling the request fails.
		assertNull(send(new byte[] { 0x07, 0, 0 }));
		assertLog("        ERROR: from /127.0.0.1:");
		assertMail("error processing request from: /127.0.0.1");
	}

	@Test
	public void connectionPastMaxThreadsIsRefused() throws Exception {
		List<Socket> list_socket = new ArrayList<Socket>();
		int num_refused = 0;
		try {
			// Opens max_threads + 1 connections without sending anything; exactly one should be
			// closed by the server (read gives -1), while the others stay open and time out after
			// 300 ms.
			for (int i = 0; i <= Config.max_threads; i++)
				list_socket.add(new Socket("localhost", Config.port));
			for (Socket socket : list_socket) {
				socket.setSoTimeout(300);
				try {
					if (socket.getInputStream().read() == -1)
						num_refused++;
				} catch (SocketTimeoutException e) {
				}
			}
		} finally {
			for (Socket socket : list_socket)
				socket.close();
		}
		assertEquals(1, num_refused);
		assertLog("due to max threads");
		assertMail("max threads reached");
	}
}
