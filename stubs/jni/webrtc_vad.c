/*
 * Stand-in for the WebRTC voice activity detector (libwebrtc_vad.so; the WebRTC code itself is not
 * rebuilt). lanveria.speex.WebRTCVAD's natives hand the work on to the voice activity detector of
 * Debian's libspeexdsp preprocessor: nativeVADProcess answers 1 for speech, 0 for silence and -1
 * for a missing or uninitialized instance. active_mode is the sample rate, as in WebRTC's VAD; the
 * mode (0..3) makes the detector stricter. nativeFilter removes the DC offset of a frame in place.
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex_preprocess.h>

#define HANDLES 64

typedef struct {
    int used;
    int initialized;
    int mode;
    int frame;
    int rate;
    SpeexPreprocessState *state;
} vad_t;

static vad_t vads[HANDLES];

static vad_t *vad_get(jint h) {
    return h >= 0 && h < HANDLES && vads[h].used ? &vads[h] : NULL;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeCreateVADInstance(JNIEnv *env, jclass cls) {
    for (int h = 0; h < HANDLES; h++) {
        if (!vads[h].used) {
            vads[h] = (vad_t) {1, 0, 0, 0, 0, NULL};
            return h;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeFreeVADInstance(JNIEnv *env, jclass cls, jint h) {
    vad_t *v = vad_get(h);
    if (!v) return -1;
    if (v->state) speex_preprocess_state_destroy(v->state);
    v->state = NULL;
    v->used = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeInitializeVADInstance(JNIEnv *env, jclass cls, jint h) {
    vad_t *v = vad_get(h);
    if (!v) return -1;
    v->initialized = 1;
    return 0;
}

static void vad_apply_mode(vad_t *v) {
    spx_int32_t on = 1;
    spx_int32_t off = 0;
    spx_int32_t start = 35 + 15 * v->mode;
    spx_int32_t cont = 20 + 15 * v->mode;
    speex_preprocess_ctl(v->state, SPEEX_PREPROCESS_SET_VAD, &on);
    speex_preprocess_ctl(v->state, SPEEX_PREPROCESS_SET_DENOISE, &off);
    speex_preprocess_ctl(v->state, SPEEX_PREPROCESS_SET_AGC, &off);
    speex_preprocess_ctl(v->state, SPEEX_PREPROCESS_SET_PROB_START, &start);
    speex_preprocess_ctl(v->state, SPEEX_PREPROCESS_SET_PROB_CONTINUE, &cont);
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeSetVADConfig(JNIEnv *env, jclass cls, jint h, jint mode) {
    vad_t *v = vad_get(h);
    if (!v || mode < 0 || mode > 3) return -1;
    v->mode = mode;
    if (v->state) vad_apply_mode(v);
    return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeVADProcess(JNIEnv *env, jclass cls, jint h, jshortArray audio,
                                                                       jint active_mode, jint len) {
    vad_t *v = vad_get(h);
    int rate = active_mode > 0 ? active_mode : 8000;
    if (!v || !v->initialized || len <= 0 || (*env)->GetArrayLength(env, audio) < len) return -1;
    if (!v->state || v->frame != len || v->rate != rate) {
        if (v->state) speex_preprocess_state_destroy(v->state);
        v->state = speex_preprocess_state_init(len, rate);
        v->frame = len;
        v->rate = rate;
        vad_apply_mode(v);
    }
    spx_int16_t *frame = malloc(sizeof(spx_int16_t) * len);
    (*env)->GetShortArrayRegion(env, audio, 0, len, frame);
    int speech = speex_preprocess_run(v->state, frame);
    free(frame);
    return speech ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeFilter(JNIEnv *env, jclass cls, jshortArray audio) {
    jsize len = (*env)->GetArrayLength(env, audio);
    jshort *samples = (*env)->GetShortArrayElements(env, audio, NULL);
    double previous_in = 0, previous_out = 0;
    for (jsize i = 0; i < len; i++) {
        double out = samples[i] - previous_in + 0.995 * previous_out;
        previous_in = samples[i];
        previous_out = out;
        samples[i] = (jshort) (out > 32767 ? 32767 : out < -32768 ? -32768 : out);
    }
    (*env)->ReleaseShortArrayElements(env, audio, samples, 0);
    return 0;
}
