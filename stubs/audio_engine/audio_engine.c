/*
 * Stand-in for libaudio_engine, the native engine behind ru.minevo.audioengine.AudioEngine (JNI).
 * It makes no sound. It reads the source it is given (a path, an fd window, the RangeReader
 * callback or an http:// URL) far enough to know format, sample rate, bit depth, channels, duration
 * and tags (WAV, FLAC, DSF and SACD ISO); data it does not know plays with no duration. Play, pause,
 * stop and seek keep real state, the position running on CLOCK_MONOTONIC while playing. A watcher
 * thread sends EVENT_COMPLETION through onNativeEvent when the position passes the duration, or
 * swaps in the prepared next source and sends EVENT_GAPLESS_TRANSITION. Setters store their values;
 * tests read the DSP parameters back through EngineDsp.param, which is no engine call.
 * The output it stands for takes every mode and rate it is asked for, so it never reports a DSD
 * fallback or a rate mismatch.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <fcntl.h>
#include <unistd.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_ru_minevo_audioengine_AudioEngine_##name

enum { EVENT_COMPLETION = 1, EVENT_GAPLESS_TRANSITION = 4 };
enum { DSD_PCM = 0, DSD_DOP = 1, DSD_NATIVE = 2 };
enum { BACKEND_USB_RAW = 1 };
enum { SECTOR = 2048, MAX_TRACKS = 255 };

typedef struct {
    int open, known;                     /* a source is set; its format was recognised */
    int rate, bits, channels, is_float, dsd;
    long long duration_ms;               /* 0 when unknown */
    char tags[3][256];                   /* title, artist, album */
    unsigned char *art;
    int art_len;
    int track, track_count, sacd;        /* 1-based track; an SACD ISO has more than one */
    long long track_ms[MAX_TRACKS];
    char track_title[MAX_TRACKS][128], track_artist[MAX_TRACKS][64], disc_artist[256];
} src_t;

typedef struct {
    pthread_mutex_t mu;
    pthread_t thread;
    int quit;
    JavaVM *vm;
    jobject self;
    jclass cls;
    jmethodID on_event, on_dsd_fallback, on_rate_mismatch;
    src_t *cur, *next;
    int has_next, playing, ended;
    long long base_ms, t0_ms;            /* position = base_ms + (now - t0_ms) while playing */
    /* stored settings */
    float volume, usb_range_db, dsp[32], eq[32][4];
    int eq_enabled[32], eq_count, dsd_mode, device_id, backend, rate_mode, fixed_rate;
    int analysis, internal_dac, dsd_watchdog, dsd_volume_lock, fu_unsafe, transport[5];
    int clock_policy, settle_ms, establish_ms, queue_depth, dsd32[3], gapless_mode, gap_ms;
    int usb_fd, usb_config, usb_desc_len, usb_vid, usb_pid, dap_set, dap_count, dap_packing[3];
    char dac_key[128], trace_path[256], usb_source[64], usb_error[128];
    char dap_params[256], dap_reset[256], dap_sysfs[256];
} eng_t;

static jfieldID g_ptr;                   /* AudioEngine.nativePtr */

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static unsigned le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static unsigned be16(const unsigned char *p) { return p[0] << 8 | p[1]; }
static uint32_t be32(const unsigned char *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

static void copy_text(char *dst, size_t cap, const void *src, size_t n) {
    if (n >= cap) n = cap - 1;
    memcpy(dst, src, n);
    dst[n] = 0;
}

static void jcopy(JNIEnv *env, jstring s, char *dst, size_t cap) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    copy_text(dst, cap, c ? c : "", c ? strlen(c) : 0);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* UTF-8 to a Java string; a byte that does not start valid UTF-8 is taken as Latin-1. */
static jstring jstr(JNIEnv *env, const char *s) {
    const unsigned char *p = (const unsigned char *)s;
    jchar *u = malloc((strlen(s) + 1) * sizeof(jchar));
    jsize k = 0;
    while (*p) {
        unsigned c = *p, cp;
        int len = c < 0x80 ? 1 : (c >> 5) == 6 ? 2 : (c >> 4) == 14 ? 3 : (c >> 3) == 30 ? 4 : 0, ok = len > 0, i;
        for (i = 1; ok && i < len; i++) ok = (p[i] & 0xC0) == 0x80;
        if (!ok) { u[k++] = (jchar)c; p++; continue; }
        cp = len == 1 ? c : c & (0x7F >> len);
        for (i = 1; i < len; i++) cp = cp << 6 | (p[i] & 0x3F);
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u[k++] = (jchar)(0xD800 + (cp >> 10));
            u[k++] = (jchar)(0xDC00 + (cp & 0x3FF));
        } else {
            u[k++] = (jchar)cp;
        }
        p += len;
    }
    jstring r = (*env)->NewString(env, u, k);
    free(u);
    return r;
}

/* ---------- reading a source ---------- */

typedef struct {
    int fd, stream;                      /* stream: a pipe or socket, read forward only */
    long long base, size, pos;           /* fd window start, its size (< 0 unknown), stream position */
    JNIEnv *env;
    jobject cb;                          /* RangeReader, or null */
    jmethodID read_range;
} rd_t;

static int rd_some(rd_t *r, long long off, unsigned char *dst, int n) {
    if (r->cb) {
        jbyteArray a = (*r->env)->NewByteArray(r->env, n);
        if (!a) { (*r->env)->ExceptionClear(r->env); return 0; }
        jint got = (*r->env)->CallIntMethod(r->env, r->cb, r->read_range, (jlong)off, (jint)n, a);
        if ((*r->env)->ExceptionCheck(r->env)) { (*r->env)->ExceptionClear(r->env); got = 0; }
        if (got > n) got = n;
        if (got > 0) (*r->env)->GetByteArrayRegion(r->env, a, 0, got, (jbyte *)dst);
        (*r->env)->DeleteLocalRef(r->env, a);
        return got > 0 ? got : 0;
    }
    if (!r->stream) {
        ssize_t got = pread(r->fd, dst, n, r->base + off);
        if (got >= 0 || errno != ESPIPE) return got > 0 ? (int)got : 0;
        r->stream = 1;
    }
    unsigned char skip[4096];
    while (r->pos < off) {
        long long want = off - r->pos;
        ssize_t k = read(r->fd, skip, want < (long long)sizeof skip ? (size_t)want : sizeof skip);
        if (k <= 0) return 0;
        r->pos += k;
    }
    if (r->pos > off) return 0;
    ssize_t got = read(r->fd, dst, n);
    if (got > 0) r->pos += got;
    return got > 0 ? (int)got : 0;
}

/* Reads up to n bytes at off (an offset inside the source); returns how many it got. */
static int rd(rd_t *r, long long off, void *dst, int n) {
    int total = 0, k;
    if (r->size >= 0) n = off >= r->size ? 0 : (long long)n > r->size - off ? (int)(r->size - off) : n;
    while (total < n && (k = rd_some(r, off + total, (unsigned char *)dst + total, n - total)) > 0) total += k;
    return total;
}

static void *rd_alloc(rd_t *r, long long off, uint32_t n) {
    unsigned char *b = n <= (16u << 20) ? malloc(n + 1) : NULL;
    if (b && rd(r, off, b, (int)n) != (int)n) { free(b); b = NULL; }
    if (b) b[n] = 0;
    return b;
}

static void parse_wav(rd_t *r, src_t *s) {
    unsigned char c[40];
    long long off = 12, data = -1;
    uint32_t byte_rate = 0;
    while (rd(r, off, c, 8) == 8) {
        uint32_t sz = le32(c + 4);
        if (!memcmp(c, "fmt ", 4) && rd(r, off + 8, c, sz < 40 ? (int)sz : 40) >= 16) {
            unsigned tag = le16(c);
            if (tag == 0xFFFE && sz >= 26) tag = le16(c + 24);   /* WAVE_FORMAT_EXTENSIBLE sub-format */
            s->channels = le16(c + 2);
            s->rate = (int)le32(c + 4);
            byte_rate = le32(c + 8);
            s->bits = le16(c + 14);
            s->is_float = tag == 3;
            s->known = 1;
        } else if (!memcmp(c, "LIST", 4) && sz >= 4 && !r->stream) {
            unsigned char *l = rd_alloc(r, off + 8, sz);
            for (uint32_t i = 4; l && !memcmp(l, "INFO", 4) && i + 8 <= sz;) {
                uint32_t n = le32(l + i + 4);
                if (n > sz - i - 8) break;
                int slot = !memcmp(l + i, "INAM", 4) ? 0 : !memcmp(l + i, "IART", 4) ? 1 : !memcmp(l + i, "IPRD", 4) ? 2 : -1;
                if (slot >= 0) copy_text(s->tags[slot], sizeof s->tags[slot], l + i + 8, strnlen((char *)l + i + 8, n));
                i += 8 + n + (n & 1);
            }
            free(l);
        } else if (!memcmp(c, "data", 4)) {
            data = sz;
            /* a streamed WAV leaves the size 0 or all ones: take the rest of the source */
            if ((sz == 0 || sz == 0xFFFFFFFFu || off + 8 + sz > r->size) && r->size > 0) data = r->size - off - 8;
            if (r->stream) break;
        }
        off += 8 + (long long)sz + (sz & 1);
    }
    if (data >= 0 && byte_rate > 0) s->duration_ms = data * 1000 / byte_rate;
}

static void parse_flac(rd_t *r, src_t *s) {
    unsigned char b[34];
    long long off = 4;
    int last = 0;
    while (!last && rd(r, off, b, 4) == 4) {
        uint32_t len = (uint32_t)b[1] << 16 | b[2] << 8 | b[3];
        int type = b[0] & 0x7F;
        last = b[0] & 0x80;
        if (type == 0 && rd(r, off + 4, b, 18) == 18) {           /* STREAMINFO */
            long long samples = (long long)(b[13] & 0x0F) << 32 | be32(b + 14);
            s->rate = b[10] << 12 | b[11] << 4 | b[12] >> 4;
            s->channels = ((b[12] >> 1) & 7) + 1;
            s->bits = ((b[12] & 1) << 4 | b[13] >> 4) + 1;
            if (s->rate > 0) s->duration_ms = samples * 1000 / s->rate;
            s->known = 1;
        } else if (type == 4) {                                     /* VORBIS_COMMENT */
            unsigned char *v = rd_alloc(r, off + 4, len);
            uint32_t p = v && len >= 8 ? 4 + le32(v) : len, n;
            uint32_t count = p + 4 <= len ? le32(v + p) : 0;
            for (p += 4; count-- > 0 && p + 4 <= len && (n = le32(v + p)) <= len - p - 4; p += 4 + n) {
                const char *kv = (char *)v + p + 4, *eq = memchr(kv, '=', n);
                if (!eq) continue;
                size_t kl = (size_t)(eq - kv);
                int slot = kl == 5 && !strncasecmp(kv, "TITLE", 5) ? 0 : kl == 6 && !strncasecmp(kv, "ARTIST", 6) ? 1
                         : kl == 5 && !strncasecmp(kv, "ALBUM", 5) ? 2 : -1;
                if (slot >= 0 && !s->tags[slot][0]) copy_text(s->tags[slot], sizeof s->tags[slot], eq + 1, n - kl - 1);
            }
            free(v);
        } else if (type == 6 && !s->art && !r->stream) {            /* PICTURE */
            long long p = off + 8;                                  /* after the picture type */
            if (rd(r, p, b, 4) != 4) break;
            p += 4 + be32(b);                                       /* MIME type */
            if (rd(r, p, b, 4) != 4) break;
            p += 4 + be32(b) + 16;                                  /* description, size, depth, colours */
            if (rd(r, p, b, 4) != 4) break;
            if ((s->art = rd_alloc(r, p + 4, be32(b))) != NULL) s->art_len = (int)be32(b);
        }
        off += 4 + (long long)len;
    }
}

static void parse_dsf(rd_t *r, src_t *s) {
    unsigned char f[52];
    if (rd(r, 28, f, 52) != 52 || memcmp(f, "fmt ", 4)) return;
    long long samples = (long long)le32(f + 36) | (long long)le32(f + 40) << 32;
    s->channels = (int)le32(f + 24);
    s->rate = (int)le32(f + 28);
    s->bits = 1;
    s->dsd = 1;
    if (s->rate > 0) s->duration_ms = samples * 1000 / s->rate;
    s->known = 1;
}

/* SACD ISO: Master TOC at sector 510, album text at 511, the two-channel area TOC with its track
 * list (SACDTRL2: lengths as minutes, seconds, 1/75 s frames) and track text (SACDTTxt). */
static int parse_sacd(rd_t *r, src_t *s) {
    unsigned char m[SECTOR], t[SECTOR];
    if (rd(r, 510LL * SECTOR, m, SECTOR) != SECTOR || memcmp(m, "SACDMTOC", 8)) return 0;
    uint32_t start = be32(m + 64), sectors = be16(m + 84);
    unsigned char *a = sectors ? rd_alloc(r, (long long)start * SECTOR, sectors * SECTOR) : NULL;
    if (!a || memcmp(a, "TWOCHTOC", 8)) { free(a); return 0; }
    if (rd(r, 511LL * SECTOR, t, SECTOR) == SECTOR && !memcmp(t, "SACDText", 8)) {
        unsigned ta = be16(t + 16), ar = be16(t + 20);
        if (ta && ta < SECTOR) copy_text(s->tags[2], sizeof s->tags[2], t + ta, strnlen((char *)t + ta, SECTOR - ta));
        if (ar && ar < SECTOR) copy_text(s->disc_artist, sizeof s->disc_artist, t + ar, strnlen((char *)t + ar, SECTOR - ar));
    }
    const unsigned char *end = a + sectors * SECTOR;
    if (!a[69]) { free(a); return 0; }
    s->track_count = a[69];
    s->sacd = 1;
    s->channels = a[32];
    s->rate = 64 * 44100;
    s->bits = 1;
    s->dsd = 1;
    s->known = 1;
    for (const unsigned char *p = a + SECTOR; p < end; p += SECTOR) {
        for (int i = 0; i < s->track_count && !memcmp(p, "SACDTRL2", 8); i++) {
            const unsigned char *l = p + 8 + 4 * MAX_TRACKS + 4 * i;
            s->track_ms[i] = (l[0] * 60 + l[1]) * 1000LL + l[2] * 1000 / 75;
        }
        for (int i = 0; i < s->track_count && !memcmp(p, "SACDTTxt", 8); i++) {
            const unsigned char *q = p + be16(p + 8 + 2 * i);
            int items = q > p && q < end ? *q : 0;
            for (q += 4; items-- > 0 && q + 2 < end; ) {
                int type = q[0];
                size_t n = strnlen((const char *)q + 2, (size_t)(end - q - 2));
                if (type == 1) copy_text(s->track_title[i], sizeof s->track_title[i], q + 2, n);
                if (type == 2) copy_text(s->track_artist[i], sizeof s->track_artist[i], q + 2, n);
                for (q += 2 + n; q < end && !*q; q++) {}
            }
        }
    }
    free(a);
    return 1;
}

static void select_track(src_t *s, int n) {
    s->track = n;
    if (s->track_count <= 1) return;
    s->duration_ms = s->track_ms[n - 1];
    const char *artist = s->track_artist[n - 1][0] ? s->track_artist[n - 1] : s->disc_artist;
    copy_text(s->tags[0], sizeof s->tags[0], s->track_title[n - 1], strlen(s->track_title[n - 1]));
    copy_text(s->tags[1], sizeof s->tags[1], artist, strlen(artist));
}

/* Reads what the source starts with; returns 0 when nothing can be read from it at all. */
static int parse(rd_t *r, src_t *s) {
    unsigned char h[12];
    memset(s, 0, sizeof *s);
    if (rd(r, 0, h, 12) <= 0) return 0;
    s->open = 1;
    s->track = s->track_count = 1;
    if (!memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) parse_wav(r, s);
    else if (!memcmp(h, "fLaC", 4)) parse_flac(r, s);
    else if (!memcmp(h, "DSD ", 4)) parse_dsf(r, s);
    else if (!r->stream && parse_sacd(r, s)) select_track(s, 1);
    return 1;
}

/*
 * With no length the fd is read as a stream that may still be filling: a pipe (which Robolectric
 * makes a growing file) is waited on for its first bytes, as a blocking read of a pipe would.
 */
static int parse_fd(src_t *s, int fd, long long offset, long long length) {
    struct stat st;
    struct timespec tick = { 0, 20 * 1000000 };
    rd_t r = { .fd = fd, .base = offset, .size = length };
    if (fd < 0 || fstat(fd, &st) != 0) return 0;
    for (int i = 0; length < 0 && S_ISREG(st.st_mode) && st.st_size <= offset && i < 500; i++) {
        nanosleep(&tick, NULL);
        fstat(fd, &st);
    }
    return parse(&r, s);
}

static int parse_path(src_t *s, const char *path) {
    struct stat st;
    int fd = open(path, O_RDONLY), ok = fd >= 0 && fstat(fd, &st) == 0 && parse_fd(s, fd, 0, st.st_size);
    if (fd >= 0) close(fd);
    return ok;
}

static int parse_range(JNIEnv *env, src_t *s, jobject cb, jlong total) {
    jclass c = cb ? (*env)->GetObjectClass(env, cb) : NULL;
    jmethodID m = c ? (*env)->GetMethodID(env, c, "readRange", "(JI[B)I") : NULL;
    if (!m) { (*env)->ExceptionClear(env); return 0; }
    rd_t r = { .fd = -1, .size = total > 0 ? total : -1, .env = env, .cb = cb, .read_range = m };
    return parse(&r, s);
}

/* http://host[:port]/path, read once from the start as a stream; file:// and plain paths open the file. */
static int parse_url(src_t *s, const char *url) {
    char host[256], port[8] = "80";
    const char *h = url + 7, *path, *colon;
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai = NULL;
    if (!strncmp(url, "file://", 7)) return parse_path(s, url + 7);
    if (url[0] == '/') return parse_path(s, url);
    if (strncmp(url, "http://", 7)) return 0;
    path = strchr(h, '/');
    if (!path) path = h + strlen(h);
    colon = memchr(h, ':', (size_t)(path - h));
    copy_text(host, sizeof host, h, (size_t)((colon ? colon : path) - h));
    if (colon) copy_text(port, sizeof port, colon + 1, (size_t)(path - colon - 1));
    if (getaddrinfo(host, port, &hints, &ai) != 0) return 0;
    int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol), ok = 0;
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
        char req[2048], head[8192] = "";
        int n = snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", *path ? path : "/", host);
        size_t k = 0;
        if (n > 0 && n < (int)sizeof req && write(fd, req, (size_t)n) == n) {
            while (k < sizeof head - 1 && read(fd, head + k, 1) == 1 && !(k >= 3 && !memcmp(head + k - 3, "\r\n\r\n", 4))) k++;
            head[k] = 0;
        }
        char *sp = strchr(head, ' '), *cl = strcasestr(head, "\r\nContent-Length:");
        if (sp && (atoi(sp + 1) == 200 || atoi(sp + 1) == 206)) {
            rd_t r = { .fd = fd, .stream = 1, .size = cl ? atoll(cl + 17) : -1 };
            ok = parse(&r, s);
        }
    }
    if (fd >= 0) close(fd);
    freeaddrinfo(ai);
    return ok;
}

/* ---------- engine state ---------- */

static eng_t *eng(JNIEnv *env, jobject thiz) {
    return g_ptr ? (eng_t *)(intptr_t)(*env)->GetLongField(env, thiz, g_ptr) : NULL;
}

static long long position(eng_t *e) {
    long long p = e->base_ms + (e->playing ? now_ms() - e->t0_ms : 0);
    return e->cur->duration_ms > 0 && p > e->cur->duration_ms ? e->cur->duration_ms : p;
}

/* The rate the decoder delivers: a DSD source as DSD, as DoP or converted to PCM. */
static int decoded_rate(eng_t *e) {
    const src_t *s = e->cur;
    return !s->dsd || e->dsd_mode == DSD_NATIVE ? s->rate : e->dsd_mode == DSD_DOP ? s->rate / 16 : s->rate / 32;
}

/* The rate of the output stream: the fixed rate when one is set (sample-rate mode 1). */
static int stream_rate(eng_t *e) {
    return e->rate_mode == 1 && e->fixed_rate > 0 ? e->fixed_rate : decoded_rate(e);
}

static int stream_bits(eng_t *e) {
    return e->cur->dsd ? (e->dsd_mode == DSD_NATIVE ? 1 : 24) : e->cur->bits;
}

static void src_free(src_t *s) {
    free(s->art);
    memset(s, 0, sizeof *s);
}

static void src_set(eng_t *e, src_t *parsed, int ok, int as_next) {
    pthread_mutex_lock(&e->mu);
    src_t *dst = as_next ? e->next : e->cur;
    src_free(dst);
    if (ok) *dst = *parsed; else free(parsed->art);
    if (as_next) {
        e->has_next = ok;
    } else {
        e->has_next = 0;
        src_free(e->next);
        e->playing = e->ended = 0;
        e->base_ms = 0;
    }
    pthread_mutex_unlock(&e->mu);
    free(parsed);
}

static void send_event(JNIEnv *env, eng_t *e, int type) {
    (*env)->CallVoidMethod(env, e->self, e->on_event, (jint)type, (jlong)0, (jstring)NULL);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void *watch(void *arg) {
    eng_t *e = arg;
    JNIEnv *env = NULL;
    struct timespec tick = { 0, 20 * 1000000 };
    if ((*e->vm)->AttachCurrentThreadAsDaemon(e->vm, (void **)&env, NULL) != JNI_OK) return NULL;
    for (;;) {
        int event = 0;
        nanosleep(&tick, NULL);
        pthread_mutex_lock(&e->mu);
        if (e->quit) { pthread_mutex_unlock(&e->mu); break; }
        long long dur = e->cur->duration_ms, now = now_ms();
        if (e->playing && dur > 0 && e->base_ms + now - e->t0_ms >= dur) {
            if (e->has_next) {
                /* the next source starts where the last one ended */
                e->t0_ms += dur - e->base_ms;
                e->base_ms = 0;
                src_t *old = e->cur;
                e->cur = e->next;
                e->next = old;
                src_free(e->next);
                e->has_next = 0;
                event = EVENT_GAPLESS_TRANSITION;
            } else {
                e->playing = 0;
                e->ended = 1;
                e->base_ms = dur;
                event = EVENT_COMPLETION;
            }
        }
        pthread_mutex_unlock(&e->mu);
        if (event) send_event(env, e, event);
    }
    (*e->vm)->DetachCurrentThread(e->vm);
    return NULL;
}

JNI(jlong, nativeInit)(JNIEnv *env, jobject thiz, jobject kotlin_engine) {
    jclass cls = (*env)->GetObjectClass(env, kotlin_engine);
    eng_t *e = calloc(1, sizeof *e);
    g_ptr = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "nativePtr", "J");
    e->on_event = (*env)->GetMethodID(env, cls, "onNativeEvent", "(IJLjava/lang/String;)V");
    e->on_dsd_fallback = (*env)->GetMethodID(env, cls, "onDsdModeFallback", "(III)V");
    e->on_rate_mismatch = (*env)->GetMethodID(env, cls, "onRateMismatch", "(II)V");
    e->cur = calloc(1, sizeof(src_t));
    e->next = calloc(1, sizeof(src_t));
    if (!g_ptr || !e->on_event || !e->on_dsd_fallback || !e->on_rate_mismatch || !e->cur || !e->next) {
        (*env)->ExceptionClear(env);
        free(e->cur); free(e->next); free(e);
        return 0;
    }
    (*env)->GetJavaVM(env, &e->vm);
    e->self = (*env)->NewGlobalRef(env, kotlin_engine);
    e->cls = (*env)->NewGlobalRef(env, cls);
    e->volume = 1.0f;
    e->usb_fd = -1;
    pthread_mutex_init(&e->mu, NULL);
    if (pthread_create(&e->thread, NULL, watch, e) != 0) {
        (*env)->DeleteGlobalRef(env, e->self);
        (*env)->DeleteGlobalRef(env, e->cls);
        free(e->cur); free(e->next); free(e);
        return 0;
    }
    return (jlong)(intptr_t)e;
}

JNI(void, nativeDispose)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    pthread_mutex_lock(&e->mu);
    e->quit = 1;
    pthread_mutex_unlock(&e->mu);
    pthread_join(e->thread, NULL);
    (*env)->DeleteGlobalRef(env, e->self);
    (*env)->DeleteGlobalRef(env, e->cls);
    src_free(e->cur); src_free(e->next);
    free(e->cur); free(e->next);
    pthread_mutex_destroy(&e->mu);
    free(e);
}

/* ---------- sources ---------- */

static jboolean set_fd(JNIEnv *env, jobject thiz, jint fd, jlong offset, jlong length, int as_next) {
    eng_t *e = eng(env, thiz);
    src_t *s = calloc(1, sizeof *s);
    int ok = e && s && parse_fd(s, fd, offset, length);
    if (e && s) src_set(e, s, ok, as_next); else free(s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jboolean set_path(JNIEnv *env, jobject thiz, jstring path, int as_next, int url) {
    eng_t *e = eng(env, thiz);
    src_t *s = calloc(1, sizeof *s);
    char p[4096];
    jcopy(env, path, p, sizeof p);
    int ok = e && s && (url ? parse_url(s, p) : parse_path(s, p));
    if (e && s) src_set(e, s, ok, as_next); else free(s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jboolean set_range(JNIEnv *env, jobject thiz, jobject cb, jlong total, int as_next) {
    eng_t *e = eng(env, thiz);
    src_t *s = calloc(1, sizeof *s);
    int ok = e && s && parse_range(env, s, cb, total);
    if (e && s) src_set(e, s, ok, as_next); else free(s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, nativeSetSource)(JNIEnv *env, jobject thiz, jstring path) { return set_path(env, thiz, path, 0, 0); }
JNI(jboolean, nativeSetSourceUrl)(JNIEnv *env, jobject thiz, jstring url) { return set_path(env, thiz, url, 0, 1); }
JNI(jboolean, nativePrepareNextPath)(JNIEnv *env, jobject thiz, jstring path) { return set_path(env, thiz, path, 1, 0); }
JNI(jboolean, nativeSetSourceFd)(JNIEnv *env, jobject thiz, jint fd, jlong offset, jlong length) {
    return set_fd(env, thiz, fd, offset, length, 0);
}
JNI(jboolean, nativePrepareNextFd)(JNIEnv *env, jobject thiz, jint fd, jlong offset, jlong length) {
    return set_fd(env, thiz, fd, offset, length, 1);
}
/* formatHint only names what the caller expects; the header decides. */
JNI(jboolean, nativeSetSourceRangeStream)(JNIEnv *env, jobject thiz, jobject cb, jlong total, jint hint) {
    (void)hint;
    return set_range(env, thiz, cb, total, 0);
}
JNI(jboolean, nativePrepareNextRangeStream)(JNIEnv *env, jobject thiz, jobject cb, jlong total, jint hint) {
    (void)hint;
    return set_range(env, thiz, cb, total, 1);
}

/* The next track of the open SACD ISO, prepared as the next source. */
JNI(jboolean, nativePrepareNextIsoTrack)(JNIEnv *env, jobject thiz, jint n) {
    eng_t *e = eng(env, thiz);
    int ok = 0;
    if (!e) return JNI_FALSE;
    pthread_mutex_lock(&e->mu);
    if (e->cur->open && e->cur->track_count > 1 && n >= 1 && n <= e->cur->track_count) {
        src_free(e->next);
        *e->next = *e->cur;
        e->next->art = NULL;
        e->next->art_len = 0;
        select_track(e->next, n);
        e->has_next = ok = 1;
    }
    pthread_mutex_unlock(&e->mu);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(void, nativeCancelNext)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    pthread_mutex_lock(&e->mu);
    e->has_next = 0;
    src_free(e->next);
    pthread_mutex_unlock(&e->mu);
}

/* A seam between ISO tracks never fails here: nothing is decoded. */
JNI(jboolean, nativeConsumeIsoSeamFailure)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; return JNI_FALSE; }

JNI(jboolean, nativeSelectTrack)(JNIEnv *env, jobject thiz, jint n) {
    eng_t *e = eng(env, thiz);
    int ok = 0;
    if (!e) return JNI_FALSE;
    pthread_mutex_lock(&e->mu);
    if (e->cur->open && n >= 1 && n <= e->cur->track_count) {
        select_track(e->cur, n);
        e->base_ms = 0;
        e->t0_ms = now_ms();
        e->ended = 0;
        ok = 1;
    }
    pthread_mutex_unlock(&e->mu);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------- transport ---------- */

JNI(void, nativePlay)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    pthread_mutex_lock(&e->mu);
    if (e->cur->open && !e->playing) {
        e->playing = 1;
        e->t0_ms = now_ms();
    }
    pthread_mutex_unlock(&e->mu);
}

JNI(void, nativePause)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    pthread_mutex_lock(&e->mu);
    e->base_ms = position(e);
    e->playing = 0;
    pthread_mutex_unlock(&e->mu);
}

JNI(void, nativeStop)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    pthread_mutex_lock(&e->mu);
    e->playing = e->ended = 0;
    e->base_ms = 0;
    pthread_mutex_unlock(&e->mu);
}

JNI(void, nativeSeekToMs)(JNIEnv *env, jobject thiz, jlong ms) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    pthread_mutex_lock(&e->mu);
    if (ms < 0) ms = 0;
    if (e->cur->duration_ms > 0 && ms > e->cur->duration_ms) ms = e->cur->duration_ms;
    e->base_ms = ms;
    e->t0_ms = now_ms();
    e->ended = 0;
    pthread_mutex_unlock(&e->mu);
}

/* There is no output device or stream to release or reset. */
JNI(void, nativeReleaseOutput)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; }
JNI(void, nativeResetStream)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; }

#define GETTER(ret, name, fallback, expr) \
    JNI(ret, name)(JNIEnv *env, jobject thiz) { \
        eng_t *e = eng(env, thiz); \
        ret v = fallback; \
        if (e) { pthread_mutex_lock(&e->mu); v = (expr); pthread_mutex_unlock(&e->mu); } \
        return v; \
    }

GETTER(jlong, nativeGetPositionMs, 0, position(e))
/* Nothing is buffered ahead: the decoder is where the output is. */
GETTER(jlong, nativeGetDecodedFramesMs, 0, position(e))
GETTER(jlong, nativeGetDurationMs, 0, e->cur->duration_ms)
GETTER(jboolean, nativeIsPlaying, JNI_FALSE, e->playing ? JNI_TRUE : JNI_FALSE)
GETTER(jint, nativeGetTrackCount, 0, e->cur->open ? e->cur->track_count : 0)
GETTER(jint, nativeGetCurrentTrack, 0, e->cur->open ? e->cur->track : 0)
GETTER(jint, nativeGetOutputBackend, 0, e->backend)
GETTER(jboolean, nativeIsUsbRoute, JNI_FALSE, e->backend == BACKEND_USB_RAW && e->usb_fd >= 0)
GETTER(jboolean, nativeIsUsbOutputActive, JNI_FALSE, e->backend == BACKEND_USB_RAW && e->usb_fd >= 0 && e->playing)
/* A DAC here has no hardware volume control the engine could drive. */
GETTER(jboolean, nativeGetUsbVolumeHardware, JNI_FALSE, JNI_FALSE)

/* [sampleRate, bitDepth, channelCount, isFloat, dsdRate, outputRate]; null when the source is unknown. */
JNI(jlongArray, nativeGetAudioInfo)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    jlong v[6];
    if (!e) return NULL;
    pthread_mutex_lock(&e->mu);
    const src_t *s = e->cur;
    int known = s->open && s->known;
    v[0] = decoded_rate(e);
    v[1] = stream_bits(e);
    v[2] = s->channels;
    v[3] = s->is_float;
    v[4] = s->dsd ? s->rate / 44100 : 0;
    v[5] = stream_rate(e);
    pthread_mutex_unlock(&e->mu);
    if (!known) return NULL;
    jlongArray a = (*env)->NewLongArray(env, 6);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, 6, v);
    return a;
}

/*
 * The decoder and output counters, 21 slots: decoded frames, total frames (-1 unknown), end of
 * stream, stream rate, stream channels, source channels, rendered frames, frames per second, output
 * bytes, output channels, output rate, AAudio PCM format, frames per burst, buffer capacity, peak
 * (dB x 100, -9600 = no data), clips, dynamic range (dB x 100), underrun frames, resampler output
 * rate, resampler rebuilds, callback gaps. Nothing is decoded, so the levels have no data.
 */
JNI(jlongArray, nativeGetDecoded)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    jlong v[21] = { 0 };
    if (!e) return NULL;
    pthread_mutex_lock(&e->mu);
    const src_t *s = e->cur;
    long long pos = position(e), out = stream_rate(e);
    int bits = stream_bits(e), fmt = s->is_float ? 2 : bits == 16 ? 1 : bits == 24 ? 3 : bits == 32 ? 4 : 0;
    v[0] = pos * s->rate / 1000;
    v[1] = s->duration_ms > 0 ? s->duration_ms * s->rate / 1000 : -1;
    v[2] = e->ended;
    v[3] = out;
    v[4] = v[5] = v[9] = s->channels;
    v[6] = pos * out / 1000;
    v[7] = e->playing ? out : 0;
    v[8] = v[6] * s->channels * (bits > 0 ? (bits + 7) / 8 : 0);
    v[10] = v[18] = out;
    v[11] = fmt;
    v[14] = -9600;
    int open = s->open;
    pthread_mutex_unlock(&e->mu);
    if (!open) return NULL;
    jlongArray a = (*env)->NewLongArray(env, 21);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, 21, v);
    return a;
}

/* Nothing is decoded, so there is no spectrum to show. */
JNI(jfloatArray, nativeGetVizSnapshot)(JNIEnv *env, jobject thiz) { (void)thiz; return (*env)->NewFloatArray(env, 0); }

JNI(jobjectArray, nativeGetTags)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    char t[3][256] = { "", "", "" };
    if (e) {
        pthread_mutex_lock(&e->mu);
        memcpy(t, e->cur->tags, sizeof t);
        pthread_mutex_unlock(&e->mu);
    }
    jobjectArray a = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; a && i < 3; i++) (*env)->SetObjectArrayElement(env, a, i, jstr(env, t[i]));
    return a;
}

JNI(jbyteArray, nativeGetArtwork)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    jbyteArray a = NULL;
    if (!e) return NULL;
    pthread_mutex_lock(&e->mu);
    if (e->cur->art && (a = (*env)->NewByteArray(env, e->cur->art_len)) != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, e->cur->art_len, (const jbyte *)e->cur->art);
    pthread_mutex_unlock(&e->mu);
    return a;
}

/* No ICY metadata is read: a stream is only read as far as its header. */
JNI(jstring, nativeGetIcyTitle)(JNIEnv *env, jobject thiz) { (void)thiz; return (*env)->NewStringUTF(env, ""); }

/* ---------- output and USB settings ---------- */

#define SETTER(name, jtype, field) \
    JNI(void, name)(JNIEnv *env, jobject thiz, jtype v) { \
        eng_t *e = eng(env, thiz); \
        if (e) { pthread_mutex_lock(&e->mu); e->field = v; pthread_mutex_unlock(&e->mu); } \
    }

SETTER(nativeSetVolume, jfloat, volume)
SETTER(nativeSetUsbVolumeDacRangeDb, jfloat, usb_range_db)
SETTER(nativeSetUsbDsdVolumeLock, jboolean, dsd_volume_lock)
SETTER(nativeSetDsdMode, jint, dsd_mode)
SETTER(nativeSetDeviceId, jint, device_id)
SETTER(nativeSetOutputBackend, jint, backend)
SETTER(nativeSetDspEqBandCount, jint, eq_count)
SETTER(nativeSetSampleRateMode, jint, rate_mode)
SETTER(nativeSetFixedSampleRate, jint, fixed_rate)
SETTER(nativeSetInternalDacMode, jboolean, internal_dac)
SETTER(nativeSetAnalysisEnabled, jboolean, analysis)
SETTER(nativeSetNativeDsdWatchdogEnabled, jboolean, dsd_watchdog)

JNI(void, nativeSetUsbTracePersistPath)(JNIEnv *env, jobject thiz, jstring path) {
    eng_t *e = eng(env, thiz);
    if (e) jcopy(env, path, e->trace_path, sizeof e->trace_path);
}

JNI(void, nativeSetUsbDsdFuUnsafe)(JNIEnv *env, jobject thiz, jboolean on, jstring key) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    e->fu_unsafe = on;
    jcopy(env, key, e->dac_key, sizeof e->dac_key);
}

JNI(void, nativeSetUsbTransportProfile)(JNIEnv *env, jobject thiz, jboolean reclaim, jboolean drain,
                                        jboolean fu_mask, jboolean fu_probe, jboolean seam, jstring key) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    e->transport[0] = reclaim; e->transport[1] = drain; e->transport[2] = fu_mask;
    e->transport[3] = fu_probe; e->transport[4] = seam;
    jcopy(env, key, e->dac_key, sizeof e->dac_key);
}

JNI(void, nativeSetUsbResolvedQuirks)(JNIEnv *env, jobject thiz, jint policy, jint settle, jstring key) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    e->clock_policy = policy;
    e->settle_ms = settle;
    jcopy(env, key, e->dac_key, sizeof e->dac_key);
}

JNI(void, nativeSetDsd32Permission)(JNIEnv *env, jobject thiz, jint mode, jint packing, jint max_rate, jstring key) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    e->dsd32[0] = mode; e->dsd32[1] = packing; e->dsd32[2] = max_rate;
    jcopy(env, key, e->dac_key, sizeof e->dac_key);
}

JNI(void, nativeSetUsbAdvancedParams)(JNIEnv *env, jobject thiz, jint establish_ms, jint queue_depth) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    e->establish_ms = establish_ms;
    e->queue_depth = queue_depth;
}

JNI(void, nativeSetGaplessParams)(JNIEnv *env, jobject thiz, jint mode, jint gap_ms) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    e->gapless_mode = mode;
    e->gap_ms = gap_ms;
}

JNI(void, nativeSetDspParam)(JNIEnv *env, jobject thiz, jint id, jfloat value) {
    eng_t *e = eng(env, thiz);
    if (e && id >= 0 && id < 32) e->dsp[id] = value;
}

/* Not an engine call: tests read back a DSP parameter the engine was sent (src/test ru.minevo.audioengine.EngineDsp). */
JNIEXPORT jfloat JNICALL Java_ru_minevo_audioengine_EngineDsp_param(JNIEnv *env, jobject thiz, jobject engine, jint id) {
    eng_t *e = eng(env, engine);
    (void)thiz;
    return e && id >= 0 && id < 32 ? e->dsp[id] : 0.0f;
}

JNI(void, nativeSetDspEqBand)(JNIEnv *env, jobject thiz, jint band, jfloat freq, jfloat gain, jfloat q, jint type) {
    eng_t *e = eng(env, thiz);
    if (!e || band < 0 || band >= 32) return;
    e->eq[band][0] = freq; e->eq[band][1] = gain; e->eq[band][2] = q; e->eq[band][3] = (float)type;
}

JNI(void, nativeSetDspEqBandEnabled)(JNIEnv *env, jobject thiz, jint band, jboolean on) {
    eng_t *e = eng(env, thiz);
    if (e && band >= 0 && band < 32) e->eq_enabled[band] = on;
}

JNI(void, nativeSetDapDsdSpec)(JNIEnv *env, jobject thiz, jintArray candidates, jint packing, jint at_rate,
                               jint alt, jstring dsd_params, jstring reset_params, jstring sysfs) {
    eng_t *e = eng(env, thiz);
    if (!e) return;
    e->dap_set = 1;
    e->dap_count = candidates ? (*env)->GetArrayLength(env, candidates) : 0;
    e->dap_packing[0] = packing; e->dap_packing[1] = at_rate; e->dap_packing[2] = alt;
    jcopy(env, dsd_params, e->dap_params, sizeof e->dap_params);
    jcopy(env, reset_params, e->dap_reset, sizeof e->dap_reset);
    jcopy(env, sysfs, e->dap_sysfs, sizeof e->dap_sysfs);
}

/* Takes the fd of an open USB connection; -1 lets the connection go. */
JNI(jboolean, nativeSetUsbConnection)(JNIEnv *env, jobject thiz, jint fd) {
    eng_t *e = eng(env, thiz);
    int ok = fd >= 0 && fcntl(fd, F_GETFD) != -1;
    if (!e) return JNI_FALSE;
    pthread_mutex_lock(&e->mu);
    e->usb_fd = ok ? fd : -1;
    if (fd >= 0 && !ok) snprintf(e->usb_error, sizeof e->usb_error, "USB fd %d is not open", (int)fd);
    else e->usb_error[0] = 0;
    pthread_mutex_unlock(&e->mu);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Keeps the raw descriptors' device identity; true when they start with a device descriptor. */
JNI(jboolean, nativeSetUsbDescriptors)(JNIEnv *env, jobject thiz, jbyteArray raw, jstring source, jint config) {
    eng_t *e = eng(env, thiz);
    jbyte d[18];
    jsize n = raw ? (*env)->GetArrayLength(env, raw) : 0;
    if (!e) return JNI_FALSE;
    if (n >= 18) (*env)->GetByteArrayRegion(env, raw, 0, 18, d);
    int ok = n >= 18 && d[1] == 1;
    e->usb_desc_len = ok ? n : 0;
    e->usb_vid = ok ? (int)le16((unsigned char *)d + 8) : 0;
    e->usb_pid = ok ? (int)le16((unsigned char *)d + 10) : 0;
    e->usb_config = config;
    jcopy(env, source, e->usb_source, sizeof e->usb_source);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jstring fmt_str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

JNI(jstring, nativeGetUsbLastError)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    return fmt_str(env, e ? e->usb_error : "");
}

JNI(jstring, nativeGetOutputLastError)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    return fmt_str(env, e && e->backend == BACKEND_USB_RAW && e->usb_fd < 0 ? "USB_RAW backend without a USB connection" : "");
}

JNI(jstring, nativeGetUsbDescriptorsSummary)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    char b[256] = "";
    if (e && e->usb_desc_len)
        snprintf(b, sizeof b, "VID=%04x PID=%04x, %d bytes of descriptors from %s, configuration %d",
                 e->usb_vid, e->usb_pid, e->usb_desc_len, e->usb_source, e->usb_config);
    return fmt_str(env, b);
}

JNI(jstring, nativeGetDapStatus)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    char b[1024] = "";
    if (e && e->dap_set)
        snprintf(b, sizeof b, "%d candidates, packing %d/%d/%d, sysfs %s", e->dap_count,
                 e->dap_packing[0], e->dap_packing[1], e->dap_packing[2], e->dap_sysfs);
    return fmt_str(env, b);
}

JNI(jstring, nativeGetUsbFeederStats)(JNIEnv *env, jobject thiz) {
    eng_t *e = eng(env, thiz);
    char b[128] = "";
    if (e) {
        pthread_mutex_lock(&e->mu);
        if (e->backend == BACKEND_USB_RAW && e->usb_fd >= 0 && e->playing)
            snprintf(b, sizeof b, "frames=%lld underruns=0", position(e) * stream_rate(e) / 1000);
        pthread_mutex_unlock(&e->mu);
    }
    return fmt_str(env, b);
}

/* No USB negotiation, byte ring or output stream exists to report on. */
JNI(jstring, nativeGetUsbNegotiationTrace)(JNIEnv *env, jobject thiz) { (void)thiz; return fmt_str(env, ""); }
JNI(jstring, nativeGetByteRingStats)(JNIEnv *env, jobject thiz) { (void)thiz; return fmt_str(env, ""); }
JNI(jstring, nativeGetSharingMode)(JNIEnv *env, jobject thiz) { (void)thiz; return fmt_str(env, ""); }

/* ---------- SACD metadata: [album, artist, trackCount, (title, durationMs) x trackCount] ---------- */

static jobjectArray sacd_meta(JNIEnv *env, src_t *s, int ok) {
    jobjectArray a = NULL;
    if (ok && s->sacd) {
        char n[24];
        a = (*env)->NewObjectArray(env, 3 + 2 * s->track_count, (*env)->FindClass(env, "java/lang/String"), NULL);
        snprintf(n, sizeof n, "%d", s->track_count);
        (*env)->SetObjectArrayElement(env, a, 0, jstr(env, s->tags[2]));
        (*env)->SetObjectArrayElement(env, a, 1, jstr(env, s->disc_artist));
        (*env)->SetObjectArrayElement(env, a, 2, jstr(env, n));
        for (int i = 0; i < s->track_count; i++) {
            snprintf(n, sizeof n, "%lld", s->track_ms[i]);
            (*env)->SetObjectArrayElement(env, a, 3 + 2 * i, jstr(env, s->track_title[i]));
            (*env)->SetObjectArrayElement(env, a, 4 + 2 * i, jstr(env, n));
        }
    }
    free(s->art);
    free(s);
    return a;
}

JNI(jobjectArray, nativeReadSacdMeta)(JNIEnv *env, jclass cls, jstring path) {
    src_t *s = calloc(1, sizeof *s);
    char p[4096];
    (void)cls;
    jcopy(env, path, p, sizeof p);
    return s ? sacd_meta(env, s, parse_path(s, p)) : NULL;
}

JNI(jobjectArray, nativeReadSacdMetaRange)(JNIEnv *env, jclass cls, jobject cb, jlong total) {
    src_t *s = calloc(1, sizeof *s);
    (void)cls;
    return s ? sacd_meta(env, s, parse_range(env, s, cb, total)) : NULL;
}
