/*
 * Stand-in for the native library "hydra": the native client and the service behind it, which
 * can't be had here. It runs in process and implements only the natives of HydraJNIProxy that the
 * Java code calls. Every callback runs synchronously on the calling thread. The service accepts
 * any non-empty token and answers each rpc with the request itself.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define MAX_PROXIES 16
#define MAX_GROUPS 64
#define LBS_HOST "aplbs.service.example"

/* Indexes of Hydra.State and Hydra.ConnectionState. */
enum { UNAVAILABLE, CONNECTING, ANONYMOUS, LOGGING_IN, LOGED_IN };
enum { DISCONNECTED, CONN_CONNECTING, CONNECTED };
/* Native log levels, mapped by LoggerProxy. */
enum { STEP = 2, REFUSAL = 3, ERROR = 4 };

static jobject delegates[MAX_PROXIES];
static int delegate_count;
static jobject listeners[MAX_PROXIES];
static int listener_count;
static jobject logger;
static jobject gslb;
static int state = UNAVAILABLE;
static int connection = DISCONNECTED;
static jlong logged_uid;
static char *str_groups[MAX_GROUPS];
static int str_group_count;
static jlong digit_groups[MAX_GROUPS][2];
static int digit_group_count;
static jlong last_request_id;
static jlong last_accept_ts;

static jlong now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void log_line(JNIEnv *env, int level, const char *format, ...) {
    char text[1024];
    va_list args;
    if (logger == NULL || (*env)->ExceptionCheck(env)) {
        return;
    }
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jclass cls = (*env)->GetObjectClass(env, logger);
    jmethodID log = (*env)->GetMethodID(env, cls, "log", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, logger, log, level, (*env)->NewStringUTF(env, text));
}

/* Calls a method that takes no arguments and returns an object. */
static jobject call_object(JNIEnv *env, jobject target, const char *name, const char *signature) {
    jclass cls = (*env)->GetObjectClass(env, target);
    return (*env)->CallObjectMethod(env, target, (*env)->GetMethodID(env, cls, name, signature));
}

/* Copies a Java string into buffer; null gives "". */
static const char *utf(JNIEnv *env, jstring string, char *buffer, size_t size) {
    buffer[0] = '\0';
    if (string != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
        snprintf(buffer, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, string, chars);
    }
    return buffer;
}

/* Joins a String[] with commas into buffer. */
static const char *join(JNIEnv *env, jobjectArray strings, char *buffer, size_t size) {
    buffer[0] = '\0';
    jsize count = strings == NULL ? 0 : (*env)->GetArrayLength(env, strings);
    for (jsize i = 0; i < count; i++) {
        char item[256];
        utf(env, (*env)->GetObjectArrayElement(env, strings, i), item, sizeof item);
        snprintf(buffer + strlen(buffer), size - strlen(buffer), "%s%s", i ? "," : "", item);
    }
    return buffer;
}

/* Calls one method of DelegateProxy on each delegate proxy. */
static void to_delegates(JNIEnv *env, const char *name, const char *signature, ...) {
    for (int i = 0; i < delegate_count && !(*env)->ExceptionCheck(env); i++) {
        va_list args;
        jclass cls = (*env)->GetObjectClass(env, delegates[i]);
        va_start(args, signature);
        (*env)->CallVoidMethodV(env, delegates[i], (*env)->GetMethodID(env, cls, name, signature), args);
        va_end(args);
    }
}

static void set_connection(JNIEnv *env, int next) {
    connection = next;
    to_delegates(env, "onConnectionChange", "(I)V", next);
}

static void set_state(JNIEnv *env, int next) {
    int old = state;
    state = next;
    jclass proxy = (*env)->FindClass(env, "com/renvaza/_internal/HydraJNIProxy");
    jclass states = (*env)->FindClass(env, "com/renvaza/Hydra$State");
    jmethodID values = (*env)->GetStaticMethodID(env, states, "values", "()[Lcom/renvaza/Hydra$State;");
    jobjectArray all = (*env)->CallStaticObjectMethod(env, states, values);
    jfieldID field = (*env)->GetStaticFieldID(env, proxy, "state", "Lcom/renvaza/Hydra$State;");
    (*env)->SetStaticObjectField(env, proxy, field, (*env)->GetObjectArrayElement(env, all, next));
    to_delegates(env, "onStateChange", "(II)V", old, next);
}

static void add_proxy(JNIEnv *env, jobject *proxies, int *count, jobject proxy) {
    if (*count < MAX_PROXIES) {
        proxies[(*count)++] = (*env)->NewGlobalRef(env, proxy);
    } else {
        log_line(env, ERROR, "too many proxies");
    }
}

static void replace_ref(JNIEnv *env, jobject *ref, jobject value) {
    if (*ref != NULL) {
        (*env)->DeleteGlobalRef(env, *ref);
    }
    *ref = value == NULL ? NULL : (*env)->NewGlobalRef(env, value);
}

JNIEXPORT void JNICALL Java_com_renvaza__1internal_HydraJNIProxy_jniAddDelegate(JNIEnv *env, jclass cls, jobject delegate) {
    add_proxy(env, delegates, &delegate_count, delegate);
}

JNIEXPORT void JNICALL Java_com_renvaza__1internal_HydraJNIProxy_addHydraListener(JNIEnv *env, jclass cls, jobject listener) {
    add_proxy(env, listeners, &listener_count, listener);
}

JNIEXPORT void JNICALL Java_com_renvaza__1internal_HydraJNIProxy_setLogger(JNIEnv *env, jclass cls, jobject proxy) {
    replace_ref(env, &logger, proxy);
}

JNIEXPORT void JNICALL Java_com_renvaza__1internal_HydraJNIProxy_jniSetupGSLB(JNIEnv *env, jclass cls, jobject proxy) {
    replace_ref(env, &gslb, proxy);
}

JNIEXPORT jint JNICALL Java_com_renvaza__1internal_HydraJNIProxy_jniInit(JNIEnv *env, jclass cls, jlong app_id, jstring version) {
    char lbs[1024], hdid[128] = "", text[128];
    if (app_id <= 0) {
        log_line(env, ERROR, "init refused: appId %lld", (long long) app_id);
        return -1;
    }
    if (connection == CONNECTED) {
        return 0;
    }
    if (gslb != NULL) {
        jclass gslb_class = (*env)->GetObjectClass(env, gslb);
        jobjectArray ips = call_object(env, gslb, "dnsStoreLoad", "()[Ljava/lang/String;");
        if (ips == NULL || (*env)->GetArrayLength(env, ips) == 0) {
            jbyteArray host = (*env)->NewByteArray(env, strlen(LBS_HOST));
            (*env)->SetByteArrayRegion(env, host, 0, strlen(LBS_HOST), (const jbyte *) LBS_HOST);
            jmethodID resolve = (*env)->GetMethodID(env, gslb_class, "dnsResolve", "([B)[Ljava/lang/String;");
            ips = (*env)->CallObjectMethod(env, gslb, resolve, host);
            if (ips != NULL && (*env)->GetArrayLength(env, ips) > 0) {
                jmethodID flush = (*env)->GetMethodID(env, gslb_class, "dnsStoreFlush", "([Ljava/lang/String;)I");
                (*env)->CallIntMethod(env, gslb, flush, ips);
            }
        }
        join(env, ips, lbs, sizeof lbs);
        jbyteArray id = call_object(env, gslb, "hdid", "()[B");
        jsize length = id == NULL ? 0 : (*env)->GetArrayLength(env, id);
        if (length >= (jsize) sizeof hdid) {
            length = sizeof hdid - 1;
        }
        if (length > 0) {
            (*env)->GetByteArrayRegion(env, id, 0, length, (jbyte *) hdid);
        }
        hdid[length] = '\0';
    } else {
        jclass hydra = (*env)->FindClass(env, "com/renvaza/Hydra");
        jfieldID field = (*env)->GetStaticFieldID(env, hydra, "lbsServerIP", "Ljava/lang/String;");
        utf(env, (*env)->GetStaticObjectField(env, hydra, field), lbs, sizeof lbs);
    }
    if ((*env)->ExceptionCheck(env)) {
        return -1;
    }
    log_line(env, STEP, "init appId %lld version %s lbs [%s] hdid %s", (long long) app_id,
             utf(env, version, text, sizeof text), lbs, hdid);
    set_connection(env, CONN_CONNECTING);
    set_state(env, CONNECTING);
    set_connection(env, CONNECTED);
    set_state(env, ANONYMOUS);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renvaza__1internal_HydraJNIProxy_jniDeinit(JNIEnv *env, jclass cls) {
    if (connection != CONNECTED) {
        log_line(env, REFUSAL, "deinit refused: not connected");
        return -1;
    }
    logged_uid = 0;
    for (int i = 0; i < str_group_count; i++) {
        free(str_groups[i]);
    }
    str_group_count = 0;
    digit_group_count = 0;
    log_line(env, STEP, "deinit");
    set_state(env, UNAVAILABLE);
    set_connection(env, DISCONNECTED);
    return 0;
}

static void complete(JNIEnv *env, jobject completion, int code, const char *desc) {
    jclass cls = (*env)->GetObjectClass(env, completion);
    jmethodID on_complete = (*env)->GetMethodID(env, cls, "onComplete", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, completion, on_complete, code, (*env)->NewStringUTF(env, desc));
}

static void verify(JNIEnv *env, jobject provider, jlong uid, int code, const char *desc) {
    jclass code_class = (*env)->FindClass(env, "com/renvaza/Code");
    jmethodID init = (*env)->GetMethodID(env, code_class, "<init>", "(ILjava/lang/String;)V");
    jobject verdict = (*env)->NewObject(env, code_class, init, code, (*env)->NewStringUTF(env, desc));
    jclass cls = (*env)->GetObjectClass(env, provider);
    jmethodID on_verify = (*env)->GetMethodID(env, cls, "onTokenVerifyComplete", "(JLcom/renvaza/Code;)V");
    (*env)->CallVoidMethod(env, provider, on_verify, uid, verdict);
}

JNIEXPORT void JNICALL Java_com_renvaza__1internal_HydraJNIProxy_jniLogin(JNIEnv *env, jclass cls, jlong uid, jobject provider, jobject completion) {
    if (connection != CONNECTED) {
        log_line(env, REFUSAL, "login refused: not connected");
        complete(env, completion, 503, "not connected");
        return;
    }
    if (state == LOGED_IN) {
        to_delegates(env, "onKickoff", "(ILjava/lang/String;)V", 409, (*env)->NewStringUTF(env, "logged in again"));
        set_state(env, ANONYMOUS);
    }
    set_state(env, LOGGING_IN);
    jclass provider_class = (*env)->GetObjectClass(env, provider);
    jobject token = (*env)->CallObjectMethod(env, provider,
            (*env)->GetMethodID(env, provider_class, "getToken", "(J)Lcom/renvaza/Token;"), uid);
    jbyteArray bytes = token == NULL ? NULL : call_object(env, token, "getToken", "()[B");
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    if (bytes == NULL || (*env)->GetArrayLength(env, bytes) == 0) {
        log_line(env, REFUSAL, "login refused: uid %lld has no token", (long long) uid);
        verify(env, provider, uid, 401, "empty token");
        set_state(env, ANONYMOUS);
        complete(env, completion, 401, "empty token");
        return;
    }
    jclass token_class = (*env)->GetObjectClass(env, token);
    jint type = (*env)->CallIntMethod(env, token, (*env)->GetMethodID(env, token_class, "getTypeIntValue", "()I"));
    log_line(env, STEP, "login uid %lld token type %d", (long long) uid, type);
    verify(env, provider, uid, 200, "OK");
    logged_uid = uid;
    set_state(env, LOGED_IN);
    complete(env, completion, 200, "OK");
}

JNIEXPORT void JNICALL Java_com_renvaza__1internal_HydraJNIProxy_jniLogout(JNIEnv *env, jclass cls) {
    if (state != LOGED_IN) {
        log_line(env, REFUSAL, "logout refused: not logged in");
        return;
    }
    log_line(env, STEP, "logout uid %lld", (long long) logged_uid);
    logged_uid = 0;
    set_state(env, ANONYMOUS);
}

JNIEXPORT jlong JNICALL Java_com_renvaza__1internal_HydraJNIProxy_jniRPC(JNIEnv *env, jclass cls, jobject service_id, jobject message, jobject proxy) {
    jlong id = ++last_request_id;
    jclass proxy_class = (*env)->GetObjectClass(env, proxy);
    jmethodID on_complete = (*env)->GetMethodID(env, proxy_class, "onRPCComplete",
            "(JILjava/lang/String;Ljava/lang/String;Ljava/util/HashMap;Ljava/lang/String;[B)V");
    if (connection != CONNECTED) {
        log_line(env, REFUSAL, "rpc %lld refused: not connected", (long long) id);
        (*env)->CallVoidMethod(env, proxy, on_complete, id, 503, (*env)->NewStringUTF(env, "not connected"),
                               NULL, NULL, NULL, NULL);
        return id;
    }
    last_accept_ts = now_ms();
    jstring service = call_object(env, service_id, "getServiceName", "()Ljava/lang/String;");
    jstring function = call_object(env, service_id, "getFunctionName", "()Ljava/lang/String;");
    jstring context = call_object(env, message, "getContext", "()Ljava/lang/String;");
    jclass hash_map = (*env)->FindClass(env, "java/util/HashMap");
    jobject headers = (*env)->NewObject(env, hash_map, (*env)->GetMethodID(env, hash_map, "<init>", "(Ljava/util/Map;)V"),
                                        call_object(env, message, "getHeaders", "()Ljava/util/Map;"));
    jobject body = call_object(env, message, "getBody", "()Lcom/renvaza/Data;");
    jstring proto = body == NULL ? NULL : call_object(env, body, "getProto", "()Ljava/lang/String;");
    jbyteArray data = body == NULL ? NULL : call_object(env, body, "getData", "()[B");
    char service_text[256], function_text[256];
    log_line(env, STEP, "rpc %lld %s.%s", (long long) id, utf(env, service, service_text, sizeof service_text),
             utf(env, function, function_text, sizeof function_text));
    (*env)->CallVoidMethod(env, proxy, on_complete, id, 200, (*env)->NewStringUTF(env, "OK"), context, headers, proto, data);
    for (int i = 0; i < listener_count && !(*env)->ExceptionCheck(env); i++) {
        jclass listener_class = (*env)->GetObjectClass(env, listeners[i]);
        if (state == LOGED_IN) {
            jmethodID unicast = (*env)->GetMethodID(env, listener_class, "onRecv",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/HashMap;Ljava/lang/String;[B)V");
            (*env)->CallVoidMethod(env, listeners[i], unicast, service, function, context, headers, proto, data);
        }
        jmethodID to_str_group = (*env)->GetMethodID(env, listener_class, "onRecv",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/HashMap;Ljava/lang/String;[B)V");
        for (int g = 0; g < str_group_count && !(*env)->ExceptionCheck(env); g++) {
            (*env)->CallVoidMethod(env, listeners[i], to_str_group, service, function,
                                   (*env)->NewStringUTF(env, str_groups[g]), context, headers, proto, data);
        }
        jmethodID to_digit_group = (*env)->GetMethodID(env, listener_class, "onRecv",
                "(Ljava/lang/String;Ljava/lang/String;JJLjava/lang/String;Ljava/util/HashMap;Ljava/lang/String;[B)V");
        for (int g = 0; g < digit_group_count && !(*env)->ExceptionCheck(env); g++) {
            (*env)->CallVoidMethod(env, listeners[i], to_digit_group, service, function,
                                   digit_groups[g][0], digit_groups[g][1], context, headers, proto, data);
        }
    }
    return id;
}

/* Calls body for each element of a java.util.List; a null list is empty. */
static void each(JNIEnv *env, jobject list, void (*body)(JNIEnv *, jobject, int), int subscribe) {
    if (list == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, list);
    jint size = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, cls, "size", "()I"));
    jmethodID get = (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;");
    for (jint i = 0; i < size && !(*env)->ExceptionCheck(env); i++) {
        body(env, (*env)->CallObjectMethod(env, list, get, i), subscribe);
    }
}

static void str_group(JNIEnv *env, jobject group, int subscribe) {
    char name[256];
    int found = -1;
    utf(env, group, name, sizeof name);
    for (int i = 0; i < str_group_count; i++) {
        if (strcmp(str_groups[i], name) == 0) {
            found = i;
        }
    }
    if (subscribe && found < 0 && str_group_count < MAX_GROUPS) {
        str_groups[str_group_count++] = strdup(name);
    } else if (!subscribe && found >= 0) {
        free(str_groups[found]);
        str_groups[found] = str_groups[--str_group_count];
    }
    log_line(env, STEP, "%s group %s", subscribe ? "subscribe" : "unsubscribe", name);
}

static void digit_group(JNIEnv *env, jobject group, int subscribe) {
    jclass cls = (*env)->GetObjectClass(env, group);
    jlong type = (*env)->CallLongMethod(env, group, (*env)->GetMethodID(env, cls, "getType", "()J"));
    jlong id = (*env)->CallLongMethod(env, group, (*env)->GetMethodID(env, cls, "getId", "()J"));
    int found = -1;
    for (int i = 0; i < digit_group_count; i++) {
        if (digit_groups[i][0] == type && digit_groups[i][1] == id) {
            found = i;
        }
    }
    if (subscribe && found < 0 && digit_group_count < MAX_GROUPS) {
        digit_groups[digit_group_count][0] = type;
        digit_groups[digit_group_count++][1] = id;
    } else if (!subscribe && found >= 0) {
        digit_group_count--;
        digit_groups[found][0] = digit_groups[digit_group_count][0];
        digit_groups[found][1] = digit_groups[digit_group_count][1];
    }
    log_line(env, STEP, "%s digit group %lld/%lld", subscribe ? "subscribe" : "unsubscribe", (long long) type, (long long) id);
}

JNIEXPORT void JNICALL Java_com_renvaza__1internal_HydraJNIProxy_jniSubscribe(JNIEnv *env, jclass cls, jobject groups) {
    each(env, groups, str_group, 1);
}

JNIEXPORT void JNICALL Java_com_renvaza__1internal_HydraJNIProxy_jniUnsubscribe(JNIEnv *env, jclass cls, jobject groups) {
    each(env, groups, str_group, 0);
}

JNIEXPORT void JNICALL Java_com_renvaza__1internal_HydraJNIProxy_jniSubscribeDGroups(JNIEnv *env, jclass cls, jobject groups) {
    each(env, groups, digit_group, 1);
}

JNIEXPORT void JNICALL Java_com_renvaza__1internal_HydraJNIProxy_jniUnsubscribeDGroups(JNIEnv *env, jclass cls, jobject groups) {
    each(env, groups, digit_group, 0);
}

JNIEXPORT jlong JNICALL Java_com_renvaza__1internal_HydraJNIProxy_getLastServerAcceptTs(JNIEnv *env, jclass cls) {
    return last_accept_ts;
}

JNIEXPORT jlong JNICALL Java_com_renvaza__1internal_HydraJNIProxy_getSyncedTimestamp(JNIEnv *env, jclass cls) {
    return now_ms();
}
