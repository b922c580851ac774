/*
 * Native motion processor behind com.tellalio.matlab.MotionProcessorInterface (library
 * "motion-processor-interface"), used by the workout recorder (argus/sensor/MotionMonitorService).
 *
 * - Steps from accelerometer input (in g): the magnitude minus a slow gravity estimate is smoothed,
 *   and a step is a rise above an adaptive threshold after a dip below its negative half, at most
 *   4 per second. Steps count only once 4 arrive in a regular run (gaps under 2 s), so single
 *   jolts do not count.
 * - Input is processed in 1 s windows of sensor time. nativeAddInput returns the wanted sampling
 *   rate (50 Hz) when a window closes, else 0; each closed window appends a step counter detail
 *   (window end time, cadence in steps/min, speed in m/s, cumulative distance in m).
 * - Locations with a usable accuracy form the location track; while fixes keep coming, distance
 *   and speed come from the track (jitter below the fix accuracy is ignored), otherwise from the
 *   steps and the user's step length. Elevation gain sums climbs of the smoothed GPS altitude that
 *   exceed 3 m.
 * - Both buffers keep every entry of the run, so their index offset is always 0 and callers may
 *   read indices 0..count-1.
 */
#include <jni.h>
#include <math.h>
#include <stdatomic.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif
#define WANTED_RATE 50
#define WINDOW_MS 1000.0
#define MIN_STEP_MS 250.0
#define MAX_STEP_GAP_MS 2000.0
#define RUN_START_STEPS 4
#define MAX_LOCATION_ACCURACY 40.0f
#define GPS_STALE_WINDOWS 5
#define ELEVATION_THRESHOLD 3.0
#define EARTH_RADIUS 6371000.0

typedef struct { jlong t; float spm, speed, dist; } Detail;
typedef struct { jlong t; double lon, lat; float hAcc, alt, vAcc, speed; } Fix;

static struct {
    /* user */
    double age, height, weight, runStride, walkStride;
    int male, headphones, customStride, manualTracking;
    /* step detector */
    int started, armed, pending;
    double lastT, gravity, smooth, peakAvg, curPeak, lastStepT, stepInterval, totalSteps;
    /* windows */
    double windowStart, windowSteps;
    /* gps */
    int fixCount, windowsSinceFix, haveAnchor, haveAlt;
    double anchorLat, anchorLon, anchorAcc, prevLat, prevLon, gpsDistance, gpsDistanceAtWindow, gpsSpeed;
    double altSmooth, altRef, elevationGain;
    jlong lastFixT;
    /* outputs */
    double distance, speed;
    Detail *details; int detailCount, detailCap;
    Fix *fixes; int fixCountBuf, fixCap;
} S;

static atomic_flag lock = ATOMIC_FLAG_INIT;
static void acquire(void) { while (atomic_flag_test_and_set_explicit(&lock, memory_order_acquire)) {} }
static void release(void) { atomic_flag_clear_explicit(&lock, memory_order_release); }

static void reset_state(void)
{
    free(S.details);
    free(S.fixes);
    memset(&S, 0, sizeof S);
    S.age = 25; S.male = 1; S.height = 1.75; S.weight = 75;
    S.peakAvg = 0.25; S.stepInterval = 500;
}

static int grow(void **buf, int *cap, int count, size_t size)
{
    if (count < *cap) return 1;
    int ncap = *cap ? *cap * 2 : 1024;
    void *nb = realloc(*buf, (size_t)ncap * size);
    if (!nb) return 0;
    *buf = nb; *cap = ncap;
    return 1;
}

/* Step length in m for a cadence: the user's own walking/running lengths when set (running above
 * 150 steps/min), else from body height, longer as the cadence rises. */
static double step_length(double spm)
{
    if (S.customStride && S.walkStride > 0 && S.runStride > 0)
        return spm > 150 ? S.runStride : S.walkStride;
    double f = 0.2 + 0.0022 * (spm > 0 ? spm : 110);
    if (f < 0.3) f = 0.3;
    if (f > 0.8) f = 0.8;
    return S.height * f;
}

static double cadence(double now)
{
    if (S.totalSteps <= 0 || now - S.lastStepT > MAX_STEP_GAP_MS || S.pending < RUN_START_STEPS)
        return 0;
    return 60000.0 / S.stepInterval;
}

static void close_window(double end)
{
    double spm = cadence(end);
    double gpsInc = S.gpsDistance - S.gpsDistanceAtWindow;
    S.gpsDistanceAtWindow = S.gpsDistance;
    if (S.windowsSinceFix < 1000) S.windowsSinceFix++;
    int gpsActive = S.fixCount >= 2 && S.windowsSinceFix <= GPS_STALE_WINDOWS;
    double stepSpeed = spm / 60.0 * step_length(spm);
    if (gpsActive) {
        S.distance += gpsInc;
        S.speed = S.gpsSpeed;
    } else {
        S.distance += S.windowSteps * step_length(spm);
        S.speed = 0.5 * S.speed + 0.5 * stepSpeed;
    }
    if (S.speed < 0.05) S.speed = 0;
    S.windowSteps = 0;
    if (grow((void **)&S.details, &S.detailCap, S.detailCount, sizeof(Detail)))
        S.details[S.detailCount++] = (Detail){ (jlong)end, (float)spm, (float)S.speed, (float)S.distance };
}

static void on_step_candidate(double t)
{
    double gap = t - S.lastStepT;
    if (S.lastStepT <= 0 || gap > MAX_STEP_GAP_MS) {
        S.pending = 1;               /* a new run starts; nothing counted yet */
    } else {
        S.stepInterval = 0.7 * S.stepInterval + 0.3 * gap;
        if (S.pending < RUN_START_STEPS) {
            if (++S.pending == RUN_START_STEPS) {   /* the run is regular: credit it all */
                S.totalSteps += RUN_START_STEPS;
                S.windowSteps += RUN_START_STEPS;
            }
        } else {
            S.totalSteps += 1;
            S.windowSteps += 1;
        }
    }
    S.lastStepT = t;
}

static void add_accelerometer(double t, float x, float y, float z)
{
    double m = sqrt((double)x * x + (double)y * y + (double)z * z);
    if (!isfinite(m) || !isfinite(t) || m < 0.1) return;   /* watchdog zero sample or garbage */
    double dt = S.started ? t - S.lastT : 0;
    if (dt <= 0 || dt > 1000) {
        dt = 20;
        if (!S.started) { S.gravity = m; S.started = 1; }
    }
    S.lastT = t;
    S.gravity += (m - S.gravity) * (1 - exp(-dt / 1000.0));
    S.smooth += ((m - S.gravity) - S.smooth) * (1 - exp(-dt / 50.0));
    double hi = fmax(0.06, 0.35 * S.peakAvg);
    if (S.smooth < -0.5 * hi) {
        if (!S.armed && S.curPeak > 0)    /* a step's rise is over: learn its height */
            S.peakAvg = fmin(2.0, 0.7 * S.peakAvg + 0.3 * S.curPeak);
        S.armed = 1;
        S.curPeak = 0;
    } else if (S.armed && S.smooth > hi && t - S.lastStepT >= MIN_STEP_MS) {
        S.armed = 0;
        on_step_candidate(t);
    }
    if (!S.armed && S.smooth > S.curPeak) S.curPeak = S.smooth;
    if (S.peakAvg > 0.25 && t - S.lastStepT > MAX_STEP_GAP_MS)
        S.peakAvg += (0.25 - S.peakAvg) * (1 - exp(-dt / 3000.0));
}

static double haversine(double lat1, double lon1, double lat2, double lon2)
{
    double r = M_PI / 180.0, dlat = (lat2 - lat1) * r, dlon = (lon2 - lon1) * r;
    double a = sin(dlat / 2) * sin(dlat / 2) + cos(lat1 * r) * cos(lat2 * r) * sin(dlon / 2) * sin(dlon / 2);
    return 2 * EARTH_RADIUS * atan2(sqrt(a), sqrt(1 - a));
}

static void add_location(Fix f)
{
    if (!isfinite(f.lat) || !isfinite(f.lon) || fabs(f.lat) > 90 || fabs(f.lon) > 180) return;
    if (f.hAcc > MAX_LOCATION_ACCURACY) return;
    if (S.fixCount > 0 && f.t <= S.lastFixT) return;
    double acc = f.hAcc > 0 ? f.hAcc : 10;
    if (S.haveAnchor) {
        double d = haversine(S.anchorLat, S.anchorLon, f.lat, f.lon);
        double step = haversine(S.prevLat, S.prevLon, f.lat, f.lon);
        double secs = (double)(f.t - S.lastFixT) / 1000.0;
        if (secs > 0 && step / secs > 100) return;    /* impossible jump */
        if (d >= fmax(3.0, 0.5 * (acc + S.anchorAcc))) {
            S.gpsDistance += d;
            S.anchorLat = f.lat; S.anchorLon = f.lon; S.anchorAcc = acc;
        }
        double v = f.speed > 0 ? f.speed : (secs > 0 ? step / secs : 0);
        if (v < 0.3) v = 0;
        S.gpsSpeed = 0.6 * S.gpsSpeed + 0.4 * v;
    } else {
        S.haveAnchor = 1;
        S.anchorLat = f.lat; S.anchorLon = f.lon; S.anchorAcc = acc;
    }
    if (f.alt != 0.0f && isfinite(f.alt)) {
        if (!S.haveAlt) { S.haveAlt = 1; S.altSmooth = S.altRef = f.alt; }
        S.altSmooth += (f.alt - S.altSmooth) * 0.3;
        if (S.altSmooth > S.altRef + ELEVATION_THRESHOLD) {
            S.elevationGain += S.altSmooth - S.altRef;
            S.altRef = S.altSmooth;
        } else if (S.altSmooth < S.altRef - ELEVATION_THRESHOLD) {
            S.altRef = S.altSmooth;
        }
    }
    S.prevLat = f.lat; S.prevLon = f.lon;
    S.lastFixT = f.t;
    S.fixCount++;
    S.windowsSinceFix = 0;
    if (grow((void **)&S.fixes, &S.fixCap, S.fixCountBuf, sizeof(Fix)))
        S.fixes[S.fixCountBuf++] = f;
}

#define MPI(name) Java_com_tellalio_matlab_MotionProcessorInterface_##name

JNIEXPORT jstring JNICALL MPI(nativeInit)(JNIEnv *env, jclass cls, jstring initString)
{
    (void)cls; (void)initString;
    acquire();
    reset_state();
    release();
    return (*env)->NewStringUTF(env, "motion-processor-interface 1.0");
}

JNIEXPORT void JNICALL MPI(nativeSetUserData)(JNIEnv *env, jclass cls, jdouble age, jboolean isMale,
        jdouble height, jdouble weight, jboolean isHeadphones, jboolean customStride,
        jdouble runningStrideLength, jdouble walkingStrideLength)
{
    (void)env; (void)cls;
    acquire();
    S.age = age; S.male = isMale; S.height = height > 0.2 && height < 3.64 ? height : 1.75;
    S.weight = weight; S.headphones = isHeadphones; S.customStride = customStride;
    S.runStride = runningStrideLength; S.walkStride = walkingStrideLength;
    release();
}

JNIEXPORT jint JNICALL MPI(nativeAddInput)(JNIEnv *env, jclass cls, jint type, jdouble millis,
        jfloat x, jfloat y, jfloat z)
{
    (void)env; (void)cls;
    if (type != 0 || !isfinite(millis)) return 0;   /* only the accelerometer is used */
    int rate = 0;
    acquire();
    if (S.windowStart <= 0 || millis < S.windowStart - WINDOW_MS || millis > S.windowStart + 60000)
        S.windowStart = millis;                     /* first sample or a clock jump */
    add_accelerometer(millis, x, y, z);
    if (millis >= S.windowStart + WINDOW_MS) {
        S.windowStart += WINDOW_MS * floor((millis - S.windowStart) / WINDOW_MS);
        close_window(S.windowStart);
        rate = WANTED_RATE;
    }
    release();
    return rate;
}

JNIEXPORT void JNICALL MPI(nativeAddLocation)(JNIEnv *env, jclass cls, jlong timeStamp,
        jdouble longitude, jdouble latitude, jfloat horizontalAccuracy, jfloat altitude,
        jfloat verticalAccuracy, jfloat speed)
{
    (void)env; (void)cls;
    acquire();
    add_location((Fix){ timeStamp, longitude, latitude, horizontalAccuracy, altitude, verticalAccuracy, speed });
    release();
}

JNIEXPORT jdouble JNICALL MPI(nativeGetTotalSteps)(JNIEnv *env, jclass cls, jdouble offset)
{
    (void)env; (void)cls;
    return S.totalSteps - offset;
}

JNIEXPORT jint JNICALL MPI(nativeStepCounterDetailDataCount)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return S.detailCount;
}

JNIEXPORT jint JNICALL MPI(nativeStepCounterDetailDataIndexOffset)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return 0;
}

JNIEXPORT jint JNICALL MPI(nativeLocationDataCount)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return S.fixCountBuf;
}

JNIEXPORT jint JNICALL MPI(nativeLocationDataIndexOffset)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return 0;
}

/* timeOffset maps sensor time to wall-clock time; the distance is made relative to the offset. */
JNIEXPORT jobject JNICALL MPI(nativeGetStepCounterDetailDataAtEffectiveIndex)(JNIEnv *env,
        jclass cls, jint index, jlong timeOffset, jfloat distanceOffset)
{
    (void)cls;
    acquire();
    if (index < 0 || index >= S.detailCount) { release(); return NULL; }
    Detail d = S.details[index];
    release();
    jclass c = (*env)->FindClass(env, "com/tellalio/matlab/MotionProcessorStepCounterDetail");
    if (!c) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(JFFF)V");
    if (!ctor) return NULL;
    float dist = d.dist - distanceOffset;
    return (*env)->NewObject(env, c, ctor, d.t + timeOffset, (jfloat)d.spm, (jfloat)d.speed,
            (jfloat)(dist > 0 ? dist : 0));
}

JNIEXPORT jobject JNICALL MPI(nativeGetLocationDataAtEffectiveIndex)(JNIEnv *env, jclass cls, jint index)
{
    (void)cls;
    acquire();
    if (index < 0 || index >= S.fixCountBuf) { release(); return NULL; }
    Fix f = S.fixes[index];
    release();
    jclass c = (*env)->FindClass(env, "com/tellalio/matlab/MotionProcessorLocation");
    if (!c) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(JDDFFFF)V");
    if (!ctor) return NULL;
    return (*env)->NewObject(env, c, ctor, f.t, f.lon, f.lat, (jfloat)f.hAcc, (jfloat)f.alt,
            (jfloat)f.vAcc, (jfloat)f.speed);
}

JNIEXPORT jfloat JNICALL MPI(nativeGetCumulativeElevationGain)(JNIEnv *env, jclass cls, jfloat offset)
{
    (void)env; (void)cls;
    return (jfloat)(S.elevationGain - offset);
}

/* The accuracy (m) the processor asks the location request for. */
JNIEXPORT jfloat JNICALL MPI(nativeGetGPSDesiredAccuracy)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return 2.5f;
}

JNIEXPORT jboolean JNICALL MPI(nativeGetGPSManualTracking)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return S.manualTracking ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL MPI(nativeSetGPSManualTracking)(JNIEnv *env, jclass cls, jboolean enabled)
{
    (void)env; (void)cls;
    S.manualTracking = enabled ? 1 : 0;
}
