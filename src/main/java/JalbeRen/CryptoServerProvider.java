package JalbeRen;

import CryptoServerAPI.CryptoServerException;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.concurrent.Callable;

/**
 * JCA provider of Signatures and KeyPairGenerators whose keys live in a CryptoServer, reached
 * through the CXI connection cs.
 */
public class CryptoServerProvider extends Provider {
	final static long serialVersionUID = 1L;

	/** provider of the standard digests */
	static final String PROVIDER_HASH = "SUN";

	enum FipsUsage {
		USAGE_SIGN_VERIFY(CryptoServerCXI_2.FIPS_USAGE_SIGN_VERIFY);

		final int value;

		FipsUsage(int value) {
			this.value = value;
		}
	}

	/**
	 * transient because a Provider is Serializable; the connection is not written out.
	 */
	final transient CryptoServerCXI_2 cs;

	/** Opens the CXI connection to the CryptoServer at device, e.g. "3001@localhost". */
	public CryptoServerProvider(String device) throws IOException, CryptoServerException {
		super("CryptoServer", "1.0", "CryptoServer signatures and keys");
		Log.log("T: enter...");
		cs = new CryptoServerCXI_2(device);
		// hashAlgo of CryptoServerSignature: 0 for NONE, 10 + index for the others
		String[] hashes = {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "MD5", "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512"};
		// Indexed by algo - 1: 1 RSA, 2 DSA, 4 ECDSA. Index 2 is null because algo 3 is never
		// registered. E.g. algo 4 and i 2 give SHA256withECDSA with hashAlgo 12.
		String[] keys = {"RSA", "DSA", null, "ECDSA"};
		for (int algo : new int[] {1, 2, 4}) {
			// i = -1 registers the NONE variant.
			for (int i = -1; i < hashes.length; i++) {
				String alg = (i < 0 ? "NONE" : hashes[i]) + "with" + keys[algo - 1];
				int hashAlgo = i < 0 ? 0 : 10 + i;
				service("Signature", alg, CryptoServerSignature.class, () -> new CryptoServerSignature(this, alg, algo, hashAlgo));
			}
		}
		// Served by SUN: each request returns a new SUN MessageDigest.
		for (String alg : new String[] {"SHA-224", "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512"}) {
			service("MessageDigest", alg, MessageDigest.class, () -> MessageDigest.getInstance(alg, PROVIDER_HASH));
		}
		for (String alg : new String[] {"RSA", "DSA", "EC"}) {
			service("KeyPairGenerator", alg, CryptoServerKeyPairGenerator.class, () -> new CryptoServerKeyPairGenerator(this, alg));
		}
	}

	/**
	 * The default newInstance would call a public constructor of impl by reflection. These classes
	 * need the provider and algorithm, so the factory is called instead and param is ignored.
	 */
	private void service(String type, String alg, Class<?> impl, Callable<Object> create) {
		putService(new Service(this, type, alg, impl.getName(), null, null) {
			@Override
			public Object newInstance(Object param) throws NoSuchAlgorithmException {
				try {
					return create.call();
				} catch (NoSuchAlgorithmException e) {
					throw e;
				} catch (Exception e) {
					throw new NoSuchAlgorithmException(e);
				}
			}
		});
	}

	/**
	 * Marks the key in the CryptoServer for usage with the padding mech_pad and returns the updated
	 * key, of the same kind, on the handle the CryptoServer gives back.
	 */
	CryptoServerKey setFipsUsage(CryptoServerKey key, FipsUsage usage, int mech_pad) throws IOException, CryptoServerException {
		Log.log("T: enter...");
		CryptoServerCXI_2.KeyAttributes attr = new CryptoServerCXI_2.KeyAttributes();
		attr.fipsUsage = usage.value;
		attr.fipsPad = mech_pad;
		CryptoServerCXI_2.Key updated = cs.setKeyAttributes(key.key, attr);
		// Keeps the kind: a private key stays private, and any other key becomes a public key.
		if (key instanceof CryptoServerPrivateKey) {
			return new CryptoServerPrivateKey(this, key.getAlgorithm(), updated);
		}
		return new CryptoServerPublicKey(this, key.getAlgorithm(), updated);
	}
}
