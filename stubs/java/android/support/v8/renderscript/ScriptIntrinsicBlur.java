// Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur of the RenderScript support library (not served by any registry here).
package android.support.v8.renderscript;

/**
 * The Gaussian blur intrinsic, handed on to the framework's android.renderscript (same API).
 */
public class ScriptIntrinsicBlur {
    private final android.renderscript.ScriptIntrinsicBlur framework;

    private ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur framework) {
        this.framework = framework;
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur.create(rs.framework, element.framework));
    }

    public void setRadius(float radius) {
        framework.setRadius(radius);
    }

    public void setInput(Allocation input) {
        framework.setInput(input.framework);
    }

    public void forEach(Allocation output) {
        framework.forEach(output.framework);
    }
}
