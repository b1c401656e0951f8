/*
 * Generates an RSA key pair as strings, checks that the public modulus is 2048 bits, and sends a
 * 300-character text through public-key encryption and private-key decryption, expecting the same
 * text back.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;

import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class RsaCipherTest {

    @Test
    public void generatedKeyPairHas2048BitsAndRoundTripsLongText() throws Exception {
        // The map holds both keys as strings, under "public" and "private".
        Map keys = RsaKeys.generateKeyPairs();
        String publicKey = (String) keys.get("public");
        assertEquals(2048, ((RSAKey) RsaKeys.parsePublicKey(publicKey)).getModulus().bitLength());
        char[] text = new char[300];
        Arrays.fill(text, 'x');
        String sealed = RsaCipher.encryptWithPublicKey(new String(text), publicKey);
        assertEquals(new String(text), RsaCipher.decryptWithPrivateKey(sealed, (String) keys.get("private")));
    }
}
