/*
 * Holds the public key from the first signing certificate of the running package and uses it for
 * single-block RSA with PKCS#1 padding. One instance is built lazily under LOCK and reads the
 * certificate once through the PackageManager. encryptString and decryptString wrap encryptBytes
 * and decryptBytes with UTF-8 conversion and android.util.Base64 using default flags, which wrap
 * lines. Any exception inside the cipher methods is rethrown as a KeyStoreException.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

public class PackageCertCipher{

	private PublicKey publicKey = null;
	private static Object LOCK = new Object();
	private static PackageCertCipher instance = null;

	/**
	 * The key is set only here, so later getInstance calls reuse it whatever Context they pass.
	 */
	private PackageCertCipher(Context context){
		setPublicKeyFromCertificate(context);
	}

	public static PackageCertCipher getInstance(Context context){
		synchronized (LOCK)	{
			if(instance == null){
				instance = new PackageCertCipher(context);
			}
			return instance;
		}
	}
	
	private void setPublicKeyFromCertificate(Context context){
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo info = null;
        try {
            // GET_SIGNATURES returns the signing certificates; only the first is used, parsed as
            // X.509.
            info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        byte[] cert = info.signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        publicKey = c.getPublicKey();
	}
		
	public String encryptString(String input) throws KeyStoreException, UnsupportedEncodingException{
		byte[] encrypted = encryptBytes(input.getBytes("UTF-8"));
		
		return Base64.encodeToString(encrypted, Base64.DEFAULT);
			
	}
	
	public byte[] encryptBytes(byte[] input) throws KeyStoreException{
		try{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// A single doFinal means the input must fit in one RSA block for the key size; longer
			// input throws and is wrapped.
			byte[] check = cipher.doFinal(input);
			return check;
		}catch(Exception e){
			throw new KeyStoreException(e.getCause());
		}
	}
	
	public String decryptString(String input) throws KeyStoreException, UnsupportedEncodingException {
		byte[] data = Base64.decode(input, Base64.DEFAULT);
		
		byte[] checkBytes = decryptBytes(data);

		return new String(checkBytes, "UTF-8");
	}
	
	public byte[] decryptBytes(byte[] data) throws KeyStoreException {
		
		try{    
			
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		    // Decrypting with the public key inverts an encryption made with the matching private
		    // key, so a payload prepared with that private key decrypts, while data from another
		    // key normally fails the padding check. CertificateCheck depends on this.
		    cipher.init(Cipher.DECRYPT_MODE, publicKey);
		    byte [] check = cipher.doFinal(data);
		    return check;
		}catch(Exception e){
			e.printStackTrace();
			// The exception passed on wraps e.getCause(), not e itself.
			throw new KeyStoreException(e.getCause());
		}
	
	}
}
