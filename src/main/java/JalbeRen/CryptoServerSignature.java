/*
 * Implements the JCA signature engine on top of the CryptoServer. The constructor fixes the key
 * algorithm and turns the algorithm and hash ids into mechanism parts. An init call picks a key of
 * this provider and sets the mode. Updates feed either a local MessageDigest or a raw byte buffer.
 * Sign or verify sends the digest or the raw data to the server with the OR of the padding, format
 * and hash parts, plus optional PSS parameters. If the server reports one specific error code,
 * both sign and verify swap the key through provider.setFipsUsage and retry once.
 */
package JalbeRen;

import CryptoServerAPI.CryptoServerException;
import CryptoServerAPI.CryptoServerUtil;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/** This is a Signature SPI implementation of CryptoServer
 */

public class CryptoServerSignature extends SignatureSpi {

    // mode constants
    private final static int MODE_SIGN = 1;
    private final static int MODE_VERIFY = 2;

    // private key, if initialized for signing
    private CryptoServerPrivateKey skey;

    // public key, if initialized for verifying
    private CryptoServerPublicKey pkey;

    // mode
    private int mode;

    // mechanism parts passed to the CryptoServer
    private int mech_pad;
    private int mech_format;
	private int mech_hash;
	/**
	 * Stays null unless engineSetParameter gets a PSSParameterSpec; after that it holds three
	 * 4-byte ints: the hash id, the MGF1 hash id and the salt length.
	 */
	private byte mech_param[];
	private final CryptoServerProvider provider;

	private final String keyAlgo;
	/**
	 * Only set when hashAlgo is non-zero, while buffer is only set when hashAlgo is 0, so each
	 * instance uses exactly one of the two.
	 */
	private MessageDigest md;
	private ByteArrayOutputStream buffer;
	/**
	 * 0 selects raw-data mode; any other accepted value lies in 10 to 19, because getHashName
	 * throws for everything else.
	 */
	private final int hashAlgo;

    /**
     * Throws NoSuchAlgorithmException if algo is not 1, 2 or 4, if hashAlgo is not 0 and lies
     * outside 10 to 19, or if no digest instance can be created.
     */
    CryptoServerSignature(Provider provider, String alg, 
        int algo, int hashAlgo) throws NoSuchAlgorithmException {
		Log.log("T: enter...");
        String hash = null;
    	this.provider = (CryptoServerProvider)provider;
        this.hashAlgo = hashAlgo;
        mech_pad  = 0;
        mech_format  = 0;
		mech_hash  = 0;
		mech_param = null;
        switch (algo) {
        case 1: // RSA
			keyAlgo = "RSA";
			mech_pad = 16384;
            mech_format = 0;
            break;
        case 2: // DSA
            keyAlgo = "DSA";
                mech_format = 1024;
                mech_pad  = 0;
            break;
        case 4: // ECDSA
            keyAlgo = "EC";
            mech_pad  = 0;
			mech_format = 1024;
            break;
        default:
			throw new NoSuchAlgorithmException();
        }
        // Raw mode also clears mech_pad, so RSA with hashAlgo 0 sends 0 | 0 | 0 as the mechanism
        // instead of 16384.
        if (hashAlgo == 0) {
			// raw data is collected and passed to the CryptoServer unhashed
			buffer = new ByteArrayOutputStream();
			mech_hash = 0;
			mech_pad  = 0;
		}
		else {
			hash = getHashName(hashAlgo);
			mech_hash = selectHashAlgoCXI(hash);
			try {
				switch (hashAlgo) {
					// SHA-224 and SHA3 digests are computed by CryptoServerProvider itself
					case 11:
					case 16:
					case 17:
					case 18:
					case 19:
						md = MessageDigest.getInstance(hash, this.provider);
						break;
					default:
						md = MessageDigest.getInstance(hash, CryptoServerProvider.PROVIDER_HASH);
				}
			}
			catch (Exception e) {
				Log.log("E: "+e.getMessage());
				throw new NoSuchAlgorithmException("Algorithm " + hash
												   + " of Provider "
												   + CryptoServerProvider.PROVIDER_HASH
												   + " not found");
							  
			}
		}
    }


    /**
     * @exception InvalidKeyException if key is not a CryptoServerPrivateKey
     * of this provider and key algorithm
     */
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		Log.log("T: enter...");
        if (!(privateKey instanceof CryptoServerPrivateKey)) {
            throw new InvalidKeyException();
        }
        skey = (CryptoServerPrivateKey)privateKey;
        // Compares provider instances by identity, so a key from a different CryptoServerProvider
        // object is rejected; the key algorithm must also equal keyAlgo, for example "EC" for algo
        // 4.
        if ((skey.provider != provider) || !keyAlgo.equals(skey.getAlgorithm())) {
            throw new InvalidKeyException();
        }
        // Mode is only set after both checks pass, so a failed init leaves the previous mode in
        // place.
        mode = MODE_SIGN;
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		Log.log("T: enter...");
        if (!(publicKey instanceof CryptoServerPublicKey)) {
            throw new InvalidKeyException();
        }
        pkey = (CryptoServerPublicKey)publicKey;
        if ((pkey.provider != provider) || !keyAlgo.equals(pkey.getAlgorithm())) {
            throw new InvalidKeyException();
        }
        mode = MODE_VERIFY;
    }

    protected void engineUpdate(byte b) {
		Log.log("T: enter...");
		// In raw mode the bytes are kept for the server; otherwise they are hashed locally and
		// only the digest reaches the server.
		if (hashAlgo == 0) {
			buffer.write(b);
		}
		else {
			md.update(b);
		}
    }

    protected void engineUpdate(byte[] b, int off, int len) {
		Log.log("T: enter...");
		if (hashAlgo == 0) {
			buffer.write(b, off, len);
		}
		else {
			md.update(b, off, len);
		}
    }
    
	/* 
		* signSetFipsProp 
			* calls signing functionality of CryptoServerCXI
			* checks if mechAllowedForFips
			* if necessary sets the right flag
			* then again calls signing functionality of CryptoServerCXI
			* returns the result
	*/
	protected byte[] signSetFipsProp(int flags, byte[] hash, CryptoServerCXI_2.ByteArray bhash) throws IOException, CryptoServerException {
		byte[] ret = null;
		try {
			// Example mechanism: RSA with SHA-256 gives 16384 | 0 | 64 = 16448, and after PSS
			// setup mech_pad is 24576, giving 24576 | 0 | 64 = 24640.
			ret = provider.cs.sign(
							flags,
							skey.key, 
							mech_pad | mech_format|mech_hash,
							mech_param,
							hash,
							bhash
			);
		} catch (CryptoServerException e) {
			// Only this one error code leads to a retry. The key returned by setFipsUsage replaces
			// skey, so later signatures from this instance use it directly. A failure on the retry
			// propagates to the caller.
			if (e.ErrorCode == -1335361264) {
				skey = (CryptoServerPrivateKey)provider.setFipsUsage(skey, CryptoServerProvider.FipsUsage.USAGE_SIGN_VERIFY, mech_pad);
				ret = provider.cs.sign(
								flags,
								skey.key, 
								mech_pad | mech_format|mech_hash,
								mech_param,
								hash,
								bhash
				);
			}
			else throw e;
		}
		return ret;
	}

    protected byte[] engineSign() throws SignatureException 
         {
			
			Log.log("T: enter...");
			byte signature[] = null;
			byte hash[] = null;
        // Without a prior engineInitSign, mode is 0 or MODE_VERIFY, so the call fails here.
        if (mode != MODE_SIGN) {
            throw new SignatureException();
        }
       	// The collected data is taken and cleared before the server call, so the next signature
       	// starts empty even if this one fails.
       	if (hashAlgo == 0) {
			hash = buffer.toByteArray();
			buffer.reset();
		}
		else {
       		hash = md.digest();
            md.reset();
		}
		// any failure is reported as a SignatureException
	 	try {
			// Flags 0 and a null ByteArray are passed, and the whole digest or raw buffer goes in
			// the hash argument.
			signature = signSetFipsProp(
							0,
							hash, 
							null
			);
		} catch (Exception e) {
			Log.log("E: "+e.getMessage());
			// Keeps the original exception as the cause while meeting the SignatureSpi contract.
			SignatureException ex = new SignatureException(e.toString());
			ex.initCause(e);
			throw ex;
        }
        return signature;
       
    }

    protected int engineSign(byte[] outbuf, int offset, int len) 
        throws SignatureException {
		Log.log("T: enter...");
        byte[] sig = engineSign();
        // A 256-byte signature with len 128 throws before anything is copied; otherwise the whole
        // signature is written at offset and its length is returned.
        if (sig.length > len) {
            throw new SignatureException("Buffer too small");
        }
        System.arraycopy(sig, 0, outbuf, offset, sig.length);
        return sig.length;
    }


	/**
	 * Works like signSetFipsProp for verification: the same error code replaces pkey through
	 * setFipsUsage and retries once, and any other error propagates.
	 */
	protected boolean verifySetFipsProp(int flags, byte[] hash, byte[] signature, CryptoServerCXI_2.ByteArray bhash) throws IOException, CryptoServerException {
			boolean ret = false;
			try {
				ret = provider.cs.verify(
								flags,
								pkey.key, 
								mech_pad | mech_format|mech_hash,
								mech_param,
								hash,
								signature,
								bhash
				);
			} catch (CryptoServerException e) {
				if (e.ErrorCode == -1335361264) {
						pkey = (CryptoServerPublicKey)provider.setFipsUsage(pkey, CryptoServerProvider.FipsUsage.USAGE_SIGN_VERIFY, mech_pad);
						ret = provider.cs.verify(
						flags,
						pkey.key, 
						mech_pad | mech_format |mech_hash,
						mech_param,
						hash,
						signature,
						bhash
						);
				}
				else throw e;
			}
			return ret;
	}
	
    protected boolean engineVerify(byte[] signature) throws SignatureException 
        {
			
			Log.log("T: enter...");
			boolean ret = false;
			byte hash[] = null;
	        if (mode != MODE_VERIFY) {
	            throw new SignatureException();
	        }
        	// As in engineSign, the collected data is consumed before the server call, so a failed
        	// verify still starts the next one empty.
        	if (hashAlgo == 0) {
				hash = buffer.toByteArray();
				buffer.reset();
			}
			else {
				hash = md.digest();
		   		md.reset();
			}
			
			// any failure is reported as a SignatureException
 			try {
				 // Returns the server's boolean result; any exception, including one from a failed
				 // retry, is turned into a SignatureException below.
				 ret = verifySetFipsProp(0,
										 hash,
										 signature,
										 null
				);
			} catch (Exception e) {
				Log.log("E: "+e.getMessage());
				SignatureException ex = new SignatureException(e.toString());
				ex.initCause(e);
				throw ex;
            }
            return ret;
        }

    protected boolean engineVerify(byte[] sigBytes, int offset, int length) 
            throws SignatureException {
		Log.log("T: enter...");
        // Copies exactly length bytes starting at offset, so the one-argument engineVerify gets
        // just the signature.
        byte[] sigBytesCopy = new byte[length];
        System.arraycopy(sigBytes, offset, sigBytesCopy, 0, length);
        return engineVerify(sigBytesCopy);
    }

	protected void engineSetParameter(AlgorithmParameterSpec pssSpec) throws InvalidAlgorithmParameterException {
		
		Log.log("T: enter...");
		// A null spec only clears mech_param, and any spec that is not a PSSParameterSpec is
		// rejected.
		if (pssSpec == null) {
			mech_param = null;
		} else if (!(pssSpec instanceof PSSParameterSpec)) {
				throw new InvalidAlgorithmParameterException("invalid AlgorithmParameterSpec");
		} else {
			PSSParameterSpec spec_pss = (PSSParameterSpec)pssSpec;
			// This local variable shadows the hashAlgo field and holds a digest name, not a
			// numeric id.
			String hashAlgo = spec_pss.getDigestAlgorithm();

			int saltLen = 0;
			int trailerField= 0;
			int hashId = 0;
			int mgf1HashId = 0;
			try {
				// Names are mapped by selectHashAlgoCXI, so "SHA-256" becomes 64; an unknown name
				// becomes an InvalidAlgorithmParameterException.
				hashId = selectHashAlgoCXI(hashAlgo);
			} catch (Exception e1) {
				Log.log("E: "+e1.getMessage());
				throw new InvalidAlgorithmParameterException("unsupported digest algorithm: " + hashAlgo);
			}

			AlgorithmParameterSpec mgfSpec_pss = spec_pss.getMGFParameters();
			// Only the MGF1 function is accepted, and only with an MGF1ParameterSpec as its
			// parameters.
			if (!spec_pss.getMGFAlgorithm().equals("MGF1") ||
					 !(mgfSpec_pss instanceof MGF1ParameterSpec)){
				throw new InvalidAlgorithmParameterException("invalid MGF algorithm");
			}

			trailerField = spec_pss.getTrailerField();
			if (trailerField != 1) {
				throw new InvalidAlgorithmParameterException("invalid trailer field value [has to be == 1]");
			}

			MGF1ParameterSpec spec_mgf1 = (MGF1ParameterSpec)mgfSpec_pss;
			String mgf1HashAlgo = spec_mgf1.getDigestAlgorithm();
			try {
				mgf1HashId = selectHashAlgoCXI(mgf1HashAlgo);
			} catch (Exception e1) {
				Log.log("E: "+e1.getMessage());
				throw new InvalidAlgorithmParameterException("unsupported mgf1 digest algorithm: " + mgf1HashAlgo);
			}
			
			saltLen = spec_pss.getSaltLength();
			// PSS padding
			mech_pad  = 24576;
			// Byte layout: 0-3 hash id, 4-7 MGF1 hash id, 8-11 salt length, each written by
			// store_int4. For example, SHA-256 for both with salt 32 stores 64, 64 and 32.
			mech_param = new byte[12];

			CryptoServerUtil.store_int4(hashId, mech_param, 0);
			CryptoServerUtil.store_int4(mgf1HashId, mech_param, 4);
			CryptoServerUtil.store_int4(saltLen, mech_param, 8);
		}
	}

    /**
     * No parameters are reported, so the result is always null.
     */
    @Deprecated
    protected Object engineGetParameter(String param) {
		Log.log("T: enter...");
        return null;
    }

    @Deprecated
    protected void engineSetParameter(String param, Object value) {
		Log.log("T: enter...");
        // not supported, does nothing
    }
	/**
		 * helper-method to get the hash name for hash algo
		 *
		 * @param hashAlgo hash algorithm id
		 * @return Java string of hash name
		 * @throws NoSuchAlgorithmException
		 */
	    private static String getHashName(int hashAlgo) throws NoSuchAlgorithmException {
			// Maps the numeric ids 10 to 19 to JCA digest names. For example, 12 gives "SHA-256",
			// which the constructor then maps to 64 through selectHashAlgoCXI.
			String hashName = null;
			switch(hashAlgo) {
				case 10:
					hashName = "SHA-1";
					break;
				case 11:
					hashName = "SHA-224";
					break;
				case 12:
					hashName = "SHA-256";
					break;
				case 13:
					hashName = "SHA-384";
					break;
				case 14:
					hashName = "SHA-512";
					break;
				case 15:
					hashName = "MD5";
					break;
				case 16:
					hashName = "SHA3-224";
					break;
				case 17:
					hashName = "SHA3-256";
					break;
				case 18:
					hashName = "SHA3-384";
					break;
				case 19:
					hashName = "SHA3-512";
					break;
				default:
					throw new NoSuchAlgorithmException();
			}
			return hashName;
		}

		/**
		 * helper-method to select the hashId to select a Digest algorithm in Java
		 *
		 * @param hashAlgo a valid Java name of a digest algorithm
		 * @return id of hashAlgorithm that should be padded
		 * @throws NoSuchAlgorithmException
		 */
    	private static int selectHashAlgoCXI(String hashAlgo) throws NoSuchAlgorithmException {
			// Also accepts "RMD-160" (32), which getHashName never returns, so that name can only
			// arrive through a PSS spec; unknown names throw NoSuchAlgorithmException.
			int hashAlgoCXI = 0;
			switch (hashAlgo) {
				case "SHA-1":
					hashAlgoCXI = 16;
					break;
				case "SHA-224":
					hashAlgoCXI = 48;
					break;
				case "SHA-256":
					hashAlgoCXI = 64;
					break;
				case "SHA-384":
					hashAlgoCXI = 96;
					break;
				case "SHA-512":
					hashAlgoCXI = 112;
					break;
				case "MD5":
					hashAlgoCXI = 80;
					break;
				case "RMD-160":
					hashAlgoCXI = 32;
					break;
				case "SHA3-224":
					hashAlgoCXI = 128;
					break;
				case "SHA3-256":
					hashAlgoCXI = 144;
					break;
				case "SHA3-384":
					hashAlgoCXI = 160;
					break;
				case "SHA3-512":
					hashAlgoCXI = 176;
					break;
				default:
					throw new NoSuchAlgorithmException();
			}
			return hashAlgoCXI;
		}
}
