/*
 * HRInterface.filterForDisplay (library "sleep-algorithm", class
 * com.tellalio.android.instantheartrate.jni.HRInterface): turns a stretch of the camera's PPG
 * samples into a waveform to draw. The slow baseline (a centred 31-sample moving average, longer
 * than one beat at camera frame rates) is removed, a centred 5-sample average takes off the frame
 * noise, and the result is scaled into -1..1. The output has the input's length; null gives null.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static void centred_average(const double *in, double *out, int n, int half)
{
    for (int i = 0; i < n; i++) {
        int a = i - half < 0 ? 0 : i - half, b = i + half >= n ? n - 1 : i + half;
        double s = 0;
        for (int j = a; j <= b; j++) s += in[j];
        out[i] = s / (b - a + 1);
    }
}

JNIEXPORT jdoubleArray JNICALL Java_com_tellalio_android_instantheartrate_jni_HRInterface_filterForDisplay(
        JNIEnv *env, jobject self, jdoubleArray data)
{
    (void)self;
    if (!data) return NULL;
    jsize n = (*env)->GetArrayLength(env, data);
    jdoubleArray out = (*env)->NewDoubleArray(env, n);
    if (!out || n == 0) return out;
    double *x = malloc(3 * (size_t)n * sizeof(double));
    if (!x) return out;
    double *base = x + n, *y = x + 2 * n;
    (*env)->GetDoubleArrayRegion(env, data, 0, n, x);
    centred_average(x, base, n, 15);
    for (int i = 0; i < n; i++) base[i] = isfinite(x[i]) ? x[i] - base[i] : 0;
    centred_average(base, y, n, 2);
    double peak = 0;
    for (int i = 0; i < n; i++) if (fabs(y[i]) > peak) peak = fabs(y[i]);
    if (peak > 0) for (int i = 0; i < n; i++) y[i] /= peak;
    (*env)->SetDoubleArrayRegion(env, out, 0, n, y);
    free(x);
    return out;
}
