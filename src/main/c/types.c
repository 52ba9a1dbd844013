/*
 * Native library "types" behind com.welnezo.jni.TypesJni: presets and frames of ledType 0 (hub,
 * "types") and 1 (dome, "top"). State is process-global; every change is written to the led.cfg
 * path given to clInit (a dump of struct State below, starting with "LCF1").
 *
 * Frames are 20 bytes, not encrypted.
 * Hub (csGetTypesSendData, all 4 LEDs):
 *   [0] 0x02  [1] mode LED0 | mode LED1 << 4  [2] mode LED2 | mode LED3 << 4
 *   [3] selected mask, bit i = LED i selected (relays set 0x0F)
 *   [4+3i] bit7 on (0 for all when code is 1), bits0-6 brightness 0..100
 *   [5+3i] speed 0..100  [6+3i] colour id 0..48  [16..18] 0
 *   [19] low byte of the sum of [1..18]
 * Dome (csGetTopsSendData, LED i):
 *   [0] 0x03  [1] mode  [2] colour id  [3] brightness  [4] speed  [5] bit0 on, bit1 selected
 *   [6..19] 0 (relays add the checksum to [19]). With code 1 (off), the LED off or i out of
 *   range the frame is 03 followed by zeros.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

#define NLED 4
#define NUSER 10
enum { ST_NONE, ST_NEW, ST_ADDED, ST_DELETED };

typedef struct { char name[32], uuid[32]; int sel, on, color, mode, speed, bright, state, point, len; } Led;
typedef struct { char name[64]; int top, typeId; Led led[NLED]; } User;
typedef struct { int n, has; User temp, list[NUSER]; } Cfg;
typedef struct { char magic[4]; Cfg cfg[2]; } State;

static State st;
static char path[1024];

/* ---- led.cfg ---- */

static int save(void) {
    char tmp[1040];
    if (!path[0]) return -1;
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    FILE *f = fopen(tmp, "wb");
    if (!f) return -1;
    memcpy(st.magic, "LCF1", 4);
    int ok = fwrite(&st, sizeof st, 1, f) == 1;
    if (fclose(f) != 0) ok = 0;
    return ok && rename(tmp, path) == 0 ? 0 : -1;
}

static int load(void) {
    static State s;
    FILE *f = path[0] ? fopen(path, "rb") : NULL;
    if (!f) return -1;
    int ok = fread(&s, sizeof s, 1, f) == 1 && !memcmp(s.magic, "LCF1", 4);
    fclose(f);
    for (int t = 0; ok && t < 2; t++) ok = s.cfg[t].n >= 0 && s.cfg[t].n <= NUSER;
    if (!ok) return -1;
    st = s;
    return 0;
}

/* ---- models ---- */

static void defaults(User *u, int t) {
    memset(u, 0, sizeof *u);
    u->top = t;
    for (int i = 0; i < NLED; i++) {
        Led *l = &u->led[i];
        snprintf(l->name, sizeof l->name, "%d", i + 1);
        snprintf(l->uuid, sizeof l->uuid, "%d", i + 1);
        l->color = 32;
        l->on = 1;
        l->sel = i == 0;
        l->bright = 100;
        l->point = -1;
        l->state = ST_NONE;
        l->len = 6;
    }
}

static int find(Cfg *c, const char *name) {
    for (int i = 0; i < c->n; i++)
        if (!strcmp(c->list[i].name, name)) return i;
    return -1;
}

static void addLed(User *u, const char *mac) {
    int empty = -1, del = -1;
    for (int i = 0; i < NLED; i++) {
        Led *l = &u->led[i];
        if (!strcmp(l->uuid, mac)) {
            l->state = ST_ADDED;
            return;
        }
        if (l->state == ST_NONE && empty < 0) empty = i;
        else if (l->state == ST_DELETED && del < 0) del = i;
    }
    int i = empty >= 0 ? empty : del;
    if (i >= 0) {
        snprintf(u->led[i].uuid, sizeof u->led[i].uuid, "%s", mac);
        u->led[i].state = ST_ADDED;
    }
}

static void deleteLed(User *u, const char *mac) {
    for (int i = 0; i < NLED; i++)
        if (!strcmp(u->led[i].uuid, mac)) {
            u->led[i].state = ST_DELETED;
            return;
        }
}

static void resetLeds(User *u) {
    for (int i = 0; i < NLED; i++)
        if (u->led[i].state == ST_ADDED) u->led[i].state = ST_DELETED;
}

/* ---- Java side ---- */

typedef struct {
    jfieldID uName, uLed, uTop, uType, lName, lUuid, lSel, lOn, lColor, lMode, lSpeed, lBright,
        lState, lPoint, lLen;
    jclass lc;
    jmethodID size, get, add, remove, init;
} J;

static void ids(JNIEnv *e, J *k) {
    jclass uc = (*e)->FindClass(e, "com/welnezo/data/UserModel");
    jclass lc = k->lc = (*e)->FindClass(e, "com/welnezo/data/LedModel");
    jclass al = (*e)->FindClass(e, "java/util/ArrayList");
    const char *S = "Ljava/lang/String;";
    k->uName = (*e)->GetFieldID(e, uc, "name", S);
    k->uLed = (*e)->GetFieldID(e, uc, "led", "Ljava/util/ArrayList;");
    k->uTop = (*e)->GetFieldID(e, uc, "isTopShow", "B");
    k->uType = (*e)->GetFieldID(e, uc, "typeId", "I");
    k->lName = (*e)->GetFieldID(e, lc, "name", S);
    k->lUuid = (*e)->GetFieldID(e, lc, "uuid", S);
    k->lSel = (*e)->GetFieldID(e, lc, "isSelected", "B");
    k->lOn = (*e)->GetFieldID(e, lc, "isOn", "B");
    k->lColor = (*e)->GetFieldID(e, lc, "colorIndex", "I");
    k->lMode = (*e)->GetFieldID(e, lc, "mode", "I");
    k->lSpeed = (*e)->GetFieldID(e, lc, "speed", "I");
    k->lBright = (*e)->GetFieldID(e, lc, "brightness", "I");
    k->lState = (*e)->GetFieldID(e, lc, "state", "I");
    k->lPoint = (*e)->GetFieldID(e, lc, "point", "I");
    k->lLen = (*e)->GetFieldID(e, lc, "length", "I");
    k->size = (*e)->GetMethodID(e, al, "size", "()I");
    k->get = (*e)->GetMethodID(e, al, "get", "(I)Ljava/lang/Object;");
    k->add = (*e)->GetMethodID(e, al, "add", "(Ljava/lang/Object;)Z");
    k->remove = (*e)->GetMethodID(e, al, "remove", "(I)Ljava/lang/Object;");
    k->init = (*e)->GetMethodID(e, lc, "<init>", "()V");
    (*e)->DeleteLocalRef(e, uc);
    (*e)->DeleteLocalRef(e, al);
}

static void cstr(JNIEnv *e, jstring s, char *dst, int n) {
    dst[0] = 0;
    if (!s) return;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    if (c) {
        snprintf(dst, n, "%s", c);
        (*e)->ReleaseStringUTFChars(e, s, c);
    }
}

static void getStr(JNIEnv *e, jobject o, jfieldID f, char *dst, int n) {
    jstring s = (*e)->GetObjectField(e, o, f);
    cstr(e, s, dst, n);
    if (s) (*e)->DeleteLocalRef(e, s);
}

static void setStr(JNIEnv *e, jobject o, jfieldID f, const char *v) {
    jstring s = (*e)->NewStringUTF(e, v);
    (*e)->SetObjectField(e, o, f, s);
    (*e)->DeleteLocalRef(e, s);
}

/* Reads u into d; LEDs missing from u.led keep the defaults. Returns the number of LEDs read. */
static int fromJava(JNIEnv *e, jobject u, User *d) {
    J k;
    ids(e, &k);
    int t = (*e)->GetByteField(e, u, k.uTop);
    defaults(d, t);
    getStr(e, u, k.uName, d->name, sizeof d->name);
    d->typeId = (*e)->GetIntField(e, u, k.uType);
    jobject list = (*e)->GetObjectField(e, u, k.uLed);
    int n = list ? (*e)->CallIntMethod(e, list, k.size) : 0;
    if (n > NLED) n = NLED;
    for (int i = 0; i < n; i++) {
        jobject o = (*e)->CallObjectMethod(e, list, k.get, i);
        Led *l = &d->led[i];
        if (!o) continue;
        getStr(e, o, k.lName, l->name, sizeof l->name);
        getStr(e, o, k.lUuid, l->uuid, sizeof l->uuid);
        l->sel = (*e)->GetByteField(e, o, k.lSel);
        l->on = (*e)->GetByteField(e, o, k.lOn);
        l->color = (*e)->GetIntField(e, o, k.lColor);
        l->mode = (*e)->GetIntField(e, o, k.lMode);
        l->speed = (*e)->GetIntField(e, o, k.lSpeed);
        l->bright = (*e)->GetIntField(e, o, k.lBright);
        l->state = (*e)->GetIntField(e, o, k.lState);
        l->point = (*e)->GetIntField(e, o, k.lPoint);
        l->len = (*e)->GetIntField(e, o, k.lLen);
        (*e)->DeleteLocalRef(e, o);
    }
    if (list) (*e)->DeleteLocalRef(e, list);
    (*e)->DeleteLocalRef(e, k.lc);
    return n;
}

/* Writes s into u in place: existing LedModel objects are reused, the list ends with NLED. */
static void toJava(JNIEnv *e, jobject u, const User *s) {
    J k;
    ids(e, &k);
    setStr(e, u, k.uName, s->name);
    (*e)->SetByteField(e, u, k.uTop, (jbyte) s->top);
    (*e)->SetIntField(e, u, k.uType, s->typeId);
    jobject list = (*e)->GetObjectField(e, u, k.uLed);
    if (!list) {
        jclass al = (*e)->FindClass(e, "java/util/ArrayList");
        list = (*e)->NewObject(e, al, (*e)->GetMethodID(e, al, "<init>", "()V"));
        (*e)->SetObjectField(e, u, k.uLed, list);
        (*e)->DeleteLocalRef(e, al);
    }
    int n = (*e)->CallIntMethod(e, list, k.size);
    for (; n > NLED; n--) (*e)->DeleteLocalRef(e, (*e)->CallObjectMethod(e, list, k.remove, n - 1));
    for (int i = 0; i < NLED; i++) {
        const Led *l = &s->led[i];
        jobject o = i < n ? (*e)->CallObjectMethod(e, list, k.get, i) : NULL;
        if (!o) {
            o = (*e)->NewObject(e, k.lc, k.init);
            (*e)->CallBooleanMethod(e, list, k.add, o);
        }
        setStr(e, o, k.lName, l->name);
        setStr(e, o, k.lUuid, l->uuid);
        (*e)->SetByteField(e, o, k.lSel, (jbyte) l->sel);
        (*e)->SetByteField(e, o, k.lOn, (jbyte) l->on);
        (*e)->SetIntField(e, o, k.lColor, l->color);
        (*e)->SetIntField(e, o, k.lMode, l->mode);
        (*e)->SetIntField(e, o, k.lSpeed, l->speed);
        (*e)->SetIntField(e, o, k.lBright, l->bright);
        (*e)->SetIntField(e, o, k.lState, l->state);
        (*e)->SetIntField(e, o, k.lPoint, l->point);
        (*e)->SetIntField(e, o, k.lLen, l->len);
        (*e)->DeleteLocalRef(e, o);
    }
    (*e)->DeleteLocalRef(e, list);
    (*e)->DeleteLocalRef(e, k.lc);
}

static Cfg *cfgOf(int t) { return t == 0 || t == 1 ? &st.cfg[t] : NULL; }

#define JF(ret, name) JNIEXPORT ret JNICALL Java_com_welnezo_jni_TypesJni_##name

/* ---- config ---- */

JF(void, clInit)(JNIEnv *e, jobject self, jstring dir) {
    cstr(e, dir, path, sizeof path);
    memset(&st, 0, sizeof st);
    load();
}

JF(jint, clReadFile)(JNIEnv *e, jobject self) { return load(); }

JF(void, clWriteFile)(JNIEnv *e, jobject self) { save(); }

/* Same name overwritten, else appended; it becomes the selected preset and the working copy. */
static jint putUser(JNIEnv *e, jobject u) {
    User d;
    if (!u) return -1;
    fromJava(e, u, &d);
    Cfg *c = cfgOf(d.top);
    if (!c) return -1;
    int i = find(c, d.name);
    if (i < 0) {
        if (c->n >= NUSER) return -1;
        i = c->n++;
    }
    c->list[i] = c->temp = d;
    c->has = 1;
    return save();
}

JF(jint, clAddUser)(JNIEnv *e, jobject self, jobject u) { return putUser(e, u); }

JF(jint, clUpdateUser)(JNIEnv *e, jobject self, jobject u) { return putUser(e, u); }

JF(jint, clSaveTempUser)(JNIEnv *e, jobject self, jobject types, jobject top) {
    jobject u[2] = {types, top};
    for (int t = 0; t < 2; t++)
        if (u[t]) {
            fromJava(e, u[t], &st.cfg[t].temp);
            st.cfg[t].temp.top = t;
            st.cfg[t].has = 1;
        }
    return save();
}

JF(jint, clDeleteUser)(JNIEnv *e, jobject self, jstring name, jbyte t) {
    char n[64];
    Cfg *c = cfgOf(t);
    cstr(e, name, n, sizeof n);
    int i = c ? find(c, n) : -1;
    if (i < 0) return -1;
    memmove(&c->list[i], &c->list[i + 1], (c->n - i - 1) * sizeof(User));
    c->n--;
    return save();
}

JF(jint, clGetAllUsers)(JNIEnv *e, jobject self, jobject list, jbyte t) {
    Cfg *c = cfgOf(t);
    if (!c || !list) return 0;
    jclass al = (*e)->GetObjectClass(e, list);
    jmethodID add = (*e)->GetMethodID(e, al, "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < c->n; i++) {
        jstring s = (*e)->NewStringUTF(e, c->list[i].name);
        (*e)->CallBooleanMethod(e, list, add, s);
        (*e)->DeleteLocalRef(e, s);
    }
    (*e)->DeleteLocalRef(e, al);
    return c->n;
}

JF(void, clInitUser)(JNIEnv *e, jobject self, jobject u, jbyte t) {
    User d;
    defaults(&d, t);
    if (u) toJava(e, u, &d);
}

JF(jint, clSelectUser)(JNIEnv *e, jobject self, jstring name, jbyte t) {
    char n[64];
    Cfg *c = cfgOf(t);
    cstr(e, name, n, sizeof n);
    int i = c ? find(c, n) : -1;
    if (i < 0) return -1;
    c->temp = c->list[i];
    c->has = 1;
    return save();
}

/* The working copy of the type; a default model when none was made yet (not written). */
JF(void, clGetCurrentUser)(JNIEnv *e, jobject self, jobject u, jbyte t) {
    Cfg *c = cfgOf(t);
    if (!c || !u) return;
    if (!c->has) {
        defaults(&c->temp, t);
        c->has = 1;
    }
    toJava(e, u, &c->temp);
}

/* ---- LEDs on devices: applied to u and to the saved preset of the same name ---- */

static void ledOp(JNIEnv *e, jobject u, jstring mac, int op) {
    User d;
    char m[32] = "";
    if (!u) return;
    if (op != 2) {
        if (!mac) return;
        cstr(e, mac, m, sizeof m);
    }
    fromJava(e, u, &d);
    Cfg *c = cfgOf(d.top);
    int i = c ? find(c, d.name) : -1;
    for (int k = 0; k < 2; k++) {
        User *x = k ? (i >= 0 ? &c->list[i] : NULL) : &d;
        if (!x) break;
        if (op == 0) addLed(x, m);
        else if (op == 1) deleteLed(x, m);
        else resetLeds(x);
    }
    toJava(e, u, &d);
    save();
}

JF(void, clAddTopLed)(JNIEnv *e, jobject self, jobject u, jstring mac) { ledOp(e, u, mac, 0); }

JF(void, clDeleteTopLed)(JNIEnv *e, jobject self, jobject u, jstring mac) { ledOp(e, u, mac, 1); }

JF(void, clResetAllLed)(JNIEnv *e, jobject self, jobject u) { ledOp(e, u, NULL, 2); }

/* ---- colours: as data.LEDColor (12 hues x 4 saturations, 48 white), RGB without alpha ---- */

static int rnd(float x) { return (int) floorf(x + 0.5f); }

JF(jint, cpGetColorById)(JNIEnv *e, jobject self, jbyte id) {
    if (id < 0 || id > 48) return 0;
    if (id == 48) return 0xFFFFFF;
    float h = (float) (id / 4) * 30, s = (float) (4 - id % 4) / 4, v = 1.0f;
    float hx = h / 60, w = floorf(hx), f = hx - w;
    int vb = rnd(v * 255), p = rnd((1 - s) * v * 255), q = rnd((1 - s * f) * v * 255),
        t = rnd((1 - s * (1 - f)) * v * 255), r, g, b;
    switch ((int) w) {
    case 0: r = vb; g = t; b = p; break;
    case 1: r = q; g = vb; b = p; break;
    case 2: r = p; g = vb; b = t; break;
    case 3: r = p; g = q; b = vb; break;
    case 4: r = t; g = p; b = vb; break;
    default: r = vb; g = p; b = q; break;
    }
    return r << 16 | g << 8 | b;
}

JF(jbyte, cpGetIdByColor)(JNIEnv *e, jobject self, jint color) {
    int r = color >> 16 & 0xFF, g = color >> 8 & 0xFF, b = color & 0xFF;
    int mx = r > g ? (r > b ? r : b) : (g > b ? g : b), mn = r < g ? (r < b ? r : b) : (g < b ? g : b);
    int d = mx - mn;
    float h = 0, s = 0;
    if (d) {
        s = (float) d / mx;
        if (r == mx) h = (float) (g - b) / d;
        else if (g == mx) h = 2 + (float) (b - r) / d;
        else h = 4 + (float) (r - g) / d;
        h *= 60;
        if (h < 0) h += 360;
    }
    int col = ((int) ((h + 15.f) / 30.f)) % 12, row = (int) ((1.f - s) * 5.f);
    return (jbyte) (row >= 4 ? 48 : col * 4 + row);
}

/* Declared with value parameters only, so it has nothing to hand back. */
JF(void, cpGetRgbByBrightness)(JNIEnv *e, jobject self, jbyte b, jbyte r, jbyte g, jbyte id, jbyte br) {}

/* ---- frames ---- */

static void put(JNIEnv *e, jbyteArray res, const jbyte *buf) {
    if (!res) return;
    int n = (*e)->GetArrayLength(e, res);
    (*e)->SetByteArrayRegion(e, res, 0, n < 20 ? n : 20, buf);
}

JF(void, csGetTypesSendData)(JNIEnv *e, jobject self, jobject u, jbyteArray res, jbyte code) {
    jbyte buf[20] = {0x02};
    User d;
    int n = u ? fromJava(e, u, &d) : 0, sum = 0;
    for (int i = 0; i < n; i++) {
        Led *l = &d.led[i];
        buf[1 + i / 2] |= (l->mode & 0x0F) << (i % 2 * 4);
        if (l->sel == 1) buf[3] |= 1 << i;
        buf[4 + 3 * i] = (l->bright & 0x7F) | (l->on == 1 && code != 1 ? 0x80 : 0);
        buf[5 + 3 * i] = l->speed;
        buf[6 + 3 * i] = l->color;
    }
    for (int i = 1; i < 19; i++) sum += buf[i] & 0xFF;
    buf[19] = sum;
    put(e, res, buf);
}

JF(void, csGetTopsSendData)(JNIEnv *e, jobject self, jobject u, jint i, jbyteArray res, jbyte code) {
    jbyte buf[20] = {0x03};
    User d;
    int n = u ? fromJava(e, u, &d) : 0;
    Led *l = i >= 0 && i < n ? &d.led[i] : NULL;
    if (l && code != 1 && l->on == 1) {
        buf[1] = l->mode;
        buf[2] = l->color;
        buf[3] = l->bright;
        buf[4] = l->speed;
        buf[5] = 1 | (l->sel == 1 ? 2 : 0);
    }
    put(e, res, buf);
}
