/*
 * Provides RSA encryption, decryption, signing and verification on strings. Keys arrive as Base64
 * text parsed by RsaKeys, and binary results travel as Base64 through Base64Codec. Encryption
 * splits the encoded plaintext into slices of at most 117 bytes, and decryption splits the
 * ciphertext into slices of the key's modulus length; each slice goes through its own doFinal and
 * the outputs are concatenated. Every public method catches exceptions, prints them, and returns
 * null or false instead of propagating them.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

public class RsaCipher {

    private static final String RSA_ALGORITHM = "RSA";
    public static final String SHA1_ALGORITHM = "SHA1withRSA";
    public static final String MD5_ALGORITHM = "MD5withRSA";

    private static final int MAX_ENCRYPT_BLOCK = 117;

    public static String encryptWithPublicKey(String data, String publicKey) {
        // Defaults the charset to UTF-8.
        return encryptWithPublicKeyCharset(data, publicKey, "UTF-8");
    }

    public static String encryptWithPublicKeyCharset(String data, String base64PublicKey, String charset) {
        ByteArrayOutputStream out = null;
        try {
            Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, RsaKeys.parsePublicKey(base64PublicKey));

            byte[] textData = data.getBytes(charset);

            int inputLen = textData.length;

            out = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;

            // For example, 300 bytes are encrypted as slices of 117, 117 and 66, and each slice
            // produces its own ciphertext block appended to out.
            while (inputLen - offSet > 0) {
                int sliceLength;
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                    sliceLength = MAX_ENCRYPT_BLOCK;
                } else {
                    sliceLength = inputLen - offSet;
                }
                cache = cipher.doFinal(textData, offSet, sliceLength);
                out.write(cache, 0, cache.length);
                i++;
                // offSet is recomputed from the slice count rather than summed. This equals the
                // running total because every slice except the last is exactly MAX_ENCRYPT_BLOCK
                // bytes.
                offSet = i * MAX_ENCRYPT_BLOCK;
            }
            byte[] encryptedData = out.toByteArray();
            return new String(Base64Codec.encode(encryptedData));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    public static String signWithPrivateKey(String data, String privateKey, String algorithm, String charset) {
        try {
            // algorithm is a signature name such as SHA1_ALGORITHM or MD5_ALGORITHM. The signature
            // covers the data encoded in the given charset, so the verifier must use the same
            // charset.
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(RsaKeys.parsePrivateKey(privateKey));
            signature.update(data.getBytes(charset));
            byte[] signedData = signature.sign();
            return Base64Codec.encode(signedData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean verifySignature(String data, String signatureBase64Str, String publicKey, String algorithm, String charset) {

        boolean flag;

        try {
            PublicKey key = RsaKeys.parsePublicKey(publicKey);
            Signature signatureChecker = Signature.getInstance(algorithm);
            signatureChecker.initVerify(key);
            signatureChecker.update(data.getBytes(charset));

            // Any exception on the way, such as a bad key string or an unknown algorithm or
            // charset, leaves flag false.
            flag = signatureChecker.verify(Base64Codec.decode(signatureBase64Str));

        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    public static String decryptWithPrivateKey(String data, String privateKey) {
        return decryptWithPrivateKeyCharset(data, privateKey, "UTF-8");
    }

    public static String decryptWithPrivateKeyCharset(String data, String privateKey, String charset) {
        Cipher cipher;
        ByteArrayOutputStream out = null;
        byte[] cache;
        try {
            cipher = Cipher.getInstance(RSA_ALGORITHM);
            // The key is cast to RSAKey so its modulus can be read; this relies on the RSA
            // KeyFactory returning an RSA private key.
            RSAKey key = (RSAKey) RsaKeys.parsePrivateKey(privateKey);
            cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) key);
            // The block length is the modulus length in bytes, rounded up: a 2048-bit key gives
            // (2048 + 7) / 8 = 256.
            int maxDecryptBlock = (key.getModulus().bitLength() + 7) / 8;

            byte[] sourceData = Base64Codec.decode(data);
            int inputLen = sourceData.length;
            out = new ByteArrayOutputStream();

            int offSet = 0;
            int i = 0;

            while (inputLen - offSet > 0) {
                if (inputLen - offSet > maxDecryptBlock) {
                    cache = cipher.doFinal(sourceData, offSet, maxDecryptBlock);
                } else {
                    cache = cipher.doFinal(sourceData, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * maxDecryptBlock;
            }

            byte[] decryptedData = out.toByteArray();

            // Blocks are joined before charset decoding, so a multi-byte character split across
            // blocks comes back intact.
            return new String(decryptedData, charset);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }

        }
        return null;
    }

    /**
     * signSha1 and verifySha1 use SHA1withRSA over UTF-8 bytes, so a signature from signSha1
     * checks with verifySha1 under the matching public key.
     */
    public static String signSha1(String data, String privateKey) {
        return signWithPrivateKey(data, privateKey, SHA1_ALGORITHM, "UTF-8");
    }

    public static boolean verifySha1(String data, String signatureBase64Str, String publicKey) {
        return verifySignature(data, signatureBase64Str, publicKey, SHA1_ALGORITHM, "UTF-8");
    }
}
