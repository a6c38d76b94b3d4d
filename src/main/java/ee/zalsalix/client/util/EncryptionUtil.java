/*
 * Encrypts a string with an RsaEncrypter that is built from the modulus and exponent string
 * resources on every call.
 */
package ee.zalsalix.client.util;

import android.content.Context;

import ee.zalsalix.client.R;
import ee.zalsalix.client.encrypter.RsaEncrypter;

public class EncryptionUtil {

    public static String encrypt(String message, Context context) {
        RsaEncrypter rsaEncrypter = new RsaEncrypter(
                context.getString(R.string.modulus),
                context.getString(R.string.exponent));

        String encrypted = null;

        // Any exception thrown by the encrypter is swallowed, so callers receive null instead.
        try {
            encrypted = rsaEncrypter.rsaEncrypt(message);
        } catch (Exception e) {
        }

        return encrypted;
    }
}
