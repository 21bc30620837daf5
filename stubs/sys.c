/*
 * Stand-in for the native library "sys" that holds the RSA public key and the encrypted chains.
 * The key is a 1024-bit key made once for this stand-in; its private key is not kept. Each chain
 * entry is text encrypted with that private key (PKCS#1 v1.5), Base64: "system" gives the app
 * name, any other chain name gives the app name and the update address on this machine.
 */
#include <jni.h>
#include <string.h>

static const char *MODULUS = "AKkBH08q7CnHbN78luBWuwG0CF+XoODBJxm8NDTZ8K76zkQFC65P6cyWyQlVQPZQMvCz/hIRtof8UjhU060zxkgePcjfdTl1N0SgIgUue31apjoPEErpdLYauQQmGD12YQktYHPAKQJGDwQLVaMXBtpIh9bccGLFZYIzQFm1Jhgz";
static const char *EXPONENT = "AQAB";
static const char *APP_NAME = "SLDZpQC4Fj4ypHW5/fWyLeHyyPnLkz4YQRWec8tIEWfm+e2FQsru6fZV5qu1am1P4f6cKlg3zYkLGKn6kd5NEyZTYbeOVfqBiataQdz558wkurfdLAMbiKIMIz0XIvg7MopspdOmqdjGplvyLxsYA/GYRaIZUUg2OTgToQ5rtH0=";
static const char *UPDATE_ADDRESS = "DVNHsWmb1uhqYL6KfQ9W/iS42/3dYm5j7ldP4M3GuF3mDEKXB/JVa+FWpRxWuli76NzBvtfKGpprqNWRgJBhWUPdsJX6X10yjpQmRFpXaML3Xcn/DwNiIOHTMlWzvJN6m+e50BFLsGLY+FcuukjqDjvQrmvKXdBEPVEiBZXr+D4=";

static jobjectArray strings(JNIEnv *env, const char **values, int count) {
    jobjectArray array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, values[i]));
    }
    return array;
}

JNIEXPORT jobjectArray JNICALL
Java_io_github_norvedor_openvpnssl_util_NativeUtility_getChain(JNIEnv *env, jclass cls, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    int system = strcmp(chars, "system") == 0;
    (*env)->ReleaseStringUTFChars(env, name, chars);
    const char *chain[] = {APP_NAME, UPDATE_ADDRESS};
    return strings(env, chain, system ? 1 : 2);
}

JNIEXPORT jobjectArray JNICALL
Java_io_github_norvedor_openvpnssl_util_NativeUtility_getParams(JNIEnv *env, jclass cls) {
    const char *params[] = {MODULUS, EXPONENT};
    return strings(env, params, 2);
}
