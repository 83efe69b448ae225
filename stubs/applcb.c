/*
 * Stands in for "applcb", the Windows library through which st.ata.mc.appl.CallbackPeer hands
 * every Callback event to the native front end. It passes each call, with its name and
 * arguments, to st.ata.stubs.FrontEndStandIn (stubs/java), a front end that prints and records
 * the events; the peer's mPointer names which front end.
 */
#include <jni.h>
#include <stdarg.h>

#define PEER(name) JNICALL Java_st_ata_mc_appl_CallbackPeer_##name
#define ARGS JNIEnv *env, jobject self, jobject op

/* Hands the event name with its n arguments to the front end; returns what it gives back. */
static jobject send(JNIEnv *env, jobject self, const char *name, int n, ...) {
    jclass c = (*env)->FindClass(env, "st/ata/stubs/FrontEndStandIn");
    jobjectArray args = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
    va_list ap;
    int i;
    va_start(ap, n);
    for (i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, args, i, va_arg(ap, jobject));
    }
    va_end(ap);
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "event",
            "(JLjava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;"),
            (*env)->GetLongField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mPointer", "J")),
            (*env)->NewStringUTF(env, name), args);
}

static jobject box(JNIEnv *env, jint i) {
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), i);
}

JNIEXPORT void PEER(initDll)(JNIEnv *env, jclass c) {
}

JNIEXPORT void PEER(newOperation)(ARGS) { send(env, self, "newOperation", 1, op); }
JNIEXPORT void PEER(done)(ARGS) { send(env, self, "done", 1, op); }
JNIEXPORT void PEER(cancelled)(ARGS) { send(env, self, "cancelled", 1, op); }
JNIEXPORT void PEER(reportPause)(ARGS) { send(env, self, "reportPause", 1, op); }
JNIEXPORT void PEER(failed)(ARGS, jstring m) { send(env, self, "failed", 2, op, m); }
JNIEXPORT void PEER(authenticationFailed)(ARGS, jstring m) { send(env, self, "authenticationFailed", 2, op, m); }
JNIEXPORT void PEER(error)(ARGS, jobject e) { send(env, self, "error", 2, op, e); }
JNIEXPORT void PEER(reportMinorError)(ARGS, jstring m) { send(env, self, "reportMinorError", 2, op, m); }
JNIEXPORT void PEER(reportMajorStep__Lst_ata_mc_appl_Operation_2Ljava_lang_String_2)(ARGS, jstring m) {
    send(env, self, "reportMajorStep", 2, op, m);
}
JNIEXPORT void PEER(reportMajorStep__Lst_ata_mc_appl_Operation_2Ljava_lang_String_2_3Ljava_lang_String_2_3I_3I)(
        ARGS, jstring phase, jobjectArray categories, jintArray counts, jintArray maxCounts) {
    send(env, self, "reportMajorStep", 5, op, phase, categories, counts, maxCounts);
}
JNIEXPORT void PEER(reportMinorStep)(ARGS, jintArray counts) { send(env, self, "reportMinorStep", 2, op, counts); }
JNIEXPORT void PEER(updateQueryResults)(ARGS, jobjectArray ids, jobjectArray things) {
    send(env, self, "updateQueryResults", 3, op, ids, things);
}
JNIEXPORT void PEER(resetQueryCount)(ARGS, jobjectArray ids) { send(env, self, "resetQueryCount", 2, op, ids); }
JNIEXPORT void PEER(reportQueryCount)(ARGS, jobjectArray ids, jintArray counts) {
    send(env, self, "reportQueryCount", 3, op, ids, counts);
}
JNIEXPORT void PEER(reportAccountConflict)(ARGS, jobject existing, jobject incoming) {
    send(env, self, "reportAccountConflict", 3, op, existing, incoming);
}
JNIEXPORT jobject PEER(doInteract)(ARGS, jobject request) { return send(env, self, "interact", 2, op, request); }
JNIEXPORT void PEER(reportDuplicateCount)(ARGS, jint count) {
    send(env, self, "reportDuplicateCount", 2, op, box(env, count));
}
JNIEXPORT void PEER(reportSaveDocID)(ARGS, jstring docid, jstring where) {
    send(env, self, "reportSaveDocID", 3, op, docid, where);
}
