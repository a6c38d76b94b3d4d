/*
 * Encrypts a short request id with RsaEncrypter under a freshly generated 1024-bit key, then
 * decrypts it with the matching private key using RSA with PKCS#1 padding to show that the two
 * agree.
 */
package ee.zalsalix.client.encrypter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class RsaEncrypterTest {

    @Test
    public void encryptedRequestIdDecryptsWithThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();

        // The modulus and exponent go in as Base64 of BigInteger.toByteArray, which may carry a
        // leading zero sign byte.
        String encrypted = new RsaEncrypter(Base64.getEncoder().encodeToString(publicKey.getModulus().toByteArray()),
                Base64.getEncoder().encodeToString(publicKey.getPublicExponent().toByteArray())).rsaEncrypt("501");

        // The output is comma-separated signed byte values; each one is parsed and cast back to a
        // byte before decryption.
        String[] values = encrypted.split(",");
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) Integer.parseInt(values[i]);
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("501", new String(cipher.doFinal(bytes), StandardCharsets.UTF_8));
    }
}
