/*
 * Encrypts a string with an RSA public key built from Base64 modulus and exponent strings, taken
 * from string resources or passed in. The ciphertext is written out as decimal byte values so it
 * can travel as text.
 */
package ee.zalsalix.client.encrypter;

import android.content.Context;
import android.util.Base64;

import ee.zalsalix.client.R;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaEncrypter {

    /**
     * Both stay as Base64 text and are decoded again on every rsaEncrypt call.
     */
    String modulus, exponent;

    public RsaEncrypter(Context context) {
        this(context.getString(R.string.modulus), context.getString(R.string.exponent));
    }

    public RsaEncrypter(String strModulus, String strExponent) {
        modulus = strModulus;
        exponent = strExponent;
    }

    /**
     * Returns the encrypted bytes as comma-separated unsigned decimal values.
     */
    public String rsaEncrypt(String plain) throws Exception {
        String encrypted = "";
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        PublicKey publicKey = getPublicKey(modulus, exponent);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // getBytes() uses the platform default charset. PKCS#1 v1.5 padding caps input at the key
        // size in bytes minus 11, e.g. 245 bytes for a 2048-bit key, and doFinal throws beyond
        // that.
        byte[] byteArr = plain.getBytes();
        byte[] encryptedBytes = cipher.doFinal(byteArr);
        for (int i = 0; i < encryptedBytes.length; i++) {
            // Java bytes are signed, so masking with 0xFF maps -1 to 255 and -128 to 128; bytes
            // {-1, 16} become "255,16".
            encrypted += encryptedBytes[i] < 0 ? encryptedBytes[i] & 0xFF : encryptedBytes[i];
            if (i != encryptedBytes.length - 1)
                encrypted += ",";
        }
        return encrypted;
    }

    private PublicKey getPublicKey(String strModulus, String strExponent) throws Exception {
        byte[] expBytes = Base64.decode(strExponent.trim(), Base64.DEFAULT);
        byte[] modBytes = Base64.decode(strModulus.trim(), Base64.DEFAULT);
        // Signum 1 reads the bytes as a positive number even when the first byte has its high bit
        // set.
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1, modBytes), new BigInteger(1, expBytes));
        KeyFactory fact = KeyFactory.getInstance("RSA");
        return fact.generatePublic(keySpec);
    }

}
