/*
 * Stand-in for the native interview engine "CISdroid" (libCISdroid.so), which is not to be had.
 * It implements only the natives that the app calls. A request for a .CRN path starts an
 * interview at question 1; each page asks one numbered question with the answer field N1 and the
 * buttons W (next), Z (back) and E (end). E writes the answers into one .ALP file in the
 * project's Daten/ folder and ends the interview.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define STATUS_INVALID 0
#define STATUS_INTERVIEW 2
#define MAX_QUESTIONS 1000

static int status = STATUS_INVALID;
static int question = 0;
static char project_dir[4096];
static char project_name[256];
static char language[64];
static char *answers[MAX_QUESTIONS + 1];

/* Copies the URL-decoded value of query parameter name into out; 0 when it is missing. */
static int param(const char *query, const char *name, char *out, size_t size)
{
    size_t len = strlen(name), n = 0;
    for (const char *p = query; p && *p; p = strchr(p, '&') ? strchr(p, '&') + 1 : NULL) {
        if (strncmp(p, name, len) != 0 || p[len] != '=') continue;
        for (p += len + 1; *p && *p != '&' && n + 1 < size; p++) {
            unsigned int c = (unsigned char) *p;
            if (c == '+') c = ' ';
            else if (c == '%' && p[1] && p[2] && sscanf(p + 1, "%2x", &c) == 1) p += 2;
            out[n++] = (char) c;
        }
        out[n] = 0;
        return 1;
    }
    return 0;
}

static void start_interview(const char *crn_path, const char *query)
{
    const char *slash = strrchr(crn_path, '/');
    size_t dir_len = slash ? (size_t) (slash - crn_path) : 0;
    snprintf(project_dir, sizeof project_dir, "%.*s", (int) dir_len, crn_path);
    snprintf(project_name, sizeof project_name, "%s", slash ? slash + 1 : crn_path);
    char *dot = strrchr(project_name, '.');
    if (dot) *dot = 0;
    if (!param(query, "LANG", language, sizeof language)) language[0] = 0;
    for (int i = 0; i <= MAX_QUESTIONS; i++) {
        free(answers[i]);
        answers[i] = NULL;
    }
    question = 1;
    status = STATUS_INTERVIEW;
}

/* The computer number, read from the app's configuration (JNIWrapper.getConfigData). */
static long computer_number(JNIEnv *env, jclass wrapper)
{
    jmethodID method = (*env)->GetStaticMethodID(env, wrapper, "getConfigData", "()Ljava/lang/String;");
    jstring config = (jstring) (*env)->CallStaticObjectMethod(env, wrapper, method);
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    const char *compnr = strstr(text, "COMPNR=");
    long number = compnr ? atol(compnr + 7) : 0;
    (*env)->ReleaseStringUTFChars(env, config, text);
    return number;
}

/* Writes the answers as <computer number>_<n>.ALP, n the first number free in Daten/ and Upload/. */
static void write_interview_data(JNIEnv *env, jclass wrapper)
{
    char path[4352], uploaded[4352];
    long compnr = computer_number(env, wrapper);
    snprintf(path, sizeof path, "%s/Daten", project_dir);
    mkdir(path, 0777);
    for (int n = 1;; n++) {
        snprintf(path, sizeof path, "%s/Daten/%09ld_%d.ALP", project_dir, compnr, n);
        snprintf(uploaded, sizeof uploaded, "%s/Upload/%09ld_%d.ALP", project_dir, compnr, n);
        if (access(path, F_OK) != 0 && access(uploaded, F_OK) != 0) break;
    }
    FILE *file = fopen(path, "w");
    if (!file) return;
    fprintf(file, "LANG=%s\n", language);
    for (int i = 1; i <= MAX_QUESTIONS; i++) {
        if (answers[i]) fprintf(file, "%d=%s\n", i, answers[i]);
    }
    fclose(file);
}

JNIEXPORT jbyteArray JNICALL Java_de_dalbeto_android_cisrun_JNIWrapper_JNIProcessRequest(JNIEnv *env, jclass wrapper, jstring jurl)
{
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    const char *path = strncmp(url, "file://", 7) == 0 ? url + 7 : url;
    const char *mark = strchr(path, '?');
    const char *query = mark ? mark + 1 : "";
    size_t path_len = mark ? (size_t) (mark - path) : strlen(path);
    char crn_path[4096], answer[4096], button[16];

    if (path_len > 4 && path_len < sizeof crn_path && strncasecmp(path + path_len - 4, ".CRN", 4) == 0) {
        snprintf(crn_path, sizeof crn_path, "%.*s", (int) path_len, path);
        start_interview(crn_path, query);
    } else if (status == STATUS_INTERVIEW) {
        if (param(query, "N1", answer, sizeof answer) && question <= MAX_QUESTIONS) {
            free(answers[question]);
            answers[question] = strdup(answer);
        }
        if (param(query, "E", button, sizeof button)) {
            write_interview_data(env, wrapper);
            status = STATUS_INVALID;
        } else if (param(query, "Z", button, sizeof button)) {
            if (question > 1) question--;
        } else if (param(query, "W", button, sizeof button)) {
            question++;
        }
    }
    (*env)->ReleaseStringUTFChars(env, jurl, url);

    char page[8192];
    if (status == STATUS_INTERVIEW) {
        snprintf(page, sizeof page,
                 "<html><head><meta charset=\"utf-8\"></head><body>\n"
                 "<h1>%s [%s]</h1>\n<p>Question %d</p>\n"
                 "<form action=\"interview\" method=\"get\">\n"
                 "<input type=\"text\" name=\"N1\">\n"
                 "<input type=\"submit\" name=\"Z\" value=\"Back\">\n"
                 "<input type=\"submit\" name=\"W\" value=\"Next\">\n"
                 "<input type=\"submit\" name=\"E\" value=\"End\">\n"
                 "</form>\n</body></html>\n",
                 project_name, language, question);
    } else {
        snprintf(page, sizeof page, "<html><body><p>No interview is running.</p></body></html>\n");
    }
    jsize len = (jsize) strlen(page);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) page);
    return bytes;
}

JNIEXPORT jint JNICALL Java_de_dalbeto_android_cisrun_JNIWrapper_JNIGetInterviewStatus(JNIEnv *env, jclass wrapper)
{
    return status;
}

JNIEXPORT jstring JNICALL Java_de_dalbeto_android_cisrun_JNIWrapper_JNIGetRunVersion(JNIEnv *env, jclass wrapper)
{
    return (*env)->NewStringUTF(env, "CISdroid engine stand-in 1.0");
}

/* The stand-in reads no files that the app hands on, so the file map keeps nothing. */
JNIEXPORT void JNICALL Java_de_dalbeto_android_cisrun_JNIWrapper_JNIFileMapClear(JNIEnv *env, jclass wrapper)
{
}

JNIEXPORT void JNICALL Java_de_dalbeto_android_cisrun_JNIWrapper_JNIFileMapAdd(JNIEnv *env, jclass wrapper, jstring name, jstring tmp_file)
{
}
