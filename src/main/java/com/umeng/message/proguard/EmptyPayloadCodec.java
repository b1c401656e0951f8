package com.umeng.message.proguard;

public class EmptyPayloadCodec {
    public static byte[] encodeEmpty() {
        byte[] tEmpty = "".getBytes();
        return org.android.agoo.proc.a_2.a(tEmpty);
    }
}
