// Stand-in for the CryptoServer device and its CXI Java API (see README). Keys are generated and
// held in this process; sign and verify do the real arithmetic with the JDK's and BouncyCastle's
// engines. The system property cryptoserver.fips=true puts it in FIPS mode.
package CryptoServerCXI;

import CryptoServerAPI.CryptoServerException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jcajce.provider.util.DigestFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

public class CryptoServerCXI_2 {
	/** FIPS usage mark: the key may sign and verify with the padding it is marked for */
	public static final int FIPS_USAGE_SIGN_VERIFY = 1;
	private static final int ERROR_FIPS_MECH = -1335361264;
	private static final int ERROR_FAILED = -1;
	private static final int PAD_PKCS1 = 16384;
	private static final int PAD_PSS = 24576;
	private static final Provider BC = new BouncyCastleProvider();

	private final boolean fips;

	/** Handle of a key held by the CryptoServer. */
	public static final class Key {
		private final String algo, curve;
		private final KeyPair pair;
		private final int fipsUsage, fipsPad;

		private Key(String algo, String curve, KeyPair pair, int fipsUsage, int fipsPad) {
			this.algo = algo;
			this.curve = curve;
			this.pair = pair;
			this.fipsUsage = fipsUsage;
			this.fipsPad = fipsPad;
		}
	}

	/** What the CryptoServer reports of a key, or is asked to generate or set. */
	public static class KeyAttributes {
		public String algo; // "RSA", "DSA" or "EC"
		public int size; // bits, to generate
		public String curve; // EC curve name
		public BigInteger modulus, exponent; // RSA
		public BigInteger p, q, g, y; // DSA
		public ECPoint point; // EC
		public int fipsUsage, fipsPad; // FIPS usage mark and the padding it allows
	}

	public static class ByteArray {
	}

	public CryptoServerCXI_2(String device) throws IOException, CryptoServerException {
		fips = Boolean.getBoolean("cryptoserver.fips");
	}

	/** Generates a key pair of attr.algo with attr.size bits or on attr.curve (device defaults when unset). */
	public Key generateKey(KeyAttributes attr) throws IOException, CryptoServerException {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(attr.algo);
			String curve = null;
			if (attr.algo.equals("EC")) {
				curve = attr.curve != null ? attr.curve : "secp" + (attr.size > 0 ? attr.size : 256) + "r1";
				kpg.initialize(new ECGenParameterSpec(curve));
			} else if (attr.size > 0) {
				kpg.initialize(attr.size);
			}
			return new Key(attr.algo, curve, kpg.generateKeyPair(), 0, 0);
		} catch (GeneralSecurityException e) {
			throw new CryptoServerException(ERROR_FAILED, e.toString());
		}
	}

	public KeyAttributes getKeyAttributes(Key key, boolean publicOnly) throws IOException, CryptoServerException {
		KeyAttributes attr = new KeyAttributes();
		attr.algo = key.algo;
		attr.curve = key.curve;
		attr.fipsUsage = key.fipsUsage;
		attr.fipsPad = key.fipsPad;
		PublicKey pub = key.pair.getPublic();
		if (pub instanceof RSAPublicKey rsa) {
			attr.modulus = rsa.getModulus();
			attr.exponent = rsa.getPublicExponent();
		} else if (pub instanceof DSAPublicKey dsa) {
			attr.p = dsa.getParams().getP();
			attr.q = dsa.getParams().getQ();
			attr.g = dsa.getParams().getG();
			attr.y = dsa.getY();
		} else {
			attr.point = ((ECPublicKey)pub).getW();
		}
		return attr;
	}

	/** Sets the FIPS usage of a key; returns the handle of the updated key. */
	public Key setKeyAttributes(Key key, KeyAttributes attr) throws IOException, CryptoServerException {
		return new Key(key.algo, key.curve, key.pair, attr.fipsUsage, attr.fipsPad);
	}

	public byte[] sign(int flags, Key key, int mech, byte[] mechParam, byte[] data, ByteArray iv)
			throws IOException, CryptoServerException {
		try {
			Signature s = start(key, mech, mechParam, data, true);
			if (s != null) {
				return s.sign();
			}
			RSAPrivateKey k = (RSAPrivateKey)key.pair.getPrivate();
			return BigIntegers.asUnsignedByteArray(BigIntegers.getUnsignedByteLength(k.getModulus()),
					new BigInteger(1, data).modPow(k.getPrivateExponent(), k.getModulus()));
		} catch (GeneralSecurityException e) {
			throw new CryptoServerException(ERROR_FAILED, e.toString());
		}
	}

	public boolean verify(int flags, Key key, int mech, byte[] mechParam, byte[] data, byte[] signature, ByteArray iv)
			throws IOException, CryptoServerException {
		try {
			Signature s = start(key, mech, mechParam, data, false);
			if (s != null) {
				return s.verify(signature);
			}
			RSAPublicKey k = (RSAPublicKey)key.pair.getPublic();
			return new BigInteger(1, signature).modPow(k.getPublicExponent(), k.getModulus()).equals(new BigInteger(1, data));
		} catch (GeneralSecurityException e) {
			throw new CryptoServerException(ERROR_FAILED, e.toString());
		}
	}

	/**
	 * mech = pad | format | hash. Returns the engine of the mechanism, initialised and given the
	 * data (a DigestInfo for PKCS#1 v1.5), or null for raw RSA (pad 0).
	 */
	private Signature start(Key key, int mech, byte[] mechParam, byte[] data, boolean sign)
			throws GeneralSecurityException, IOException, CryptoServerException {
		int pad = mech & 0xF000;
		if (fips && (key.fipsUsage != FIPS_USAGE_SIGN_VERIFY || key.fipsPad != pad)) {
			throw new CryptoServerException(ERROR_FIPS_MECH, "mechanism not allowed for this key in FIPS mode");
		}
		Signature s;
		if (!key.algo.equals("RSA")) {
			s = Signature.getInstance(key.algo.equals("EC") ? "NONEwithECDSA" : "NONEwithDSA", BC);
		} else if (pad == PAD_PSS) {
			ByteBuffer param = ByteBuffer.wrap(mechParam);
			s = Signature.getInstance("NONEwithRSASSA-PSS", BC);
			s.setParameter(new PSSParameterSpec(hashName(param.getInt()), "MGF1",
					new MGF1ParameterSpec(hashName(param.getInt())), param.getInt(), 1));
		} else if (pad == PAD_PKCS1) {
			s = Signature.getInstance("NONEwithRSA", BC);
			AlgorithmIdentifier hash = new AlgorithmIdentifier(DigestFactory.getOID(hashName(mech & 0xFF)), DERNull.INSTANCE);
			data = new DigestInfo(hash, data).getEncoded();
		} else {
			return null;
		}
		if (sign) {
			s.initSign(key.pair.getPrivate());
		} else {
			s.initVerify(key.pair.getPublic());
		}
		s.update(data);
		return s;
	}

	private static String hashName(int id) throws NoSuchAlgorithmException {
		return switch (id) {
			case 16 -> "SHA-1";
			case 32 -> "RIPEMD160";
			case 48 -> "SHA-224";
			case 64 -> "SHA-256";
			case 80 -> "MD5";
			case 96 -> "SHA-384";
			case 112 -> "SHA-512";
			case 128 -> "SHA3-224";
			case 144 -> "SHA3-256";
			case 160 -> "SHA3-384";
			case 176 -> "SHA3-512";
			default -> throw new NoSuchAlgorithmException("unknown hash id " + id);
		};
	}
}
