/*
 * Stand-in for the native dial-up library "jdunxp" (JNI side of com.elreria.jdun.DialUpManager).
 * It plays the library together with the remote access service, a modem and the far end's
 * server, none of which exist here: the phone book, devices and connections live in memory, a
 * dial reports its progress from a thread of its own, and no traffic crosses a connection. The
 * registration key check refuses every key.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define STATE_CONNECTED 28
#define ERROR_NO_ENTRY 623
#define ERROR_NO_ANSWER 678

typedef struct entry {
    char *name, *phone, *device, *type, *user, *password;
    struct entry *next;
} entry;

/* A connection or a dial in progress, by entry or non-entry name. */
typedef struct conn {
    char *name;
    int dial;       /* number of the current dial; a hang-up or a new dial ends the old one */
    int dialing, connected, state, slot;
    long long since;
    struct conn *next;
} conn;

typedef struct {
    JavaVM *vm;
    jobject manager;
    char *name;
    int dial, ok;
} dial_job;

static const char *devices[] = { "Standard 56000 bps Modem", "modem", "ISDN Adapter", "isdn" };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static entry *entries;
static conn *conns;
static int dials, slots;

static char *dup_str(const char *s) {
    return strdup(s ? s : "");
}

static void set_str(char **field, const char *s) {
    free(*field);
    *field = dup_str(s);
}

/* A Java string as a new C string, "" for null. */
static char *utf(JNIEnv *env, jstring s) {
    const char *c;
    char *r;
    if (!s) return dup_str("");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = dup_str(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static entry *find_entry(const char *name) {
    entry *e;
    for (e = entries; e; e = e->next)
        if (!strcmp(e->name, name)) return e;
    return NULL;
}

static conn *find_conn(const char *name, int create) {
    conn *c;
    for (c = conns; c; c = c->next)
        if (!strcmp(c->name, name)) return c;
    if (!create) return NULL;
    c = calloc(1, sizeof(conn));
    c->name = dup_str(name);
    c->next = conns;
    conns = c;
    return c;
}

/* Looks a name up under the lock; the caller unlocks. */
static conn *lock_conn(JNIEnv *env, jstring name) {
    char *n = utf(env, name);
    conn *c;
    pthread_mutex_lock(&lock);
    c = find_conn(n, 0);
    free(n);
    return c;
}

static jstring new_string(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

/* Reports one state unless the dial has been hung up or replaced; the last report ends it. */
static int report(JNIEnv *env, dial_job *job, int state, int error, int last) {
    conn *c;
    jclass cls;
    jstring name;
    pthread_mutex_lock(&lock);
    c = find_conn(job->name, 0);
    if (!c || c->dial != job->dial || !c->dialing) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    c->state = state;
    if (last) {
        c->dialing = 0;
        if (!error) {
            c->connected = 1;
            c->since = now_ms();
            c->slot = ++slots % 250;
        }
    }
    pthread_mutex_unlock(&lock);
    cls = (*env)->GetObjectClass(env, job->manager);
    name = new_string(env, job->name);
    (*env)->CallVoidMethod(env, job->manager,
        (*env)->GetMethodID(env, cls, "notifyCallback", "(Ljava/lang/String;II)V"), name, state, error);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, cls);
    return 1;
}

/* The modem opens the port and dials; the server authenticates the user, or nobody answers. */
static void *dial_thread(void *arg) {
    static const int progress[] = { 0, 2, 5, STATE_CONNECTED };
    dial_job *job = arg;
    JNIEnv *env;
    int i, last = job->ok ? 3 : 1;
    (*job->vm)->AttachCurrentThreadAsDaemon(job->vm, (void **)&env, NULL);
    for (i = 0; i <= last; i++) {
        usleep(i ? 100000 : 200000);
        if (!report(env, job, progress[i], i == last && !job->ok ? ERROR_NO_ANSWER : 0, i == last)) break;
    }
    (*env)->DeleteGlobalRef(env, job->manager);
    (*job->vm)->DetachCurrentThread(job->vm);
    free(job->name);
    free(job);
    return NULL;
}

static jint dial(JNIEnv *env, jobject self, jstring name, jstring user, jstring password, jstring phone, int is_entry) {
    char *n = utf(env, name), *u = utf(env, user), *p = utf(env, password), *number = utf(env, phone);
    entry *e;
    conn *c;
    dial_job *job;
    pthread_t thread;
    const char *d;
    int ok = 0;
    pthread_mutex_lock(&lock);
    e = find_entry(n);
    if (is_entry && !e) {
        pthread_mutex_unlock(&lock);
        free(n); free(u); free(p); free(number);
        return ERROR_NO_ENTRY;
    }
    if (e) {
        if (*u) set_str(&e->user, u);
        if (*p) set_str(&e->password, p);
        if (!*number) set_str(&number, e->phone);
    }
    for (d = number; *d; d++)
        if (*d >= '0' && *d <= '9') ok = 1;
    c = find_conn(n, 1);
    c->dial = ++dials;
    c->dialing = 1;
    c->connected = 0;
    job = calloc(1, sizeof(dial_job));
    (*env)->GetJavaVM(env, &job->vm);
    job->manager = (*env)->NewGlobalRef(env, self);
    job->name = n;
    job->dial = c->dial;
    job->ok = ok;
    pthread_mutex_unlock(&lock);
    free(u); free(p); free(number);
    pthread_create(&thread, NULL, dial_thread, job);
    pthread_detach(thread);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_elreria_jdun_DialUpManager_dialEntryAsynch(JNIEnv *env, jobject self, jstring name, jstring user) {
    return dial(env, self, name, user, NULL, NULL, 1);
}

JNIEXPORT jint JNICALL Java_com_elreria_jdun_DialUpManager_dialEntryAsynch2(JNIEnv *env, jobject self, jstring name, jstring user, jstring password, jstring domain, jstring phone) {
    return dial(env, self, name, user, password, phone, 1);
}

JNIEXPORT jint JNICALL Java_com_elreria_jdun_DialUpManager_dialEntryAsynch3(JNIEnv *env, jobject self, jstring name, jstring user, jstring password, jstring domain, jstring phone) {
    return dial(env, self, name, user, password, phone, 0);
}

JNIEXPORT jboolean JNICALL Java_com_elreria_jdun_DialUpManager_hangUpEntryJNI(JNIEnv *env, jobject self, jstring name) {
    conn *c = lock_conn(env, name);
    jboolean r = c && (c->connected || c->dialing);
    if (c) c->connected = c->dialing = 0;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_elreria_jdun_DialUpManager_isEntryConnectedJNI(JNIEnv *env, jobject self, jstring name) {
    conn *c = lock_conn(env, name);
    jboolean r = c && c->connected;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_elreria_jdun_DialUpManager_hasInternetJNI(JNIEnv *env, jobject self) {
    conn *c;
    jboolean r = 0;
    pthread_mutex_lock(&lock);
    for (c = conns; c; c = c->next)
        if (c->connected) r = 1;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL Java_com_elreria_jdun_DialUpManager_getEntryDialingStateJNI(JNIEnv *env, jobject self, jstring name) {
    conn *c = lock_conn(env, name);
    jint r = c ? c->state : 0;
    pthread_mutex_unlock(&lock);
    return r;
}

/* Client and server address of a connection, from 192.0.2.0/24; "" when not connected. */
static jstring address(JNIEnv *env, jstring name, int server) {
    char buf[24] = "";
    conn *c = lock_conn(env, name);
    if (c && c->connected) snprintf(buf, sizeof buf, "192.0.2.%d", server ? 1 : c->slot + 2);
    pthread_mutex_unlock(&lock);
    return new_string(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_elreria_jdun_DialUpManager_getPPPIPAddressJNI(JNIEnv *env, jobject self, jstring name) {
    return address(env, name, 0);
}

JNIEXPORT jstring JNICALL Java_com_elreria_jdun_DialUpManager_getPPPIPAddressForNonEntryJNI(JNIEnv *env, jobject self, jstring name) {
    return address(env, name, 0);
}

JNIEXPORT jstring JNICALL Java_com_elreria_jdun_DialUpManager_getPPPIPAddressServerJNI(JNIEnv *env, jobject self, jstring name) {
    return address(env, name, 1);
}

JNIEXPORT jstring JNICALL Java_com_elreria_jdun_DialUpManager_getPPPIPAddressServerForNonEntryJNI(JNIEnv *env, jobject self, jstring name) {
    return address(env, name, 1);
}

/* Milliseconds connected, or bytes moved (none), -1 when not connected. */
static jlong statistic(JNIEnv *env, jstring name, int duration) {
    conn *c = lock_conn(env, name);
    jlong r = -1;
    if (c && c->connected) r = duration ? now_ms() - c->since : 0;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jlong JNICALL Java_com_elreria_jdun_DialUpManager_getStatTimeJNI(JNIEnv *env, jobject self, jstring name) {
    return statistic(env, name, 1);
}

JNIEXPORT jlong JNICALL Java_com_elreria_jdun_DialUpManager_getStatTransmittedJNI(JNIEnv *env, jobject self, jstring name) {
    return statistic(env, name, 0);
}

JNIEXPORT jlong JNICALL Java_com_elreria_jdun_DialUpManager_getStatReceivedJNI(JNIEnv *env, jobject self, jstring name) {
    return statistic(env, name, 0);
}

static jstring entry_field(JNIEnv *env, jstring name, int password) {
    char *n = utf(env, name);
    entry *e;
    jstring r = NULL;
    pthread_mutex_lock(&lock);
    e = find_entry(n);
    if (e) r = new_string(env, password ? e->password : e->user);
    pthread_mutex_unlock(&lock);
    free(n);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_elreria_jdun_DialUpManager_getUsernameJNI(JNIEnv *env, jobject self, jstring name) {
    return entry_field(env, name, 0);
}

JNIEXPORT jstring JNICALL Java_com_elreria_jdun_DialUpManager_getPasswordJNI(JNIEnv *env, jobject self, jstring name) {
    return entry_field(env, name, 1);
}

static jstring call_string(JNIEnv *env, jobject o, const char *method) {
    jclass cls = (*env)->GetObjectClass(env, o);
    jstring r = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, cls, method, "()Ljava/lang/String;"));
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_elreria_jdun_DialUpManager_setEntryPropertiesJNI(JNIEnv *env, jobject self, jstring name, jobject props) {
    char *n, *phone, *device = NULL, *type = NULL;
    jobject dev;
    jclass cls;
    entry *e, **tail;
    if (!name || !props) return 0;
    n = utf(env, name);
    phone = utf(env, call_string(env, props, "getPhoneNumber"));
    cls = (*env)->GetObjectClass(env, props);
    dev = (*env)->CallObjectMethod(env, props, (*env)->GetMethodID(env, cls, "getDevice", "()Lcom/elreria/jdun/DialUpDevice;"));
    if (dev) {
        device = utf(env, call_string(env, dev, "getName"));
        type = utf(env, call_string(env, dev, "getType"));
    }
    pthread_mutex_lock(&lock);
    e = find_entry(n);
    if (!e) {
        e = calloc(1, sizeof(entry));
        e->name = n;
        e->user = dup_str("");
        e->password = dup_str("");
        for (tail = &entries; *tail; tail = &(*tail)->next);
        *tail = e;
    } else {
        free(n);
    }
    free(e->phone); free(e->device); free(e->type);
    e->phone = phone;
    e->device = device;
    e->type = type;
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT jobject JNICALL Java_com_elreria_jdun_DialUpManager_getEntryPropertiesJNI(JNIEnv *env, jobject self, jstring name) {
    char *n = utf(env, name), *phone, *device = NULL, *type = NULL;
    entry *e;
    jclass cls;
    jobject dev = NULL;
    pthread_mutex_lock(&lock);
    e = find_entry(n);
    free(n);
    if (!e) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    phone = dup_str(e->phone);
    if (e->device) {
        device = dup_str(e->device);
        type = dup_str(e->type);
    }
    pthread_mutex_unlock(&lock);
    if (device) {
        cls = (*env)->FindClass(env, "com/elreria/jdun/DialUpDevice");
        dev = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V"),
            new_string(env, device), new_string(env, type));
    }
    cls = (*env)->FindClass(env, "com/elreria/jdun/DialUpEntryProperties");
    dev = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Lcom/elreria/jdun/DialUpDevice;)V"),
        new_string(env, phone), dev);
    free(phone); free(device); free(type);
    return dev;
}

JNIEXPORT jboolean JNICALL Java_com_elreria_jdun_DialUpManager_renameEntryJNI(JNIEnv *env, jobject self, jstring name, jstring newName) {
    char *n = utf(env, name), *nn = utf(env, newName);
    entry *e;
    jboolean r = 0;
    pthread_mutex_lock(&lock);
    e = find_entry(n);
    if (e && !find_entry(nn)) {
        set_str(&e->name, nn);
        r = 1;
    }
    pthread_mutex_unlock(&lock);
    free(n); free(nn);
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_elreria_jdun_DialUpManager_deleteEntryJNI(JNIEnv *env, jobject self, jstring name) {
    char *n = utf(env, name);
    entry **p, *e;
    jboolean r = 0;
    pthread_mutex_lock(&lock);
    for (p = &entries; *p; p = &(*p)->next) {
        if (!strcmp((*p)->name, n)) {
            e = *p;
            *p = e->next;
            free(e->name); free(e->phone); free(e->device); free(e->type); free(e->user); free(e->password);
            free(e);
            r = 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(n);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_com_elreria_jdun_DialUpManager_getEntryNamesJNI(JNIEnv *env, jobject self) {
    entry *e;
    int i = 0, count = 0;
    jobjectArray r;
    pthread_mutex_lock(&lock);
    for (e = entries; e; e = e->next) count++;
    r = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (e = entries; e; e = e->next)
        (*env)->SetObjectArrayElement(env, r, i++, new_string(env, e->name));
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_elreria_jdun_DialUpManager_getDefaultEntryJNI(JNIEnv *env, jobject self) {
    jstring r = NULL;
    pthread_mutex_lock(&lock);
    if (entries) r = new_string(env, entries->name);
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_com_elreria_jdun_DialUpManager_getDevicesJNI(JNIEnv *env, jobject self) {
    int i, count = sizeof devices / sizeof devices[0];
    jobjectArray r = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, r, i, new_string(env, devices[i]));
    return r;
}

JNIEXPORT jstring JNICALL Java_com_elreria_jdun_DialUpManager_getErrorMessage(JNIEnv *env, jobject self, jint code) {
    char buf[64];
    if (code == ERROR_NO_ENTRY)
        return new_string(env, "The phone book entry for this connection could not be found.");
    if (code == ERROR_NO_ANSWER)
        return new_string(env, "The remote computer did not answer.");
    snprintf(buf, sizeof buf, "Dial-up error %d.", (int)code);
    return new_string(env, buf);
}

/* No window system here shows the dialogs. */
JNIEXPORT void JNICALL Java_com_elreria_jdun_DialUpManager_showCreateEntryDialog(JNIEnv *env, jobject self) {
    fprintf(stderr, "Create entry dialog: no window system here to show it\n");
}

JNIEXPORT void JNICALL Java_com_elreria_jdun_DialUpManager_showEditEntryDialog(JNIEnv *env, jobject self, jstring name) {
    char *n = utf(env, name);
    fprintf(stderr, "Edit entry dialog for %s: no window system here to show it\n", n);
    free(n);
}

JNIEXPORT jboolean JNICALL Java_com_elreria_jdun_DialUpManager_loadedRasLibrary(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT void JNICALL Java_com_elreria_jdun_DialUpManager_defineClass(JNIEnv *env, jobject self, jint k) {
}

/* Refuses every key, always. */
JNIEXPORT jboolean JNICALL Java_com_elreria_jdun_DialUpManager_isValidKeyJNI(JNIEnv *env, jclass cls, jstring key) {
    return 0;
}
