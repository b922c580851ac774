// Stand-in for android.support.v8.renderscript.RenderScript of the RenderScript support library (not served by any registry here).
package android.support.v8.renderscript;

import android.content.Context;

/**
 * A RenderScript context, handed on to the framework's android.renderscript (same API).
 */
public class RenderScript {
    final android.renderscript.RenderScript framework;

    private RenderScript(android.renderscript.RenderScript framework) {
        this.framework = framework;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(android.renderscript.RenderScript.create(context));
    }

    public void destroy() {
        framework.destroy();
    }
}
