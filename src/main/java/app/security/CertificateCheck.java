/*
 * Returns true only when the embedded Base64 payload decrypts without an exception under the
 * public key of this package's signing certificate; the decrypted text itself is discarded.
 */
package app.security;

import android.content.Context;

public class CertificateCheck {
	private static final String payload = "m2kf26f8D/oVS24D+HHYTdYpvDDbRdR/fV7i00snL8OGq7gA8Z2sMHSOJAtHTEmG8vxEXpwGbm3OwSj7hkFgwcabw7NZnho4bZVEAODT2o2tLyI54EmGhZMcLkI7yTNBjTD7m6MfMtJF+M2r7Cl6T1QIZMu5Lf1uzFh+F72k+Lg=";
	
	public static boolean verifyCertificate(Context context){
		boolean b = false;
		try {
			PackageCertCipher.getInstance(context).decryptString(payload);
			b = true;
		} catch (Exception e) {}

		return b;
	}

}
