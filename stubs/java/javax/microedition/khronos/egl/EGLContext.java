/*
 * Stand-in for the GPU's EGL entry point. Android's own EGLContext needs native code, so getEGL()
 * hands out StubEGL10, the stand-in display. It sits in this package so that the app and the tests
 * share one copy.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
    private static final EGL EGL_INSTANCE = new StubEGL10();

    public static EGL getEGL()
    {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
