/*
 * Returns whatever a_2.a yields for a zero-length byte array, without caching the result.
 */
package com.umeng.message.proguard;

public class EmptyPayloadCodec {
    public static byte[] encodeEmpty() {
        return org.android.agoo.proc.a_2.a("".getBytes());
    }
}
