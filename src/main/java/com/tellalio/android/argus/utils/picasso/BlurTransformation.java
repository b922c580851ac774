package com.tellalio.android.argus.utils.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.IntRange;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.tellalio.android.argus.utils.Log;
import com.squareup.picasso.Transformation;

import junit.framework.Assert;

/**
 * This class implements image transformation using RenderScript
 * */
public class BlurTransformation implements Transformation {

    private final static String LOG_TAG = BlurTransformation.class.getSimpleName();
    private static final int MIN_RADIUS = 1;
    private static final int MAX_RADIUS = 25;
    private static final int MIN_AMOUNT_OF_BLUR_CYCLES = 1;
    private static final int DEFAULT_BLUR_CYCLES_AMOUNT = 4;

    private final Context context;

    private int radius = 25;
    private int amountBlurCycles = DEFAULT_BLUR_CYCLES_AMOUNT;

    public BlurTransformation(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The output must match the source size because RenderScript allocations are created from
        // both bitmaps.
        Bitmap outBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            renderScriptBlur(source, outBitmap);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error occurred while blurring a bitmap", t);
            // On any blur failure the unblurred source is used, so the border crop and recycling
            // below still run.
            outBitmap = source;
        }

        //removeWhiteBorder
        Bitmap rvBitmap = Bitmap.createBitmap(outBitmap, 1, 1, outBitmap.getWidth() - 2, outBitmap.getHeight() - 2);

        // When blurring failed, outBitmap is the source, so it is recycled once here and
        // source.recycle() finds it already recycled. The cropped copy needs the source to be at
        // least 3 by 3 pixels.
        outBitmap.recycle();
        source.recycle();

        return rvBitmap;
    }

    /**
     * Execute rendering script to blur incoming bitmap
     *
     * @param inputBitmap input bitmap to blur
     * @param outputBitmap output bitmap to blur to
     */
    private void renderScriptBlur(Bitmap inputBitmap, Bitmap outputBitmap) throws Throwable {
        // A new RenderScript context is created and destroyed on every call. An exception before
        // destroy leaves it alive.
        RenderScript rs = RenderScript.create(context);

        // Create an Intrinsic Blur Script using the Renderscript
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blurScript.setRadius(radius);

        // Create the Allocations (in/out) with the Renderscript and the in/out bitmaps
        Allocation allIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation allOut = Allocation.createFromBitmap(rs, outputBitmap);

        for (int i = 0; i < amountBlurCycles; i++) {
            // Perform the Renderscript
            blurScript.setInput(allIn);
            blurScript.forEach(allOut);

            // Each pass reads the previous output. With 4 cycles that gives 4 passes and 3 extra
            // output allocations.
            allIn = allOut;
            if (i < amountBlurCycles - 1) {
                allOut = Allocation.createFromBitmap(rs, outputBitmap);
            }
        }

        // Copy the final bitmap created by the out Allocation to the outBitmap
        allIn.copyTo(outputBitmap);

        rs.destroy();
    }

    @Override
    public String key() {
        // The key ignores radius and cycle count, so differently configured instances share cache
        // entries.
        return "blurred";
    }

    /**
     * Blur radius value in range 1.0..25.0
     *
     * @param radius blur radius
     */
    public void setRadius(@IntRange(from = MIN_RADIUS, to = MAX_RADIUS) int radius) {
        // These checks only take effect when assertions are on. Values outside 1 to 25 are
        // rejected by ScriptIntrinsicBlur.
        Assert.assertFalse("radius value =" + radius + " must be higher then " + MIN_RADIUS, radius < MIN_RADIUS);
        Assert.assertFalse("radius value =" + radius + " must be lower or equal then " + MAX_RADIUS, radius > MAX_RADIUS);

        this.radius = radius;
    }

    public void setAmountBlurCycles(@IntRange(from = 1l) int amountBlurCycles) {
        Assert.assertFalse("amount of blur cycles  =" + amountBlurCycles + " must be higher then " + MIN_RADIUS, amountBlurCycles < MIN_AMOUNT_OF_BLUR_CYCLES);

        this.amountBlurCycles = amountBlurCycles;
    }
}
