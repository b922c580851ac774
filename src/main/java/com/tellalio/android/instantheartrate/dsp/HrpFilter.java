package com.tellalio.android.instantheartrate.dsp;

public class HrpFilter {

    private static final int HRP_MAX_FILTER_WIDTH = 50;
    /**
     * Both filters are static, so all callers share one filter history.
     */
    public static FilterT _dcFilter = new FilterT();
    public static FilterT _lpFilter = new FilterT();
    public static boolean initialized = false;
    static {
        initFilters();
    }

    static class FilterT {
        double b[] = new double[HRP_MAX_FILTER_WIDTH]; // feedforward coefficients
        double a[] = new double[HRP_MAX_FILTER_WIDTH]; // feedback coefficients

        int bSize;
        int aSize;

        double x[] = new double[HRP_MAX_FILTER_WIDTH];
        double y[]  = new double[HRP_MAX_FILTER_WIDTH];

        int  cnt; // number of values filtered
    }

    public static void initFilters() {
        // Guards against resetting coefficients and counters once filtering has begun.
        if (initialized) return;
        /*
         * Initialize Hi Pass Filter (DC Blocking Filter)
         * b is the vector of feedforward coefficients.
         * a is the vector of feedback coefficients.
         */

        _dcFilter.b[0] = 1;
        _dcFilter.b[1] = -1;
        _dcFilter.bSize = 2;

        _dcFilter.a[0] = 1;
        // Gives y[n] = x[n] - x[n-1] + 0.93*y[n-1], removing the constant level.
        _dcFilter.a[1] = -0.929977907300027;
        _dcFilter.aSize = 2;

        _dcFilter.cnt = 0;

        /*
         * Initialize Low Pass FIR Filter (sum of the last 4 samples)
         */

        _lpFilter.b[0] =  1;
        _lpFilter.b[1] =  1;
        _lpFilter.b[2] =  1;
        _lpFilter.b[3] =  1;
        // The output is the sum of the last four inputs, so a constant input of 2 settles at 8.
        _lpFilter.bSize = 4;

        _lpFilter.a[0] = 1;
        _lpFilter.aSize = 1;

        _lpFilter.cnt = 0;
        initialized = true;
    }


    /*
     * Filters one sample; past inputs and outputs are kept in circular buffers
     * indexed by the filtered value count.
     */

    public static double hrp_filter(FilterT filterT, double insample) {
        double value;

        filterT.x[filterT.cnt % filterT.bSize] = insample;

        value = 0; // zero result

        // Adding the buffer size keeps (bidx - i) non-negative; i = 0 selects the sample just
        // stored.
        int bidx = filterT.cnt + filterT.bSize;

        int aidx = filterT.cnt + filterT.aSize;
        for(int i=0; i<filterT.bSize; i++) {
            value += filterT.x[(bidx-i)%filterT.bSize]*filterT.b[i];
        }

        // Index 0 is skipped because a[0] is taken as 1; the filter does not divide by it.
        for(int i=1; i<filterT.aSize; i++)
            value -= filterT.y[(aidx-i)%filterT.aSize]*filterT.a[i];

        // The output is stored only after the feedback sum, so y still held the previous outputs
        // during that loop.
        filterT.y[filterT.cnt % filterT.aSize] = value;
        filterT.cnt++;
        return(value);
    }
}
