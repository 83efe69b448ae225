/*
 * Stands in for "mcwab", the Windows library through which
 * st.ata.mc.exim.olex.OutlookExpressContactsWrapper reads the Windows Address Book.
 * It hands the wrapper's native calls to st.ata.stubs.WabStandIn (stubs/java), an address
 * book read from a folder of .vcf files, and keeps it in the wrapper's mPointer.
 */
#include "standin.h"

JNIEXPORT void JNICALL Java_st_ata_mc_exim_olex_OutlookExpressContactsWrapper_init(
        JNIEnv *env, jobject self, jobject buf, jobject notifier, jobject logger) {
    (*env)->SetLongField(env, self, pointer(env, self),
            open(env, "st/ata/stubs/WabStandIn", "()Lst/ata/stubs/WabStandIn;", NULL));
}

JNIEXPORT jint JNICALL Java_st_ata_mc_exim_olex_OutlookExpressContactsWrapper_nextDoc(
        JNIEnv *env, jobject self, jobject buf) {
    return next(env, self, buf);
}

JNIEXPORT void JNICALL Java_st_ata_mc_exim_olex_OutlookExpressContactsWrapper_done(
        JNIEnv *env, jobject self) {
    release(env, self);
}
