/*
 * Declares native entry points that take x, y, z samples with a time value and pass native state
 * in and out as byte arrays. Interface.load() runs in the static initializer, once when the class
 * is initialized, before any of these methods can be called on an instance.
 */
package com.tellalio.android.sleeptime.algorithm;

import com.tellalio.android.sleeptime.jni.Interface;

public class AlgorithmInterface {
        /**
         * Single-bit values, so several can be combined with bitwise OR and tested with AND.
         */
        public static final int FLAG_MOTION_NONE = 0x0;
        public static final int FLAG_MOTION_FACE_DOWN = 0x1;
        public static final int FLAG_MOTION_FACE_UP = 0x2;
        public static final int FLAG_MOTION_WAKE = 0x4;
        public static final int FLAG_MOTION_SNOOZE = 0x8;
        public static final int FLAG_MOTION_ERROR = 0x80;

        public native void init();

        public native void setTepoch(int tepoch);

        @Deprecated
        public native float[][] getData();

        public native SleepTimeDataPoint[] getDataPoints();

        public native byte[] getSleepTimeState();

        public native void setSleepTimeState(byte[] state);

        public native byte[] getMotionDetectorState();

        public native void setMotionDetectorState(byte[] state);

        public native int addSample(float x, float y, float z, double tepoch);

        static {
            Interface.load();
        }
}
