/*
 * Stand-in for the WebRTC voice engine behind com.example.webrtc.AudioActivity (libaudio_wrapper.so;
 * the engine itself is not rebuilt). It keeps the engine's state only: whether the engine exists,
 * seven channels with their listen, send and playout flags, and the processing settings.
 * GetSendSuccValue answers 1 while a channel is sending. No audio is captured, played or sent.
 */
#include <jni.h>
#include <string.h>

#define CHANNELS 7

typedef struct {
    int used;
    int listening;
    int sending;
    int playing;
    int port;
} channel_t;

static int engine_created;
static channel_t channels[CHANNELS];

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_example_webrtc_AudioActivity_##name

static int valid(jint ch) {
    return engine_created && ch >= 0 && ch < CHANNELS && channels[ch].used;
}

FN(jboolean, Create)(JNIEnv *env, jobject self) {
    memset(channels, 0, sizeof(channels));
    engine_created = 1;
    return JNI_TRUE;
}

FN(jint, Init)(JNIEnv *env, jobject self, jboolean trace, jobject context) {
    return engine_created ? 0 : -1;
}

FN(jint, CreateChannel)(JNIEnv *env, jobject self) {
    if (!engine_created) {
        return -1;
    }
    for (int ch = 0; ch < CHANNELS; ch++) {
        if (!channels[ch].used) {
            memset(&channels[ch], 0, sizeof(channel_t));
            channels[ch].used = 1;
            return ch;
        }
    }
    return -1;
}

FN(jint, DeleteChannel)(JNIEnv *env, jobject self, jint ch) {
    if (!valid(ch)) {
        return -1;
    }
    memset(&channels[ch], 0, sizeof(channel_t));
    return 0;
}

FN(jint, SetConnectInfo)(JNIEnv *env, jobject self, jint ch, jint port, jstring proxyIp, jint proxyPort, jint ssrc) {
    if (!valid(ch)) {
        return -1;
    }
    channels[ch].port = port;
    return 0;
}

FN(jint, StartListen)(JNIEnv *env, jobject self, jint ch) {
    if (!valid(ch)) return -1;
    channels[ch].listening = 1;
    return 0;
}

FN(jint, StopListen)(JNIEnv *env, jobject self, jint ch) {
    if (!valid(ch)) return -1;
    channels[ch].listening = 0;
    return 0;
}

FN(jint, StartSend)(JNIEnv *env, jobject self, jint ch) {
    if (!valid(ch)) return -1;
    channels[ch].sending = 1;
    return 0;
}

FN(jint, StopSend)(JNIEnv *env, jobject self, jint ch) {
    if (!valid(ch)) return -1;
    channels[ch].sending = 0;
    return 0;
}

FN(jint, StartPlayout)(JNIEnv *env, jobject self, jint ch) {
    if (!valid(ch)) return -1;
    channels[ch].playing = 1;
    return 0;
}

FN(jint, StopPlayout)(JNIEnv *env, jobject self, jint ch) {
    if (!valid(ch)) return -1;
    channels[ch].playing = 0;
    return 0;
}

FN(jint, GetSendSuccValue)(JNIEnv *env, jobject self, jint ch) {
    return valid(ch) && channels[ch].sending ? 1 : 0;
}

FN(jint, Terminate)(JNIEnv *env, jobject self) {
    memset(channels, 0, sizeof(channels));
    return 0;
}

FN(jboolean, Delete)(JNIEnv *env, jobject self) {
    memset(channels, 0, sizeof(channels));
    engine_created = 0;
    return JNI_TRUE;
}

FN(jobjectArray, GetAllCodecs)(JNIEnv *env, jobject self) {
    const char *names[] = {"PCMU", "PCMA", "iLBC"};
    jobjectArray codecs = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < 3; i++) {
        (*env)->SetObjectArrayElement(env, codecs, i, (*env)->NewStringUTF(env, names[i]));
    }
    return codecs;
}

FN(jint, NumOfCodecs)(JNIEnv *env, jobject self) {
    return 3;
}

FN(jint, SetSendCodec)(JNIEnv *env, jobject self, jint ch, jint index) {
    return valid(ch) && index >= 0 && index < 3 ? 0 : -1;
}

FN(jint, SetSpeakerVolume)(JNIEnv *env, jobject self, jint volume) {
    return engine_created && volume >= 0 && volume <= 255 ? 0 : -1;
}

FN(jint, SetAecmMode)(JNIEnv *env, jobject self, jint mode, jboolean cng) {
    return engine_created ? 0 : -1;
}

FN(jint, SetAGCStatus)(JNIEnv *env, jobject self, jboolean enable, jint mode) {
    return engine_created ? 0 : -1;
}

FN(jint, SetECStatus)(JNIEnv *env, jobject self, jboolean enable, jint mode) {
    return engine_created ? 0 : -1;
}

FN(jint, SetNSStatus)(JNIEnv *env, jobject self, jboolean enable, jint mode) {
    return engine_created ? 0 : -1;
}

FN(jint, SetHighPassFilter)(JNIEnv *env, jobject self, jboolean enable) {
    return engine_created ? 0 : -1;
}

FN(jint, SetVADStatus)(JNIEnv *env, jobject self, jint ch, jboolean enable, jint mode) {
    return valid(ch) ? 0 : -1;
}

FN(jint, SetRxAgcStatus)(JNIEnv *env, jobject self, jint ch, jboolean enable, jint mode) {
    return valid(ch) ? 0 : -1;
}

FN(jint, SetRxNsStatus)(JNIEnv *env, jobject self, jint ch, jboolean enable, jint mode) {
    return valid(ch) ? 0 : -1;
}

FN(jint, SetParam)(JNIEnv *env, jobject self, jint ownUserId, jint mainChannel, jint p1, jint p2, jint p3, jint p4,
                   jint p5, jint p6, jint p7) {
    return valid(mainChannel) ? 0 : -1;
}

FN(jint, SetMainConnect)(JNIEnv *env, jobject self, jint callnum, jint mainLocal) {
    return valid(callnum) ? 0 : -1;
}
