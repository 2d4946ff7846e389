#include <jni.h>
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

static jobject append(JNIEnv *env, jobject sb, jstring s)
{
    jclass c = (*env)->GetObjectClass(env, sb);
    jmethodID m = (*env)->GetMethodID(env, c, "append",
                                      "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
    return (*env)->CallObjectMethod(env, sb, m, s);
}

static jobject appendc(JNIEnv *env, jobject sb, const char *s)
{
    return append(env, sb, (*env)->NewStringUTF(env, s));
}

static jstring fetch(JNIEnv *env, const char *mmhost, const char *host, jstring location,
                     const char *path, int post, jstring raw, int n, const char **names,
                     jstring *values)
{
    jclass sbc, encc, urlc, connc, osc, strc, scc;
    jobject sb, params, url, conn = NULL, os, in, sc;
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

    utf8 = (*env)->NewStringUTF(env, "UTF-8");
    sbc = (*env)->FindClass(env, "java/lang/StringBuilder");
    encc = (*env)->FindClass(env, "java/net/URLEncoder");
    if (sbc == NULL || encc == NULL)
        goto fail;
    params = (*env)->NewObject(env, sbc, (*env)->GetMethodID(env, sbc, "<init>", "()V"));
    for (i = 0; i < n; i++) {
        s = values[i] ? values[i] : (*env)->NewStringUTF(env, "");
        s = (*env)->CallStaticObjectMethod(env, encc, (*env)->GetStaticMethodID(env, encc, "encode",
                "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"), s, utf8);
        if ((*env)->ExceptionCheck(env))
            goto fail;
        appendc(env, params, i ? "&" : "");
        appendc(env, params, names[i]);
        appendc(env, params, "=");
        append(env, params, s);
    }

    sb = (*env)->NewObject(env, sbc, (*env)->GetMethodID(env, sbc, "<init>", "()V"));
    appendc(env, sb, "https://");
    appendc(env, sb, mm ? mmhost : host);
    appendc(env, sb, path);
    if (raw != NULL)
        append(env, sb, raw);
    if (!post) {
        appendc(env, sb, raw != NULL ? "&" : "?");
        append(env, sb, (*env)->CallObjectMethod(env, params, (*env)->GetMethodID(env, sbc,
                "toString", "()Ljava/lang/String;")));
    }
    s = (*env)->CallObjectMethod(env, sb, (*env)->GetMethodID(env, sbc, "toString",
                                 "()Ljava/lang/String;"));
    if ((*env)->ExceptionCheck(env))
        goto fail;

    urlc = (*env)->FindClass(env, "java/net/URL");
    connc = (*env)->FindClass(env, "java/net/HttpURLConnection");
    if (urlc == NULL || connc == NULL)
        goto fail;
    url = (*env)->NewObject(env, urlc, (*env)->GetMethodID(env, urlc, "<init>",
                            "(Ljava/lang/String;)V"), s);
    if ((*env)->ExceptionCheck(env))
        goto fail;
    conn = (*env)->CallObjectMethod(env, url, (*env)->GetMethodID(env, urlc, "openConnection",
                                    "()Ljava/net/URLConnection;"));
    if ((*env)->ExceptionCheck(env) || !(*env)->IsInstanceOf(env, conn, connc)) {
        conn = NULL;
        goto fail;
    }
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connc, "setConnectTimeout",
                           "(I)V"), 9000);
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connc, "setReadTimeout",
                           "(I)V"), 15000);
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connc, "setRequestMethod",
                           "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, post ? "POST" : "GET"));
    if ((*env)->ExceptionCheck(env))
        goto fail;
    if (post) {
        (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connc, "setDoOutput", "(Z)V"),
                               JNI_TRUE);
        (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connc, "setRequestProperty",
                               "(Ljava/lang/String;Ljava/lang/String;)V"),
                               (*env)->NewStringUTF(env, "Content-Type"),
                               (*env)->NewStringUTF(env, "application/x-www-form-urlencoded"));
        os = (*env)->CallObjectMethod(env, conn, (*env)->GetMethodID(env, connc,
                                      "getOutputStream", "()Ljava/io/OutputStream;"));
        if ((*env)->ExceptionCheck(env))
            goto fail;
        strc = (*env)->FindClass(env, "java/lang/String");
        osc = (*env)->FindClass(env, "java/io/OutputStream");
        if (strc == NULL || osc == NULL)
            goto fail;
        s = (*env)->CallObjectMethod(env, params, (*env)->GetMethodID(env, sbc, "toString",
                                     "()Ljava/lang/String;"));
        s = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, strc, "getBytes",
                                     "(Ljava/lang/String;)[B"), utf8);
        if ((*env)->ExceptionCheck(env))
            goto fail;
        (*env)->CallVoidMethod(env, os, (*env)->GetMethodID(env, osc, "write", "([B)V"), s);
        if ((*env)->ExceptionCheck(env))
            goto fail;
        (*env)->CallVoidMethod(env, os, (*env)->GetMethodID(env, osc, "close", "()V"));
    }
    if ((*env)->ExceptionCheck(env))
        goto fail;
    if ((*env)->CallIntMethod(env, conn, (*env)->GetMethodID(env, connc, "getResponseCode",
                              "()I")) != 200 || (*env)->ExceptionCheck(env))
        goto fail;
    in = (*env)->CallObjectMethod(env, conn, (*env)->GetMethodID(env, connc, "getInputStream",
                                  "()Ljava/io/InputStream;"));
    if ((*env)->ExceptionCheck(env))
        goto fail;
    scc = (*env)->FindClass(env, "java/util/Scanner");
    if (scc == NULL)
        goto fail;
    sc = (*env)->NewObject(env, scc, (*env)->GetMethodID(env, scc, "<init>",
                           "(Ljava/io/InputStream;Ljava/lang/String;)V"), in, utf8);
    if ((*env)->ExceptionCheck(env))
        goto fail;
    (*env)->CallObjectMethod(env, sc, (*env)->GetMethodID(env, scc, "useDelimiter",
                             "(Ljava/lang/String;)Ljava/util/Scanner;"),
                             (*env)->NewStringUTF(env, "\\A"));
    if ((*env)->CallBooleanMethod(env, sc, (*env)->GetMethodID(env, scc, "hasNext", "()Z")))
        result = (*env)->CallObjectMethod(env, sc, (*env)->GetMethodID(env, scc, "next",
                                          "()Ljava/lang/String;"));
    else
        result = (*env)->NewStringUTF(env, "");
    (*env)->CallVoidMethod(env, sc, (*env)->GetMethodID(env, scc, "close", "()V"));
    if ((*env)->ExceptionCheck(env))
        goto fail;
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connc, "disconnect", "()V"));
    (*env)->ExceptionClear(env);
    return (*env)->PopLocalFrame(env, result);

fail:
    (*env)->ExceptionClear(env);
    if (conn != NULL) {
        (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, (*env)->GetObjectClass(env,
                               conn), "disconnect", "()V"));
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
