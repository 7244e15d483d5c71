/*
 * Runs the provider end to end against a CryptoServer at 3001@localhost. Each test builds keys
 * through the provider's KeyPairGenerators, signs and verifies through its Signatures, and checks
 * exported public keys against the JDK's own engines. The failure cases check which exception each
 * misuse raises. One test switches on FIPS mode through a system property before it opens the
 * connection.
 */
package JalbeRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CryptoServerCXI.CryptoServerCXI_2;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class CryptoServerProviderTest {
	private static final byte[] MSG = "message".getBytes(StandardCharsets.UTF_8);
	/**
	 * Each row pairs the KeyPairGenerator name with the suffix of the Signature names; the two
	 * differ only for EC (EC versus ECDSA).
	 */
	private static final String[][] KINDS = {{"RSA", "RSA"}, {"DSA", "DSA"}, {"EC", "ECDSA"}};
	/**
	 * SHA-256 for both the message and MGF1, a 32-byte salt and trailer field 1; the JDK verifier
	 * gets the same spec, so both sides agree.
	 */
	private static final PSSParameterSpec PSS = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);

	private final CryptoServerProvider provider;

	CryptoServerProviderTest() throws Exception {
		// JUnit builds a new instance for each test, so each test opens its own connection.
		provider = new CryptoServerProvider("3001@localhost");
	}

	private static KeyPair pair(CryptoServerProvider provider, String alg) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg, provider);
		if (alg.equals("EC")) {
			// The generator accepts a parameter spec only for EC (an ECGenParameterSpec); RSA and
			// DSA get a 2048-bit size instead.
			kpg.initialize(new ECGenParameterSpec("secp384r1"));
		} else {
			kpg.initialize(2048);
		}
		return kpg.generateKeyPair();
	}

	private static byte[] sign(Signature s, PrivateKey key) throws Exception {
		s.initSign(key);
		s.update(MSG);
		return s.sign();
	}

	private static boolean verify(Signature s, PublicKey key, byte[] data, byte[] sig) throws Exception {
		s.initVerify(key);
		s.update(data);
		return s.verify(sig);
	}

	private static PublicKey exported(PublicKey key) throws Exception {
		assertEquals("X.509", key.getFormat());
		// Rebuilding the key from its X.509 encoding with the default providers shows that the
		// encoding is a standard SubjectPublicKeyInfo.
		return KeyFactory.getInstance(key.getAlgorithm()).generatePublic(new X509EncodedKeySpec(key.getEncoded()));
	}

	@Test
	void signsAndVerifiesWithEachKeyType() throws Exception {
		for (String[] kind : KINDS) {
			KeyPair pair = pair(provider, kind[0]);
			// NONE signs the message unhashed, so hashAlgo 0 is covered beside the hashed ids.
			for (String hash : new String[] {"SHA256", "SHA1", "SHA3-256", "NONE"}) {
				Signature s = Signature.getInstance(hash + "with" + kind[1], provider);
				byte[] sig = sign(s, pair.getPrivate());
				assertTrue(verify(s, pair.getPublic(), MSG, sig), s.getAlgorithm());
				// Changing one letter of the data must make verification of the same signature
				// fail.
				assertFalse(verify(s, pair.getPublic(), "massage".getBytes(StandardCharsets.UTF_8), sig), s.getAlgorithm());
			}
		}
	}

	@Test
	void refusesKeysItCannotUseAndMisuse() throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA", provider);
		// Calling sign before any init must fail, because the JCA Signature checks its state
		// first.
		assertThrows(SignatureException.class, s::sign);
		// This key comes from another provider instance with its own connection, and it is
		// expected to be refused even though its algorithm matches.
		KeyPair other = pair(new CryptoServerProvider("3001@localhost"), "RSA");
		assertThrows(InvalidKeyException.class, () -> s.initSign(other.getPrivate()));
		assertThrows(InvalidKeyException.class, () -> s.initVerify(pair(provider, "DSA").getPublic()));
		// A JDK software key is not a CryptoServer key and must be refused as well.
		assertThrows(InvalidKeyException.class, () -> s.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
		s.initSign(pair(provider, "RSA").getPrivate());
		// A 2048-bit RSA signature is 256 bytes, which does not fit into the 16-byte output
		// buffer.
		assertThrows(SignatureException.class, () -> s.sign(new byte[16], 0, 16));
		// An RSA generator takes no parameter spec; only EC accepts an ECGenParameterSpec.
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> KeyPairGenerator.getInstance("RSA", provider).initialize(new ECGenParameterSpec("secp384r1")));
	}

	@Test
	void exportsPublicKeysThatTheJdkVerifiesWith() throws Exception {
		for (String[] kind : KINDS) {
			KeyPair pair = pair(provider, kind[0]);
			byte[] sig = sign(Signature.getInstance("SHA256with" + kind[1], provider), pair.getPrivate());
			assertTrue(verify(Signature.getInstance("SHA256with" + kind[1]), exported(pair.getPublic()), MSG, sig), kind[0]);
		}
		// The unknown curve name makes AlgorithmParameters.init throw a GeneralSecurityException,
		// which buildPublicKeyInfoX509 turns into a ParseException.
		CryptoServerCXI_2.KeyAttributes attr = new CryptoServerCXI_2.KeyAttributes();
		attr.algo = "EC";
		attr.curve = "no-such-curve";
		assertThrows(ParseException.class, () -> CertBuilder.buildPublicKeyInfoX509(attr));
	}

	@Test
	void signsRsaPssThatTheJdkVerifies() throws Exception {
		KeyPair pair = pair(provider, "RSA");
		Signature s = Signature.getInstance("SHA256withRSA", provider);
		// With PSS parameters set, the provider's SHA256withRSA signature must verify both there
		// and under the JDK's RSASSA-PSS with the same spec.
		s.setParameter(PSS);
		byte[] sig = sign(s, pair.getPrivate());
		assertTrue(verify(s, pair.getPublic(), MSG, sig));
		Signature jdk = Signature.getInstance("RSASSA-PSS");
		jdk.setParameter(PSS);
		assertTrue(verify(jdk, exported(pair.getPublic()), MSG, sig));
	}

	@Test
	void refusesPssParametersItCannotPass() throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA", provider);
		// Each spec is refused for a different reason: it is not a PSS spec at all, names a mask
		// function other than MGF1, uses trailer field 2, or names an unknown digest.
		for (AlgorithmParameterSpec spec : new AlgorithmParameterSpec[] {
				new ECGenParameterSpec("secp384r1"),
				new PSSParameterSpec("SHA-256", "MGF2", MGF1ParameterSpec.SHA256, 32, 1),
				new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 2),
				new PSSParameterSpec("SHA-999", "MGF1", MGF1ParameterSpec.SHA256, 32, 1)}) {
			assertThrows(InvalidAlgorithmParameterException.class, () -> s.setParameter(spec), spec.toString());
		}
	}

	@Test
	void marksKeysForFipsUsageAndRetries() throws Exception {
		CryptoServerProvider fips;
		// The CXI connection reads cryptoserver.fips only when it is opened, so the property is
		// set around the constructor and cleared afterwards for the other tests.
		System.setProperty("cryptoserver.fips", "true");
		try {
			fips = new CryptoServerProvider("3001@localhost");
		} finally {
			System.clearProperty("cryptoserver.fips");
		}
		KeyPair pair = pair(fips, "RSA");
		Signature s = Signature.getInstance("SHA256withRSA", fips);
		// A fresh key has no FIPS usage mark, which the FIPS-mode device refuses, so this sign can
		// pass only if the provider marks the key through setFipsUsage.
		byte[] sig = sign(s, pair.getPrivate());
		assertTrue(verify(Signature.getInstance("SHA256withRSA", fips), pair.getPublic(), MSG, sig));
		// A key's mark allows only one padding, so PSS needs a different mark from the PKCS#1 v1.5
		// signature made just before.
		s.setParameter(PSS);
		// After sign() the object stays initialised for signing, so update and sign can follow
		// without a new initSign.
		s.update(MSG);
		sig = s.sign();
		Signature v = Signature.getInstance("SHA256withRSA", fips);
		v.setParameter(PSS);
		assertTrue(verify(v, pair.getPublic(), MSG, sig));
	}
}
