// Stand-in for android.support.v8.renderscript.Allocation of the RenderScript support library (not served by any registry here).
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * RenderScript memory, handed on to the framework's android.renderscript (same API).
 */
public class Allocation {
    final android.renderscript.Allocation framework;

    private Allocation(android.renderscript.Allocation framework) {
        this.framework = framework;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.framework, bitmap));
    }

    public void copyTo(Bitmap bitmap) {
        framework.copyTo(bitmap);
    }
}
