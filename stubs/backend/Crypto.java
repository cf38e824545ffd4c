// Stand-in for the app's own server: the server side of WapleCrypto (same transformations, key/IV and Base64).
package backend;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    static final String AES = "AES/CBC/PKCS5Padding";   // WapleSDKJniManager.getEncryptAESAlgorithm
    static final String RSA = "RSA/ECB/PKCS1Padding";   // WapleSDKJniManager.getEncryptRSAAlgorithm

    static final KeyPair serverKey = newKeyPair();

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Server public key as the client's WapleCrypto.setPublicKey reads it: hex modulus, hex exponent. */
    static String[] serverKeyHex() {
        RSAPublicKey k = (RSAPublicKey) serverKey.getPublic();
        return new String[]{k.getModulus().toString(16), k.getPublicExponent().toString(16)};
    }

    static PublicKey publicKey(String hexModulus, String hexExponent) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(hexModulus, 16), new BigInteger(hexExponent, 16)));
    }

    static String rsaEncrypt(Key key, String data) throws Exception {
        Cipher c = Cipher.getInstance(RSA);
        c.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(c.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** Decrypts with the server private key; client Base64 carries line breaks. */
    static String rsaDecrypt(String data) throws Exception {
        Cipher c = Cipher.getInstance(RSA);
        c.init(Cipher.DECRYPT_MODE, serverKey.getPrivate());
        return new String(c.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    static String aesEncrypt(String seed, String data) throws Exception {
        return Base64.getEncoder().encodeToString(aes(seed, Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    static String aesDecrypt(String seed, String data) throws Exception {
        return new String(aes(seed, Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    /** Key and IV are both the first 16 UTF-8 bytes of the seed, zero-padded. */
    private static Cipher aes(String seed, int mode) throws Exception {
        byte[] raw = new byte[16];
        byte[] s = seed.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(s, 0, raw, 0, Math.min(s.length, 16));
        Cipher c = Cipher.getInstance(AES);
        c.init(mode, new SecretKeySpec(raw, "AES"), new IvParameterSpec(raw));
        return c;
    }
}
