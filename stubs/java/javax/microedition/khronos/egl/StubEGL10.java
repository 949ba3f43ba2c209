/*
 * Stand-in for the GPU's EGL display, which these machines don't have. The display offers the
 * configs that a test gives it with setConfigs, none by default, and keeps the contexts and window
 * surfaces made from them. Each call that changes that state is logged in calls, in order. The
 * EGL10 calls that CDAndroidBoot never makes do nothing.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubEGL10 implements EGL10
{
    public static final List<String> calls = new ArrayList<String>();

    private static final EGLDisplay DISPLAY = new EGLDisplay() {};
    private static final List<Config> configs = new ArrayList<Config>();
    private static final Set<Object> live = new HashSet<Object>();
    private static boolean initialized = false;
    private static int error = EGL_SUCCESS;
    private static long nextHandle = 1;

    private static final class Config extends EGLConfig
    {
        final int number;
        final Map<Integer, Integer> attribs = new HashMap<Integer, Integer>();

        Config(int number, int[] attribList)
        {
            this.number = number;
            for (int i = 0; i + 1 < attribList.length; i += 2)
                attribs.put(attribList[i], attribList[i + 1]);
        }

        int get(int attribute)
        {
            Integer value = attribs.get(attribute);
            return value == null ? 0 : value;
        }

        // The type attributes are bit masks; every other attribute asked for is a minimum.
        boolean meets(int[] attribList)
        {
            // Offered configs keep their order here, not EGL's ranking. Every attribute but the
            // two type masks counts as a minimum, whereas EGL matches some, such as EGL_LEVEL,
            // exactly and gives attributes left out of the list their defaults.
            for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2)
            {
                int attribute = attribList[i], wanted = attribList[i + 1];
                boolean mask = attribute == EGL_RENDERABLE_TYPE || attribute == EGL_SURFACE_TYPE;
                if (mask ? (get(attribute) & wanted) != wanted : get(attribute) < wanted)
                    return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            return "config" + number;
        }
    }

    private static final class WindowSurface extends EGLSurface
    {
        final int width, height;

        WindowSurface(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
    }

    /** Replaces what the display offers, each config a list of attribute and value pairs, and starts afresh. */
    public static void setConfigs(int[]... attribLists)
    {
        configs.clear();
        for (int[] attribList : attribLists)
            configs.add(new Config(configs.size() + 1, attribList));
        live.clear();
        calls.clear();
        initialized = false;
        error = EGL_SUCCESS;
    }

    private static boolean fail(int code)
    {
        error = code;
        return false;
    }

    private static boolean ready(EGLDisplay display)
    {
        if (display != DISPLAY)
            return fail(EGL_BAD_DISPLAY);
        return initialized || fail(EGL_NOT_INITIALIZED);
    }

    /** The native window is the app's SurfaceHolder, of the app's own class loader, so it is read by name. */
    private static int[] windowSize(Object nativeWindow)
    {
        try
        {
            Object frame = nativeWindow.getClass().getMethod("getSurfaceFrame").invoke(nativeWindow);
            if (frame == null)
                return null;
            return new int[] { (Integer) frame.getClass().getMethod("width").invoke(frame),
                               (Integer) frame.getClass().getMethod("height").invoke(frame) };
        }
        catch (ReflectiveOperationException e)
        {
            return null;
        }
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay)
    {
        return DISPLAY;
    }

    public boolean eglInitialize(EGLDisplay display, int[] majorMinor)
    {
        if (display != DISPLAY)
            return fail(EGL_BAD_DISPLAY);
        initialized = true;
        // Reports a fixed EGL version of 1.0 whatever the driver, while a real display reports the
        // version its implementation supports.
        majorMinor[0] = 1;
        majorMinor[1] = 0;
        return true;
    }

    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] found, int configSize, int[] numConfig)
    {
        if (!ready(display))
            return false;
        int count = 0;
        for (Config config : configs)
        {
            if (found != null && count == configSize)
                break;
            if (config.meets(attribList))
            {
                if (found != null)
                    found[count] = config;
                count++;
            }
        }
        numConfig[0] = count;
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
    {
        if (!ready(display))
            return false;
        if (!configs.contains(config))
            return fail(EGL_BAD_CONFIG);
        // An attribute the config was not given reads as 0 here, even one EGL does not define,
        // where a real display fails with EGL_BAD_ATTRIBUTE.
        value[0] = ((Config) config).get(attribute);
        return true;
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList)
    {
        if (!ready(display))
            return EGL_NO_SURFACE;
        int[] size = windowSize(nativeWindow);
        if (!configs.contains(config) || size == null)
        {
            fail(size == null ? EGL_BAD_NATIVE_WINDOW : EGL_BAD_CONFIG);
            return EGL_NO_SURFACE;
        }
        calls.add("eglCreateWindowSurface " + config);
        EGLSurface surface = new WindowSurface(size[0], size[1]);
        live.add(surface);
        return surface;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList)
    {
        if (!ready(display))
            return EGL_NO_CONTEXT;
        if (!configs.contains(config))
        {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        calls.add("eglCreateContext " + config);
        EGLContext context = new EGLContextImpl(nextHandle++);
        live.add(context);
        return context;
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
    {
        if (!ready(display))
            return false;
        calls.add("eglMakeCurrent");
        if (EGL_NO_CONTEXT.equals(context) && draw == EGL_NO_SURFACE && read == EGL_NO_SURFACE)
            return true;
        if (!live.contains(context))
            return fail(EGL_BAD_CONTEXT);
        return (live.contains(draw) && live.contains(read)) || fail(EGL_BAD_SURFACE);
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value)
    {
        if (!ready(display))
            return false;
        if (!live.contains(surface))
            return fail(EGL_BAD_SURFACE);
        // Only width and height can be queried here. Any other attribute fails with
        // EGL_BAD_ATTRIBUTE, even ones a real display would answer.
        if (attribute == EGL_WIDTH)
            value[0] = ((WindowSurface) surface).width;
        else if (attribute == EGL_HEIGHT)
            value[0] = ((WindowSurface) surface).height;
        else
            return fail(EGL_BAD_ATTRIBUTE);
        return true;
    }

    public String eglQueryString(EGLDisplay display, int name)
    {
        if (!ready(display))
            return null;
        switch (name)
        {
        case EGL_VENDOR: return "herderd stand-in";
        case EGL_VERSION: return "1.0";
        case EGL_EXTENSIONS: return "";
        default: fail(EGL_BAD_PARAMETER); return null;
        }
    }

    public int eglGetError()
    {
        int last = error;
        error = EGL_SUCCESS;
        return last;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
    {
        if (!ready(display))
            return false;
        calls.add("eglSwapBuffers");
        return live.contains(surface) || fail(EGL_BAD_SURFACE);
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context)
    {
        if (!ready(display))
            return false;
        calls.add("eglDestroyContext");
        return live.remove(context) || fail(EGL_BAD_CONTEXT);
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
    {
        if (!ready(display))
            return false;
        calls.add("eglDestroySurface");
        return live.remove(surface) || fail(EGL_BAD_SURFACE);
    }

    public boolean eglTerminate(EGLDisplay display)
    {
        if (display != DISPLAY)
            return fail(EGL_BAD_DISPLAY);
        calls.add("eglTerminate");
        initialized = false;
        live.clear();
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { return false; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) { return EGL_NO_SURFACE; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) { return EGL_NO_SURFACE; }
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] found, int configSize, int[] numConfig) { return false; }
    /**
     * Gives EGL_NO_CONTEXT even after a successful eglMakeCurrent, where real EGL returns the
     * context current on the calling thread.
     */
    public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
    public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
    public EGLSurface eglGetCurrentSurface(int readDraw) { return EGL_NO_SURFACE; }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
    public boolean eglReleaseThread() { return false; }
    public boolean eglWaitGL() { return false; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
}
