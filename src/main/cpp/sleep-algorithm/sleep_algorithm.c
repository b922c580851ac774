/*
 * Native sleep algorithm behind com.tellalio.android.sleeptime.algorithm.AlgorithmInterface
 * (library "sleep-algorithm", loaded by sleeptime/jni/Interface), fed by SleepTimeService with the
 * accelerometer in g and wall-clock milliseconds.
 *
 * Motion detector (per sample): a 1 s low-pass of each axis is the gravity vector; what is left
 * over is body movement. addSample returns FLAG bits:
 *   1 face down  - the phone has just been turned screen down (gravity z below -0.75 g for 1 s),
 *   2 face up    - it has just been turned back (z above -0.4 g for 1 s),
 *   4 wake       - the sleeper moves (30 s average of movement above the noise over 0.005 g),
 *                  a sign of light sleep; at most once a minute, the service decides if it is
 *                  inside the wake-up window,
 *   8 snooze     - a shake: 3 jolts over 0.8 g within 2 s, at most once every 3 s,
 *   0x80 error   - init() was not called or the sample is not a number.
 * Samples with a magnitude under 0.1 g (the service's watchdog feeds zeros) count as no data.
 *
 * Sleep data (per epoch, 60 s by default, setTepoch(seconds) changes it): the mean movement above
 * the noise level. getDataPoints gives one point per epoch (timestamp = epoch start): a weighted
 * sum of the epoch and its neighbours (-4..+2 epochs, heavier on the epoch itself) above the
 * night's noise floor (the stillest fifth of its epochs), log-compressed,
 * and after a movement a value fades with an 8 minute time constant, because sleep stays light for
 * a while after one moves. SleepTimeDataProcessor divides by the night's maximum and reads >=0.9 as
 * awake, >=0.4 as light, else deep.
 * The two state blobs (motion detector, sleep data) let a killed service resume the night.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FLAG_FACE_DOWN 0x1
#define FLAG_FACE_UP 0x2
#define FLAG_WAKE 0x4
#define FLAG_SNOOZE 0x8
#define FLAG_ERROR 0x80

#define MAX_EPOCHS 2880
#define NOISE_G 0.012
#define MD_MAGIC 0x4d443031   /* "MD01" */
#define ST_MAGIC 0x53543031   /* "ST01" */

typedef struct {
    int32_t magic, started, orient, candOrient;
    double lx, ly, lz, lastT, candSince;
    double act30, lastWake;
    double joltT[3]; int32_t joltCount, inJolt; double lastSnooze;
} MotionDetector;

typedef struct {
    int32_t magic, count;
    double epochMs, curStart, curAct, curValid;
} SleepHeader;

static MotionDetector M;
static SleepHeader H;
static int64_t epochStart[MAX_EPOCHS];
static float epochAct[MAX_EPOCHS];
static int initialised;

static void close_epoch(void)
{
    if (H.curValid > 0 && H.count < MAX_EPOCHS) {
        epochStart[H.count] = (int64_t)H.curStart;
        epochAct[H.count] = (float)(H.curAct / H.curValid);
        H.count++;
    }
    H.curAct = H.curValid = 0;
}

static int update_orientation(double t, double gz)
{
    int o = gz < -0.75 ? 1 : (gz > -0.4 ? 2 : M.candOrient);
    if (o != M.candOrient) { M.candOrient = o; M.candSince = t; }
    if (o != 0 && o != M.orient && t - M.candSince >= 1000) {
        M.orient = o;
        return o == 1 ? FLAG_FACE_DOWN : FLAG_FACE_UP;
    }
    return 0;
}

static int update_shake(double t, double d)
{
    if (!M.inJolt && d > 0.8) {
        M.inJolt = 1;
        if (M.joltCount == 3) { memmove(M.joltT, M.joltT + 1, 2 * sizeof(double)); M.joltCount = 2; }
        M.joltT[M.joltCount++] = t;
        if (M.joltCount == 3 && t - M.joltT[0] <= 2000 && t - M.lastSnooze >= 3000) {
            M.lastSnooze = t;
            M.joltCount = 0;
            return FLAG_SNOOZE;
        }
    } else if (M.inJolt && d < 0.4) {
        M.inJolt = 0;
    }
    return 0;
}

static int add_sample(double x, double y, double z, double t)
{
    double m = sqrt(x * x + y * y + z * z);
    if (m < 0.1) return 0;
    double dt = M.started ? t - M.lastT : 0;
    if (!M.started) { M.lx = x; M.ly = y; M.lz = z; M.started = 1; }
    if (dt <= 0 || dt > 1000) dt = 20;
    M.lastT = t;
    double a = 1 - exp(-dt / 1000.0);
    M.lx += (x - M.lx) * a; M.ly += (y - M.ly) * a; M.lz += (z - M.lz) * a;
    double dx = x - M.lx, dy = y - M.ly, dz = z - M.lz;
    double d = sqrt(dx * dx + dy * dy + dz * dz);
    double excess = d > NOISE_G ? d - NOISE_G : 0;

    if (H.curStart <= 0 || t < H.curStart) H.curStart = t;
    if (t >= H.curStart + H.epochMs) {
        close_epoch();
        H.curStart += H.epochMs * floor((t - H.curStart) / H.epochMs);
    }
    H.curAct += excess * dt / 1000.0;
    H.curValid += dt / 1000.0;

    int flags = update_orientation(t, M.lz) | update_shake(t, d);
    M.act30 += (excess - M.act30) * (1 - exp(-dt / 30000.0));
    if (M.act30 > 0.005 && t - M.lastWake >= 60000) {
        M.lastWake = t;
        flags |= FLAG_WAKE;
    }
    return flags;
}

static int cmp_double(const void *a, const void *b)
{
    double x = *(const double *)a, y = *(const double *)b;
    return (x > y) - (x < y);
}

/* Fills values for all epochs (plus the running one when it holds a quarter epoch of data);
 * returns their number. */
static int compute_points(int64_t *ts, double *val)
{
    static const double w[7] = { 106, 54, 58, 76, 230, 74, 67 };   /* epochs -4..+2 */
    int n = H.count;
    double act[MAX_EPOCHS + 1];
    for (int i = 0; i < n; i++) { ts[i] = epochStart[i]; act[i] = epochAct[i]; }
    if (H.curValid >= H.epochMs / 4000.0 && n <= MAX_EPOCHS) {
        ts[n] = (int64_t)H.curStart; act[n] = H.curAct / H.curValid; n++;
    }
    /* the stillest fifth of the night is the sensor's own noise on this device */
    double sorted[MAX_EPOCHS + 1], base = 0;
    memcpy(sorted, act, n * sizeof(double));
    qsort(sorted, n, sizeof(double), cmp_double);
    if (n > 0) base = sorted[n / 5] + 0.0003;
    for (int i = 0; i < n; i++) {
        double s = 0, ws = 0;
        for (int k = -4; k <= 2; k++) {
            int j = i + k;
            if (j < 0 || j >= n || llabs(ts[j] - ts[i]) > (int64_t)(H.epochMs * 4.5)) continue;
            s += w[k + 4] * act[j]; ws += w[k + 4];
        }
        double mean = ws > 0 ? s / ws : 0;
        double c = mean > base ? log1p((mean - base) / 0.002) : 0;
        if (i > 0) {
            double fade = val[i - 1] * exp(-(double)(ts[i] - ts[i - 1]) / (8 * 60000.0));
            if (fade > c) c = fade;
        }
        val[i] = c;
    }
    return n;
}

#define AI(name) Java_com_tellalio_android_sleeptime_algorithm_AlgorithmInterface_##name

JNIEXPORT void JNICALL AI(init)(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    double epochMs = H.epochMs > 0 ? H.epochMs : 60000;
    memset(&M, 0, sizeof M); M.magic = MD_MAGIC; M.lastWake = M.lastSnooze = -1e18;
    memset(&H, 0, sizeof H); H.magic = ST_MAGIC; H.epochMs = epochMs;
    initialised = 1;
}

/* Epoch length in seconds (10..600); it applies from the next epoch. */
JNIEXPORT void JNICALL AI(setTepoch)(JNIEnv *env, jobject self, jint tepoch)
{
    (void)env; (void)self;
    if (tepoch >= 10 && tepoch <= 600) H.epochMs = tepoch * 1000.0;
}

JNIEXPORT jint JNICALL AI(addSample)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z, jdouble tepoch)
{
    (void)env; (void)self;
    if (!initialised || !isfinite(x) || !isfinite(y) || !isfinite(z) || !isfinite(tepoch))
        return FLAG_ERROR;
    return add_sample(x, y, z, tepoch);
}

/* Deprecated form of getDataPoints: row 0 minutes since the first epoch, row 1 the values. */
JNIEXPORT jobjectArray JNICALL AI(getData)(JNIEnv *env, jobject self)
{
    (void)self;
    static int64_t ts[MAX_EPOCHS + 1];
    static double val[MAX_EPOCHS + 1];
    int n = compute_points(ts, val);
    jclass fa = (*env)->FindClass(env, "[F");
    if (!fa) return NULL;
    jobjectArray rows = (*env)->NewObjectArray(env, 2, fa, NULL);
    if (!rows) return NULL;
    float buf[MAX_EPOCHS + 1];
    for (int r = 0; r < 2; r++) {
        jfloatArray row = (*env)->NewFloatArray(env, n);
        if (!row) return NULL;
        for (int i = 0; i < n; i++)
            buf[i] = r == 0 ? (float)((ts[i] - ts[0]) / 60000.0) : (float)val[i];
        (*env)->SetFloatArrayRegion(env, row, 0, n, buf);
        (*env)->SetObjectArrayElement(env, rows, r, row);
        (*env)->DeleteLocalRef(env, row);
    }
    return rows;
}

JNIEXPORT jobjectArray JNICALL AI(getDataPoints)(JNIEnv *env, jobject self)
{
    (void)self;
    static int64_t ts[MAX_EPOCHS + 1];
    static double val[MAX_EPOCHS + 1];
    int n = compute_points(ts, val);
    jclass c = (*env)->FindClass(env, "com/tellalio/android/sleeptime/algorithm/SleepTimeDataPoint");
    if (!c) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(JD)V");
    if (!ctor) return NULL;
    jobjectArray out = (*env)->NewObjectArray(env, n, c, NULL);
    for (int i = 0; out && i < n; i++) {
        jobject p = (*env)->NewObject(env, c, ctor, (jlong)ts[i], (jdouble)val[i]);
        if (!p) return NULL;
        (*env)->SetObjectArrayElement(env, out, i, p);
        (*env)->DeleteLocalRef(env, p);
    }
    return out;
}

static jbyteArray to_bytes(JNIEnv *env, const void *a, size_t na, const void *b, size_t nb, const void *c, size_t nc)
{
    jbyteArray out = (*env)->NewByteArray(env, (jsize)(na + nb + nc));
    if (!out) return NULL;
    (*env)->SetByteArrayRegion(env, out, 0, (jsize)na, a);
    if (nb) (*env)->SetByteArrayRegion(env, out, (jsize)na, (jsize)nb, b);
    if (nc) (*env)->SetByteArrayRegion(env, out, (jsize)(na + nb), (jsize)nc, c);
    return out;
}

JNIEXPORT jbyteArray JNICALL AI(getSleepTimeState)(JNIEnv *env, jobject self)
{
    (void)self;
    return to_bytes(env, &H, sizeof H, epochStart, H.count * sizeof(int64_t), epochAct, H.count * sizeof(float));
}

/* Restores a blob from getSleepTimeState; blobs of another layout are ignored. */
JNIEXPORT void JNICALL AI(setSleepTimeState)(JNIEnv *env, jobject self, jbyteArray state)
{
    (void)self;
    if (!state) return;
    jsize len = (*env)->GetArrayLength(env, state);
    SleepHeader h;
    if (len < (jsize)sizeof h) return;
    (*env)->GetByteArrayRegion(env, state, 0, sizeof h, (jbyte *)&h);
    if (h.magic != ST_MAGIC || h.count < 0 || h.count > MAX_EPOCHS || !(h.epochMs > 0)
            || (size_t)len != sizeof h + h.count * (sizeof(int64_t) + sizeof(float)))
        return;
    H = h;
    (*env)->GetByteArrayRegion(env, state, sizeof h, h.count * sizeof(int64_t), (jbyte *)epochStart);
    (*env)->GetByteArrayRegion(env, state, sizeof h + h.count * sizeof(int64_t), h.count * sizeof(float), (jbyte *)epochAct);
}

JNIEXPORT jbyteArray JNICALL AI(getMotionDetectorState)(JNIEnv *env, jobject self)
{
    (void)self;
    return to_bytes(env, &M, sizeof M, NULL, 0, NULL, 0);
}

JNIEXPORT void JNICALL AI(setMotionDetectorState)(JNIEnv *env, jobject self, jbyteArray state)
{
    (void)self;
    if (!state || (*env)->GetArrayLength(env, state) != (jsize)sizeof M) return;
    MotionDetector m;
    (*env)->GetByteArrayRegion(env, state, 0, sizeof m, (jbyte *)&m);
    if (m.magic == MD_MAGIC) M = m;
}
