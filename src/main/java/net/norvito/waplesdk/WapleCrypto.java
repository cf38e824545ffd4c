/*
 * AES and RSA helpers built on cipher transformations supplied by WapleSDKJniManager. encrypt and
 * decrypt derive a 16-byte AES key from a seed string and carry the ciphertext as Base64. Two
 * static keys form the shared state: getRsaPubKey generates a new client key pair that
 * getRsaKeypair returns, and setPublicKey stores the server key that getServerSidePublicKey
 * returns. Each getter returns null until its matching method has run successfully.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WapleCrypto {
	private static KeyPair          rsaKeyPair;
	private static PublicKey        serverPublicKey;

	public static String encrypt(Context aCtx, String aSeed, String aData)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher              cipher=Cipher.getInstance(WapleSDKJniManager.getEncryptAESAlgorithm(aCtx));
		byte[]              raw = new byte[16];
		byte[]              seedBytes;
		seedBytes = aSeed.getBytes("UTF-8");

		// The key is the seed's UTF-8 bytes cut or padded to 16: a 20-byte seed keeps only its
		// first 16, and a 5-byte seed fills raw[0..4] and leaves the rest zero.
		System.arraycopy(seedBytes, 0, raw, 0, (seedBytes.length > raw.length)?raw.length:seedBytes.length);

		SecretKeySpec       skeySpec = new SecretKeySpec(raw, WapleSdkConstants.ENCRYPT_AES_KEY);

		// The same 16 bytes serve as both key and IV, so decrypt must rebuild both from an
		// identical seed to recover the data.
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(raw));

		// Base64.DEFAULT adds line breaks to long output; decrypt's Base64.decode with flag 0 (the
		// same DEFAULT) accepts them.
		return Base64.encodeToString(cipher.doFinal(aData.getBytes("UTF-8")), Base64.DEFAULT);
	}

	public static String decrypt(Context aCtx, String aSeed, String aData)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher              cipher=Cipher.getInstance(WapleSDKJniManager.getEncryptAESAlgorithm(aCtx));
		byte[]              raw = new byte[16];
		byte[]              seedBytes;
		seedBytes = aSeed.getBytes("UTF-8");

		System.arraycopy(seedBytes, 0, raw, 0, (seedBytes.length > raw.length)?raw.length:seedBytes.length);

		SecretKeySpec       skeySpec = new SecretKeySpec(raw, WapleSdkConstants.ENCRYPT_AES_KEY);

		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(raw));

		byte[] decrypted    = cipher.doFinal(Base64.decode(aData, 0));


		return new String(decrypted,  "UTF-8");
	}

	/**
	 * Null until getRsaPubKey has run; every later call to getRsaPubKey replaces it.
	 */
	public static KeyPair getRsaKeypair() {
		return rsaKeyPair;
	}

	public static RSAPublicKeySpec getRsaPubKey()
            throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Each call generates a new 1024-bit pair and discards the previous one. Only the public
		// modulus and exponent leave this method, and the private key stays in rsaKeyPair.
		KeyPairGenerator generator = KeyPairGenerator.getInstance(WapleSdkConstants.ENCRYPT_RSA_KEY);
		generator.initialize(1024);
		rsaKeyPair = generator.generateKeyPair();

		KeyFactory rsaKeyFac = KeyFactory.getInstance("RSA");
		return rsaKeyFac.getKeySpec(rsaKeyPair.getPublic(), RSAPublicKeySpec.class);
	}

	/**
	 * Any exception (wrong key type, input too long for the key, unknown transformation) results
	 * in null, so callers must check for null.
	 */
	public static String rsaEncrypt(Context aCtx, Key aKey, String aData) {
		String retValue = null;
		try {
			Cipher encCipher = Cipher.getInstance(WapleSDKJniManager.getEncryptRSAAlgorithm(aCtx));
			encCipher.init(Cipher.ENCRYPT_MODE, aKey);
			byte[] cipherText = encCipher.doFinal(aData.getBytes());

			retValue = new String(Base64.encode(cipherText, Base64.DEFAULT));
		} catch (Exception ex) {
		}

		return retValue;
	}

	/**
	 * Returns null on any exception, including Base64 that fails to decode or ciphertext made with
	 * a different key. Bytes become a String through the platform default charset.
	 */
	public static String rsaDecrypt(Context aCtx, Key aKey, String aData) {
		String retValue = null;

		try {
			Cipher decCipher = Cipher.getInstance(WapleSDKJniManager.getEncryptRSAAlgorithm(aCtx));
			decCipher.init(Cipher.DECRYPT_MODE, aKey);
			byte[] decypheredText = decCipher.doFinal((Base64.decode(aData.getBytes(), Base64.DEFAULT)));

			retValue = new String(decypheredText);
		} catch (Exception e) {
		}

		return retValue;
	}

	/**
	 * Both arguments are hexadecimal; for example, exponent "10001" becomes 65537. A non-hex
	 * string throws NumberFormatException out of this method, while key-spec and algorithm errors
	 * are ignored and leave the previous server key in place.
	 */
	public static void setPublicKey(String aModulus, String aExponent) {
		BigInteger  modBigInt   = new BigInteger(aModulus, 16);
		BigInteger  expBigInt   = new BigInteger(aExponent, 16);

		try {
			KeyFactory  keyFactory  = KeyFactory.getInstance(WapleSdkConstants.ENCRYPT_RSA_KEY);

			serverPublicKey = keyFactory.generatePublic(new RSAPublicKeySpec(modBigInt, expBigInt));
		}
		catch(InvalidKeySpecException aEx) {
		}
		catch(NoSuchAlgorithmException aEx) {
		}
	}

	public static PublicKey getServerSidePublicKey() {
		return serverPublicKey;
	}
}
