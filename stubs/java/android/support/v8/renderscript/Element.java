// Stand-in for android.support.v8.renderscript.Element of the RenderScript support library (not served by any registry here).
package android.support.v8.renderscript;

/**
 * A RenderScript element type, handed on to the framework's android.renderscript (same API).
 */
public class Element {
    final android.renderscript.Element framework;

    private Element(android.renderscript.Element framework) {
        this.framework = framework;
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(android.renderscript.Element.U8_4(rs.framework));
    }
}
