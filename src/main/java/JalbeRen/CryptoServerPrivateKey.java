package JalbeRen;

import CryptoServerCXI.CryptoServerCXI_2;

import java.security.PrivateKey;

/**
 * Represents the private key for the Crypto Server; it never leaves the device.
 */
final public class CryptoServerPrivateKey extends CryptoServerKey implements PrivateKey {
	final static long serialVersionUID = 1L;

	/**
	 * Package-private, so only this package builds one from a CXI handle.
	 */
	CryptoServerPrivateKey(CryptoServerProvider provider, String alg, CryptoServerCXI_2.Key key) {
		super(provider, alg, key);
		Log.log("T: enter...");
	}
}
