package com.dorralio.herderd;

import static org.robolectric.Shadows.shadowOf;

import com.dorralio.stubs.ShadowCDAndroidNativeCalls;
import com.dorralio.stubs.ShadowCDAndroidNativeCalls.Call;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

/** What the engine stand-in received, after the activity's dispatcher (when one is named) forwarded all that was queued. */
final class EngineCalls
{
    static void clear()
    {
        ShadowCDAndroidNativeCalls.calls.clear();
    }

    /** The calls of that name, or all calls for a null name. */
    static List<Call> named(CDAndroidBoot boot, String name)
    {
        if (boot != null)
            shadowOf(boot.mLifeCycleDispatcherThread.getLooper()).idle();
        synchronized (ShadowCDAndroidNativeCalls.calls)
        {
            return ShadowCDAndroidNativeCalls.calls.stream().filter(c -> name == null || c.name.equals(name)).collect(Collectors.toList());
        }
    }

    /** The type and value of each deliver call, once the main looper has run what the stand-ins posted. */
    static List<List<Object>> delivered()
    {
        ShadowLooper.idleMainLooper();
        return named(null, null).stream().filter(c -> c.name.startsWith("deliver")).map(c -> c.args).collect(Collectors.toList());
    }
}
