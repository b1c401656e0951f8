/*
 * Provides static helpers that wrap the native calls in CommonJni with UTF-8 conversion and
 * android.util.Base64 encoding without line wrapping. Text going into CommonJni.ml is first turned
 * into Base64 of its UTF-8 bytes, and the bytes it returns are Base64-encoded again. The bytes
 * from CommonJni.lm are Base64-decoded back to UTF-8 text. A reply of five zero bytes from either
 * call is treated as no result.
 */
package app.security;

import android.content.pm.PackageManager;
import android.util.Base64;

import app.card.TransactionRecord;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

import com.pelriro.telrerel.ct.ndk.CommonJni;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class NativeCrypto {
	
	protected static String tag = AppUtils.getLogTag(NativeCrypto.class);

	private NativeCrypto() { }
	
	public static String appendNativeSuffix(PackageManager mng, String payload){
		String suffix = CommonJni.a(mng, payload);
		// A null from CommonJni.a makes the whole result null; otherwise that value is appended to
		// the input.
		return (suffix == null) ? null : payload + suffix;

	}
	
	public static String encryptNative(PackageManager mng, String srcStr, String key){
		String re = null;
		DebugLog.logInfo(tag, "plain length:" + srcStr.length());
		try {
			srcStr = Base64.encodeToString(srcStr.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return re;
		}
		// Dashes are stripped from the key first, so keys written with or without dashes give the
		// same result.
		byte[] resultByte = CommonJni.ml(mng, srcStr, key.replace("-", ""));
		if(isNotEmptyResult(resultByte)){
			re = Base64.encodeToString(resultByte, Base64.NO_WRAP);
			String suffix = CommonJni.a(mng, re);
			DebugLog.logInfo(tag, "final:"+ re);
			// Applies the same appending rule as appendNativeSuffix to the encoded result; a null
			// from CommonJni.a discards the encrypted text.
			re = (suffix == null) ? null : re + suffix;
		}
		
		return re;
	}
	
	public static String joinEncoded(PackageManager mng, String...strings){
		StringBuffer buffer = new StringBuffer();
		for (String string : strings) {
			buffer.append(string);
		}
		String result = null;
		try {
			// Unlike appendNativeSuffix, this returns the CommonJni.a result on its own rather
			// than appending it.
			result = CommonJni.a(mng, Base64.encodeToString(buffer.toString().getBytes("UTF-8"), Base64.NO_WRAP));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static void applyToAll(PackageManager mng, List records){
		
		// The raw list is cast to TransactionRecord elements. An exception for one record is
		// swallowed so the loop continues with the next.
		for (TransactionRecord rec : (List<TransactionRecord>) records) {
			try{
				rec.setDescription(joinEncoded(mng, rec.getDeviceNo()+rec.getCardNo()));
			}catch(Exception e){}
		}
		
	}
	
	private static boolean isNotEmptyResult(byte[] resultByte){
		// Only a reply of exactly five zero bytes counts as empty; any other length, including
		// zero, is accepted.
		return !((resultByte.length == 5) && (resultByte[0] == 0) && (resultByte[1] == 0) 
				 && (resultByte[2] == 0) && (resultByte[3] == 0) && (resultByte[4] == 0));
	}
	
	public static String decryptNative(PackageManager mng, String srcStr, String srcKey){
		
		String re = null;

		// Mirrors encryptNative: the input is Base64-decoded before the call, and the native
		// output is Base64-decoded and then read as UTF-8. The empty marker gives null.
		byte[] resultByte = CommonJni.lm(mng, Base64.decode(srcStr, Base64.NO_WRAP), srcKey.replace("-", ""));
		if(isNotEmptyResult(resultByte)){
			byte[] decodeByte = Base64.decode(resultByte, Base64.NO_WRAP);
			
			try {
				re = new String(decodeByte, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		
		return re;
	}

}
