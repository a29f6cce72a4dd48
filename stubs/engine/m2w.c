/*
 * Stand-in for the game engine (libm2w with its embedded Python), a host this project does not
 * have. It implements every native method of com.zalreza.oyun.Native so that the Java side runs
 * as written: each call is appended as one line to <root>/engine.log, init reports the boot
 * through MainActivity's engine callbacks, and the few calls that answer do so from files under
 * <root> (stats.txt, net.txt) or from the name asked for (takeImage). No game runs here.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static char root[4096];
static jobject activity;
static long long initMs;
static char *requested[1024];
static int requestedCount;

static long long nowMs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static FILE *openUnderRoot(const char *name, const char *mode) {
    char path[4200];
    if (!root[0]) return NULL;
    snprintf(path, sizeof path, "%s/%s", root, name);
    return fopen(path, mode);
}

/* Writes " <text>" with newlines as \n; a null string is written as null. */
static void putString(FILE *f, JNIEnv *env, jstring s) {
    const char *c;
    fputc(' ', f);
    if (s == NULL) { fputs("null", f); return; }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    for (const char *p = c; *p; p++) {
        if (*p == '\n') fputs("\\n", f);
        else fputc(*p, f);
    }
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Appends one line: the method's name, then the arguments as fmt describes them
 * (s string, i int, b boolean, f float, o object). */
static void logCall(JNIEnv *env, const char *name, const char *fmt, ...) {
    va_list ap;
    FILE *f = openUnderRoot("engine.log", "a");
    if (f == NULL) return;
    fputs(name, f);
    va_start(ap, fmt);
    for (const char *p = fmt; *p; p++) {
        switch (*p) {
            case 's': putString(f, env, va_arg(ap, jstring)); break;
            case 'i': fprintf(f, " %d", va_arg(ap, int)); break;
            case 'b': fputs(va_arg(ap, int) ? " true" : " false", f); break;
            case 'f': fprintf(f, " %g", va_arg(ap, double)); break;
            default: fputs(va_arg(ap, jobject) ? " object" : " null", f); break;
        }
    }
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

static void mkdirs(const char *path) {
    char buf[4096];
    snprintf(buf, sizeof buf, "%s", path);
    for (char *p = buf + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        mkdir(buf, 0755);
        *p = '/';
    }
    mkdir(buf, 0755);
}

static void callActivity(JNIEnv *env, const char *name, const char *sig, ...) {
    va_list ap;
    jclass cls = (*env)->GetObjectClass(env, activity);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m == NULL) return;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, activity, m, ap);
    va_end(ap);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_zalreza_oyun_Native_##name

FN(void, init)(JNIEnv *env, jclass c, jobject act, jstring r, jstring key) {
    const char *p = r ? (*env)->GetStringUTFChars(env, r, NULL) : NULL;
    snprintf(root, sizeof root, "%s", p ? p : "");
    if (p) (*env)->ReleaseStringUTFChars(env, r, p);
    if (root[0]) mkdirs(root);
    if (activity) (*env)->DeleteGlobalRef(env, activity);
    activity = act ? (*env)->NewGlobalRef(env, act) : NULL;
    initMs = nowMs();
    logCall(env, "init", "ss", r, key);
    if (!activity) return;
    callActivity(env, "onProgress", "(Ljava/lang/String;ILjava/lang/String;)V",
                 (*env)->NewStringUTF(env, "Oyun hazırlanıyor…"), 1000, (*env)->NewStringUTF(env, ""));
    callActivity(env, "onGameLine", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, "M2WPHASE login"));
}

FN(void, surfaceCreated)(JNIEnv *env, jclass c, jobject s) { logCall(env, "surfaceCreated", "o", s); }
FN(void, surfaceDestroyed)(JNIEnv *env, jclass c) { logCall(env, "surfaceDestroyed", ""); }
FN(void, touch)(JNIEnv *env, jclass c, jint id, jint phase, jint x, jint y) {
    logCall(env, "touch", "iiii", id, phase, x, y);
}
FN(void, key)(JNIEnv *env, jclass c, jint code, jint chars, jboolean down) {
    logCall(env, "key", "iib", code, chars, (int) down);
}
FN(void, releaseKeys)(JNIEnv *env, jclass c) { logCall(env, "releaseKeys", ""); }
FN(void, setWorldScale)(JNIEnv *env, jclass c, jfloat f) { logCall(env, "setWorldScale", "f", (double) f); }
FN(void, setUiScale)(JNIEnv *env, jclass c, jfloat f) { logCall(env, "setUiScale", "f", (double) f); }
FN(void, setConfig)(JNIEnv *env, jclass c, jint key, jint level, jfloat d) {
    logCall(env, "setConfig", "iif", key, level, (double) d);
}
FN(void, setGfx)(JNIEnv *env, jclass c, jint bits) { logCall(env, "setGfx", "i", bits); }
FN(void, setCharCap)(JNIEnv *env, jclass c, jint cap) { logCall(env, "setCharCap", "i", cap); }
FN(void, setPerf)(JNIEnv *env, jclass c, jint bits) { logCall(env, "setPerf", "i", bits); }
FN(void, setReadAhead)(JNIEnv *env, jclass c, jboolean on) { logCall(env, "setReadAhead", "b", (int) on); }
FN(jint, logicalWidth)(JNIEnv *env, jclass c) { logCall(env, "logicalWidth", ""); return 1280; }
FN(jint, logicalHeight)(JNIEnv *env, jclass c) { logCall(env, "logicalHeight", ""); return 720; }

FN(jstring, statsText)(JNIEnv *env, jclass c) {
    FILE *f = openUnderRoot("stats.txt", "rb");
    char *buf;
    long n;
    jstring s;
    logCall(env, "statsText", "");
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    n = ftell(f);
    fseek(f, 0, SEEK_SET);
    buf = calloc(n + 1, 1);
    n = (long) fread(buf, 1, n, f);
    fclose(f);
    buf[n] = 0;
    s = (*env)->NewStringUTF(env, buf);
    free(buf);
    return s;
}

FN(void, requestImage)(JNIEnv *env, jclass c, jstring item) {
    const char *p;
    logCall(env, "requestImage", "s", item);
    if (item == NULL || requestedCount == 1024) return;
    p = (*env)->GetStringUTFChars(env, item, NULL);
    requested[requestedCount++] = strdup(p);
    (*env)->ReleaseStringUTFChars(env, item, p);
}

FN(jintArray, takeImage)(JNIEnv *env, jclass c, jstring item) {
    const char *p;
    int found = 0;
    unsigned int hash = 2166136261u;
    jint px[2 + 32 * 32];
    jintArray out;
    logCall(env, "takeImage", "s", item);
    if (item == NULL) return NULL;
    p = (*env)->GetStringUTFChars(env, item, NULL);
    for (int i = 0; i < requestedCount && !found; i++) found = strcmp(requested[i], p) == 0;
    for (const char *q = p; *q; q++) hash = (hash ^ (unsigned char) *q) * 16777619u;
    (*env)->ReleaseStringUTFChars(env, item, p);
    if (!found) return NULL;
    px[0] = 32;
    px[1] = 32;
    for (int i = 2; i < 2 + 32 * 32; i++) px[i] = (jint) (0xFF000000u | (hash & 0xFFFFFFu));
    out = (*env)->NewIntArray(env, 2 + 32 * 32);
    (*env)->SetIntArrayRegion(env, out, 0, 2 + 32 * 32, px);
    return out;
}

FN(jlongArray, glCounters)(JNIEnv *env, jclass c) {
    logCall(env, "glCounters", "");
    return (*env)->NewLongArray(env, 10);
}

/* The two numbers of net.txt (bytes, idle ms); without it 0 and the time since init. */
static long long netValue(int which) {
    long long v[2] = {0, nowMs() - initMs};
    FILE *f = openUnderRoot("net.txt", "r");
    if (f != NULL) {
        v[1] = 0;
        fscanf(f, "%lld %lld", &v[0], &v[1]);
        fclose(f);
    }
    return v[which];
}

FN(jlong, netBytes)(JNIEnv *env, jclass c) { logCall(env, "netBytes", ""); return netValue(0); }
FN(jlong, netIdleMs)(JNIEnv *env, jclass c) { logCall(env, "netIdleMs", ""); return netValue(1); }
FN(void, pyExec)(JNIEnv *env, jclass c, jstring code) { logCall(env, "pyExec", "s", code); }
FN(jint, bgfxTest)(JNIEnv *env, jclass c, jobject s, jint w, jint h) {
    logCall(env, "bgfxTest", "oii", s, w, h);
    return 1;
}
