/*
 * Stand-in for libmain.so, the native game and its recompiler, which are not on any registry.
 * It does the host-facing part of their work through the Java callbacks: the setup reads the
 * picked ISO and writes the built game code and its stamp; the game entry reads the environment,
 * opens the ISO and asks for body tracking. It logs to logcat, as native code on Android does.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

extern char **environ;

static void logi(JNIEnv *env, const char *fmt, ...) {
    char msg[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
        "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "BlackNative"),
        (*env)->NewStringUTF(env, msg));
}

static jmethodID method(JNIEnv *env, jobject self, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, sig);
}

static int callInt(JNIEnv *env, jobject self, const char *name) {
    return (*env)->CallIntMethod(env, self, method(env, self, name, "()I"));
}

static jstring str(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static int cancelled(JNIEnv *env, jobject self) {
    return callInt(env, self, "isSetupCancelled") != 0;
}

static void showMessage(JNIEnv *env, jobject self, const char *title, const char *detail) {
    (*env)->CallVoidMethod(env, self,
        method(env, self, "showMessage", "(Ljava/lang/String;Ljava/lang/String;)V"),
        str(env, title), str(env, detail));
}

static int showPrompt(JNIEnv *env, jobject self, const char *stage, const char *detail,
        const char *primary, const char *secondary) {
    return (*env)->CallBooleanMethod(env, self, method(env, self, "showPrompt",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
        "Ljava/lang/String;)Z"),
        str(env, "Black VR"), str(env, stage), str(env, detail), str(env, primary),
        str(env, secondary));
}

static void updateProgress(JNIEnv *env, jobject self, const char *stage, const char *detail,
        float fraction, const char *caption) {
    (*env)->CallVoidMethod(env, self, method(env, self, "updateProgress",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;FLjava/lang/String;)V"),
        str(env, "Black VR"), str(env, stage), str(env, detail), fraction, str(env, caption));
}

/* Reads the whole descriptor from its start, reporting progress; FNV-1a hash into *hash.
 * Returns the byte count, or -1 when cancelled or on a read error. */
static long long readDisc(JNIEnv *env, jobject self, int fd, const char *stage,
        uint64_t *hash) {
    struct stat st;
    long long size = fstat(fd, &st) == 0 ? (long long) st.st_size : 0, done = 0;
    static unsigned char buf[1 << 16];
    int shown = -1;
    ssize_t n;
    *hash = 1469598103934665603ULL;
    if (lseek(fd, 0, SEEK_SET) < 0) return -1;
    while ((n = read(fd, buf, sizeof buf)) > 0) {
        for (ssize_t k = 0; k < n; k++) *hash = (*hash ^ buf[k]) * 1099511628211ULL;
        done += n;
        int percent = size > 0 ? (int) (done * 100 / size) : 100;
        if (percent != shown) {
            char detail[64];
            shown = percent;
            if (cancelled(env, self)) return -1;
            snprintf(detail, sizeof detail, "%lld of %lld bytes", done, size);
            updateProgress(env, self, stage, detail, size > 0 ? (float) done / size : 1.0f,
                "The game disc is read once to rebuild its code for this headset.");
        }
    }
    return n < 0 ? -1 : done;
}

/* First line of the extracted compiler/abi.txt, trimmed, into abi. */
static int readAbi(const char *dir, char *abi, size_t len) {
    char path[4096];
    snprintf(path, sizeof path, "%s/compiler/abi.txt", dir);
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    int ok = fgets(abi, (int) len, f) != NULL;
    fclose(f);
    if (ok) abi[strcspn(abi, " \r\n")] = 0;
    return ok && abi[0];
}

JNIEXPORT jboolean JNICALL
Java_org_renrara_game_SetupActivity_nativeRunSetup(JNIEnv *env, jobject self) {
    if (cancelled(env, self)) return JNI_FALSE;
    int fd = callInt(env, self, "openSavedIsoFd");
    if (fd < 0) {
        if (!showPrompt(env, self, "GAME DISC",
                "Choose the game's disc image (.iso). It is read once and remembered.",
                "CHOOSE", "EXIT"))
            return JNI_FALSE;
        fd = callInt(env, self, "pickIsoFd");
    }
    if (fd < 0) {
        if (!cancelled(env, self))
            showMessage(env, self, "Black VR", "No disc image was opened, so setup cannot go on.");
        return JNI_FALSE;
    }

    uint64_t hash, check;
    long long size = readDisc(env, self, fd, "READING DISC", &hash);
    if (size < 0 || cancelled(env, self)) {
        close(fd);
        return JNI_FALSE;
    }
    char detail[256];
    snprintf(detail, sizeof detail,
        "Read %lld bytes from the disc. Rebuild the game code for this headset now?", size);
    jboolean go = (*env)->CallBooleanMethod(env, self, method(env, self,
        "showPromptWithCheckbox",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
        "Ljava/lang/String;Ljava/lang/String;Z)Z"),
        str(env, "Black VR"), str(env, "RECOMPILE"), str(env, detail), str(env, "BUILD"),
        str(env, "CANCEL"), str(env, "Verify the disc again after reading"), JNI_FALSE);
    jboolean verify = (*env)->CallBooleanMethod(env, self,
        method(env, self, "getPromptCheckboxValue", "()Z"));
    if (go && verify && (readDisc(env, self, fd, "VERIFYING DISC", &check) != size
            || check != hash)) {
        if (!cancelled(env, self))
            showMessage(env, self, "Black VR", "The disc read back differently; setup stopped.");
        go = JNI_FALSE;
    }
    close(fd);
    if (!go || cancelled(env, self)) return JNI_FALSE;

    const char *dir = getenv("BLACK_INTERNAL_DIR");
    char abi[64], path[4096];
    if (!dir || !readAbi(dir, abi, sizeof abi)) {
        showMessage(env, self, "Black VR", "The compiler files are missing; reinstall the app.");
        return JNI_FALSE;
    }
    updateProgress(env, self, "WRITING GAME CODE", "libblack_code.so", 1.0f, NULL);
    snprintf(path, sizeof path, "%s/libblack_code.so", dir);
    FILE *code = fopen(path, "w");
    snprintf(path, sizeof path, "%s/Black.built.txt", dir);
    FILE *stamp = code ? fopen(path, "w") : NULL;
    if (!stamp) {
        if (code) fclose(code);
        showMessage(env, self, "Black VR", "The game code could not be written.");
        return JNI_FALSE;
    }
    fprintf(code, "BLACKCODE %s %lld %016llx\n", abi, size, (unsigned long long) hash);
    fprintf(stamp, "%s %lld %016llx\nbuilt %ld\n", abi, size, (unsigned long long) hash,
        (long) time(NULL));
    fclose(code);
    fclose(stamp);
    logi(env, "setup built game code for %s from %lld bytes%s", abi, size,
        verify ? ", verified" : "");
    return JNI_TRUE;
}

/* The game's main, entered by SDL's main() on the game thread. */
JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jobject self) {
    for (char **e = environ; *e; e++) {
        if (!strncmp(*e, "BLACK_", 6) || !strncmp(*e, "XBE_", 4) || !strncmp(*e, "TMPDIR=", 7))
            logi(env, "env %s", *e);
    }
    int fd = callInt(env, self, "openSavedIsoFd");
    if (fd < 0) fd = callInt(env, self, "pickIsoFd");
    jstring name = (jstring) (*env)->CallObjectMethod(env, self,
        method(env, self, "getSavedIsoName", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    struct stat st;
    if (fd >= 0 && fstat(fd, &st) == 0) {
        logi(env, "disc %s: %lld bytes", chars, (long long) st.st_size);
        close(fd);
    } else {
        logi(env, "disc %s: not opened", chars);
    }
    (*env)->ReleaseStringUTFChars(env, name, chars);

    int body = callInt(env, self, "bodyTrackingPermissionState");
    logi(env, "body tracking permission %d", body);
    if (body == 0) {
        (*env)->CallVoidMethod(env, self,
            method(env, self, "requestBodyTrackingPermission", "()V"));
        /* The game polls the answer each frame; this waits up to ten seconds for it. */
        for (int k = 0; k < 200 && (body = callInt(env, self, "bodyTrackingPermissionState")) == 2;
                k++)
            usleep(50000);
        logi(env, "body tracking permission answered %d", body);
    }
}
