/*
 * Shared by the native stand-ins of this folder (mcwab.c, mcoutlook.c, jspamfu.c): each keeps a
 * global reference to its Java side, made by that side's static method open, in a long.
 */
#include <jni.h>
#include <stdint.h>

/* The Java side made by cls.open(arg) (sig is open's signature), held as a long; 0 for none. */
static jlong open(JNIEnv *env, const char *cls, const char *sig, jobject arg) {
    jclass c = (*env)->FindClass(env, cls);
    jobject o = c == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "open", sig), arg);
    return o == NULL ? 0 : (jlong) (intptr_t) (*env)->NewGlobalRef(env, o);
}

/* The Java side held in p. */
static jobject held(jlong p) {
    return (jobject) (intptr_t) p;
}

/* The method name with signature sig of the Java side held in p. */
static jmethodID method(JNIEnv *env, jlong p, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, held(p)), name, sig);
}

/* The field mPointer of self, which holds its Java side. */
static jfieldID pointer(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mPointer", "J");
}

/* Fills buf through nextDoc of the Java side held in self's mPointer; -1 when there is none. */
static jint next(JNIEnv *env, jobject self, jobject buf) {
    jlong p = (*env)->GetLongField(env, self, pointer(env, self));
    if (p == 0) {
        return -1;
    }
    return (*env)->CallIntMethod(env, held(p), method(env, p, "nextDoc", "(Lst/ata/util/AList;)I"), buf);
}

/* Drops the Java side held in self's mPointer. */
static void release(JNIEnv *env, jobject self) {
    jlong p = (*env)->GetLongField(env, self, pointer(env, self));
    if (p != 0) {
        (*env)->DeleteGlobalRef(env, held(p));
        (*env)->SetLongField(env, self, pointer(env, self), 0);
    }
}
