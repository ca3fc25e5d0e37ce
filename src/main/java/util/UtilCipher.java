package util;

// each byte is xor-ed with the key, the same at every position, so that
// the first byte can be decrypted alone; the key turns Request.ID_DO_NOT_USE_1
// into the '<' that starts a policy file request
public class UtilCipher {
	private static final byte KEY = 0x0A;

	public static byte decrypt(byte data) {
		return (byte) (data ^ KEY);
	}

	public static void decrypt(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] = decrypt(data[i]);
	}

	public static void encrypt(byte[] data) {
		decrypt(data);
	}
}
