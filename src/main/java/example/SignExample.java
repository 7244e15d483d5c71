package example;

import JalbeRen.CryptoServerProvider;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

/**
 * Signs a text with a key pair generated in the CryptoServer and verifies the signature through
 * the provider and, with the exported public key, through the JDK's own provider.
 * Usage: SignExample <algorithm, e.g. SHA256withECDSA> <text>; the CryptoServer's address is the
 * system property cryptoserver.device.
 */
public class SignExample {
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: SignExample <algorithm> <text>");
			// Exit code 2 means bad usage; 1 means a security failure.
			System.exit(2);
		}
		String alg = args[0];
		byte[] text = args[1].getBytes(StandardCharsets.UTF_8);
		CryptoServerProvider provider = new CryptoServerProvider(System.getProperty("cryptoserver.device", "3001@localhost"));
		try {
			Signature signer = Signature.getInstance(alg, provider);
			// The text after "with", with ECDSA renamed: SHA256withECDSA gives EC, and NONEwithRSA
			// gives RSA. getInstance above has already refused names the provider lacks.
			String keyAlg = alg.substring(alg.indexOf("with") + 4).replace("ECDSA", "EC");
			// Not initialised, so size 0 and no curve go to the CryptoServer.
			KeyPair pair = KeyPairGenerator.getInstance(keyAlg, provider).generateKeyPair();

			signer.initSign(pair.getPrivate());
			signer.update(text);
			byte[] signature = signer.sign();
			System.out.println("signature: " + HexFormat.of().formatHex(signature));

			Signature verifier = Signature.getInstance(alg, provider);
			verifier.initVerify(pair.getPublic());
			verifier.update(text);
			System.out.println("verified by CryptoServer: " + verifier.verify(signature));

			// Rebuilding the key through X509EncodedKeySpec and the default KeyFactory shows that
			// the export is standard SubjectPublicKeyInfo.
			PublicKey exported = KeyFactory.getInstance(keyAlg).generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
			// No provider is named, and this one is never added to Security, so a JDK provider
			// verifies.
			Signature jdk = Signature.getInstance(alg);
			jdk.initVerify(exported);
			jdk.update(text);
			System.out.println("verified by " + jdk.getProvider().getName() + ": " + jdk.verify(signature));
		} catch (GeneralSecurityException e) {
			System.err.println(e);
			System.exit(1);
		}
	}
}
