package JalbeRen;

import CryptoServerCXI.CryptoServerCXI_2;

import java.security.Key;

/**
 * A key held by the CryptoServer: the provider whose CryptoServer holds it and the CXI key handle.
 * Its material never leaves the device, so it has no encoding unless a subclass gives one.
 */
public abstract class CryptoServerKey implements Key {
	final static long serialVersionUID = 1L;

	final CryptoServerProvider provider;
	/**
	 * CXI handle; the public and private key of one generated pair share it.
	 */
	final CryptoServerCXI_2.Key key;
	private final String alg;

	CryptoServerKey(CryptoServerProvider provider, String alg, CryptoServerCXI_2.Key key) {
		Log.log("T: enter...");
		this.provider = provider;
		this.alg = alg;
		this.key = key;
	}

	/** "RSA", "DSA" or "EC" */
	@Override
	public String getAlgorithm() {
		Log.log("T: enter...");
		return alg;
	}

	/**
	 * Null here and in getEncoded, as Key specifies for a key that supports no encoding.
	 */
	@Override
	public String getFormat() {
		Log.log("T: enter...");
		return null;
	}

	@Override
	public byte[] getEncoded() {
		Log.log("T: enter...");
		return null;
	}
}
