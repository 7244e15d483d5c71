package JalbeRen;

import CryptoServerCXI.CryptoServerCXI_2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;

/** Builds encodings from the key attributes that the CryptoServer reports. */
final class CertBuilder {

	/**
	 * DER X.509 SubjectPublicKeyInfo of the public components (RSA modulus and exponent, DSA p q g
	 * y, EC curve and point); ParseException when they don't form a key.
	 */
	static byte[] buildPublicKeyInfoX509(CryptoServerCXI_2.KeyAttributes attr) throws ParseException {
		// Every failure below leaves as ParseException, so callers handle one checked exception
		// type.
		Log.log("T: enter...");
		try {
			KeySpec spec;
			switch (attr.algo) {
			case "RSA":
				spec = new RSAPublicKeySpec(attr.modulus, attr.exponent);
				break;
			case "DSA":
				spec = new DSAPublicKeySpec(attr.y, attr.p, attr.q, attr.g);
				break;
			case "EC":
				// An EC key needs its curve as domain parameters, and resolving an unknown curve
				// name throws, which then becomes ParseException.
				AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
				params.init(new ECGenParameterSpec(attr.curve));
				spec = new ECPublicKeySpec(attr.point, params.getParameterSpec(ECParameterSpec.class));
				break;
			default:
				throw new ParseException("unknown key algorithm " + attr.algo, 0);
			}
			// attr.algo doubles as the KeyFactory name, which the switch limits to RSA, DSA and
			// EC; a JDK public key encodes as X.509 SubjectPublicKeyInfo.
			return KeyFactory.getInstance(attr.algo).generatePublic(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			Log.log("E: "+e.getMessage());
			throw new ParseException(e.toString(), 0);
		}
	}
}
