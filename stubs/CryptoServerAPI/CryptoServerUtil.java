// Stand-in for the CryptoServer CXI Java API (see README): byte helpers.
package CryptoServerAPI;

public class CryptoServerUtil {
	/** Stores value big-endian in buf[off..off+3]. */
	public static void store_int4(int value, byte[] buf, int off) {
		for (int i = 0; i < 4; i++) {
			buf[off + i] = (byte)(value >>> (24 - 8 * i));
		}
	}
}
