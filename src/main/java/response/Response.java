/*
 * Packs a reply as one id byte, a big-endian four-byte count of the string's UTF-8 bytes, then
 * those bytes; the string starts empty.
 */
package response;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Response {
	private int id;
	private String str = "";

	public Response(int in_id) {
		id = in_id;
	}

	public void setString(String in_str) {
		str = in_str;
	}

	public byte[] toBytes() {
		byte[] data_str = str.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buf = ByteBuffer.allocate(1 + 4 + data_str.length);
		// The cast keeps only the low eight bits, so an id above 255 wraps.
		buf.put((byte) id);
		buf.putInt(data_str.length);
		buf.put(data_str);
		return buf.array();
	}
}
