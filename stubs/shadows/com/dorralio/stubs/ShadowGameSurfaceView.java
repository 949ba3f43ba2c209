/*
 * Stand-in for the device's display: a Robolectric shadow of SurfaceView whose holder hands out a
 * valid Surface and gives the size of the last surfaceChanged that it emitted as its surface frame.
 */
package com.dorralio.stubs;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowGameSurfaceView extends ShadowSurfaceView
{
    public static class DisplayHolder extends FakeSurfaceHolder
    {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private Rect frame = null;

        @Override
        public Surface getSurface()
        {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame()
        {
            return frame;
        }

        @Override
        public void emitSurfaceChanged(int format, int width, int height)
        {
            frame = new Rect(0, 0, width, height);
            super.emitSurfaceChanged(format, width, height);
        }
    }

    private final DisplayHolder holder = new DisplayHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder()
    {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder()
    {
        return holder;
    }
}
