/*
 * Tests how CDAndroidBoot passes Android events to the engine under Robolectric. It covers
 * lifecycle and surface events, touches, keys, focus and low memory, activity results, dialogs,
 * activateState and the tick loop, each checked through the calls EngineCalls recorded. setUp only
 * creates the activity, so each test drives later lifecycle steps in order through its
 * ActivityController. events() reduces this activity's lifeCycleEvent calls to their first
 * argument, a number compared as-is. Several tests check arrival order, because some calls wait on
 * the main looper or the lifecycle dispatcher thread before reaching the engine.
 */
package com.dorralio.herderd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.dorralio.stubs.ShadowCDAndroidNativeCalls.Call;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.fmod.FMODAudioDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CDAndroidBootTest
{
    private ActivityController<CDAndroidBoot> controller;
    private CDAndroidBoot boot;

    /** Turns System.exit into an exception that remembers the status. */
    @DoNotInstrument
    static final class ExitTrap extends SecurityManager
    {
        /**
         * Status passed to the last System.exit attempt, or null if none was made while the trap
         * was installed.
         */
        Integer status;

        @Override
        public void checkExit(int status)
        {
            // The status is saved before throwing; throwing stops the exit, so the JVM running the
            // tests keeps going.
            this.status = status;
            throw new SecurityException("exit " + status);
        }

        /**
         * Every other permission check is allowed, so installing the trap affects nothing but
         * exit.
         */
        @Override
        public void checkPermission(Permission perm) {}

        @Override
        public void checkPermission(Permission perm, Object context) {}
    }

    @Before
    public void setUp()
    {
        EngineCalls.clear();
        // Only create has run; each test drives start, resume and later steps through controller.
        controller = Robolectric.buildActivity(CDAndroidBoot.class).create();
        boot = controller.get();
    }

    private List<Integer> events()
    {
        // Keeps the first argument of each lifeCycleEvent recorded for this activity.
        return EngineCalls.named(boot, "lifeCycleEvent").stream().map(c -> (Integer) c.args.get(0)).collect(Collectors.toList());
    }

    private FakeSurfaceHolder holder()
    {
        return shadowOf(boot.mView).getFakeSurfaceHolder();
    }

    @Test
    public void launchQueuesCreateAheadOfSurfaceAndShowsSurfaceView()
    {
        // Calls surfaceCreated by hand on every registered callback, which adds event 12 after the
        // 1 recorded at create.
        for (SurfaceHolder.Callback callback : holder().getCallbacks())
            callback.surfaceCreated(holder());

        assertTrue(boot.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((boot.getWindow().getAttributes().flags & LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(boot.mLifeCycleDispatcherThread.isAlive());
        // Event 1 comes before 12, and the first event's second argument is the activity itself.
        assertEquals(Arrays.asList(1, 12), events());
        assertSame(boot, EngineCalls.named(boot, "lifeCycleEvent").get(0).args.get(1));
        // The surface view is the first child of the content frame.
        assertSame(boot.mView, ((ViewGroup) boot.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void lifecycleReachesEngineInOrderAndDestroyExits() throws InterruptedException
    {
        // The FMOD device is private and read by reflection; it runs from start until stop.
        FMODAudioDevice fmod = ReflectionHelpers.getField(boot, "mFMODAudioDevice");
        controller.start();
        assertTrue(fmod.isRunning());
        controller.resume().pause().stop();
        assertFalse(fmod.isRunning());
        // Each step from create to stop adds the next number, 1 through 5, in order.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), events());

        // Ticking is switched on first, so destroy can be shown to stop it and end the dispatcher
        // thread.
        boot.setLifeCycleTick(true);
        ExitTrap trap = new ExitTrap();
        // The old security manager is restored in finally, so the trap never outlives this test.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(trap);
        try
        {
            // destroy attempts System.exit; the trap records status 0 and throws, and the catch
            // below swallows the exception.
            controller.destroy();
        }
        catch (RuntimeException exitTrapped)
        {
        }
        finally
        {
            System.setSecurityManager(old);
        }
        assertEquals(Integer.valueOf(0), trap.status);
        assertFalse(boot.mLifeCycleTicking);
        // The timeout keeps a thread that never stops from hanging the test.
        boot.mLifeCycleDispatcherThread.join(5000);
        assertFalse(boot.mLifeCycleDispatcherThread.isAlive());
        List<Object> events = EngineCalls.named(null, "lifeCycleEvent").stream().map(c -> c.args.get(0)).collect(Collectors.toList());
        // Tick events, 11, are removed because how many arrive before destroy depends on thread
        // timing; destroy itself adds 6.
        events.removeIf(event -> event.equals(11));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), events);
    }

    @Test
    public void surfaceEventsAreForwardedAndDestroyLetsSetupViewBuildAFreshView()
    {
        FakeSurfaceHolder holder = holder();
        Object firstView = boot.mView;
        // Created, changed and destroyed add events 12, 13 and 14.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGB_565, 1280, 800);
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);

        assertEquals(Arrays.asList(1, 12, 13, 14), events());
        // The changed event carries two nulls, then the pixel format, width and height, then a
        // trailing 0.
        assertEquals(Arrays.asList(13, null, null, PixelFormat.RGB_565, 1280, 800, 0), EngineCalls.named(boot, "lifeCycleEvent").get(2).args);
        // surfaceDestroyed clears mView, and calling the private setupView by reflection builds a
        // new view rather than reusing the first.
        assertNull(boot.mView);
        ReflectionHelpers.callInstanceMethod(boot, "setupView");
        assertNotNull(boot.mView);
        assertNotSame(firstView, boot.mView);
    }

    @Test
    public void touchSendsEveryPointerOfEachHistoricalSampleThenOfTheCurrentOne()
    {
        MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        pointers[0].id = 3;
        pointers[1].id = 7;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = 10; coords[0].y = 11; coords[1].x = 20; coords[1].y = 21;
        // The action has pointer index 1 shifted into its index bits, and that full value is
        // passed to the engine unchanged as the third argument.
        int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The first sample, at time 100, has x 10 and 20; addBatch moves it into history and adds
        // a current sample at 200 with x 30 and 40, leaving y at 11 and 21.
        MotionEvent event = MotionEvent.obtain(0, 100, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        coords[0].x = 30; coords[1].x = 40;
        event.addBatch(200, coords, 0);

        assertFalse(boot.dispatchTouchEvent(event));

        // Two pointers times two samples gives four calls, historical first. Each call carries the
        // pointer index, the count, the action, the pointer id, the id at the action's index (7),
        // x, y and time; the ninth argument is true only for the historical sample.
        List<Call> touches = EngineCalls.named(boot, "onTouchEvent");
        assertEquals(4, touches.size());
        assertEquals(Arrays.asList(0, 2, action, 3, 7, 10f, 11f, 100L, true, 0, 1), touches.get(0).args);
        assertEquals(Arrays.asList(1, 2, action, 7, 7, 20f, 21f, 100L, true, 0, 1), touches.get(1).args);
        assertEquals(Arrays.asList(0, 2, action, 3, 7, 30f, 11f, 200L, false, 0, 0), touches.get(2).args);
        assertEquals(Arrays.asList(1, 2, action, 7, 7, 40f, 21f, 200L, false, 0, 0), touches.get(3).args);
    }

    @Test
    public void keysDownAndUpGoToEngineFirstThenToAndroid()
    {
        controller.start().resume().visible();
        assertTrue(boot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(boot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

        List<Call> keys = EngineCalls.named(boot, "onKeyEvent");
        // The first argument is 0 for the down event and 1 for the up, with the key code third.
        assertEquals(Arrays.asList(0, 1), keys.stream().map(c -> c.args.get(0)).collect(Collectors.toList()));
        assertEquals(KeyEvent.KEYCODE_BACK, keys.get(1).args.get(2));
        // The engine declined, so Android's own back handling finished the activity.
        assertTrue(boot.isFinishing());
    }

    @Test
    public void multipleAndLongPressGoToEngineWhenAndroidDeclines()
    {
        // The key event built from a string is forwarded as ACTION_MULTIPLE with KEYCODE_UNKNOWN,
        // and the characters "hi" are the ninth argument.
        boot.dispatchKeyEvent(new KeyEvent(5, "hi", 0, 0));
        KeyEvent repeated = new KeyEvent(5, 5, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3);
        // onKeyMultiple and onKeyLongPress reach the engine with first arguments 2 and 3; the
        // repeated key has no characters, so its ninth argument is null.
        boot.onKeyMultiple(KeyEvent.KEYCODE_A, 3, repeated);
        boot.onKeyLongPress(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

        List<Call> keys = EngineCalls.named(boot, "onKeyEvent");
        assertEquals(Arrays.asList(2, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_UNKNOWN), keys.get(0).args.subList(0, 3));
        assertEquals("hi", keys.get(0).args.get(8));
        assertEquals(Arrays.asList(2, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A), keys.get(1).args.subList(0, 3));
        assertNull(keys.get(1).args.get(8));
        assertEquals(Arrays.asList(3, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), keys.get(2).args.subList(0, 3));
    }

    @Test
    public void focusAndLowMemoryAreForwarded()
    {
        // Focus gained and focus lost both arrive as 15, with 1 or 0 as the fourth argument; low
        // memory arrives as 16.
        boot.onWindowFocusChanged(true);
        boot.onWindowFocusChanged(false);
        boot.onLowMemory();

        List<Call> events = EngineCalls.named(boot, "lifeCycleEvent");
        assertEquals(Arrays.asList(1, 15, 15, 16), events());
        assertEquals(1, events.get(1).args.get(3));
        assertEquals(0, events.get(2).args.get(3));
    }

    @Test
    public void activityResultGoesToEngineWithTheCachedActivityElseThisOne()
    {
        Activity other = Robolectric.buildActivity(Activity.class).get();
        // Results carry this activity until activateState names another, then that one; the other
        // arguments are the request code, the result code and the data.
        boot.onActivityResult(5, Activity.RESULT_OK, null);
        boot.activateState(other, 99);
        boot.onActivityResult(6, Activity.RESULT_CANCELED, null);

        List<Call> results = EngineCalls.named(boot, "onActivityResult");
        assertEquals(Arrays.asList(boot, 5, Activity.RESULT_OK, null), results.get(0).args);
        assertEquals(Arrays.asList(other, 6, Activity.RESULT_CANCELED, null), results.get(1).args);
    }

    @Test
    public void dialogsFallBackToTheSuperclassWhenKiwiHasNone()
    {
        assertNull(boot.onCreateDialog(1));
        assertNull(boot.onCreateDialog(1, new Bundle()));
    }

    @Test
    public void activateStateCallsTheEngineOnTheUiThreadAndIgnoresUnknownStates() throws InterruptedException
    {
        // activateState runs on a thread other than the UI thread, and nothing reaches the engine
        // until the main looper runs.
        Thread engine = new Thread(() -> {
            for (int state : new int[] { 1, 2, 3, 4, 5, 6, 42 })
                boot.activateState(boot, state);
        });
        engine.start();
        engine.join();
        assertTrue(EngineCalls.named(boot, "onCreate").isEmpty());

        // Idling runs the queued calls in order: states 1 to 6 give onCreate through onDestroy,
        // and 42 gives nothing.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = EngineCalls.named(boot, null).stream().map(c -> c.name).collect(Collectors.toList());
        assertEquals(Arrays.asList("lifeCycleEvent", "onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"), names);
        // onCreate receives the activity and a null bundle, and activateState leaves that activity
        // in cachedActivity.
        assertEquals(Arrays.asList(boot, null), EngineCalls.named(boot, "onCreate").get(0).args);
        assertSame(boot, boot.cachedActivity);
    }

    @Test
    public void ticksChainOnTheDispatcherUntilStopped() throws InterruptedException
    {
        // The return value is the previous setting: false the first time ticking is switched on,
        // true the second time, and likewise when it is switched off.
        assertFalse(boot.setLifeCycleTick(true));
        assertTrue(boot.setLifeCycleTick(true));
        // Waits until at least three lifeCycleEvent calls are recorded, which needs ticks to chain
        // on the dispatcher.
        while (EngineCalls.named(null, "lifeCycleEvent").size() < 3)
            Thread.sleep(1);
        assertTrue(boot.setLifeCycleTick(false));
        assertFalse(boot.setLifeCycleTick(false));

        List<Integer> events = events();
        // The last event is a tick, 11, and after 50 ms with ticking off no further event has
        // arrived.
        assertEquals(Integer.valueOf(11), events.get(events.size() - 1));
        Thread.sleep(50);
        assertEquals(events, events());
    }
}
