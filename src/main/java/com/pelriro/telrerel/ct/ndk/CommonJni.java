/*
 * Bridges to the native library telrerel, which the static block loads on first use of the class,
 * before any native method can run. getSignatureHex turns the int array from signature() into one
 * uppercase hex string.
 */
package com.pelriro.telrerel.ct.ndk;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;

import app.util.AppConfig;

public class CommonJni {
    /**
     * 取签名数据
     * @param manager 传入<code>getPackageManager()</code>
     * @param pkgName 包名
     * @return 签名数组
     */
    public native static int[] signature(PackageManager manager,String pkgName);
    /**
     * @param manager 传入<code>getPackageManager()</code>
     */
    public native static int check(PackageManager manager);

    public native static int jniMain();

    public native static String a(PackageManager pm, String src);
    /**
     * @param pm 传进来<code>getPackageManager()</code>
     */
    public native static byte[] lm(PackageManager pm, byte[] src, String salt);
    /**
     * @param pm 传进来<code>getPackageManager()</code>
     */
    public native static byte[] ml(PackageManager pm, String src, String salt);

    @SuppressLint("DefaultLocale")
    public static String getSignatureHex(PackageManager pm, String packageName) {
        StringBuffer sn = new StringBuffer();
        int[] sig = CommonJni.signature(pm, packageName);
        // Each nonzero int becomes uppercase hex padded by AppConfig.padLeft to width 8 with '0',
        // so -1 gives FFFFFFFF. Zeros are skipped, and null comes back when nothing was appended.
        for (int i = 0; i < sig.length; i++) {
            if (sig[i] == 0) continue;
            sn.append(AppConfig.padLeft(Integer.toHexString(sig[i]).toUpperCase(), 8, '0'));
        }
        return sn.length() == 0? null : sn.toString();
    }

    static {
        //引入so文件
        System.loadLibrary("telrerel");
    }
}
