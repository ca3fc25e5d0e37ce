/*
 * Checks the cipher, the response layout and the log's size limit directly, without starting the
 * server.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import config.Config;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import request.Request;
import response.Response;

public class UtilTest {
	@Test
	public void cipherKeepsPolicyRequestApart() throws Exception {
		assertEquals(Request.ID_HANDLE_POLICY_FILE, UtilCipher.decrypt((byte) Request.ID_DO_NOT_USE_1));
		// Each id in the used range must encrypt to something other than the policy id and decrypt
		// back to itself.
		for (int id = Request.ID_TEST; id <= Request.ID_SEND_CLIENT_INFO; id++) {
			byte[] data = { (byte) id };
			UtilCipher.encrypt(data);
			assertNotEquals(Request.ID_HANDLE_POLICY_FILE, data[0]);
			assertEquals(UtilCipher.decrypt(data[0]), id);
		}
		// 0xFF is included so that a negative byte is also shown to round-trip.
		byte[] data = { 1, 2, 3, (byte) 0xFF };
		UtilCipher.encrypt(data);
		UtilCipher.decrypt(data);
		assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0xFF }, data);
	}

	@Test
	public void responseIsIdThenLengthPrefixedString() {
		Response rsp = new Response(Request.ID_GET_EMAILS);
		rsp.setString("h\u00e9");
		// "é" is two UTF-8 bytes, C3 A9, so the length field is 3, not 2.
		assertArrayEquals(new byte[] { 0x05, 0, 0, 0, 3, 'h', (byte) 0xC3, (byte) 0xA9 }, rsp.toBytes());
	}

	@Test
	public void logStartsOverInsteadOfGrowingPastMax() throws Exception {
		File file = File.createTempFile("server", ".log");
		// Config fields are static, so these settings last beyond this test; logging is switched
		// off again below.
		Config.is_log_active = true;
		Config.log_file = file.getPath();
		// 13 holds "first\n" (6) plus "second\n" (7) exactly; "third\n" would make 19, so the file
		// restarts with it alone.
		Config.max_log_file_length = 13;
		UtilLog.writeInfo("first");
		UtilLog.writeInfo("second");
		assertEquals("first\nsecond\n", Files.readString(file.toPath()));
		UtilLog.writeInfo("third");
		assertEquals("third\n", Files.readString(file.toPath()));
		UtilLog.clear();
		assertEquals(0, file.length());
		Config.is_log_active = false;
		// With logging off, writeInfo returns before it touches the file.
		UtilLog.writeInfo("fourth");
		assertEquals(0, file.length());
		file.delete();
	}
}
