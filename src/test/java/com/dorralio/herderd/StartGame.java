/*
 * A 1280 by 800 surface, one touch at its centre and one space key reach the activity between
 * resume and pause. The calls are printed only after EngineCalls idles the activity's dispatcher
 * looper, so calls still queued on that thread are included.
 */
package com.dorralio.herderd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.dorralio.stubs.ShadowCDAndroidNativeCalls.Call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * The README's start command: Robolectric plays the host. It launches the manifest's launcher
 * activity, takes it through a short session and prints what the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
    @Test
    public void start() throws ClassNotFoundException
    {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest names no launcher activity, and
        // the next line then fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create().start().resume().visible();
        // This cast throws ClassCastException unless the launcher activity is a CDAndroidBoot.
        CDAndroidBoot boot = (CDAndroidBoot) controller.get();

        FakeSurfaceHolder holder = shadowOf(boot.mView).getFakeSurfaceHolder();
        // Robolectric creates no real surface, so each registered callback is told of it by hand
        // before surfaceChanged follows, in the order a device uses.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 800);

        long now = SystemClock.uptimeMillis();
        boot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 640, 400, 0));
        boot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        controller.pause().stop();

        for (Call call : EngineCalls.named(boot, null))
            System.out.println("engine: " + call);
    }
}
