// JNI glue behind com.lz.ymh.music.plugin.SoundTouchWrapper: each native hands on to the
// SoundTouch library (Debian's libsoundtouch, float samples). Sample counts in process are
// interleaved, as TrackPlayer passes them.
#include <jni.h>
#include <soundtouch/SoundTouch.h>

using soundtouch::SoundTouch;

#define WRAPPER(name) Java_com_lz_ymh_music_plugin_SoundTouchWrapper_##name

static SoundTouch *st(jlong handle) { return reinterpret_cast<SoundTouch *>(handle); }

extern "C" {

JNIEXPORT jlong JNICALL WRAPPER(nativeCreate)(JNIEnv *, jobject, jint channels, jint sampleRate) {
    SoundTouch *s = new SoundTouch();
    s->setChannels(channels);
    s->setSampleRate(sampleRate);
    return reinterpret_cast<jlong>(s);
}

JNIEXPORT void JNICALL WRAPPER(nativeDestroy)(JNIEnv *, jobject, jlong handle) {
    delete st(handle);
}

JNIEXPORT void JNICALL WRAPPER(nativeSetPitchSemiTones)(JNIEnv *, jobject, jlong handle, jfloat semiTones) {
    st(handle)->setPitchSemiTones((double) semiTones);
}

JNIEXPORT void JNICALL WRAPPER(nativeSetTempo)(JNIEnv *, jobject, jlong handle, jfloat tempo) {
    st(handle)->setTempo(tempo);
}

JNIEXPORT void JNICALL WRAPPER(nativeSetRate)(JNIEnv *, jobject, jlong handle, jfloat rate) {
    st(handle)->setRate(rate);
}

// Puts inSamples interleaved samples in, takes out at most outCapacity interleaved samples (and no
// more than output holds) and returns how many interleaved samples were written to output.
JNIEXPORT jint JNICALL WRAPPER(nativeProcess)(JNIEnv *env, jobject, jlong handle, jfloatArray input,
                                              jint inSamples, jfloatArray output, jint outCapacity) {
    SoundTouch *s = st(handle);
    jint channels = (jint) s->numChannels();
    if (inSamples > 0) {
        jfloat *in = env->GetFloatArrayElements(input, nullptr);
        s->putSamples(in, (uint) (inSamples / channels));
        env->ReleaseFloatArrayElements(input, in, JNI_ABORT);
    }
    jint capacity = outCapacity < env->GetArrayLength(output) ? outCapacity : env->GetArrayLength(output);
    if (capacity < channels) return 0;
    jfloat *out = env->GetFloatArrayElements(output, nullptr);
    uint frames = s->receiveSamples(out, (uint) (capacity / channels));
    env->ReleaseFloatArrayElements(output, out, 0);
    return (jint) (frames * channels);
}

JNIEXPORT void JNICALL WRAPPER(nativeFlush)(JNIEnv *, jobject, jlong handle) {
    st(handle)->flush();
}

JNIEXPORT jint JNICALL WRAPPER(nativeNumSamples)(JNIEnv *, jobject, jlong handle) {
    return (jint) st(handle)->numSamples();
}

JNIEXPORT jint JNICALL WRAPPER(nativeNumUnprocessed)(JNIEnv *, jobject, jlong handle) {
    return (jint) st(handle)->numUnprocessedSamples();
}

JNIEXPORT jint JNICALL WRAPPER(nativeNumChannels)(JNIEnv *, jobject, jlong handle) {
    return (jint) st(handle)->numChannels();
}

}
