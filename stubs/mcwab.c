/*
 * Stands in for "mcwab", the Windows library through which
 * st.ata.mc.exim.olex.OutlookExpressContactsWrapper reads the Windows Address Book.
 * It hands the wrapper's native calls to st.ata.stubs.WabStandIn (stubs/java), an address
 * book read from a folder of .vcf files, and keeps it in the wrapper's mPointer.
 */
#include <jni.h>
#include <stdint.h>

static jfieldID pointer(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mPointer", "J");
}

static jobject book(JNIEnv *env, jobject self) {
    return (jobject) (intptr_t) (*env)->GetLongField(env, self, pointer(env, self));
}

JNIEXPORT void JNICALL Java_st_ata_mc_exim_olex_OutlookExpressContactsWrapper_init(
        JNIEnv *env, jobject self, jobject buf, jobject notifier, jobject logger) {
    jclass c = (*env)->FindClass(env, "st/ata/stubs/WabStandIn");
    jobject b;
    if (c == NULL) {
        return;
    }
    b = (*env)->CallStaticObjectMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "open", "()Lst/ata/stubs/WabStandIn;"));
    if (b != NULL) {
        (*env)->SetLongField(env, self, pointer(env, self), (jlong) (intptr_t) (*env)->NewGlobalRef(env, b));
    }
}

JNIEXPORT jint JNICALL Java_st_ata_mc_exim_olex_OutlookExpressContactsWrapper_nextDoc(
        JNIEnv *env, jobject self, jobject buf) {
    jobject b = book(env, self);
    if (b == NULL) {
        return -1;
    }
    return (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, b), "nextDoc", "(Lst/ata/util/AList;)I"), buf);
}

JNIEXPORT void JNICALL Java_st_ata_mc_exim_olex_OutlookExpressContactsWrapper_done(
        JNIEnv *env, jobject self) {
    jobject b = book(env, self);
    if (b != NULL) {
        (*env)->DeleteGlobalRef(env, b);
        (*env)->SetLongField(env, self, pointer(env, self), 0);
    }
}
