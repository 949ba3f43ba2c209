/*
 * Stand-in for the native engine (libherderd, loaded with libfmodex and libfmodevent): a Robolectric
 * shadow of CDAndroidNativeCalls's native methods that the Java side calls. It keeps each call in
 * order with its arguments, and consumes no touch or key input.
 */
package com.dorralio.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.herderd.CDAndroidNativeCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CDAndroidNativeCalls.class)
public class ShadowCDAndroidNativeCalls
{
    /** One call: the native method's name and its arguments. */
    public static final class Call
    {
        public final String name;
        public final List<Object> args;

        Call(String name, Object... args)
        {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString()
        {
            return name + args;
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    private static void record(String name, Object... args)
    {
        calls.add(new Call(name, args));
    }

    @Implementation
    protected static void onCreate(Activity activity, Bundle savedInstanceState) { record("onCreate", activity, savedInstanceState); }

    @Implementation
    protected static void onDestroy() { record("onDestroy"); }

    @Implementation
    protected static void onPause() { record("onPause"); }

    @Implementation
    protected static void onResume() { record("onResume"); }

    @Implementation
    protected static void onStart(Activity activity) { record("onStart", activity); }

    @Implementation
    protected static void onStop() { record("onStop"); }

    @Implementation
    protected static void initalizeEGLSuccessful(int redBits, int greenBits, int blueBits, int alphaBits, int depthBits, int stencilBits)
    {
        record("initalizeEGLSuccessful", redBits, greenBits, blueBits, alphaBits, depthBits, stencilBits);
    }

    @Implementation
    protected static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        record("onActivityResult", activity, requestCode, resultCode, data);
    }

    @Implementation
    protected static boolean onTouchEvent(int action, int pointerID, int pointerIdx, int delta, int deviceId, float xPos, float yPos,
                                          long when, boolean history, int nEvents, int source)
    {
        record("onTouchEvent", action, pointerID, pointerIdx, delta, deviceId, xPos, yPos, when, history, nEvents, source);
        return false;
    }

    @Implementation
    protected static boolean onKeyEvent(int action, int key, int duration, int modifiers, int device, int numEvents, int scanCode,
                                        int repeat, String chars, long when)
    {
        record("onKeyEvent", action, key, duration, modifiers, device, numEvents, scanCode, repeat, chars, when);
        return false;
    }

    @Implementation
    protected static void deliverBoolean(int type, boolean val) { record("deliverBoolean", type, val); }

    @Implementation
    protected static void deliverLong(int type, long val) { record("deliverLong", type, val); }

    @Implementation
    protected static void deliverString(int type, String val) { record("deliverString", type, val); }

    @Implementation
    protected static void deliverDouble(int type, double val) { record("deliverDouble", type, val); }

    @Implementation
    protected static void lifeCycleEvent(int activityState, Object binder, Object savedInstanceState, int x, int y, int z, int ww)
    {
        record("lifeCycleEvent", activityState, binder, savedInstanceState, x, y, z, ww);
    }

    @Implementation
    protected static void deliverPurchaseResponse(boolean isSuccess, String requestID, String sku, String receiptJSON)
    {
        record("deliverPurchaseResponse", isSuccess, requestID, sku, receiptJSON);
    }

    @Implementation
    protected static void deliverPurchaseItemDescription(String sku, String title, String desc, String price, String priceRaw, String currency)
    {
        record("deliverPurchaseItemDescription", sku, title, desc, price, priceRaw, currency);
    }
}
