/*
 * Stand-in for the native library "pingutil" that PingUtils loads. obscureOut and obscureIn XOR
 * the bytes with the key (each is the other's inverse); encodeDns puts a fixed 12-byte DNS-style
 * header before the bytes and decodeDns takes it off again.
 */
#include <jni.h>
#include <string.h>

static const jbyte DNS_HEADER[12] = {0x12, 0x34, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

static jbyteArray xor_with_key(JNIEnv *env, jbyteArray data, jstring key) {
    jsize len = (*env)->GetArrayLength(env, data);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    size_t klen = strlen(k);
    jbyteArray out = (*env)->NewByteArray(env, len);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize i = 0; i < len; i++) {
        o[i] = klen ? (jbyte) (in[i] ^ k[i % klen]) : in[i];
    }
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_net_meldemex_lib_openvpn_PingUtils_obscureOut(JNIEnv *env, jclass cls, jbyteArray data, jstring key) {
    return xor_with_key(env, data, key);
}

JNIEXPORT jbyteArray JNICALL Java_net_meldemex_lib_openvpn_PingUtils_obscureIn(JNIEnv *env, jclass cls, jbyteArray data, jstring key) {
    return xor_with_key(env, data, key);
}

JNIEXPORT jbyteArray JNICALL Java_net_meldemex_lib_openvpn_PingUtils_encodeDns(JNIEnv *env, jclass cls, jbyteArray raw) {
    jsize len = (*env)->GetArrayLength(env, raw);
    jbyteArray out = (*env)->NewByteArray(env, len + (jsize) sizeof(DNS_HEADER));
    (*env)->SetByteArrayRegion(env, out, 0, sizeof(DNS_HEADER), DNS_HEADER);
    jbyte *in = (*env)->GetByteArrayElements(env, raw, NULL);
    (*env)->SetByteArrayRegion(env, out, sizeof(DNS_HEADER), len, in);
    (*env)->ReleaseByteArrayElements(env, raw, in, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_net_meldemex_lib_openvpn_PingUtils_decodeDns(JNIEnv *env, jclass cls, jbyteArray data) {
    jsize len = (*env)->GetArrayLength(env, data);
    jsize body = len > (jsize) sizeof(DNS_HEADER) ? len - (jsize) sizeof(DNS_HEADER) : 0;
    jbyteArray out = (*env)->NewByteArray(env, body);
    if (body > 0) {
        jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
        (*env)->SetByteArrayRegion(env, out, 0, body, in + sizeof(DNS_HEADER));
        (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    }
    return out;
}
