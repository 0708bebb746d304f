/*
 * Stand-in for clpjrashmwrite, which writes the monitor's events to the shared memory of the
 * hosting cluster product, which can't be had here. WriteClpLog appends one line
 * "<msg_id> <monres_name> <abnormal_res>" to <install>/tmp/clpjrashm.log, where <install> is
 * JVMSaverMain.jrapath. It returns 0, or 1 when the line can't be written.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL
Java_com_zenlabex_jp_ha_jvmsaver_logger_ClpLogWriter_WriteClpLog(JNIEnv *env, jclass cls, jint msg_id,
        jstring monres_name, jstring abnormal_res) {
    jclass main_class = (*env)->FindClass(env, "com/zenlabex/jp/ha/jvmsaver/JVMSaverMain");
    jfieldID fid;
    jstring jpath;
    const char *install, *name, *res;
    char path[4096];
    FILE *fp;
    int written;

    if (main_class == NULL) return 1;
    fid = (*env)->GetStaticFieldID(env, main_class, "jrapath", "Ljava/lang/String;");
    if (fid == NULL) return 1;
    jpath = (jstring) (*env)->GetStaticObjectField(env, main_class, fid);
    if (jpath == NULL || monres_name == NULL || abnormal_res == NULL) return 1;
    install = (*env)->GetStringUTFChars(env, jpath, NULL);
    snprintf(path, sizeof(path), "%s/tmp/clpjrashm.log", install);
    (*env)->ReleaseStringUTFChars(env, jpath, install);

    fp = fopen(path, "a");
    if (fp == NULL) return 1;
    name = (*env)->GetStringUTFChars(env, monres_name, NULL);
    res = (*env)->GetStringUTFChars(env, abnormal_res, NULL);
    written = fprintf(fp, "%d %s %s\n", (int) msg_id, name, res);
    (*env)->ReleaseStringUTFChars(env, monres_name, name);
    (*env)->ReleaseStringUTFChars(env, abnormal_res, res);
    return (fclose(fp) == 0 && written > 0) ? 0 : 1;
}
