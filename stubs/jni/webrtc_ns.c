/*
 * Stand-in for the WebRTC noise suppression and echo control library (libwebrtc_ns.so; the WebRTC
 * code itself is not rebuilt). The work is handed on to Debian's libspeexdsp:
 * - lanveria.speex.WebRTCNS: a speex preprocessor with denoise on, 80-sample (10 ms) frames at
 *   8 kHz; the mode (0..3) sets the suppression depth.
 * - lanveria.speex.WebRtcUtils: a speex echo canceller on 160-sample frames; playback feeds the far
 *   end, capture cancels it from the near end (with residual echo suppression).
 * - lanveria.speex.Speex: a speex echo canceller state with the caller's frame and filter length.
 * Calls on a missing or uninitialized instance return -1.
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define RATE 8000
#define NS_FRAME 80
#define AEC_FRAME 160
#define AEC_TAIL 1024
#define HANDLES 64

typedef struct {
    int used;
    int mode;
    SpeexPreprocessState *state;
} ns_t;

static ns_t ns[HANDLES];
static SpeexEchoState *aec;
static SpeexPreprocessState *aec_residual;
static SpeexEchoState *speex_echo;

static ns_t *ns_get(jint h) {
    return h >= 0 && h < HANDLES && ns[h].used ? &ns[h] : NULL;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCNS_nativeCreateNSInstance(JNIEnv *env, jclass cls) {
    for (int h = 0; h < HANDLES; h++) {
        if (!ns[h].used) {
            ns[h].used = 1;
            ns[h].mode = 2;
            ns[h].state = NULL;
            return h;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCNS_nativeFreeNSInstance(JNIEnv *env, jclass cls, jint h) {
    ns_t *n = ns_get(h);
    if (!n) return -1;
    if (n->state) speex_preprocess_state_destroy(n->state);
    n->state = NULL;
    n->used = 0;
    return 0;
}

static void ns_apply_mode(ns_t *n) {
    spx_int32_t on = 1;
    spx_int32_t depth = -15 - 5 * n->mode;
    speex_preprocess_ctl(n->state, SPEEX_PREPROCESS_SET_DENOISE, &on);
    speex_preprocess_ctl(n->state, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &depth);
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCNS_nativeInitializeNSInstance(JNIEnv *env, jclass cls, jint h) {
    ns_t *n = ns_get(h);
    if (!n) return -1;
    if (!n->state) n->state = speex_preprocess_state_init(NS_FRAME, RATE);
    if (!n->state) return -1;
    ns_apply_mode(n);
    return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCNS_nativeSetNSConfig(JNIEnv *env, jclass cls, jint h, jint mode) {
    ns_t *n = ns_get(h);
    if (!n || mode < 0 || mode > 3) return -1;
    n->mode = mode;
    if (n->state) ns_apply_mode(n);
    return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCNS_nativeNSProcess(JNIEnv *env, jclass cls, jint h, jshortArray in,
                                                                     jshortArray out) {
    ns_t *n = ns_get(h);
    if (!n || !n->state || (*env)->GetArrayLength(env, in) < NS_FRAME || (*env)->GetArrayLength(env, out) < NS_FRAME) {
        return -1;
    }
    spx_int16_t frame[NS_FRAME];
    (*env)->GetShortArrayRegion(env, in, 0, NS_FRAME, frame);
    speex_preprocess_run(n->state, frame);
    (*env)->SetShortArrayRegion(env, out, 0, NS_FRAME, frame);
    return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRtcUtils_init(JNIEnv *env, jobject self) {
    if (!aec) {
        spx_int32_t rate = RATE;
        aec = speex_echo_state_init(AEC_FRAME, AEC_TAIL);
        speex_echo_ctl(aec, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
        aec_residual = speex_preprocess_state_init(AEC_FRAME, RATE);
        speex_preprocess_ctl(aec_residual, SPEEX_PREPROCESS_SET_ECHO_STATE, aec);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_lanveria_speex_WebRtcUtils_deinit(JNIEnv *env, jobject self) {
    if (aec) {
        speex_preprocess_state_destroy(aec_residual);
        speex_echo_state_destroy(aec);
        aec = NULL;
        aec_residual = NULL;
    }
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRtcUtils_playback(JNIEnv *env, jobject self, jshortArray in, jint num) {
    if (!aec || num != AEC_FRAME || (*env)->GetArrayLength(env, in) < AEC_FRAME) return -1;
    spx_int16_t far_end[AEC_FRAME];
    (*env)->GetShortArrayRegion(env, in, 0, AEC_FRAME, far_end);
    speex_echo_playback(aec, far_end);
    return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRtcUtils_capture(JNIEnv *env, jobject self, jshortArray in, jint num_in,
                                                              jshortArray out, jint num_out) {
    if (!aec || num_in != AEC_FRAME || num_out < AEC_FRAME || (*env)->GetArrayLength(env, in) < AEC_FRAME
        || (*env)->GetArrayLength(env, out) < AEC_FRAME) {
        return -1;
    }
    spx_int16_t near_end[AEC_FRAME];
    spx_int16_t cleaned[AEC_FRAME];
    (*env)->GetShortArrayRegion(env, in, 0, AEC_FRAME, near_end);
    speex_echo_capture(aec, near_end, cleaned);
    speex_preprocess_run(aec_residual, cleaned);
    (*env)->SetShortArrayRegion(env, out, 0, AEC_FRAME, cleaned);
    return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_Speex_echoinit(JNIEnv *env, jclass cls, jint frame_size, jint filter_length) {
    if (frame_size <= 0 || filter_length <= 0) return 0;
    if (speex_echo) speex_echo_state_destroy(speex_echo);
    speex_echo = speex_echo_state_init(frame_size, filter_length);
    return speex_echo ? 1 : 0;
}

JNIEXPORT void JNICALL Java_lanveria_speex_Speex_echoclose(JNIEnv *env, jclass cls) {
    if (speex_echo) speex_echo_state_destroy(speex_echo);
    speex_echo = NULL;
}
