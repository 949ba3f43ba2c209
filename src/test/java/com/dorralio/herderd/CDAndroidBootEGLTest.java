/*
 * Tests CDAndroidBoot's EGL setup and asset access under Robolectric. It covers which config
 * initializeEGL picks from those StubEGL10 offers, the rectangle it reports to the engine, when it
 * refuses or tears down, the order of deinitializeEGL's calls, and reading an asset through its
 * file descriptor. The chosen config is read from the eglCreateContext entry in StubEGL10's call
 * log, where configs are named by their position counting from 1. The surface size comes from
 * emitting surfaceChanged on the view's holder, and initializeEGL fails if that has not happened.
 */
package com.dorralio.herderd;

import static javax.microedition.khronos.egl.EGL10.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;

import com.dorralio.stubs.ShadowCDAndroidNativeCalls;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.StubEGL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDAndroidBootEGLTest
{
    /**
     * Each array is a list of EGL attribute key and value pairs; the first two pairs are the same
     * in all four, so the configs differ only in colour, depth and stencil sizes.
     */
    private static final int[] RGB565_DEPTH16 = { EGL_RENDERABLE_TYPE, 4, EGL_SURFACE_TYPE, EGL_WINDOW_BIT,
            EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6, EGL_BLUE_SIZE, 5, EGL_DEPTH_SIZE, 16 };
    private static final int[] RGBA8888_DEPTH24_STENCIL8 = { EGL_RENDERABLE_TYPE, 4, EGL_SURFACE_TYPE, EGL_WINDOW_BIT,
            EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8, EGL_DEPTH_SIZE, 24, EGL_STENCIL_SIZE, 8 };
    private static final int[] RGB888_DEPTH24 = { EGL_RENDERABLE_TYPE, 4, EGL_SURFACE_TYPE, EGL_WINDOW_BIT,
            EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_DEPTH_SIZE, 24 };
    private static final int[] RGB444_DEPTH16 = { EGL_RENDERABLE_TYPE, 4, EGL_SURFACE_TYPE, EGL_WINDOW_BIT,
            EGL_RED_SIZE, 4, EGL_GREEN_SIZE, 4, EGL_BLUE_SIZE, 4, EGL_DEPTH_SIZE, 16 };

    private CDAndroidBoot boot;

    @Before
    public void setUp()
    {
        EngineCalls.clear();
        // With no arguments StubEGL10 offers no configs, so a test that needs one sets it itself.
        StubEGL10.setConfigs();
        boot = Robolectric.buildActivity(CDAndroidBoot.class).create().get();
    }

    private void surfaceChanged(int width, int height)
    {
        // Only the size varies between calls; the pixel format is always RGB_565.
        shadowOf(boot.mView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, width, height);
    }

    private List<Object> eglReport()
    {
        // Returns the arguments of the last initalizeEGLSuccessful report, or null if none has
        // been made.
        List<ShadowCDAndroidNativeCalls.Call> reports = EngineCalls.named(null, "initalizeEGLSuccessful");
        return reports.isEmpty() ? null : reports.get(reports.size() - 1).args;
    }

    /** The config that EGL was initialised with, among the ones given. */
    private String pick(int[]... configs)
    {
        // Tearing down first resets the handles, because initializeEGL returns false while all
        // three are already set.
        boot.deinitializeEGL();
        StubEGL10.setConfigs(configs);
        assertTrue(boot.initializeEGL());
        return StubEGL10.calls.stream().filter(c -> c.startsWith("eglCreateContext")).findFirst().get();
    }

    @Test
    public void initializeReportsTheAspectCorrectedRectangleOfTheBestConfig()
    {
        StubEGL10.setConfigs(RGB565_DEPTH16, RGBA8888_DEPTH24_STENCIL8);
        // For a 1280x800 surface the report is the surface size, then x 40, y 0 and a 1200x800
        // rectangle, centred because (1280 - 1200) / 2 = 40.
        surfaceChanged(1280, 800);

        assertTrue(boot.initializeEGL());
        assertEquals(Arrays.asList(1280, 800, 40, 0, 1200, 800), eglReport());
        // config2 is RGBA8888 with depth 24 and stencil 8, chosen over the RGB565 depth-16 config
        // listed first.
        assertTrue(StubEGL10.calls.contains("eglCreateContext config2"));
        // With all three handles set there is nothing to do.
        assertFalse(boot.initializeEGL());
    }

    @Test
    public void configRulesPreferDepthThenFewerBitsAndFallBackToTheFirst()
    {
        surfaceChanged(1280, 800);
        // Both configs have depth 24, so the one with fewer colour bits, RGB888 in second place,
        // wins.
        assertEquals("eglCreateContext config2", pick(RGBA8888_DEPTH24_STENCIL8, RGB888_DEPTH24));
        // Depth 24 beats depth 16 even though the depth-24 config has more colour bits.
        assertEquals("eglCreateContext config1", pick(RGBA8888_DEPTH24_STENCIL8, RGB565_DEPTH16));
        // Two identical configs leave no rule to choose between them, so the first is taken.
        assertEquals("eglCreateContext config1", pick(RGB444_DEPTH16, RGB444_DEPTH16));
    }

    @Test
    public void initializeFailsWithoutConfigsOrSurfaceAndTearsDownTheWrongOrientation()
    {
        surfaceChanged(1280, 800);
        // There is a surface but no configs, so initializeEGL fails.
        assertFalse(boot.initializeEGL());

        boot = Robolectric.buildActivity(CDAndroidBoot.class).create().get();
        StubEGL10.setConfigs(RGB565_DEPTH16);
        // A fresh activity has configs but no surface size yet, and it fails as well.
        assertFalse(boot.initializeEGL());

        // In portrait-only mode, a landscape surface makes initializeEGL fail without reporting,
        // call eglTerminate and leave the display as EGL_NO_DISPLAY.
        boot.gameIsPortraitOnly();
        surfaceChanged(1280, 800);
        StubEGL10.calls.clear();
        assertFalse(boot.initializeEGL());
        assertNull(eglReport());
        assertTrue(StubEGL10.calls.contains("eglTerminate"));
        assertSame(EGL_NO_DISPLAY, boot.mEGLDisplay);

        // Once the surface is portrait, the rectangle turns on its side: x 0, y 40, 800x1200.
        surfaceChanged(800, 1280);
        assertTrue(boot.initializeEGL());
        assertEquals(Arrays.asList(800, 1280, 0, 40, 800, 1200), eglReport());
    }

    @Test
    public void backbufferSwapsOnlyWhileInitializedAndDeinitializeTearsDownInOrder()
    {
        StubEGL10.setConfigs(RGB565_DEPTH16);
        surfaceChanged(1280, 800);
        // Before initialisation, displayBackbuffer makes no swap.
        boot.displayBackbuffer();
        assertFalse(StubEGL10.calls.contains("eglSwapBuffers"));
        assertTrue(boot.initializeEGL());
        boot.displayBackbuffer();
        assertTrue(StubEGL10.calls.contains("eglSwapBuffers"));

        StubEGL10.calls.clear();
        // Teardown calls eglMakeCurrent, then destroys the context, destroys the surface and
        // terminates, in that order, and resets all three handles; the later displayBackbuffer
        // adds nothing to the log.
        boot.deinitializeEGL();
        boot.displayBackbuffer();
        assertEquals(Arrays.asList("eglMakeCurrent", "eglDestroyContext", "eglDestroySurface", "eglTerminate"), StubEGL10.calls);
        assertSame(EGL_NO_DISPLAY, boot.mEGLDisplay);
        assertSame(EGL_NO_CONTEXT, boot.mEGLContext);
        assertSame(EGL_NO_SURFACE, boot.mEGLSurface);
    }

    @Test
    public void assetsReadBackThroughTheirDescriptorAndAMissingOneIsNull() throws IOException
    {
        // An AssetFileDescriptor can cover a region of a larger file, so the bytes are read from
        // its start offset for its reported length, not from position 0.
        AssetFileDescriptor asset = boot.assetOpen("sample.bin");
        ByteBuffer bytes = ByteBuffer.allocate((int) boot.assetGetLength(asset));
        new FileInputStream(boot.assetGetFileDescriptor(asset)).getChannel().read(bytes, boot.assetGetStartOffset(asset));
        assertArrayEquals("herderd asset bytes\n".getBytes(StandardCharsets.UTF_8), bytes.array());

        // After assetClose the descriptor is no longer valid; an unknown asset name returns null
        // rather than throwing.
        boot.assetClose(asset);
        assertFalse(boot.assetGetFileDescriptor(asset).valid());
        assertNull(boot.assetOpen("missing.bin"));
    }
}
