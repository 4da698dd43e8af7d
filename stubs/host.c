/* Host stand-in: the real setenv and dup behind stubs/host/EnvShadow.java and DetachShadow.java. */
#include <jni.h>
#include <stdlib.h>
#include <unistd.h>

JNIEXPORT void JNICALL
Java_host_EnvShadow_nativeSetenv(JNIEnv *env, jclass cls, jstring name, jstring value,
        jboolean overwrite) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    setenv(n, v, overwrite);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jint JNICALL
Java_host_DetachShadow_nativeDup(JNIEnv *env, jclass cls, jint fd) {
    return dup(fd);
}
