/*
 * Stands in for "mcoutlook", the Windows library through which
 * st.ata.mc.exim.outlook.MapiImplWrapper reads Outlook's message store over MAPI.
 * It hands the wrapper's native calls to st.ata.stubs.OutlookStandIn (stubs/java), a store
 * read from a folder, and keeps it in the wrapper's mPointer.
 */
#include "standin.h"

JNIEXPORT jint JNICALL Java_st_ata_mc_exim_outlook_MapiImplWrapper_init(
        JNIEnv *env, jobject self, jobject options, jobject listener, jobject logger) {
    jlong p = open(env, "st/ata/stubs/OutlookStandIn",
            "(Lst/ata/util/AList;)Lst/ata/stubs/OutlookStandIn;", options);
    (*env)->SetLongField(env, self, pointer(env, self), p);
    return p == 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_st_ata_mc_exim_outlook_MapiImplWrapper_nextDoc(
        JNIEnv *env, jobject self, jobject buf) {
    return next(env, self, buf);
}

JNIEXPORT void JNICALL Java_st_ata_mc_exim_outlook_MapiImplWrapper_done(
        JNIEnv *env, jobject self) {
    release(env, self);
}
