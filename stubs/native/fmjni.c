/*
 * Stand-in for the vendor's FM tuner library libfmjni, loaded by com.android.fmradio.FmNative.
 * A tuner that is present and idle: the device opens, powers up and tunes, a seek stays on the
 * frequency it started from, a scan finds no station, and there is no RDS data.
 */
#include <jni.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_android_fmradio_FmNative_##name

FN(jshort, activeAf)(JNIEnv *env, jobject self) { return 0; }

FN(jshortArray, autoScan)(JNIEnv *env, jobject self, jint start) {
    return (*env)->NewShortArray(env, 0);
}

FN(jboolean, closeDev)(JNIEnv *env, jobject self) { return JNI_TRUE; }

FN(jbyteArray, getLrText)(JNIEnv *env, jobject self) { return (*env)->NewByteArray(env, 0); }

FN(jbyteArray, getPs)(JNIEnv *env, jobject self) { return (*env)->NewByteArray(env, 0); }

FN(jint, getmonostero)(JNIEnv *env, jobject self, jint mode) { return 0; }

FN(jint, isRdsSupport)(JNIEnv *env, jobject self) { return 0; }

FN(jboolean, openDev)(JNIEnv *env, jobject self) { return JNI_TRUE; }

FN(jboolean, powerDown)(JNIEnv *env, jobject self, jint type) { return JNI_TRUE; }

FN(jboolean, powerUp)(JNIEnv *env, jobject self, jfloat freq) { return JNI_TRUE; }

FN(jshort, readRds)(JNIEnv *env, jobject self) { return 0; }

FN(jfloatArray, seek)(JNIEnv *env, jobject self, jfloat freq, jboolean up) {
    jfloatArray out = (*env)->NewFloatArray(env, 1);
    if (out != NULL) {
        (*env)->SetFloatArrayRegion(env, out, 0, 1, &freq);
    }
    return out;
}

FN(jint, setMute)(JNIEnv *env, jobject self, jboolean mute) { return 0; }

FN(jint, setRds)(JNIEnv *env, jobject self, jboolean on) { return 0; }

FN(jint, setconfig)(JNIEnv *env, jobject self, jstring config) { return 0; }

FN(jint, setmonostero)(JNIEnv *env, jobject self, jint mode) { return 0; }

FN(jint, sqlautoScan)(JNIEnv *env, jobject self, jint start, jshortArray freqs, jshortArray levels) {
    return 0;
}

FN(jboolean, stopScan)(JNIEnv *env, jobject self) { return JNI_TRUE; }

FN(jint, switchAntenna)(JNIEnv *env, jobject self, jint antenna) { return 0; }

FN(jboolean, tune)(JNIEnv *env, jobject self, jfloat freq) { return JNI_TRUE; }

FN(jint, fmsyu_1jni)(JNIEnv *env, jobject self, jint cmd, jobject arg1, jobject arg2) { return 0; }
