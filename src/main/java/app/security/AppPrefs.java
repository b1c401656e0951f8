/*
 * Keeps one process-wide cache of a few app settings backed by the private SharedPreferences file
 * named by PREFS_NAME. The single instance loads every field once when created. Setters change
 * only the in-memory copy, and nothing reaches storage until savePrefs writes all fields back with
 * a synchronous commit. saveBoolean is separate: it writes one flag straight to the default
 * preferences file, not the file the cached fields live in.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.telrerel.util.AppUtils;

public class AppPrefs {
	
	/**
	 * Created lazily under LOCK. It keeps the Context from the first call, so later calls with
	 * another Context still get the same object.
	 */
	private static AppPrefs instance  =  null;
	private static final String PREFS_NAME = "telrerel";
	
	private int advertVersion;
	private int firstBootVersion;
	private String lastUploadSrcbytes;
	private long lastNfcNotifyTime;
	private long lastUploadNotifyTime;
	
	private Context context;
	private String tag = AppUtils.getLogTag(AppPrefs.class);

	private static Object LOCK = new Object();

	private AppPrefs(Context context){
		this.context = context;
		// Fields are filled before getInstance returns, so getters give the stored values, or 0
		// and null for keys never saved.
		loadPrefs();
	}
	
	public static AppPrefs getInstance(Context context){
		synchronized (LOCK) {
			if (instance == null) {
				instance = new AppPrefs(context);
			}
			return instance;
		}
	}
	
	public void setFirstBootVersion(int firstBootVersion) {
		this.firstBootVersion = firstBootVersion;
	}

	public void setLastNfcNotifyTime(long lastNfcNotifyTime) {
		this.lastNfcNotifyTime = lastNfcNotifyTime;
	}

	public void setLastUploadSrcbytes(String lastUploadSrcbytes) {
		this.lastUploadSrcbytes = lastUploadSrcbytes;
	}
	
	public void saveBoolean(String spKey, boolean bool){
		/* 实例化SharedPreferences对象 */
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// A null or empty key skips the put, but commit still runs with an empty edit.
		if(spKey != null && spKey.length() != 0){
			editor.putBoolean(spKey, bool);
		}
		editor.commit();
	}

	public boolean loadPrefs(){

		// Missing keys fall back to 0, or to null for lastUploadSrcbytes.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		advertVersion = prefs.getInt("advertVersion", 0);

		firstBootVersion =  prefs.getInt("firstBootVersion", 0);

		lastUploadSrcbytes = prefs.getString("lastUploadSrcbytes",null);

		lastNfcNotifyTime = prefs.getLong("lastNfcNotifyTime", 0);

		lastUploadNotifyTime = prefs.getLong("lastUploadNotifyTime", 0);

		return true;
	}
	
	public void setAdvertVersion(int advertVersion) {
		this.advertVersion = advertVersion;
	}

	public void setLastUploadNotifyTime(long lastUploadNotifyTime) {
		this.lastUploadNotifyTime = lastUploadNotifyTime;
	}

	public boolean savePrefs(){
		
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt("firstBootVersion", firstBootVersion);
		editor.putInt("advertVersion", advertVersion);
		// A null value skips the put, so setting this field to null does not clear a previously
		// stored string.
		if (lastUploadSrcbytes != null) {
			editor.putString("lastUploadSrcbytes", lastUploadSrcbytes);
		}
		editor.putLong("lastNfcNotifyTime", lastNfcNotifyTime);
		editor.putLong("lastUploadNotifyTime", lastUploadNotifyTime);
		// commit writes synchronously on the calling thread. Its boolean result is not checked, so
		// savePrefs reports true regardless.
		editor.commit();
		
		return true;
		
	}

	public int getFirstBootVersion() {
		return firstBootVersion;
	}

	public String getLastUploadSrcbytes() {
		return lastUploadSrcbytes;
	}

	public long getLastNfcNotifyTime() {
		return lastNfcNotifyTime;
	}

	public long getLastUploadNotifyTime() {
		return lastUploadNotifyTime;
	}

	public int getAdvertVersion() {
		return advertVersion;
	}

}
