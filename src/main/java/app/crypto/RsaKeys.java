/*
 * Generates RSA key pairs as Base64 strings and turns such strings back into key objects. Public
 * keys are read as X.509-encoded data and private keys as PKCS#8, the forms getEncoded produces
 * for RSA keys, so the output of generateKeyPairs round-trips through the two parse methods. All
 * Base64 handling goes through Base64Codec.
 */
package app.crypto;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * 生成解析密钥
 * 
 *
 */
public class RsaKeys {

    private static final String ALGORITHM = "RSA";

    public static PublicKey parsePublicKey(String publicKeyBase64String) throws InvalidKeySpecException {

        // Whitespace in the input is ignored by Base64Codec.decode.
        byte[] publicKeyData = Base64Codec.decode(publicKeyBase64String);
        KeySpec keySpec = new X509EncodedKeySpec(publicKeyData);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Returns a new raw map whose "public" and "private" entries are the Base64 encodings of each
     * key's encoded form, or null if the RSA generator is unavailable.
     */
    public static Map generateKeyPairs() {

        Map keyMap = null;

        try {
            keyMap = new HashMap();
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(ALGORITHM);

            // A 2048-bit modulus, which makes RsaCipher's decryption block 256 bytes.
            keyPairGen.initialize(2048);

            KeyPair keyPair = keyPairGen.generateKeyPair();

            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();

            String strPublicKey = new String(Base64Codec.encode(publicKey.getEncoded()));
            String strPrivate = new String(Base64Codec.encode(privateKey.getEncoded()));

            keyMap.put("public", strPublicKey);
            keyMap.put("private", strPrivate);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            keyMap = null;
        }

        return keyMap;
    }

    /**
     * This is the inverse of the "private" entry: it expects Base64 of PKCS#8 data.
     */
    public static PrivateKey parsePrivateKey(String privateKeyBase64String) throws InvalidKeySpecException {

        byte[] privateKeyData = Base64Codec.decode(privateKeyBase64String);
        KeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyData);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keyFactory.generatePrivate(keySpec);
    }
}
