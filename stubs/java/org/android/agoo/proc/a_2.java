/*
 * Stand-in for org.android.agoo.proc.a_2 from the Umeng/agoo push SDK (not served on Maven
 * Central). Only the member that com.umeng.message.proguard.EmptyInput and EmptyPayloadCodec call:
 * a(byte[]), which here hands back a copy of the bytes unchanged.
 */
package org.android.agoo.proc;

public class a_2 {
    public static byte[] a(byte[] data) {
        return data.clone();
    }
}
