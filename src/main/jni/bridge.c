#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

/*
 * The native "bridge": the database key, the request signature and the calls to the app's API
 * server. A server call goes through java.net.URL to https://<host><path>, the host picked by
 * location the way the caller picks its ping host ("MM" the SG host, else the API host). The
 * parameters are URL-encoded, in the query of a GET or the body of a POST. The answer is the
 * body text of a 200 response, or NULL when the server can't be reached or answers otherwise.
 */

static unsigned long long fnv(unsigned long long h, const char *s)
{
    while (*s) {
        h ^= (unsigned char) *s++;
        h *= 1099511628211ULL;
    }
    return h;
}

/* FNV-1a 64 of the fields joined with '|', as 16 hex digits; a NULL field counts as empty. */
static jstring digest(JNIEnv *env, const char *salt, jstring *fields, int n)
{
    unsigned long long h = fnv(1469598103934665603ULL, salt);
    char out[17];
    int i;

    for (i = 0; i < n; i++) {
        h = fnv(h, "|");
        if (fields[i] != NULL) {
            const char *s = (*env)->GetStringUTFChars(env, fields[i], NULL);
            if (s == NULL)
                return NULL;
            h = fnv(h, s);
            (*env)->ReleaseStringUTFChars(env, fields[i], s);
        }
    }
    snprintf(out, sizeof out, "%016llx", h);
    return (*env)->NewStringUTF(env, out);
}

/* Calls an instance method by name; the caller checks for an exception before its next call. */
static jobject callo(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
    jobject r = NULL;
    va_list ap;

    if (m != NULL) {
        va_start(ap, sig);
        r = (*env)->CallObjectMethodV(env, o, m, ap);
        va_end(ap);
    }
    return r;
}

static jint calli(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
    jint r = 0;
    va_list ap;

    if (m != NULL) {
        va_start(ap, sig);
        r = (*env)->CallIntMethodV(env, o, m, ap);
        va_end(ap);
    }
    return r;
}

static void callv(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
    va_list ap;

    if (m != NULL) {
        va_start(ap, sig);
        (*env)->CallVoidMethodV(env, o, m, ap);
        va_end(ap);
    }
}

static jobject create(JNIEnv *env, const char *cls, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", sig) : NULL;
    jobject r = NULL;
    va_list ap;

    if (m != NULL) {
        va_start(ap, sig);
        r = (*env)->NewObjectV(env, c, m, ap);
        va_end(ap);
    }
    return r;
}

#define CK(x) do { x; if ((*env)->ExceptionCheck(env)) goto fail; } while (0)
#define APPEND(sb, s) CK(callo(env, sb, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;", s))
#define STR(s) (*env)->NewStringUTF(env, s)
#define TOSTRING(o) callo(env, o, "toString", "()Ljava/lang/String;")

static jstring fetch(JNIEnv *env, const char *mmhost, const char *host, jstring location,
                     const char *path, int post, jstring raw, int n, const char **names,
                     jstring *values)
{
    jclass encoder;
    jobject params, url, conn = NULL, os, in, sc;
    jstring utf8, s, result = NULL;
    const char *loc;
    int mm = 0, i;

    if ((*env)->PushLocalFrame(env, 256) < 0)
        return NULL;
    loc = location ? (*env)->GetStringUTFChars(env, location, NULL) : NULL;
    if (loc != NULL) {
        mm = strcmp(loc, "MM") == 0;
        (*env)->ReleaseStringUTFChars(env, location, loc);
    }

    utf8 = STR("UTF-8");
    CK(encoder = (*env)->FindClass(env, "java/net/URLEncoder"));
    CK(params = create(env, "java/lang/StringBuilder", "()V"));
    for (i = 0; i < n; i++) {
        CK(s = (*env)->CallStaticObjectMethod(env, encoder, (*env)->GetStaticMethodID(env, encoder,
                "encode", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"),
                values[i] ? values[i] : STR(""), utf8));
        APPEND(params, STR(i ? "&" : ""));
        APPEND(params, STR(names[i]));
        APPEND(params, STR("="));
        APPEND(params, s);
    }
    CK(params = TOSTRING(params));

    CK(s = create(env, "java/lang/StringBuilder", "(Ljava/lang/String;)V", STR("https://")));
    APPEND(s, STR(mm ? mmhost : host));
    APPEND(s, STR(path));
    if (raw != NULL)
        APPEND(s, raw);
    if (!post) {
        APPEND(s, STR(raw != NULL ? "&" : "?"));
        APPEND(s, params);
    }
    CK(s = TOSTRING(s));
    CK(url = create(env, "java/net/URL", "(Ljava/lang/String;)V", s));
    CK(conn = callo(env, url, "openConnection", "()Ljava/net/URLConnection;"));
    CK(callv(env, conn, "setConnectTimeout", "(I)V", 9000));
    CK(callv(env, conn, "setReadTimeout", "(I)V", 15000));
    CK(callv(env, conn, "setRequestMethod", "(Ljava/lang/String;)V", STR(post ? "POST" : "GET")));
    if (post) {
        CK(callv(env, conn, "setDoOutput", "(Z)V", JNI_TRUE));
        CK(callv(env, conn, "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V",
                 STR("Content-Type"), STR("application/x-www-form-urlencoded")));
        CK(os = callo(env, conn, "getOutputStream", "()Ljava/io/OutputStream;"));
        CK(s = callo(env, params, "getBytes", "(Ljava/lang/String;)[B", utf8));
        CK(callv(env, os, "write", "([B)V", s));
        CK(callv(env, os, "close", "()V"));
    }
    CK(i = calli(env, conn, "getResponseCode", "()I"));
    if (i != 200)
        goto fail;
    CK(in = callo(env, conn, "getInputStream", "()Ljava/io/InputStream;"));
    CK(sc = create(env, "java/util/Scanner", "(Ljava/io/InputStream;Ljava/lang/String;)V", in, utf8));
    CK(sc = callo(env, sc, "useDelimiter", "(Ljava/lang/String;)Ljava/util/Scanner;", STR("\\A")));
    /* An empty body leaves the Scanner without a token; the answer is then "". */
    result = callo(env, sc, "next", "()Ljava/lang/String;");
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        result = STR("");
    }
    CK(callv(env, sc, "close", "()V"));
    CK(callv(env, conn, "disconnect", "()V"));
    return (*env)->PopLocalFrame(env, result);

fail:
    (*env)->ExceptionClear(env);
    if (conn != NULL) {
        callv(env, conn, "disconnect", "()V");
        (*env)->ExceptionClear(env);
    }
    return (*env)->PopLocalFrame(env, NULL);
}

static jstring number(JNIEnv *env, jint v)
{
    char buf[16];

    snprintf(buf, sizeof buf, "%d", (int) v);
    return (*env)->NewStringUTF(env, buf);
}

#define SERVICE "SG.service.example", "API.service.example"
#define MUSICAPP "sg.musicapp.example", "api.musicapp.example"
#define MEDIA_API "sg.media-api.example", "api.media-api.example"
#define MUSIC_APP "SG.music-app.example", "API.music-app.example"
#define TUNES "sg.tunes.example", "api.tunes.example"
#define AUDIO_PORTAL "SG.audio-portal.example", "API.audio-portal.example"
#define COUNT(a) ((int) (sizeof a / sizeof a[0]))

static const char *session[] = { "key", "user", "dev", "phone", "time", "location" };
static const char *paged[] = { "page", "key", "user", "dev", "phone", "time", "filter", "location" };
static const char *byid[] = { "id", "key", "user", "dev", "phone", "time", "location" };

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_services_PlaybackService_DbGateWay(JNIEnv *env, jclass cls,
                                                             jstring info)
{
    return digest(env, "db", &info, 1);
}

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_fragments_FragmentAlbum_PrepareData(JNIEnv *env, jobject thiz,
        jstring userKey, jstring userId, jstring devId, jstring phoneNumber, jstring utcDateTime)
{
    jstring f[] = { userKey, userId, devId, phoneNumber, utcDateTime };

    return digest(env, "sig", f, COUNT(f));
}

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_fragments_FragmentLogin_RequestSysData(JNIEnv *env, jobject thiz,
        jstring devId, jstring time, jstring phone, jstring ip, jstring man, jstring model,
        jstring os, jstring location)
{
    static const char *n[] = { "dev", "time", "phone", "ip", "man", "model", "os", "location" };
    jstring v[] = { devId, time, phone, ip, man, model, os, location };

    return fetch(env, SERVICE, location, "/sysdata", 1, NULL, COUNT(n), n, v);
}

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_fragments_FragmentLogin_CheckAccessData(JNIEnv *env, jobject thiz,
        jstring user, jstring password, jstring sysKey, jstring devId, jstring time, jstring man,
        jstring model, jstring os, jstring phone, jstring ip, jstring location, jstring source,
        jstring fbInfo, jstring regId)
{
    static const char *n[] = { "user", "password", "syskey", "dev", "time", "man", "model", "os",
                               "phone", "ip", "location", "source", "fbinfo", "regid" };
    jstring v[] = { user, password, sysKey, devId, time, man, model, os, phone, ip, location,
                    source, fbInfo, regId };

    return fetch(env, SERVICE, location, "/login", 1, NULL, COUNT(n), n, v);
}

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_fragments_FragmentLogin_RequestSystemInfo(JNIEnv *env, jobject thiz,
        jstring key, jstring user, jstring devId, jstring phone, jstring time, jstring location)
{
    jstring v[] = { key, user, devId, phone, time, location };

    return fetch(env, SERVICE, location, "/sysinfo", 1, NULL, COUNT(session), session, v);
}

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_fragments_FragmentBrowse_GetFeatureALbums(JNIEnv *env, jobject thiz,
        jstring key, jstring user, jstring devId, jstring phone, jstring time, jstring location)
{
    jstring v[] = { key, user, devId, phone, time, location };

    return fetch(env, MUSICAPP, location, "/featured", 0, NULL, COUNT(session), session, v);
}

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_fragments_FragmentReleases_GetNewReleases(JNIEnv *env, jobject thiz,
        jstring key, jstring user, jstring devId, jstring phone, jstring time, jstring location)
{
    jstring v[] = { key, user, devId, phone, time, location };

    return fetch(env, MEDIA_API, location, "/releases", 0, NULL, COUNT(session), session, v);
}

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_fragments_FragmentRecent_GetRecentAlbums(JNIEnv *env, jobject thiz,
        jstring key, jstring user, jstring devId, jstring phone, jstring time, jstring location)
{
    jstring v[] = { key, user, devId, phone, time, location };

    return fetch(env, MUSIC_APP, location, "/recent", 0, NULL, COUNT(session), session, v);
}

/* q is the caller's ready query, "?query=<encoded text>&language=EN&size=23". */
JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_fragments_FragmentSearch_ProcessSearch(JNIEnv *env, jobject thiz,
        jstring q, jstring key, jstring user, jstring devId, jstring phone, jstring time,
        jstring location)
{
    jstring v[] = { key, user, devId, phone, time, location };

    return fetch(env, MEDIA_API, location, "/search", 0, q, COUNT(session), session, v);
}

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_activities_MyActivity_GetAlbums(JNIEnv *env, jobject thiz, jint page,
        jstring key, jstring user, jstring devId, jstring phone, jstring time, jstring filter,
        jstring location)
{
    jstring v[] = { number(env, page), key, user, devId, phone, time, filter, location };

    return fetch(env, SERVICE, location, "/albums", 0, NULL, COUNT(paged), paged, v);
}

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_activities_MyActivity_GetArtists(JNIEnv *env, jobject thiz, jint page,
        jstring key, jstring user, jstring devId, jstring phone, jstring time, jstring filter,
        jstring location)
{
    jstring v[] = { number(env, page), key, user, devId, phone, time, filter, location };

    return fetch(env, SERVICE, location, "/artists", 0, NULL, COUNT(paged), paged, v);
}

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_activities_MyActivity_GetAlbumTracks(JNIEnv *env, jobject thiz, jint id,
        jstring key, jstring user, jstring devId, jstring phone, jstring time, jstring location)
{
    jstring v[] = { number(env, id), key, user, devId, phone, time, location };

    return fetch(env, TUNES, location, "/album", 0, NULL, COUNT(byid), byid, v);
}

JNIEXPORT jstring JNICALL
Java_net_selrafen_mplayer_activities_MyActivity_GetArtistProfile(JNIEnv *env, jobject thiz,
        jint id, jstring key, jstring user, jstring devId, jstring phone, jstring time,
        jstring location)
{
    jstring v[] = { number(env, id), key, user, devId, phone, time, location };

    return fetch(env, AUDIO_PORTAL, location, "/artist", 0, NULL, COUNT(byid), byid, v);
}
