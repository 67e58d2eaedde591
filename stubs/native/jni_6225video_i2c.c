/*
 * Stand-in for the vendor's video-decoder I2C library libjni_6225video_i2c, loaded by
 * com.valdetra.jni.I2c6225VideoJni. Each csi bus (flag) has one chip with 256 registers: a write
 * stores the byte at the register, a read gives back the stored bytes from that register on
 * (0 where nothing was written).
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define BUSES 8
static unsigned char regs[BUSES][256];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL Java_com_valdetra_jni_I2c6225VideoJni_lsecVideoI2cWrite(
        JNIEnv *env, jobject self, jbyte addr, jbyte dat, jint flag) {
    if (flag < 0 || flag >= BUSES) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    regs[flag][(unsigned char) addr] = (unsigned char) dat;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valdetra_jni_I2c6225VideoJni_lsecVideoI2cRead(
        JNIEnv *env, jobject self, jbyte addr, jbyteArray data, jint flag) {
    if (flag < 0 || flag >= BUSES || data == NULL) {
        return -1;
    }
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte buf[256];
    if (len > 256) {
        len = 256;
    }
    pthread_mutex_lock(&lock);
    for (jsize i = 0; i < len; i++) {
        buf[i] = (jbyte) regs[flag][(unsigned char) (addr + i)];
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetByteArrayRegion(env, data, 0, len, buf);
    return 0;
}
