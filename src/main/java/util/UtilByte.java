/*
 * Byte helpers: one reads four bytes at an offset as a big-endian int, the other renders bytes as
 * lowercase two-digit hex separated by spaces.
 */
package util;

public class UtilByte {
	public static int byteArrayToInt(byte[] data, int idx) {
		// Masking with 0xFF stops negative bytes from sign-extending before the shift.
		return ((data[idx] & 0xFF) << 24) | ((data[idx + 1] & 0xFF) << 16)
				| ((data[idx + 2] & 0xFF) << 8) | (data[idx + 3] & 0xFF);
	}

	public static String byteArrayToString(byte[] data) {
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				str.append(" ");
			str.append(String.format("%02x", data[i]));
		}
		return str.toString();
	}
}
