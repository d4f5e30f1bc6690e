/*
 * PlayerActivity's native side: decodes the MP3 file through LAME's hip decoder, filters each
 * channel with its ear's band (a 1024-point FFT over overlapping sqrt-Hann windowed blocks: the
 * band around the pitch set to zero, the bands beside it multiplied by the boost value) and draws
 * each ear's latest output spectrum as bars on its Surface.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>
#include <lame/lame.h>

#include "app_lorranor_mobile_lorranor_PlayerActivity.h"

#define TOTAL_BIN 1024                /* Constants.TOTAL_BIN */
#define HOP (TOTAL_BIN / 2)
#define LATENCY (TOTAL_BIN - HOP)
#define FILE_OPEN_SUCCEED 1           /* Constants.PLAYER_FILEOPEN_SUCCEED */
#define DECODING_FINISH (-1)          /* Constants.PLAYER_DECODING_FINISH */
#define MAX_FRAME 1152
#define PENDING_SIZE (HOP + 4 * MAX_FRAME)
#define BARS 64

/* One ear's band, in the 1-based bins that Configuration.calculateOneSide computes. */
typedef struct {
    int lowBin, highBin;
    int leftBoostLowBin, leftBoostHighBin, rightBoostLowBin, rightBoostHighBin;
    double leftBoostValue, rightBoostValue;
} Band;

/* One channel's filter state: the last TOTAL_BIN input samples and the overlap-add sums. */
typedef struct {
    float input[TOTAL_BIN];
    float overlap[TOTAL_BIN];
    float spectrum[TOTAL_BIN / 2];
} Channel;

static Band bands[2];
static Channel channels[2];
static float window[TOTAL_BIN];

static FILE *mediaFile = NULL;
static hip_t hip = NULL;
static int channelCount = 2;
static int endOfFile = 0;
static short pending[2][PENDING_SIZE];   /* decoded, not yet filtered */
static int pendingCount = 0;
static short output[2][HOP];             /* filtered, not yet handed out */
static int outputStart = 0, outputCount = 0;
static long decodedFrames = 0, emittedFrames = 0;
static int latencyToSkip = 0;

static jobject surfaces[2] = {NULL, NULL};

static void fft(float *re, float *im, int inverse) {
    int n = TOTAL_BIN;
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) {
            j ^= bit;
        }
        j ^= bit;
        if (i < j) {
            float t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double angle = 2 * M_PI / len * (inverse ? 1 : -1);
        float wr = (float) cos(angle), wi = (float) sin(angle);
        for (int i = 0; i < n; i += len) {
            float cr = 1, ci = 0;
            for (int k = 0; k < len / 2; k++) {
                int a = i + k, b = i + k + len / 2;
                float xr = re[b] * cr - im[b] * ci, xi = re[b] * ci + im[b] * cr;
                re[b] = re[a] - xr; im[b] = im[a] - xi;
                re[a] += xr; im[a] += xi;
                float t = cr * wr - ci * wi;
                ci = cr * wi + ci * wr;
                cr = t;
            }
        }
    }
    if (inverse) {
        for (int i = 0; i < n; i++) {
            re[i] /= n;
            im[i] /= n;
        }
    }
}

/* Multiplies 1-based bins from..to, and each one's mirror bin, by gain. */
static void scaleBins(float *re, float *im, int from, int to, float gain) {
    for (int k = from; k <= to; k++) {
        int j = k - 1;
        if (j < 0 || j > TOTAL_BIN / 2) {
            continue;
        }
        re[j] *= gain; im[j] *= gain;
        if (j != 0 && j != TOTAL_BIN / 2) {
            re[TOTAL_BIN - j] *= gain; im[TOTAL_BIN - j] *= gain;
        }
    }
}

/* Filters the next HOP samples of one channel and adds them to its output. */
static void filterHop(int c, const short *samples) {
    Channel *ch = &channels[c];
    Band *band = &bands[c];
    float re[TOTAL_BIN], im[TOTAL_BIN];

    memmove(ch->input, ch->input + HOP, LATENCY * sizeof(float));
    for (int i = 0; i < HOP; i++) {
        ch->input[LATENCY + i] = samples[i];
    }
    for (int i = 0; i < TOTAL_BIN; i++) {
        re[i] = ch->input[i] * window[i];
        im[i] = 0;
    }
    fft(re, im, 0);
    scaleBins(re, im, band->leftBoostLowBin, band->leftBoostHighBin, (float) band->leftBoostValue);
    scaleBins(re, im, band->rightBoostLowBin, band->rightBoostHighBin, (float) band->rightBoostValue);
    scaleBins(re, im, band->lowBin, band->highBin, 0);
    for (int i = 0; i < TOTAL_BIN / 2; i++) {
        ch->spectrum[i] = sqrtf(re[i] * re[i] + im[i] * im[i]);
    }
    fft(re, im, 1);

    memmove(ch->overlap, ch->overlap + HOP, LATENCY * sizeof(float));
    memset(ch->overlap + LATENCY, 0, HOP * sizeof(float));
    for (int i = 0; i < TOTAL_BIN; i++) {
        ch->overlap[i] += re[i] * window[i];
    }
    for (int i = 0; i < HOP; i++) {
        float v = ch->overlap[i];
        output[c][i] = (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : lrintf(v));
    }
}

/* Filters one hop of pending samples (zeros past the end of the file) into the output. */
static void processHop(void) {
    int take = pendingCount < HOP ? pendingCount : HOP;
    for (int c = 0; c < 2; c++) {
        short block[HOP];
        memcpy(block, pending[c], take * sizeof(short));
        memset(block + take, 0, (HOP - take) * sizeof(short));
        memmove(pending[c], pending[c] + take, (pendingCount - take) * sizeof(short));
        filterHop(c, block);
    }
    pendingCount -= take;

    int skip = latencyToSkip < HOP ? latencyToSkip : HOP;
    latencyToSkip -= skip;
    outputStart = skip;
    outputCount = HOP - skip;
    if (emittedFrames + outputCount > decodedFrames && endOfFile) {
        outputCount = (int) (decodedFrames - emittedFrames);
    }
    emittedFrames += outputCount;
}

/* Feeds the file to the decoder until at least one frame of samples is pending; 0 at the end. */
static int decodeMore(void) {
    unsigned char mp3[4096];
    short left[MAX_FRAME * 2], right[MAX_FRAME * 2];
    mp3data_struct info;

    while (1) {
        memset(&info, 0, sizeof(info));
        int n = hip_decode1_headers(hip, mp3, 0, left, right, &info);
        if (n == 0) {
            size_t len = fread(mp3, 1, sizeof(mp3), mediaFile);
            if (len == 0) {
                return 0;
            }
            n = hip_decode1_headers(hip, mp3, len, left, right, &info);
        }
        if (n < 0) {
            return 0;
        }
        if (info.header_parsed) {
            channelCount = info.stereo;
        }
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                pending[0][pendingCount + i] = left[i];
                pending[1][pendingCount + i] = channelCount == 1 ? left[i] : right[i];
            }
            pendingCount += n;
            decodedFrames += n;
            return 1;
        }
    }
}

static void closeFile(void) {
    if (hip != NULL) {
        hip_decode_exit(hip);
        hip = NULL;
    }
    if (mediaFile != NULL) {
        fclose(mediaFile);
        mediaFile = NULL;
    }
}

JNIEXPORT jint JNICALL Java_app_lorranor_mobile_lorranor_PlayerActivity_openMediaFile
        (JNIEnv *env, jobject thiz, jstring path) {
    closeFile();
    memset(channels, 0, sizeof(channels));
    pendingCount = outputCount = outputStart = 0;
    decodedFrames = emittedFrames = 0;
    latencyToSkip = LATENCY;
    endOfFile = 0;
    channelCount = 2;
    for (int i = 0; i < TOTAL_BIN; i++) {
        window[i] = (float) sqrt(0.5 - 0.5 * cos(2 * M_PI * i / TOTAL_BIN));
    }

    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    mediaFile = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (mediaFile == NULL) {
        return 0;
    }
    /* An ID3v2 tag in front of the audio is skipped, so that its bytes are not taken for frames. */
    unsigned char tag[10];
    if (fread(tag, 1, 10, mediaFile) == 10 && memcmp(tag, "ID3", 3) == 0) {
        long size = ((tag[6] & 0x7f) << 21) | ((tag[7] & 0x7f) << 14) | ((tag[8] & 0x7f) << 7) | (tag[9] & 0x7f);
        fseek(mediaFile, 10 + size, SEEK_SET);
    } else {
        rewind(mediaFile);
    }
    hip = hip_decode_init();
    if (hip == NULL || !decodeMore()) {
        closeFile();
        return 0;
    }
    return FILE_OPEN_SUCCEED;
}

JNIEXPORT jint JNICALL Java_app_lorranor_mobile_lorranor_PlayerActivity_readBuffer
        (JNIEnv *env, jclass clazz, jobject buffer) {
    short *out = (short *) (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer) / 4;
    int written = 0;

    while (out != NULL && hip != NULL && written < capacity) {
        if (outputCount > 0) {
            int n = outputCount < capacity - written ? outputCount : (int) (capacity - written);
            for (int i = 0; i < n; i++) {
                out[2 * (written + i)] = output[0][outputStart + i];
                out[2 * (written + i) + 1] = output[1][outputStart + i];
            }
            outputStart += n;
            outputCount -= n;
            written += n;
        } else if (pendingCount >= HOP) {
            processHop();
        } else if (!endOfFile) {
            endOfFile = !decodeMore();
        } else if (emittedFrames < decodedFrames) {
            processHop();
        } else {
            break;
        }
    }
    return written > 0 ? written : DECODING_FINISH;
}

static void setBand(Band *band, jint lowBin, jint highBin) {
    band->lowBin = lowBin;
    band->highBin = highBin;
}

static void setBoost(Band *band, jint leftLow, jint leftHigh, jint rightLow, jint rightHigh, jdouble leftValue, jdouble rightValue) {
    band->leftBoostLowBin = leftLow;
    band->leftBoostHighBin = leftHigh;
    band->rightBoostLowBin = rightLow;
    band->rightBoostHighBin = rightHigh;
    band->leftBoostValue = leftValue;
    band->rightBoostValue = rightValue;
}

JNIEXPORT void JNICALL Java_app_lorranor_mobile_lorranor_PlayerActivity_setParamLeft
        (JNIEnv *env, jobject thiz, jint freq, jint lowFreq, jint highFreq, jint lowBin, jint highBin, jint binCount) {
    setBand(&bands[0], lowBin, highBin);
}

JNIEXPORT void JNICALL Java_app_lorranor_mobile_lorranor_PlayerActivity_setParamRight
        (JNIEnv *env, jobject thiz, jint freq, jint lowFreq, jint highFreq, jint lowBin, jint highBin, jint binCount) {
    setBand(&bands[1], lowBin, highBin);
}

JNIEXPORT void JNICALL Java_app_lorranor_mobile_lorranor_PlayerActivity_setBoostParamLeft
        (JNIEnv *env, jobject thiz, jint leftLow, jint leftHigh, jint rightLow, jint rightHigh, jdouble leftValue, jdouble rightValue) {
    setBoost(&bands[0], leftLow, leftHigh, rightLow, rightHigh, leftValue, rightValue);
}

JNIEXPORT void JNICALL Java_app_lorranor_mobile_lorranor_PlayerActivity_setBoostParamRight
        (JNIEnv *env, jobject thiz, jint leftLow, jint leftHigh, jint rightLow, jint rightHigh, jdouble leftValue, jdouble rightValue) {
    setBoost(&bands[1], leftLow, leftHigh, rightLow, rightHigh, leftValue, rightValue);
}

static void keepSurface(JNIEnv *env, int side, jobject surface) {
    if (surfaces[side] != NULL) {
        (*env)->DeleteGlobalRef(env, surfaces[side]);
    }
    surfaces[side] = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
}

JNIEXPORT void JNICALL Java_app_lorranor_mobile_lorranor_PlayerActivity_initSurfaceLeft
        (JNIEnv *env, jobject thiz, jobject surface) {
    keepSurface(env, 0, surface);
}

JNIEXPORT void JNICALL Java_app_lorranor_mobile_lorranor_PlayerActivity_initSurfaceRight
        (JNIEnv *env, jobject thiz, jobject surface) {
    keepSurface(env, 1, surface);
}

/* Draws one ear's spectrum as BARS bars, louder bins taller, through the Surface's own Canvas. */
static void drawSpectrum(JNIEnv *env, jobject surface, const float *spectrum) {
    jclass surfaceClass = (*env)->GetObjectClass(env, surface);
    jmethodID lock = (*env)->GetMethodID(env, surfaceClass, "lockCanvas", "(Landroid/graphics/Rect;)Landroid/graphics/Canvas;");
    jmethodID unlock = (*env)->GetMethodID(env, surfaceClass, "unlockCanvasAndPost", "(Landroid/graphics/Canvas;)V");
    jobject canvas = (*env)->CallObjectMethod(env, surface, lock, NULL);
    if ((*env)->ExceptionCheck(env) || canvas == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jclass canvasClass = (*env)->GetObjectClass(env, canvas);
    jclass paintClass = (*env)->FindClass(env, "android/graphics/Paint");
    jobject paint = (*env)->NewObject(env, paintClass, (*env)->GetMethodID(env, paintClass, "<init>", "()V"));
    (*env)->CallVoidMethod(env, paint, (*env)->GetMethodID(env, paintClass, "setColor", "(I)V"), (jint) 0xFF543200);
    jmethodID drawRect = (*env)->GetMethodID(env, canvasClass, "drawRect", "(FFFFLandroid/graphics/Paint;)V");
    float width = (float) (*env)->CallIntMethod(env, canvas, (*env)->GetMethodID(env, canvasClass, "getWidth", "()I"));
    float height = (float) (*env)->CallIntMethod(env, canvas, (*env)->GetMethodID(env, canvasClass, "getHeight", "()I"));

    (*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, canvasClass, "drawColor", "(I)V"), (jint) 0xFFF3E9DC);
    int binsPerBar = TOTAL_BIN / 2 / BARS;
    for (int b = 0; b < BARS; b++) {
        float peak = 0;
        for (int i = b * binsPerBar; i < (b + 1) * binsPerBar; i++) {
            peak = spectrum[i] > peak ? spectrum[i] : peak;
        }
        /* 0 dB at a full-scale sine's peak bin, the bar empty at -90 dB. */
        float db = 20 * log10f(peak / (32768.0f * TOTAL_BIN / 4) + 1e-9f);
        float level = db < -90 ? 0 : db > 0 ? 1 : (db + 90) / 90;
        (*env)->CallVoidMethod(env, canvas, drawRect, width * b / BARS, height * (1 - level),
                               width * (b + 1) / BARS - 1, height, paint);
    }
    (*env)->CallVoidMethod(env, surface, unlock, canvas);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, paint);
    (*env)->DeleteLocalRef(env, canvas);
}

JNIEXPORT void JNICALL Java_app_lorranor_mobile_lorranor_PlayerActivity_drawSurface
        (JNIEnv *env, jobject thiz) {
    for (int side = 0; side < 2; side++) {
        if (surfaces[side] != NULL) {
            drawSpectrum(env, surfaces[side], channels[side].spectrum);
        }
    }
}
