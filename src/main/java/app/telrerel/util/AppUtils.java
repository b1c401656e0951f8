/*
 * Holds static helpers for screens: unit conversion, toasts and dialogs, package and signature
 * lookups, device, NFC and network checks, and loading or saving bitmaps. Several lookup and
 * network methods catch their checked exceptions and return null, false or 0, while
 * saveBitmapAsJpeg lets IOException reach the caller. isOnline chains isNetworkConnected and
 * isServerReachable, and the latter goes through PaymentApi.fetchTestPage. getLogTag builds the
 * log tags here and in SignedResponseParser.
 */
package app.telrerel.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.widget.Toast;

import com.pelriro.telrerel.ct.IndexActivity;
import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.communicate.PaymentApi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AppUtils {

	/**
	 * A compile-time constant, so it is already usable when TAG below is initialized.
	 */
	private static final String TAG_PREFIX = "TELREREL-CT.";
	private static String TAG = getLogTag(AppUtils.class);
	
	public static int dipToPx(Context ctx, float dip) {
		// Adding 0.5f before the int cast rounds to nearest instead of truncating: 3 dip at
		// density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * 创建一个不确定的进度条
	 */
	public static ProgressDialog createProgressDialog(Context ctx,
			String title, String message) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Neither the back key nor a touch outside dismisses it, so the caller must dismiss the
		// dialog itself.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 创建一个短Toast
	 */
	public static Toast makeShortToast(Context ctx, int resId) {
		return Toast.makeText(ctx, resId, Toast.LENGTH_SHORT);
	}

	public static Toast makeShortToast(Context ctx, String text) {
		return Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
	}

	public static String buildDeviceInfo() {
		// Builds one comma-separated line of "Key: value" pairs; VERSION_CODES.BASE is the
		// constant API level 1, not a property of the device.
		StringBuffer buffer = new StringBuffer();
		buffer.append("Product: ").append(Build.PRODUCT).append(", CPU_ABI: ")
				.append(Build.CPU_ABI).append(", TAGS: ").append(Build.TAGS)
				.append(", VERSION_CODES.BASE: ")
				.append(Build.VERSION_CODES.BASE).append(", MODEL: ")
				.append(Build.MODEL).append(", SDK: ")
				.append(Build.VERSION.SDK_INT)
				.append(", VERSION.RELEASE: ")
				.append(Build.VERSION.RELEASE).append(", DEVICE: ")
				.append(Build.DEVICE).append(", DISPLAY: ")
				.append(Build.DISPLAY).append(", BRAND: ")
				.append(Build.BRAND).append(", BOARD: ").append(Build.BOARD)
				.append(", FINGERPRINT: ").append(Build.FINGERPRINT)
				.append(", ID: ").append(Build.ID)
				.append(", MANUFACTURER: ").append(Build.MANUFACTURER)
				.append(", USER: ").append(Build.USER);
		return buffer.toString();
	}

	/**
	 * 获取安全单元版本号
	 */
	public static String getSecureElementVersion(Context ctx) {
		// Falls back to the second package only when the first is not installed; null when neither
		// is found.
		String version=null;
		try {
			version=ctx.getPackageManager().getPackageInfo("android.smartcard", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			try {
				version = ctx.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0).versionName;
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		}

		return version;
	}

	public static String getLogTag(Class clz) {
		// getLogTag(SignedResponseParser.class) gives "TELREREL-CT.SignedResponseParser".
		return TAG_PREFIX + clz.getSimpleName();
	}

	public static void openIndexTab(Activity activity, int index) {
		Intent it = new Intent(activity, IndexActivity.class);
		// CLEAR_TOP closes the activities above an IndexActivity already in the task instead of
		// stacking another copy.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Callers pass a 1-based tab number and the extra is 0-based, so index 1 opens tab 0.
		it.putExtra("tabIndex", index - 1);
		activity.startActivity(it);
		// The transition override must come right after startActivity to apply to this switch;
		// finish then drops the calling screen.
		activity.overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_close_exit);
		activity.finish();
	}

	/**
	 * 将Bitmap保存成JPG文件
	 */
	public static void saveBitmapAsJpeg(Bitmap bitmap, String path, String filename) throws IOException {
		// Missing folders are created; an existing file with the same name is overwritten.
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		File file = new File(path + File.separator + filename);

		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(file));
		try {
			// JPEG quality 80 of 100; the finally block closes the stream even if compress or
			// flush throws.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
		} finally {
			bos.close();
		}
	}

	public static boolean isUrlReachable(String url) {
		int responseCode = 0;
		boolean result = false;
		try {
			HttpURLConnection con =
					(HttpURLConnection) new URL(url).openConnection();
			// Redirects are not followed, so a 301 or 302 counts as unreachable; only 200 gives
			// true, and any exception, bad URL or timeout alike, gives false.
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod("HEAD");
			responseCode = con.getResponseCode();
			result = (responseCode == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static int pxToDip(Context ctx, float px) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Same rounding as dipToPx: 10 px at density 1.5 gives 6.67 + 0.5 = 7.17, so 7 dip.
		return (int) (px / scale + 0.5f);
	}

	public static Bitmap loadBitmapFromFile(String path) {
		Bitmap bitmap = null;
		try {
			FileInputStream imgStream = new FileInputStream(path);
			// Null when the file cannot be opened or decodeStream cannot decode its content.
			bitmap = BitmapFactory.decodeStream(imgStream);
			imgStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static Toast makeLongToast(Context ctx, int resId) {
		return Toast.makeText(ctx, resId, Toast.LENGTH_LONG);
	}

	public static Toast makeLongToast(Context ctx, String text) {
		return Toast.makeText(ctx, text, Toast.LENGTH_LONG);
	}

	public static boolean isServerReachable() {
        String page = null;
        try {
            // Any exception from the test fetch is logged and counted as unreachable; only a
            // non-null page gives true.
            page = PaymentApi.fetchTestPage();
        } catch (Exception e) {
            DebugLog.logWarn(TAG, "checkRealConnection test failure!");
        }
        return page != null;
	}

    public static byte[] getSignatureBytes(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String packageName = ctx.getPackageName();
		int flags = PackageManager.GET_SIGNATURES;
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Signature[] signatures = packageInfo.signatures;
		// Only the first entry of the signatures array is used, as raw encoded bytes.
		byte[] certificate = signatures[0].toByteArray();
		return certificate;
    }

    public static Bitmap loadBitmapFromUrl(String urlStr) {
        Bitmap bitmap = null;
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // A malformed URL is logged and yields null before any connection is tried.
        if (url == null) {
            return null;
        }

        // Connecting may take up to 5 s and each read up to 10 s; an IOException from these, or
        // from getInputStream on an error status, yields null.
        final int CONNECT_TIMEOUT = 5000;// milliseconds
        final int READ_TIMEOUT = 10000; // milliseconds

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static String getSignatureString(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String packageName = ctx.getPackageName();
		int flags = PackageManager.GET_SIGNATURES;
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Signature[] signatures = packageInfo.signatures;
		// The first signature as hex text, the string counterpart of getSignatureBytes.
		String s = signatures[0].toCharsString();
		return s;
	}

    public static boolean isNfcEnabled(Context ctx) {
        NfcManager nfcManager = (NfcManager)ctx.getSystemService(Context.NFC_SERVICE);
        // Devices without NFC hardware return a null adapter, which counts as disabled.
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        return (nfcAdapter != null && nfcAdapter.isEnabled());
    }

	/**
	 * 获取当前程序的版本号
	 */
	public static int getVersionCode(Context ctx) {
		//获取packagemanager的实例
		PackageManager packageManager = ctx.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
			// Version code of this package; 0 when the lookup fails.
			return packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, treated as offline; isConnected also rules out a network
        // still connecting.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }

    public static boolean isOnline(Context ctx) {
        // Short-circuits, so the server fetch runs only when a network is connected.
        return isNetworkConnected(ctx) && isServerReachable();
    }

	/**
	 * 获取版本名字
	 */
	public static String getVersionName(Context ctx) {
		//获取packagemanager的实例
		String versionName=null;
		PackageManager packageManager = ctx.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(ctx.getPackageName(),0);
			// Stays null when the package lookup fails.
			versionName=packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}
}
