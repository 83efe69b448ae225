/*
 * Stands in for "jspamfu", the Windows library through which st.ata.util.SpamFu reaches its
 * spam engine. It hands SpamFu's native calls to st.ata.stubs.SpamFuStandIn (stubs/java),
 * which classifies and learns with bogofilter; the engine pointer holds that stand-in.
 */
#include "standin.h"

#define STRING "Ljava/lang/String;"

JNIEXPORT jlong JNICALL Java_st_ata_util_SpamFu_createObjectNative(JNIEnv *env, jobject self) {
    return open(env, "st/ata/stubs/SpamFuStandIn", "()Lst/ata/stubs/SpamFuStandIn;", NULL);
}

JNIEXPORT void JNICALL Java_st_ata_util_SpamFu_destroyObjectNative(JNIEnv *env, jobject self, jlong p) {
    (*env)->DeleteGlobalRef(env, held(p));
}

JNIEXPORT jboolean JNICALL Java_st_ata_util_SpamFu_setMessageNative(JNIEnv *env, jobject self, jlong p,
        jstring message) {
    return (*env)->CallBooleanMethod(env, held(p), method(env, p, "setMessage", "(" STRING ")Z"), message);
}

JNIEXPORT jstring JNICALL Java_st_ata_util_SpamFu_isSpamNative(JNIEnv *env, jobject self, jlong p) {
    return (*env)->CallObjectMethod(env, held(p), method(env, p, "isSpam", "()" STRING));
}

JNIEXPORT jstring JNICALL Java_st_ata_util_SpamFu_rewriteMailNative(JNIEnv *env, jobject self, jlong p,
        jstring head) {
    return (*env)->CallObjectMethod(env, held(p), method(env, p, "rewriteMail", "(" STRING ")" STRING), head);
}

JNIEXPORT jstring JNICALL Java_st_ata_util_SpamFu_learnNative(JNIEnv *env, jobject self, jlong p,
        jstring spamOrHam) {
    return (*env)->CallObjectMethod(env, held(p), method(env, p, "learn", "(" STRING ")" STRING), spamOrHam);
}

JNIEXPORT jboolean JNICALL Java_st_ata_util_SpamFu_resetNative(JNIEnv *env, jobject self, jlong p) {
    return (*env)->CallBooleanMethod(env, held(p), method(env, p, "reset", "()Z"));
}

/* The stand-in keeps no log of its own: bogofilter's errors go to the standard error. */
JNIEXPORT jboolean JNICALL Java_st_ata_util_SpamFu_initLoggingNative(JNIEnv *env, jobject self, jlong p,
        jstring logfile, jint level, jlong funcptr) {
    return JNI_TRUE;
}
