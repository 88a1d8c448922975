/*
 * Stand-in for the maker's native m2mclient library: the natives of com.solrezo.MqttJni that the app
 * calls (System.loadLibrary("m2mclient")), and only those.
 *   HTTP      libcurl, one cookie store shared by every call and thread (keeps the login session "sid").
 *   Messages  libmosquitto, one MQTT client per handle; a received message goes to the record store,
 *             then to the callback object's OnRecvMsg on the client's thread.
 *   Records   sqlite3, one database per handle (SetDbPath dir + "/m2m_" + clientid + ".db", else memory).
 *   MP3       libmp3lame, one global encoder.
 * Settings: env M2M_SERVER (default "http://127.0.0.1:18080/"), M2M_BROKER_HOST (default 127.0.0.1),
 * M2M_BROKER_PORT (default 1883); SetNetWorkDebug(ip, port, netdebug) sets the server to "http://ip:port/"
 * and the broker host to ip at run time.
 * Build (no Makefile needed): gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *   <the .c files here> -o target/native/libm2mclient.so -lcurl -lsqlite3 -lmosquitto -lmp3lame -lpthread
 */
#define _GNU_SOURCE
#include <jni.h>
#include <curl/curl.h>
#include <mosquitto.h>
#include <sqlite3.h>
#include <lame/lame.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_solrezo_MqttJni_##name
#define CLIENT(h, fail) client_t *c = cli_get(h); if (!c) return fail
#define LOCK(c) pthread_mutex_lock(&(c)->lock)
#define UNLOCK(c) pthread_mutex_unlock(&(c)->lock)
#define LOCKED(c, stmts) do { LOCK(c); stmts; UNLOCK(c); } while (0)
#define WS " \t\r\n"
#define MAXCLI 64
#define NORECORDS "{\"ret\":-1,\"ls\":[]}"

/* ---- growing byte buffer, always NUL-terminated ---- */

typedef struct { char *p; size_t n, cap; } buf_t;

static void buf_add(buf_t *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) {
		char *p = realloc(b->p, (b->n + n + 1) * 2);
		if (!p)
			return;
		b->p = p;
		b->cap = (b->n + n + 1) * 2;
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

/* Appends each string up to a NULL. */
static void buf_cat(buf_t *b, ...)
{
	va_list ap;
	va_start(ap, b);
	for (const char *s; (s = va_arg(ap, const char *));)
		buf_add(b, s, strlen(s));
	va_end(ap);
}

/* Appends s as a JSON string literal, quotes included. */
static void buf_json(buf_t *b, const char *s)
{
	char esc[8];
	buf_add(b, "\"", 1);
	for (; *s; s++) {
		unsigned char ch = (unsigned char)*s;
		if (ch == '"' || ch == '\\' || ch < 0x20) {
			snprintf(esc, sizeof esc, ch < 0x20 ? "\\u%04x" : "\\%c", ch);
			buf_cat(b, esc, NULL);
		} else
			buf_add(b, s, 1);
	}
	buf_add(b, "\"", 1);
}

/* Value of field name of a JSON object as a malloc'd string, or NULL. Meant for the plain id fields
   (uid, msgid): "name" followed by ':' can only be a key, since quotes inside strings are escaped. */
static char *json_get(const char *js, const char *name)
{
	char pat[64];
	snprintf(pat, sizeof pat, "\"%s\"", name);
	for (const char *p = strstr(js, pat); p; p = strstr(p + 1, pat)) {
		const char *v = p + strlen(pat);
		if (*(v += strspn(v, WS)) != ':')
			continue;
		buf_t out = { 0 };
		v += 1 + strspn(v + 1, WS);
		if (*v == '"')
			for (v++; *v && *v != '"'; v++)
				buf_add(&out, *v == '\\' && v[1] ? ++v : v, 1);
		else
			buf_add(&out, v, strcspn(v, ",}]" WS));
		return out.p ? out.p : strdup("");
	}
	return NULL;
}

/* ---- settings ---- */

static pthread_mutex_t g_setlock = PTHREAD_MUTEX_INITIALIZER;
static char g_base[512] = "http://127.0.0.1:18080/";
static char g_host[256] = "127.0.0.1";
static int g_port = 1883;

/* ---- JNI strings in real UTF-8 (String.getBytes / new String(bytes, "UTF-8")) ---- */

static JavaVM *g_vm;
static jclass g_strcls;
static jmethodID g_strnew, g_getbytes;
static jstring g_utf8;

/* Java string -> malloc'd UTF-8 C string ("" for null). */
static char *jstr(JNIEnv *env, jstring s)
{
	jbyteArray a = s ? (*env)->CallObjectMethod(env, s, g_getbytes, g_utf8) : NULL;
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
	char *p = calloc((size_t)n + 1, 1);
	if (p && a)
		(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)p);
	if (a)
		(*env)->DeleteLocalRef(env, a);
	return p ? p : strdup("");
}

/* UTF-8 text (s, or "" for NULL) -> Java string. */
static jstring newstr(JNIEnv *env, const char *s, size_t n)
{
	jbyteArray a = (*env)->NewByteArray(env, s ? (jsize)n : 0);
	if (!a)
		return NULL;
	(*env)->SetByteArrayRegion(env, a, 0, s ? (jsize)n : 0, (const jbyte *)s);
	jstring r = (*env)->NewObject(env, g_strcls, g_strnew, a, g_utf8);
	(*env)->DeleteLocalRef(env, a);
	return r;
}

static jstring newcstr(JNIEnv *env, const char *s) { return newstr(env, s, s ? strlen(s) : 0); }

/* ---- HTTP ---- */

static CURLSH *g_share;
static pthread_mutex_t g_curllocks[CURL_LOCK_DATA_LAST];

static void share_lock(CURL *h, curl_lock_data d, curl_lock_access a, void *u) { pthread_mutex_lock(&g_curllocks[d]); }
static void share_unlock(CURL *h, curl_lock_data d, void *u) { pthread_mutex_unlock(&g_curllocks[d]); }

static size_t on_body(char *p, size_t sz, size_t n, void *b)
{
	buf_add(b, p, sz * n);
	return sz * n;
}

/* Appends server base + url without its leading '/' (a query is kept); an absolute http(s) url as it is. */
static void add_url(buf_t *b, const char *url)
{
	if (strncmp(url, "http://", 7) && strncmp(url, "https://", 8)) {
		pthread_mutex_lock(&g_setlock);
		buf_cat(b, g_base, NULL);
		pthread_mutex_unlock(&g_setlock);
		url += strspn(url, "/");
	}
	buf_cat(b, url, NULL);
}

/* POSTs len bytes of data as ctype; returns the body (malloc'd), or NULL on a transport or HTTP error. */
static char *http_post(const char *url, const char *data, long len, const char *ctype, long timeout)
{
	CURL *h = url ? curl_easy_init() : NULL;
	if (!h)
		return NULL;
	buf_t body = { 0 };
	char ct[128];
	snprintf(ct, sizeof ct, "Content-Type: %s", ctype);
	struct curl_slist *hd = curl_slist_append(curl_slist_append(NULL, ct), "Expect:");
	curl_easy_setopt(h, CURLOPT_URL, url);
	curl_easy_setopt(h, CURLOPT_SHARE, g_share);
	curl_easy_setopt(h, CURLOPT_COOKIEFILE, "");  /* cookie engine on; the store itself is the shared one */
	curl_easy_setopt(h, CURLOPT_NOSIGNAL, 1L);
	curl_easy_setopt(h, CURLOPT_TIMEOUT, timeout);
	curl_easy_setopt(h, CURLOPT_POST, 1L);
	curl_easy_setopt(h, CURLOPT_POSTFIELDS, data);
	curl_easy_setopt(h, CURLOPT_POSTFIELDSIZE, len);
	curl_easy_setopt(h, CURLOPT_HTTPHEADER, hd);
	curl_easy_setopt(h, CURLOPT_WRITEFUNCTION, on_body);
	curl_easy_setopt(h, CURLOPT_WRITEDATA, &body);
	long code = 0;
	CURLcode rc = curl_easy_perform(h);
	curl_easy_getinfo(h, CURLINFO_RESPONSE_CODE, &code);
	curl_slist_free_all(hd);
	curl_easy_cleanup(h);
	if (rc == CURLE_OK && code < 400)
		return body.p ? body.p : strdup("");
	free(body.p);
	return NULL;
}

/* Form post to base + url; timeout in seconds (<= 0: 15). Returns the body, "" on any failure. */
JNI(jstring, HttpPost)(JNIEnv *env, jclass cls, jstring jurl, jstring jdata, jint timeout)
{
	char *path = jstr(env, jurl), *data = jstr(env, jdata);
	buf_t url = { 0 };
	add_url(&url, path);
	char *res = http_post(url.p, data, (long)strlen(data), "application/x-www-form-urlencoded", timeout > 0 ? timeout : 15);
	jstring r = newcstr(env, res ? res : "");
	free(path); free(data); free(url.p); free(res);
	return r;
}

/* Raw bytes to base + (url or "app/upload.php") + "?uploadlx=..&filetype=..&topic=.."; "" on failure. */
JNI(jstring, UploadFileEx)(JNIEnv *env, jclass cls, jint lx, jstring jtype, jbyteArray jbuf, jint len, jstring jurl, jstring jtopic)
{
	char *type = jstr(env, jtype), *path = jstr(env, jurl), *topic = jstr(env, jtopic), *res = NULL, num[32];
	char *etype = curl_easy_escape(NULL, type, 0), *etopic = curl_easy_escape(NULL, topic, 0);
	jsize n = jbuf ? (*env)->GetArrayLength(env, jbuf) : 0;
	len = len < 0 || len > n ? n : len;
	char *data = malloc((size_t)len + 1);
	buf_t url = { 0 };
	add_url(&url, path[0] ? path : "app/upload.php");
	snprintf(num, sizeof num, "%d", (int)lx);
	buf_cat(&url, url.p && strchr(url.p, '?') ? "&" : "?", "uploadlx=", num, "&filetype=", etype ? etype : "",
		"&topic=", etopic ? etopic : "", NULL);
	if (data && len > 0)
		(*env)->GetByteArrayRegion(env, jbuf, 0, len, (jbyte *)data);
	if (data)
		res = http_post(url.p, data, len, "application/octet-stream", 60);
	jstring r = newcstr(env, res ? res : "");
	curl_free(etype); curl_free(etopic);
	free(type); free(path); free(topic); free(data); free(url.p); free(res);
	return r;
}

/* Server base becomes "http://ip:port/" and broker host ip (broker port unchanged); netdebug unused. */
JNI(jint, SetNetWorkDebug)(JNIEnv *env, jclass cls, jstring jip, jstring jport, jint netdebug)
{
	char *ip = jstr(env, jip), *port = jstr(env, jport);
	pthread_mutex_lock(&g_setlock);
	snprintf(g_base, sizeof g_base, "http://%s:%s/", ip, port);
	snprintf(g_host, sizeof g_host, "%s", ip);
	pthread_mutex_unlock(&g_setlock);
	free(ip); free(port);
	return 0;
}

JNI(jint, DebugLog)(JNIEnv *env, jclass cls, jstring js)
{
	char *s = jstr(env, js);
	fprintf(stderr, "%s\n", s);
	fflush(stderr);
	free(s);
	return 0;
}

/* ---- clients: MQTT and record store ---- */

typedef struct {
	char *uid;              /* clientid given to Init (the user id) */
	char *mqttid;           /* unique id sent to the broker */
	struct mosquitto *mosq;
	jobject cb;             /* global ref to the callback object */
	jmethodID onrecv;
	sqlite3 *db;
	char **topics;
	int ntopics;
	int started, connected, pending;  /* pending: subscriptions waiting for their SUBACK */
	pthread_mutex_t lock;   /* recursive; guards the fields above; never held across mosquitto or Java calls */
} client_t;

static pthread_mutex_t g_clilock = PTHREAD_MUTEX_INITIALIZER;
static client_t *g_cli[MAXCLI];  /* handle h is g_cli[h - 1] */
static unsigned long g_seq;

static client_t *cli_get(jlong h)
{
	pthread_mutex_lock(&g_clilock);
	client_t *c = h >= 1 && h <= MAXCLI ? g_cli[h - 1] : NULL;
	pthread_mutex_unlock(&g_clilock);
	return c;
}

static unsigned long next_seq(void)
{
	pthread_mutex_lock(&g_clilock);
	unsigned long n = ++g_seq;
	pthread_mutex_unlock(&g_clilock);
	return n;
}

static sqlite3 *db_open(const char *path)
{
	sqlite3 *db = NULL;
	if (sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL) != SQLITE_OK
		|| sqlite3_exec(db,
			"CREATE TABLE IF NOT EXISTS messages(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, msgid TEXT, body TEXT);"
			"CREATE INDEX IF NOT EXISTS messages_key ON messages(key, id);"
			"CREATE TABLE IF NOT EXISTS kv(tbl TEXT, key TEXT, ext TEXT, UNIQUE(tbl, key));"
			"CREATE TABLE IF NOT EXISTS games(gameid TEXT PRIMARY KEY, body TEXT);", NULL, NULL, NULL) != SQLITE_OK) {
		sqlite3_close(db);
		return NULL;
	}
	sqlite3_busy_timeout(db, 3000);
	return db;
}

/* Runs sql with nargs text parameters; 0 when done, 1 when it gave a row, -1 on failure. */
static int db_run(client_t *c, const char *sql, int nargs, ...)
{
	sqlite3_stmt *st;
	int rc = -1;
	va_list ap;
	va_start(ap, nargs);
	LOCK(c);
	if (c->db && sqlite3_prepare_v2(c->db, sql, -1, &st, NULL) == SQLITE_OK) {
		for (int i = 1; i <= nargs; i++)
			sqlite3_bind_text(st, i, va_arg(ap, const char *), -1, SQLITE_TRANSIENT);
		rc = sqlite3_step(st);
		rc = rc == SQLITE_DONE ? 0 : rc == SQLITE_ROW ? 1 : -1;
		sqlite3_finalize(st);
	}
	UNLOCK(c);
	va_end(ap);
	return rc;
}

/* Stores a message under key; returns its row id, 0 if msgid is already stored under key, -1 on failure. */
static sqlite3_int64 store_msg(client_t *c, const char *key, const char *msgid, const char *body)
{
	sqlite3_int64 id = -1;
	LOCK(c);
	if (msgid[0] && db_run(c, "SELECT 1 FROM messages WHERE key=? AND msgid=?", 2, key, msgid) == 1)
		id = 0;
	else if (db_run(c, "INSERT INTO messages(key, msgid, body) VALUES(?, ?, ?)", 3, key, msgid, body) == 0)
		id = sqlite3_last_insert_rowid(c->db);
	UNLOCK(c);
	return id;
}

static int has_topic(client_t *c, const char *t)
{
	for (int i = 0; i < c->ntopics; i++)
		if (strcmp(c->topics[i], t) == 0)
			return i;
	return -1;
}

/* Subscribes to topic, already counted in c->pending (uncounted again if the request fails). */
static int sub_one(client_t *c, const char *topic)
{
	if (mosquitto_subscribe(c->mosq, NULL, topic, 0) == MOSQ_ERR_SUCCESS)
		return 0;
	LOCKED(c, c->pending -= c->pending > 0);
	return -1;
}

/* Subscribes again to every held topic; on a new connection first marks the client connected. */
static int sub_all(client_t *c, int connecting)
{
	int n = 0, rc = 0;
	LOCK(c);
	char **t = calloc((size_t)c->ntopics + 1, sizeof *t);
	for (int i = 0; t && i < c->ntopics; i++)
		n += (t[n] = strdup(c->topics[i])) != NULL;
	if (connecting)
		c->connected = 1, c->pending = 0;
	c->pending += n;
	UNLOCK(c);
	for (int i = 0; i < n; i++) {
		rc |= sub_one(c, t[i]);
		free(t[i]);
	}
	free(t);
	return rc;
}

/* Waits up to ms until connected with no subscription pending; returns 1 if connected. */
static int wait_ready(client_t *c, int ms)
{
	for (;; ms -= 10) {
		int connected, done;
		LOCKED(c, connected = c->connected; done = connected && c->pending == 0);
		if (done || ms <= 0)
			return connected;
		usleep(10000);
	}
}

static void on_connect(struct mosquitto *m, void *obj, int rc)
{
	if (rc == 0)
		sub_all(obj, 1);  /* clean session: the broker keeps no subscription across connections */
}

static void on_disconnect(struct mosquitto *m, void *obj, int rc)
{
	client_t *c = obj;
	LOCKED(c, c->connected = 0);
}

static void on_subscribe(struct mosquitto *m, void *obj, int mid, int n, const int *granted)
{
	client_t *c = obj;
	LOCKED(c, c->pending -= c->pending > 0);
}

/* JNIEnv of the calling (mosquitto) thread, attached as a daemon the first time. */
static JNIEnv *thread_env(void)
{
	static __thread JNIEnv *env;
	if (!env && (*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK
		&& (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK)
		env = NULL;
	return env;
}

/* Stores the message (on our own id: private, under its sender uid; else under the topic), then calls
   OnRecvMsg. A message whose msgid is already stored under that key is dropped without a callback. */
static void on_message(struct mosquitto *m, void *obj, const struct mosquitto_message *msg)
{
	client_t *c = obj;
	char *body = calloc((size_t)msg->payloadlen + 1, 1);
	if (!body)
		return;
	memcpy(body, msg->payload, (size_t)msg->payloadlen);
	char *uid = json_get(body, "uid"), *msgid = json_get(body, "msgid");
	const char *key = strcmp(msg->topic, c->uid) == 0 && uid && uid[0] ? uid : msg->topic;
	int isjson = body[strspn(body, WS)] == '{';  /* only JSON objects are stored: ReadRecords lists bodies raw */
	sqlite3_int64 id = isjson ? store_msg(c, key, msgid ? msgid : "", body) : -1;
	JNIEnv *env = id != 0 && c->onrecv ? thread_env() : NULL;
	if (env && (*env)->PushLocalFrame(env, 8) == 0) {
		(*env)->CallIntMethod(env, c->cb, c->onrecv, newcstr(env, c->uid), (jlong)(id > 0 ? id : 0),
			newcstr(env, msg->topic), newstr(env, body, (size_t)msg->payloadlen), (jint)msg->payloadlen, (jint)msg->retain);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
		(*env)->PopLocalFrame(env, NULL);
	}
	free(uid); free(msgid); free(body);
}

static void cli_stop(client_t *c)
{
	int started;
	LOCKED(c, started = c->started; c->started = 0);
	if (started) {
		mosquitto_disconnect(c->mosq);
		mosquitto_loop_stop(c->mosq, false);
	}
	LOCKED(c, c->connected = 0);
}

static void cli_free(JNIEnv *env, client_t *c)
{
	if (c->mosq)
		mosquitto_destroy(c->mosq);
	if (c->cb)
		(*env)->DeleteGlobalRef(env, c->cb);
	sqlite3_close(c->db);
	for (int i = 0; i < c->ntopics; i++)
		free(c->topics[i]);
	free(c->topics); free(c->uid); free(c->mqttid); free(c);
}

/* Creates a client for user clientid; returns its handle (1..MAXCLI), -1 on failure. */
JNI(jlong, Init)(JNIEnv *env, jclass cls, jobject cb, jstring jid, jstring jpass)
{
	client_t *c = calloc(1, sizeof *c);
	if (!c)
		return -1;
	char *pass = jstr(env, jpass), idbuf[512];
	c->uid = jstr(env, jid);
	snprintf(idbuf, sizeof idbuf, "%s-%d-%lu", c->uid, (int)getpid(), next_seq());
	c->mqttid = strdup(idbuf);
	c->lock = (pthread_mutex_t)PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
	c->db = db_open(":memory:");
	if (cb) {
		c->cb = (*env)->NewGlobalRef(env, cb);
		jclass k = (*env)->GetObjectClass(env, c->cb);
		c->onrecv = (*env)->GetMethodID(env, k, "OnRecvMsg", "(Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;II)I");
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env), c->onrecv = NULL;
		(*env)->DeleteLocalRef(env, k);
	}
	if ((c->mosq = mosquitto_new(c->mqttid, true, c))) {
		mosquitto_username_pw_set(c->mosq, c->uid, pass[0] ? pass : NULL);
		mosquitto_connect_callback_set(c->mosq, on_connect);
		mosquitto_disconnect_callback_set(c->mosq, on_disconnect);
		mosquitto_subscribe_callback_set(c->mosq, on_subscribe);
		mosquitto_message_callback_set(c->mosq, on_message);
	}
	free(pass);
	jlong h = -1;
	pthread_mutex_lock(&g_clilock);
	for (int i = 0; c->mosq && i < MAXCLI && h < 0; i++)
		if (!g_cli[i])
			g_cli[i] = c, h = i + 1;
	pthread_mutex_unlock(&g_clilock);
	if (h < 0)
		cli_free(env, c);
	return h;
}

/* Connects to the broker and waits (timeout seconds, <= 0: 10) for the connection and the subscriptions. */
JNI(jint, StartEx)(JNIEnv *env, jclass cls, jlong h, jint timeout)
{
	CLIENT(h, -1);
	char host[256];
	int started, port;
	LOCKED(c, started = c->started);
	if (started)
		return 0;
	pthread_mutex_lock(&g_setlock);
	snprintf(host, sizeof host, "%s", g_host);
	port = g_port;
	pthread_mutex_unlock(&g_setlock);
	if (mosquitto_connect(c->mosq, host, port, 60) != MOSQ_ERR_SUCCESS)
		return -2;
	if (mosquitto_loop_start(c->mosq) != MOSQ_ERR_SUCCESS) {
		mosquitto_disconnect(c->mosq);
		return -3;
	}
	LOCKED(c, c->started = 1);
	if (wait_ready(c, (timeout > 0 ? timeout : 10) * 1000))
		return 0;
	cli_stop(c);
	return -4;
}

JNI(jint, Stop)(JNIEnv *env, jclass cls, jlong h)
{
	CLIENT(h, -1);
	cli_stop(c);
	return 0;
}

JNI(jint, Free)(JNIEnv *env, jclass cls, jlong h)
{
	CLIENT(h, -1);
	pthread_mutex_lock(&g_clilock);
	g_cli[h - 1] = NULL;
	pthread_mutex_unlock(&g_clilock);
	cli_stop(c);
	cli_free(env, c);
	return 0;
}

/* Holds topic; when connected subscribes at once and waits (up to 3 s) for the SUBACK. */
JNI(jint, AddRecvGroup)(JNIEnv *env, jclass cls, jlong h, jstring jt)
{
	CLIENT(h, -1);
	char *t = jstr(env, jt), **nt;
	int sub = 0, rc = t[0] ? 0 : -1;
	LOCK(c);
	if (t[0] && has_topic(c, t) < 0 && (nt = realloc(c->topics, sizeof *nt * (size_t)(c->ntopics + 1)))) {
		c->topics = nt;
		c->topics[c->ntopics++] = strdup(t);
		sub = c->connected;
		c->pending += sub;  /* its SUBACK is awaited below */
	}
	UNLOCK(c);
	if (sub && (rc = sub_one(c, t)) == 0)
		wait_ready(c, 3000);
	free(t);
	return rc;
}

JNI(jint, DelRecvGroup)(JNIEnv *env, jclass cls, jlong h, jstring jt)
{
	CLIENT(h, -1);
	char *t = jstr(env, jt);
	LOCK(c);
	int i = has_topic(c, t), connected = c->connected;
	if (i >= 0) {
		free(c->topics[i]);
		c->topics[i] = c->topics[--c->ntopics];
	}
	UNLOCK(c);
	if (i >= 0 && connected)
		mosquitto_unsubscribe(c->mosq, NULL, t);
	free(t);
	return 0;
}

JNI(jint, RefreshGroup)(JNIEnv *env, jclass cls, jlong h, jint offset)
{
	CLIENT(h, -1);
	int connected;
	LOCKED(c, connected = c->connected);
	return connected ? sub_all(c, 0) : -1;
}

/* Publishes a text message to topic: a group message if topic is a held topic other than our own id,
   else a private one, stored at once under the receiver since it does not come back. */
JNI(jint, SendMsgEx)(JNIEnv *env, jclass cls, jlong h, jstring jtopic, jstring jmsg, jint qos, jstring jat)
{
	CLIENT(h, -1);
	char *topic = jstr(env, jtopic), *text = jstr(env, jmsg), *at = jstr(env, jat), msgid[600], tm[32];
	int group, connected, rc;
	struct timeval tv;
	struct tm lt;
	gettimeofday(&tv, NULL);
	strftime(tm, sizeof tm, "%Y-%m-%d %H:%M:%S", localtime_r(&tv.tv_sec, &lt));
	snprintf(msgid, sizeof msgid, "%s-%lld-%lu", c->uid, (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000, next_seq());
	LOCKED(c, group = strcmp(topic, c->uid) != 0 && has_topic(c, topic) >= 0; connected = c->connected);

	const char *fields[] = { "msgid", msgid, "uid", c->uid, "gid", group ? topic : "", "touid", group ? "" : topic,
		"msg", text, "at", at, "time", tm, "type", "txt", NULL };
	buf_t js = { 0 };
	for (int i = 0; fields[i]; i += 2) {
		buf_cat(&js, i ? ",\"" : "{\"", fields[i], "\":", NULL);
		buf_json(&js, fields[i + 1]);
	}
	buf_cat(&js, "}", NULL);

	if (!topic[0] || !js.p)
		rc = -1;
	else if (!connected)
		rc = -2;
	else if (mosquitto_publish(c->mosq, NULL, topic, (int)js.n, js.p, qos < 0 ? 0 : qos > 2 ? 2 : qos, false) != MOSQ_ERR_SUCCESS)
		rc = -3;
	else
		rc = group || store_msg(c, topic, msgid, js.p) >= 0 ? 0 : -4;
	free(topic); free(text); free(at); free(js.p);
	return rc;
}

/* ---- record store natives ---- */

/* Moves the handle's store to dir + "/m2m_" + clientid + ".db"; 0, or -1 (the store stays as it was). */
JNI(jint, SetDbPath)(JNIEnv *env, jclass cls, jlong h, jstring jdir)
{
	CLIENT(h, -1);
	char *dir = jstr(env, jdir);
	buf_t path = { 0 };
	buf_cat(&path, dir, "/m2m_", c->uid, ".db", NULL);
	sqlite3 *db = dir[0] && path.p ? db_open(path.p) : NULL;
	if (db)
		LOCKED(c, sqlite3_close(c->db); c->db = db);
	free(dir); free(path.p);
	return db ? 0 : -1;
}

JNI(jint, WriteGameRecord)(JNIEnv *env, jclass cls, jlong h, jstring jid, jstring jbody)
{
	CLIENT(h, -1);
	char *id = jstr(env, jid), *body = jstr(env, jbody);
	int rc = db_run(c, "INSERT OR REPLACE INTO games(gameid, body) VALUES(?, ?)", 2, id, body);
	free(id); free(body);
	return rc;
}

JNI(jint, WriteOneRecordEx)(JNIEnv *env, jclass cls, jlong h, jstring jtbl, jstring jkey, jstring jext)
{
	CLIENT(h, -1);
	char *tbl = jstr(env, jtbl), *key = jstr(env, jkey), *ext = jstr(env, jext);
	int rc = db_run(c, "INSERT OR REPLACE INTO kv(tbl, key, ext) VALUES(?, ?, ?)", 3, tbl, key, ext);
	free(tbl); free(key); free(ext);
	return rc;
}

/* Deletes every message of key and the WriteOneRecordEx entries of table key (the callers pass "" as key2). */
JNI(jint, DeleteRecord)(JNIEnv *env, jclass cls, jlong h, jstring jkey, jstring jkey2)
{
	CLIENT(h, -1);
	char *key = jstr(env, jkey);
	int rc = db_run(c, "DELETE FROM messages WHERE key=?", 1, key);
	rc = rc ? rc : db_run(c, "DELETE FROM kv WHERE tbl=?", 1, key);
	free(key);
	return rc;
}

/* {"ret":0,"ls":[...]}: the newest max messages of key with row id > min, oldest first (max <= 0: all). */
JNI(jstring, ReadRecords)(JNIEnv *env, jclass cls, jlong h, jstring jkey, jint max, jint min)
{
	CLIENT(h, newcstr(env, NORECORDS));
	char *key = jstr(env, jkey);
	buf_t out = { 0 };
	sqlite3_stmt *st;
	LOCK(c);
	if (c->db && sqlite3_prepare_v2(c->db, "SELECT body FROM (SELECT id, body FROM messages WHERE key=? AND id>? "
			"ORDER BY id DESC LIMIT ?) ORDER BY id", -1, &st, NULL) == SQLITE_OK) {
		sqlite3_bind_text(st, 1, key, -1, SQLITE_TRANSIENT);
		sqlite3_bind_int64(st, 2, min);
		sqlite3_bind_int64(st, 3, max > 0 ? max : -1);
		buf_cat(&out, "{\"ret\":0,\"ls\":[", NULL);
		for (int n = 0; sqlite3_step(st) == SQLITE_ROW; n++)
			buf_cat(&out, n ? "," : "", (const char *)sqlite3_column_text(st, 0), NULL);
		buf_cat(&out, "]}", NULL);
		sqlite3_finalize(st);
	}
	UNLOCK(c);
	jstring r = newcstr(env, out.p ? out.p : NORECORDS);
	free(key); free(out.p);
	return r;
}

/* ---- MP3 ---- */

static pthread_mutex_t g_mp3lock = PTHREAD_MUTEX_INITIALIZER;
static lame_global_flags *g_lame;

/* (Re)creates the encoder; 0, or -1 when lame refuses the parameters. */
JNI(jint, Mp3Init)(JNIEnv *env, jclass cls, jint inrate, jint outrate, jint brate, jint channels, jint quality)
{
	pthread_mutex_lock(&g_mp3lock);
	if (g_lame)
		lame_close(g_lame);
	if ((g_lame = lame_init()) && (lame_set_in_samplerate(g_lame, inrate) || lame_set_out_samplerate(g_lame, outrate)
			|| lame_set_num_channels(g_lame, channels) || lame_set_brate(g_lame, brate)
			|| lame_set_quality(g_lame, quality) || lame_init_params(g_lame) < 0)) {
		lame_close(g_lame);
		g_lame = NULL;
	}
	int rc = g_lame ? 0 : -1;
	pthread_mutex_unlock(&g_mp3lock);
	return rc;
}

/* Encodes samples from l and r (r may be l, or null for l) into mp3buf; the bytes written, < 0 on error. */
JNI(jint, Mp3Encode)(JNIEnv *env, jclass cls, jshortArray jl, jshortArray jr, jint samples, jbyteArray jout)
{
	if (!jl || !jout)
		return -1;
	jr = jr ? jr : jl;
	jsize nl = (*env)->GetArrayLength(env, jl), nr = (*env)->GetArrayLength(env, jr);
	samples = samples < 0 ? 0 : samples > nl ? nl : samples;
	samples = samples > nr ? nr : samples;
	jshort *l = (*env)->GetShortArrayElements(env, jl, NULL), *r = (*env)->GetShortArrayElements(env, jr, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, jout, NULL);
	int n = -1;
	pthread_mutex_lock(&g_mp3lock);
	if (g_lame && l && r && out)
		n = lame_encode_buffer(g_lame, l, r, samples, (unsigned char *)out, (*env)->GetArrayLength(env, jout));
	pthread_mutex_unlock(&g_mp3lock);
	if (out) (*env)->ReleaseByteArrayElements(env, jout, out, 0);
	if (r) (*env)->ReleaseShortArrayElements(env, jr, r, JNI_ABORT);
	if (l) (*env)->ReleaseShortArrayElements(env, jl, l, JNI_ABORT);
	return n;
}

/* Writes the encoder's last frames into mp3buf; the bytes written, < 0 on error. */
JNI(jint, Mp3Flush)(JNIEnv *env, jclass cls, jbyteArray jout)
{
	jbyte *out = jout ? (*env)->GetByteArrayElements(env, jout, NULL) : NULL;
	int n = -1;
	pthread_mutex_lock(&g_mp3lock);
	if (g_lame && out)
		n = lame_encode_flush(g_lame, (unsigned char *)out, (*env)->GetArrayLength(env, jout));
	pthread_mutex_unlock(&g_mp3lock);
	if (out)
		(*env)->ReleaseByteArrayElements(env, jout, out, 0);
	return n;
}

JNI(jint, Mp3Close)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&g_mp3lock);
	if (g_lame)
		lame_close(g_lame);
	g_lame = NULL;
	pthread_mutex_unlock(&g_mp3lock);
	return 0;
}

/* ---- load: cache the String members, read the settings, set up curl and mosquitto ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	g_vm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	jclass k = (*env)->FindClass(env, "java/lang/String");
	jstring u = (*env)->NewStringUTF(env, "UTF-8");
	if (!k || !u)
		return JNI_ERR;
	g_strcls = (*env)->NewGlobalRef(env, k);
	g_utf8 = (*env)->NewGlobalRef(env, u);
	g_strnew = (*env)->GetMethodID(env, k, "<init>", "([BLjava/lang/String;)V");
	g_getbytes = (*env)->GetMethodID(env, k, "getBytes", "(Ljava/lang/String;)[B");

	const char *s = getenv("M2M_SERVER");
	if (s && *s)
		snprintf(g_base, sizeof g_base, "%s%s", s, s[strlen(s) - 1] == '/' ? "" : "/");
	if ((s = getenv("M2M_BROKER_HOST")) && *s)
		snprintf(g_host, sizeof g_host, "%s", s);
	if ((s = getenv("M2M_BROKER_PORT")) && atoi(s) > 0)
		g_port = atoi(s);

	curl_global_init(CURL_GLOBAL_DEFAULT);
	for (int i = 0; i < CURL_LOCK_DATA_LAST; i++)
		pthread_mutex_init(&g_curllocks[i], NULL);
	g_share = curl_share_init();
	curl_share_setopt(g_share, CURLSHOPT_LOCKFUNC, share_lock);
	curl_share_setopt(g_share, CURLSHOPT_UNLOCKFUNC, share_unlock);
	curl_share_setopt(g_share, CURLSHOPT_SHARE, CURL_LOCK_DATA_COOKIE);
	mosquitto_lib_init();
	return JNI_VERSION_1_6;
}
