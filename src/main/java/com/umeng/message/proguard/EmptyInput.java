package com.umeng.message.proguard;

public class EmptyInput {
    // Runs an empty byte array through the agoo processing helper.
    public static byte[] getEmptyResult() {
        return org.android.agoo.proc.a_2.a("".getBytes());
    }
}
