/* libmp3encoder: the native half of com.brilelio.jjgszh.media.Mp3Encoder, over LAME. */
#include <jni.h>
#include <stdint.h>
#include <lame/lame.h>

#define FN(name) Java_com_brilelio_jjgszh_media_Mp3Encoder_##name

JNIEXPORT jlong JNICALL FN(nativeOpen)(JNIEnv *env, jclass cls, jint sampleRate, jint channels,
                                       jint outSampleRate, jint kbps, jint quality) {
    lame_global_flags *gf = lame_init();
    if (gf == NULL) return 0;
    lame_set_in_samplerate(gf, sampleRate);
    lame_set_num_channels(gf, channels);
    lame_set_out_samplerate(gf, outSampleRate);
    lame_set_brate(gf, kbps);
    lame_set_quality(gf, quality);
    lame_set_mode(gf, channels == 1 ? MONO : JOINT_STEREO);
    if (lame_init_params(gf) < 0) {
        lame_close(gf);
        return 0;
    }
    return (jlong) (intptr_t) gf;
}

JNIEXPORT jint JNICALL FN(nativeEncode)(JNIEnv *env, jclass cls, jlong h, jshortArray pcm,
                                        jint frames, jbyteArray mp3) {
    lame_global_flags *gf = (lame_global_flags *) (intptr_t) h;
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3, NULL);
    jsize size = (*env)->GetArrayLength(env, mp3);
    int n = lame_get_num_channels(gf) == 1
            ? lame_encode_buffer(gf, in, in, frames, (unsigned char *) out, size)
            : lame_encode_buffer_interleaved(gf, in, frames, (unsigned char *) out, size);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3, out, 0);
    return n;
}

JNIEXPORT jint JNICALL FN(nativeFlush)(JNIEnv *env, jclass cls, jlong h, jbyteArray mp3) {
    jbyte *out = (*env)->GetByteArrayElements(env, mp3, NULL);
    int n = lame_encode_flush((lame_global_flags *) (intptr_t) h, (unsigned char *) out,
                              (*env)->GetArrayLength(env, mp3));
    (*env)->ReleaseByteArrayElements(env, mp3, out, 0);
    return n;
}

JNIEXPORT jint JNICALL FN(nativeGetInfoTag)(JNIEnv *env, jclass cls, jlong h, jbyteArray buf) {
    jbyte *out = (*env)->GetByteArrayElements(env, buf, NULL);
    jsize size = (*env)->GetArrayLength(env, buf);
    size_t n = lame_get_lametag_frame((lame_global_flags *) (intptr_t) h, (unsigned char *) out, size);
    (*env)->ReleaseByteArrayElements(env, buf, out, 0);
    return n > (size_t) size ? 0 : (jint) n;
}

JNIEXPORT void JNICALL FN(nativeClose)(JNIEnv *env, jclass cls, jlong h) {
    lame_close((lame_global_flags *) (intptr_t) h);
}

JNIEXPORT jstring JNICALL FN(nativeVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, get_lame_version());
}
