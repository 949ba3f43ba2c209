/*
 * Hosts a full-screen Activity that bridges Android to a native game library: it loads the native
 * libraries, builds one SurfaceView, creates an OpenGL ES 2 context on that surface, and forwards
 * input and lifecycle events to CDAndroidNativeCalls. Lifecycle and surface callbacks are not
 * delivered to native code on the UI thread. They are queued as Messages on a HandlerThread whose
 * LifeCycleDispatcher calls CDAndroidNativeCalls.lifeCycleEvent. When ticking is on, that
 * dispatcher re-posts a tick after each message, which drives a continuous loop. Touch and key
 * events are passed to native code directly on the UI thread. EGL setup picks a config, checks
 * that the surface orientation matches the game, and reports a centred aspect-corrected viewport
 * to native code. The Activity callbacks at the end run this class's handlers and then the Kiwi
 * library's matching hooks.
 */
package com.dorralio.herderd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.amazon.android.Kiwi;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

import org.fmod.FMODAudioDevice;

/**
 * Subclasses CDAndroidJavaUtils, from which it uses Activity methods and the inherited
 * cachedActivity field; the public on* overrides at the bottom are the real Activity entry points
 * and delegate to the on*CDAndroidBoot methods.
 */
public class CDAndroidBoot extends CDAndroidJavaUtils
{

    // Load the libraries
    static
    {
      // Runs once, when the class is first initialized, so all three native libraries are loaded
      // before any instance exists or any CDAndroidNativeCalls method is invoked.
      System.loadLibrary("fmodex");
      System.loadLibrary("fmodevent");
      System.loadLibrary("herderd");
    }

    /**
     * Started in onStartCDAndroidBoot and stopped in onStopCDAndroidBoot, so its audio output
     * follows the visible (started) part of the Activity lifecycle.
     */
    private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();

    // EGL stuff

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Bit tested against EGL_RENDERABLE_TYPE, both in the requested config list and again when
     * filtering candidates; the key above it asks eglCreateContext for a version-2 client context.
     */
    private static final int EGL_OPENGL_ES2_BIT         = 0x0004;

    // Android Windowing Stuff

    protected Activity mActivity = null;
    protected Handler mHandler = null;
    protected SurfaceView mView = null;
    protected SurfaceHolder mSurfaceHolder = null;
    protected boolean mRanInit = false;
    protected boolean mPaused = false;
    /**
     * Raw surface size in pixels as queried from the EGL surface after eglMakeCurrent succeeds.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;
    /**
     * Offsets that centre the aspect-corrected viewport inside the full surface; each is half the
     * leftover width or height, so one of them is normally 0.
     */
    protected int mAspectCorrectedScreenWidthOffset;
    protected int mAspectCorrectedScreenHeightOffset;
    /**
     * Largest width and height that fit the surface at one of the listed aspect ratios; set equal
     * to the raw size before the search in initializeEGL.
     */
    protected int mAspectCorrectedScreenWidth;
    protected int mAspectCorrectedScreenHeight;

    // EGL stuff

    protected EGLDisplay mEGLDisplay = EGL10.EGL_NO_DISPLAY;
    /**
     * All three handles start as the EGL "no" values; initializeEGL re-initializes when any of
     * them is still unset, and deinitializeEGL resets all three.
     */
    protected EGLContext mEGLContext = EGL10.EGL_NO_CONTEXT;
    protected EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;
    protected EGLConfig mEGLConfigs  = null;

    // So we can get at the OpenGL functions

    protected EGL10 mEGL  = null;
    /**
     * Assigned only inside initializeEGL, so checkEGLError and the query helpers must not run
     * before that point.
     */
    protected GL11 mGL = null;

    // Painter stuff

    protected Runnable mInitRunnable = null;
    protected Runnable mPainter = null;

    protected int mSurfaceWidth = 0;
    protected int mSurfaceHeight = 0;
    protected int mFixedWidth = 0;
    protected int mFixedHeight = 0;

    // What orientation does the game require
    protected boolean mGameIsPortrait = false;
    /**
     * Set true only at the end of a successful initializeEGL, after the orientation check has
     * passed and native code has been told the sizes.
     */
    protected boolean mEGLInitialized = false;

    // Dispatch life cycle events
    protected final int CDAM_ON_CREATE = 1;
    /**
     * These codes are used as Message.what on the dispatcher and passed unchanged as the first
     * argument of CDAndroidNativeCalls.lifeCycleEvent; activateState switches on the same values.
     */
    protected final int CDAM_ON_START = 2;
    protected final int CDAM_ON_RESUME = 3;
    protected final int CDAM_ON_PAUSE = 4;
    protected final int CDAM_ON_STOP = 5;
    protected final int CDAM_ON_DESTROY = 6;
    protected final int CDAM_ON_TOUCH_EVENT = 7;
    protected final int CDAM_ON_KEY_DOWN = 8;
    protected final int CDAM_ON_KEY_UP = 9;
    protected final int CDAM_ON_SENSOR_CHANGED = 10;
    protected final int CDAM_TICK = 11;
    protected final int CDAM_SURFACE_CREATED = 12;
    protected final int CDAM_SURFACE_CHANGED = 13;
    protected final int CDAM_SURFACE_DESTROYED = 14;
    protected final int CDAM_ON_FOCUS_CHANGED = 15;
    protected final int CDAM_ON_LOW_MEMORY = 16;

    protected Boolean mLifeCycleTicking = false; // This must only be read/written from inside a synchronized(mLifeCycleLock) block
    /**
     * Guards mLifeCycleTicking, which is written on the caller's thread in setLifeCycleTick and
     * read on the dispatcher thread after each message.
     */
    protected final Object mLifeCycleLock = new Object();
    /**
     * Created once in onCreateCDAndroidBoot; every Message.obtain call in this class targets
     * mLifeCycleDispatcher, so events sent before onCreate would fail.
     */
    protected HandlerThread mLifeCycleDispatcherThread = null;
    protected LifeCycleDispatcher mLifeCycleDispatcher = null;

    /**
     * Cached in onCreate so the asset helper methods can open packaged files without a Context.
     */
    protected AssetManager mAssets = null;

    // Codes for life-cycle events
    public final int ANDROID_MSG_ON_CREATE = CDAM_ON_CREATE;
    /**
     * Public aliases of the first six lifecycle codes, with the same values.
     */
    public final int ANDROID_MSG_ON_START = CDAM_ON_START;
    public final int ANDROID_MSG_ON_RESUME = CDAM_ON_RESUME;
    public final int ANDROID_MSG_ON_PAUSE = CDAM_ON_PAUSE;
    public final int ANDROID_MSG_ON_STOP = CDAM_ON_STOP;
    public final int ANDROID_MSG_ON_DESTROY = CDAM_ON_DESTROY;

    // Key Events
    protected final int CDKM_ON_KEY_DOWN = 0;
    /**
     * Event kinds passed as the first argument of CDAndroidNativeCalls.onKeyEvent to say which key
     * callback produced the event.
     */
    protected final int CDKM_ON_KEY_UP = 1;
    protected final int CDKM_ON_KEY_MULTIPLE = 2;
    protected final int CDKM_ON_KEY_LONG_PRESS = 3;

    /**
     * Reads and so clears EGL's per-thread error flag, and when it is set logs a readable
     * description plus the current stack, letting each EGL call be followed by a check that pins
     * the failing step in the log.
     */
    private void checkEGLError()
    {
          int             error = mEGL.eglGetError();

          if( EGL10.EGL_SUCCESS != error )
          {
              switch( error )
              {
              case EGL10.EGL_NOT_INITIALIZED: Log.e("DorraLio","EGL_NOT_INITIALIZED - EGL is not initialized, or could not be initialized, for the specified display. Any command may generate this error."); break;
              case EGL10.EGL_BAD_ACCESS: Log.e("DorraLio","EGL_BAD_ACCESS - EGL cannot access a requested resource (for example, a context is bound in another thread). Any command accessing a named resource may generate this error."); break;
              case EGL10.EGL_BAD_ALLOC: Log.e("DorraLio","EGL_BAD_ALLOC - EGL failed to allocate resources for the requested operation. Any command allocating resources may generate this error."); break;
              case EGL10.EGL_BAD_ATTRIBUTE: Log.e("DorraLio","EGL_BAD_ATTRIBUTE - An unrecognized attribute or attribute value was passed in an attribute list. Any command taking an attribute parameter or attribute list may generate this error."); break;
              case EGL10.EGL_BAD_CONTEXT: Log.e("DorraLio","EGL_BAD_CONTEXT - An EGLContext argument does not name a valid EGLContext. Any command taking an EGLContext parameter may generate this error."); break;
              case EGL10.EGL_BAD_CONFIG: Log.e("DorraLio","EGL_BAD_CONFIG - An EGLConfig argument does not name a valid EGLConfig. Any command taking an EGLConfig parameter may generate this error."); break;
              case EGL10.EGL_BAD_CURRENT_SURFACE: Log.e("DorraLio","EGL_BAD_CURRENT_SURFACE - The current surface of the calling thread is a window, pbuffer, or pixmap that is no longer valid."); break;
              case EGL10.EGL_BAD_DISPLAY: Log.e("DorraLio","EGL_BAD_DISPLAY - An EGLDisplay argument does not name a valid EGLDisplay. Any command taking an EGLDisplay parameter may generate this error."); break;
              case EGL10.EGL_BAD_MATCH: Log.e("DorraLio","EGL_BAD_MATCH - Arguments are inconsistent; for example, an otherwise valid context requires buffers (e.g. depth or stencil) not allocated by an otherwise valid surface."); break;
              case EGL10.EGL_BAD_SURFACE: Log.e("DorraLio","EGL_BAD_SURFACE - An EGLSurface argument does not name a valid surface (window, pbuffer, or pixmap) configured for rendering. Any command taking an EGLSurface parameter may generate this error."); break;
              case EGL10.EGL_BAD_PARAMETER: Log.e("DorraLio","EGL_BAD_PARAMETER - One or more argument values are invalid. Any command taking parameters may generate this error."); break;
              case EGL10.EGL_BAD_NATIVE_PIXMAP: Log.e("DorraLio","EGL_BAD_NATIVE_PIXMAP - An EGLNativePixmapType argument does not refer to a valid native pixmap. Any command taking an EGLNativePixmapType parameter may generate this error."); break;
              case EGL10.EGL_BAD_NATIVE_WINDOW: Log.e("DorraLio","EGL_BAD_NATIVE_WINDOW - An EGLNativeWindowType argument does not refer to a valid native window. Any command taking an EGLNativeWindowType parameter may generate this error."); break;
              default: Log.e("DorraLio","EGLError: " + error); break;
              }
              // A fresh Throwable is used only to capture the stack of the EGL call site; nothing
              // is thrown.
              Log.d("DorraLio",Log.getStackTraceString(new Throwable()));
          }
    }

    /**
     * EGL returns the attribute through a one-element out-array; because Java zeroes new arrays, a
     * failed query returns 0, which the config filter in initializeEGL then rejects.
     */
    private int getEGLConfigAttrib(EGLDisplay display,EGLConfig config,int attribute)
    {
          int         value[] = new int[1];

          mEGL.eglGetConfigAttrib( display, config, attribute, value);
          checkEGLError();
          return value[0];
    }

    /**
     * Same out-array pattern as getEGLConfigAttrib, used for the surface width and height; a
     * failed query yields 0.
     */
    private int queryEGLSurface(EGLDisplay display,EGLSurface surface,int attribute)
    {
          int             value[] = new int[1];

          mEGL.eglQuerySurface( display, surface, attribute, value);
          checkEGLError();
          return value[0];
    }

    /**
     * Has an effect only when called before initializeEGL, because it changes both the orientation
     * check and which half of the aspect-ratio table is searched.
     */
    public void gameIsPortraitOnly()
    {
        // Tell us if the game is portrait-only
        mGameIsPortrait = true;
    }

    /**
     * Turns the self-sustaining tick loop on or off and returns the state it had before the call.
     */
    public boolean setLifeCycleTick(boolean state)
    {
        synchronized(mLifeCycleLock)
        {
            // The previous state is read under the lock so a concurrent call cannot also see false
            // and queue a second starting tick.
            boolean resultState = mLifeCycleTicking;
            if (resultState)
            {
                // Already running
            }
            else if (state)
            {
                // Start her up
                Message submitMessage = Message.obtain(mLifeCycleDispatcher, CDAM_TICK);
                // A tick is posted only on the false-to-true transition; once running,
                // handleMessage keeps the loop going, and turning ticking off just stops the
                // re-posting after the tick already queued.
                mLifeCycleDispatcher.sendMessage(submitMessage);
            }

            // Report and set cycle state
            mLifeCycleTicking = state;
            // Example: the first call with true returns false and posts one tick; a second call
            // with true returns true and posts nothing.
            return resultState;
        }
    }

    /**
     * Builds the EGL display, config, surface and context for the SurfaceView and returns true
     * only when all succeed and the orientation matches the game; it returns false without doing
     * anything when there is no surface holder or all three handles are already set.
     */
    public boolean initializeEGL()
    {
        boolean resultCode = true;

        Surface mainSurface;

        // Re-entry guard: an already complete setup takes the else branch and returns false, so
        // callers cannot use false alone to mean failure.
        if( (mSurfaceHolder != null) && (
            (mEGLDisplay == EGL10.EGL_NO_DISPLAY) ||
            (mEGLContext == EGL10.EGL_NO_CONTEXT) ||
            (mEGLSurface == EGL10.EGL_NO_SURFACE) ) )
        {
            // The holder's Surface must exist and be valid before eglCreateWindowSurface; checking
            // first gives a clear log instead of an EGL error.
            mainSurface = mSurfaceHolder.getSurface();
            if( mainSurface == null )
            {
                resultCode = false;
                Log.e("DorraLio","mainSurface == null!");
            }
            else if( mainSurface.isValid() == false )
            {
                resultCode = false;
                Log.e("DorraLio","mainSurface.isValid() = false!");
            }
            if( !resultCode )
            {
                return resultCode;
            }

            // Requested minimums are loose (4 bits per colour); the loop below applies the
            // stricter 5-6-5 colour and 16-bit depth rule itself.
            int[] configAttribs = {
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE,    EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_BLUE_SIZE,           4,
                EGL10.EGL_GREEN_SIZE,          4,
                EGL10.EGL_RED_SIZE,            4,
                EGL10.EGL_DEPTH_SIZE,         16,
                EGL10.EGL_NONE };

            EGLConfig   matchingConfig;

            int[] egl_context_attributes = {
                EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE };

            Log.i("DorraLio","CDAndroidBoot.initializeEGL(): Initializing EGL");

            // Clears any stale error left on this thread, so the following checkEGLError calls
            // report only errors from this setup.
            mEGL = (EGL10) EGLContext.getEGL();
            mEGL.eglGetError();

            // Find default display
            EGLDisplay display = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            checkEGLError();

            int[] version = new int[2];
            mEGL.eglInitialize(display, version);
            checkEGLError();

            Log.i("DorraLio","CDAndroidBoot.initializeEGL(): EGL version " + version[0] + "." + version[1]);

            // At most 32 matching configs are examined; eglChooseConfig writes the real count into
            // num_config.
            EGLConfig[] egl_configs = new EGLConfig[32];
            int [] num_config = new int[1];

            mEGL.eglChooseConfig (display, configAttribs, egl_configs, egl_configs.length, num_config);
            checkEGLError();

            // Default choice before the count is checked; when no config matches, the slot stays
            // null and the method returns false without using it.
            matchingConfig = egl_configs[0];

            if( num_config[0] <= 0 )
            {
                Log.e("DorraLio","CDAndroidBoot.initializeEGL(): No EGL configurations to pick from!");
                resultCode = false;
            }
            else
            {
                int numBits;
                int index, configIndex;
                // Start values that any qualifying config beats: fewest total bits starts high and
                // deepest depth starts at 0.
                int smallestNumBits = 32767;
                int largestDepth = 0;
                int configIndexToUse = -1;
                // Scans every returned config, logs its attributes, and keeps the best one by
                // deepest depth first and then fewest colour, alpha and stencil bits.
                for( index = 0; index < num_config[0]; index++ )
                {
                    configIndex = index;
                    int type = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_RENDERABLE_TYPE);

                    // Configs without the ES 2 bit are logged and skipped, even though the request
                    // list already asked for it.
                    if( (type & EGL_OPENGL_ES2_BIT) == 0 )
                    {
                        Log.e("DorraLio","*** Bad renderable type, not OpenGL ES 2.0!!");
                    }
                    else
                    {
                        int r = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_RED_SIZE);
                        int g = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_GREEN_SIZE);
                        int b = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_BLUE_SIZE);
                        int a = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_ALPHA_SIZE);
                        int depth = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_DEPTH_SIZE);
                        int id = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_CONFIG_ID);
                        int stencil = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_STENCIL_SIZE);
                        int buffer = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_BUFFER_SIZE);
                        int caveat = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_CONFIG_CAVEAT);
                        int nativeRenderable = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_NATIVE_RENDERABLE);
                        int colorBufferType = getEGLConfigAttrib(display,egl_configs[configIndex],EGL10.EGL_COLOR_BUFFER_TYPE);

                        Log.i("DorraLio","["+configIndex+"] Type="+type+" RGBA="+r+""+g+""+b+""+a+" Depth="+depth+" ID="+id+" buffer="+buffer+" stencil="+stencil+" caveat="+caveat+" native="+nativeRenderable+" colorBufferType="+colorBufferType);

                        // Only configs with at least 5-6-5 colour and 16-bit depth compete for
                        // selection.
                        if( (r >= 5) && (g >= 6) && (b >= 5) && (depth >= 16) )
                        {
                            numBits = r + g + b + a + stencil;
                            // Example: A (5,6,5,a0,s0,depth16) gives 16 bits and is taken; B
                            // (8,8,8,a8,s8,depth24) is taken because its depth is larger; C
                            // (5,6,5,a0,s0,depth24) then wins, since 16 < 40 and 24 >= 24.
                            if( ((numBits < smallestNumBits) && (depth >= largestDepth)) || (depth > largestDepth) )
                            {
                                smallestNumBits = numBits;
                                largestDepth = depth;
                                configIndexToUse = configIndex;
                                matchingConfig = egl_configs[configIndex];
                            }
                        }
                    }
                }
                // If nothing passes the filter, the first config EGL returned is used anyway.
                if( configIndexToUse == -1 )
                {
                    configIndexToUse = 0;
                    matchingConfig = egl_configs[0];
                }
                Log.i("DorraLio","smallestNumBits = " + smallestNumBits + " largestDepth = " + largestDepth + " bestChoice = " + configIndexToUse);

                // Read only to log it; the value does not affect the setup.
                int format = getEGLConfigAttrib(display,matchingConfig,EGL10.EGL_NATIVE_VISUAL_ID);
                checkEGLError();
                Log.i("DorraLio","format = " + format);

                // Create EGL surface
                Log.i("DorraLio","Before eglCreateWindowSurface()");
                // The SurfaceHolder is passed as the native window; no attribute list is given.
                EGLSurface surface = mEGL.eglCreateWindowSurface(display, matchingConfig, mSurfaceHolder, null);
                checkEGLError();
                Log.i("DorraLio","After eglCreateWindowSurface()");

                // Create EGL Context
                EGLContext context = mEGL.eglCreateContext(display, matchingConfig, EGL10.EGL_NO_CONTEXT, egl_context_attributes);
                // The context is created unshared (EGL_NO_CONTEXT) and with client version 2 from
                // egl_context_attributes.
                checkEGLError();
                Log.i("DorraLio","After eglCreateContext()");

                // Try to bind it
                if( mEGL.eglMakeCurrent(  display, surface, surface, context) == false )
                {
                    // On failure only the local handles are destroyed and the display terminated;
                    // the fields stay unset, so a later call will retry the whole setup.
                    Log.e("DorraLio","CDAndroidBoot.initializeEGL(): eglMakeCurrent() returned false!");
                    mEGL.eglDestroyContext( display, context );
                    mEGL.eglDestroySurface( display, surface );
                    mEGL.eglTerminate( display );
                    resultCode = false;
                }
                else
                {
                    int w, h;

                    checkEGLError();
                    Log.i("DorraLio","After eglMakeCurrent()");

                    // The real drawable size comes from the EGL surface, not the view, so it
                    // reflects what rendering will use.
                    w = queryEGLSurface( display, surface, EGL10.EGL_WIDTH );
                    h = queryEGLSurface( display, surface, EGL10.EGL_HEIGHT );

                    // The fields are set before the orientation check because deinitializeEGL
                    // works from these fields when it tears down a mismatched setup.
                    mEGLDisplay = display;
                    mEGLContext = context;
                    mEGLSurface = surface;
                    mScreenWidth = w;
                    mAspectCorrectedScreenWidth = w;
                    mScreenHeight = h;
                    mAspectCorrectedScreenHeight = h;

                    // A square surface passes for either orientation; a mismatch tears everything
                    // down and returns false, so the caller can retry after the surface is
                    // resized.
                    if( (mGameIsPortrait && (w > h)) ||
                        ((!mGameIsPortrait) && (h > w)) )
                    {
                        // Incorrect orientation!
                        deinitializeEGL();
                        Log.e("DorraLio","CDAndroidBoot.initializeEGL() Bad EGL Init, incorrect orientation, deinitializing...");
                        resultCode = false;
                    }
                    else
                    {
                        // Correct orientation!!
                        float vpListAspect[] =
                        {
                                16, 9,
                                3, 2,
                                4, 3,

                                9, 16,
                                2, 3,
                                3, 4,
                        };
                        int start, stop;
                        int numPixels = 0;
                        float aspect1, aspect2;

                        // Entries 0 to 5 hold the three landscape ratios as width,height pairs and
                        // entries 6 to 11 the three portrait ones; the loop steps two entries at a
                        // time.
                        if( mGameIsPortrait )
                        {
                            start = 6;
                            stop = 12;
                        }
                        else
                        {
                            start = 0;
                            stop = 6;
                        }

                        // Pick the largest area that fits the screen with one of the listed aspect ratios
                        for( index = start; index < stop; index=index+2 )
                        {
                            // Example for 1280x800 landscape: 16:9 gives 1280x720 (921600 pixels);
                            // 3:2 gives 1200x800 (960000), which replaces it; 4:3 gives 1067x800
                            // (853600), which does not.
                            aspect1 = vpListAspect[index];
                            aspect2 = vpListAspect[index+1];

                            // Tries keeping the full width and deriving the height, rounded to
                            // nearest; it is accepted only if it fits and covers more pixels than
                            // the best so far.
                            int th = (int)((w * (aspect2 / aspect1)) + 0.5f);
                            if( (th <= h) && ((w*th) > numPixels) )
                            {
                                numPixels = w*th;
                                mAspectCorrectedScreenWidth = w;
                                mAspectCorrectedScreenHeight = th;
                            }

                            // Same test with the full height kept and the width derived, so both
                            // ways of fitting each ratio compete.
                            int tw = (int)((h * (aspect1 / aspect2)) + 0.5f);
                            if( (tw <= w) && ((tw*h) > numPixels) )
                            {
                                numPixels = tw*h;
                                mAspectCorrectedScreenWidth = tw;
                                mAspectCorrectedScreenHeight = h;
                            }
                        }
                        // Continuing the 1280x800 example: the width offset is (1280-1200)/2 = 40
                        // and the height offset is 0.
                        mAspectCorrectedScreenWidthOffset = (mScreenWidth-mAspectCorrectedScreenWidth)/2;
                        mAspectCorrectedScreenHeightOffset = (mScreenHeight-mAspectCorrectedScreenHeight)/2;

                        // Re-reads the chosen config only for the summary log line.
                        int r = getEGLConfigAttrib(display,matchingConfig,EGL10.EGL_RED_SIZE);
                        int g = getEGLConfigAttrib(display,matchingConfig,EGL10.EGL_GREEN_SIZE);
                        int b = getEGLConfigAttrib(display,matchingConfig,EGL10.EGL_BLUE_SIZE);
                        int a = getEGLConfigAttrib(display,matchingConfig,EGL10.EGL_ALPHA_SIZE);
                        int depth = getEGLConfigAttrib(display,matchingConfig,EGL10.EGL_DEPTH_SIZE);

                        Log.i("DorraLio","Window="+mScreenWidth+"x"+mScreenHeight+" ("
                            +"("+mAspectCorrectedScreenWidth+"+"+mAspectCorrectedScreenWidthOffset+")"
                            +"x"
                            +"("+mAspectCorrectedScreenHeight+"+"+mAspectCorrectedScreenHeightOffset+")"
                            +") RGBA="+r+""+g+""+b+""+a+" Depth="+depth);

                        Log.i("DorraLio","CDAndroidBoot.initializeEGL(): Vendor = " + mEGL.eglQueryString(display, EGL10.EGL_VENDOR));
                        Log.i("DorraLio","CDAndroidBoot.initializeEGL(): Version = " + mEGL.eglQueryString(display, EGL10.EGL_VERSION));
                        Log.i("DorraLio","CDAndroidBoot.initializeEGL(): Extensions:");
                        String extensionsString = mEGL.eglQueryString(display, EGL10.EGL_EXTENSIONS);
                        if (null != extensionsString)
                        {
                            // Splits the space-separated extension list, logging one entry per
                            // line; the part after the last space is logged after the loop.
                            int lastIndex = 0, nextIndex = extensionsString.indexOf(' ');
                            while (-1 != nextIndex)
                            {
                                String extension = extensionsString.substring(lastIndex, nextIndex);
                                Log.i("DorraLio", "  " + extension);
                                lastIndex = nextIndex;
                                nextIndex = extensionsString.indexOf(' ', lastIndex + 1);
                            }
                            Log.i("DorraLio","  " + extensionsString.substring(lastIndex));
                        }

                        // Hands native code the full surface size and the centred viewport before
                        // initialization is flagged complete.
                        CDAndroidNativeCalls.initalizeEGLSuccessful(mScreenWidth, mScreenHeight,mAspectCorrectedScreenWidthOffset,mAspectCorrectedScreenHeightOffset,mAspectCorrectedScreenWidth,mAspectCorrectedScreenHeight);
                        mEGLInitialized = true;
                    }
                }
            }
        }
        else
        {
            resultCode = false;
        }

        return(resultCode);
    }

    /**
     * Unbinds and destroys whatever EGL objects exist, then resets the handles so a later
     * initializeEGL starts from scratch; nothing is touched when no display was recorded.
     */
    public void deinitializeEGL()
    {
        Log.i("DorraLio","CDAndroidBoot.deinitializeEGL()");

        if( mEGLDisplay != EGL10.EGL_NO_DISPLAY )
        {
            // The context and surface are released from the thread before they are destroyed.
            mEGL.eglMakeCurrent( mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );

            if( mEGLContext != EGL10.EGL_NO_CONTEXT )
            {
                mEGL.eglDestroyContext( mEGLDisplay, mEGLContext );
            }

            if( mEGLSurface != EGL10.EGL_NO_SURFACE )
            {
                mEGL.eglDestroySurface( mEGLDisplay, mEGLSurface );
            }

            mEGL.eglTerminate( mEGLDisplay );
        }
        
        // The handles are reset even when the display was already unset, so the method can be
        // called more than once.
        mEGLDisplay = EGL10.EGL_NO_DISPLAY;
        mEGLContext = EGL10.EGL_NO_CONTEXT;
        mEGLSurface = EGL10.EGL_NO_SURFACE;
    }

    /**
     * Presents the frame only when display, context and surface are all set; otherwise it does
     * nothing.
     */
    public void displayBackbuffer()
    {
        if( (mEGLContext != EGL10.EGL_NO_CONTEXT) &&
            (mEGLDisplay != EGL10.EGL_NO_DISPLAY) &&
            (mEGLSurface != EGL10.EGL_NO_SURFACE) )
        {
            mEGL.eglSwapBuffers( mEGLDisplay, mEGLSurface );
        }
    }

    /**
     * Creates the SurfaceView and registers its callbacks only once while mView is null; each
     * surface callback just queues a message, so native surface handling runs on the dispatcher
     * thread.
     */
    private void setupView()
    {
        // Check to see if the view has been set up yet
        if(mView == null)
        {
            // The Activity itself is the Context for the view.
            mView=new SurfaceView(this);

            mSurfaceHolder = mView.getHolder();
            // set the type and add the callback
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

            // Add callbacks for the surface -- init when CREATED, terminate when DESTROYED, etc
            mSurfaceHolder.addCallback( new SurfaceHolder.Callback()
            {
                // Called on the UI thread; only queues CDAM_SURFACE_CREATED for the dispatcher.
                public void surfaceCreated(SurfaceHolder holder)
                {
                    Log.d("DorraLio","CDAndroidBoot.surfaceCreated()");
                    Message submitMessage = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_CREATED);
                    mLifeCycleDispatcher.sendMessage(submitMessage);
                }

                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
                {
                    Log.d("DorraLio","CDAndroidBoot.surfaceChanged("+width+", "+height+")");
                    Bundle data = new Bundle();
                    data.putInt("format", format);
                    data.putInt("width", width);
                    data.putInt("height", height);
                    // Format and size travel in a Bundle as the message's obj; handleMessage
                    // unpacks the same three keys.
                    Message submitMessage = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_CHANGED, data);
                    mLifeCycleDispatcher.sendMessage(submitMessage);
                }

                public void surfaceDestroyed(SurfaceHolder holder)
                {
                    Log.d("DorraLio","CDAndroidBoot.surfaceDestroyed()");
                    Message submitMessage = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_DESTROYED);
                    mLifeCycleDispatcher.sendMessage(submitMessage);
                    // Clearing mView lets a later setupView call build and attach a new view.
                    mView = null;
                }
            });
            Log.d("DorraLio","CDAndroidBoot.setContentView("+mView+")");
            // Attaching the view starts the surface lifecycle that sends the callbacks above.
            setContentView(mView);
        }
    }


    /**
     * Activity creation work, run from onCreate before Kiwi's hook; the order of the steps inside
     * matters, as noted below.
     */
    protected void onCreateCDAndroidBoot(Bundle savedInstanceState)
    {
        Log.d("DorraLio","CDAndroidBoot.onCreate()");

        // Android requires window features to be requested before content is set, so this comes
        // before setupView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        mAssets = getAssets();

        // The dispatcher thread must exist before any Message.obtain(mLifeCycleDispatcher, ...)
        // below; it runs at urgent-display priority because it also drives the tick loop.
        if(mLifeCycleDispatcherThread == null)
        {
            mLifeCycleDispatcherThread = new HandlerThread("LifeCycleDispatcher", Process.THREAD_PRIORITY_URGENT_DISPLAY);
            mLifeCycleDispatcherThread.start();
            mLifeCycleDispatcher = new LifeCycleDispatcher(mLifeCycleDispatcherThread.getLooper());
        }

        // Hardware volume keys adjust the music stream while this Activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Full screen
        getWindow().setFlags(
                LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);

        // Signal the main game thread that we are creating an Android view
        Message createMessage = Message.obtain(mLifeCycleDispatcher, CDAM_ON_CREATE, this);
        // The Activity is sent as the message obj; the dispatcher passes it through to native
        // lifeCycleEvent as its second argument.
        mLifeCycleDispatcher.sendMessage(createMessage);

        // Set up View hierarchy
        setupView();
    }

    /**
     * Records the Activity in cachedActivity and calls the matching CDAndroidNativeCalls lifecycle
     * method on the UI thread; codes outside the six lifecycle states do nothing.
     */
    public void activateState(final Activity inActivity, final int inCDAMState)
    {
        // Stored before the Runnable is posted, so onActivityResultCDAndroidBoot can use this
        // Activity from then on.
        cachedActivity = inActivity;

        runOnUiThread( new Runnable() 
        {
            public void run()
            {
                switch(inCDAMState)
                {
                case CDAM_ON_CREATE:
                    CDAndroidNativeCalls.onCreate(inActivity, null);
                    break;
                case CDAM_ON_START:
                    CDAndroidNativeCalls.onStart(inActivity);
                    break;
                case CDAM_ON_RESUME:
                    CDAndroidNativeCalls.onResume();
                    break;
                case CDAM_ON_PAUSE:
                    CDAndroidNativeCalls.onPause();
                    break;
                case CDAM_ON_STOP:
                    CDAndroidNativeCalls.onStop();
                    break;
                case CDAM_ON_DESTROY:
                    CDAndroidNativeCalls.onDestroy();
                    break;
                }
            }
        } );
    }
    
    /**
     * Forwards an activity result to native code on the UI thread after the superclass has handled
     * it.
     */
    protected void onActivityResultCDAndroidBoot(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Uses the Activity last passed to activateState, or this one if none has been.
        final Activity activity = cachedActivity != null ? cachedActivity : this;

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                CDAndroidNativeCalls.onActivityResult(activity, requestCode, resultCode, data);
            }
        } );
    }

    @Override
    protected void onRestart()
    {
        Log.d("DorraLio","CDAndroidBoot.onRestart()");
        super.onRestart();
    }

    /**
     * Starts the FMOD device before telling native code about the start, so audio output is
     * running when that event is handled.
     */
    protected void onStartCDAndroidBoot()
    {
        Log.d("DorraLio","CDAndroidBoot.onStart()");
        super.onStart();
        
        mFMODAudioDevice.start();
        
        Message startMessage = Message.obtain(mLifeCycleDispatcher, CDAM_ON_START);
        mLifeCycleDispatcher.sendMessage(startMessage);
    }

    protected void onResumeCDAndroidBoot()
    {
        Log.d("DorraLio","CDAndroidBoot.onResume()");
        super.onResume();

        Message resumeMessage = Message.obtain(mLifeCycleDispatcher, CDAM_ON_RESUME);
        mLifeCycleDispatcher.sendMessage(resumeMessage);
    }

    /**
     * super.onPause runs first; native code learns of the pause later, asynchronously, on the
     * dispatcher thread.
     */
    protected void onPauseCDAndroidBoot()
    {
        Log.d("DorraLio","CDAndroidBoot.onPause()");
        super.onPause();

        Message pauseMessage = Message.obtain(mLifeCycleDispatcher, CDAM_ON_PAUSE);
        mLifeCycleDispatcher.sendMessage(pauseMessage);
    }

    protected void onStopCDAndroidBoot()
    {
        Log.d("DorraLio","CDAndroidBoot.onStop()");
        super.onStop();
        
        // Audio output stops here, while the STOP event reaches native code later through the
        // dispatcher.
        mFMODAudioDevice.stop();

        Message stopMessage = Message.obtain(mLifeCycleDispatcher, CDAM_ON_STOP);
        mLifeCycleDispatcher.sendMessage(stopMessage);
    }

    /**
     * Shuts down in a fixed order: stop ticking, deliver DESTROY synchronously on this thread,
     * quit the dispatcher looper, then end the process.
     */
    protected void onDestroyCDAndroidBoot()
    {
        Log.d("DorraLio","CDAndroidBoot.onDestroy()");
        super.onDestroy();

        // Stop ticks
        setLifeCycleTick(false);

        // Send the destroy event directly instead of queuing it
        CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_DESTROY, null, null, 0, 0, 0, 0);

        // Ends the looper, no more messages can be received
        mLifeCycleDispatcher.getLooper().quit();
        
        // Ends the whole process, so nothing queued on any thread runs after this.
        System.exit(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d("DorraLio","onWindowFocusChanged(" + hasFocus + ")");

        int focusState = 0;
        if(hasFocus)
        {
            // Gaining focus
            focusState = 1;
        }

        // Focus is passed as arg1, 1 for gained and 0 for lost, and reaches native code as the
        // fourth argument of lifeCycleEvent.
        Message focusMessage = Message.obtain(mLifeCycleDispatcher, CDAM_ON_FOCUS_CHANGED);
        focusMessage.arg1 = focusState;
        mLifeCycleDispatcher.sendMessage(focusMessage);
    }

    /**
     * Forwards touches only when the superclass did not consume them; the event counts as handled
     * if native code returns true for any pointer sample.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean ret = super.onTouchEvent(event);

        if( ret == false )
        {
            // Batched motion events hold earlier samples in their history; those are sent first,
            // oldest first, then the current sample.
            int histsize = event.getHistorySize();
            int pointerCount = event.getPointerCount();
            int action = event.getAction();
            long timeStamp;
            int pointerID;
            float x,y;
            int nonPrimaryID;

            // Outer loop over history samples, inner loop over pointers; each call carries the
            // pointer index, count, raw action and ID, plus the history index and size.
            for( int h = 0; h < histsize; h++ )
            {
                timeStamp = event.getHistoricalEventTime(h);

                for( int p = 0; p < pointerCount; p++ )
                {
                    pointerID = event.getPointerId(p);
                    x = event.getHistoricalX(p, h);
                    y = event.getHistoricalY(p, h);

                    nonPrimaryID = -1;
                    if( ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) ||
                        ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) )
                    {
                        // For pointer-down and pointer-up actions, the action word encodes the
                        // index of the pointer that changed; that index is turned into its stable
                        // pointer ID.
                        int ipid = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                        nonPrimaryID = event.getPointerId(ipid);
                    }

                    if( CDAndroidNativeCalls.onTouchEvent(p, pointerCount, action, pointerID, nonPrimaryID, x, y, timeStamp, true, h, histsize) )
                    {
                        ret = true;
                    }
                }
            }

            // The current sample is sent with the history flag false and zero history index and
            // size, so native code can tell it from the historical ones.
            timeStamp = event.getEventTime();
            for( int p = 0; p < pointerCount; p++ )
            {
                pointerID = event.getPointerId(p);
                x = event.getX(p);
                y = event.getY(p);

                nonPrimaryID = -1;
                if( ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) ||
                    ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) )
                {
                    int ipid = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    nonPrimaryID = event.getPointerId(ipid);
                }

                if( CDAndroidNativeCalls.onTouchEvent(p, pointerCount, action, pointerID, nonPrimaryID, x, y, timeStamp, false, 0, 0 ) )
                {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Native code gets the key first; only keys it does not handle fall through to the default
     * Activity handling, such as Back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;

        if (CDAndroidNativeCalls.onKeyEvent (CDKM_ON_KEY_DOWN, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), event.getUnicodeChar(), null, event.getEventTime()))
            result = true;
        else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result;
        if (CDAndroidNativeCalls.onKeyEvent (CDKM_ON_KEY_UP, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), event.getUnicodeChar(), null, event.getEventTime()))
            result = true;
        else
            result = super.onKeyUp(keyCode, event);
            
        return result;
    }

    /**
     * Unlike key down and up, the superclass gets first chance here, and native code sees only
     * what it did not consume.
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        boolean ret = super.onKeyMultiple(keyCode, repeatCount, event);

        if( ret == false )
        {
            // Special Case.  KEYCODE_UNKNOWN means the string is in the event
            if( keyCode == KeyEvent.KEYCODE_UNKNOWN )
            {
                // With KEYCODE_UNKNOWN the event carries a character string instead of a single
                // key, so getCharacters is passed; otherwise null is passed.
                if (CDAndroidNativeCalls.onKeyEvent (CDKM_ON_KEY_MULTIPLE, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), event.getUnicodeChar(), event.getCharacters(), event.getEventTime()))
                    ret = true;
            }
            else
            {
                if (CDAndroidNativeCalls.onKeyEvent (CDKM_ON_KEY_MULTIPLE, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), event.getUnicodeChar(), null, event.getEventTime()))
                    ret = true;
            }
        }

        return ret;
    }

    /**
     * As with onKeyMultiple, the superclass gets first chance and native code receives only
     * unconsumed long presses.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        boolean ret = super.onKeyLongPress(keyCode, event);

        if( ret == false )
        {
            if (CDAndroidNativeCalls.onKeyEvent (CDKM_ON_KEY_LONG_PRESS, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), event.getUnicodeChar(), null, event.getEventTime()))
                ret = true;
        }

        return ret;
    }

    @Override
    public void onLowMemory()
    {
        Log.i("DorraLio", "onLowMemory()");
        // Queued like the other lifecycle events, so native code handles low memory on the
        // dispatcher thread.
        Message lowMemoryMessage = Message.obtain(mLifeCycleDispatcher, CDAM_ON_LOW_MEMORY);
        mLifeCycleDispatcher.sendMessage(lowMemoryMessage);
    }

    //method to open an asset and return a reference to an AssetFileDescriptor
    public AssetFileDescriptor assetOpen(final String fileName) {
        // Returns null when the asset cannot be opened, so callers must check before using the
        // other asset helpers. openFd also fails for assets stored compressed in the package,
        // which lands in the FileNotFoundException branch.
        AssetFileDescriptor assetFile = null;
        try
        {
            assetFile = mAssets.openFd(fileName);
        }
        catch(FileNotFoundException ex)
        {
            Log.e("DorraLio", "File not found: " + fileName);
        }
        catch(IOException e) {
            Log.e("DorraLio","Error in CDAndroidBoot.assetOpen():" + e.toString());
            Log.e("DorraLio","Stack Trace: " + Log.getStackTraceString(e));
        }
        return assetFile;
    }

    /**
     * Thin accessor; the descriptor is shared by the whole package file, so reads must use the
     * start offset and length below.
     */
    public FileDescriptor assetGetFileDescriptor(AssetFileDescriptor assetFile) {
        return assetFile.getFileDescriptor();
    }

    /**
     * Byte offset of this asset inside the file returned by assetGetFileDescriptor.
     */
    public long assetGetStartOffset(AssetFileDescriptor assetFile) {
        return assetFile.getStartOffset();
    }

    /**
     * Length in bytes of the asset's region, to be used together with the start offset.
     */
    public long assetGetLength(AssetFileDescriptor assetFile) {
        return assetFile.getLength();
    }

    //method to close an asset opened with assetOpen
    public void assetClose(AssetFileDescriptor assetFile) {
        // Errors on close are only logged, so callers never see an exception from this method.
        try
        {
            assetFile.close();
        }
        catch(IOException e) {
            Log.e("DorraLio","Error in CDAndroidBoot.assetClose():" + e.toString());
            Log.e("DorraLio","Stack Trace: " + Log.getStackTraceString(e));
        }
    }
    
    /**
     * Runs on the lifecycle HandlerThread and turns each queued code into a
     * CDAndroidNativeCalls.lifeCycleEvent call, then keeps the tick loop going while ticking is
     * enabled.
     */
    private final class LifeCycleDispatcher extends Handler
    {
        LifeCycleDispatcher(Looper looper)
        {
            super(looper);
        }

        /**
         * Every native callback made here runs on the dispatcher thread, not the UI thread, so
         * native code sees lifecycle, surface and tick events in the order they were queued.
         */
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case CDAM_ON_CREATE:
                // Only CREATE passes msg.obj, which is the Activity attached in
                // onCreateCDAndroidBoot.
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, msg.obj, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_START:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_RESUME:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_PAUSE:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_STOP:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_DESTROY:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                // Quitting the looper here would drop any later messages; onDestroyCDAndroidBoot
                // sends DESTROY directly instead of queuing it.
                getLooper().quit();
                break;
            case CDAM_ON_FOCUS_CHANGED:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, msg.arg1, 0, 0, 0);
                break;
            case CDAM_TICK:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_SURFACE_CREATED:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_SURFACE_CHANGED:
                // A SURFACE_CHANGED message without its Bundle is skipped rather than sending
                // zeros to native code.
                Bundle data = (Bundle)msg.obj;
                if (data != null)
                {
                    int format = data.getInt("format");
                    int width = data.getInt("width");
                    int height = data.getInt("height");
                    CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, format, width, height, 0);
                }
                break;
            case CDAM_SURFACE_DESTROYED:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            case CDAM_ON_LOW_MEMORY:
                CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
                break;
            default:
                //Pass along
                super.handleMessage(msg);
                break;
            }

            //Keep ticking while ticks are enabled
            synchronized(mLifeCycleLock)
            {
                // A tick is queued after any message, not only after ticks; the hasMessages check
                // keeps at most one pending tick, so other events cannot multiply them.
                if(mLifeCycleTicking)
                {
                    // Make sure we don't end up piling up lots of ticks
                    if(!hasMessages(CDAM_TICK))
                    {
                        Message submitMessage = Message.obtain(mLifeCycleDispatcher, CDAM_TICK);
                        mLifeCycleDispatcher.sendMessage(submitMessage);
                    }
                }
            }            
        }
    }

    /**
     * Kiwi gets the result first; only results it does not handle go to this class's handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( Kiwi.onActivityResult(this, requestCode, resultCode, data) == false )
          onActivityResultCDAndroidBoot(requestCode, resultCode, data);
    }

    /**
     * This class's create logic runs before Kiwi's, so the dispatcher thread and view exist when
     * Kiwi's hook runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        onCreateCDAndroidBoot(savedInstanceState);
        Kiwi.onCreate(this, false);
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        // Kiwi may provide the dialog for this id; otherwise the default Activity behaviour is
        // used.
        Dialog dialog = Kiwi.onCreateDialog(this, id);
        if( dialog != null )
        return dialog;
        return super.onCreateDialog(id);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args)
    {
        // Only the id is passed to Kiwi here; args is used only in the fallback.
        Dialog dialog = Kiwi.onCreateDialog(this, id);
        if( dialog != null )
          return dialog;
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onDestroy()
    {
        onDestroyCDAndroidBoot();
        Kiwi.onDestroy(this);
    }

    @Override
    public void onPause()
    {
        onPauseCDAndroidBoot();
        Kiwi.onPause(this);
    }

    @Override
    public void onResume()
    {
        onResumeCDAndroidBoot();
        Kiwi.onResume(this);
    }

    @Override
    public void onStart()
    {
        onStartCDAndroidBoot();
        Kiwi.onStart(this);
    }

    @Override
    public void onStop()
    {
        onStopCDAndroidBoot();
        Kiwi.onStop(this);
    }
}
