/*
 * Launches activities of a separate plugin package for payment, recharge and recharge login, and
 * can install that plugin from a bundled APK after a confirmation dialog. Each start method first
 * begins a plugin check on a new background thread without waiting for it. It then fills a Bundle
 * and sends an explicit Intent through startActivityForResult, tagged with one of the REQUEST_
 * codes so the caller's onActivityResult can tell the results apart. startPayment copies merchant
 * and order fields from a caller-supplied Hashtable keyed by the public key constants, validates
 * the amount, and picks the bill-pay, general payment or check-failed screen. The context must be
 * an Activity, or no screen opens.
 */
package pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class PayLauncher {
	public static int resultCode = -1;
	
	/**
	 * AlertDialog needs a context that can host a window, normally an Activity. The same context
	 * is kept by InstallConfirmListener and later used to read assets and start the installer.
	 */
	public static void showInstallDialog(Context context){
		new AlertDialog.Builder(context)
				.setMessage("使用翼支付支付方式需要先安装翼支付客户端插件，请问你需要安装客户端插件吗？")
				.setPositiveButton("确定", new InstallConfirmListener(context))
				.setNegativeButton("取消", new CancelClickListener())
				.show();
	}
	
	/**
	 * The phone number goes to the plugin's recharge screen under PHONENUM. The plugin check
	 * started first is not awaited, so the launch happens whether or not it has finished.
	 */
	public static void startRecharge(Context context, String phone) {
		initPluginInBackground(context) ;
		Bundle mBundle = new Bundle();
		mBundle.putString("PHONENUM", phone);
		Intent intent = new Intent();
		intent.putExtras(mBundle);
		intent.setComponent(new ComponentName("com.chinatelecom.bestpayplugin", "com.chinatelecom.bestpayplugin.RechargeMainActivity"));
		try {
			// If context is not an Activity the cast throws and the empty catch swallows it, so
			// nothing opens and no error reaches the caller; a missing plugin activity is
			// swallowed the same way.
			Activity act = (Activity) context;
			act.startActivityForResult(intent, REQUEST_RECHARGE);	
		} catch (Exception e) {}
	}
	
	/**
	 * Every dataMap value must be a String: any other type makes a cast throw ClassCastException,
	 * which is not caught here. Optional fields go through the isEmpty checks, while the rest,
	 * such as MERCHANTID or MAC, are copied as they are and may be null. SDKVERSIONCODE is always
	 * 1.
	 */
	public static void startPayment(Context context, Hashtable dataMap) {
		initPluginInBackground(context) ;
		Bundle mBundle = new Bundle();
		mBundle.putString(MERCHANT_ID_KEY, (String) dataMap.get(MERCHANT_ID_KEY));
		// TextUtils.isEmpty is true for both null and "", so a missing optional entry reaches the
		// plugin as an empty string rather than being absent.
		if (TextUtils.isEmpty((CharSequence)dataMap.get(SUB_MERCHANT_ID_KEY))){
			mBundle.putString(SUB_MERCHANT_ID_KEY, "");
		} else{
			mBundle.putString(SUB_MERCHANT_ID_KEY, (String) dataMap.get(SUB_MERCHANT_ID_KEY));
		}

		mBundle.putString(BUSI_TYPE_KEY, (String) dataMap.get(BUSI_TYPE_KEY));
		mBundle.putString(MAC_KEY, (String) dataMap.get(MAC_KEY));
		mBundle.putString(MERCHANT_PWD_KEY, (String) dataMap.get(MERCHANT_PWD_KEY));
		mBundle.putString(ORDER_SEQ_KEY, (String) dataMap.get(ORDER_SEQ_KEY));
		mBundle.putString(ORDER_REQ_TRANS_SEQ_KEY, (String) dataMap.get(ORDER_REQ_TRANS_SEQ_KEY));
		mBundle.putString(ORDER_TIME_KEY, (String) dataMap.get(ORDER_TIME_KEY));
		mBundle.putString(ORDER_VALIDITY_TIME_KEY, (String) dataMap.get(ORDER_VALIDITY_TIME_KEY));
		mBundle.putString(PRODUCT_DESC_KEY, (String) dataMap.get(PRODUCT_DESC_KEY));
		mBundle.putInt(SDK_VERSION_CODE_KEY, 1);
		
		if (TextUtils.isEmpty((CharSequence)dataMap.get(CUSTOMER_ID_KEY))){
			mBundle.putString(CUSTOMER_ID_KEY, "");
		} else{
			mBundle.putString(CUSTOMER_ID_KEY, (String) dataMap.get(CUSTOMER_ID_KEY));
		}
		
		if (TextUtils.isEmpty((CharSequence)dataMap.get(PRODUCT_AMOUNT_KEY))){
			mBundle.putString(PRODUCT_AMOUNT_KEY, "");
		} else{
			mBundle.putString(PRODUCT_AMOUNT_KEY, (String) dataMap.get(PRODUCT_AMOUNT_KEY));
		}
		
		if (TextUtils.isEmpty((CharSequence)dataMap.get(ATTACH_AMOUNT_KEY))){
			mBundle.putString(ATTACH_AMOUNT_KEY, "");
		} else{
			mBundle.putString(ATTACH_AMOUNT_KEY, (String) dataMap.get(ATTACH_AMOUNT_KEY));
		}
		
		mBundle.putString(CUR_TYPE_KEY, (String) dataMap.get(CUR_TYPE_KEY));
		mBundle.putString(BACK_MERCHANT_URL_KEY, (String) dataMap.get(BACK_MERCHANT_URL_KEY));
		
		if (TextUtils.isEmpty((CharSequence)dataMap.get(ATTACH_KEY))){
			mBundle.putString(ATTACH_KEY, "");
		} else{
			mBundle.putString(ATTACH_KEY, (String) dataMap.get(ATTACH_KEY));
		}
		if (TextUtils.isEmpty((CharSequence)dataMap.get(PRODUCT_ID_KEY))){
			mBundle.putString(PRODUCT_ID_KEY, "");
		} else{
			mBundle.putString(PRODUCT_ID_KEY, (String) dataMap.get(PRODUCT_ID_KEY));
		}

		mBundle.putString(USER_IP_KEY, (String) dataMap.get(USER_IP_KEY));
		if (TextUtils.isEmpty((CharSequence)dataMap.get(DIV_DETAILS_KEY))){
			mBundle.putString(DIV_DETAILS_KEY, "");
		} else{
			mBundle.putString(DIV_DETAILS_KEY, (String) dataMap.get(DIV_DETAILS_KEY));
		}

		mBundle.putString(ACCOUNT_ID_KEY, (String) dataMap.get(ACCOUNT_ID_KEY));
		mBundle.putString(KEY_NAME, (String) dataMap.get(KEY_NAME));
		
		if (TextUtils.isEmpty((CharSequence)dataMap.get(USER_ACCOUNT_KEY))){
			mBundle.putString(USER_ACCOUNT_KEY, "");
		} else{
			mBundle.putString(USER_ACCOUNT_KEY, (String) dataMap.get(USER_ACCOUNT_KEY));
		}
		
		if (TextUtils.isEmpty((CharSequence)dataMap.get(MERCHANT_PHONE_KEY))){
			mBundle.putString(MERCHANT_PHONE_KEY, "");
		} else{
			mBundle.putString(MERCHANT_PHONE_KEY, (String) dataMap.get(MERCHANT_PHONE_KEY));
		}
		
		if (TextUtils.isEmpty((CharSequence)dataMap.get(GOOD_PAY_TYPE_KEY))){
			mBundle.putString(GOOD_PAY_TYPE_KEY, "");
		} else{
			mBundle.putString(GOOD_PAY_TYPE_KEY, (String) dataMap.get(GOOD_PAY_TYPE_KEY));
		}
		
		if (TextUtils.isEmpty((CharSequence)dataMap.get(GOODS_CODE_KEY))){
			mBundle.putString(GOODS_CODE_KEY, "");
		} else{
			mBundle.putString(GOODS_CODE_KEY, (String) dataMap.get(GOODS_CODE_KEY));
		}
		
		if (TextUtils.isEmpty((CharSequence)dataMap.get(GOODS_NAME_KEY))){
			mBundle.putString(GOODS_NAME_KEY, "");
		} else{
			mBundle.putString(GOODS_NAME_KEY, (String) dataMap.get(GOODS_NAME_KEY));
		}
		
		if (TextUtils.isEmpty((CharSequence)dataMap.get(GOODS_NUM_KEY))){
			mBundle.putString(GOODS_NUM_KEY, "");
		} else{
			mBundle.putString(GOODS_NUM_KEY, (String) dataMap.get(GOODS_NUM_KEY));
		}
		
		
		
        Intent intent = new Intent();
		// ORDERAMOUNT is read here but written to the bundle only after it passes validation and
		// is reformatted below.
		String orderAmountStr = (String) dataMap.get(ORDER_AMOUNT_KEY);
		String pay_type = (String) dataMap.get(PAY_TYPE_KEY);
		boolean isLegal = true;
		double orderAmount = 0.00;
		// A null or non-numeric amount makes parseDouble throw. The catch turns that into an
		// invalid amount instead of a crash.
		try{
			orderAmount = Double.parseDouble(orderAmountStr);
		}catch (Exception e){
			isLegal = false;
		}
		// the amount is in yuan with at most two decimal places
		if (isLegal){
			if (orderAmount > 0 && orderAmountStr.contains(".")){
				// This counts the digits after the last dot. For "12.345" that is 6 - 2 - 1 = 3,
				// so the amount is rejected; "12.5" gives 4 - 2 - 1 = 1 and is accepted.
				int decimalPlaces = orderAmountStr.length() - orderAmountStr.lastIndexOf(".") - 1; 
				if (decimalPlaces > 2){
					isLegal = false;
				} else {
					isLegal = true;
				}
			} else if (orderAmount > 0 && !orderAmountStr.contains(".")){
				// A whole amount such as "12" is rescaled to 12.00, which as a double is still
				// 12.0; the two-decimal text comes from the DecimalFormat below.
				BigDecimal b = new BigDecimal(orderAmountStr);  
				orderAmount = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			} else {
				// Zero, negative and NaN amounts land here, because each fails orderAmount > 0.
				isLegal = false;
			}
		}
		if (!isLegal){
	        // An invalid amount only shows a short toast. No activity starts, so the caller gets
	        // no onActivityResult for this attempt.
	        Toast.makeText(context, "金额输入不正确,单位是元,小数点后两位", Toast.LENGTH_SHORT).show();
		} else {
			// The "0.00" pattern always writes two decimals: 12.5 becomes "12.50" and 12.0 becomes
			// "12.00".
			DecimalFormat df = new DecimalFormat("0.00");

			// PAYTYPE "1" picks the capped bill-pay screen; any other value, null included, goes
			// to the general payment screen. equals is called on the constant, so a null pay_type
			// cannot throw.
			if(BILL_PAY_TYPE.equals(pay_type)){
				// The cap is inclusive: 50.00 passes and 50.01 goes to the check-failed screen.
				// 50.0f widens to exactly 50.0 in this double comparison.
				if (orderAmount > AMOUNT_LIMIT) {
					// Only the error field is attached on this path, none of the order data
					// gathered in mBundle.
					startCheckFailed(intent, ORD_AMOUNT_LIMIT_KEY);
				} else {
					mBundle.putString(ORDER_AMOUNT_KEY, df.format(orderAmount));
					intent.putExtras(mBundle);
					intent.setComponent(new ComponentName("com.chinatelecom.bestpayplugin",
							"com.chinatelecom.bestpayplugin.BillPayActivity"));
				}
			} else {
				mBundle.putString(ORDER_AMOUNT_KEY, df.format(orderAmount));
				intent.putExtras(mBundle);
				intent.setComponent(new ComponentName("com.chinatelecom.bestpayplugin",
						"com.chinatelecom.bestpayplugin.PaymentActivity"));
			}
			try {
				Activity act = (Activity) context;
				// All three outcomes share REQUEST_PAYMENT, so the request code alone does not
				// tell the check-failed screen apart from a real payment.
				act.startActivityForResult(intent, REQUEST_PAYMENT);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Fills the caller's intent in place rather than making a new one. The extra name
	 * "error_feild" is what the plugin receives, so changing its spelling changes the key.
	 */
	private static void startCheckFailed(Intent intent,String type){
		Bundle mBundle = new Bundle();
		mBundle.putString("error_feild", type);
		intent.putExtras(mBundle);
		intent.setComponent(new ComponentName("com.chinatelecom.bestpayplugin", "com.chinatelecom.bestpayplugin.widget.CheckFailedActivity"));
	}
	
	/**
	 * Returns at once. The check runs on a new thread whose Looper keeps looping, so each call
	 * leaves a thread alive until that looper is quit.
	 */
	public static void initPluginInBackground(Context context) {
		 PluginChecker pc = new PluginChecker(context); 
		 new Thread(new PluginInitRunnable(pc, context)).start();
	}
	
	/**
	 * These names are shared by the caller's dataMap and the outgoing Bundle; startPayment reads
	 * each value and writes it back under the same key.
	 */
	public static final String MERCHANT_ID_KEY = "MERCHANTID";
	public static final String SUB_MERCHANT_ID_KEY = "SUBMERCHANTID";
	public static final String BUSI_TYPE_KEY = "BUSITYPE";
	public static final String MAC_KEY = "MAC";
	public static final String MERCHANT_PWD_KEY = "MERCHANTPWD";
	public static final String ORDER_SEQ_KEY = "ORDERSEQ";
	public static final String ORDER_TIME_KEY = "ORDERTIME";
	public static final String ORDER_VALIDITY_TIME_KEY = "ORDERVALIDITYTIME";
	public static final String ORDER_AMOUNT_KEY = "ORDERAMOUNT";
	public static final String PRODUCT_AMOUNT_KEY = "PRODUCTAMOUNT";
	public static final String ATTACH_AMOUNT_KEY = "ATTACHAMOUNT";
	public static final String CUR_TYPE_KEY = "CURTYPE";
	public static final String DIV_DETAILS_KEY = "DIVDETAILS";
	public static final String BACK_MERCHANT_URL_KEY = "BACKMERCHANTURL";
	public static final String MERCHANT_PHONE_KEY = "MERCHANTPHONE";
	public static final String ATTACH_KEY = "ATTACH";
	public static final String KEY_NAME = "KEY";
	public static final String ORDER_REQ_TRANS_SEQ_KEY = "ORDERREQTRANSEQ";
	public static final String PAY_TYPE_KEY = "PAYTYPE";
	public static final String PRODUCT_ID_KEY = "PRODUCTID";
	public static final String CUSTOMER_ID_KEY = "CUSTOMERID";
	public static final String PRODUCT_DESC_KEY = "PRODUCTDESC";
	public static final String USER_IP_KEY = "USERIP";
	public static final String USER_ACCOUNT_KEY = "USERACCOUNT";
	public static final String ACCOUNT_ID_KEY = "ACCOUNTID";
	public static final String GOOD_PAY_TYPE_KEY = "GOODPAYTYPE";
	public static final String GOODS_CODE_KEY = "GOODSCODE";
	public static final String GOODS_NAME_KEY = "GOODSNAME";
	public static final String GOODS_NUM_KEY = "GOODSNUM";
	/**
	 * Request codes passed to startActivityForResult; the caller matches them in onActivityResult
	 * to tell payment, recharge and recharge-login results apart.
	 */
	public static final int REQUEST_PAYMENT = 1000;
	public static final int REQUEST_RECHARGE = 1001;
	public static final int REQUEST_RECHARGE_LOGIN = 1002;
	/**
	 * Same flow as startRecharge, but it opens the recharge-login screen with
	 * REQUEST_RECHARGE_LOGIN, and failures are swallowed the same way.
	 */
	public static void startRechargeLogin(Context context, String phone) {
		initPluginInBackground(context) ;
		Bundle mBundle = new Bundle();
		mBundle.putString("PHONENUM", phone);
		Intent intent = new Intent();
		intent.putExtras(mBundle);
		intent.setComponent(new ComponentName("com.chinatelecom.bestpayplugin",
				"com.chinatelecom.bestpayplugin.RechargeLoginActivity"));
		try {
			Activity act = (Activity) context;
			act.startActivityForResult(intent, REQUEST_RECHARGE_LOGIN);
		} catch (Exception e) {}
	}
	
	private static final int DEFAULT_FLAG = 1 ;
	public static final String SDK_VERSION_CODE_KEY = "SDKVERSIONCODE" ;	
	/**
	 * Upper bound in yuan, applied only when PAYTYPE is "1".
	 */
	private static final float AMOUNT_LIMIT = 50.0f;
	private static final String BILL_PAY_TYPE = "1";
	private static final String ORD_AMOUNT_KEY = "ORDAMOUNT";
	private static final String ORD_AMOUNT_LIMIT_KEY = "ORDAMOUNT_LIMIT";

	/**
	 * Returns true once the installer has been asked to open the copy, not when installation
	 * completes; it returns false only when copying fails. The branch follows external-storage
	 * state, yet both branches write to internal files storage. fileName chooses the asset only in
	 * the first branch, and the destination name is always BestpayClient.apk.
	 */
	@SuppressLint({ "WorldReadableFiles", "NewApi" }) 
	static boolean installPluginApk(Context context,String fileName) {
		if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED) ) {
			// Staged in the app's own files folder, which no other app can write; the file stays
			// readable for the installer.
			String appPathDir = context.getFilesDir().getAbsolutePath();
			File folder = new File(appPathDir);
			if(!folder.exists()){
				new File(appPathDir).mkdirs();
			}
			
			String appPath = appPathDir+"/BestpayClient.apk";
			File oldApk = new File(appPath);
			// The earlier copy is removed first so createNewFile makes a fresh file for this copy.
			if(oldApk.exists()){
				oldApk.delete();
			}
			try {
				InputStream is = context.getAssets().open(fileName);
				File file = new File(appPath);
				file.createNewFile();
				
				// setWritable and setReadable exist only from API 9. A false second argument
				// grants read to every user instead of only the owner.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				     file.setWritable(true, true);
				     file.setReadable(true, false);
				}
				FileOutputStream fos = new FileOutputStream(file);
				// Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
				byte[] temp = new byte[1024];
				int i = 0;
				while ((i = is.read(temp)) > 0) {
					fos.write(temp, 0, i);
				}
				fos.flush();
				fos.close();
				is.close();
			} catch (IOException e) {
				return false;
			}
			/* 执行动作 */
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is required because the context may not be an Activity, and a non-Activity
			// context cannot start an activity without it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			/* 执行的数据类型 */
			intent.setDataAndType(Uri.parse("file://" + appPath),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}else {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			/* 调用系统所能调用的程序，作为安装之用 */
			intent.setAction(Intent.ACTION_VIEW);
			/* FileOutputStream 有 openFileOutput提供 */
			try {
				// The APK is read as a classpath resource under /assets/ instead of through
				// AssetManager, and fileName is ignored here. A missing resource yields null, so
				// is.read throws and the catch returns false.
				InputStream is = context.getClass()
						.getResourceAsStream("/assets/BestpayClient.apk");
				// Newer Android versions reject MODE_WORLD_READABLE with a SecurityException,
				// which the catch below turns into a false return.
				FileOutputStream fos = context.openFileOutput(
						"BestpayClient.apk", Context.MODE_WORLD_READABLE);
				byte[] temp = new byte[1024];
				int i = 0;
				while ((i = is.read(temp)) != -1) {
					fos.write(temp, 0, i);
				}
				fos.flush();
				is.close();
				fos.close();
			} catch (Exception e) {
				return false;
			}
	
			/* 设定采用默认application去读取，并且为 MIME 类型 */
			intent.setDataAndType(
					Uri.fromFile(new File(context.getFilesDir().getPath() + "/BestpayClient.apk")),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		
		}
		return true;
	}

}
