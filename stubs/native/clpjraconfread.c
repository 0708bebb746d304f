/*
 * Stand-in for clpjraconfread, the native configuration reader of the hosting cluster product,
 * which can't be had here. It reads <install>/conf/clp.conf, where <install> is
 * JVMSaverMain.jrapath:
 *   key = value        one setting a line; blank lines and lines starting with '#' are skipped
 *   [jvm]              starts the settings of one monitored JVM
 * The lines before the first [jvm] are the common settings. Every element handed back reads
 * "key = value"; a line without '=' is handed back as it stands.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define MAX_SECTIONS 64
#define MAX_LINES 1024

typedef struct {
    int count;
    char *lines[MAX_LINES];
} section;

static char *trim(char *s) {
    char *end;
    while (isspace((unsigned char) *s)) s++;
    end = s + strlen(s);
    while (end > s && isspace((unsigned char) end[-1])) *--end = '\0';
    return s;
}

/* Reads clp.conf into sections[0] (common) and sections[1..]; returns the number of [jvm]
 * sections, or -1 when the file can't be read. */
static int read_conf(JNIEnv *env, section *sections) {
    jclass main_class = (*env)->FindClass(env, "com/zenlabex/jp/ha/jvmsaver/JVMSaverMain");
    jfieldID fid;
    jstring jpath;
    const char *install;
    char path[4096], buf[4096];
    FILE *fp;
    int current = 0;

    if (main_class == NULL) return -1;
    fid = (*env)->GetStaticFieldID(env, main_class, "jrapath", "Ljava/lang/String;");
    if (fid == NULL) return -1;
    jpath = (jstring) (*env)->GetStaticObjectField(env, main_class, fid);
    if (jpath == NULL) return -1;
    install = (*env)->GetStringUTFChars(env, jpath, NULL);
    snprintf(path, sizeof(path), "%s/conf/clp.conf", install);
    (*env)->ReleaseStringUTFChars(env, jpath, install);

    fp = fopen(path, "r");
    if (fp == NULL) return -1;
    while (fgets(buf, sizeof(buf), fp) != NULL) {
        char *line = trim(buf), *eq, *out;
        size_t len;
        if (*line == '\0' || *line == '#') continue;
        if (strcmp(line, "[jvm]") == 0) {
            if (current + 1 < MAX_SECTIONS) current++;
            continue;
        }
        if (sections[current].count >= MAX_LINES) continue;
        eq = strchr(line, '=');
        if (eq == NULL) {
            out = strdup(line);
        } else {
            char *value = trim(eq + 1);
            *eq = '\0';
            line = trim(line);
            len = strlen(line) + strlen(value) + 4;
            out = malloc(len);
            snprintf(out, len, "%s = %s", line, value);
        }
        sections[current].lines[sections[current].count++] = out;
    }
    fclose(fp);
    return current;
}

static jobjectArray to_array(JNIEnv *env, section *s) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray array = (*env)->NewObjectArray(env, s->count, string_class, NULL);
    int i;
    for (i = 0; i < s->count; i++) {
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, s->lines[i]));
    }
    return array;
}

static void free_sections(section *sections, int count) {
    int i, j;
    for (i = 0; i <= count; i++)
        for (j = 0; j < sections[i].count; j++) free(sections[i].lines[j]);
}

JNIEXPORT jobjectArray JNICALL
Java_com_zenlabex_jp_ha_jvmsaver_JVMSaverMain_getCommonSetting(JNIEnv *env, jobject obj) {
    static section sections[MAX_SECTIONS];
    jobjectArray result;
    int count;
    memset(sections, 0, sizeof(sections));
    count = read_conf(env, sections);
    if (count < 0) {
        return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
    }
    result = to_array(env, &sections[0]);
    free_sections(sections, count);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_zenlabex_jp_ha_jvmsaver_JVMSaverMain_getMonitorSetting(JNIEnv *env, jobject obj) {
    static section sections[MAX_SECTIONS];
    jobjectArray result;
    int count, i;
    memset(sections, 0, sizeof(sections));
    count = read_conf(env, sections);
    if (count < 0) count = 0;
    result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[Ljava/lang/String;"), NULL);
    for (i = 1; i <= count; i++) {
        (*env)->SetObjectArrayElement(env, result, i - 1, to_array(env, &sections[i]));
    }
    free_sections(sections, count);
    return result;
}
