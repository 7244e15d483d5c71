/*
 * Generates key pairs inside the CryptoServer. The initialize calls fill one KeyAttributes object
 * that is kept across calls, and generateKeyPair sends it over the provider's CXI connection, then
 * wraps the single returned handle as both the public and the private key.
 */
package JalbeRen;

import CryptoServerAPI.CryptoServerException;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

/**
 * KeyPairGenerator SPI: the CryptoServer generates the pair, and both keys are bound to its one
 * CXI key handle.
 */
final class CryptoServerKeyPairGenerator extends KeyPairGeneratorSpi {
	private final CryptoServerProvider provider;
	private final String alg;
	/**
	 * Sent as is on every generateKeyPair, so a size or curve set by an initialize call holds for
	 * every later pair until it is changed; algo is fixed by the constructor.
	 */
	private final CryptoServerCXI_2.KeyAttributes attr = new CryptoServerCXI_2.KeyAttributes();

	CryptoServerKeyPairGenerator(CryptoServerProvider provider, String alg) {
		Log.log("T: enter...");
		this.provider = provider;
		this.alg = alg;
		attr.algo = alg;
	}

	@Override
	public void initialize(int keysize, SecureRandom random) {
		Log.log("T: enter...");
		attr.size = keysize;
		// Clearing the curve means a curve from an earlier call is not sent along with the new
		// size.
		attr.curve = null;
	}

	/** Only an EC generator takes parameters: the curve of an ECGenParameterSpec. */
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		Log.log("T: enter...");
		if (!alg.equals("EC") || !(params instanceof ECGenParameterSpec)) {
			throw new InvalidAlgorithmParameterException("unsupported parameters for " + alg);
		}
		// Only the curve name changes; a size from an earlier initialize(int) stays in attr.
		attr.curve = ((ECGenParameterSpec)params).getName();
	}

	@Override
	public KeyPair generateKeyPair() {
		Log.log("T: enter...");
		try {
			CryptoServerCXI_2.Key key = provider.cs.generateKey(attr);
			// Both keys get the same handle; which half of the pair a key stands for comes only
			// from its class.
			return new KeyPair(new CryptoServerPublicKey(provider, alg, key), new CryptoServerPrivateKey(provider, alg, key));
		} catch (IOException | CryptoServerException e) {
			Log.log("E: "+e.getMessage());
			// The SPI method declares no checked exceptions, so device and I/O failures surface as
			// the unchecked ProviderException.
			throw new ProviderException(e);
		}
	}
}
