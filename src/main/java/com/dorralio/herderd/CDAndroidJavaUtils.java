package com.dorralio.herderd;

import android.app.Activity;

/**
 * Base Activity of CDAndroidBoot. It holds the activity that activateState last named, which
 * onActivityResult hands to native code.
 */
public class CDAndroidJavaUtils extends Activity
{
    protected Activity cachedActivity = null;
}
