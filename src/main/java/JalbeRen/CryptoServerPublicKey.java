/*
 * Wraps a CryptoServer key handle as a Java PublicKey that reports the X.509 format. The encoded
 * bytes are built on demand: getEncoded fetches the key's attributes from the server through the
 * provider and turns them into an X.509 public key info structure.
 */
package JalbeRen;

import CryptoServerAPI.CryptoServerException;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.IOException;
import java.security.PublicKey;
import java.text.ParseException;

/**
 * Represents the public key for the Crypto Server
 *
 */
final public class CryptoServerPublicKey extends CryptoServerKey implements PublicKey {
	final static long serialVersionUID = 4927790380554711268L;

	CryptoServerPublicKey(CryptoServerProvider provider, String alg, CryptoServerCXI_2.Key key) {
		super(provider, alg, key);
		Log.log("T: enter...");
	}

	@Override
	public String getFormat() {
		Log.log("T: enter...");
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		Log.log("T: enter...");
		byte[] ret = null;
		CryptoServerCXI_2.KeyAttributes attr = null;

		try {
			attr = provider.cs.getKeyAttributes(key, true);
			ret = CertBuilder.buildPublicKeyInfoX509(attr);
		} catch (IOException e1) {
			Log.log("E: "+e1.getMessage());
			e1.printStackTrace();
		} catch (CryptoServerException e1) {
			Log.log("E: "+e1.getMessage());
			e1.printStackTrace();
		} catch (ParseException e) {
			Log.log("E: "+e.getMessage());
			e.printStackTrace();
		}
		// Stays null if fetching the attributes or building the encoding fails, because those
		// errors are only logged, so callers must be ready for a null encoding.
		return ret;
	}

}
