/*
 * Stand-in for the app's native library "telrerel" (the real one is not available).
 * Only the natives the app calls: check, ml, lm and a. ml XORs the text's bytes with the key's
 * bytes, cycled; lm XORs back; an empty key gives five zero bytes (the app's failure mark).
 * a is FNV-1a 64 of the UTF-8 text as 16 upper-case hex digits.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>

#define PACKAGE_NAME "com.pelriro.telrerel.ct"

static jbyteArray utf8_bytes(JNIEnv *env, jstring text) {
    jclass cls = (*env)->GetObjectClass(env, text);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static jbyteArray xor_with_key(JNIEnv *env, jbyteArray data, jstring key) {
    jbyteArray keyBytes = utf8_bytes(env, key);
    jsize keyLen = (*env)->GetArrayLength(env, keyBytes);
    if (keyLen == 0) {
        return (*env)->NewByteArray(env, 5);
    }
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *k = (*env)->GetByteArrayElements(env, keyBytes, NULL);
    jbyteArray out = (*env)->NewByteArray(env, len);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize i = 0; i < len; i++) {
        o[i] = (jbyte) (in[i] ^ k[i % keyLen]);
    }
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    (*env)->ReleaseByteArrayElements(env, keyBytes, k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return out;
}

JNIEXPORT jint JNICALL Java_com_pelriro_telrerel_ct_ndk_CommonJni_check(JNIEnv *env, jclass cls, jobject pm) {
    jclass pmClass = (*env)->GetObjectClass(env, pm);
    jmethodID getPackageInfo = (*env)->GetMethodID(env, pmClass, "getPackageInfo",
            "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
    jobject info = (*env)->CallObjectMethod(env, pm, getPackageInfo, (*env)->NewStringUTF(env, PACKAGE_NAME), 0);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return info == NULL ? 1 : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_pelriro_telrerel_ct_ndk_CommonJni_ml(JNIEnv *env, jclass cls, jobject pm,
        jstring text, jstring key) {
    return xor_with_key(env, utf8_bytes(env, text), key);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelriro_telrerel_ct_ndk_CommonJni_lm(JNIEnv *env, jclass cls, jobject pm,
        jbyteArray data, jstring key) {
    return xor_with_key(env, data, key);
}

JNIEXPORT jstring JNICALL Java_com_pelriro_telrerel_ct_ndk_CommonJni_a(JNIEnv *env, jclass cls, jobject pm, jstring text) {
    jbyteArray bytes = utf8_bytes(env, text);
    jsize len = (*env)->GetArrayLength(env, bytes);
    jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
    uint64_t hash = 0xcbf29ce484222325ULL;
    for (jsize i = 0; i < len; i++) {
        hash ^= (uint8_t) b[i];
        hash *= 0x100000001b3ULL;
    }
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    char hex[17];
    snprintf(hex, sizeof hex, "%016llX", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, hex);
}
