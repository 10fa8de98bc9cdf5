/*
 * isamj.c - stand-in for the native ISAM library "isamj" (the JNI engine behind
 * com.welbenex.isam.ISAM), which is not available here.  Built by the Maven build into
 * target/native/libisamj.so and loaded through java.library.path.
 *
 * A single-user indexed file store over two plain files:
 *   NAME.idx  header: record lengths, unique id, user info and the index descriptions
 *   NAME.dat  one slot per record number (slot n-1 is record n): 4-byte length (big-endian),
 *             the record padded to the maximum length, then '\n' (live) or 0 (deleted)
 * Indexes are built in memory when the file is opened (sorted by key, then record number) and
 * kept up to date on every change; index 0 is record-number order.  Key parts are CHARTYPE
 * (bytes), INTTYPE and LONGTYPE (big-endian signed), each optionally ISDESC.
 * Locks are no-ops (one user).  isbegin..iscommit keeps the old slot images in memory so
 * isrollback can put them back; the log file (islogopen) and the audit file (isaudit) get a
 * line per change.  Errors are returned as -(iserrno + 100), as ISAM.check decodes them;
 * -2 marks the two mask calls this stand-in does not do.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

enum { ISINPUT = 0, ISFIRST = 0, ISLAST, ISNEXT, ISPREV, ISCURR, ISEQUAL, ISGREAT, ISGTEQ };
enum { ISDUPS = 1, CHARTYPE = 0, INTTYPE, LONGTYPE, ISDESC = 0x80, NPARTS = 8, MAXKEYS = 32, MAXKEY = 120 };
enum { AUDSETNAME, AUDGETNAME, AUDSTART, AUDSTOP, AUDINFO };
enum { EDUPL = 100, ENOTOPEN, EBADARG, EBADKEY, EBADFILE = 105, EKEXISTS = 108, EPRIMKEY,
       EENDFILE, ENOREC, ENOCURR, ENOBEGIN = 124, ENOPRIM = 127, ENOLOG };
enum { NONE, PENDING, ON };    /* cursor: no position / found by isstart, not yet read / on a record */
#define MAXFD 256

typedef struct { int flags, nparts, start[NPARTS], leng[NPARTS], type[NPARTS]; } keydesc;
typedef struct { long long rec; unsigned char *key; } entry;
typedef struct { keydesc kd; int klen, n, cap; entry *e; } index_t;
typedef struct { char magic[4]; int maxlen, minlen, var, primary, nkeys, userinfo; long long unique; keydesc kd[MAXKEYS]; } header;
typedef struct file {
    char *name; int refs, datfd, idxfd; header h; long long nslots;
    index_t x[MAXKEYS + 1]; char *audname; FILE *aud; struct file *next;
} file_t;
typedef struct { file_t *f; int mode, cur, state, err, errio, reclen; long long rec, recnum; unsigned char key[MAXKEY]; } handle_t;
typedef struct undo { file_t *f; long long rec; unsigned char *img; struct undo *next; } undo_t;

static handle_t *hs[MAXFD];
static file_t *files;
static int laste, intxn, txnid, logsusp;
static undo_t *undos;
static FILE *logfp;

/* ---- errors ---- */
static int fail(handle_t *h, int e) { laste = e; if (h) h->err = e; return -(e + 100); }
static int syserr(handle_t *h) { int e = errno ? errno : EIO; if (h) h->errio = e; return fail(h, e); }
static int ok(handle_t *h, int rc) { laste = 0; if (h) h->err = 0; return rc; }
static handle_t *get(int fd) { return fd >= 0 && fd < MAXFD ? hs[fd] : NULL; }
#define HANDLE handle_t *h = get(fd); if (!h) return fail(NULL, ENOTOPEN)
#define FN(name, ...) JNIEXPORT jint JNICALL Java_com_welbenex_isam_ISAM__1##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

/* ---- keys ---- */
static int klen(const keydesc *k) { int i, n = 0; for (i = 0; i < k->nparts; i++) n += k->leng[i]; return n; }
static int samekey(const keydesc *a, const keydesc *b) {
    int i; if (a->nparts != b->nparts) return 0;
    for (i = 0; i < a->nparts; i++)
        if (a->start[i] != b->start[i] || a->leng[i] != b->leng[i] || (a->type[i] & 0xff) != (b->type[i] & 0xff)) return 0;
    return 1;
}
static int badkey(const keydesc *k, int minlen) {
    int i; if (k->nparts < 0 || k->nparts > NPARTS || klen(k) > MAXKEY) return 1;
    for (i = 0; i < k->nparts; i++) {
        int t = k->type[i] & ~ISDESC;
        if (k->start[i] < 0 || k->leng[i] <= 0 || k->start[i] + k->leng[i] > minlen || t > LONGTYPE) return 1;
    }
    return 0;
}
/* key bytes of a record, made so that memcmp gives the key order */
static void mkkey(const keydesc *k, const unsigned char *rec, unsigned char *out) {
    int i, j;
    for (i = 0; i < k->nparts; i++) {
        memcpy(out, rec + k->start[i], k->leng[i]);
        if ((k->type[i] & ~ISDESC) != CHARTYPE) out[0] ^= 0x80;
        if (k->type[i] & ISDESC) for (j = 0; j < k->leng[i]; j++) out[j] ^= 0xff;
        out += k->leng[i];
    }
}
static int cmp(const entry *e, const unsigned char *k, int len, long long rec) {
    int c = len ? memcmp(e->key, k, len) : 0;
    return c ? c : (e->rec < rec ? -1 : e->rec > rec);
}
static int lower(index_t *x, const unsigned char *k, int len, long long rec) {
    int lo = 0, hi = x->n;
    while (lo < hi) { int m = (lo + hi) / 2; if (cmp(&x->e[m], k, len, rec) < 0) lo = m + 1; else hi = m; }
    return lo;
}
static int exact(index_t *x, int i, const unsigned char *k, long long rec) { return i < x->n && cmp(&x->e[i], k, x->klen, rec) == 0; }
static int isdup(index_t *x, const unsigned char *k, long long rec) {
    int i = lower(x, k, x->klen, 0);
    if (i < x->n && x->e[i].rec == rec) i++;
    return x->klen && !(x->kd.flags & ISDUPS) && i < x->n && memcmp(x->e[i].key, k, x->klen) == 0;
}
static void insert(index_t *x, const unsigned char *k, long long rec) {
    int i = lower(x, k, x->klen, rec);
    if (x->n == x->cap) x->e = realloc(x->e, (x->cap = x->cap * 2 + 16) * sizeof(entry));
    memmove(&x->e[i + 1], &x->e[i], (x->n - i) * sizeof(entry));
    x->e[i].rec = rec; x->e[i].key = malloc(x->klen + 1); memcpy(x->e[i].key, k, x->klen); x->n++;
}
static void removekey(index_t *x, const unsigned char *k, long long rec) {
    int i = lower(x, k, x->klen, rec);
    if (!exact(x, i, k, rec)) return;
    free(x->e[i].key); memmove(&x->e[i], &x->e[i + 1], (x->n - i - 1) * sizeof(entry)); x->n--;
}
static void clearidx(index_t *x) { int i; for (i = 0; i < x->n; i++) free(x->e[i].key); free(x->e); x->e = NULL; x->n = x->cap = 0; }
static int qlen;
static int qcmp(const void *a, const void *b) { const entry *e = b; return -cmp(e, ((const entry *) a)->key, qlen, ((const entry *) a)->rec); }

/* ---- Java objects ---- */
static int getkey(JNIEnv *env, jobject o, keydesc *k) {
    jclass c; jintArray a;
    memset(k, 0, sizeof *k);
    if (!o) return 0;
    c = (*env)->GetObjectClass(env, o);
    k->flags = (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, "k_flags", "I"));
    k->nparts = (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, "k_nparts", "I"));
    a = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "kp_start", "[I")); (*env)->GetIntArrayRegion(env, a, 0, NPARTS, k->start);
    a = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "kp_leng", "[I")); (*env)->GetIntArrayRegion(env, a, 0, NPARTS, k->leng);
    a = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "kp_type", "[I")); (*env)->GetIntArrayRegion(env, a, 0, NPARTS, k->type);
    return !(*env)->ExceptionCheck(env);
}
static void putkey(JNIEnv *env, jobject o, const keydesc *k) {
    jclass c = (*env)->GetObjectClass(env, o);
    jintArray a;
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "k_flags", "I"), k->flags);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "k_nparts", "I"), k->nparts);
    a = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "kp_start", "[I")); (*env)->SetIntArrayRegion(env, a, 0, NPARTS, k->start);
    a = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "kp_leng", "[I")); (*env)->SetIntArrayRegion(env, a, 0, NPARTS, k->leng);
    a = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "kp_type", "[I")); (*env)->SetIntArrayRegion(env, a, 0, NPARTS, k->type);
}
static jbyteArray recdata(JNIEnv *env, jobject r) {
    return r ? (*env)->GetObjectField(env, r, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, r), "data", "[B")) : NULL;
}
/* copies the record buffer into buf (zero padded to max); returns its length or -1 */
static int getrec(JNIEnv *env, jobject r, file_t *f, unsigned char *buf) {
    jbyteArray a = recdata(env, r); int n;
    memset(buf, 0, f->h.maxlen);
    if (!a) return -1;
    n = (*env)->GetArrayLength(env, a);
    (*env)->GetByteArrayRegion(env, a, 0, n < f->h.maxlen ? n : f->h.maxlen, (jbyte *) buf);
    return n;
}
static void setstat(JNIEnv *env, jclass cls, handle_t *h, long long rec, int len) {
    h->recnum = rec; h->reclen = len;
    (*env)->SetStaticLongField(env, cls, (*env)->GetStaticFieldID(env, cls, "isrecnum", "J"), rec);
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "isreclen", "I"), len);
}

/* ---- files ---- */
static char *path(const char *name, const char *ext) { char *p = malloc(strlen(name) + 5); sprintf(p, "%s%s", name, ext); return p; }
static long long slotsz(file_t *f) { return 5 + f->h.maxlen; }
/* reads the record of slot rec into buf: 1 live, 0 deleted or beyond the end, -1 I/O error,
   -2 not a slot of this format */
static int rdslot(file_t *f, long long rec, unsigned char *buf, int *len) {
    long long sz = slotsz(f); int flag;
    if (rec < 1 || rec > f->nslots) return 0;
    if (pread(f->datfd, buf, sz, (rec - 1) * sz) != sz) return -1;
    *len = buf[0] << 24 | buf[1] << 16 | buf[2] << 8 | buf[3];
    flag = buf[sz - 1];
    memmove(buf, buf + 4, f->h.maxlen);
    return flag == '\n' ? (*len >= f->h.minlen && *len <= f->h.maxlen ? 1 : -2) : flag ? -2 : 0;
}
static int noslot(handle_t *h, int live, int e) { return live == -1 ? syserr(h) : fail(h, live ? EBADFILE : e); }
static void note(file_t *f, int op, long long rec, const unsigned char *data, int len) {
    if (logfp && !logsusp) { fprintf(logfp, "%c %s %lld\n", op, f->name, rec); fflush(logfp); }
    if (f->aud) { fprintf(f->aud, "%c %lld %d\n", op, rec, len); fwrite(data, 1, len, f->aud); fputc('\n', f->aud); fflush(f->aud); }
}
static int wrslot(file_t *f, long long rec, const unsigned char *data, int len, int live) {
    long long sz = slotsz(f), off = (rec - 1) * sz;
    unsigned char *b = calloc(1, sz);
    int rc;
    if (intxn) {
        undo_t *u = calloc(1, sizeof *u);
        u->f = f; f->refs++; u->rec = rec; u->next = undos; undos = u;
        if (rec <= f->nslots) { u->img = malloc(sz); if (pread(f->datfd, u->img, sz, off) != sz) memset(u->img, 0, sz); }
    }
    b[0] = len >> 24; b[1] = len >> 16; b[2] = len >> 8; b[3] = len;
    memcpy(b + 4, data, len); b[sz - 1] = live ? '\n' : 0;
    rc = pwrite(f->datfd, b, sz, off) == sz ? 0 : -1;
    free(b);
    if (!rc && rec > f->nslots) f->nslots = rec;
    if (!rc) note(f, live ? 'W' : 'D', rec, data, len);
    return rc;
}
static int wrheader(file_t *f) { return pwrite(f->idxfd, &f->h, sizeof f->h, 0) == sizeof f->h ? 0 : -1; }
/* fills index j from the data file; 1 if a unique index meets a duplicate, -1 on I/O error */
static int build(file_t *f, int j) {
    index_t *x = &f->x[j]; long long r; int len, i, live; unsigned char *buf = malloc(slotsz(f));
    clearidx(x);
    x->kd = j ? f->h.kd[j - 1] : x->kd; x->klen = klen(&x->kd);
    for (r = 1; r <= f->nslots; r++) {
        if ((live = rdslot(f, r, buf, &len)) < 0) { free(buf); return -1; }
        if (!live) continue;
        if (x->n == x->cap) x->e = realloc(x->e, (x->cap = x->cap * 2 + 16) * sizeof(entry));
        x->e[x->n].rec = r; x->e[x->n].key = malloc(x->klen + 1); mkkey(&x->kd, buf, x->e[x->n].key); x->n++;
    }
    free(buf);
    qlen = x->klen; qsort(x->e, x->n, sizeof(entry), qcmp);
    if (x->klen && !(x->kd.flags & ISDUPS))
        for (i = 1; i < x->n; i++) if (!memcmp(x->e[i - 1].key, x->e[i].key, x->klen)) return 1;
    return 0;
}
static int load(file_t *f) {
    struct stat st; int j;
    if (fstat(f->datfd, &st)) return -1;
    f->nslots = st.st_size / slotsz(f);
    for (j = 0; j <= f->h.nkeys; j++) if (build(f, j) < 0) return -1;
    return 0;
}
static void release(file_t *f) {
    file_t **p; int j;
    if (--f->refs > 0) return;
    for (p = &files; *p != f; p = &(*p)->next) ;
    *p = f->next;
    for (j = 0; j <= MAXKEYS; j++) clearidx(&f->x[j]);
    if (f->aud) fclose(f->aud);
    close(f->datfd); close(f->idxfd); free(f->audname); free(f->name); free(f);
}
static int newhandle(file_t *f, int mode) {
    int fd; handle_t *h;
    for (fd = 0; fd < MAXFD && hs[fd]; fd++) ;
    if (fd == MAXFD) { release(f); return fail(NULL, EMFILE); }
    h = hs[fd] = calloc(1, sizeof *h); h->f = f; h->mode = mode; h->cur = f->h.nkeys ? 1 : 0;
    return ok(h, fd);
}
static int openfile(const char *name, int mode) {
    file_t *f; char *d, *i;
    for (f = files; f; f = f->next) if (!strcmp(f->name, name)) { f->refs++; return newhandle(f, mode); }
    f = calloc(1, sizeof *f);
    d = path(name, ".dat"); i = path(name, ".idx");
    f->datfd = open(d, O_RDWR); f->idxfd = open(i, O_RDWR);
    free(d); free(i);
    if (f->datfd < 0 || f->idxfd < 0) { int rc = syserr(NULL); if (f->datfd >= 0) close(f->datfd); if (f->idxfd >= 0) close(f->idxfd); free(f); return rc; }
    if (pread(f->idxfd, &f->h, sizeof f->h, 0) != sizeof f->h || memcmp(f->h.magic, "ISJ1", 4)) {
        close(f->datfd); close(f->idxfd); free(f); return fail(NULL, EBADFILE);
    }
    f->name = strdup(name); f->refs = 1; f->next = files; files = f;
    if (load(f)) { int rc = syserr(NULL); release(f); return rc; }
    return newhandle(f, mode);
}
static int create(JNIEnv *env, jstring jname, int minlen, int maxlen, int var, jobject jkey, int mode) {
    keydesc k; header h; const char *name; char *d, *i; int dfd, ifd, rc;
    if (!jname || minlen < 1 || minlen > maxlen) return fail(NULL, EBADARG);
    if (!getkey(env, jkey, &k)) return fail(NULL, EBADARG);
    if (badkey(&k, minlen)) return fail(NULL, EBADKEY);
    memset(&h, 0, sizeof h); memcpy(h.magic, "ISJ1", 4);
    h.maxlen = maxlen; h.minlen = minlen; h.var = var; h.unique = 1;
    if (k.nparts) { h.kd[0] = k; h.nkeys = h.primary = 1; }
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    d = path(name, ".dat"); i = path(name, ".idx");
    dfd = open(d, O_RDWR | O_CREAT | O_EXCL, 0666);
    ifd = dfd < 0 ? -1 : open(i, O_RDWR | O_CREAT | O_EXCL, 0666);
    if (ifd < 0 || pwrite(ifd, &h, sizeof h, 0) != sizeof h) {
        rc = syserr(NULL);
        if (dfd >= 0) { close(dfd); unlink(d); }
        if (ifd >= 0) { close(ifd); unlink(i); }
    } else {
        close(dfd); close(ifd);
        rc = openfile(name, mode);
    }
    free(d); free(i); (*env)->ReleaseStringUTFChars(env, jname, name);
    return rc;
}

/* ---- cursor and record work ---- */
static int readable(handle_t *h) { return (h->mode & 3) != 1; }
static int writable(handle_t *h) { return (h->mode & 3) != ISINPUT; }
static void position(handle_t *h, int state, long long rec, const unsigned char *key) {
    h->state = state; h->rec = rec; memcpy(h->key, key, h->f->x[h->cur].klen);
}
/* the index position for a read or start mode, or an error */
static int locate(JNIEnv *env, jclass cls, handle_t *h, jobject jrec, int len, int mode, int start) {
    file_t *f = h->f; index_t *x = &f->x[h->cur]; int i; long long r;
    unsigned char *buf, k[MAXKEY];
    switch (mode) {
    case ISFIRST: return x->n ? 0 : fail(h, start ? ENOREC : EENDFILE);
    case ISLAST: return x->n ? x->n - 1 : fail(h, start ? ENOREC : EENDFILE);
    case ISNEXT:
        i = h->state == NONE ? 0 : lower(x, h->key, x->klen, h->rec + (h->state == ON));
        return i < x->n ? i : fail(h, EENDFILE);
    case ISPREV:
        if (h->state == NONE) return fail(h, EENDFILE);
        i = lower(x, h->key, x->klen, h->rec);
        if (h->state == ON || !exact(x, i, h->key, h->rec)) i--;
        return i >= 0 ? i : fail(h, EENDFILE);
    case ISCURR:
        i = h->state == NONE ? x->n : lower(x, h->key, x->klen, h->rec);
        return exact(x, i, h->key, h->rec) ? i : fail(h, ENOCURR);
    case ISEQUAL: case ISGREAT: case ISGTEQ:
        buf = malloc(f->h.maxlen);
        if (getrec(env, jrec, f, buf) < 0) { free(buf); return fail(h, EBADARG); }
        mkkey(&x->kd, buf, k); free(buf);
        if (x->klen) r = mode == ISGREAT ? LLONG_MAX : 0;
        else r = (*env)->GetStaticLongField(env, cls, (*env)->GetStaticFieldID(env, cls, "isrecnum", "J")) + (mode == ISGREAT);
        i = lower(x, k, len, r);
        if (i >= x->n || (mode == ISEQUAL && (x->klen ? memcmp(x->e[i].key, k, len) : x->e[i].rec != r))) return fail(h, ENOREC);
        return i;
    }
    return fail(h, EBADARG);
}
static int putrec(JNIEnv *env, jclass cls, handle_t *h, jobject jrec, long long rec) {
    unsigned char *buf = malloc(slotsz(h->f)); int len, live = rdslot(h->f, rec, buf, &len), rc = 0;
    jbyteArray a = recdata(env, jrec);
    if (live <= 0) rc = noslot(h, live, ENOREC);
    else if (!a || (*env)->GetArrayLength(env, a) < len) rc = fail(h, EBADARG);
    else { (*env)->SetByteArrayRegion(env, a, 0, len, (jbyte *) buf); setstat(env, cls, h, rec, len); }
    free(buf);
    return rc;
}
static int doread(JNIEnv *env, jclass cls, handle_t *h, jobject jrec, int mode) {
    index_t *x = &h->f->x[h->cur]; int i, rc;
    if (!readable(h)) return fail(h, ENOTOPEN);
    if ((i = locate(env, cls, h, jrec, x->klen, mode & 0xff, 0)) < 0) return i;
    if ((rc = putrec(env, cls, h, jrec, x->e[i].rec)) < 0) return rc;
    position(h, ON, x->e[i].rec, x->e[i].key);
    return ok(h, 0);
}
/* the record number that a write of this length would go to checked, or an error; keys in k */
static int checkkeys(handle_t *h, const unsigned char *buf, long long rec, unsigned char k[][MAXKEY]) {
    file_t *f = h->f; int j;
    for (j = 0; j <= f->h.nkeys; j++) {
        mkkey(&f->x[j].kd, buf, k[j]);
        if (isdup(&f->x[j], k[j], rec)) return fail(h, EDUPL);
    }
    return 0;
}
static int reclength(JNIEnv *env, jclass cls, handle_t *h, jobject jrec, unsigned char *buf) {
    file_t *f = h->f; int n = getrec(env, jrec, f, buf), len = f->h.maxlen;
    if (f->h.var) len = (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "isreclen", "I"));
    return len < f->h.minlen || len > f->h.maxlen || n < len ? fail(h, EBADARG) : len;
}
static int dowrite(JNIEnv *env, jclass cls, handle_t *h, jobject jrec, int setcur) {
    file_t *f = h->f; unsigned char *buf = malloc(f->h.maxlen), k[MAXKEYS + 1][MAXKEY];
    long long rec = f->nslots + 1; int len, j, rc = 0;
    if (!writable(h)) rc = fail(h, ENOTOPEN);
    else if ((len = rc = reclength(env, cls, h, jrec, buf)) >= 0 && (rc = checkkeys(h, buf, rec, k)) == 0) {
        if (wrslot(f, rec, buf, len, 1)) rc = syserr(h);
        else {
            for (j = 0; j <= f->h.nkeys; j++) insert(&f->x[j], k[j], rec);
            setstat(env, cls, h, rec, len);
            if (setcur) position(h, ON, rec, k[h->cur]);
            rc = ok(h, 0);
        }
    }
    free(buf);
    return rc;
}
static int dodelete(JNIEnv *env, jclass cls, handle_t *h, long long rec) {
    file_t *f = h->f; unsigned char *buf = malloc(slotsz(f)), k[MAXKEY]; int len, j, live, rc;
    if (!writable(h)) rc = fail(h, ENOTOPEN);
    else if ((live = rdslot(f, rec, buf, &len)) <= 0) rc = noslot(h, live, ENOREC);
    else if (wrslot(f, rec, buf, len, 0)) rc = syserr(h);
    else {
        for (j = 0; j <= f->h.nkeys; j++) { mkkey(&f->x[j].kd, buf, k); removekey(&f->x[j], k, rec); }
        setstat(env, cls, h, rec, len);
        rc = ok(h, 0);
    }
    free(buf);
    return rc;
}
static int dorewrite(JNIEnv *env, jclass cls, handle_t *h, long long rec, jobject jrec) {
    file_t *f = h->f; unsigned char *old = malloc(slotsz(f)), *buf = malloc(f->h.maxlen), k[MAXKEYS + 1][MAXKEY], o[MAXKEY];
    int len, oldlen, j, live, rc;
    if (!writable(h)) rc = fail(h, ENOTOPEN);
    else if ((len = rc = reclength(env, cls, h, jrec, buf)) < 0) ;
    else if ((live = rdslot(f, rec, old, &oldlen)) <= 0) rc = noslot(h, live, ENOREC);
    else if ((rc = checkkeys(h, buf, rec, k)) < 0) ;
    else if (wrslot(f, rec, buf, len, 1)) rc = syserr(h);
    else {
        for (j = 0; j <= f->h.nkeys; j++) { mkkey(&f->x[j].kd, old, o); removekey(&f->x[j], o, rec); insert(&f->x[j], k[j], rec); }
        setstat(env, cls, h, rec, len);
        rc = ok(h, 0);
    }
    free(old); free(buf);
    return rc;
}
/* record number of the record whose primary key is in jrec */
static long long byprimary(JNIEnv *env, handle_t *h, jobject jrec) {
    file_t *f = h->f; index_t *x = &f->x[1]; unsigned char *buf = malloc(f->h.maxlen), k[MAXKEY]; int i, n;
    if (!f->h.primary || (x->kd.flags & ISDUPS)) { free(buf); return fail(h, ENOPRIM); }
    n = getrec(env, jrec, f, buf); mkkey(&x->kd, buf, k); free(buf);
    if (n < 0) return fail(h, EBADARG);
    i = lower(x, k, x->klen, 0);
    return i < x->n && !memcmp(x->e[i].key, k, x->klen) ? x->e[i].rec : fail(h, ENOREC);
}
static long long current(handle_t *h) {
    index_t *x = &h->f->x[h->cur]; int i = lower(x, h->key, x->klen, h->rec);
    return h->state != NONE && exact(x, i, h->key, h->rec) ? h->rec : fail(h, ENOCURR);
}
static int findkey(file_t *f, const keydesc *k) { int j; for (j = 0; j <= f->h.nkeys; j++) if (samekey(&f->x[j].kd, k)) return j; return -1; }
static void resetcursors(file_t *f) { int fd; for (fd = 0; fd < MAXFD; fd++) if (hs[fd] && hs[fd]->f == f) hs[fd]->state = NONE; }

/* ---- JNI entry points ---- */
FN(initializeNativeLibrary, jstring name) { return ok(NULL, 0); }

FN(isbuild, jstring name, jint reclen, jobject key, jint mode) { return create(env, name, reclen, reclen, 0, key, mode); }
FN(isvbuild, jstring name, jint minlen, jint maxlen, jobject key, jint mode) { return create(env, name, minlen, maxlen, 1, key, mode); }

FN(isopen, jstring jname, jint mode) {
    const char *name; int rc;
    if (!jname) return fail(NULL, EBADARG);
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    rc = openfile(name, mode);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return rc;
}
FN(isclose, jint fd) { HANDLE; release(h->f); free(h); hs[fd] = NULL; return ok(NULL, 0); }
FN(iscleanup) {
    int fd;
    for (fd = 0; fd < MAXFD; fd++) if (hs[fd]) { release(hs[fd]->f); free(hs[fd]); hs[fd] = NULL; }
    if (logfp) fclose(logfp);
    logfp = NULL;
    return ok(NULL, 0);
}
FN(isclone, jint fd, jstring name) { HANDLE; return Java_com_welbenex_isam_ISAM__1isopen(env, cls, name, h->mode); }
FN(iscopy, jint fd, jint advance, jobject start) {
    keydesc k; int nfd, j; handle_t *c;
    HANDLE;
    h->f->refs++;
    if ((nfd = newhandle(h->f, h->mode)) < 0) return nfd;
    c = hs[nfd]; *c = *h;
    if (getkey(env, start, &k) && k.nparts) {
        if ((j = findkey(h->f, &k)) < 0) { release(h->f); free(c); hs[nfd] = NULL; return fail(h, EBADKEY); }
        c->cur = j; c->state = NONE;
    }
    return ok(c, nfd);
}
FN(iserase, jstring jname) {
    const char *name = jname ? (*env)->GetStringUTFChars(env, jname, NULL) : NULL;
    char *d, *i; int rc;
    if (!name) return fail(NULL, EBADARG);
    d = path(name, ".dat"); i = path(name, ".idx");
    rc = unlink(i) | unlink(d) ? syserr(NULL) : ok(NULL, 0);
    free(d); free(i); (*env)->ReleaseStringUTFChars(env, jname, name);
    return rc;
}
FN(isrename, jstring jold, jstring jnew) {
    const char *o, *n; char *od, *oi, *nd, *ni; int rc;
    if (!jold || !jnew) return fail(NULL, EBADARG);
    o = (*env)->GetStringUTFChars(env, jold, NULL); n = (*env)->GetStringUTFChars(env, jnew, NULL);
    od = path(o, ".dat"); oi = path(o, ".idx"); nd = path(n, ".dat"); ni = path(n, ".idx");
    rc = rename(oi, ni) | rename(od, nd) ? syserr(NULL) : ok(NULL, 0);
    free(od); free(oi); free(nd); free(ni);
    (*env)->ReleaseStringUTFChars(env, jold, o); (*env)->ReleaseStringUTFChars(env, jnew, n);
    return rc;
}
FN(isflush, jint fd) { HANDLE; return fsync(h->f->datfd) | fsync(h->f->idxfd) ? syserr(h) : ok(h, 0); }

FN(isaddindex, jint fd, jobject key) {
    keydesc k; file_t *f; int j, rc;
    HANDLE; f = h->f;
    if (!getkey(env, key, &k)) return fail(h, EBADARG);
    if (badkey(&k, f->h.minlen) || !k.nparts || f->h.nkeys == MAXKEYS) return fail(h, EBADKEY);
    if (findkey(f, &k) >= 0) return fail(h, EKEXISTS);
    j = f->h.nkeys + 1; f->h.kd[j - 1] = k;
    if ((rc = build(f, j))) { clearidx(&f->x[j]); return rc < 0 ? syserr(h) : fail(h, EDUPL); }
    f->h.nkeys = j;
    return wrheader(f) ? syserr(h) : ok(h, 0);
}
FN(isdelindex, jint fd, jobject key) {
    keydesc k; file_t *f; int j, i;
    HANDLE; f = h->f;
    if (!getkey(env, key, &k)) return fail(h, EBADARG);
    if ((j = findkey(f, &k)) <= 0) return fail(h, EBADKEY);
    if (j == 1 && f->h.primary) return fail(h, EPRIMKEY);
    clearidx(&f->x[j]);
    memmove(&f->x[j], &f->x[j + 1], (f->h.nkeys - j) * sizeof(index_t)); memset(&f->x[f->h.nkeys], 0, sizeof(index_t));
    memmove(&f->h.kd[j - 1], &f->h.kd[j], (f->h.nkeys - j) * sizeof(keydesc));
    f->h.nkeys--;
    for (i = 0; i < MAXFD; i++)
        if (hs[i] && hs[i]->f == f && hs[i]->cur >= j) { if (hs[i]->cur == j) { hs[i]->cur = 1; hs[i]->state = NONE; } else hs[i]->cur--; }
    return wrheader(f) ? syserr(h) : ok(h, 0);
}
/* rewrites the data file in the order of the given index; record numbers change */
FN(iscluster, jint fd, jobject key) {
    keydesc k; file_t *f; int j, i, len, nfd; char *d, *t; unsigned char *buf; long long sz;
    HANDLE; f = h->f;
    if (!getkey(env, key, &k) || (j = findkey(f, &k)) < 0) return fail(h, EBADKEY);
    d = path(f->name, ".dat"); t = path(f->name, ".new"); buf = malloc(slotsz(f)); sz = slotsz(f);
    nfd = open(t, O_RDWR | O_CREAT | O_TRUNC, 0666);
    for (i = 0; nfd >= 0 && i < f->x[j].n; i++) {
        if (rdslot(f, f->x[j].e[i].rec, buf, &len) < 0) break;
        memmove(buf + 4, buf, f->h.maxlen);
        buf[0] = len >> 24; buf[1] = len >> 16; buf[2] = len >> 8; buf[3] = len; buf[sz - 1] = '\n';
        if (pwrite(nfd, buf, sz, i * sz) != sz) break;
    }
    free(buf);
    if (nfd < 0 || i < f->x[j].n || rename(t, d)) { int rc = syserr(h); if (nfd >= 0) close(nfd); unlink(t); free(d); free(t); return rc; }
    free(d); free(t);
    close(f->datfd); f->datfd = nfd;
    resetcursors(f);
    return load(f) ? syserr(h) : ok(h, 0);
}

FN(isstart, jint fd, jobject key, jint len, jobject jrec, jint mode) {
    keydesc k; int j, i, old; index_t *x;
    HANDLE;
    if (!readable(h)) return fail(h, ENOTOPEN);
    if (!getkey(env, key, &k) || (j = findkey(h->f, &k)) < 0) return fail(h, EBADKEY);
    x = &h->f->x[j];
    if (len < 0 || len > x->klen) return fail(h, EBADARG);
    old = h->cur; h->cur = j;
    mode &= 0xff;
    if (mode == ISNEXT || mode == ISPREV || mode == ISCURR) { h->cur = old; return fail(h, EBADARG); }
    if ((i = locate(env, cls, h, jrec, len ? len : x->klen, mode, 1)) < 0) { h->state = NONE; return i; }
    position(h, PENDING, x->e[i].rec, x->e[i].key);
    setstat(env, cls, h, x->e[i].rec, h->reclen);
    return ok(h, 0);
}
FN(isread, jint fd, jobject jrec, jint mode) { HANDLE; return doread(env, cls, h, jrec, mode); }
FN(isindex, jint fd, jint index, jint mode) {
    HANDLE;
    if (index < 0 || index > h->f->h.nkeys) return fail(h, EBADARG);
    h->cur = index; h->state = NONE;
    return ok(h, 0);
}
FN(isgoto, jint fd, jlong rec) {
    unsigned char *buf, k[MAXKEY]; int len, live;
    HANDLE;
    buf = malloc(slotsz(h->f));
    if ((live = rdslot(h->f, rec, buf, &len)) <= 0) { free(buf); return noslot(h, live, ENOREC); }
    mkkey(&h->f->x[h->cur].kd, buf, k); free(buf);
    position(h, PENDING, rec, k);
    return ok(h, 0);
}
FN(ispush, jint fd, jintArray mode, jlongArray off) {
    jint m; jlong o;
    HANDLE;
    if (!mode || !off || (*env)->GetArrayLength(env, mode) < 1 || (*env)->GetArrayLength(env, off) < 1) return fail(h, EBADARG);
    m = h->cur << 8 | h->state; o = h->rec;
    (*env)->SetIntArrayRegion(env, mode, 0, 1, &m); (*env)->SetLongArrayRegion(env, off, 0, 1, &o);
    return ok(h, 0);
}
FN(ispop, jint fd, jint mode, jlong off) {
    unsigned char *buf; int len, live, cur = mode >> 8;
    HANDLE;
    if (cur < 0 || cur > h->f->h.nkeys || (mode & 0xff) > ON) return fail(h, EBADARG);
    h->cur = cur; h->state = NONE;
    if ((mode & 0xff) == NONE) return ok(h, 0);
    buf = malloc(slotsz(h->f));
    if ((live = rdslot(h->f, off, buf, &len)) <= 0) { free(buf); return noslot(h, live, ENOCURR); }
    h->state = mode & 0xff; h->rec = off; mkkey(&h->f->x[cur].kd, buf, h->key); free(buf);
    return ok(h, 0);
}
FN(isdata, jint fd, jobject jrec, jlong rec) { int rc; HANDLE; return (rc = putrec(env, cls, h, jrec, rec)) < 0 ? rc : ok(h, 0); }

FN(iswrite, jint fd, jobject jrec) { HANDLE; return dowrite(env, cls, h, jrec, 0); }
FN(iswrlock, jint fd, jobject jrec) { HANDLE; return dowrite(env, cls, h, jrec, 0); }
FN(iswrcurr, jint fd, jobject jrec) { HANDLE; return dowrite(env, cls, h, jrec, 1); }
FN(isdelete, jint fd, jobject jrec) { long long r; HANDLE; return (r = byprimary(env, h, jrec)) < 0 ? (int) r : dodelete(env, cls, h, r); }
FN(isdelrec, jint fd, jlong rec) { HANDLE; return dodelete(env, cls, h, rec); }
FN(isdelcurr, jint fd) { long long r; HANDLE; return (r = current(h)) < 0 ? (int) r : dodelete(env, cls, h, r); }
FN(isrewrite, jint fd, jobject jrec) { long long r; HANDLE; return (r = byprimary(env, h, jrec)) < 0 ? (int) r : dorewrite(env, cls, h, r, jrec); }
FN(isrewrec, jint fd, jlong rec, jobject jrec) { HANDLE; return dorewrite(env, cls, h, rec, jrec); }
FN(isrewcurr, jint fd, jobject jrec) { long long r; HANDLE; return (r = current(h)) < 0 ? (int) r : dorewrite(env, cls, h, r, jrec); }
FN(isrewnxt, jint fd, jobject jrec) {
    index_t *x; int i;
    HANDLE; x = &h->f->x[h->cur];
    if ((i = locate(env, cls, h, NULL, x->klen, ISNEXT, 0)) < 0) return i;
    position(h, ON, x->e[i].rec, x->e[i].key);
    return dorewrite(env, cls, h, h->rec, jrec);
}

/* ---- information ---- */
static void putdict(JNIEnv *env, jobject o, file_t *f) {
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "di_nkeys", "I"), f->h.nkeys | (f->h.var ? 0x8000 : 0));
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "di_recsize", "I"), f->h.maxlen);
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, "di_nrecords", "J"), f->x[0].n);
}
FN(isindexinfo, jint fd, jobject key, jint index) {
    HANDLE;
    if (!key || index < 1 || index > h->f->h.nkeys) return fail(h, EBADARG);
    putkey(env, key, &h->f->x[index].kd);
    return ok(h, 0);
}
FN(isindexinfod, jint fd, jobject dic, jint index) { HANDLE; if (!dic) return fail(h, EBADARG); putdict(env, dic, h->f); return ok(h, 0); }
FN(isisaminfo, jint fd, jobject dic) { HANDLE; if (!dic) return fail(h, EBADARG); putdict(env, dic, h->f); return ok(h, 0); }
JNIEXPORT jstring JNICALL Java_com_welbenex_isam_ISAM__1isdi_1name(JNIEnv *env, jclass cls, jint fd) {
    handle_t *h = get(fd);
    if (!h) { fail(NULL, ENOTOPEN); return NULL; }
    ok(h, 0); return (*env)->NewStringUTF(env, h->f->name);
}
FN(isdi_1datlen, jint fd) { HANDLE; return ok(h, h->f->h.maxlen); }
FN(isdi_1curidx, jint fd) { HANDLE; return ok(h, h->cur); }
FN(isdi_1idxfd, jint fd) { HANDLE; return ok(h, h->f->idxfd); }
FN(isdi_1datfd, jint fd) { HANDLE; return ok(h, h->f->datfd); }
JNIEXPORT jobject JNICALL Java_com_welbenex_isam_ISAM__1isdi_1kdsc(JNIEnv *env, jclass cls, jint fd) {
    handle_t *h = get(fd); jclass c; jobject k;
    if (!h) { fail(NULL, ENOTOPEN); return NULL; }
    c = (*env)->FindClass(env, "com/welbenex/isam/ISAMKey");
    if (!c || !(k = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V")))) return NULL;
    putkey(env, k, &h->f->x[h->cur].kd);
    ok(h, 0); return k;
}
static int lastrec(JNIEnv *env, handle_t *h, jlongArray out) {
    jlong n = h->f->nslots;
    if (!out || (*env)->GetArrayLength(env, out) < 1) return fail(h, EBADARG);
    (*env)->SetLongArrayRegion(env, out, 0, 1, &n);
    return ok(h, 0);
}
FN(islastrec, jint fd, jlongArray out) { HANDLE; return lastrec(env, h, out); }
FN(isgetlastrec, jint fd, jlongArray out) { HANDLE; return lastrec(env, h, out); }
/* cuts the data file to n record slots or adds deleted slots up to n */
FN(issetlastrec, jint fd, jlong n) {
    HANDLE;
    if (n < 0) return fail(h, EBADARG);
    if (!writable(h)) return fail(h, ENOTOPEN);
    if (ftruncate(h->f->datfd, n * slotsz(h->f)) || load(h->f)) return syserr(h);
    resetcursors(h->f);
    return ok(h, 0);
}
FN(isgetmode, jint fd, jintArray mode) {
    jint m;
    HANDLE; m = h->mode;
    if (!mode || (*env)->GetArrayLength(env, mode) < 1) return fail(h, EBADARG);
    (*env)->SetIntArrayRegion(env, mode, 0, 1, &m);
    return ok(h, 0);
}
FN(issetmode, jint fd, jint mode) { HANDLE; h->mode = mode; return ok(h, 0); }
FN(issetunique, jint fd, jlong id) { HANDLE; if (id > h->f->h.unique) h->f->h.unique = id; return wrheader(h->f) ? syserr(h) : ok(h, 0); }
FN(isuniqueid, jint fd, jlongArray id) {
    jlong u;
    HANDLE;
    if (!id || (*env)->GetArrayLength(env, id) < 1) return fail(h, EBADARG);
    u = h->f->h.unique++;
    if (wrheader(h->f)) return syserr(h);
    (*env)->SetLongArrayRegion(env, id, 0, 1, &u);
    return ok(h, 0);
}
/* a number kept in the file header: set when set != 0, answered either way */
FN(isuserinfo, jint fd, jint set, jstring info) {
    const char *s;
    HANDLE;
    if (set) {
        if (!info) return fail(h, EBADARG);
        s = (*env)->GetStringUTFChars(env, info, NULL); h->f->h.userinfo = atoi(s); (*env)->ReleaseStringUTFChars(env, info, s);
        if (wrheader(h->f)) return syserr(h);
    }
    return ok(h, h->f->h.userinfo);
}
FN(isprecious, jint fd, jint secs) { HANDLE; return ok(h, 0); }   /* every change is written at once */
FN(islockcheck, jint fd, jint flag) { HANDLE; return ok(h, 0); }
FN(isthreaded) { return ok(NULL, 0); }
FN(isgetmask, jint fd) { return -2; }
FN(issetmask, jint fd, jlong mask) { return -2; }

/* data: slot count matches the file size and every slot is live or deleted; index: the kept
   index holds exactly the keys of the records on disk (0 = all indexes), else the first bad record */
FN(ischeckdata, jint fd) {
    struct stat st; long long r, sz; unsigned char *buf; int len, live;
    HANDLE; sz = slotsz(h->f);
    if (fstat(h->f->datfd, &st)) return syserr(h);
    if (st.st_size % sz) return fail(h, EBADFILE);
    buf = malloc(sz);
    for (r = 1; r <= st.st_size / sz; r++) {
        if ((live = rdslot(h->f, r, buf, &len)) < 0) { free(buf); return noslot(h, live, 0); }
    }
    free(buf);
    return ok(h, 0);
}
FN(ischeckindex, jint fd, jint index) {
    file_t *f; index_t *x; unsigned char *buf, k[MAXKEY]; long long r; int i, j, len, live, bad = 0;
    HANDLE; f = h->f;
    if (index < 0 || index > f->h.nkeys) return fail(h, EBADARG);
    buf = malloc(slotsz(f));
    for (j = index ? index : 1; !bad && j <= (index ? index : f->h.nkeys); j++) {
        x = &f->x[j];
        for (r = 1; !bad && r <= f->nslots; r++)            /* every record is in the index */
            if ((live = rdslot(f, r, buf, &len)) != 0) {
                if (live > 0) mkkey(&x->kd, buf, k);
                if (live < 0 || !exact(x, lower(x, k, x->klen, r), k, r)) bad = (int) r;
            }
        for (i = 0; !bad && i < x->n; i++) {                /* every entry is a live record with that key */
            r = x->e[i].rec;
            if ((live = rdslot(f, r, buf, &len)) > 0) mkkey(&x->kd, buf, k);
            if (live <= 0 || memcmp(k, x->e[i].key, x->klen)) bad = (int) r;
        }
    }
    free(buf);
    return ok(h, bad);
}
FN(isstatmsgs) {
    int s1 = '9', s2 = '0';
    switch (laste) {
    case 0: s1 = '0'; break;
    case EENDFILE: s1 = '1'; break;
    case EDUPL: s1 = '2'; s2 = '2'; break;
    case ENOREC: s1 = '2'; s2 = '3'; break;
    default: if (laste < 100) s1 = '3';
    }
    return s1 | s2 << 8 | s1 << 16 | s2 << 24;
}
JNIEXPORT jlongArray JNICALL Java_com_welbenex_isam_ISAM__1is_1recnum(JNIEnv *env, jclass cls, jint fd) {
    handle_t *h = get(fd); jlongArray a; jlong v;
    if (!h) return NULL;
    v = h->recnum; a = (*env)->NewLongArray(env, 1); (*env)->SetLongArrayRegion(env, a, 0, 1, &v);
    return a;
}
static jintArray one(JNIEnv *env, jint v) { jintArray a = (*env)->NewIntArray(env, 1); (*env)->SetIntArrayRegion(env, a, 0, 1, &v); return a; }
JNIEXPORT jintArray JNICALL Java_com_welbenex_isam_ISAM__1is_1reclen(JNIEnv *env, jclass cls, jint fd) { handle_t *h = get(fd); return h ? one(env, h->reclen) : NULL; }
JNIEXPORT jintArray JNICALL Java_com_welbenex_isam_ISAM__1is_1errno(JNIEnv *env, jclass cls, jint fd) { handle_t *h = get(fd); return h ? one(env, h->err) : NULL; }
JNIEXPORT jintArray JNICALL Java_com_welbenex_isam_ISAM__1is_1errio(JNIEnv *env, jclass cls, jint fd) { handle_t *h = get(fd); return h ? one(env, h->errio) : NULL; }

/* ---- locks: one user, nothing to wait for ---- */
FN(islock, jint fd) { HANDLE; return ok(h, 0); }
FN(isunlock, jint fd) { HANDLE; return ok(h, 0); }
FN(isrelease, jint fd) { HANDLE; return ok(h, 0); }
FN(isrelrec, jint fd, jlong rec) { HANDLE; return ok(h, 0); }
FN(isrelcurr, jint fd) { HANDLE; return ok(h, 0); }

/* ---- log and transactions ---- */
FN(islogopen, jstring jname) {
    const char *name;
    if (!jname) return fail(NULL, EBADARG);
    if (logfp) fclose(logfp);
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    logfp = fopen(name, "a");
    (*env)->ReleaseStringUTFChars(env, jname, name);
    logsusp = 0;
    return logfp ? ok(NULL, 0) : syserr(NULL);
}
FN(islogclose) { if (!logfp) return fail(NULL, ENOLOG); fclose(logfp); logfp = NULL; return ok(NULL, 0); }
FN(issusplog) { if (!logfp) return fail(NULL, ENOLOG); logsusp = 1; return ok(NULL, 0); }
FN(isresumlog) { if (!logfp) return fail(NULL, ENOLOG); logsusp = 0; return ok(NULL, 0); }
/* changes go straight to the data file and a rollback is undone at once: nothing is left to redo */
FN(isrecover) { return logfp ? ok(NULL, 0) : fail(NULL, ENOLOG); }
static void txnlog(const char *what) { if (logfp && !logsusp) { fprintf(logfp, "%s %d\n", what, txnid); fflush(logfp); } }
FN(isbegin) { intxn = 1; txnid++; txnlog("BEGIN"); return ok(NULL, 0); }
static void endtxn(int undo) {
    undo_t *u;
    file_t *f;
    while ((u = undos)) {
        undos = u->next; f = u->f;
        if (undo) {
            long long sz = slotsz(f), off = (u->rec - 1) * sz; unsigned char z = 0;
            if (u->img) { if (pwrite(f->datfd, u->img, sz, off) != sz) laste = errno; }
            else if (pwrite(f->datfd, &z, 1, off + sz - 1) != 1) laste = errno;
            if (!undos || undos->f != f) load(f);
        }
        free(u->img); free(u); release(f);
    }
    intxn = 0;
}
FN(iscommit) { if (!intxn) return fail(NULL, ENOBEGIN); endtxn(0); txnlog("COMMIT"); return ok(NULL, 0); }
FN(isrollback) {
    if (!intxn) return fail(NULL, ENOBEGIN);
    laste = 0; endtxn(1); txnlog("ROLLBACK");
    return laste ? fail(NULL, laste) : ok(NULL, 0);
}
FN(istxnid, jint fd) { HANDLE; return ok(h, txnid); }

/* ---- audit trail: one line and the record image per change of the file ---- */
FN(isaudit_1set, jint fd, jstring jname, jint flag) {
    const char *name;
    HANDLE;
    switch (flag) {
    case AUDSETNAME:
        if (!jname) return fail(h, EBADARG);
        name = (*env)->GetStringUTFChars(env, jname, NULL); free(h->f->audname); h->f->audname = strdup(name);
        (*env)->ReleaseStringUTFChars(env, jname, name);
        return ok(h, 0);
    case AUDSTART:
        if (!h->f->audname) return fail(h, EBADARG);
        if (!h->f->aud && !(h->f->aud = fopen(h->f->audname, "a"))) return syserr(h);
        return ok(h, 0);
    case AUDSTOP: if (h->f->aud) fclose(h->f->aud); h->f->aud = NULL; return ok(h, 0);
    case AUDINFO: return ok(h, h->f->aud != NULL);
    }
    return fail(h, EBADARG);
}
FN(isaudit_1get, jint fd, jbyteArray buf, jint flag) {
    int n, len;
    HANDLE;
    if (flag != AUDGETNAME || !buf) return fail(h, EBADARG);
    if (!h->f->audname) return fail(h, ENOREC);
    n = (*env)->GetArrayLength(env, buf); len = strlen(h->f->audname) + 1;
    (*env)->SetByteArrayRegion(env, buf, 0, len < n ? len : n, (const jbyte *) h->f->audname);
    return ok(h, 0);
}
